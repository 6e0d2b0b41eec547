/*
 * Stores one access token string under a fixed key in a private SharedPreferences file and reads
 * it back.
 */
package com.dalrotro.thirdpartylogin;

import android.content.Context;
import android.content.SharedPreferences;

public class QQAcceessTokenKeeper 
{
	private static String sharedName = "qqkeeper";
	private static String accessKey = "qqaccesstoken";
	
	public static String readAccessToken(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences(sharedName, 
				Context.MODE_PRIVATE);
		
		// Returns the empty string when nothing has been stored yet.
		return preferences.getString(accessKey, "");
	}
	
	public static void keepAccessToken(Context context, String accessToken)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(sharedName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(accessKey, accessToken);
		// commit writes synchronously, so the token is on disk when this returns.
		editor.commit();
	}
}
