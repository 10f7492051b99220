/*
 * Covers three stores: custom list names, the playlist library and the server script library. Each
 * test works on Support.app() and checks rules that a store keeps across calls. These are cleaning
 * and deduplicating names, newest-first order by last touch, and falling back to the default
 * server script whenever the active one cannot be used.
 */
package com.welmerel.m3upip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CustomLists, PlaylistLibrary and ServerLibrary. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    private final Context ctx = Support.app();

    @Test
    public void customListNamesAreCleanedAndReservedOrRepeatedOnesRefused() {
        // Runs of whitespace collapse to one space, the ends are trimmed and double quotes become
        // single quotes.
        assertEquals("My 'Top' List", CustomLists.clean("  My  \"Top\"\tList "));
        // 59 a's, a space and 20 b's clean to 59 characters.
        assertEquals(59, CustomLists.clean("a".repeat(59) + " " + "b".repeat(20)).length());
        // The reserved favourites name and blank names are refused, and duplicates are matched
        // case-insensitively after cleaning.
        assertFalse(CustomLists.add(ctx, "المفضلة"));
        assertFalse(CustomLists.add(ctx, " \t "));
        assertTrue(CustomLists.add(ctx, "Rock  Songs"));
        assertFalse(CustomLists.add(ctx, "rock songs"));
        // remove matches the stored name exactly, so a name in different case removes nothing.
        CustomLists.remove(ctx, "ROCK SONGS");
        assertEquals(List.of("Rock Songs"), CustomLists.load(ctx));
        CustomLists.remove(ctx, "Rock Songs");
        assertTrue(CustomLists.load(ctx).isEmpty());
    }

    private List<String> libraryNames() {
        List<String> out = new ArrayList<>();
        for (PlaylistLibrary.Entry e : PlaylistLibrary.loadAll(ctx)) out.add(e.name);
        return out;
    }

    @Test
    public void libraryKeepsNewestFirstRenamesAndDeletesLocalFiles() throws Exception {
        File local = new File(ctx.getFilesDir(), "l.m3u");
        Files.write(local.toPath(), new byte[]{1});
        // The sleeps keep touch times apart so that the newest-first order is stable.
        PlaylistLibrary.Entry a = PlaylistLibrary.registerOrTouch(ctx, local.getPath(), "A", true);
        Thread.sleep(2);
        // A remote entry without a name is listed by its URL.
        PlaylistLibrary.registerOrTouch(ctx, "http://h/b.m3u", null, false);
        assertEquals(List.of("http://h/b.m3u", "A"), libraryNames());
        Thread.sleep(2);
        // Registering the same path again returns the existing entry, moves it to the front and
        // keeps its old name.
        assertEquals(a.id, PlaylistLibrary.registerOrTouch(ctx, local.getPath(), "ignored", false).id);
        assertEquals(List.of("A", "http://h/b.m3u"), libraryNames());
        PlaylistLibrary.rename(ctx, a.id, "AA");
        // Deleting an unknown id changes nothing.
        PlaylistLibrary.delete(ctx, "unknown");
        assertEquals(List.of("AA", "http://h/b.m3u"), libraryNames());
        // Deleting a local entry also deletes its file.
        PlaylistLibrary.delete(ctx, a.id);
        assertFalse(local.exists());
        assertEquals(List.of("http://h/b.m3u"), libraryNames());
    }

    @Test
    public void activeScriptFallsBackToTheDefault() throws Exception {
        File def = new File(ctx.getFilesDir(), "python/yt_proxy.py");
        // With no active script, the default file is returned.
        assertEquals(def, ServerLibrary.resolveActiveScript(ctx, def));
        // A blank name gets the default server name.
        ServerLibrary.Entry one = ServerLibrary.addFromText(ctx, "  ", "print(1)");
        assertEquals("خادم بدون اسم", one.name);
        ServerLibrary.setActiveId(ctx, one.id);
        File f = ServerLibrary.resolveActiveScript(ctx, def);
        assertEquals("print(1)", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        // Once the active script's file is gone, resolving falls back to the default, and the
        // default becomes active again.
        assertTrue(f.delete());
        assertEquals(def, ServerLibrary.resolveActiveScript(ctx, def));
        assertTrue(ServerLibrary.isDefaultActive(ctx));

        // An unknown active id is handled the same way.
        ServerLibrary.setActiveId(ctx, "missing");
        assertEquals(def, ServerLibrary.resolveActiveScript(ctx, def));
        assertTrue(ServerLibrary.isDefaultActive(ctx));

        ServerLibrary.Entry two = ServerLibrary.addFromText(ctx, "two", "print(2)");
        ServerLibrary.setActiveId(ctx, two.id);
        File twoFile = ServerLibrary.resolveActiveScript(ctx, def);
        // Deleting the active entry deletes its file and makes the default active again.
        ServerLibrary.delete(ctx, two.id);
        assertFalse(twoFile.exists());
        assertTrue(ServerLibrary.isDefaultActive(ctx));
    }
}
