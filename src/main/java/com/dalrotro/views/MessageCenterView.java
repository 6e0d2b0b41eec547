/*
 * Shows a dialog with the signed-in user's avatar, name and a list of message conversations read
 * from a local SQLite table. buildView creates it at full screen width and shows it; onCreate
 * binds the views, fills the header and starts a worker thread that runs three grouped queries and
 * adds one entry per sender to the adapter. That thread sends GETMESSAGE_COMPLETE to a handler,
 * whose onGetMessageComplete attaches the adapter and shows the empty-list text when no rows came
 * back. Item clicks return through OnListViewItemClick, which either deletes a sender's messages
 * or opens that sender's message list.
 */
package com.dalrotro.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrotro.activities.MessageListByUser;
import com.dalrotro.adapters.MessageGroupListAdapter;
import com.dalrotro.config.Preferences;
import com.dalrotro.contexts.MessageContext;
import com.dalrotro.contexts.UserContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.OnListViewClick;
import com.dalrotro.util.DatabaseHelper;
import com.dalrotro.util.ImageLoader;

@SuppressLint("HandlerLeak")
public class MessageCenterView extends Dialog implements OnListViewClick {
	private Context m_context;
	private UserContext m_usercontext;
	private MessageGroupListAdapter m_Adapter = null;

	private ImageView mDialogCloseButton;
	private ImageView m_viewAvatar; // 用户头像
	private TextView m_tvUserName; // 用户名
	private ListView m_lvMessageList; // 私信列表
	private TextView m_tvNoMessage; // 无私信
	private ImageView m_btnSetting; // 跳转设置

	private DatabaseHelper m_dbHelper;
	/**
	 * What-code the worker sends once all three queries are done; handleMessage ignores every
	 * other code.
	 */
	private static final int GETMESSAGE_COMPLETE = 1;

	/**
	 * A Handler built with no looper argument binds to the thread that constructs the dialog, and
	 * onGetMessageComplete runs there.
	 */
	private Handler m_Handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GETMESSAGE_COMPLETE:
				onGetMessageComplete();
				break;

