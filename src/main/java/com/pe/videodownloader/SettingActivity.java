/*
 * Lets the user edit the four download settings that DownloadPrefs stores, all kept there as
 * strings. onCreate fills the fields from DownloadPrefs; the folder button opens
 * FileExplorerActivity and onActivityResult writes the chosen path into the folder field. Save
 * runs saveSettings, which normalises the texts, checks all of them before storing any, and closes
 * the screen only on success.
 */
package com.pe.videodownloader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * The settings DownloadPrefs keeps: max files, max threads, auto-detect file types and the root
 * folder. The fields show the stored values (the defaults the first time); Save checks and stores
 * them and closes the screen.
 */
public class SettingActivity extends Activity implements View.OnClickListener {

    /**
     * Read only when Save is pressed, so edits left unsaved are lost when the screen closes.
     */
    private EditText maxFilesEdit, maxThreadsEdit, fileTypesEdit, rootFolderEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);
        maxFilesEdit = (EditText) findViewById(R.id.txtMaxFiles);
        maxThreadsEdit = (EditText) findViewById(R.id.txtMaxThreads);
        fileTypesEdit = (EditText) findViewById(R.id.txtFileTypes);
        rootFolderEdit = (EditText) findViewById(R.id.txtRootFolder);

        // DownloadPrefs returns the numbers as text, so they go into the fields unchanged.
        maxFilesEdit.setText(DownloadPrefs.getMaxDownloadFile(this));
        maxThreadsEdit.setText(DownloadPrefs.getMaxDownloadThread(this));
        fileTypesEdit.setText(DownloadPrefs.getAutoDownloadFileTypes(this));
        rootFolderEdit.setText(DownloadPrefs.getRootFolder(this));

        findViewById(R.id.btnSettingBack).setOnClickListener(this);
        findViewById(R.id.btnSettingChangeFolder).setOnClickListener(this);
        findViewById(R.id.btnSettingSave).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSettingBack:
                finish();
                break;
            case R.id.btnSettingChangeFolder:
                // 1000 is the request code onActivityResult checks to tell this result apart.
                startActivityForResult(new Intent(this, FileExplorerActivity.class), 1000);
                break;
            case R.id.btnSettingSave:
                saveSettings();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without data leaves the folder field as it was.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK && data != null) {
            rootFolderEdit.setText(data.getStringExtra("FOLDER_PATH"));
        }
    }

    /**
     * Nothing is stored unless every field is valid. The file types are stored lower case and
     * separated by single spaces (other marks such as dots and commas count as spaces), the form
     * FileTypeFilter reads.
     */
    private void saveSettings() {
        int maxFiles = parseNumber(maxFilesEdit.getText().toString());
        int maxThreads = parseNumber(maxThreadsEdit.getText().toString());
        // Worked case: "MP4, .Mkv" becomes "MP4   Mkv" after the replace, then "MP4 Mkv" after
        // trim and collapse, then "mp4 mkv".
        String fileTypes = fileTypesEdit.getText().toString().replaceAll("[^A-Za-z0-9\\s]", " ").trim()
                .replaceAll("\\s+", " ").toLowerCase();
        String rootFolder = rootFolderEdit.getText().toString().trim();

        // A field that parseNumber could not read arrives here as 0 and is refused with the same
        // message as a real 0.
        if (maxFiles < 1 || maxThreads < 1) {
            Toast.makeText(this, getString(R.string.setting_invalid_number), Toast.LENGTH_SHORT).show();
            return;
        }
        if (fileTypes.equals("")) {
            Toast.makeText(this, getString(R.string.setting_invalid_file_types), Toast.LENGTH_SHORT).show();
            return;
        }
        if (rootFolder.equals("")) {
            Toast.makeText(this, getString(R.string.setting_invalid_root_folder), Toast.LENGTH_SHORT).show();
            return;
        }

        // The numbers are stored as their canonical text, so " 04 " is saved as "4".
        DownloadPrefs.setMaxDownloadFile(this, Integer.toString(maxFiles));
        DownloadPrefs.setMaxDownloadThread(this, Integer.toString(maxThreads));
        DownloadPrefs.setAutoDownloadFileTypes(this, fileTypes);
        DownloadPrefs.setRootFolder(this, rootFolder);
        System.out.println("SettingActivity: saved files " + maxFiles + " threads " + maxThreads
                + " types " + fileTypes + " folder " + rootFolder);
        Toast.makeText(this, getString(R.string.setting_saved), Toast.LENGTH_SHORT).show();
        // The screen closes only after a save; every refused field leaves it open with a message.
        finish();
    }

    /**
     * The number in the text, or 0 when it is empty or not a number. A thread count below 1 would
     * never end PartSplitTask's split loop, so saveSettings refuses it.
     */
    private int parseNumber(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        VideoDownloaderApplication.getInstance().trackScreen("Setting Screen");
    }
}
