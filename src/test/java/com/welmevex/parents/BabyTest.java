package com.welmevex.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.welmevex.vo.Student;

import cn.finalteam.galleryfinal.PhotoPickActivity;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class BabyTest extends ChildCase {

    /** The screen as the Me tab's child entry starts it. */
    private BabyActivity profiles() throws Exception {
        logIn("mama01", "sun123");
        return start(BabyActivity_.intent(app).get());
    }

    @Test
    public void eachChildHasAPageWhoseNameSexAndBirthdayAreSaved() throws Exception {
        BabyActivity baby = profiles();
        assertEquals(2, baby.viewPager.getAdapter().getCount());
        assertEquals("张小米", baby.tvName.getText().toString());
        assertEquals("2021-05-12", baby.tvBirth.getText().toString());
        assertEquals("小一班", baby.tvGrade.getText().toString());
        baby.viewPager.setCurrentItem(1);
        settle();
        assertEquals("张小豆", baby.tvName.getText().toString());
        assertEquals(app.getString(R.string.male), baby.tvSex.getText().toString());

        tap(baby, R.id.ll_name);
        ArrayList<View> edits = new ArrayList<>();
        find(lastDialog(), EditText.class, edits);
        ((EditText) edits.get(0)).setText("张豆豆");
        press(app.getString(R.string.commit));
        tap(baby, R.id.iv_male);
        clickText(lastDialog(), app.getString(R.string.female));
        press(app.getString(R.string.commit));
        tap(baby, R.id.ll_birth);
        pickDate(2020, 10, 18);
        assertEquals(View.VISIBLE, baby.updateLayout.getVisibility());

        tap(baby, R.id.save);
        press(app.getString(R.string.commit));
        waitFor(() -> app.getString(R.string.update_suc).equals(lastToast()));
        logIn("mama01", "sun123");
        Student child = children().get(1);
        assertEquals("张豆豆", child.getTrueName());
        assertEquals(0, child.getSex());
        assertEquals("2020-10-18", child.getBirthday());
    }

    @Test
    public void anAvatarPickedIsCroppedUploadedAndKept() throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "face.png"))) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BabyActivity baby = profiles();
        baby.views.get(0).findViewById(R.id.iv_avatar).performClick();
        clickText(lastDialog(), app.getString(R.string.sel_photo));
        PhotoPickActivity gallery = follow(PhotoPickActivity.class);
        ArrayList<View> grids = new ArrayList<>();
        find(gallery.getWindow().getDecorView(), GridView.class, grids);
        ((GridView) grids.get(0)).performItemClick(null, 0, 0);
        settle();

        CutActivity cut = forResult(baby, CutActivity_.class);
        tap(cut, R.id.button_done);
        press(app.getString(R.string.confirm));
        waitFor(cut::isFinishing);
        handBack(baby, cut);
        assertTrue(children().get(0).getPicSrc().contains("student1-"));
        assertTrue(backend("Parent/GetAllStu").contains(children().get(0).getPicSrc()));
    }

    @Test
    public void theBraceletIsSwitchedOffWhileOnline() throws Exception {
        BabyActivity baby = profiles();
        tap(baby, R.id.ll_hand);
        press("确定");
        waitFor(() -> "关闭手环成功~".equals(lastToast()));
        tap(baby, R.id.ll_hand);
        press("确定");
        waitFor(() -> app.getString(R.string.offline_device).equals(lastToast()));
    }
}
