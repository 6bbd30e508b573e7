/*
 * Tests picking pictures in the gallery and uploading them for a child, then the album that lists
 * them. The pictures are placed on the phone before each test. openAlbum opens the album from the
 * home screen, openUpload opens the upload screen for a result, and pick chooses grid places in
 * the gallery picker and confirms. The uploaded files are fetched back from the backend and
 * checked for JPEG bytes.
 */
package com.welmevex.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import java.io.InputStream;
import java.net.URL;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.welmevex.AppCase;

import cn.finalteam.galleryfinal.PhotoPickActivity;

import org.junit.Before;
import org.junit.Test;

public class UploadPhotoActivityTest extends AppCase {

    /** Three small pictures where the phone's gallery keeps them: two in Pictures/, one in DCIM/. */
    @Before
    public void picturesOnThePhone() throws Exception {
        picture(Environment.DIRECTORY_PICTURES, "red.png", 0xcc3333, 3000);
        picture(Environment.DIRECTORY_PICTURES, "green.png", 0x33cc33, 2000);
        picture(Environment.DIRECTORY_DCIM, "Camera/blue.jpg", 0x3333cc, 1000);
    }

    /** The album, then its add button: the upload screen, which opens the gallery at once. */
    private UploadPhotoActivity openUpload(PhotoActivity album) throws Exception {
        album.imgAdd.performClick();
        // The upload screen is started for a result, so it can later be handed back to the album.
        return forResult(album, UploadPhotoActivity_.class);
    }

    private PhotoActivity openAlbum() throws Exception {
        final PhotoActivity album = openFromHome("mama01", "sun123", R.id.upload, PhotoActivity_.class);
        // The album is ready once its list has an adapter.
        waitFor(() -> album.listView.getAdapter() != null);
        return album;
    }

    /** Picks the gallery's pictures at these places (the camera comes first) and confirms. */
    private void pick(int... places) throws Exception {
        PhotoPickActivity picker = follow(PhotoPickActivity.class);
        GridView grid = find(picker.getWindow().getDecorView(), GridView.class);
        for (int place : places) {
            // Place 0 is the camera, so places 1 to 3 are the three pictures.
            grid.performItemClick(null, place, place);
        }
        // The picker's OK label is read from the picker's own resources.
        clickText(picker.getWindow().getDecorView(), picker.getString(android.R.string.ok));
        settle();
    }

    @Test
    public void picturesPickedInTheGalleryAreUploadedForTheChildPicked() throws Exception {
        final PhotoActivity album = openAlbum();
        final UploadPhotoActivity upload = openUpload(album);
        pick(1, 2, 3);
        assertEquals(3, upload.gridView.getAdapter().getCount());
        // Deleting the first item leaves the other two picked pictures.
        upload.gridView.getAdapter().getView(0, null, upload.gridView).findViewById(R.id.img_delete).performClick();
        assertEquals(2, upload.gridView.getAdapter().getCount());

        upload.findViewById(R.id.btn_upload).performClick();
        // The upload asks which child the pictures are for, and the second child is picked.
        pickChild("张小豆");
        waitFor(upload::isFinishing);
        assertEquals(app.getString(R.string.upload_suc), lastToast());

        // The finished upload screen's result is handed back to the album, which then reloads.
        handBack(album, upload);
        waitFor(() -> album.listView.getVisibility() == View.VISIBLE && album.listView.getAdapter().getCount() == 1);
        assertEquals("张小豆", album.tvTitle.getText().toString());
        View row = row(album.listView, 0);
        assertEquals(LocalDate.now().toString(), text(row, R.id.tv_title));
        // With two pictures, the second image slot is shown and the third stays hidden.
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_2).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.iv_3).getVisibility());
        // What the school now holds for that child: two pictures, as JPEG.
        String stored = backend("UserImg/GetAllStuImg?StuId=2&PageIndex=1&PageSize=10");
        // Each match captures one ImgMId value as a URL to fetch.
        Matcher url = Pattern.compile("\"ImgMId\":\"([^\"]+)\"").matcher(stored);
        int pictures = 0;
        while (url.find()) {
            try (InputStream in = new URL(url.group(1)).openStream()) {
                // Every JPEG file starts with the bytes 0xFF 0xD8, so this checks the stored
                // format whatever the source picture was.
                assertEquals(0xff, in.read());
                assertEquals(0xd8, in.read());
            }
            pictures++;
        }
        assertEquals(2, pictures);
    }

    @Test
    public void nothingPickedClosesTheScreenWhichTakesNoLaterPickAndNothingLeftIsNotSent() throws Exception {
        PhotoActivity album = openAlbum();
        UploadPhotoActivity closed = openUpload(album);
        // Going back out of the picker without picking anything closes the upload screen.
        follow(PhotoPickActivity.class).onBackPressed();
        settle();
        assertTrue(closed.isFinishing());
        destroy(closed);

        UploadPhotoActivity upload = openUpload(album);
        pick(1);
        // The closed screen never gets an adapter, so the later pick reached only the new screen.
        assertEquals(null, closed.gridView.getAdapter());
        // Tapping the only picture removes it, which leaves the grid empty.
        upload.gridView.getAdapter().getView(0, null, upload.gridView).findViewById(R.id.iv_avatar).performClick();
        assertEquals(0, upload.gridView.getAdapter().getCount());
        upload.findViewById(R.id.btn_upload).performClick();
        // Uploading with nothing left only shows a toast.
        assertEquals(app.getString(R.string.no_sel_pic), lastToast());
    }
}
