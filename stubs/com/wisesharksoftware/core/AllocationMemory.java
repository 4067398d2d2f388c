// Stand-in for com.wisesharksoftware.core.AllocationMemory, the native part of the image library
// that prepares face-in-hole templates (not available from any repository). Written from its
// callers, with Android's Bitmap and Canvas.
package com.wisesharksoftware.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.File;
import java.io.IOException;

public class AllocationMemory {

    /**
     * Writes outPng: the jpg's colours with an alpha channel from alphaPng (its alpha times its
     * brightness, so white is opaque and black or see-through is a hole). An existing maskPng cuts
     * out more the same way: where the mask is white and opaque the result becomes see-through.
     */
    public static void addAlphaChannel(String jpg, String alphaPng, String maskPng, String outPng) {
        try {
            Bitmap image = ImageProcessing.decodeUpright(jpg, 0);
            int w = image.getWidth(), h = image.getHeight();
            int[] px = new int[w * h];
            image.getPixels(px, 0, w, 0, 0, w, h);
            int[] alpha = weights(alphaPng, w, h);
            int[] mask = new File(maskPng).exists() ? weights(maskPng, w, h) : null;
            for (int i = 0; i < px.length; i++) {
                int a = alpha[i];
                if (mask != null)
                    a = a * (255 - mask[i]) / 255;
                px[i] = (a << 24) | (px[i] & 0xFFFFFF);
            }
            ImageProcessing.write(Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888), outPng);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Per pixel alpha x brightness / 255 of a picture stretched to w x h.
     */
    private static int[] weights(String png, int w, int h) throws IOException {
        Bitmap bitmap = ImageProcessing.decodeUpright(png, 0);
        bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            int lum = (((c >> 16) & 0xFF) * 299 + ((c >> 8) & 0xFF) * 587 + (c & 0xFF) * 114) / 1000;
            px[i] = (c >>> 24) * lum / 255;
        }
        return px;
    }

    /**
     * Writes outReady: the template with the shadow (if the file exists) and the overlay laid on
     * it, both stretched to the template's size. The shadow darkens: each of its pixels lays black
     * at (255 - brightness) x alpha / 255, which also shades the see-through hole where the photo
     * will show. The photo itself is not drawn; it goes in later, under this picture.
     */
    public static void addOverlay(String template, String overlay, String shadow, String photo, String outReady) {
        try {
            Bitmap base = ImageProcessing.decodeUpright(template, 0);
            int w = base.getWidth(), h = base.getHeight();
            Bitmap out = base.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(out);
            if (new File(shadow).exists()) {
                int[] dark = weights(shadow, w, h);
                Bitmap shadowAlpha = Bitmap.createScaledBitmap(ImageProcessing.decodeUpright(shadow, 0), w, h, true);
                int[] px = new int[w * h];
                shadowAlpha.getPixels(px, 0, w, 0, 0, w, h);
                for (int i = 0; i < px.length; i++)
                    px[i] = ((px[i] >>> 24) - dark[i]) << 24;
                canvas.drawBitmap(Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888), 0, 0, null);
            }
            Bitmap top = ImageProcessing.decodeUpright(overlay, 0);
            canvas.drawBitmap(Bitmap.createScaledBitmap(top, w, h, true), 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
            ImageProcessing.write(out, outReady);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
