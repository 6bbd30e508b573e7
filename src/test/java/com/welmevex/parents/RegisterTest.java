/*
 * Tests registration from the login screen. fill opens the register screen, types a fixed new
 * parent with the given password pair and submits. The success path goes on to the add-child
 * screen: it detects a school by bracelet code, picks gender, relation and class, then logs in as
 * the new parent to find the child saved. The other test checks that mismatched passwords are
 * stopped with a toast.
 */
package com.welmevex.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;
import android.widget.ListView;

import com.welmevex.AppCase;
import com.welmevex.utils.CommonUtils;

import org.junit.Test;

public class RegisterTest extends AppCase {

    private RegisterActivity fill(String password, String confirm) throws Exception {
        LoginActivity login = start(LoginActivity_.class);
        login.findViewById(R.id.register).performClick();
        RegisterActivity screen = follow(RegisterActivity_.class);
        type(screen, R.id.et_username, "xiaoyu06");
        type(screen, R.id.et_fullname, "王小雨");
        type(screen, R.id.et_password, password);
        type(screen, R.id.et_pwd_confirm, confirm);
        type(screen, R.id.et_phone_num, "17800001111");
        screen.findViewById(R.id.btn_register).performClick();
        return screen;
    }

    @Test
    public void aNewParentRegistersAndAddsTheFirstChild() throws Exception {
        fill("rain99", "rain99");
        waitFor(() -> app.getString(R.string.reg_suc).equals(lastToast()));
        AddBabyActivity addBaby = follow(AddBabyActivity_.class);
        type(addBaby, R.id.et_bracelet, "A10004");
        addBaby.findViewById(R.id.btn_detect).performClick();
        // The school field is filled from the bracelet lookup, so the test waits for it before
        // going on.
        waitFor(() -> ((EditText) addBaby.findViewById(R.id.et_school)).length() > 0);
        type(addBaby, R.id.et_baby_name, "王小星");
        addBaby.findViewById(R.id.ll_gender).performClick();
        // The second entry of the shown list is picked for gender, and then the first for the
        // relation.
        pickFromList(1);
        addBaby.findViewById(R.id.ll_relation).performClick();
        pickFromList(0);
        addBaby.findViewById(R.id.ll_class).performClick();
        // The class list opens for a result, and handBack returns the first class to the add-child
        // screen.
        ClassNameActivity classes = forResult(addBaby, ClassNameActivity.class);
        ((ListView) classes.findViewById(R.id.lv)).performItemClick(null, 0, 0);
        handBack(addBaby, classes);
        addBaby.findViewById(R.id.btn_register).performClick();
        waitFor(() -> app.getString(R.string.add_suc).equals(lastToast()));
        // Once the child is added, the app goes back to the login screen.
        assertEquals(LoginActivity_.class.getName(), awaitStarted().getComponent().getClassName());

        logIn("xiaoyu06", "rain99");
        assertEquals("王小星", CommonUtils.parent.getStudents().get(0).getTrueName());
    }

    @Test
    public void twoDifferentPasswordsAreRefused() throws Exception {
        fill("rain99", "rain98");
        assertEquals(app.getString(R.string.equal_pwd), lastToast());
        // Anything still queued is let run, so a start that comes late would still be seen here.
        settle();
        assertNull(nextStarted());
    }
}
