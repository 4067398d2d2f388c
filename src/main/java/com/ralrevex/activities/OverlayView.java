/*
 * Turns a per-pixel segmentation mask into a tinted, translucent ARGB bitmap and draws it scaled
 * over the view. setResults reads the mask buffer and blends it with the previous frames' values
 * kept in smoothedMask. It then recolors each masked pixel from an optional reference image using
 * the selected ColoringAlgorithm, writes the result into overlayBitmap and schedules a redraw,
 * after which draw scales that bitmap to the view. The pixel arrays, smoothed mask and bitmap
 * persist between calls and are rebuilt only when the frame size changes or after clear().
 * createCombinedBitmap reuses the latest overlay to composite it onto a still image.
 */
package com.ralrevex.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

public class OverlayView extends View {

    /**
     * Tuning constants shared by setResults and the recolor helpers. Pixels whose smoothed mask is
     * at or below MASK_THRESHOLD stay transparent, and SMOOTHING_ALPHA is the per-frame step
     * toward the new mask. MASK_GAMMA below 1 lifts partial alpha, COLOR_BLEND_ALPHA is the 75%
     * move toward the tinted color, EDGE_AWARE_STRENGTH weights luminance edges, and
     * SATURATION_BOOST multiplies HSV saturation for CURRENT_PLUS.
     */
    private static final float MASK_THRESHOLD = 0.08f;
    private static final float SMOOTHING_ALPHA = 0.35f;
    private static final float MASK_GAMMA = 0.85f;
    private static final float COLOR_BLEND_ALPHA = 0.75f;
    private static final float EDGE_AWARE_STRENGTH = 0.85f;
    private static final float SATURATION_BOOST = 1.25f;

    /**
     * Selects the per-pixel recolor path in setResults; the label string is carried with each
     * constant and is not read in this class. EDGE_AWARE, EDGE_AWARE2 and CURRENT_PLUS also scale
     * alpha by edgeAwareFactor.
     */
    public enum ColoringAlgorithm {
        CURRENT("Current"),
        CURRENT_PLUS("Current+"),
        WHITE_BOOST("WhiteBoost"),
        HSV_TINT("HSV"),
        HSV_TINT2("HSV2"),
        SOFT_LIGHT("SoftLight"),
        EDGE_AWARE2("EdgeAware2"),
        EDGE_AWARE("EdgeAware");

        public final String label;

        ColoringAlgorithm(String label) {
            this.label = label;
        }
    }

    /**
     * Diagnostic output of setResults. BINARY_MASK draws white with alpha taken from the smoothed
     * mask alone, and FORCE_FULL_SCREEN paints every pixel a fixed translucent magenta regardless
     * of the mask.
     */
    public enum DebugRenderMode {
        OFF,
        BINARY_MASK,
        FORCE_FULL_SCREEN
    }

    /**
     * Latest rendered overlay; it is null before the first setResults and after clear(), and then
     * draw paints nothing.
     */
    private Bitmap overlayBitmap;
    private final Paint overlayPaint = new Paint(
        Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG
    );
    private final RectF drawRect = new RectF();

    /**
     * Reused per-frame buffers for the overlay output pixels and the reference-image pixels, each
     * width*height long.
     */
    private int[] reusableOverlayPixels;
    private int[] reusableSourcePixels;
    /**
     * Exponential moving average of the mask per pixel, carried from frame to frame so the overlay
     * eases toward new masks instead of jumping.
     */
    private float[] smoothedMask;

