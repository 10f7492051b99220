/*
 * Checks under Robolectric that Theme picks white text on dark colours and near-black text on
 * light ones, and that a stored palette index Theme does not know gives way to palette 0 when
 * Theme.init runs.
 */
package com.welmerel.m3upip;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    @Test
    public void onColorPicksTheMoreReadableText() {
        assertEquals(0xFFFFFFFF, Theme.onColor(0xFF000000));
        assertEquals(0xFFFFFFFF, Theme.onColor(0xFF1565E0));
        assertEquals(0xFF0B0F1A, Theme.onColor(0xFFFFFFFF));
        assertEquals(0xFF0B0F1A, Theme.onColor(0xFFFFEB3B));
    }

    @Test
    public void unknownPaletteFallsBackToTheFirst() {
        Context ctx = Support.app();
        Theme.setMode(ctx, Theme.MODE_LIGHT);
        Theme.setPalette(ctx, 7);
        assertEquals(17, Theme.signature(ctx));
        Theme.init(ctx);
        assertEquals(0, Theme.palette);
        assertEquals(Theme.paletteColors(0)[0], Theme.ACCENT);
        // The text colour on the accent follows the fallback accent, not the unknown palette.
        assertEquals(Theme.onColor(Theme.ACCENT), Theme.ON_ACCENT);
    }
}
