/*
 * Checks that PythonEmbeddedManager refuses to start the server when a needed file is absent, logs
 * the reason and keeps its log to a bounded length.
 */
package com.welmerel.m3upip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PythonEmbeddedManagerTest {

    private final Context ctx = Support.app();

    @Test
    public void missingInterpreterOrScriptIsLoggedAndRefused() {
        // Pointing the native library directory at the cache directory leaves no interpreter
        // library to find.
        ctx.getApplicationInfo().nativeLibraryDir = ctx.getCacheDir().getPath();
        assertFalse(PythonEmbeddedManager.startServer(ctx));
        assertTrue(PythonEmbeddedManager.getLastLogLines(1).contains("libpython3exec.so غير موجود"));

        // With the files extracted, removing only the server script must produce the second
        // refusal.
        Support.installStubs();
        PythonEmbeddedManager.ensureExtracted(ctx);
        assertTrue(new File(ctx.getFilesDir(), "python/yt_proxy.py").delete());
        assertFalse(PythonEmbeddedManager.startServer(ctx));
        assertTrue(PythonEmbeddedManager.getLastLogLines(1).contains("سكريبت الخادم غير موجود"));
        assertFalse(PythonEmbeddedManager.isRunning());
    }

    @Test
    public void logKeepsItsLastLines() {
        ctx.getApplicationInfo().nativeLibraryDir = ctx.getCacheDir().getPath();
        for (int i = 0; i < 120; i++) PythonEmbeddedManager.startServer(ctx);   // three lines each
        // 120 refusals at three lines each make 360 lines, but only the last 300 are kept.
        assertEquals(300, PythonEmbeddedManager.getLastLogLines(1000).split("\n").length);
        String[] two = PythonEmbeddedManager.getLastLogLines(2).split("\n");
        assertEquals(2, two.length);
        assertTrue(two[1].contains("غير موجود"));
        // Asking for zero lines returns a placeholder line rather than an empty string.
        assertTrue(PythonEmbeddedManager.getLastLogLines(0).startsWith("(لا يوجد أي سطر بعد"));
    }
}
