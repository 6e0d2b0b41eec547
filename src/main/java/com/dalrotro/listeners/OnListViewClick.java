/*
 * Callback for a list item click by index; it returns a boolean result.
 */
package com.dalrotro.listeners;

public interface OnListViewClick {
	//点击了第N个
	public boolean OnListViewItemClick(Object context, int index);
}
