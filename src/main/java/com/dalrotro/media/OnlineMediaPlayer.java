/*
 * Plays a preview of a locally stored original track, at most TIMES ms long and starting at a
 * given offset, downloading the file first when it is missing. While downloading, NetUtil messages
 * reach m_Handler, which fills the buffer bar and, on completion, calls onDownloadComplete. That
 * method starts a one-second timer, plays the file and seeks to the offset. Each tick posts
 * message 0 while the player is playing, and the handler turns the time since mStartPosition into
 * a percentage and stops playback after TIMES. stop releases the player and cancels the timer
 * under the same lock the timer task takes.
 */
package com.dalrotro.media;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;

import com.dalrotro.contexts.MusicContext;
import com.dalrotro.listeners.OnlinePlayerStopListener;
import com.dalrotro.util.NetUtil;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class OnlineMediaPlayer {

	public MediaPlayer mediaPlayer;
	private ProgressBar pbBufferProgressBar;// 加载播放的Progress组件
	private ProgressBar pbProgressBar;
	/**
	 * stop sets this to null, so a later onDownloadComplete does nothing.
	 */
	private Timer mTimer = new Timer();// 定时器控制Seek显示
	/**
	 * Position where the preview began; elapsed preview time is measured from it.
	 */
	private int mStartPosition = 0;
	OnlinePlayerStopListener opsl = null;
	@SuppressLint("HandlerLeak")
	Handler m_Handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_MUSIC_READ: {
				pbBufferProgressBar.setProgress(msg.arg1);// 设置进度
			}
				break;
			case DOWNLOAD_MUSIC_COMPLETE: {
				onDownloadComplete();
			}
				break;
			case 0:
				if (mediaPlayer != null) {
					int msec = mediaPlayer.getCurrentPosition();
					int totalm = mediaPlayer.getDuration();
					// Skips progress when the start offset is at or past the end of the track.
					if (mStartPosition < totalm) {
						// Percentage of TIMES elapsed since the start: start 30000 ms, position
						// 55000 ms gives 25000 * 100 / 50000 = 50.
						pbProgressBar.setProgress((msec - mStartPosition)*100 /TIMES );
						// After more than 50000 ms the player is stopped but not released, and the
						// listener is told.
						if ((msec - mStartPosition) >TIMES) {
							mediaPlayer.stop();
							if(opsl!=null)
								opsl.OnStop();
						}
					}
				}
				break;
			}
		}
	};

	TimerTask mTimerTask = new TimerTask() {
		public void run() {
			// stop releases the player under the same lock
			synchronized (OnlineMediaPlayer.this) {
				if (mediaPlayer == null)
					return;
				if (mediaPlayer.isPlaying()) {
					m_Handler.sendEmptyMessage(0);
				} else {
					System.out.println("mediaPlayer is not playing");
				}
			}
		}
	};

	private static final int DOWNLOAD_MUSIC_READ = 10;// 加载音乐
	private static final int DOWNLOAD_MUSIC_COMPLETE = 11;// 加载音乐完毕
	private static final int TIMES = 50000;// 最长播放时长（毫秒）
	private MusicContext musicContext;
	private int m_offset = 0;
	
	public OnlineMediaPlayer(ProgressBar bufferProgressBar,ProgressBar playProgressBar,OnlinePlayerStopListener opsl,MusicContext mc,int offset){
		pbBufferProgressBar = bufferProgressBar;
		pbProgressBar = playProgressBar;
		this.opsl = opsl;
		m_offset = offset;
		mediaPlayer = new MediaPlayer(); 
		musicContext = mc;
		if(checkMusicExist(musicContext)){
			this.onDownloadComplete();
		}else{
			downloadMusic(mc);
		}
	}
	
	
	protected void onDownloadComplete() {
		if (mTimer != null) {
			// Ticks every 1000 ms from now; the direct run() below adds one immediate check on
			// this thread.
			mTimer.schedule(mTimerTask, 0, 1000);
			mTimerTask.run();
			
			pbBufferProgressBar.setVisibility(View.INVISIBLE);
			pbProgressBar.setVisibility(View.VISIBLE);
			// playUrl prepares synchronously, so the player is already playing when seekTo runs;
			// if preparation failed, seekTo ignores the offset and mStartPosition stays 0.
			playUrl(musicContext.getMusicOriginalPath());
			seekTo(m_offset);
			
		}
	
	}


	public void play(){
		if(mediaPlayer!=null)
			mediaPlayer.start();
	}
	/**
	 * Blocks while preparing; any exception is printed and swallowed, leaving the player not
	 * started.
	 */
	public void playUrl(String url){
		if(mediaPlayer!=null){
			try {
				mediaPlayer.reset();
				mediaPlayer.setDataSource(url);
				mediaPlayer.prepare();// 缓冲
				mediaPlayer.start();// 播放
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Ignored unless the player is currently playing.
	 */
	public void seekTo(int position){
		if(mediaPlayer!=null && mediaPlayer.isPlaying()){
			mediaPlayer.seekTo(position);
			mStartPosition = position;
		}
		
	}
	public void pause(){
		mediaPlayer.pause();
	}
	
	/**
	 * Synchronized with the timer task, so no tick can use the player while it is released; a
	 * second call does nothing because the player is already null.
	 */
	public synchronized void stop(){
		if(mediaPlayer!=null){
			if(mediaPlayer.isPlaying()){
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
			mTimerTask.cancel();
			mTimer.cancel();
			mTimer = null;
		}
	}
	private void downloadMusic(final MusicContext musicContext) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				// Runs off the caller's thread; NetUtil receives the two message codes and
				// m_Handler, whose cases turn them into buffer progress and onDownloadComplete.
				String musicPath = musicContext.getMusicOriginalDownloadPath();// 从服务器下载音乐文件保存在服务器上地址
				String storagePath = musicContext.getMusicOriginalPath();// 保存在SD卡中的地址
				NetUtil.DownloadFile(musicPath, storagePath,
						DOWNLOAD_MUSIC_READ, DOWNLOAD_MUSIC_COMPLETE,
						m_Handler);

			}

		}).start();
	}
	
	private boolean checkMusicExist(MusicContext musicContext){
		// A null context counts as not stored, which leads to a download.
		if(musicContext == null) return false;
		return musicContext.checkFullMusicExist();
	}

}
