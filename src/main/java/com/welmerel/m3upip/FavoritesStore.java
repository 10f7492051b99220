/*
 * Keeps favourite URLs for each origin key and stores each origin's set as a JSON array string in
 * shared preferences. getFavorites, toggleFavorite and removeAll read the stored set, change that
 * fresh copy and write it back through saveFavorites, all while holding the class lock.
 * OfflineCache.OFFLINE_KEY has no storage of its own. Reads merge the sets of every origin
 * OfflineCache reports, toggles are redirected to the URL's own origin, and removeAll ignores that
 * key.
 */
package com.welmerel.m3upip;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Favourite URLs grouped per origin key, each group a JSON array in shared preferences.
 * OfflineCache.OFFLINE_KEY stands for every origin OfflineCache lists.
 */
public final class FavoritesStore {

    private static final String PREFS = "favorites_store";

    private FavoritesStore() { }

    public static synchronized boolean isFavorite(Context ctx, String originKey, String url) {
        if (originKey == null || url == null) return false;
        return getFavorites(ctx, originKey).contains(url);
    }

    public static synchronized boolean toggleFavorite(Context ctx, String originKey, String url) {
        if (OfflineCache.OFFLINE_KEY.equals(originKey)) {
            // Under the offline key the change is written to the origin OfflineCache gives for
            // this URL. If it gives null, the call returns false and nothing is stored.
            originKey = OfflineCache.originKeyOf(ctx, url);
        }
        if (originKey == null || url == null) return false;

        Set<String> favs = getFavorites(ctx, originKey);
        boolean added;
        if (favs.contains(url)) {
            favs.remove(url);
            added = false;
        } else {
            favs.add(url);
            added = true;
        }
        // The set came from getFavorites as a new copy, so the change only persists through this
        // save.
        saveFavorites(ctx, originKey, favs);
        return added;
    }

    public static synchronized void removeAll(Context ctx, String originKey, Collection<String> urls) {
        if (originKey == null || urls == null || urls.isEmpty()
                || OfflineCache.OFFLINE_KEY.equals(originKey)) return;
        Set<String> favs = getFavorites(ctx, originKey);
        if (favs.removeAll(urls)) saveFavorites(ctx, originKey, favs);
    }

    public static synchronized Set<String> getFavorites(Context ctx, String originKey) {
        Set<String> out = new HashSet<>();
        // The recursive calls re-enter the same class lock. For example, origins holding {a} and
        // {a, b} merge into {a, b}.
        if (OfflineCache.OFFLINE_KEY.equals(originKey)) {
            for (String k : OfflineCache.originKeys(ctx)) {
                out.addAll(getFavorites(ctx, k));
            }
            return out;
        }
        String raw = prefs(ctx).getString(key(originKey), null);
        if (raw == null) return out;
        try {
            JSONArray a = new JSONArray(raw);
            for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        } catch (JSONException ignored) { }
        return out;
    }

    private static void saveFavorites(Context ctx, String originKey, Set<String> urls) {
        JSONArray a = new JSONArray();
        for (String u : urls) a.put(u);
        prefs(ctx).edit().putString(key(originKey), a.toString()).apply();
    }

    private static String key(String originKey) {
        // The preference key is "fav_" followed by the origin key's String hash code, so the
        // stored key name does not contain the origin text itself.
        return "fav_" + originKey.hashCode();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
