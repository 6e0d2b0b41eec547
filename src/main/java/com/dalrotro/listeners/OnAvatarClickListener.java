package com.dalrotro.listeners;

import com.dalrotro.contexts.UserContext;

/** 
 * @项目名称: DalroTro
 * @包名: com.dalrotro.listeners
 * @描述: 修改第x个头像
 */
public interface OnAvatarClickListener {
	/**
	 * Passes the UserContext of the avatar that was clicked.
	 */
	public void OnAvatarClick(UserContext userContext);
}
