package com.ralrevex.sticker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The focus view of the editor: the image fitted to the screen, shown in place of the overlay view
 * while a focus effect is set.
 */
public class FocusImageView extends ImageViewTouch2 {

    public FocusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
