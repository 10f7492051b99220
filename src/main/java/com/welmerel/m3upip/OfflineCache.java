/*
 * Keeps an index of fully downloaded videos stored in an "offline" folder under the app's files
 * directory, persisted as index.json beside them. A static entry list is read from that index once
 * per process by load(), which every synchronized public method calls first; after changing the
 * list they call save() to rewrite the index. Each entry carries a last-played time, and evict()
 * deletes the files of the least recently played ones once the count exceeds the stored limit.
 * partFile and finalFile supply download paths, and onCompleted registers a finished file.
 */
package com.welmerel.m3upip;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stores completely-downloaded videos so they can be played instantly and
 * offline. Leftover {@code <key>.part} files are discarded on load, so a
 * partial stream is never mistaken for a complete copy.
 * LRU-evicted to a user-configurable limit (20 / 50 / 100).
 */
public final class OfflineCache {

    /**
     * Playlist key of the offline list itself; onCompleted never records it as an entry's origin.
     */
    public static final String OFFLINE_KEY = "__offline__";
    public static final int DEFAULT_LIMIT = 20;
    public static final int[] LIMITS = new int[]{20, 50, 100};

    private static final String PREFS = "offline_cache_prefs";
    private static final String P_ENABLED = "enabled";
    private static final String P_LIMIT = "limit";
    private static final String INDEX = "index.json";

    /**
     * Shared by all callers and guarded by the class lock through the synchronized methods; only
     * valid once load has run.
     */
    private static final List<Entry> entries = new ArrayList<Entry>();
    private static boolean loaded = false;

    private static final class Entry {
        /**
         * file is a name relative to dir, not a full path; plKey is the origin playlist key, empty
         * when unknown.
         */
        String key, title, streamUrl, thumb, group, channel, plKey, file;
        int dur;
        /**
         * size is the byte length taken at completion; played is a System.currentTimeMillis value
         * that orders eviction.
         */
        long size, played;
    }

    private OfflineCache() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(Context c) { return prefs(c).getBoolean(P_ENABLED, true); }
    public static void setEnabled(Context c, boolean on) { prefs(c).edit().putBoolean(P_ENABLED, on).apply(); }
    public static int getLimit(Context c) { return prefs(c).getInt(P_LIMIT, DEFAULT_LIMIT); }
    /**
     * A lower limit applies at once: going from 100 to 20 with 35 entries deletes the 15 least
     * recently played files. The index is saved only if something was removed.
     */
    public static synchronized void setLimit(Context c, int limit) {
        prefs(c).edit().putInt(P_LIMIT, limit).apply();
        load(c);
        if (evict(c, null)) save(c);
    }

    /**
     * Uses the v query parameter, else the last path segment, else the hex hash of the URL. Every
     * character outside A-Z, a-z, 0-9, _ and - is replaced by _, so ".../videos/clip.mp4" gives
     * "clip_mp4". A URL that fails to parse falls back to the hash.
     */
    public static String keyFor(M3uItem item) {
        String url = item == null ? null : item.getOriginalUrl();
        if (url == null) return null;
        try {
            Uri u = Uri.parse(url);
            String v = u.getQueryParameter("v");
            if (v == null || v.length() == 0) {
                String p = u.getLastPathSegment();
                v = (p != null && p.length() > 0)
                        ? p : Integer.toHexString(url.hashCode());
            }
            return v.replaceAll("[^A-Za-z0-9_-]", "_");
        } catch (Exception e) {
            return Integer.toHexString(url.hashCode());
        }
    }

