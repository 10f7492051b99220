/*
 * Keeps a library of user-supplied Python scripts, with each script's bytes in a randomly named
 * .py file under a subfolder of the app's files directory and the list of metadata records plus
 * the selected id in one private SharedPreferences file. Every change reloads the whole list with
 * loadAll, edits it in memory and writes it back with saveAll, so the stored JSON is the only copy
 * and each Entry handed to callers is a fresh object. The reserved DEFAULT_ID stands for a
 * built-in script passed in from outside, and delete and resolveActiveScript fall back to it when
 * the chosen record is gone.
 */
package com.welmerel.m3upip;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* 
 * Server Scripts Library
 *
 * يخزّن سكريبتات Python متعددة في مجلد custom_servers داخل ملفات التطبيق،
 * ويحفظ قائمتها والمعرّف النشط في SharedPreferences.
 */
public final class ServerLibrary {

    private static final String PREFS = "server_library";
    private static final String KEY_ACTIVE_ID = "active_id";
    private static final String KEY_ENTRIES = "entries_json";

    public static final String DEFAULT_ID = "default";
    public static final String DEFAULT_NAME = "الخادم الافتراضي (yt_proxy.py)";

    private static final String CUSTOM_DIR = "custom_servers";

    private ServerLibrary() {}

    /**
     * One library record, stored as a JSON object with the same four keys in toJson and fromJson.
     */
    public static final class Entry {
        public String id;        
        public String name;      
        public String fileName;  
        public long createdAt;

        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("name", name);
            o.put("fileName", fileName);
            o.put("createdAt", createdAt);
            return o;
        }

