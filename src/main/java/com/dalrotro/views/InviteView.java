/*
 * An untitled, full-width dialog shows an invitation message with accept and cancel buttons.
 * Accept notifies m_InviteListener if it is set, and both buttons dismiss. buildView sizes and
 * positions the window, shows it and returns it, so the caller can then set the message. show()
 * runs onCreate synchronously, which binds the views that setContentMessage needs and then runs
 * setData.
 */
package com.dalrotro.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dalrotro.config.Preferences;
import com.dalrotro.contexts.UserContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.OnInviteListener;
import com.dalrotro.util.Image;

@SuppressLint("HandlerLeak")
public class InviteView extends Dialog
{
	private Button m_btnAccept;
	private Button m_btnCancel;
	private Context m_context;
	private UserContext m_usercontext;
	protected TextView m_tvContentText;
	/**
	 * No setter is shown; same-package code or subclasses assign the field directly. While it is
	 * null, accept only dismisses.
	 */
	protected OnInviteListener m_InviteListener = null;
	private static final int GETMESSAGE_COMPLETE = 1;

	public InviteView(Context context, int theme)
	{
		super(context, theme);
		m_context = context;
		m_usercontext = UserContext.buildContextByPreferences(context);
	}

	protected void onGetMessageComplete()
	{
	}

	/**
	 * The dialog is returned after show(), so the caller can call setContentMessage immediately.
	 */
	public static InviteView buildView(Activity activity, Context context)
	{
		InviteView dialog = new InviteView(context, R.style.notitledialog);
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = metric.widthPixels;
		// y is the screen height minus the pixel value Image.dip2px gives for 460. For example, a
		// height of 1920 and a result of 1380 give y = 540.
		lp.y = metric.heightPixels - Image.dip2px(context, 460);
		System.out.println("metric.heightPixels="+metric.heightPixels+", lp.y="+lp.y);
		dialogWindow.setAttributes(lp);
		dialog.show();
		return dialog;
	}
	public void setContentMessage(String str)
	{
		// m_tvContentText is bound in onCreate, so this must be called after the dialog has been
		// shown.
		m_tvContentText.setText(str);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inviteview);
		initView();
		setData();
	}

	private void setData()
	{

		if (m_usercontext != null)
		{
			int userid = m_usercontext.userid;
		}
		// The returned preference value is not kept.
		Preferences.Get(m_context, "account");
		startGetMessage();
	}
	private void initView()
	{
		m_tvContentText = (TextView) findViewById(R.id.dialog_contenttext);
		m_btnAccept = (Button) findViewById(R.id.dialog_btn_buttons_2_ok);
		m_btnCancel = (Button) findViewById(R.id.dialog_btn_buttons_2_cancel);
		setButtonClickListener();
	}
	private void setButtonClickListener()
	{
		m_btnAccept.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(m_InviteListener!=null)
				{
					m_InviteListener.OnInvite();
				}
				dismiss();
			}
		});
		m_btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
	}
	private void startGetMessage()
	{
	}
}
