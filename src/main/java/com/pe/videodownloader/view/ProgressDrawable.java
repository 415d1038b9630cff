/*
 * A custom view that draws a track and, over it, one filled rectangle per download part. Callers
 * add segments, update one by index, or reset them all; each change calls postInvalidate, so it
 * may come from a worker thread. The segments list is guarded by its own lock because onDraw on
 * the UI thread reads it while those calls change it.
 */
package com.pe.videodownloader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The segmented bar of a queue row: one segment per part of the download, side by side in the
 * order they were added. The file is split into parts of one size (only the last may differ),
 * so each segment takes an equal share of the width and is filled as far as its part's progress.
 */
public class ProgressDrawable extends View {

	/**
	 * One fill percentage, 0 to 100, per part, in file order.
	 */
	private final List<Integer> segments = new ArrayList<Integer>();
	private final Paint trackPaint = new Paint();
	private final Paint fillPaint = new Paint();
	private final Paint dividerPaint = new Paint();

	public ProgressDrawable(Context context) {
		this(context, null);
	}

	public ProgressDrawable(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ProgressDrawable(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		trackPaint.setColor(0xFFD6D6D6);
		fillPaint.setColor(0xFF2E7D32);
		dividerPaint.setColor(0xFFFFFFFF);
	}

	/**
	 * Adds a segment after the others, filled to percent (0 to 100).
	 */
	public void addSegment(int percent) {
		synchronized (segments) {
			segments.add(clamp(percent));
		}
		// postInvalidate rather than invalidate, so the redraw is queued on the UI thread
		// whichever thread called.
		postInvalidate();
	}

	/**
	 * An index with no segment is ignored.
	 */
	public void setSegmentProgress(int index, int percent) {
		synchronized (segments) {
			if (index >= 0 && index < segments.size()) {
				segments.set(index, clamp(percent));
			}
		}
		postInvalidate();
	}

	public void reset() {
		synchronized (segments) {
			segments.clear();
		}
		postInvalidate();
	}

	private static int clamp(int percent) {
		return Math.max(0, Math.min(100, percent));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without a fixed height the bar is 6 dp high.
		int height = (int) (6 * getResources().getDisplayMetrics().density + 0.5f);
		// Width follows the parent's spec; height takes the 6 dp unless the spec forces another
		// size.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		// The whole track is painted first; the fills cover it from the left of each segment.
		canvas.drawRect(0, 0, width, height, trackPaint);
		synchronized (segments) {
			int count = segments.size();
			for (int i = 0; i < count; i++) {
				// Worked case: width 300 with 3 segments gives segment 1 the range 100 to 200; at
				// 50% it fills 100 to 150.
				float left = (float) width * i / count;
				float right = (float) width * (i + 1) / count;
				canvas.drawRect(left, 0, left + (right - left) * segments.get(i) / 100f, height, fillPaint);
				if (i > 0) {
					// A thin line marks where one part ends and the next begins.
					canvas.drawRect(left, 0, left + 1, height, dividerPaint);
				}
			}
		}
	}
}
