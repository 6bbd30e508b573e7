/*
 * Covers the card screen for mama01's two children. The tests select a card, report it lost and
 * enable it again, replace a lost card through UpdateCardActivity, and unbind a child from its
 * class before binding it to another school's class through BindCardActivity and
 * ClassNameActivity. Button visibility follows the card's state, and each change is checked
 * against the backend's Parent/GetAllStu JSON: DeviceStatus 3 after a loss report, 2 after
 * enabling or replacing.
 */
package com.welmevex.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;

public class CardTest extends ChildCase {

    /** The screen as the Me tab's card entry starts it. */
    private CardNumActivity cards() throws Exception {
        logIn("mama01", "sun123");
        return start(CardNumActivity_.intent(app).get());
    }

    /**
     * True only for VISIBLE; both invisible and gone count as hidden.
     */
    private static boolean shown(CardNumActivity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aCardIsReportedLostAndEnabledAgain() throws Exception {
        CardNumActivity card = cards();
        // The field shows the child's name and card code on two lines and starts on the first
        // child.
        assertEquals("张小米\nA10001", text(card, R.id.et_card_num));
        tap(card, R.id.ll_select_card_num);
        // The second entry of the card list switches the screen to 张小豆 and A10002.
        pickFromList(1);
        assertEquals("张小豆\nA10002", text(card, R.id.et_card_num));

        tap(card, R.id.btn_invalid);
        clickText(lastDialog(), app.getString(R.string.confirm));
        waitFor(() -> app.getString(R.string.gua_suc).equals(lastToast()));
        // A lost card offers enable and update, and no longer offers reporting it lost.
        assertTrue(shown(card, R.id.btn_enable) && shown(card, R.id.btn_update) && !shown(card, R.id.btn_invalid));
        assertTrue(backend("Parent/GetAllStu").contains("\"DeviceCode\":\"A10002\",\"DeviceStatus\":3"));

        tap(card, R.id.btn_enable);
        clickText(lastDialog(), app.getString(R.string.confirm));
        waitFor(() -> app.getString(R.string.enable_suc).equals(lastToast()));
        assertTrue(shown(card, R.id.btn_invalid) && !shown(card, R.id.btn_enable));
        assertTrue(backend("Parent/GetAllStu").contains("\"DeviceCode\":\"A10002\",\"DeviceStatus\":2"));
    }

    @Test
    public void aLostCardIsReplacedByAFreeCode() throws Exception {
        CardNumActivity card = cards();
        // Here the first child's card, A10001, is reported lost, which update requires.
        tap(card, R.id.btn_invalid);
        clickText(lastDialog(), app.getString(R.string.confirm));
        waitFor(() -> app.getString(R.string.gua_suc).equals(lastToast()));
        tap(card, R.id.btn_update);
        UpdateCardActivity update = forResult(card, UpdateCardActivity_.class);
        assertEquals("A10001", text(update, R.id.et_bracelet_num));

        // Saving with no new code is refused locally with input_new_hand.
        tap(update, R.id.btn_save);
        assertEquals(app.getString(R.string.input_new_hand), lastToast());
        type(update, R.id.et_new_bracelet_num, "A10003");
        tap(update, R.id.btn_save);
        // A10003 is already bound to a child, so the server refuses it.
        waitFor(() -> "手环已被绑定".equals(lastToast()));

        type(update, R.id.et_new_bracelet_num, "A10005");
        tap(update, R.id.btn_save);
        // The free code A10005 is accepted; confirming the gh dialog finishes the screen with
        // result code 97, after which the card screen shows the new code.
        waitFor(() -> shows(lastDialog(), app.getString(R.string.gh)));
        clickText(lastDialog(), app.getString(R.string.confirm));
        assertEquals(97, shadowOf(update).getResultCode());
        handBack(card, update);
        assertEquals("张小米\nA10005", text(card, R.id.et_card_num));
        assertTrue(shown(card, R.id.btn_invalid));
        assertTrue(backend("Parent/GetAllStu").contains("\"DeviceCode\":\"A10005\",\"DeviceStatus\":2"));
    }

    @Test
    public void aChildLeavesItsClassAndIsBoundToAnotherSchoolsClass() throws Exception {
        CardNumActivity card = cards();
        tap(card, R.id.btn_unbind);
        clickText(lastDialog(), app.getString(R.string.confirm));
        waitFor(() -> app.getString(R.string.jiebang_suc).equals(lastToast()));
        assertTrue(shown(card, R.id.btn_bind) && !shown(card, R.id.btn_unbind));
        // After unbinding, the child's class ID is 0.
        assertEquals(0, children().get(0).getClassID());

        tap(card, R.id.btn_bind);
        BindCardActivity bind = forResult(card, BindCardActivity_.class);
        tap(bind, R.id.bt_select_class);
        // Choosing a class before any school is found is answered with jian_suo.
        assertEquals(app.getString(R.string.jian_suo), lastToast());
        type(bind, R.id.et_school, "幼儿园");
        tap(bind, R.id.tv_search);
        // Schools come back in a popup list, which is awaited until it holds two entries; the
        // second is 星星幼儿园.
        waitFor(() -> shadowOf(app).getLatestPopupWindow() != null
                && ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).getAdapter().getCount() == 2);
        pickFromList(1);
        assertEquals("星星幼儿园", text(bind, R.id.et_school));
        tap(bind, R.id.bt_save);
        // Saving with a school but no class is refused with baby_grade.
        assertEquals(app.getString(R.string.baby_grade), lastToast());

        tap(bind, R.id.bt_select_class);
        ClassNameActivity picker = forResult(bind, ClassNameActivity.class);
        clickRow((ListView) picker.findViewById(R.id.lv), "大一班");
        handBack(bind, picker);
        tap(bind, R.id.bt_save);
        waitFor(() -> app.getString(R.string.bang_suc).equals(lastToast()));
        handBack(card, bind);
        assertTrue(shown(card, R.id.btn_unbind));
        // 211 is the class ID of 大一班 at 星星幼儿园, matching the JSON checked next.
        assertEquals(211, children().get(0).getClassID());
        assertTrue(backend("Parent/GetAllStu").contains("\"ClassID\":211,\"ClassName\":\"大一班\""));
    }
}
