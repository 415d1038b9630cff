/*
 * Lets the user browse directories starting at the external storage root, create a subfolder, and
 * return a chosen folder path to the caller. loadFolders lists and sorts the subdirectories of
 * currentPath into the list. Item clicks and back navigation change currentPath and then reload,
 * so subFolders matches what is shown. The adapter reports a chosen name through onFileSelected,
 * which stores it and toggles the select button. Pressing that button returns currentPath joined
 * with the name, or currentPath alone, as the FOLDER_PATH extra with RESULT_OK.
 */
package com.pe.videodownloader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pe.videodownloader.adapter.FileListAdapter;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public class FileExplorerActivity extends Activity implements
		AdapterView.OnItemClickListener, FileListAdapter.FileSelectionListener {

	/**
	 * Directory being shown. onCreate replaces it with the external storage root before the first
	 * load.
	 */
	private String currentPath = "/";
	/**
	 * Sorted subdirectories of currentPath; list positions index into it. It stays null if listing
	 * fails.
	 */
	private File[] subFolders = null;
	private ListView listView;
	private TextView pathText;
	private TextView selectButton;
	/**
	 * Name reported by the adapter. Empty means nothing is chosen, and then the select button
	 * returns currentPath itself.
	 */
	private String selectedName = "";

	private void showAddFolderDialog() {
		final Dialog dialog = new Dialog(this, R.style.full_screen_dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.add_folder_dialog);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER;
		dialogWindow.setAttributes(lp);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
		dialog.show();

		final TextView folderNameText = (TextView) dialog
				.findViewById(R.id.txtFolderName);
		TextView btnAdd = (TextView) dialog.findViewById(R.id.btnAdd);
		TextView btnCancel = (TextView) dialog.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		btnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty name is ignored and the dialog stays open. An existing name closes the
				// dialog without a reload.
				if (!folderNameText.getText().toString().equals("")) {
					File folder = new File(currentPath, folderNameText
							.getText().toString());
					if (!folder.exists()) {
						folder.mkdir();
						// Reloading the same path makes the new folder appear in the list.
						loadFolders(currentPath);
					}
					dialog.dismiss();
				}
			}
		});
	}
	/**
	 * When the path does not exist nothing changes, so the previous list and path text remain.
	 */
	private void loadFolders(String path) {
		try {
			File fParent = new File(path);

			// Lists only the sub-directories of the given path
			if (fParent.exists()) {

				subFolders = fParent.listFiles(new FileFilter() {

					@Override
					public boolean accept(File file) {
						return file.isDirectory();
					}
				});
				if (subFolders != null) {
					// File comparison orders by path name, and all entries share one parent, so
					// folders appear ordered by name.
					Arrays.sort(subFolders);
				}
				pathText.setText(fParent.getPath());
				FileListAdapter adapter = new FileListAdapter(this,
						subFolders, this);
				listView.setAdapter(adapter);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFileSelected(String fileName) {
		selectedName = fileName;
		if (fileName.equals("")) {
			selectButton.setVisibility(View.GONE);
		} else {
			selectButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		// Back climbs one level until currentPath equals the storage root; only there does it
		// close the activity. For example, root/Movies/A goes to root/Movies, then to root, and
		// the next press closes the screen.
		if (!currentPath.equals(Environment
				.getExternalStorageDirectory().toString())) {
			File file = new File(currentPath);
			String parent = file.getParent();
			currentPath = parent;
			loadFolders(currentPath);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.bg_color));
		}
		setContentView(R.layout.file_explore_activity);
		pathText = (TextView) findViewById(R.id.tvPath);
		listView = (ListView) findViewById(R.id.lvFolder);
		selectButton = (TextView) findViewById(R.id.btnSelected);
		listView.setOnItemClickListener(this);
		currentPath = Environment.getExternalStorageDirectory()
				.toString();
		loadFolders(currentPath);
		findViewById(R.id.btnAddFolder).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showAddFolderDialog();
					}
				});
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		selectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				File file;
				Intent intent = new Intent();
				// With a name chosen, the result is that child of currentPath; for example,
				// currentPath root/Movies and name Clips give root/Movies/Clips.
				if (!selectedName.equals("")) {
					file = new File(currentPath, selectedName);
				} else {
					file = new File(currentPath);
				}
				intent.putExtra("FOLDER_PATH", file.getPath());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes subFolders, the same array the adapter was built from, so the two
		// must stay in step.
		File file = subFolders[position];
		if (file.isDirectory()) {
			currentPath = file.getPath();
			loadFolders(currentPath);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reports this screen name to the application's tracking each time the activity resumes.
		VideoDownloaderApplication.getInstance().trackScreen("Change Folder Screen");
	}

}
