/*
 * Lists a File[] as checkable rows for a file explorer and tracks which rows are checked.
 * checked[] holds state per position, selectedFiles mirrors it with the File or null, and
 * selectedCount drives the listener's "something selected" flag. Each row is inflated fresh, so no
 * view or checkbox listener carries over between positions.
 */
package com.pe.videodownloader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pe.videodownloader.FileUtils;
import com.pe.videodownloader.R;

import java.io.File;

public class ArrayFileExplorerAdapter extends BaseAdapter {
	public interface SelectionListener {
		void onSelectionChanged(boolean selectedSomething);
	}

	private int selectedCount = 0;
	private File[] files;
	private Context context;
	private SelectionListener listener;
	/**
	 * Same length as files; unchecked slots are null, so callers of getSelectedFiles must skip
	 * nulls.
	 */
	private File[] selectedFiles = null;
	private boolean[] checked;

	public ArrayFileExplorerAdapter(Context context, File[] files, SelectionListener l) {
		this.context = context;
		this.files = files;
		this.listener = l;
		selectedFiles = new File[files.length];
		checked = new boolean[files.length];
		for (int i = 0; i < checked.length; i++) {
			checked[i] = false;
		}
	}

	/**
	 * checked[], selectedFiles and the counter change here, for rows off screen too.
	 */
	public void selectAll(boolean selected) {
		for (int i = 0; i < checked.length; i++) {
			checked[i] = selected;
			selectedFiles[i] = selected ? files[i] : null;
		}
		if (selected) {
			// Example: selecting all of five files gives 5, and unchecking one row then reports 4.
			selectedCount = checked.length;
		} else {
			selectedCount = 0;
		}
		notifyDataSetChanged();
	}

	public File[] getSelectedFiles() {
		return selectedFiles;
	}

	public int getCount() {
		return files != null ? files.length : 0;
	}

	public Object getItem(int i) {
		return files[i];
	}

	public long getItemId(int i) {
		return 0;
	}

	public View getView(final int position, View view, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// No convertView reuse: a new row every call, so the checkbox never holds a listener from
		// another position.
		View rowView = inflater.inflate(R.layout.file_item_explorer, parent, false);

		// set value into textview
		TextView textView = (TextView) rowView.findViewById(R.id.tvFileName);
		TextView fileSize = (TextView) rowView.findViewById(R.id.tvFileSize);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.imgFileType);
		CheckBox chkSelect = (CheckBox) rowView.findViewById(R.id.chkSelected);
		textView.setText(files[position].getName());
		if (files[position].isDirectory()) {
			imageView.setImageResource(R.drawable.folder_icon);
		} else {
			imageView.setImageResource(R.drawable.file_icon);
		}

		// Set before the listener is attached, so restoring the state does not fire
		// onCheckedChanged or change the count.
		chkSelect.setChecked(checked[position]);
		if (checked[position]) {
			selectedFiles[position] = files[position];
		} else {
			selectedFiles[position] = null;
		}

		chkSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				checked[position] = isChecked;
				if (isChecked) {
					selectedCount++;
					selectedFiles[position] = files[position];
				} else {
					// Keeps the count from going negative.
					if (selectedCount > 0)
						selectedCount--;
					selectedFiles[position] = null;
				}
				// Called on every toggle, with true while at least one row is checked; listener
				// must not be null.
				listener.onSelectionChanged(selectedCount > 0);
			}
		});

		if (files[position].isFile()) {
			try {
				fileSize.setText(FileUtils.formatFileSize(files[position].length()));
			} catch (Exception e) {
			}
		} else {
			try {
				// listFiles() returns null for an unreadable directory; the exception is swallowed
				// and the size text is left as inflated.
				fileSize.setText(Integer.toString(files[position].listFiles().length) + " files");
			} catch (Exception e) {
			}
		}
		return rowView;
	}

}
