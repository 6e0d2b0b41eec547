/*
 * An untitled dialog holds one editable message field, an OK button and a close icon. On OK, the
 * typed text goes to the registered FlatDialogButtonListener and the dialog closes. The layout
 * comes from the layoutResID passed to the three-argument constructor and must contain the ids
 * looked up in initView. Views are bound only in onCreate, so setHideCloseButton, setContentText
 * and clearContent work only after the dialog has been created, for example after show().
 */
package com.dalrotro.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.FlatDialogButtonListener;

public class ChatDialogView extends Dialog
{
	public static final int BUTTON_TYPE_1 = 1;
	private String m_Content;
	private ImageView m_DialogCloseButton;

	private Button m_button1_ok;
	private EditText m_txtMessage;
	private FlatDialogButtonListener m_buttonsListener;
	int layoutResID;

	public ChatDialogView(Context context, int theme, int layoutResID)
	{
		super(context, theme);
		this.layoutResID = layoutResID;
	}

	public ChatDialogView(Context context)
	{
		super(context);
	}

	protected ChatDialogView(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
	}

	public void setHideCloseButton()
	{
		m_DialogCloseButton.setVisibility(View.INVISIBLE);
	}

	public void setButtonsType(int buttonsType)
	{
	}

	public void SetButtonsText(String okText, String cancelText, String neutralText)
	{
	}

	/**
	 * The listener may be null; in that case OK only dismisses the dialog.
	 */
	public void setButtonsListener(FlatDialogButtonListener fbl)
	{
		m_buttonsListener = fbl;
	}

	public void setContentText(String content)
	{
		m_Content = content;
		m_txtMessage.setText(m_Content);
	}
	public void clearContent()
	{
		m_txtMessage.setText("");
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(layoutResID);
		initView();
		setButtonClickListener();
	}

	private void initView()
	{
		m_DialogCloseButton = (ImageView) findViewById(R.id.dialog_btn_close);
		m_button1_ok = (Button) findViewById(R.id.dialog_btn_buttons_1_ok);
		m_txtMessage = (EditText) findViewById(R.id.messagechat_message);
	}

	private void setButtonClickListener()
	{
		m_DialogCloseButton.setClickable(true);
		m_DialogCloseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
		// Every touch on the close icon dismisses, starting with the press. Returning false still
		// lets the click listener run.
		m_DialogCloseButton.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				dismiss();
				return false;
			}
		});

		m_button1_ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The text is read at click time, before dismiss, and passed as a String copy of
				// the field's contents.
				if (m_buttonsListener != null)
				{
					m_buttonsListener.OnButtons1_OK_Click(m_txtMessage.getText().toString());
				}
				dismiss();
			}
		});
	}
}
