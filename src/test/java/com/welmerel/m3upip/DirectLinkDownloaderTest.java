package com.welmerel.m3upip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DirectLinkDownloaderTest {

    @Test
    public void savedFileNamesAreMadeSafeFromTheNameOrTheLink() throws Exception {
        Support.installStubs();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/ogg");
            ex.sendResponseHeaders(200, 16);
            ex.getResponseBody().write(new byte[16]);
            ex.close();
        });
        http.start();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "zextub");
        try {
            String base = "http://127.0.0.1:" + http.getAddress().getPort();
            DirectLinkDownloader.download(Support.app(), base + "/x/song.ogg", " a:b*c?.tar.gz ");
            DirectLinkDownloader.download(Support.app(), base + "/.hidden", null);
            DirectLinkDownloader.download(Support.app(), base + "/x/", "");
            Support.waitFor(() -> dir.list() != null && dir.list().length == 3, 10000);
        } finally {
            http.stop(0);
        }
        List<String> names = Arrays.asList(dir.list());
        assertTrue(names.toString(), names.contains("a_b_c_.tar.mp3"));
        assertTrue(names.contains(".hidden.mp3"));
        assertEquals(1, names.stream().filter(n -> n.matches("تنزيل_\\d+\\.mp3")).count());
    }
}
