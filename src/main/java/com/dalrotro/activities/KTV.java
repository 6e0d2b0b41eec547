/*
 * Runs one karaoke room screen for a viewer, who may or may not be the room owner. It first logs
 * in to a media server and, only after that succeeds, to a chat server. Socket-sink, player and
 * headset callbacks arrive on other threads; most of them just parse their payload and post a
 * message to m_Handler, so views change only on the UI thread. m_currentGetMicUserID records who
 * holds the microphone, and each change to it switches the shared AudioWrapper between recording
 * and listening. Queued songs play through KMedia, and its sentence callbacks drive a background
 * tick thread that widens the lyric highlight. close() clears the loop flags, disconnects both
 * sockets and releases audio, but only after onInit has run to completion.
 */
package com.dalrotro.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.dalrotro.adapters.ChatListAdapter;
import com.dalrotro.adapters.KTVUserListAdapter;
import com.dalrotro.config.NetConfig;
import com.dalrotro.contexts.ChatContext;
import com.dalrotro.contexts.KMusicSentenceChange;
import com.dalrotro.contexts.KMusicStartContext;
import com.dalrotro.contexts.KMusicWordChange;
import com.dalrotro.contexts.MusicContext;
import com.dalrotro.contexts.UserContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.FlatDialogButtonListener;
import com.dalrotro.listeners.HeadsetOnOffListener;
import com.dalrotro.listeners.KMediaListener;
import com.dalrotro.listeners.OnChatTcpPacketRecv;
import com.dalrotro.listeners.OnGridViewItemClick;
import com.dalrotro.listeners.OnMediaTcpPacketRecv;
import com.dalrotro.listeners.SentenceChangeListener;
import com.dalrotro.live.audioservice.AudioWrapper;
import com.dalrotro.media.KMedia;
import com.dalrotro.net.ClientSocket;
import com.dalrotro.receiver.HeadsetPlugReceiver;
import com.dalrotro.socketsink.ClientChatSocketSink;
import com.dalrotro.socketsink.ClientMediaSocketSink;
import com.dalrotro.util.ByteArraysUtil;
import com.dalrotro.util.IGlobalDef;
import com.dalrotro.util.ImageLoader;
import com.dalrotro.util.LEByteArrayInput;
import com.dalrotro.util.LEByteArrayOutput;
import com.dalrotro.util.NetUtil;
import com.dalrotro.util.UIUtil;
import com.dalrotro.views.ChatDialogView;
import com.dalrotro.views.FlatDialogView;
import com.dalrotro.views.LyricView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.prilelin.NativeMP3Decoder;

/**
 * Implements five callback interfaces. KMedia and the two socket sinks call back into this object,
 * and the flat dialogs do the same through setButtonsListener(this), so a single instance serves
 * as the player listener, the network listener and the button listener.
 */
