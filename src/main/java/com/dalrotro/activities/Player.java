/*
 * Runs the music player screen: it plays one song or an album's songs through OnlineMedia and
 * shows the page user's gallery, avatar, counts and social buttons. onCreate reads the song, user
 * id and album from the Intent and builds the views. A short-lived thread then posts
 * ON_INIT_COMPLETE, so onInit fetches data, creates the media object, wires the buttons and starts
 * playback on the handler's thread. Each network request runs on its own thread and hands its text
 * reply to m_Handler, which dispatches on msg.what to the matching completion method; an empty
 * reply sends no message. Media callbacks are relayed through the same handler, and when a song
 * ends the next entry of m_musicList plays.
 */
package com.dalrotro.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.dalrotro.config.Preferences;
import com.dalrotro.contexts.KMusicStartContext;
import com.dalrotro.contexts.MusicContext;
import com.dalrotro.contexts.UserContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.KMediaListener;
import com.dalrotro.listeners.SentenceChangeListener;
import com.dalrotro.media.OnlineMedia;
import com.dalrotro.util.IGlobalDef;
import com.dalrotro.util.ImageLoader;
import com.dalrotro.util.NetUtil;
import com.dalrotro.util.UIUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements both listener interfaces, but the will-start, sentence and word callbacks are empty,
 * so only start, progress and completion drive the screen.
 */
public class Player extends Activity implements KMediaListener,SentenceChangeListener {
    	
		/**
		 * Song now playing, read from the Intent's Parcelable extra; it is replaced by album
		 * entries as playback advances and may stay null until the album list arrives.
		 */
		MusicContext m_currentMusicContext = null;
		private	TextView m_titleView = null;
		private	TextView m_authorView = null;
		private TextView m_musicRecodingtimeView = null;
		private TextView m_statu = null;
		private ProgressBar m_progressBar = null;
		private ImageView m_btnPlay = null;
		private ImageView m_btnClose = null;
		private LinearLayout m_btnQuerycomment = null;
		private LinearLayout m_btnAddcomment = null;
		private LinearLayout m_btnFollow = null;
		private LinearLayout m_btnUp = null;
		private LinearLayout m_btnFlower = null;
		private LinearLayout m_btnHello = null;
		private TextView m_txtFollow = null;
		private TextView m_txtFlowerCount = null;
		private TextView m_txtFollowCount = null;
		private TextView m_txtUpCount = null;
		
		/**
		 * Pads minutes and seconds to at least two digits, so 5 becomes "05" while 100 stays
		 * "100".
		 */
		DecimalFormat m_DF = new DecimalFormat("00");
		private ImageView m_myavatar = null;
		
		private ViewFlipper m_viewFlipper;
		private RelativeLayout m_galleryView;


		private ProgressDialog m_pdDialog = null;
		
		/**
		 * Message codes for m_Handler; all thirteen values are distinct, so the switch routes each
		 * reply to exactly one method.
		 */
		private static final int GET_GALLERY_LIST_COMPLETE = 1;
		
		private OnlineMedia kMedia;
		
		private static final int ON_INIT_COMPLETE = 100;
		private static final int ON_START = 1001;
		private static final int ON_PLAY_COMPLETE = 1004;
		private static final int ON_PLAY_PROGRESS = 1005;
		private static final int SET_USER_HELLO_COMPLETE = 5;
		private static final int SET_USER_FOLLOW_COMPLETE = 6;
		private static final int GET_USER_MYFRIENDS = 7;
		private static final int SET_USER_FOLLOW_CANCEL_COMPLETE = 8;
		private static final int SET_USER_UP_COMPLETE = 9;
		private static final int SET_USER_FLOWER_COMPLETE = 10;
		private static final int GET_USER_VALCOUNT_COMPLETE = 11;
		private static final int GET_ABLUM_MUSICLIST_COMPLETE = 12;
		
		private AudioManager m_audioManager;
	
		private UserContext m_usercontext = null;
		
		KMusicStartContext m_startContext;
	
