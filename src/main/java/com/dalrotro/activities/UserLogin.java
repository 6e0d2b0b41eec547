/*
 * Collects an account and password, or a third-party sign-in, and ends with the server's user
 * record stored in Preferences. Network calls run on new threads, and every result is posted to
 * m_Handler, so replies are parsed and dialogs shown on the UI thread. Third-party sign-in runs
 * auth, then a profile request whose requestResult posts TPUSERINFO_COMPLETE, then
 * onTPUserInfoComplete, which sends a bind request through the same request path, so both flows
 * end in onLoginComplete. m_pwd is shared between sending and receiving: it is set before each
 * request and read when the reply is stored.
 */
package com.dalrotro.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.dalrotro.config.Preferences;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.thirdpartylogin.IAuthSink;
import com.dalrotro.thirdpartylogin.IRequestSink;
import com.dalrotro.thirdpartylogin.QQWrapper;
import com.dalrotro.thirdpartylogin.RenrenWrapper;
import com.dalrotro.thirdpartylogin.TPUserInfo;
import com.dalrotro.thirdpartylogin.WeiboWrapper;
import com.dalrotro.util.IErrorDef;
import com.dalrotro.util.IGlobalDef;
import com.dalrotro.util.NetUtil;
import com.dalrotro.util.UIUtil;

import org.json.JSONObject;

/**
 * Login and registration by account and password, or through QQ, Weibo or Renren bound to a
 * user on the server. Replies are {"userinfo":[{"userid":N,"username":"...","nickname":"...",
 * "sex":"0"}]} or a bare IErrorDef code.
 */
public class UserLogin extends Activity implements IRequestSink {
	private static final int LOGIN_COMPLETE = 1;
	private static final int TPUSERINFO_COMPLETE = 2;
	/**
	 * Negative so it cannot collide with the positive completion codes handled by the same
	 * m_Handler.
	 */
	private static final int AUTH_ERROR = -100;
	/**
	 * Only onSubmit checks this; third-party ids go straight to request and are never
	 * length-checked.
	 */
	private static final int PWD_MIN_LENGTH = 6;

	EditText m_etUsername = null;
	EditText m_etPwd = null;
	/**
	 * Password of the latest request, saved by onLoginComplete; for third-party users it holds the
	 * provider id.
	 */
	private String m_pwd = "";
	/**
	 * The wrappers are created on each button press and kept, because the auth callbacks, profile
	 * requests and onActivityResult all use the latest instance.
	 */
	private WeiboWrapper m_weiboWrapper;
	private QQWrapper m_qqWrapper;
	private RenrenWrapper m_renrenWrapper;

