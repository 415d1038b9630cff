/*
 * Reacts to connectivity-change broadcasts. When the active network is a connected Wi-Fi network,
 * it starts VideoDownloadService if the activity manager does not list that service among the
 * running ones, then broadcasts the "VDC_AD_DA_NET" action. Any other network, or no active
 * network, causes nothing.
 */
package com.pe.videodownloader;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionChangeReceiver extends BroadcastReceiver {

	public static final String serviceClassName = VideoDownloadService.class.getName();

	/**
	 * Walks the running services, with the count capped at Integer.MAX_VALUE. It compares each
	 * class name with serviceClassName and returns true at the first match, false when none
	 * matches.
	 */
	private boolean isServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		boolean ret = false;
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClassName.equals(service.service.getClassName())) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			try {
				ConnectivityManager connManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo network = connManager.getActiveNetworkInfo();
				
				// getActiveNetworkInfo gives null when no network is active, so the null test must
				// come first; mobile data never passes this check.
				if (network != null
						&& network.getType() == ConnectivityManager.TYPE_WIFI
						&& network.isConnected()) {
					if (!isServiceRunning(context)) {
						Intent svcIntent = new Intent(context,
								VideoDownloadService.class);
						context.startService(svcIntent);
					}
					// This goes out on every connected Wi-Fi event, whether or not the service was
					// just started.
					Intent intentDownloadAgain = new Intent();
					intentDownloadAgain.setAction("VDC_AD_DA_NET");
					context.sendBroadcast(intentDownloadAgain);
				}
			} catch (Exception e) {
				// Failures are printed and swallowed, so a broadcast never throws out of
				// onReceive.
				e.printStackTrace();
			}
		}
	}

}
