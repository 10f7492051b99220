package com.welmerel.m3upip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AudioDownloaderTest {

    private ServiceController<MediaNotificationService> media;

    @After
    public void tearDown() {
        if (media != null) media.destroy();
        PythonEmbeddedManager.stopServer();
    }

    private static String downloadTitle(ShadowNotificationManager nm) {
        Notification n = nm.getNotification(78);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    private static void pressDownload(ShadowNotificationManager nm) throws PendingIntent.CanceledException {
        for (Notification.Action a : nm.getNotification(43).actions) {
            if ("تنزيل".contentEquals(a.title)) a.actionIntent.send();
        }
    }

    @Test
    public void notificationDownloadSavesAudioToDownloadsOrReportsServerDown() throws Exception {
        Support.installStubs();
        Context app = Support.app();
        ServiceController<YtProxyServerService> server =
                Robolectric.buildService(YtProxyServerService.class).create().startCommand(0, 1);
        Support.waitFor(PythonEmbeddedManager::healthSync, 20000);

        M3uItem song = new M3uItem("أغنية الصباح",
                "http://127.0.0.1:8080/stream?url=https%3A%2F%2Fwww.youtube.com%2Fwatch%3Fv%3Dmorning1",
                null, "قناة", 120);
        PlaybackController.get().setPlaylistKey("/sdcard/songs.m3u");
        PlaybackController.get().setPlaylist(Collections.singletonList(song), 0);
        media = Robolectric.buildService(MediaNotificationService.class).create().startCommand(0, 1);
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        pressDownload(nm);
        Support.waitFor(() -> "اكتمل التنزيل".equals(downloadTitle(nm)), 20000);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "zextub/أغنية الصباح.wav");
        assertTrue(saved.length() > 1000);

        server.destroy();
        pressDownload(nm);
        Support.waitFor(() -> "تعذّر التنزيل".equals(downloadTitle(nm)), 20000);
        assertEquals("تعذّر التنزيل", downloadTitle(nm));
    }
}
