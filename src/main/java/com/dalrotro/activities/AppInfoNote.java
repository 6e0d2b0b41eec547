/*
 * Shows a fixed web page of app notes in a WebView under a title-less window, with a back image
 * that closes the activity. onCreate builds the view, then wires the back listener, then starts
 * the page load; the handler reacts to no message.
 */
package com.dalrotro.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.dalrotro.contexts.UserContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.util.DatabaseHelper;

public class AppInfoNote extends Activity {
	private static final int GETMESSAGE_COMPLETE = 1;
	private DatabaseHelper m_dbHelper;
	private ImageView m_btnBack;
	private WebView m_webView;
	UserContext m_usercontext;
	private Handler m_Handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case GETMESSAGE_COMPLETE:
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
		// Window features must be requested before setContentView, or Android throws at runtime.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.appinfo_note);
        // initView must run first because setListener and setData use the view fields it fills.
        initView();
        setListener();
        setData();
	}
	private void initView(){
		m_btnBack = (ImageView)findViewById(R.id.message_btnback);
		m_webView = (WebView)findViewById(R.id.webview);
	}
	private void setListener(){
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppInfoNote.this.finish();
			}
		});
	}
	private void setData(){
		m_webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets this WebView load clicked links itself instead of passing
				// them to an outside browser.
				return false;
			};
		});
		m_webView.loadUrl("http://203.0.113.10/kcity/web/note.html");
	}
}