    private RunningMode runningMode = RunningMode.IMAGE;
    private boolean mirrorHorizontally = false;
    private DebugRenderMode debugRenderMode = DebugRenderMode.OFF;
    private ColoringAlgorithm coloringAlgorithm = ColoringAlgorithm.CURRENT_PLUS;

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Dropping the buffers makes the next setResults reallocate them and seed smoothedMask from
     * that frame's raw mask, so no blending with old frames carries over.
     */
    public void clear() {
        overlayBitmap = null;
        reusableOverlayPixels = null;
        reusableSourcePixels = null;
        smoothedMask = null;
        requestRender();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (overlayBitmap == null) {
            return;
        }

        // LIVE_STREAM uses the larger ratio so the overlay covers the view and may be cropped;
        // other modes use the smaller ratio so it fits whole. Example: a 1080x1920 view and a
        // 480x640 bitmap give ratios 2.25 and 3.0. Live mode draws 1440x1920 at left -180, and
        // image mode draws 1080x1440 at top 240.
        final float scale = (runningMode == RunningMode.LIVE_STREAM)
                ? Math.max(1f * getWidth() / overlayBitmap.getWidth(),
                1f * getHeight() / overlayBitmap.getHeight())
                : Math.min(1f * getWidth() / overlayBitmap.getWidth(),
                1f * getHeight() / overlayBitmap.getHeight());

        final float drawWidth = overlayBitmap.getWidth() * scale;
        final float drawHeight = overlayBitmap.getHeight() * scale;
        final float left = (getWidth() - drawWidth) / 2f;
        final float top = (getHeight() - drawHeight) / 2f;
        drawRect.set(left, top, left + drawWidth, top + drawHeight);

        if (mirrorHorizontally) {
            canvas.save();
            // Flips around the view's center, so a centered rectangle stays in place and only its
            // content is mirrored.
            canvas.scale(-1f, 1f, getWidth() / 2f, getHeight() / 2f);
            canvas.drawBitmap(overlayBitmap, null, drawRect, overlayPaint);
            canvas.restore();
        } else {
            canvas.drawBitmap(overlayBitmap, null, drawRect, overlayPaint);
        }
    }

    public void setRunningMode(RunningMode runningMode) {
        this.runningMode = runningMode;
    }

    /**
     * オーバーレイを左右反転して描画するかどうか。
     */
    public void setMirrorHorizontally(boolean mirror) {
        this.mirrorHorizontally = mirror;
    }

    /**
     * Steps OFF to BINARY_MASK to FORCE_FULL_SCREEN and back to OFF, returning the new mode; it
     * takes effect on the next setResults.
     */
    public DebugRenderMode cycleDebugRenderMode() {
        switch (debugRenderMode) {
            case OFF:
                debugRenderMode = DebugRenderMode.BINARY_MASK;
                break;
            case BINARY_MASK:
                debugRenderMode = DebugRenderMode.FORCE_FULL_SCREEN;
                break;
            case FORCE_FULL_SCREEN:
            default:
                debugRenderMode = DebugRenderMode.OFF;
                break;
        }
        return debugRenderMode;
    }

    public DebugRenderMode getDebugRenderMode() {
        return debugRenderMode;
    }

    public void setDebugRenderMode(DebugRenderMode mode) {
        // A null mode falls back to OFF, the same as the field's initial value.
        debugRenderMode = (mode == null) ? DebugRenderMode.OFF : mode;
    }

    public void setColoringAlgorithm(ColoringAlgorithm algorithm) {
        // A null algorithm falls back to CURRENT_PLUS, the same as the field's initial value.
        coloringAlgorithm = (algorithm == null) ? ColoringAlgorithm.CURRENT_PLUS : algorithm;
    }

    public ColoringAlgorithm getColoringAlgorithm() {
        return coloringAlgorithm;
    }

