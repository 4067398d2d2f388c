package com.ralrevex.lib;

import android.util.Log;

/**
 * Reports a caught error with the place it happened; creating one logs the report and never
 * throws.
 */
public class ExceptionHandler {
    private static final String TAG = "ExceptionHandler";

    public ExceptionHandler(Throwable error, String place) {
        Log.e(TAG, place + ": " + error, error);
    }
}
