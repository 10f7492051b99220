/*
 * Walks the server log dialog through a full start-and-stop cycle. Clicking start is expected to
 * request YtProxyServerService. Robolectric only records that request, so the test builds the
 * service from the same intent and calls startCommand itself. It then waits for the health check
 * and the script's log line before checking what the dialog shows.
 */
package com.welmerel.m3upip;

import static com.welmerel.m3upip.Support.click;
import static com.welmerel.m3upip.Support.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ServerLogTest {

    @After
    public void stopServer() {
        // Stops the server after every test, even one whose assertion failed, so it does not keep
        // running into the next test.
        PythonEmbeddedManager.stopServer();
    }

    @Test
    public void toggleStartsServerFromAssetsShowsLogAndStopsIt() {
        Support.installStubs();
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        Theme.init(act);
        UI.showServerLog(act);
        View log = Support.dialog();
        assertTrue(texts(log).contains("الخادم متوقف"));

        click(log, "تشغيل الخادم");
        Intent started = shadowOf(Support.app()).getNextStartedService();
        assertEquals(YtProxyServerService.class.getName(), started.getComponent().getClassName());
        ServiceController<YtProxyServerService> service =
                Robolectric.buildService(YtProxyServerService.class, started).create().startCommand(0, 1);
        // Waits up to 20000 for the health check to pass, by which time the script must be
        // extracted under files/python.
        Support.waitFor(PythonEmbeddedManager::healthSync, 20000);
        assertTrue(new File(act.getFilesDir(), "python/yt_proxy.py").exists());
        Support.waitFor(() -> PythonEmbeddedManager.getLastLogLines(60).contains("serving on"), 5000);
        // Idling 1600 comes before the open dialog is expected to show the running state and the
        // new log lines.
        Support.idleFor(1600);
        assertTrue(texts(log).contains("الخادم يعمل"));
        assertTrue(String.join("\n", texts(log)).contains("[yt_proxy] yt_proxy stand-in serving on"));

        // Copy puts the log on the clipboard, and the copied text is expected to include the
        // health requests.
        click(log, "نسخ");
        ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().contains("GET /health"));

        // A fresh dialog is opened to reach the stop button.
        UI.showServerLog(act);
        log = Support.dialog();
        click(log, "إيقاف الخادم");
        assertFalse(PythonEmbeddedManager.isRunning());
        assertEquals(YtProxyServerService.class.getName(),
                shadowOf(Support.app()).getNextStoppedService().getComponent().getClassName());
        // Destroying the service must leave the health check failing.
        service.destroy();
        assertFalse(PythonEmbeddedManager.healthSync());
    }
}
