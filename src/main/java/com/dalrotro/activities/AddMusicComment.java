/*
 * Posts a comment on a song from the signed-in user to the song's owner. The recipient and song
 * ids come from intent extras. The sender id is read from the "userid" preference when the request
 * is built. onPublish first calls checkUser, which opens a login or setup screen unless the
 * account, password and nickname preferences are all set. It then rejects empty text, starts the
 * request on a worker thread and finishes at once. A non-empty reply later reaches
 * onAddCommentComplete through m_Handler, which shows the result dialog.
 */
package com.dalrotro.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalrotro.config.Preferences;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.util.NetUtil;
import com.dalrotro.util.UIUtil;

public class AddMusicComment extends Activity {

	ListView m_listview = null;
	ImageView m_btnBack = null;
	Button m_btnPublish = null;
	EditText m_etComment = null;

	/**
	 * Recipient user id, read from the "touserid" extra.
	 */
	int m_userid;
	int m_myid;
	/**
	 * Id of the song being commented on, read from the "musicid" extra.
	 */
	int m_musicid;

	private final static int ADD_COMMENT_COMPLETE = 1;

	private Handler m_Handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case ADD_COMMENT_COMPLETE:
				onAddCommentComplete(msg.obj);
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
		setContentView(R.layout.musicaddcommentactivity);
		Intent i = getIntent();
		// A missing extra yields 0, which is then sent to the server as the string "0".
		m_userid = i.getIntExtra("touserid", 0);
		m_musicid = i.getIntExtra("musicid", 0);
		m_myid = i.getIntExtra("fromuserid", 0);
		initView();
		setListener();
		setData();
	}

	protected void onAddCommentComplete(Object obj) {
		String r = (String) obj;

		// A reply of "0" means success and any other non-empty reply means failure; both branches
		// call finish.
		if (r.equals("0")) {
			UIUtil.showMessageDialog(this.getApplicationContext(),
					this.getLayoutInflater(), R.string.addcommentsuccess,
					0);

			this.finish();
		} else {
			UIUtil.showMessageDialog(this.getApplicationContext(),
					this.getLayoutInflater(), R.string.addcommenterror,
					0);
			this.finish();
		}
	}

	private void setData() {
	}

	private void setListener() {
		m_btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		m_btnPublish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPublish();
			}
		});
	}

	protected void onPublish() {
		if (checkUser()) {
			// Only an exactly empty string is rejected, so text made only of spaces is sent.
			if (m_etComment.getText().toString().equals("")) {
				UIUtil.showMessageDialog(this.getApplicationContext(),
						this.getLayoutInflater(),
						R.string.requestcommentcontent,
						0);
			} else {

				addComment();
				// Finishes right after starting the request; the worker thread keeps running and
				// posts its reply later.
				finish();
			}

		}

	}

	private void addComment() {
		final String szUrl = "http://203.0.113.10/kcity/web/set_user_add_comment.php";
		final String[] keys = new String[4];
		final String[] vals = new String[4];
		keys[0] = "fromuserid";
		keys[1] = "touserid";
		keys[2] = "comment";
		keys[3] = "musicid";
		// The sender comes from preferences at send time, not from the "fromuserid" extra.
		vals[0] = Preferences.Get(AddMusicComment.this, "userid");
		final String touserid = String.valueOf(m_userid);
		final String musicid = String.valueOf(m_musicid);
		vals[1] = touserid;
		vals[2] = m_etComment.getText().toString();
		vals[3] = musicid;

		new Thread(new Runnable() {

			@Override
			public void run() {

				String r = NetUtil.getJSONStringByParams(szUrl, keys, vals);

				System.out.println("r===" + r);
				// An empty reply is dropped, so no result dialog appears.
				if (r.equals("") == false) {
					Message msg = m_Handler.obtainMessage();
					msg.what = ADD_COMMENT_COMPLETE;
					msg.obj = r;
					m_Handler.sendMessage(msg);
				}

			}

		}).start();

	}

	private void initView() {
		m_btnBack = (ImageView) findViewById(R.id.musiccomment_btnback);
		m_btnPublish = (Button) findViewById(R.id.musiccomment_publish);
		m_etComment = (EditText) findViewById(R.id.musiccomment_edit);
	}

	/**
	 * Returns true only when account, password and nickname are all non-empty. A missing account
	 * or password opens the login screen, a missing nickname opens UserLoginStartWork, and both of
	 * those return false.
	 */
	private boolean checkUser() {
		boolean r = false;
		if (Preferences.Get(this, "account").equals("")
				|| Preferences.Get(this, "password").equals("")) {

			Intent intent = new Intent(
					"com.dalrotro.activities.UserLogin");
			this.startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
		} else if (Preferences.Get(this, "nickname").equals("")) {

			startWork();
		} else {
			r = true;
		}

		return r;
	}

	private void startWork() {
		Intent intent = new Intent(this.getApplicationContext(),
				UserLoginStartWork.class);
		this.startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

}
