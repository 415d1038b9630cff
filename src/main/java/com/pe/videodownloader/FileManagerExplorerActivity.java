/*
 * Browses the external storage tree starting at its root, listing entries in sorted order. It
 * opens files in other apps, creates folders and deletes selected entries. loadFolder is the
 * central step: it resets the selection UI, lists the directory into the files array and builds a
 * new ArrayFileExplorerAdapter from that same array, so a row position indexes files. Tapping a
 * directory descends into it, and back climbs to the parent until the storage root is reached,
 * then leaves the screen. Deletion runs on a worker thread and posts a message to a Handler that
 * reloads the current folder on the UI thread.
 */
package com.pe.videodownloader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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

import com.pe.videodownloader.adapter.ArrayFileExplorerAdapter;

import java.io.File;
import java.util.Arrays;

public class FileManagerExplorerActivity extends Activity implements OnClickListener, OnItemClickListener,
        com.pe.videodownloader.adapter.ArrayFileExplorerAdapter.SelectionListener {
    private ListView listView;
    private TextView pathView;
    /**
     * Replaced in onCreate by the storage root; onBackPressed compares this string against that
     * root.
     */
    private String currentPath = "/";
    /**
     * Shared with the adapter built in loadFolder; onItemClick indexes it by row position, so the
     * two are always replaced together.
     */
    private File[] files = null;
    private boolean selectionMode = false;
    ArrayFileExplorerAdapter folderAdapter;
    ImageButton selectAllButton;
    ImageButton deleteButton;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.bg_color));
        }
        setContentView(R.layout.file_manager_explore_activity);
        pathView = (TextView) findViewById(R.id.tvPath);
        listView = (ListView) findViewById(R.id.lvFolder);
        listView.setOnItemClickListener(this);
        selectAllButton = (ImageButton) findViewById(R.id.btnSelectedAll);
        deleteButton = (ImageButton) findViewById(R.id.btnDelete);
        deleteButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        // Browsing starts at the external storage root, which is also where back stops climbing.
        currentPath = Environment.getExternalStorageDirectory().toString();
        loadFolder(currentPath);
        findViewById(R.id.btnAddFolder).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddFolderDialog();
            }
        });
        findViewById(R.id.btnBack).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void showAddFolderDialog() {
        final Dialog dialog = new Dialog(this, R.style.full_screen_dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.add_folder_dialog);
        LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
        final TextView txtFolderName = (TextView) dialog.findViewById(R.id.txtFolderName);
        TextView btnAdd = (TextView) dialog.findViewById(R.id.btnAdd);
        TextView btnCancel = (TextView) dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnAdd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name does nothing and the dialog stays open; if the folder already
                // exists, the dialog just closes without a reload.
                if (!txtFolderName.getText().toString().equals("")) {
                    File folder = new File(currentPath, txtFolderName.getText().toString());
                    if (!folder.exists()) {
                        // mkdir creates only the last path element, inside currentPath.
                        folder.mkdir();
                        loadFolder(currentPath);
                    }
                    dialog.dismiss();
                }
            }
        });
    }

    private void loadFolder(String path) {
        selectionMode = false;
        deleteButton.setVisibility(View.GONE);
        selectAllButton.setVisibility(View.GONE);
        try {
            File f = new File(path);
            if (f.exists()) {
                // listFiles returns null when the path is not a readable directory, so the sort is
                // skipped in that case.
                files = f.listFiles();
                if (files != null) {
                    // File compares abstract pathnames lexicographically, and on Unix-like systems
                    // the comparison is case-sensitive, so "B" sorts before "a".
                    Arrays.sort(files);
                }
                // For a path that does not exist, none of this runs and the previous listing and
                // path label stay.
                pathView.setText(f.getPath());
                folderAdapter = new ArrayFileExplorerAdapter(FileManagerExplorerActivity.this, files, this);
                listView.setAdapter(folderAdapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position matches the array because the adapter was built from this same files array.
        File f = files[position];
        if (f.isDirectory()) {
            // currentPath is updated before loading so that back and add-folder use the new
            // directory.
            currentPath = f.getPath();
            loadFolder(currentPath);
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String url = Uri.fromFile(f).toString();
                // Derives the MIME type from the extension, as in the video list screen.
                String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                if (extension != null && !extension.equals("")) {
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    intent.setDataAndType(Uri.fromFile(f), mimeType);
                } else {
                    intent.setDataAndType(Uri.fromFile(f), "application/*");
                }
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void toggleSelectionMode() {
        selectionMode = !selectionMode;
        if (!selectionMode) {
            selectAllButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        } else {
            selectAllButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        }
        // Entering the mode selects every entry and leaving clears every selection.
        folderAdapter.selectAll(selectionMode);
    }

    private void showDeleteConfirm() {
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
                deleteSelected();
                dialog.dismiss();
            }
        });
    }

    private void deleteSelected() {
        // deleteSelected is called from a click, so this Handler is created on the UI thread and
        // binds to its Looper; handleMessage therefore runs there, where loadFolder may touch
        // views.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                loadFolder(currentPath);
            }
        };
        Runnable run = new Runnable() {

            @Override
            public void run() {
                try {
                    // The selection is read on the worker thread, before any reload replaces the
                    // adapter.
                    File[] selectedFiles = folderAdapter.getSelectedFiles();
                    for (File f : selectedFiles) {
                        try {
                            if (f != null) {
                                // Plain files are deleted directly and directories through
                                // deleteRecursively; an exception on one entry skips only that
                                // entry.
                                if (f.isFile()) {
                                    f.delete();
                                } else if (f.isDirectory()) {
                                    deleteRecursively(f);
                                }
                            }
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                    // Sent once after the loop; if reading the selection throws, no message is
                    // sent and the folder is not reloaded.
                    handler.sendEmptyMessage(0);
                } catch (Exception e) {
                    // do nothing
                }
            }
        };
        // Deletes on a background thread; the reload message comes back to the UI thread.
        new Thread(run).start();
    }

    // Deletes the file, or the directory with all of its contents.
    public void deleteRecursively(File dir) {
        // Children go first because File.delete removes a directory only when it is empty: for a
        // folder a holding b.txt, b.txt is deleted, then a.
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            // When the listing fails, only the delete of the directory itself is attempted.
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        dir.delete();
    }

    @Override
    public void onSelectionChanged(boolean hasSelected) {
        // Both action buttons are visible only while something is selected.
        if (hasSelected) {
            deleteButton.setVisibility(View.VISIBLE);
            selectAllButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
            selectAllButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // The comparison is by path string, so from /storage/emulated/0/Movies back loads
        // /storage/emulated/0, and a second back at that root leaves the screen.
        if (!currentPath.equals(Environment.getExternalStorageDirectory().toString())) {
            File file = new File(currentPath);
            currentPath = file.getParent();
            loadFolder(currentPath);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the delete and select-all buttons route here; add-folder and back have their own
        // listeners.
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
        // Reports the explorer's screen name each time it comes to the foreground.
        VideoDownloaderApplication.getInstance().trackScreen("FileManager List Screen");
    }
}
