/*
 * Lists either the videos or the images known to the device media store, opens a tapped item in
 * another app and deletes the items the user selects. Which kind is shown comes from the
 * "FileType" extra, an ordinal of FileCategory. onCreate looks up the views and calls loadFiles,
 * which resets the selection UI and starts one of two background tasks. Each task queries
 * MediaStore off the UI thread, builds DownloadFile entries, and then either installs a new
 * VideoListAdapter or shows the empty view. The adapter reports selection through
 * onSelectionChanged, and deletion runs through a confirm dialog and a background task, then calls
 * loadFiles again.
 */
package com.pe.videodownloader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pe.videodownloader.adapter.VideoListAdapter;
import com.pe.videodownloader.adapter.VideoListAdapter.SelectionListener;
import com.pe.videodownloader.data.DownloadFile;
import com.pe.videodownloader.type.FileCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for the two action buttons, the row listener for the list and the
 * selection listener handed to each VideoListAdapter.
 */
public class FileListVideoDetailActivity extends Activity implements OnClickListener, OnItemClickListener, SelectionListener {
    private ListView listView;
    private TextView titleView;
    /**
     * Replaced in onCreate by the category decoded from the intent extra.
     */
    private FileCategory fileType = FileCategory.Video;
    private TextView emptyView;
    ImageButton selectAllButton;
    ImageButton deleteButton;
    /**
     * Flipped only by toggleSelectionMode and reset by loadFiles; onSelectionChanged changes the
     * buttons but not this flag.
     */
    private boolean selectionMode = false;
    /**
     * Replaced only when a load finds at least one file.
     */
    VideoListAdapter adapter;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor exists only from Lollipop on, which is why the method carries the
        // NewApi suppression and the call sits behind this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.bg_color));
        }
        setContentView(R.layout.file_list_detail_activity);
        listView = (ListView) findViewById(R.id.lvFile);
        listView.setOnItemClickListener(this);
        selectAllButton = (ImageButton) findViewById(R.id.btnSelectedAll);
        deleteButton = (ImageButton) findViewById(R.id.btnDelete);
        titleView = (TextView) findViewById(R.id.tvScreenTitle);
        emptyView = (TextView) findViewById(R.id.tvNoResult);
        deleteButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        // The extra is an ordinal, so FileCategory.Image.ordinal() sent by FileManagerActivity
        // maps back to Image through values(); categories other than Video and Image reach the
        // default branch of loadFiles and load nothing.
        fileType = FileCategory.values()[getIntent().getExtras().getInt("FileType")];
        findViewById(R.id.btnBack).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Called after every view is looked up, because loadFiles hides the buttons and clears the
        // list straight away.
        loadFiles();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            DownloadFile df = (DownloadFile) adapter.getItem(position);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The extension is taken from the file URI string, so a file ending in ".mp4" yields
            // "mp4" and the MIME type "video/mp4".
            String url = Uri.fromFile(df.getFile()).toString();
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            if (extension != null && !extension.equals("")) {
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                intent.setDataAndType(Uri.fromFile(df.getFile()), mimeType);
            } else {
                // With no extension, the generic type lets the system offer any app that accepts
                // application content.
                intent.setDataAndType(Uri.fromFile(df.getFile()), "application/*");
            }
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both action buttons are hidden, selection mode ends and the old rows are dropped on every
     * load, including the reload after a deletion.
     */
    private void loadFiles() {
        selectionMode = false;
        deleteButton.setVisibility(View.GONE);
        selectAllButton.setVisibility(View.GONE);
        // Dropping the adapter keeps the previous rows from showing while the new query runs.
        listView.setAdapter(null);

        switch (fileType) {
            case Video:
                emptyView.setText(getString(R.string.no_video));
                titleView.setText(getString(R.string.video));
                loadVideos();
                break;
            case Image:
                emptyView.setText(getString(R.string.no_image));
                titleView.setText(getString(R.string.image));
                loadImages();
                break;
            default:
                break;
        }
    }

    private void loadVideos() {
        new AsyncTask<Void, Void, Void>() {
            // Filled on the background thread and read only in onPostExecute, which runs after
            // doInBackground has returned.
            List<DownloadFile> files = new ArrayList<DownloadFile>();

            @Override
            protected Void doInBackground(Void... params) {
                Uri allVideosUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                // The order of this projection fixes the indexes below: column 0 is the file path
                // and column 1 the row id.
                String[] projection = { MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID };
                Cursor cursor = getContentResolver().query(allVideosUri, projection, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // A row that fails to become a DownloadFile is skipped and the loop goes
                        // on with the next one.
                        try {
                            DownloadFile df = new DownloadFile(new File(cursor.getString(0)), cursor.getInt(1));
                            files.add(df);
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                    cursor.close();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // With no rows, the list keeps the null adapter set by loadFiles and shows the
                // empty text chosen there.
                if (files.size() > 0) {
                    adapter = new VideoListAdapter(FileListVideoDetailActivity.this, files, FileListVideoDetailActivity.this, fileType);
                    listView.setAdapter(adapter);
                } else {
                    listView.setEmptyView(emptyView);
                }
                // Closes the dialog opened in onPreExecute.
                LoadingDialogHelper.dismissDialog();
            }

            // Runs on the UI thread before doInBackground, so the loading dialog is up before the
            // query starts.
            protected void onPreExecute() {
                super.onPreExecute();
                LoadingDialogHelper.showDialog(FileListVideoDetailActivity.this, false);
            }
        }.execute();
    }

    private void loadImages() {
        new AsyncTask<Void, Void, Void>() {
            List<DownloadFile> files = new ArrayList<DownloadFile>();

            @Override
            protected Void doInBackground(Void... params) {
                Uri allImagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                // Same column order as for videos: path at index 0, id at index 1.
                String[] projection = { MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID };
                Cursor cursor = getContentResolver().query(allImagesUri, projection, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        try {
                            DownloadFile df = new DownloadFile(new File(cursor.getString(0)), cursor.getInt(1));
                            files.add(df);
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                    cursor.close();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (files.size() > 0) {
                    adapter = new VideoListAdapter(FileListVideoDetailActivity.this, files, FileListVideoDetailActivity.this, fileType);
                    listView.setAdapter(adapter);
                } else {
                    listView.setEmptyView(emptyView);
                }
                LoadingDialogHelper.dismissDialog();
            }

            protected void onPreExecute() {
                super.onPreExecute();
                LoadingDialogHelper.showDialog(FileListVideoDetailActivity.this, false);
            }
        }.execute();
    }

    /**
     * Entering the mode shows both buttons and leaving it hides them.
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
        // Passing the new mode means entering selects every row and leaving clears every
        // selection.
        adapter.selectAll(selectionMode);
    }

    /**
     * The selected files are read from the adapter on the background thread and removed one by one
     * through FileUtils; a failure on one file skips only that file.
     */
    private void deleteSelectedFiles() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    for (File f : adapter.getSelectedFiles()) {
                        if (f != null) {
                            try {
                                FileUtils.deleteFile(getContentResolver(), f);
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (Exception e) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                LoadingDialogHelper.dismissDialog();
                // Reloading queries the media store again and resets the buttons and the selection
                // mode.
                loadFiles();
            }

            protected void onPreExecute() {
                super.onPreExecute();
                LoadingDialogHelper.showDialog(FileListVideoDetailActivity.this, false);
            }
        }.execute();
    }

    private void showDeleteConfirm() {
        // Full-screen dialog style with the content centered; the buttons are looked up after show
        // so the layout is inflated.
        final Dialog dialog = new Dialog(this, R.style.full_screen_dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.delete_file_confirm_dialog);
        LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
        TextView btnDelete = (TextView) dialog.findViewById(R.id.btnDelete);
        TextView btnCancel = (TextView) dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The deletion only starts here; it continues asynchronously after the dialog
                // closes.
                deleteSelectedFiles();
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onSelectionChanged(boolean hasSelected) {
        // Both buttons stay visible while at least one row is selected.
        if (hasSelected) {
            deleteButton.setVisibility(View.VISIBLE);
            selectAllButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
            selectAllButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the delete and select-all buttons route here; back has its own listener.
        switch (v.getId()) {
            case R.id.btnDelete:
                showDeleteConfirm();
                break;
            case R.id.btnSelectedAll:
                toggleSelectionMode();
                break;
            default:
                break;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The same screen name is reported for both the video and the image list.
        VideoDownloaderApplication.getInstance().trackScreen("FileList Video/Image Screen");
    }
}
