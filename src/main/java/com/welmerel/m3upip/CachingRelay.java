/*
 * Runs a loopback HTTP server that gives each opened session a URL under /s/<token>. A player's
 * GET is answered from disk when the recorded ranges already cover it. Otherwise the request is
 * forwarded upstream, and each chunk is teed both to the socket and into a part file preallocated
 * to the full length. prefetch drives the same write path on a worker thread, with no socket
 * involved. Each Session's ranges, length and file handle are guarded by its own monitor, and once
 * the ranges span the whole length the part file is renamed and reported to OfflineCache. open
 * must come before any request, and close detaches the token.
 */
package com.welmerel.m3upip;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Localhost HTTP proxy that relays an upstream audio stream to the player
 * while writing the received bytes into a cache file. Requested ranges that
 * are already cached are served straight from disk. Items can also be
 * downloaded into the cache in the background with {@link #prefetch}.
 */
final class CachingRelay {

    /** Result of a prefetch: 0 = no key or not completed, 1 = complete
     *  (posted on the main thread), 2 = already being prefetched. */
    interface Done { void onResult(int result); }

    /**
     * Single shared instance, created lazily under the class lock in get, so all callers share one
     * server socket and one session map.
     */
    private static CachingRelay instance;

    /**
     * Keeps only the application context, so the singleton holds no reference to the caller's own
     * context.
     */
    static synchronized CachingRelay get(Context c) {
        if (instance == null) instance = new CachingRelay(c.getApplicationContext());
        return instance;
    }

    /** One streaming/caching session bound to a cache key + item. */
    static final class Session {
        final String token;
        final String key;
        final M3uItem item;
        final String plKey;
        String url;                 // local proxy URL
        String contentType;
        /**
         * Stays -1 until noteTotal records a positive length; while it is not positive, write
         * stores nothing and serveFromCache declines.
         */
        long total = -1;

        // resolved final URL (after redirect); null = unresolved
        volatile String resolved;
        /**
         * Serialises resolve for this session, so concurrent requests for one session don't each
         * perform their own redirect lookup.
         */
        final Object resolveLock = new Object();

        // cache state
        RandomAccessFile raf;
        /**
         * Created lazily by the first accepted write; when set, partName replaces key as the part
         * file name. ext keeps ".audio" unless noteTotal recognises the content type.
         */
        File part;
        String partName;
        String ext = ".audio";
        /**
         * Kept sorted and non-overlapping by addRange, which is only called from write under the
         * session lock.
         */
        final List<long[]> done = new ArrayList<>();   // [start,end) covered ranges
        boolean complete;
        boolean closed;

        Session(String token, String key, M3uItem item, String plKey) {
            this.token = token; this.key = key; this.item = item; this.plKey = plKey;
        }

        /**
         * Ranges wholly before the new one are copied, overlapping or touching ones are absorbed
         * into it, and it is inserted before the first range wholly after it. Example:
         * [[0,100),[200,300)] plus (100,200) absorbs both into [0,300), since the comparisons are
         * strict.
         */
        void addRange(long s, long e) {
            List<long[]> out = new ArrayList<>();
            boolean inserted = false;
            for (long[] r : done) {
                if (r[1] < s) out.add(r);
                else if (r[0] > e) { if (!inserted) { out.add(new long[]{s, e}); inserted = true; } out.add(r); }
                else { s = Math.min(s, r[0]); e = Math.max(e, r[1]); }
            }
            // With no later range the merged range goes last, so the list stays sorted.
            if (!inserted) out.add(new long[]{s, e});
            done.clear();
            done.addAll(out);
        }

        synchronized boolean isComplete() { return complete; }
        /**
         * Example: total 1000 with [0,250) and [500,750) gives 50; integer division truncates
         * toward zero.
         */
        synchronized int coveredPercent() {
            if (complete) return 100;
            if (total <= 0) return 0;
            long sum = 0;
            for (long[] r : done) sum += r[1] - r[0];
            return (int) Math.min(100, sum * 100 / total);
        }
        /**
         * True only once merging has collapsed everything into one interval from 0 to at least
         * total.
         */
        boolean isFull() { return total > 0 && done.size() == 1 && done.get(0)[0] == 0 && done.get(0)[1] >= total; }
    }

    private final Context app;
    /**
     * Runs one task per accepted connection and one per prefetch.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Maps token to session; request workers read it while open and close modify it, hence the
     * concurrent map.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Keys with a running prefetch; a failed add marks a duplicate request.
     */
    private final Set<String> prefetching = Collections.synchronizedSet(new HashSet<>());
    /**
     * Used to deliver the outcome of a completed prefetch task on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private ServerSocket server;
    /**
     * Appended to the nanoTime hex so two opens that read the same clock still get distinct
     * tokens; it only changes inside synchronized open.
     */
    private long counter;

    private CachingRelay(Context app) { this.app = app; }

    // ---- localhost HTTP proxy ----

    private void ensureServer() throws IOException {
        // Reuses a live server; otherwise binds a fresh one on an ephemeral port, reachable only
        // over loopback, with a backlog of 16.
        if (server != null && !server.isClosed()) return;
        final ServerSocket ss = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
        server = ss;
        Thread t = new Thread(new Runnable() { public void run() {
            // The accept loop ends when accept throws, which happens once the socket closes; the
            // daemon flag keeps it from holding the process alive.
            while (!ss.isClosed()) {
                try {
                    final Socket c = ss.accept();
                    pool.execute(new Runnable() { public void run() { handle(c); } });
                } catch (IOException e) { break; }
            }
        }}, "zex-cache-relay");
        t.setDaemon(true);
        t.start();
    }

    /** Open a streaming session for {@code item}; its {@code url} is the local
     *  proxy URL. Throws if the item has no cache key in {@link OfflineCache}. */
    synchronized Session open(M3uItem item, String plKey) throws IOException {
        String key = OfflineCache.keyFor(item);
        if (key == null) throw new IOException("no key");
        ensureServer();
        String token = Long.toHexString(System.nanoTime()) + (counter++);
        Session s = new Session(token, key, item, plKey);
        // Embeds the port of the server that ensureServer just checked or started.
        s.url = "http://127.0.0.1:" + server.getLocalPort() + "/s/" + token;
        sessions.put(token, s);
        return s;
    }

    /** Detach and clean up a session; an unfinished part file is deleted. */
    void close(Session s) {
        if (s == null) return;
        // Removed from the map first so new requests get 404, then marked closed under the lock so
        // in-flight write calls stop storing.
        sessions.remove(s.token);
        synchronized (s) {
            s.closed = true;
            if (s.raf != null) { try { s.raf.close(); } catch (IOException ignored) {} s.raf = null; }
            // A complete part has already been renamed into its final file, so only unfinished
            // parts are deleted here.
            if (!s.complete && s.part != null) {
                s.part.delete();
            }
        }
    }

    /** Download {@code item} fully into the cache. Results as in {@link Done}. */
    void prefetch(M3uItem item, String plKey, Done done) {
        final String key = OfflineCache.keyFor(item);
        if (key == null) { done.onResult(0); return; }
        // Set.add both checks and marks the key, so a second concurrent call for the same key gets
        // 2.
        if (!prefetching.add(key)) { done.onResult(2); return; }
        pool.execute(new Runnable() { public void run() {
            Session s = new Session("pf-" + key, key, item, plKey);
            s.partName = key + "_dl"; // separate temp from the play tee's part file
            int res = 0;
            try {
                // A non-success status clears resolved and retries once with a forced resolve; an
                // exception ends both attempts.
                for (int attempt = 0; attempt < 2; attempt++) {
                    HttpURLConnection c = null;
                    long pos = 0;
                    try {
                        // Always fetches from byte 0, so pos equals the file offset of each chunk.
                        c = openUpstream(resolve(s, null, attempt > 0), "bytes=0-", null);
                        int code = c.getResponseCode();
                        if (code != 200 && code != 206) {
                            c.disconnect(); c = null; s.resolved = null;
                            continue;
                        }
                        long len = -1;
                        String cl = c.getHeaderField("Content-Length");
                        if (cl != null) len = Long.parseLong(cl.trim());
                        String cr = c.getHeaderField("Content-Range");
                        // Content-Length of a 206 is only the part length, so the size after the
                        // slash wins; "bytes 0-999/5000" gives 5000, while "*" keeps
                        // Content-Length.
                        if (code == 206 && cr != null) { Matcher m = CONTENT_RANGE.matcher(cr); if (m.find() && !"*".equals(m.group(3))) len = Long.parseLong(m.group(3)); }
                        noteTotal(s, len, c.getContentType());
                        java.io.InputStream in = c.getInputStream();
                        byte[] buf = new byte[16384];
                        int n;
                        while ((n = in.read(buf)) > 0) { write(s, pos, buf, n); pos += n; }
                        // 1 only if the chunks filled the whole length and the rename succeeded; a
                        // short stream leaves 0 and close deletes the part.
                        res = s.isComplete() ? 1 : 0;
                        break;
                    } catch (Exception e) {
                        break; // give up; the result stays 0
                    } finally {
                        if (c != null) c.disconnect();
                    }
                }
            } finally {
                // Runs on success and on error, so the key is released and a later prefetch can
                // retry.
                close(s);
                prefetching.remove(key);
            }
            final int fr = res;
            main.post(new Runnable() { public void run() { done.onResult(fr); } });
        }});
    }

    private void handle(Socket c) {
        try {
            // A 120-second read timeout for the player socket.
            c.setSoTimeout(120000);
            java.io.InputStream in = new BufferedInputStream(c.getInputStream());
            // Null when the head exceeds 16384 characters or the stream ends first; the socket is
            // then simply closed.
            String head = readHead(in);
            if (head == null) return;
            String[] lines = head.split("\r\n");
            String[] req = lines[0].split(" ");
            if (req.length < 2 || !"GET".equals(req[0])) { simple(c, "405 Method Not Allowed"); return; }
            String range = null, ua = null;
            for (int i = 1; i < lines.length; i++) {
                String h = lines[i], lower = h.toLowerCase();
                // Header names match case-insensitively; the value is taken after the 6- or
                // 11-character name and colon, keeping its case.
                if (lower.startsWith("range:")) range = h.substring(6).trim();
                else if (lower.startsWith("user-agent:")) ua = h.substring(11).trim();
            }
            String path = req[1];
            if (!path.startsWith("/s/")) { simple(c, "404 Not Found"); return; }
            String tok = path.substring(3);
            // Drops any query string, so "/s/abc?x=1" looks up token "abc".
            int q = tok.indexOf('?');
            if (q >= 0) tok = tok.substring(0, q);
            Session s = sessions.get(tok);
            if (s == null) { simple(c, "404 Not Found"); return; }
            serve(s, c, range, ua);
        } catch (Exception ignored) {
        } finally {
            try { c.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Reads one byte at a time, casting each to a char, until CRLFCRLF, and returns the head
     * without that terminator; the per-byte reads are why handle buffers the stream.
     */
    private static String readHead(java.io.InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) != -1) {
            sb.append((char) b);
            int n = sb.length();
            if (n >= 4 && sb.charAt(n - 1) == '\n' && sb.charAt(n - 2) == '\r' && sb.charAt(n - 3) == '\n' && sb.charAt(n - 4) == '\r')
                return sb.substring(0, n - 4);
            if (n > 16384) return null;
        }
        return null;
    }

    /**
     * CONTENT_RANGE groups are start, end, and total or "*". RANGE groups may be empty, so
     * "bytes=500-" gives "500" and "".
     */
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private static void simple(Socket c, String status) {
        try {
            OutputStream out = c.getOutputStream();
            // Status line only, with an empty body, after which the caller closes the socket.
            out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
            out.flush();
        } catch (IOException ignored) {}
    }

    /** If the session's cached bytes cover the requested range, serve them
     *  straight from disk — no upstream, no resolve. */
    private boolean serveFromCache(Session s, Socket c, String range) {
        File f;
        long total; String ct; long start, end;
        synchronized (s) {
            // Without a known length, an open-ended or whole-file request can't be bounded.
            if (s.total <= 0) return false;
            total = s.total; ct = s.contentType;
            start = 0; end = total - 1;
            if (range != null) {
                Matcher r = RANGE.matcher(range);
                // Suffix ranges such as "bytes=-500" have an empty start and are left to the
                // upstream path.
                if (!r.find() || r.group(1).length() == 0) return false;
                start = Long.parseLong(r.group(1));
                // Example: total 1000 and "bytes=900-2000" serve bytes 900 to 999.
                if (r.group(2).length() > 0) end = Math.min(end, Long.parseLong(r.group(2)));
            }
            if (start > end) return false;
            boolean covered = false;
            // Ranges in done are half-open while start and end are inclusive, hence end + 1.
            for (long[] iv : s.done) if (iv[0] <= start && iv[1] >= end + 1) { covered = true; break; }
            if (!covered) return false;
            // Once complete, the part has been renamed, so the final file is read instead.
            f = s.complete ? OfflineCache.finalFile(app, s.key, s.ext) : s.part;
            if (f == null) return false;
        }
        RandomAccessFile raf;
        try {
            // Opened and read outside the session lock, so serving from disk doesn't block
            // concurrent writes.
            raf = new RandomAccessFile(f, "r");
        } catch (IOException e) { return false; }
        try {
            long len = end - start + 1;
            StringBuilder h = new StringBuilder();
            if (range != null) { h.append("HTTP/1.1 206 Partial Content\r\n");
                h.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(total).append("\r\n"); }
            else h.append("HTTP/1.1 200 OK\r\n");
            h.append("Content-Length: ").append(len).append("\r\n");
            h.append("Content-Type: ").append(ct != null ? ct : "audio/mp4").append("\r\n");
            h.append("Accept-Ranges: bytes\r\nConnection: close\r\n\r\n");
            OutputStream out = c.getOutputStream();
            out.write(h.toString().getBytes("US-ASCII"));
            raf.seek(start);
            byte[] buf = new byte[16384];
            long left = len;
            while (left > 0) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                if (n <= 0) break;
                out.write(buf, 0, n);
                left -= n;
            }
            out.flush();
        } catch (IOException ignored) {
        } finally {
            try { raf.close(); } catch (IOException ignored) {}
        }
        // True even if copying failed midway, since headers may already be sent and serve must not
        // send another response.
        return true;
    }

    private void serve(Session s, Socket c, String range, String ua) throws IOException {
        if (serveFromCache(s, c, range)) return;
        HttpURLConnection conn = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            boolean refresh = attempt > 0;
            boolean failed = false;
            try {
                // Forwards the player's Range unchanged, or asks for the whole resource from byte
                // 0.
                conn = openUpstream(resolve(s, ua, refresh), range != null ? range : "bytes=0-", ua);
                int code = conn.getResponseCode();
                if (code == 200 || code == 206) break;
                conn.disconnect(); conn = null;
                // On the first attempt, 403, 404 or 410 clears the resolved URL so the second
                // attempt resolves afresh; any other status, or any failure on the second attempt,
                // yields 502.
                if (attempt == 0 && (code == 403 || code == 410 || code == 404)) s.resolved = null;
                else { simple(c, "502 Bad Gateway"); return; }
            } catch (IOException e) { failed = true; }
            // An exception from resolving or connecting yields 502 at once, without a second
            // attempt.
            if (failed) { if (conn != null) conn.disconnect(); simple(c, "502 Bad Gateway"); return; }
        }
        if (conn == null) { simple(c, "502 Bad Gateway"); return; }
        try {
            long len = -1, respStart = 0, total = -1;
            int code = conn.getResponseCode();
            try { String cl = conn.getHeaderField("Content-Length"); if (cl != null) len = Long.parseLong(cl.trim()); }
            catch (NumberFormatException ignored) {}
            String cr = conn.getHeaderField("Content-Range");
            String ct = conn.getContentType();
            if (code == 206 && cr != null) {
                Matcher m = CONTENT_RANGE.matcher(cr);
                // Example: "bytes 1000-1999/5000" stores chunks from offset 1000 and records a
                // total of 5000.
                if (m.find()) { respStart = Long.parseLong(m.group(1)); if (!"*".equals(m.group(3))) total = Long.parseLong(m.group(3)); }
            } else if (code == 200) { respStart = 0; total = len; }
            noteTotal(s, total, ct);
            StringBuilder h = new StringBuilder();
            // The player sees 206 only if it sent a Range and upstream answered with one; if
            // upstream ignored the range, it gets 200 with the full body.
            if (range != null && code == 206 && cr != null) { h.append("HTTP/1.1 206 Partial Content\r\n"); h.append("Content-Range: ").append(cr).append("\r\n"); }
            else h.append("HTTP/1.1 200 OK\r\n");
            if (len >= 0) h.append("Content-Length: ").append(len).append("\r\n");
            h.append("Content-Type: ").append(ct != null ? ct : "audio/mp4").append("\r\n");
            h.append("Accept-Ranges: bytes\r\nConnection: close\r\n\r\n");
            OutputStream out = c.getOutputStream();
            out.write(h.toString().getBytes("US-ASCII"));
            java.io.InputStream in = conn.getInputStream();
            byte[] buf = new byte[16384];
            long pos = respStart;
            int n;
            // Each chunk is stored before it is sent; when the player disconnects the loop stops,
            // so later bytes are neither sent nor cached.
            while ((n = in.read(buf)) > 0) { write(s, pos, buf, n); pos += n; try { out.write(buf, 0, n); } catch (IOException e) { break; } }
            try { out.flush(); } catch (IOException ignored) {}
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Performs one hop with redirects off and keeps the result until it is cleared or force is
     * set; Location is resolved relative to the stream URL, and openUpstream follows any further
     * redirects itself.
     */
    private String resolve(Session s, String ua, boolean force) throws IOException {
        synchronized (s.resolveLock) {
            if (!force && s.resolved != null) return s.resolved;
            HttpURLConnection c = (HttpURLConnection) new URL(s.item.streamUrl).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(10000);
            c.setReadTimeout(115000);
            c.setRequestProperty("User-Agent", ua != null ? ua : DEFAULT_UA);
            try {
                int code = c.getResponseCode();
                if (code >= 300 && code < 400) {
                    String loc = c.getHeaderField("Location");
                    if (loc == null) throw new IOException("no location");
                    s.resolved = new URL(new URL(s.item.streamUrl), loc).toString();
                } else if (code == 200) s.resolved = s.item.streamUrl;
                else throw new IOException("resolve " + code);
            } finally { c.disconnect(); }
            return s.resolved;
        }
    }

    private static final String DEFAULT_UA = "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36";

    /**
     * Requests identity encoding, so received bytes match the resource's byte offsets that the
     * cache records.
     */
    private static HttpURLConnection openUpstream(String url, String range, String ua) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(true);
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setRequestProperty("Range", range);
        c.setRequestProperty("Accept-Encoding", "identity");
        c.setRequestProperty("User-Agent", ua != null ? ua : DEFAULT_UA);
        return c;
    }

    private void noteTotal(Session s, long total, String ct) {
        synchronized (s) {
            // Only the first positive total is kept, and ext is chosen once with it; "mp4" is
            // tested before "mpeg", so "audio/mp4" yields ".m4a".
            if (s.total < 0 && total > 0) {
                s.total = total;
                s.contentType = ct;
                if (ct != null) {
                    String l = ct.toLowerCase();
                    if (l.contains("mp4") || l.contains("m4a") || l.contains("aac")) s.ext = ".m4a";
                    else if (l.contains("webm")) s.ext = ".webm";
                    else if (l.contains("ogg")) s.ext = ".ogg";
                    else if (l.contains("mpeg") || l.contains("mp3")) s.ext = ".mp3";
                }
            }
        }
    }

    /** Persist a chunk at {@code pos} into the session's part file. */
    private void write(Session s, long pos, byte[] buf, int n) {
        synchronized (s) {
            // Chunks that arrive before a positive total is known are not stored.
            if (s.closed || s.complete || s.total <= 0) return;
            try {
                if (s.raf == null) {
                    s.part = OfflineCache.partFile(app, s.partName != null ? s.partName : s.key);
                    s.raf = new RandomAccessFile(s.part, "rw");
                    // Preallocates to the full length, so chunks from different ranges can land at
                    // any offset in any order.
                    s.raf.setLength(s.total);
                }
                s.raf.seek(pos);
                s.raf.write(buf, 0, n);
            } catch (IOException e) {
                // A disk error stops caching for this session and deletes the part; serve still
                // forwards bytes to the player because write doesn't throw.
                s.closed = true;
                try { if (s.raf != null) s.raf.close(); } catch (IOException ignored) {}
                s.raf = null;
                if (s.part != null) s.part.delete();
                return;
            }
            // Recorded only after the bytes are on disk, so done never claims data that wasn't
            // written.
            s.addRange(pos, pos + n);
            if (s.isFull()) {
                // The handle is closed before renaming, and any existing final file is deleted
                // first.
                try { s.raf.close(); } catch (IOException ignored) {}
                s.raf = null;
                File out = OfflineCache.finalFile(app, s.key, s.ext);
                if (out.exists()) out.delete();
                if (s.part.renameTo(out)) {
                    s.complete = true;
                    OfflineCache.onCompleted(app, s.key, s.item, s.plKey, out);
                } else { s.part.delete(); s.closed = true; }
            }
        }
    }
}
