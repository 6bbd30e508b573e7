/*
 * Turns touches on one button into voice messages through a two-state machine. The touch listener
 * maps a press to PRESS, a lift to RELEASE or CANCEL depending on where the finger is, and a
 * system cancel to CANCEL, then hands the code to the current state. The idle state starts a
 * MediaRecorder on PRESS and switches to recording only if that worked; the recording state stops
 * it on RELEASE or CANCEL and returns to idle. startRecord and stopRecord share the recorder, file
 * and start time, so stopRecord runs only after a successful startRecord.
 */
package com.welmevex.im;

import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import io.rong.imkit.RongContext;
import io.rong.imkit.manager.AudioStateMessage;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.message.VoiceMessage;

import java.io.File;
import java.io.IOException;

/**
 * Hold-to-talk voice input of the chat bar. Pressing the button records; releasing it on the button
 * sends the recording as a voice message when it lasts a second or more; releasing it elsewhere
 * drops it. The button is driven by two IAudioState objects, idle and recording.
 */
public class MyVoiceInputProvider extends InputProvider.MainInputProvider {

    /**
     * Event codes carried in AudioStateMessage.what; these three are the only ones the touch
     * listener sends.
     */
    static final int PRESS = 1;
    static final int RELEASE = 2;
    static final int CANCEL = 3;

    private Button button;
    private MediaRecorder recorder;
    private File file;
    private long startTime;
    private IAudioState state;

    private final IAudioState idleState = new IAudioState() {
        @Override
        void enter() {
            button.setText("按住 说话");
        }

        @Override
        void handleMessage(AudioStateMessage msg) {
            // A failed start leaves the provider idle, so the button keeps its idle text and the
            // next press tries again.
            if (msg.what == PRESS && startRecord()) {
                setState(recordState);
            }
        }
    };

    private final IAudioState recordState = new IAudioState() {
        @Override
        void enter() {
            button.setText("松开 发送");
        }

        @Override
        void handleMessage(AudioStateMessage msg) {
            if (msg.what == RELEASE || msg.what == CANCEL) {
                // Both codes end the recording, but only RELEASE asks for it to be sent.
                stopRecord(msg.what == RELEASE);
                setState(idleState);
            }
        }
    };

    public MyVoiceInputProvider(RongContext context) {
        super(context);
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        button = new Button(parent.getContext());
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        state.handleMessage(new AudioStateMessage(PRESS));
                        break;
                    case MotionEvent.ACTION_UP:
                        // Touch coordinates are relative to the button, so a lift after sliding 30
                        // px above it has y = -30 and becomes CANCEL.
                        boolean inside = event.getX() >= 0 && event.getX() <= v.getWidth()
                                && event.getY() >= 0 && event.getY() <= v.getHeight();
                        state.handleMessage(new AudioStateMessage(inside ? RELEASE : CANCEL));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        state.handleMessage(new AudioStateMessage(CANCEL));
                        break;
                }
                // Consuming every event keeps the following move, up and cancel events coming to
                // this listener.
                return true;
            }
        });
        // state is null until this line; setting it here also gives the button its idle text
        // before it is shown.
        setState(idleState);
        return button;
    }

    void setState(IAudioState newState) {
        state = newState;
        // enter runs on every change, so the button text always matches the current state.
        state.enter();
    }

    boolean startRecord() {
        // The file in the app cache is named by the current time in milliseconds, so each
        // recording gets a new file.
        file = new File(getContext().getCacheDir(), "voice_" + System.currentTimeMillis() + ".amr");
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            recorder.release();
            recorder = null;
            return false;
        }
        // Timing starts only once recording has started; elapsedRealtime is not moved by changes
        // to the wall clock.
        startTime = SystemClock.elapsedRealtime();
        return true;
    }

    void stopRecord(boolean send) {
        // Whole seconds, rounded down: a 1.9 s hold gives 1, and a 0.8 s hold gives 0, which is
        // not sent.
        int seconds = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            send = false;
        }
        recorder.release();
        recorder = null;
        if (send && seconds >= 1) {
            sendMessage(VoiceMessage.obtain(Uri.fromFile(file), seconds));
        } else {
            // Every recording that is not sent is removed from the cache.
            file.delete();
        }
    }
}
