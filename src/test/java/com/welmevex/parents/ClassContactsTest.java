/*
 * Covers the class screen of the contacts tab for class 111. Its list shows a nested teachers list
 * as the first row, followed by one row per child and its guardian. Tapping rows opens chats whose
 * target IDs carry P_, T_ or C_ prefixes. Guardian dialogs offer chat and call, and calls wait for
 * the CALL_PHONE permission requested with code 196. The last test checks that two children under
 * the same "#" sign compare as equal.
 */
package com.welmevex.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.welmevex.utils.StudentComparator;
import com.welmevex.vo.SortStuModel;

import org.junit.Test;

public class ClassContactsTest extends ChildCase {

    /** The screen as a class of the contacts tab starts it. */
    private ClassActivity classOf(int id, String name) throws Exception {
        logIn("mama01", "sun123");
        ClassActivity screen = start(ClassActivity_.intent(app).extra("gId", id).extra("gName", name).get());
        // The class members load asynchronously, so the screen is returned only after its adapter
        // exists.
        waitFor(() -> screen.adapter != null);
        return screen;
    }

    @Test
    public void aClassListsItsTeachersAndChildrenAndOpensTheirChats() throws Exception {
        ClassActivity cls = classOf(111, "小一班");
        // Row 0 of the class list is itself a ListView of the class's teachers, and it holds one
        // teacher.
        ListView teachers = (ListView) cls.listView.getAdapter().getView(0, null, cls.listView);
        assertEquals(1, teachers.getAdapter().getCount());
        assertEquals(2, cls.adapter.getCount());
        assertEquals("刘一一", text(row(cls.listView, 0), R.id.tv_name));
        assertEquals("张小米", text(row(cls.listView, 1), R.id.tv_name));
        assertEquals("妈妈 张丽", text(row(cls.listView, 1), R.id.tv_parent));

        // Position 1, the first row after the teachers, opens the chat with P_4, the mother of
        // 刘一一.
        cls.listView.performItemClick(null, 1, 0);
        Uri chat = nextStarted().getData();
        assertEquals("P_4", chat.getQueryParameter("targetId"));
        assertEquals("刘丽\n刘一一的妈妈", chat.getQueryParameter("title"));
        teachers.performItemClick(null, 0, 0);
        assertEquals("T_1", nextStarted().getData().getQueryParameter("targetId"));
        tap(cls, R.id.tv_right);
        Intent group = nextStarted();
        // The group chat targets C_ plus the class ID and passes four members in the "member"
        // extra.
        assertEquals("C_111", group.getData().getQueryParameter("targetId"));
        assertEquals(4, group.getParcelableArrayListExtra("member").size());
    }

    @Test
    public void aGuardianIsCalledOnlyWhenThePhoneMayBeUsed() throws Exception {
        ClassActivity cls = classOf(111, "小一班");
        String[] call = {Manifest.permission.CALL_PHONE};
        row(cls.listView, 1).findViewById(R.id.tv_parent).performClick();
        // Tapping the guardian of 张小米 lists one other guardian, the father, who is P_2.
        ListView others = (ListView) lastDialog().findViewById(R.id.lv);
        assertEquals(1, others.getAdapter().getCount());
        View father = others.getAdapter().getView(0, null, others);
        father.findViewById(R.id.contact).performClick();
        assertEquals("P_2", nextStarted().getData().getQueryParameter("targetId"));
        father.findViewById(R.id.call).performClick();
        // Without the permission the call only requests it with code 196; a denial is answered
        // with no_tel and nothing is dialled.
        assertEquals(196, shadowOf(cls).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted().getAction());
        cls.onRequestPermissionsResult(196, call, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.no_tel), lastToast());
        assertNull(nextStarted());

        // Once the permission is granted, a call from the first child row dials after
        // confirmation, using ACTION_CALL with the number as a tel: URI.
        shadowOf(app).grantPermissions(call);
        row(cls.listView, 0).findViewById(R.id.img_call).performClick();
        clickText(lastDialog(), app.getString(R.string.confirm));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:13722334455", dial.getDataString());
    }

    @Test
    public void childrenUnderTheSameSignSortAlike() {
        SortStuModel one = new SortStuModel(null, "#");
        SortStuModel two = new SortStuModel(null, "#");
        // The same "#" sign must give 0, so the comparator treats these two as equal.
        assertEquals(0, new StudentComparator().compare(one, two));
    }
}
