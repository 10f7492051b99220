/*
 * Draws an animated brand badge: a fixed mark with four pieces (a divider and three text images)
 * that slide out from behind it and fade in. Every position is in design units on a 1351 by 297
 * canvas, multiplied by a single scale taken from the requested height. The constructor loads the
 * bitmaps and tints them through color filters. play() runs an animator that feeds setProgress,
 * and onDraw turns that one progress value into a staggered slide for each piece plus a bounce of
 * the mark.
 */
package com.welmerel.m3upip;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public final class ZexBadge extends View {

    private static final float W = 1351f, H = 297f;
    private static final float MARK_W = 531f;
    private static final float BUILT_X = 638f,  BUILT_Y = 36f;
    private static final float ZEX_X   = 633f,  ZEX_Y   = 113f;
    private static final float STUDIO_X = 888f, STUDIO_Y = 113f;
    private static final float DIV_X = 564f,    DIV_Y = 22f;
    /**
     * Design x where every sliding piece begins. It lies inside the mark, which spans design x 0
     * to 531.
     */
    private static final float ORIGIN_X = 330f;

    private final Bitmap mark, div, built, zex, studio;
    private final Paint pMark = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint pDiv  = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint pBuilt  = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint pZex    = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint pStudio = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF r = new RectF();
    private final float scale;
    private float progress = 0f;
    private ValueAnimator anim;

    public ZexBadge(Context ctx, int heightDp,
                    int builtColor, int studioColor, int accentA, int accentB) {
        super(ctx);
        mark   = load(ctx, "zex_mark");
        div    = load(ctx, "zex_div");
        built  = load(ctx, "zex_built");
        zex    = load(ctx, "zex_zex");
        studio = load(ctx, "zex_studio");
        // Dividing by H makes H times scale equal the converted height, so the whole canvas scales
        // uniformly to that height.
        scale = Theme.dp(ctx, heightDp) / H;
        // SRC_IN keeps each bitmap's alpha shape and replaces its color, so the text images come
        // out as solid single colors.
        pBuilt.setColorFilter(new PorterDuffColorFilter(builtColor, PorterDuff.Mode.SRC_IN));
        pStudio.setColorFilter(new PorterDuffColorFilter(studioColor, PorterDuff.Mode.SRC_IN));
        // The dark end is accentB pulled 20% toward black and the light end is accentA pulled 25%
        // toward white.
        ColorMatrixColorFilter accent =
            accentFilter(blend(accentB, 0xFF000000, 0.20f), blend(accentA, 0xFFFFFFFF, 0.25f));
        pMark.setColorFilter(accent);
        pDiv.setColorFilter(accent);
        pZex.setColorFilter(accent);
        // Pieces are placed by absolute x offsets, so mirroring for right-to-left locales would
        // break the layout.
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        setContentDescription("Built by ZexStudio");
    }

    private static Bitmap load(Context ctx, String name) {
        int id = ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Bitmaps stay at their stored pixel size, since the piece and mark sizes are taken as
        // design units times scale.
        o.inScaled = false;
        return BitmapFactory.decodeResource(ctx.getResources(), id, o);
    }

    /**
     * Linear per-channel interpolation that ignores the input alpha and forces it opaque. For
     * example, a red of 200 blended toward 0 at t 0.2 gives 200 - 40 = 160.
     */
    public static int blend(int a, int b, float t) {
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        return 0xFF000000
            | ((int) (ar + (br - ar) * t) << 16)
            | ((int) (ag + (bg - ag) * t) << 8)
            |  (int) (ab + (bb - ab) * t);
    }

    // Maps channel value 0 to the dark color and 255 to the light color.
    private static ColorMatrixColorFilter accentFilter(int dark, int light) {
        float dr = (dark >> 16) & 0xFF, dg = (dark >> 8) & 0xFF, db = dark & 0xFF;
        float fr = (light >> 16) & 0xFF, fg = (light >> 8) & 0xFF, fb = light & 0xFF;
        // Each output channel is c * (light - dark) / 255 + dark, and alpha passes unchanged. For
        // example, with dark 20 and light 220, red 128 becomes about 120.
        float[] m = {
            (fr - dr) / 255f, 0, 0, 0, dr,
            0, (fg - dg) / 255f, 0, 0, dg,
            0, 0, (fb - db) / 255f, 0, db,
            0, 0, 0, 1, 0
        };
        return new ColorMatrixColorFilter(new ColorMatrix(m));
    }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        // The 10% extra height leaves room for the mark's bounce, which grows it 6% about its
        // center.
        setMeasuredDimension((int) Math.ceil(W * scale) + 2, (int) Math.ceil(H * scale * 1.10f));
    }

    public void setProgress(float progress) { this.progress = progress; invalidate(); }

    public void play(long delayMs) {
        // Cancelling first stops an old animator from still writing progress alongside the new
        // one.
        if (anim != null) anim.cancel();
        // Resetting to zero keeps every piece hidden during the start delay.
        setProgress(0f);
        anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setStartDelay(delayMs);
        anim.setDuration(1300);
        anim.setInterpolator(new DecelerateInterpolator(1.2f));
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator a) {
                setProgress((float) a.getAnimatedValue());
            }
        });
        anim.start();
    }

    @Override protected void onDetachedFromWindow() {
        if (anim != null) anim.cancel();
        super.onDetachedFromWindow();
    }

    // Ease-out quadratic over the part of the timeline that starts at `start`.
    private static float easeOutWindow(float global, float start) {
        // Every window ends at progress 1. For example, with start 0.34 and progress 0.67, x is
        // 0.5 and the result is 1 - 0.25 = 0.75.
        float x = (global - start) / (1f - start);
        if (x < 0f) x = 0f;
        if (x > 1f) x = 1f;
        x = 1f - x;
        return 1f - x * x;
    }

    private void piece(Canvas c, Bitmap b, Paint paint, float designX, float designY,
                       float eased, float ox, float oy) {
        // A piece whose window hasn't started yet is skipped entirely.
        if (eased <= 0f) return;
        // Alpha reaches full opacity once eased is about 0.67, before the slide has finished.
        paint.setAlpha((int) (Math.min(1f, eased * 1.5f) * 255));
        // Slides from ORIGIN_X at eased 0 to designX at eased 1, in design units times scale.
        float cx = ox + (ORIGIN_X + (designX - ORIGIN_X) * eased) * scale;
        float cy = oy + designY * scale;
        r.set(cx, cy, cx + b.getWidth() * scale, cy + b.getHeight() * scale);
        c.drawBitmap(b, null, r, paint);
    }

    @Override protected void onDraw(Canvas c) {
        // These offsets center the scaled design canvas inside the measured view.
        float ox = (getWidth() - W * scale) / 2f;
        float oy = (getHeight() - H * scale) / 2f;

        c.save();
        // Anything left of design x 500 is clipped, so the pieces seem to emerge from under the
        // mark.
        c.clipRect(ox + 500f * scale, 0f, getWidth(), getHeight());
        piece(c, div,   pDiv,   DIV_X,     DIV_Y,    easeOutWindow(progress, 0.00f), ox, oy);
        piece(c, built, pBuilt, BUILT_X,   BUILT_Y,  easeOutWindow(progress, 0.12f), ox, oy);
        piece(c, zex,   pZex,   ZEX_X,     ZEX_Y,    easeOutWindow(progress, 0.22f), ox, oy);
        piece(c, studio,pStudio,STUDIO_X,  STUDIO_Y, easeOutWindow(progress, 0.34f), ox, oy);
        c.restore();

        // Peaks at 1.06 near progress 0.36 and is back to exactly 1 from progress about 0.71 on.
        float bounce = 1f + 0.06f * (float) Math.sin(Math.min(1f, progress * 1.4f) * Math.PI);
        c.save();
        c.scale(bounce, bounce,
            ox + MARK_W * scale / 2f, oy + H * scale / 2f);
        r.set(ox, oy, ox + MARK_W * scale, oy + H * scale);
        // The mark is drawn after the pieces so it covers where they start.
        c.drawBitmap(mark, null, r, pMark);
        c.restore();
    }
}
