package com.dalrotro.listeners;

/** 
 * @项目名称: DalroTro
 * @包名: com.dalrotro.listeners
 * @描述: OnGridViewItemClick
 */
public interface OnGridViewItemClick {
	//点击了第N个
	public void OnGridItemClick(Object context, int index);
}
