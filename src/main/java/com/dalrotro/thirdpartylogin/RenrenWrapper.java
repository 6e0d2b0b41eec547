/*
 * Wraps the Renren SDK client for login and a logged-in-user request. The constructor configures
 * the RennClient with app credentials, scope and the bearer token type. auth installs
 * m_loginListener and starts login, which reports success with an empty token and type 3. request
 * with type 300 sends an async GetLoginUserParam call; the reply reaches callBack and is passed to
 * the request sink tagged 300.
 */
package com.dalrotro.thirdpartylogin;

import android.app.Activity;
import android.content.Context;

import com.renn.rennsdk.RennClient;
import com.renn.rennsdk.RennExecutor;
import com.renn.rennsdk.RennResponse;
import com.renn.rennsdk.exception.RennException;
import com.renn.rennsdk.param.GetLoginUserParam;

import org.json.JSONException;
import org.json.JSONObject;

public class RenrenWrapper 
{
	/**
	 * Kept as given; the client is configured straight from the constructor arguments, not from
	 * these fields.
	 */
	private String m_appID;
	private String m_appKey;
	private String m_secretKey;
	
	private Context m_context;
	private Activity m_activity;
	
	private RennClient m_rennClient;
	
	private IAuthSink m_authSink;
	private IRequestSink m_requestSink;
	
	public RenrenWrapper(String appID, String appKey, String secretKey, 
			String scope, Context context, Activity activity) 
	{
		m_appID = appID;
		m_appKey = appKey;
		m_secretKey = secretKey;
		m_context = context;
		m_activity = activity;
		
		m_rennClient = RennClient.getInstance(m_context);
		m_rennClient.init(appID, appKey, secretKey);

		m_rennClient.setScope(scope);
		
		m_rennClient.setTokenType("bearer");
	}
	
	public void auth(IAuthSink authSink)
	{
		m_authSink = authSink;
		
		m_rennClient.setLoginListener(m_loginListener);
		
		m_rennClient.login(m_activity);
	}
	
	public void request(IRequestSink requestSink, int type, String[] params)
	{
		m_requestSink = requestSink;
		
		switch (type)
		{
		// Any type other than 300 only replaces the stored sink.
		case 300:
		{
			getUserInfo();
		}
		break;
		}
		
	}
	
	private void getUserInfo()
	{
		GetLoginUserParam param = new GetLoginUserParam();
		
		try 
		{
			// A RennException here is printed and the sink is told of the failure.
			m_rennClient.getRennService().sendAsynRequest(param, callBack);
		}
		catch (RennException e1) 
		{
			e1.printStackTrace();
			if (m_requestSink != null)
				m_requestSink.requestResult("", false, 300);
		}
	}
	
	protected RennClient.LoginListener m_loginListener = new RennClient.LoginListener()
	{		
		@Override
		public void onLoginSuccess() 
		{
			// Success carries an empty string as the token, with type 3.
			if (m_authSink != null)
        		m_authSink.onAuthSuccess("", 3);
		}
			
		@Override
		public void onLoginCanceled() 
		{
			if (m_authSink != null)
        		m_authSink.onAuthCancel();
		}
	};
	
	protected RennExecutor.CallBack callBack = new RennExecutor.CallBack() 
	{
		@Override
		public void onSuccess(RennResponse response) 
		{
			try 
			{
				// getResponseObject can throw JSONException, which is reported as an empty failed
				// result.
				JSONObject jsonObject = response.getResponseObject();
		
				// The sink gets the response object turned back into a JSON string.
				if (m_requestSink != null)
                	m_requestSink.requestResult(jsonObject.toString(), true, 300);
				
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
				if (m_requestSink != null)
					m_requestSink.requestResult("", false, 300);
			}
		}
		// Failures are reported to the sink as an empty string with success false.
		@Override
		public void onFailed(String errorCode, String errorMessage) 
		{
			if (m_requestSink != null)
				m_requestSink.requestResult("", false, 300);
		}
	};
}
