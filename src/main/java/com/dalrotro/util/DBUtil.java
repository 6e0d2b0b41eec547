package com.dalrotro.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a prebuilt database shipped as a raw resource, copying it to dbFilePath on first use.
 */
public class DBUtil {

	public static SQLiteDatabase openDatabase(Context context, int rawResId, String dbFilePath) {
		File file = new File(dbFilePath);
		if (!file.exists() || file.length() == 0) {
			try {
				InputStream is = context.getResources().openRawResource(rawResId);
				FileOutputStream fos = new FileOutputStream(file);
				byte[] buf = new byte[8192];
				int len;
				while ((len = is.read(buf)) > 0) {
					fos.write(buf, 0, len);
				}
				fos.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return SQLiteDatabase.openOrCreateDatabase(dbFilePath, null);
	}

}
