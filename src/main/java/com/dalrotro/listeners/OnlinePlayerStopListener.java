package com.dalrotro.listeners;

/** 
 * @项目名称: DalroTro
 * @包名: com.dalrotro.listeners
 * @描述: OnlinePlayerStopListener
 */
public interface OnlinePlayerStopListener {
	/**
	 * Called when online playback stops.
	 */
	public void OnStop();
}
