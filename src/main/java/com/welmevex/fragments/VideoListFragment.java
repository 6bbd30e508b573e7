/*
 * Shows paged audio and video lists fetched from a server, plays audio inline and hands videos to
 * a separate player screen. The first load starts once when the page becomes visible on an
 * acceptable network. getMedia then uses currentType to pick which list, page counter and refresh
 * layout a reply updates. Audio runs through playMusic as a delayed background task, and serial
 * and currentUrl are shared by the list click, the completion listener and the error listener, so
 * a failed or finished track moves on to the next. Connectivity broadcasts during playback pause
 * audio and ask before continuing on mobile data or with no network.
 */
package com.welmevex.fragments;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welmevex.adapter.AudioAdapter;
import com.welmevex.app.ParentsApp;
import com.welmevex.interfaces.ReLoginListener;
import com.welmevex.parents.PlayVideoActivity_;
import com.welmevex.parents.R;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.welmevex.utils.Player;
import com.welmevex.vo.Video;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.api.BackgroundExecutor;
import com.welmevex.utils.Constants;

/**
 * 音频/视频列表
 */
@EFragment(R.layout.fragment_video_list)
public class VideoListFragment extends BaseFragment implements ReLoginListener {
    @App
    ParentsApp app;
    @SystemService
    ConnectivityManager manager;
    // Views
    @ViewById(R.id.tv_story)
    RadioButton rbVideo; // 视频按钮
    @ViewById(R.id.tv_audio)
    RadioButton rbAudio; // 音频按钮
    @ViewById(R.id.layout_play)
    RelativeLayout playLayout;
    @ViewById(R.id.pause_btn)
    ImageButton btnPause; // 暂停快捷
    @ViewById(R.id.play_btn)
    ImageButton btnPlay; // 播放快捷
    @ViewById(R.id.tvSong)
    TextView tvSong; // 歌曲名
    @ViewById(R.id.skbProgress)
    SeekBar seekBar; // 滑动条
    @ViewById(R.id.lv)
    PullableListView listView; // 音频列表
    @ViewById(R.id.lv2)
    PullableListView listView2; // 视频列表
    @ViewById(R.id.ptr_layout2)
    PullToRefreshLayout ptr2;
    @ViewById(R.id.ptr_layout)
    PullToRefreshLayout ptr;
    /**
     * Audio items from every loaded page. The same list object is given to AudioAdapter, so it is
     * only appended to and never reassigned.
     */
    List<Video.VideoInfo> audios = new ArrayList<Video.VideoInfo>();
    /**
     * Holds only the latest video page, because getMedia replaces this reference on each
     * successful video reply. myAdapter reads the field on every call, so it must be non-null
     * before that adapter is set.
     */
    ArrayList<Video.VideoInfo> videos;
    // Variables
    AudioAdapter audioAdapter;
    myAdapter videoAdapter;
    Player player;
    /**
     * Index into audios of the track being played or tried. The list click, playMusic's failure
     * paths and the completion listener all move it.
     */
    private int serial; // 播放序列
    /**
     * Source of the last track handed to the player. Empty or null selects the first-play branch
     * in playMusic, and the error listener clears it.
     */
    private String currentUrl;
    /**
     * Sent as PageSize on every list request.
     */
    private final int PAGE_COUNT = 15;
    /**
     * Read by getMedia when a request is built; the tab clicks and each load-more listener set it
     * first.
     */
    int currentType = 1; // 请求类型（1=音频，2=视频）
    int videoPage = 1; // 视频页码
    private int currentPage = 1; // 音频页码
    /**
     * Taken from the count field of the server reply; load-more compares it with the page counter
     * to decide whether to request again.
     */
    private int sizeAudio; // 音频总数
    int sizeVideo; // 视频总数
    boolean hasReqAudio = false; // 用于标记是否请求过数据
    /**
     * Set in getMedia before the request is sent, so clickVideo requests videos only on the first
     * switch to that tab, even if that request then failed.
     */
    boolean hasReqVideo = false;
    /**
     * Becomes true only when setUserVisibleHint starts a load. With no network it stays false, so
     * the check runs again the next time the page is shown.
     */
    boolean hasInit = false; // 标记是否初始化过
    /**
     * Mirrors the visibility hint; onNetChange acts only while it is true.
     */
    boolean isRun = false;
    boolean isPause = false; // 是否暂停
    /**
     * Incremented for each no-network broadcast during playback; handleNet runs only on even
     * counts.
     */
    int dummy; // 无网络广播计数

