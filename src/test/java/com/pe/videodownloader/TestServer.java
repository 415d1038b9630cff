package com.pe.videodownloader;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** An HTTP server on 127.0.0.1 for tests: serves the files put in it, honouring byte ranges. */
public class TestServer extends Dispatcher {
    /**
     * Maps a path to {Content-Type, body}; a concurrent map, because requests are served on the
     * server's own threads while tests add files.
     */
    private final Map<String, Object[]> files = new ConcurrentHashMap<>();
    public final MockWebServer server = new MockWebServer();
    /** Bytes each part may send per 100 ms; 0 sends at full speed. */
    public volatile long throttle;
    /** The Range headers asked for, in order. */
    public final java.util.List<String> ranges = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** The status a ranged request gets instead of its part: 200 sends the whole file, others an error page; 0 the part. */
    public volatile int partStatus;

    public TestServer() throws IOException {
        server.setDispatcher(this);
        // Port 0 lets the system pick a free port, so the URL is only known from put().
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    /** Serves body at path with that Content-Type; returns its URL. */
    public String put(String path, String contentType, byte[] body) {
        files.put(path, new Object[] { contentType, body });
        return server.url(path).toString();
    }

    public static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Gives each offset a distinct-looking value, so a slice written at the wrong place breaks
        // the array comparison. For example i = 251 gives 7781 + 1 = 7782, which is 102 as a byte.
        // The i / 251 term keeps the pattern from repeating every 256 bytes.
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 31 + i / 251);
        return data;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        Object[] file = files.get(request.getRequestUrl().encodedPath());
        if (file == null) return new MockResponse().setResponseCode(404);
        byte[] body = (byte[]) file[1];
        MockResponse response = new MockResponse().setHeader("Content-Type", file[0]);
        // The throttle is set on each response, so every ranged part is limited on its own.
        if (throttle > 0) response.throttleBody(throttle, 100, java.util.concurrent.TimeUnit.MILLISECONDS);
        if (request.getHeader("Range") != null) ranges.add(request.getHeader("Range"));
        // A missing header becomes the text "null", which fails the match, so such requests fall
        // through to the whole body.
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(request.getHeader("Range")));
        if (!range.matches() || partStatus == 200) return response.setBody(new Buffer().write(body));
        if (partStatus != 0) return response.setResponseCode(partStatus).setBody("<html>Service Unavailable</html>");
        int from = Integer.parseInt(range.group(1));
        // An open end, or an end past the file, becomes the last byte. For "bytes=1000-" on
        // 4,000,000 bytes: to = 3,999,999, so the reply carries 3,999,000 bytes and "bytes
        // 1000-3999999/4000000".
        int to = range.group(2).isEmpty() ? body.length - 1 : Math.min(body.length - 1, Integer.parseInt(range.group(2)));
        return response.setResponseCode(206).setHeader("Content-Range", "bytes " + from + "-" + to + "/" + body.length)
                .setBody(new Buffer().write(body, from, to - from + 1));
    }
}
