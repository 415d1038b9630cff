/*
 * The finished-downloads page of the home pager, holding a ListView over FinishedAdapter.
 * MainTabActivity fills it through setItems from the history DAO. When the adapter reports that
 * selection has begun, the page shows the activity's command box; deleteSelected then removes the
 * chosen entries from storage, the DAO and the adapter, and hides the box again.
 */
package com.pe.videodownloader.view;

import android.widget.ListView;

import com.pe.videodownloader.FileUtils;
import com.pe.videodownloader.MainTabActivity;
import com.pe.videodownloader.adapter.FinishedAdapter;
import com.pe.videodownloader.data.DownloadHistoryDao;
import com.pe.videodownloader.data.DownloadItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The finished page: a list of finished downloads over FinishedAdapter. A tap opens the file; a
 * long press starts selection and shows the home screen's command box, whose buttons delete the
 * selected downloads or cancel the selection.
 */
public class FinishedListView extends PageView implements FinishedAdapter.SelectionListener {

	private MainTabActivity activity;
	private DownloadHistoryDao downloadHistoryDao;
	private FinishedAdapter adapter;

	public FinishedListView(MainTabActivity activity, DownloadHistoryDao downloadHistoryDao) {
		super(activity);
		this.activity = activity;
		this.downloadHistoryDao = downloadHistoryDao;

		adapter = new FinishedAdapter(activity, new ArrayList<DownloadItem>());
		adapter.setSelectionListener(this);
		ListView listView = new ListView(activity);
		listView.setAdapter(adapter);
		addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * A null list, as the DAO gives for no rows, empties the page.
	 */
	public void setItems(List<DownloadItem> items) {
		// The adapter gets a fresh empty list rather than null, so it always has one to iterate.
		adapter.setDownloads(items != null ? items : new ArrayList<DownloadItem>());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onSelectionStarted() {
		activity.setCommandBoxVisible(true);
	}

	/**
	 * Removes each selected download's file and record, then leaves selection mode.
	 */
	public void deleteSelected() {
		List<DownloadItem> downloads = adapter.getDownloads();
		// Walking from the end keeps the indexes not yet visited valid while removeItem shifts
		// later rows down.
		for (int i = downloads.size() - 1; i >= 0; i--) {
			DownloadItem item = downloads.get(i);
			if (item.isSelected()) {
				try {
					// A file that cannot be deleted is logged; its history record and row are
					// still removed.
					FileUtils.deleteFile(activity.getContentResolver(), new File(item.getFileName()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				downloadHistoryDao.deleteById(item.getId());
				adapter.removeItem(i);
			}
		}
		// Selection mode ends and the command box hides even when nothing was selected.
		cancelSelection();
		activity.setCommandBoxVisible(false);
	}

	public void cancelSelection() {
		adapter.setSelectionMode(false);
	}
}
