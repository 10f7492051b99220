package com.welmerel.m3upip;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stores the user-created category names as a JSON array in shared preferences.
 */
public final class CustomLists {

    private static final String PREFS = "custom_lists";
    private static final String KEY = "names_json";

    /** Names reserved by the built-in groups that must never be used as a custom list. */
    private static final String[] RESERVED = {"الكل", "المفضلة", "بدون فئة"};

    /**
     * Static helpers only; every method reads or writes shared preferences directly.
     */
    private CustomLists() { }

    /** Replace double quotes, collapse whitespace and cap the length at 60 characters. */
    public static String clean(String s) {
        if (s == null) return "";
        // Quotes are swapped before whitespace is collapsed, e.g. '  My  "Top"\tList ' becomes "My
        // 'Top' List".
        String v = s.replace('"', '\'').replaceAll("\\s+", " ").trim();
        // Trimmed again after the cut, so a name whose 60th character is a space ends up shorter
        // than 60.
        if (v.length() > 60) v = v.substring(0, 60).trim();
        return v;
    }

    public static boolean isReserved(String name) {
        // Exact match only, so callers must pass the cleaned name.
        for (String r : RESERVED) if (r.equals(name)) return true;
        return false;
    }

    /** Ordered list of custom list names (empty list if none). */
    public static synchronized List<String> load(Context ctx) {
        List<String> out = new ArrayList<>();
        String raw = prefs(ctx).getString(KEY, null);
        if (raw == null) return out;
        try {
            // Malformed JSON leaves the list empty; empty entries are dropped.
            JSONArray a = new JSONArray(raw);
            for (int i = 0; i < a.length(); i++) {
                String v = a.optString(i, "");
                if (v.length() > 0) out.add(v);
            }
        } catch (JSONException ignored) { }
        return out;
    }

    /**
     * Add a custom list. Returns true if it was newly added, false if it already
     * existed or the name is invalid/reserved.
     */
    public static synchronized boolean add(Context ctx, String name) {
        String n = clean(name);
        if (n.isEmpty() || isReserved(n)) return false;
        List<String> cur = load(ctx);
        // Duplicates are compared case-insensitively in the default locale, while remove() needs
        // the exact stored spelling.
        for (String existing : cur) {
            if (existing.toLowerCase(Locale.getDefault())
                    .equals(n.toLowerCase(Locale.getDefault()))) return false;
        }
        cur.add(n);
        save(ctx, cur);
        return true;
    }

    /** Remove a custom list by name. */
    public static synchronized void remove(Context ctx, String name) {
        List<String> cur = load(ctx);
        if (cur.remove(name)) save(ctx, cur);
    }

    private static void save(Context ctx, List<String> list) {
        JSONArray a = new JSONArray();
        for (String s : list) a.put(s);
        // apply() writes to disk later but updates the in-memory preferences at once, so the next
        // load already sees the change.
        prefs(ctx).edit().putString(KEY, a.toString()).apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
