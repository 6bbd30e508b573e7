/*
 * Plays one camera channel's live stream full screen in landscape. init reads the channelId extra,
 * takes the SDK handle from LiveActivity and checks the network; on Wi-Fi or Ethernet it prepares
 * a decoder port and surface, otherwise it asks first. The play button opens the decoder in
 * StartRealPlay and then requests the stream with mediaDataCallback; a subscriber feeds each
 * MediaData event's bytes into the port. m_nPort, m_pDLLHandle and m_nSeq link these steps: a
 * three-minute timer closes the stream by sequence and offers to reconnect, and back, stop and
 * destroy tear the stream and decoder down.
 */
package com.welmevex.parents;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.welmevex.app.ParentsApp;
import com.welmevex.interfaces.FMediadataCallback;
import com.welmevex.interfaces.MediaData;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.company.PlaySDK.IPlaySDK;
import com.dh.DpsdkCore.Enc_Channel_Info_Ex_t;
import com.dh.DpsdkCore.Get_RealStream_Info_t;
import com.dh.DpsdkCore.IDpsdkCore;
import com.dh.DpsdkCore.Return_Value_Info_t;
import com.dh.DpsdkCore.fMediaDataCallback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Fullscreen;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * 实时播放
 */

@EActivity(R.layout.activity_real_play)
@Fullscreen
public class RealPlayActivity extends BaseActivity {

    @App
    ParentsApp app;

    @ViewById(R.id.sv_player)
    SurfaceView m_svPlayer;

    @ViewById(R.id.btn_play)
    Button btnPlay;

    @SystemService
    ConnectivityManager manager;

    /**
     * 3 * 60 * 1000 = 180000 ms of viewing before the timer closes the stream.
     */
    private final int TIME = 3 * 60 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forced to landscape at creation, before the views are bound.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    Timer timer;

    /**
     * Decoder port from PLAYGetFreePort; it stays 0 until initPlays runs, and every IPlaySDK call
     * uses it.
     */
    int m_nPort = 0;
    /**
     * Copied byte by byte into the stream request and passed to the channel lookup.
     */
    byte[] m_szCameraId = null;
    int m_pDLLHandle = 0;
    /**
     * Timeout in milliseconds, 30 seconds, passed to every stream request and close.
     */
    int mTimeOut = 30 * 1000;
    /**
     * Sequence returned by a successful DPSDK_GetRealStream; every close uses it to pick the
     * stream.
     */
    int m_nSeq = 0;

