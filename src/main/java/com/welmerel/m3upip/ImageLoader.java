package com.welmerel.m3upip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Async image loader + cache.
 *
 * Two layers of cache:
 * - In-memory LRU (fast, lost when app killed).
 * - On-disk file cache at <cache dir>/thumbs2/<hex hash>.img,
 *   so logos show on re-launch without hitting the network.
 *
 * MIN_DECODE_WIDTH is the smallest width that decoded images are scaled down to.
 */
public final class ImageLoader {

    /** Images wider than max(display size, this) are scaled down to that width. */
    private static final int MIN_DECODE_WIDTH = 480;

    public interface ImageCallback {
        void onImageLoaded(String url, Bitmap bitmap);
    }

    /**
     * Access-ordered (third argument true), so iteration starts at the least recently used entry,
     * which eviction relies on. Every access holds the class lock.
     */
    private static final LinkedHashMap<String, Bitmap> CACHE =
            new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Evicted bitmaps are only dropped, not recycled, since views and callbacks may still hold
     * them; the garbage collector frees them once nothing does.
     */
    private static final int MAX_CACHE_SIZE = 50;
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static final int[] PLACEHOLDER_COLORS = {
            0xffe57373, 0xff64b5f6, 0xff81c784, 0xffffd54f,
            0xffba68c8, 0xff4db6ac, 0xffff8a65, 0xff9575cd
    };

    /** Cached app launcher icon (ic_launcher) scaled to the requested size — used as the channel-logo fallback. */
    private static final Map<Integer, Bitmap> ICON_CACHE = new HashMap<>();

    /**
     * Returns a private copy on every call so callers may recycle it without touching the cached
     * master. Null when init() has not run or decoding fails. Cached icons are kept per size and
     * never evicted.
     */
    private static synchronized Bitmap appIconBitmap(int sizePx) {
        Context ctx = appCtx;
        if (ctx == null) return null;
        Bitmap cached = ICON_CACHE.get(sizePx);
        if (cached != null && !cached.isRecycled()) return cached.copy(Bitmap.Config.ARGB_8888, false);
        try {
            int resId = ctx.getResources().getIdentifier("ic_launcher", "drawable", ctx.getPackageName());
            // Downsample while decoding to avoid allocating the full launcher icon just to shrink it.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Reads only the dimensions, no pixels. inScaled=false keeps outWidth in raw resource
            // pixels, matching the real decode below.
            bounds.inJustDecodeBounds = true;
            bounds.inScaled = false;
            BitmapFactory.decodeResource(ctx.getResources(), resId, bounds);
            int sample = 1;
            while (bounds.outWidth / (sample * 2) >= sizePx) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;                 // decode without density scaling
            opts.inSampleSize = sample;
            Bitmap src = BitmapFactory.decodeResource(ctx.getResources(), resId, opts);
            if (src == null) return null;
            // Always square, so a non-square icon is stretched.
            Bitmap scaled = Bitmap.createScaledBitmap(src, sizePx, sizePx, true);
            // createScaledBitmap can return src itself when the size already matches; it must not
            // be recycled then.
            if (scaled != src) src.recycle();
            ICON_CACHE.put(sizePx, scaled);
            return scaled.copy(Bitmap.Config.ARGB_8888, false);
        } catch (Throwable t) {
            return null;
        }
    }


    /** Application context for the disk cache. Set via {@link #init(Context)}. */
    private static volatile Context appCtx;
    private static volatile File diskCacheDir;

    private ImageLoader() {}

    /** Call once from Application.onCreate() or MainActivity.onCreate(). Idempotent. */
    public static void init(Context ctx) {
        // The application context is kept so no Activity is retained. The first call wins.
        if (appCtx == null) appCtx = ctx.getApplicationContext();
        if (diskCacheDir == null) {
            try {
                File d = new File(ctx.getApplicationContext().getCacheDir(), "thumbs2");
                if (!d.exists()) d.mkdirs();
                diskCacheDir = d;
            } catch (Exception ignored) {}
        }
    }

