/*
 * Drives the app through PhoneDriver against a local TestServer to check how the download service
 * reacts to notification commands, pausing, Wi-Fi coming back, a service restart, deleting a
 * queued row and retries. Before each test a 4,000,000-byte movie.mp4 download is started,
 * throttled so that it is still running when the test body begins. Each test then pauses, resumes
 * or stops it and checks the database rows, the notice text, the Range headers the server saw, or
 * that the saved file matches the served bytes exactly.
 */
package com.pe.videodownloader;

import android.content.Context;
import android.content.Intent;

import com.pe.videodownloader.data.DownloadItem;
import com.pe.videodownloader.data.DownloadThread;
import com.pe.videodownloader.type.PartStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(PhoneDriver.Runner.class)
public class ServiceCommandsTest {
    TestServer server;
    /**
     * 4,000,000 bytes / 1,048,576 = 3.81 MB, the total the progress notice is expected to show.
     */
    byte[] big = TestServer.bytes(4000000);
    PhoneDriver phone = new PhoneDriver();

    @Before
    public void startADownload() throws Exception {
        server = new TestServer();
        // 20000 bytes per 100 ms is about 200 KB/s for each response, so the one-second wait below
        // leaves the 4 MB file far from done.
        server.throttle = 20000;
        phone.run("tap btnAddDownload", "type txtLink " + server.put("/movie.mp4", "video/mp4", big), "tap btnStart", "wait 1");
    }

    File saved() {
        return new File(DownloadPrefs.getRootFolder(phone.front()), "movie.mp4");
    }

    DownloadItem item() {
        // The first download row that is not FINISHED; in the stop test it is b.mp4, because
        // movie.mp4 has finished by then.
        return VideoDownloaderApplication.downloadHistoryDao.queryExcludingStatus(PartStatus.FINISHED.ordinal(), null).get(0);
    }

    /** What a notification button sends: an explicit broadcast to the service's command receiver. */
    void button(String action, Object entry) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, VideoDownloadService.CommendDownloadBroadcastReceiver.class).setAction(action);
        // The resume test sends the item's toString() form instead of the parcelable, so both
        // kinds of extra must be accepted under the same key.
        if (entry instanceof DownloadItem) intent.putExtra("DownloadEntry", (DownloadItem) entry);
        else intent.putExtra("DownloadEntry", (String) entry);
        app.sendBroadcast(intent);
        // Gives the receiver and service time to act before the caller asserts.
        phone.run("wait 0.5");
    }

    @Test
    public void progressNoticeShowsTheDownloadAndExitClearsIt() throws Exception {
        String out = phone.run("wait 3.5", "screen");
        // The percent must be 1–99, with one or two digits and no leading zero, so the notice
        // shows a download that is under way but not finished.
        assertTrue(out.contains("tvName: 1 : movie.mp4") && out.matches("(?s).*tvDownloadSize: [0-9.]+ [KM]B/ 3.81 MB.*")
                && out.matches("(?s).*tvTimeLeftRemind: [1-9][0-9]?%.*"));
        out = phone.run("notice boxExit", "screen");
        assertFalse(out.contains("notification:"));
    }

    @Test
    public void noticeButtonsPauseResumeAndStop() throws Exception {
        button("VDC_PS_D", item());
        assertEquals(PartStatus.PAUSE.ordinal(), item().getStatus());
        // A length unchanged one second after the pause shows that no part writes after PAUSE.
        long kept = saved().length();
        phone.run("wait 1");
        assertEquals(kept, saved().length());
        // Recording starts clean and the throttle is dropped, so the check below sees only the
        // resume requests and the file can finish within three seconds.
        server.ranges.clear();
        server.throttle = 0;
        button("VDC_RS_D", item().toString());
        phone.run("wait 3");
        // No request from byte 0 means every part continued from its saved offset rather than
        // restarting.
        assertFalse(server.ranges.toString().contains("bytes=0-"));
        assertArrayEquals(big, Files.readAllBytes(saved().toPath()));

        server.throttle = 20000;
        phone.run("tap btnAddDownload", "type txtLink " + server.put("/b.mp4", "video/mp4", big), "type txtName b.mp4", "tap btnStart", "wait 0.5");
        button("VDC_ST_D", item());
        String out = phone.run("wait 0.5", "screen");
        // After a stop, no unfinished row, no part rows for download 2 and no partial b.mp4 file
        // may remain.
        assertNull(VideoDownloaderApplication.downloadHistoryDao.queryExcludingStatus(PartStatus.FINISHED.ordinal(), null));
        assertNull(VideoDownloaderApplication.downloadThreadDao.queryByDownloadId(2));
        assertFalse(new File(DownloadPrefs.getRootFolder(phone.front()), "b.mp4").exists());
        assertTrue(out.contains("Download stopped"));
    }

    @Test
    public void wifiBackResumesAPausedDownload() throws Exception {
        phone.run("tap btnPause", "wait 0.5");
        server.throttle = 0;
        phone.run("wifi", "wait 3");
        assertArrayEquals(big, Files.readAllBytes(saved().toPath()));
    }

    @Test
    public void partKeepsItsMillisecondTime() {
        // 1700000000000 is above the int range, so it comes back unchanged only if the part time
        // is stored as a long.
        DownloadThread part = new DownloadThread();
        part.setDownloadId(9);
        part.setDownloadTime(1700000000000L);
        VideoDownloaderApplication.downloadThreadDao.insert(part);
        assertEquals(1700000000000L, VideoDownloaderApplication.downloadThreadDao.queryByDownloadId(9).get(0).getDownloadTime());
    }

    @Test
    public void deletingAPendingRowLeavesTheRunningDownload() throws Exception {
        // b.mp4 is only queued with btnAdd and then deleted; the running movie.mp4 must keep its
        // file.
        phone.run("tap btnAddDownload", "type txtLink " + server.put("/b.mp4", "video/mp4", big), "type txtName b.mp4", "tap btnAdd",
                "tap tvName", "tap btnDelete", "wait 0.5");
        assertTrue(saved().exists());
    }

    @Test
    public void resumeAfterServiceRestartWhileAnotherDownloadRuns() throws Exception {
        phone.run("tap btnPause", "wait 0.5");
        phone.restartService();
        phone.run("tap btnAddDownload", "type txtLink " + server.put("/b.mp4", "video/mp4", TestServer.bytes(500000)), "type txtName b.mp4",
                "tap btnStart", "wait 0.5");
        server.throttle = 0;
        // With the throttle off, this tap must resume movie.mp4 after the restart while b.mp4
        // runs, and the file must end byte for byte equal.
        phone.run("tap btnStart", "wait 5");
        assertArrayEquals(big, Files.readAllBytes(saved().toPath()));
    }

    @Test
    public void retryCountsOnlyTheNewBytes() throws Exception {
        server.throttle = 0;
        phone.run("tap btnRefresh", "wait 4");
        long total = VideoDownloaderApplication.downloadHistoryDao.queryByStatus(PartStatus.FINISHED.ordinal(), null).get(0).getTotalDownloaded();
        // Each of the four stopped parts may still report the one read it was in.
        assertTrue(total <= big.length + 4 * 32 * 1024);
    }
}