	/**
	 * Created with the activity, so messages are handled on that thread; for TPUSERINFO_COMPLETE,
	 * arg1 carries the provider type.
	 */
	private Handler m_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOGIN_COMPLETE:
				onLoginComplete((String) msg.obj);
				break;
			case TPUSERINFO_COMPLETE:
				onTPUserInfoComplete((String) msg.obj, msg.arg1);
				break;
			case AUTH_ERROR:
				showMessage(R.string.autherror);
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
		// Must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.userloginactivity);
		m_etUsername = (EditText) findViewById(R.id.textUserName);
		m_etPwd = (EditText) findViewById(R.id.textUserPwd);
		setListener();
	}

	private void setListener() {
		findViewById(R.id.userlogin_btnback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.userlogin_btn_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSubmit(IGlobalDef.URL_CHECK_USER);
			}
		});
		findViewById(R.id.userlogin_btn_reg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSubmit(IGlobalDef.URL_REG_USER);
			}
		});
		findViewById(R.id.userlogin_reg_weibo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_weiboWrapper = new WeiboWrapper(UserLogin.this, "YOUR_WEIBO_APP_KEY",
						"https://api.weibo.com/oauth2/default.html", "all");
				m_weiboWrapper.auth(m_authSink, false);
			}
		});
		findViewById(R.id.userlogin_reg_qq).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_qqWrapper = new QQWrapper("YOUR_QQ_APP_ID", getApplicationContext(), UserLogin.this);
				m_qqWrapper.auth(m_authSink);
			}
		});
		findViewById(R.id.userlogin_reg_renren).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_renrenWrapper = new RenrenWrapper("YOUR_RENREN_APP_ID", "YOUR_RENREN_APP_KEY",
						"YOUR_RENREN_SECRET_KEY", "read_user_status", getApplicationContext(), UserLogin.this);
				m_renrenWrapper.auth(m_authSink);
			}
		});
	}

	/**
	 * Checks run in order (empty account, empty password, then length) and only the first failing
	 * message is shown; for example, an account with password "abc" gets requestpwd_tooshort.
	 * Login and registration use the same fields and differ only in the URL.
	 */
	protected void onSubmit(String url) {
		String account = m_etUsername.getText().toString();
		m_pwd = m_etPwd.getText().toString();
		if (account.equals("")) {
			showMessage(R.string.requestusername);
		} else if (m_pwd.equals("")) {
			showMessage(R.string.requestpwd);
		} else if (m_pwd.length() < PWD_MIN_LENGTH) {
			showMessage(R.string.requestpwd_tooshort);
		} else {
			request(url, new String[] { "username", "password" }, new String[] { account, m_pwd });
		}
	}

	private void request(final String url, final String[] keys, final String[] vals) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String jsonString = NetUtil.getJSONStringByParams(url, keys, vals);
				// An empty reply posts nothing, so the user gets no message for it.
				if (!jsonString.equals("")) {
					Message msg = m_Handler.obtainMessage();
					msg.what = LOGIN_COMPLETE;
					msg.obj = jsonString;
					m_Handler.sendMessage(msg);
				}
			}
		}).start();
	}

	protected void onLoginComplete(String r) {
		try {
			// Any parse failure, including a bare numeric error code that is not JSON, falls to
			// the catch and is mapped by getErrorString.
			JSONObject jsonObj = new JSONObject(r).getJSONArray("userinfo").getJSONObject(0);
			String nickname = jsonObj.getString("nickname");
			Preferences.Set(this, "userid", String.valueOf(jsonObj.getInt("userid")));
			Preferences.Set(this, "account", jsonObj.getString("username"));
			Preferences.Set(this, "password", m_pwd);
			Preferences.Set(this, "nickname", nickname);
			// sex falls back to "0" when absent; nickname, userid and username must be present, or
			// the catch runs and nothing after the failing field is stored.
			Preferences.Set(this, "sex", jsonObj.optString("sex", "0"));
			// An empty nickname sends the user on to UserLoginStartWork to choose one; either way
			// this screen closes.
			if (nickname.equals("")) {
				startActivity(new Intent(getApplicationContext(), UserLoginStartWork.class));
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
			finish();
		} catch (Exception e) {
			showMessage(getErrorString(r));
		}
	}

	/**
	 * A non-numeric reply or an unlisted code ends in the generic error_user_regerr;
	 * error_user_name and error_user_notexist share one message.
	 */
	private int getErrorString(String r) {
		try {
			switch (Integer.parseInt(r)) {
			case IErrorDef.error_user_existed:
				return R.string.error_user_existed;
			case IErrorDef.error_user_passpwd:
				return R.string.error_user_passpwd;
			case IErrorDef.error_user_name:
			case IErrorDef.error_user_notexist:
				return R.string.error_user_name;
			case IErrorDef.error_user_passname_nil:
				return R.string.error_user_passname_nil;
			case IErrorDef.error_user_passname_toomany:
				return R.string.error_user_passname_toomany;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return R.string.error_user_regerr;
	}

	/**
	 * Fills the third-party user from its profile (type 100 Weibo, 200 QQ, 300 Renren) and binds
	 * it to a user of ours named after the provider and id, with that id as password.
	 */
	protected void onTPUserInfoComplete(String r, int type) {
		TPUserInfo tpUser = new TPUserInfo();
		try {
			JSONObject jsonObj = new JSONObject(r);
			// optInt yields 0 when "ret" is absent, so only a profile carrying a non-zero ret is
			// rejected here.
			if (jsonObj.optInt("ret") != 0) {
				showMessage(R.string.autherror);
				return;
			}
			switch (type) {
			case 100:
				m_pwd = jsonObj.getString("id");
				tpUser.UserName = "weibo_" + m_pwd;
				tpUser.NickName = jsonObj.getString("screen_name");
				break;
			case 200:
				// The QQ id comes from the wrapper that performed the auth, not from the profile
				// JSON.
				m_pwd = m_qqWrapper.getOpenID();
				tpUser.UserName = "qq_" + m_pwd;
				tpUser.NickName = jsonObj.getString("nickname");
				break;
			case 300:
				m_pwd = jsonObj.getString("id");
				tpUser.UserName = "renren_" + m_pwd;
				tpUser.NickName = jsonObj.getString("name");
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			showMessage(R.string.autherror);
			return;
		}
		// The bind reply goes through request, so it lands in onLoginComplete, which saves m_pwd,
		// here the provider id, as the password.
		request(IGlobalDef.URL_BIND_USER, new String[] { "username", "password", "nickname" },
				new String[] { tpUser.UserName, m_pwd, tpUser.NickName });
	}

	/**
	 * onAuthSuccess calls straight into the wrapper's profile request, whose reply reaches
	 * requestResult; a cancel shows nothing.
	 */
	private IAuthSink m_authSink = new IAuthSink() {
		@Override
		public void onAuthSuccess(String result, int authType) {
			// 1 Weibo (result is the uid), 2 QQ, 3 Renren: fetch the profile next
			if (authType == 1)
				m_weiboWrapper.request(UserLogin.this, 100, new String[] { result });
			else if (authType == 2)
				m_qqWrapper.request(UserLogin.this, 200, null);
			else
				m_renrenWrapper.request(UserLogin.this, 300, null);
		}

		@Override
		public void onAuthError() {
			// Posted so that the dialog is shown on the handler's thread, whatever thread the
			// wrapper calls this from.
			m_Handler.sendEmptyMessage(AUTH_ERROR);
		}

		@Override
		public void onAuthCancel() {
		}
	};

	/**
	 * Only posts, so it may be called from any thread; a failed profile request shows the auth
	 * error.
	 */
	@Override
	public void requestResult(String resultData, boolean success, int type) {
		Message msg = m_Handler.obtainMessage();
		msg.what = success ? TPUSERINFO_COMPLETE : AUTH_ERROR;
		msg.obj = resultData;
		msg.arg1 = type;
		m_Handler.sendMessage(msg);
	}

	private void showMessage(int resId) {
		UIUtil.showMessageDialog(getApplicationContext(), getLayoutInflater(), resId, 0);
	}

	/**
	 * Only the Weibo and QQ wrappers receive activity results, and both get every result, so each
	 * has to recognise its own requestCode.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (m_weiboWrapper != null)
			m_weiboWrapper.authorizeCallBack(requestCode, resultCode, data);
		if (m_qqWrapper != null)
			m_qqWrapper.onActivityResult(requestCode, resultCode, data);
	}
}
