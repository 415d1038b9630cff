/*
 * Holds one segment of a download as stored in the thread table: the owning download's id, a byte
 * range with a current start and an original start, bytes downloaded, a time, a status and a
 * last-modified string. It is Parcelable so segments can travel between components, which means
 * the Parcel constructor and writeToParcel must use the same field order.
 */
package com.pe.videodownloader.data;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadThread implements Parcelable {
	private int id = 0;
	private int downloadId = 0;
	private long downloadTime = 0;
	private long totalDownload = 0;
	private int status = 0;
	/**
	 * DownloadThreadDao.updateTimeAndStartByte rewrites this value without touching
	 * startByteOrigin, so the two values can differ for a saved segment.
	 */
	private long startByte;
	private long startByteOrigin;
	private long endByte;
	/**
	 * When reading, DownloadThreadDao turns a null column into an empty string.
	 */
	private String lastModified;
	
	public DownloadThread() {
		
	}
	
	/**
	 * totalDownload is read before downloadTime, matching writeToParcel rather than the order the
	 * fields are declared in.
	 */
	protected DownloadThread(Parcel in) {
		this.id = in.readInt();
		this.downloadId = in.readInt();
		this.totalDownload = in.readLong();
		this.downloadTime = in.readLong();
		this.startByte = in.readLong();
		this.startByteOrigin = in.readLong();
		this.endByte = in.readLong();
		this.status = in.readInt();
		this.lastModified = in.readString();
	}
	
	/**
	 * Lets Android rebuild segments from a Parcel through the protected constructor.
	 */
	public static final Parcelable.Creator<DownloadThread> CREATOR = new Parcelable.Creator<DownloadThread>() {
        @Override
        public DownloadThread createFromParcel(Parcel in) {
            return new DownloadThread(in);
        }

        @Override
        public DownloadThread[] newArray(int size) {
            return new DownloadThread[size];
        }
    };
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setTotalDownload(long totalDownload) {
		this.totalDownload = totalDownload;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public int getDownloadId() {
		return this.downloadId;
	}
	
	public void setDownloadId(int downloadId) {
		this.downloadId = downloadId;
	}
	
	public void setDownloadTime(long downloadTime) {
		this.downloadTime = downloadTime;
	}
	
	public long getTotalDownload() {
		return totalDownload;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setStartByte(long startByte) {
		this.startByte = startByte;
	}
	
	public long getDownloadTime() {
		return this.downloadTime;
	}
	
	public void setStartByteOrigin(long startByteOrigin) {
		this.startByteOrigin = startByteOrigin;
	}
	
	public long getStartByte() {
		return startByte;
	}
	
	public void setEndByte(long endByte) {
		this.endByte = endByte;
	}
	
	public long getStartByteOrigin() {
		return startByteOrigin;
	}
	
	public long getEndByte() {
		return endByte;
	}
	
	public int getStatus() {
		return status;
	}
	
	public String getLastModified() {
		return lastModified;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeInt(this.downloadId);
		dest.writeLong(this.totalDownload);
		dest.writeLong(this.downloadTime);
		dest.writeLong(this.startByte);
		dest.writeLong(this.startByteOrigin);
		dest.writeLong(this.endByte);
		dest.writeInt(this.status);
		dest.writeString(this.lastModified);
	}
}
