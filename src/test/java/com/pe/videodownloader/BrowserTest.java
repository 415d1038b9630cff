/*
 * Robolectric tests of the in-app browser, its link list, the ads filter and the barcode scanner
 * path. Most tests drive the app through PhoneDriver command strings and read its "screen" text
 * dump, with a TestServer serving the files. The holding helper lets a test freeze one server
 * reply, so it can check a screen while a request is still pending or make an old reply arrive
 * late.
 */
package com.pe.videodownloader;

import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.pe.videodownloader.adapter.LinkAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(PhoneDriver.Runner.class)
public class BrowserTest {

    @Test
    public void browserOffersTheFileLinksOfAPageWithSizesAndHandsOneToTheApp() throws Exception {
        // Until this latch counts down, the server keeps back the a.mp4 reply.
        CountDownLatch held = new CountDownLatch(1);
        TestServer s = holding("/a.mp4", held);
        String video = s.put("/a.mp4", "video/mp4", TestServer.bytes(5000));
        String audio = s.put("/b.mp3", "audio/mpeg", TestServer.bytes(3000));
        String image = s.put("/pic.png", "image/png", TestServer.bytes(100));
        String script = s.put("/s.js", "application/javascript", "var x;".getBytes());
        String ad = s.put("/ads/clip", "video/mp4", TestServer.bytes(100));
        String stream = s.put("/stream", "video/mp4", TestServer.bytes(2000));
        String playback = s.put("/videoplayback", "video/mp4", TestServer.bytes(1000)) + "?id=7";
        String page = s.put("/page.html", "text/html", ("<html><a href=\"" + video + "\">A</a><a href=\"" + audio
                + "\">B</a><img src=\"" + image + "\"><script src=\"" + script + "\"></script><a href=\"" + ad + "\">ad</a></html>").getBytes());
        PhoneDriver phone = new PhoneDriver();
        phone.run("tap btnBrowser", "type txtURLSearch " + page, "tap btnGo");
        assertEquals(page, loaded(phone));
        // The page and resource commands report what the browser saw: links in the page plus
        // separately loaded resources such as a stream and a videoplayback link with a query.
        phone.run("page " + page, "resource " + image, "resource " + script, "resource " + ad, "resource " + stream,
                "resource " + playback, "wait 1");
        String progress = phone.run("tap btnAddDownload", "wait 2", "screen");
        // With the a.mp4 reply still held the check cannot finish, so the dialog is still up and
        // showing a part-way percentage.
        assertTrue(progress, progress.contains("[BrowserDetectActivity > dialog]") && progress.contains("message: 75%"));
        held.countDown();
        String list = phone.run("wait 2", "screen");
        // Sizes go through FileUtils.formatFileSize: 5000 bytes / 1024 is 4.88 KB, 3000 is 2.93
        // KB, 2000 is 1.95 KB and 1000 stays "1,000 B".
        assertTrue(list, list.contains("a.mp4\nFileSize: 4.88 KB") && list.contains("b.mp3\nFileSize: 2.93 KB"));
        assertTrue(list, list.contains("stream\nFileSize: 1.95 KB") && list.contains("videoplayback.mp4\nFileSize: 1,000 B"));
        List<String> rows = new ArrayList<>();
        // substring(9) drops the "  tvURL: " prefix, leaving the first line of each row's text,
        // its name.
        for (String line : list.split("\n")) if (line.startsWith("  tvURL: ")) rows.add(line.substring(9));
        assertEquals(4, rows.size());
        // The image, the script and the ads link must not be offered.
        assertFalse(list.contains("pic.png") || list.contains("s.js") || list.contains("clip"));

        // The tap command takes a 1-based row number, hence the +1.
        String add = phone.run("tap tvURL " + (rows.indexOf("a.mp4") + 1), "screen");
        assertTrue(add, add.contains("[MainTabActivity > dialog]") && add.contains("txtLink: " + video) && add.contains("txtName: a.mp4"));
    }

    @Test
    public void browserSearchesWordsSaysWhenNoLinkIsThereAndTurnsAwayYoutube() throws Exception {
        TestServer s = new TestServer();
        String missing = s.server.url("/missing.mp4").toString();
        String page = s.put("/p.html", "text/html", ("<a href=\"" + missing + "\">x</a>").getBytes());
        PhoneDriver phone = new PhoneDriver();
        phone.run("tap btnBrowser", "type txtURLSearch funny cats", "tap btnGo");
        // Words that are not a link become a search, with the space written as "+".
        assertEquals("http://www.google.com/#q=funny+cats", loaded(phone));
        assertFalse(phone.run("page " + loaded(phone), "tap btnClear", "screen").contains("txtURLSearch:"));

        // The only link on this page points at a path the server never registered, so nothing can
        // be offered for download.
        String none = phone.run("page " + page, "resource " + s.put("/x", "text/plain", new byte[1]), "wait 1",
                "tap btnAddDownload", "wait 1");
        assertTrue(none, none.contains("toast: " + phone.front().getString(R.string.no_link_to_download)));

        // A YouTube link is not loaded: the view stays on the previous page and the YouTube box
        // shows instead.
        String youtube = phone.run("link https://m.youtube.com/watch?v=1", "screen");
        assertTrue(youtube.contains("boxYoutube: ") && youtube.contains("webView: [web http://www.google.com]"));
        assertFalse(phone.run("tap boxYoutube", "screen").contains("boxYoutube:"));
        assertTrue(phone.run("tap btnBack", "screen").contains("[MainTabActivity]"));
    }

