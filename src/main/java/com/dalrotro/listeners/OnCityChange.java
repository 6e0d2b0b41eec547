package com.dalrotro.listeners;

import com.dalrotro.contexts.CityContext;

/** 
 * @项目名称: DalroTro
 * @包名: com.dalrotro.listeners
 * @描述: OnCityChange
 */
public interface OnCityChange {
	/**
	 * Passes the newly chosen CityContext.
	 */
	public void CityChange(CityContext city);
}
