/*
 * Tests the child profile screen, a ViewPager with one page per child of the logged-in parent.
 * Name, sex and birthday are edited through dialogs and ChildCase.pickDate; they are sent only
 * after save and its confirmation, and are read back by logging in again and calling children().
 * The other tests cover picking, cropping and uploading an avatar, that an update_pic event after
 * the screen is destroyed starts no crop, and switching the bracelet off.
 */
package com.welmevex.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.welmevex.vo.Student;

import cn.finalteam.galleryfinal.PhotoPickActivity;

import org.junit.Test;
import org.simple.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;

public class BabyTest extends ChildCase {

    /** The screen as the Me tab's child entry starts it. */
    private BabyActivity profiles() throws Exception {
        logIn("mama01", "sun123");
        return start(BabyActivity_.intent(app).get());
    }

    @Test
    public void eachChildHasAPageWhoseNameSexAndBirthdayAreSaved() throws Exception {
        BabyActivity baby = profiles();
        // mama01 has two children, and page 0 shows the first, 张小米.
        assertEquals(2, baby.viewPager.getAdapter().getCount());
        assertEquals("张小米", baby.tvName.getText().toString());
        assertEquals("2021-05-12", baby.tvBirth.getText().toString());
        assertEquals("小一班", baby.tvGrade.getText().toString());
        baby.viewPager.setCurrentItem(1);
        // Settling after the page switch lets the header fields follow the newly shown child.
        settle();
        assertEquals("张小豆", baby.tvName.getText().toString());
        assertEquals(app.getString(R.string.male), baby.tvSex.getText().toString());

        tap(baby, R.id.ll_name);
        find(lastDialog(), EditText.class).setText("张豆豆");
        clickText(lastDialog(), app.getString(R.string.commit));
        // The sex dialog opens from the male icon; choosing female and committing is read back
        // below as sex 0.
        tap(baby, R.id.iv_male);
        clickText(lastDialog(), app.getString(R.string.female));
        clickText(lastDialog(), app.getString(R.string.commit));
        tap(baby, R.id.ll_birth);
        // Months count from 1, so 10 gives the "2020-10-18" asserted after saving.
        pickDate(2020, 10, 18);
        // After the edits the update layout is visible; nothing reaches the server until save is
        // tapped and confirmed.
        assertEquals(View.VISIBLE, baby.updateLayout.getVisibility());

        tap(baby, R.id.save);
        clickText(lastDialog(), app.getString(R.string.commit));
        waitFor(() -> app.getString(R.string.update_suc).equals(lastToast()));
        logIn("mama01", "sun123");
        // Index 1 is the child on the second page, the one edited above.
        Student child = children().get(1);
        assertEquals("张豆豆", child.getTrueName());
        assertEquals(0, child.getSex());
        assertEquals("2020-10-18", child.getBirthday());
    }

    @Test
    public void anAvatarPickedIsCroppedUploadedAndKept() throws Exception {
        // Puts a single picture in the pictures folder so the gallery's first cell, position 0, is
        // that picture.
        picture(Environment.DIRECTORY_PICTURES, "face.png", 0x3399cc, 0);
        BabyActivity baby = profiles();
        baby.views.get(0).findViewById(R.id.iv_avatar).performClick();
        clickText(lastDialog(), app.getString(R.string.sel_photo));
        PhotoPickActivity gallery = follow(PhotoPickActivity.class);
        find(gallery.getWindow().getDecorView(), GridView.class).performItemClick(null, 0, 0);
        settle();

        // The pick must make the profile screen start the crop screen for a result.
        CutActivity cut = forResult(baby, CutActivity_.class);
        tap(cut, R.id.button_done);
        clickText(lastDialog(), app.getString(R.string.confirm));
        // The upload runs asynchronously and the crop screen finishes only when it is done, so its
        // result is handed back after that.
        waitFor(cut::isFinishing);
        handBack(baby, cut);
        // The new picture path must contain "student1-" both in the local child and in the
        // backend's child list.
        assertTrue(children().get(0).getPicSrc().contains("student1-"));
        assertTrue(backend("Parent/GetAllStu").contains(children().get(0).getPicSrc()));
    }

    @Test
    public void aClosedScreenCropsNoPhotoPickedLater() throws Exception {
        BabyActivity baby = profiles();
        destroy(baby);
        // Posted under the "update_pic" tag after the screen is destroyed; the assertion requires
        // that no crop screen is started for a result.
        EventBus.getDefault().post(new ArrayList<>(Collections.singletonList("/sdcard/face.png")), "update_pic");
        settle();
        assertNull(shadowOf(baby).getNextStartedActivityForResult());
    }

    @Test
    public void theBraceletIsSwitchedOffWhileOnline() throws Exception {
        BabyActivity baby = profiles();
        // The first switch-off succeeds; the second, with the bracelet already off, is answered
        // with offline_device.
        tap(baby, R.id.ll_hand);
        clickText(lastDialog(), "确定");
        waitFor(() -> "关闭手环成功~".equals(lastToast()));
        tap(baby, R.id.ll_hand);
        clickText(lastDialog(), "确定");
        waitFor(() -> app.getString(R.string.offline_device).equals(lastToast()));
    }
}
