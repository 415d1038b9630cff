/*
 * Drives the app's add-download dialog, queue rows and Finished tab through PhoneDriver, against a
 * fresh TestServer for each test. Each test then checks the bytes saved under the download root
 * folder, the rows the history and thread DAOs still hold, and the text printed by "screen" steps.
 * Waits are real time, so the background download threads advance while the driver keeps the main
 * looper turning.
 */
package com.pe.videodownloader;

import com.pe.videodownloader.data.DownloadItem;
import com.pe.videodownloader.type.PartStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(PhoneDriver.Runner.class)
public class DownloadsTest {
    TestServer server;
    byte[] big = TestServer.bytes(4000000);
    PhoneDriver phone = new PhoneDriver();
    String bigUrl;

    @Before
    public void serve() throws Exception {
        server = new TestServer();
        bigUrl = server.put("/movie.mp4", "video/mp4", big);
    }

    /**
     * Resolves against the root folder the app's preferences give for the front activity, so it
     * needs a launched activity and is only called after a run.
     */
    File saved(String name) {
        return new File(DownloadPrefs.getRootFolder(phone.front()), name);
    }

    /**
     * Rows not yet FINISHED; the tests expect null rather than an empty list once nothing is left
     * in the queue.
     */
    List<DownloadItem> queued() {
        return VideoDownloaderApplication.downloadHistoryDao.queryExcludingStatus(PartStatus.FINISHED.ordinal(), null);
    }

    @Test
    public void startNowSplitsIntoPartsAndFinishes() throws Exception {
        server.throttle = 20000;
        String out = phone.run("tap btnAddDownload", "type txtLink " + bigUrl, "tap btnStart", "wait 0.5", "screen");
        assertTrue(out.contains("tvName: movie.mp4") && out.contains("notification: Downloader | Downloading movie.mp4"));
        // Part rows are stored under download id 1, the first one queued; at least 4 matches the
        // default of 4 threads shown in settings.
        assertTrue(VideoDownloaderApplication.downloadThreadDao.queryByDownloadId(1).size() >= 4);
        out = phone.run("wait 6", "screen", "tap btnFinishedTab", "screen");
        assertArrayEquals(big, Files.readAllBytes(saved("movie.mp4").toPath()));
        assertTrue(out.contains("Downloader | All downloads finished") && out.contains("tvFileSize: 3.81 MB"));
        assertNull(queued());
    }

    @Test
    public void aServerIgnoringRangesStillGivesItsBytes() throws Exception {
        // Part requests get status 200 here, and the file must still come out byte for byte with
        // no row left queued.
        server.partStatus = 200;
        phone.run("tap btnAddDownload", "type txtLink " + bigUrl, "tap btnStart", "wait 3");
        assertArrayEquals(big, Files.readAllBytes(saved("movie.mp4").toPath()));
        assertNull(queued());
    }

    @Test
    public void anErrorForAPartIsNeitherWrittenNorFinishedAndResumes() throws Exception {
        // With part requests answered 503, nothing may reach the target file and the row must stay
        // DOWNLOADING instead of being marked finished.
        server.partStatus = 503;
        phone.run("tap btnAddDownload", "type txtLink " + bigUrl, "tap btnStart", "wait 1");
        assertFalse(saved("movie.mp4").exists());
        assertEquals(PartStatus.DOWNLOADING.ordinal(), queued().get(0).getStatus());
        server.partStatus = 0;
        phone.run("tap btnPause", "wait 0.5", "tap btnStart", "wait 3");
        assertArrayEquals(big, Files.readAllBytes(saved("movie.mp4").toPath()));
    }

    @Test
    public void timeLeftIsInSeconds() throws Exception {
        server.throttle = 10000;
        phone.run("tap btnAddDownload", "type txtLink " + server.put("/b.mp4", "video/mp4", TestServer.bytes(1000000)), "tap btnStart");
        Matcher left = Pattern.compile("Time left:00:00:(\\d\\d)").matcher("");
        // Polls up to 50 times at 0.1 s; if no estimate ever shows, left.group fails at the
        // assertion with an IllegalStateException.
        for (int i = 0; i < 50 && !left.reset(phone.run("wait 0.1", "screen")).find(); i++) ;
        // Timing starts at the reading; e.g. a shown 00:00:12 passes if the file is complete less
        // than 14 s later (12000 > elapsed - 2000), and the loop gives up after 20 s.
        long from = System.currentTimeMillis();
        while (saved("b.mp4").length() < 1000000 && System.currentTimeMillis() - from < 20000) phone.run("wait 0.1");
        // The time left shown falls short of what the download then took by less than 2 s.
        assertTrue(Integer.parseInt(left.group(1)) * 1000 > System.currentTimeMillis() - from - 2000);
    }

