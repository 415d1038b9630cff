/*
 * Checks that the settings screen shows its defaults, refuses bad input, keeps saved values, and
 * that downloads and the browser's offered links follow them. It also checks that the side menu
 * opens, closes and reacts to back. A 4,000,000-byte download measures how many range requests the
 * chosen thread count produces.
 */
package com.pe.videodownloader;

import android.os.Environment;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(PhoneDriver.Runner.class)
public class MenuSettingsTest {

    @Test
    public void settingsShowAndKeepValuesAndTheAppUsesThem() throws Exception {
        TestServer s = new TestServer();
        byte[] body = TestServer.bytes(4000000);
        String url = s.put("/big.mp4", "video/mp4", body);
        // Two tiny files of different types are linked from one page, so the file-type setting
        // decides which one the browser offers.
        String links = "<a href=\"" + s.put("/a.mkv", "video/x-matroska", TestServer.bytes(10)) + "\">a</a> <a href=\""
                + s.put("/b.webm", "video/webm", TestServer.bytes(10)) + "\">b</a>";
        String page = s.put("/p.html", "text/html", links.getBytes());
        PhoneDriver phone = new PhoneDriver();
        String shown = phone.run("tap btnMenuTop", "tap btnSetting", "screen");
        // Defaults before any change: 4 files, 4 threads, the app's file-type string and
        // FileUtils' default folder.
        assertTrue(shown.contains("txtMaxFiles: 4\n") && shown.contains("txtMaxThreads: 4\n")
                && shown.contains("txtFileTypes: " + phone.front().getString(R.string.automatic_download_file_type) + "\n")
                && shown.contains("txtRootFolder: " + FileUtils.getDefaultRootFolder() + "\n"));

        EditText threads = (EditText) phone.front().findViewById(R.id.txtMaxThreads);
        // Characters are appended one at a time so the field's input filtering sees each; of
        // "x-2." only the digit is expected to stay.
        threads.getText().clear();
        for (char c : "x-2.".toCharArray()) threads.getText().append(c);
        assertEquals("2", threads.getText().toString());
        // 0 threads would never end the split loop: refused, nothing stored.
        assertTrue(phone.run("type txtMaxThreads 0", "tap btnSettingSave", "screen").contains("txtMaxThreads: 0\n"));
        assertEquals("4", DownloadPrefs.getMaxDownloadThread(phone.front()));

        String folder = new File(Environment.getExternalStorageDirectory(), "Mine").getPath();
        // Two threads, webm files only, and a folder under external storage are saved in one go.
        phone.run("type txtMaxThreads 2", "type txtFileTypes webm", "type txtRootFolder " + folder, "tap btnSettingSave");
        String kept = phone.run("tap btnSetting", "screen", "back", "back");
        assertTrue(kept.contains("txtMaxThreads: 2\n") && kept.contains("txtFileTypes: webm\n")
                && kept.contains("txtRootFolder: " + folder + "\n"));

        String dialog = phone.run("tap btnAddDownload", "type txtLink " + url, "screen");
        assertTrue(dialog.contains("tvAppFolder: Download folder: " + folder + "/"));
        String run = phone.run("tap btnStart");
        // Polls for up to 30 s (60 waits of 0.5 s) until the finished toast appears.
        for (int i = 0; i < 60 && !run.contains("toast: Download file finished"); i++) run = phone.run("wait 0.5");
        int parts = 0;
        // Takes every request the server recorded and counts those that carry a Range header, i.e.
        // the part requests.
        for (int i = s.server.getRequestCount(); i > 0; i--) if (s.server.takeRequest().getHeader("Range") != null) parts++;
        assertEquals(3, parts); // 4 with the default 4 threads
        assertArrayEquals(body, Files.readAllBytes(new File(folder, "big.mp4").toPath()));

        // The page loads, resources are reported before and after a 2 s wait, and the add button
        // then lists what was detected.
        String offered = phone.run("tap btnMenuTop", "tap btnBrowserMenu", "page " + page, "resource " + s.server.url("/s.css"),
                "wait 2", "resource " + s.server.url("/t.css"), "tap btnAddDownload", "wait 1", "screen");
        // Only the webm link may be offered, since the file-type setting now names webm alone.
        assertTrue(offered.contains("tvURL: b.webm\n"));
        assertFalse(offered.contains("a.mkv"));
    }

    @Test
    public void menuOpensClosesRatesAndOpensItsScreens() throws Exception {
        PhoneDriver phone = new PhoneDriver();
        assertTrue(phone.run("tap btnMenuTop", "screen").contains("btnMyProduct: My products"));
        assertFalse(phone.run("tap barMenuRight", "screen").contains("btnMyProduct"));
        assertTrue(phone.run("tap btnMenuTop", "tap btnReview")
                .contains("asked Android: android.intent.action.VIEW market://details?id=com.pe.videodownloader"));
        assertTrue(phone.run("tap btnMenuTop", "tap btnMyProduct", "screen").contains("[MyProductActivity]"));
        assertTrue(phone.run("back", "screen").contains("[MainTabActivity]"));
        assertTrue(phone.run("tap btnMenuTop", "tap btnBrowserMenu", "screen").contains("[BrowserDetectActivity]"));
        // The scan result is queued before btnBarScanner, so the driver answers the scanner's
        // start with it and the browser opens on that link.
        String scanned = phone.run("back", "tap btnMenuTop", "scan http://127.0.0.1/x", "tap btnBarScanner", "screen");
        assertTrue(scanned.contains("[BrowserDetectActivity]") && scanned.contains("txtURLSearch: http://127.0.0.1/x"));
    }

    @Test
    public void backClosesTheMenuFirstThenEndsTheApp() throws Exception {
        PhoneDriver phone = new PhoneDriver();
        // The first back only closes the open menu; the ad view stays and the app keeps running.
        String out = phone.run("tap btnMenuTop", "back", "screen");
        assertTrue(out.contains("adView: Ad") && !out.contains("btnMyProduct") && !out.contains("app closed"));
        assertTrue(phone.run("back").contains("app closed"));
    }
}
