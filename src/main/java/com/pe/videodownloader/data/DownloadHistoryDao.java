/*
 * Reads and writes download_history rows through DatabaseManager.database, converting each row to
 * or from a DownloadItem. Queries filter on status, either equal to or excluding a value, can be
 * narrowed to one file category by its ordinal, and return the newest rows first by _id. Each
 * update changes one column of the single row matching _id. Every method catches its own
 * exceptions: insert returns -1, the queries return null, and the update and delete methods return
 * nothing.
 */
package com.pe.videodownloader.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.pe.videodownloader.type.FileCategory;

import java.util.ArrayList;
import java.util.List;

public class DownloadHistoryDao {
	public DownloadHistoryDao() {

	}
	
	/**
	 * Returns the new row id from SQLiteDatabase.insert, or -1 on failure. The item's own id is
	 * not written, so the table assigns it.
	 */
	public long insert(DownloadItem downloadItem) {
		long result = -1;
		
		try {
			ContentValues values = new ContentValues();
			values.put("_file_name", downloadItem.getFileName());
			values.put("_file_type", downloadItem.getFileType());
			values.put("_url", downloadItem.getUrl());
			values.put("_hash_url", downloadItem.getHashUrl());
			values.put("_status", downloadItem.getStatus());
			values.put("_file_size", downloadItem.getFileSize());
			values.put("_download_time", downloadItem.getDownloadTime());
			values.put("_total_downloaded", downloadItem.getTotalDownloaded());
			
			result = DatabaseManager.database.insert("download_history", null, values);
		} catch (Exception ex) {
			ex.printStackTrace();
			result = -1;
		}
		
		return result;
	}
	
	/**
	 * The cursor must already be positioned on a row. If any expected column is missing the result
	 * is null, and the query methods add such nulls to their lists unchanged.
	 */
	public DownloadItem fromCursor(Cursor cursor) {
		DownloadItem downloadItem = null;
		
		try {
			downloadItem = new DownloadItem();
			downloadItem.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			downloadItem.setFileType(cursor.getInt(cursor.getColumnIndex("_file_type")));
			downloadItem.setFileName(cursor.getString(cursor.getColumnIndex("_file_name")));
			downloadItem.setHashUrl(cursor.getString(cursor.getColumnIndex("_hash_url")));
			downloadItem.setUrl(cursor.getString(cursor.getColumnIndex("_url")));
			downloadItem.setStatus(cursor.getInt(cursor.getColumnIndex("_status")));
			downloadItem.setDownloadTime(cursor.getLong(cursor.getColumnIndex("_download_time")));
			downloadItem.setFileSize(cursor.getLong(cursor.getColumnIndex("_file_size")));
			downloadItem.setTotalDownloaded(cursor.getLong(cursor.getColumnIndex("_total_downloaded")));
			
		} catch (Exception ex) {
			downloadItem = null;
		}
		return downloadItem;
	}
	
	/**
	 * Status and category are written into the SQL as integers: status 2 with category ordinal 1
	 * gives "_status <> 2 and _file_type = 1". When no row matches, the result is null rather than
	 * an empty list.
	 */
	public List<DownloadItem> queryExcludingStatus(int status, FileCategory category) {
		List<DownloadItem> downloads = null;
		try {
			downloads = new ArrayList<DownloadItem>();
			Cursor myCursor = null;
			
			if (category == null) {
				myCursor = DatabaseManager.database.query(
						"download_history",
						DownloadDatabase.DownloadHistoryTable.columns,
						"_status <> " + status,
						null, null, null, "_id DESC");
			} else {
				myCursor = DatabaseManager.database.query(
						"download_history",
						DownloadDatabase.DownloadHistoryTable.columns,
						"_status <> " + status + " and " + "_file_type = " + category.ordinal(),
						null, null, null, "_id DESC");
			}
			
			if (myCursor != null && myCursor.moveToFirst()) {
				do {
					downloads.add(fromCursor(myCursor));
				} while (myCursor.moveToNext());
				
				// When rows are found, the cursor is closed here and the list is returned; the
				// close below runs only when moveToFirst found nothing.
				myCursor.close();
				if (downloads != null && downloads.size() > 0) {
					return downloads;
				}
			}
			if (myCursor != null) {
				myCursor.close();
			}
			downloads = null;
		} catch (Exception ex) {
			downloads = null;
		}

		return downloads;
	}
	
	public void deleteById(int id) {
		try {
			DatabaseManager.database.delete("download_history",
					"_id=?",
					new String[] { Integer.toString(id) });
		} catch (Exception ex) {
			
		}
		
	}
	
	/**
	 * Matches the row by _id through a bound argument; the number of changed rows is only printed.
	 */
	public void updateStatus(int id, int status) {
		try {
			ContentValues values = new ContentValues();
			values.put("_status", status);
			
			int result = DatabaseManager.database.update("download_history", values,
					"_id=?",
					new String[] { Integer.toString(id) });
			
			System.out.println("Update_result: " + Integer.toString(result));
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * Overwrites the stored time of one history row; errors are ignored.
	 */
	public void updateDownloadTime(int id, long downloadTime) {
		try {
			ContentValues values = new ContentValues();
			values.put("_download_time", downloadTime);
			
			DatabaseManager.database.update("download_history", values,
					"_id=?",
					new String[] { Integer.toString(id) });
			
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * Same flow as queryExcludingStatus, but keeps only rows whose status equals the given value;
	 * returns null when nothing matches or the query throws.
	 */
	public List<DownloadItem> queryByStatus(int status, FileCategory category) {
		List<DownloadItem> downloads = null;
		try {
			downloads = new ArrayList<DownloadItem>();
			Cursor myCursor = null;
			
			if (category == null) {
				myCursor = DatabaseManager.database.query(
						"download_history", DownloadDatabase.DownloadHistoryTable.columns,
						"_status = " + status, null, null, null, "_id DESC");
			} else {
				myCursor = DatabaseManager.database.query(
						"download_history", DownloadDatabase.DownloadHistoryTable.columns,
						"_status = " + status + " and " + "_file_type = " + category.ordinal(), null, null, null, "_id DESC");
			}
			
			if (myCursor != null && myCursor.moveToFirst()) {
				do {
					downloads.add(fromCursor(myCursor));
				} while (myCursor.moveToNext());
				
				myCursor.close();
				if (downloads != null && downloads.size() > 0) {
					return downloads;
				}
			}
			if (myCursor != null) {
				myCursor.close();
			}
			downloads = null;
		} catch (Exception ex) {
			downloads = null;
		}

		return downloads;
	}
	
	/**
	 * Stores the byte count downloaded so far for one history row; errors are ignored.
	 */
	public void updateTotalDownloaded(int id, long totalDownloaded) {
		try {
			ContentValues values = new ContentValues();
			values.put("_total_downloaded", totalDownloaded);
			
			DatabaseManager.database.update("download_history", values,
					"_id=?",
					new String[] { Integer.toString(id) });
			
		} catch (Exception ex) {
			
		}
	}
}