    /**
     * Creates the folder on demand, so the path helpers work before anything has been written.
     */
    static File dir(Context c) {
        File d = new File(c.getApplicationContext().getFilesDir(), "offline");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    static File partFile(Context c, String key) { return new File(dir(c), key + ".part"); }
    static File finalFile(Context c, String key, String ext) { return new File(dir(c), key + ext); }

    private static void load(Context c) {
        if (loaded) return;
        // Set before reading, so a missing or corrupt index is not retried. From here on the
        // in-memory list is authoritative, and the next save overwrites the file.
        loaded = true;
        entries.clear();
        File d = dir(c);
        File[] fs = d.listFiles();
        if (fs != null) {
            // interrupted/partial streams must never be trusted as a full copy
            for (File f : fs) if (f.getName().endsWith(".part")) f.delete();
        }
        File idx = new File(d, INDEX);
        if (!idx.exists()) return;
        try {
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            try (java.io.FileInputStream in = new java.io.FileInputStream(idx)) {
                byte[] b = new byte[8192]; int n;
                while ((n = in.read(b)) > 0) bos.write(b, 0, n);
            }
            // A record without "key" throws and ends the read: entries added before it are kept,
            // and the rest are lost.
            org.json.JSONArray arr = new org.json.JSONArray(bos.toString("UTF-8"));
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject o = arr.getJSONObject(i);
                Entry e = new Entry();
                e.key = o.getString("key");
                e.title = o.optString("title", "");
                e.streamUrl = o.optString("url", "");
                e.thumb = o.optString("thumb", "");
                e.group = o.optString("group", "");
                e.channel = o.optString("channel", "");
                e.plKey = o.optString("plKey", "");
                e.file = o.optString("file", "");
                e.dur = o.optInt("dur", -1);
                e.size = o.optLong("size", 0);
                e.played = o.optLong("played", 0);
                // drop index entries whose file is gone
                if (e.file.length() > 0 && new File(d, e.file).exists()) entries.add(e);
            }
        } catch (Exception ig) { /* corrupt index -> ignored */ }
    }

