/*
 * Runs a karaoke recording screen: KMedia plays the backing track while KMusicRecorder records,
 * and the screen shows a countdown, two alternating lyric lines with a timed highlight, and
 * elapsed and total time. Callbacks from KMedia and from the recorder's sink are packed into
 * Message objects and posted to m_Handler, whose handle methods update the views on the UI thread.
 * Startup runs onCreate, then startKMusic, which posts ON_INIT_COMPLETE, and then onInit, which
 * builds the media objects and starts playback; if a recording already exists, a confirmation
 * dialog runs first. destory stops media and recorder once, guarded by m_beDestory. Redo, the
 * original-track preview and the completion dialog share the flags m_leading, m_redoing, m_isRedo,
 * m_cancelComplete and m_deleterecord.
 */
package com.dalrotro.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotro.contexts.KMusicSentenceChange;
import com.dalrotro.contexts.KMusicStartContext;
import com.dalrotro.contexts.KMusicWordChange;
import com.dalrotro.contexts.MusicContext;
import com.dalrotro.contexts.UserContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.FlatDialogButtonListener;
import com.dalrotro.listeners.HeadsetOnOffListener;
import com.dalrotro.listeners.IKmusicSink;
import com.dalrotro.listeners.KMediaListener;
import com.dalrotro.listeners.SentenceChangeListener;
import com.dalrotro.media.KMedia;
import com.dalrotro.media.KMusicRecorder;
import com.dalrotro.receiver.HeadsetPlugReceiver;
import com.dalrotro.util.IGlobalDef;
import com.dalrotro.util.NetUtil;
import com.dalrotro.util.StorageUitl;
import com.dalrotro.util.UIUtil;
import com.dalrotro.views.FlatDialogView;
import com.dalrotro.views.LyricView;
import com.dalrotro.views.OnlinePlayerDialogView;
import com.syrevex.Reverb;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

/**
 * The lint suppression covers m_Handler, an anonymous Handler that holds a reference to this
 * activity.
 */
