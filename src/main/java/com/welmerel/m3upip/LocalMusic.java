package com.welmerel.m3upip;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Reads the device's own audio and video via MediaStore and surfaces them as M3uItems. */
public final class LocalMusic {

    public static final int SORT_NAME = 0, SORT_NEWEST = 1, SORT_OLDEST = 2;

    /** Channel key for local music. */
    public static final String KEY = "local:phone";

    /** Channel key for local video. */
    public static final String KEY_VIDEO = "local:phone_video";

    /** date_added per item URI, used for date sorting. */
    private static final java.util.Map<String, Long> DATES = new java.util.concurrent.ConcurrentHashMap<>();

    /** Sorts by name, or by date added (newest/oldest first) with name as tie-break. */
    public static void sort(List<M3uItem> list, final int mode) {
        // The default-locale Collator gives locale-aware title order.
        final java.text.Collator col = java.text.Collator.getInstance();
        Collections.sort(list, new java.util.Comparator<M3uItem>() {
            public int compare(M3uItem a, M3uItem b) {
                if (mode != SORT_NAME) {
                    Long da = DATES.get(a.streamUrl), db = DATES.get(b.streamUrl);
                    // Items that load() has not seen have date 0, so they count as oldest.
                    long ta = da == null ? 0 : da, tb = db == null ? 0 : db;
                    // Newest puts the larger timestamp first; oldest the smaller. Equal dates fall
                    // through to the title comparison.
                    if (ta != tb) return (mode == SORT_NEWEST) ? (ta < tb ? 1 : -1) : (ta >= tb ? 1 : -1);
                }
                return col.compare(a.title, b.title);
            }
        });
    }

