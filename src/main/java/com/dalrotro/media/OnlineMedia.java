/*
 * Plays one mp3, either a user's uploaded track or a local recording, through an Android
 * MediaPlayer and reports start, progress and completion to a KMediaListener. play and replay pick
 * the path and pass it to playMp3, whose thread resets the player, prepares it asynchronously and
 * then calls update every mMediaDelay ms until m_runFlag clears. The prepared callback starts
 * playback and sets the shared statu to RUNNING. update reports the position only while RUNNING
 * and switches to STOP when the position reaches the end. stop ends the polling thread, waits for
 * it, then stops and releases the player on a separate thread.
 */
package com.dalrotro.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnPreparedListener;

import com.dalrotro.contexts.MusicContext;
import com.dalrotro.listeners.KMediaListener;
import com.dalrotro.listeners.SentenceChangeListener;
import com.dalrotro.lyric.LyricSentence;
import com.dalrotro.util.StorageUitl;

import java.io.IOException;
import java.util.List;

public class OnlineMedia {
	
	
	public final static int STATU_PAUSE = 0;
	public final static int STATU_READY = 1;
	public final static int STATU_RUNNING = 2;
	public final static int STATU_STOP = 3;
	
	/**
	 * Static, so every instance shares it; this class sets only RUNNING (when prepared) and STOP
	 * (on completion or stop).
	 */
	private static int statu;
	
	
	/**
	 * Poll interval in milliseconds: 20 ms gives about 50 progress reports per second.
	 */
	private static int mMediaDelay = 20;
	
	private KMediaListener mediaListener;
	private MediaPlayer mp3Player;
	
	/**
	 * Written by the caller's thread and read by the polling thread, hence volatile; m_stopFlag
	 * starts true so a stop before any play does not wait.
	 */
	private volatile boolean m_runFlag;
	private volatile boolean m_stopFlag;
	
	private boolean m_ready;
	
	private List<LyricSentence> sentences;
	private MusicContext musicContext;
	private String userid;
	
	public OnlineMedia(KMediaListener listener,SentenceChangeListener sentenceChangeListener){
		mp3Player =new MediaPlayer(); 
		m_runFlag = true;
		m_stopFlag = true;
		this.m_ready = false;
		this.mediaListener = listener;
		StorageUitl.createMusicStorageDirectory();
		mp3Player.setAudioStreamType (AudioManager.STREAM_MUSIC);
		mp3Player.setOnPreparedListener(new OnPreparedListener() {			
			@Override
			public void onPrepared(MediaPlayer mp) {
				// stop may have dropped the player while preparation was still running, so nothing
				// is started or reported then.
				if(mp3Player!=null){
					m_ready = true;
					mp.start();
					statu = STATU_RUNNING;
					mediaListener.OnStart(getMusicDuration(),"","");	
				}			
			}
		});
		mp3Player.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
			
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
			}
		});		
		
	}
    /**
     * Duration in milliseconds, or 0 once stop has dropped the player.
     */
    public int getMusicDuration(){
		if(mp3Player!=null){
			return mp3Player.getDuration();
		}
		return 0;
	}
	private void playMp3(final String musicPath, final Context context) {
		// Both flags are set before the thread starts, so a stop issued right after this call
		// still waits for the thread.
		m_runFlag = true;
		m_stopFlag = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// reset returns the player to idle, which setDataSource needs when the player has
				// already played a track.
				mp3Player.reset();
				try {
					mp3Player.setDataSource(musicPath);
					mp3Player.prepareAsync();
				} catch (IOException e) {
					e.printStackTrace();
					// With no loop to run, the thread marks itself stopped so stop does not wait
					// for it.
					m_stopFlag = true;
					return ;
				}
				// Keeps polling after completion; update then does nothing because statu is no
				// longer RUNNING.
				while(m_runFlag){
					update();
					try {
						Thread.sleep(mMediaDelay);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				System.out.println("threadid:"+Thread.currentThread()+"stop");
				m_stopFlag = true;
			}
		}).start();
		return ;
	}
	/**
	 * Returns the new state: true if playback resumed, false if it paused or there is no player;
	 * statu is left unchanged.
	 */
	public boolean playOrPause(){
		if(mp3Player==null){
			return false;
		}
		if(mp3Player.isPlaying()){
			mp3Player.pause();
			return false;
		}else{
			mp3Player.start();
			return true;
		}
	}
	public boolean isPlaying(){
		return mp3Player!=null && mp3Player.isPlaying();
	}
	public boolean isStop(){
		return statu == STATU_STOP;
	}
	public void play(MusicContext context,Context ctx,String uid){
		musicContext = context;
		userid = uid;
		String musicpath = "";
		// online equal to 1 selects the uploaded track for the stored user id; any other value
		// selects the local recording.
		if(context.online==1){
			musicpath = context.getUploadMusicPath(userid);
			
		}else{
			musicpath = context.getRecordMp3Path();
		}
		playMp3(musicpath,ctx);
	}
	
	/**
	 * Reuses the context and user id saved by the last play, so play must have run first.
	 */
	public void replay(){
		if(mp3Player==null){
			return;
		}
		String musicpath = "";
		if(musicContext.online==1){
			musicpath = musicContext.getUploadMusicPath(userid);
			
		}else{
			musicpath = musicContext.getRecordMp3Path();
		}
		playMp3(musicpath,null);
	}
	public void stop(){
		m_runFlag = false;
		// Setting STOP before waiting makes update stop reporting even before the thread exits.
		statu = STATU_STOP;

		// wait for the playback thread to leave its update loop
		while (!m_stopFlag){
			
		};
		if(mp3Player!=null){
			System.out.println("OnlineMedia Stop" );
			// later calls find no player at once; it is released even when stop throws
			final MediaPlayer player = mp3Player;
			mp3Player = null;
			new Thread(new Runnable() {
				public void run() {
					try {
						player.stop();
					} catch (Exception ex) {}
					player.release();
					System.out.println("Thread OnlineMedia Stop <<<<<<<<<<<<<");
				}
			}).start();

			
		}
		System.out.println("OnlineMedia Stop <<<<<<<<<<<<<" );
		

	}
	
	  private void update(){
		  if(statu == STATU_RUNNING){ 
			  int now = mp3Player.getCurrentPosition();  
			  mediaListener.OnPlayProgress(now);
			  double t1 = now / (float)1000;
			  double t2 = mp3Player.getDuration() / (float)1000;
			  // Both times are rounded to whole seconds (Math.rint), so completion can fire up to
			  // half a second early: position 179600 ms gives 180, duration 180000 ms gives 180,
			  // and 180 >= 180.
			  if (Math.rint(t1) >= Math.rint(t2)) { 
				  statu = STATU_STOP;
				  mediaListener.OnPlayComplete();
			  }
		  } 
	  }
}
