/*
 * Plays one track from the network in a dialog with buffer and progress bars and a replay button.
 * play may only run after onCreate, since it uses the progress bars and control area looked up
 * there; it builds the player with an offset and reveals the controls. OnStop, the stop callback
 * this class implements, shows the replay button, and a replay tap starts playback again on a
 * worker thread from the stored address and offset. The close button, the OK button and the back
 * key each stop any player, dismiss, and notify the listener through OnButtons1_OK_Click.
 */
package com.dalrotro.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrotro.contexts.MusicContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.FlatDialogButtonListener;
import com.dalrotro.listeners.OnlinePlayerStopListener;
import com.dalrotro.media.OnlineMediaPlayer;

public class OnlinePlayerDialogView extends Dialog implements OnlinePlayerStopListener{
	Context m_context = null;
	private ImageView m_DialogCloseButton;
	private Button m_button1_ok;
	private FlatDialogButtonListener m_buttonsListener;

	TextView m_contentTextView;
	OnlineMediaPlayer mPlayer;
	ImageView m_btnReplay; // 重播控件
	/**
	 * Offset given to play, reused as the seek target when replaying.
	 */
	private int m_offset = 0;
	/**
	 * Address replayed by startPlay; play fills it from the MusicContext's original path.
	 */
	private String m_url = null;
	LinearLayout m_opArea;
	
	public static final int BUTTON_TYPE_1 = 1;
	private AudioManager m_audioManager;

	ProgressBar pbBuffer;
	ProgressBar pbProgressBar;
	public void setMusicInfo(String title, String author) {
		m_musicAuthor = author;
		m_musicTitle = title;
	}

	protected String m_musicTitle;
	protected String m_musicAuthor;
	
	protected OnlinePlayerDialogView(Context context) {
		super(context);
		m_context = context;
	}

	public OnlinePlayerDialogView(Context context, int theme) {
		super(context, theme);
		m_context = context;
	}

	protected OnlinePlayerDialogView(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	/**
	 * Works only after onCreate, which looks up the close button.
	 */
	public void setHideCloseButton() {
		m_DialogCloseButton.setVisibility(View.INVISIBLE);
	}

	public void setButtonsType(int buttonsType) {

	}

	public void SetButtonsText(String okText, String cancelText, String neutralText) {

	}

	public void setButtonsListener(FlatDialogButtonListener fbl) {
		m_buttonsListener = fbl;
	}

	/**
	 * Needs onCreate to have run so the text view exists.
	 */
	public void setContentText(String content) {
		m_contentTextView.setText(content);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_online_player);
        // Audio service reached through m_context; onKeyDown uses it for the volume keys.
        m_audioManager = (AudioManager) m_context.getSystemService(Context.AUDIO_SERVICE);
		initView();
		setButtonClickListener();
	}

	private void initView() {
		m_DialogCloseButton = (ImageView) findViewById(R.id.dialog_btn_close);
		m_button1_ok = (Button) findViewById(R.id.dialog_btn_buttons_1_ok);
		pbBuffer = (ProgressBar) findViewById(R.id.dialog_buffer);
		pbProgressBar = (ProgressBar) findViewById(R.id.dialog_progressbar);
		m_contentTextView = (TextView) findViewById(R.id.dialog_onlineplayer_content);
		m_btnReplay = (ImageView)findViewById(R.id.dialog_btn_play);
		// Replay stays hidden and the control area invisible until play or a stop shows them.
		m_btnReplay.setVisibility(View.GONE);
		m_opArea = (LinearLayout)findViewById(R.id.dialog_op_area);
		m_opArea.setVisibility(View.INVISIBLE);
	}
	/*
	 * 
	 * 播放
	 */
	public void play(int offset, String url,MusicContext mc) {
		// The player receives this dialog as its stop listener, along with the two progress bars
		// and the offset.
		mPlayer = new OnlineMediaPlayer(pbBuffer,pbProgressBar,this,mc,offset);

		m_offset = offset;
		m_url = mc.getMusicOriginalPath();

		m_opArea.setVisibility(View.VISIBLE);
	}


	private void setButtonClickListener() {
		// 关闭
		m_DialogCloseButton.setClickable(true);
		m_DialogCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mPlayer is set only by play, so closing before play has been called has no
				// player to stop.
				if (mPlayer != null)	mPlayer.stop();
				dismiss();
				if (m_buttonsListener != null) {
					m_buttonsListener.OnButtons1_OK_Click(null);
				}
			}
		});

		// 按钮1 确定
		m_button1_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPlayer != null)	mPlayer.stop();
				dismiss();
				if (m_buttonsListener != null) {
					m_buttonsListener.OnButtons1_OK_Click(null);
				}
			}
		});

		m_btnReplay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hidden before the thread starts, so it cannot be tapped again while a replay is
				// starting.
				m_btnReplay.setVisibility(View.GONE);
				startPlay();
			}
		});		
	}

	/**
	 * Playback runs on a worker thread. The seek comes after playUrl, so a replay resumes at the
	 * stored offset. On an exception the replay button shows again.
	 */
	private void startPlay() {
		new Thread(new Runnable() {
			public void run() {
				try {
					if (mPlayer != null)	mPlayer.playUrl(m_url);
					if (mPlayer != null)	mPlayer.seekTo(m_offset);
				} catch (Exception ex) {
					// The exception is caught on the worker thread, so the visibility change is
					// posted back to the button's thread.
					m_btnReplay.post(new Runnable() {
						public void run() {
							m_btnReplay.setVisibility(View.VISIBLE);
						}
					});
				}
			}
		}).start();
		
	}

	@Override
	public void OnStop() {
		// When the player reports a stop, the replay button lets the user start again from the
		// stored offset.
		m_btnReplay.setVisibility(View.VISIBLE);
		
	}
    
    /**
     * Back acts like the close button; other keys only change volume. Every key returns true, so
     * the dialog consumes all key presses, including ones not handled here.
     */
    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
        //使用按键改变声音大小时弹出系统对话框
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mPlayer != null)	mPlayer.stop();
			dismiss();
			if (m_buttonsListener != null) {
				m_buttonsListener.OnButtons1_OK_Click(null);
			}
		} else {
			// Read fresh on each press; the music stream is set to this level plus or minus one,
			// with the system volume panel shown.
			int currentVolume = m_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	        switch(keyCode){
	            case KeyEvent.KEYCODE_VOLUME_UP:
	            	m_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,currentVolume + 1, AudioManager.FLAG_SHOW_UI);
	                break;
	            case KeyEvent.KEYCODE_VOLUME_DOWN:	            	
	            	m_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,currentVolume - 1, AudioManager.FLAG_SHOW_UI);
	                break;
	        }
		}
        return true;
    }
}
