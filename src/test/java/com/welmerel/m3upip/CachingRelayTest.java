package com.welmerel.m3upip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CachingRelayTest {

    /**
     * An upstream like the local server: /item/<id> redirects to /media/<id>, which has ranges;
     * ids starting "rel" get a relative Location.
     */
    private HttpServer upstream;
    private final byte[] data = new byte[40000];
    private final AtomicInteger resolves = new AtomicInteger(), mediaHits = new AtomicInteger();
    private volatile int refuseNext = 0, failStatus = 0, delayMs = 0;
    private volatile String resolveAgent;
    private Context ctx;

    @Before
    public void start() throws Exception {
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        Support.newProcess();
        ctx = Support.app();
        upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/item/", ex -> {
            resolves.incrementAndGet();
            resolveAgent = ex.getRequestHeaders().getFirst("User-Agent");
            String id = ex.getRequestURI().getPath().substring(6);
            ex.getResponseHeaders().add("Location", (id.startsWith("rel") ? ""
                    : "http://127.0.0.1:" + upstream.getAddress().getPort()) + "/media/" + id);
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        upstream.createContext("/media/", ex -> {
            mediaHits.incrementAndGet();
            try { Thread.sleep(delayMs); } catch (InterruptedException ignored) { }
            int status = failStatus != 0 ? failStatus : refuseNext-- > 0 ? 403 : 0;
            if (status != 0) {
                ex.sendResponseHeaders(status, -1);
                ex.close();
                return;
            }
            String range = ex.getRequestHeaders().getFirst("Range");
            int start = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            ex.getResponseHeaders().add("Content-Type", "audio/mp4");
            ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
            ex.sendResponseHeaders(206, data.length - start);
            ex.getResponseBody().write(data, start, data.length - start);
            ex.close();
        });
        upstream.start();
    }

    @After
    public void stop() {
        upstream.stop(0);
    }

    private M3uItem item(String id) {
        return new M3uItem("t", "http://127.0.0.1:" + upstream.getAddress().getPort() + "/item/" + id
                + "?url=https%3A%2F%2Fyoutu.be%2F" + id, null, null, 1);
    }

    /** GET through the relay: status, then the body. */
    private static Object[] get(String url, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        c.setRequestProperty("User-Agent", "TestPlayer/1.0");
        int code = c.getResponseCode();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        if (in != null) in.transferTo(body);
        return new Object[]{code, body.toByteArray(), c.getHeaderField("Content-Range")};
    }

    @Test
    public void rangesMergeIntoSortedCoverage() {
        CachingRelay.Session s = new CachingRelay.Session("t", "k", item("x"), null);
        s.addRange(20, 30);
        s.addRange(0, 10);
        s.addRange(50, 60);
        assertEquals(3, s.done.size());
        s.addRange(10, 20);
        s.addRange(55, 70);
        List<String> ranges = new ArrayList<>();
        for (long[] r : s.done) ranges.add(r[0] + "-" + r[1]);
        assertEquals(List.of("0-30", "50-70"), ranges);
        s.total = 100;
        assertEquals(50, s.coveredPercent());
        assertFalse(s.isFull());
        s.addRange(30, 100);
        assertTrue(s.isFull());
    }

    @Test
    public void relayCachesToCompletionThenServesRangesFromTheCopy() throws Exception {
        CachingRelay relay = CachingRelay.get(ctx);
        CachingRelay.Session s = relay.open(item("full1"), "/lists/a.m3u");
        Object[] r = get(s.url, null);
        assertEquals(200, r[0]);
        assertArrayEquals(data, (byte[]) r[1]);
        assertTrue(s.isComplete());
        assertEquals("TestPlayer/1.0", resolveAgent);
        assertArrayEquals(data, Files.readAllBytes(OfflineCache.fileIfCached(ctx, "full1").toPath()));
        assertEquals("/lists/a.m3u", OfflineCache.originKeyOf(ctx, s.item.streamUrl));

        int hits = mediaHits.get();
        r = get(s.url, "bytes=100-199");
        assertEquals(206, r[0]);
        assertEquals("bytes 100-199/40000", r[2]);
        assertEquals(100, ((byte[]) r[1]).length);
        assertEquals(data[150], ((byte[]) r[1])[50]);
        r = get(s.url, null);
        assertEquals(200, r[0]);
        assertEquals(40000, ((byte[]) r[1]).length);
        assertEquals(hits, mediaHits.get());
        relay.close(s);
    }

    @Test
    public void expiredLinkIsResolvedAgainAndFailuresGive502() throws Exception {
        CachingRelay relay = CachingRelay.get(ctx);
        CachingRelay.Session s = relay.open(item("exp1"), "k");
        refuseNext = 1;
        Object[] r = get(s.url, "bytes=0-");
        assertEquals(206, r[0]);
        assertEquals(2, resolves.get());
        relay.close(s);
        s = relay.open(item("rel1"), "k");
        assertEquals(206, get(s.url, "bytes=0-")[0]);
        relay.close(s);

        failStatus = 500;
        s = relay.open(item("bad1"), "k");
        assertEquals(502, get(s.url, "bytes=0-")[0]);
        relay.close(s);
        assertEquals(404, get(s.url, null)[0]);
    }

    @Test
    public void prefetchReportsNoKeySavedBusyAndFailed() throws Exception {
        CachingRelay relay = CachingRelay.get(ctx);
        List<Integer> results = new ArrayList<>();
        relay.prefetch(new M3uItem("t", "http://127.0.0.1:9/plain.mp3", null, null, 1), "k", results::add);
        delayMs = 300;
        relay.prefetch(item("pf1"), "k", results::add);
        relay.prefetch(item("pf1"), "k", results::add);
        Support.waitFor(() -> results.size() == 3, 10000);
        assertEquals(List.of(0, 2, 1), results);
        assertTrue(OfflineCache.fileIfCached(ctx, "pf1") != null);

        failStatus = 500;
        relay.prefetch(item("pf2"), "k", results::add);
        Support.waitFor(() -> results.size() == 4, 10000);
        assertEquals(0, (int) results.get(3));
        assertEquals(null, OfflineCache.fileIfCached(ctx, "pf2"));
    }
}
