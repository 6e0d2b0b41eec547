/*
 * Profile editing screen that fills the avatar, nickname and sex from Preferences and sends
 * changes to the server. onSave posts the form on a worker thread; when a reply arrives, m_Handler
 * calls onUpdateComplete on the main thread, which copies the new values into Preferences only if
 * the server returned 0. Logout clears the saved account fields, and the camera icon or avatar
 * opens UploadPhoto for a result. setData runs again in onResume and onActivityResult, so the form
 * always reflects stored preferences.
 */
package com.dalrotro.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.dalrotro.config.Preferences;
import com.dalrotro.contexts.UserContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.util.ImageLoader;
import com.dalrotro.util.NetUtil;

public class ModifyUserInfo extends Activity {
	private UserContext m_usercontext;
	/**
	 * Message code the save thread uses to pass the server reply to the handler.
	 */
	private static final int UPDATE_NICKNAME_COMPLETE = 1;
	ImageView m_btnBack,m_btnCap;
	Button m_btnGallery,m_btnLogout,m_btnSave;
	EditText m_etUsername=null;
	RadioButton m_radioMan=null;
	RadioButton m_radioFeman=null;
	ImageView m_viewAvatar;

	
	/**
	 * 处理各个异步任务的返回数据
	 */
	private Handler m_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case UPDATE_NICKNAME_COMPLETE:
					onUpdateComplete(msg.obj);
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Flash.openActivities.add(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.usermodifyactivity);
		
		initView();
		setListener();
		setData();
	}
	
	/**
	 * The reply must be a bare integer, as parseInt throws otherwise. Code 0 saves the nickname
	 * from the field and sex "0" for the male button, "1" otherwise; any other code leaves
	 * Preferences unchanged.
	 */
	protected void onUpdateComplete(Object obj) {
		int code = Integer.parseInt(String.valueOf(obj));
		if(code == 0){
			Preferences.Set(this, "nickname", m_etUsername.getText().toString());
			if(m_radioMan.isChecked())
				Preferences.Set(this, "sex", "0")  ;
			else
				Preferences.Set(this, "sex", "1");
		}
	}
	
	/**
	 * Sex "0" checks the male button and any other value checks the female one; the avatar falls
	 * back to the noavatar image.
	 */
	private void setData(){
		m_usercontext = UserContext.buildContextByPreferences(this);
		
		ImageLoader il=new ImageLoader();
		il.setDefaultImage(R.drawable.noavatar);
		il.loadImage(m_usercontext.GetAvatar(), m_viewAvatar, String.valueOf(1));

		String nickname=Preferences.Get(this,"nickname");
		m_etUsername.setText(nickname);
		// Puts the cursor after the last character of the nickname.
		m_etUsername.setSelection(nickname.length());
		if(Preferences.Get(this, "sex").equals("0")){
			m_radioMan.setChecked(true);
			m_radioFeman.setChecked(false);
		}else{
			m_radioMan.setChecked(false);
			m_radioFeman.setChecked(true);
		}
	}
	
	private void setListener(){
		m_btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		m_btnGallery.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onGallery();
			}
		});
		
		m_btnCap.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onCap();
			}
		});
		
		m_viewAvatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onCap();
			}
		});
		
		m_btnLogout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onLogout();
			}
		});
		
		m_btnSave.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The screen finishes at once; the reply is applied later by the handler, which
				// still reads this screen's name field and radio button.
				onSave();
				finish();
			}
		});
	}
	
	/**
	 * Empties the account, userid, password and nickname keys; sex is left as it is.
	 */
	protected void onLogout() {
		Preferences.Set(this, "account", "");
		Preferences.Set(this, "userid", "");
		Preferences.Set(this, "password", "");
		Preferences.Set(this, "nickname", "");
		finish();
	}

	private void onHome() {
		Intent intent =new Intent("com.dalrotro.activities.Main");
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right); 
	}
	
	/**
	 * Sex and userid are read on the UI thread before the worker starts; the worker sends userid,
	 * nickname, sex and updatesex=1 as four key/value pairs.
	 */
	protected void onSave() {
			String sex;
			if(m_radioMan.isChecked())
				sex="0";
			else
				sex="1";
			
			final String sex1=sex;
			final String userid = Preferences.Get(this, "userid");
			new Thread(new Runnable(){
				@Override
				public void run() {
					String[] keys = new String[4];
					String[] vals = new String[4];
					keys[0] = "userid";
					keys[1] = "nickname";
					keys[2] = "sex";
					keys[3] = "updatesex";
					vals[0] = userid;
					vals[1] = m_etUsername.getText().toString();
					vals[2] = sex1;
					vals[3] = "1";
					String jsonString = NetUtil.getJSONStringByParams("http://203.0.113.10/kcity/web/set_user_nickname.php", keys, vals);
					// An empty reply sends no message, so Preferences keep their old values.
					if(!jsonString.equals("")){
						Message m = m_Handler.obtainMessage();
						m.what = UPDATE_NICKNAME_COMPLETE;
						m.obj = jsonString;
						m_Handler.sendMessage(m);
					}
				}
				
			}).start();
	}

	
	/**
	 * Opens the upload screen by action name in avatar mode with request code 100; the camera icon
	 * and the avatar image both lead here.
	 */
	private void onCap() {
		Intent intent = new Intent("com.dalrotro.activities.UploadPhoto");
		intent.putExtra("titlename", "上传头像");
		intent.putExtra("type", UploadPhoto.UPLOAD_AVATAR);
	
		startActivityForResult(intent,100);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right); 
	}

	private void initView(){
		m_btnGallery=(Button)  findViewById(R.id.usermodify_btnGallery);
		m_btnBack   =(ImageView)findViewById(R.id.usermodify_btnback);
		m_btnCap    =(ImageView)findViewById(R.id.usermodify_cap);
		m_viewAvatar=(ImageView)findViewById(R.id.usermodify_avatar);
		m_btnSave   =(Button)   findViewById(R.id.usermodify_btn_save);
		m_btnLogout =(Button)   findViewById(R.id.usermodify_btn_logout);
		m_etUsername=(EditText) findViewById(R.id.textUserName);
		m_radioMan  =(RadioButton)  findViewById(R.id.radio0);
		m_radioFeman=(RadioButton)	findViewById(R.id.radio1); 
	}
    
	
	private void onGallery() {
		Intent intent = new Intent("com.dalrotro.activities.UserGallery");
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right); 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads for any request or result code so a newly uploaded avatar shows.
		this.setData();
	}
	
	@Override
	protected void onResume() {
		// Reloads from Preferences every time the screen comes to the front, replacing any unsaved
		// edits in the fields.
		setData();
		super.onResume();
	}
}
