/*
 * Downloads a file from a direct URL into the public Downloads/zextub folder as an .mp3, reporting
 * progress, success and failure through notifications and toasts. download sends YouTube hosts to
 * AudioDownloader. For any other URL it builds the file name, ensures the notification channel
 * exists, posts the progress notification and then streams the HTTP response on a new thread. The
 * copy goes through MediaStore on Android 10 and later and through a plain File below that. Both
 * paths delete their partial output if the copy throws. The outcome is posted back to the main
 * looper, where notifySuccess or notifyFailure replaces the progress notification under the same
 * id.
 */
package com.welmerel.m3upip;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

final class DirectLinkDownloader {

    private static final String CHANNEL_ID = "direct_link_downloads";
    private static final String SUBFOLDER = "zextub";
    /**
     * Progress, success and failure all post under this one id, so each replaces the previous one,
     * and two downloads running at once share a single notification slot.
     */
    private static final int NOTIFICATION_ID = 78;

    private DirectLinkDownloader() { }

    static void download(Context ctx, String rawUrl, String fileName) {
        if (rawUrl == null || rawUrl.trim().isEmpty()) return;

        // YouTube hosts are pages, not direct files, so they go to AudioDownloader and none of the
        // notifications below are posted here.
        if (isYouTubeLink(rawUrl)) {
            AudioDownloader.downloadUrl(ctx, rawUrl, fileName);
            return;
        }

        final Context app = ctx.getApplicationContext();
        // The name is worked out before the thread starts, so the start toast, the progress title
        // and the final notification all show the same base name.
        final String baseName = safeBaseName(fileName, rawUrl);
        // The worker thread shows its result only by posting to this main-looper handler, because
        // Toasts and the success or failure notifications are built there.
        final Handler h = new Handler(Looper.getMainLooper());

        // On Android 8 and later a notification posted to a channel that does not exist is not
        // shown, so the channel is created before the first notify call.
        ensureChannel(app);
        notifyProgress(app, baseName);
        Toast.makeText(app, "بدأ التنزيل من الرابط: " + baseName, Toast.LENGTH_SHORT).show();

        new Thread(new Runnable() {
            @Override public void run() {
                boolean ok = false;
                // The extension is always .mp3 because safeBaseName strips any extension first.
                // For example, a name of "talk.ogg" is saved as "talk.mp3".
                String outputName = baseName + ".mp3";
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(rawUrl).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestProperty("User-Agent",
                            "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36");
                    conn.connect();

                    int code = conn.getResponseCode();
                    // Only 2xx responses pass. Redirects are followed automatically, so a
                    // remaining 3xx or any 4xx/5xx throws and ends in the failure notification.
                    if (code < 200 || code >= 300) {
                        throw new IOException("HTTP " + code);
                    }
                    String contentType = conn.getContentType();
                    if (contentType != null && contentType.toLowerCase().startsWith("text/")) {
                        throw new IOException("الرابط يشير إلى صفحة ويب وليس ملفًا");
                    }

                    InputStream in = conn.getInputStream();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ok = copyToDownloadsViaMediaStore(app, in, outputName);
                    } else {
                        ok = copyToDownloadsLegacy(app, in, outputName);
                    }
                } catch (Exception e) {
                    ok = false;
                } finally {
                    if (conn != null) conn.disconnect();
                }
                // ok is reassigned above, so its final value is copied into a final local that the
                // inner Runnable can capture.
                final boolean done = ok;
                h.post(new Runnable() {
                    @Override public void run() {
                        if (done) notifySuccess(app, baseName, outputName);
                        else notifyFailure(app, baseName);
                    }
                });
            }
        }).start();
    }

    /**
     * The host is matched exactly or as a subdomain. For example, "m.youtube.com" matches because
     * it ends in ".youtube.com", while "notyoutube.com" does not. An unparsable URL counts as not
     * YouTube.
     */
    private static boolean isYouTubeLink(String rawUrl) {
        try {
            URL u = new URL(rawUrl.trim());
            String host = u.getHost();
            if (host == null) return false;
            host = host.toLowerCase();
            return host.equals("youtu.be") || host.endsWith(".youtu.be")
                    || host.equals("youtube.com") || host.endsWith(".youtube.com");
        } catch (Exception e) {
            return false;
        }
    }

    private static String safeBaseName(String requestedName, String url) {
        String name = requestedName != null && requestedName.trim().length() > 0
                ? requestedName.trim()
                : lastUrlSegment(url);
        // Characters that file systems reject become underscores, then the last extension is
        // dropped. For example, "My:Song.mp3" becomes "My_Song.mp3" and then "My_Song".
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        int dot = name.lastIndexOf('.');
        // The check is dot > 0 rather than >= 0, so a name that only starts with a dot, such as
        // ".hidden", keeps its text instead of becoming empty.
        if (dot > 0) name = name.substring(0, dot);
        // An empty result, for example from a URL path ending in "/", falls back to a timestamped
        // name.
        if (name.isEmpty()) name = "تنزيل_" + System.currentTimeMillis();
        return name;
    }

    private static String lastUrlSegment(String url) {
        try {
            String path = new URL(url).getPath();
            int slash = path.lastIndexOf('/');
            // Keeps only the last path segment. For example, "/a/b%20c.ogg" gives "b%20c.ogg", and
            // decoding below turns it into "b c.ogg".
            if (slash >= 0) path = path.substring(slash + 1);
            try {
                path = URLDecoder.decode(path, "UTF-8");
            } catch (Exception ignored) { }
            return path;
        } catch (Exception e) {
            return "تنزيل_" + System.currentTimeMillis();
        }
    }

    static boolean copyToDownloadsViaMediaStore(
            Context ctx, InputStream in, String fileName) throws Exception {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        v.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        v.put(MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_DOWNLOADS + "/" + SUBFOLDER);
        Uri col = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        // insert returns null when the provider refuses the row, and download() turns that false
        // into the failure notification.
        Uri uri = ctx.getContentResolver().insert(col, v);
        if (uri == null) return false;

        OutputStream os = ctx.getContentResolver().openOutputStream(uri);
        if (os == null) return false;
        try {
            copyStream(in, os);
        } catch (Exception e) {
            // A broken copy leaves no truncated entry in Downloads.
            ctx.getContentResolver().delete(uri, null, null);
            // After the half-written entry is deleted, the exception is rethrown so download()
            // reports a failure instead of a success.
            throw e;
        } finally {
            os.close();
            in.close();
        }
        return true;
    }

    static boolean copyToDownloadsLegacy(
            Context ctx, InputStream in, String fileName) throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        File dir = new File(downloads, SUBFOLDER);
        // Creates Downloads/zextub and any missing parent folders before the file is opened.
        if (!dir.exists()) dir.mkdirs();
        File out = new File(dir, fileName);
        OutputStream os = new FileOutputStream(out);
        try {
            copyStream(in, os);
        } catch (Exception e) {
            out.delete();
            throw e;
        } finally {
            os.close();
            in.close();
        }
        return true;
    }

    private static void copyStream(InputStream in, OutputStream out) throws Exception {
        // Copies in 8 KB chunks until read returns -1 at end of stream. The caller closes both
        // streams.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
    }

    private static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only if it is missing, so calling this before every download
            // does nothing after the first time.
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                        "تنزيل من رابط مباشر",
                        NotificationManager.IMPORTANCE_DEFAULT);
                nm.createNotificationChannel(ch);
            }
        }
    }

    private static Notification.Builder builder(Context ctx) {
        // The channel id constructor exists only from Android 8. Older versions use the plain
        // builder and have no channel.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, CHANNEL_ID)
                : new Notification.Builder(ctx);
    }

    private static void notifyProgress(Context ctx, String name) {
        Notification.Builder b = builder(ctx)
                .setSmallIcon(R.drawable.ic_download)
                .setContentTitle("جارٍ التنزيل: " + name)
                .setContentText("ZEX TUBE  •  رابط مباشر")
                .setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // An indeterminate bar is shown because the downloaded size is never measured.
            b.setProgress(0, 0, true);
        }
        notify(ctx, b.build());
    }

    static void notifySuccess(Context ctx, String name, String fileName) {
        // It replaces the ongoing progress notification under the same id. setOngoing(false) with
        // auto-cancel lets the user swipe it away or clear it with a tap.
        notify(ctx, builder(ctx)
                .setSmallIcon(R.drawable.ic_check)
                .setContentTitle("اكتمل التنزيل")
                .setContentText(name + "  •  Downloads/" + SUBFOLDER + "/" + fileName)
                .setOngoing(false)
                .setAutoCancel(true)
                .build());
        Toast.makeText(ctx, "اكتمل التنزيل: " + fileName, Toast.LENGTH_LONG).show();
    }

    static void notifyFailure(Context ctx, String name) {
        notify(ctx, builder(ctx)
                .setSmallIcon(R.drawable.ic_info)
                .setContentTitle("تعذّر التنزيل")
                .setContentText(name + "  •  تأكد من صحة الرابط والاتصال بالإنترنت")
                .setOngoing(false)
                .setAutoCancel(true)
                .build());
        Toast.makeText(ctx, "تعذّر تنزيل: " + name, Toast.LENGTH_LONG).show();
    }

    private static void notify(Context ctx, Notification n) {
        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTIFICATION_ID, n);
    }
}
