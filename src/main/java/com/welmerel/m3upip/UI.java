/*
 * Builds the app's screens in code rather than from XML: static factories create themed text,
 * fields, cards, rows, headers and icon buttons, and lpm turns dp margins into layout params with
 * start and end margins. Dlg assembles a card dialog: the constructor builds the header, a
 * height-capped scrolling body and a hidden button row, callers fill it through chained calls, and
 * show() applies fonts and displays it. choice, confirm, input and showServerLog are ready-made
 * dialogs built on Dlg. The server-log dialog polls PythonEmbeddedManager and starts or stops
 * YtProxyServerService.
 */
package com.welmerel.m3upip;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A small view-building toolkit used instead of XML layouts.
 */
public final class UI {

    /**
     * Shorthand for the two special LayoutParams sizes, so callers can mix them with pixel sizes
     * in lp, lpm and weightH.
     */
    public static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    public static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;

    private UI() {
    }

    /**
     * Converts dp to pixels by delegating to Theme.dp; every size below goes through it except the
     * explicit w and h passed to lp, lpm and weightH, which are used as given.
     */
    public static int dp(Context ctx, int dp) {
        return Theme.dp(ctx, dp);
    }

    /** Force a subtree to right-to-left regardless of text language. */
    public static void rtl(View v) {
        v.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    }

    /* --------------- text ------------------------------------------ */

    public static TextView text(Context ctx, CharSequence s, int sizeSp, int color, boolean bold) {
        // setTextSize with a bare number uses sp units, so sizeSp scales with the user's font
        // setting.
        TextView t = new TextView(ctx);
        t.setText(s);
        t.setTextSize(sizeSp);
        t.setTextColor(color);
        t.setTypeface(bold ? Fonts.bold() : Fonts.regular());
        return t;
    }

    /* --------------- layout params -------------------------------- */

    public static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    /**
     * Margins arrive in dp, but w and h are used unconverted, so they must already be pixels or
     * WRAP/MATCH.
     */
    public static LinearLayout.LayoutParams lpm(Context ctx, int w, int h,
                                                int marginStartDp, int marginTopDp,
                                                int marginEndDp, int marginBottomDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        // Left and right stay 0 here; the horizontal margins go in as start and end below, so they
        // swap sides under RTL. For example, lpm(ctx, WRAP, WRAP, 12, 0, 8, 0) gives 12dp on the
        // right and 8dp on the left in an RTL row.
        p.setMargins(0, dp(ctx, marginTopDp), 0, dp(ctx, marginBottomDp));
        p.setMarginStart(dp(ctx, marginStartDp));
        p.setMarginEnd(dp(ctx, marginEndDp));
        return p;
    }

    /**
     * Width 0 with a weight makes a horizontal LinearLayout share leftover width between weighted
     * children by their weights.
     */
    public static LinearLayout.LayoutParams weightH(int h, float weight) {
        return new LinearLayout.LayoutParams(0, h, weight);
    }

    /* --------------- controls -------------------------------------- */

    /**
     * Creates a bare icon button (no label), used for every icon-only
     * affordance in the app.
     */
    public static ImageView iconButton(Context ctx, String iconKey, int tint, int backgroundColor, int sizeDp) {
        ImageView iv = new ImageView(ctx);
        iv.setScaleType(ImageView.ScaleType.CENTER);
        iv.setImageDrawable(Icons.get(ctx, iconKey, tint, 24));
        iv.setClickable(true);
        // A backgroundColor of 0 means no fill, only an oval ripple in the tint color; any other
        // value gets a filled oval under the ripple.
        iv.setBackground(backgroundColor == 0
                ? Theme.rippleOverOval(null, tint)
                : Theme.rippleOverOval(Theme.oval(backgroundColor), tint));
        // The view is square at sizeDp, while the icon drawable is always requested at 24 and
        // centered without scaling.
        iv.setLayoutParams(new LinearLayout.LayoutParams(dp(ctx, sizeDp), dp(ctx, sizeDp)));
        Theme.pressable(iv);
        return iv;
    }

    public static void setIcon(ImageView v, String key, int tint) {
        // Swaps the drawable in place at the same size iconButton uses; the background is left
        // unchanged.
        v.setImageDrawable(Icons.get(v.getContext(), key, tint, 24));
    }

