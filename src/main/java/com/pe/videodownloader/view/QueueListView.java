/*
 * The queue page of the home pager: a scrolling column of DownloadQueueItemView rows kept in step
 * with the rows list, both always changed at the same index. setItems builds rows from the DAO
 * with each download's stored parts, and addDownload puts a new one on top. The service broadcasts
 * reach this page through the home screen; each public method finds the row by download id and
 * passes the change on, dropping it when no row has that id. Rows leave through removeRow, either
 * directly or when the row reports that its download finished.
 */
package com.pe.videodownloader.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pe.videodownloader.R;
import com.pe.videodownloader.VideoDownloaderApplication;
import com.pe.videodownloader.data.DownloadItem;
import com.pe.videodownloader.data.DownloadThread;
import com.pe.videodownloader.type.TaskStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The queue page: one DownloadQueueItemView row per unfinished download, newest first, in a
 * scrolling column. The home screen hands the service's broadcasts to the row of the download
 * they name; a row leaves the page when it is deleted or its download finishes.
 */
public class QueueListView extends PageView implements DownloadQueueItemView.OnDownloadFinishedListener {

	private LinearLayout rowBox;
	/**
	 * Same order as rowBox's children; findRow searches it.
	 */
	private List<DownloadQueueItemView> rows = new ArrayList<DownloadQueueItemView>();

	public QueueListView(Context context) {
		super(context);
		ScrollView scrollView = new ScrollView(context);
		rowBox = new LinearLayout(context);
		rowBox.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(rowBox, new ScrollView.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Replaces all rows. Each row gets the stored parts of its download. A null list, as the DAO
	 * gives for no rows, empties the page.
	 */
	public void setItems(List<DownloadItem> items) {
		rowBox.removeAllViews();
		rows.clear();
		if (items == null) {
			return;
		}
		for (DownloadItem item : items) {
			if (item != null) {
				// Appending at rows.size() keeps the DAO's order on screen.
				addRow(item, VideoDownloaderApplication.downloadThreadDao.queryByDownloadId(item.getId()), rows.size());
			}
		}
	}

	/**
	 * A new download goes on top, as the newest.
	 */
	public void addDownload(DownloadItem entry, ArrayList<DownloadThread> threads) {
		addRow(entry, threads, 0);
	}

	/**
	 * The row also gets this page as a listener, so it can report finishing.
	 */
	private void addRow(DownloadItem entry, ArrayList<DownloadThread> threads, int index) {
		if (threads != null) {
			// The store lists parts newest first; the bar shows them in file order.
			Collections.reverse(threads);
		}
		DownloadQueueItemView row = new DownloadQueueItemView(getContext(), entry, threads, this);
		row.setOnDownloadFinishedListener(this);
		rows.add(index, row);
		rowBox.addView(row, index, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Linear search returning the first match; null for ids with no row.
	 */
	private DownloadQueueItemView findRow(int downloadId) {
		for (DownloadQueueItemView row : rows) {
			if (row.getDownloadId() == downloadId) {
				return row;
			}
		}
		return null;
	}

	private void removeRow(DownloadQueueItemView row) {
		rows.remove(row);
		rowBox.removeView(row);
	}

	public void updateProgress(int downloadId, int threadId, long totalFileDownloaded,
			long startByteOrigin, long newStartByte, long endByte, long fileSize) {
		DownloadQueueItemView row = findRow(downloadId);
		if (row != null) {
			row.updateProgress(downloadId, threadId, totalFileDownloaded, startByteOrigin,
					newStartByte, endByte, fileSize);
		}
	}

	/**
	 * A part reported as downloading is a part the service has just created: it gets its own
	 * segment on the row.
	 */
	public void updateThreadStatus(int downloadId, int threadId, int status) {
		DownloadQueueItemView row = findRow(downloadId);
		// Other statuses are ignored here; the segment is added with no progress.
		if (row != null && status == TaskStatus.DOWNLOADING.ordinal()) {
			row.addSegment(threadId, 0, true);
		}
	}

	public void pauseItem(int downloadId, boolean showMessage) {
		DownloadQueueItemView row = findRow(downloadId);
		if (row != null) {
			row.onAnotherDownloadRunning(showMessage);
		}
	}

	public void resumeItem(int downloadId) {
		DownloadQueueItemView row = findRow(downloadId);
		if (row != null) {
			row.markDownloading();
		}
	}

	/**
	 * The service starts the download again from the beginning: the row's parts are cleared, and
	 * the new parts come as new segments.
	 */
	public void refreshItem(int downloadId) {
		DownloadQueueItemView row = findRow(downloadId);
		if (row != null) {
			row.clearProgress();
		}
	}

	/**
	 * The download has left the queue: the row tells the user and then goes.
	 */
	public void removeItem(int downloadId) {
		DownloadQueueItemView row = findRow(downloadId);
		if (row != null) {
			row.notifyFinished();
		}
	}

	/**
	 * The server refused the link; the home screen offers the site instead, and the row goes.
	 */
	public void onBrowserRequired(int downloadId) {
		DownloadQueueItemView row = findRow(downloadId);
		if (row != null) {
			removeRow(row);
		}
	}

	@Override
	public void onDownloadFinished(DownloadQueueItemView downloadItemView) {
		removeRow(downloadItemView);
	}

	/**
	 * The rows whose delete box is open are the selected ones: each is deleted as its own delete
	 * button would.
	 */
	public void deleteSelected() {
		// A copy is walked, so a delete click that removes its row from rows does not break the
		// loop.
		for (DownloadQueueItemView row : new ArrayList<DownloadQueueItemView>(rows)) {
			if (row.findViewById(R.id.boxDelete).isSelected()) {
				row.findViewById(R.id.btnDelete).performClick();
			}
		}
	}

	/**
	 * Closes every open delete box, as a tap on its row would.
	 */
	public void cancelSelection() {
		for (DownloadQueueItemView row : rows) {
			View deleteBox = row.findViewById(R.id.boxDelete);
			if (deleteBox.isSelected()) {
				row.performClick();
			}
		}
	}
}