@SuppressLint("HandlerLeak")
public class KMusic extends Activity implements KMediaListener, FlatDialogButtonListener, SentenceChangeListener,
		HeadsetOnOffListener {

	/**
	 * Read from the intent extra keyed by this class's name; onCreate calls checkRecordExist on it
	 * at once, so the extra must be present.
	 */
	MusicContext musicContext = null;
	private View m_RecordIcon = null;
	private TextView m_titleView = null;
	private TextView m_authorView = null;
	private TextView m_musicRecodingtimeView = null;
	private LyricView m_lyric1 = null;
	private LyricView m_lyric2 = null;
	private TextView m_readyTextView = null;

	private Button m_btnComplete = null;
	private Button m_btnLead = null;
	private Button m_btnRedo = null;

	private Button m_btnEffect_Noraml = null;
	private Button m_btnEffect_Stage = null;
	private Button m_btnEffect_Plaza = null;
	private Button m_btnEffect_Room = null;

	private KMedia m_kMedia;
	protected KMusicRecorder m_kMusicRecorder;
	private UserContext m_usercontext;
	/**
	 * Set first thing in onInit; destory touches m_kMedia and m_kMusicRecorder only when this is
	 * true, because both are created in onInit.
	 */
	private boolean m_initcomplete = false;

	/**
	 * Pads to two digits, so 5 minutes formats as "05".
	 */
	private DecimalFormat m_DF = new DecimalFormat("00");
	protected int m_musicDuration = 0;
	private String m_strMusicDurationString;

	/**
	 * Pixel width of the highlighted part of the current lyric line; it grows by m_step on each
	 * effect tick and resets to 0 on each sentence change.
	 */
	private float m_hightWidth = 0;
	/**
	 * -1 means no sentence has started, so the highlight stays at 0; handleSentenceChange sets it
	 * to 0.
	 */
	private int m_hightIndex = -1;
	/**
	 * True when the even-indexed sentence is on m_lyric1; chooses which view gets the highlight
	 * width.
	 */
	private boolean m_isUpLine = true;
	/**
	 * Loop condition of the highlight thread; setting it false ends that thread.
	 */
	private boolean m_EffectPlaying = true;
	private float m_step = 0;
	/**
	 * Effect tick length in milliseconds, used both as the sleep and in the m_step formula.
	 */
	private int m_timesec = 10;
	private ProgressDialog m_pdDialog = null;
	private Dialog m_Mp3EncodeDialog;

	private RelativeLayout m_galleryView = null;

	/**
	 * These codes and MESSAGE_LYRIC_EFFECT (100) and MESSAGE_MP3ENCODE_COMPLETE (101) share one
	 * switch, so every value must be distinct.
	 */
	private static final int ON_INIT_COMPLETE = 0;
	private static final int ON_READY = 1000;
	private static final int ON_START = 1001;
	private static final int ON_SENTENCE_CHANGE = 1002;
	private static final int ON_WORD_CHANGE = 1003;
	private static final int ON_PLAY_COMPLETE = 1004;
	private static final int ON_PLAY_PROGRESS = 1005;

	public static final int MUSIC_BITRATE = 128;
	public static final int MUSIC_MODE = 1;
	public static final int MUSIC_QUALITY = 2;
	public static final int MUSIC_SAMPLE_RATE = 16000;
	public static final int MUSIC_NUM_CHANNELS = 2;

	KMusicStartContext m_startContext;
	/**
	 * Passed to the recorder's destory; only the Back key and the delete choice set it to true.
	 */
	private boolean m_deleterecord = false;
	private static final int MESSAGE_MP3ENCODE_COMPLETE = 101;
	/**
	 * Created during field initialisation, so it binds to the looper of the thread that builds the
	 * activity, which is the main thread; every view update in this class goes through it.
	 */
	Handler m_Handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ON_INIT_COMPLETE: {
				onInit();
			}
				break;
			case ON_READY:
				handleReady(msg.arg1);
				break;
			case ON_START:
				handleOnStart((KMusicStartContext) msg.obj);
				break;
			case ON_SENTENCE_CHANGE:
				handleSentenceChange((KMusicSentenceChange) msg.obj);
				break;
			case ON_WORD_CHANGE:
				handleWordChange((KMusicWordChange) msg.obj);
				break;
			case ON_PLAY_COMPLETE:
				handlePlayComplete();
				break;
			case ON_PLAY_PROGRESS:
				handleOnProgress(msg.arg1);
				break;
			case MESSAGE_LYRIC_EFFECT:
				handleLyricEffect();
				break;
			case MESSAGE_MP3ENCODE_COMPLETE:
				handleMp3Encode(msg.arg1);
			default: {

			}
			}
		}

	};
	private static final int MESSAGE_LYRIC_EFFECT = 100;
	private boolean m_leading = false;
	private boolean m_redoing = false;
	private FlatDialogView m_fdvRedo = null;
	private boolean m_isRedo = false;
	private boolean m_beDestory = false;
	private boolean m_cancelComplete = false;
	protected boolean m_isWiredHeadsetOn;
	private AudioManager m_audioManager;
	private HeadsetPlugReceiver headsetPlugReceiver;

	/**
	 * Creates or truncates a log file at the external storage root; if it cannot be opened, dosLog
	 * stays null.
	 */
	protected void initlog() {
		logFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/KMC_Client.log");
		try {
			dosLog = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(logFile)));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * writeUTF adds a two-byte length prefix to each entry; every entry is flushed at once, and
	 * write errors are ignored.
	 */
	protected void log(String strlog) {
		try {
			dosLog.writeUTF(strlog + "\n\r");
			dosLog.flush();
		} catch (IOException e) {

		}
	}

	private File logFile;
	private DataOutputStream dosLog;

	/**
	 * Called once per effect tick. For example, with m_step at 2.25, after 100 ticks the highlight
	 * is 225 px wide. While no sentence has started, the width is forced back to 0.
	 */
	private void handleLyricEffect() {
		m_hightWidth += m_step;
		if (m_hightIndex == -1)
			m_hightWidth = 0;

		if (m_isUpLine)
			m_lyric1.updateHightWidth(m_hightWidth);
		else
			m_lyric2.updateHightWidth(m_hightWidth);
	}

	/**
	 * arg1 is not read; PCMComplete sends no argument.
	 */
	private void handleMp3Encode(int arg1) {
		onRecord2Mp3Complete();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered in Flash.openActivities; onRecord2Mp3Complete and the delete choice remove it
		// again.
		Flash.openActivities.add(this);
		// The window feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.kmusic);
		// 音量控制,初始化定义
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		Reverb.create();
		m_usercontext = UserContext.buildContextByPreferences(this);
		NetUtil.count_log(m_usercontext.userid, IGlobalDef.MOUDULE_ID_RECORD);
		m_audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Initial headset state; after this, the receiver registered next keeps m_isWiredHeadsetOn
		// current through onHeadsetOnOff.
		m_isWiredHeadsetOn = m_audioManager.isWiredHeadsetOn();
		registerHeadsetPlugReceiver();
		musicContext = (MusicContext) getIntent().getParcelableExtra(KMusic.class.getName());
		initView();
		// If a recording already exists, nothing starts until the user confirms in the rerecord
		// dialog; cancelling there finishes the activity.
		if (musicContext.checkRecordExist()) {
			onRerecordDialog();
		} else {
			startKMusic();
		}

	}

	/**
	 * A short-lived thread waits 100 ms and then posts ON_INIT_COMPLETE, so onInit runs on the UI
	 * thread after onCreate has returned.
	 */
	private void startKMusic() {

		final Runnable r = new Runnable() {
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg = new Message();
				msg.what = ON_INIT_COMPLETE;
				m_Handler.sendMessage(msg);
			}
		};
		final Thread thread = new Thread(r);
		thread.start();
	}

	/**
	 * Order matters: the flag is set first so destory will stop the media; the views get data and
	 * listeners; then m_kMedia and the recorder exist before play and before any effect button can
	 * reach setEqualizeFx.
	 */
	private void onInit() {
		m_initcomplete = true;
		setData();
		setListeners();
		initMedia();
		setLyricViewtWidth();
		m_kMedia.play(musicContext, this, getLayoutInflater());
	}

	/**
	 * Both lyric views get the full screen width in pixels.
	 */
	private void setLyricViewtWidth() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		display.getMetrics(dm);
		m_lyric1.setWidth(dm.widthPixels);
		m_lyric2.setWidth(dm.widthPixels);
	}

	/**
	 * KMedia gets this activity as both context and listener; the recorder reports through
	 * kmusicSink and is initialised before playback starts.
	 */
	private void initMedia() {
		m_kMedia = new KMedia(this, this);
		m_kMusicRecorder = new KMusicRecorder(musicContext, kmusicSink);
		m_kMusicRecorder.init();
	}

	private void initView() {
		m_titleView = (TextView) findViewById(R.id.kmusic_title);
		m_authorView = (TextView) findViewById(R.id.kmusic_author);
		m_musicRecodingtimeView = (TextView) findViewById(R.id.kmusic_recodingtime);
		m_RecordIcon = findViewById(R.id.kmuic_recicon);
		m_lyric1 = (LyricView) findViewById(R.id.kmusic_lyric1);
		m_lyric2 = (LyricView) findViewById(R.id.kmusic_lyric2);
		m_readyTextView = (TextView) findViewById(R.id.kmusic_ready);
		m_btnComplete = (Button) findViewById(R.id.kmusic_btn_complete);
		m_btnLead = (Button) findViewById(R.id.kmusic_btn_lead);
		m_btnRedo = (Button) findViewById(R.id.kmusic_btn_redo);

		m_btnEffect_Noraml = (Button) findViewById(R.id.kmusic_effect_normal);
		m_btnEffect_Plaza = (Button) findViewById(R.id.kmusic_effect_plaza);
		m_btnEffect_Room = (Button) findViewById(R.id.kmusic_effect_room);
		m_btnEffect_Stage = (Button) findViewById(R.id.kmusic_effect_stage);
		m_btnEffect_Noraml.setBackgroundResource(R.drawable.button1_selector_checked);

		m_galleryView = (RelativeLayout) findViewById(R.id.karaokview);

		// The karaoke area is sized to 60% of the screen height, so 1920 px gives 1152 px.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int height = dm.heightPixels;
		ViewGroup.LayoutParams layoutParams = m_galleryView.getLayoutParams();
		layoutParams.height = (int) (height * 0.6);

	}

	private void setListeners() {

		m_btnRedo.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				onRedoDialog();
			}
		});
		m_btnLead.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				onLead();
			}
		});
		m_btnComplete.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				onComplete();
			}
		});
		m_btnEffect_Noraml.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				onEffect((Button) v);
			}
		});
		m_btnEffect_Plaza.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				onEffect((Button) v);
			}
		});
		m_btnEffect_Room.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				onEffect((Button) v);
			}
		});
		m_btnEffect_Stage.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				onEffect((Button) v);
			}
		});
	}

	/**
	 * Resets all four buttons to their unchecked background, then checks the one pressed. The
	 * index order is normal 0, plaza 1, stage 2, room 3, matching the rows of fx.
	 */
	protected void onEffect(Button button) {
		m_btnEffect_Noraml.setBackgroundResource(R.drawable.button1_selector);
		m_btnEffect_Plaza.setBackgroundResource(R.drawable.button2_selector);
		m_btnEffect_Room.setBackgroundResource(R.drawable.button1_selector);
		m_btnEffect_Stage.setBackgroundResource(R.drawable.button2_selector);
		if (button == m_btnEffect_Noraml) {
			m_btnEffect_Noraml.setBackgroundResource(R.drawable.button1_selector_checked);
			setEqualizeFx(0);
		} else if (button == m_btnEffect_Plaza) {
			m_btnEffect_Plaza.setBackgroundResource(R.drawable.button2_selector_checked);
			setEqualizeFx(1);
		} else if (button == m_btnEffect_Room) {
			m_btnEffect_Room.setBackgroundResource(R.drawable.button1_selector_checked);
			setEqualizeFx(3);
		} else if (button == m_btnEffect_Stage) {
			m_btnEffect_Stage.setBackgroundResource(R.drawable.button2_selector_checked);
			setEqualizeFx(2);
		}
	}

	/**
	 * Created on the first effect click, attached to KMedia's audio session at priority 0, and
	 * reused after that.
	 */
	private Equalizer m_Equalizer;

	private void setEqualizeFx(int idx) {

		if (null == m_Equalizer) {
			m_Equalizer = new Equalizer(0, m_kMedia.getAudioSessionID());
			m_Equalizer.setEnabled(true);
		}

		// Gains are in decibels, one per band; multiplying by 100 gives millibels, the unit
		// setBandLevel takes, so 10 becomes 1000. Row 1 (europe) is the one the plaza button
		// selects.
		short[] normal = { 6, 0, 0, 0, 6 };
		short[] europe = { -2, 4, 10, 2, -4 };
		short[] stage = { 8, 4, -4, 4, 10 };
		short[] room = { 10, 6, -2, 6, 10 };

		short[][] fx = { normal, europe, stage, room };

		// Applies the chosen row by band index, one entry per band the device reports.
		short bands = m_Equalizer.getNumberOfBands();

		for (short i = 0; i < bands; i++) {
			m_Equalizer.setBandLevel(i, (short) (fx[idx][i] * 100));
		}

	}

	/**
	 * Stops playback and recording first; the wait dialog stays until the sink's PCMComplete
	 * arrives and onRecord2Mp3Complete closes it.
	 */
	public void onComplete() {
		destory(m_deleterecord);
		showWaitDialog();
	}

	private void onRecord2Mp3Complete() {
		closeWaitDialog();
		// Back and the delete choice set m_cancelComplete, so a late encode completion after
		// cancelling does not open Player.
		if (!m_cancelComplete) {
		// Player receives musicContext under Player's class name and the user id under "userid".
		Intent intent = new Intent(getApplicationContext(), Player.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable(Player.class.getName(), musicContext);
		bundle.putInt("userid", m_usercontext.userid);
		intent.putExtras(bundle);
		startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		Flash.openActivities.remove(this);
		finish();
	}

	}

	/**
	 * Pauses playback and recording, and stops the highlight thread by clearing m_EffectPlaying.
	 * It then shows a dialog that plays the original track from KMedia's current offset. The
	 * dialog's single OK button goes through m_fdblLead into onRedo. m_leading blocks a second
	 * dialog while one is open.
	 */
	protected void onLead() {

		if (!m_leading) {
			m_EffectPlaying = false;
			m_leading = true;
			m_kMedia.pause();
			m_kMusicRecorder.pauseRecord();
			OnlinePlayerDialogView fdv = new OnlinePlayerDialogView(this, R.style.notitledialog);
			fdv.show();
					fdv.setContentText(musicContext.title + "-" + musicContext.author);
			fdv.play(m_kMedia.getMusicOffset(),musicContext.getMusicOriginalDownloadPath(),musicContext);
			fdv.setButtonsListener(m_fdblLead);
		}
	}

	/**
	 * Only the one-button OK acts: it clears m_leading and restarts the song through onRedo.
	 */
	private FlatDialogButtonListener m_fdblLead = new FlatDialogButtonListener() {

		public void OnButtons3_OK_Click() {

		}

		public void OnButtons3_NEUTRAL_Click() {

		}

		public void OnButtons3_CANCEL_Click() {

		}

		public void OnButtons2_OK_Click() {

		}

		public void OnButtons2_CANCEL_Click() {

		}

		public void OnButtons1_OK_Click(String message) {

			m_leading = false;
			onRedo();
		}

	};
	/**
	 * Both two-button choices clear m_redoing so the dialog can open again; only OK restarts the
	 * song.
	 */
	private FlatDialogButtonListener m_fdblRedo = new FlatDialogButtonListener() {

		public void OnButtons3_OK_Click() {

		}

		public void OnButtons3_NEUTRAL_Click() {

		}

		public void OnButtons3_CANCEL_Click() {

		}

		public void OnButtons2_OK_Click() {

			m_redoing = false;
			onRedo();
		}

		public void OnButtons2_CANCEL_Click() {
			m_redoing = false;

		}

		public void OnButtons1_OK_Click(String message) {

		}

	};

	/**
	 * The dialog is built once and then reused; m_redoing blocks re-entry until one of its buttons
	 * is pressed.
	 */
	protected void onRedoDialog() {
		if (!m_redoing) {
			m_redoing = true;

			if (null == m_fdvRedo) {
				m_fdvRedo = new FlatDialogView(this, R.style.notitledialog, R.layout.dialog_flatview);
			}
					m_fdvRedo.setContentText("亲，您确定放弃当前的录音吗？");

			m_fdvRedo.show();
			m_fdvRedo.SetButtonsText("重录", "取消", null);
			m_fdvRedo.setButtonsType(FlatDialogView.BUTTON_TYPE_2);
					m_fdvRedo.setButtonsListener(m_fdblRedo);

		}
	}

	/**
	 * Clears the highlight and re-enables the effect loop, so the next sentence 0 can start it.
	 * m_isRedo tells OnStart not to call startRecord, since DoReDo restarts the recorder. The
	 * first two lines come from the last start context.
	 */
	private void onRedo() {
		m_hightWidth = 0;
		m_hightIndex = -1;
		m_lyric1.updateHightWidth(0);
		m_lyric2.updateHightWidth(0);
		m_EffectPlaying = true;

		m_isRedo = true;

		if (m_startContext != null) {
			m_lyric1.setLyric(m_startContext.firstSentence);
			m_lyric2.setLyric(m_startContext.secondSentence);
		}

		// On a background thread: redoRecord, then a loop that does not sleep until ServiceValid
		// returns true, then replay of the track and DoReDo on the recorder.
		final Runnable r = new Runnable() {
			public void run() {

				m_kMusicRecorder.redoRecord();
				while (true) {
					if (m_kMusicRecorder.ServiceValid())
						break;
				}
				m_kMedia.replay();
				m_kMusicRecorder.DoReDo();
			}
		};
		final Thread thread = new Thread(r);
		thread.start();
	}

	private void setData() {
		setMusicInfo();
	}

	private void setMusicInfo() {
		m_titleView.setText(musicContext.title);
		m_authorView.setText(musicContext.author);

	}

	/**
	 * Ignored once destory has run. The context is also kept in m_startContext so onRedo can
	 * restore the first two lines. The first start calls startRecord; after a redo, the m_isRedo
	 * flag is used up instead.
	 */
	public void OnStart(int duration, String firstSentence, String secondSentence) {
		if (!m_beDestory) {
			m_startContext = new KMusicStartContext();
			m_startContext.duration = duration;
			m_startContext.firstSentence = firstSentence;
			m_startContext.secondSentence = secondSentence;
			Message msg = new Message();
			msg.what = ON_START;
			msg.obj = m_startContext;
			m_Handler.sendMessage(msg);
			if (m_isRedo) {
				System.out.println("重录");
				m_isRedo = false;
			} else
				m_kMusicRecorder.startRecord();
		}
	}

	private Thread m_effectThread;

	/**
	 * Posts MESSAGE_LYRIC_EFFECT every m_timesec ms while a sentence is active. While m_hightIndex
	 * is -1, it loops without sleeping. The reference is kept so handleSentenceChange can check
	 * whether the thread is alive.
	 */
	private void startLyricEffect() {
		Thread thread = m_effectThread = new Thread(new Runnable() {
			public void run() {

				while (m_EffectPlaying) {
					if (m_hightIndex == -1) {
						m_hightWidth = 0;
					} else {

						Message msg = new Message();
						msg.what = MESSAGE_LYRIC_EFFECT;
						m_Handler.sendMessage(msg);
						try {
							Thread.sleep(m_timesec);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

				}

			}
		});
		thread.start();

	}

	/**
	 * Copies the sentence data into a KMusicSentenceChange so that handleSentenceChange runs on
	 * the UI thread.
	 */
	public void OnSentenceChange(int currentSentence_index, String sentence, String nextSentence, int duration) {
		KMusicSentenceChange ksc = new KMusicSentenceChange();
		ksc.currentSentence_index = currentSentence_index;
		ksc.sentence = sentence;
		ksc.nextSentence = nextSentence;
		ksc.duration = duration;
		Message msg = new Message();
		msg.what = ON_SENTENCE_CHANGE;
		msg.obj = ksc;
		m_Handler.sendMessage(msg);
	}

	public void OnWordChange(int currentSentence_index, int showWord_index, int duration) {
		KMusicWordChange kwc = new KMusicWordChange();
		kwc.currentSentence_index = currentSentence_index;
		kwc.showWord_index = showWord_index;
		kwc.duration = duration;
		Message msg = new Message();
		msg.what = ON_WORD_CHANGE;
		msg.obj = kwc;
		m_Handler.sendMessage(msg);
	}

	/**
	 * progress is in milliseconds; handleOnProgress formats it as mm:ss.
	 */
	public void OnPlayProgress(int progress) {
		Message msg = new Message();
		msg.what = ON_PLAY_PROGRESS;
		msg.arg1 = progress;
		m_Handler.sendMessage(msg);

	}

	/**
	 * m_deleterecord is true only after Back or the delete choice, so only then is the recording
	 * discarded.
	 */
	@Override
	protected void onDestroy() {
		destory(m_deleterecord);
		super.onDestroy();
	}

	/**
	 * Runs its work once: a repeated call finds m_beDestory already true. Receiver unregister
	 * errors are ignored. The flag is set even when the media were never created.
	 */
	protected void destory(boolean deleterecord) {
		if (!m_beDestory) {
			try {
				unregisterReceiver(headsetPlugReceiver);
			} catch (Exception e) {
			}

			if (m_initcomplete) {
				m_EffectPlaying = false;
				m_kMedia.stop();
				m_kMusicRecorder.destory(deleterecord);
			}
		}
		m_beDestory = true;
	}

	/**
	 * Back marks the session as cancelled and the recording for deletion, then finishes; onDestroy
	 * then calls destory. Volume keys step STREAM_MUSIC by one and show the system volume UI.
	 * Every key returns true, so none reaches the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode==KeyEvent.KEYCODE_BACK)
		{
			m_cancelComplete = true;
			m_deleterecord = true;
			finish();
		}
		else
		{
			int currentVolume = m_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP: {
				m_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume + 1, AudioManager.FLAG_SHOW_UI);
				return true;
			}

			case KeyEvent.KEYCODE_VOLUME_DOWN: {
				m_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume - 1, AudioManager.FLAG_SHOW_UI);
				return true;

			}
			default:
				break;
			}
		}
		return true;
	}

	/**
	 * Recorder callbacks: a decode error shows a message and finishes, a record-creation error
	 * finishes with no message, and PCMComplete posts MESSAGE_MP3ENCODE_COMPLETE so the Player
	 * launch happens on the UI thread.
	 */
	private IKmusicSink kmusicSink = new IKmusicSink() {
		public void ServiceInvalid() {
		}

		public void DecodeMp3Error() {
			UIUtil.showMessageDialog(KMusic.this, getLayoutInflater(), R.string.error_kmusic_mp3invalid, Toast.LENGTH_SHORT);
			finish();
		}

		public void AudioRecordCreateError(int reason) {
			finish();
		}

		public void PCMComplete() {
			Message msg = new Message();
			msg.what = MESSAGE_MP3ENCODE_COMPLETE;
			m_Handler.sendMessage(msg);
		}
	};

	/**
	 * remain is the countdown before singing starts; it travels in arg1 to handleReady.
	 */
	public void OnWillStart(int remain) {
		Message msg = new Message();
		msg.what = ON_READY;
		msg.arg1 = remain;
		m_Handler.sendMessage(msg);
	}

	public void OnPlayComplete() {
		Message msg = new Message();
		msg.what = ON_PLAY_COMPLETE;
		m_Handler.sendMessage(msg);
	}

	/**
	 * Listens for wired headset plug events; destory unregisters the receiver.
	 */
	private void registerHeadsetPlugReceiver() {
		headsetPlugReceiver = new HeadsetPlugReceiver(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(headsetPlugReceiver, intentFilter);
	}

	@Override
	public void onHeadsetOnOff(boolean on) {
		m_isWiredHeadsetOn = on;
	}

	@Override
	public void OnButtons1_OK_Click(String message) {

	}

	/**
	 * The activity itself listens to the completion dialog: the first button finishes the session
	 * through onComplete and leads on to Player.
	 */
	@Override
	public void OnButtons2_OK_Click() {
		onComplete();
	}

	/**
	 * The delete choice: it blocks any later Player launch, stops media with deletion, finishes,
	 * and removes the MP3 file at the record path.
	 */
	@Override
	public void OnButtons2_CANCEL_Click() {
		m_cancelComplete = true;
		m_deleterecord = true;
		Flash.openActivities.remove(this);
		destory(m_deleterecord);
		finish();
		StorageUitl.removeFile(musicContext.getRecordMp3Path());
	}

	@Override
	public void OnButtons3_OK_Click() {

	}

	@Override
	public void OnButtons3_NEUTRAL_Click() {

	}

	@Override
	public void OnButtons3_CANCEL_Click() {

	}

	private FlatDialogView m_fdvRecordComplete = null;

	/**
	 * The dialog is built once and reused; this activity is its button listener.
	 */
	private void showRecordCompleteDialog(String message) {
		if (null == m_fdvRecordComplete) {
			m_fdvRecordComplete = new FlatDialogView(this, R.style.notitledialog, R.layout.dialog_flatview);
		}

		m_fdvRecordComplete.setContentText(message);
		m_fdvRecordComplete.show();
					m_fdvRecordComplete.SetButtonsText("试听", "删除", null);
		m_fdvRecordComplete.setButtonsType(FlatDialogView.BUTTON_TYPE_2);
			m_fdvRecordComplete.setButtonsListener(this);
	}

	/**
	 * Duration is in milliseconds: 215000 gives 3 minutes and 35 seconds, so "03:35", which is
	 * kept for the progress text. If either opening sentence is empty, the Ready label is hidden
	 * and no lyrics are set.
	 */
	protected void handleOnStart(KMusicStartContext startContext) {
		if (null != startContext) {
			m_musicDuration = startContext.duration;
			String min = m_DF.format(startContext.duration / 1000 / 60);
			String sec = m_DF.format(startContext.duration / 1000 % 60);
			m_strMusicDurationString = min + ":" + sec;

			if (startContext.firstSentence.equals("") || startContext.secondSentence.equals("")) {
				m_readyTextView.setVisibility(View.INVISIBLE);
			} else {
				m_readyTextView.setText("Ready");
				m_readyTextView.setTextColor(Color.WHITE);
				Animation animReady = new AlphaAnimation(1, 0);
				animReady.setRepeatMode(Animation.REVERSE);
				animReady.setRepeatCount(Animation.INFINITE);
				// 动画间隔
				animReady.setDuration(900);
				m_readyTextView.startAnimation(animReady);

				Animation animation = new AlphaAnimation(1, 0);
				animation.setRepeatMode(Animation.REVERSE);
				animation.setRepeatCount(Animation.INFINITE);
				// 动画间隔
				animation.setDuration(1000);
				m_RecordIcon.startAnimation(animation);
				m_lyric1.setTextAlign(Paint.Align.LEFT);
				m_lyric2.setTextAlign(Paint.Align.RIGHT);

				m_lyric1.setLyric(startContext.firstSentence);
				m_lyric2.setLyric(startContext.secondSentence);
			}
		}
	}

	/**
	 * At 0, the label is hidden and stops blinking; before that, each remaining count shows in
	 * red, for example "3".
	 */
	protected void handleReady(int remain) {
		if (remain == 0) {
			m_readyTextView.setVisibility(View.INVISIBLE);
			m_readyTextView.clearAnimation();
		}
		m_readyTextView.setTextColor(Color.RED);
		m_readyTextView.setText(String.valueOf(remain));

	}

	/**
	 * For example, 65000 ms with a total of "03:35" shows "01:05/03:35".
	 */
	protected void handleOnProgress(int progress) {
		String min = m_DF.format(progress / 1000 / 60);
		String sec = m_DF.format(progress / 1000 % 60);
		m_musicRecodingtimeView.setText(min + ":" + sec + "/" + m_strMusicDurationString);

	}

	/**
	 * Pauses the recorder, not destroys it, so the user can still choose to listen or delete.
	 */
	protected void handlePlayComplete() {

		m_kMusicRecorder.pauseRecord();
		showRecordCompleteDialog("亲，歌曲录制已经完成。\n\r您想进行什么操作？");

	}

	/**
	 * Even indexes highlight m_lyric1 and preview the next sentence on m_lyric2; odd indexes swap
	 * the roles.
	 */
	protected void handleSentenceChange(KMusicSentenceChange sentenceChange) {
		m_hightWidth = 0;
		// The highlight thread is started on the first sentence and keeps running until
		// m_EffectPlaying becomes false. When sentence 0 comes again (a redo) while it still runs,
		// it goes on and no second thread starts.
		if (sentenceChange.currentSentence_index == 0 && (m_effectThread == null || !m_effectThread.isAlive()))
			startLyricEffect();
		// Leaving -1 lets the effect thread begin ticking for this sentence.
		m_hightIndex = 0;

		if (sentenceChange.currentSentence_index % 2 == 0) {
			m_isUpLine = true;
			m_lyric2.setLyric(sentenceChange.nextSentence);
			m_lyric1.setLyric(sentenceChange.sentence);
			m_lyric2.updateHightWidth(0);
			float width = m_lyric1.getFullWidth();
			// Pixels per tick = tick ms × line width / sentence ms × 1.5. With 10 ms, 600 px and
			// 4000 ms, that is 2.25 px, so the full width is reached after about 267 ticks, near
			// 2.7 s. A duration of 0 gives an infinite float step.
			m_step = ((m_timesec * width / sentenceChange.duration) * 1.5f);
		} else {
			m_isUpLine = false;
			m_lyric1.setLyric(sentenceChange.nextSentence);
			m_lyric2.setLyric(sentenceChange.sentence);
			m_lyric1.updateHightWidth(0);
			float width = m_lyric2.getFullWidth();
			m_step = ((m_timesec * width / sentenceChange.duration) * 1.5f);
		}
		System.out.println("m_step=........" + m_step);
	}

	/**
	 * Word events are ignored; the highlight is driven only by time per sentence.
	 */
	protected void handleWordChange(KMusicWordChange wordChange) {

	}

	/**
	 * Not cancelable, so it stays up until closeWaitDialog runs from onRecord2Mp3Complete.
	 */
	protected void showWaitDialog() {
				m_pdDialog = ProgressDialog.show(this, null, "录音文件处理中,请稍后...");
		m_pdDialog.setCancelable(false);
	}

	/**
	 * Does nothing if the dialog was never shown or is already closed.
	 */
	protected void closeWaitDialog() {
		if (m_pdDialog != null && m_pdDialog.isShowing()) {
			m_pdDialog.dismiss();
		}
	}

	private FlatDialogView m_fdvRerecord = null;

	/**
	 * Shown from onCreate when a recording already exists; the dialog is built once and reused.
	 */
	protected void onRerecordDialog() {
		if (null == m_fdvRerecord) {
			m_fdvRerecord = new FlatDialogView(this, R.style.notitledialog, R.layout.dialog_flatview);
		}

				m_fdvRerecord.setContentText("亲，录音已存在，确定要重新录制吗？");

		m_fdvRerecord.show();
					m_fdvRerecord.SetButtonsText("重录", "取消", null);
		m_fdvRerecord.setButtonsType(FlatDialogView.BUTTON_TYPE_2);
		m_fdvRerecord.setButtonsListener(m_fdblRerecrod);

	}

	/**
	 * OK starts the session through startKMusic; cancel leaves the activity without starting.
	 */
	private FlatDialogButtonListener m_fdblRerecrod = new FlatDialogButtonListener() {

		public void OnButtons1_OK_Click(String message) {

		}

		public void OnButtons2_OK_Click() {
			startKMusic();
		}

		public void OnButtons2_CANCEL_Click() {
			finish();
		}

		public void OnButtons3_OK_Click() {

		}

		public void OnButtons3_NEUTRAL_Click() {

		}

		public void OnButtons3_CANCEL_Click() {

		}

	};

}
