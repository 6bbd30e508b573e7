/*
 * Drives the class feed tab of the main screen against the backend. It covers listing posts and
 * paging to a last page, and publishing text and pictures through the publish screen and the
 * gallery picker. It also covers likes, comments and replies, deleting one's own comment and post,
 * and opening a user's own feed from a name or the header. openFeed stores the main screen and the
 * feed fragment in fields, and list(), post(), send(), publishScreen() and publish() all read
 * those fields, so openFeed must run first. Each change is checked both in the rows the feed shows
 * and in the server's posts fetched by serverPosts().
 */
package com.welmevex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.welmevex.AppCase;
import com.welmevex.item.TextImageLineItem;
import com.welmevex.parents.MainActivity_;
import com.welmevex.parents.PublishActivity_;
import com.welmevex.parents.R;
import com.welmevex.parents.UserFeedActivity_;
import com.welmevex.timeline.commentInput.CommentInputView;
import com.welmevex.timeline.span.TouchSpan;

import cn.finalteam.galleryfinal.PhotoPickActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Runs on AppCase, whose helpers log in, wait, read texts and follow started screens.
 */
public class GroupFragmentTest extends AppCase {

    /**
     * Both fields are set by openFeed and are null until it runs.
     */
    private MainActivity_ main;
    private GroupFragment feed;

    /** Opens the class feed of the main screen by its button in the tab bar, and waits for its first page. */
    private void openFeed(MainActivity_ screen) throws Exception {
        main = screen;
        feed = tab(main, R.id.fg_layout, GroupFragment.class);
        // Waits until the feed reports rows in section 0, which means its first page has arrived.
        waitFor(() -> feed.getRows(0) > 0);
    }

    private ListView list() {
        return find(feed.getView(), ListView.class);
    }

    /** A post of the feed as it shows it, the newest first. */
    private View post(int i) {
        return row(list(), i);
    }

    /** The posts of the class on the server, as the feed asks for them. */
    private JSONArray serverPosts() throws Exception {
        // Fetches one page of up to 20 posts of class 111. The tests index this array the same way
        // as the feed's posts, for example entry 1 against post(1).
        return new JSONObject(backend("FriendShare/GetClassShare?ClassId=111&PageIndex=1&PageSize=20"))
                .getJSONArray("List");
    }

    /** Writes a comment, or a reply, in the input that the feed has open. */
    private void send(String text) {
        CommentInputView input = find(feed.getView(), CommentInputView.class);
        // The input shows only after a comment cell or a comment line has been tapped, so an
        // invisible input means the earlier tap failed.
        assertEquals(View.VISIBLE, input.getVisibility());
        find(input, EditText.class).setText(text);
        clickText(input, "发送");
    }

    /** Taps a line of the likes and comments: the name that starts it, or elsewhere on it. */
    private static void tap(TextView line, boolean name) {
        Spanned text = (Spanned) line.getText();
        // Only spans covering the first character are searched, since both the name span and the
        // line's own span start the line.
        for (ClickableSpan span : text.getSpans(0, 1, ClickableSpan.class)) {
            // instanceof binds tighter than ==, so a name tap takes the TouchSpan and any other
            // tap takes the first other clickable span.
            if (span instanceof TouchSpan == name) {
                span.onClick(line);
                return;
            }
        }
        // A line with no matching span fails the test here rather than tapping nothing.
        throw new AssertionError("nothing to tap on " + text);
    }

    @Test
    public void theClassFeedShowsItsPostsAndTheHeaderOpensOnesOwn() throws Exception {
        openFeed(openMain("mama01", "sun123"));
        assertEquals(3, feed.getRows(0));
        assertTrue(texts(post(0)).contains("周末带一一去了植物园。"));
        assertTrue(texts(post(1)).contains("今天小一班的小朋友一起画了春天。"));
        // The second post carries two likes and a reply line, which the like and comment tests
        // build on.
        assertTrue(texts(post(1)).contains("刘丽, 张伟"));
        assertTrue(texts(post(1)).contains("王老师 回复 刘丽: 谢谢家长。"));
        assertTrue(texts(post(2)).contains("小米和小豆在家做手工。"));
        assertEquals("张丽", feed.userNickView.getText().toString());

        feed.userAvatarView.performClick();
        final UserFeedActivity_ own = follow(UserFeedActivity_.class);
        // The header's own feed holds just one post, the logged-in parent's, and its delete cell
        // must show.
        waitFor(() -> own.getRows(0) == 1);
        ListView posts = find(own.getWindow().getDecorView(), ListView.class);
        assertTrue(texts(row(posts, 0)).contains("小米和小豆在家做手工。"));
        assertEquals(View.VISIBLE, row(posts, 0).findViewById(R.id.cell_del).getVisibility());
    }

