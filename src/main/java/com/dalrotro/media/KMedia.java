package com.dalrotro.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.dalrotro.contexts.MusicContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.KMediaListener;
import com.dalrotro.listeners.SentenceChangeListener;
import com.dalrotro.lyric.KrcParser;
import com.dalrotro.lyric.LyricSentence;
import com.dalrotro.util.UIUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a song's local backing track and times its lyric against the player position. A thread
 * polls the position every 20 ms and calls the listeners from that thread; both callers post
 * each call to their own Handler.
 */
public class KMedia {

	private final static int STATU_PAUSE = 0;
	private final static int STATU_RUNNING = 1;
	private final static int STATU_STOP = 2;

	/**
	 * Polling period of the update thread, in ms.
	 */
	private static int mMediaDelay = 20;
	// seconds counted down by OnWillStart before the first sentence
	private static int mReadyCount = 3;

	private KMediaListener mediaListener;
	private SentenceChangeListener sentenceListener;
	private MediaPlayer mp3Player;
	private Thread m_thread;
	private volatile boolean m_runFlag;
	// set once the player is prepared or replayed: the thread then starts it and fires OnStart
	private volatile boolean m_startFlag;
	private volatile int statu = STATU_STOP;
	private volatile boolean m_complete;

	private List<LyricSentence> sentences;
	private int m_sentence; // next sentence to fire
	private int m_word; // next word of the current sentence
	private int m_remain; // last countdown value fired

	public KMedia(KMediaListener listener, SentenceChangeListener sentenceChangeListener) {
		mediaListener = listener;
		sentenceListener = sentenceChangeListener;
		mp3Player = new MediaPlayer();
		mp3Player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp3Player.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				m_complete = true;
			}
		});
		mp3Player.setOnSeekCompleteListener(new OnSeekCompleteListener() {
			public void onSeekComplete(MediaPlayer mp) {
				m_startFlag = true;
			}
		});
	}

	/**
	 * Runs on the UI thread: a missing or malformed lyric is shown there, and the song then plays
	 * without lyric.
	 */
	public void play(MusicContext mc, Context ctx, LayoutInflater inflater) {
		// Starts empty so a failed parse plays without lyric, never with the previous song's
		// lyric.
		sentences = new ArrayList<LyricSentence>();
		try {
			sentences = KrcParser.parse(mc.getLyricPath());
		} catch (ParseException e) {
			UIUtil.showMessageDialog(ctx, inflater, R.string.error_kmusic_lyricinvalid_format, Toast.LENGTH_LONG);
		} catch (IOException e) {
			UIUtil.showMessageDialog(ctx, inflater, R.string.error_kmusic_lyricinvalid, Toast.LENGTH_LONG);
		}
		rewind();
		final String musicPath = mc.getMusicPath();
		m_runFlag = true;
		m_thread = new Thread(new Runnable() {
			public void run() {
				try {
					// Prepared on the worker thread. A failure ends the thread and the status
					// stays STOP.
					mp3Player.setDataSource(musicPath);
					mp3Player.prepare();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				m_startFlag = true;
				while (m_runFlag) {
					update();
					try {
						Thread.sleep(mMediaDelay);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		m_thread.start();
	}

	public synchronized void pause() {
		if (statu == STATU_RUNNING) {
			mp3Player.pause();
			statu = STATU_PAUSE;
		}
	}

	public synchronized void restart() {
		if (statu == STATU_PAUSE) {
			mp3Player.start();
			statu = STATU_RUNNING;
		}
	}

	public boolean isplaying() {
		return statu == STATU_RUNNING;
	}

	public boolean ispause() {
		return statu == STATU_PAUSE;
	}

	/**
	 * Plays the song again from 0, with the lyric from its first sentence; OnStart is fired again
	 * once the seek has completed (until then the player still reports the old position).
	 */
	public synchronized void replay() {
		// Progress stops until the seek completes and sets m_startFlag.
		statu = STATU_STOP;
		rewind();
		mp3Player.seekTo(0);
	}

	/**
	 * Stops the current song so that play can start another.
	 */
	public void reset() {
		// The thread is joined before reset, so update never touches the player while it is being
		// reset.
		endThread();
		mp3Player.reset();
	}

	public void stop() {
		endThread();
		// After release this instance cannot play again.
		mp3Player.release();
	}

	public int getAudioSessionID() {
		return mp3Player.getAudioSessionId();
	}

	public int getMusicOffset() {
		return mp3Player.getCurrentPosition();
	}

	private void endThread() {
		m_runFlag = false;
		if (m_thread != null) {
			try {
				m_thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_thread = null;
		}
		// Cleared after the join, so a flag left over from the old song cannot start the next one.
		m_startFlag = false;
		statu = STATU_STOP;
	}

	private void rewind() {
		m_sentence = 0;
		m_word = 0;
		// One above mReadyCount, so the first countdown value, 3, still fires.
		m_remain = mReadyCount + 1;
		m_complete = false;
	}

	private String sentenceAt(int index) {
		return index < sentences.size() ? sentences.get(index).sentence : "";
	}

	/**
	 * Synchronized with pause, restart and replay so status changes do not interleave with a tick.
	 */
	private synchronized void update() {
		if (m_startFlag) {
			m_startFlag = false;
			mp3Player.start();
			statu = STATU_RUNNING;
			// Duration in ms, plus the first two sentences ("" when absent).
			mediaListener.OnStart(mp3Player.getDuration(), sentenceAt(0), sentenceAt(1));
		}
		if (statu != STATU_RUNNING)
			return;
		int now = mp3Player.getCurrentPosition();
		mediaListener.OnPlayProgress(now);
		if (m_sentence == 0 && sentences.size() > 0) {
			// Rounded up to whole seconds: start 5200 with now 2500 gives (2700 + 999) / 1000 = 3.
			// Values 3, 2, 1 and 0 each fire once; negatives clamp to 0.
			int remain = Math.max(0, (sentences.get(0).start - now + 999) / 1000);
			if (remain < m_remain && remain <= mReadyCount) {
				m_remain = remain;
				sentenceListener.OnWillStart(remain);
			}
		}
		// A loop, not an if, so a jump past several sentences fires each one in order.
		while (m_sentence < sentences.size() && now >= sentences.get(m_sentence).start) {
			LyricSentence ls = sentences.get(m_sentence);
			sentenceListener.OnSentenceChange(m_sentence, ls.sentence, sentenceAt(m_sentence + 1), ls.duration);
			m_sentence++;
			m_word = 0;
		}
		if (m_sentence > 0) {
			LyricSentence ls = sentences.get(m_sentence - 1);
			// Word offsets are relative to the sentence start.
			while (m_word < ls.words.size() && now >= ls.start + ls.words.get(m_word)[0]) {
				sentenceListener.OnWordChange(m_sentence - 1, m_word, ls.words.get(m_word)[1]);
				m_word++;
			}
		}
		// Setting STOP fires OnPlayComplete once. restart cannot resume afterwards, since it only
		// acts on PAUSE.
		if (now >= mp3Player.getDuration() || m_complete) {
			statu = STATU_STOP;
			mediaListener.OnPlayComplete();
		}
	}
}
