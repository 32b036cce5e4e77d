/*
 * Measures a TextView's text with StaticLayout at every whole sp size from the requested start
 * down to MIN_SP, recording line counts and heights. TextFit.choose then picks a size from these
 * against the view's inner height and maxLines, and that size is applied and returned. The view
 * must already be laid out, because width and height come from getWidth and getHeight.
 */
package com.lordevel.tvquiz;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/** Fits a TextView to the current viewport by choosing the largest approved text size that fits. */
public final class AutoFitText {
    public static final int MIN_SP = 12;

    private AutoFitText() {}

    public static int fit(TextView view, int requestedStartSp, int maxLines, float lineSpacingMultiplier) {
        if (view == null) return 0;
        CharSequence text = view.getText();
        int width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        int height = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
        // Returns 0 without changing the size when there is no text or no space yet, e.g. before
        // the first layout pass.
        if (text == null || text.length() == 0 || width <= 0 || height <= 0) return 0;

        float density = view.getResources().getDisplayMetrics().density;
        if (density <= 0f) return 0;
        // The start is raised to at least MIN_SP; e.g. start 20 gives 9 candidates, 20 down to 12,
        // while start 8 gives only 12.
        int startSp = Math.max(MIN_SP, requestedStartSp);
        int count = startSp - MIN_SP + 1;
        int[] candidates = new int[count];
        int[] lines = new int[count];
        int[] heights = new int[count];
        // A copy of the paint takes the trial sizes, so the view's own paint is left unchanged.
        TextPaint paint = new TextPaint(view.getPaint());

        for (int i = 0; i < count; i++) {
            int sp = startSp - i;
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                    view.getResources().getDisplayMetrics()));
            StaticLayout layout = new StaticLayout(text, paint, width,
                    Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, 0f, false);
            candidates[i] = sp;
            lines[i] = layout.getLineCount();
            // The pixel height is divided by density and rounded up, so it is in the same units as
            // heightSp below.
            heights[i] = (int) Math.ceil(layout.getHeight() / density);
        }

        int heightSp = (int) Math.floor(height / density);
        int chosen = TextFit.choose(candidates, lines, heights, heightSp, maxLines);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, chosen);
        return chosen;
    }
}
