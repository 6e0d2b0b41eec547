/*
 * Fetches a user's profile from the Weibo API by uid with an OAuth2 token and reports the reply to
 * an IRequestSink. requestUserInfo sends a GET through the inherited request method with listener.
 * Success is reported with type 100 and failures with type 0.
 */
package com.dalrotro.thirdpartylogin;

import android.util.Log;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.WeiboParameters;
import com.weibo.sdk.android.api.WeiboAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WeiboUserInfo extends WeiboAPI
{
	private IRequestSink m_requestSink;
	private Oauth2AccessToken m_accessToken;
	
	public WeiboUserInfo(Oauth2AccessToken oauth2AccessToken, IRequestSink requestSink) 
	{
		super(oauth2AccessToken);
		
		m_accessToken = oauth2AccessToken;
		m_requestSink = requestSink;
	}
	
	public void requestUserInfo(String uid)
	{
		String url = "https://api.weibo.com/2/users/show.json";
		WeiboParameters params = new WeiboParameters();
		params.add("access_token", m_accessToken.getToken());
		// uid is added as given, with no check for null or empty.
		params.add("uid", uid);
		
		request(url, params, "GET", listener);
	}
	
	RequestListener listener = new RequestListener() 
	{
		@Override
		public void onIOException(IOException e) 
		{
			Log.e("WeiboUserInfo::IOExcepiton", String.valueOf(e.getMessage()));
			if (m_requestSink != null)
				m_requestSink.requestResult("", false, 0);
		}
		
		@Override
		public void onError(WeiboException e) 
		{
			Log.e("WeiboUserInfo::WeiboException", e.getMessage());
			if (m_requestSink != null)
				m_requestSink.requestResult("", false, 0);
		}
		
		@Override
		public void onComplete4binary(ByteArrayOutputStream ostream) 
		{
			
		}
		
		@Override
		public void onComplete(String response) 
		{
			System.out.println(response);
			
			if (m_requestSink != null)
				m_requestSink.requestResult(response, true, 100);
		}
	};
}
