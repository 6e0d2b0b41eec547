/*
 * Wraps the Tencent SDK for QQ login and a user-info request, reporting through an IAuthSink and
 * an IRequestSink. auth stores the auth sink and starts login. The SDK's answer reaches
 * BaseUiListener, which saves the access token through QQAcceessTokenKeeper and reports success
 * with type 2. request stores the request sink and, for type 200, starts an async user-info call.
 * Its replies and failures reach BaseApiListener and are reported with type 200. onActivityResult
 * forwards the hosting activity's results to the SDK.
 */
package com.dalrotro.thirdpartylogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class QQWrapper 
{
	private Context m_context;
	private Activity m_activity;
	
	private String m_appID;
	/**
	 * Created once in the constructor; other methods use it without a null check, except
	 * onActivityResult.
	 */
	private Tencent m_tencent;
	
	/**
	 * Each sink is replaced by the latest auth or request call, so only the most recent caller
	 * hears about outstanding replies.
	 */
	private IAuthSink m_authSink;
	private IRequestSink m_requestSink;
	
	private QQAcceessTokenKeeper m_acceessTokenKeeper;
	
	public QQWrapper(String appID, Context context, Activity activity) 
	{
		m_context = context;
		m_activity = activity;
		m_appID = appID;
		
		m_tencent = Tencent.createInstance(m_appID, m_context);
		
	}
	
	public void auth(IAuthSink authSink)
	{
		m_authSink = authSink;
		
		m_tencent.logout(m_context);
		
		if (m_tencent.isSessionValid()) 
		{
			System.out.println("Valid..............");
		}
		
		// The anonymous subclass only calls the base doComplete, which does nothing; the token
		// handling happens in BaseUiListener.onComplete.
		IUiListener listener = new BaseUiListener()
		{
			@Override
            protected void doComplete(JSONObject values) 
			{
                super.doComplete(values);
            }
		};
		
		// The scope string lists every permission asked for at login; the outcome arrives on
		// listener.
		m_tencent.login(m_activity, "get_user_info,get_simple_userinfo,get_user_profile,get_app_friends,add_share,add_topic,list_album,upload_pic,add_album,set_user_face,get_vip_info,get_vip_rich_info,get_intimate_friends_weibo,match_nick_tips_weibo", listener);
	}
	
	public void request(IRequestSink requestSink, int type, String[] params)
	{
		m_requestSink = requestSink;
		
		// Only type 200 starts a request; any other type just replaces the stored sink and sends
		// nothing.
		switch (type)
		{
		case 200:
		{
			getUserInfo();
		}
		break;
		}
		
	}
	
	private void getUserInfo() 
	{
        // Without a valid session and an open id, nothing is sent and the request sink is never
        // called.
        if (m_tencent.isSessionValid() && m_tencent.getOpenId() != null)
        {
            IRequestListener requestListener = new BaseApiListener("get_simple_userinfo", false);
            
            m_tencent.requestAsync("user/get_simple_userinfo", null,
                    "GET", requestListener, null);
        }
    }
	
	public String getOpenID()
	{
		// Returns the empty string instead of null when there is no valid session or open id.
		if (m_tencent.isSessionValid() && m_tencent.getOpenId() != null)
            return m_tencent.getOpenId();
		else
			return "";
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
        if (m_tencent != null) 
        {
            m_tencent.onActivityResult(requestCode, resultCode, data);
        }

        // Always returns false, whether or not the SDK used the result.
        return false;
    }
	
	class BaseUiListener implements IUiListener 
	{
        @Override
        public void onComplete(JSONObject response)
        {
            try 
            {
                // A nonzero ret tells the sink of an error and ends the method: doComplete is not
                // called.
                int ret = response.getInt("ret");
                if (ret != 0) 
                {
                    if (m_authSink != null)
                    	m_authSink.onAuthError();
                    return;
                }
                // On ret 0 the token is saved before the sink hears of success, so a sink reading
                // QQAcceessTokenKeeper in onAuthSuccess sees the new value.
                String accessToken = response.getString("access_token");
                QQAcceessTokenKeeper.keepAccessToken(m_context, accessToken);
                
                if (m_authSink != null)
                	m_authSink.onAuthSuccess(accessToken, 2);
            } 
            catch (JSONException e) 
            {
                e.printStackTrace();
                if (m_authSink != null)
                	m_authSink.onAuthError();
            }
            
            // A JSON error still reaches doComplete, after the sink is told of the error.
            doComplete(response);
        }
        
        protected void doComplete(JSONObject values)
        {
        	
        }

        @Override
        public void onError(UiError e)
        {
            Log.e("QQWrapper::onError", e.errorMessage);
            
            if (m_authSink != null)
            	m_authSink.onAuthError();
        }

        @Override
        public void onCancel() 
        {
        	if (m_authSink != null)
            	m_authSink.onAuthCancel();
        }
    }
	
	/**
	 * Handles replies to requestAsync; mScope is the scope reused if re-authorization runs, and
	 * mNeedReAuth turns that path on.
	 */
	private class BaseApiListener implements IRequestListener 
	{

        private String mScope = "all";
        private Boolean mNeedReAuth = false;

        public BaseApiListener(String scope, boolean needReAuth) 
        {
            mScope = scope;
            mNeedReAuth = needReAuth;
        }
        
        @Override
        public void onComplete(JSONObject response, Object state)
        {
            doComplete(response, state);
        }

        protected void doComplete(JSONObject response, Object state)
        {
            try 
            {
                int ret = response.getInt("ret");

                // getUserInfo creates this listener with needReAuth false, so this branch is never
                // taken from there; when it is taken, reAuth is posted to the UI thread with a
                // fresh BaseUiListener.
                if (ret == 100030 && mNeedReAuth)
                {
                    Runnable r = new Runnable()
                    {
                        public void run() 
                        {
                            m_tencent.reAuth(m_activity, mScope, new BaseUiListener());
                        }
                    };
                    
                    m_activity.runOnUiThread(r);
                }

                // The sink gets success true whenever ret parses, even when ret is nonzero or a
                // re-auth was just scheduled; the full response JSON is passed on.
                if (m_requestSink != null)
                	m_requestSink.requestResult(response.toString(), true, 200);
            } 
            catch (JSONException e) 
            {
                e.printStackTrace();
                // A response whose ret is missing or not numeric lands here; it is logged and
                // reported as an empty failed result.
                Log.e("QQWrapper::Error", response.toString());
                if (m_requestSink != null)
                	m_requestSink.requestResult("", false, 200);
            }
        }

        /**
         * Network and parse failures are reported to the request sink as an empty string with
         * success false.
         */
        @Override
        public void onIOException(IOException e, Object state)
        {
        	if (m_requestSink != null)
        		m_requestSink.requestResult("", false, 200);
        }

        @Override
        public void onMalformedURLException(MalformedURLException e, Object state)
        {
        	if (m_requestSink != null)
        		m_requestSink.requestResult("", false, 200);
        }

        @Override
        public void onJSONException(JSONException e, Object state)
        {
        	if (m_requestSink != null)
        		m_requestSink.requestResult("", false, 200);
        }

        @Override
        public void onConnectTimeoutException(ConnectTimeoutException e, Object state)
        {
        	if (m_requestSink != null)
        		m_requestSink.requestResult("", false, 200);
        }

        @Override
        public void onSocketTimeoutException(SocketTimeoutException e, Object state)
        {
        	if (m_requestSink != null)
        		m_requestSink.requestResult("", false, 200);
        }

        @Override
        public void onUnknowException(Exception e, Object state)
        {
        	if (m_requestSink != null)
        		m_requestSink.requestResult("", false, 200);
        }

		@Override
		public void onHttpStatusException(HttpStatusException e, Object state) 
		{
			if (m_requestSink != null)
				m_requestSink.requestResult("", false, 200);
		}

		@Override
		public void onNetworkUnavailableException(
				NetworkUnavailableException e, Object state) 
		{
			if (m_requestSink != null)
				m_requestSink.requestResult("", false, 200);
		}
    }
}
