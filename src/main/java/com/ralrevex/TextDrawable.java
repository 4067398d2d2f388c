/*
 * Draws one or more lines of text with an optional black outline, measured with the fill paint:
 * the natural size is the longest line's width by the line count times the line height, and draw
 * scales that size to fill the bounds. Every setter stores its value and invalidates; setText
 * turns editing on and endEdit turns it off, and while editing a caret bar is drawn after the last
 * line. Both paints share text size and typeface so the outline lines up with the fill.
 */
package com.ralrevex;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.aviary.android.feather.library.graphics.drawable.EditableDrawable;

/**
 * Text (one or more lines) drawn to fill the drawable's bounds. Its own size is the size of the
 * text at the given text size. While it is being edited a caret follows the last line.
 */
public class TextDrawable extends Drawable implements EditableDrawable {

    /**
     * The fill paint does all the measuring and also draws the caret.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mText;
    private int mColor = Color.WHITE;
    private int mAlpha = 255;
    private boolean mStrokeEnabled = true;
    private boolean mEditing = true;

    public TextDrawable(String text, int size) {
        mText = text;
        mPaint.setTextSize(size);
        mStrokePaint.setTextSize(size);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        // The outline is a twelfth of the text size and at least one pixel: size 24 gives 2, size
        // 6 gives 1.
        mStrokePaint.setStrokeWidth(Math.max(1f, size / 12f));
        mStrokePaint.setColor(Color.BLACK);
    }

    @Override
    public void setText(String text) {
        mText = text;
        mEditing = true;
        invalidateSelf();
    }

    @Override
    public void setTextColor(int color) {
        mColor = color;
        invalidateSelf();
    }

    public int getTextColor() {
        return mColor;
    }

    /** An outline in black around the letters. */
    public void setStrokeEnabled(boolean enabled) {
        mStrokeEnabled = enabled;
        invalidateSelf();
    }

    public void changeTypeface(Typeface typeface) {
        mPaint.setTypeface(typeface);
        mStrokePaint.setTypeface(typeface);
        invalidateSelf();
    }

    /** Editing is over: the caret goes until the text changes again. */
    public void endEdit() {
        mEditing = false;
        invalidateSelf();
    }

    private String[] lines() {
        // The limit -1 keeps trailing empty strings, so "ab\n" gives ["ab", ""]: a trailing
        // newline adds an empty line, and the caret then sits at its start.
        return mText.split("\n", -1);
    }

    private float lineHeight() {
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // The ascent is negative, so this is the full height of one line.
        return fm.descent - fm.ascent;
    }

    /** The width of the longest line. */
    public float getCurrentWidth() {
        float width = 0;
        for (String line : lines()) {
            width = Math.max(width, mPaint.measureText(line));
        }
        return width;
    }

    public float getCurrentHeight() {
        return lines().length * lineHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        // Rounded up so the reported size never cuts off part of the text.
        return (int) Math.ceil(getCurrentWidth());
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) Math.ceil(getCurrentHeight());
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float width = getCurrentWidth();
        float height = getCurrentHeight();
        int save = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // Stretches the natural text size onto the bounds: text 100 wide in bounds 200 wide is
        // drawn at twice the width; a zero width or height, as when the text is empty, keeps the
        // scale at 1 instead of dividing by zero.
        canvas.scale(width > 0 ? bounds.width() / width : 1f, height > 0 ? bounds.height() / height : 1f);
        mPaint.setColor(mColor);
        // setColor also sets the paint's alpha, so the drawable's alpha is applied after it: color
        // alpha 255 with mAlpha 128 gives 128.
        mPaint.setAlpha(Color.alpha(mColor) * mAlpha / 255);
        mStrokePaint.setAlpha(mAlpha);
        // Each baseline sits one ascent below the top of its line.
        float ascent = -mPaint.getFontMetrics().ascent;
        float lineHeight = lineHeight();
        String[] lines = lines();
        float top = 0;
        for (String line : lines) {
            if (mStrokeEnabled) canvas.drawText(line, 0, top + ascent, mStrokePaint);
            canvas.drawText(line, 0, top + ascent, mPaint);
            top += lineHeight;
        }
        if (mEditing) {
            // The split always yields at least one line, so this index is valid; the caret starts
            // at the end of the last line, is a twentieth of the text size wide and spans that
            // line, because top has already moved past it.
            float x = mPaint.measureText(lines[lines.length - 1]);
            float caretWidth = mPaint.getTextSize() / 20f;
            canvas.drawRect(x, top - lineHeight, x + caretWidth, top, mPaint);
        }
        // Undoes the translate and scale so later drawing on the canvas is unaffected.
        canvas.restoreToCount(save);
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        mStrokePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
