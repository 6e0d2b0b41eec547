/*
 * A full-width, untitled dialog lists app-info menu entries and opens the matching activity when
 * one is tapped. buildView creates, sizes and shows the dialog. Showing it runs onCreate, which
 * inflates the layout, binds views in initView and then fills the adapter in setData; that order
 * matters because setData writes to views that initView looks up. The dialog registers itself as
 * the adapter's click callback, so taps arrive in OnListViewItemClick, which dispatches on the
 * entry's menu name. A GETMESSAGE_COMPLETE message to the handler rebinds the adapter to the list.
 */
package com.dalrotro.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrotro.activities.AddFeedback;
import com.dalrotro.activities.AppInfoAbout;
import com.dalrotro.activities.AppInfoNote;
import com.dalrotro.activities.AppInfoShared;
import com.dalrotro.adapters.KMenuListAdapter;
import com.dalrotro.config.Preferences;
import com.dalrotro.contexts.KMenuContext;
import com.dalrotro.contexts.UserContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.OnListViewClick;
import com.dalrotro.util.DatabaseHelper;

@SuppressLint("HandlerLeak")
public class AppInfoView extends Dialog implements OnListViewClick
{
	private ImageView mDialogCloseButton;
	private DatabaseHelper m_dbHelper;
	private ListView m_lvMessageList;
	private KMenuListAdapter m_Adapter = null;
	private Context m_context;
	private TextView m_textVersion;
	private UserContext m_usercontext;
	private static final int GETMESSAGE_COMPLETE = 1;
	/**
	 * The handler is bound to the looper of the thread that constructs the dialog. Only
	 * GETMESSAGE_COMPLETE is acted on, by rebinding the adapter; other message codes fall through
	 * the switch and are ignored.
	 */
	private Handler m_Handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case GETMESSAGE_COMPLETE:
					onGetMessageComplete();
					break;
			}
		};
	};
	public AppInfoView(Context context, int theme)
	{
		super(context, theme);
		m_context = context;
		// The user context is read from preferences once, at construction. It may be null, which
		// is why setData checks it.
		m_usercontext = UserContext.buildContextByPreferences(context);
	}

	protected void onGetMessageComplete()
	{
		m_lvMessageList.setAdapter(m_Adapter);
	}

	/**
	 * activity supplies the display metrics and context is used to build the dialog. The window
	 * width is set to the full screen width in pixels before show(), because show() is what
	 * triggers onCreate.
	 */
	public static void buildView(Activity activity, Context context)
	{
		AppInfoView dialog = new AppInfoView(context, R.style.notitledialog);
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = metric.widthPixels;
		dialogWindow.setAttributes(lp);
		dialogWindow.setWindowAnimations(R.style.mystyle);
		// Tapping outside the dialog dismisses it.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Android requires requestWindowFeature to be called before any content is set, so this
		// call must stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appinfo);
		initView();
		setData();
	}

	private void setData()
	{
		// Both values come from preferences as strings, so the label reads like "v:1.2(12)".
		String versionName=Preferences.Get(m_context,"versionname");
		String versionCode=Preferences.Get(m_context,"versioncode");
		m_textVersion.setText("v:"+versionName+"("+versionCode+")");
        
		m_Adapter = new KMenuListAdapter(m_context);
		m_Adapter.setOnListViewClick(this);
		if (m_usercontext != null)
		{
			int userid = m_usercontext.userid;
		}
		{
			KMenuContext kmc=new KMenuContext();
			kmc.menuname="官方活动";
		}
		{
			KMenuContext kmc=new KMenuContext();
			kmc.menuname="关于";
			m_Adapter.addData(kmc);
		}
		{
			KMenuContext kmc=new KMenuContext();
			kmc.menuname="注意事项";
			m_Adapter.addData(kmc);
		}
		{
			KMenuContext kmc=new KMenuContext();
			kmc.menuname="意见反馈";
			m_Adapter.addData(kmc);
		}
		{
			KMenuContext kmc=new KMenuContext();
			kmc.menuname="分享";
			m_Adapter.addData(kmc);
		}
		m_lvMessageList.setAdapter(m_Adapter);
	}

	private void initView()
	{
		mDialogCloseButton = (ImageView) findViewById(R.id.packup);
		mDialogCloseButton.setClickable(true);
		m_lvMessageList = (ListView) findViewById(R.id.appmenu_list);
		m_textVersion=(TextView)findViewById(R.id.appinfo_version);
		setButtonClickListener();
	}

	private void setButtonClickListener()
	{
		mDialogCloseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
		// Every touch event, starting with the press, dismisses the dialog. Returning false still
		// lets the click listener run.
		mDialogCloseButton.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				dismiss();
				return false;
			}
		});

	}

	/**
	 * ON_REMOVE events are ignored. Any other type is dispatched by exact comparison of the menu
	 * name. The method always returns true.
	 */
	@Override
	public boolean OnListViewItemClick(Object object, int type)
	{
		KMenuContext mc = (KMenuContext) object;
		switch (type)
		{
			case KMenuListAdapter.ON_REMOVE:
				break;
			default:
				if(mc.menuname.equals("官方活动"))
				{
					Intent intent = new Intent(m_context, AppInfoNote.class);
					// Each activity gets an empty Bundle, so no extras are passed.
					Bundle bundle = new Bundle();
					intent.putExtras(bundle);
					m_context.startActivity(intent);
				}
				// This starts a new if chain, separate from the check above. This entry and the
				// one above both open AppInfoNote.
				if(mc.menuname.equals("注意事项"))
				{
					Intent intent = new Intent(m_context, AppInfoNote.class);
					Bundle bundle = new Bundle();
					intent.putExtras(bundle);
					m_context.startActivity(intent);
				}
				else if(mc.menuname.equals("关于"))
				{
					Intent intent = new Intent(m_context, AppInfoAbout.class);
					Bundle bundle = new Bundle();
					intent.putExtras(bundle);
					m_context.startActivity(intent);
				}
				else if(mc.menuname.equals("意见反馈"))
				{
					Intent intent = new Intent(m_context, AddFeedback.class);
					Bundle bundle = new Bundle();
					intent.putExtras(bundle);
					m_context.startActivity(intent);
				}
				else if(mc.menuname.equals("分享"))
				{
					Intent intent = new Intent(m_context, AppInfoShared.class);
					Bundle bundle = new Bundle();
					intent.putExtras(bundle);
					m_context.startActivity(intent);
				}
				break;
		}
		return true;
	}
}