    /** Force MediaStore to ingest recently-added/moved media files so they appear in this scan.
     *  Waits at most 6 seconds. Call off the main thread. */
    public static void rescan(Context ctx) {
        try {
            List<String> paths = new ArrayList<String>();
            walk(Environment.getExternalStorageDirectory(), paths, 0);
            if (paths.isEmpty()) return;
            final java.util.concurrent.CountDownLatch latch =
                    new java.util.concurrent.CountDownLatch(paths.size());
            MediaScannerConnection.scanFile(ctx, paths.toArray(new String[0]), null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String p, Uri u) { latch.countDown(); }
                    });
            // Returns after 6 s even if scanning is unfinished; the timeout result is ignored.
            latch.await(6, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception ignored) {}
    }

    /** Recursively collect likely-media PATHS only (skip hidden and Android folders). Extension-based
     *  so no file is opened. */
    private static void walk(java.io.File d, List<String> out, int depth) {
        // The root is depth 0, so at most 7 levels are read. The 4000 cap is checked only on
        // entering a directory, so one large directory can push the list past it.
        if (d == null || depth > 6 || out.size() > 4000) return;
        // Null when unreadable or not a directory.
        java.io.File[] kids = d.listFiles();
        if (kids == null) return;
        for (java.io.File k : kids) {
            String n = k.getName().toLowerCase(Locale.ROOT);
            if (k.isDirectory()) {
                // Names are lowercased, so "Android" is skipped too.
                if (n.startsWith(".") || n.equals("android")) continue; // skip hidden + system data
                walk(k, out, depth + 1);
            } else if (n.matches(".*\\.(mp3|m4a|aac|wav|flac|ogg|opus|wma|amr|mp4|mkv|webm|3gp|avi|mov)$")) {
                out.add(k.getAbsolutePath());
            }
        }
    }

    private LocalMusic() {}

    public static String permission() {
        // API 33+ uses the granular media permission; older releases use the storage permission.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
                ? android.Manifest.permission.READ_MEDIA_AUDIO
                : android.Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    /** Runtime permission needed to read local VIDEO from MediaStore. */
    public static String videoPermission() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
                ? android.Manifest.permission.READ_MEDIA_VIDEO
                : android.Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    public static boolean hasPermission(Context ctx) {
        // Before API 23, permissions are granted at install.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) return true;
        return ctx.checkSelfPermission(permission())
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasVideoPermission(Context ctx) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) return true;
        return ctx.checkSelfPermission(videoPermission())
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    // ----------------- local edits (rename + custom thumbnail) -----------------
    private static android.content.SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("local_edits", Context.MODE_PRIVATE);
    }

    /** Stores a custom display title for this local item. */
    public static void setCustomTitle(Context ctx, String uri, String title) {
        // Preference keys are "t:"+uri for titles and "i:"+uri for thumbnail paths.
        prefs(ctx).edit().putString("t:" + uri, title).apply();
    }

    /** The user's custom thumbnail file for this local item, or null. */
    public static java.io.File thumbFile(Context ctx, String uri) {
        String p = prefs(ctx).getString("i:" + uri, null);
        if (p == null) return null;
        java.io.File f = new java.io.File(p);
        // A stored path whose file is gone yields null.
        return f.exists() ? f : null;
    }

    /** Copy the user-picked image into app storage and remember it for this item. Returns true on success. */
    public static boolean setCustomThumb(Context ctx, String uri, Uri pick) {
        try {
            java.io.InputStream in = ctx.getContentResolver().openInputStream(pick);
            android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeStream(in);
            if (in != null) in.close();
            if (bmp == null) return false;
            // Caps the longest side at 512; for example, 2048x1024 gives s=0.25, so 512x256.
            // Smaller images are kept as they are.
            float s = Math.min(1f, 512f / Math.max(bmp.getWidth(), bmp.getHeight()));
            if (s < 1f) bmp = android.graphics.Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth()*s), Math.round(bmp.getHeight()*s), true);
            java.io.File dir = new java.io.File(ctx.getFilesDir(), "local_thumbs");
            dir.mkdirs();
            // The timestamp gives each pick its own file, so repeated picks for one item don't
            // overwrite each other.
            java.io.File f = new java.io.File(dir, Integer.toHexString(uri.hashCode()) + "_" + System.currentTimeMillis() + ".jpg");
            java.io.FileOutputStream fo = new java.io.FileOutputStream(f);
            bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 88, fo);
            fo.close();
            prefs(ctx).edit().putString("i:" + uri, f.getAbsolutePath()).apply();
            return true;
        } catch (Exception e) { return false; }
    }

    /** Remove any title/thumbnail override for this item. */
    public static void clearEdits(Context ctx, String uri) {
        prefs(ctx).edit().remove("t:" + uri).remove("i:" + uri).apply();
    }

    /** Load device audio, sorted by title. Requires READ permission already granted. */
    public static List<M3uItem> load(Context ctx) {
        return load(ctx, false);
    }

    /** {@code video=true} → local VIDEO files; false → local AUDIO. */
    public static List<M3uItem> load(Context ctx, boolean video) {
        List<M3uItem> out = new ArrayList<M3uItem>();
        Uri collection = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                               : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        android.database.Cursor c = null;
        try {
            String[] proj = { MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.DATE_ADDED };
            // Audio: hide ringtones/notifications/alarms + short clips (<20s) so only real music shows.
            // Video: every file with a duration.
            String sel = video
                    ? MediaStore.Video.Media.DURATION + " > 0"
                    : MediaStore.Audio.Media.IS_RINGTONE + " = 0 AND "
                    + MediaStore.Audio.Media.IS_NOTIFICATION + " = 0 AND "
                    + MediaStore.Audio.Media.IS_ALARM + " = 0 AND "
                    + MediaStore.Audio.Media.DURATION + " >= 20000";
            // A null cursor gives an empty list.
            c = ctx.getContentResolver().query(collection, proj, sel, null, null);
            if (c == null) return out;
            int cId = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            int cTitle = c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
            int cArtist = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
            int cDateAdded = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED);
            int cDur = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
            while (c.moveToNext()) {
                long id = c.getLong(cId);
                String title = c.getString(cTitle);
                // Blank titles get a fixed fallback title.
                if (title == null || title.trim().length() == 0) title = "بدون عنوان";
                String artist = c.getString(cArtist);
                if (artist != null) {
                    artist = artist.trim();
                    // MediaStore's "<unknown>" artist is treated as no artist.
                    if (artist.length() == 0 || "<unknown>".equals(artist)) artist = null;
                }
                // Milliseconds are truncated to whole seconds; anything under 1 s ends up as -1
                // (unknown).
                int dur = (int) (c.getLong(cDur) / 1000L);
                Uri u = ContentUris.withAppendedId(collection, id);
                // Keyed by the same URI string used as streamUrl, so sort() can find it. The map
                // is never cleared.
                DATES.put(u.toString(), c.getLong(cDateAdded));
                // Apply any user rename.
                String custom = prefs(ctx).getString("t:" + u, null);
                // An empty rename is ignored.
                if (custom != null && custom.length() > 0) title = custom;
                // The artist is passed as the group.
                out.add(new M3uItem(title.trim(), u.toString(), null, artist,
                        dur > 0 ? dur : -1));
            }
        } catch (Exception ignored) {
            // Permission missing or provider issue → return what was read so far.
        } finally {
            if (c != null) c.close();
        }
        // Always sorted by title here; date order is applied separately through sort().
        Collections.sort(out, new java.util.Comparator<M3uItem>() {
            public int compare(M3uItem a, M3uItem b) {
                return col.compare(a.title, b.title);
            }
            final java.text.Collator col = java.text.Collator.getInstance();
        });
        return out;
    }
}