		/**
		 * Built while the activity is constructed, so it binds to that thread's Looper and every
		 * case below runs there; worker threads only send it messages. Returning false passes the
		 * message on to the Handler's own handleMessage, which is not overridden here.
		 */
		Handler m_Handler =new Handler(new Handler.Callback() {
		    
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case ON_PLAY_COMPLETE:
					handlePlayComplete();
					break;
				case ON_PLAY_PROGRESS:
					handleOnProgress(msg.arg1);
					break;
				case ON_START:
					handleOnStart((KMusicStartContext)msg.obj);
					break;		
				case ON_INIT_COMPLETE:
					onInit();
					break;
				case GET_GALLERY_LIST_COMPLETE:
					onGetListComplete(msg.obj);
					break;
				case SET_USER_HELLO_COMPLETE:
					onHelloComplete(msg.obj);
					break;
				case SET_USER_FOLLOW_COMPLETE:
					onFollowComplete(msg.obj);
					break;
				case GET_USER_MYFRIENDS:
					onGetMyFriends(msg.obj);
					break;
				case SET_USER_FOLLOW_CANCEL_COMPLETE:
					onSetFollowCancelComplete();
					break;
				case SET_USER_UP_COMPLETE:
					onSetUpComplete(msg.obj);
					break;
				case SET_USER_FLOWER_COMPLETE:
					onFlowerComplete(msg.obj);
					break;
				case GET_USER_VALCOUNT_COMPLETE:
					onGetUserValCountComplete(msg.obj);
					break;
				case GET_ABLUM_MUSICLIST_COMPLETE:
					onGetAblumMusicListComplete(msg.obj);
					break;
				default:
					break;
				}
				return false;
		    }
		});
		private String m_strMusicDurationString;
		/**
		 * User whose song and page are shown; falls back to the logged-in user when the Intent
		 * omits it or gives 0.
		 */
		private int m_userid;
		/**
		 * Album to load; 0 means none, and then startGetAblumMusicList sends no request.
		 */
		private long m_lAblumID;
		private String m_AblumName;
    	/**
    	 * Ids the logged-in user follows; onGetMyFriends fills it and onFollow edits it before the
    	 * server answers, and it decides which follow request a tap sends.
    	 */
    	private List<Integer> m_myfriendsList = new ArrayList<Integer>();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Flash.openActivities.add(this);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			  setContentView(R.layout.playmusicactivity);
			  m_audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			  m_usercontext = UserContext.buildContextByPreferences(this);  
			  // The extra is keyed by this class's full name; a missing extra leaves the song
			  // null.
			  m_currentMusicContext = getIntent().getParcelableExtra("com.dalrotro.activities.Player");
			  m_userid = getIntent().getIntExtra("userid", 0);
			  m_lAblumID = getIntent().getLongExtra("ablumid", 0);
			  m_AblumName = getIntent().getStringExtra("ablumname");
			  if(m_AblumName==null)
				  m_AblumName = "";
			  if(m_userid == 0)
			  {
				  m_userid = m_usercontext.userid;
			  }
			  // initView must come first because onInit, posted by startPlayer, uses the views it
			  // finds.
			  initView();
			  startPlayer();
			  showWaitDialog();
		}
		/**
		 * Runs when the media reports the end of a song. If the album list has a later entry, that
		 * entry becomes current, is flagged online, then played, shown and its counts fetched;
		 * otherwise the play icon returns. With no album loaded the list is empty, so playback
		 * just stops.
		 */
		protected void handlePlayComplete() {
			m_statu.setText("已结束");
			
			// Move on to the next song of the album, if any
			if(m_currentIndex+1<m_musicList.size())
			{
				m_currentIndex++;
				m_currentMusicContext = m_musicList.get(m_currentIndex);

				m_currentMusicContext.online = 1;
				startPlay();
				setMusicInfo();
				startGetValCount();
			}
			else
			    m_btnPlay.setImageResource(R.drawable.icon_music_play);			
		}
		/**
		 * progress is in milliseconds: 125000 gives 125 seconds, so minutes 125/60 = 2 shown "02"
		 * and seconds 125%60 = 5 shown "05", giving "02:05/" plus the duration text from
		 * handleOnStart.
		 */
		protected void handleOnProgress(int progress) {
			String  min  = m_DF.format(progress/1000/60);
		    String  sec  = m_DF.format(progress/1000%60);
			m_musicRecodingtimeView.setText(min+":"+sec+"/"+m_strMusicDurationString);
	
		}
		/**
		 * setData starts requests before kMedia exists; their replies arrive as later messages,
		 * handled only after this method returns, by which time initMedia has set kMedia.
		 * Listeners are set after initMedia, so no tap can reach a null kMedia.
		 */
		private void onInit() {
			setData();
			initMedia();	
			setListeners();
			startPlay();
		}
		private void startPlayer() {
			// Posts ON_INIT_COMPLETE to the handler after a short delay
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				    // Sending from this thread means onInit runs later on the handler's thread,
				    // after onCreate has returned.
				    Message msg = new Message();
			        msg.what = ON_INIT_COMPLETE;
			        m_Handler.sendMessage(msg);
				}
			}).start();
		}
		   /**
		    * Plays the current song for m_userid. When no song is set yet nothing plays; playback
		    * then starts from onGetAblumMusicListComplete once the album list arrives.
		    */
		   private void startPlay(){
			   if(m_currentMusicContext!=null)
			   {
			     kMedia.play(m_currentMusicContext,this,String.valueOf(m_userid));
			   }
			   else
			   {
			       System.out.println("m_currentMusicContext != null");
			   }
		}
	    private void initMedia() {
		    // Must run before startPlay, onPlay or OnClosePlayer, which all use kMedia; onDestroy
		    // checks it for null.
		    kMedia = new OnlineMedia(this,this);
		}
		private void initView() {
			m_titleView = (TextView) findViewById(R.id.kmusic_title);
			m_authorView = (TextView) findViewById(R.id.kmusic_author);
			m_musicRecodingtimeView = (TextView) findViewById(R.id.kmusic_recodingtime);
			m_statu = (TextView) findViewById(R.id.kmusic_rectext);
			m_progressBar = (ProgressBar) findViewById(R.id.dialog_buffer);
			m_btnPlay = (ImageView) findViewById(R.id.player_btn_play);
			m_btnClose = (ImageView) findViewById(R.id.player_btn_close);
			m_btnFlower = (LinearLayout) findViewById(R.id.player_btn_flower);
			m_btnFollow = (LinearLayout) findViewById(R.id.player_btn_follow);
			m_btnHello = (LinearLayout) findViewById(R.id.player_btn_hello);
			m_btnUp = (LinearLayout) findViewById(R.id.player_btn_up);
			m_txtFollow = (TextView) findViewById(R.id.player_txt_follow);
			m_txtFlowerCount = (TextView) findViewById(R.id.player_txt_flowercount);
			m_txtUpCount = (TextView) findViewById(R.id.player_txt_upcount);
			m_txtFollowCount = (TextView) findViewById(R.id.player_txt_followcount);
			m_btnAddcomment = (LinearLayout) findViewById(R.id.player_btn_addcomment);
			m_btnQuerycomment= (LinearLayout) findViewById(R.id.player_btn_querycomment);
			m_myavatar = (ImageView) findViewById(R.id.player_user_avatar);
			m_viewFlipper = (ViewFlipper) findViewById(R.id.player_gallery);
			m_ImageLoader = new ImageLoader();
			m_ImageLoader.setDefaultImage(R.drawable.noavatar);
			m_viewFlipper.setInAnimation(this,R.anim.push_left_in);
			m_viewFlipper.setOutAnimation(this, R.anim.push_right_out);
			m_galleryView = (RelativeLayout) findViewById(R.id.karaokview);
		    // Gives the gallery area 60% of the screen height, truncated to an int; a
		    // 1920-pixel-tall screen gives 1152 pixels.
		    DisplayMetrics dm = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(dm);
		    int height = dm.heightPixels;
		    m_statu.setText("加载中...");
		    m_galleryView.getLayoutParams().height = (int)(height*0.6);
		}
		private void setListeners() {
			m_btnPlay.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onPlay();
				}
			});
			m_btnClose.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					OnClosePlayer();
				}
			});
			m_btnFlower.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onFlower();
				}
			});	
			m_btnFollow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
		
					onFollow();
				}
			});	
			m_btnUp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
		
					onUp();
				}
			});	
			m_btnHello.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onHello();
				}
			});	
			m_btnAddcomment.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
		
					onAddComment();
				}
			});	
			m_btnQuerycomment.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
		
					onQueryComment();
				}
			});	
		}
		/**
		 * Sends the logged-in user as author and the page's user as recipient; needs a current
		 * song, since its id is read here.
		 */
		protected void onAddComment() {
			Intent intent =  new Intent("com.dalrotro.activities.AddMusicComment");
			intent.putExtra("fromuserid",m_usercontext.userid);
			intent.putExtra("musicid", m_currentMusicContext.id);
			intent.putExtra("touserid", m_userid);
			startActivity(intent);
			
		}
		/**
		 * Reloads the login state first, since the user may have logged in on the screen that
		 * checkUser opened. Greeting yourself shows an error instead of sending.
		 */
		protected void onHello() {
			m_usercontext = UserContext.buildContextByPreferences(this);
	    	if(checkUser())
	    	{
				if(m_usercontext.userid == m_userid)
				{
			    	 UIUtil.showMessageDialog(this,getLayoutInflater(),R.string.error_userhome_hello_isself,Toast.LENGTH_SHORT);
				}
				// Only one greeting is sent per screen
				else if(m_helloCount<=0)
				{
						// The counter rises before the request is sent, so even a failed greeting
						// blocks another one on this screen.
						m_helloCount++;
						String helloString =  Preferences.Get(this, "hellostring");
						if(helloString.equals(""))
							helloString =  "你好";
						final String hello = helloString;
						String latitudeString =  Preferences.Get(this, "Latitude");
						String longitudeString =  Preferences.Get(this, "Longitude");
						// Location is sent as "latitude,longitude" joined from the two stored
						// strings as they are.
						final String buildgeo = latitudeString+","+longitudeString;
		 		        new Thread(new Runnable(){
				    		public void run() {
				    			String[] keys = {"senderid","receiverid","message","msgtype","buildgeo"};
				    			String[] vals = {String.valueOf(m_usercontext.userid),
				    					String.valueOf(m_userid),
				    					hello,
				    					String.valueOf(IGlobalDef.MSG_TYPE_USER_HELLO),
				    					buildgeo};
				    			String jsonString = NetUtil.getJSONStringByParams("http://203.0.113.10/kcity/web/set_user_message.php", keys, vals);
				    			if(!jsonString.equals(""))
				    			{
				    				Message msg = m_Handler.obtainMessage();
				    		    	msg.what =  SET_USER_HELLO_COMPLETE;
				    		    	msg.obj = jsonString;
				                    m_Handler.sendMessage(msg);
				    			}
				    		}
				    	}).start();  
			   }
	    	}
		}
		protected void onQueryComment() {
			Intent intent =  new Intent("com.dalrotro.activities.MusicComment");
			intent.putExtra("userid",m_userid);
			intent.putExtra("musicid", m_currentMusicContext.id);
			startActivity(intent);
			
		}
		/**
		 * A stopped player is restarted with replay and counted as playing; otherwise
		 * playOrPause's result tells whether it now plays, and the status text and icon follow
		 * that result.
		 */
		protected void onPlay() {
			boolean result;
			if(kMedia.isStop())
				{				
					kMedia.replay();
					result = true;
				}				
				else
				{				
					result = kMedia.playOrPause();
				}
			if(result){
				m_statu.setText("正在播放");
				m_btnPlay.setImageResource(R.drawable.icon_music_pause);
			}
			else{
				m_statu.setText("已暂停");
				m_btnPlay.setImageResource(R.drawable.icon_music_play);
			}
		}
		/**
		 * Stops playback before finishing so the sound does not outlive the screen; onDestroy
		 * stops it again.
		 */
		protected void OnClosePlayer() {
			kMedia.stop();
			finish();
		}
		/**
		 * Starts the gallery, follow-list, count and album requests; replies can come back in any
		 * order, and each completion method updates only its own views.
		 */
		private void setData() {
			setMusicInfo();
			setMyAvatar();
			setGallery();		
			checkUserRelationship();
			startGetValCount();
			startGetAblumMusicList(m_lAblumID);
		}
		/**
		 * Title is album name, hyphen, song title; with no album name this is "-" plus the title,
		 * since onCreate set the name to "".
		 */
		private void setMusicInfo() {
			if(m_currentMusicContext!=null)
			{
				m_titleView.setText(m_AblumName+"-"+m_currentMusicContext.title);
		        m_authorView.setText(m_currentMusicContext.author);
			}
		}
		@Override
		public void OnWillStart(int remain) {
		    	
		}
		/**
		 * Formats the duration as mm:ss for the progress text; 245000 ms gives "04:05". Only a
		 * non-null start context updates the status and hides the buffering indicator.
		 */
		protected void handleOnStart(KMusicStartContext startContext)
		{
			if(startContext!=null)
			{
	    	    String  min  = m_DF.format(startContext.duration/1000/60);
	    	    String  sec  = m_DF.format(startContext.duration/1000%60);
	    	    m_strMusicDurationString = min+":"+sec;
	    	    m_statu.setText("正在播放：");
	    	    closeWaitDialog();
			}
		}
		@Override
		public void OnStart(int duration, String firstSentence,
				String secondSentence) {
		    	m_startContext = new KMusicStartContext();
		        m_startContext.duration = duration;
		        m_startContext.firstSentence = firstSentence;
		        m_startContext.secondSentence = secondSentence;
		    	Message msg  = new Message();
		    	msg.what = ON_START;
		    	msg.obj = m_startContext;
		    	m_Handler.sendMessage(msg);
		}
		@Override
		public void OnSentenceChange(int currentSentence_index,
				String sentence, String nextSentence, int duration) {
		}
		@Override
		public void OnWordChange(int currentSentence_index, int showWord_index,
				int duration) {
		}
		@Override
		public void OnPlayComplete() {
			Message msg = new Message();
			msg.what =  ON_PLAY_COMPLETE;
			m_Handler.sendMessage(msg);			
		}
		@Override
		public void OnPlayProgress(int progress){
			Message msg = new Message();
			msg.what =  ON_PLAY_PROGRESS;
			msg.arg1  = progress;
			m_Handler.sendMessage(msg);	
		}
		
		/**
		 * Stops playback if the media object was created; it is null when the screen closes before
		 * onInit runs.
		 */
		protected void onDestroy() {
			   super.onDestroy();
			   System.out.println("start onDestory!!!!!");
			   if(kMedia!=null)
			   kMedia.stop();
			   System.out.println("Player onDestory!!!!!");
		}
		
		/**
		 * Steps the music stream volume by one with the system volume UI shown and finishes on
		 * Back. It returns true for every key, so no key reaches the default handling.
		 */
		public boolean onKeyDown(int keyCode, KeyEvent event) {
	    	int currentVolume = m_audioManager.getStreamVolume(
	    			AudioManager.STREAM_MUSIC);
	    	switch (keyCode) /** 注意此是keyDown */{
	    	case KeyEvent.KEYCODE_VOLUME_UP:
	    		m_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
	    				currentVolume + 1, AudioManager.FLAG_SHOW_UI);
	    		break;
	    	case KeyEvent.KEYCODE_VOLUME_DOWN:
	    		m_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
	    				currentVolume - 1, AudioManager.FLAG_SHOW_UI);
	    		break;
	    	case KeyEvent.KEYCODE_BACK:
	    		finish();
	    		break;
	    	default:
	    		break;
	    	}
	    	return true;
		}
		/**
		 * Created in initView with a default image, which shows until an avatar or gallery image
		 * loads.
		 */
		private ImageLoader m_ImageLoader;
		
		
		
		/**
		 * Greetings sent from this screen; onHello sends only while it is 0.
		 */
		private int m_helloCount = 0;
		
		/**
		 * Loads the avatar of the page's user, identified by m_userid, not the logged-in user's.
		 */
		private void setMyAvatar() {	
			String avatar = "http://203.0.113.10/kcity/avatar/"+m_userid+".jpg";
			m_ImageLoader.loadImage(avatar,m_myavatar,String.valueOf(2));
		}
		private void setGallery() {

			getUserGalleryData();
		}
		/**
		 * Fetches the page user's gallery list; the reply goes to onGetListComplete.
		 */
		private void getUserGalleryData() {
			new Thread(new Runnable(){
				public void run() {
					String[] keys = {"userid"};
					String[] vals = {String.valueOf(m_userid)};
					String jsonString = NetUtil.getJSONStringByParams("http://203.0.113.10/kcity/web/get_upload_gallery.php", keys, vals);
					if(!jsonString.equals(""))
					{
						Message msg = m_Handler.obtainMessage();
				    	msg.what =  GET_GALLERY_LIST_COMPLETE;
				    	msg.obj = jsonString;
		                m_Handler.sendMessage(msg);
					}
				}
			}).start();   
		}
		/**
		 * For each gallery entry, adds a full-size image view to the flipper and loads its file. A
		 * reply without "galleries" gets one default image instead; if parsing fails partway, the
		 * images added so far stay.
		 */
		protected void onGetListComplete(Object obj) {
			String strResult = (String) obj;
			int count =0;
			if(strResult.contains("galleries")){
			try {
				JSONObject jobject = new JSONObject(strResult);
				JSONArray jsonObjs = jobject.getJSONArray("galleries");
				for (int i = 0; i < jsonObjs.length() ; i++) 
				{
					JSONObject gallery = (JSONObject) jsonObjs.opt(i);
					String filename =  gallery.getString("filename");
					ImageView iv = new ImageView(this);
					iv.setScaleType(ScaleType.FIT_CENTER);
					m_viewFlipper.addView(iv,new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
					String url = "http://203.0.113.10/kcity/gallery/"+ filename;
					System.out.println(url);
					m_ImageLoader.loadImage(url,iv,String.valueOf(2));
					count++;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			}
			else
			{
				ImageView iv = new ImageView(this);
				iv.setScaleType(ScaleType.FIT_CENTER);
				m_viewFlipper.addView(iv,new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
				String url = "http://203.0.113.10/kcity/gallery/"+ "default.jpg";
				System.out.println(url);
				m_ImageLoader.loadImage(url,iv,String.valueOf(2));
			}
			// Auto flipping every 5 seconds starts only with two or more images, because
			// isAutoStart stays false unless set here; a single image stays still.
			if(count>1)
			{
				m_viewFlipper.setAutoStart(true);
				m_viewFlipper.setFlipInterval(5000);
			}
			if (m_viewFlipper.isAutoStart() && !m_viewFlipper.isFlipping()) {
				m_viewFlipper.startFlipping();
			}

		}
		 @Override
		protected void onResume() {
			 // Reloads the login state, which may have changed while another screen was in front.
			 m_usercontext = UserContext.buildContextByPreferences(this);
			super.onResume();
		}
		protected void onDownloadComplete() {
			
		}

		
		/**
		 * Reloads the user context and needs both the stored account and password to be non-empty.
		 * If either is missing, it opens the login screen with a slide animation and returns false
		 * so the caller does nothing.
		 */
		private boolean checkUser()
		{
            m_usercontext = UserContext.buildContextByPreferences(this);
			if(Preferences.Get(Player.this, "account").equals("")||Preferences.Get(Player.this, "password").equals(""))
			{
   			    Intent intent =  new Intent("com.dalrotro.activities.UserLogin");
    			startActivity(intent);
    			overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
    			return false;
			}
			else
				return true;
		}
		/**
		 * A reply of exactly "0" counts as success and shows a message; any other reply shows
		 * nothing.
		 */
		protected void onFollowComplete(Object obj) {
			final String strResult = (String) obj;
			if(strResult.equals("0"))
			{
				UIUtil.showMessageDialog(this,getLayoutInflater(),R.string.message_userhome_follow_complete,Toast.LENGTH_SHORT);
			}
		}
		/**
		 * Same rule as onFollowComplete: only a reply of "0" shows the greeting confirmation.
		 */
		protected void onHelloComplete(Object obj) {
			final String strResult = (String) obj;
			if(strResult.equals("0"))
			{
		    	UIUtil.showMessageDialog(this,getLayoutInflater(),R.string.message_userhome_hello_complete,Toast.LENGTH_SHORT);
			}
		}
	    /**
	     * Asks for the logged-in user's own follow list; onGetMyFriends uses it to set the follow
	     * button text.
	     */
	    private void checkUserRelationship() {
	    	new Thread(new Runnable(){
				public void run() {
					String[] keys = {"userid","getmy"};
					String[] vals = {String.valueOf(m_usercontext.userid),String.valueOf(1)};
					String jsonString = NetUtil.getJSONStringByParams("http://203.0.113.10/kcity/web/get_user_follow.php", keys, vals);
					if(!jsonString.equals(""))
					{
						Message msg = m_Handler.obtainMessage();
				    	msg.what =  GET_USER_MYFRIENDS;
				    	msg.obj = jsonString;
		                m_Handler.sendMessage(msg);		
					}
				}
			}).start();  
		}
	    /**
	     * Toggles following the page's user. The list and label change at once; the matching
	     * request then goes out, and only the cancel reply edits the list again.
	     */
	    protected void onFollow() {
	    	if(checkUser())
	    	{
				if(m_usercontext.userid == m_userid)
				{
			    	 UIUtil.showMessageDialog(this,getLayoutInflater(),R.string.error_userhome_follow_isself,Toast.LENGTH_SHORT);
				}
				else if(m_usercontext.userid != m_userid)
				{
						// contains boxes m_userid, so Integer equality decides the match.
						if(m_myfriendsList.contains(m_userid))
						{
						    m_txtFollow.setText("关注");
						    // The "follow" preference is set to "1" when cancelling and "0" when
						    // following.
						    Preferences.Set(Player.this, "follow", "1");
		  				new Thread(new Runnable(){
							public void run() {
								String[] keys = {"userid","followerid"};
								String[] vals = {String.valueOf(m_userid),String.valueOf(m_usercontext.userid)};
								String jsonString = NetUtil.getJSONStringByParams("http://203.0.113.10/kcity/web/set_user_follow_cancel.php", keys, vals);
								System.out.println("json="+jsonString);
								if(!jsonString.equals(""))
								{
									Message msg = m_Handler.obtainMessage();
							    	msg.what =  SET_USER_FOLLOW_CANCEL_COMPLETE;
							    	msg.obj = jsonString;
					                m_Handler.sendMessage(msg);		
								}
							}
						}).start(); 
						}
						else
						{
							 m_myfriendsList.add(m_userid);
							 m_txtFollow.setText("取消关注");
							 Preferences.Set(Player.this, "follow", "0");
							 new Thread(new Runnable(){
						    	public void run() {
						    			String[] keys = {"userid","followerid"};
						    			String[] vals = {String.valueOf(m_userid),String.valueOf(m_usercontext.userid)};
						    			String jsonString = NetUtil.getJSONStringByParams("http://203.0.113.10/kcity/web/set_user_follow.php", keys, vals);
						    			if(!jsonString.equals(""))
						    			{
						    				Message msg = m_Handler.obtainMessage();
						    		    	msg.what =  SET_USER_FOLLOW_COMPLETE;
						    		    	msg.obj = jsonString;
						                    m_Handler.sendMessage(msg);		
						    			}
						    	}
						    }).start();   
						}
					}
	    	}
		}
		/**
		 * Appends each uid from "myfriends" without clearing the list first, then switches the
		 * label to the cancel text if the page's user is among them.
		 */
		protected void onGetMyFriends(Object obj) {
	    	final String strResult = (String) obj;
	    	if(strResult.contains("myfriends"))
	    	{
	    	    try {
					JSONObject jobject = new JSONObject(strResult);
					JSONArray jsonObjs = jobject.getJSONArray("myfriends");
					for (int i = 0; i < jsonObjs.length(); i++) {
						    JSONObject friend = (JSONObject)jsonObjs.opt(i);
						    int dwUserID = friend.getInt("uid");
		 					m_myfriendsList.add(dwUserID);
					}
	    	   } catch (Exception e) {
				e.printStackTrace();
	    	   }
	    	   System.out.println("ongetmyfriends");
	    	   if(m_myfriendsList.contains(m_userid))
	    	   {
				 m_txtFollow.setText("取消关注");  
	    	   }
	    	}
		}
		protected void onSetFollowCancelComplete() {
			// indexOf then remove by position, because remove(m_userid) on a List<Integer> would
			// treat the int as an index; only the first occurrence is removed.
			int index = m_myfriendsList.indexOf(m_userid);
			if (index!=-1)
			    m_myfriendsList.remove(index);
			m_txtFollow.setText("关注");
		}
		/**
		 * "304" shows the already-done error; a reply like "success:42" sets the count label to
		 * "(42)". Other replies change nothing.
		 */
		protected void onSetUpComplete(Object obj) {
			final String strResult = (String) obj;
			if(strResult.equals("304"))
			{
				UIUtil.showMessageDialog(this,getLayoutInflater(),R.string.error_up_redo,Toast.LENGTH_SHORT);
			}
			else if(strResult.contains("success:"))
			{
				String count =strResult.replace("success:", "");
				m_txtUpCount.setText("("+ count +")");
			}
		}
		/**
		 * Sends an up vote from the logged-in user to the page's user for the current song, after
		 * the login check; voting for yourself shows an error instead.
		 */
		protected void onUp() {
			if(checkUser())
	    	{
				if(m_usercontext.userid == m_userid)
				{
			    	 UIUtil.showMessageDialog(this,getLayoutInflater(),R.string.error_userhome_up_isself,Toast.LENGTH_SHORT);
				}
				else
				{
		 				new Thread(new Runnable(){
					    	public void run() {
					    		String[] keys = {"fromuserid","touserid","musicid"};
					    		String[] vals = {String.valueOf(m_usercontext.userid),String.valueOf(m_userid),String.valueOf(m_currentMusicContext.id)};
					    		String jsonString = NetUtil.getJSONStringByParams("http://203.0.113.10/kcity/web/set_user_add_up.php", keys, vals);
					    		if(!jsonString.equals(""))
					    		{
					    			Message msg = m_Handler.obtainMessage();
					    			msg.what =  SET_USER_UP_COMPLETE;
					    			msg.obj = jsonString;
					    			m_Handler.sendMessage(msg);		
					    		}
					    	}
					    }).start();   
				}
	    	}
		}
		/**
		 * Same flow as onUp but sends a flower; the reply goes to onFlowerComplete.
		 */
		protected void onFlower() {
			if(checkUser())
	    	{
				if(m_usercontext.userid == m_userid)
				{
			    	 UIUtil.showMessageDialog(this,getLayoutInflater(),R.string.error_userhome_up_isself,Toast.LENGTH_SHORT);
				}
				else
				{
		 				new Thread(new Runnable(){
					    	public void run() {
					    		String[] keys = {"fromuserid","touserid","musicid"};
					    		String[] vals = {String.valueOf(m_usercontext.userid),String.valueOf(m_userid),String.valueOf(m_currentMusicContext.id)};
					    		String jsonString = NetUtil.getJSONStringByParams("http://203.0.113.10/kcity/web/set_user_add_flower.php", keys, vals);
					    		if(!jsonString.equals(""))
					    		{
					    			Message msg = m_Handler.obtainMessage();
					    			msg.what =  SET_USER_FLOWER_COMPLETE;
					    			msg.obj = jsonString;
					    			m_Handler.sendMessage(msg);		
					    		}
					    	}
					    }).start();   
				}
	    	}
		}
		/**
		 * Same reply rules as onSetUpComplete: "304" shows an error and "success:N" shows "(N)" on
		 * the flower count.
		 */
		protected void onFlowerComplete(Object obj) {
			final String strResult = (String) obj;
			if(strResult.equals("304"))
			{
				UIUtil.showMessageDialog(this,getLayoutInflater(),R.string.error_flower_redo,Toast.LENGTH_SHORT);
			}
			else if(strResult.contains("success:"))
			{
				String count =strResult.replace("success:", "");
				m_txtFlowerCount.setText("("+ count +")");
			}
		}
		/**
		 * Needs a current song. The song id is read when the worker thread runs, so a song change
		 * before then sends the newer id.
		 */
		protected void startGetValCount() {
			if(m_currentMusicContext!=null)
			{
 				new Thread(new Runnable(){
			    	public void run() {
			    		String[] keys = {"userid","musicid"};
			    		String[] vals = {String.valueOf(m_userid),String.valueOf(m_currentMusicContext.id)};
			    		String jsonString = NetUtil.getJSONStringByParams("http://203.0.113.10/kcity/web/get_user_valcount.php", keys, vals);
			    		System.out.println("json="+jsonString);
			    		if(!jsonString.equals(""))
			    		{
			    			Message msg = m_Handler.obtainMessage();
			    			msg.what =  GET_USER_VALCOUNT_COMPLETE;
			    			msg.obj = jsonString;
			    			m_Handler.sendMessage(msg);		
			    		}
			    	}
			    }).start();   
			}
		}
		/**
		 * Each array entry overwrites the three counts, so the last entry wins. An empty array
		 * shows all zeros, and a parse failure shows whatever was read before it.
		 */
		protected void onGetUserValCountComplete(Object obj) {
			final String strResult = (String) obj;
			if(strResult.contains("valcount"))
			{
				int flower = 0;
				int up = 0;
				int follow = 0;
				try {
					JSONObject jobject = new JSONObject(strResult);
					JSONArray jsonObjs = jobject.getJSONArray("valcount");
					for (int i = 0; i < jsonObjs.length(); i++) {
						    JSONObject valcount = (JSONObject)jsonObjs.opt(i);
						    flower = valcount.getInt("flower");
						    up = valcount.getInt("up");
						    follow = valcount.getInt("follow");
		  				}
		    	   } catch (Exception e) {
					e.printStackTrace();
		    	   }
	    	   m_txtFollowCount.setText("("+ follow +")");
	    	   m_txtUpCount.setText("("+ up +")");
	    	   m_txtFlowerCount.setText("("+ flower +")");
			}
		}
		/**
		 * Songs of the album, built from the album reply; handlePlayComplete walks it in order.
		 */
		private List<MusicContext> m_musicList = new ArrayList<MusicContext>();
		/**
		 * The album id is final so the worker thread can read it; 0 skips the request.
		 */
		protected void startGetAblumMusicList(final long ablumID) {
			if(ablumID!=0)
			{
 				new Thread(new Runnable(){
			    	public void run() {
			    		String[] keys = {"userid","ablumid"};
			    		String[] vals = {String.valueOf(m_userid),String.valueOf(ablumID)};
			    		String jsonString = NetUtil.getJSONStringByParams("http://203.0.113.10/kcity/web/get_user_ablum_music.php", keys, vals);
			    		System.out.println("json="+jsonString);
			    		if(!jsonString.equals(""))
			    		{
			    			Message msg = m_Handler.obtainMessage();
			    			msg.what =  GET_ABLUM_MUSICLIST_COMPLETE;
			    			msg.obj = jsonString;
			    			m_Handler.sendMessage(msg);		
			    		}
			    	}
			    }).start();   
			}
		}
		/**
		 * Position of the current song in m_musicList; 0 until the album reply finds the passed
		 * song.
		 */
		private int m_currentIndex = 0;
		/**
		 * Builds a MusicContext per entry with title, singer and id. With ids [7, 9, 12] and song
		 * 9 passed in, m_currentIndex becomes 1, so after it ends song 12 plays. A passed song not
		 * in the list leaves the index at 0.
		 */
		protected void onGetAblumMusicListComplete(Object obj) {
			final String strResult = (String) obj;
			if(strResult.contains("ablummusic"))
			{
				try {
					JSONObject jobject = new JSONObject(strResult);
					JSONArray jsonObjs = jobject.getJSONArray("ablummusic");
					for (int i = 0; i < jsonObjs.length(); i++) {
						    JSONObject ablumMusic = (JSONObject)jsonObjs.opt(i);
						    MusicContext musicContext =  new MusicContext();
						    musicContext.title = ablumMusic.getString("musicname");
						    musicContext.author = ablumMusic.getString("singername");
						    musicContext.id = ablumMusic.getInt("musicid");
						    // a song passed in goes on with the album's songs after it
						    if(m_currentMusicContext!=null&&m_currentMusicContext.id==musicContext.id)
						    	m_currentIndex = m_musicList.size();
						    m_musicList.add(musicContext);
		  				}
		    	   } catch (Exception e) {
					e.printStackTrace();
		    	   }
				// Without a song passed in, start with the album's first song
				if(m_currentMusicContext==null&&m_musicList.size()>0)
				{
					m_currentMusicContext = m_musicList.get(m_currentIndex);
					m_currentMusicContext.online = 1;
					startPlay();
					setMusicInfo();
					startGetValCount();
				}
			}
		}
		protected void showWaitDialog() {
		}
		/**
		 * Hides the buffering bar and dismisses the dialog only if one exists and is showing.
		 */
		protected void closeWaitDialog() {
			m_progressBar.setVisibility(View.GONE);
			if(m_pdDialog!=null&&m_pdDialog.isShowing())
			{
			     m_pdDialog.dismiss();	
			}
		}
	}
