/*
 * Sets up process-wide state on creation: the app context, the database DAOs, a shared HTTP client
 * and the category icon table are published through static fields, then analytics is initialized.
 * Other classes, such as the URL filters, read getAppContext(), so they work only after onCreate
 * has run. trackScreen and trackEvent send through the APP tracker and swallow any failure.
 */
package com.pe.videodownloader;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pe.videodownloader.data.DatabaseManager;
import com.pe.videodownloader.data.DownloadHistoryDao;
import com.pe.videodownloader.data.DownloadThreadDao;
import com.pe.videodownloader.type.FileCategory;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class VideoDownloaderApplication extends Application {
	private static Context appContext;
	private static VideoDownloaderApplication instance;
	/**
	 * Indexed by FileCategory ordinal and filled in onCreate; a category without an entry keeps 0.
	 */
	public static int[] categoryIcons = new int[FileCategory.values().length];

	public static OkHttpClient httpClient;
	public static DownloadHistoryDao downloadHistoryDao;
	public static DownloadThreadDao downloadThreadDao;

	public static Context getAppContext() {
		return appContext;
	}

	public static synchronized VideoDownloaderApplication getInstance() {
		if (VideoDownloaderApplication.instance == null) {
			VideoDownloaderApplication.instance = new VideoDownloaderApplication();
		}
		return VideoDownloaderApplication.instance;
	}

	public void trackScreen(String screenName) {
		try {
			Tracker t = getTracker();
			t.setScreenName(screenName);
			t.send(new HitBuilders.ScreenViewBuilder().build());
			// Sends queued hits right away rather than waiting for the periodic dispatch.
			GoogleAnalytics.getInstance(this).dispatchLocalHits();
		} catch (Exception e) {

		}
	}

	public void trackEvent(String category, String action, String label) {
		try {
			Tracker t = getTracker();
			t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
		} catch (Exception e) {

		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installs the multidex loader first, so classes outside the main dex can load.
		MultiDex.install(this);
	}

	public synchronized Tracker getTracker() {
		return AnalyticsTrackers.
				getInstance().getTracker(AnalyticsTrackers.TrackerTarget.APP);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		try {
			appContext = getApplicationContext();
			// If a step in this block throws, the rest of the icon table stays 0, but the DAOs,
			// HTTP client and analytics below are still set up.
			DatabaseManager.initialize();
			categoryIcons[FileCategory.Video.ordinal()] = R.drawable.video_ico;
			categoryIcons[FileCategory.Compressed.ordinal()] = R.drawable.zip_ico;
			categoryIcons[FileCategory.Document.ordinal()] = R.drawable.document_ico;
			categoryIcons[FileCategory.Music.ordinal()] = R.drawable.audio_ico;
			categoryIcons[FileCategory.Programs.ordinal()] = R.drawable.software_ico;
			categoryIcons[FileCategory.Others.ordinal()] = R.drawable.unknown_ico;
			categoryIcons[FileCategory.Image.ordinal()] = R.drawable.image_ico;
		} catch (Exception e) {

		}
		downloadHistoryDao = new DownloadHistoryDao();
		downloadThreadDao = new DownloadThreadDao();
		// One client for the app, with 10-second connect, write and read timeouts.
		httpClient = new OkHttpClient.Builder()
				.connectTimeout(10000, TimeUnit.MILLISECONDS)
				.writeTimeout(10000, TimeUnit.MILLISECONDS)
				.readTimeout(10000, TimeUnit.MILLISECONDS)
				.build();
		// initialize must precede getInstance; the next call creates the APP tracker now instead
		// of on the first hit.
		AnalyticsTrackers.initialize(this);
		AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.TrackerTarget.APP);
	}
}
