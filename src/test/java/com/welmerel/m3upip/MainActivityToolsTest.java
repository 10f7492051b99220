/*
 * Drives the MainActivity tools that depend on the embedded server started by YtProxyServerService
 * and PythonEmbeddedManager, with the Support stubs installed. It covers saving songs for offline
 * listening, downloading from a link, managing server scripts, generating playlists from YouTube
 * links, and browsing local media after a permission request. Tests that need the server call
 * startServer. stopServer runs after every test, so neither the service nor the managed server
 * carries over into the next test. The list and dialog helpers come from MainActivityTest and
 * Support.
 */
package com.welmerel.m3upip;

import static com.welmerel.m3upip.MainActivityTest.lastToast;
import static com.welmerel.m3upip.MainActivityTest.openEntry;
import static com.welmerel.m3upip.MainActivityTest.row;
import static com.welmerel.m3upip.MainActivityTest.writeList;
import static com.welmerel.m3upip.Support.click;
import static com.welmerel.m3upip.Support.dialog;
import static com.welmerel.m3upip.Support.enter;
import static com.welmerel.m3upip.Support.find;
import static com.welmerel.m3upip.Support.texts;
import static com.welmerel.m3upip.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityToolsTest {

    /**
     * Holds the running server service, or null once a test has destroyed it on purpose, so
     * stopServer does not destroy it twice.
     */
    private ServiceController<YtProxyServerService> server;

    @After
    public void stopServer() {
        if (server != null) server.destroy();
        // Runs even when server is null, which also covers servers activated from the settings
        // screen.
        PythonEmbeddedManager.stopServer();
    }

    /** The stand-in server, started as the app starts it. */
    private void startServer() {
        Support.installStubs();
        server = Robolectric.buildService(YtProxyServerService.class).create().startCommand(0, 1);
        // Waits up to 20 seconds for the health check to pass before the test talks to the server.
        waitFor(PythonEmbeddedManager::healthSync, 20000);
    }

    private static String yt(String id) {
        return "http://127.0.0.1:8080/stream?url=https%3A%2F%2Fwww.youtube.com%2Fwatch%3Fv%3D" + id;
    }

    private static String downloadTitle() {
        NotificationManager nm = (NotificationManager) Support.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Download state is shown in notification 78. Before one is posted the title reads as
        // empty, so waits compare strings without a null check.
        Notification n = shadowOf(nm).getNotification(78);
        return n == null ? "" : n.extras.getString(Notification.EXTRA_TITLE);
    }

    private static void menu(View root, String item, String option) {
        // Opens the options menu on the row showing the item, then picks the option in the dialog.
        click(row(root, item), "خيارات");
        click(dialog(), option);
    }

    @Test
    public void offlineSaveListPlayRemoveAndSettings() throws Exception {
        startServer();
        Context ctx = Support.app();
        Support.newProcess();
        // Starts from an empty cache, so the counts below come only from this test.
        OfflineCache.clear(ctx);
        String key = writeList("o.m3u", "#EXTM3U\n#EXTINF:2,نشيد الصباح\n" + yt("alpha1") + "\n#EXTINF:2,نشيد المساء\n"
                + yt("beta22") + "\n#EXTINF:2,نشيد الليل\n" + yt("gamma3") + "\n").getPath();
        PlaylistLibrary.registerOrTouch(ctx, key, "أناشيد", true);
        MainActivity a = Support.launch();
        View root = openEntry(a, "أناشيد", "نشيد الصباح");
        // Each save is confirmed by its own toast. Resetting the toasts keeps the second wait from
        // matching the first save's toast.
        for (String title : new String[]{"نشيد الصباح", "نشيد المساء"}) {
            menu(root, title, "حفظ للاستماع دون إنترنت");
            waitFor(() -> lastToast().equals("حُفظ للاستماع دون إنترنت"), 20000);
            ShadowToast.reset();
        }
        assertEquals(2, OfflineCache.count(ctx));
        // With the server gone the third save fails with a toast, and the failed item does not
        // appear among the saved items.
        server.destroy();
        server = null;
        menu(root, "نشيد الليل", "حفظ للاستماع دون إنترنت");
        waitFor(() -> lastToast().equals("تعذّر الحفظ"), 20000);

        a.onBackPressed();
        click(root, "بدون إنترنت");
        assertNotNull(find(root, "نشيد المساء"));
        assertNull(find(root, "نشيد الليل"));
        // Saved files report a 2000 ms duration to the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        click(root, "نشيد الصباح");
        // The service is built from the recorded start intent and only created.
        ServiceController<MediaNotificationService> media = Robolectric.buildService(
                MediaNotificationService.class, shadowOf(Support.app()).getNextStartedService()).create();
        try {
            Support.idleFor(50);
            // Playing from the offline view uses OfflineCache.OFFLINE_KEY as the playlist key, and
            // a saved local file reports a buffer of 100 percent.
            assertEquals(OfflineCache.OFFLINE_KEY, PlaybackController.get().getPlaylistKey());
            assertTrue(PlaybackController.get().isPlaying());
            assertEquals(100, MediaNotificationService.audioBufferPercent());
        } finally {
            media.destroy();
        }
        // Removing deletes one saved item and its row at once.
        menu(root, "نشيد المساء", "إزالة من المحفوظ");
        assertEquals(1, OfflineCache.count(ctx));
        assertNull(find(root, "نشيد المساء"));

        a.onBackPressed();
        click(root, "الإعدادات");
        // The storage summary begins with the item count, 1 after the removal.
        assertTrue(texts(root).stream().anyMatch(t -> t.startsWith("1 عنصر • ")));
        // One tap on the switch turns saving while listening off.
        click(root, "الحفظ أثناء الاستماع");
        assertFalse(OfflineCache.isEnabled(ctx));
        click(root, "الحد الأقصى");
        // Choosing the 50-item option stores 50 as the limit; clearing after confirmation then
        // empties the cache.
        click(dialog(), "50 عنصر");
        assertEquals(50, OfflineCache.getLimit(ctx));
        click(root, "مسح المحفوظ");
        click(dialog(), "مسح");
        assertEquals(0, OfflineCache.count(ctx));
    }

    @Test
    public void downloadFromLinkSavesFileRefusesPageAndHandsYouTubeOn() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Paths ending in .html answer as an HTML page. Any other path answers 4096 zero bytes
        // typed as MPEG audio.
        http.createContext("/", ex -> {
            boolean page = ex.getRequestURI().getPath().endsWith(".html");
            byte[] b = page ? "<html></html>".getBytes(StandardCharsets.UTF_8) : new byte[4096];
            ex.getResponseHeaders().add("Content-Type", page ? "text/html" : "audio/mpeg");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        http.start();
        try {
            startServer();
            String base = "http://127.0.0.1:" + http.getAddress().getPort();
            MainActivity a = Support.launch();
            View root = a.getWindow().getDecorView();
            // Downloads land in a zextub folder under the public Downloads directory.
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "zextub");

            click(root, "تنزيل من رابط");
            // The file is named from the URL path with %20 decoded to a space, and its size
            // matches the 4096 bytes served.
            enter(base + "/music/My%20Song.mp3", "تنزيل");
            waitFor(() -> "اكتمل التنزيل".equals(downloadTitle()), 20000);
            assertEquals(4096, new File(dir, "My Song.mp3").length());

            click(root, "تنزيل من رابط");
            // A text/html answer is refused, and the notification reports a failure.
            enter(base + "/page.html", "تنزيل");
            waitFor(() -> "تعذّر التنزيل".equals(downloadTitle()), 20000);

            click(root, "تنزيل من رابط");
            // A YouTube link is not fetched as a plain file: it yields a WAV file named after the
            // video id, larger than 1000 bytes.
            enter("https://youtu.be/link77", "تنزيل");
            waitFor(() -> "اكتمل التنزيل".equals(downloadTitle()), 20000);
            assertTrue(new File(dir, "link77.wav").length() > 1000);
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void serverScriptsAddSwitchRenameDeleteAndHealth() throws Exception {
        Support.installStubs();
        Context ctx = Support.app();
        MainActivity a = Support.launch();
        View root = a.getWindow().getDecorView();
        click(root, "الإعدادات");
        // No server is started in this test, so settings first show the stopped status next to the
        // default script.
        waitFor(() -> find(root, "متوقف") != null, 10000);
        assertNotNull(find(root, ServerLibrary.DEFAULT_NAME));

        click(root, "إضافة سكربت من نص");
        View d = dialog();
        // The add dialog holds the name field first and the script field as its next sibling.
        EditText nameField = Support.first(d, EditText.class);
        nameField.setText("خادمي");
        ((EditText) ((ViewGroup) nameField.getParent()).getChildAt(1)).setText(
                "import http.server, os\n"
                + "class H(http.server.BaseHTTPRequestHandler):\n"
                + "    def do_GET(self):\n"
                + "        self.send_response(200); self.end_headers(); self.wfile.write(b'custom')\n"
                + "print('custom server up', flush=True)\n"
                + "http.server.HTTPServer(('127.0.0.1', int(os.environ['YT_PROXY_PORT'])), H).serve_forever()\n");
        // The script serves HTTP on the port given in YT_PROXY_PORT and prints a line with flush,
        // so the log check below can find it while the server keeps running.
        click(d, "إضافة");
        // A newly added script is first in ServerLibrary.loadAll.
        ServerLibrary.Entry mine = ServerLibrary.loadAll(ctx).get(0);
        click(root, "خادمي");
        click(dialog(), "تفعيل");
        // Activation reports success by toast and makes the script the active id; its own server
        // then passes the health check, and its output reaches the log.
        waitFor(() -> lastToast().equals("تم تشغيل الخادم"), 20000);
        assertEquals(mine.id, ServerLibrary.getActiveId(ctx));
        waitFor(PythonEmbeddedManager::healthSync, 20000);
        waitFor(() -> PythonEmbeddedManager.getLastLogLines(20).contains("custom server up"), 10000);
        click(root, "حالة الخادم");
        waitFor(() -> find(root, "يعمل") != null, 10000);

        click(root, "خادمي");
        click(dialog(), "إعادة تسمية");
        enter("خادم الاختبار", "حفظ");
        assertEquals("خادم الاختبار", ServerLibrary.findById(ctx, mine.id).name);

        File script = writeList("other.py", "print('other')\n");
        // A script added from a file takes the file's name and becomes the second entry.
        click(root, "إضافة سكربت من ملف");
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(script)));
        assertEquals(2, ServerLibrary.loadAll(ctx).size());
        assertNotNull(find(root, "other.py"));

        click(root, "خادم الاختبار");
        // Deleting the active script after confirmation makes ServerLibrary.DEFAULT_ID active
        // again.
        click(dialog(), "حذف");
        click(dialog(), "حذف");
        assertEquals(ServerLibrary.DEFAULT_ID, ServerLibrary.getActiveId(ctx));
        assertNull(find(root, "خادم الاختبار"));

        ShadowToast.reset();
        click(root, ServerLibrary.DEFAULT_NAME);
        click(dialog(), "تفعيل");
        waitFor(() -> lastToast().equals("تم تشغيل الخادم"), 20000);
        // Activating the default script writes the name of the active server to the log.
        assertTrue(PythonEmbeddedManager.getLastLogLines(30).contains("الخادم النشِط: الافتراضي"));

        // With nativeLibraryDir pointed at the cache directory, the default server fails to start,
        // and the toast refers to the log.
        ctx.getApplicationInfo().nativeLibraryDir = ctx.getCacheDir().getPath();
        ShadowToast.reset();
        click(root, ServerLibrary.DEFAULT_NAME);
        click(dialog(), "تفعيل");
        waitFor(() -> lastToast().equals("تعذّر تشغيل الخادم، راجع السجل"), 20000);
    }

    @Test
    public void generateOpensServersPlaylistOrShowsItsMessage() throws Exception {
        startServer();
        MainActivity a = Support.launch();
        View root = a.getWindow().getDecorView();
        // Two links separated by a space in one field give two items.
        generate(root, "https://www.youtube.com/watch?v=abc123 https://youtu.be/xyz789", "مختارات", "منوعات");
        // Items are titled YouTube plus the video id, and they carry the group typed in the
        // dialog.
        waitFor(() -> find(root, "YouTube xyz789") != null, 20000);
        assertNotNull(find(root, "YouTube abc123"));
        assertNotNull(find(root, "منوعات"));
        PlaylistLibrary.Entry e = PlaylistLibrary.loadAll(a).get(0);
        assertTrue(e.local);
        // The generated list is a local file named after the list, under youtube2m3u in the app's
        // external files directory.
        assertEquals(new File(a.getExternalFilesDir(null), "youtube2m3u/مختارات.m3u").getPath(), e.uri);

        a.onBackPressed();
        generate(root, "https://example.com/page", "أخرى", "");
        // When the input has no YouTube link, the server's own message becomes the toast text
        // unchanged.
        waitFor(() -> lastToast().equals("no YouTube link in target"), 20000);

        server.destroy();
        server = null;
        generate(root, "https://youtu.be/xyz789", "ثالثة", "");
        // With the server stopped the request cannot connect, and a connection-failure toast is
        // shown.
        waitFor(() -> lastToast().startsWith("تعذّر الاتصال بالسيرفر المحلي"), 20000);
    }

    private static void generate(View root, String link, String name, String group) {
        click(root, "توليد قائمة");
        View d = dialog();
        // Link, name and group are the first three children of the container that holds the first
        // EditText.
        ViewGroup fields = (ViewGroup) Support.first(d, EditText.class).getParent();
        ((EditText) fields.getChildAt(0)).setText(link);
        ((EditText) fields.getChildAt(1)).setText(name);
        ((EditText) fields.getChildAt(2)).setText(group);
        click(d, "التالي");
        // Next opens a second dialog, where choosing audio sends the request.
        click(dialog(), "صوت");
    }

    private static void grant(MainActivity a, boolean yes) {
        // Answers the most recent permission request under its own request code. Granting also
        // marks the permissions granted in the shadow application, so the app's later checks agree
        // with the result.
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        if (yes) shadowOf(a.getApplication()).grantPermissions(req.requestedPermissions);
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[]{yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Lets the screen update after the result.
        Support.frame();
    }

    @Test
    public void localMediaAfterPermissionSortsRenamesThumbsAndResets() throws Exception {
        Support.installStubs();
        Uri audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // In the stub media store, the audio row flagged true and the one with duration 5000 are
        // left out of the music list, and the video row appears only under local video.
        Support.addMedia(audio, "بدر", "فنان", 200000, 300, false);
        Support.addMedia(audio, "أمل", "فنان", 180000, 100, false);
        Support.addMedia(audio, "جرس", "فنان", 200000, 200, true);
        Support.addMedia(audio, "قصير", "فنان", 5000, 200, false);
        Support.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "رحلة", "فنان", 60000, 100, false);
        MainActivity a = Support.launch();
        View root = a.getWindow().getDecorView();

        click(root, "الموسيقى المحلية");
        // The first tap requests the permission that LocalMusic.permission names; a denial shows a
        // toast and no list.
        assertEquals(LocalMusic.permission(), shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        grant(a, false);
        assertEquals("يلزم إذن الوصول إلى الوسائط", lastToast());
        click(root, "الموسيقى المحلية");
        grant(a, true);
        List<String> t = texts(root);
        // The default order puts أمل before بدر. Newest reverses that, since بدر has date 300 and
        // أمل 100, and oldest restores it.
        assertTrue(t.indexOf("أمل") >= 0 && t.indexOf("أمل") < t.indexOf("بدر"));
        assertFalse(t.contains("جرس") || t.contains("قصير"));
        click(root, "ترتيب");
        click(dialog(), "الأحدث");
        t = texts(root);
        assertTrue(t.indexOf("بدر") < t.indexOf("أمل"));
        click(root, "ترتيب");
        click(dialog(), "الأقدم");
        t = texts(root);
        assertTrue(t.indexOf("أمل") < t.indexOf("بدر"));
        // Rescanning shows a toast and reloads the same items.
        click(root, "إعادة الفحص");
        waitFor(() -> find(root, "أمل") != null && lastToast().equals("جارٍ إعادة الفحص…"), 10000);

        menu(root, "بدر", "إعادة تسمية");
        enter("بدر التمام", "حفظ");
        assertNotNull(find(root, "بدر التمام"));
        // A 64 by 64 PNG in the cache directory is the image the picker result returns.
        File png = new File(a.getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        menu(root, "بدر التمام", "صورة مخصّصة");
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("image/*", pick.intent.getType());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The custom image is stored per item uri. The item at index 1 of a fresh load is the
        // renamed one, which now has a thumbnail file.
        String uri = LocalMusic.load(a).get(1).streamUrl;
        assertNotNull(LocalMusic.thumbFile(a, uri));
        // Reset restores the original title and removes the custom thumbnail.
        menu(root, "بدر التمام", "إعادة الضبط");
        assertNotNull(find(root, "بدر"));
        assertNull(LocalMusic.thumbFile(a, uri));

        a.onBackPressed();
        click(root, "الفيديو المحلي");
        // Local video asks for its own permission, and once it is granted it lists only video
        // rows.
        assertEquals(LocalMusic.videoPermission(), shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        grant(a, true);
        assertNotNull(find(root, "رحلة"));
        assertNull(find(root, "أمل"));
    }
}