public class KTV extends Activity implements OnMediaTcpPacketRecv,
		HeadsetOnOffListener, OnChatTcpPacketRecv,KMediaListener,FlatDialogButtonListener,SentenceChangeListener{
	/**
	 * Every constant below is a Message.what code dispatched by m_Handler, so each one has to stay
	 * distinct. Socket and web events use small positive codes, login failures and server-offline
	 * use negative codes, player events use the 1000 range and media login success is 2000.
	 */
	private static final int ON_USER_CANRTP = 16;
	private static final int ON_USER_BEKICK = 17;
	private static final int CHECK_USER_MASK_COMPLETE = 20;
	private static final int ON_CHAT_MESSAGE = 21;
	private static final int ON_USER_LEAVE = 11;

	private static final int ON_USER_FORBIDTALK = 13;

	private static final int ON_USER_CANTALK = 14;
	
	private static final int ON_USER_FORBIDRTP = 15;

	private static final int ON_KTV_CLOSE = 12;
	private static final int ON_SERVER_OFFLINE = -100;
	private static final int ON_USER_COME = 10;
	/**
	 * Its handler case calls onLoginDefault with server type 1, which is the chat-server branch.
	 */
	private static final int WEB_ERROR_LOGIN_CHAT_DEFAULT=-2;
	private static final int WEB_ERROR_LOGIN_MEDIA_DEFAULT=-1;
	private static final int WEB_GET_USERINFO = 5;
	private static final int ON_PLAY_PROGRESS=1005;
	private static final int ON_PLAY_COMPLETE=1004;
	private static final int ON_WORD_CHANGE = 1003;
	private static final int ON_SENTENCE_CHANGE=1002;
	private static final int ON_START=1001;
	
	private static final int ON_READY=1000;
	private static final int LOGIN_SUCCESS = 2000;
	/**
	 * Posted by the lyric tick thread once per m_timesec while a sentence is active.
	 */
	private static final int MESSAGE_LYRIC_EFFECT=0;
	private static final int WEB_GET_GALLERY_LIST_COMPLETE=1;
	/**
	 * When this code arrives, the handler runs onInit again. startKTV posts it after a short
	 * delay.
	 */
	private static final int ON_INIT_COMPLETE=100;
	private LyricView m_lyric1=null;
	private LyricView m_lyric2=null;
	private View m_RecordIcon=null;
	private TextView m_titleView=null;
	private TextView m_authorView=null;
	private TextView m_musicRecodingtimeView=null;
	private TextView m_kmusic_rectext=null;
	/**
	 * Set by initMp3Decoder. It is false only when initAudioPlayer returned -1.
	 */
	private boolean m_bDecoderValid=true;
	private TextView m_readyTextView=null;
	private TextView m_mainTitle=null;
	
	private  AudioManager m_audioManager=null;
	private ClientSocket m_ClientMediaSocket;
	private ClientSocket m_ClientChatSocket;
	private ClientMediaSocketSink m_ClientMediaSocketSink;
	private ClientChatSocketSink m_ClientChatSocketSink;
	
	
	private HeadsetPlugReceiver headsetPlugReceiver;
	
	/**
	 * Width in pixels of the highlighted part of the active lyric line. Each tick adds m_step to
	 * it, and a new sentence or reset() sets it back to 0.
	 */
	private float m_hightWidth=0;
	/**
	 * -1 means no sentence is active, and the tick thread then holds the highlight at 0.
	 * handleSentenceChange sets it to 0 and reset() sets it back to -1.
	 */
	private int m_hightIndex=-1;
	/**
	 * True when the active sentence has an even index and is therefore shown in m_lyric1. False
	 * means m_lyric2 holds it.
	 */
	private boolean m_isUpLine=true;
	/**
	 * Read in the tick thread's loop and written from the UI thread by reset, close and
	 * handlePlayComplete. volatile makes a write of false visible to that thread, which then ends.
	 */
	private volatile boolean m_EffectPlaying=true;
	private float m_step=0;
	/**
	 * Tick period in milliseconds. It is used both as the tick thread's sleep time and as a factor
	 * in the highlight step.
	 */
	private int m_timesec=10;
	private int m_musicDuration=0;
	private String m_strMusicDurationString;
	/**
	 * Pads minute and second values to two digits, so 5 becomes "05".
	 */
	private DecimalFormat m_DF= new DecimalFormat("00");
	private int m_currentMusicIndex=0;
	
	/**
	 * Set to true by the login-success callbacks. m_chatServerValid decides whether the chat
	 * dialog may open, and onLoginDefault reads m_mediaServerValid to decide whether to report a
	 * chat failure.
	 */
	private boolean m_mediaServerValid=false;
	private boolean m_chatServerValid=false;
	
	private boolean m_isWiredHeadsetOn;
	
	/**
	 * The viewer, built from stored preferences. m_ownUserContext is the room owner taken from the
	 * launching intent, and isSelf() compares the two ids.
	 */
	private UserContext m_usercontext=null;
	private ImageLoader m_ImageLoader;

	private ImageView m_btnBack=null;
	private LinearLayout m_btnSelectMusic=null;
	private LinearLayout m_btnChat=null;
	private LinearLayout m_btnMutex=null;
	private LinearLayout m_btnMusicNext=null;
	private LinearLayout m_btnMusicPlay=null;
	private GridView m_gridUserList=null;
	private  ListView m_listChat=null;
	private KTVUserListAdapter m_userAdapter;
	/**
	 * FIFO queue of song file paths. Whenever a song starts, its path is removed from the head.
	 */
	private List<String> m_musiclist=new ArrayList<String>();
	private RelativeLayout m_galleryView;
	
	private FlatDialogView m_fdvOtherUserAction=null;
	private ChatDialogView m_fdvChat=null;
	private FlatDialogView m_fdvSelfAction=null;
	private ProgressDialog m_pdDialog=null;
	
	
	private ViewFlipper m_viewFlipper;
	
	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * handleMessage runs on the main looper. Background callbacks reach the views only through
	 * this handler, and any code not listed in the switch is ignored.
	 */
	private Handler m_Handler=new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case ON_SERVER_OFFLINE:onServerOfflineComplete();break;
			case CHECK_USER_MASK_COMPLETE:onCheckUserMaskComplete(msg.obj);break;
			case ON_CHAT_MESSAGE:onMessageComplete(msg.obj);break;
			case ON_USER_BEKICK:onUserBeKickComplete(msg.obj);break;
			case ON_USER_CANRTP:onUserCanRtpComplete(msg.obj);break;
			case ON_USER_FORBIDRTP:onUserForbidRtpComplete(msg.obj);break;
			case ON_USER_CANTALK:onUserCanTalkComplete(msg.obj);break;
			case ON_USER_FORBIDTALK:onUserForbidTalkComplete(msg.obj);;break;
			case ON_USER_LEAVE:onUserLeave(msg.obj);break;
			case ON_KTV_CLOSE:onKTVClose();break;
			case WEB_GET_USERINFO:onWebGetUserInfo(msg.obj);break;
			case WEB_ERROR_LOGIN_MEDIA_DEFAULT:onLoginMediaserverError(msg.arg1);break;
			case WEB_ERROR_LOGIN_CHAT_DEFAULT:onLoginDefault((byte)1);break;
			case WEB_GET_GALLERY_LIST_COMPLETE:onGetListComplete(msg.obj);break;
			case LOGIN_SUCCESS:onLoginSuccess();break;
			case MESSAGE_LYRIC_EFFECT:handleLyricEffect();break;
			case ON_READY:handleReady(msg.arg1);break;
			case ON_INIT_COMPLETE:onInit();break;
			case ON_START:handleOnStart((KMusicStartContext)msg.obj);break;
			case ON_SENTENCE_CHANGE:handleSentenceChange((KMusicSentenceChange)msg.obj);break;
			case ON_WORD_CHANGE:handleWordChange((KMusicWordChange)msg.obj);break;
			case ON_PLAY_COMPLETE:handlePlayComplete();break;
			case ON_PLAY_PROGRESS:handleOnProgress(msg.arg1);break;

			}
		}
	};
	
	static {
		// Runs once when the class is initialized. If the native library cannot be found,
		// System.loadLibrary throws UnsatisfiedLinkError and the activity cannot load.
		System.loadLibrary("mad");
	}
	
	/**
	 * The dialog is cancelable, so the user can dismiss it while the media connection is pending.
	 * Otherwise it is closed on media login success or on any login error.
	 */
	protected void showWaitDialog(){
		m_pdDialog=ProgressDialog.show(this, null, "连接服务器，请稍后...");
		m_pdDialog.setCancelable(true);
	}
	
	protected void closeWaitDialog(){
		// Error paths call this as well, and the dialog may never have been shown or may already
		// be dismissed, so both conditions are checked first.
		if(m_pdDialog!=null&&m_pdDialog.isShowing()){
			m_pdDialog.dismiss();
		}
	}
	
	/**
	 * Order matters here. The window feature must be requested before setContentView. The owner
	 * context must be read before onInit, because onInit compares owner and viewer ids. The
	 * headset state is sampled before the receiver is registered, so onInit can warn at once.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		System.out.println("KTV onCreate..........");
		super.onCreate(savedInstanceState);
		// Adds this activity to the shared list of open activities. close() removes it again, but
		// only once onInit has completed.
		Flash.openActivities.add(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.ktvactivity);
		m_audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		m_isWiredHeadsetOn = m_audioManager.isWiredHeadsetOn();
		registerHeadsetPlugReceiver();
		// The owner's context comes from the launching intent as a Parcelable extra stored under
		// this key.
		m_ownUserContext=(UserContext)this.getIntent().getParcelableExtra("com.dalrotro.activities.UserHome");
		m_usercontext=UserContext.buildContextByPreferences(this);
		initView();
		onInit();
		NetUtil.count_log(m_usercontext.userid, IGlobalDef.MOUDULE_ID_KTV);
	}

	
	
	/**
	 * Waits 100 ms on a worker thread and then, unless the activity has been destroyed, clears
	 * m_initcomplete and posts ON_INIT_COMPLETE so onInit runs again on the UI thread. While the
	 * flag is clear, close() skips teardown.
	 */
	private void startKTV(){
		new Thread(
				new Runnable() {
					
					@Override
					public void run() {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if(!m_destoryed){
						m_initcomplete=false;
						Message msg = new Message();
						msg.what = ON_INIT_COMPLETE;
						m_Handler.sendMessage(msg);
						}
					}
				}
			).start();
		
	}

	/**
	 * Tells close() that views, media and sockets all exist. It is set only as the last step of
	 * onInit.
	 */
	private boolean m_initcomplete=false;
	/**
	 * Listeners need the views found by initView. setData must build m_userAdapter before
	 * connectServer, because socket callbacks read that adapter. m_initcomplete is set last, so
	 * close() only tears down a screen that was fully built.
	 */
	private void onInit() {
		System.out.println("初始化结束.....");
		setListener();
		initMedia();
		initNet();
		
        setData();
   
        // When owner and viewer are the same user, this is the viewer's own room: the title
        // becomes "my KTV" and the song controls are shown. In someone else's room the title uses
        // the owner's nickname and the controls are hidden.
        if(m_usercontext.userid==m_ownUserContext.userid){
        	m_mainTitle.setText("我的KTV");
        	this.showMusicButton(true);
        }else{
        	m_mainTitle.setText(m_ownUserContext.nickname+"的KTV");
        	this.showMusicButton(false);
        }
        this.setLyricViewtWidth();
        connectServer();
        selectMusic();
		if(m_isWiredHeadsetOn){
			Toast.makeText(this,"亲,KTV暂时不支持耳机模式，请拔出耳机。" , Toast.LENGTH_LONG).show();
		}
        m_initcomplete=true;
		
	}

	/**
	 * Headset plug broadcasts are sticky, so registerReceiver returns the latest one, or null if
	 * none has been sent. Either way the receiver stays registered until onDestroy unregisters it.
	 */
	private void registerHeadsetPlugReceiver() {
		headsetPlugReceiver = new HeadsetPlugReceiver(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		Intent intent = registerReceiver(headsetPlugReceiver, intentFilter);
		if (intent == null) {
			System.out.println("registerHeadsetPlugReceiver error//////");
		}
	}
	
	/**
	 * Posted by OnMediaServerUserLoginSuccess. At this point the only UI work left is to drop the
	 * connecting dialog.
	 */
	protected void onLoginSuccess() {
		this.closeWaitDialog();
	}
	
	/**
	 * finish() leads to onDestroy, which runs close() and so disconnects the sockets and releases
	 * audio.
	 */
	protected void onUserBeKickComplete(Object obj) {
		UIUtil.showMessageDialog(this, getLayoutInflater(), R.string.error_ktv_bekick, Toast.LENGTH_LONG);
		this.finish();
	}

	/**
	 * INVISIBLE, unlike GONE, keeps the buttons' layout space, so the bottom bar does not shift
	 * when the mic changes hands.
	 */
	private void showMusicButton(boolean bShow) {
		if(bShow){
        	m_btnMusicNext.setVisibility(LinearLayout.VISIBLE);
        	m_btnMusicPlay.setVisibility(LinearLayout.VISIBLE);
        }else{
        	m_btnMusicNext.setVisibility(LinearLayout.INVISIBLE);
        	m_btnMusicPlay.setVisibility(LinearLayout.INVISIBLE);
        }
	}

	/**
	 * Runs after OnUserForbidRtp has already switched audio and reset the holder. The grid's mic
	 * marker goes back to the owner. If the viewer is the owner and is also the user named, both
	 * branches run: first a "no mic" message and a pause, then the controls reappear with a "got
	 * mic" message.
	 */
	protected void onUserForbidRtpComplete(Object obj) {
		int dwUserID=(Integer)obj;
		m_userAdapter.setMicPosition(m_ownUserContext.userid);
		if(dwUserID == m_usercontext.userid){
			this.showMusicButton(false);
			UIUtil.showMessageDialog(this, getLayoutInflater(), R.string.message_ktv_nomic, Toast.LENGTH_SHORT);
			kMedia.pause();
		}
		
		if(this.isSelf()){
			this.showMusicButton(true);
			UIUtil.showMessageDialog(this, getLayoutInflater(), R.string.message_ktv_getmic, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * m_currentGetMicUserID was already set to dwUserID before this message was posted. The "got
	 * mic" message therefore shows only when the new holder is not the owner; an owner who regains
	 * the mic through onUserLeave sees no message. Any other holder hides the viewer's controls
	 * and pauses the local song.
	 */
	protected void onUserCanRtpComplete(Object obj) {
		int dwUserID=(Integer)obj;
		m_userAdapter.setMicPosition(dwUserID);
		
		if(dwUserID == m_usercontext.userid){
			this.showMusicButton(true);
			if(m_currentGetMicUserID != m_ownUserContext.userid){
				UIUtil.showMessageDialog(this, getLayoutInflater(), R.string.message_ktv_getmic, Toast.LENGTH_SHORT);
			}
		}else{
			this.showMusicButton(false);
			kMedia.pause();
		}
		
	}

	/**
	 * Leaves the room. The teardown happens in onDestroy through close().
	 */
	protected void onServerOfflineComplete() {
		this.finish();
	}

	protected void onUserCanTalkComplete(Object obj) {
		int dwUserID=(Integer)obj;
		m_userAdapter.setForbid(dwUserID, false);
	}

	protected void onUserForbidTalkComplete(Object obj) {
		int dwUserID=(Integer)obj;
		m_userAdapter.setForbid(dwUserID, true);
	}

	protected void onKTVClose() {
		UIUtil.showMessageDialog(this, getLayoutInflater(), R.string.error_ktv_close, Toast.LENGTH_LONG);
		this.finish();
	}

	/**
	 * Removes the user from the grid first. Only when the leaver held the mic does this go on to
	 * hand the mic back to the owner.
	 */
	protected void onUserLeave(Object obj) {
		int dwUserID=(Integer)obj;
		m_userAdapter.removeData(dwUserID);
		// only the mic holder's leaving gives the mic back to the owner
		if(dwUserID!=m_currentGetMicUserID)return;
		// Reaching this point means the leaver held the mic and was not the owner. If the viewer
		// is the owner, the holder cannot be the viewer, so the owner's device moves from
		// listening back to recording.
		if(dwUserID!=m_ownUserContext.userid){
			
			if(this.isSelf()&&m_currentGetMicUserID != m_usercontext.userid){
				audioWrapper.stopListen();
				audioWrapper.startRecord();
			}
		}
		// Records the owner as the holder and posts ON_USER_CANRTP for the owner.
		// onUserCanRtpComplete then moves the grid marker and shows the controls without a
		// message, because the holder is already the owner.
		m_currentGetMicUserID=m_ownUserContext.userid;
		Message msg=m_Handler.obtainMessage();
		msg.what=ON_USER_CANRTP;
		msg.obj=m_ownUserContext.userid;
		m_Handler.sendMessage(msg);
	}
	
	/**
	 * Expects an object with a "userinfo" array of {userid, username, nickname}. Each entry is
	 * added and the grid refreshed in turn. A parse failure stops the loop, and entries added
	 * before it stay in the grid.
	 */
	protected void onWebGetUserInfo(Object obj) {
		String strResult=(String)obj;
		JSONArray jsonObjs;
		try {
			jsonObjs = new JSONObject(strResult).getJSONArray("userinfo");
			for(int i=0;i<jsonObjs.length();i++){
				JSONObject jsonObject=(JSONObject)jsonObjs.opt(i);
				int userid=jsonObject.getInt("userid");
				String username=jsonObject.getString("username");
				String nickname=jsonObject.getString("nickname");
				UserContext uc=new UserContext();
				uc.userid=userid;
				uc.username=username;
				uc.nickname=nickname;
				m_userAdapter.addData(uc);
				m_userAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}


	/**
	 * Server type 0 means media and 1 means chat, and the handler only ever passes 1. A chat
	 * failure is reported only when the media login succeeded, so a single failed session shows
	 * one message, not two. The matching flag is cleared in either case.
	 */
	protected void onLoginDefault(byte bServerType) {
		this.closeWaitDialog();
		switch(bServerType){
		case 0:UIUtil.showMessageDialog(this, getLayoutInflater(), R.string.error_login_media_default, Toast.LENGTH_SHORT);m_mediaServerValid=false;break;
		case 1:if(m_mediaServerValid){
			UIUtil.showMessageDialog(this, getLayoutInflater(), R.string.error_login_chat_default, Toast.LENGTH_SHORT);}m_chatServerValid=false;break;
		}
	}

	//在登陆mediaserver时错误
	protected void onLoginMediaserverError(int errorID) {
		this.closeWaitDialog();
		// Room-full and user-exists errors get their own messages. Any other code, including 0
		// when the payload was null, gets the generic one. The activity then finishes in every
		// case.
		switch(errorID){
		case IGlobalDef.CMD_S_USERLOGINERROR_ROOMFULL:UIUtil.showMessageDialog(this, getLayoutInflater(), R.string.error_login_media_roomfull, Toast.LENGTH_SHORT);break;
		case IGlobalDef.CMD_S_USERLOGINERROR_USEREXIST:UIUtil.showMessageDialog(this, getLayoutInflater(), R.string.error_login_media_userexist, Toast.LENGTH_SHORT);break;
		default:UIUtil.showMessageDialog(this, getLayoutInflater(), R.string.error_login_media_default, Toast.LENGTH_SHORT);break;
		}
		m_mediaServerValid=false;
		finish();
	}

	/**
	 * audioWrapper comes from AudioWrapper.getInstance(). kMedia is created fresh in initMedia
	 * with this activity as its listener.
	 */
	private AudioWrapper  audioWrapper;
	private KMedia kMedia;
	private void initMedia(){
		// The static user id is assigned before getInstance is called.
		AudioWrapper.userid=m_usercontext.userid;
		audioWrapper=AudioWrapper.getInstance();
		kMedia=new KMedia(this,this);
	}
	
	/**
	 * Each ClientSocket is paired with a sink that parses incoming frames and calls back into this
	 * activity. The sockets are only created and wired here; connecting happens later.
	 */
	private void initNet(){
		m_ClientMediaSocket = new ClientSocket();
		m_ClientMediaSocketSink = new ClientMediaSocketSink(m_ClientMediaSocket, this);
		m_ClientMediaSocket.SetSocketSink(m_ClientMediaSocketSink);
		m_ClientChatSocket = new ClientSocket();
		m_ClientChatSocketSink = new ClientChatSocketSink(m_ClientChatSocket, this);
		m_ClientChatSocket.SetSocketSink(m_ClientChatSocketSink);
	}
	/**
	 * Only the media server is contacted here. The chat connection starts from
	 * OnMediaServerUserLoginSuccess. Connect runs on a worker thread so the UI thread never blocks
	 * on the network, and the sink receives the viewer and owner ids before connecting.
	 */
	private void connectServer() {
		if(!m_destoryed){
		this.showWaitDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				m_ClientMediaSocketSink.setUserID(m_usercontext.userid, m_ownUserContext.userid);
				try {
					m_ClientMediaSocket.Connect(NetConfig.MEDIASERVER_HOST,NetConfig.TCP_MEDIASERVER_PORT);
				} catch (Exception e) {
					System.out.println("media server connect error");
					e.printStackTrace();
				}
			}
		}).start();
		}
	}
	
	private boolean isSelf(){
		return m_usercontext.userid==m_ownUserContext.userid;
	}
	
	/**
	 * Builds one ImageView per "galleries" entry and loads each image by filename. A response
	 * without that key gets one default image. Flipping starts only for more than one image: three
	 * files flip every 5 seconds, while a single file stays still.
	 */
	protected void onGetListComplete(Object obj) {
		String strResult=(String)obj;
		JSONArray jsonObjs;
		int count=0;
		if(strResult.contains("galleries")){
			try {
				jsonObjs = new JSONObject(strResult).getJSONArray("galleries");
				for(int i=0;i<jsonObjs.length();i++){
					JSONObject jsonObject=(JSONObject)jsonObjs.opt(i);
					String filename=jsonObject.getString("filename");
					ImageView iv=new ImageView(this);
					iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
					m_viewFlipper.addView(iv,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
					String url="http://203.0.113.1/kcity/gallery/"+filename;
					System.out.println(url);
					m_ImageLoader.loadImage(url, iv, String.valueOf(2));
					count++;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			ImageView iv=new ImageView(this);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			m_viewFlipper.addView(iv,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
			String url="http://203.0.113.1/kcity/gallery/default.jpg";
			System.out.println(url);
			m_ImageLoader.loadImage(url, iv, String.valueOf(2));
		}
		
		
		// count only includes entries whose views were added, so a parse failure partway through
		// counts just the views already added.
		if(count>1){
			m_viewFlipper.setAutoStart(true);
			m_viewFlipper.setFlipInterval(5000);
		}
		if(m_viewFlipper.isAutoStart() && !m_viewFlipper.isFlipping()){
			m_viewFlipper.startFlipping(); 
			}
	}

	/**
	 * All four steps need views and m_ownUserContext, so this runs after initView. The user-list
	 * adapter must exist before connectServer starts delivering socket callbacks.
	 */
	private void setData(){
		setMyAvatar();
		setUserList();
		setChatList();
		setGallery();
		//打开检测网络是否被踢线程
		startCheckMask();
	}
	
	
	private void setGallery() {
		getUserGalleryData();
	}
	/**
	 * Both keep-alive loops share this one flag, so clearing it stops both of them.
	 */
	private boolean m_bDetectFlag=false;
	/**
	 * Set only in close(). startKTV and connectServer check it so they do no work once the
	 * activity is torn down.
	 */
	private boolean m_destoryed=false;
	/**
	 * Returns without doing anything unless onInit completed. The loop flags are cleared first so
	 * that the keep-alive and lyric threads stop sending. Then both sockets disconnect, the player
	 * stops and audio is released.
	 */
	private void close(){
		if(this.m_initcomplete){
		Flash.openActivities.remove(this);
		m_bDetectFlag=false;
		m_EffectPlaying=false;
		m_destoryed=true;
		if(m_initcomplete){
			m_ClientMediaSocket.Disconnect(false);
			m_ClientChatSocket.Disconnect(false);
			m_bDetectFlag=false;
			if(kMedia!=null){
			kMedia.stop();
			}
			if(audioWrapper!=null){
				// The audio wrapper is destroyed while holding its monitor, so code synchronizing
				// on that same instance cannot run during the destroy.
				synchronized(this.audioWrapper){
				audioWrapper.destory();
				}
			}
		}
		
		}
	}
	/**
	 * Each button only delegates to a handler method, which keeps the rules for who may act in
	 * those methods.
	 */
	private void setListener(){
		m_btnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				exitKTV();
			}
		});
		
		m_btnSelectMusic.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onSelectMusic();
			}
		});
		
		
		m_btnChat.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onChat();
			}
		});
		
		m_btnMutex.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onMutex();
			}
		});
		
		m_btnMusicNext.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onMusicNext();
			}
		});
		m_btnMusicPlay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onMusicPlay();
			}
		});
		
	}
	
	
	/**
	 * Playing pauses and shows the pause icon. Paused restarts and shows the play icon. A player
	 * in neither state, for example before any song was chosen, leaves everything unchanged.
	 */
	protected void onMusicPlay() {
		ImageView iv=(ImageView)findViewById(R.id.ktv_button_musicplay_image);
		if(kMedia.isplaying()){
			
			iv.setImageResource(R.drawable.icon_ktv_musicpause);
			kMedia.pause();
		}else if(kMedia.ispause()){
			iv.setImageResource(R.drawable.icon_ktv_musicplay);
			kMedia.restart();
		}
	}

	/**
	 * Takes the next path off the queue, clears the lyric highlight state and restarts the player
	 * with the new song. With an empty queue, the user sees a "no more songs" message instead.
	 */
	protected void onMusicNext() {
		if(m_musiclist.size()>0){
			String fp=m_musiclist.remove(0);
			reset();
			MusicContext mc=MusicContext.buildMusicContext(fp);
			setMusicInfo(mc);
			kMedia.reset();
			kMedia.play(mc,this,this.getLayoutInflater());
		}else{
			UIUtil.showMessageDialog(this, this.getLayoutInflater(), R.string.error_ktv_notmoremusic, Toast.LENGTH_LONG);
		}
	}

	/**
	 * Flips the mute state and sends it to the audio path through pauseRtp.
	 */
	protected void onMutex() {
		//静音
		m_bMutex=!m_bMutex;
		TextView tv=(TextView)findViewById(R.id.ktv_button_mutex_text);
		ImageView iv=(ImageView)findViewById(R.id.ktv_button_mutex_image);
		// Muting also pauses a song that is playing and switches its button to the pause icon.
		// Unmuting does not resume the song.
		if(m_bMutex){
			tv.setText("静音");
			iv.setImageResource(R.drawable.icon_ktv_mutex);
			
			ImageView btn=(ImageView)findViewById(R.id.ktv_button_musicplay_image);
			if(kMedia.isplaying()){
				btn.setImageResource(R.drawable.icon_ktv_musicpause);
				kMedia.pause();
			}
			
			
		}else{
			tv.setText("声音");
			iv.setImageResource(R.drawable.icon_ktv_speaker);
		}
		
		audioWrapper.pauseRtp(m_bMutex);
	}
	
	private boolean m_bMutex=false;

	/**
	 * Chat is allowed only after the chat-server login has succeeded.
	 */
	protected void onChat() {
		if(!this.m_chatServerValid){
			UIUtil.showMessageDialog(this, this.getLayoutInflater(), R.string.error_ktv_cannotchat, Toast.LENGTH_SHORT);
		}else
		showChatDialog();
				
	}

	/**
	 * Only the current mic holder may choose songs. Request code 100 comes back through
	 * onActivityResult.
	 */
	protected void onSelectMusic() {
		if(m_currentGetMicUserID!=m_usercontext.userid){
			UIUtil.showMessageDialog(this, this.getLayoutInflater(), R.string.error_ktv_notauth, Toast.LENGTH_SHORT);
		}else{
		Intent intent = new Intent(getApplicationContext(), KTVSelectMusic.class);
		startActivityForResult(intent, 100);
		}
	}
	
	/**
	 * Finds the views and hides the song info until playback starts. The gallery height is set to
	 * 40% of the screen height, so a 1920-pixel screen gives 768 pixels.
	 */
	private void initView() {
		m_mainTitle=(TextView)this.findViewById(R.id.ktv_title);
		m_musicRecodingtimeView=(TextView)findViewById(R.id.kmusic_recodingtime);
		m_RecordIcon=findViewById(R.id.kmuic_recicon);
		
		m_lyric1=(LyricView)findViewById(R.id.kmusic_lyric1);
		m_lyric2=(LyricView)findViewById(R.id.kmusic_lyric2);
			
		m_readyTextView=(TextView)this.findViewById(R.id.kmusic_ready);
		m_readyTextView.setText("");
		m_titleView=(TextView)this.findViewById(R.id.kmusic_title);
		m_authorView=(TextView)this.findViewById(R.id.kmusic_author);
		m_kmusic_rectext=(TextView)this.findViewById(R.id.kmusic_rectext);
		m_titleView.setVisibility(TextView.INVISIBLE);
		m_authorView.setVisibility(TextView.INVISIBLE);
		m_RecordIcon.setVisibility(View.INVISIBLE);
		m_musicRecodingtimeView.setVisibility(TextView.INVISIBLE);
		m_kmusic_rectext.setVisibility(TextView.INVISIBLE);
		
		
		m_btnSelectMusic=(LinearLayout)this.findViewById(R.id.ktv_button_selectmusic);
		m_btnChat=(LinearLayout)this.findViewById(R.id.ktv_button_chat);
		m_btnBack=(ImageView)this.findViewById(R.id.ktv_btnback);
		
		m_btnMutex=(LinearLayout)this.findViewById(R.id.ktv_button_mutex);
		m_btnMusicPlay=(LinearLayout)this.findViewById(R.id.ktv_button_musicplay);
		m_btnMusicNext=(LinearLayout)this.findViewById(R.id.ktv_button_musicnext);
		
		
		m_listChat=(ListView)this.findViewById(R.id.ktv_chatlist);
		m_viewFlipper=(ViewFlipper)this.findViewById(R.id.ktv_gallery);
		m_ImageLoader = new ImageLoader();
		m_viewFlipper.setInAnimation(this,R.anim.push_left_in);
		m_viewFlipper.setOutAnimation(this, R.anim.push_right_out);
		m_galleryView=(RelativeLayout)findViewById(R.id.ktv_main_thumb);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int height=dm.heightPixels;
		m_galleryView.getLayoutParams().height=(int)(height*0.4);
	}

	
	/**
	 * Only the owner sees the "choose a song" prompt. Its alpha fades from 1 to 0 and back every
	 * 900 ms, endlessly, until other text or handleReady clears it.
	 */
	private void selectMusic(){
		if(this.isSelf()){
		m_readyTextView.setText("请选歌");
		m_readyTextView.setTextColor(Color.WHITE);
		Animation animReady = new AlphaAnimation(1.0f,0.0f);
		animReady.setRepeatMode(Animation.REVERSE);
		animReady.setRepeatCount(Animation.INFINITE);
		animReady.setDuration(900);
		m_readyTextView.startAnimation(animReady);
		}
	}
	
	/**
	 * The room owner. Mic ownership falls back to this user, and this user's own leave message
	 * closes the room.
	 */
	private UserContext m_ownUserContext;
	private void setMyAvatar() {
	}
	
	/**
	 * The viewer is added first, and the owner is added only when different, so the owner never
	 * appears twice. The mic marker starts on the owner, matching the holder set at media login.
	 * Grid clicks go to OnAvatarClick.
	 */
	private void setUserList() {
		m_userAdapter = new KTVUserListAdapter(this);
		m_userAdapter.addData(m_usercontext);
		if(m_usercontext.userid!=m_ownUserContext.userid){
			m_userAdapter.addData(m_ownUserContext);
		}
		m_userAdapter.setMicPosition(m_ownUserContext.userid);
		m_gridUserList=(GridView)this.findViewById(R.id.ktv_gridUserList);
		m_gridUserList.setAdapter(m_userAdapter);
		m_gridUserList.setSelector(new ColorDrawable(0));//去焦点框
		m_userAdapter.setOnGridViewItemClick(m_gridviewClick);
	}
	
	/**
	 * Reuses an existing adapter after clearing it. Setting the adapter to null and then back
	 * makes the list rebind. With no messages, a placeholder empty view is shown.
	 */
	private void setChatList() {
		ListView lv=m_listChat;
		if(lv.getAdapter()==null){
			m_chatlistAdapter=new ChatListAdapter(this);
		}else{
			m_chatlistAdapter=(ChatListAdapter)lv.getAdapter();
			m_chatlistAdapter.clearData();
		}
		lv.setAdapter(null);
		lv.setAdapter(m_chatlistAdapter);
		m_chatlistAdapter.notifyDataSetChanged();
		if(m_chatlistAdapter.getCount()==0){
			UIUtil.setEmptyView(this, lv, R.string.empty_chat_list);
		}
	}
	
	/**
	 * Fetches the owner's gallery on a worker thread. An empty response posts nothing, so the
	 * gallery stays blank.
	 */
	private void getUserGalleryData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String[] keys = new String[1];
				String[] vals = new String[1];
				keys[0] = "userid";
				vals[0] = String.valueOf(m_ownUserContext.userid);
				String jsonString = NetUtil.getJSONStringByParams("http://203.0.113.1/kcity/web/get_upload_gallery.php", keys, vals);
				if(!jsonString.equals("")){
					Message msg = m_Handler.obtainMessage();
					msg.what = WEB_GET_GALLERY_LIST_COMPLETE;
					msg.obj = jsonString;
					m_Handler.sendMessage(msg);
				}
			}
		}).start();
	}

	
	/**
	 * The request code is not checked, and the result carries "musiclist" and "count". A song
	 * starts only when the queue was empty before this add. For example, three paths into an empty
	 * queue start the first one and leave two queued, while adding to a non-empty queue only
	 * appends.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String[] musiclist=data.getStringArrayExtra("musiclist");
		int count=data.getIntExtra("count", 0);
		if(count==0)return;
		boolean bPlayNewMusic=false;
		if(this.m_musiclist.size()==0){
			bPlayNewMusic=true;
		}
		
		for(int i=0;i<count;i++){
			// Empty paths are skipped, so they never reach MusicContext.
			if(musiclist[i].equals("")||musiclist[i]==null)continue;
			m_musiclist.add(musiclist[i]);
		}
		if(bPlayNewMusic){
			if(m_musiclist.size()>0){
				String fp=m_musiclist.remove(0);
				// The same steps as onMusicNext: highlight state is cleared before the player is
				// reset and the new song is handed to it.
				reset();
				MusicContext mc=MusicContext.buildMusicContext(fp);
				setMusicInfo(mc);
				kMedia.reset();
				kMedia.play(mc,this,this.getLayoutInflater());
			}
			
		}
	}
	
	/**
	 * Sets the highlight back to zero on both lines and marks no sentence active. Clearing
	 * m_EffectPlaying ends the current tick thread; the next song's first sentence starts a new
	 * one.
	 */
	private void reset(){
		m_hightWidth=0;
		m_lyric1.updateHightWidth(0);
		m_lyric2.updateHightWidth(0);
		m_hightIndex=-1;
		m_EffectPlaying=false;
	}
	private void  setMusicInfo(MusicContext mc){
		m_titleView.setText(mc.title);
		m_authorView.setText(mc.author);
	}
	/**
	 * Gives both lyric views the full screen width in pixels. handleSentenceChange later reads
	 * their text widths from them.
	 */
	private void setLyricViewtWidth(){
		Display display=getWindowManager().getDefaultDisplay();

		DisplayMetrics dm=new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		display.getMetrics(dm);
		m_lyric1.setWidth(dm.widthPixels);
		m_lyric2.setWidth(dm.widthPixels);
	}
	private NativeMP3Decoder m_mp3Decoder;
	/**
	 * initAudioPlayer returning -1 marks the decoder unusable; any other value marks it usable.
	 */
	protected void initMp3Decoder(MusicContext musicContext) {
		m_mp3Decoder = new NativeMP3Decoder();
		int rt=this.m_mp3Decoder.initAudioPlayer(musicContext.getMusicPath(), 0);
		if(rt==-1){
			m_bDecoderValid=false;
		}else{
			m_bDecoderValid=true;
		}
	}
	
	/**
	 * Each tick adds m_step to the width. If no sentence is active the width is forced back to 0.
	 * The new width goes to whichever line holds the active sentence.
	 */
	private void handleLyricEffect(){
		m_hightWidth=m_hightWidth+m_step;
		if(m_hightIndex==-1){
			m_hightWidth=0;
		}
		if(m_isUpLine){
			m_lyric1.updateHightWidth(m_hightWidth);
		}else{
			m_lyric2.updateHightWidth(m_hightWidth);
		}
		
	}
	/**
	 * While m_EffectPlaying is true, this posts one MESSAGE_LYRIC_EFFECT and then sleeps m_timesec
	 * ms. When no sentence is active it skips posting and loops straight back.
	 */
	private void startLyricEffect(){
		m_EffectPlaying=true;
		Thread thread=new Thread(new Runnable(){
			@Override
			public void run() {
				while(m_EffectPlaying){
					if(m_hightIndex==-1){
						m_hightWidth=0;
						continue;
					}
					Message msg=new Message();
					msg.what=MESSAGE_LYRIC_EFFECT;
					m_Handler.sendMessage(msg);
					try {
						Thread.sleep(m_timesec);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
			}
			
		});
		thread.start();
	}
	
	/**
	 * Sends a one-byte NET_DETECT_SOCKET frame on the media socket every second until
	 * m_bDetectFlag is cleared in close().
	 */
	private void startDetectMediaSocketThread(){
		m_bDetectFlag=true;
		new Thread(new Runnable(){
			@Override
			public void run() {
				while(m_bDetectFlag){
					LEByteArrayOutput lebao = new LEByteArrayOutput();
					lebao.writeByte(0);
					byte[] buf = lebao.toByteArray();
					m_ClientMediaSocket.SendData(IGlobalDef.NET_DETECT_SOCKET, 0, buf, buf.length);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
			}
			
		}).start();
	}
	/**
	 * Identical to the media keep-alive but sends on the chat socket. It is started once the chat
	 * login succeeds.
	 */
	private void startDetectChatSocketThread(){
		m_bDetectFlag=true;
		new Thread(new Runnable(){
			@Override
			public void run() {
				while(m_bDetectFlag){
					LEByteArrayOutput lebao = new LEByteArrayOutput();
					lebao.writeByte(0);
					byte[] buf = lebao.toByteArray();
					m_ClientChatSocket.SendData(IGlobalDef.NET_DETECT_SOCKET, 0, buf, buf.length);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
			}
			
		}).start();
	}

	/**
	 * Id of the user who currently holds the mic. It starts as the owner at media login and is
	 * updated by the mic and leave events.
	 */
	private int m_currentGetMicUserID;
	@Override
	public void OnMediaServerUserLoginSuccess(byte[] pBuffer, int wDataSize) {
		LEByteArrayInput lebai = new LEByteArrayInput(pBuffer);
		int rtpport=lebai.readInt();
		System.out.println("login success, rtp port:"+rtpport);
		NetConfig.setServerPort(rtpport);
		
		if(audioWrapper!=null&&!m_destoryed){
			if(!this.isSelf()){
				//播放
		        audioWrapper.startListen();
		        audioWrapper.stopRecord();
			}else{
				if(audioWrapper!=null){
				//录音
				audioWrapper.startRecord(); 	
				audioWrapper.stopListen();
				}
			}
		}
		// The owner holds the mic from the moment of login, matching the grid marker set in
		// setUserList.
		m_currentGetMicUserID=m_ownUserContext.userid;
		Message msg=m_Handler.obtainMessage();
		msg.what=LOGIN_SUCCESS;
		m_Handler.sendMessage(msg);
		
		m_mediaServerValid=true;
		startDetectMediaSocketThread();
		m_ClientChatSocketSink.setUserID(m_usercontext.userid,m_ownUserContext.userid);
		try {
			m_ClientChatSocket.Connect(NetConfig.CHATSERVER_HOST,NetConfig.TCP_CHATSERVER_PORT);
		} catch (Exception e) {
			System.out.println("chat server connect error");
			e.printStackTrace();
		}
	}
	
	@Override
	public void OnMediaServerUserLoginError(byte[] pBuffer, int wDataSize) {
		// A null payload leaves errorID at 0, which onLoginMediaserverError maps to the generic
		// message.
		int errorID=0;
		if(pBuffer!=null){
		LEByteArrayInput lebai = new LEByteArrayInput(pBuffer);
		errorID=lebai.readInt();
		}
		Message msg=m_Handler.obtainMessage();
		msg.what=WEB_ERROR_LOGIN_MEDIA_DEFAULT;
		msg.arg1=errorID;
		m_Handler.sendMessage(msg);
	}


	/**
	 * Fetches details only for users other than the owner, and only while the grid holds at most
	 * four entries. With four, one more is fetched and added, making five; at five, new arrivals
	 * are ignored.
	 */
	@Override
	public void OnMediaServerUserComeIn(byte[] pBuffer, int wDataSize) {
		LEByteArrayInput lebai = new LEByteArrayInput(pBuffer);
		int dwUserID=lebai.readInt();
		System.out.println("UserID:"+dwUserID+"   come in.");
		if(dwUserID!=m_ownUserContext.userid&&m_userAdapter.getCount()<=4){
			getUserInfoData(dwUserID);
		}
	}

	/**
	 * When the owner leaves, the room is closed instead of just removing a grid entry.
	 */
	@Override
	public void OnMediaServerUserLeave(byte[] pBuffer, int wDataSize) {
		LEByteArrayInput lebai = new LEByteArrayInput(pBuffer);
		int dwUserID=lebai.readInt();
		System.out.println("UserID:"+dwUserID+"   level.");
		int what=ON_USER_LEAVE;
		if(dwUserID == m_ownUserContext.userid){
			what=ON_KTV_CLOSE;
		}
		Message msg=m_Handler.obtainMessage();
		msg.what=what;
		msg.obj=dwUserID;
		m_Handler.sendMessage(msg);
	}

	/**
	 * The payload is one little-endian int, the affected user id, and the grid update happens on
	 * the UI thread.
	 */
	@Override
	public void OnUserForbidTalk(byte[] pBuffer, int wDataSize) {
		LEByteArrayInput lebai = new LEByteArrayInput(pBuffer);
		int dwUserID=lebai.readInt();
		
		Message msg=m_Handler.obtainMessage();
		msg.what=ON_USER_FORBIDTALK;
		msg.obj=dwUserID;
		m_Handler.sendMessage(msg);
	}

	@Override
	public void OnUserCanTalk(byte[] pBuffer, int wDataSize) {
		LEByteArrayInput lebai = new LEByteArrayInput(pBuffer);
		int dwUserID=lebai.readInt();
		System.out.println("UserID:"+dwUserID+"   禁言解除.");
		Message msg=m_Handler.obtainMessage();
		msg.what=ON_USER_CANTALK;
		msg.obj=dwUserID;
		m_Handler.sendMessage(msg);
	}

	/**
	 * Switches audio here on the socket thread, then records the new holder and posts the UI
	 * update.
	 */
	@Override
	public void OnUserCanRtp(byte[] pBuffer, int wDataSize) {
		LEByteArrayInput lebai = new LEByteArrayInput(pBuffer);
		int dwUserID=lebai.readInt();
		System.out.println("UserID:"+dwUserID+"   取得麦克风.");
		//其它用户播放，本用户录音
		if(dwUserID == m_usercontext.userid){
			audioWrapper.stopListen();
			audioWrapper.startRecord();
		}
		
		//其它用户录音，本用户播放
		if(dwUserID != m_ownUserContext.userid&&this.isSelf()){
			audioWrapper.stopRecord();
			audioWrapper.startListen();
		}
		
		// The viewer is a guest who held the mic, and the mic now moves to someone else. For
		// example, with owner 7, guest 9 holding the mic and the mic granted to 12, guest 9 stops
		// recording and listens.
		if(m_currentGetMicUserID != dwUserID 
				&& m_currentGetMicUserID == m_usercontext.userid 
				&& !this.isSelf()){
			audioWrapper.stopRecord();
			audioWrapper.startListen();
		}
		
		// Set before posting, so onUserCanRtpComplete already sees the new holder.
		m_currentGetMicUserID=dwUserID;
		Message msg=m_Handler.obtainMessage();
		msg.what=ON_USER_CANRTP;
		msg.obj=dwUserID;
		m_Handler.sendMessage(msg);
	}

	@Override
	public void OnUserForbidRtp(byte[] pBuffer, int wDataSize) {
		LEByteArrayInput lebai = new LEByteArrayInput(pBuffer);
		int dwUserID=lebai.readInt();
		System.out.println("UserID:"+dwUserID+"   失去麦克风.");
		//如果是本用户被收到麦克风，则本用户从录音转为播放
		if(dwUserID == m_usercontext.userid && !this.isSelf()){
			audioWrapper.stopRecord();
			audioWrapper.startListen();
		}
		
		//其它用户失去麦克风，本用户从播放转为录音
		if(dwUserID != m_ownUserContext.userid&&this.isSelf()){
			audioWrapper.stopListen();
			audioWrapper.startRecord();
		}
		
		// When a guest loses the mic, it returns to the owner. If the owner itself was named, the
		// holder stays as it was.
		if(dwUserID != m_ownUserContext.userid){
			m_currentGetMicUserID=m_ownUserContext.userid;
		}
		Message msg=m_Handler.obtainMessage();
		msg.what=ON_USER_FORBIDRTP;
		msg.obj=dwUserID;
		m_Handler.sendMessage(msg);
	}

	

	/**
	 * Copies the player's arguments into one object, because a Message carries only a single obj,
	 * and posts it to the UI thread.
	 */
	@Override
	public void OnSentenceChange(int currentSentence_index,String sentence, String nextSentence,int duration) {
		
		KMusicSentenceChange ksc=new KMusicSentenceChange();
		ksc.currentSentence_index=currentSentence_index;
		ksc.sentence=sentence;
		ksc.nextSentence=nextSentence;
		ksc.duration=duration;
		
		Message msg=new Message();
		msg.what=ON_SENTENCE_CHANGE;
		msg.obj=ksc;
		m_Handler.sendMessage(msg);
	}

	@Override
	public void OnWordChange(int currentSentence_index,int showWord_index,int duration) {
		KMusicWordChange kwc=new KMusicWordChange();
		kwc.currentSentence_index=currentSentence_index;
		kwc.showWord_index=showWord_index;
		kwc.duration=duration;
		
		Message msg=new Message();
		msg.what=ON_WORD_CHANGE;
		msg.obj=kwc;
		m_Handler.sendMessage(msg);
	}

	/**
	 * remain is the countdown value passed to handleReady, which hides the ready text when it
	 * reaches 0.
	 */
	@Override
	public void OnWillStart(int remain) {
		Message msg=new Message();
		msg.what=ON_READY;
		msg.arg1=remain;
		m_Handler.sendMessage(msg);
		
	}
	@Override
	public void OnStart(int duration,String firstSentence,String secondSentence) {
		KMusicStartContext ksc=new KMusicStartContext();
		ksc.duration=duration;
		ksc.firstSentence=firstSentence;
		ksc.secondSentence=secondSentence;
		
		Message msg=new Message();
		msg.what=ON_START;
		msg.obj=ksc;
		m_Handler.sendMessage(msg);
	}
	
	/**
	 * progress is in milliseconds, the same unit handleOnProgress splits into minutes and seconds.
	 */
	@Override
	public void OnPlayProgress(int progress) {
		Message msg=new Message();
		msg.what=ON_PLAY_PROGRESS;
		msg.arg1=progress;
		m_Handler.sendMessage(msg);
	}

	@Override
	public void OnPlayComplete() {
		Message msg=new Message();
		msg.what=ON_PLAY_COMPLETE;
		m_Handler.sendMessage(msg);
	}

	/**
	 * Back goes through exitKTV. Volume keys change the music stream by one step and show the
	 * system volume UI. Back and the volume keys return true; all other keys go to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int currentVolume;
		boolean bRet=true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitKTV();
		} else {
			currentVolume= m_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				m_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						currentVolume + 1, AudioManager.FLAG_SHOW_UI);
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				m_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						currentVolume - 1, AudioManager.FLAG_SHOW_UI);
				break;
			default:
				bRet=super.onKeyDown(keyCode, event);
				break;
			}
		}
		return bRet;
	}
	
	/**
	 * Sends the viewer's stored username and password along with the queried id. A non-empty
	 * response is posted to onWebGetUserInfo on the UI thread.
	 */
	private void getUserInfoData(final int userid) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String[] keys = new String[3];
				String[] vals = new String[3];
				keys[0] = "username";
				keys[1] = "password";
				keys[2] = "queryuserid";
				vals[0] = m_usercontext.username;
				vals[1] = m_usercontext.password;
				vals[2] = String.valueOf(userid);
				String jsonString = NetUtil.getJSONStringByParams("http://203.0.113.1/kcity/web/get_user_info.php", keys, vals);
				if(!jsonString.equals("")){
					Message msg = m_Handler.obtainMessage();
					msg.what = WEB_GET_USERINFO;
					msg.obj = jsonString;
					m_Handler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	
	/**
	 * close() runs before the receiver is unregistered. The receiver is always registered in
	 * onCreate, so unregistering it here does not fail.
	 */
	@Override
	protected void onDestroy() {
		close();
		unregisterReceiver(headsetPlugReceiver);
		super.onDestroy();
	}
	
	
	private ChatListAdapter m_chatlistAdapter=null;
	
	/**
	 * The adapter reports which item was clicked and a type, where 0 opens the map; both go
	 * straight to OnAvatarClick.
	 */
	private  OnGridViewItemClick  m_gridviewClick = new  OnGridViewItemClick () {
		
		@Override
		public void OnGridItemClick(Object object, int type) {
			
			OnAvatarClick(object,type);
		}
	};
	
	/**
	 * Frame layout: a 4-byte little-endian recipient id, then the message bytes, zero-padded up to
	 * CHAT_MESSAGE_MAX_LEN. For example "hi" is 2 bytes plus 278 zero bytes, for 4 + 280 = 284
	 * bytes in all, the fixed size passed to SendData.
	 */
	private void sendChatData(int dwUserID,String message){
		LEByteArrayOutput lebao = new LEByteArrayOutput();
		lebao.writeInt(dwUserID);
		int pre=lebao.size();
		lebao.write(message.getBytes());
		
		ByteArraysUtil.writeZero(lebao, IGlobalDef.CHAT_MESSAGE_MAX_LEN-(lebao.size()-pre));//不足280补零
		int dwDataSize=284;
		byte[] buf = lebao.toByteArray();
		m_ClientChatSocket.SendData(IGlobalDef.CMD_C_CHATMESSAGE, 0, buf, dwDataSize);
	}
	

	/**
	 * Uses the same layout as sendChatData: a 4-byte sender id, then CHAT_MESSAGE_MAX_LEN bytes
	 * copied from offset 4. The sender's display name is looked up in the grid adapter before the
	 * message is posted.
	 */
	@Override
	public void OnChatMessage(byte[] pBuffer, int wDataSize) {
		LEByteArrayInput lebai = new LEByteArrayInput(pBuffer);
		byte[] byteMessage=new byte[IGlobalDef.CHAT_MESSAGE_MAX_LEN];
		int dwUserID=lebai.readInt();
		ByteArraysUtil.memcpy(pBuffer, byteMessage, byteMessage.length, 4, 0);
		String message=ByteArraysUtil.Byte2Str(byteMessage,byteMessage.length);
		System.out.println(message);
		ChatContext cc=new ChatContext();
		cc.message=message;
		
		cc.userName=m_userAdapter.GetUserName(dwUserID);
		
		Message msg=m_Handler.obtainMessage();
		msg.what=ON_CHAT_MESSAGE;
		msg.obj=cc;
		m_Handler.sendMessage(msg);

	}

	/**
	 * Runs on the socket thread, sets the chat flag directly and starts the chat keep-alive.
	 */
	@Override
	public void OnChatServerUserLoginSuccess(byte[] pBuffer, int wDataSize) {
		this.m_chatServerValid=true;
		LEByteArrayInput lebai = new LEByteArrayInput(pBuffer);
		System.out.println("chat server login success");
		startDetectChatSocketThread();
	}

	/**
	 * Reported on the UI thread through onLoginDefault with server type 1.
	 */
	@Override
	public void OnChatServerUserLoginError(byte[] pBuffer, int wDataSize) {
		Message msg=m_Handler.obtainMessage();
		msg.what=WEB_ERROR_LOGIN_CHAT_DEFAULT;
		m_Handler.sendMessage(msg);
	}

	@Override
	public void OnChatServerUserComeIn(byte[] pBuffer, int wDataSize) {
	}

	@Override
	public void OnChatServerUserLeave(byte[] pBuffer, int wDataSize) {
	}
	
	
	/**
	 * Opens the city map by intent action in mode 1, but only when the network is reachable.
	 */
	private void onWalk(){
		if(!NetUtil.IsNetAvailabe(this)){
			UIUtil.showMessageDialog(this, getLayoutInflater(), R.string.networkinvalid, Toast.LENGTH_LONG);
		}else{
		Intent intent=new Intent("com.dalrotro.activities.CityMap");
		intent.putExtra("mode", 1);
		startActivity(intent);
		}
	}
	
	/**
	 * Only the room owner gets moderation. Type 0 opens the map. Any other type treats the object
	 * as a UserContext, and the button labels switch to "lift mute" or "take mic" when those flags
	 * are already set. The owner clicking themselves gets a two-button dialog without kick; other
	 * users get three buttons.
	 */
	protected void OnAvatarClick(Object object, int type) {
		if(m_usercontext.userid==m_ownUserContext.userid){
			if(type==0){
				onWalk();
				m_currentActionUserContext=null;
			}else{
				UserContext uc=(UserContext)object;
				m_currentActionUserContext=uc;
				String message="您要对"+uc.nickname+"进行什么操作？";
				String op1="禁言";
				String op2="踢出KTV";
				String op3="控麦";
				
				
				//是否显示禁言按钮
				if(m_currentActionUserContext.showforbid){
					op1="解除禁言";
				}
				
				//是否显示收麦按钮
				if(m_currentActionUserContext.showmic){
					op3="收麦";
				}
				
				if(uc.userid==m_usercontext.userid){
					showSelftActionDialog(message,op1,op3);
				}else{
					showOtherUserActionDialog(message,op1,op2,op3);
				}
			}
		}
	}
	
	/**
	 * The dialog is created once and reused. With this activity as the listener, the three buttons
	 * map to OpTalk, OpRtp and OpKick.
	 */
	private void showOtherUserActionDialog(String message,String txtButton1,String txtButton2,String txtButton3){
		if(m_fdvOtherUserAction==null){
			m_fdvOtherUserAction=new FlatDialogView(this, R.style.notitledialog, R.layout.dialog_flatview);
		}
		m_fdvOtherUserAction.setContentText(message);
		m_fdvOtherUserAction.show();
		m_fdvOtherUserAction.setButtonsType(FlatDialogView.BUTTON_TYPE_3);
		m_fdvOtherUserAction.SetButtonsText(txtButton1, txtButton2, txtButton3);
		m_fdvOtherUserAction.setButtonsListener(this);
	}
	

	/**
	 * With this activity as the listener, OK runs OpTalk and CANCEL runs OpRtp. The exit dialog
	 * uses its own listener, so those two-button callbacks never collide with it.
	 */
	private void showSelftActionDialog(String message,String txtButton1,String txtButton2) {
		if(m_fdvSelfAction==null){
			m_fdvSelfAction=new FlatDialogView(this, R.style.notitledialog, R.layout.dialog_flatview);
		}
		m_fdvSelfAction.setContentText(message);
		m_fdvSelfAction.show();
		m_fdvSelfAction.setButtonsType(FlatDialogView.BUTTON_TYPE_2);
		m_fdvSelfAction.SetButtonsText(txtButton1, txtButton2, null);
		m_fdvSelfAction.setButtonsListener(this);
	}
	
	private UserContext m_currentActionUserContext=null;
	
	/**
	 * The content is cleared on every open, and sending goes through OnButtons1_OK_Click.
	 */
	private void showChatDialog(){
		if(m_fdvChat==null){
			m_fdvChat=new ChatDialogView(this, R.style.notitledialog, R.layout.dialog_messagechat_view);
		}
		m_fdvChat.show();
		m_fdvChat.setContentText("");
		m_fdvChat.setButtonsType(ChatDialogView.BUTTON_TYPE_1);
		m_fdvChat.setButtonsListener(this);
	}
	
	
	@Override
	public void OnButtons1_OK_Click(String message) {
		// The recipient id is always 0.
		sendChatData(0, message);
	}

	@Override
	public void OnButtons2_OK_Click() {
		//禁言操作
		OpTalk();
	}

	@Override
	public void OnButtons2_CANCEL_Click() {
		//控麦
		OpRtp();
	}
	
	/**
	 * Updates the grid right away and then sends a 4-byte user-id frame on the chat socket.
	 * showforbid chooses between lifting and imposing the mute. A missing target or id -1 does
	 * nothing.
	 */
	private void OpTalk() {
		if(m_currentActionUserContext==null||m_currentActionUserContext.userid==-1){
			return;
		}
		
		if(m_currentActionUserContext.showforbid){//已经被禁言
			m_userAdapter.setForbid(m_currentActionUserContext.userid, false);
			
			LEByteArrayOutput lebao = new LEByteArrayOutput();
			lebao.writeInt(m_currentActionUserContext.userid);
			byte[] buf = lebao.toByteArray();
			m_ClientChatSocket.SendData(IGlobalDef.CMD_C_USER_CANTALK, 0, buf, buf.length);
		}else{	
			m_userAdapter.setForbid(m_currentActionUserContext.userid, true);
			
			LEByteArrayOutput lebao = new LEByteArrayOutput();
			lebao.writeInt(m_currentActionUserContext.userid);
			byte[] buf = lebao.toByteArray();
			m_ClientChatSocket.SendData(IGlobalDef.CMD_C_USER_FORBIDTALK, 0, buf, buf.length);
		}
		
		
	}

	/**
	 * Mic commands go over the media socket. Taking the mic clears the marker with id 0 until the
	 * server's ON_USER_FORBIDRTP moves it back to the owner. Granting the mic moves the marker to
	 * the target at once.
	 */
	private void OpRtp() {
		if(m_currentActionUserContext==null||m_currentActionUserContext.userid==-1){
			return;
		}
		
		if(m_currentActionUserContext.showmic){//收麦
			m_userAdapter.setMicPosition(0);
			
			LEByteArrayOutput lebao = new LEByteArrayOutput();
			lebao.writeInt(m_currentActionUserContext.userid);
			byte[] buf = lebao.toByteArray();
			m_ClientMediaSocket.SendData(IGlobalDef.CMD_C_USER_FORBIDRTP, 0, buf, buf.length);
		}else{//控麦
			m_userAdapter.setMicPosition(m_currentActionUserContext.userid);
			
			LEByteArrayOutput lebao = new LEByteArrayOutput();
			lebao.writeInt(m_currentActionUserContext.userid);
			byte[] buf = lebao.toByteArray();
			m_ClientMediaSocket.SendData(IGlobalDef.CMD_C_USER_CANRTP, 0, buf, buf.length);
		}
	}
	
	/**
	 * The viewer cannot kick themselves. Any other target leaves the grid at once, and the kick
	 * command is sent on the media socket.
	 */
	private void OpKick() {//踢
		if(m_currentActionUserContext==null){
			return;
		}
		if(m_currentActionUserContext.userid==m_usercontext.userid){
			UIUtil.showMessageDialog(this, getLayoutInflater(), R.string.error_ktv_cannotkick, Toast.LENGTH_LONG);
		}else{
			m_userAdapter.removeData(m_currentActionUserContext.userid);
			
			LEByteArrayOutput lebao = new LEByteArrayOutput();
			lebao.writeInt(m_currentActionUserContext.userid);
			byte[] buf = lebao.toByteArray();
			m_ClientMediaSocket.SendData(IGlobalDef.CMD_C_USER_KICK, 0, buf, buf.length);
		}
		
	}
	
	@Override
	public void OnButtons3_OK_Click() {//禁言
		OpTalk();
	}

	@Override
	public void OnButtons3_NEUTRAL_Click() {//控麦
		OpRtp();
	}

	@Override
	public void OnButtons3_CANCEL_Click() {//踢
		OpKick();
	}
	
	/**
	 * onKTVClose ignores obj; it shows the room-closed message and finishes.
	 */
	@Override
	public void OnRoomStop() {
		
		Message msg = m_Handler.obtainMessage();
		msg.what = ON_KTV_CLOSE;
		msg.obj = 0;
		m_Handler.sendMessage(msg);
	}

	@Override
	public void OnServerOffline() {
		Message msg = m_Handler.obtainMessage();
		msg.what = ON_SERVER_OFFLINE;
		msg.obj = 0;
		m_Handler.sendMessage(msg);
	}

	/**
	 * Kick notices for other users are ignored. Only a kick of the viewer ends the screen.
	 */
	@Override
	public void OnUserBeKick(byte[] pBuffer, int wDataSize) {
		LEByteArrayInput lebai = new LEByteArrayInput(pBuffer);
		int dwUserID=lebai.readInt();
		if(dwUserID!=m_usercontext.userid){
			return;
		}
		Message msg = m_Handler.obtainMessage();
		msg.what = ON_USER_BEKICK;
		msg.obj = 0;
		m_Handler.sendMessage(msg);
	}
	
	/**
	 * Asks the web service about the viewer/owner pair. A non-empty response is passed on raw to
	 * onCheckUserMaskComplete.
	 */
	protected void startCheckMask(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				String[] keys = new String[2];
				String[] vals = new String[2];
				keys[0] = "userid";
				keys[1] = "checkuserid";
				vals[0] = String.valueOf(m_usercontext.userid);
				vals[1] = String.valueOf(m_ownUserContext.userid);
				String jsonString = NetUtil.getJSONStringByParams("http://203.0.113.1/kcity/web/check_user_mask.php", keys, vals);
				 System.out.println("checkmask:"+jsonString);
				if(!jsonString.equals("")){
					Message msg = m_Handler.obtainMessage();
					msg.what = CHECK_USER_MASK_COMPLETE;
					msg.obj = jsonString;
					m_Handler.sendMessage(msg);
				}
			}
		}).start();;
	}
	
	/**
	 * "-1" is ignored. Anything else is split on ':' and the screen closes when the second field
	 * is "0", so "a:0" leaves and "a:1" stays.
	 */
	protected void onCheckUserMaskComplete(Object obj){
		String strResult=(String)obj;
		if(!strResult.equals("-1")){
			String[] fields=strResult.split(":");
			if(fields[1].equals("0")){
				UIUtil.showMessageDialog(this, getLayoutInflater(), R.string.message_ktv_mask, Toast.LENGTH_LONG);
				finish();
			}
		}
	}
	
	/**
	 * Adds the message and scrolls the list to its first row.
	 */
	protected void onMessageComplete(Object obj) {
		ChatContext cc=(ChatContext)obj;
		m_chatlistAdapter.addData(cc);
		m_listChat.setSelection(0);
	}
	
	/**
	 * Shows the song info and saves the total time as mm:ss: 245000 ms is 245 s, which gives
	 * "04:05". If either opening line is empty, the ready text is hidden and the lyric setup is
	 * skipped.
	 */
	protected void handleOnStart(KMusicStartContext startContext) {
		if(startContext!=null){
		m_titleView.setVisibility(TextView.VISIBLE);
		m_authorView.setVisibility(TextView.VISIBLE);
		m_RecordIcon.setVisibility(View.VISIBLE);
		m_musicRecodingtimeView.setVisibility(TextView.VISIBLE);
		m_kmusic_rectext.setVisibility(TextView.VISIBLE);
		
		m_musicDuration=startContext.duration;
		String min=m_DF.format(startContext.duration/1000/60);
		String sec=m_DF.format(startContext.duration/1000%60);
		m_strMusicDurationString=min+":"+sec;
		
		if(startContext.firstSentence.equals("")||startContext.secondSentence.equals("")){
			m_readyTextView.setVisibility(TextView.INVISIBLE);
			return;
		}
		
		m_readyTextView.setText("Ready");
		m_readyTextView.setTextColor(Color.WHITE);
		
		Animation animReady = new AlphaAnimation(1.0f,0.0f);
		animReady.setRepeatMode(Animation.REVERSE);
		animReady.setRepeatCount(Animation.INFINITE);
		animReady.setDuration(900);
		m_readyTextView.startAnimation(animReady);
		
		
		Animation animation=new AlphaAnimation(1.0f,0.0f);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setDuration(1000);
		m_RecordIcon.startAnimation(animation);
		
		
		// The first line is left-aligned and the second right-aligned, so the two lines are
		// staggered across the screen.
		m_lyric1.setTextAlign(Paint.Align.LEFT);
		m_lyric2.setTextAlign(Paint.Align.RIGHT);
		m_lyric1.setLyric(startContext.firstSentence);
		m_lyric2.setLyric(startContext.secondSentence);
		
		}
	}
	
	/**
	 * Shows the countdown number in red. At 0 the text is hidden and its blinking animation
	 * stopped.
	 */
	protected void handleReady(int remain) {
		if(remain==0){
			m_readyTextView.setVisibility(TextView.INVISIBLE);
			m_readyTextView.clearAnimation();
		}
		m_readyTextView.setTextColor(Color.RED);
		m_readyTextView.setText(String.valueOf(remain));
	}
	
	/**
	 * Formats as elapsed/total, so 65000 ms into a 245-second song shows "01:05/04:05".
	 */
	protected void handleOnProgress(int progress) {
		String min=m_DF.format(progress/1000/60);
		String sec=m_DF.format(progress/1000%60);
		m_musicRecodingtimeView.setText(min+":"+sec+"/"+m_strMusicDurationString);
	}
	
	/**
	 * Starts the next queued song the same way onMusicNext does. With an empty queue, clearing
	 * m_EffectPlaying ends the tick thread.
	 */
	protected void handlePlayComplete() {
		System.out.println("play complete...");
		if(m_musiclist.size()>0){
			String fp=m_musiclist.remove(0);
			reset();
			MusicContext mc=MusicContext.buildMusicContext(fp);
			setMusicInfo(mc);
			kMedia.reset();
			kMedia.play(mc,this,this.getLayoutInflater());
		}else{
			m_EffectPlaying=false;
		}
	}
	
	/**
	 * The first sentence (index 0) starts the tick thread. Even indexes go to the top line with
	 * the next sentence preloaded below, odd ones the reverse. The step per tick is m_timesec ×
	 * line width ÷ duration × 1.5: with 10 ms ticks, a 600-pixel line and a duration of 4000 gives
	 * 2.25 pixels per tick, filling the line in about 267 ticks, around two thirds of the
	 * duration.
	 */
	protected void handleSentenceChange(KMusicSentenceChange sentenceChange) {
		m_hightWidth=0;
		if(sentenceChange.currentSentence_index==0){
			startLyricEffect();
		}
		m_hightIndex=0;
		
		float width;
		if(sentenceChange.currentSentence_index%2==0){
			m_isUpLine=true;
			m_lyric2.setLyric(sentenceChange.nextSentence);
			m_lyric1.setLyric(sentenceChange.sentence);
			// The other line's highlight is cleared, so only the active sentence shows progress.
			m_lyric2.updateHightWidth(0);
			width=m_lyric1.getFullWidth();
			m_step=m_timesec*width/sentenceChange.duration*1.5f;
		}else{
			m_isUpLine=false;
			m_lyric1.setLyric(sentenceChange.nextSentence);
			m_lyric2.setLyric(sentenceChange.sentence);
			m_lyric1.updateHightWidth(0);
			width=m_lyric2.getFullWidth();
			m_step=m_timesec*width/sentenceChange.duration*1.5f;
		}
		System.out.println("m_timesec="+m_timesec+", width="+width+", duration="+sentenceChange.duration);
		System.out.println("m_step="+"........"+m_step);
	}
	
	protected void handleWordChange(KMusicWordChange wordChange) {

	}
	
	/**
	 * Only plugging a headset in shows the warning; unplugging just updates the flag.
	 */
	@Override
	public void onHeadsetOnOff(boolean on) {
		this.m_isWiredHeadsetOn=on;
		if(m_isWiredHeadsetOn){
			Toast.makeText(this,"亲,KTV暂不支持耳机模式，请拔出耳机。" , Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The owner must confirm, because leaving closes the room for everyone. A guest just finishes.
	 */
	private void exitKTV() {
		if(isSelf()){
			showExitDialog("亲，您是否真的要关闭KTV ?");
		}else{
			finish();
		}
	}
	
	private FlatDialogView m_fdvExit=null;
	/**
	 * Created once and reused, with m_fdblExit as its listener, so its buttons do not reach the
	 * moderation actions.
	 */
	private void showExitDialog(String message) {
		if(m_fdvExit==null){
			m_fdvExit=new FlatDialogView(this, R.style.notitledialog, R.layout.dialog_flatview);
		}
		m_fdvExit.setContentText(message);
		m_fdvExit.show();
		m_fdvExit.SetButtonsText("关闭KTV", "取消", null);
		m_fdvExit.setButtonsType(FlatDialogView.BUTTON_TYPE_2);
		m_fdvExit.setButtonsListener(m_fdblExit);
	}
	
	/**
	 * Only OK closes the screen. Every other callback does nothing.
	 */
	public FlatDialogButtonListener m_fdblExit = new FlatDialogButtonListener() {
		@Override
		public void OnButtons2_OK_Click() {
			finish();
		}

		@Override
		public void OnButtons2_CANCEL_Click() {
		}

		@Override
		public void OnButtons1_OK_Click(String message) {

		}

		@Override
		public void OnButtons3_OK_Click() {}

		@Override
		public void OnButtons3_NEUTRAL_Click() {}

		@Override
		public void OnButtons3_CANCEL_Click() {}
	};
}