    @Test
    public void addQueuesAsPendingAndTheRowStartsIt() throws Exception {
        // btnAdd only queues, unlike btnStart: the row must be PENDING and no file may exist until
        // the row's own start button is tapped.
        byte[] small = TestServer.bytes(5000);
        String out = phone.run("tap btnAddDownload", "type txtLink " + server.put("/a.mp3", "audio/mpeg", small), "tap btnAdd", "wait 1", "screen");
        assertEquals(PartStatus.PENDING.ordinal(), queued().get(0).getStatus());
        assertFalse(saved("a.mp3").exists());
        phone.run("tap btnStart", "wait 2");
        assertArrayEquals(small, Files.readAllBytes(saved("a.mp3").toPath()));
    }

    @Test
    public void pauseKeepsBytesAndResumeContinuesAfterServiceRestart() throws Exception {
        server.throttle = 20000;
        phone.run("tap btnAddDownload", "type txtLink " + bigUrl, "tap btnStart", "wait 1.5", "tap btnPause", "wait 1");
        assertEquals(PartStatus.PAUSE.ordinal(), queued().get(0).getStatus());
        long kept = saved("movie.mp4").length();
        assertTrue(kept > 0);
        // The service is rebuilt without the intents it had, so resuming must rely on what was
        // stored for the download.
        phone.restartService();
        server.ranges.clear();
        server.throttle = 0;
        phone.run("tap btnStart", "wait 3");
        // Takes the end of the first range sent after the restart and checks that no request asked
        // for bytes 0 up to that end; e.g. "bytes=2000000-2999999" makes it look for
        // "bytes=0-2999999", and with no requests at all it looks for "bytes=0-".
        assertFalse(server.ranges.contains("bytes=0-" + (server.ranges.isEmpty() ? "" : server.ranges.get(0).split("-")[1])));
        assertArrayEquals(big, Files.readAllBytes(saved("movie.mp4").toPath()));
        assertNull(queued());
    }

    @Test
    public void retryStartsOverAndDeleteRemovesEverything() throws Exception {
        server.throttle = 20000;
        phone.run("tap btnAddDownload", "type txtLink " + bigUrl, "tap btnStart", "wait 1", "tap btnRefresh", "wait 1");
        // At least two requests starting at byte 0 show that the retry asked for the start of the
        // file again.
        assertTrue(server.ranges.stream().filter(r -> r.startsWith("bytes=0-")).count() >= 2);
        phone.run("tap tvName", "tap btnDelete", "wait 1");
        assertNull(queued());
        assertNull(VideoDownloaderApplication.downloadThreadDao.queryByDownloadId(1));
        assertFalse(saved("movie.mp4").exists());
    }

    @Test
    public void addDialogChecksQueueNothing() throws Exception {
        // Four tries in one run: an empty name, a text that is not a link, a name climbing out
        // with "../", and a video page link; none may queue anything.
        String out = phone.run("tap btnAddDownload", "type txtLink " + bigUrl, "type txtName", "tap btnStart",
                "type txtLink not a link", "type txtName x.mp4", "tap btnStart",
                "tap btnAddDownload", "type txtLink " + bigUrl, "type txtName ../x.mp4", "tap btnAdd",
                "tap btnAddDownload", "type txtLink https://www.youtube.com/watch?v=1", "tap btnStart", "screen");
        assertTrue(out.contains("toast: Please enter a valid file name"));
        assertTrue(out.contains("toast: Invalid Download URL"));
        assertTrue(out.contains("btnBackToBrowser"));
        assertNull(queued());
    }

    @Test
    public void handedLinkFillsTheAddDialog() throws Exception {
        // No server listens on port 1; only the dialog fields are read, and the name is the link's
        // last path segment with .mp4 added.
        String out = phone.run("open http://127.0.0.1:1/v/videoplayback?id=3", "screen");
        assertTrue(out.contains("txtLink: http://127.0.0.1:1/v/videoplayback?id=3") && out.contains("txtName: videoplayback.mp4"));
    }

    @Test
    public void refusedLinkOffersTheSiteInTheBrowserOnce() throws Exception {
        String out = phone.run("tap btnMenuTop", "tap btnSetting", "back", "tap btnAddDownload", "type txtLink " + server.server.url("/gone.mp4"),
                "tap btnStart", "wait 1", "tap btnStart", "screen");
        assertNull(queued());
        assertTrue(out.contains("[BrowserDetectActivity]") && out.contains("txtURLSearch: http://localhost"));
        assertFalse(phone.run("back", "screen").contains("Open browser"));
    }
}
