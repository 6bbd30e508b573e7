/*
 * Tests the child photo album. It is opened from the home screen, and its list has one row per day
 * of pictures, each row laying out up to twelve slots as three lines of four. day reduces a row to
 * its date and the count of visible slots, and slot maps a flat index to a line id and a slot id.
 * daysAgo builds the expected dates from today, so the checks move with the clock. Tests cover
 * paging, full-size browsing, deleting in the album and in a day's full view, the empty and
 * childless cases, picking another child and edit mode.
 */
package com.welmevex.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import com.welmevex.AppCase;

import org.junit.Test;

import java.time.LocalDate;

public class PhotoActivityTest extends AppCase {

    /**
     * LINES and SLOTS are the three lines of a day's row and the four slots in each, and slot
     * indexes them together.
     */
    private static final int[] LINES = {R.id.first_line, R.id.second_line, R.id.third_line};
    private static final int[] SLOTS = {R.id.iv_1, R.id.iv_2, R.id.iv_3, R.id.iv_4};

    private PhotoActivity openAlbum(String user, String password) throws Exception {
        final PhotoActivity album = openFromHome(user, password, R.id.upload, PhotoActivity_.class);
        // openAlbum returns only once the first page has at least one row.
        waitFor(() -> album.listView.getAdapter() != null && album.listView.getAdapter().getCount() > 0);
        return album;
    }

    /** Lets the main thread run, and time pass by the wall clock, which the album's tap guard reads. */
    private static void pause() throws Exception {
        settle();
        // settle only runs the main thread, so a real sleep is what lets time pass for the album's
        // tap guard before the next tap.
        Thread.sleep(900);
    }

    /** A day's row: its date and the number of pictures it shows. */
    private static String day(PhotoActivity album, int position) {
        View row = row(album.listView, position);
        int shown = 0;
        for (int line : LINES) {
            View l = row.findViewById(line);
            for (int slot : SLOTS) {
                // A slot counts only if both its line and the slot itself are visible. A row may
                // lack a line, hence the null check.
                if (l != null && l.getVisibility() == View.VISIBLE && l.findViewById(slot).getVisibility() == View.VISIBLE) {
                    shown++;
                }
            }
        }
        return text(row, R.id.tv_title) + " " + shown;
    }

    /** The picture in a slot (0 to 11) of a day's row. */
    private static View slot(View row, int n) {
        // Example: n = 11 gives LINES[2] and SLOTS[3], the last slot of the third line, and n = 1
        // gives the second slot of the first line.
        return row.findViewById(LINES[n / 4]).findViewById(SLOTS[n % 4]);
    }

    private static String daysAgo(int n) {
        return LocalDate.now().minusDays(n).toString();
    }

    @Test
    public void theAlbumShowsDaysNewestFirstAndLoadsTheNextPage() throws Exception {
        final PhotoActivity album = openAlbum("mama01", "sun123");
        assertEquals("张小米", album.tvTitle.getText().toString());
        assertEquals(View.VISIBLE, album.imgMore.getVisibility());
        // The first page holds 10 days, and the newest, yesterday, fills all 12 slots.
        assertEquals(10, album.listView.getAdapter().getCount());
        assertEquals(daysAgo(1) + " 12", day(album, 0));
        assertEquals(daysAgo(3) + " 2", day(album, 1));
        assertEquals(daysAgo(11) + " 1", day(album, 9));

        pullUp(album.listView, album.ptr);
        // A pull-up loads the next page, which adds one day twelve days back.
        waitFor(() -> album.listView.getAdapter().getCount() == 11);
        assertEquals(daysAgo(12) + " 1", day(album, 10));

        // The first load is let finish before the second pull, which finds nothing, so the count
        // stays at 11.
        settle();
        pullUp(album.listView, album.ptr);
        waitFor(() -> app.getString(R.string.no_content).equals(lastToast()));
        assertEquals(11, album.listView.getAdapter().getCount());
    }

    @Test
    public void aPictureOpensFullSizeAndTheTwelfthTileAllOfItsDay() throws Exception {
        PhotoActivity album = openAlbum("mama01", "sun123");
        // Slot 1 of the row for three days ago opens the browser at the second of its two
        // pictures.
        slot(row(album.listView, 1), 1).performClick();
        ImageBrowserActivity browser = follow(ImageBrowserActivity_.class);
        assertEquals(daysAgo(3), browser.title.getText().toString());
        assertEquals(2, browser.viewPager.getAdapter().getCount());
        assertEquals(1, browser.viewPager.getCurrentItem());

        pause();
        // The twelfth slot of yesterday's row opens all 13 of that day's pictures rather than one.
        // Item 12 then opens the browser on the thirteenth.
        slot(row(album.listView, 0), 11).performClick();
        MoreImageActivity more = forResult(album, MoreImageActivity_.class);
        assertEquals(daysAgo(1), more.title.getText().toString());
        assertEquals(13, more.gridView.getAdapter().getCount());
        more.gridView.performItemClick(null, 12, 12);
        browser = follow(ImageBrowserActivity_.class);
        assertEquals(13, browser.viewPager.getAdapter().getCount());
        assertEquals(12, browser.viewPager.getCurrentItem());
        assertEquals(more.urls.get(12).toString(), browser.urls.get(12).toString());
    }

