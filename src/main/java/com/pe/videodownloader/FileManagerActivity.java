/*
 * Acts as the file manager's home screen: it shows the storage size and opens one list screen per
 * file category. Video and Image go to FileListVideoDetailActivity, while Music, Document,
 * Compressed and Programs go to FileListDetailActivity. Each list screen gets a "FileType" extra
 * holding the FileCategory ordinal. The SD card button opens FileManagerExplorerActivity, and one
 * click handler dispatches all eight buttons by view id.
 */
package com.pe.videodownloader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pe.videodownloader.type.FileCategory;

/**
 * One listener instance handles the back button and the seven category buttons.
 */
public class FileManagerActivity extends Activity implements OnClickListener {
    TextView sdcardSizeView;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.bg_color));
        }
        setContentView(R.layout.file_manager_activity);
        sdcardSizeView = (TextView) findViewById(R.id.tvSdcardSize);
        findViewById(R.id.btnVideo).setOnClickListener(this);
        findViewById(R.id.btnMusic).setOnClickListener(this);
        findViewById(R.id.btnDocument).setOnClickListener(this);
        findViewById(R.id.btnCompressed).setOnClickListener(this);
        findViewById(R.id.btnImage).setOnClickListener(this);
        findViewById(R.id.btnPrograms).setOnClickListener(this);
        findViewById(R.id.btnSdcard).setOnClickListener(this);
        findViewById(R.id.btnBack).setOnClickListener(this);
        // The size is computed once here and is not refreshed when the screen resumes.
        updateSdcardSize();
    }

    private void updateSdcardSize() {
        // Joined as total, then "/ ", then available, then the localized "available" word, using
        // whatever strings FileUtils returns.
        String size = FileUtils.getTotalSize() + "/ " + FileUtils.getAvailableSize() + " " + getString(R.string.available);
        sdcardSizeView.setText(size);
    }

    private void openSdcardExplorer() {
        startActivity(new Intent(FileManagerActivity.this, FileManagerExplorerActivity.class));
    }

    private void openPrograms() {
        final Intent intent = new Intent(FileManagerActivity.this, FileListDetailActivity.class);
        // The receiving screen turns this ordinal back into a category with FileCategory.values(),
        // so both sides index the same enum order.
        intent.putExtra("FileType", FileCategory.Programs.ordinal());
        startActivity(intent);
    }

    private void openImages() {
        // Images go to the video detail screen because that screen has the media-store image
        // loader.
        final Intent intent = new Intent(FileManagerActivity.this, FileListVideoDetailActivity.class);
        intent.putExtra("FileType", FileCategory.Image.ordinal());
        startActivity(intent);
    }

    private void openCompressed() {
        final Intent intent = new Intent(FileManagerActivity.this, FileListDetailActivity.class);
        intent.putExtra("FileType", FileCategory.Compressed.ordinal());
        startActivity(intent);
    }

    private void openDocuments() {
        final Intent intent = new Intent(FileManagerActivity.this, FileListDetailActivity.class);
        intent.putExtra("FileType", FileCategory.Document.ordinal());
        startActivity(intent);

    }

    private void openMusic() {
        final Intent intent = new Intent(FileManagerActivity.this, FileListDetailActivity.class);
        intent.putExtra("FileType", FileCategory.Music.ordinal());
        startActivity(intent);
    }

    private void openVideos() {
        final Intent intent = new Intent(FileManagerActivity.this, FileListVideoDetailActivity.class);
        intent.putExtra("FileType", FileCategory.Video.ordinal());
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Each case starts a separate screen; only back finishes this one.
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnVideo:
                openVideos();
                break;
            case R.id.btnMusic:
                openMusic();
                break;
            case R.id.btnDocument:
                openDocuments();
                break;
            case R.id.btnCompressed:
                openCompressed();
                break;
            case R.id.btnImage:
                openImages();
                break;
            case R.id.btnPrograms:
                openPrograms();
                break;
            case R.id.btnSdcard:
                openSdcardExplorer();
                break;
            default:
                break;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen name each time it comes to the foreground.
        VideoDownloaderApplication.getInstance().trackScreen("FileManager Screen");
    }
}
