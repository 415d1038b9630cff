/*
 * A progress spinner that a tap outside cannot dismiss and that shows the percentage as its
 * message.
 */
package com.pe.videodownloader.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The spinner shown while the browser checks the links it found (ProgressDialogHelper). It shows
 * how far the checks have got as a percentage under the spinner.
 */
public class LoadingDialog extends ProgressDialog {

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
		setCanceledOnTouchOutside(false);
	}

	/**
	 * Values outside 0 to 100 are clamped.
	 */
	public void updateProgress(int progress) {
		// 120 becomes 100 and shows "100%"; -5 shows "0%".
		progress = Math.max(0, Math.min(100, progress));
		setProgress(progress);
		setMessage(progress + "%");
	}
}
