/*
 * Builds icon drawables, icon views, rounded ripple buttons and circular badges in code, loading
 * drawables by resource name and sizing them in dp. get looks up and tints a drawable. image wraps
 * it in an ImageView whose width and height are the same dp size. button and badge place such an
 * image inside a styled container. button sets its label in Fonts.bold(), and badge draws its
 * circle with Theme.oval.
 */
package com.welmerel.m3upip;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * أدوات لبناء أيقونات وأزرار من موارد drawable بالاسم.
 */
public final class Icons {

    private Icons() { }

    public static int dp(Context ctx, int v) {
        // Multiplies by the screen density and truncates. For example, 12 dp at density 2.625
        // gives 31.5, which becomes 31 px.
        return (int) (v * ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * يحمّل drawable من الموارد بالاسم، أو null إن لم يوجد.
     * يطبّق tint إن تم تمريره وإلا يستخدم الرسم الأصلي.
     */
    public static Drawable get(Context ctx, String name, int tint, int sizeDp) {
        int resId = ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
        // getIdentifier returns 0 for an unknown name, so get returns null and image then shows an
        // empty ImageView.
        if (resId == 0) return null;
        // mutate gives this drawable its own state, so the tint below does not change other users
        // of the same resource.
        Drawable d = ctx.getResources().getDrawable(resId).mutate();
        // A tint of 0 means no tint, so fully transparent black cannot be requested as a tint
        // color.
        if (tint != 0) d.setTint(tint);
        int px = dp(ctx, sizeDp);
        // The bounds are square, with both sides equal to sizeDp converted to pixels.
        d.setBounds(0, 0, px, px);
        return d;
    }

    /** ImageView مصغّر بأيقونة tintable. */
    public static ImageView image(Context ctx, String name, int tint, int sizeDp) {
        ImageView iv = new ImageView(ctx);
        iv.setImageDrawable(get(ctx, name, tint, sizeDp));
        iv.setLayoutParams(new LinearLayout.LayoutParams(dp(ctx, sizeDp), dp(ctx, sizeDp)));
        return iv;
    }

    /**
     * يبني زرًا مع ripple + أيقونة + نص بالخطّ العريض.
     */
    public static LinearLayout button(Context ctx, String icon, String text,
                                       int bg, int fg) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        row.setClickable(true);
        row.setMinimumHeight(dp(ctx, 48));
        row.setPadding(dp(ctx, 16), dp(ctx, 12), dp(ctx, 16), dp(ctx, 12));

        // خلفية مستديرة الزوايا داخل Ripple بلون النص الشفاف.
        GradientDrawable rounded = new GradientDrawable();
        rounded.setColor(bg);
        rounded.setCornerRadius(dp(ctx, 12));
        // The ripple keeps fg's RGB and forces the alpha to 0x33. For example, white 0xFFFFFFFF
        // becomes 0x33FFFFFF, about 20% opacity. The rounded background also serves as its mask
        // because the mask argument is null.
        RippleDrawable ripple =
            new RippleDrawable(
                ColorStateList.valueOf(
                    (fg & 0x00FFFFFF) | 0x33000000),
                rounded, null);
        row.setBackground(ripple);

        // الأيقونة.
        row.addView(image(ctx, icon, fg, 20));

        // النص.
        TextView tv = new TextView(ctx);
        tv.setText(text);
        tv.setTextColor(fg);
        tv.setTextSize(15);
        // Until Fonts.init has loaded the Cairo font, Fonts.bold() returns Typeface.DEFAULT_BOLD.
        tv.setTypeface(Fonts.bold());
        tv.setPadding(dp(ctx, 8), 0, 0, 0);
        row.addView(tv);

        return row;
    }

    /**
     * شارة دائرية مع أيقونة في وسطها.
     */
    public static FrameLayout badge(Context ctx, String icon,
                                    int iconTint, int badgeColor,
                                    int badgeSize, int iconSize) {
        FrameLayout root = new FrameLayout(ctx);
        root.setBackground(Theme.oval(badgeColor));

        ImageView iv = image(ctx, icon, iconTint, iconSize);
        FrameLayout.LayoutParams lp =
            new FrameLayout.LayoutParams(
                dp(ctx, iconSize), dp(ctx, iconSize), Gravity.CENTER);
        iv.setLayoutParams(lp);
        root.addView(iv);

        // The badge is sized with LinearLayout params, so it expects to be added to a
        // LinearLayout.
        root.setLayoutParams(new LinearLayout.LayoutParams(
            dp(ctx, badgeSize), dp(ctx, badgeSize)));
        return root;
    }
}
