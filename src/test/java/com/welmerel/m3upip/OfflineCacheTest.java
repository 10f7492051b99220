/*
 * Exercises OfflineCache, the store of downloaded tracks, together with FavoritesStore for those
 * tracks. complete() records a finished download: it writes three bytes to the final file and
 * reports the file through onCompleted under a playlist key. It then sleeps so that every entry
 * gets a distinct timestamp, which the newest-first order in titles() and the eviction order rely
 * on. Support.newProcess() runs before each test, and once more mid-test to check what survives a
 * reload from disk.
 */
package com.welmerel.m3upip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {

    private Context ctx;

    @Before
    public void freshCache() throws Exception {
        Support.newProcess();
        ctx = Support.app();
    }

    private static M3uItem song(String id) {
        // The id is the last path segment of a URL-encoded youtu.be link inside a local relay URL,
        // and keyFor is expected to recover it.
        return new M3uItem("song " + id, "http://127.0.0.1:8080/stream?url=https%3A%2F%2Fyoutu.be%2F" + id,
                null, null, 60);
    }

    /** A completed download of id, as the relay records it. */
    private File complete(String id, String plKey) throws Exception {
        File f = OfflineCache.finalFile(ctx, id, ".m4a");
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        OfflineCache.onCompleted(ctx, id, song(id), plKey, f);
        // Sleeping two milliseconds keeps completion and touch times strictly increasing between
        // calls.
        Thread.sleep(2);
        return f;
    }

    private List<String> titles() {
        List<String> out = new ArrayList<>();
        for (M3uItem it : OfflineCache.items(ctx)) out.add(it.title);
        return out;
    }

    @Test
    public void keyForTakesVideoIdPathSegmentOrHash() {
        // Each case checks one rule. The v query value is taken up to the next &. The id is
        // decoded out of the relay URL. A last path segment has its dot turned into an underscore.
        // A URL with no segment falls back to the hex of String.hashCode. A URL on another host
        // gives null.
        assertEquals("abc-1_x", OfflineCache.keyFor(new M3uItem("t", "https://www.youtube.com/watch?v=abc-1_x&t=3", null, null, 1)));
        assertEquals("zz9", OfflineCache.keyFor(song("zz9")));
        assertEquals("clip_mp4", OfflineCache.keyFor(new M3uItem("t", "https://youtu.be/videos/clip.mp4", null, null, 1)));
        String root = "https://www.youtube.com/";
        assertEquals(Integer.toHexString(root.hashCode()), OfflineCache.keyFor(new M3uItem("t", root, null, null, 1)));
        assertNull(OfflineCache.keyFor(new M3uItem("t", "http://example.com/a.mp3", null, null, 1)));
    }

    @Test
    public void evictsLeastRecentlyPlayedButNeverTheNewCopy() throws Exception {
        // With a limit of 2, a1 and b1 complete and then a1 is touched, so b1 becomes the least
        // recently played. Completing c1 then evicts b1 and deletes its file.
        OfflineCache.setLimit(ctx, 2);
        File a = complete("a1", "p");
        File b = complete("b1", "p");
        OfflineCache.touch(ctx, "a1");
        Thread.sleep(2);
        File c = complete("c1", "p");
        assertFalse(b.exists());
        assertTrue(a.exists() && c.exists());
        // Items run from newest use to oldest, so c1 comes before a1.
        assertEquals(List.of("song c1", "song a1"), titles());
        // Lowering the limit evicts at once: with room for only one entry, the older a1 goes and
        // its file is deleted.
        OfflineCache.setLimit(ctx, 1);
        assertEquals(List.of("song c1"), titles());
        assertFalse(a.exists());
    }

    @Test
    public void loadDropsPartFilesAndEntriesWithoutTheirFile() throws Exception {
        complete("k1", "p");
        // k1 stays whole, k2 loses its file and k3 exists only as a part file.
        File gone = complete("k2", "p");
        File part = OfflineCache.partFile(ctx, "k3");
        Files.write(part.toPath(), new byte[10]);
        assertTrue(gone.delete());
        // After the reload only k1 remains, the part file is removed, and the total bytes equal
        // k1's three bytes.
        Support.newProcess();
        assertEquals(1, OfflineCache.count(ctx));
        assertFalse(part.exists());
        assertNotNull(OfflineCache.fileIfCached(ctx, "k1"));
        assertEquals(3, OfflineCache.totalBytes(ctx));
    }

    @Test
    public void removeClearAndFavouritesAcrossOrigins() throws Exception {
        complete("o1", "/lists/one.m3u");
        File two = complete("o2", "/lists/two.m3u");
        complete("o3", OfflineCache.OFFLINE_KEY);
        // Entries completed under OFFLINE_KEY add no origin, so only the two list keys appear, in
        // completion order.
        assertEquals(List.of("/lists/one.m3u", "/lists/two.m3u"), new ArrayList<>(OfflineCache.originKeys(ctx)));

        String key = OfflineCache.OFFLINE_KEY;
        // A favourite set under OFFLINE_KEY is expected to be recorded under the track's origin
        // list. The offline key then sees favourites from both origins.
        assertTrue(FavoritesStore.toggleFavorite(ctx, key, song("o1").streamUrl));
        assertTrue(FavoritesStore.isFavorite(ctx, "/lists/one.m3u", song("o1").streamUrl));
        assertTrue(FavoritesStore.toggleFavorite(ctx, "/lists/two.m3u", song("o2").streamUrl));
        assertEquals(2, FavoritesStore.getFavorites(ctx, key).size());
        // o3 has no other origin, and its toggle under OFFLINE_KEY is expected to return false.
        assertFalse(FavoritesStore.toggleFavorite(ctx, key, song("o3").streamUrl));
        // removeAll under OFFLINE_KEY leaves o1 marked. A toggle under the same key then clears it
        // at its origin as well.
        FavoritesStore.removeAll(ctx, key, List.of(song("o1").streamUrl));
        assertTrue(FavoritesStore.isFavorite(ctx, key, song("o1").streamUrl));
        assertFalse(FavoritesStore.toggleFavorite(ctx, key, song("o1").streamUrl));
        assertFalse(FavoritesStore.isFavorite(ctx, "/lists/one.m3u", song("o1").streamUrl));

        // In newest-first order index 1 is o2, so its file goes and o3 and o1 remain.
        OfflineCache.remove(ctx, OfflineCache.items(ctx).get(1));
        assertFalse(two.exists());
        assertEquals(List.of("song o3", "song o1"), titles());
        OfflineCache.clear(ctx);
        assertEquals(0, OfflineCache.count(ctx));
        // clear must also leave the cache directory with no .m4a files.
        assertEquals(0, OfflineCache.dir(ctx).listFiles(f -> f.getName().endsWith(".m4a")).length);
    }
}
