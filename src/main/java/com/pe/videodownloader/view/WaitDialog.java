/*
 * A spinner that a tap outside cannot dismiss.
 */
package com.pe.videodownloader.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The plain spinner shown while a screen loads or deletes (LoadingDialogHelper). A tap outside
 * does not close it; only the back key may, when the helper allows it.
 */
public class WaitDialog extends ProgressDialog {

	public WaitDialog(Context context, int theme) {
		super(context, theme);
		setCanceledOnTouchOutside(false);
	}
}