    /**
     * Runs once views are injected. initView goes first because it creates the player and the
     * refresh and seek listeners that playback relies on.
     */
    @AfterViews
    void init() {
        initView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap marks the row, moves serial and cancels any queued play task, so several
                // taps within the 500 ms delay start only the last item.
                audioAdapter.setCurrentPos(position);
                serial = position;
                BackgroundExecutor.cancelAll("play_music", true);
                tvSong.setText(audios.get(serial).getName());
                playMusic(serial);
            }
        });


    }


    /**
     * Each call rereads the active network and shows the unavailable toast when it returns 0. -1
     * is never returned, because every branch assigns a value.
     */
    int judgeNet() {
        // 判断网络情况（0=无网络 1=wifi 2=移动网络）
        int netState = -1;
        NetworkInfo info = manager.getActiveNetworkInfo();
        boolean connected = (info != null && info.isAvailable());
        // A type of -1 is handled like no connection at all.
        if (!connected || info.getType() == -1) {
            // 没有网络连接
            netState = 0;
            CommonUtils
                    .showToast(app, getResources().getString(R.string.net_unavail));
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI ||
                info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            // wifi网络
            netState = 1;
        } else {
            // 移动网络
            netState = 2;
        }
        return netState;
    }

    /**
     * Loads the first page at most once per fragment: directly on wifi or ethernet, after the user
     * confirms on mobile data, and not at all with no network until the page becomes visible
     * again.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        isRun = isVisibleToUser;
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && !hasInit) {
            if (judgeNet() == 2) {
                // 移动网络
                new AlertView(
                        getResources().getString(R.string.warn),
                        getResources().getString(R.string.no_wifi),
                        getResources().getString(R.string.exit),
                        new String[]{getResources().getString(R.string.conn)},
                        null, getActivity(), AlertView.Style.Alert,
                        new com.bigkoo.alertview.OnItemClickListener() {

                            @Override
                            public void onItemClick(Object o, int position) {
                                // Position 0 is the only entry in the button array and starts the
                                // load; the cancel position closes the host activity.
                                if (position == 0) {
                                    hasInit = true;
                                    getMedia();
                                } else if (position == AlertView.CANCELPOSITION) {
                                    getActivity().finish();
                                }

                            }
                        }).show();
            } else if (judgeNet() == 1) {
                hasInit = true;
                getMedia();
            }
        }

    }

    /**
     * Only switches the visible tab and controls. Audio is loaded by the first visible-hint load
     * and by load-more, since currentType starts at 1.
     */
    @Click(R.id.tv_audio)
    void clickAudio() {
        rbAudio.setTextColor(getResources().getColor(R.color.status_color));
        rbVideo.setTextColor(getResources().getColor(R.color.gray));

        currentType = 1;
        playLayout.setVisibility(View.VISIBLE);
        ptr.setVisibility(View.VISIBLE);
        ptr2.setVisibility(View.GONE);

    }

    /**
     * currentType must be set before getMedia, because getMedia reads it to choose the page
     * counter and the list to fill.
     */
    @Click(R.id.tv_story)
    void clickVideo() {
        playLayout.setVisibility(View.GONE);
        rbVideo.setTextColor(getResources().getColor(R.color.status_color));
        rbAudio.setTextColor(getResources().getColor(R.color.gray));
        currentType = 2;
        if (!hasReqVideo) {
            getMedia();
        }
        ptr2.setVisibility(View.VISIBLE);
        ptr.setVisibility(View.GONE);
    }

    /**
     * Runs on a background thread 500 ms after being queued, under the id play_music, so pending
     * runs can be cancelled. It has three cases: nothing loaded yet, the same source again (toggle
     * play and pause), or a new source (switch). If the player throws, the next item is queued; on
     * the last item it pauses and reports the end.
     */
    @Background(id = "play_music", delay = 500)
    void playMusic(int serial) {
        try {
            Video.VideoInfo event = audios.get(serial);
            // currentUrl is set before playUrl, so a failed source still becomes current and the
            // retried next item takes the switch branch further down.
            if (TextUtils.isEmpty(currentUrl)) {
                currentUrl = event.getSrc();
                showPauseBtn();
                try {
                    player.playUrl(event.getSrc());
                } catch (Exception e) {
                    // Example with 5 items: a failure at index 2 queues index 3, while a failure
                    // at index 4 takes the else path and stops with the done toast.
                    if (serial < audios.size() - 1) {
                        BackgroundExecutor.cancelAll("play_music", true);
                        // This call goes through the generated override, so it is queued as a new
                        // delayed task and does not run inline. The parameter hides the field
                        // serial, so the field is set too: completion moves on from the item tried.
                        playMusic(this.serial = ++serial);
                        audioAdapter.setCurrentPos(serial);
                        // The title goes through the UI-thread method because this code runs on a
                        // background thread.
                        setSongTitle(audios.get(serial).getName());
                    } else {
                        //播放完毕
                        if (audios.size() > 0 && serial == audios.size() - 1) {
                            player.pause();
                            CommonUtils.showToast(app, getResources().getString(R.string.play_done));
                            showPlayBtn();
                        } else {
                            BackgroundExecutor.cancelAll("play_music", true);
                            playMusic(this.serial = ++serial);
                            audioAdapter.setCurrentPos(serial);
                            setSongTitle(audios.get(serial).getName());
                        }
                    }

                }

            } else if (currentUrl.equals(event.getSrc())) {
                // A visible play button means playback is paused, so picking the same item resumes
                // it; otherwise it pauses.
                if (btnPlay.getVisibility() == View.VISIBLE) {
                    player.play();
                    showPauseBtn();
                } else {
                    player.pause();
                    showPlayBtn();

                }

            } else {
                showPauseBtn();
                currentUrl = event.getSrc();
                try {
                    player.playUrl(event.getSrc());
                } catch (Exception e) {
                    if (serial < audios.size() - 1) {
                        BackgroundExecutor.cancelAll("play_music", true);
                        playMusic(this.serial = ++serial);
                        audioAdapter.setCurrentPos(serial);
                        setSongTitle(audios.get(serial).getName());
                    } else {
                        //播放完毕
                        if (audios.size() > 0 && serial == audios.size() - 1) {
                            player.pause();
                            CommonUtils.showToast(app, getResources().getString(R.string.play_done));
                            showPlayBtn();
                        } else {
                            BackgroundExecutor.cancelAll("play_music", true);
                            playMusic(this.serial = ++serial);
                            audioAdapter.setCurrentPos(serial);
                            setSongTitle(audios.get(serial).getName());
                        }
                    }

                }

            }
        } catch (Exception e) {
            // Handles failures outside playUrl, such as reading the item. It skips ahead while a
            // later item exists and otherwise shows the server error toast.
            if (serial < audios.size() - 1) {
                BackgroundExecutor.cancelAll("play_music", true);
                playMusic(this.serial = ++serial);
                audioAdapter.setCurrentPos(serial);
                setSongTitle(audios.get(serial).getName());
            } else {
                CommonUtils.showToast(app, getResources().getString(R.string.server_error));
            }
        }


    }

    /**
     * Posts to the main thread, so background paths such as playMusic can change the title.
     */
    @UiThread
    void setSongTitle(String title) {
        tvSong.setText(title);
    }

    @UiThread
    void showPauseBtn() {
        btnPlay.setVisibility(View.GONE);
        btnPause.setVisibility(View.VISIBLE);
    }

    @UiThread
    void showPlayBtn() {
        btnPlay.setVisibility(View.VISIBLE);
        btnPause.setVisibility(View.GONE);
    }

    /**
     * Acts only after a track title is shown and the list is non-empty. The direct visibility
     * changes apply at once, and the posted UI-thread calls set the same state afterwards.
     */
    @Click({R.id.play_btn, R.id.pause_btn})
    void controlPlay(View view) {
        if (!TextUtils.isEmpty(tvSong.getText().toString()) && audios.size() != 0) {  // 是否加载完毕
            switch (view.getId()) {
                case R.id.play_btn:
                    player.play();
                    showPauseBtn();
                    btnPlay.setVisibility(View.GONE);
                    btnPause.setVisibility(View.VISIBLE);
                    isPause = false;
                    break;
                case R.id.pause_btn:
                    isPause = true;
                    player.pause();
                    showPlayBtn();
                    btnPause.setVisibility(View.GONE);
                    btnPlay.setVisibility(View.VISIBLE);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The player must exist before its completion and error listeners are attached, and before any
     * playMusic run uses it.
     */
    void initView() {
        ptr.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // Pull-down only closes the indicator at once; no data is reloaded, and new pages
                // come only through load-more.
                ptr.refreshFinishNoDelay(PullToRefreshLayout.SUCCEED);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // currentType is set so getMedia fetches audio even if the video tab was used
                // last. With no count yet (0) it restarts at page 1; otherwise it fetches while
                // the count is at least the next page number. For example, count 40 with page 3
                // fetches, and count 2 with page 3 stops with a toast.
                currentType = 1;
                if (sizeAudio == 0 || sizeAudio >= currentPage) {
                    currentPage = sizeAudio == 0 ? 1 : currentPage;
                    getMedia();
                } else {
                    ptr.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                    CommonUtils.showToast(app, getResources().getString(R.string.jiazai));
                }
            }
        });
        ptr2.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                ptr2.refreshFinishNoDelay(PullToRefreshLayout.SUCCEED);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // Same rule as the audio load-more, using the video count and page counter.
                currentType = 2;
                if (sizeVideo == 0 || sizeVideo >= videoPage) {
                    videoPage = sizeVideo == 0 ? 1 : videoPage;
                    getMedia();
                } else {
                    ptr2.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                    CommonUtils.showToast(app, getResources().getString(R.string.jiazai));
                }
            }
        });


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Last seek target in milliseconds.
            int progress;

            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                if (fromUser) {
                    // Seeks only on user drags, and only up to the buffered level the player
                    // reports. Bar position maps to time in a straight line: with max 100,
                    // duration 200000 ms and value 30, progress is 30 * 200000 / 100 = 60000 ms.
                    if (audios.size() > 0 && value <= player.getBufferPeogress()) { // 只能拖动到已缓冲的位置
                        progress = value * player.mediaPlayer.getDuration() / bar.getMax();
                        player.mediaPlayer.seekTo(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {

            }
        });
        player = new Player(seekBar);
        player.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            // Clears progress, moves serial to the next item and queues it after cancelling
            // pending plays; at the last item it pauses and shows the done toast. Example with 3
            // items: serial 1 goes on to index 2, and serial 2 stops.
            @Override
            public void onCompletion(MediaPlayer mp) {
                seekBar.setProgress(0);
                if (serial < audios.size() - 1) {
                    audioAdapter.setCurrentPos(++serial);
                    BackgroundExecutor.cancelAll("play_music", true);
                    playMusic(serial);
                    tvSong.setText(audios.get(serial).getName());
                } else {
                    //播放完毕
                    if (audios.size() > 0 && serial == audios.size() - 1) { // 是否最后一首
                        player.pause();
                        CommonUtils.showToast(app, getResources().getString(R.string.play_done));
                        showPlayBtn();
                    } else {
                        audioAdapter.setCurrentPos(++serial);
                        BackgroundExecutor.cancelAll("play_music", true);
                        playMusic(serial);
                        tvSong.setText(audios.get(serial).getName());
                    }
                }
            }
        });
        player.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            // Clearing currentUrl sends the next playMusic into the first-play branch, and reset
            // returns the player to idle. Returning true marks the error as handled, so
            // MediaPlayer does not also call the completion listener, which would skip ahead.
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                currentUrl = null;
                seekBar.setProgress(0);
                player.mediaPlayer.reset();
                showPlayBtn();
                CommonUtils.showToast(app, getResources().getString(R.string.sys_err));
                return true;
            }
        });

    }

    // 初始化页面，请求列表数据
    void getMedia() {
        // The type is captured when the request is built, so the callbacks update the matching
        // list and layout even if currentType changes before the reply.
        final boolean isAudio = currentType == 1;
        if (isAudio) {
            hasReqAudio = true;
        } else {
            hasReqVideo = true;
        }

        // The page index comes from the counter of the requested type, and the stored parent's
        // token is added to every request.
        OkHttpUtils.get()
                .url(Constants.GET_MEDIA_URL)
                .tag(TAG)
                .addParams("PageIndex",
                        isAudio ? String.valueOf(currentPage) : String.valueOf(videoPage))
                .addParams("PageSize", String.valueOf(PAGE_COUNT))
                .addParams("Type", String.valueOf(currentType))
                .addParams("Token", CommonUtils.getParent(app).getToken())
                .build().execute(new StringCallback() {

            @Override
            public void onError(Request request, Exception e) {
                LogUtils.e(e.getMessage());
                // Callbacks that arrive once isDetached reports true change nothing.
                if (!isDetached()) {
                    if (isAudio) {
                        ptr.loadmoreFinish(PullToRefreshLayout.FAIL);
                    } else {
                        //视频
                        ptr2.loadmoreFinish(PullToRefreshLayout.FAIL);
                    }
                }
            }

            @Override
            public void onResponse(String response) {
                LogUtils.e(response);
                if (!isDetached()) {
                    // A body containing ReCode is treated as an error. It is handed to
                    // CommonUtils.judgeCode with this fragment as the ReLoginListener, and the
                    // load indicator closes as failed.
                    if (response.contains("ReCode")) {
                        CommonUtils.judgeCode(app, VideoListFragment.this, response);
                        if (isAudio) {
                            ptr.loadmoreFinish(PullToRefreshLayout.FAIL);
                        } else {
                            //视频
                            ptr2.loadmoreFinish(PullToRefreshLayout.FAIL);
                        }
                    } else {
                        if (isAudio) {
                            ptr.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                        } else {
                            //视频
                            ptr2.loadmoreFinish(PullToRefreshLayout.SUCCEED); // 视频
                        }
                        // Page counters advance only when a page has items, so an empty page is
                        // requested again on the next load-more. Audio pages are appended to the
                        // shared list, while a video page replaces the previous one. Gson fills
                        // List fields with an ArrayList, which the cast relies on.
                        Video vi = new Gson().fromJson(response, Video.class);
                        if (vi.getInfos().size() == 0) {
                            CommonUtils.showToast(app, getResources().getString(R.string.no_content));
                        } else {
                            if (isAudio) {
                                currentPage++;
                                sizeAudio = vi.getCount();
                                audios.addAll(vi.getInfos());
                                initAudioList();
                            } else {
                                videoPage++;
                                sizeVideo = vi.getCount();
                                videos = (ArrayList<Video.VideoInfo>) vi.getInfos();
                                initVideoList();
                            }

                        }
                    }
                }
            }
        });
    }

    /**
     * The adapter is built once over the audios object itself, so later pages only need a change
     * notification because the list grows in place.
     */
    void initAudioList() {
        if (audioAdapter == null) {
            audioAdapter = new AudioAdapter(app, audios);
            listView.setAdapter(audioAdapter);
        } else {
            audioAdapter.notifyDataSetChanged();
        }


    }

    /**
     * myAdapter reads the videos field on every call, so a notification is enough after getMedia
     * swaps in a new page.
     */
    void initVideoList() {
        if (videoAdapter == null) {
            videoAdapter = new myAdapter();
            listView2.setAdapter(videoAdapter);
        } else {
            videoAdapter.notifyDataSetChanged();
        }


    }

    /**
     * Binds the current video page. It is created only in initVideoList, which runs after a page
     * has been stored in videos.
     */
    class myAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return videos.size();
        }

        @Override
        public Object getItem(int position) {
            return videos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycles rows through a ViewHolder kept in the view tag. Image, name and both click
         * listeners are bound again on every call, so a reused row acts on its new position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = LayoutInflater.from(app)
                        .inflate(R.layout.video_item_layout, null);
                vh = new ViewHolder();
                vh.videoImage = (ImageView) convertView.findViewById(R.id.video_image);
                vh.videoNameText = (TextView) convertView.findViewById(R.id.video_name_text);
                vh.videoPlayBtn = (ImageButton) convertView.findViewById(R.id.video_play_btn);
                CommonUtils.autoLayout(convertView);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            final Video.VideoInfo videoInfo = videos.get(position);
            Glide.with(VideoListFragment.this)
                    .load(videoInfo.getPic())
                    .into(vh.videoImage);
            vh.videoNameText.setText(videoInfo
                    .getName());
            vh.videoImage.setVisibility(View.VISIBLE);
            vh.videoNameText.setVisibility(View.VISIBLE);
            vh.videoPlayBtn.setOnClickListener(new View.OnClickListener() {

                // Inline audio is paused before the video screen opens. Items without a source
                // only get a toast, and the player screen receives the tapped position and the
                // whole current page.
                @Override
                public void onClick(View v) {
                    if (player.mediaPlayer.isPlaying()) {
                        player.pause();
                        showPlayBtn();
                    }
                    if (TextUtils.isEmpty(videoInfo.getSrc())) {
                        CommonUtils.showToast(app, getResources().getString(R.string.video_err));
                    } else {
                        PlayVideoActivity_.intent(VideoListFragment.this)
                                .extra("pos", position)
                                .parcelableArrayListExtra("all", videos).start();

                    }
                }
            });

            // Tapping anywhere on the row does the same as the play button.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (player.mediaPlayer.isPlaying()) {
                        player.pause();
                        showPlayBtn();
                    }
                    if (TextUtils.isEmpty(videoInfo.getSrc())) {
                        CommonUtils.showToast(app, getResources().getString(R.string.video_err));

                    } else {
                        PlayVideoActivity_.intent(VideoListFragment.this)
                                .extra("pos", position)
                                .parcelableArrayListExtra("all", videos).start();

                    }
                }
            });

            return convertView;
        }

    }

    /**
     * Holds the row's child views, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView videoImage;
        TextView videoNameText;
        ImageButton videoPlayBtn;
    }


    /**
     * Cancels in-flight list requests by tag, stops the player and drops queued play tasks, so a
     * delayed play run does not start after teardown.
     */
    @Override
    public void onDestroy() {
        OkHttpUtils.getInstance().cancelTag(TAG);
        if (player != null) {
            player.stop();

        }
        BackgroundExecutor.cancelAll("play_music", true);
        super.onDestroy();
    }

    @Override
    public void onSuccess() {
        getMedia();
    }

    @Override
    public void onReqSuccess() {

    }

    @Override
    public void onReqFailure() {

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Registered in onStart and unregistered in onStop. It acts only while the page is visible and
     * audio is playing.
     */
    @Receiver(actions = ConnectivityManager.CONNECTIVITY_ACTION,
            registerAt = Receiver.RegisterAt.OnStartOnStop)
    void onNetChange(Intent intent) {
        LogUtils.e("当前可见？" + isRun);
        if (isRun && player != null && player.mediaPlayer.isPlaying()) {
            NetworkInfo tmpInfo = manager.getActiveNetworkInfo();
            if (tmpInfo == null) {
                // Example: the first no-network broadcast makes the count 1 and shows nothing; the
                // second makes it 2 and opens the dialog.
                dummy++;
                if (dummy % 2 == 0) {
                    handleNet();
                }
            } else if (tmpInfo.getType() == ConnectivityManager.TYPE_WIFI || tmpInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                //wifi网络
                LogUtils.e("非移动网络");
            } else {
                //移动网络
                try {
                    // On mobile data playback pauses and a dialog offers to continue; its cancel
                    // button closes the host activity.
                    player.pause();
                    showPlayBtn();
                } catch (Exception e) {
                }
                new AlertView(
                        getResources().getString(R.string.warn),
                        getResources().getString(R.string.no_wifi),
                        getResources().getString(R.string.exit),
                        new String[]{getResources().getString(R.string.conn)},
                        null, getActivity(), AlertView.Style.Alert,
                        new com.bigkoo.alertview.OnItemClickListener() {

                            @Override
                            public void onItemClick(Object o, int position) {
                                if (position == 0) {
                                    try {
                                        player.play();
                                    } catch (Exception e) {
                                    }
                                } else {
                                    if (position == AlertView.CANCELPOSITION) {
                                        getActivity().finish();
                                    }
                                }

                            }
                        }).show();
            }
        }

    }

    // 无网络时暂停播放并提示去设置网络
    void handleNet() {
        // Pauses playback, then offers to leave or open the wireless settings. Settings start with
        // request code 1, so onResult checks the network again on return.
        try {
            player.pause();
            showPlayBtn();
        } catch (Exception e) {
        }
        new AlertView(
                getResources().getString(R.string.tip),
                getResources().getString(R.string.wrong_net),
                getResources().getString(R.string.exit),
                new String[]{getResources().getString(R.string.go_set)},
                null, getActivity(), AlertView.Style.Alert,
                new com.bigkoo.alertview.OnItemClickListener() {

                    @Override
                    public void onItemClick(Object o, int position) {
                        if (position == AlertView.CANCELPOSITION) {
                            getActivity().finish();
                        } else if (position == 0) {
                            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                            startActivityForResult(intent, 1);
                        }
                    }
                }).show();
    }

    // 进入设置界面后回调
    @OnActivityResult(1)
    void onResult() {
        // Checks again after returning from settings. No network shows a toast, and wifi or
        // ethernet does nothing, which leaves playback paused. Mobile data asks again before
        // resuming.
        NetworkInfo tmpInfo = manager.getActiveNetworkInfo();
        boolean connected = (tmpInfo != null && tmpInfo.isAvailable());
        if (!connected || tmpInfo.getType() == -1) {
            CommonUtils
                    .showToast(app, getResources().getString(R.string.net_unavail));
        } else if (tmpInfo.getType() == ConnectivityManager.TYPE_WIFI || tmpInfo.getType()
                == ConnectivityManager.TYPE_ETHERNET) {
            //wifi网络
        } else {
            new AlertView(
                    getResources().getString(R.string.warn),
                    getResources().getString(R.string.no_wifi),
                    getResources().getString(R.string.exit),
                    new String[]{getResources().getString(R.string.conn)},
                    null, getActivity(), AlertView.Style.Alert,
                    new com.bigkoo.alertview.OnItemClickListener() {

                        @Override
                        public void onItemClick(Object o, int position) {
                            if (position == 0) {
                                try {
                                    player.play();
                                } catch (Exception e) {
                                }
                            } else {
                                if (position == AlertView.CANCELPOSITION) {
                                    getActivity().finish();
                                }
                            }

                        }
                    }).show();

        }

    }
}
