/*
 * Shows an about screen that displays the app's version name, read from the "versionname"
 * preference, with a back button that closes it. onCreate registers the activity in
 * Flash.openActivities, sets a layout without a title bar, finds the two views and wires the back
 * button.
 */
package com.dalrotro.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrotro.config.Preferences;
import com.dalrotro.contexts.UserContext;
import com.dalrotro.kmcclientrelease.R;

public class AppInfoAbout extends Activity {

	private ImageView m_btnBack;
	private TextView m_textVersion;
	
	UserContext m_usercontext;

	private Handler m_Handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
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
		setContentView(R.layout.appinfo_about);
		initView();
		setListener();
		String vname = Preferences.Get(this, "versionname");
		// The stored version name is shown after a "v" prefix; if the preference is empty, only
		// the prefix is shown.
		m_textVersion.setText("版本:v" + vname);
	}


	private void initView() {

		m_btnBack = (ImageView) findViewById(R.id.message_btnback);
		m_textVersion = (TextView) findViewById(R.id.appinfo_version);

	}


	private void setListener() {
		m_btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
