/*
 * Covers the friend search screen, reached either from the contacts tab's add button or started
 * directly after logIn. search fills the name box, taps search and returns the result list, whose
 * rows the tests read through ImCase's rows and row helpers. Found users can be added once or
 * opened in a chat. Queries that fail the local checks leave the list empty, and queries that
 * match no one but the logged-in parent end with no_res.
 */
package com.welmevex.parents;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;

import com.welmevex.im.ImCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AddFriendsActivityTest extends ImCase {

    /**
     * Returns the list right after the tap, before results exist; callers wait or settle
     * themselves.
     */
    private static ListView search(AddFriendsActivity screen, String query) {
        ((EditText) screen.findViewById(R.id.et_name)).setText(query);
        screen.findViewById(R.id.btn_search).performClick();
        return (ListView) screen.findViewById(R.id.lv);
    }

    @Test
    public void aSearchFromTheContactsTabListsUsersToAddAndChatWith() throws Exception {
        contacts("mama01", "sun123").getView().findViewById(R.id.toolbar_add).performClick();
        AddFriendsActivity screen = follow(AddFriendsActivity_.class);
        final ListView found = search(screen, "老师");
        // Results arrive asynchronously, so the three rows are awaited before their text is
        // compared.
        waitFor(() -> rows(found).size() == 3);
        assertEquals("[王老师|, 李老师|, 赵老师|]", rows(found).toString());

        row(found, "赵老师").findViewById(R.id.img_add).performClick();
        waitFor(() -> app.getString(R.string.add_friend_suc).equals(lastToast()));
        // A second add of the same user is answered with has_add instead of a second success.
        row(found, "赵老师").findViewById(R.id.img_add).performClick();
        waitFor(() -> app.getString(R.string.has_add).equals(lastToast()));

        row(found, "王老师").findViewById(R.id.img_chat).performClick();
        ConversationActivity chat = followChat();
        assertEquals("王老师", text(chat, R.id.tv_title));
    }

    @Test
    public void queriesTooShortOrNotAPhoneNumberAreNotSent() throws Exception {
        logIn("mama01", "sun123");
        AddFriendsActivity screen = start(AddFriendsActivity_.class);
        // Paired by index with answers: the empty query gives input_content, the seven digits
        // "1391234" give six_number, and the one-character and two-letter queries both give
        // input_short.
        String[] queries = {"", "1391234", "张", "ab"};
        int[] answers = {R.string.input_content, R.string.six_number, R.string.input_short, R.string.input_short};
        for (int i = 0; i < queries.length; i++) {
            ListView found = search(screen, queries[i]);
            // Lets pending work run so the toast and the empty list are checked after it, not
            // before.
            settle();
            assertEquals(queries[i], app.getString(answers[i]), lastToast());
            assertEquals(0, found.getCount());
        }
    }

    @Test
    public void searchesThatFindNoOneButMeSayNoResult() throws Exception {
        logIn("mama01", "sun123");
        AddFriendsActivity screen = start(AddFriendsActivity_.class);
        // 张丽 is the logged-in parent's own name, so a match on her alone still counts as no
        // result.
        for (String query : new String[]{"张丽", "王小二"}) {
            final ListView found = search(screen, query);
            waitFor(() -> app.getString(R.string.no_res).equals(lastToast()));
            assertEquals(0, found.getCount());
            // Clears toasts so the second query's wait cannot pass on the no_res left by the
            // first.
            ShadowToast.reset();
        }
    }
}
