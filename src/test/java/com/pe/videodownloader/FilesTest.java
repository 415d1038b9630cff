/*
 * Runs the folder chooser, the Finished tab, the video list and the file manager through
 * PhoneDriver steps. "file" steps create real files under external storage, and "media" steps list
 * them in the driver's media index. Assertions read the printed screen, the files left on disk,
 * the history DAO and MediaIndex.paths, whose deleted rows turn into null. Row numbers in "tap"
 * and "hold" steps count shown views in screen order, starting at 1.
 */
package com.pe.videodownloader;

import android.content.ContextWrapper;
import android.os.Environment;

import com.pe.videodownloader.type.PartStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Folder chooser, Finished tab, video list and file manager, as a user runs them. */
@RunWith(PhoneDriver.Runner.class)
public class FilesTest {
    final PhoneDriver phone = new PhoneDriver();
    /**
     * Root under which PhoneDriver's "file" and "media" steps create and index paths, so every
     * expected path is built from it.
     */
    final File sd = Environment.getExternalStorageDirectory();

    @Test
    public void chosenFolderGetsTheDownload() throws Exception {
        String url = new TestServer().put("/a.mp4", "video/mp4", TestServer.bytes(4000));
        // zeta/ and Alpha/ exist before the chooser opens; row 1 is Alpha, so tapping it enters
        // that folder before a new one is added.
        String out = phone.run("file zeta/", "file Alpha/", "tap btnAddDownload", "tap btnChangeFolder", "screen",
                "tap tvFileName 1", "tap btnAddFolder", "tap btnAdd", "screen");
        assertTrue(out.contains("tvFileName: Alpha\n  imgFileType: [image]\n  tvFileName: zeta"));
        assertTrue(out.contains("New folder"));
        out = phone.run("type txtFolderName Clips", "tap btnAdd", "tap chkSelected 1", "tap btnSelected", "screen");
        assertTrue(out.contains("tvAppFolder: Download folder: " + sd + "/Alpha/Clips/"));
        phone.run("type txtLink " + url, "tap btnStart", "wait 3");
        // Compares against a second TestServer.bytes(4000) call, so the test relies on that method
        // giving the same content each time.
        assertArrayEquals(TestServer.bytes(4000), Files.readAllBytes(new File(sd, "Alpha/Clips/a.mp4").toPath()));

        // Back inside the chooser goes up from Alpha to the storage root; the second back closes
        // the chooser and leaves the add dialog over the home screen.
        out = phone.run("tap btnAddDownload", "tap btnChangeFolder", "tap tvFileName 1", "back", "screen", "back", "screen");
        assertTrue(out.contains("tvPath: " + sd + "\n"));
        assertTrue(out.contains("[MainTabActivity > dialog]"));
    }

    @Test
    public void finishedTabOpensSelectsAndDeletes() throws Exception {
        TestServer server = new TestServer();
        // 3000 bytes show as 2.93 KB (3000 / 1024 ≈ 2.93) and 2048 bytes as exactly 2 KB; b.pdf,
        // the newer one, is listed first.
        String a = server.put("/a.mp4", "video/mp4", TestServer.bytes(3000));
        String b = server.put("/b.pdf", "application/pdf", TestServer.bytes(2048));
        String out = phone.run("tap btnAddDownload", "type txtLink " + a, "tap btnStart", "wait 2",
                "tap btnAddDownload", "type txtLink " + b, "tap btnStart", "wait 2", "tap btnFinishedTab", "screen", "tap tvName 1");
        assertTrue(out, out.matches("(?s).*imgFileType: \\[image]\n  tvName: b.pdf\n  tvFileSize: 2 KB\n  tvDownloadTime: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"
                + "\n  imgFileType: \\[image]\n  tvName: a.mp4\n  tvFileSize: 2.93 KB\n.*"));
        // Tapping row 1 opens b.pdf through an implicit VIEW intent, which the driver prints with
        // its file URI and MIME type.
        assertTrue(out.contains("asked Android: android.intent.action.VIEW file://" + sd + "/VideoDownloader/b.pdf (application/pdf)"));

        out = phone.run("hold tvName 1", "screen", "tap btnCancelDeteled", "screen");
        assertTrue(out.contains("imgMaskSelected: Selected") && out.contains("btnDeleteSelected: [image]"));
        // The search starts at the cancel step's echo ("> tap btnCancel" is a prefix of
        // btnCancelDeteled), so only the screen after cancelling must be free of marks.
        assertFalse(out.substring(out.indexOf("> tap btnCancel")).contains("Selected"));

        // Row 2 is now a.mp4; deleting it must remove both the file and its history row, leaving
        // one FINISHED row.
        out = phone.run("hold tvName 2", "tap btnDeleteSelected", "screen");
        assertFalse(out.contains("a.mp4") || new File(sd, "VideoDownloader/a.mp4").exists());
        assertEquals(1, VideoDownloaderApplication.downloadHistoryDao.queryByStatus(PartStatus.FINISHED.ordinal(), null).size());
    }