    private static File diskFileFor(String url) {
        if (diskCacheDir == null) return null;
        // The key depends only on url.hashCode(), so the same URL finds the same file across
        // launches.
        String key = Integer.toHexString(url.hashCode());
        return new File(diskCacheDir, key + ".img");
    }

    public static synchronized Bitmap getFromCache(String url) {
        if (url == null || url.length() == 0) return null;
        return CACHE.get(url);
    }

    private static synchronized void putInCache(String url, Bitmap bitmap) {
        CACHE.put(url, bitmap);
        // Removes from the head (least recently used) until at most MAX_CACHE_SIZE remain.
        while (CACHE.size() > MAX_CACHE_SIZE) {
            Iterator<Map.Entry<String, Bitmap>> it = CACHE.entrySet().iterator();
            if (!it.hasNext()) break;
            it.next();
            it.remove();
        }
    }

    /** Scales the bitmap down to at most max(displaySize, MIN_DECODE_WIDTH) wide, keeping the aspect ratio. */
    private static Bitmap fit(Bitmap src, int displaySize) {
        int w = src.getWidth();
        int h = src.getHeight();
        // For example, displaySize 200 gives target 480, and 1920x1080 becomes 480x270.
        // displaySize 720 gives 720.
        int target = Math.max(displaySize, MIN_DECODE_WIDTH);
        int outW = Math.min(w, target);
        // Returns the same instance; callers compare identity to decide whether to recycle src.
        if (outW == w) return src; // already small enough, use as-is

        // Scale down with aspect ratio preserved
        float ratio = (float) outW / w;
        // Clamped to 1 because createScaledBitmap rejects a zero height.
        int outH = Math.max(1, Math.round(h * ratio));
        return Bitmap.createScaledBitmap(src, outW, outH, true);
    }

    // -----------------------------------------------------------------
    //  Placeholder
    // -----------------------------------------------------------------

    public static Bitmap createPlaceholder(String seed, int sizePx) {
        // Prefer the app icon (drawable/ic_launcher) so logo-less channels show the
        // app's own logo instead of a bare letter square.
        Bitmap icon = appIconBitmap(sizePx);
        // When the app icon is available, the seed is ignored entirely.
        if (icon != null) return icon;
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        String letter = "?";
        if (seed != null && seed.trim().length() > 0) {
            // Locale.US keeps uppercasing independent of the device locale.
            letter = seed.trim().substring(0, 1).toUpperCase(Locale.US);
        }
        // The same seed always gets the same colour; a null seed uses index 0 and the letter "?".
        int hash = Math.abs(seed != null ? seed.hashCode() : 0);
        int bgIdx = hash % PLACEHOLDER_COLORS.length;

        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(PLACEHOLDER_COLORS[bgIdx]);
        canvas.drawRect(0, 0, sizePx, sizePx, bgPaint);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xffffffff);
        textPaint.setTextSize(sizePx * 0.5f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // ascent is negative, so this puts the glyph's vertical centre at the middle of the
        // square.
        float y = sizePx / 2f - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(letter, sizePx / 2f, y, textPaint);
        return bitmap;
    }

    /**
     * A null or empty url never invokes the callback. A memory hit calls back synchronously on the
     * caller's thread; a miss calls back later on the main thread.
     */
    public static void loadImage(String url, String placeholderText, int displaySize, ImageCallback callback) {
        if (url == null || url.length() == 0) return;

        // Fast path: already in memory
        Bitmap cached = getFromCache(url);
        if (cached != null) {
            if (callback != null) callback.onImageLoaded(url, cached);
            return;
        }

        // One new thread per miss, with no de-duplication, so concurrent requests for one URL each
        // load it.
        new Thread(new LoadRunnable(url, placeholderText, displaySize, callback), "ImageLoadThread").start();
    }

