/*
 * Streams audio from a URL through a MediaPlayer and mirrors its state on a SeekBar. A Timer fires
 * every 1000 ms on its own thread and, while audio plays and the bar is not pressed, posts to a
 * Handler, which sets the bar's progress on that Handler's thread. Buffering callbacks set the
 * secondary progress. The expected order is: construct, then playUrl, then optionally pause and
 * play, then stop. stop releases the player and cancels the timer, after which the instance cannot
 * be used again.
 */
package com.welmevex.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.SeekBar;

import java.util.Timer;
import java.util.TimerTask;

//播放器
public class Player implements MediaPlayer.OnBufferingUpdateListener,
MediaPlayer.OnPreparedListener {

	//媒体播放器
	public MediaPlayer mediaPlayer;
	//进度条
	private SeekBar skbProgress;
	
	//是否暂停
	private boolean isPause;

	boolean isPrepared = false;// 是否已准备好
	//缓冲进度
	int bufferPeogress;

	/***
	 * 更新进度条
	 * 
	 */
	Handler handleProgress = new Handler() {

		// The Handler is created without an explicit Looper, so it binds to the thread that
		// constructs Player; that thread needs a Looper, such as the main thread.
		@Override
		public void handleMessage(Message msg) {

			if (mediaPlayer != null) {
				int position = mediaPlayer.getCurrentPosition();
				int duration = mediaPlayer.getDuration();

				// Skips the update while duration is unknown or zero, which avoids dividing by
				// zero. Example: max 100, position 30000, duration 120000 gives 100*30000/120000 =
				// 25.
				if (duration > 0) {
					// 计算进度（获取进度条最大刻度＊当前音乐播放位置 / 当前音乐时长）
					long pos = skbProgress.getMax() * position / duration;
					skbProgress.setProgress((int) pos);
				}
			}
		}
	};

	// 初始化MediaPlayer
	void initPlay() {
		try {
			mediaPlayer = new MediaPlayer();
			// 设置声频流
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// 监听缓冲更新
			mediaPlayer.setOnBufferingUpdateListener(this);
			// 预装载播放
			mediaPlayer.setOnPreparedListener(this);
		} catch (Exception e) {
			Log.e("mediaPlayer", "error", e);
		}

		// mTimer and mTimerTask are declared later in the file but are already set here, because
		// field initializers run before the constructor body. The timer starts even if creating
		// the player failed.
		mTimer.schedule(mTimerTask, 0, 1000);// 开启定时任务
	}

	/**
	 * 
	 * 定时器
	 * 
	 */
	TimerTask mTimerTask = new TimerTask() {
		@Override
		public void run() {
			// Becomes a no-op once stop has set mediaPlayer to null.
			if (mediaPlayer == null)
				return;
			// Calling isPlaying in an invalid player state can throw; the exception is discarded
			// so the timer thread keeps running.
			try {
				if (mediaPlayer.isPlaying() && skbProgress.isPressed() == false) {
					handleProgress.sendEmptyMessage(0);
					// 发送消息
				}
			} catch (Exception e) {
			}
		}
	};
	//时间控制器
	private Timer mTimer = new Timer();

	//player初始化
	public Player(SeekBar skbProgress) {
		super();
		this.skbProgress = skbProgress;

		initPlay();// 初始化MediaPlayer
	}

	//播放
	public void play() {
		isPause = false;
		// No prepared check is made here, so calling this before onPrepared has fired depends on
		// how MediaPlayer handles start in that state.
		if (!mediaPlayer.isPlaying()) {
			mediaPlayer.start();
		}
	}

	/**
	 *    网络音频播放
	 * @param videoUrl
	 * @throws Exception
	 */
	public void playUrl(String videoUrl) throws Exception {
		//取消暂停
		isPause = false;
		//进度条到0
		skbProgress.setProgress(0);
		//缓冲条到0
		skbProgress.setSecondaryProgress(0);
		//没有准备
		isPrepared = false;
		//播放器重置
		mediaPlayer.reset();
		/*
		 * 设置要播放的文件的路径
		 */
		mediaPlayer.setDataSource(videoUrl);
		
		/*
		 * 通过异步的方式装载媒体资源
		 */
		mediaPlayer.prepareAsync();

	}
	/**
	 *    暂停
	 */
	public void pause() {
		// A pause while nothing is playing, including during async preparation, leaves isPause
		// unchanged.
		if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
			return;
		}
		isPause = true;
		mediaPlayer.pause();
	}
	
	/**
	 *    停止
	 */
	public void stop() {

		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// A cancelled Timer cannot be scheduled again, so a new Player is needed to play after
		// stop.
		mTimerTask.cancel();
		// 关闭后不在计时
		mTimer.cancel();
		mTimer.purge();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		//如果准备播放成功  就是播放音频
		if (!isPause) {
			// Playback starts automatically only when pause has not been requested in the
			// meantime.
			mp.start();
			isPrepared = true;
		}
	}
	
	public int getBufferPeogress() {
		return bufferPeogress;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		//缓冲条缓冲 到什么位置
		this.bufferPeogress = percent;
		// percent runs from 0 to 100 and is applied as-is, while the primary progress is scaled to
		// getMax(). The two bars line up only when the SeekBar max is 100.
		skbProgress.setSecondaryProgress(percent);
	}
}
