/*
 * Checks the payment history list, which loads fifteen payments per page and fetches the next page
 * on each pull-up. A parent with no payments sees the empty picture.
 */
package com.welmevex.parents;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.welmevex.AppCase;

import org.junit.Test;

public class HistoryActivityTest extends AppCase {

    @Test
    public void listsThePaymentsPageByPage() throws Exception {
        logIn("mama01", "sun123");
        // twenty-nine paid months besides the two of the seed: two pages of fifteen and one more
        for (int i = 0; i < 29; i++) {
            boughtAMonthFor(1);
        }
        HistoryActivity screen = start(HistoryActivity_.intent(app).get());
        final ListView list = (ListView) screen.findViewById(R.id.lv);
        // The first page holds 15 of the 31 payments. Two pull-ups then bring the count to 30 and
        // then to 31, the last one alone on the third page.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 15);
        assertEquals(View.GONE, screen.findViewById(R.id.img_empty).getVisibility());
        assertEquals("￥30", text(list.getChildAt(0), R.id.tv_num));

        pullUp(list, screen.findViewById(R.id.ptr_layout));
        waitFor(() -> list.getAdapter().getCount() == 30);
        pullUp(list, screen.findViewById(R.id.ptr_layout));
        waitFor(() -> list.getAdapter().getCount() == 31);
    }

    @Test
    public void showsTheEmptyPictureWithoutPayments() throws Exception {
        logIn("baba02", "sun456");
        HistoryActivity screen = start(HistoryActivity_.intent(app).get());
        waitFor(() -> screen.findViewById(R.id.img_empty).getVisibility() == View.VISIBLE);
    }
}
