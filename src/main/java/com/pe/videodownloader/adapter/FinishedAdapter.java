/*
 * Binds a list of DownloadItem records to list rows that show the file name, the size on disk, a
 * category icon and the formatted download time, and handles two interaction modes. In normal mode
 * a tap opens the file with an ACTION_VIEW intent. A long press switches to selection mode, after
 * which taps toggle each item's selected flag. The selected flag lives on the DownloadItem objects
 * themselves, so anyone holding the list through getDownloads or setDownloads sees it, while the
 * adapter's selectionMode field decides which click branch runs.
 */
package com.pe.videodownloader.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pe.videodownloader.FileUtils;
import com.pe.videodownloader.R;
import com.pe.videodownloader.VideoDownloaderApplication;
import com.pe.videodownloader.data.DownloadItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class FinishedAdapter extends BaseAdapter {
	private Context context;
	private List<DownloadItem> downloads;
	/**
	 * One Calendar is reused by every getView call to turn the stored millisecond time into a
	 * Date, instead of allocating one per row.
	 */
	Calendar calendar = Calendar.getInstance();
	SimpleDateFormat dateFormat;
	private SelectionListener selectionListener;
	private boolean selectionMode = false;
	
	
	public interface SelectionListener {
		public void onSelectionStarted();
	}
	
	/**
	 * Flips one item's selected flag and redraws the rows; an out-of-range position or a null list
	 * throws inside the try and is swallowed, leaving nothing changed.
	 */
	public void toggleSelection(int position) {
		try {
			downloads.get(position).setSelected(!downloads.get(position).isSelected());	
			notifyDataSetChanged();
		} catch (Exception ex) {
		}
	}

	public FinishedAdapter(Context context, List<DownloadItem> downloads) {
		this.context = context;
		this.downloads = downloads;
		this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	}
	
	public void setSelectionListener(SelectionListener listener) {
		this.selectionListener = listener;
	}
	
	/**
	 * Only swaps the reference and does not call notifyDataSetChanged, so the caller must refresh
	 * the list afterwards.
	 */
	public void setDownloads(List<DownloadItem> downloads) {
		this.downloads = downloads;
	}
	
	/**
	 * Turning the mode on only stores the flag. Turning it off also clears selected on every item
	 * and redraws, so all selection masks disappear.
	 */
	public void setSelectionMode(boolean selectionMode) {
		this.selectionMode = selectionMode;
		
		if (!selectionMode) {
			for (int i = 0; i < downloads.size(); i++) {
				downloads.get(i).setSelected(false);
			}
			notifyDataSetChanged();
		}
	}
	
	public boolean isSelectionMode() {
		return selectionMode;
	}
	
	public List<DownloadItem> getDownloads() {
		return downloads;
	}
	
	/**
	 * Removes only when the position is below the current size, and then redraws so rows after it
	 * shift up by one.
	 */
	public void removeItem(int position) {
		if (downloads.size() > 0 && position < downloads.size()) {
			downloads.remove(position);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return (downloads != null ? downloads.size() : 0);
	}

	@Override
	public Object getItem(int position) {
		return downloads.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position itself is the id, so ids change for every row after a removed item.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so a layout is inflated only when no convertView is passed in; the
		// child views are looked up again on every call.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.finished_view_item, parent, false);
		}
		
		TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
		ImageView imgFileType = (ImageView) convertView.findViewById(R.id.imgFileType);
		TextView tvFileSize = (TextView) convertView.findViewById(R.id.tvFileSize);
		TextView tvDownloadTime = (TextView) convertView.findViewById(R.id.tvDownloadTime);
		TextView tvSelected = (TextView) convertView.findViewById(R.id.imgMaskSelected);
		
		DownloadItem downloadItem = downloads.get(position);
		File f = new File(downloadItem.getFileName());
		
		tvName.setText(f.getName());
		// The size shown comes from the file on disk, not from the stored fileSize, and is blank
		// when the file no longer exists.
		if (f.exists()) {
			tvFileSize.setText(FileUtils.formatFileSize(f.length()));	
		} else {
			tvFileSize.setText("");
		}
		// fileType is used directly as an index into categoryIcons, so it must be a valid index
		// into that array.
		imgFileType.setImageResource(VideoDownloaderApplication.categoryIcons[downloadItem.getFileType()]);
		
		calendar.setTimeInMillis(downloadItem.getDownloadTime());
		tvDownloadTime.setText(dateFormat.format(calendar.getTime()));
		
		// Visibility is set on every bind because a recycled row may still carry the previous
		// item's mask state.
		if (downloads.get(position).isSelected()) {
			tvSelected.setVisibility(View.VISIBLE);
		} else {
			tvSelected.setVisibility(View.GONE);
		}
	
		// The listeners are attached again on each bind so that they capture this call's position.
		// A long press sets the mode flag only once, but it marks the item and redraws only when a
		// listener is registered. Returning true consumes the event, so no ordinary click follows
		// it.
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (!selectionMode) {
					selectionMode = true;
					if (selectionListener != null) {
						selectionListener.onSelectionStarted();
						downloads.get(position).setSelected(true);
						notifyDataSetChanged();
					}
				}
				return true;
			}
		});
		
		convertView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (isSelectionMode()) {
					toggleSelection(position);
				} else {
					try {
						File filePath = new File(downloads.get(position).getFileName());
						
						Intent intent = new Intent(Intent.ACTION_VIEW);
						File f = new File(filePath.getAbsolutePath());
				    	String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(f).toString());
				    	
				    	// Open with the MIME type of the extension, or let any app handle it
				    	if (extension != null && !extension.equals("")) {
				    		String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
					    	intent.setDataAndType(Uri.fromFile(f), mimetype);
				    	} else {
				    		intent.setDataAndType(Uri.fromFile(f), "application/*");
				    	}
				        
				    	// If no activity can handle the intent or the URI, the exception is caught
				    	// and printed, and nothing opens.
				    	context.startActivity(intent); 	
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
	    });
		return convertView;
	}
}