    /**
     * Recycles every cached bitmap, including ones already delivered to callbacks.
     */
    public static synchronized void clearCache() {
        Iterator<Map.Entry<String, Bitmap>> it = CACHE.entrySet().iterator();
        while (it.hasNext()) {
            Bitmap b = it.next().getValue();
            if (b != null && !b.isRecycled()) b.recycle();
            it.remove();
        }
    }

    // -----------------------------------------------------------------
    //  Background loader (disk -> network -> placeholder)
    // -----------------------------------------------------------------

    private static final class LoadRunnable implements Runnable {

        private final String url;
        private final String placeholder;
        private final int displaySize;
        private final ImageCallback callback;

        LoadRunnable(String url, String placeholder, int displaySize, ImageCallback callback) {
            this.url = url;
            this.placeholder = placeholder;
            this.displaySize = displaySize;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Order is disk, then network, then placeholder. Placeholders never enter the memory
            // cache, so the next request retries the real image.
            Bitmap result = null;
            boolean fromNetwork = false;

            // 1. Try disk cache first
            result = fromDisk();

            // 2. Try network if disk miss
            if (result == null) {
                result = fromNetwork();
                fromNetwork = (result != null);
            }

            // 3. Fall back to placeholder
            if (result == null) {
                result = createPlaceholder(placeholder, displaySize);
            } else {
                // Disk hits also go into memory, but are not rewritten to disk.
                putInCache(url, result);
                if (fromNetwork) {
                    // Only write actual network downloads to disk.
                    // Placeholders are created per-process and shouldn't be cached.
                    writeToDisk(result);
                }
            }

            // Callbacks always run on the main thread.
            MAIN_HANDLER.post(new DeliverRunnable(url, result, callback));
        }

        private Bitmap fromDisk() {
            File f = diskFileFor(url);
            if (f == null || !f.exists()) return null;
            try {
                Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
                if (b == null) return null;
                // Fitted again because this request's displaySize can differ from the one that
                // wrote the file.
                Bitmap fitted = fit(b, displaySize);
                if (fitted != b) b.recycle();
                return fitted;
            } catch (Exception e) {
                return null;
            }
        }

        private Bitmap fromNetwork() {
            HttpURLConnection conn = null;
            InputStream in = null;
            Bitmap b = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                // Connect and read each get 8 s, so a stalled host can hold the thread for about
                // 16 s.
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setRequestMethod("GET");
                int code = conn.getResponseCode();
                // Any non-200 status, including a redirect HttpURLConnection does not follow
                // itself, yields null and then the placeholder.
                if (code != HttpURLConnection.HTTP_OK) return null;
                in = conn.getInputStream();
                Bitmap src = BitmapFactory.decodeStream(in);
                if (src == null) return null;
                Bitmap fitted = fit(src, displaySize);
                if (fitted != src) src.recycle();
                return fitted;
            } catch (Exception e) {
                return null;
            } finally {
                // The stream is closed before disconnect() releases the connection.
                if (in != null) try { in.close(); } catch (Exception ignored) {}
                if (conn != null) conn.disconnect();
            }
        }

        private void writeToDisk(Bitmap bitmap) {
            File f = diskFileFor(url);
            if (f == null) return;
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(f);
                // JPEG stores no alpha, so transparent logos come back opaque. Any existing file
                // for this key is overwritten.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            } catch (Exception e) {
                // Disk full / permissions -> non-fatal; just don't cache
            } finally {
                if (out != null) try { out.close(); } catch (Exception ignored) {}
            }
        }
    }

    private static final class DeliverRunnable implements Runnable {

        private final String url;
        private final Bitmap bitmap;
        private final ImageCallback callback;

        DeliverRunnable(String url, Bitmap bitmap, ImageCallback callback) {
            this.url = url;
            this.bitmap = bitmap;
            this.callback = callback;
        }

        @Override
        public void run() {
            if (callback != null) callback.onImageLoaded(url, bitmap);
        }
    }
}
