/*
 * Carries one download's record: the source URL and its hash, the target file path, a category
 * index, size, time, bytes downloaded and status, plus in-memory flags for running, finished count
 * and list selection. It can be converted three ways: from DAO columns through the setters, to and
 * from JSON through toString and fromJson, and to and from a Parcel through writeToParcel and the
 * Parcel constructor. The JSON and Parcel forms carry every field, including the three in-memory
 * flags, which the history DAO neither writes nor reads.
 */
package com.pe.videodownloader.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class DownloadItem implements Parcelable {
	private int id;
	private String url;
	private String fileName;
	private int fileType;
	/**
	 * Stays -1 until a size is set, for example by the DAO from the stored column.
	 */
	private long fileSize = -1;
	private long downloadTime;
	private long totalDownloaded;
	private int status;
	private String hashUrl;
	private boolean running = false;
	private int finishedCount = 0;
	private boolean selected = false;
	
	public DownloadItem() {
		
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them, so adding or moving a field
	 * means changing both methods. Booleans are sent as one byte, where any nonzero value means
	 * true.
	 */
	protected DownloadItem(Parcel in) {
		id = in.readInt();
		url = in.readString();
		fileName = in.readString();
		fileType = in.readInt();
		fileSize = in.readLong();
		downloadTime = in.readLong();
		totalDownloaded = in.readLong();
		status = in.readInt();
		hashUrl = in.readString();
		running = in.readByte() != 0;
		finishedCount = in.readInt();
		selected = in.readByte() != 0;
	}
	
	/**
	 * If the text itself does not parse, the result is null. If a key is missing after that point,
	 * parsing stops there and returns a partly filled item with the remaining fields at their
	 * defaults. The keys must match those toString writes, such as "totalDownloaded" and
	 * "countFinished".
	 */
	public static DownloadItem fromJson(String json) {
		DownloadItem downloadItem = null;
		try {
			JSONObject obj = new JSONObject(json);
			downloadItem = new DownloadItem();
			downloadItem.setId(obj.getInt("id"));
			downloadItem.setUrl(obj.getString("url"));
			downloadItem.setFileName(obj.getString("file_name"));
			downloadItem.setFileType(obj.getInt("file_type"));
			downloadItem.setFileSize(obj.getLong("file_size"));
			downloadItem.setDownloadTime(obj.getLong("download_time"));
			downloadItem.setTotalDownloaded(obj.getLong("totalDownloaded"));
			downloadItem.setStatus(obj.getInt("status"));
			downloadItem.setHashUrl(obj.getString("hash_url"));
			downloadItem.setRunning(obj.getBoolean("isRunning"));
			downloadItem.setFinishedCount(obj.getInt("countFinished"));
			downloadItem.setSelected(obj.getBoolean("isSelected"));
			
		} catch (Exception ex) {
			
		}
		
		return downloadItem;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setFileType(int fileType) {
		this.fileType = fileType;
	}
	
	public void setDownloadTime(long downloadTime) {
		this.downloadTime = downloadTime;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public String getFileName() {
		return this.fileName;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setTotalDownloaded(long totalDownloaded) {
		this.totalDownloaded = totalDownloaded;
	}
	
	public void setHashUrl(String hashUrl) {
		this.hashUrl = hashUrl;
	}
	
	public int getFileType() {
		return this.fileType;
	}
	
	public void setFinishedCount(int finishedCount) {
		this.finishedCount = finishedCount;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public long getFileSize() {
		return fileSize;
	}
	
	public long getDownloadTime() {
		return downloadTime;
	}
	
	public long getTotalDownloaded() {
		return totalDownloaded;
	}
	
	public int getStatus() {
		return status;
	}
	
	public String getHashUrl() {
		return hashUrl;
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public int getFinishedCount() {
		return finishedCount;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	/**
	 * Produces the JSON text that fromJson reads. JSONObject.put drops a key whose value is null,
	 * so an item with a null url, fileName or hashUrl does not survive the round trip intact.
	 */
	@Override
	public String toString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", id);
			obj.put("url", url);
			obj.put("file_name", fileName);
			obj.put("file_type", fileType);
			obj.put("file_size", fileSize);
			obj.put("download_time", downloadTime);
			obj.put("totalDownloaded", totalDownloaded);
			obj.put("status", status);
			obj.put("hash_url", hashUrl);
			obj.put("isRunning", running);
			obj.put("countFinished", finishedCount);
			obj.put("isSelected", selected);
		} catch (Exception ex) {
		
		}
		
		return obj.toString();
	}

	/**
	 * Write order must match the Parcel constructor field for field.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(url);
		dest.writeString(fileName);
		dest.writeInt(fileType);
		dest.writeLong(fileSize);
		dest.writeLong(downloadTime);
		dest.writeLong(totalDownloaded);
		dest.writeInt(status);
		dest.writeString(hashUrl);
		dest.writeByte((byte) (running ? 1 : 0));
		dest.writeInt(finishedCount);
		dest.writeByte((byte) (selected ? 1 : 0));
	}
	
	/**
	 * Lets Android rebuild items from a Parcel, for example when one is passed in an Intent extra
	 * or a Bundle.
	 */
	public static final Parcelable.Creator<DownloadItem> CREATOR = new Parcelable.Creator<DownloadItem>() {
        @Override
        public DownloadItem createFromParcel(Parcel in) {
            return new DownloadItem(in);
        }

        @Override
        public DownloadItem[] newArray(int size) {
            return new DownloadItem[size];
        }
    };
}
