/*
 * Flat dialog button callbacks, named by button count and role; only the one-button OK passes a
 * string.
 */
package com.dalrotro.listeners;

/**
 * <br> 扁平化对话框按钮回调接口
 */
public interface FlatDialogButtonListener
{
	 void OnButtons1_OK_Click(String str);

	 void OnButtons2_OK_Click();

	 void OnButtons3_OK_Click();

	 void OnButtons2_CANCEL_Click();

	 void OnButtons3_CANCEL_Click();

	 void OnButtons3_NEUTRAL_Click();
}
