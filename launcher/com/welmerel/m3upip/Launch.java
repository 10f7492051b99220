package com.welmerel.m3upip;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmerel.m3upip.stubs.MediaStoreStub;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, as a device would: the installer's and the system's part
 * (the interpreter's folder, the media store), then MainActivity through its lifecycle. Saves
 * the screen as target/launch.png and prints the texts it shows.
 * Run: mvn -B -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp-420dpi")
public class Launch {

    @Test
    public void launch() throws Exception {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                new File(System.getProperty("stubs.dir", "stubs")).getAbsolutePath();
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        // What the device's media store would already hold.
        String[][] media = {{"audio", "صباح الخير", "فيروز", "185000"}, {"audio", "أمل", "فرقة محلية", "240000"},
                {"video", "رحلة إلى البحر", null, "95000"}};
        for (String[] m : media) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.TITLE, m[1]);
            v.put(MediaStore.Audio.AudioColumns.ARTIST, m[2]);
            v.put(MediaStore.MediaColumns.DURATION, Long.parseLong(m[3]));
            v.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            RuntimeEnvironment.getApplication().getContentResolver().insert(m[0].equals("audio")
                    ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
        }
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The splash holds 2.6 s, then fades out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        View decor = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        File png = new File(System.getProperty("build.dir", "target"), "launch.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png);
        print(decor);
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
