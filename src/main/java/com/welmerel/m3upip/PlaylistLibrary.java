/*
 * Persists the user's opened playlists as one JSON array string in SharedPreferences. Every
 * operation reads the whole list with loadAll, changes it and writes it back with saveAll. The
 * methods are synchronized on the class, so these read-modify-write cycles do not interleave
 * within the process. Stored order does not matter because loadAll sorts by lastOpened, newest
 * first.
 */
package com.welmerel.m3upip;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the playlists the user has opened so they can be reopened, renamed
 * or deleted later. Listed most recently opened first.
 */
public final class PlaylistLibrary {

    private static final String PREFS = "playlist_library";
    private static final String KEY_ENTRIES = "entries_json";

    private PlaylistLibrary() {}

    public static final class Entry {
        public String id;        // uuid
        public String uri;
        public String name;
        /**
         * A System.currentTimeMillis value from the latest open; it drives the list order.
         */
        public long lastOpened;
        /** True when {@code uri} is a local file path; that file is deleted
         *  from disk when the entry is removed. */
        public boolean local;

        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("uri", uri);
            o.put("name", name);
            o.put("lastOpened", lastOpened);
            o.put("local", local);
            return o;
        }

        static Entry fromJson(JSONObject o) throws JSONException {
            Entry e = new Entry();
            // A record without an id gets a random one, written back the next time the list is
            // saved. A record without uri throws, and loadAll skips it.
            e.id = o.optString("id", UUID.randomUUID().toString());
            e.uri = o.getString("uri");
            e.name = o.optString("name", "");
            e.lastOpened = o.optLong("lastOpened", 0);
            e.local = o.optBoolean("local", false);
            return e;
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized List<Entry> loadAll(Context ctx) {
        List<Entry> out = new ArrayList<>();
        String json = prefs(ctx).getString(KEY_ENTRIES, null);
        if (json != null) {
            try {
                JSONArray arr = new JSONArray(json);
                for (int i = 0; i < arr.length(); i++) {
                    // A bad record is skipped on its own, while an unparsable array leaves the
                    // result empty.
                    try { out.add(Entry.fromJson(arr.getJSONObject(i))); }
                    catch (JSONException ignored) {}
                }
            } catch (JSONException ignored) {}
        }
        Collections.sort(out, new Comparator<Entry>() {
            public int compare(Entry a, Entry b) {
                return Long.compare(b.lastOpened, a.lastOpened);
            }
        });
        return out;
    }

    /**
     * If an entry with this URI already exists, bump its lastOpened. Otherwise
     * register a new entry and return it.
     */
    public static synchronized Entry registerOrTouch(Context ctx, String uri, String name, boolean local) {
        // Entries are matched by exact URI string. For a known URI the name argument is ignored
        // and only lastOpened changes.
        List<Entry> list = loadAll(ctx);
        for (Entry e : list) {
            if (e.uri.equals(uri)) {
                e.lastOpened = System.currentTimeMillis();
                saveAll(ctx, list);
                return e;
            }
        }
        Entry e = new Entry();
        e.id = UUID.randomUUID().toString();
        e.uri = uri;
        // A null or empty name falls back to the URI, so the entry always has a label.
        e.name = (name == null || name.length() == 0) ? uri : name;
        e.lastOpened = System.currentTimeMillis();
        e.local = local;
        list.add(e);
        saveAll(ctx, list);
        return e;
    }

    public static synchronized void rename(Context ctx, String id, String newName) {
        // An unknown id changes nothing, but the list is still rewritten.
        List<Entry> list = loadAll(ctx);
        for (Entry e : list) {
            if (e.id.equals(id)) {
                e.name = newName;
                break;
            }
        }
        saveAll(ctx, list);
    }

    public static synchronized void delete(Context ctx, String id) {
        List<Entry> list = loadAll(ctx);
        Entry target = null;
        for (Entry e : list) if (e.id.equals(id)) { target = e; break; }
        // An unknown id returns before anything is written.
        if (target == null) return;
        list.remove(target);
        saveAll(ctx, list);
        // Clean up the locally-stored file.
        if (target.local) {
            try {
                java.io.File f = new java.io.File(target.uri);
                if (f.exists()) f.delete();
            } catch (Exception ignored) {}
        }
    }

    private static synchronized void saveAll(Context ctx, List<Entry> list) {
        JSONArray arr = new JSONArray();
        for (Entry e : list) {
            // An entry that cannot be serialized is left out of the saved list.
            try { arr.put(e.toJson()); } catch (JSONException ignored) {}
        }
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // the next loadAll already sees the change.
        prefs(ctx).edit().putString(KEY_ENTRIES, arr.toString()).apply();
    }
}
