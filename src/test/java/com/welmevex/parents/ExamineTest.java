/*
 * Checks the approvals screen. Type 0 lists requests to the logged-in parent to become a child's
 * guardian; type 1 lists the parent's own requests. approvals() logs in, starts the screen on the
 * given type and waits for a laid-out row. The tests then press a row's buttons or long-press a
 * row, confirm the dialog, and check both the list and the backend's answer. backend() calls
 * change server state between steps, and refreshedEmptyThenWith checks that pull-to-refresh drops
 * rows that are gone and picks up new ones.
 */
package com.welmevex.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;

import java.util.ArrayList;

public class ExamineTest extends ChildCase {

    /** The screen as the Me tab's approvals entry starts it, on the tab the badge names. */
    private ExamineActivity approvals(String user, String password, int type) throws Exception {
        logIn(user, password);
        ExamineActivity screen = start(ExamineActivity_.intent(app).extra("type", type).get());
        waitFor(() -> screen.lvExamine.getChildCount() > 0);
        return screen;
    }

    /** The row on the screen (laid out, as the list shows it). */
    private static View rowOnScreen(ListView list, int position) {
        // getChildAt counts from the first visible row, so the visible offset is subtracted: with
        // position 2 scrolled to the top, position 3 is child 1. A position off screen yields
        // null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Pulls the list to refresh while the backend holds none, then again once it holds the one registered. */
    private static void refreshedEmptyThenWith(ExamineActivity examine, String register) throws Exception {
        pull(examine.layoutRefresh, true);
        waitFor(() -> examine.imgEmpty.getVisibility() == View.VISIBLE);
        // The settle between the two pulls lets the first refresh finish, so the second pull
        // starts a request of its own.
        settle();
        backend(register);
        pull(examine.layoutRefresh, true);
        waitFor(() -> examine.lvExamine.getChildCount() == 1);
    }

    private static void pressRowButton(View row, int index) {
        ArrayList<View> buttons = new ArrayList<>();
        // Collects the row's buttons in the order find visits them. In the tests below, index 0
        // agrees and index 1 refuses.
        find(row, Button.class, buttons);
        buttons.get(index).performClick();
    }

    @Test
    public void requestsToMeAreAgreedOrRefused() throws Exception {
        // This registers a third pending request to this parent before the screen opens, so the
        // list is expected to hold three rows.
        backend("Student/Register?ParentID=5&RelationID=7&ID=2");
        ExamineActivity examine = approvals("mama01", "sun123", 0);
        ListView list = examine.lvExamine;
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("张伟" + app.getString(R.string.shen_wei) + "张小米" + app.getString(R.string.de_ren), text(rowOnScreen(list, 0), R.id.tv_name));
        assertEquals(app.getString(R.string.argeed), text(rowOnScreen(list, 0), R.id.tv_yi));
        assertEquals(View.VISIBLE, rowOnScreen(list, 1).findViewById(R.id.layout_handle).getVisibility());

        // Agreeing keeps the row and turns its status to agreed. Refusing the third row removes
        // it, which is why the count then drops from 3 to 2.
        pressRowButton(rowOnScreen(list, 1), 0);
        clickText(lastDialog(), app.getString(R.string.confirm));
        waitFor(() -> app.getString(R.string.argeed).equals(text(rowOnScreen(list, 1), R.id.tv_yi)));
        pressRowButton(rowOnScreen(list, 2), 1);
        clickText(lastDialog(), app.getString(R.string.confirm));
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The remaining records are matched as raw JSON fragments with their field order, so the
        // handled requests must come back with Status 0 and Status 2 exactly as written.
        String held = backend("Parent/GetApproval");
        assertTrue(held, held.contains("\"ParentName\":\"李秀英\",\"StudentName\":\"张小米\",\"RelationName\":\"奶奶\",\"TelePhone\":\"13611223344\",\"Status\":0"));
        assertTrue(held, held.contains("\"ParentName\":\"陈晨\",\"StudentName\":\"张小豆\",\"RelationName\":\"其他\",\"TelePhone\":\"13833445566\",\"Status\":2"));
    }

    @Test
    public void anApprovalWhosePhoneHolds300IsListed() throws Exception {
        logIn("baba02", "sun456");
        // A second parent's phone number, which contains 300, is saved before the first parent
        // opens the list; both rows must still be listed.
        backend("Parent/UpdateForApp", "FullName", "张伟", "TelePhone", "13001234567", "IsTelShow", "0", "Email", "", "Sex", "1");
        ExamineActivity examine = approvals("mama01", "sun123", 0);
        assertEquals(2, examine.lvExamine.getAdapter().getCount());
    }

    @Test
    public void requestsToMeGoneAndNewAgainAreShownByRefreshing() throws Exception {
        ExamineActivity examine = approvals("mama01", "sun123", 0);
        // Both requests are deleted on the backend while the screen still shows them, so only a
        // refresh can bring up the empty picture.
        backend("Parent/DelRelation?RowSign=ybnmzxqrwtkjhgfd");
        backend("Parent/DelRelation?RowSign=plmoknijbuhvygct");
        refreshedEmptyThenWith(examine, "Student/Register?ParentID=5&RelationID=7&ID=2");
    }

    @Test
    public void onlyAnAgreedGuardianIsRevoked() throws Exception {
        ExamineActivity examine = approvals("mama01", "sun123", 0);
        ListView list = examine.lvExamine;
        waitFor(() -> list.getChildCount() == 2);
        // Long-pressing the row that is not agreed must offer no dialog naming that person. Only
        // the agreed row's long-press leads to a confirm and a revoke.
        rowOnScreen(list, 1).performLongClick();
        assertFalse(shows(lastDialog(), "李秀英"));
        rowOnScreen(list, 0).performLongClick();
        clickText(lastDialog(), app.getString(R.string.confirm));
        waitFor(() -> app.getString(R.string.op_suc).equals(lastToast()));
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(backend("Parent/GetApproval").contains("张伟"));
    }

    @Test
    public void myRequestsAreListedAndGivingUpTheLastChildLogsOut() throws Exception {
        backend("Student/Register?ParentID=2&RelationID=2&ID=2");
        ExamineActivity examine = approvals("baba02", "sun456", 1);
        ListView list = examine.lvExamine;
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("张小米", text(rowOnScreen(list, 0), R.id.tv_name));
        assertEquals(app.getString(R.string.have_tong), text(rowOnScreen(list, 0), R.id.tv_result));
        assertEquals(app.getString(R.string.dai_shen), text(rowOnScreen(list, 1), R.id.tv_result));
        assertEquals(app.getString(R.string.jian_hu) + "爸爸", text(rowOnScreen(list, 1), R.id.tv_bracelet));

        rowOnScreen(list, 1).performLongClick();
        assertFalse(shows(lastDialog(), "张小豆"));
        rowOnScreen(list, 0).performLongClick();
        clickText(lastDialog(), app.getString(R.string.confirm));
        waitFor(() -> app.getString(R.string.op_suc).equals(lastToast()));
        assertEquals(1, list.getAdapter().getCount());
        // Giving up the only approved child leaves no children stored, and the app then starts the
        // login screen.
        assertEquals(0, children().size());
        assertEquals(LoginActivity_.class.getName(), awaitStarted().getComponent().getClassName());
        String mine = backend("Parent/GetApplyList");
        assertFalse(mine, mine.contains("张小米"));
    }

    @Test
    public void myRequestsGoneAndNewAgainAreShownByRefreshing() throws Exception {
        ExamineActivity examine = approvals("baba02", "sun456", 1);
        backend("Parent/DelRelation?RowSign=ybnmzxqrwtkjhgfd");
        refreshedEmptyThenWith(examine, "Student/Register?ParentID=2&RelationID=2&ID=2");
    }
}
