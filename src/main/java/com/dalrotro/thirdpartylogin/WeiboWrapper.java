/*
 * Signs a user in through the Weibo SDK, then sends user-info or publish requests with the access
 * token it obtained. auth either accepts a stored token or starts single sign-on. The sign-on
 * result comes back through AuthDialogListener, which saves a valid token and notifies the auth
 * sink. The hosting activity's result data must be passed to authorizeCallBack for sign-on to
 * finish. request builds each call from the token that auth last loaded or the listener last set,
 * so auth is expected to run first.
 */
package com.dalrotro.thirdpartylogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.sso.SsoHandler;
import com.weibo.sdk.android.util.AccessTokenKeeper;

public class WeiboWrapper
{
	private Weibo m_Weibo;
	private Activity m_activiy;
	private Context m_context;
	private IAuthSink m_authSink;
	private IRequestSink m_requestSink;
	private Oauth2AccessToken m_AccessToken;
	private SsoHandler m_SsoHandler; 
	
	public WeiboWrapper(Activity activity, String appKey, String redirectUrl, String aScope)
	{
		m_Weibo = Weibo.getInstance(appKey, redirectUrl, aScope);
		m_activiy = activity;
		m_context = m_activiy;
	}
	
	public void auth(IAuthSink authSink, boolean cache)
	{
		m_authSink = authSink;

		m_AccessToken = AccessTokenKeeper.readAccessToken(m_context);
		// With cache false a stored token is ignored and sign-on always runs; the cached path
		// reports an empty uid because no uid is read here.
		if (cache && m_AccessToken.isSessionValid())
		{
			if (m_authSink != null)
				m_authSink.onAuthSuccess("", 1);			
		}
		else
		{
			// Each non-cached auth makes a new SsoHandler, and authorizeCallBack reaches only the
			// most recent one.
			m_SsoHandler = new SsoHandler(m_activiy, m_Weibo);
			m_SsoHandler.authorize(new AuthDialogListener(), null);
		}
	}
	
	public void request(IRequestSink requestSink, int type, String[] params)
	{
		m_requestSink = requestSink;
		
		// Code 100 fetches info for params[0] and 101 publishes params[0] as a status; other codes
		// and null or empty params do nothing, though the request sink is still replaced.
		switch(type)
		{
		case 100:
			if (params != null && params.length != 0)
				getUserInfo(params[0]);
			break;
		case 101:
			if (params != null && params.length != 0)
				publish(params[0]);
			break;
		default:
			break;
		}
	}
	
	private void getUserInfo(String uid)
	{
		WeiboUserInfo wui = new WeiboUserInfo(m_AccessToken, m_requestSink);		
		wui.requestUserInfo(uid);
	}
	
	private void publish(String status)
	{
		WeiboPublish wpl = new WeiboPublish(m_AccessToken, m_requestSink);		
		wpl.requestPublish(status);
	}
	
	public void authorizeCallBack(int requestCode, int resultCode, Intent data)
	{
		// m_SsoHandler stays null until auth takes the sign-on path, so results that arrive before
		// then are dropped.
		if (m_SsoHandler != null)
			m_SsoHandler.authorizeCallBack(requestCode, resultCode, data);
	}

	class AuthDialogListener implements WeiboAuthListener
	{
		@Override
		public void onComplete(Bundle values)
		{
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			String uid = values.getString("uid");
			m_AccessToken = new Oauth2AccessToken(token, expires_in);
			// Only a valid token is saved for later cached logins, but the sink is told
			// onAuthSuccess either way.
			if (m_AccessToken.isSessionValid())
			{
				AccessTokenKeeper.keepAccessToken(m_context, m_AccessToken);
			}
			
			if (m_authSink != null)
				m_authSink.onAuthSuccess(uid, 1);		
		}

		@Override
		public void onError(WeiboDialogError e)
		{
			if (m_authSink != null)
				m_authSink.onAuthError();
		}

		@Override
		public void onCancel()
		{
			if (m_authSink != null)
				m_authSink.onAuthCancel();
		}

		@Override
		public void onWeiboException(WeiboException e)
		{
			// Dialog errors and SDK exceptions both end in onAuthError, and the cause is not
			// passed on.
			if (m_authSink != null)
				m_authSink.onAuthError();
		}
	}
}
