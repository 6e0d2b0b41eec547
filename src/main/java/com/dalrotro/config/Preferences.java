/*
 * Stores and reads strings in the private "userinfo" SharedPreferences file. Get returns "" for a
 * missing key, so callers cannot tell it from an empty value.
 */
package com.dalrotro.config;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
	
	public static final String spName = "userinfo";
	
	public static void Set(Context context, String key, String val){
		SharedPreferences settings = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, val);
		// commit writes synchronously, so the value is stored when Set returns.
		editor.commit();
	}
	
	public static String Get(Context context, String key){
		SharedPreferences settings = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
		return settings.getString(key, "");
	}

}