    /**
     * Builds one overlay frame. maskBuffer holds width*height values, stored either as 4-byte
     * floats or as single bytes. referenceBitmap, when present, supplies the colors to recolor and
     * is rescaled to width x height if needed. red, green and blue form the tint, which is used
     * directly when there is no reference. Keep sizes constant between calls to preserve the
     * smoothing state.
     */
    public void setResults(
        ByteBuffer maskBuffer,
        Bitmap referenceBitmap,
        int red,
        int green,
        int blue,
        int width,
        int height
    ) {
        // サイズが変わったときはバッファを作り直す
        final int size = width * height;

        // Extracted before the buffers are checked because a newly created smoothedMask is seeded
        // from it.
        float[] rawMask = extractMaskValues(maskBuffer, size);

        if (reusableOverlayPixels == null || reusableOverlayPixels.length != size) {
            reusableOverlayPixels = new int[size];
        }
        if (reusableSourcePixels == null || reusableSourcePixels.length != size) {
            reusableSourcePixels = new int[size];
        }
        if (smoothedMask == null || smoothedMask.length != size) {
            smoothedMask = new float[size];
            // Seeding with the raw mask lets the first frame show the mask at full strength
            // instead of starting from zero and easing in.
            System.arraycopy(rawMask, 0, smoothedMask, 0, size);
        }

        if (overlayBitmap == null || overlayBitmap.getWidth() != width || overlayBitmap.getHeight() != height) {
            overlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        // Returns before the smoothing loop, so smoothedMask is not updated while this mode is on.
        if (debugRenderMode == DebugRenderMode.FORCE_FULL_SCREEN) {
            Arrays.fill(reusableOverlayPixels, Color.argb(220, 255, 0, 255));
            overlayBitmap.setPixels(reusableOverlayPixels, 0, width, 0, 0, width, height);
            requestRender();
            return;
        }

        final int fallbackTint = Color.rgb(red, green, blue);

        final Bitmap bitmapForColor;
        if (referenceBitmap == null) {
            bitmapForColor = null;
        } else if (referenceBitmap.getWidth() != width || referenceBitmap.getHeight() != height) {
            // A scaled copy with bilinear filtering is made on every frame whose reference size
            // differs.
            bitmapForColor = Bitmap.createScaledBitmap(referenceBitmap, width, height, true);
        } else {
            bitmapForColor = referenceBitmap;
        }

        if (bitmapForColor != null) {
            // With no reference, reusableSourcePixels keeps zero or earlier data, but every later
            // read of it depends on bitmapForColor being non-null.
            bitmapForColor.getPixels(reusableSourcePixels, 0, width, 0, 0, width, height);
        }

        final float[] hsv = new float[3];
        final float[] tintHsv = new float[3];
        // The tint's HSV is computed once per frame and shared by the HSV helpers, while hsv is
        // scratch space reused by each call.
        Color.colorToHSV(fallbackTint, tintHsv);

        for (int i = 0; i < size; i++) {
            final float rawValue = clamp01(rawMask[i]);
            // Moves 35% of the way to the new value each frame. A pixel going from 0 to 1 reads
            // 0.35, then 0.5775, then about 0.725.
            smoothedMask[i] += (rawValue - smoothedMask[i]) * SMOOTHING_ALPHA;
            final float smoothed = smoothedMask[i];

            if (smoothed <= MASK_THRESHOLD) {
                reusableOverlayPixels[i] = Color.TRANSPARENT;
                continue;
            }

            if (debugRenderMode == DebugRenderMode.BINARY_MASK) {
                // Example: a smoothed value of 0.5 gives alpha 110.
                final int alpha = clamp255(Math.round(smoothed * 220f));
                reusableOverlayPixels[i] = Color.argb(alpha, 255, 255, 255);
                continue;
            }

            // Ramps over the smoothed range 0.08 to 0.20 with zero slope at both ends, and the
            // gamma curve then lifts the middle. Example: smoothed 0.14 gives 0.5, which curves to
            // about 0.555.
            final float alphaFactor = smoothstep(MASK_THRESHOLD, Math.min(1.0f, MASK_THRESHOLD + 0.12f), smoothed);
            final float curvedAlpha = applyAlphaCurve(alphaFactor);
            final float edgeFactor =
                (coloringAlgorithm == ColoringAlgorithm.EDGE_AWARE ||
                    coloringAlgorithm == ColoringAlgorithm.EDGE_AWARE2 ||
                    coloringAlgorithm == ColoringAlgorithm.CURRENT_PLUS)
                    ? edgeAwareFactor(i, width, height, reusableSourcePixels, bitmapForColor != null)
                    : 1.0f;
            final float alphaRange = 110f;
            final float strength = curvedAlpha * edgeFactor;
            // Alpha spans 80 to 190, so any pixel above the threshold gets at least 80. Example:
            // strength 0.555 with no edge gives 80 + 61 = 141.
            final int alpha = clamp255((int) (80f + strength * alphaRange));

            final int algorithmSrcArgb;
            if (bitmapForColor != null) {
                final int originPixel = reusableSourcePixels[i];
                switch (coloringAlgorithm) {
                    case HSV_TINT:
                        algorithmSrcArgb = recolorHsv(originPixel, tintHsv, hsv);
                        break;
                    case HSV_TINT2:
                        algorithmSrcArgb = recolorHsv2(originPixel, fallbackTint, tintHsv, hsv);
                        break;
                    case SOFT_LIGHT:
                        algorithmSrcArgb = blendSoftLight(originPixel, fallbackTint, COLOR_BLEND_ALPHA);
                        break;
                    case WHITE_BOOST:
                        algorithmSrcArgb = recolorWhiteBoost(originPixel, fallbackTint, hsv, tintHsv);
                        break;
                    case EDGE_AWARE2:
                        algorithmSrcArgb = recolorEdgeAware2(originPixel, fallbackTint, hsv);
                        break;
                    case EDGE_AWARE:
                        algorithmSrcArgb = recolorWithTexture(originPixel, fallbackTint);
                        break;
                    case CURRENT_PLUS:
                        algorithmSrcArgb = boostSaturation(
                            recolorWithTexture(originPixel, fallbackTint),
                            SATURATION_BOOST,
                            hsv
                        );
                        break;
                    case CURRENT:
                    default:
                        algorithmSrcArgb = recolorWithTexture(originPixel, fallbackTint);
                        break;
                }
            } else {
                algorithmSrcArgb = fallbackTint;
            }

            // The helpers return opaque colors; only their RGB is kept, and the alpha derived from
            // the mask replaces theirs.
            reusableOverlayPixels[i] = Color.argb(
                alpha,
                Color.red(algorithmSrcArgb),
                Color.green(algorithmSrcArgb),
                Color.blue(algorithmSrcArgb)
            );
        }

        overlayBitmap.setPixels(reusableOverlayPixels, 0, width, 0, 0, width, height);
        requestRender();
    }

    public void setResults(
        ByteBuffer maskBuffer,
        int red,
        int green,
        int blue,
        int width,
        int height
    ) {
        setResults(maskBuffer, null, red, green, blue, width, height);
    }

    /**
     * Reads by absolute index, so the buffer position does not matter, though rewind still resets
     * the caller's position. A capacity of exactly four bytes per pixel is read as native-order
     * floats clamped to 0..1. Any other capacity is read as unsigned bytes over 255, and pixels
     * past the capacity stay 0. A null buffer yields all zeros. Example: a 256x256 mask is read as
     * floats only when its capacity is 262144.
     */
    private static float[] extractMaskValues(ByteBuffer maskBuffer, int size) {
        final float[] out = new float[size];
        if (maskBuffer == null) {
            return out;
        }

        maskBuffer.rewind();
        final int capacity = maskBuffer.capacity();

        if (capacity == size * 4) {
            // duplicate() lets the byte order be set without changing the order of the caller's
            // buffer.
            final FloatBuffer buffer = maskBuffer
                .duplicate()
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
            for (int i = 0; i < size; i++) {
                out[i] = clamp01(buffer.get(i));
            }
            return out;
        }

        final int maxIndex = Math.min(size, capacity);
        for (int i = 0; i < maxIndex; i++) {
            out[i] = (maskBuffer.get(i) & 0xFF) / 255f;
        }

        return out;
    }

    /**
     * Clamps, then raises to 0.85; an exponent below 1 raises values between 0 and 1, so 0.25
     * becomes about 0.308.
     */
    private static float applyAlphaCurve(float alphaFactor) {
        final float clamped = clamp01(alphaFactor);
        return (float) Math.pow(clamped, MASK_GAMMA);
    }

    /**
     * Scales the tint by source brightness, then moves 75% from the source toward it. A white
     * pixel ends 75% of the way to the plain tint; black stays black.
     */
    private static int recolorWithTexture(int originArgb, int tintArgb) {
        final float luminance = luminance(originArgb);
        final int baseR = clamp255((int) (Color.red(tintArgb) * luminance));
        final int baseG = clamp255((int) (Color.green(tintArgb) * luminance));
        final int baseB = clamp255((int) (Color.blue(tintArgb) * luminance));
        final int base = Color.rgb(baseR, baseG, baseB);
        return blendArgb(originArgb, base, COLOR_BLEND_ALPHA);
    }

    /**
     * Takes the tint's hue and mixes saturation as 40% of the source's plus 66% of the tint's.
     * Value is pulled toward the tint's value more for dark pixels: valueAlpha runs from 0.14 at
     * V=1 to 0.40 at V=0, and is 0.27 at V=0.5. The result ends 84% of the way from the source.
     */
    private static int recolorHsv(int originArgb, float[] tintHsv, float[] hsv) {
        Color.colorToHSV(originArgb, hsv);
        final float originS = hsv[1];
        final float originV = hsv[2];

        hsv[0] = tintHsv[0];
        hsv[1] = clamp01(originS * 0.4f + tintHsv[1] * 0.6f * 1.1f);
        final float valueAlpha = 0.14f + (1.0f - originV) * 0.26f;
        hsv[2] = clamp01(originV * (1.0f - valueAlpha) + tintHsv[2] * valueAlpha);

        final int recolored = Color.HSVToColor(hsv);
        return blendArgb(originArgb, recolored, 0.84f);
    }

    /**
     * Like recolorHsv, but with a stronger pull on dark pixels (valueAlpha 0.12 to 0.44) and
     * saturation boosted up to 1.35x as V falls. It then reapplies the source's channel ratios to
     * keep texture and fades out the extra tint on highlights.
     */
    private static int recolorHsv2(int originArgb, int tintArgb, float[] tintHsv, float[] hsv) {
        Color.colorToHSV(originArgb, hsv);
        final float originS = hsv[1];
        final float originV = hsv[2];

        hsv[0] = tintHsv[0];
        final float saturationBoost = 1.0f + (1.0f - originV) * 0.35f;
        hsv[1] = clamp01((originS * 0.5f + tintHsv[1] * 0.5f) * saturationBoost);

        final float valueAlpha = 0.12f + (1.0f - originV) * 0.32f;
        hsv[2] = clamp01(originV * (1.0f - valueAlpha) + tintHsv[2] * valueAlpha);

        final int recolored = Color.HSVToColor(hsv);

        // Each channel divided by luminance gives its ratio to gray; luminance is floored at 0.06
        // to keep near-black pixels from exploding. A gray pixel gives 1 on every channel, which
        // leaves the recolored value unchanged.
        final float srcLum = Math.max(0.06f, luminance(originArgb));
        final float srcR = Color.red(originArgb) / 255f / srcLum;
        final float srcG = Color.green(originArgb) / 255f / srcLum;
        final float srcB = Color.blue(originArgb) / 255f / srcLum;

        final int textured = Color.rgb(
            clamp255(Math.round(Color.red(recolored) * (0.68f + 0.32f * srcR))),
            clamp255(Math.round(Color.green(recolored) * (0.68f + 0.32f * srcG))),
            clamp255(Math.round(Color.blue(recolored) * (0.68f + 0.32f * srcB)))
        );

        // highlightMask rises from 0 at V=0.72 to 1 at V=0.96. Brighter pixels keep more of the
        // source, with textureAlpha falling from 0.68 to 0.44, and lose the final 12% pull toward
        // the plain tint.
        final float highlightMask = clamp01((originV - 0.72f) / 0.24f);
        final float textureAlpha = 0.68f - 0.24f * highlightMask;
        final int colorized = blendArgb(originArgb, textured, textureAlpha);
        return blendArgb(colorized, tintArgb, (1.0f - highlightMask) * 0.12f);
    }

    /**
     * Lifts value to (V*0.7+0.3)*0.65 + 0.35*tintV, so black becomes 0.195 + 0.35*tintV instead of
     * staying dark. Saturation keeps only 10% of the source's, and texture is reapplied from the
     * source's channel ratios.
     */
    private static int recolorWhiteBoost(int originArgb, int tintArgb, float[] originHsv, float[] tintHsv) {
        Color.colorToHSV(originArgb, originHsv);
        // Rewrites the caller's tintHsv array, but because it is recomputed from the same tint,
        // the shared values stay the same for later pixels.
        Color.colorToHSV(tintArgb, tintHsv);

        originHsv[0] = tintHsv[0];
        originHsv[1] = clamp01(originHsv[1] * 0.10f + tintHsv[1] * 0.65f);

        final float originV = originHsv[2];
        originHsv[2] = clamp01((originV * 0.70f + 0.30f) * 0.65f + tintHsv[2] * 0.35f);

        final int recolored = Color.HSVToColor(originHsv);

        final float srcLum = Math.max(0.06f, luminance(originArgb));
        final float srcR = Color.red(originArgb) / 255f / srcLum;
        final float srcG = Color.green(originArgb) / 255f / srcLum;
        final float srcB = Color.blue(originArgb) / 255f / srcLum;

        final int textured = Color.rgb(
            clamp255(Math.round(Color.red(recolored) * (0.72f + 0.28f * srcR))),
            clamp255(Math.round(Color.green(recolored) * (0.72f + 0.28f * srcG))),
            clamp255(Math.round(Color.blue(recolored) * (0.72f + 0.28f * srcB)))
        );

        // Highlight ramp from V=0.72 to 0.94: the textured blend drops from 0.82 to 0.40, and the
        // final pull toward the tint drops from 0.18 to 0.
        final float highlightMask = clamp01((originV - 0.72f) / 0.22f);
        final float texturedBlend = 0.82f - 0.42f * highlightMask;
        final int mixed = blendArgb(originArgb, textured, texturedBlend);

        return blendArgb(mixed, tintArgb, (1.0f - highlightMask) * 0.18f);
    }

    /**
     * Takes the textured tint, moves it 48% further toward the flat tint, then multiplies
     * saturation by 1.15 and clamps it to 1.
     */
    private static int recolorEdgeAware2(int originArgb, int tintArgb, float[] hsv) {
        final int base = recolorWithTexture(originArgb, tintArgb);
        final int stabilized = blendArgb(base, tintArgb, 0.48f);
        Color.colorToHSV(stabilized, hsv);
        hsv[1] = clamp01(hsv[1] * 1.15f);
        return Color.HSVToColor(hsv);
    }

    /**
     * Saturation is scaled and clamped to 1; a gray input has zero saturation and stays gray.
     */
    private static int boostSaturation(int argb, float factor, float[] hsv) {
        Color.colorToHSV(argb, hsv);
        hsv[1] = clamp01(hsv[1] * factor);
        return Color.HSVToColor(hsv);
    }

    /**
     * The result moves from the source toward the soft-light color by the given alpha, which the
     * caller sets to 75%.
     */
    private static int blendSoftLight(int srcArgb, int dstArgb, float alpha) {
        final float a = clamp01(alpha);
        final int r = softLightChannel(Color.red(srcArgb), Color.red(dstArgb));
        final int g = softLightChannel(Color.green(srcArgb), Color.green(dstArgb));
        final int b = softLightChannel(Color.blue(srcArgb), Color.blue(dstArgb));
        return blendArgb(srcArgb, Color.rgb(r, g, b), a);
    }

    /**
     * Soft light per channel in 0..1: out = (1-2d)s² + 2ds. A tint channel of d=0.5 returns s
     * unchanged, while d=1 with s=0.5 gives 0.75, which is 191.
     */
    private static int softLightChannel(int src, int dst) {
        final float s = src / 255f;
        final float d = dst / 255f;
        final float out = ((1f - 2f * d) * s * s) + (2f * d * s);
        return clamp255(Math.round(out * 255f));
    }

    /**
     * Scales alpha down across luminance edges in the reference image, comparing left/right and
     * up/down neighbors clamped at the borders. The summed difference (0..2) is halved, weighted
     * by 0.85 and mapped into 0.49..1.0. A flat area gives 1.0, and a full black-white edge on
     * both axes gives 0.49. Without a matching source array it returns 1.0.
     */
    private static float edgeAwareFactor(int index, int width, int height, int[] sourcePixels, boolean hasSource) {
        if (!hasSource || sourcePixels == null || sourcePixels.length != (width * height)) {
            return 1.0f;
        }

        final int x = index % width;
        final int y = index / width;

        final int xm1 = Math.max(0, x - 1);
        final int xp1 = Math.min(width - 1, x + 1);
        final int ym1 = Math.max(0, y - 1);
        final int yp1 = Math.min(height - 1, y + 1);

        final float lumLeft = luminance(sourcePixels[y * width + xm1]);
        final float lumRight = luminance(sourcePixels[y * width + xp1]);
        final float lumUp = luminance(sourcePixels[ym1 * width + x]);
        final float lumDown = luminance(sourcePixels[yp1 * width + x]);

        final float edge = Math.abs(lumRight - lumLeft) + Math.abs(lumDown - lumUp);
        final float normalizedEdge = edge * 0.5f;
        return Math.max(0.0f, 1.0f - normalizedEdge * EDGE_AWARE_STRENGTH) * 0.60f + 0.40f;
    }

    /**
     * Rec. 601 weighting scaled to 0..1; white gives 1.0 because the weights sum to 1.
     */
    private static float luminance(int argb) {
        final float r = Color.red(argb);
        final float g = Color.green(argb);
        final float b = Color.blue(argb);
        return (0.299f * r + 0.587f * g + 0.114f * b) / 255f;
    }

    /**
     * Linear interpolation per channel, with the ratio clamped to 0..1 and the result truncated.
     * The result is always opaque and ignores both inputs' alpha.
     */
    private static int blendArgb(int colorA, int colorB, float ratio) {
        final float t = clamp01(ratio);
        final int r = clamp255((int) (Color.red(colorA) + (Color.red(colorB) - Color.red(colorA)) * t));
        final int g = clamp255((int) (Color.green(colorA) + (Color.green(colorB) - Color.green(colorA)) * t));
        final int b = clamp255((int) (Color.blue(colorA) + (Color.blue(colorB) - Color.blue(colorA)) * t));
        return Color.rgb(r, g, b);
    }

    private static int clamp255(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * NaN maps to 0, so a NaN float mask value becomes transparent.
     */
    private static float clamp01(float value) {
        if (Float.isNaN(value)) {
            return 0.0f;
        }
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    public android.graphics.Bitmap getCurrentBitmap() {
        return overlayBitmap;
    }

    /**
     * Draws the source at full size, then scales the overlay by the larger ratio to cover it and
     * centers it, as draw does in LIVE_STREAM, but without mirroring. A null source returns null,
     * and with no overlay yet an immutable ARGB_8888 copy of the source is returned.
     */
    public android.graphics.Bitmap createCombinedBitmap(android.graphics.Bitmap sourceBitmap) {
        if (sourceBitmap == null) {
            return null;
        }

        if (overlayBitmap == null) {
            return sourceBitmap.copy(android.graphics.Bitmap.Config.ARGB_8888, false);
        }

        final int width = sourceBitmap.getWidth();
        final int height = sourceBitmap.getHeight();
        final android.graphics.Bitmap combined = android.graphics.Bitmap.createBitmap(
            width,
            height,
            android.graphics.Bitmap.Config.ARGB_8888
        );

        final android.graphics.Canvas canvas = new android.graphics.Canvas(combined);
        canvas.drawBitmap(sourceBitmap, 0f, 0f, null);

        final float scale = Math.max(
            1f * width / overlayBitmap.getWidth(),
            1f * height / overlayBitmap.getHeight()
        );

        // Math.max(1, ...) keeps createScaledBitmap from receiving a zero dimension.
        final int drawW = Math.max(1, Math.round(overlayBitmap.getWidth() * scale));
        final int drawH = Math.max(1, Math.round(overlayBitmap.getHeight() * scale));
        final android.graphics.Bitmap scaledOverlay = android.graphics.Bitmap.createScaledBitmap(
            overlayBitmap, drawW, drawH, true);

        final float left = (width - drawW) / 2f;
        final float top = (height - drawH) / 2f;
        canvas.drawBitmap(scaledOverlay, left, top, null);

        // createScaledBitmap returns the same bitmap when the size is unchanged, so only a
        // distinct temporary is recycled and overlayBitmap stays usable.
        if (scaledOverlay != overlayBitmap) {
            scaledOverlay.recycle();
        }

        return combined;
    }

    /**
     * invalidate() must run on the UI thread; from other threads, postInvalidateOnAnimation queues
     * the redraw for the next animation frame instead.
     */
    private void requestRender() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            postInvalidateOnAnimation();
        }
    }

    /**
     * Hermite step: 0 at or below edge0, 1 at or above edge1, and 3t²-2t³ in between.
     */
    private static float smoothstep(float edge0, float edge1, float x) {
        if (x <= edge0) return 0.0f;
        if (x >= edge1) return 1.0f;
        final float t = (x - edge0) / (edge1 - edge0);
        return t * t * (3.0f - 2.0f * t);
    }
}