    @Test
    public void theFeedLoadsItsLastPage() throws Exception {
        logIn("mama01", "sun123");
        // Eight text posts are added through the backend, with Base64 content and Type 0, making
        // 11 in all with the three already there.
        for (int i = 1; i <= 8; i++) {
            backend("FriendShare/AddTxt", "Content", Base64.getEncoder()
                    .encodeToString(("第" + i + "条").getBytes(StandardCharsets.UTF_8)), "Type", "0");
        }
        openFeed(openMain());
        // The first page stops at 10. Scrolling to the last row must fetch the 11th, the oldest
        // post.
        assertEquals(10, feed.getRows(0));
        list().setSelection(list().getCount() - 1);
        waitFor(() -> feed.getRows(0) == 11);
        assertTrue(texts(post(10)).contains("小米和小豆在家做手工。"));
    }

    /** Taps 发布 on the feed; gives the publish screen that it starts for a result. */
    private PublishActivity_ publishScreen() throws Exception {
        feed.getView().findViewById(R.id.tv_publish).performClick();
        return forResult(main, PublishActivity_.class);
    }

    /** Opens the gallery by the publish screen's add cell and picks these places (the camera comes first). */
    private void pick(PublishActivity_ publish, int... places) throws Exception {
        GridView grid = (GridView) publish.findViewById(R.id.grid);
        // The add cell is the grid's last position; on an empty grid, count 1 puts it at position
        // 0.
        grid.performItemClick(null, grid.getCount() - 1, 0);
        PhotoPickActivity picker = follow(PhotoPickActivity.class);
        View pick = picker.getWindow().getDecorView();
        for (int place : places) {
            // Position 0 of the picker is the camera, so callers pass picture places from 1.
            find(pick, GridView.class).performItemClick(null, place, place);
        }
        clickText(pick, picker.getString(android.R.string.ok));
    }

    /** Publishes what the screen holds, and hands its result back to the feed. */
    private void publish(final PublishActivity_ publish) throws Exception {
        publish.findViewById(R.id.btn_publish).performClick();
        // Publishing succeeds only once the screen finishes with the success toast; handBack then
        // delivers its result to the main screen.
        waitFor(() -> publish.isFinishing());
        assertEquals(app.getString(R.string.state_suc), lastToast());
        handBack(main, publish);
    }

    @Test
    public void aTextIsPublishedToTheFeedAndNothingIsNot() throws Exception {
        openFeed(openMain("mama01", "sun123"));
        PublishActivity_ publish = publishScreen();
        // An empty post is refused with the input prompt toast, and the screen stays open.
        publish.findViewById(R.id.btn_publish).performClick();
        assertEquals(app.getString(R.string.input_state), lastToast());
        assertFalse(publish.isFinishing());

        ((EditText) publish.findViewById(R.id.et)).setText("今天学会了系鞋带");
        publish(publish);
        waitFor(() -> feed.getRows(0) == 4);
        assertTrue(texts(post(0)).contains("今天学会了系鞋带"));
        // A text-only post hides the image cell of its row.
        assertEquals(View.GONE, post(0).findViewById(R.id.cell_images).getVisibility());
    }

