/*
 * An untitled message dialog has scrollable content text, a close icon and three alternative
 * button rows holding one, two or three buttons. setButtonsType shows one row and records the
 * type. SetButtonsText then uses that type to choose which buttons get labels, so the type must be
 * set before the text. Each button reports through its own FlatDialogButtonListener callback, if a
 * listener is set, and then dismisses. View references are filled in onCreate, so the button and
 * close-icon setters need the dialog created first. setContentText can be called earlier, because
 * initView applies the stored content. The result code is only stored for callers to set and read.
 */
package com.dalrotro.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.FlatDialogButtonListener;

public class FlatDialogView extends Dialog
{
	public static final int BUTTON_TYPE_1 = 1;
	public static final int BUTTON_TYPE_2 = 2;
	public static final int BUTTON_TYPE_3 = 3;
	private String m_Content;
	private ImageView m_DialogCloseButton;
	private Button m_button1_ok;
	private Button m_button2_ok, m_button2_cancle;
	private Button m_button3_ok, m_button3_neutral, m_button3_cancle;
	private LinearLayout m_LL_buttons1, m_LL_buttons2, m_LL_buttons3;
	private FlatDialogButtonListener m_buttonsListener;
	/**
	 * The default type affects only SetButtonsText. Which row is visible comes from the layout
	 * until setButtonsType is called.
	 */
	private int m_ButtonType = BUTTON_TYPE_2;
	private TextView m_contenTextView;
	/**
	 * The code stays 0 until setResultCode is called; nothing in the dialog changes it.
	 */
	private int m_resultCode = 0;
	int layoutResID;

	public FlatDialogView(Context context)
	{
		super(context);
	}

	public FlatDialogView(Context context, int theme, int layoutResID)
	{
		super(context, theme);
		this.layoutResID = layoutResID;
	}

	protected FlatDialogView(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
	}

	public void setHideCloseButton()
	{
		m_DialogCloseButton.setVisibility(View.INVISIBLE);
	}

	public void setButtonsType(int buttonsType)
	{
		m_ButtonType = buttonsType;
		// All rows are hidden first, and INVISIBLE keeps their layout space. A type other than 1,
		// 2 or 3 leaves every row hidden.
		m_LL_buttons1.setVisibility(View.INVISIBLE);
		m_LL_buttons2.setVisibility(View.INVISIBLE);
		m_LL_buttons3.setVisibility(View.INVISIBLE);
		if (m_ButtonType == BUTTON_TYPE_1)
		{
			m_LL_buttons1.setVisibility(View.VISIBLE);
		}
		else if (m_ButtonType == BUTTON_TYPE_2)
		{
			m_LL_buttons2.setVisibility(View.VISIBLE);
		}
		else if (m_ButtonType == BUTTON_TYPE_3)
		{
			m_LL_buttons3.setVisibility(View.VISIBLE);
		}
	}

	public void SetButtonsText(String okText, String cancelText, String neutralText)
	{
		// A type other than 1, 2 or 3 labels nothing. With type 1 only okText is used, and with
		// type 2 neutralText is ignored.
		if (m_ButtonType == BUTTON_TYPE_1)
		{
			m_button1_ok.setText(okText);
		}
		else if (m_ButtonType == BUTTON_TYPE_2)
		{
			m_button2_ok.setText(okText);
			m_button2_cancle.setText(cancelText);
		}
		else if (m_ButtonType == BUTTON_TYPE_3)
		{
			m_button3_ok.setText(okText);
			m_button3_cancle.setText(cancelText);
			m_button3_neutral.setText(neutralText);
		}
	}

	public void setButtonsListener(FlatDialogButtonListener fbl)
	{
		m_buttonsListener = fbl;
	}

	/**
	 * 返回码
	 * @param resultCode
	 */
	public void setResultCode(int resultCode)
	{
		this.m_resultCode = resultCode;
	}

	public int getResultCode()
	{
		return m_resultCode;
	}

	public void setContentText(String content)
	{
		m_Content = content;
		// The null check lets this run before onCreate. The value kept in m_Content is applied
		// when initView runs.
		if (m_contenTextView != null)
		{
			m_contenTextView.setText(content);
		}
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
		m_button2_ok = (Button) findViewById(R.id.dialog_btn_buttons_2_ok);
		m_button2_cancle = (Button) findViewById(R.id.dialog_btn_buttons_2_cancel);
		m_button3_ok = (Button) findViewById(R.id.dialog_btn_buttons_3_ok);
		m_button3_neutral = (Button) findViewById(R.id.dialog_btn_buttons_3_neutral);
		m_button3_cancle = (Button) findViewById(R.id.dialog_btn_buttons_3_cancel);
		m_contenTextView = (TextView) findViewById(R.id.dialog_contenttext);

		m_LL_buttons1 = (LinearLayout) findViewById(R.id.dialog_buttons_1);
		m_LL_buttons2 = (LinearLayout) findViewById(R.id.dialog_buttons_2);
		m_LL_buttons3 = (LinearLayout) findViewById(R.id.dialog_buttons_3);
		m_contenTextView.setText(m_Content);
		// ScrollingMovementMethod lets long content scroll inside the text view.
		m_contenTextView.setMovementMethod(new ScrollingMovementMethod());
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

			public void onClick(View v)
			{

				if (m_buttonsListener != null)
				{
					// This dialog has no input field, so the one-button OK passes an empty string
					// to the same callback that ChatDialogView uses for its typed text.
					m_buttonsListener.OnButtons1_OK_Click("");
				}
				dismiss();
			}
		});
		m_button2_ok.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{

				if (m_buttonsListener != null)
				{
					m_buttonsListener.OnButtons2_OK_Click();
				}
				dismiss();
			}
		});
		m_button2_cancle.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{

				if (m_buttonsListener != null)
				{
					m_buttonsListener.OnButtons2_CANCEL_Click();
				}
				dismiss();
			}
		});
		m_button3_ok.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{

				if (m_buttonsListener != null)
				{
					m_buttonsListener.OnButtons3_OK_Click();
				}
				dismiss();
			}
		});
		m_button3_neutral.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{

				if (m_buttonsListener != null)
				{
					m_buttonsListener.OnButtons3_NEUTRAL_Click();
				}
				dismiss();
			}
		});
		m_button3_cancle.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{

				if (m_buttonsListener != null)
				{
					m_buttonsListener.OnButtons3_CANCEL_Click();
				}
				dismiss();
			}
		});
	}
}
