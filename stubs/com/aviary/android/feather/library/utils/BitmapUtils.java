// Stand-in for the Aviary library's BitmapUtils (not on Maven Central): only the copy helper the editor calls.
package com.aviary.android.feather.library.utils;

import android.graphics.Bitmap;

public final class BitmapUtils {

    private BitmapUtils() {
    }

    /** A mutable copy of the bitmap in the given config. */
    public static Bitmap copy(Bitmap bitmap, Bitmap.Config config) {
        return bitmap.copy(config, true);
    }
}
