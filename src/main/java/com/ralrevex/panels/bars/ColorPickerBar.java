/*
 * Draws a horizontal gradient strip through eight fixed colour stops, with a cursor view on top
 * whose inner background shows the chosen colour. A touch maps its x position to a fraction of the
 * bar's width. colorAt turns that fraction into a colour by blending the two neighbouring stops,
 * and the cursor is moved and recoloured before the listener is given the colour.
 */
package com.ralrevex.panels.bars;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.ixvoro.photo.apps.hair.color.change.R;

/**
 * A strip of colours from white through the hues to black. Touching or dragging on it moves the
 * cursor there and reports the colour under it (ARGB).
 */
public class ColorPickerBar extends FrameLayout {

    public static interface OnColorChangeListener {
        public void onChange(int color);
    }

    private static final int[] COLORS = {Color.WHITE, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.BLACK};

    private OnColorChangeListener onColorChangeListener;
    private final View strip;
    private final View cursor;
    private final View cursorColor;

    public ColorPickerBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        strip = new View(context);
        strip.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, COLORS));
        // 16 dp in pixels, for example 32 px at density 2.
        int stripHeight = (int) (16 * getResources().getDisplayMetrics().density);
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, stripHeight, android.view.Gravity.CENTER_VERTICAL));
        cursor = inflate(context, R.layout.view_color_cursor, null);
        addView(cursor, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER_VERTICAL));
        cursorColor = cursor.findViewById(R.id.color_cursor_background);
        selectDefault();
    }

    public ColorPickerBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setOnColorChangeListener(OnColorChangeListener onColorChangeListener) {
        this.onColorChangeListener = onColorChangeListener;
    }

    /**
     * The colour at a fraction (0 = left end, 1 = right end) of the strip.
     */
    public static int colorAt(float fraction) {
        fraction = Math.max(0f, Math.min(1f, fraction));
        float pos = fraction * (COLORS.length - 1);
        // Clamping to length - 2 keeps i + 1 inside the array at fraction 1: pos is then 7, i
        // becomes 6 and t becomes 1, which gives pure black.
        int i = Math.min((int) pos, COLORS.length - 2);
        // Each of the seven segments covers a seventh of the strip. Fraction 0.5 gives pos 3.5, i
        // 3 and t 0.5, halfway between green and cyan: argb(255, 0, 255, 128), since 127.5 rounds
        // up.
        float t = pos - i;
        int a = COLORS[i], b = COLORS[i + 1];
        return Color.argb(255,
                Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    /**
     * Cursor back to the left end (white), not reported.
     */
    public void selectDefault() {
        // This also runs from the constructor, before layout, when both widths are 0, so the
        // cursor is recoloured but its translation works out to 0.
        moveCursor(0f);
    }

    private void moveCursor(float fraction) {
        cursorColor.setBackgroundColor(colorAt(fraction));
        // Centres the cursor on the point. For example, 0.5 on a 400 px bar with a 40 px cursor
        // gives 200 - 20 = 180.
        cursor.setTranslationX(fraction * getWidth() - cursor.getWidth() / 2f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down, move and up events are all handled alike, and x outside the bar is clamped to its
        // ends. Returning true keeps the rest of the gesture coming here.
        float fraction = Math.max(0f, Math.min(1f, event.getX() / getWidth()));
        moveCursor(fraction);
        if (onColorChangeListener != null) onColorChangeListener.onChange(colorAt(fraction));
        return true;
    }
}
