package com.welmerel.m3upip;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welmerel.m3upip.stubs.MediaStoreStub;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the system does for the app under Robolectric, and how a user finds and taps views. */
final class Support {

    private Support() { }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The installer's part (the interpreter's folder) and the device's media store. */
    static void installStubs() {
        app().getApplicationInfo().nativeLibraryDir =
                new File(System.getProperty("stubs.dir", "stubs")).getAbsolutePath();
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
    }

    /**
     * Each test has its own app folders while the app's singletons live on in this JVM: the
     * caching relay keeps the first test's context and the offline index is read once, so both
     * start over as in a new process.
     */
    static void newProcess() throws Exception {
        Field f = CachingRelay.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        f = OfflineCache.class.getDeclaredField("loaded");
        f.setAccessible(true);
        f.set(null, false);
    }

    /** Runs the main looper until cond holds, while worker threads do their part. */
    static void waitFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            frame();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Lets the screen lay out (lists build their rows then), running what is due. */
    static void frame() {
        idleFor(20);
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The view whose text or content description is label, or null. */
    static View find(View v, String label) {
        if (label.equals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), label);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Taps the view labelled label, or the nearest clickable parent of it (a row). */
    static void click(View root, String label) {
        View v = find(root, label);
        assertNotNull("no view labelled " + label, v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        frame();
    }

    static void longClick(View root, String label) {
        View v = find(root, label);
        assertNotNull("no view labelled " + label, v);
        while (!v.isLongClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performLongClick();
        frame();
    }

    /** Types text into the latest dialog's field and taps its button labelled ok. */
    static void enter(String text, String ok) {
        View d = dialog();
        first(d, EditText.class).setText(text);
        click(d, ok);
    }

    static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = first(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The media session's callback, where the system delivers media keys. */
    static MediaSession.Callback sessionCallback(MediaNotificationService s) throws Exception {
        Field f = MediaNotificationService.class.getDeclaredField("mediaSession");
        f.setAccessible(true);
        Object handler = field(MediaSession.class, f.get(s), "mCallback");
        return (MediaSession.Callback) field(handler.getClass(), handler, "mCallback");
    }

    private static Object field(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static Intent key(int code) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /** A row of the device's media store, as the system would have it. */
    static void addMedia(Uri collection, String title, String artist, long durationMs, long added,
                         boolean ringtone) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.TITLE, title);
        v.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
        v.put(MediaStore.MediaColumns.DURATION, durationMs);
        v.put(MediaStore.MediaColumns.DATE_ADDED, added);
        v.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtone ? 1 : 0);
        app().getContentResolver().insert(collection, v);
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(texts(g.getChildAt(i)));
        }
        return out;
    }
}