    public static EditText field(Context ctx, String hint, boolean singleLine) {
        EditText e = new EditText(ctx);
        e.setHint(hint);
        e.setTextSize(15);
        e.setTextColor(Theme.TEXT);
        e.setHintTextColor(Theme.TEXT_DIM);
        e.setTypeface(Fonts.regular());
        // setSingleLine also rewrites the input type, so the no-suggestions flag is ORed in after
        // it and keeps whatever setSingleLine set.
        e.setSingleLine(singleLine);
        e.setBackground(Theme.stroke(Theme.SURFACE_ALT, Theme.DIVIDER, dp(ctx, 1), dp(ctx, 12)));
        e.setPadding(dp(ctx, 16), dp(ctx, 12), dp(ctx, 16), dp(ctx, 12));
        e.setMinHeight(dp(ctx, 48));
        e.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // disable keyboard suggestions
        e.setInputType(e.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        return e;
    }

    /** A generic card container with a stroked rounded surface. */
    public static LinearLayout card(Context ctx) {
        LinearLayout c = new LinearLayout(ctx);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(Theme.stroke(Theme.SURFACE, Theme.DIVIDER, dp(ctx, 1), dp(ctx, 16)));
        return c;
    }

    /**
     * A tappable settings row: colored icon badge (start), title + optional
     * subtitle (middle), optional trailing view (end). Inflates nothing.
     */
    public static LinearLayout row(Context ctx, String iconKey, int iconColor, int iconBgColor,
                                   CharSequence title, CharSequence subtitle, View trailing) {
        LinearLayout r = new LinearLayout(ctx);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setMinimumHeight(dp(ctx, 64));
        r.setPadding(dp(ctx, 12), dp(ctx, 12), dp(ctx, 12), dp(ctx, 12));
        r.setClickable(true);
        // Ripple sits over the same 16dp-rounded stroked surface that card() uses, so rows and
        // cards share one look.
        r.setBackground(Theme.rippleOver(
                Theme.stroke(Theme.SURFACE, Theme.DIVIDER, dp(ctx, 1), dp(ctx, 16)),
                Theme.TEXT, dp(ctx, 16)));

        r.addView(Icons.badge(ctx, iconKey, iconColor, iconBgColor, 40, 22));

        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        TextView t = text(ctx, title, 15, Theme.TEXT, true);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(t);
        // An empty subtitle is treated like null, so a title-only row has no blank second line.
        if (subtitle != null && subtitle.length() > 0) {
            TextView s = text(ctx, subtitle, 12, Theme.TEXT_DIM, false);
            s.setSingleLine(true);
            s.setEllipsize(TextUtils.TruncateAt.END);
            col.addView(s);
        }
        // Width 0 with weight 1 lets the text column take all the width the badge and trailing
        // view leave. The title and subtitle then ellipsize instead of pushing the trailing view
        // off the row.
        LinearLayout.LayoutParams colLp = lpm(ctx, 0, WRAP, 12, 0, 8, 0);
        colLp.weight = 1;
        r.addView(col, colLp);

        if (trailing != null) r.addView(trailing);
        Theme.pressable(r);
        return r;
    }

    /** A section header: small icon + bold title. */
    public static View sectionHeader(Context ctx, String iconKey, String title) {
        LinearLayout h = new LinearLayout(ctx);
        h.setOrientation(LinearLayout.HORIZONTAL);
        h.setGravity(Gravity.CENTER_VERTICAL);
        h.addView(Icons.badge(ctx, iconKey, Theme.ACCENT_TEXT,
                Theme.alpha(Theme.ACCENT, Theme.dark ? 64 : 38), 32, 18));
        h.addView(text(ctx, title, 16, Theme.TEXT, true),
                lpm(ctx, WRAP, WRAP, 8, 0, 0, 0));
        return h;
    }

    /** RTL-aware chevron that points at the trailing edge. */
    public static ImageView chevron(Context ctx) {
        ImageView v = Icons.image(ctx, "ic_chevron", Theme.TEXT_DIM, 24);
        // point outward: to the end of the row under RTL, which means mirrored
        v.setScaleX(-1f);
        return v;
    }

    /** A small info note under a section. */
    public static View note(Context ctx, String msg) {
        LinearLayout n = new LinearLayout(ctx);
        n.setOrientation(LinearLayout.HORIZONTAL);
        n.setGravity(Gravity.TOP);
        n.addView(Icons.image(ctx, "ic_info", Theme.TEXT_DIM, 18),
                lpm(ctx, dp(ctx, 18), dp(ctx, 18), 0, 2, 8, 0));
        n.addView(text(ctx, msg, 12, Theme.TEXT_DIM, false));
        return n;
    }

    /* --------------- dialogs --------------------------------------- */

    /**
     * Card dialog: icon badge + title header, themed action buttons with
     * ripple, rounded corners and a transparent window background. Buttons are added with
     * {@link Dlg#positive(String, String, boolean, Click)} and {@link Dlg#negative(String)}.
     */
    public static final class Dlg {
        /**
         * Public so callers can attach listeners to the underlying Dialog, as showServerLog does
         * with its dismiss listener.
         */
        public final Dialog dialog;
        private final LinearLayout card;
        private final LinearLayout body;
        private final LinearLayout buttons;
        private final Activity activity;
        /**
         * Guards showButtons so the button row's visibility is set only on the first added button.
         */
        private boolean hasButtons = false;

        /**
         * Package-private; callers outside the package reach it through UI.dialog.
         */
        Dlg(Activity act, String iconKey, String title) {
            this.activity = act;
            dialog = new Dialog(act);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            FrameLayout wrap = new FrameLayout(act);
            wrap.setPadding(dp(act, 24), dp(act, 24), dp(act, 24), dp(act, 24));
            // Forces the whole dialog tree to RTL whatever the device language.
            rtl(wrap);

            card = new LinearLayout(act);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setBackground(Theme.fill(Theme.SURFACE, dp(act, 24)));
            card.setPadding(dp(act, 24), dp(act, 24), dp(act, 24), dp(act, 16));
            wrap.addView(card, new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.CENTER));

            // header
            LinearLayout header = new LinearLayout(act);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.addView(Icons.badge(act, iconKey, Theme.ACCENT_TEXT,
                    Theme.alpha(Theme.ACCENT, Theme.dark ? 64 : 38), 40, 22));
            header.addView(text(act, title, 18, Theme.TEXT, true),
                    lpm(act, WRAP, WRAP, 12, 0, 0, 0));
            card.addView(header);

            // body is scrollable if tall
            MaxHeightScroll scroll = new MaxHeightScroll(act);
            body = new LinearLayout(act);
            body.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(body, new FrameLayout.LayoutParams(MATCH, WRAP));
            card.addView(scroll, lpm(act, MATCH, WRAP, 0, 16, 0, 0));

            // action row
            buttons = new LinearLayout(act);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            buttons.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            // Hidden until a button is added, so a dialog with no buttons shows no empty row and
            // no gap from its top margin.
            buttons.setVisibility(View.GONE);
            card.addView(buttons, lpm(act, MATCH, WRAP, 0, 16, 0, 0));

            dialog.setContentView(wrap);
            Window w = dialog.getWindow();
            if (w != null) {
                // A transparent window background lets the card's 24dp rounded corners show
                // instead of the default dialog frame.
                w.setBackgroundDrawable(new ColorDrawable(0));
                // Full-width window; the wrap's 24dp padding keeps the card off the screen edges.
                w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                w.setGravity(Gravity.CENTER);
                // ADJUST_RESIZE shrinks the window when the keyboard opens, so input dialogs keep
                // their field and buttons visible.
                w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }

        public Dlg message(String msg) {
            body.addView(UI.text(activity, msg, 14, Theme.TEXT_DIM, false));
            return this;
        }

        public Dlg add(View v) {
            body.addView(v);
            return this;
        }

        public Dlg add(View v, LinearLayout.LayoutParams lp) {
            body.addView(v, lp);
            return this;
        }

        /**
         * Exposes the body container so callers can add or remove views directly, without the
         * chained helpers.
         */
        public LinearLayout body() {
            return body;
        }

        public Dlg negative(String label) {
            return negative(label, null);
        }

        public Dlg negative(String label, Click onClick) {
            TextView b = UI.text(activity, label, 15, Theme.TEXT_DIM, true);
            b.setGravity(Gravity.CENTER);
            b.setMinHeight(dp(activity, 48));
            b.setPadding(dp(activity, 16), 0, dp(activity, 16), 0);
            b.setClickable(true);
            b.setBackground(Theme.ripple(Theme.TEXT, dp(activity, 12)));
            b.setOnClickListener(v -> {
                // A null callback always dismisses; otherwise the callback's return value decides,
                // and false keeps the dialog open.
                if (onClick == null || onClick.onClick()) {
                    dialog.dismiss();
                }
            });
            LinearLayout.LayoutParams lp = lpm(activity, WRAP, WRAP, 0, 0, 8, 0);
            buttons.addView(b, lp);
            showButtons();
            return this;
        }

        public Dlg positive(String iconKey, String label, boolean danger, Click onClick) {
            int bg = danger ? Theme.DANGER : Theme.ACCENT;
            // Danger buttons use the danger fill with fixed opaque white text; normal ones use the
            // accent with Theme.ON_ACCENT.
            int fg = danger ? 0xffffffff : Theme.ON_ACCENT;
            LinearLayout b = Icons.button(activity, iconKey, label, bg, fg);
            Theme.pressable(b);
            b.setOnClickListener(v -> {
                if (onClick == null || onClick.onClick()) {
                    dialog.dismiss();
                }
            });
            buttons.addView(b);
            showButtons();
            return this;
        }

        private void showButtons() {
            if (!hasButtons) {
                hasButtons = true;
                buttons.setVisibility(View.VISIBLE);
            }
        }

        public void show() {
            // Fonts.apply runs over the card only here, so build every view before show(); views
            // added afterwards are not passed through it.
            Fonts.apply(card);
            dialog.show();
        }
    }

    /** Action callback returning false to keep the dialog open. */
    public interface Click {
        /**
         * Return true to dismiss the dialog after the action runs, or false to keep it open, as
         * input does for blank text.
         */
        boolean onClick();
    }

    /** Scrollable view capped at ~60% of the screen height. */
    private static final class MaxHeightScroll extends ScrollView {
        private final int max;

        MaxHeightScroll(Context c) {
            super(c);
            // The cap is fixed at construction from the screen height. For example, a 2000px-tall
            // display gives max = 1200.
            max = (int) (c.getResources().getDisplayMetrics().heightPixels * 0.6f);
            setVerticalScrollBarEnabled(false);
        }

        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            // An UNSPECIFIED spec, or any spec larger than max, becomes AT_MOST max. With max
            // 1200, an EXACTLY 1500 spec is measured as AT_MOST 1200, while an AT_MOST 900 spec is
            // passed through unchanged.
            int h = MeasureSpec.getMode(hSpec) == MeasureSpec.UNSPECIFIED
                    || MeasureSpec.getSize(hSpec) > max
                    ? MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST) : hSpec;
            super.onMeasure(wSpec, h);
        }
    }

    /* --------------- choice / input dialogs ------------------------ */

    /**
     * A themed choice dialog: each option is an icon + label full-width pressable
     * row.
     */
    public static void choice(final Activity act, String icon, String title,
                              String[] labels, final String[] icons,
                              boolean[] dangers, final IntCb cb) {
        final Dlg d = dialog(act, icon, title);
        // labels sets the option count, so icons and dangers, when not null, must have at least as
        // many entries.
        for (int i = 0; i < labels.length; i++) {
            final int idx = i;
            // Danger options tint the icon with the danger color; the badge background is that
            // same color at alpha 51 of 255 in dark theme and 31 in light.
            int iconColor = (dangers != null && dangers[i]) ? Theme.DANGER : Theme.ACCENT_TEXT;
            LinearLayout row = row(act,
                    icons != null ? icons[i] : "ic_chevron",
                    iconColor,
                    Theme.alpha(iconColor, Theme.dark ? 51 : 31),
                    labels[i], null, null);
            row.setOnClickListener(v -> {
                // The dialog is dismissed before the callback runs, so cb.pick can open another
                // dialog without the two overlapping.
                d.dialog.dismiss();
                cb.pick(idx);
            });
            d.add(row, lpm(act, MATCH, WRAP, 0, 0, 0, 8));
        }
        d.show();
    }

    public interface IntCb {
        void pick(int idx);
    }

    /** Themed confirm dialog. */
    public static void confirm(Activity act, String icon, String title, String msg,
                               String okIcon, String okLabel,
                               boolean danger, final Runnable onOk) {
        // The fixed negative button only dismisses; onOk runs and then the dialog closes.
        dialog(act, icon, title)
                .message(msg)
                .negative("إلغاء")
                .positive(okIcon, okLabel, danger, () -> {
                    onOk.run();
                    return true;
                })
                .show();
    }

    /** Themed single-line input dialog. */
    public static void input(Activity act, String icon, String title,
                             String hint, String initial,
                             String okIcon, String okLabel,
                             final StrCb cb) {
        final EditText e = field(act, hint, true);
        if (initial != null) {
            e.setText(initial);
            // Puts the cursor after the prefilled text so typing appends to it.
            e.setSelection(e.getText().length());
        }
        dialog(act, icon, title)
                .add(e)
                .negative("إلغاء")
                .positive(okIcon, okLabel, false, () -> {
                    // The value is trimmed, and blank input returns false, which keeps the dialog
                    // open and leaves cb uncalled.
                    String v = e.getText().toString().trim();
                    if (v.isEmpty()) return false;
                    cb.ok(v);
                    return true;
                })
                .show();
    }

    public interface StrCb {
        void ok(String v);
    }

    /**
     * A themed monospace log viewer with a start/stop button for the server.
     */
    public static void showServerLog(final Activity act) {
        // Shows the last 60 log lines from PythonEmbeddedManager; the same count is used by
        // refresh and by the copy action.
        TextView log = UI.text(act, PythonEmbeddedManager.getLastLogLines(60),
                11, Theme.TEXT_DIM, false);
        log.setTypeface(Typeface.MONOSPACE);
        log.setTextIsSelectable(true);
        // Forces left-to-right text inside the RTL dialog, so each log line reads in its own
        // order.
        log.setTextDirection(View.TEXT_DIRECTION_LTR);
        log.setGravity(Gravity.START);

        // row with status text and a big toggle button
        LinearLayout toggleRow = new LinearLayout(act);
        toggleRow.setOrientation(LinearLayout.HORIZONTAL);
        toggleRow.setGravity(Gravity.CENTER_VERTICAL);
        final TextView status = UI.text(act, "", 14, Theme.TEXT, true);
        toggleRow.addView(status, new LinearLayout.LayoutParams(0, WRAP, 1));
        final ImageView toggle = UI.iconButton(act, "ic_play", Theme.SUCCESS,
                Theme.alpha(Theme.SUCCESS, 46), 48);
        toggleRow.addView(toggle);

        // A main-looper handler, so the delayed refreshes can touch views from the UI thread.
        final Handler h = new Handler(Looper.getMainLooper());
        // Re-reads the running state each time and updates the status text and color, the icon,
        // its tint and background, the accessibility description and the log. The toggle shows
        // stop in the danger color while the server runs, and play in the success color while it
        // is stopped.
        final Runnable refresh = new Runnable() {
            @Override
            public void run() {
                boolean running = PythonEmbeddedManager.isRunning();
                status.setText(running ? "الخادم يعمل" : "الخادم متوقف");
                status.setTextColor(running ? Theme.SUCCESS : Theme.DANGER);
                int tint = running ? Theme.DANGER : Theme.SUCCESS;
                UI.setIcon(toggle, running ? "ic_stop" : "ic_play", tint);
                toggle.setBackground(Theme.rippleOverOval(Theme.oval(Theme.alpha(tint, 46)), tint));
                toggle.setContentDescription(running ? "إيقاف الخادم" : "تشغيل الخادم");
                // refresh the log text
                log.setText(PythonEmbeddedManager.getLastLogLines(60));
            }
        };
        refresh.run();
        toggle.setOnClickListener(v -> {
            // Stopping calls both stopService and PythonEmbeddedManager.stopServer; starting only
            // starts the service, whose lifecycle starts the server. Android O and later require
            // startForegroundService for this.
            Intent si = new Intent(act, YtProxyServerService.class);
            if (PythonEmbeddedManager.isRunning()) {
                act.stopService(si);
                PythonEmbeddedManager.stopServer();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) act.startForegroundService(si);
                else act.startService(si);
            }
            // Refreshes once right away, then again after 700 and 1600 ms, so the view can catch
            // up with a state change that lands after the click.
            refresh.run();
            h.postDelayed(refresh, 700);
            h.postDelayed(refresh, 1600);
        });

        Dlg d = dialog(act, "ic_log", "سجل الخادم");
        d.add(toggleRow, lpm(act, MATCH, WRAP, 0, 0, 0, 12));
        d.add(log);
        d.negative("إغلاق")
                .positive("ic_check", "نسخ", false, () -> {
                    ((ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText("yt_proxy_log",
                                    PythonEmbeddedManager.getLastLogLines(60)));
                    Toast.makeText(act, "تم النسخ", Toast.LENGTH_SHORT).show();
                    return true;
                });
        // Dropping every pending callback on dismiss stops the delayed refreshes from updating
        // views of a closed dialog.
        d.dialog.setOnDismissListener(dd -> h.removeCallbacksAndMessages(null));
        d.show();
    }

    /**
     * Only entry point for building a Dlg outside the package; the caller adds content and
     * buttons, then calls show().
     */
    public static Dlg dialog(Activity act, String iconKey, String title) {
        return new Dlg(act, iconKey, title);
    }
}
