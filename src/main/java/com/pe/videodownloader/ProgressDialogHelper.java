package com.pe.videodownloader;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;

import com.pe.videodownloader.view.LoadingDialog;

/**
 * Keeps one shared dialog for the whole app. A second showDialog from the same screen reuses it,
 * with its first cancel setting, until dismissDialog clears it; one from another screen replaces it.
 */
public class ProgressDialogHelper {
	private static LoadingDialog dialog;

	public static void dismissDialog() {
		try {
			if (dialog != null) {
				dialog.dismiss();
			}
		} catch (Exception e) {
		} finally {
			dialog = null;
		}
	}

	/**
	 * Does nothing when no dialog is showing.
	 */
	public static void setDialogProgress(int progress) {
		if (dialog != null) {
			dialog.updateProgress(progress);
		}
	}

	public static void showDialog(Context context, boolean canBack) {
		try {
			if (dialog != null && ((ContextWrapper) dialog.getContext()).getBaseContext() != context) {
				dismissDialog();
			}
			if (dialog == null) {
				dialog = new LoadingDialog(context, R.style.dialog_full_transparent_background);
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.setProgress(50);
				dialog.setIndeterminate(true);
				dialog.setCancelable(canBack);
			}
			dialog.show();
		} catch (Exception e) {
		}
	}
}
