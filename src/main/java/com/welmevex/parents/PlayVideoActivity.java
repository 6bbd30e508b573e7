/*
 * Plays videos from a list in a VideoView, starting at the pos extra and moving pos forward each
 * time one ends, up to the last. The title follows the video that is playing.
 */
package com.welmevex.parents;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.welmevex.vo.Video;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * Plays the video at pos of the list "all"; when it ends, the next one of the list follows.
 */
@EActivity(R.layout.activity_play_video)
public class PlayVideoActivity extends BaseActivity {
    @Extra
    int pos;
    @Extra
    ArrayList<Video.VideoInfo> all;

    @ViewById(R.id.tv_title)
    TextView tvTitle;
    @ViewById(R.id.video_view)
    VideoView videoView;

    @AfterViews
    void init() {
        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Playback stops after the last video: with 3 videos and pos 2, 3 < 3 fails and
                // nothing more plays.
                if (pos + 1 < all.size()) {
                    pos++;
                    play();
                }
            }
        });
        play();
    }

    void play() {
        Video.VideoInfo videoInfo = all.get(pos);
        tvTitle.setText(videoInfo.getName());
        // Each video's src string is parsed as a URI and started at once; the MediaController lets
        // the user pause and seek.
        videoView.setVideoURI(Uri.parse(videoInfo.getSrc()));
        videoView.start();
    }

    @Click(R.id.btn_back)
    void back() {
        finish();
    }

    @Override
    public void onSuccess() {

    }
}
