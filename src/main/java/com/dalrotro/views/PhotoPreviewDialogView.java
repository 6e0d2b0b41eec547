/*
 * Decodes an image file into a bitmap and shows it in the dialog, with a close button that
 * dismisses it. onCreate inflates the layout chosen by the constructor and looks up both views, so
 * setContentImage does nothing before creation and setHideCloseButton needs the button found
 * there. The result code is a value a caller can set and read back; nothing in this class changes
 * it.
 */
package com.dalrotro.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.FlatDialogButtonListener;

/**
 * A dialog that shows a single image file. The layout comes from the constructor; the
 * one-argument constructor uses dialog_photopreview.
 */
public class PhotoPreviewDialogView extends Dialog {
	private ImageView m_contentView;
	private ImageView m_DialogCloseButton;
	int layoutResID;
	/**
	 * Starts at 0 until setResultCode is called.
	 */
	private int  m_resultCode = 0;

	public PhotoPreviewDialogView(Context context) {
		super(context);
		this.layoutResID = R.layout.dialog_photopreview;
	}

	public PhotoPreviewDialogView(Context context, int theme, int layoutResID) {
		super(context, theme);
		this.layoutResID = layoutResID;
	}

	protected PhotoPreviewDialogView(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public void setHideCloseButton() {
		m_DialogCloseButton.setVisibility(View.INVISIBLE);
	}

	public void setButtonsListener(FlatDialogButtonListener fbl) {
	}

	public void setResultCode(int resultCode) {
		m_resultCode = resultCode;
	}
	
	public int getResultCode() {
		return m_resultCode;
	}
	
	public void setContentImage(String filePath) {
				
				// Before onCreate the view is null and the call is ignored.
				if (m_contentView != null) {
					// decodeFile returns null for a file it cannot decode, which leaves the image
					// view empty.
					Bitmap bm = BitmapFactory.decodeFile(filePath);
					m_contentView.setImageBitmap(bm);
				}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// The chosen layout must contain dialog_btn_close and photopreview_content, which initView
		// looks up.
		setContentView(this.layoutResID);
		initView();
		setButtonClickListener();
	}

	private void initView() {
		m_DialogCloseButton = (ImageView) findViewById(R.id.dialog_btn_close);
		m_contentView = (ImageView)findViewById(R.id.photopreview_content);
	}

	private void setButtonClickListener() {
		// 关闭
		m_DialogCloseButton.setClickable(true);
		m_DialogCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Dismissing leaves m_resultCode as set, so a caller can still read it afterwards.
				dismiss();			
			}
		});
		
	}
}
