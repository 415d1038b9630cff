/*
 * Shows a File[] where only directories get a checkbox, and at most one row is checked, tracked by
 * name in selectedName. Checking a row stores its name, redraws the list so the other rows
 * uncheck, and reports the name, or "" after unchecking, to the listener.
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

import com.pe.videodownloader.R;

import java.io.File;

public class FileListAdapter extends BaseAdapter {
	public interface FileSelectionListener {
		void onFileSelected(String name);
	}

	private File[] files;
	private Context context;
	private FileSelectionListener listener;
	String selectedName = "";

	public FileListAdapter(Context context, File[] files, FileSelectionListener l) {
		this.context = context;
		this.files = files;
		listener = l;
	}

	public int getCount() {
		return files != null ? files.length : 0;
	}

	public Object getItem(int i) {
		// Returns null for every row, so callers cannot fetch the File through getItem.
		return null;
	}

	public long getItemId(int i) {
		return 0;
	}

	public View getView(final int position, View view, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.file_item, parent, false);

		// set value into textview
		TextView textView = (TextView) rowView.findViewById(R.id.tvFileName);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.imgFileType);
		CheckBox chkSelect = (CheckBox) rowView.findViewById(R.id.chkSelected);
		textView.setText(files[position].getName());
		if (files[position].isDirectory()) {
			imageView.setImageResource(R.drawable.folder_icon);
		} else {
			imageView.setImageResource(R.drawable.file_icon);
		}

		// Matched by name, so two rows with the same name would both show checked.
		if (selectedName.equals(files[position].getName())) {
			chkSelect.setChecked(true);
		} else {
			chkSelect.setChecked(false);
		}

		chkSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					selectedName = files[position].getName();
				} else {
					selectedName = "";
				}
				// Redrawing rebinds every row against the new selectedName, which unchecks the
				// previously selected one.
				notifyDataSetChanged();
				if (listener != null) {
					listener.onFileSelected(selectedName);
				}
			}
		});

		if (files[position].isFile()) {
			// Plain files hide the checkbox, so only directories can be selected.
			chkSelect.setVisibility(View.GONE);
		}
		return rowView;
	}

}
