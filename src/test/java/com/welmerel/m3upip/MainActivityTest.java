/*
 * Drives MainActivity end to end under Robolectric through the Support helpers: it taps views by
 * their text, fills dialogs and waits for background loads. It then checks both the screen and the
 * stores behind it: PlaylistLibrary, FavoritesStore, CustomLists, OfflineCache, PlaybackController
 * and Theme. Lists come from files made by writeList or from an in-process HttpServer, and file
 * picking is answered by the Documents provider. The library lists entries most recently
 * registered first, so tests that compare that order sleep a few milliseconds between
 * registrations. The static helpers here are also imported by MainActivityToolsTest.
 */
package com.welmerel.m3upip;

import static com.welmerel.m3upip.Support.click;
import static com.welmerel.m3upip.Support.dialog;
import static com.welmerel.m3upip.Support.enter;
import static com.welmerel.m3upip.Support.find;
import static com.welmerel.m3upip.Support.first;
import static com.welmerel.m3upip.Support.longClick;
import static com.welmerel.m3upip.Support.texts;
import static com.welmerel.m3upip.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Three entries that cover the browse cases: one with logo, group and channel, one with a
     * group only, and one with neither, which lands under the no-category chip.
     */
    static final String M3U = "#EXTM3U\n"
            + "#EXTINF:-1 tvg-logo=\"http://127.0.0.1:9/logo.png\" group-title=\"أخبار\" x-channel=\"قناة الجزيرة\",الجزيرة\n"
            + "http://127.0.0.1:9/news.m3u8\n"
            + "#EXTINF:-1 group-title=\"رياضة\",الرياضية\n"
            + "http://127.0.0.1:9/sport.m3u8\n"
            + "#EXTINF:-1,قناة بلا فئة\n"
            + "http://127.0.0.1:9/plain.m3u8\n";

    /**
     * Writes the text as UTF-8 into the app's files directory, overwriting any file of that name,
     * and returns the file. Tests use its path as a local library key or wrap it in a file URI.
     */
    static File writeList(String name, String text) throws Exception {
        File f = new File(Support.app().getFilesDir(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** The tappable row that shows title. */
    static View row(View root, String title) {
        // Lets pending UI work run first, so a list that is still binding has its rows in place
        // before the search.
        Support.frame();
        // find returns the view holding the text, and the loop climbs to its nearest clickable
        // ancestor, which is the row. The title must be on screen: a null from find fails at the
        // isClickable call.
        View v = find(root, title);
        while (!v.isClickable()) v = (View) v.getParent();
        return v;
    }

    /**
     * String.valueOf turns a missing toast into the text null, so waits can call startsWith or
     * equals before any toast has appeared.
     */
    static String lastToast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Opens a library entry from home and waits for its items. */
    static View openEntry(MainActivity a, String name, String firstTitle) {
        View root = a.getWindow().getDecorView();
        click(root, name);
        // The items load in the background, so this waits up to 10 seconds for the first title.
        // The decor view is returned so callers keep searching the screen that now shows the
        // entry.
        waitFor(() -> find(root, firstTitle) != null, 10000);
        return root;
    }

    @Test
    public void launchAppliesThemeShowsSplashThenHome() throws Exception {
        // Splash.shown is a static flag; clearing it lets this launch show the splash badge.
        Field shown = Splash.class.getDeclaredField("shown");
        shown.setAccessible(true);
        shown.set(null, false);   // a fresh process
        Context ctx = Support.app();
        // Stored before launch, so the activity must apply dark mode while it is created; the
        // isLightTheme check below then reads 0.
        Theme.setMode(ctx, Theme.MODE_DARK);
        PlaylistLibrary.registerOrTouch(ctx, "http://127.0.0.1:9/first.m3u", "الأولى", false);
        // The pause gives the second entry a later timestamp, so it must be listed above the
        // first.
        Thread.sleep(5);
        PlaylistLibrary.registerOrTouch(ctx, "http://127.0.0.1:9/second.m3u", "الثانية", false);

        MainActivity a = Support.launch();
        View root = a.getWindow().getDecorView();
        TypedValue light = new TypedValue();
        a.getTheme().resolveAttribute(android.R.attr.isLightTheme, light, true);
        assertEquals(0, light.data);
        assertNotNull(first(root, ZexBadge.class));
        // After 3200 ms of idle time the splash badge is gone and the home screen remains.
        Support.idleFor(3200);
        assertNull(first(root, ZexBadge.class));
        // The status bar takes the theme background colour, and the first permission requested at
        // launch is the notification permission.
        assertEquals(Theme.BG, a.getWindow().getStatusBarColor());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        List<String> t = texts(root);
        assertTrue(t.containsAll(Arrays.asList("فتح من رابط", "فتح ملف", "الموسيقى المحلية",
                "الفيديو المحلي", "بدون إنترنت")));
        // Most recently registered first: the second entry comes before the first.
        assertTrue(t.indexOf("الثانية") >= 0 && t.indexOf("الثانية") < t.indexOf("الأولى"));
        assertNotNull(find(root, "الإعدادات"));
        // Compared by identity, so the header must use the very Typeface instance that Fonts.bold
        // returns.
        assertTrue(((android.widget.TextView) find(root, "المكتبة")).getTypeface() == Fonts.bold());
    }

    @Test
    public void opensPlaylistFromLinkAndFileAndReportsUnreadable() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context matches by path prefix, so /list.m3u.missing also reaches this handler. Any
        // other path gets a 404, and a length of -1 tells the server that no body follows.
        http.createContext("/list.m3u", ex -> {
            byte[] b = (ex.getRequestURI().getPath().equals("/list.m3u") ? M3U : "").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/list.m3u") ? 200 : 404, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        http.start();
        try {
            String link = "http://127.0.0.1:" + http.getAddress().getPort() + "/list.m3u";
            MainActivity a = Support.launch();
            View root = a.getWindow().getDecorView();
            click(root, "فتح من رابط");
            enter(link, "فتح");
            waitFor(() -> find(root, "الجزيرة") != null, 10000);
            assertNotNull(find(root, "الرياضية"));
            // A playlist opened by link is stored with the link itself as its uri, at the top of
            // the library.
            assertEquals(link, PlaylistLibrary.loadAll(a).get(0).uri);

            a.onBackPressed();
            click(root, "فتح من رابط");
            // The unknown path answers 404, and the app reports it with a failure toast instead of
            // opening an empty list.
            enter(link + ".missing", "فتح");
            waitFor(() -> lastToast().startsWith("تعذّر فتح القائمة"), 10000);

            File f = writeList("قائمتي.m3u", M3U);
            click(root, "فتح ملف");
            // The tap starts the system document picker for a result, which the test answers
            // itself below.
            ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
            // Documents serves this file under an opaque document id, so the list name must come
            // from the provider's display name and not from the URI.
            Documents.file = f;
            Robolectric.setupContentProvider(Documents.class, "com.android.providers.downloads.documents");
            shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent()
                    .setData(Uri.parse("content://com.android.providers.downloads.documents/document/msf%3A1000000123")));
            // The new entry appears under the file's name, at the top of a library that now holds
            // two entries.
            waitFor(() -> find(root, "قائمتي.m3u") != null, 10000);
            assertNotNull(find(root, "قناة بلا فئة"));
            assertEquals(2, PlaylistLibrary.loadAll(a).size());
            assertEquals("قائمتي.m3u", PlaylistLibrary.loadAll(a).get(0).name);

            a.onBackPressed();
            // The count is taken before the tap, so the wait can tell a new toast from the earlier
            // failure toast with the same text.
            int toasts = ShadowToast.shownToastCount();
            click(root, "فتح ملف");
            pick = shadowOf(a).getNextStartedActivityForResult();
            // A file URI to a file that does not exist must end in a failure toast and leave the
            // library unchanged.
            shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(new File(f.getParent(), "غائبة.m3u"))));
            waitFor(() -> ShadowToast.shownToastCount() > toasts, 10000);
            assertTrue(lastToast().startsWith("تعذّر فتح القائمة"));
            assertEquals(2, PlaylistLibrary.loadAll(a).size());
        } finally {
            http.stop(0);
        }
    }

    /** The system's document picker as the app sees it: a document whose id is not its name. */
    public static class Documents extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself. The test sets it before
         * the picker result is delivered, and both query and openFile read it.
         */
        static File file;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri, projection and selection, and returns one row whose display name is the
         * file's name.
         */
        @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{file.getName()});
            return c;
        }
        /**
         * Opens the same file read-only for every URI, so the app reads the list through the
         * provider and not from a path.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * The remaining operations return null or 0 and change nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String sel, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String sel, String[] args) { return 0; }
    }

    @Test
    public void libraryReopensRenamesAndDeletesWithItsLocalFile() throws Exception {
        Context ctx = Support.app();
        // The remote entry is registered first and the local one 5 ms later, so the local one is
        // listed first. Its true flag marks it local, and that is why deleting the entry below
        // also deletes the file.
        File f = writeList("local.m3u", M3U);
        PlaylistLibrary.registerOrTouch(ctx, "http://127.0.0.1:9/remote.m3u", "بعيدة", false);
        Thread.sleep(5);
        PlaylistLibrary.registerOrTouch(ctx, f.getPath(), "محلية", true);
        MainActivity a = Support.launch();
        List<String> t = texts(a.getWindow().getDecorView());
        assertTrue(t.indexOf("محلية") < t.indexOf("بعيدة"));

        // Opening and leaving the local entry shows that its file reads through the library before
        // it is deleted.
        View root = openEntry(a, "محلية", "الجزيرة");
        a.onBackPressed();
        longClick(root, "بعيدة");
        click(dialog(), "إعادة تسمية");
        enter("قائمة الأخبار", "حفظ");
        assertNotNull(find(root, "قائمة الأخبار"));
        // The renamed remote entry stays second in stored order, so renaming does not move an
        // entry to the top.
        assertEquals("قائمة الأخبار", PlaylistLibrary.loadAll(ctx).get(1).name);

        longClick(root, "محلية");
        // Delete asks twice: the first tap chooses the action in the menu, and the second confirms
        // it in a new dialog.
        click(dialog(), "حذف");
        click(dialog(), "حذف");
        // The local file is removed together with its entry and its row.
        assertFalse(f.exists());
        assertNull(find(root, "محلية"));
        assertEquals(1, PlaylistLibrary.loadAll(ctx).size());
    }

    @Test
    public void browseFiltersByChipsAndShowsRows() throws Exception {
        Context ctx = Support.app();
        // A custom list created before launch gets a chip even though no item belongs to it yet.
        CustomLists.add(ctx, "سهرة");
        PlaylistLibrary.registerOrTouch(ctx, writeList("b.m3u", M3U).getPath(), "قائمة", true);
        View root = openEntry(Support.launch(), "قائمة", "الجزيرة");
        List<String> t = texts(root);
        // The chip order is all, favourites, no-category, then the groups in the order they first
        // appear in the file, then the custom lists.
        assertEquals(Arrays.asList("الكل", "المفضلة", "بدون فئة", "أخبار", "رياضة", "سهرة"),
                t.subList(t.indexOf("الكل"), t.indexOf("الكل") + 6));
        // The news row also shows its channel and an image, and the sport row shows its group as
        // secondary text.
        View news = row(root, "الجزيرة");
        assertTrue(texts(news).contains("قناة الجزيرة"));
        assertNotNull(first(news, ImageView.class).getDrawable());
        assertTrue(texts(row(root, "الرياضية")).contains("رياضة"));

        // Each chip filters the same list. A group chip keeps only that group, the no-category
        // chip keeps only items without a group, and an empty custom list shows the empty-state
        // text.
        click(root, "رياضة");
        assertNotNull(find(root, "الرياضية"));
        assertNull(find(root, "الجزيرة"));
        click(root, "بدون فئة");
        assertNotNull(find(root, "قناة بلا فئة"));
        assertNull(find(root, "الرياضية"));
        click(root, "سهرة");
        assertNotNull(find(root, "لا توجد عناصر هنا"));
    }

    @Test
    public void favouritesToggleFilterClearAndOfflineOrigin() throws Exception {
        Context ctx = Support.app();
        // The file path is also the playlist key that the favourites are stored under.
        String key = writeList("f.m3u", M3U).getPath();
        PlaylistLibrary.registerOrTouch(ctx, key, "قائمة", true);
        MainActivity a = Support.launch();
        View root = openEntry(a, "قائمة", "الجزيرة");
        // Each item is favoured through its row's options button and the menu dialog that follows.
        for (String title : new String[]{"الجزيرة", "الرياضية"}) {
            click(row(root, title), "خيارات");
            click(dialog(), "إضافة إلى المفضلة");
        }
        assertEquals(2, FavoritesStore.getFavorites(ctx, key).size());
        // The favourites chip shows only favoured items, so the item with no group is hidden.
        click(root, "المفضلة");
        assertNotNull(find(root, "الرياضية"));
        assertNull(find(root, "قناة بلا فئة"));
        // Clearing needs a confirmation. Afterwards the store for this key is empty and the chip
        // shows the empty-state text.
        click(root, "مسح المفضلة");
        click(dialog(), "مسح");
        assertTrue(FavoritesStore.getFavorites(ctx, key).isEmpty());
        assertNotNull(find(root, "لا توجد عناصر هنا"));

        // A saved song is put into OfflineCache by hand. A 64-byte file is written at the path
        // finalFile gives, then onCompleted records it with this playlist's key as its origin.
        OfflineCache.clear(ctx);
        M3uItem song = new M3uItem("أغنية محفوظة",
                "http://127.0.0.1:8080/stream?url=https%3A%2F%2Fyoutu.be%2Fsaved1", null, "قناة", 90);
        File audio = OfflineCache.finalFile(ctx, "saved1", ".m4a");
        Files.write(audio.toPath(), new byte[64]);
        OfflineCache.onCompleted(ctx, "saved1", song, key, audio);
        a.onBackPressed();
        click(root, "بدون إنترنت");
        click(row(root, "أغنية محفوظة"), "خيارات");
        click(dialog(), "إضافة إلى المفضلة");
        // Favouring from the offline view stores the favourite under the song's origin playlist
        // key, not under a key of the offline view.
        assertTrue(FavoritesStore.isFavorite(ctx, key, song.streamUrl));
        click(root, "المفضلة");
        // The offline view's favourites chip then lists the song.
        assertNotNull(find(root, "أغنية محفوظة"));
    }

    @Test
    public void customListsAddRefuseMoveAndDelete() throws Exception {
        Context ctx = Support.app();
        File source = writeList("c.m3u", M3U);
        // Registered as a non-local file URI, so the entry does not yet point at a file of the
        // library's own.
        String uri = Uri.fromFile(source).toString();
        PlaylistLibrary.registerOrTouch(ctx, uri, "قائمة", false);
        MainActivity a = Support.launch();
        View root = openEntry(a, "قائمة", "الجزيرة");
        click(row(root, "الجزيرة"), "خيارات");
        // The item is favoured before it is moved, so the test can check that the favourite
        // follows it.
        click(dialog(), "إضافة إلى المفضلة");

        click(root, "قائمة جديدة");
        enter("سهرة", "إضافة");
        assertEquals(Arrays.asList("سهرة"), CustomLists.load(ctx));
        assertNotNull(find(root, "سهرة"));
        // A reserved chip name and an existing name padded with spaces are both refused with the
        // same toast, so names are trimmed before they are compared.
        for (String refused : new String[]{"المفضلة", " سهرة "}) {
            click(root, "قائمة جديدة");
            enter(refused, "إضافة");
            assertEquals("اسم القائمة فارغ أو محجوز أو موجود", lastToast());
        }
        assertEquals(1, CustomLists.load(ctx).size());

        click(row(root, "الجزيرة"), "خيارات");
        // Moving to a custom list rewrites the item's group. The entry switches to a local file,
        // and the old group is written into x-channel, as withGroup does.
        click(dialog(), "نقل إلى قائمة");
        click(dialog(), "سهرة");
        PlaylistLibrary.Entry e = PlaylistLibrary.loadAll(ctx).get(0);
        assertTrue(e.local);
        String written = new String(Files.readAllBytes(new File(e.uri).toPath()), StandardCharsets.UTF_8);
        assertTrue(written.contains("group-title=\"سهرة\" x-channel=\"قناة الجزيرة\",الجزيرة"));
        // The favourite moved to the entry's new key, the local file path.
        assertTrue(FavoritesStore.isFavorite(ctx, e.uri, "http://127.0.0.1:9/news.m3u8"));

        a.onBackPressed();
        // Reopening reads the rewritten file, so the custom list's chip now holds only the moved
        // item.
        openEntry(a, "قائمة", "الجزيرة");
        click(root, "سهرة");
        assertNotNull(find(root, "الجزيرة"));
        assertNull(find(root, "الرياضية"));
        // Deleting a custom list from its chip's long-press menu takes one tap, with no
        // confirmation.
        longClick(root, "سهرة");
        click(dialog(), "حذف");
        assertTrue(CustomLists.load(ctx).isEmpty());
    }

    @Test
    public void tapPlaysThroughControllerAndMediaService() throws Exception {
        // Every data source reports a 120000 ms duration, so the shadow player can prepare
        // whatever the app hands it.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        Context ctx = Support.app();
        String key = writeList("p.m3u", "#EXTM3U\n"
                + "#EXTINF:120 group-title=\"فنان\",أغنية أولى\nhttp://127.0.0.1:8080/stream?url=https%3A%2F%2Fyoutu.be%2Fone1\n"
                + "#EXTINF:140 group-title=\"فنان\",أغنية ثانية\nhttp://127.0.0.1:8080/stream?url=https%3A%2F%2Fyoutu.be%2Ftwo2\n").getPath();
        PlaylistLibrary.registerOrTouch(ctx, key, "أغاني", true);
        MainActivity a = Support.launch();
        View root = openEntry(a, "أغاني", "أغنية أولى");
        // The tap hands the whole list and the tapped index to PlaybackController, opens
        // PlayerActivity and starts MediaNotificationService.
        click(root, "أغنية أولى");
        PlaybackController pc = PlaybackController.get();
        assertEquals(key, pc.getPlaylistKey());
        assertEquals(0, pc.getCurrentIndex());
        assertEquals(2, pc.getPlaylist().size());
        assertEquals(PlayerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        Intent started = shadowOf(Support.app()).getNextStartedService();
        assertEquals(MediaNotificationService.class.getName(), started.getComponent().getClassName());

        // Robolectric only records the service start, so the test builds the service from the
        // recorded intent and runs its start command itself.
        ServiceController<MediaNotificationService> service =
                Robolectric.buildService(MediaNotificationService.class, started).create().startCommand(0, 1);
        try {
            Support.idleFor(100);
            assertTrue(pc.isPlaying());
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // The player notification is posted with id 43 and five actions in this order; index 2
            // is the next action.
            Notification n = shadowOf(nm).getNotification(43);
            List<String> actions = new ArrayList<>();
            for (Notification.Action act : n.actions) actions.add(act.title.toString());
            assertEquals(Arrays.asList("السابق", "إيقاف مؤقت", "التالي", "المفضلة", "تنزيل"), actions);
            n.actions[2].actionIntent.send();
            Support.idleFor(100);
            assertEquals(1, pc.getCurrentIndex());
            // The notification title follows the new current item.
            assertEquals("أغنية ثانية", shadowOf(nm).getNotification(43).extras.getString(Notification.EXTRA_TITLE));

            // The audio-becoming-noisy broadcast pauses playback, and a media play key resumes it.
            ctx.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            Support.idleFor(100);
            assertFalse(pc.isPlaying());
            android.media.session.MediaSession.Callback keys = Support.sessionCallback(service.get());
            keys.onMediaButtonEvent(Support.key(android.view.KeyEvent.KEYCODE_MEDIA_PLAY));
            Support.idleFor(100);
            assertTrue(pc.isPlaying());
            // Two headset-hook presses in a row, followed by 500 ms of idle time, take the index
            // from 1 back to 0.
            keys.onMediaButtonEvent(Support.key(android.view.KeyEvent.KEYCODE_HEADSETHOOK));
            keys.onMediaButtonEvent(Support.key(android.view.KeyEvent.KEYCODE_HEADSETHOOK));
            Support.idleFor(500);
            assertEquals(0, pc.getCurrentIndex());
            // Stopping through the media session pauses playback, cancels notification 43 and
            // broadcasts ACTION_PLAYBACK_CLOSED.
            keys.onStop();
            Support.idleFor(100);
            assertFalse(pc.isPlaying());
            assertNull(shadowOf(nm).getNotification(43));
            boolean closed = false;
            for (Intent i : shadowOf(Support.app()).getBroadcastIntents()) {
                closed |= MediaNotificationService.ACTION_PLAYBACK_CLOSED.equals(i.getAction());
            }
            assertTrue(closed);
        } finally {
            // Destroyed in finally, so a failed assertion does not leave the service running.
            service.destroy();
        }
    }

    @Test
    public void appearanceModeAndPaletteApplyAtOnce() {
        // setup takes the activity through create, start and resume.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        View root = c.get().getWindow().getDecorView();
        click(root, "الإعدادات");
        // The chosen mode is written into the static Theme fields as soon as the dialog option is
        // tapped.
        click(root, "الوضع");
        click(dialog(), "داكن");
        assertEquals(Theme.MODE_DARK, Theme.mode);
        assertTrue(Theme.dark);
        View settings = c.get().getWindow().getDecorView();
        assertNotNull(find(settings, "الألوان"));
        click(settings, "الألوان");
        click(dialog(), "أخضر");
        assertEquals(2, Theme.palette);
        // The accent colour becomes the first colour of the chosen palette, index 2.
        assertEquals(Theme.paletteColors(2)[0], Theme.ACCENT);

        // A mode change made outside the activity takes effect when the activity resumes.
        Theme.setMode(Support.app(), Theme.MODE_LIGHT);
        c.pause().resume();
        Support.idleFor(1);
        assertFalse(Theme.dark);
    }
}
