/*
 * Draws a single-colour speaker icon scaled to the largest square centred in its bounds. A filled
 * polygon forms the body and cone, then a stroked arc forms the sound wave. Both passes reuse one
 * Paint, Path and RectF, so draw switches the paint style on each call and allocates nothing per
 * frame.
 */
package com.lordevel.tvquiz;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** 朗读按钮的喇叭图标：单色喇叭（机身 + 喇叭口 + 一道声波），颜色可改。 */
public final class SpeakerDrawable extends Drawable {
    private final int size;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF arc = new RectF();

    public SpeakerDrawable(int sizePx, int color) {
        size = sizePx;
        paint.setColor(color);
    }

    /** 换颜色并重画。 */
    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override public int getIntrinsicWidth() { return size; }
    @Override public int getIntrinsicHeight() { return size; }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Fitting to the shorter side keeps the icon square: for bounds 0,0 to 100×60, s is 60, x
        // is 50 − 30 = 20 and y is 0.
        float s = Math.min(b.width(), b.height());
        float x = b.centerX() - s / 2f, y = b.centerY() - s / 2f;
        // 机身 + 喇叭口，一个闭合多边形填充。
        path.reset();
        path.moveTo(x + s * 0.12f, y + s * 0.36f);
        path.lineTo(x + s * 0.32f, y + s * 0.36f);
        path.lineTo(x + s * 0.56f, y + s * 0.14f);
        path.lineTo(x + s * 0.56f, y + s * 0.86f);
        path.lineTo(x + s * 0.32f, y + s * 0.64f);
        path.lineTo(x + s * 0.12f, y + s * 0.64f);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
        // 声波：喇叭口右侧一道弧线。
        paint.setStyle(Paint.Style.STROKE);
        // The stroke width scales with s, e.g. 4.8 px at s = 60. STROKE must be set before
        // drawArc, and draw sets FILL again at its start, so the order of these steps matters.
        paint.setStrokeWidth(s * 0.08f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        arc.set(x + s * 0.44f, y + s * 0.28f, x + s * 0.88f, y + s * 0.72f);
        // The arc sweeps 100 degrees starting at −50, so it is symmetric about the rightward
        // horizontal, and useCenter false draws no lines to the centre.
        canvas.drawArc(arc, -50f, 100f, false, paint);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }

    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
