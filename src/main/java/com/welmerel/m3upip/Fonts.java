package com.welmerel.m3upip;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * تحميل خطّ Cairo من assets/fonts/ وتطبيقه على الواجهة،
 * مع الحفاظ على وزن Bold حيث كان؛ وإلا فكل ما عداه Regular.
 *
 * إن تعذّر تحميل الخطّين: يُستخدم Typeface.DEFAULT / DEFAULT_BOLD كبديل آمن.
 */
public final class Fonts {

    private static Typeface regular = Typeface.DEFAULT;
    private static Typeface bold    = Typeface.DEFAULT_BOLD;
    private static boolean loaded = false;

    private Fonts() { }

    /** الاستدعاءات اللاحقة لا تفعل شيئًا. */
    public static void init(Context ctx) {
        if (loaded) return;
        // Set before loading, so a failed load is not retried and later calls keep the defaults.
        loaded = true;
        try {
            regular = Typeface.createFromAsset(ctx.getAssets(), "fonts/cairo_regular.ttf");
            bold    = Typeface.createFromAsset(ctx.getAssets(), "fonts/cairo_bold.ttf");
        } catch (Throwable t) {
            // الأصول ناقصة: نبقى على الخطّ الافتراضي.
            regular = Typeface.DEFAULT;
            // Both faces are reset together, so a loaded regular face is never paired with the
            // default bold one.
            bold    = Typeface.DEFAULT_BOLD;
        }
    }

    public static Typeface regular() { return regular; }
    public static Typeface bold()    { return bold; }

    /**
     * يطبّق الخطّ المناسب على view وكل أبنائه. لو كان الأصل Bold يُحفظ Bold.
     */
    public static void apply(View v) {
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            Typeface old = tv.getTypeface();
            // The identity check keeps views already given our bold face bold even when isBold()
            // does not report it.
            boolean isBold = (old != null && (old == bold || old.isBold()));
            tv.setTypeface(isBold ? bold : regular);
        }
        // Recurses through the whole tree; before init() the default faces are applied.
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                apply(vg.getChildAt(i));
            }
        }
    }
}
