/*
 * A foreground service that runs the server managed by PythonEmbeddedManager, showing an ongoing
 * low-importance notification. It starts the server when created, starts it again on a later start
 * command only if it is not running, and stops it when destroyed.
 */
package com.welmerel.m3upip;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground service that keeps the embedded Python server running.
 */
public class YtProxyServerService extends Service {
    private static final String CHANNEL_ID = "yt_proxy_channel";
    private static final int NOTIFICATION_ID = 42;

    @Override
    public void onCreate() {
        super.onCreate();
        // Enters the foreground before starting the server; startForegroundService callers require
        // startForeground to be called soon after the start.
        startForeground(NOTIFICATION_ID, buildNotification());
        PythonEmbeddedManager.startServer(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand also follows onCreate, so this check avoids a second start of a server
        // that onCreate just launched.
        if (!PythonEmbeddedManager.isRunning()) {
            PythonEmbeddedManager.startServer(this);
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and restarts the server.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        PythonEmbeddedManager.stopServer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O and later need a notification channel; IMPORTANCE_MIN keeps the
            // notification as quiet as possible.
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "خادم يوتيوب المحلي",
                    NotificationManager.IMPORTANCE_MIN));
        }
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        return b.setContentTitle("ZEX TUBE")
                .setContentText("خادم يوتيوب المحلي يعمل")
                .setSmallIcon(R.drawable.ic_server)
                .setOngoing(true)
                .build();
    }
}