    @AfterViews
    void init() {
        EventBus.getDefault().register(this);
        String cid = getIntent().getStringExtra("channelId");
        // A missing or empty extra closes the activity at once.
        if (TextUtils.isEmpty(cid)) {
            finish();
        } else {
            m_szCameraId = cid.getBytes();
            m_pDLLHandle = LiveActivity.getDpsdkHandle();

            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            // With no active network, the settings screen opens with request code 1, and onResult
            // handles the return.
            if (networkInfo == null) {
                new AlertView(getResources().getString(R.string.tip), getResources().getString(R.string.wrong_net),
                        getResources().getString(R.string.cancel),
                        new String[]{getResources().getString(R.string.go_set)},
                        null, RealPlayActivity.this,
                        AlertView.Style.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        if (position == AlertView.CANCELPOSITION) {
                            finish();
                        } else if (position == 0) {
                            startActivityForResult(new Intent(
                                    Settings.ACTION_WIRELESS_SETTINGS), 1);
                        }
                    }
                }).show();
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                // Only prepares the port and surface; playback waits for the play button.
                initPlays();
            } else {
                new AlertView(getResources().getString(R.string.warn), getResources().getString(R.string.no_wifi),
                        getResources().getString(R.string.cancel),
                        new String[]{getResources().getString(R.string.conn)},
                        null, RealPlayActivity.this,
                        AlertView.Style.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        // Index 0 is the confirm button, which continues on mobile data; cancel
                        // closes the screen.
                        if (position == 0) {
                            initPlays();
                        } else if (position == AlertView.CANCELPOSITION) {
                            finish();
                        }
                    }
                }).show();
            }
        }
    }

    @Click(R.id.btn_play)
    void btnPlay() {
        btnPlay.setVisibility(View.GONE);
        // Hides the button, then starts playback 200 ms later on this thread's looper.
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        startPlay();
                    }
                },
                200);
    }

    void initTimer() {
        // Cancels any earlier countdown so only one runs; a cancelled Timer cannot be rescheduled,
        // hence the new instance.
        cancelTimer();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread; initWindow is @UiThread, so the prompt is posted to
                // the main thread.
                IDpsdkCore.DPSDK_CloseRealStreamBySeq(m_pDLLHandle, m_nSeq,
                        mTimeOut);
                initWindow();
            }
        }, TIME);
    }

    @UiThread
    void initWindow() {
        // Lets the screen sleep while the prompt waits; startPlay sets the flag again on success.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        new AlertView(getResources().getString(R.string.tip), getResources().getString(R.string.conn_play),
                getResources().getString(R.string.no_look),
                new String[]{getResources().getString(R.string.conn_look)},
                null, RealPlayActivity.this,
                AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                if (position == AlertView.CANCELPOSITION) {
                    finish();
                } else if (position == 0) {
                    // The timer has already closed the server stream; this stops the local decoder
                    // before startPlay reopens it and requests a new stream.
                    StopRealPlay();
                    startPlay();
                }
            }
        }).show();
    }

    void cancelTimer() {
        // Cancel stops future runs and purge drops cancelled tasks from the queue.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    @OnActivityResult(1)
    void onResult() {
        NetworkInfo info = manager.getActiveNetworkInfo();
        boolean bAvailable = info != null && info.isAvailable();
        if (!bAvailable) {
            CommonUtils.showToast(app, getResources().getString(R.string.net_unavail));
            finish();
        } else {
            // On Wi-Fi or Ethernet no action is taken here; otherwise confirming prepares the port
            // and starts playback at once.
            if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            } else {
                new AlertView(getResources().getString(R.string.tip), getResources().getString(R.string.no_wifi),
                        getResources().getString(R.string.exit),
                        new String[]{getResources().getString(R.string.conn)},
                        null, RealPlayActivity.this,
                        AlertView.Style.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        if (position == 0) {
                            initPlays();
                            startPlay();
                        } else if (position == AlertView.CANCELPOSITION) {
                            finish();
                        }
                    }
                }).show();
            }
        }
    }

    @Subscriber
    void fMediaDataCallback(MediaData data) {
        // Feeds raw stream bytes into the decoder port, which StartRealPlay must have opened with
        // PLAYOpenStream.
        IPlaySDK.PLAYInputData(m_nPort, data.szdata, data.nDataLen);
    }

    /**
     * Passed to DPSDK_GetRealStream as the stream's data callback.
     */
    fMediaDataCallback mediaDataCallback = new FMediadataCallback();

    private void startPlay() {
        // The decoder is opened before the stream is requested so incoming data has a port to go
        // to; failure closes the activity.
        if (!StartRealPlay()) {
            LogUtils.e("StartRealPlay failed!");
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.canot_open_video), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                Return_Value_Info_t retVal = new Return_Value_Info_t();
                Get_RealStream_Info_t getRealStreamInfo = new Get_RealStream_Info_t();

                // The ID is copied into the fixed-size szCameraId field; an ID longer than that
                // field throws inside the try and is only logged.
                System.arraycopy(m_szCameraId, 0,
                        getRealStreamInfo.szCameraId, 0, m_szCameraId.length);

                getRealStreamInfo.nMediaType = 1;
                getRealStreamInfo.nRight = 0;
                getRealStreamInfo.nStreamType = 2;
                getRealStreamInfo.nTransType = 1;

                Enc_Channel_Info_Ex_t ChannelInfo = new Enc_Channel_Info_Ex_t();
                IDpsdkCore.DPSDK_GetChannelInfoById(m_pDLLHandle, m_szCameraId,
                        ChannelInfo);
                int ret = IDpsdkCore.DPSDK_GetRealStream(m_pDLLHandle, retVal,
                        getRealStreamInfo, mediaDataCallback, mTimeOut);
                // A return of 0 stores the sequence and starts the countdown; any other value
                // stops the decoder and leaves the screen open.
                if (ret == 0) {
                    m_nSeq = retVal.nReturnValue;
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.open_video_suc), Toast.LENGTH_SHORT).show();
                    initTimer();
                } else {
                    StopRealPlay();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.open_video_failed), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Log.e("xss", e.toString());
            }
        }
    }

    private void initPlays() {
        m_nPort = IPlaySDK.PLAYGetFreePort();
        SurfaceHolder holder = m_svPlayer.getHolder();
        // The callback covers a surface created later, and the check below covers one that is
        // already valid, so InitSurface runs in either case.
        holder.addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                IPlaySDK.InitSurface(m_nPort, m_svPlayer);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
        if (holder.getSurface() != null && holder.getSurface().isValid()) {
            IPlaySDK.InitSurface(m_nPort, m_svPlayer);
        }
    }

    @Override
    public void onSuccess() {

    }

    /**
     * Each SDK call here returns 0 on failure. It opens the stream, starts playback, then shares
     * sound, undoing earlier steps when a later one fails. It returns true only if all three
     * succeed, and false when m_svPlayer is null.
     */
    public boolean StartRealPlay() {
        boolean bRet = false;
        boolean bOpenRet = false;
        boolean bPlayRet = false;

        if (m_svPlayer != null) {
            bOpenRet = (IPlaySDK.PLAYOpenStream(m_nPort, null, 0,
                    1536 * 1000) == 0) ? false : true;
            if (bOpenRet) {
                bPlayRet = (IPlaySDK.PLAYPlay(m_nPort, m_svPlayer) == 0) ? false
                        : true;
                LogUtils.e("StartRealPlay1");
                if (bPlayRet) {
                    bRet = (IPlaySDK.PLAYPlaySoundShare(m_nPort) == 0) ? false
                            : true;
                    LogUtils.e("StartRealPlay2");
                    if (!bRet) {
                        IPlaySDK.PLAYStop(m_nPort);
                        IPlaySDK.PLAYCloseStream(m_nPort);
                        LogUtils.e("StartRealPlay3");
                    }
                } else {
                    IPlaySDK.PLAYCloseStream(m_nPort);
                    LogUtils.e("StartRealPlay4");
                }
            } else {
                LogUtils.e("StartRealPlay5");
            }
        }
        return bRet;
    }

    public void StopRealPlay() {
        // Stops in the reverse order of StartRealPlay; exceptions are only printed so onDestroy
        // can continue.
        try {
            IPlaySDK.PLAYStopSoundShare(m_nPort);
            IPlaySDK.PLAYStop(m_nPort);
            IPlaySDK.PLAYCloseStream(m_nPort);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Closes the server stream by sequence before the default back handling finishes the
        // activity.
        IDpsdkCore.DPSDK_CloseRealStreamBySeq(m_pDLLHandle, m_nSeq,
                mTimeOut);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown first so it cannot close the stream or show a prompt during
        // teardown.
        cancelTimer();
        StopRealPlay();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Click(R.id.btn_capture)
    void captureBitmap() {

        // File names carry the time to the second, so a second capture within the same second
        // replaces the earlier file, which is deleted first.
        String IMAGE_PATH = Environment.getExternalStorageDirectory().getPath()
                + "/snapshot/";
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String IMGSTR = dateFormat.format(new Date()) + ".jpg";
        String path = IMAGE_PATH + IMGSTR;

        File dirfile = new File(IMAGE_PATH);
        File picfile = new File(IMAGE_PATH, IMGSTR);

        if (!dirfile.exists()) {
            // mkdir creates only the last level, the snapshot folder itself.
            dirfile.mkdir();
        } else {
            if (picfile.exists()) {
                picfile.delete();
            }
        }

        int result = IPlaySDK.PLAYCatchPicEx(m_nPort, path, 1);
        Log.i("PLAYCatchPicEx", String.valueOf(result));
        // Only a positive result counts as a saved picture.
        if (result > 0) {
            CommonUtils.showToast(app, getResources().getString(R.string.save_pic_suc));
            saveIntoMediaCore(picfile);
        } else {
            CommonUtils.showToast(app, getResources().getString(R.string.save_pic_fail));
        }
    }

    @Subscriber(tag = "error_capture")
    void onEventVideoErr(String error) {
        CommonUtils.showToast(app, "录制出错了~");
    }

    /**
     * Broadcasts a media-scan request for the new file so media apps can index it.
     */
    private void saveIntoMediaCore(File picfile) {
        Intent scannerIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(picfile);
        scannerIntent.setData(contentUri);
        sendBroadcast(scannerIntent);
    }

    /**
     * Counts disconnect broadcasts for the every-other-one check below.
     */
    int dummy;

    @Receiver(actions = ConnectivityManager.CONNECTIVITY_ACTION)
    void onNetChange(Intent intent) {
        NetworkInfo tmpInfo = manager.getActiveNetworkInfo();
        if (tmpInfo == null) {
            // 仅在每隔一次断网广播时提示
            dummy++;
            // Odd counts show the toast, so the first and third disconnects warn and the second is
            // silent.
            if (dummy % 2 != 0) {
                handleNet();
            }
        } else if (tmpInfo.getType() == ConnectivityManager.TYPE_WIFI || tmpInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
        } else {
            // On mobile data only the exit button acts; the other button just closes the dialog.
            new AlertView(getResources().getString(R.string.tip), getResources().getString(R.string.no_wifi),
                    getResources().getString(R.string.exit),
                    new String[]{getResources().getString(R.string.conn)},
                    null, RealPlayActivity.this,
                    AlertView.Style.Alert, new OnItemClickListener() {
                @Override
                public void onItemClick(Object o, int position) {
                    if (position == AlertView.CANCELPOSITION) {
                        finish();
                    }
                }
            }).show();
        }
    }

    void handleNet() {
        CommonUtils.showToast(app, getResources().getString(R.string.net_unavail));
    }

    @Click(R.id.btn_exit)
    void clickExit() {
        // Goes through onBackPressed so the stream is closed before finishing.
        onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the foreground closes the stream and finishes, so playback starts again only
        // with a new launch.
        IDpsdkCore.DPSDK_CloseRealStreamBySeq(m_pDLLHandle, m_nSeq, mTimeOut);
        finish();
    }
}
