/*
 * Holds the app's current light or dark colour set in public static fields, chosen from a saved
 * mode and one of the accent palettes. It also offers helpers for sizes, drawables and touch
 * feedback. init reads the preferences and fills every colour field. setMode and setPalette only
 * write the preferences, so the fields change at the next init, and signature lets a caller see
 * whether the stored choice has changed. Helpers such as brand, applyWindow and paletteColors read
 * the fields when they are called, so their results depend on the last init.
 */
package com.welmerel.m3upip;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

/** ثيم فاتح/داكن + ألوان + دوال رسم صغيرة. يحفظ اختيار المستخدم في الذاكرة الدائمة */
public final class Theme {

    private Theme() {}

    private static final String PREFS = "zex_theme";
    /**
     * Stored under the key "mode"; init treats any value other than MODE_LIGHT or MODE_DARK as
     * following the system night setting.
     */
    public static final int MODE_SYSTEM = 0, MODE_LIGHT = 1, MODE_DARK = 2;
    /**
     * Indexed in parallel with the rows of PALETTES, so the two must keep the same order and
     * length.
     */
    public static final String[] PALETTE_NAMES = {"بنفسجي", "أزرق", "أخضر", "برتقالي", "وردي"};
    /**
     * كل ثيم = [accent داكن=0, brand داكن=1, accent فاتح=2, brand فاتح=3].
     */
    private static final int[][] PALETTES = {
            {0xFF8577FF, 0xFF35D6F0, 0xFF5B4BFF, 0xFF0FA9C9},   // بنفسجي (افتراضي)
            {0xFF5AA2FF, 0xFF35E0C2, 0xFF1565E0, 0xFF0E9F8E},   // أزرق
            {0xFF2ED08F, 0xFFB6F04D, 0xFF0B8457, 0xFF6BA300},   // أخضر
            {0xFFFF8A4C, 0xFFFFC94D, 0xFFC74B00, 0xFFD99A00},   // برتقالي
            {0xFFFF6B9D, 0xFFB36CFF, 0xFFD81B60, 0xFF8E44D9},   // وردي
    };

    // ألوان الثيم الحالي (تُضبط في init)
    public static int YOUTUBE_RED;
    public static int BG, SURFACE, SURFACE_ALT, TEXT, TEXT_DIM, DIVIDER, SUCCESS, DANGER;
    public static int ACCENT, ACCENT2, ACCENT_TEXT, ON_ACCENT;
    /**
     * Stays true until init runs, so paletteColors and themeRes called earlier use the dark
     * variants.
     */
    public static boolean dark = true;
    public static int mode, palette;