    @Test
    public void videoListOpensSelectsAndDeletes() throws Exception {
        // The clip gets 3000 bytes and the others the default 1024; all three are indexed, but
        // only the two video extensions may be listed.
        String out = phone.run("file DCIM/clip.mp4 3000", "file Movies/Trip.MKV", "file song.mp3", "media DCIM/clip.mp4",
                "media Movies/Trip.MKV", "media song.mp3", "tap btnVideo", "wait 1", "screen", "tap tvFileName 2");
        assertTrue(out.contains("tvFileName: clip.mp4\n  tvFileSize: 2.93 KB") && out.contains("tvFileName: Trip.MKV") && !out.contains("tvFileName: song"));
        assertTrue(out.contains("asked Android: android.intent.action.VIEW file://" + sd + "/Movies/Trip.MKV (video/x-matroska)"));

        out = phone.run("tap chkSelected 1", "tap btnSelectedAll", "tap btnDelete", "tap btnDelete", "wait 1", "screen");
        assertTrue(out, out.contains("tvNoResult: No videos found") && !out.contains("clip.mp4\n"));
        assertFalse(new File(sd, "DCIM/clip.mp4").exists() || new File(sd, "Movies/Trip.MKV").exists());
        // Both video rows are nulled in place while the audio row stays, so the remaining row
        // keeps its position and id.
        assertEquals("[null, null, " + sd + "/song.mp3]", PhoneDriver.MediaIndex.paths.toString());
    }