    @Test
    public void adsFilterJudgesEachUrlAloneWhenTwoThreadsAsk() throws Exception {
        // The same two URLs are asked many times from two threads; any wrong answer or runtime
        // exception counts in wrong.
        final String ad = "http://127.0.0.1/ads/banner", plain = "http://127.0.0.1/news/story";
        final AtomicInteger wrong = new AtomicInteger();
        // Both loops begin only once this latch opens, so they overlap.
        final CountDownLatch go = new CountDownLatch(1);
        assertTrue(AdsFilter.isAd(ad));
        Thread other = new Thread(() -> {
            try {
                go.await();
                for (int i = 0; i < 100000; i++) if (AdsFilter.isAd(plain)) wrong.incrementAndGet();
            } catch (RuntimeException | InterruptedException e) {
                wrong.incrementAndGet();
            }
        });
        other.start();
        go.countDown();
        for (int i = 0; i < 100000; i++) if (!AdsFilter.isAd(ad)) wrong.incrementAndGet();
        other.join();
        assertEquals(0, wrong.get());
    }

    @Test
    public void aRecycledRowKeepsItsNewLinkWhenTheOldSizeReplyComesLate() throws Exception {
        CountDownLatch held = new CountDownLatch(1);
        TestServer s = holding("/old.mp4", held);
        String old = s.put("/old.mp4", "video/mp4", TestServer.bytes(3000));
        String now = s.put("/new.mp3", "audio/mpeg", TestServer.bytes(1000));
        PhoneDriver phone = new PhoneDriver();
        phone.run();
        // One view is bound first to the old link and then reused for the new one, as a ListView
        // recycles rows.
        LinkAdapter adapter = new LinkAdapter(phone.front(), new Object[] { old, now });
        View row = adapter.getView(0, null, new ListView(phone.front()));
        adapter.getView(1, row, new ListView(phone.front()));
        phone.run("wait 1");
        held.countDown();
        // The old link's size reply arrives only now, after the row already shows the new link;
        // the row must not take it.
        phone.run("wait 1");
        assertEquals("new.mp3\nFileSize: 1,000 B", ((TextView) row.findViewById(R.id.tvURL)).getText().toString());
    }

    @Test
    public void belowApi17ThePageGetsNoBridgeToTheApp() throws Exception {
        PhoneDriver phone = new PhoneDriver();
        phone.run();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered only while the browser opens, and the finally block restores it so
        // later steps and tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
        try {
            phone.run("tap btnBrowser");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertNull(shadowOf((WebView) phone.front().findViewById(R.id.webView)).getJavascriptInterface("Android"));
        phone.run("back", "tap btnBrowser");
        // Opened again at the real level, the page does get the "Android" bridge.
        assertNotNull(shadowOf((WebView) phone.front().findViewById(R.id.webView)).getJavascriptInterface("Android"));
    }

    /** A server that holds its reply for path until held counts down. */
    private static TestServer holding(final String path, final CountDownLatch held) throws Exception {
        return new TestServer() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    // The wait is capped at nine seconds, so a latch never released cannot hold
                    // the server forever; the reply goes out either way.
                    if (request.getPath().equals(path)) held.await(9, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                return super.dispatch(request);
            }
        };
    }

    private static String loaded(PhoneDriver phone) {
        return shadowOf((WebView) phone.front().findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void scannerOpensTheScannedUrlOrASearchInTheBrowser() throws Exception {
        PhoneDriver phone = new PhoneDriver();
        String url = phone.run("tap btnMenuTop", "scan http://127.0.0.1:9/clip", "tap btnBarScanner", "screen");
        assertTrue(url.contains("[BrowserDetectActivity]") && url.contains("webView: [web http://127.0.0.1:9/clip]"));
        String words = phone.run("back", "tap btnMenuTop", "scan big cats", "tap btnBarScanner", "screen");
        // A scan of words opens a search; this test expects the space unencoded, unlike the typed
        // search above.
        assertTrue(words.contains("webView: [web http://www.google.com/#q=big cats]"));
    }
}