    public static void init(Context c) {
        SharedPreferences p = prefs(c);
        mode = p.getInt("mode", MODE_SYSTEM);
        palette = p.getInt("palette", 0);
        // An out-of-range stored index falls back to the first palette for this run only; the bad
        // value stays in the preferences.
        if (palette < 0 || palette >= PALETTES.length) palette = 0;
        if (mode == MODE_LIGHT) dark = false;
        else if (mode == MODE_DARK) dark = true;
        else dark = (c.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

        int[] pal = PALETTES[palette];
        YOUTUBE_RED = 0xFFFF3B30;
        if (dark) {
            BG = 0xFF0B0F1A;
            SURFACE = 0xFF141A2B;
            SURFACE_ALT = 0xFF1E2640;
            TEXT = 0xFFF1F3FA;
            TEXT_DIM = 0xFF9AA3BF;
            DIVIDER = 0xFF232C47;
            SUCCESS = 0xFF3DDC97;
            DANGER = 0xFFFF6B7A;
            ACCENT = pal[0];
            ACCENT2 = pal[1];
        } else {
            BG = 0xFFF3F4FB;
            SURFACE = 0xFFFFFFFF;
            SURFACE_ALT = 0xFFE9EBF7;
            TEXT = 0xFF12172B;
            TEXT_DIM = 0xFF5E668A;
            DIVIDER = 0xFFDDE0F0;
            SUCCESS = 0xFF12A46C;
            DANGER = 0xFFD93A4C;
            ACCENT = pal[2];
            ACCENT2 = pal[3];
        }
        /* لون النص فوق لون التمييز: أبيض أو داكن حسب التباين الأعلى */
        ACCENT_TEXT = ACCENT;
        // Picks whichever of the two text colours has the higher contrast ratio against the
        // accent; a tie goes to white.
        ON_ACCENT = (contrast(0xFFFFFFFF, ACCENT) >= contrast(0xFF0B0F1A, ACCENT)) ? 0xFFFFFFFF : 0xFF0B0F1A;
    }

    /** يتغيّر متى تغيّر الشكل (الوضع أو لوحة الألوان) */
    public static int signature(Context c) {
        SharedPreferences p = prefs(c);
        // Packs both choices into one number, for example dark mode (2) with palette 3 gives 23.
        // The number is distinct as long as the palette index stays below 10.
        return p.getInt("mode", MODE_SYSTEM) * 10 + p.getInt("palette", 0);
    }

    public static void setMode(Context c, int m) {
        // Stores the value as given, without checking it; the colour fields pick it up only when
        // init is called again.
        prefs(c).edit().putInt("mode", m).apply();
    }

    public static void setPalette(Context c, int p) {
        // Stores the value as given, without checking it; init later replaces an out-of-range
        // index with 0.
        prefs(c).edit().putInt("palette", p).apply();
    }

    /** ألوان معاينة لثيم: [تمييز، تمييز 2] حسب الثيم الحالي (غامق/فاتح) */
    public static int[] paletteColors(int p) {
        // p must be between 0 and paletteCount()-1, since there is no bounds check. The light or
        // dark half of the row is chosen by the current dark flag, not by the stored mode.
        int[] a = PALETTES[p];
        return dark ? new int[]{a[0], a[1]} : new int[]{a[2], a[3]};
    }

    public static int paletteCount() {
        return PALETTES.length;
    }

    /** ستايل التطبيق المطابق (فاتح/داكن) */
    public static int themeRes() {
        return dark ? R.style.AppDark : R.style.AppLight;
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static double luminance(int c) {
        // Relative luminance: a weighted sum of the linearised sRGB channels. It is 0 for black
        // and 1 for white.
        return 0.2126 * chan(Color.red(c)) + 0.7152 * chan(Color.green(c)) + 0.0722 * chan(Color.blue(c));
    }

    private static double chan(int v) {
        double n = v / 255.0;
        // Undoes the sRGB gamma curve: small values are scaled linearly, and larger ones use the
        // 2.4 power curve.
        return n <= 0.03928 ? n / 12.92 : Math.pow((n + 0.055) / 1.055, 2.4);
    }

    /** لون النص/الأيقونة فوق خلفية: أبيض أو داكن حسب التباين الأعلى */
    public static int onColor(int bg) {
        // Example: on a white background, white scores a contrast of 1 and the dark colour scores
        // much higher, so the dark colour is returned.
        return contrast(0xFFFFFFFF, bg) >= contrast(0xFF0B0F1A, bg) ? 0xFFFFFFFF : 0xFF0B0F1A;
    }

    private static double contrast(int fg, int bg) {
        double l1 = luminance(fg), l2 = luminance(bg);
        // Symmetric in fg and bg, and ranges from 1 (equal luminance) to 21 (black against white).
        return (Math.max(l1, l2) + 0.05) / (Math.min(l1, l2) + 0.05);
    }

    /** تدرّج (تمييز → تمييز 2) حسب الثيم الحالي؛ pill = دائري */
    public static GradientDrawable brand(int r, boolean pill) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{ACCENT, ACCENT2});
        // In pill mode the shape is an oval and r is ignored; otherwise r becomes the corner
        // radius.
        if (pill) g.setShape(GradientDrawable.OVAL); else g.setCornerRadius(r);
        return g;
    }

    /* ===== شريط النظام ===== */

