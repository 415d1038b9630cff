/*
 * Reads and writes download settings as strings in one private SharedPreferences file, each getter
 * falling back to a default when its key is absent. Setters use commit(), which writes to disk
 * synchronously before returning. Numeric settings are stored as strings, so callers must parse
 * them.
 */
package com.pe.videodownloader;

import android.content.Context;
import android.content.SharedPreferences;

public class DownloadPrefs {
	private static String PREF_NAME = "DOWNLOAD_PREF";

	/**
	 * Default is "4" when nothing was stored; the thread getter below uses the same default.
	 */
	public static String getMaxDownloadFile(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return settings.getString("MAX_DOWNLOAD_FILE", "4");
	}

	public static void setMaxDownloadFile(Context ctx, String maxFile) {
		SharedPreferences settings = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("MAX_DOWNLOAD_FILE", maxFile);
		editor.commit();
	}

	public static String getMaxDownloadThread(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return settings.getString("MAX_DOWNLOAD_THREAD", "4");
	}

	public static void setMaxDownloadThread(Context ctx, String maxThread) {
		SharedPreferences settings = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("MAX_DOWNLOAD_THREAD", maxThread);
		editor.commit();
	}

	public static String getAutoDownloadFileTypes(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Default comes from the automatic_download_file_type string resource, the same list
		// FileTypeFilter splits on spaces.
		return settings.getString("AUTO_DOWNLOAD_FILE_TYPES", ctx.getResources().getString(R.string.automatic_download_file_type));
	}

	public static void setAutoDownloadFileTypes(Context ctx, String extensions) {
		SharedPreferences settings = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("AUTO_DOWNLOAD_FILE_TYPES", extensions);
		editor.commit();
	}

	public static String getRootFolder(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Default folder comes from FileUtils when no folder was saved.
		return settings.getString("ROOT_FOLDER", FileUtils.getDefaultRootFolder());
	}

	public static void setRootFolder(Context ctx, String rootFolder) {
		SharedPreferences settings = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("ROOT_FOLDER", rootFolder);
		editor.commit();
	}

	/**
	 * True only when value equals the stored OW_OBJECT string; a null value gives false, since
	 * String.equals(null) is false.
	 */
	public static boolean matchesOwObject(Context ctx, String value) {
		boolean matches = false;
		SharedPreferences settings = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String owObject = settings.getString("OW_OBJECT", "");
		try {
			if (owObject.equals(value)) {
				matches = true;
			}
		} catch (Exception e) {

		}
		return matches;
	}
}
