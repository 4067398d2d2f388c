package com.ralrevex.sticker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The crop view of the editor: the image fitted to the screen, shown in place of the overlay view
 * while a crop is made.
 */
public class CropImageView extends ImageViewTouch2 {

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