    @Test
    public void fileManagerListsAndExplores() throws Exception {
        // Launching the file manager first skips the home screen; only a.mp3 and p.JPG are
        // indexed, the others are found on disk, and each category is opened and left with back.
        String out = phone.run("launch FileManagerActivity", "file Music/a.mp3", "file p.JPG", "file Docs/R.PDF",
                "file Docs/deep/n.Txt", "file z.ZIP", "file Apps/t.APK", "file Apps/s.exe 600", "media Music/a.mp3", "media p.JPG",
                "screen", "tap btnImage", "wait 1", "screen", "back", "tap btnDocument", "wait 1", "screen", "back",
                "tap btnCompressed", "wait 1", "screen", "back", "tap btnMusic", "wait 1", "screen",
                "tap chkSelected 1", "tap btnSelectedAll", "tap btnDelete", "tap btnDelete", "wait 1", "screen", "back");
        // A nonzero size and free space appear because the driver registered the storage's real
        // figures with StatFs at boot.
        assertTrue(out.matches("(?s).*tvSdcardSize: [1-9][\\d.,]* [KMGT]?B/ [1-9][\\d.,]* [KMGT]?B available.*"));
        assertTrue(out.contains("tvFileName: p.JPG") && out.contains("tvFileName: R.PDF") && out.contains("tvFileName: n.Txt"));
        assertTrue(out.contains("tvFileName: z.ZIP") && out.contains("tvFileName: a.mp3"));
        assertTrue(out.contains("tvNoResult: No music found") && !new File(sd, "Music/a.mp3").exists());

        out = phone.run("tap btnPrograms", "wait 1", "screen", "back", "tap btnSdcard", "screen", "tap tvFileName 1", "screen",
                "tap tvFileName 2", "tap btnAddFolder", "type txtFolderName New", "tap btnAdd", "tap chkSelected 1", "screen",
                "tap btnDelete", "tap btnDelete", "wait 1", "back", "tap chkSelected 2", "tap btnDelete", "tap btnDelete", "wait 1", "screen", "back");
        assertTrue(out.contains("tvFileName: t.APK") && out.contains("tvFileName: s.exe\n  tvFileSize: 600 B"));
        // Folders show their file count, and z.ZIP, written with the default 1024 bytes, shows as
        // 1 KB.
        assertTrue(out.contains("tvFileName: Apps\n  tvFileSize: 2 files") && out.contains("tvFileName: z.ZIP\n  tvFileSize: 1 KB"));
        assertTrue(out.contains("asked Android: android.intent.action.VIEW file://" + sd + "/Apps/t.APK"));
        assertTrue(out.contains("tvFileName: New\n  tvFileSize: 0 files") && out.contains("btnDelete: [image]"));
        assertFalse(new File(sd, "Apps/New").exists() || new File(sd, "Docs").exists());
        assertTrue(new File(sd, "Apps/s.exe").exists());
        assertTrue(phone.run("back").contains("app closed"));
    }

    @Test
    public void aListShowsItsOwnSpinnerAfterTheBrowserClosedWhileLoading() throws Exception {
        phone.run("tap btnBrowser", "type txtURLSearch http://127.0.0.1:9/slow", "tap btnGo", "back", "back",
                "launch FileManagerActivity", "tap btnCompressed", "wait 1");
        // The latest dialog's context wraps an activity, which must be the list screen and not the
        // browser left while loading.
        assertTrue(((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext() instanceof FileListDetailActivity);
    }

    /** 30 files DIR0SUFFIX..DIR29SUFFIX, each in the media index, then the steps, then select all and delete. */
    static String[] selectAllOfThirty(String dir, String suffix, String... steps) {
        List<String> all = new ArrayList<>();
        // Each file is created and then indexed, e.g. ("v/", ".mp4") gives "file v/0.mp4", "media
        // v/0.mp4" up to "file v/29.mp4", "media v/29.mp4".
        for (int i = 0; i < 30; i++) all.addAll(Arrays.asList("file " + dir + i + suffix, "media " + dir + i + suffix));
        all.addAll(Arrays.asList(steps));
        // Thirty rows reach past the visible part of the list, so select-all must also cover rows
        // never drawn, and all 30 files must go from disk.
        all.addAll(Arrays.asList("tap chkSelected 1", "tap btnSelectedAll", "tap btnDelete", "tap btnDelete", "wait 1", "screen"));
        return all.toArray(new String[0]);
    }

    @Test
    public void videoSelectAllReachesRowsOffScreen() throws Exception {
        String out = phone.run(selectAllOfThirty("v/", ".mp4", "tap btnVideo", "wait 1"));
        assertTrue(out.contains("tvNoResult: No videos found"));
        assertEquals(0, new File(sd, "v").list().length);
    }

    @Test
    public void documentsSelectAllReachesRowsOffScreen() throws Exception {
        String out = phone.run(selectAllOfThirty("d/", ".pdf", "launch FileManagerActivity", "tap btnDocument", "wait 1"));
        assertTrue(out.contains("tvNoResult: No documents found"));
        assertEquals(0, new File(sd, "d").list().length);
    }

    @Test
    public void explorerSelectAllReachesRowsOffScreen() throws Exception {
        phone.run(selectAllOfThirty("A/", ".txt", "launch FileManagerActivity", "tap btnSdcard", "tap tvFileName 1"));
        assertEquals(0, new File(sd, "A").list().length);
    }
}
