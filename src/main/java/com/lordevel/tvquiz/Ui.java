/*
 * Supplies the quiz's colour palette and small factories that build layouts, rounded backgrounds,
 * text views and buttons in code, with sizes given in dp so they scale with screen density. The
 * button factory and the focus helpers use the same 10 dp rounded background, so a button keeps
 * its shape when focused and only its colours change.
 */
package com.lordevel.tvquiz;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shared UI primitives: the quiz palette, dp sizing, drawable and widget helpers. */
public final class Ui {

    /**
     * Colours are packed ARGB values; the leading FF makes each one fully opaque.
     */
    public static final int BG = 0xFF10141C;
    public static final int CARD = 0xFFF7F9FC;
    public static final int TEXT = 0xFF16233A;
    public static final int MUTED = 0xFF8A97AC;
    public static final int BLUE = 0xFF185FA5;
    public static final int BLUE_LIGHT = 0xFFE6F1FB;
    public static final int RED = 0xFFA32D2D;
    public static final int GREEN = 0xFF1D9E75;
    public static final int AMBER = 0xFFFFD166;
    public static final int BTN_BG = 0xFF243044;

    private Ui() {
    }

    public static int dp(Context c, float v) {
        // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative input; for
        // example, 7 dp at density 1.5 is 10.5, plus 0.5 gives 11.
        return (int) (v * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static LinearLayout.LayoutParams fill(int weight) {
        // A zero height with a weight lets a vertical LinearLayout share out its leftover height
        // among children in proportion to their weights.
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            0, weight);
    }

    public static LinearLayout.LayoutParams fixed(Context c, int heightDp) {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            dp(c, heightDp));
    }

    public static GradientDrawable round(int color, int radiusDp, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    public static TextView tv(Context c, String s, int sizeSp, int color, int gravity) {
        TextView tv = new TextView(c);
        tv.setText(s);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        tv.setTextColor(color);
        tv.setGravity(gravity);
        return tv;
    }

    public static TextView tv(Context c, String s, int sizeSp, int color) {
        return tv(c, s, sizeSp, color, Gravity.CENTER);
    }

    public static Button button(Context c, String s, int bg, int fg, int sizeSp) {
        Button b = new Button(c);
        b.setText(s);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        b.setTextColor(fg);
        b.setAllCaps(false);
        // Both the TextView and View minimum sizes are set to zero, so the button's size comes
        // only from its text and padding.
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(dp(c, 14), dp(c, 8), dp(c, 14), dp(c, 8));
        b.setBackground(round(bg, 10, c));
        b.setFocusable(true);
        // Focus is allowed in touch mode as well, so the button can still take focus, and show its
        // focus colours, after touch input.
        b.setFocusableInTouchMode(true);
        return b;
    }

    /** On focus the button switches to the focused background and white text;
        otherwise it shows its normal background and text colour. */
    public static void focus(Button b, Context c, int normalBg, int focusedBg, int normalFg) {
        b.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Each focus change builds a new drawable through round rather than recolouring
                // the existing one.
                b.setBackground(round(hasFocus ? focusedBg : normalBg, 10, c));
                b.setTextColor(hasFocus ? Color.WHITE : normalFg);
            }
        });
    }

    /** Same as the five-argument form with {@link #BLUE} as the focused background. */
    public static void focus(Button b, Context c, int bg, int fg) {
        focus(b, c, bg, BLUE, fg);
    }

    public static LinearLayout vbox(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public static LinearLayout hbox(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        // Centres children on both axes, unlike vbox, which keeps the default gravity.
        l.setGravity(Gravity.CENTER);
        return l;
    }
}
