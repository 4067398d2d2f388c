package com.ralrevex.sticker;

import android.content.Context;
import android.util.AttributeSet;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * The editor's zoomable image view: imagezoom's ImageViewTouch, so the image can be fitted to the
 * screen, double tapped, scaled and scrolled. The overlay, crop and focus views build on it.
 */
public class ImageViewTouch2 extends ImageViewTouch {

    public ImageViewTouch2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewTouch2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
