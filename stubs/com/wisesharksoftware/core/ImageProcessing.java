// Stand-in for com.wisesharksoftware.core.ImageProcessing, the image library the editor renders
// with (not available from any repository). Written from its callers: it reads the chain JSON
// that com.ralrevex.core.Presets writes and does the pixel work with Android's Bitmap and Canvas.
package com.wisesharksoftware.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;

import com.ralrevex.Utils;
import com.ralrevex.core.ProcessingCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Renders a picture through a chain of presets:
 * {"camera_presets":[..],"processing_presets":[..],"post_processing_presets":[..]}, each preset
 * {"name":..,"filters":[{"type":..,"params":[{"name":..,"value":".."}]}]}, applied in that order.
 * The first input is decoded, turned upright by its EXIF orientation and scaled to fit a w x h
 * box (turned to the picture's orientation), every filter runs in order and the result is written
 * as JPEG (PNG for a ".png" output). Runs one at a time on a worker thread; the callback hears
 * onStart and then one of onSuccess(output), onFail(error) or onCancelled on the main thread.
 * Relative file names in the chain are looked up under getExternalFilesDir(null)/assets/sd/, then
 * in the app's assets under sd/; absolute ones are used as they are.
 */
public class ImageProcessing {

    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ImageProcessing");
        thread.setDaemon(true);
        return thread;
    });

    private final Context context;
    private final String json;
    private final int width;
    private final int height;
    private final ProcessingCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancellable = false;
    private volatile boolean cancelled = false;

    public ImageProcessing(Context context, String json, int width, int height, ProcessingCallback callback) {
        this.context = context;
        this.json = json;
        this.width = width;
        this.height = height;
        this.callback = callback;
    }

    public void setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
    }

    /**
     * Stops a cancellable run: it ends with onCancelled instead of onSuccess or onFail, also when
     * the work was already done but not yet reported.
     */
    public void cancel() {
        if (cancellable)
            cancelled = true;
    }

    public void processPictureAsync(final List<String> inputs, final String output) {
        mainHandler.post(() -> callback.onStart());
        worker.execute(() -> {
            Throwable error = null;
            try {
                render(inputs.get(0), output);
            } catch (Throwable t) {
                error = t;
            }
            final Throwable failure = error;
            mainHandler.post(() -> {
                if (cancelled)
                    callback.onCancelled();
                else if (failure != null)
                    callback.onFail(failure);
                else
                    callback.onSuccess(output);
            });
        });
    }

    private void render(String input, String output) throws Exception {
        Bitmap image = fit(decodeUpright(input, Math.max(width, height)), width, height);
        JSONObject chain = new JSONObject(json);
        Bitmap memory = null;
        for (String key : new String[]{"camera_presets", "processing_presets", "post_processing_presets"}) {
            JSONArray presets = chain.optJSONArray(key);
            for (int p = 0; presets != null && p < presets.length(); p++) {
                JSONArray filters = presets.getJSONObject(p).optJSONArray("filters");
                for (int f = 0; filters != null && f < filters.length(); f++) {
                    if (cancelled)
                        return;
                    JSONObject filter = filters.getJSONObject(f);
                    Map<String, String> params = new HashMap<String, String>();
                    JSONArray list = filter.optJSONArray("params");
                    for (int i = 0; list != null && i < list.length(); i++)
                        params.put(list.getJSONObject(i).getString("name"), list.getJSONObject(i).getString("value"));
                    String type = filter.getString("type");
                    if (type.equals("saveimage"))
                        memory = image.copy(Bitmap.Config.ARGB_8888, true);
                    else
                        image = apply(type, params, image, memory);
                }
            }
        }
        if (cancelled)
            return;
        write(image, output);
    }

    private Bitmap apply(String type, Map<String, String> p, Bitmap image, Bitmap memory) throws IOException {
        switch (type) {
            case "blend": {
                Bitmap src = Boolean.parseBoolean(get(p, "blend_with_image_memory", "false")) ? memory
                        : load(get(p, "blend_src", ""));
                if (src == null)
                    throw new IOException("blend: nothing to blend with");
                return blend(image, src, get(p, "algorithm", "transparency_alpha"), Integer.parseInt(get(p, "alpha", "255")));
            }
            case "fliprotate": {
                Matrix m = new Matrix();
                m.postRotate(Integer.parseInt(get(p, "angle", "0")));
                m.postScale(Boolean.parseBoolean(get(p, "flip_horizontal", "false")) ? -1 : 1,
                        Boolean.parseBoolean(get(p, "flip_vertical", "false")) ? -1 : 1);
                return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), m, true);
            }
            case "sticker":
                return Boolean.parseBoolean(get(p, "reverse_blend", "false")) ? placeInHole(image, p) : sticker(image, p);
            case "hdr": {
                String[] parts = get(p, "shadows_curve", "0,51,102,153,204,255").split(",");
                int[] lut = new int[256];
                int segments = parts.length - 1;
                for (int v = 0; v < 256; v++) {
                    double pos = v * segments / 255.0;
                    int i = Math.min((int) pos, segments - 1);
                    double a = Integer.parseInt(parts[i].trim()), b = Integer.parseInt(parts[i + 1].trim());
                    lut[v] = clamp((int) Math.round(a + (b - a) * (pos - i)));
                }
                return mapChannels(image, lut);
            }
            case "artist": {
                // Poster look: each channel falls to the middle of its band, 4 bands for
                // algorithm 0, 8 for 1, and so on.
                int band = Math.max(1, 64 >> Integer.parseInt(get(p, "algorithm", "0")));
                int[] lut = new int[256];
                for (int v = 0; v < 256; v++)
                    lut[v] = clamp(v / band * band + band / 2);
                return mapChannels(image, lut);
            }
            case "blur":
                return boxBlur(image, Integer.parseInt(get(p, "blur_size", "21")));
            case "closing": {
                // Dilation then erosion (per channel max, then min) over a square of side
                // kernel_size, rounded up to odd: dark spots smaller than it fill in.
                int r = Integer.parseInt(get(p, "kernel_size", "4")) / 2;
                return morph(morph(image, r, true), r, false);
            }
            default:
                throw new IOException("unknown filter type " + type);
        }
    }

    private static String get(Map<String, String> p, String name, String def) {
        String v = p.get(name);
        return (v == null || v.isEmpty()) ? def : v;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /**
     * transparency_alpha: the source is laid over the image at alpha / 255. overlay: the overlay
     * blend (dark parts of the source darken, light parts lighten), as strong as the source's own
     * alpha times alpha / 255.
     */
    private static Bitmap blend(Bitmap image, Bitmap src, String algorithm, int alpha) {
        Bitmap scaled = Bitmap.createScaledBitmap(src, image.getWidth(), image.getHeight(), true);
        Bitmap out = image.copy(Bitmap.Config.ARGB_8888, true);
        if (algorithm.equals("overlay")) {
            int n = out.getWidth() * out.getHeight();
            int[] a = new int[n], b = new int[n];
            out.getPixels(a, 0, out.getWidth(), 0, 0, out.getWidth(), out.getHeight());
            scaled.getPixels(b, 0, out.getWidth(), 0, 0, out.getWidth(), out.getHeight());
            for (int i = 0; i < n; i++) {
                int weight = (b[i] >>> 24) * alpha / 255;
                int pixel = a[i] & 0xFF000000;
                for (int s = 0; s <= 16; s += 8) {
                    int x = (a[i] >> s) & 0xFF, y = (b[i] >> s) & 0xFF;
                    int o = x < 128 ? 2 * x * y / 255 : 255 - 2 * (255 - x) * (255 - y) / 255;
                    pixel |= clamp(x + (o - x) * weight / 255) << s;
                }
                a[i] = pixel;
            }
            out.setPixels(a, 0, out.getWidth(), 0, 0, out.getWidth(), out.getHeight());
        } else {
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setAlpha(clamp(alpha));
            new Canvas(out).drawBitmap(scaled, 0, 0, paint);
        }
        return out;
    }

    /**
     * The picture centred at (x, y) of the image, its sides scale_w x image width and scale_h x
     * image height times its own, turned by angle radians, at alpha, tinted by a colour whose
     * alpha is not 0.
     */
    private Bitmap sticker(Bitmap image, Map<String, String> p) throws IOException {
        Bitmap sticker = load(get(p, "path", ""));
        if (sticker == null)
            throw new IOException("sticker not found: " + p.get("path"));
        Bitmap out = image.copy(Bitmap.Config.ARGB_8888, true);
        Matrix m = placement(sticker, Double.parseDouble(get(p, "scale_w", "1")) * out.getWidth() * sticker.getWidth(),
                Double.parseDouble(get(p, "scale_h", "1")) * out.getHeight() * sticker.getHeight(),
                Double.parseDouble(get(p, "x", "0.5")) * out.getWidth(), Double.parseDouble(get(p, "y", "0.5")) * out.getHeight(),
                Double.parseDouble(get(p, "angle", "0")));
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        paint.setAlpha(clamp(Integer.parseInt(get(p, "alpha", "255"))));
        int color = Integer.parseInt(get(p, "color", "0"));
        if ((color >>> 24) != 0)
            paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        new Canvas(out).drawBitmap(sticker, m, paint);
        return out;
    }

    /**
     * Reverse mode: the template (path) is the canvas. Bottom-up: cake_path stretched over it, the
     * image centred at (x, y) of the template, scale_w x scale_h template pixels large, turned by
     * angle radians, RGB times brightness (multiplied by path_effect when given), then the
     * template. With blend_two_images the cake and template are laid at alpha and the image keeps
     * its colours.
     */
    private Bitmap placeInHole(Bitmap image, Map<String, String> p) throws IOException {
        Bitmap template = load(get(p, "path", ""));
        if (template == null)
            throw new IOException("template not found: " + p.get("path"));
        boolean blendTwoImages = Boolean.parseBoolean(get(p, "blend_two_images", "false"));
        int alpha = blendTwoImages ? clamp(Integer.parseInt(get(p, "alpha", "255"))) : 255;
        int tw = template.getWidth(), th = template.getHeight();
        Bitmap out = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

        Bitmap cake = get(p, "cake_path", "").isEmpty() ? null : load(p.get("cake_path"));
        if (cake != null) {
            paint.setAlpha(alpha);
            canvas.drawBitmap(Bitmap.createScaledBitmap(cake, tw, th, true), 0, 0, paint);
        }

        Bitmap photo = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);
        Paint photoPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        if (!blendTwoImages) {
            float k = Float.parseFloat(get(p, "brightness", "1"));
            ColorMatrix cm = new ColorMatrix();
            cm.setScale(k, k, k, 1f);
            photoPaint.setColorFilter(new ColorMatrixColorFilter(cm));
        }
        new Canvas(photo).drawBitmap(image, placement(image, Double.parseDouble(get(p, "scale_w", "1")),
                Double.parseDouble(get(p, "scale_h", "1")), Double.parseDouble(get(p, "x", "0.5")) * tw,
                Double.parseDouble(get(p, "y", "0.5")) * th, Double.parseDouble(get(p, "angle", "0"))), photoPaint);
        Bitmap effect = get(p, "path_effect", "").isEmpty() ? null : load(p.get("path_effect"));
        if (effect != null) {
            Paint multiply = new Paint(Paint.FILTER_BITMAP_FLAG);
            multiply.setXfermode(new android.graphics.PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
            new Canvas(photo).drawBitmap(Bitmap.createScaledBitmap(effect, tw, th, true), 0, 0, multiply);
        }
        canvas.drawBitmap(photo, 0, 0, null);

        paint.setAlpha(alpha);
        canvas.drawBitmap(template, 0, 0, paint);
        return fit(out, width, height);
    }

    /**
     * Maps a picture onto a w x h box centred at (cx, cy), turned by angle radians.
     */
    private static Matrix placement(Bitmap picture, double w, double h, double cx, double cy, double angle) {
        Matrix m = new Matrix();
        m.postTranslate(-picture.getWidth() / 2f, -picture.getHeight() / 2f);
        m.postScale((float) (w / picture.getWidth()), (float) (h / picture.getHeight()));
        m.postRotate((float) Math.toDegrees(angle));
        m.postTranslate((float) cx, (float) cy);
        return m;
    }

    private static Bitmap mapChannels(Bitmap image, int[] lut) {
        int w = image.getWidth(), h = image.getHeight();
        int[] px = new int[w * h];
        image.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            px[i] = (c & 0xFF000000) | (lut[(c >> 16) & 0xFF] << 16) | (lut[(c >> 8) & 0xFF] << 8) | lut[c & 0xFF];
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * Mean over a size x size square (size rounded up to odd), edges repeated.
     */
    private static Bitmap boxBlur(Bitmap image, int size) {
        int r = Math.max(0, size / 2);
        int w = image.getWidth(), h = image.getHeight();
        int[] px = new int[w * h];
        image.getPixels(px, 0, w, 0, 0, w, h);
        px = pass(pass(px, w, h, r, true, 0), w, h, r, false, 0);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    private static Bitmap morph(Bitmap image, int r, boolean dilate) {
        int w = image.getWidth(), h = image.getHeight();
        int[] px = new int[w * h];
        image.getPixels(px, 0, w, 0, 0, w, h);
        int mode = dilate ? 1 : 2;
        px = pass(pass(px, w, h, r, true, mode), w, h, r, false, mode);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * One direction of a separable window of radius r: mode 0 mean, 1 max, 2 min, per channel.
     */
    private static int[] pass(int[] px, int w, int h, int r, boolean horizontal, int mode) {
        int[] out = new int[px.length];
        int lines = horizontal ? h : w, len = horizontal ? w : h;
        int[] acc = new int[4];
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < len; i++) {
                acc[0] = acc[1] = acc[2] = acc[3] = mode == 2 ? 255 : 0;
                for (int k = -r; k <= r; k++) {
                    int j = Math.min(len - 1, Math.max(0, i + k));
                    int c = px[horizontal ? line * w + j : j * w + line];
                    for (int s = 0; s < 4; s++) {
                        int v = (c >>> (s * 8)) & 0xFF;
                        acc[s] = mode == 0 ? acc[s] + v : (mode == 1 ? Math.max(acc[s], v) : Math.min(acc[s], v));
                    }
                }
                int pixel = 0;
                for (int s = 0; s < 4; s++)
                    pixel |= (mode == 0 ? acc[s] / (2 * r + 1) : acc[s]) << (s * 8);
                out[horizontal ? line * w + i : i * w + line] = pixel;
            }
        }
        return out;
    }

    private Bitmap load(String name) throws IOException {
        if (name == null || name.isEmpty())
            return null;
        File file = new File(name);
        if (!file.isAbsolute())
            file = new File(context.getExternalFilesDir(null), "assets/sd/" + name);
        if (file.exists())
            return decodeUpright(file.getPath(), 0);
        try (InputStream in = context.getAssets().open("sd/" + name)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Decodes a file turned upright by its EXIF orientation. With a box above 0 the decode is
     * sampled down by powers of two while it stays at least that large on its long side.
     */
    static Bitmap decodeUpright(String path, int box) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0)
            throw new IOException("cannot decode " + path);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        int longSide = Math.max(options.outWidth, options.outHeight);
        while (box > 0 && longSide / (options.inSampleSize * 2) >= box)
            options.inSampleSize *= 2;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null)
            throw new IOException("cannot decode " + path);
        int degrees = 0;
        try {
            degrees = Utils.exifToDegrees(new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        } catch (IOException e) {
            degrees = 0;
        }
        if (degrees != 0)
            bitmap = Utils.rotateBitmap(bitmap, degrees);
        return bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Scales (up or down, keeping the aspect) to the largest size that fits the w x h box turned
     * to the picture's orientation: a portrait picture fits min(w,h) x max(w,h).
     */
    static Bitmap fit(Bitmap bitmap, int w, int h) {
        int longBox = Math.max(w, h), shortBox = Math.min(w, h);
        boolean landscape = bitmap.getWidth() >= bitmap.getHeight();
        int boxW = landscape ? longBox : shortBox, boxH = landscape ? shortBox : longBox;
        double scale = Math.min(boxW / (double) bitmap.getWidth(), boxH / (double) bitmap.getHeight());
        int nw = Math.max(1, (int) Math.round(bitmap.getWidth() * scale));
        int nh = Math.max(1, (int) Math.round(bitmap.getHeight() * scale));
        if (nw == bitmap.getWidth() && nh == bitmap.getHeight())
            return bitmap;
        return Bitmap.createScaledBitmap(bitmap, nw, nh, true);
    }

    static void write(Bitmap bitmap, String output) throws IOException {
        File file = new File(output);
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            boolean png = output.toLowerCase().endsWith(".png");
            if (!bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, png ? 100 : 95, out))
                throw new IOException("cannot write " + output);
        }
    }

    /**
     * Combines two photos into out (synchronously). ALGORITHM_GETFIRST (0) keeps the first;
     * ALGORITHM_SCREEN (1) screens the second, stretched to the first's size, over it:
     * 255 - (255 - a) * (255 - b) / 255 per channel. param is not used by these two.
     */
    public static void combinePhotos(String first, String second, String out, int algorithm, int param) {
        try {
            Bitmap a = decodeUpright(first, 0);
            if (algorithm == 1) {
                Bitmap b = Bitmap.createScaledBitmap(decodeUpright(second, 0), a.getWidth(), a.getHeight(), true);
                int n = a.getWidth() * a.getHeight();
                int[] pa = new int[n], pb = new int[n];
                a.getPixels(pa, 0, a.getWidth(), 0, 0, a.getWidth(), a.getHeight());
                b.getPixels(pb, 0, a.getWidth(), 0, 0, a.getWidth(), a.getHeight());
                for (int i = 0; i < n; i++) {
                    int pixel = 0xFF000000;
                    for (int s = 0; s <= 16; s += 8)
                        pixel |= (255 - (255 - ((pa[i] >> s) & 0xFF)) * (255 - ((pb[i] >> s) & 0xFF)) / 255) << s;
                    pa[i] = pixel;
                }
                a = Bitmap.createBitmap(pa, a.getWidth(), a.getHeight(), Bitmap.Config.ARGB_8888);
            }
            write(a, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The bounding box of the see-through hole (alpha below 128) of a picture, as fractions of
     * its size: {minX, minY, maxX, maxY}; {0, 0, 1, 1} when there is no hole.
     */
    public static double[] defineHole(String png) {
        Bitmap bitmap = BitmapFactory.decodeFile(png);
        if (bitmap == null)
            return new double[]{0, 0, 1, 1};
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        int minX = w, minY = h, maxX = -1, maxY = -1;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if ((px[y * w + x] >>> 24) < 128) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
        if (maxX < 0)
            return new double[]{0, 0, 1, 1};
        return new double[]{minX / (double) w, minY / (double) h, (maxX + 1) / (double) w, (maxY + 1) / (double) h};
    }
}
