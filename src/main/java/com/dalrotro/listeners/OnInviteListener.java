package com.dalrotro.listeners;

/** 
 * @项目名称: DalroTro
 * @包名: com.dalrotro.listeners
 * @描述: 点击邀请好朋友
 */
public interface OnInviteListener {

	/**
	 * Called when the invite friends action is clicked.
	 */
	public void OnInvite();
}
