package com.pe.videodownloader;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;

import com.pe.videodownloader.view.WaitDialog;

/**
 * Keeps one shared WaitDialog. It is rebuilt after dismissDialog has cleared the reference, or when
 * another screen asks for it.
 */
public class LoadingDialogHelper {
	private static WaitDialog dialog;
	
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
	 * canBack takes effect only when the dialog is created. A reused dialog keeps its earlier
	 * setting.
	 */
	public static void showDialog(Context context, boolean canBack) {
		try {
			if (dialog != null && ((ContextWrapper) dialog.getContext()).getBaseContext() != context) {
				dismissDialog();
			}
			if (dialog == null) {
				dialog = new WaitDialog(context, R.style.dialog_full_transparent_background);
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
