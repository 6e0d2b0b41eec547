/*
 * Lets a user pick a nickname and commits it when the slider posts MSG_UNLOCKED to m_Handler.
 * onWork reads the userid stored at login and sends the nickname from a background thread, and the
 * reply returns as UPDATE_NICKNAME_COMPLETE on the same handler. An empty name or a non-"0" reply
 * calls reset on the slider so the user can slide again.
 */
package com.dalrotro.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.dalrotro.config.Preferences;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.util.IGlobalDef;
import com.dalrotro.util.NetUtil;
import com.dalrotro.util.UIUtil;
import com.dalrotro.views.SliderRelativeLayout;

/**
 * Asks a logged-in user without a nickname for a stage name; sliding the thumb saves it on the
 * server ("0" = OK) and in the preferences, then closes.
 */
public class UserLoginStartWork extends Activity {
	private static final int UPDATE_NICKNAME_COMPLETE = 1;
	EditText m_etNickname = null;
	SliderRelativeLayout m_slider = null;

	private Handler m_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SliderRelativeLayout.MSG_UNLOCKED:
				onWork();
				break;
			case UPDATE_NICKNAME_COMPLETE:
				onUpdateComplete((String) msg.obj);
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
		setContentView(R.layout.userworkactivity);
		m_etNickname = (EditText) findViewById(R.id.textUserName);
		m_slider = (SliderRelativeLayout) findViewById(R.id.slider);
		// The slider posts MSG_UNLOCKED to this handler; without it, onWork is never called.
		m_slider.setMainHandler(m_Handler);
		findViewById(R.id.userlogin_btnback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	protected void onWork() {
		final String nickname = m_etNickname.getText().toString();
		if (nickname.equals("")) {
			UIUtil.showMessageDialog(getApplicationContext(), getLayoutInflater(), R.string.error_user_nickname, 0);
			m_slider.reset();
			return;
		}
		// Read on the UI thread before the worker starts; the worker only captures the final
		// values.
		final String userid = Preferences.Get(this, "userid");
		new Thread(new Runnable() {
			@Override
			public void run() {
				String[] keys = { "userid", "nickname", "sex", "updatesex" };
				String[] vals = { userid, nickname, "0", "0" };
				String jsonString = NetUtil.getJSONStringByParams(IGlobalDef.URL_MODIFY_NICKNAME, keys, vals);
				// An empty reply posts nothing, so neither finish nor reset runs.
				if (!jsonString.equals("")) {
					Message m = m_Handler.obtainMessage();
					m.what = UPDATE_NICKNAME_COMPLETE;
					m.obj = jsonString;
					m_Handler.sendMessage(m);
				}
			}
		}).start();
	}

	protected void onUpdateComplete(String r) {
		if (r.equals("0")) {
			// Saves the field as it reads now, which can differ from the value sent if it was
			// edited meanwhile.
			Preferences.Set(this, "nickname", m_etNickname.getText().toString());
			finish();
		} else {
			UIUtil.showMessageDialog(getApplicationContext(), getLayoutInflater(), R.string.error_user_cannotbeusednickname, 0);
			m_slider.reset();
		}
	}
}
