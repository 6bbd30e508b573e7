/*
 * Exercises the add-a-child screen for a logged-in parent, where a typed bracelet code is detected
 * first and the result decides what the form offers. A free code fills in the school and leads to
 * picking a class through ClassNameActivity and registering a new child. A code already on another
 * family's child fills in and locks the name, and registering then sends a guardian request
 * instead. Empty, already bound and unknown codes are refused. Every test starts from
 * fromSettings, which logs in before starting so the parentId extra can be read from the stored
 * parent.
 */
package com.welmevex.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.welmevex.utils.CommonUtils;
import com.welmevex.vo.Student;

import org.junit.Test;

public class AddBabyTest extends ChildCase {

    /** The screen as the Me tab's "add a child" starts it. */
    private AddBabyActivity fromSettings(String user, String password) throws Exception {
        // The login must come first, because the parentId extra below is read from
        // CommonUtils.getParent after it.
        logIn(user, password);
        return start(AddBabyActivity_.intent(app).extra("parentId", CommonUtils.getParent(app).getID())
                .extra("isLogin", true).get());
    }

    /**
     * Only types and taps; each caller checks the outcome itself through the toast that follows.
     */
    private void detect(AddBabyActivity add, String code) {
        type(add, R.id.et_bracelet, code);
        tap(add, R.id.btn_detect);
    }

    @Test
    public void aNewCardRegistersAChildInTheClassPicked() throws Exception {
        AddBabyActivity add = fromSettings("mama01", "sun123");
        detect(add, "A10004");
        // Detection answers asynchronously, so the school field is read only after the jccg toast
        // appears.
        waitFor(() -> app.getString(R.string.jccg).equals(lastToast()));
        assertEquals("阳光幼儿园", text(add, R.id.et_school));

        tap(add, R.id.ll_class);
        ClassNameActivity picker = forResult(add, ClassNameActivity.class);
        ListView classes = (ListView) picker.findViewById(R.id.lv);
        // The school found for A10004 offers exactly three classes to pick from.
        assertEquals(3, classes.getAdapter().getCount());
        clickRow(classes, "中一班");
        handBack(add, picker);
        assertEquals("中一班", text(add, R.id.et_baby_class));

        type(add, R.id.et_baby_name, "张小花");
        tap(add, R.id.ll_gender);
        // Picks the second gender entry, which the child read back below stores as sex 1.
        pickFromList(1);
        tap(add, R.id.ll_relation);
        pickFromList(0);
        assertEquals("妈妈", text(add, R.id.et_relationship));
        tap(add, R.id.btn_register);
        waitFor(() -> app.getString(R.string.add_suc).equals(lastToast()));
        // On success the screen finishes and hands result code 102 to its caller.
        assertEquals(102, shadowOf(add).getResultCode());
        assertTrue(add.isFinishing());

        // Logs in again so children() reflects the server's list; the new child comes third, at
        // index 2, after the parent's two existing children.
        logIn("mama01", "sun123");
        Student child = children().get(2);
        assertEquals("张小花", child.getTrueName());
        assertEquals(1, child.getSex());
        // 121 is the class ID the server gives 中一班 of that school.
        assertEquals(121, child.getClassID());
        assertEquals("A10004", child.getDeviceCode());
    }

    @Test
    public void aCardOfAnotherChildAsksToBecomeItsGuardian() throws Exception {
        AddBabyActivity add = fromSettings("baba02", "sun456");
        // A10002 is the card of 张小豆, so the form is filled from that child and the name field is
        // disabled.
        detect(add, "A10002");
        waitFor(() -> app.getString(R.string.jccg_bang).equals(lastToast()));
        assertEquals("张小豆", text(add, R.id.et_baby_name));
        assertEquals("中一班", text(add, R.id.et_baby_class));
        assertFalse(add.findViewById(R.id.et_baby_name).isEnabled());

        tap(add, R.id.ll_relation);
        pickFromList(0);
        assertEquals("爸爸", text(add, R.id.et_relationship));
        tap(add, R.id.btn_register);
        waitFor(() -> app.getString(R.string.send_req).equals(lastToast()));
        // The request is confirmed against the backend's apply list, which must name both the
        // child and the relation.
        String mine = backend("Parent/GetApplyList");
        assertTrue(mine, mine.contains("张小豆") && mine.contains("爸爸"));
    }

    @Test
    public void codesThatCannotBeAddedAreRefused() throws Exception {
        AddBabyActivity add = fromSettings("mama01", "sun123");
        // An empty code is refused locally with input_hand, and registering before any successful
        // detection is answered with hand_first.
        detect(add, "");
        assertEquals(app.getString(R.string.input_hand), lastToast());
        tap(add, R.id.btn_register);
        assertEquals(app.getString(R.string.hand_first), lastToast());

        // A10001 is the card of this parent's own child: the toast is asserted straight away, with
        // no wait, and the register button is disabled.
        detect(add, "A10001");
        assertEquals(app.getString(R.string.hand_band), lastToast());
        assertFalse(add.findViewById(R.id.btn_register).isEnabled());

        // An unknown code needs the server's answer, hence the wait, and registering afterwards is
        // still refused as undetected.
        detect(add, "Z99999");
        waitFor(() -> app.getString(R.string.hand_no_info).equals(lastToast()));
        tap(add, R.id.btn_register);
        assertEquals(app.getString(R.string.hand_first), lastToast());
    }

    @Test
    public void theBackKeyLeavesTheScreen() throws Exception {
        AddBabyActivity add = fromSettings("mama01", "sun123");
        add.onBackPressed();
        assertTrue(add.isFinishing());
    }
}
