/*
 * Shows one queued download as a list row: file name, byte count, speed, time, and a segmented
 * progress bar with one segment per download thread. Taps on start, pause, refresh and delete
 * change the DownloadItem's status and running flag, then broadcast the item or its id. The owner
 * pushes progress in through addSegment and updateProgress, and calls notifyFinished at the end.
 * The OnDownloadFinishedListener is told on finish or delete. The threads list must stay in step
 * with progressDrawable, because a thread's index in the list is its segment index.
 */
package com.pe.videodownloader.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pe.videodownloader.FileUtils;
import com.pe.videodownloader.R;
import com.pe.videodownloader.VideoDownloaderApplication;
import com.pe.videodownloader.data.DownloadItem;
import com.pe.videodownloader.data.DownloadThread;
import com.pe.videodownloader.type.PartStatus;

import java.io.File;
import java.util.ArrayList;

public class DownloadQueueItemView extends LinearLayout implements View.OnClickListener {

	/**
	 * The item this row shows; the button handlers change its status and running flag before
	 * broadcasting it.
	 */
	private DownloadItem downloadEntry;

	private ProgressDrawable progressDrawable;
	private QueueListView callback;
	private Context context;
	private TextView nameText, speedText, downloadSizeText,
			timeLeftText;
	private ImageView pauseButton, startButton, deleteButton, refreshButton;
	private LinearLayout deleteBox;

	/**
	 * Same order as the progressDrawable segments. It may be null until addSegment creates it.
	 */
	private ArrayList<DownloadThread> threads;

	/**
	 * Bytes from the latest updateProgress call. lastDownloadedBytes and lastUpdateTime hold the
	 * previous speed sample, and a lastUpdateTime of 0 means no sample has been taken yet.
	 */
	long downloadedBytes = 0;
	long timeLeftSeconds = 0, bytesDelta = 0, lastDownloadedBytes = 0, totalSize = 0 ;
	long lastUpdateTime = 0;
	private OnDownloadFinishedListener downloadFinishedListener;