    @Test
    public void thePicturesSelectedAreDeleted() throws Exception {
        final PhotoActivity album = openAlbum("mama01", "sun123");
        View row = row(album.listView, 1);
        // A long click enters edit mode: the commit button shows and the add button hides.
        slot(row, 0).performLongClick();
        settle();
        assertEquals(View.VISIBLE, album.btnCommit.getVisibility());
        assertEquals(View.GONE, album.imgAdd.getVisibility());

        // Nothing chosen yet.
        album.btnCommit.performClick();
        assertEquals(app.getString(R.string.no_sel_photo), lastToast());

        row = row(album.listView, 1);
        slot(row, 0).performClick();
        // The pause between the two selecting taps keeps the tap guard from dropping the second
        // one.
        pause();
        slot(row, 1).performClick();
        album.btnCommit.performClick();
        clickText(lastDialog(), "确定");
        // Deleting both pictures of three days ago removes that row. The list still holds 10 rows,
        // and row 1 is now four days ago with one picture.
        waitFor(() -> !album.isEdit && album.listView.getAdapter().getCount() == 10 && day(album, 1).equals(daysAgo(4) + " 1"));
        assertEquals(View.GONE, album.btnCommit.getVisibility());
        // The backend's list no longer has IDs 4 and 5 but still has 3, so only the two selected
        // pictures were deleted.
        String left = backend("UserImg/GetAllStuImg?StuId=1&PageIndex=1&PageSize=20");
        assertFalse(left, left.contains("\"ID\":4,") || left.contains("\"ID\":5,"));
        assertTrue(left, left.contains("\"ID\":3,"));
    }

    @Test
    public void picturesDeletedInTheirDayLeaveTheAlbum() throws Exception {
        final PhotoActivity album = openAlbum("mama01", "sun123");
        slot(row(album.listView, 0), 11).performClick();
        final MoreImageActivity more = forResult(album, MoreImageActivity_.class);
        GridView grid = more.gridView;
        // The listener is called directly to enter edit mode in the day's grid. The first two
        // tiles are then tapped through views the adapter builds.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        assertEquals(View.VISIBLE, more.btnCommit.getVisibility());
        for (int i = 0; i < 2; i++) {
            grid.getAdapter().getView(i, null, grid).findViewById(R.id.iv_avatar).performClick();
        }
        more.btnCommit.performClick();
        clickText(lastDialog(), "确定");
        waitFor(more::isFinishing);
        assertEquals(app.getString(R.string.op_suc), lastToast());

        handBack(album, more);
        // Back in the album, yesterday goes from 13 pictures to 11, and its row shows all 11.
        waitFor(() -> album.listView.getAdapter().getCount() == 10 && day(album, 0).equals(daysAgo(1) + " 11"));
    }

    @Test
    public void aParentWithoutChildrenIsToldAndTheAlbumCloses() throws Exception {
        logIn("solo05", "moon456");
        PhotoActivity album = start(PhotoActivity_.class);
        // solo05 has no children, so the screen finishes at once with a toast.
        assertTrue(album.isFinishing());
        assertEquals(app.getString(R.string.canot_upload_photo), lastToast());
    }

    @Test
    public void anEmptyAlbumPutsItsListBackWhenItsRefreshEnds() throws Exception {
        logIn("mama01", "sun123");
        // The second child is picked, and its album shows the empty view.
        app.setStuPos(1);
        final PhotoActivity album = start(PhotoActivity_.class);
        waitFor(() -> album.imgEmpty.getVisibility() == View.VISIBLE);
        waitFor(() -> album.listView.getTop() == 0);
    }

    @Test
    public void anotherChildsAlbumIsPicked() throws Exception {
        final PhotoActivity album = openAlbum("mama01", "sun123");
        album.imgMore.performClick();
        // pickChild chooses the child by name from what imgMore opens.
        pickChild("张小豆");
        waitFor(() -> album.imgEmpty.getVisibility() == View.VISIBLE);
        assertEquals("张小豆", album.tvTitle.getText().toString());
        assertEquals(View.GONE, album.listView.getVisibility());
    }

    @Test
    public void aClosedAlbumTakesNoPartInAnotherOnesEditing() throws Exception {
        PhotoActivity closed = openAlbum("mama01", "sun123");
        // Once destroyed, the first album must not enter edit mode when a long click happens in
        // the new one.
        destroy(closed);
        final PhotoActivity album = start(PhotoActivity_.class);
        waitFor(() -> album.listView.getAdapter() != null && album.listView.getAdapter().getCount() > 0);
        slot(row(album.listView, 0), 0).performLongClick();
        settle();
        assertFalse(closed.isEdit);
    }

    @Test
    public void whileEditingPullingWaitsAndLeavingAsksFirst() throws Exception {
        PhotoActivity album = openAlbum("mama01", "sun123");
        slot(row(album.listView, 0), 0).performLongClick();
        settle();
        // In edit mode a pull is refused with the edit_mode toast, and back asks before leaving.
        // Only the exit choice finishes the screen.
        pull(album.ptr, true);
        assertEquals(app.getString(R.string.edit_mode), lastToast());

        album.findViewById(R.id.img_back).performClick();
        assertFalse(album.isFinishing());
        clickText(lastDialog(), "退出");
        assertTrue(album.isFinishing());
    }
}
