/*
 * Shows a launch overlay over an activity's content, at most once per process. The app icon scales
 * and fades in at the centre, and a badge sits near the bottom. The overlay fades out after a hold
 * time or on a tap. The icon comes from a drawable looked up by name and decoded at reduced size;
 * if it or the content view is missing, nothing is added. While the overlay is up, bars switches
 * the system bars to the overlay colours; when it is removed, Theme.applyWindow restores the theme
 * colours.
 */
package com.welmerel.m3upip;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

/** يشتغل مرة واحدة وقت فتح البرنامج: أيقونة التطبيق + شارة الصانع */
public final class Splash {

    private Splash() {}

    private static final long HOLD_MS = 2600;
    private static final long FADE_MS = 450;

    /**
     * Static, so the flag lasts for the whole process rather than one activity; a second activity
     * or a recreated one gets no splash.
     */
    private static boolean shown = false;
    private static final int BAR_TOP = 0xFFFFFFFF, BAR_BOTTOM = 0xFFFFFFFF;

    /** يضيف بدش الترحيب فوق محتوى الشاشة الحالية (يختفي بعد ثوانٍ). بدون صورة = لا شيء. */
    public static void show(final Activity a) {
        if (shown) return;
        // Set before the null checks, so an attempt that finds no content view or icon still uses
        // up the single showing.
        shown = true;
        final ViewGroup content = a.getWindow().findViewById(android.R.id.content);
        // Asks for an icon about 400 px wide, which is enough for the 160 dp image view on common
        // densities without decoding a much larger bitmap.
        final Bitmap b = load(a, "ic_launcher", 400);
        if (content == null || b == null) return;

        final FrameLayout splash = new FrameLayout(a);
        // A clickable overlay takes the touches itself, so taps do not reach the screen underneath
        // while it is visible.
        splash.setClickable(true);
        splash.setBackgroundColor(BAR_TOP);

        ImageView iv = new ImageView(a);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setImageBitmap(b);
        splash.addView(iv, new FrameLayout.LayoutParams(Theme.dp(a, 160), Theme.dp(a, 160), Gravity.CENTER));
        // Starting state for the entry animation: invisible and at 85% size, growing to full size
        // over 600 ms.
        iv.setAlpha(0f); iv.setScaleX(0.85f); iv.setScaleY(0.85f);
        iv.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(600).start();

        /* شارة الصانع — الضغط يفتح المدونة */
        ZexBadge badge = new ZexBadge(a, 44, 0xFF6B7280, 0xFF111827, Theme.ACCENT2, Theme.ACCENT);
        badge.setContentDescription("Built by Acme Apps — افتح المدونة");
        badge.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Any failure to start the view activity is swallowed, for example when no app can
            // open the link, so the splash keeps running.
            try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example"))); } catch (Exception ignored) {} } });
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        bp.bottomMargin = Theme.dp(a, 56);
        splash.addView(badge, bp);
        badge.play(500);

        // Switches the bars before the overlay is attached, so the bars match the overlay
        // background as soon as it appears.
        bars(a, true);

        content.addView(splash, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Bound to the main looper, so close always runs on the UI thread, where touching views is
        // allowed.
        final Handler h = new Handler(Looper.getMainLooper());
        final Runnable close = new Runnable() { @Override public void run() {
            // The tag guards against a second run: a tap and the timer can both call close, and
            // only the first starts the fade. The parent check stops the work after the overlay
            // has been removed.
            if (splash.getParent() == null || splash.getTag() != null) return;
            splash.setTag("x");
            splash.animate().alpha(0f).setDuration(FADE_MS).withEndAction(new Runnable() {
                // Recycles the bitmap only after the overlay has been removed, so the image view
                // no longer draws it; the bars go back to the theme at the same moment.
                @Override public void run() { content.removeView(splash); bars(a, false); b.recycle(); }
            }).start();
        } };
        splash.setOnClickListener(new View.OnClickListener() {
            // A tap cancels the pending timer and closes at once. Taps on the badge go to the
            // badge's own listener and do not close the overlay.
            @Override public void onClick(View v) { h.removeCallbacks(close); close.run(); } });
        h.postDelayed(close, HOLD_MS);
    }

    /** true: شريطا الحالة والتنقل أبيضان بأيقونات داكنة للبدش، false: يرجّع ألوان الثيم */
    static void bars(Activity a, boolean on) {
        if (on) {
            Window w = a.getWindow();
            w.setStatusBarColor(BAR_TOP);
            w.setNavigationBarColor(BAR_BOTTOM);
            View v = w.getDecorView();
            int f = v.getSystemUiVisibility();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) f |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;   // أيقونات داكنة على فاتح
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) f |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            v.setSystemUiVisibility(f);
        } else Theme.applyWindow(a);   // يرجّع ألوان الثيم الأصلية
    }

    /**
     * Decodes in two passes. The first reads only the dimensions; the second decodes with a
     * power-of-two sample size. Returns null if no drawable has that name or if decoding throws,
     * including running out of memory.
     */
    private static Bitmap load(Activity a, String name, int target) {
        int id = a.getResources().getIdentifier(name, "drawable", a.getPackageName());
        if (id == 0) return null;
        try {   // يصغّر أثناء القراءة ليوفّر الذاكرة
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            o.inScaled = false;
            BitmapFactory.decodeResource(a.getResources(), id, o);
            int s = 1;
            while (o.outWidth / (s * 2) >= target) s *= 2;
            o.inJustDecodeBounds = false;
            o.inSampleSize = s;
            return BitmapFactory.decodeResource(a.getResources(), id, o);
        } catch (Throwable t) { return null; }
    }
}
