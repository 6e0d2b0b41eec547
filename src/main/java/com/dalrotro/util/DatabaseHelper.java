package com.dalrotro.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the local message store: one table "message" holding notices (senderid -1) and user
 * messages.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * IF NOT EXISTS: Main's message and notice threads open the store through two helpers at once.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS message (_id INTEGER PRIMARY KEY AUTOINCREMENT, senderid INTEGER, sender TEXT, geo TEXT, msgtype INTEGER, buildtime REAL, msg TEXT, isread INTEGER DEFAULT 0, receiverid INTEGER, url TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS message;");
		onCreate(db);
	}

}
