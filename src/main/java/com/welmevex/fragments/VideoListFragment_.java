/*
 * Subclass of VideoListFragment that fills in its wiring: onCreate sets the connectivity manager,
 * app and network intent filter, onCreateView inflates the layout, and onViewCreated binds views
 * and click handlers before calling init(). A network-change receiver is registered in onStart and
 * removed in onStop, and it forwards each broadcast to onNetChange. The UI methods showPauseBtn,
 * showPlayBtn and setSongTitle are re-posted to the main looper, while playMusic runs on a
 * background executor. Instances come from builder(), which attaches the builder's arguments.
 */
package com.welmevex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welmevex.app.ParentsApp_;
import com.welmevex.parents.R;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class VideoListFragment_
        extends VideoListFragment
        implements HasViews, OnViewChangedListener {

    /**
     * Private notifier that collects listeners registered during onCreate and fires them once the
     * view exists.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view of the fragment; it is null before onCreateView and after onDestroyView.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this fragment's notifier makes the registration in init_ target it; the
        // previous notifier is restored afterwards so an enclosing one is not lost.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so manager, app and the filter action are already set
        // when the parent's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null when there is no view yet or it was destroyed, which is why onViewChanged
        // checks each bound view for null.
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated here only when the parent class supplied no view of its own.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_video_list, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared first so lookups after the view is gone return null instead of reaching into a
        // detached hierarchy.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        manager = ((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE));
        app = ParentsApp_.getInstance();
        // The filter is filled once here and reused on every onStart registration.
        intentFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged on this fragment, which was registered in init_, so views are bound
        // right after the parent's onViewCreated.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        rbVideo = ((RadioButton) hasViews.internalFindViewById(R.id.tv_story));
        seekBar = ((SeekBar) hasViews.internalFindViewById(R.id.skbProgress));
        btnPlay = ((ImageButton) hasViews.internalFindViewById(R.id.play_btn));
        rbAudio = ((RadioButton) hasViews.internalFindViewById(R.id.tv_audio));
        ptr2 = ((PullToRefreshLayout) hasViews.internalFindViewById(R.id.ptr_layout2));
        ptr = ((PullToRefreshLayout) hasViews.internalFindViewById(R.id.ptr_layout));
        btnPause = ((ImageButton) hasViews.internalFindViewById(R.id.pause_btn));
        listView = ((PullableListView) hasViews.internalFindViewById(R.id.lv));
        listView2 = ((PullableListView) hasViews.internalFindViewById(R.id.lv2));
        playLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.layout_play));
        tvSong = ((TextView) hasViews.internalFindViewById(R.id.tvSong));
        // A click handler is attached only when its view exists in the layout; a missing id leaves
        // the field null and skips it.
        if (rbAudio != null) {
            rbAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VideoListFragment_.this.clickAudio();
                }
            });
        }
        if (rbVideo != null) {
            rbVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VideoListFragment_.this.clickVideo();
                }
            });
        }
        // Play and pause both call the same controlPlay, each passing the clicked button as the
        // view.
        if (btnPlay != null) {
            btnPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VideoListFragment_.this.controlPlay(view);
                }
            });
        }
        if (btnPause != null) {
            btnPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VideoListFragment_.this.controlPlay(view);
                }
            });
        }
        // init() is called last, after every view field and listener has been set.
        init();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so network broadcasts reach
        // onNetChange only while the fragment is started; the pairing matters because
        // unregistering a receiver that was never registered throws.
        getActivity().registerReceiver(onNetChangeReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        getActivity().unregisterReceiver(onNetChangeReceiver);
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 triggers onResult; any other code is ignored after the parent
        // handles it.
        switch (requestCode) {
            case 1:
                onResult();
                break;
            default:
                break;
        }
    }

    @Override
    public void showPauseBtn() {
        // Posting to the main-looper handler lets callers on a background thread, such as the
        // playMusic task, update the view; the update runs later even when called from the main
        // thread.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                VideoListFragment_.super.showPauseBtn();
            }
        });
    }

    @Override
    public void setSongTitle(final String title) {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                VideoListFragment_.super.setSongTitle(title);
            }
        });
    }

    @Override
    public void showPlayBtn() {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                VideoListFragment_.super.showPlayBtn();
            }
        });
    }

    @Override
    public void playMusic(final int serial) {
        // Runs the parent's playMusic off the main thread as a task with id play_music and a 500
        // ms delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("play_music", 500, "") {
            @Override
            public void execute() {
                try {
                    VideoListFragment_.super.playMusic(serial);
                } catch (Throwable e) {
                    // Any throwable is handed to the default uncaught-exception handler so it is
                    // not silently lost on the executor thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Field initializers run before onCreate, so the filter exists when init_ adds the
     * connectivity action.
     */
    private final IntentFilter intentFilter = new IntentFilter();
    private final BroadcastReceiver onNetChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            VideoListFragment_.this.onNetChange(intent);
        }
    };
    /**
     * Bound to the main looper regardless of which thread creates the fragment.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, VideoListFragment> {

        @Override
        public VideoListFragment build() {
            VideoListFragment_ fragment_ = new VideoListFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
