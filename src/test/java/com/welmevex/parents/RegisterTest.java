package com.welmevex.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.welmevex.AppCase;
import com.welmevex.utils.CommonUtils;

import org.junit.Test;

public class RegisterTest extends AppCase {

    private RegisterActivity fill(String password, String confirm) throws Exception {
        LoginActivity login = start(LoginActivity_.class);
        login.findViewById(R.id.register).performClick();
        RegisterActivity screen = follow(RegisterActivity_.class);
        ((EditText) screen.findViewById(R.id.et_username)).setText("xiaoyu06");
        ((EditText) screen.findViewById(R.id.et_fullname)).setText("王小雨");
        ((EditText) screen.findViewById(R.id.et_password)).setText(password);
        ((EditText) screen.findViewById(R.id.et_pwd_confirm)).setText(confirm);
        ((EditText) screen.findViewById(R.id.et_phone_num)).setText("13800001111");
        screen.findViewById(R.id.btn_register).performClick();
        return screen;
    }

    /** Taps an entry of the drop-down list the screen opened last. */
    private void pickFromList(int position) {
        PopupWindow window = shadowOf(app).getLatestPopupWindow();
        ListView list = (ListView) window.getContentView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void aNewParentRegistersAndAddsTheFirstChild() throws Exception {
        fill("rain99", "rain99");
        waitFor(() -> app.getString(R.string.reg_suc).equals(lastToast()));
        AddBabyActivity addBaby = follow(AddBabyActivity_.class);
        ((EditText) addBaby.findViewById(R.id.et_bracelet)).setText("A10004");
        addBaby.findViewById(R.id.btn_detect).performClick();
        waitFor(() -> ((EditText) addBaby.findViewById(R.id.et_school)).length() > 0);
        ((EditText) addBaby.findViewById(R.id.et_baby_name)).setText("王小星");
        addBaby.findViewById(R.id.ll_gender).performClick();
        pickFromList(1);
        addBaby.findViewById(R.id.ll_relation).performClick();
        pickFromList(0);
        addBaby.findViewById(R.id.ll_class).performClick();
        Intent pick = nextStarted();
        Activity classes = start(pick);
        ListView list = (ListView) classes.findViewById(R.id.lv);
        list.performItemClick(null, 0, 0);
        shadowOf(addBaby).receiveResult(pick, shadowOf(classes).getResultCode(), shadowOf(classes).getResultIntent());
        addBaby.findViewById(R.id.btn_register).performClick();
        waitFor(() -> app.getString(R.string.add_suc).equals(lastToast()));
        assertEquals(LoginActivity_.class.getName(), awaitStarted().getComponent().getClassName());

        logIn("xiaoyu06", "rain99");
        assertEquals("王小星", CommonUtils.parent.getStudents().get(0).getTrueName());
    }

    @Test
    public void twoDifferentPasswordsAreRefused() throws Exception {
        fill("rain99", "rain98");
        assertEquals(app.getString(R.string.equal_pwd), lastToast());
        settle();
        assertNull(nextStarted());
    }
}
