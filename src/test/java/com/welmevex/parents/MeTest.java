/*
 * Tests the parent's own profile screen. The edit helper taps an entry, types into the dialog that
 * opens and confirms. The tests check the shown text, the save-button bar and, after logging in
 * again, what the backend kept. CommonUtils.parent is cleared before the second logIn, so the
 * values asserted come from that new login. The photo tests cover a screen destroyed before a
 * picked photo arrives, as well as the full pick, crop and upload path.
 */
package com.welmevex.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.welmevex.AppCase;
import com.welmevex.utils.CommonUtils;
import com.welmevex.vo.Parent;

import cn.finalteam.galleryfinal.PhotoPickActivity;

import org.junit.Test;
import org.simple.eventbus.EventBus;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

public class MeTest extends AppCase {

    /** Taps the entry, types into the dialog it opens and taps done. */
    private void edit(MeActivity me, int entry, String text) {
        me.findViewById(entry).performClick();
        // find returns the dialog's EditText, and the done button is matched by its text.
        find(lastDialog(), EditText.class).setText(text);
        clickText(lastDialog(), app.getString(R.string.done));
    }

    @Test
    public void theProfileIsEditedAndSaved() throws Exception {
        logIn("solo05", "moon456");
        MeActivity me = start(MeActivity_.class);
        edit(me, R.id.layout_name, "陈晨曦");
        edit(me, R.id.layout_email, "chenxi@163.com");
        edit(me, R.id.layout_tel, "05718888666");
        // A landline number is accepted too; this is checked before it is replaced by a mobile
        // number.
        assertEquals("05718888666", text(me, R.id.tv_tel));
        edit(me, R.id.layout_tel, "17712345678");
        me.findViewById(R.id.layout_sex).performClick();
        // The sex dialog confirms with confirm while the who-can-see dialog uses done, and both
        // pick the male button.
        find(lastDialog(), ViewGroup.class).findViewById(R.id.male).performClick();
        clickText(lastDialog(), app.getString(R.string.confirm));
        me.findViewById(R.id.layout_who).performClick();
        find(lastDialog(), ViewGroup.class).findViewById(R.id.male).performClick();
        clickText(lastDialog(), app.getString(R.string.done));
        // The save bar appears after the edits and hides again once the save is confirmed.
        assertEquals(View.VISIBLE, me.findViewById(R.id.layout_btn).getVisibility());
        me.findViewById(R.id.btn_next).performClick();
        clickText(lastDialog(), app.getString(R.string.confirm));
        waitFor(() -> me.findViewById(R.id.layout_btn).getVisibility() == View.GONE);

        CommonUtils.parent = null;
        logIn("solo05", "moon456");
        Parent saved = CommonUtils.parent;
        assertEquals("陈晨曦", saved.getFullName());
        assertEquals("chenxi@163.com", saved.getEmail());
        assertEquals("17712345678", saved.getTelePhone());
        // Sex 1 and isTelShow 1 are what picking male in the two dialogs saved. The who entry
        // shows teacher_look for it.
        assertEquals(1, saved.getSex());
        assertEquals(1, saved.getIsTelShow());
        MeActivity again = start(MeActivity_.class);
        assertEquals("陈晨曦", text(again, R.id.tv_name));
        assertEquals(app.getString(R.string.male), text(again, R.id.tv_sex));
        assertEquals(app.getString(R.string.teacher_look), text(again, R.id.tv_who));
    }

    @Test
    public void aMalformedEmailIsRefused() throws Exception {
        logIn("solo05", "moon456");
        MeActivity me = start(MeActivity_.class);
        edit(me, R.id.layout_email, "chenxi@");
        // The malformed address is refused with a toast: the old address stays shown and no save
        // bar appears.
        assertEquals(app.getString(R.string.err_mail), lastToast());
        assertEquals("solo05@mail.example", text(me, R.id.tv_email));
        assertEquals(View.GONE, me.findViewById(R.id.layout_btn).getVisibility());
    }

    @Test
    public void aClosedScreenCropsNoPhotoPickedLater() throws Exception {
        logIn("solo05", "moon456");
        MeActivity me = start(MeActivity_.class);
        destroy(me);
        // The photo event is posted after the screen is destroyed, and no crop screen is started
        // for a result.
        EventBus.getDefault().post(new ArrayList<>(Collections.singletonList("/sdcard/face.png")), "update_pic");
        settle();
        assertNull(shadowOf(me).getNextStartedActivityForResult());
    }

    @Test
    public void anAvatarIsPickedCroppedAndUploaded() throws Exception {
        // A picture is placed in the pictures directory first, so the picker's grid has an item 0
        // to tap.
        picture(Environment.DIRECTORY_PICTURES, "me.jpg", 0xc87828, 0);
        logIn("mama01", "sun123");
        String before = CommonUtils.parent.getImgSrc();
        MeActivity me = start(MeActivity_.class);
        me.findViewById(R.id.img_pen).performClick();
        clickText(lastDialog(), app.getString(R.string.sel_photo));
        PhotoPickActivity picker = follow(PhotoPickActivity.class);
        find(picker.getWindow().getDecorView(), GridView.class).performItemClick(null, 0, 0);
        settle();
        // The picked photo starts the crop screen for a result from MeActivity.
        CutActivity cut = forResult(me, CutActivity_.class);
        cut.findViewById(R.id.button_done).performClick();
        clickText(lastDialog(), app.getString(R.string.confirm));
        waitFor(() -> cut.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cut).getResultCode());
        // Once the crop screen has finished with RESULT_OK, handBack gives its result to the
        // profile screen.
        handBack(me, cut);

        String after = CommonUtils.getParent(app).getImgSrc();
        assertNotEquals(before, after);
        CommonUtils.parent = null;
        logIn("mama01", "sun123");
        assertEquals(after, CommonUtils.parent.getImgSrc());
        // The new image address must be a live URL with content, not only a changed string.
        assertTrue(new URL(after).openConnection().getContentLength() > 0);
    }
}
