/*
 * Every page starts as a vertical box that sets its own full-size layout params, so the pager
 * needs no params of its own to add it.
 */
package com.pe.videodownloader.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Base of the pages of the home pager (queue and finished). A page is a vertical box that fills
 * the pager; the pager adapter adds it as it is.
 */
public class PageView extends LinearLayout {

	public PageView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