			default:
				break;
			}
		}
	};

	public MessageCenterView(Context context, int theme) {
		super(context, theme);
		m_context = context;
		m_usercontext = UserContext.buildContextByPreferences(context);
	}

	/**
	 * The adapter is attached only here, after the worker has added every row, so the list stays
	 * empty while loading.
	 */
	protected void onGetMessageComplete() {
		m_lvMessageList.setAdapter(m_Adapter);
		// Reset to hidden first, then shown only when the adapter holds zero entries.
		m_tvNoMessage.setVisibility(View.INVISIBLE);
		if (m_Adapter.getCount() == 0) {
			m_tvNoMessage.setVisibility(View.VISIBLE);
		}
	}

	public static void buildView(Activity activity, Context context) {
		final MessageCenterView dialog = new MessageCenterView(context,
				R.style.notitledialog);

		// 获取当前Activity所在的窗体
		Display d = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics metric = new DisplayMetrics();
		// 获取屏幕的宽和高
		d.getMetrics(metric);

		// 获取对话框当前的参数值
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// Width matches the display's pixel width; the height keeps the window's own value.
		lp.width = metric.widthPixels;
		dialogWindow.setAttributes(lp);
		dialogWindow.setWindowAnimations(R.style.mystyle);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this precedes the layout
		// being set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messagecenter);
		initView();
		setData();
	}

	private void setData() {
		m_Adapter = new MessageGroupListAdapter(m_context);
		m_Adapter.setOnListViewClick(this);

		// The avatar loads only for a user with a non-zero id; otherwise the layout's own image
		// stays.
		if (m_usercontext != null && m_usercontext.userid != 0) {
			ImageLoader il = new ImageLoader();
			il.setDefaultImage(R.drawable.noavatar);
			il.loadImage(m_usercontext.GetAvatar(), m_viewAvatar,
					String.valueOf(1));
		}

		String username = Preferences.Get(m_context, "account");
		// An empty account preference shows a not-signed-in text in place of a name.
		if (username.equals("")) {
			m_tvUserName.setText("您还没有登录");
		} else {
			m_tvUserName.setText(username);
		}

		// Runs last, after the adapter exists, because the worker thread adds rows to it.
		startGetMessage();
	}

	private void initView() {
		mDialogCloseButton = (ImageView) findViewById(R.id.packup);
		mDialogCloseButton.setClickable(true);
		m_viewAvatar = (ImageView) findViewById(R.id.messagecenter_useravatar);
		m_tvUserName = (TextView) findViewById(R.id.messagecenter_username);

		m_lvMessageList = (ListView) findViewById(R.id.messagecenter_msglist);
		m_tvNoMessage = (TextView) findViewById(R.id.message_nomessage);
		m_tvNoMessage.setVisibility(View.INVISIBLE);

		m_btnSetting = (ImageView) findViewById(R.id.message_btn_setting);

		setButtonClickListener();
	}

	private void setButtonClickListener() {
		// 关闭
		mDialogCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// This fires on any touch, the press included, and dismisses right away; returning false
		// still lets the click listener see the event.
		mDialogCloseButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				return false;
			}
		});

		// 跳转设置页面
		m_btnSetting.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the touch. Only its press acts, so one tap opens one
				// settings screen. The dialog closes before the settings screen opens.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					dismiss();
					onSetting();
				}
				return true;
			}
		});
	}

	protected void onSetting() {
		Intent intent = new Intent("com.dalrotro.activities.UserInfo");
		m_context.startActivity(intent);
	}

	private void startGetMessage() {
		// Database "message" at version 4; the same helper is reused later for deletes.
		m_dbHelper = new DatabaseHelper(m_context, "message", null, 4);
		// Rebuilt here so the queries use the userid stored at this moment.
		m_usercontext = UserContext.buildContextByPreferences(m_context);

		new Thread(new Runnable() {
			public void run() {
				// Opened on the worker thread to keep disk access off the handler's thread; a null
				// database ends the thread without sending the completion message.
				SQLiteDatabase db = m_dbHelper.getWritableDatabase();
				if (db == null)
					return;

				// The three queries run in a fixed order, so the list shows senderid -1 first,
				// then 0, then positive senders. Each query keeps one row per sender, its newest
				// (max picks the row the other columns come from), ordered by build time, newest
				// first.
				String sql = "SELECT senderid,sender,geo,msgtype,max(buildtime),msg,isread, _id FROM message WHERE receiverid="
						+ m_usercontext.userid
						+ " AND senderid = -1 "
						+ " Group BY senderid ORDER BY buildtime desc;";
				Cursor result = db.rawQuery(sql, null);
				// On an empty result moveToFirst leaves the cursor after the last row, so the loop
				// body does not run.
				result.moveToFirst();
				while (!result.isAfterLast()) {
					int senderid = result.getInt(0);
					String sender = result.getString(1);
					int msgtype = result.getInt(3);
					String msg = result.getString(5);
					int isread = result.getInt(6);
					int id = result.getInt(7);
					result.moveToNext();

					MessageContext mc = new MessageContext();
					mc.id = id;
					mc.sender = sender;
					mc.senderID = senderid;
					mc.msgType = msgtype;
					mc.message = msg;
					mc.isread = isread;
					m_Adapter.addData(mc);
				}
				result.close();

				// Same query shape for senderid 0, added after the -1 group.
				sql = "SELECT senderid,sender,geo,msgtype,max(buildtime),msg,isread, _id FROM message WHERE receiverid="
						+ m_usercontext.userid
						+ " AND senderid = 0 "
						+ " Group BY senderid ORDER BY buildtime desc;";
				result = db.rawQuery(sql, null);
				result.moveToFirst();
				while (!result.isAfterLast()) {
					int senderid = result.getInt(0);
					String sender = result.getString(1);
					int msgtype = result.getInt(3);
					String msg = result.getString(5);
					int isread = result.getInt(6);
					int id = result.getInt(7);
					result.moveToNext();

					MessageContext mc = new MessageContext();
					mc.id = id;
					mc.sender = sender;
					mc.senderID = senderid;
					mc.msgType = msgtype;
					mc.message = msg;
					mc.isread = isread;
					m_Adapter.addData(mc);
				}
				result.close();

				// All positive sender ids, one row for each, added last.
				sql = "SELECT senderid,sender,geo,msgtype,max(buildtime),msg,isread, _id FROM message WHERE receiverid="
						+ m_usercontext.userid
						+ " AND senderid > 0 "
						+ " Group BY senderid ORDER BY buildtime desc;";
				result = db.rawQuery(sql, null);
				result.moveToFirst();
				while (!result.isAfterLast()) {
					int senderid = result.getInt(0);
					String sender = result.getString(1);
					int msgtype = result.getInt(3);
					String msg = result.getString(5);
					int isread = result.getInt(6);
					int id = result.getInt(7);
					result.moveToNext();

					MessageContext mc = new MessageContext();
					mc.id = id;
					mc.sender = sender;
					mc.senderID = senderid;
					mc.msgType = msgtype;
					mc.message = msg;
					mc.isread = isread;
					m_Adapter.addData(mc);
				}
				result.close();

				// Closed before signalling, since the adapter already holds every entry.
				db.close();

				// Delivered on the handler's thread, where onGetMessageComplete attaches the list.
				Message msg = m_Handler.obtainMessage();
				msg.what = MessageCenterView.GETMESSAGE_COMPLETE;
				m_Handler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	public boolean OnListViewItemClick(Object object, int type) {
		// Called by the adapter with the clicked entry. ON_REMOVE deletes every stored message
		// whose sender name matches, with no receiver filter; any other type opens
		// MessageListByUser for that sender name. Returns false only when the database cannot be
		// opened.
		MessageContext mc = (MessageContext) object;
		if (type == MessageGroupListAdapter.ON_REMOVE) {
			// 删除
			SQLiteDatabase db = m_dbHelper.getWritableDatabase();
			if (db == null)
				return false;
			String sql = "DELETE FROM message WHERE sender=?;";
			db.execSQL(sql, new Object[] { mc.sender });
			db.close();
		} else {
			UserContext uc = new UserContext();
			uc.userid = mc.GetSenderID();
			uc.nickname = mc.GetSender();

			Intent intent = new Intent(m_context, MessageListByUser.class);
			Bundle bundle = new Bundle();
			intent.putExtras(bundle);
			// The sender name travels in the "where" extra; the bundle added above is empty.
			intent.putExtra("where", mc.sender);
			m_context.startActivity(intent);
		}
		return true;
	}
}