	public DownloadQueueItemView(Context context,
			final DownloadItem downloadItem,
			ArrayList<DownloadThread> threads,
			QueueListView callback) {
		super(context);

		this.callback = callback;
		this.context = context;

		this.downloadEntry = downloadItem;
		this.threads = threads;

		LayoutInflater inflater = LayoutInflater.from(context);
		View rootView = inflater.inflate(R.layout.queue_view_item, this,
				true);

		timeLeftText = (TextView) rootView
				.findViewById(R.id.tvTimeLeftRemind);
		downloadSizeText = (TextView) rootView.findViewById(R.id.tvDownloadSize);
		
		deleteBox = (LinearLayout) rootView.findViewById(R.id.boxDelete);
		
		speedText = (TextView )findViewById(R.id.tvSpeed);

		pauseButton = (ImageView) rootView.findViewById(R.id.btnPause);
		startButton = (ImageView) rootView.findViewById(R.id.btnStart);
		refreshButton = (ImageView) rootView.findViewById(R.id.btnRefresh);
		deleteButton = (ImageView) rootView.findViewById(R.id.btnDelete);

		refreshButton.setOnClickListener(this);
		pauseButton.setOnClickListener(this);
		startButton.setOnClickListener(this);

		progressDrawable = (ProgressDrawable) rootView
				.findViewById(R.id.progressDrawable);

		nameText = (TextView) rootView.findViewById(R.id.tvName);
		// Only the last path component of the stored file name is shown.
		File file = new File(downloadItem.getFileName());
		if (file != null) {
			nameText.setText(file.getName());
		}

		// Builds one segment per known thread from the share of its range already done. For
		// example, origin 0, start 250 and end 1000 gives 25. An arithmetic error, such as an
		// equal end and origin, leaves 0.
		if (this.threads != null) {
			for (DownloadThread t : this.threads) {
				int progress = 0;
				if (t.getEndByte() > 0) {
					try {
						progress = (int) ((t.getStartByte() - t.getStartByteOrigin()) * 100 /
								(t.getEndByte() - t.getStartByteOrigin()));
					}
					catch (Exception ex) {
					}
				}
				addSegment(t.getId(), progress, false);
			}
		}

		// addSegment above shows the pause button, so these status checks run afterwards to set
		// the buttons from the stored status.
		if (downloadItem.getStatus() == PartStatus.PENDING.ordinal()) {
			startButton.setImageResource(R.drawable.btn_stop);
			startButton.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.GONE);
		}
		else if (downloadItem.getStatus() == PartStatus.PAUSE.ordinal()) {
			startButton.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.GONE);
			refreshButton.setVisibility(View.VISIBLE);
		}
		else if (downloadItem.getStatus() == PartStatus.DOWNLOADING.ordinal()) {
			startButton.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.GONE);
			refreshButton.setVisibility(View.VISIBLE);
		}

		// The row's selected state records whether the delete box is open, so each tap flips it.
		rootView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (deleteBox.isSelected()) {
					deleteBox.setVisibility(View.GONE);
				}
				else {
					deleteBox.setVisibility(View.VISIBLE);
				}
				deleteBox.setSelected(!deleteBox.isSelected());
			}
		});

		deleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("VDC_DL_D");
				intent.putExtra("download_id", downloadItem.getId());

				// After broadcasting the id, the listener is told so the owner can drop this row.
				DownloadQueueItemView.this.context.sendBroadcast(intent);
				if (downloadFinishedListener != null) {
					downloadFinishedListener.onDownloadFinished(DownloadQueueItemView.this);
				}
			}
		});

	}
	
	/**
	 * Clears the shown figures, the thread list and the speed sample, so the next update starts a
	 * new baseline. The drawable is reset at the same time so list and segments stay aligned.
	 */
	private void retryDownload() {
		timeLeftSeconds = 0;
		speedText.setText("");
		timeLeftText.setText("");
		downloadSizeText.setText("");
		if (threads != null) {
			threads.clear();
		}
		downloadedBytes = 0;
		lastUpdateTime = 0;
		startButton.setVisibility(View.GONE);
		pauseButton.setVisibility(View.VISIBLE);
		refreshButton.setVisibility(View.VISIBLE);

		downloadEntry.setStatus(PartStatus.DOWNLOADING.ordinal());
		downloadEntry.setFinishedCount(0);
		downloadEntry.setRunning(false);
		progressDrawable.reset();

		Intent intent = new Intent();
		intent.setAction("VDC_RR_D");
		intent.putExtra("DownloadEntry", downloadEntry);
		context.sendBroadcast(intent);
	}

	/**
	 * Flips the buttons and marks the entry paused before broadcasting its id.
	 */
	private void pauseDownload() {
		startButton.setVisibility(View.VISIBLE);
		pauseButton.setVisibility(View.GONE);
		downloadEntry.setStatus(PartStatus.PAUSE.ordinal());
		Intent intent = new Intent();
		intent.setAction("VDC_PS_D");
		intent.putExtra("download_id", downloadEntry.getId());
		context.sendBroadcast(intent);
	}

	/**
	 * Picks one broadcast by state. PENDING sends VDC_AD_DA with the entry. PAUSE, and any other
	 * entry still marked running, sends VDC_RS_D with the entry's string form. Anything else sends
	 * VDC_SR_D with the entry. The last three go through the application instance, not this view's
	 * context.
	 */
	private void startDownload() {
		startButton.setVisibility(View.GONE);
		pauseButton.setVisibility(View.VISIBLE);

		if (downloadEntry.getStatus() == PartStatus.PENDING.ordinal()) {
			timeLeftSeconds = 0;
			speedText.setText("");
			downloadSizeText.setText("");
			downloadedBytes = 0;
			downloadEntry.setStatus(PartStatus.DOWNLOADING.ordinal());
			pauseButton.setImageResource(R.drawable.btn_pause);
			Intent intent = new Intent();
			intent.setAction("VDC_AD_DA");
			intent.putExtra("DownloadEntry", downloadEntry);

			context.sendBroadcast(intent);
		}
		else if (downloadEntry.getStatus() == PartStatus.PAUSE.ordinal()) {
			// Sent while still paused, so a service with an empty queue rebuilds the task.
			Intent intent = new Intent();
			intent.setAction("VDC_RS_D");
			intent.putExtra("DownloadEntry", downloadEntry.toString());
			downloadEntry.setStatus(PartStatus.DOWNLOADING.ordinal());
			downloadEntry.setFinishedCount(0);
			downloadEntry.setRunning(false);

			VideoDownloaderApplication.getInstance().sendBroadcast(intent);
		}
		else if (downloadEntry.isRunning()) {
			downloadEntry.setStatus(PartStatus.DOWNLOADING.ordinal());
			downloadEntry.setFinishedCount(0);
			downloadEntry.setRunning(false);
			Intent intent = new Intent();
			intent.setAction("VDC_RS_D");
			intent.putExtra("DownloadEntry", downloadEntry.toString());

			VideoDownloaderApplication.getInstance().sendBroadcast(intent);
		}
		else {
			speedText.setText("");
			downloadSizeText.setText("");
			downloadedBytes = 0;
			timeLeftSeconds = 0;
			pauseButton.setImageResource(R.drawable.btn_pause);
			Intent intent = new Intent();
			intent.setAction("VDC_SR_D");
			intent.putExtra("DownloadEntry", downloadEntry);

			VideoDownloaderApplication.getInstance().sendBroadcast(intent);
		}
	}

	/**
	 * Can be called from any thread; the toast and listener run on the UI thread. The context must
	 * be an Activity, or the cast fails.
	 */
	public void notifyFinished() {
		((Activity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(context, "Download file finished",
						Toast.LENGTH_SHORT).show();
				if (downloadFinishedListener != null) {
					downloadFinishedListener.onDownloadFinished(DownloadQueueItemView.this);
				}
			}
		});
	}

	/**
	 * downloaded and total cover the whole file; threadStart, threadPosition and threadEnd place
	 * one thread within its byte range. A total of -1 means the size is unknown. Once downloaded
	 * reaches total, the size line reads "Building file...".
	 */
	public void updateProgress(final int downloadId, int threadId,
			final long downloaded, long threadStart, long threadPosition,
			long threadEnd, final long total) {
		
		this.downloadedBytes = downloaded;
		
		
		this.totalSize = total;

		if (total == -1) {
			this.downloadSizeText.setText("Downloaded: "
					+ FileUtils.formatSize(this.downloadedBytes));
		}
		else if (total > downloaded) {
			this.downloadSizeText.setText(FileUtils
					.formatSize(this.downloadedBytes) + "/ " + FileUtils.formatSize(total));
		}
		else {
			this.downloadSizeText.setText("Building file...");
		}

		downloadEntry.setRunning(true);
		
		// The selected flag marks that the buttons were already switched to the running layout, so
		// later updates skip this.
		if (!pauseButton.isSelected()) {
			startButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.VISIBLE);
			pauseButton.setSelected(true);
		}

		try {
			// Looks up the thread's index by id and updates that segment. For example, start 0,
			// position 500 and end 2000 gives 25. A null list or a zero range is swallowed.
			for (int i = 0; i < threads.size(); i++) {
				if (threads.get(i).getId() == threadId) {
					int percent = (int) (100 * (threadPosition - threadStart)
							/ (threadEnd - threadStart));
					progressDrawable.setSegmentProgress(i, percent);
					System.out.println("UpdateThreadIndex: " + i
							+ " percent: " + percent);
					break;
				}
			}
		}
		catch (Exception ex) {
		}

		
		// Speed and remaining time are recomputed at most every two seconds
		try {
			// The first call only records a baseline, so no speed or time is shown until at least
			// two seconds later.
			if (lastUpdateTime == 0) {
				lastUpdateTime = System.currentTimeMillis();
				lastDownloadedBytes = downloaded;
			}
			else {
				final long elapsed = System.currentTimeMillis() - lastUpdateTime;
				if (elapsed >= 2000) {
					lastUpdateTime = System.currentTimeMillis();
					if (downloadEntry.getStatus() != PartStatus.PENDING
							.ordinal() || downloadEntry.isRunning()) {

						// abs keeps the delta from going negative when the count drops, for
						// example after a restart.
						bytesDelta = Math.abs(downloaded - lastDownloadedBytes);
						lastDownloadedBytes = downloaded;

						if (total > 0) {
							if (downloaded > 0 && bytesDelta > 0) {
								long bytesLeft = total - downloaded;
								try {
									// Bytes left divided by the bytes received per second in the
									// last interval. For example, 6,000,000 left and 1,000,000
									// received in 2000 ms gives 12.
									timeLeftSeconds = bytesLeft * elapsed / (bytesDelta * 1000);
								}
								catch (Exception ex) {
								}
							}

						}
						else {
							
							// With an unknown total there is nothing to count down. The value goes
							// up by the seconds since the last sample and is shown as "Time:".
							timeLeftSeconds += Math.round(elapsed / 1000f);
							
						}
						// Clamps a negative value, which a downloaded count above total would
						// give.
						if (timeLeftSeconds <= 0) {
							timeLeftSeconds = 0;
						}
						// Hours are not wrapped. For example, 3725 seconds formats as 01:02:05.
						long minutes = ((timeLeftSeconds / 60) % 60);
						
						final String timeText = String
								.format("%02d:%02d:%02d",
												timeLeftSeconds / 3600,
												minutes,
												timeLeftSeconds % 60);
						
						// post applies the text on the UI thread.
						timeLeftText.post(new Runnable() {

              @Override
              public void run() {
                // A known total gives a countdown. An unknown total shows elapsed time only while
                // the entry is DOWNLOADING.
                if (total > 0) {
                  timeLeftText.setText("Time left:" + timeText);
                }
                else if (downloadEntry.getStatus() == PartStatus.DOWNLOADING
                    .ordinal()) {
                  timeLeftText.setText("Time: " + timeText);
                }
              }
            });
						
						// Divides by whole seconds. For example, 3,000,000 bytes over 2500 ms
						// divides by 2 and shows 1,500,000 bytes per second.
						speedText.post(new Runnable() {
							
							@Override
							public void run() {
								try {
									speedText.setText(FileUtils.formatSize(bytesDelta
											/ (elapsed / 1000)) + "/s");
									
									} catch (Exception ex) {
									}
							}
						});
						
						

					}
				}
			}
		}
		catch (Exception ex) {
		  ex.printStackTrace();
		}

	}

	/**
	 * Marks the entry running and shows the pause button. A new segment appends a fresh thread
	 * holding only its id, with a segment at 0. Otherwise only a segment at percent is added,
	 * since the caller's list already holds that thread.
	 */
	public void addSegment(int threadId, int percent,
			boolean isNewSegment) {
		downloadEntry.setRunning(true);
		startButton.setVisibility(View.GONE);
		pauseButton.setVisibility(View.VISIBLE);
		refreshButton.setVisibility(View.VISIBLE);
		if (threads == null) {
			threads = new ArrayList<DownloadThread>();
		}
		if (isNewSegment) {
			DownloadThread thread = new DownloadThread();
			thread.setId(threadId);
			threads.add(thread);
			progressDrawable.addSegment(0);
		}
		else {
			progressDrawable.addSegment(percent);
		}
	}

	/**
	 * Puts the row back into the paused state. The toast uses the application context.
	 */
	public void onAnotherDownloadRunning(boolean showToast) {
		startButton.setVisibility(View.VISIBLE);
		pauseButton.setVisibility(View.GONE);
		downloadEntry.setStatus(PartStatus.PAUSE.ordinal());
		downloadEntry.setRunning(false);
		if (showToast) {
			Toast.makeText(
					context.getApplicationContext(),
					"Another download is running. Please try again later!",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Resets the drawable and the list together so their indexes stay aligned.
	 */
	public void clearProgress() {
		progressDrawable.reset();
		if (threads != null) {
			threads.clear();
		}
	}

	/**
	 * Shows the pause button and marks the entry DOWNLOADING and running, without sending a
	 * broadcast.
	 */
	public void markDownloading() {
		startButton.setVisibility(View.GONE);
		pauseButton.setVisibility(View.VISIBLE);
		downloadEntry.setStatus(PartStatus.DOWNLOADING.ordinal());
		downloadEntry.setRunning(true);
	}

	public int getDownloadId() {
		return downloadEntry.getId();
	}

	/**
	 * Handles only the three buttons registered in the constructor; the row and the delete button
	 * have their own listeners.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnStart:
			startDownload();
			break;
		case R.id.btnPause:
			pauseDownload();
			break;
		case R.id.btnRefresh:
			retryDownload();
			break;
		default:
			break;
		}

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	public void setOnDownloadFinishedListener(OnDownloadFinishedListener downloadFinishedListener) {
		this.downloadFinishedListener = downloadFinishedListener; 
	}
	
	/**
	 * Called when a download finishes or its row is deleted, with the row concerned.
	 */
	public static interface OnDownloadFinishedListener {
		public void onDownloadFinished(DownloadQueueItemView downloadItemView);
	}
}
