/*
 * Paints a circle filled with the given color and outlined by a 2-pixel white ring, centered in
 * the drawable's bounds and sized to their shorter side.
 */
package com.ralrevex.activities;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class ColorCircleDrawable extends Drawable {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorCircleDrawable(int colorValue) {
        fillPaint.setColor(colorValue);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2f);
    }

    @Override
    public void draw(Canvas canvas) {
        float cx = getBounds().exactCenterX();
        float cy = getBounds().exactCenterY();
        // Half the shorter side less 1 keeps the 2-pixel stroke, which straddles the radius,
        // inside the bounds: 40x30 bounds give radius 14, so the ring reaches out to 15.
        float radius = Math.min(getBounds().width(), getBounds().height()) / 2f - 1f;
        canvas.drawCircle(cx, cy, radius, fillPaint);
        canvas.drawCircle(cx, cy, radius, strokePaint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and any color filter reach only the fill, so the white outline stays fully opaque.
        fillPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
