/*
 * Creates the app's SQLite database with a history table and a thread table, using the SQL strings
 * held in DownloadDatabase. On upgrade it drops both tables and recreates them, so every stored
 * history and thread row is lost whenever databaseVersion rises.
 */
package com.pe.videodownloader.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context) {
		super(context, databaseName, null, databaseVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DownloadDatabase.DownloadHistoryTable.createTable);
		db.execSQL(DownloadDatabase.DownloadThreadTable.createTable);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(DownloadDatabase.DownloadHistoryTable.dropTable);
		db.execSQL(DownloadDatabase.DownloadThreadTable.dropTable);
		onCreate(db);
	}

	/**
	 * Raising this number makes the next open run onUpgrade, which recreates both tables empty.
	 */
	private static int databaseVersion = 2;
	private static String databaseName = "videodownloader.db";
}
