package com.ralrevex.core;

import android.graphics.Bitmap;

/**
 * Reports the stages of one rendering run. ImageProcessing calls these on the main thread: onStart,
 * then exactly one of onSuccess (with the written file), onFail or onCancelled.
 */
public interface ProcessingCallback {
    void onStart();

    void onSuccess(String file);

    void onFail(Throwable error);

    void onCancelled();

    void onBitmapCreated(Bitmap bitmap);

    void onBitmapCreatedOpenCV();
}
