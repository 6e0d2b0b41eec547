/*
 * Lists the locally stored messages the current user received from one sender, named by the
 * "where" intent extra, newest first. startGetMessage reads the SQLite "message" table on a worker
 * thread into a MessageListAdapter, then posts GETMESSAGE_COMPLETE so the handler attaches the
 * adapter on the main thread. The activity itself handles item clicks: a remove click deletes the
 * row, any other click marks it read and opens the sender's home or a notice page. The clear
 * button deletes every message from that sender, and both it and the loader lock on m_dbHelper so
 * they do not run at the same time.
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
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrotro.adapters.MessageListAdapter;
import com.dalrotro.contexts.MessageContext;
import com.dalrotro.contexts.UserContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.OnListViewClick;
import com.dalrotro.util.DatabaseHelper;
import com.dalrotro.util.IGlobalDef;

public class MessageListByUser extends Activity implements
		OnListViewClick, OnScrollListener {
	private ImageView m_btnBack;
	private DatabaseHelper m_dbHelper;

	private ListView m_listview;
	private TextView m_tvTitle;

	/**
	 * Sent by the loader thread once every row is in the adapter.
	 */
	private static final int GETMESSAGE_COMPLETE = 1;
	private int m_currentPage = 0;

	private Button m_btnClear = null;

	/**
	 * 处理各个异步任务的返回数据
	 */
	private Handler m_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 获取消息返回

			case GETMESSAGE_COMPLETE:
				onGetMessageComplete();
				break;
			}
		}
	};

	/**
	 * Supplies the userid that restricts the query to messages this user received.
	 */
	UserContext m_usercontext;
	/**
	 * Sender name used as the filter; "false" and the empty string get fixed titles in setData.
	 */
	private String m_where;

	private MessageListAdapter m_mlAdapter = null;
	private int m_visibleLastIndex = 0; // 最后的可视项索引
	private boolean m_loadAllComplete = false; // 是否下载完全部帖子
	private MessageContext m_currentMessageContext = null;

	// 记录当前点击的消息
	OnListViewClick onMessageClick = new OnListViewClick() {
		@Override
		public boolean OnListViewItemClick(Object object, int type) {
			MessageContext mc = (MessageContext) object;
			m_currentMessageContext = mc;
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Flash.openActivities.add(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.messagelistbyuser);

		m_usercontext = UserContext.buildContextByPreferences(this);
		Intent intent = getIntent();
		// Callers must supply the "where" extra, since setData calls equals on it.
		m_where = intent.getStringExtra("where");
		initView();
		setListener();
		setData();
	}

	/**
	 * The list stays empty until the loader finishes, because the adapter is attached only here.
	 */
	protected void onGetMessageComplete() {
		m_listview.setAdapter(m_mlAdapter);
	}

	protected void onGetListComplete(Object obj) {
	}

	private void initView() {
		m_btnBack = (ImageView) findViewById(R.id.message_btnback);
		m_listview = (ListView) findViewById(R.id.message_list);
		m_tvTitle = (TextView) findViewById(R.id.messagelist_title);

		m_btnClear = (Button) findViewById(R.id.messageclear);

	}

	private void setListener() {
		m_listview.setOnScrollListener(this);
		m_btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		m_btnClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// waits for the loading thread, which reads into the same adapter and database
				synchronized (m_dbHelper) {
					m_mlAdapter.clearData();
					m_mlAdapter.notifyDataSetChanged();

					SQLiteDatabase sqldb = m_dbHelper.getWritableDatabase();
					if (sqldb != null) {
						String sql = "DELETE FROM message WHERE sender=?;";
						sqldb.execSQL(sql, new Object[] { m_where });
						sqldb.close();
					}
				}
			}
		});
	}

	private void setData() {
		m_mlAdapter = new MessageListAdapter(this);
		// Registers this activity, so OnListViewItemClick below receives the remove and open
		// events.
		m_mlAdapter.setOnListViewClick(this);
		m_tvTitle.setText(m_where);
		// "false" shows the system-messages title and the empty string shows the city-announcement
		// title; any other value shows the sender name.
		if (m_where.equals("false")) {
			m_tvTitle.setText("系统消息");
		}
		if (m_where.equals("")) {
			m_tvTitle.setText("城市公告");
		}
		startGetMessage();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// For example, firstVisibleItem 3 with 5 visible rows gives index 7.
		m_visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int itemsLastIndex = m_listview.getAdapter().getCount() - 1; // 数据集最后一项的索引
		// Fires only when scrolling stops with the last data row visible; e.g. 8 items give last
		// index 7, and then only a log line is printed.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& m_visibleLastIndex == itemsLastIndex) {
			// 如果是自动加载,可以在这里放置异步加载数据的代码
			if (!m_loadAllComplete) {
				System.out.println("load more data");
			}
		}
	}

	private void startGetMessage() {
		// Database name "message" at version 4, the same as MessageNotice opens; the helper also
		// serves the clear button and item clicks.
		m_dbHelper = new DatabaseHelper(this, "message", null, 4);
		m_usercontext = UserContext.buildContextByPreferences(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Holds the lock for the whole read so the clear button cannot empty the adapter
				// halfway through.
				synchronized (m_dbHelper) {
					SQLiteDatabase sqldb = m_dbHelper.getWritableDatabase();
					if (sqldb != null) {
						// The userid is put straight into the SQL text, while the sender is bound
						// as a parameter.
						String sql = "SELECT senderid,sender,geo,msgtype,buildtime,msg,isread, _id FROM message WHERE receiverid="
								+ m_usercontext.userid
								+ " AND sender=?"
								+ " ORDER BY buildtime desc;";

						Cursor c = sqldb.rawQuery(sql, new String[] { m_where });
						// On an empty result isAfterLast is already true, so the loop body never
						// runs.
						c.moveToFirst();
						while (!c.isAfterLast()) {
							int senderid = c.getInt(0);
							String sender = c.getString(1);
							int msgtype = c.getInt(3);
							double buildtime = c.getDouble(4);
							String msg = c.getString(5);
							int isread = c.getInt(6);
							int id = c.getInt(7);
							// Advancing before the object is built keeps the loop moving; the
							// selected geo column is not read.
							c.moveToNext();

							MessageContext mc = new MessageContext();
							mc.id = id;
							mc.sender = sender;
							mc.senderID = senderid;
							mc.msgType = msgtype;
							mc.message = msg;
							mc.isread = isread;
							mc.buildtime = buildtime;
							m_mlAdapter.addData(mc);
						}
						c.close();
						sqldb.close();

						// Sent only when the database opened; otherwise the list never gets its
						// adapter.
						Message m = m_Handler.obtainMessage();
						m.what = GETMESSAGE_COMPLETE;
						m_Handler.sendMessage(m);
					}
				}
			}
		}).start();
	}

	@Override
	public boolean OnListViewItemClick(Object object, int type) {
		MessageContext mc = (MessageContext) object;
		if (type == MessageListAdapter.ON_REMOVE) {
			SQLiteDatabase sqldb = m_dbHelper.getWritableDatabase();
			if (sqldb != null) {
				String sql = "DELETE FROM message WHERE _id=" + mc.id + ";";
				sqldb.execSQL(sql);
				sqldb.close();
			} else
				return false;
		} else {
			SQLiteDatabase sqldb = m_dbHelper.getWritableDatabase();
			if (sqldb != null) {
				String sql = "UPDATE message SET isread = 1 WHERE _id="
						+ mc.id + ";";
				sqldb.execSQL(sql);
				sqldb.close();
			} else
				return false;
			if(mc.msgType < IGlobalDef.MSG_TYPE_SYSTEM && mc.msgType >=IGlobalDef.MSG_TYPE_USER)
			{
				UserContext uc = new UserContext();
				uc.userid = mc.GetSenderID();
				uc.nickname = mc.GetSender();
				Intent intent = new Intent(this, UserHome.class);
				Bundle b = new Bundle();
				// UserHome reads the parcel under its own class name as the key.
				b.putParcelable("com.dalrotro.activities.UserHome", uc);
				intent.putExtras(b);
				startActivity(intent);
			}
			else if(mc.sender.equals(""))
			{
				Intent intent = new Intent(this, MessageNotice.class);
				// MessageNotice looks the message up again by this row id.
				intent.putExtra("id", mc.id);
				startActivity(intent);
			}
		}
		return true;
	}

}