    @Test
    public void aPictureIsPublishedWithItsText() throws Exception {
        picture(Environment.DIRECTORY_PICTURES, "park.png", 0x66aa33, 0);
        openFeed(openMain("mama01", "sun123"));
        PublishActivity_ publish = publishScreen();
        GridView grid = (GridView) publish.findViewById(R.id.grid);
        pick(publish, 1);
        // Two cells are the one picked picture plus the add cell.
        assertEquals(2, grid.getAdapter().getCount());

        ((EditText) publish.findViewById(R.id.et)).setText("公园里的花");
        publish(publish);
        waitFor(() -> feed.getRows(0) == 4);
        assertTrue(texts(post(0)).contains("公园里的花"));
        ViewGroup images = (ViewGroup) post(0).findViewById(R.id.cell_images);
        assertEquals(1, ((ViewGroup) images.getChildAt(0)).getChildCount());
        // The first thumbnail's address must serve at least some bytes, proving the upload reached
        // the server.
        String url = ((TextImageLineItem) feed.getEntity(0, 0)).thumbImages.get(0);
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(in.read(new byte[64]) > 0);
        }
    }

    @Test
    public void aPictureTakenOutOfNineBringsBackTheAddCell() throws Exception {
        for (int i = 1; i <= 9; i++) {
            picture(Environment.DIRECTORY_PICTURES, i + ".png", 0x101010 * i, i * 1000);
        }
        openFeed(openMain("mama01", "sun123"));
        PublishActivity_ publish = publishScreen();
        pick(publish, 1, 2, 3, 4, 5, 6, 7, 8, 9);
        GridView grid = (GridView) publish.findViewById(R.id.grid);
        // With nine pictures, position 9 is the last cell, and its img_line is hidden because the
        // limit is reached.
        View nine = grid.getAdapter().getView(9, null, grid);
        assertEquals(View.GONE, nine.findViewById(R.id.img_line).getVisibility());
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.btn_delete).performClick();
        // After the first picture is deleted, position 8 is the last cell; reusing the view from
        // position 9 shows that its img_line is shown again.
        View add = grid.getAdapter().getView(8, nine, grid);
        assertEquals(View.VISIBLE, add.findViewById(R.id.img_line).getVisibility());
    }

    @Test
    public void aClosedPublishScreenTakesNoPicturesPickedLater() throws Exception {
        picture(Environment.DIRECTORY_PICTURES, "park.png", 0x66aa33, 0);
        openFeed(openMain("mama01", "sun123"));
        PublishActivity_ closed = publishScreen();
        closed.onBackPressed();
        destroy(closed);
        pick(publishScreen(), 1);
        // The closed screen keeps only its add cell, so pictures picked for the new screen did not
        // reach it.
        assertEquals(1, ((GridView) closed.findViewById(R.id.grid)).getAdapter().getCount());
    }

    @Test
    public void aLikeIsGivenAndTakenBack() throws Exception {
        openFeed(openMain("mama01", "sun123"));
        post(1).findViewById(R.id.cell_like).performClick();
        // Liking puts the user at the head of the post's likes, and the server records a like by
        // CreatedBy 1.
        waitFor(() -> texts(post(1)).contains("张丽, 刘丽, 张伟"));
        assertTrue(serverPosts().getJSONObject(1).getJSONArray("PraiList").toString().contains("\"CreatedBy\":1,"));

        post(1).findViewById(R.id.cell_like).performClick();
        waitFor(() -> !texts(post(1)).contains("张丽"));
        // A second tap takes the like back, leaving the server with the two earlier likes.
        assertEquals(2, serverPosts().getJSONObject(1).getJSONArray("PraiList").length());
    }

    @Test
    public void aCommentAndAReplyAreWritten() throws Exception {
        openFeed(openMain("mama01", "sun123"));
        post(2).findViewById(R.id.cell_comment).performClick();
        send("谢谢大家");
        waitFor(() -> texts(post(2)).contains("张丽: 谢谢大家"));

        // Tapping a comment line away from the name starts a reply to that comment's author.
        tap(line(post(2), "做得不错。"), false);
        send("一起来玩");
        waitFor(() -> texts(post(2)).contains("张丽 回复 张伟: 一起来玩"));
        JSONArray comments = serverPosts().getJSONObject(2).getJSONArray("CommList");
        assertEquals(3, comments.length());
        // The server then holds three comments, and the third, the reply, points to comment 2
        // through ReplyTo.
        assertEquals(2, comments.getJSONObject(2).getInt("ReplyTo"));
    }

    @Test
    public void onesOwnCommentAndPostAreDeleted() throws Exception {
        openFeed(openMain("mama01", "sun123"));
        post(2).findViewById(R.id.cell_comment).performClick();
        send("第一条");
        waitFor(() -> texts(post(2)).contains("第一条"));
        post(2).findViewById(R.id.cell_comment).performClick();
        send("第二条");
        waitFor(() -> texts(post(2)).contains("第二条"));

        // A long click on one's own comment asks for confirmation; after deletion the remaining
        // comments keep their order.
        line(post(2), "第一条").performLongClick();
        clickText(lastDialog(), app.getString(R.string.confirm));
        waitFor(() -> !texts(post(2)).contains("第一条"));
        assertTrue(texts(post(2)).contains("张伟: 做得不错。|张丽: 第二条|"));

        post(2).findViewById(R.id.cell_del).performClick();
        clickText(lastDialog(), app.getString(R.string.confirm));
        // Deleting the post must leave two posts on screen and two on the server.
        waitFor(() -> feed.getRows(0) == 2);
        assertEquals(2, serverPosts().length());
    }

    @Test
    public void aNameOpensThatUsersFeedWithTheDayOfEachDay() throws Exception {
        openFeed(openMain("mama01", "sun123"));
        // Tapping the name span at the start of the reply line opens the feed of that line's first
        // user.
        tap(line(post(1), "谢谢家长。"), true);
        final UserFeedActivity_ teacher = follow(UserFeedActivity_.class);
        waitFor(() -> teacher.getRows(0) == 3);
        View screen = teacher.getWindow().getDecorView();
        assertEquals("王老师", texts(screen.findViewById(R.id.userNick)).replace("|", ""));
        ListView posts = find(screen, ListView.class);
        assertTrue(texts(row(posts, 1)).contains("小二班在园里种下了一棵小树。"));
        // 3 and 10 March 2025, both Mondays: each begins a day of its own
        for (int i = 1; i <= 2; i++) {
            // Rows 1 and 2 each show their day cell, since their posts fall on different days.
            assertEquals(View.VISIBLE, row(posts, i).findViewById(R.id.cell_day).getVisibility());
        }
    }
}
