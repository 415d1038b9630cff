package com.pe.videodownloader;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;

@RunWith(PhoneDriver.Runner.class)
public class ServiceCommandsTest {

    @Test
    public void wifiBackResumesAPausedDownload() throws Exception {
        TestServer server = new TestServer();
        server.throttle = 20000;
        byte[] big = TestServer.bytes(4000000);
        PhoneDriver phone = new PhoneDriver();
        phone.run("tap btnAddDownload", "type txtLink " + server.put("/movie.mp4", "video/mp4", big), "tap btnStart", "wait 1", "tap btnPause", "wait 0.5");
        server.throttle = 0;
        phone.run("wifi", "wait 3", "screen");
        assertArrayEquals(big, Files.readAllBytes(new File(DownloadPrefs.getRootFolder(phone.front()), "movie.mp4").toPath()));
    }
}
