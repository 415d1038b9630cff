/*
 * Shows every file of one category, chosen by the FileType extra, lets the user open a file in a
 * matching viewer, and deletes selected files. refreshList resets selection and the shared files
 * list, then starts that category's background load. Audio comes from a MediaStore query.
 * Documents, compressed and program files come from a recursive walk of external storage that
 * appends suffix matches to files. Each load shows the loading dialog first and, when done,
 * installs a new adapter or the empty view. The Video category starts no load. Deleting runs in
 * the background and then calls refreshList again.
 */
package com.pe.videodownloader;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pe.videodownloader.adapter.ListFileExplorerAdapter;
import com.pe.videodownloader.type.FileCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListDetailActivity extends Activity implements
		android.view.View.OnClickListener, AdapterView.OnItemClickListener,
		ListFileExplorerAdapter.SelectionListener {

	/**
	 * Set in onCreate. It decides the title, the loader, and whether deletion uses the disk or
	 * MediaStore.
	 */
	private FileCategory fileType = FileCategory.Video;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSelectedAll:
			toggleSelectionMode();
			break;
		case R.id.btnDelete:
			showDeleteDialog();
			break;
		}
	}

	private void loadCompressedFiles() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				File root = new File(Environment.getExternalStorageDirectory()
						.toString());
				// Matches accumulate in the shared files field; the returned list is not used
				// here.
				findCompressedFiles(root);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// With no matches only the empty view is set; refreshList already dropped the old
				// adapter.
				if (files.size() > 0) {
					adapter = new ListFileExplorerAdapter(
							FileListDetailActivity.this, files,
							FileListDetailActivity.this, fileType);
					listView.setAdapter(adapter);
				} else {
					listView.setEmptyView(emptyText);
				}
				LoadingDialogHelper.dismissDialog();
			}

			@Override
			protected void onPreExecute() {
				LoadingDialogHelper.showDialog(
						FileListDetailActivity.this, false);
				super.onPreExecute();
			}
		}.execute();
	}
	/**
	 * Both buttons share visibility: they appear together when something is selected and hide on
	 * refresh.
	 */
	ImageButton selectAllButton;
	ImageButton deleteButton;
	private ListView listView;
	private TextView titleText;
	private TextView emptyText;
	/**
	 * Last adapter built by a load. refreshList detaches it from the list, but the field keeps it
	 * until a later load finds files.
	 */
	ListFileExplorerAdapter adapter;
	/**
	 * Flipped by toggleSelectionMode and cleared by refreshList; onSelectionChanged leaves it
	 * alone.
	 */
	private boolean selectionMode = false;

	/**
	 * Shared result list. The find methods fill it on the background thread, onPostExecute reads
	 * it, and refreshList clears it.
	 */
	private ArrayList<File> files = new ArrayList<File>();

	private void loadProgramFiles() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				File root = new File(Environment.getExternalStorageDirectory()
						.toString());
				// Same walk as the compressed loader, but matching .exe and .apk names.
				findProgramFiles(root);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (files.size() > 0) {
					adapter = new ListFileExplorerAdapter(
							FileListDetailActivity.this, files,
							FileListDetailActivity.this, fileType);
					listView.setAdapter(adapter);
				} else {
					listView.setEmptyView(emptyText);
				}
				LoadingDialogHelper.dismissDialog();
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				LoadingDialogHelper.showDialog(
						FileListDetailActivity.this, false);
			}
		}.execute();
	}

	private void loadDocumentFiles() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				File root = new File(Environment.getExternalStorageDirectory()
						.toString());
				// Same walk again, matching the document suffixes in findDocumentFiles.
				findDocumentFiles(root);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (files.size() > 0) {
					adapter = new ListFileExplorerAdapter(
							FileListDetailActivity.this, files,
							FileListDetailActivity.this, fileType);
					listView.setAdapter(adapter);
				} else {
					listView.setEmptyView(emptyText);
				}
				LoadingDialogHelper.dismissDialog();
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				LoadingDialogHelper.showDialog(
						FileListDetailActivity.this, false);
			}
		}.execute();
	}

	private void loadMusicFiles() {
		new AsyncTask<Void, Void, Void>() {
			// Music results go into this per-task list instead of files, so each run starts empty.
			List<File> musicFiles = new ArrayList<File>();

			@Override
			protected Void doInBackground(Void... params) {
				Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				// Only the DATA column, the file path, is requested, which is why getString(0)
				// reads it.
				String[] projection = { MediaStore.Audio.Media.DATA };

				ContentResolver cr = getContentResolver();
				Cursor cursor = cr.query(uri, projection, null, null, null);
				// A null cursor leaves musicFiles empty, which leads to the empty view.
				if (cursor != null) {
					while (cursor.moveToNext()) {
						String path = cursor.getString(0);
						try {
							File file = new File(path);
							musicFiles.add(file);
						} catch (Exception e) {
						}
					}

					cursor.close();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (musicFiles.size() > 0) {
					adapter = new ListFileExplorerAdapter(
							FileListDetailActivity.this, musicFiles,
							FileListDetailActivity.this, fileType);
					listView.setAdapter(adapter);
				} else {
					listView.setEmptyView(emptyText);
				}
				LoadingDialogHelper.dismissDialog();
			}

			@Override
			protected void onPreExecute() {
				LoadingDialogHelper.showDialog(
						FileListDetailActivity.this, false);
				super.onPreExecute();
			}
		}.execute();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.bg_color));
		}
		setContentView(R.layout.file_list_detail_activity);
		listView = (ListView) findViewById(R.id.lvFile);
		listView.setOnItemClickListener(this);
		selectAllButton = (ImageButton) findViewById(R.id.btnSelectedAll);
		deleteButton = (ImageButton) findViewById(R.id.btnDelete);
		titleText = (TextView) findViewById(R.id.tvScreenTitle);
		emptyText = (TextView) findViewById(R.id.tvNoResult);
		deleteButton.setOnClickListener(this);
		selectAllButton.setOnClickListener(this);
		// The extra is read as an ordinal of FileCategory; for example, 1 selects the second
		// constant. The intent must carry extras with this key.
		fileType = FileCategory.values()[getIntent().getExtras().getInt(
				"FileType")];
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		refreshList();
	}

	private void refreshList() {
		// Buttons are hidden, selection mode ends and results are cleared so a reload after
		// deleting starts from an empty state.
		selectionMode = false;
		deleteButton.setVisibility(View.GONE);
		selectAllButton.setVisibility(View.GONE);
		listView.setAdapter(null);
		files.clear();
		// Video has no case body, so the title, empty text and list stay as they were reset above.
		switch (fileType) {
		case Video:
			break;
		case Music:
			emptyText.setText(getString(R.string.no_music));
			titleText.setText(getString(R.string.music));
			loadMusicFiles();
			break;
		case Document:
			emptyText.setText(getString(R.string.no_document_file));
			titleText.setText(getString(R.string.document));
			loadDocumentFiles();
			break;
		case Compressed:
			emptyText.setText(getString(R.string.no_compressed_file));
			titleText.setText(getString(R.string.compressed));
			loadCompressedFiles();
			break;
		case Programs:
			emptyText.setText(getString(R.string.no_program_file));
			titleText.setText(getString(R.string.programs));
			loadProgramFiles();
			break;
		}

	}

	/**
	 * Runs from the select-all button. It flips the mode, shows or hides both buttons, and has the
	 * adapter select or clear every item.
	 */
	private void toggleSelectionMode() {
		selectionMode = !selectionMode;
		if (!selectionMode) {
			selectAllButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
		} else {
			selectAllButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.VISIBLE);
		}
		adapter.selectAll(selectionMode);
	}

	private void deleteSelectedFiles() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Document, compressed and program files are deleted from disk directly. Every
				// other category, which here means music, goes through
				// FileUtils.deleteFromMediaStore. A failure on one file is swallowed, so the loop
				// moves on.
				for (File file : adapter.getSelectedFiles()) {
					try {
						if (file != null) {
							if(fileType == FileCategory.Compressed || fileType == FileCategory.Document || fileType == FileCategory.Programs)
							{
								file.delete();
							}
							else
							{
								FileUtils.deleteFromMediaStore(getContentResolver(), file);
							}
						}
					} catch (Exception e) {
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				LoadingDialogHelper.dismissDialog();
				// Reloading the category makes deleted files drop out of the list.
				refreshList();
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				LoadingDialogHelper.showDialog(
						FileListDetailActivity.this, false);
			}
		}.execute();
	}

	private void showDeleteDialog() {
		final Dialog dialog = new Dialog(this, R.style.full_screen_dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.delete_file_confirm_dialog);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER;
		dialogWindow.setAttributes(lp);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
		dialog.show();

		TextView btnRemove = (TextView) dialog.findViewById(R.id.btnDelete);
		TextView btnCancel = (TextView) dialog.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		btnRemove.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The delete task starts before the dialog closes; its own loading dialog covers
				// the work.
				deleteSelectedFiles();
				dialog.dismiss();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// Items are taken from the adapter, not from files, because music results live only in
			// the adapter's list.
			File file = (File) adapter.getItem(position);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			String extension = MimeTypeMap.getFileExtensionFromUrl(Uri
					.fromFile(file).toString());
			if (extension != null && !extension.equals("")) {
				String mimetype = MimeTypeMap.getSingleton()
						.getMimeTypeFromExtension(extension);
				intent.setDataAndType(Uri.fromFile(file), mimetype);
			} else {
				intent.setDataAndType(Uri.fromFile(file), "application/*");
			}
			// With no app able to view the file, startActivity throws; the catch only prints it.
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Depth-first walk from root. Directories recurse, and other files whose lowercase name ends
	 * in .zip, .rar or .gzip are appended to files. listFiles gives null for an unreadable
	 * directory, which is then skipped. The result is the shared field, not a new list.
	 */
	public ArrayList<File> findCompressedFiles(File root) {

		File[] listFile = root.listFiles();
		if (listFile != null && listFile.length > 0) {
			for (int i = 0; i < listFile.length; i++) {

				if (listFile[i].isDirectory()) {
					findCompressedFiles(listFile[i]);

				} else {
					String name = listFile[i].getName().toLowerCase();
					if (name.endsWith(".zip") || name.endsWith(".rar")
							|| name.endsWith(".gzip")) {
						System.out.println("listFile[i].getName(): "
								+ listFile[i].getName());
						files.add(listFile[i]);
					}
				}
			}
		}
		return files;
	}

	/**
	 * Callback from the adapter. Both buttons show while selected is true and hide otherwise.
	 */
	@Override
	public void onSelectionChanged(boolean selected) {
		if (selected) {
			deleteButton.setVisibility(View.VISIBLE);
			selectAllButton.setVisibility(View.VISIBLE);
		} else {
			deleteButton.setVisibility(View.GONE);
			selectAllButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Same depth-first walk as findCompressedFiles, keeping Word, PDF, text, Excel and PowerPoint
	 * suffixes. Matching ignores case, so REPORT.PDF is kept.
	 */
	public ArrayList<File> findDocumentFiles(File root) {

		File[] listFile = root.listFiles();
		if (listFile != null && listFile.length > 0) {
			for (int i = 0; i < listFile.length; i++) {

				if (listFile[i].isDirectory()) {
					findDocumentFiles(listFile[i]);

				} else {
					String name = listFile[i].getName().toLowerCase();
					if (name.endsWith(".doc") || name.endsWith(".docx")
							|| name.endsWith(".pdf") || name.endsWith(".txt")
							|| name.endsWith(".xls") || name.endsWith(".xlsx")
							|| name.endsWith(".ppt") || name.endsWith(".pptx")) {
						System.out.println("listFile[i].getName(): "
								+ listFile[i].getName());
						files.add(listFile[i]);
					}
				}
			}
		}
		return files;
	}
	
	/**
	 * Same walk, keeping names that end in .exe or .apk, whatever their case.
	 */
	public ArrayList<File> findProgramFiles(File root) {

		File[] listFile = root.listFiles();
		if (listFile != null && listFile.length > 0) {
			for (int i = 0; i < listFile.length; i++) {

				if (listFile[i].isDirectory()) {
					findProgramFiles(listFile[i]);

				} else {
					String name = listFile[i].getName().toLowerCase();
					if (name.endsWith(".exe") || name.endsWith(".apk")) {
						System.out.println("listFile[i].getName(): "
								+ listFile[i].getName());
						files.add(listFile[i]);
					}
				}
			}
		}
		return files;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reports this screen name to the application's tracking on every resume.
		VideoDownloaderApplication.getInstance().trackScreen("FileList Detail Screen");
	}

}
