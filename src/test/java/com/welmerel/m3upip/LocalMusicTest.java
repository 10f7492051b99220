/*
 * Checks that LocalMusic.load reads rows that the Support stubs put into the media store, and that
 * LocalMusic.sort reorders the list in place for the newest, oldest and name modes. It then checks
 * that a video row with empty metadata gets default values. Support.installStubs must run before
 * addMedia and load, or the store has no rows to return.
 */
package com.welmerel.m3upip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalMusicTest {

    /**
     * Reduces the list to its titles, so that an order can be compared with a single List.of
     * literal.
     */
    private static List<String> titles(List<M3uItem> items) {
        List<String> out = new ArrayList<>();
        for (M3uItem it : items) out.add(it.title);
        return out;
    }

    @Test
    public void sortModesOrderByDateWithNameAsTieBreak() {
        Support.installStubs();
        Uri audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Support.addMedia(audio, "C", "x", 30000, 300, false);
        Support.addMedia(audio, "B", "x", 30000, 300, false);
        Support.addMedia(audio, "A", "x", 30000, 100, false);
        List<M3uItem> l = LocalMusic.load(Support.app());
        // D is added by hand with an id the stub store never received, so it has no date from the
        // store; both date sorts below place it as the oldest item.
        l.add(new M3uItem("D", "content://media/external/audio/media/999", null, null, -1));
        LocalMusic.sort(l, LocalMusic.SORT_NEWEST);
        // B and C share date 300 and fall back to name order, so newest gives B, C, then A at 100,
        // then D. Oldest reverses the dates but still keeps B before C.
        assertEquals(List.of("B", "C", "A", "D"), titles(l));
        LocalMusic.sort(l, LocalMusic.SORT_OLDEST);
        assertEquals(List.of("D", "A", "B", "C"), titles(l));
        LocalMusic.sort(l, LocalMusic.SORT_NAME);
        assertEquals(List.of("A", "B", "C", "D"), titles(l));

        // A blank title and the artist value shown here count as missing, and a duration of 500
        // comes back as -1. Load with true returns this video row first.
        Support.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, " ", "<unknown>", 500, 1, false);
        M3uItem clip = LocalMusic.load(Support.app(), true).get(0);
        assertEquals("بدون عنوان", clip.title);
        assertNull(clip.group);
        assertEquals(-1, clip.durationSeconds);
    }
}
