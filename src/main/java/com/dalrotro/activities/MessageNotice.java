/*
 * Shows one stored message, picked by the "id" intent extra, in a WebView. setData reads the row
 * from the local "message" table and either loads its url, when that is non-empty, or renders its
 * msg text as UTF-8 HTML.
 */
package com.dalrotro.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.dalrotro.contexts.UserContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.util.DatabaseHelper;

public class MessageNotice extends Activity {

	private static final int GETMESSAGE_COMPLETE = 1;
	public static final String PAR_KEY = "com.dalrotro.activities.MessageNotice";
	/**
	 * Row id from the intent; 0 when the extra is missing.
	 */
	private int m_noticeid=0;
	private DatabaseHelper m_dbHelper;
	
	private ImageView m_btnBack;
	private WebView   m_webView;
	
	/**
	 * 处理各个异步任务的返回数据
	 */
	private Handler m_Handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 获取消息返回
			case GETMESSAGE_COMPLETE:
				break;
			}
		}
	};

	UserContext m_usercontext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Flash.openActivities.add(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message_notice);
		
		Intent intent=getIntent();
		m_noticeid = intent.getIntExtra("id", 0);
		
		initView();
		setListener();
		setData();
		
	}

	private void initView() {
		m_btnBack=(ImageView)findViewById(R.id.message_btnback);
		m_webView=(WebView)  findViewById(R.id.webview);
	}
	
	private void setListener() {
		m_btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void setData() {
		// Set before any content is loaded so the page below uses UTF-8 and can run JavaScript.
		m_webView.getSettings().setDefaultTextEncodingName("utf-8");
		m_webView.getSettings().setJavaScriptEnabled(true);
		
		// Same database name and version as MessageListByUser, so both open the same table.
		m_dbHelper = new DatabaseHelper(this, "message", null, 4);
		SQLiteDatabase sqldb = m_dbHelper.getWritableDatabase();
		if (sqldb != null) {
			// With no matching row the loop does not run and the WebView stays blank; any further
			// row would replace the previous load.
			String sql = "SELECT senderid,sender,geo,msgtype,buildtime,msg,isread, _id,url FROM message WHERE _id="
						+ m_noticeid
						+ ";";
			
			Cursor c = sqldb.rawQuery(sql, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				int senderid = c.getInt(0);
				String sender = c.getString(1);
				int msgtype = c.getInt(3);
				double buildtime = c.getDouble(4);
				String msg = c.getString(5);
				int isread = c.getInt(6);
				int id = c.getInt(7);
				String url=c.getString(8);
				c.moveToNext();
				
				// Both a null url and an empty url render the message body as HTML with no base
				// URL; only a non-empty url loads a remote page.
				if(url==null)
					m_webView.loadDataWithBaseURL(null, msg, "text/html", "utf-8", null);
				else
				{
					if(!url.equals(""))
						m_webView.loadUrl(url);
					else
						m_webView.loadDataWithBaseURL(null, msg, "text/html", "utf-8", null);
				}
			}
			c.close();
			sqldb.close();
			// 如果不设置WebViewClient，请求会跳转系统浏览器
			m_webView.setWebViewClient(new WebViewClient(){
			    @Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url){
	                return false;
	            }
	           });
			
		} 
	}
}
