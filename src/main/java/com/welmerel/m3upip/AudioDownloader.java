package com.welmerel.m3upip;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Downloads a YouTube link's audio through the local server's /download_audio, then copies the
 * file the server names into Downloads/zextub on a worker thread, reporting through
 * DirectLinkDownloader's notifications.
 */
final class AudioDownloader {

    private AudioDownloader() { }

    static void download(Context ctx, M3uItem item) {
        downloadUrl(ctx, item.getOriginalUrl(), item.title);
    }

    static void downloadUrl(Context ctx, String url, String fileName) {
        if (url == null || url.trim().isEmpty()) return;
        final Context app = ctx.getApplicationContext();
        // An empty name lets the server name the file after the video.
        final String name = fileName == null ? "" : fileName.trim();
        final String label = name.isEmpty() ? url : name;
        final Handler h = new Handler(Looper.getMainLooper());

        PythonEmbeddedManager.downloadAudio(url.trim(), name, (ok, outPath, message) -> {
            // Server down or a failed answer: the server's message is not a file to copy.
            if (!ok) {
                DirectLinkDownloader.notifyFailure(app, label);
                return;
            }
            final File src = new File(outPath);
            new Thread(() -> {
                boolean done;
                try {
                    InputStream in = new FileInputStream(src);
                    done = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            ? DirectLinkDownloader.copyToDownloadsViaMediaStore(app, in, src.getName())
                            : DirectLinkDownloader.copyToDownloadsLegacy(app, in, src.getName());
                    // The server's copy is only a temporary file.
                    if (done) src.delete();
                } catch (Exception e) {
                    done = false;
                }
                final boolean copied = done;
                h.post(() -> {
                    if (copied) DirectLinkDownloader.notifySuccess(app, label, src.getName());
                    else DirectLinkDownloader.notifyFailure(app, label);
                });
            }).start();
        });
    }
}
