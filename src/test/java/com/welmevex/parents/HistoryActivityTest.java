package com.welmevex.parents;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welmevex.AppCase;

import org.junit.Test;

public class HistoryActivityTest extends AppCase {

    private static void pullUp(View layout) {
        long now = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 600, 0));
        for (int y = 550; y >= 50; y -= 50) {
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 600 - y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 600, MotionEvent.ACTION_UP, x, 50, 0));
    }

    @Test
    public void listsThePaymentsPageByPage() throws Exception {
        logIn("mama01", "sun123");
        // fourteen paid months besides the two of the seed: sixteen, a page of fifteen and one more
        for (int i = 0; i < 14; i++) {
            ChargeActivityTest.paidMonth(app, 1);
        }
        HistoryActivity screen = start(HistoryActivity_.intent(app).get());
        final ListView list = (ListView) screen.findViewById(R.id.lv);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 15);
        assertEquals(View.GONE, screen.findViewById(R.id.img_empty).getVisibility());
        assertEquals("￥30", ((TextView) list.getChildAt(0).findViewById(R.id.tv_num)).getText().toString());

        list.setSelection(14);
        settle();
        pullUp(screen.findViewById(R.id.ptr_layout));
        waitFor(() -> list.getAdapter().getCount() == 16);
    }

    @Test
    public void showsTheEmptyPictureWithoutPayments() throws Exception {
        logIn("baba02", "sun456");
        HistoryActivity screen = start(HistoryActivity_.intent(app).get());
        waitFor(() -> screen.findViewById(R.id.img_empty).getVisibility() == View.VISIBLE);
    }
}
