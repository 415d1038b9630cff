/*
 * Persists the download_thread rows, each linked to a history row by _download_id, through
 * DatabaseManager.database. Rows are inserted, updated by download id plus row id for status or
 * for time and start byte, counted by status to see how many segments are still downloading,
 * listed per download newest first, and deleted as a group. Exceptions are caught in every method
 * and become -1, null, the starting count, or nothing.
 */
package com.pe.videodownloader.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.pe.videodownloader.type.TaskStatus;

import java.util.ArrayList;

public class DownloadThreadDao {
	public DownloadThreadDao() {
		
	}
	
	/**
	 * The table assigns the row id. Returns that id, or -1 if the insert fails.
	 */
	public long insert(DownloadThread downloadThread) {
		long result = -1;
		
		try {
			ContentValues values = new ContentValues();
			values.put("_download_id", downloadThread.getDownloadId());
			values.put("_download_time", downloadThread.getDownloadTime());
			values.put("_total_download", downloadThread.getTotalDownload());
			values.put("_status", downloadThread.getStatus());
			values.put("_start_byte", downloadThread.getStartByte());
			values.put("_end_byte", downloadThread.getEndByte());
			values.put("_start_byte_origin", downloadThread.getStartByteOrigin());
			values.put("_last_modified", downloadThread.getLastModified());
			
			result = DatabaseManager.database.insert("download_thread", null, values);
		} catch (Exception ex) {
			ex.printStackTrace();
			result = -1;
		}
		
		return result;
	}
	
	/**
	 * A null last-modified value is stored as "", so readers get an empty string instead of null;
	 * any missing column makes the whole result null.
	 */
	public DownloadThread fromCursor(Cursor cursor) {
		DownloadThread downloadThread = null;
		
		try {
			downloadThread = new DownloadThread();
			downloadThread.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			downloadThread.setDownloadId(cursor.getInt(cursor.getColumnIndex("_download_id")));
			downloadThread.setDownloadTime(cursor.getLong(cursor.getColumnIndex("_download_time")));
			downloadThread.setTotalDownload(cursor.getLong(cursor.getColumnIndex("_total_download")));
			downloadThread.setStatus(cursor.getInt(cursor.getColumnIndex("_status")));
			downloadThread.setStartByte(cursor.getLong(cursor.getColumnIndex("_start_byte")));
			downloadThread.setStartByteOrigin(cursor.getLong(cursor.getColumnIndex("_start_byte_origin")));
			downloadThread.setEndByte(cursor.getLong(cursor.getColumnIndex("_end_byte")));
			downloadThread.setLastModified(cursor.getString(cursor.getColumnIndex("_last_modified")));
			if (downloadThread.getLastModified() == null) {
				downloadThread.setLastModified("");
			}			
		} catch (Exception ex) {
			downloadThread = null;
		}
		
		return downloadThread;
	}
	
	/**
	 * Deletes every segment row of one download; the number deleted is only printed.
	 */
	public void deleteByDownloadId(int downloadId) {
		try {
			int result = DatabaseManager.database.delete("download_thread",
					"_download_id = " + Integer.toString(downloadId), null);
			System.out.println("deleteStatus: " + result);
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * Both ids must match, so a row id that belongs to another download changes nothing.
	 */
	public void updateStatus(int downloadId, int id, int status) {
		try {
			ContentValues values = new ContentValues();
			values.put("_status", status);
			
			DatabaseManager.database.update("download_thread", values,
					"_download_id=? AND _id=? ",
					new String[] { Integer.toString(downloadId), Integer.toString(id) });	
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void updateTimeAndStartByte(int downloadId, int id, long downloadTime, long startByte) {
		try {
			ContentValues values = new ContentValues();
			values.put("_download_time", downloadTime);
			values.put("_start_byte", startByte);
			
			DatabaseManager.database.update("download_thread", values,
					"_download_id=? AND _id=? ",
					new String[] { Integer.toString(downloadId), Integer.toString(id) });	
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Counts the rows still in DOWNLOADING status, comparing the status column with the enum
	 * ordinal; for example, three segments with two still downloading give 2. The count starts at
	 * 1, so a query that throws reports 1 rather than 0.
	 */
	public int countUnfinished(int downloadId) {
		int count = 1;
		
		try {
			Cursor cursor = DatabaseManager.database.query("download_thread", DownloadDatabase.DownloadThreadTable.columns,
					"_download_id=? AND _status=? ",
					new String[] { Integer.toString(downloadId), Integer.toString(TaskStatus.DOWNLOADING.ordinal()) }, null, null, "_id DESC");
			if (cursor != null) {
				count = cursor.getCount();
			}
			cursor.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		System.out.println("countUnfinishedTask: " + count);
		return count;
	}
	
	/**
	 * Returns null, not an empty list, when the download has no segments or the query throws; rows
	 * that fromCursor could not read are added to the list as null.
	 */
	public ArrayList<DownloadThread> queryByDownloadId(int downloadId) {
		try {
			ArrayList<DownloadThread> result = new ArrayList<DownloadThread>();
			Cursor cursor = DatabaseManager.database.query("download_thread", DownloadDatabase.DownloadThreadTable.columns, 
					"_download_id = " + Integer.toString(downloadId), null, null, null, "_id DESC");
			
			if (cursor != null && cursor.moveToFirst()) {
				do {
					result.add(fromCursor(cursor));
				} while (cursor.moveToNext());
				System.out.println("TotalThreads: " + result.size());
				cursor.close();
				
				return result;
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception ex) {
			return null;
		}
		return null;
	}
}