    /** يضبط خلفية النافذة وشريط الحالة والتنقّل وأيقوناتهما حسب الثيم الحالي */
    public static void applyWindow(Activity a) {
        android.view.Window w = a.getWindow();
        w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(BG));
        w.setStatusBarColor(BG);
        w.setNavigationBarColor(BG);
        android.view.View v = w.getDecorView();
        int f = v.getSystemUiVisibility();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Clearing the light flag gives light icons on a dark bar, and setting it gives dark
            // icons; on versions before M the flag is left as it was.
            if (dark) f &= ~android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;   // أيقونات فاتحة
            else f |= android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;         // أيقونات داكنة
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (dark) f &= ~android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            else f |= android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        v.setSystemUiVisibility(f);
    }

    /* ===== أحجام برمجية سريعة ===== */
    public static int dp(Context c, int v) {
        // Adding 0.5 before the cast rounds to the nearest pixel, for example 160 dp at density
        // 2.75 gives 440.5, which becomes 440.
        return (int) (v * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Same conversion as dp, but without rounding, for values that take fractional pixels.
     */
    public static float dpf(Context c, float v) {
        return v * c.getResources().getDisplayMetrics().density;
    }

    public static float sp(Context c, float v) {
        return android.util.TypedValue.applyDimension(
                android.util.TypedValue.COMPLEX_UNIT_SP, v, c.getResources().getDisplayMetrics());
    }

    /* ===== رسم ===== */
    public static int alpha(int color, int a) {
        // Replaces the colour's alpha byte with a, which should be 0–255. For example, 0x33 gives
        // about 20% opacity on the same RGB.
        return (a << 24) | (color & 0x00FFFFFF);
    }

    public static GradientDrawable fill(int color, int radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(radiusDp);
        return g;
    }

    public static GradientDrawable stroke(int fill, int line, int widthDp, int radiusDp) {
        GradientDrawable g = fill(fill, radiusDp);
        // The stroke width and colour go on top of the rounded fill built by fill.
        g.setStroke(widthDp, line);
        return g;
    }

    public static GradientDrawable oval(int color) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(color);
        return g;
    }

    /** موجة ضغط فوق خلفية (أو بدونها) بزوايا مدوّرة */
    public static android.graphics.drawable.Drawable rippleOver(android.graphics.drawable.Drawable bg, int color, int radiusDp) {
        android.content.res.ColorStateList cs = android.content.res.ColorStateList.valueOf(alpha(color, 0x33));
        // The third argument is the mask, which only limits where the ripple is drawn; its opaque
        // colour is not shown. The ripple colour itself is 0x33 alpha over the given RGB.
        return new android.graphics.drawable.RippleDrawable(cs, bg, fill(0xFFFFFFFF, radiusDp));
    }

    /** موجة ضغط فوق خلفية دائرية */
    public static android.graphics.drawable.Drawable rippleOverOval(android.graphics.drawable.Drawable bg, int color) {
        android.content.res.ColorStateList cs = android.content.res.ColorStateList.valueOf(alpha(color, 0x33));
        return new android.graphics.drawable.RippleDrawable(cs, bg, oval(0xFFFFFFFF));
    }

    /** تأثير ضغطة مادي بدون خلفية */
    public static android.graphics.drawable.Drawable ripple(int color, int radiusDp) {
        // With no content drawable, only the ripple, clipped to the rounded mask, appears on
        // press.
        return rippleOver(null, color, radiusDp);
    }

    /** يصغّر الزر قليلاً لحظة اللمس ثم يرجعه */
    public static void pressable(final android.view.View v) {
        // Replaces any touch listener already set on the view.
        v.setOnTouchListener(new android.view.View.OnTouchListener() {
            @Override
            public boolean onTouch(android.view.View b, android.view.MotionEvent e) {
                switch (e.getActionMasked()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        b.animate().scaleX(0.96f).scaleY(0.96f).setDuration(90).start();
                        break;
                    case android.view.MotionEvent.ACTION_UP:
                    // CANCEL also restores the scale, so a gesture taken over by a parent, such as
                    // a scroll, does not leave the view shrunk.
                    case android.view.MotionEvent.ACTION_CANCEL:
                        b.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
                        break;
                }
                return false;   // false ⇒ الأثر الأصلي (الموجة) يشتغل عادي
            }
        });
    }

    /** يظهر بحركة نعومة */
    public static void fadeIn(android.view.View v) {
        // Sets alpha to zero first, so the animation always starts from invisible, even if the
        // view was already showing.
        v.setAlpha(0f);
        v.animate().alpha(1f).setDuration(220).start();
    }
}
