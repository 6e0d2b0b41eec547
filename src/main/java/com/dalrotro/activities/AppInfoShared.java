/*
 * Lets a signed-in user share a comment by SMS or Weibo, prefilled from a server setting. setData
 * clears the comment box and starts a worker thread that fetches the settings JSON; the handler
 * then fills the box on the activity's thread. Each share button first passes checkUser, which may
 * send the user to a login or setup screen instead. Weibo sharing authorizes through WeiboWrapper,
 * posts the text on success, and reports through the auth and request callbacks, which post
 * handler messages so dialogs are shown on the activity's thread.
 */
package com.dalrotro.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.dalrotro.config.Preferences;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.thirdpartylogin.IAuthSink;
import com.dalrotro.thirdpartylogin.IRequestSink;
import com.dalrotro.thirdpartylogin.WeiboWrapper;
import com.dalrotro.util.NetUtil;
import com.dalrotro.util.UIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppInfoShared extends Activity implements IRequestSink{
    private static final int ADD_SHAREDSETTING_COMPLETE = 1;
    private static final int SHARED_SUCCESS_COMPLETE = 100;
    private static final int AUTH_ERROR = -100;
    ListView m_listview = null;
    ImageView m_btnBack = null;
    Button m_btnPublish = null;
    EditText m_etComment = null;
    ImageView m_btnSharedWeibo = null;
    ImageView m_btnSharedRenren = null;
    ImageView m_btnSharedSMS = null;
    private WeiboWrapper m_WeiboWrapper;
    /**
     * Created with no Looper argument, so it runs on the thread that builds the activity, which
     * lets the worker thread and callbacks hand UI work back.
     */
    private Handler m_Handler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		switch(msg.what){
    		case ADD_SHAREDSETTING_COMPLETE:
    			onGetSharedSettingComplete(msg.obj);
    			break;
    		case SHARED_SUCCESS_COMPLETE:
    			onShareSuccess();
    			break;
    		case AUTH_ERROR:
    			onAuthError();
    			break;
    		default:
    			break;
    		}
    	};
    };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Flash.openActivities.add(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.appinfo_shared);
        initView();
        setListener();
        setData();
	}
	protected void onAuthError(){
		UIUtil.showMessageDialog(this.getApplicationContext(), getLayoutInflater(), R.string.autherror, Toast.LENGTH_SHORT);
	}
	protected void onShareSuccess(){
		UIUtil.showMessageDialog(this.getApplicationContext(), getLayoutInflater(), R.string.sharedsuccess, Toast.LENGTH_SHORT);
	}
	private void setData(){
		// Clearing first means getSetting captures an empty comment and the box stays empty unless
		// the server supplies a value.
		m_etComment.setText("");
		getSetting();
	}
	protected void onGetSharedSettingComplete(Object obj) {
		String strResult = (String)obj;
		try {
			JSONObject jsonObj = new JSONObject(strResult);
			JSONArray jsonObjs = jsonObj.getJSONArray("settinglist");
			
			// Only type 1 entries are used, and a later one overwrites an earlier one. For
			// {"settinglist":[{"type":1,"value":"Hi"}]} the box shows "Hi" with the cursor at 2. A
			// missing key or non-integer type throws into the catch, and entries handled before it
			// keep their effect.
			for(int i = 0; i < jsonObjs.length(); i++){
				JSONObject jsonObject = (JSONObject)jsonObjs.opt(i);
				int type = jsonObject.getInt("type");
				String setting = jsonObject.getString("value");
				switch(type){
				case 1:
					m_etComment.setText(setting);
					m_etComment.setSelection(setting.length());
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void setListener(){
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				AppInfoShared.this.finish();
			}
		});
		m_btnSharedSMS.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onSharedSMS();
			}
		});
		m_btnSharedWeibo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onSharedWeibo();
			}
		});
	}
	protected void onSharedWeibo(){
		if(checkUser()){
			String content = m_etComment.getText().toString();
			// Only a truly empty string is refused; text of just spaces goes on to Weibo.
			if(content.equals("")){
				UIUtil.showMessageDialog(this.getApplicationContext(), getLayoutInflater(), R.string.requestsharedcontent, Toast.LENGTH_SHORT);
			}
			else{
				onInitWeibo();
			}
		}
	}
	protected void onSharedSMS(){
		if(checkUser()){
			String content = m_etComment.getText().toString();
			if(content.equals("")){
				UIUtil.showMessageDialog(this.getApplicationContext(), getLayoutInflater(), R.string.requestsharedcontent, Toast.LENGTH_SHORT);
			}
			else{
				// An smsto: URI with no number lets the SMS app ask for the recipient, and
				// sms_body prefills the message.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")); 
		        intent.putExtra("sms_body", content); 
		        startActivity(intent);
			}
		}
	}
	protected void onPublish(){
		if(checkUser()){
			String content = m_etComment.getText().toString();
			if(content.equals("")){
				UIUtil.showMessageDialog(this.getApplicationContext(), getLayoutInflater(), R.string.requestfeedbackcontent, Toast.LENGTH_SHORT);
			}
			else{
				finish();
			}
		}
	}
	private void getSetting(){
		// Both values are read on the activity's thread and captured as finals, so the worker
		// thread never touches the views.
		final String userid = Preferences.Get(this, "userid");
		final String comment = m_etComment.getText().toString();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String[] keys = new String[2];
				String[] vals = new String[2];
				keys[0] = "userid";
				keys[1] = "comment";
				vals[0] = userid;
				vals[1] = comment;
				String jsonString = NetUtil.getJSONString("http://203.0.113.10/kcity/web/get_system_setting.php");
				// An empty response posts no message, leaving the comment box as it is.
				if(!jsonString.equals("")){
					Message msg = m_Handler.obtainMessage();
					msg.what = ADD_SHAREDSETTING_COMPLETE;
					msg.obj = jsonString;
					m_Handler.sendMessage(msg);								
				}
			}
		}).start();
	}
	private void initView(){
		m_btnBack = (ImageView)findViewById(R.id.appinfo_btnback);
		m_btnPublish = (Button)findViewById(R.id.appinfo_feedback);
		m_etComment = (EditText)findViewById(R.id.appinfo_edit);
		m_btnSharedWeibo = (ImageView)findViewById(R.id.usershared_weibo);
		m_btnSharedRenren = (ImageView)findViewById(R.id.usershared_renren);
		m_btnSharedSMS = (ImageView)findViewById(R.id.usershared_sms);
	}
	/**
	 * Returns true only when the stored account, password and nickname are all non-empty. A
	 * missing account or password opens the login screen; a missing nickname opens
	 * UserLoginStartWork. Both of those return false, so the caller stops.
	 */
	private boolean checkUser(){
		boolean bResult = false;
		String account = Preferences.Get(this, "account");
		String pwd = Preferences.Get(this, "password");
		if(account.equals("") || pwd.equals("")){
			Intent intent = new Intent("com.dalrotro.activities.UserLogin");
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
		else{
			String nickname = Preferences.Get(this, "nickname");
			if(nickname.equals("")){
				startWork();
			}
			else{
				bResult = true;
			}
		}
		return bResult;
	}
	private void startWork(){
    	Intent intent = new Intent(getApplicationContext(), UserLoginStartWork.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
	protected void onInitWeibo(){
        // A new wrapper is built on each share, replacing any earlier one that onActivityResult
        // would forward to.
        m_WeiboWrapper = new WeiboWrapper(this,
                "YOUR_WEIBO_APP_KEY",
                "https://api.weibo.com/oauth2/default.html",
                "email,direct_messages_read,direct_messages_write,"
                        + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                        + "follow_app_official_microblog," + "invitation_write");
        
        m_WeiboWrapper.auth(m_weiboAuthSink, true);
    }
	private IAuthSink m_weiboAuthSink = new IAuthSink() {
		@Override
		public void onAuthSuccess(String result, int authType) {
			// authType 1 is the Weibo authorization; request type 101 posts the content
			if (authType == 1) {
				System.out.println("新浪微博认证成功， 发送微博");
				// The text is read again here, so edits made during authorization are what gets
				// posted.
				String content = m_etComment.getText().toString();
				String[] params = new String[1];
				params[0] = content;
				m_WeiboWrapper.request(AppInfoShared.this, 101, params);
			}
		}
		@Override
		public void onAuthError() {
			// Posted through the handler rather than shown directly, so the dialog is built on the
			// activity's thread.
			Message msg = m_Handler.obtainMessage();
			msg.what = AUTH_ERROR;
			m_Handler.sendMessage(msg);
		}
		@Override
		public void onAuthCancel() {
		}
	};
	@Override
	public void requestResult(String response, boolean success, int type) {
		// Only success is reported; a failed request shows nothing, and the type is not checked.
		if(success){
			Message msg = m_Handler.obtainMessage();
			msg.what = SHARED_SUCCESS_COMPLETE;
			m_Handler.sendMessage(msg);
		}
	}
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded so the wrapper can finish an authorization it started; the null
        // check covers results arriving before any Weibo share.
        if (m_WeiboWrapper != null)
            m_WeiboWrapper.authorizeCallBack(requestCode, resultCode, data);
    }
}