    private static void save(Context c) {
        try {
            org.json.JSONArray arr = new org.json.JSONArray();
            for (Entry e : entries) {
                org.json.JSONObject o = new org.json.JSONObject();
                o.put("key", e.key); o.put("title", e.title); o.put("url", e.streamUrl);
                o.put("thumb", e.thumb); o.put("group", e.group); o.put("channel", e.channel);
                o.put("plKey", e.plKey); o.put("file", e.file); o.put("dur", e.dur);
                o.put("size", e.size); o.put("played", e.played);
                arr.put(o);
            }
            // Writing a temporary file and renaming it means index.json is only replaced by a
            // complete write.
            File tmp = new File(dir(c), INDEX + ".tmp");
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(tmp)) {
                out.write(arr.toString().getBytes("UTF-8"));
            }
            tmp.renameTo(new File(dir(c), INDEX));
        } catch (Exception ig) { /* best effort */ }
    }

    private static Entry find(String key) {
        for (Entry e : entries) if (e.key.equals(key)) return e;
        return null;
    }

    /** Deletes least-recently-played entries until within limit; keep is never evicted. */
    private static boolean evict(Context c, Entry keep) {
        boolean changed = false;
        int limit = getLimit(c);
        // Each pass removes the entry with the smallest played time, taking the earlier one in
        // list order on a tie. keep is skipped, and if it is the only candidate left the loop
        // stops even above the limit. The result tells callers whether to save.
        while (entries.size() > limit) {
            Entry oldest = null;
            for (Entry e : entries) {
                if (e == keep) continue;
                if (oldest == null || e.played < oldest.played) oldest = e;
            }
            if (oldest == null) break;
            new File(dir(c), oldest.file).delete();
            entries.remove(oldest);
            changed = true;
        }
        return changed;
    }

    /** Returns the completely-cached file for {@code key}, or null if absent/incomplete. */
    public static synchronized File fileIfCached(Context c, String key) {
        if (key == null) return null;
        load(c);
        Entry e = find(key);
        if (e == null) return null;
        File f = new File(dir(c), e.file);
        // An empty file counts as not cached; its record is dropped and the index saved.
        if (f.exists() && f.length() > 0) return f;
        entries.remove(e);   // record points at a missing/empty file
        save(c);
        return null;
    }

    public static synchronized void touch(Context c, String key) {
        load(c);
        Entry e = find(key);
        // Refreshing played makes eviction spare this entry longest; an unknown key writes
        // nothing.
        if (e != null) { e.played = System.currentTimeMillis(); save(c); }
    }

    /** Records a completed download stored in {@code f}. */
    static synchronized void onCompleted(Context c, String key, M3uItem item, String plKey, File f) {
        load(c);
        Entry e = find(key);
        // An existing entry for the key is updated in place rather than duplicated.
        if (e == null) { e = new Entry(); e.key = key; entries.add(e); }
        else if (!e.file.equals(f.getName())) {
            // file name changed -> drop the stale file
            new File(dir(c), e.file).delete();
        }
        // Null metadata is stored as empty strings for the JSON index; items() turns them back
        // into null.
        e.title = item.title == null ? "" : item.title;
        e.streamUrl = item.streamUrl;
        e.thumb = item.thumbnailUrl == null ? "" : item.thumbnailUrl;
        e.group = item.group == null ? "" : item.group;
        e.channel = item.channel == null ? "" : item.channel;
        e.dur = item.durationSeconds;
        e.file = f.getName();
        e.size = f.length();
        e.played = System.currentTimeMillis();
        // keep the origin playlist if the new key is the offline list itself
        if (plKey != null && plKey.length() > 0 && !OFFLINE_KEY.equals(plKey)) e.plKey = plKey;
        else if (e.plKey == null) e.plKey = "";
        // Passing the entry as keep stops the download just recorded from being evicted to make
        // room for itself.
        evict(c, e);
        save(c);
    }

    public static synchronized List<M3uItem> items(Context c) {
        load(c);
        List<Entry> sorted = new ArrayList<Entry>(entries);
        Collections.sort(sorted, new Comparator<Entry>() {
            public int compare(Entry a, Entry b) {
                // Newest played first: returning 1 when a played earlier than b puts b ahead.
                return a.played < b.played ? 1 : (a.played > b.played ? -1 : 0);
            }
        });
        List<M3uItem> out = new ArrayList<M3uItem>();
        for (Entry e : sorted) {
            // Empty strings become null again, matching how M3uParser and M3uWriter treat absent
            // attributes.
            M3uItem it = new M3uItem(e.title, e.streamUrl,
                    e.thumb.length() > 0 ? e.thumb : null,
                    e.group.length() > 0 ? e.group : null,
                    e.dur,
                    e.channel.length() > 0 ? e.channel : null);
            out.add(it);
        }
        return out;
    }

    public static synchronized void remove(Context c, M3uItem item) {
        load(c);
        Entry e = null;
        // Matches by stream URL first, which fits items built by items(); otherwise it falls back
        // to the key that keyFor derives.
        for (Entry x : entries) if (x.streamUrl.equals(item.streamUrl)) { e = x; break; }
        if (e == null) { String k = keyFor(item); if (k != null) e = find(k); }
        if (e != null) {
            new File(dir(c), e.file).delete();
            entries.remove(e);
            save(c);
        }
    }

    public static synchronized void clear(Context c) {
        load(c);
        // Only recorded files are deleted; files in the folder without an entry stay.
        for (Entry e : entries) new File(dir(c), e.file).delete();
        entries.clear();
        save(c);
    }

    public static synchronized int count(Context c) { load(c); return entries.size(); }

    public static synchronized long totalBytes(Context c) {
        load(c);
        long t = 0;
        // Sums the sizes recorded at completion rather than measuring the files now.
        for (Entry e : entries) t += e.size;
        return t;
    }

    /** Origin playlist keys referenced by cached entries. */
    static synchronized java.util.Set<String> originKeys(Context c) {
        load(c);
        // LinkedHashSet drops repeated keys and keeps the order in which they first appear in the
        // entry list.
        java.util.Set<String> s = new java.util.LinkedHashSet<String>();
        for (Entry e : entries) if (e.plKey != null && e.plKey.length() > 0) s.add(e.plKey);
        return s;
    }

    /** Origin key for a cached stream url, or null if not cached / unknown origin. */
    static synchronized String originKeyOf(Context c, String streamUrl) {
        load(c);
        for (Entry e : entries) {
            // The first entry with this URL and a known origin wins; entries with an empty origin
            // are skipped.
            if (e.streamUrl.equals(streamUrl) && e.plKey != null && e.plKey.length() > 0) {
                return e.plKey;
            }
        }
        return null;
    }
}