        /**
         * fileName is required, so getString throws when it is absent and loadAll drops that
         * record; a missing id gets a new random UUID each time the record is parsed.
         */
        static Entry fromJson(JSONObject o) throws JSONException {
            Entry e = new Entry();
            e.id = o.optString("id", UUID.randomUUID().toString());
            e.name = o.optString("name", "خادم بدون اسم");
            e.fileName = o.getString("fileName");
            e.createdAt = o.optLong("createdAt", 0L);
            return e;
        }
    }

    public static synchronized List<Entry> loadAll(Context ctx) {
        List<Entry> out = new ArrayList<>();
        // With nothing stored yet the result is empty, and an unparsable array is also treated as
        // empty by the outer catch, while one bad element is only skipped.
        String json = prefs(ctx).getString(KEY_ENTRIES, null);
        if (json == null) return out;
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                try { out.add(Entry.fromJson(arr.getJSONObject(i))); }
                catch (JSONException ignored) { }
            }
        } catch (JSONException ignored) { }
        // Oldest first by createdAt; records saved without a timestamp read as 0 and sort to the
        // front.
        Collections.sort(out, new Comparator<Entry>() {
            @Override public int compare(Entry a, Entry b) {
                return Long.compare(a.createdAt, b.createdAt);
            }
        });
        return out;
    }

    private static synchronized void saveAll(Context ctx, List<Entry> entries) {
        JSONArray arr = new JSONArray();
        for (Entry e : entries) {
            try { arr.put(e.toJson()); } catch (JSONException ignored) {}
        }
        // apply() updates the in-memory preferences at once and writes to disk later, so the next
        // loadAll already sees this list.
        prefs(ctx).edit().putString(KEY_ENTRIES, arr.toString()).apply();
    }

    public static synchronized Entry addFromText(Context ctx, String name, String content) throws IOException {
        ensureDir(ctx);
        // A random UUID name keeps the user's display name out of the file path and keeps two
        // added scripts from sharing a file.
        String fileName = UUID.randomUUID().toString() + ".py";
        File out = new File(customDir(ctx), fileName);
        OutputStream os = new FileOutputStream(out);
        try {
            // The file is written before the record is added, so a write failure throws before any
            // entry points at it.
            os.write(content.getBytes(Charset.forName("UTF-8")));
        } finally {
            os.close();
        }
        return registerEntry(ctx, name, fileName);
    }

    public static synchronized Entry addFromStream(Context ctx, String name, InputStream in) throws IOException {
        ensureDir(ctx);
        String fileName = UUID.randomUUID().toString() + ".py";
        File out = new File(customDir(ctx), fileName);
        OutputStream os = new FileOutputStream(out);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) os.write(buf, 0, n);
        } finally {
            os.close();
        }
        return registerEntry(ctx, name, fileName);
    }

    /**
     * Only reached from synchronized methods, so it runs under the class lock; a null or blank
     * name gets the fallback name, and "  Home  " is stored as "Home".
     */
    private static Entry registerEntry(Context ctx, String name, String fileName) {
        List<Entry> all = loadAll(ctx);
        Entry e = new Entry();
        e.id = UUID.randomUUID().toString();
        e.name = (name != null && name.trim().length() > 0) ? name.trim() : "خادم بدون اسم";
        e.fileName = fileName;
        e.createdAt = System.currentTimeMillis();
        all.add(e);
        saveAll(ctx, all);
        return e;
    }

    /**
     * An unknown id still rewrites the unchanged list, and newName is stored as given, without the
     * trimming registerEntry applies.
     */
    public static synchronized void rename(Context ctx, String id, String newName) {
        List<Entry> all = loadAll(ctx);
        for (Entry e : all) {
            if (e.id.equals(id)) { e.name = newName; break; }
        }
        saveAll(ctx, all);
    }

    public static synchronized void delete(Context ctx, String id) {
        List<Entry> all = loadAll(ctx);
        Entry target = null;
        for (Entry e : all) {
            if (e.id.equals(id)) { target = e; break; }
        }
        // An unknown id leaves both the list and the files untouched.
        if (target == null) return;
        all.remove(target);
        saveAll(ctx, all);
        // The record is already removed, so a failed file delete only leaves an orphan file
        // behind.
        try {
            File f = new File(customDir(ctx), target.fileName);
            if (f.exists()) f.delete();
        } catch (Exception ignored) { }
        // Deleting the selected script switches the selection back to the default one.
        if (id.equals(getActiveId(ctx))) setActiveId(ctx, DEFAULT_ID);
    }

    public static synchronized String getActiveId(Context ctx) {
        return prefs(ctx).getString(KEY_ACTIVE_ID, DEFAULT_ID);
    }

    public static synchronized void setActiveId(Context ctx, String id) {
        prefs(ctx).edit().putString(KEY_ACTIVE_ID, id).apply();
    }

    public static synchronized Entry findById(Context ctx, String id) {
        for (Entry e : loadAll(ctx)) if (e.id.equals(id)) return e;
        return null;
    }

    /**
     * يعيد ملف السكريبت النشط، أو defaultScript إذا كان الافتراضي نشطاً أو إذا لم يُعثر
     * على السجل أو ملفه (وعندها يُعاد المعرّف النشط إلى DEFAULT_ID).
     */
    public static synchronized File resolveActiveScript(Context ctx, File defaultScript) {
        String id = getActiveId(ctx);
        if (DEFAULT_ID.equals(id)) return defaultScript;
        Entry e = findById(ctx, id);
        if (e == null) {
            setActiveId(ctx, DEFAULT_ID);
            return defaultScript;
        }
        File f = new File(customDir(ctx), e.fileName);
        if (!f.exists()) {
            setActiveId(ctx, DEFAULT_ID);
            return defaultScript;
        }
        return f;
    }

    public static boolean isDefaultActive(Context ctx) {
        return DEFAULT_ID.equals(getActiveId(ctx));
    }

    private static File customDir(Context ctx) {
        return new File(ctx.getFilesDir(), CUSTOM_DIR);
    }

    private static void ensureDir(Context ctx) {
        File d = customDir(ctx);
        if (!d.exists()) d.mkdirs();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
