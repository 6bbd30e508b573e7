/*
 * Drives the parenting screen opened from the home grid. It checks the article list and its
 * pull-up end, and an opened article whose loaded URL serves its text. It checks that the list
 * still loads after the backend is reset, and the media page with its stories and videos. Each
 * story source is registered with Robolectric's ShadowMediaPlayer before a tap, either with a
 * duration or with an exception, so the shadow player knows how that source runs or fails.
 */
package com.welmevex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.VideoView;

import com.welmevex.AppCase;
import com.welmevex.backend.BackendServer;
import com.welmevex.parents.EduActivity_;
import com.welmevex.parents.EduDetailActivity_;
import com.welmevex.parents.PlayVideoActivity_;
import com.welmevex.parents.R;
import com.welmevex.vo.Video;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/** The parenting screen, opened from the home grid: articles, and the stories and videos. */
public class EduTest extends AppCase {

    /**
     * The screen of the current test, set by openEdu or by the session test.
     */
    private EduActivity_ edu;

    private void openEdu() throws Exception {
        // Logs in, taps the edu cell on the home grid and returns the screen that cell starts.
        edu = openFromHome("mama01", "sun123", R.id.edu, EduActivity_.class);
    }

    @Test
    public void theArticlesAreListedAndOneOpens() throws Exception {
        openEdu();
        View page = page(edu, EduFragment.class).getView();
        final ListView list = (ListView) page.findViewById(R.id.lv);
        // Three articles come from the backend; the pull-up on the last one must end in the
        // no-more toast, as there is no further page.
        waitFor(() -> rows(list).size() == 3);
        assertEquals("如何帮助孩子适应幼儿园|", rows(list).get(0));
        assertEquals("春季饮食小贴士|", rows(list).get(2));
        pullUp(list, page.findViewById(R.id.ptr_layout));
        assertEquals(app.getString(R.string.no_more), lastToast());

        // A click at position 1 with no view opens the second article.
        list.performItemClick(null, 1, 1);
        EduDetailActivity_ article = follow(EduDetailActivity_.class);
        assertEquals("睡前故事的好处", text(article, R.id.tv_title));
        // Fetches the address the WebView last loaded and reads the whole body as one token (the
        // \A delimiter), proving the server serves the article text.
        String url = shadowOf((WebView) article.findViewById(R.id.web_view)).getLastLoadedUrl();
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("每天十分钟的睡前故事"));
        }
    }

    @Test
    public void anEndedSessionIsRenewedAndTheArticlesFollow() throws Exception {
        MainFragment home = home("mama01", "sun123");
        // Per the test's name, resetting the backend here ends the session the login made. The
        // list below still reaching three rows shows the app recovered before loading.
        BackendServer.reset();
        tapCell(home, R.id.edu);
        edu = follow(EduActivity_.class);
        final ListView list = (ListView) page(edu, EduFragment.class).getView().findViewById(R.id.lv);
        waitFor(() -> rows(list).size() == 3);
    }

    /** The media page, its two stories listed. */
    private VideoListFragment openStories() throws Exception {
        openEdu();
        // Opens the media page; the app then asks about mobile data, and the test agrees.
        edu.findViewById(R.id.tv_story).performClick();
        // the phone is on mobile data: the user agrees to go on
        clickText(lastDialog(), app.getString(R.string.conn));
        final VideoListFragment media = page(edu, VideoListFragment.class);
        final ListView stories = (ListView) media.getView().findViewById(R.id.lv);
        waitFor(() -> rows(stories).size() == 2);
        return media;
    }

    @Test
    public void aStoryPlaysAndAVideoOpens() throws Exception {
        final VideoListFragment media = openStories();
        View page = media.getView();
        final ListView stories = (ListView) page.findViewById(R.id.lv);
        assertTrue(rows(stories).get(1).endsWith("|三只小猪|"));
        // MediaInfo(60000, 0) gives each story a 60-second duration and no preparation delay, so
        // playback starts at once and outlasts the checks.
        for (Video.VideoInfo story : media.audios) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(story.getSrc()),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        stories.performItemClick(null, 1, 1);
        waitFor(() -> media.player.mediaPlayer.isPlaying());
        assertEquals("三只小猪", media.tvSong.getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause_btn).getVisibility());

        // Tapping the story tab again on the media page shows the second list, lv2, which holds
        // the videos.
        page.findViewById(R.id.tv_story).performClick();
        final ListView videos = (ListView) page.findViewById(R.id.lv2);
        waitFor(() -> rows(videos).size() == 2);
        assertEquals("认识颜色|", rows(videos).get(1));
        row(videos, 1).performClick();
        // Opening a video must stop the story that was playing.
        assertTrue(!media.player.mediaPlayer.isPlaying());
        PlayVideoActivity_ video = follow(PlayVideoActivity_.class);
        assertEquals("认识颜色", text(video, R.id.tv_title));
        String uri = shadowOf((VideoView) video.findViewById(R.id.video_view)).getVideoURIString();
        assertTrue(uri, uri.endsWith("video2.mp4"));
    }

    @Test
    public void aStoryThatFailsIsSkippedAndTheNextPlaysOnce() throws Exception {
        final VideoListFragment media = openStories();
        // The first story fails with an IOException when its source is set, and the second lasts
        // only 200 ms. Starting at position 0 must therefore skip to the second story and play it
        // to its end.
        ShadowMediaPlayer.addException(DataSource.toDataSource(media.audios.get(0).getSrc()), new IOException("gone"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media.audios.get(1).getSrc()),
                new ShadowMediaPlayer.MediaInfo(200, 0));
        ((ListView) media.getView().findViewById(R.id.lv)).performItemClick(null, 0, 0);
        // the second story plays to its end, which is the end of the list
        waitFor(() -> app.getString(R.string.play_done).equals(lastToast()));
        // The title still shows the second story, so after the end-of-list toast the player did
        // not loop back to the failing first one.
        assertEquals("三只小猪", media.tvSong.getText().toString());
    }
}
