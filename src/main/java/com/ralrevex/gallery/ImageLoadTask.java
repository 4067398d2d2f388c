/*
 * Copies the bytes behind a picked Uri into one fixed cache file, checks them by decoding a
 * downsampled copy, and hands only the file path to the listener. doInBackground leaves uri,
 * blackImage and errorMsg in fields that onPostExecute reads after the background step. Every run
 * overwrites the same cache file.
 */
package com.ralrevex.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Loads a picture the user picked (the content or file Uri given to execute) in the background into a file of the
 * app's cache, "faceinhole_picked.jpg", and reports on the main thread: onStartLoad, then
 * onBitmapReady(path) or onBitmapLoadError(uri, blackImage, message). blackImage is true when the
 * picture decodes but every pixel is black (a picture the provider could not deliver).
 */
public class ImageLoadTask extends AsyncTask<Uri, Void, String> {

    public interface OnCompleteListener {
        void onStartLoad();

        void onBitmapReady(String path);

        void onBitmapLoadError(String uri, boolean blackImage, String errorMsg);
    }

    private final Context context;
    private Uri uri;
    private final OnCompleteListener listener;
    private boolean blackImage;
    private String errorMsg;

    public ImageLoadTask(Context context, OnCompleteListener listener) {
        // The application context outlives any activity, so keeping it across the background run
        // holds no screen in memory.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null)
            listener.onStartLoad();
    }

    @Override
    protected String doInBackground(Uri... uris) {
        uri = uris[0];
        File out = new File(context.getCacheDir(), "faceinhole_picked.jpg");
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream os = new FileOutputStream(out);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
                os.write(buffer, 0, read);
            in.close();
            os.close();

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoding at a quarter of the width and height (a sixteenth of the pixels) is enough
            // to tell whether the file is a picture and whether it is all black, and keeps the
            // check small: a 4000x3000 photo decodes as 1000x750.
            options.inSampleSize = 4;
            Bitmap bitmap = BitmapFactory.decodeFile(out.getPath(), options);
            if (bitmap == null) {
                errorMsg = "not a picture";
                return null;
            }
            blackImage = isBlack(bitmap);
            // This bitmap exists only for the check; recycling frees its pixels before the path is
            // returned.
            bitmap.recycle();
            if (blackImage) {
                errorMsg = "black picture";
                return null;
            }
            return out.getPath();
        } catch (Exception e) {
            // Failures while opening, copying or decoding all land here. String.valueOf turns a
            // missing message into "null".
            errorMsg = String.valueOf(e.getMessage());
            return null;
        }
    }

    private static boolean isBlack(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int pixel : pixels)
            if ((pixel & 0xFFFFFF) != 0)
                return false;
        return true;
    }

    @Override
    protected void onPostExecute(String path) {
        if (listener == null)
            return;
        // A null path means failure. uri was stored in the background step, and String.valueOf
        // gives "null" if it never was.
        if (path != null)
            listener.onBitmapReady(path);
        else
            listener.onBitmapLoadError(String.valueOf(uri), blackImage, errorMsg);
    }
}
