/*
 * Holds the process-wide helper and writable database that both DAOs reach through the static
 * database field. initialize must run before any DAO call, and later calls do nothing once both
 * fields are set.
 */
package com.pe.videodownloader.data;

import android.database.sqlite.SQLiteDatabase;

import com.pe.videodownloader.VideoDownloaderApplication;

public class DatabaseManager {
	public static SQLiteDatabase database;
	public static DatabaseHelper helper;
	
	public static void initialize() {
		if (helper == null && database == null) {
			helper = new DatabaseHelper(VideoDownloaderApplication.getAppContext());
			database = helper.getWritableDatabase();
		}
	}
}
