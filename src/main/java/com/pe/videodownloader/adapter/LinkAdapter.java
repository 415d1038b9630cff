/*
 * Lists candidate download URLs, showing for each the file name taken from the URL, a category
 * icon, and a file size fetched in the background. Each bind starts a new thread that connects to
 * the URL and, on an HTTP 200 with a positive content length, posts the formatted size back
 * through runOnUiThread. Because of that call, the context must be an Activity. A ViewHolder kept
 * in the row's tag records the position last bound, so a late result for a row that has since been
 * recycled is dropped.
 */
package com.pe.videodownloader.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pe.videodownloader.FileUtils;
import com.pe.videodownloader.R;
import com.pe.videodownloader.VideoDownloaderApplication;
import com.pe.videodownloader.type.FileCategory;

import java.net.HttpURLConnection;
import java.net.URL;

public class LinkAdapter extends BaseAdapter {
	/**
	 * Each element is cast to String when bound, so every element must be a String URL.
	 */
	private Object[] urls;
	private Context context;
	
	private class ViewHolder {
		TextView urlText;
		ImageView icon;
		/**
		 * The position this row was most recently bound to; the background result checks it before
		 * writing the size text.
		 */
		int position;
	}

	public LinkAdapter(Context context, Object[] urls) {
		this.context = context;
		this.urls = urls;
	}
	
	@Override
	public int getCount() {
		return (urls != null ? urls.length : 0);
	}

	@Override
	public Object getItem(int position) {
		return urls[position];
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.link_item, parent, false);
			
			viewHolder = new ViewHolder();
			viewHolder.urlText = (TextView) convertView.findViewById(R.id.tvURL);
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.imgFileType);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final ViewHolder currentHolder = viewHolder;
		viewHolder.position = position;
		String fileName = FileUtils.getFileNameFromUrl((String) urls[position]);
		// The icon is chosen from the category derived from the bare file name, using the enum
		// ordinal as an index into categoryIcons.
		FileCategory category = FileUtils.getFileCategory(FileUtils.getFileNameFromUrl((String) urls[position]));
		viewHolder.icon.setImageResource(VideoDownloaderApplication.categoryIcons[category.ordinal()]);
		
		// A name of exactly "videoplayback" is given an .mp4 name and the video icon, which
		// replaces the category icon set just above.
		if (fileName.equals("videoplayback")) {
			fileName = "videoplayback.mp4";
			viewHolder.icon.setImageResource(R.drawable.video_ico);
		}
		final String finalFileName = fileName;
	
		// This placeholder stays if the request throws, returns a code other than 200, or reports
		// no positive length.
		currentHolder.urlText.setText(fileName + "\nFileSize: Calculating...");
		
		// Fetch the content length in the background to show the file size
		new Thread(new Runnable() {
			@Override
			public void run() {					
				try {
					// A new thread and connection are started on every bind, including each rebind
					// of the same position while scrolling.
					URL url = new URL((String) urls[position]);
					final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.connect();
					
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						final int length = connection.getContentLength();
						if (length > 0) {
							((Activity) context).runOnUiThread(new Runnable() {
				                public void run() {
				                	// A row recycled for another position meanwhile keeps its own text.
				                	if (currentHolder.position == position)
				                		currentHolder.urlText.setText(finalFileName + "\nFileSize: " + FileUtils.formatFileSize(length));
				                } 
				            });
						}
					}
					connection.disconnect();
					
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}).start();
		
		return convertView;
	}
	


}
