/*
 * Turns a per-pixel mask byte array, with optional matching source colors, into an ARGB overlay
 * drawn on top of the view. updateMask and each rendering setter rebuild the overlay under
 * renderLock. Each mask value is eased toward its newest reading, thresholded, softened at its
 * edge and then either tinted by the chosen ColoringAlgorithm or shown as white in debug mode. The
 * finished pixels go into a back bitmap that is swapped with the front, and onDraw scales the
 * front to cover the view, rotating and mirroring it about the center. clearMask drops all of this
 * state and recycles both bitmaps.
 */
package com.ralrevex.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * Draws a segmentation mask as a recolored overlay scaled to cover the view. Mask state is rebuilt
 * under renderLock and published through frontBitmap, which onDraw draws under bitmapLock.
 */
public class HairOverlayView extends View {
    private static final String TAG = "HairOverlayView";

    /**
     * Picks the per-pixel recolor path in rebuildOverlayBitmap. CURRENT_PLUS, EDGE_AWARE and
     * EDGE_AWARE2 also scale intensity by edgeAwareFactor.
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

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect dstRect = new Rect();
    /**
     * Guards the mask, the pixel arrays and the rendering settings during a rebuild. Where both
     * locks are held, bitmapLock is taken inside renderLock, and onDraw takes only bitmapLock.
     */
    private final Object renderLock = new Object();
    /** Held while the buffers are filled, swapped or recycled, and while onDraw draws the front. */
    private final Object bitmapLock = new Object();

    private byte[] hairMask;
    private int maskWidth;
    private int maskHeight;
    /**
     * Private copy of the source colors, with exactly one entry per mask pixel, or null. When it
     * is null the overlay uses the flat selected color and no edge attenuation.
     */
    private int[] sourcePixels;

    /**
     * Per-pixel running average that carries over between rebuilds. It is reseeded from the raw
     * mask whenever the pixel count changes or after clearMask.
     */
    private float[] smoothedMask;
    private int[] overlayPixels;
    /**
     * Written under renderLock and bitmapLock, and read in onDraw under bitmapLock.
     */
    private volatile Bitmap frontBitmap;
    private Bitmap backBitmap;
    /**
     * The alpha of this color scales the final overlay alpha: 170 of 255 keeps two thirds of the
     * base alpha.
     */
    private int selectedColor = Color.argb(170, 0xE9, 0x1E, 0x63);
    private boolean mirror = true;
    private boolean debugMaskMode = true;
    private ColoringAlgorithm coloringAlgorithm = ColoringAlgorithm.CURRENT;
    /**
     * Counts updateMask calls. Every 30th call logs mask statistics.
     */
    private long updates = 0L;
    /**
     * Size of the bitmap currently in frontBitmap, published together with the swap so that onDraw
     * scales by matching dimensions.
     */
    private volatile int renderMaskWidth = 0;
    private volatile int renderMaskHeight = 0;
    /**
     * Always normalized to 0..359 by setMaskRotationDegrees.
     */
    private int maskRotationDegrees = 0;

    /**
     * Each rebuild moves a smoothed value 35% of the way toward the new raw value.
     */
    private static final float SMOOTHING_ALPHA = 0.35f;
    /**
     * Smoothed values at or below this are fully transparent. The edge ramp runs from here up to
     * 0.20.
     */
    private static final float MASK_THRESHOLD = 0.08f;
    private static final float MASK_GAMMA = 0.85f;
    private static final float EDGE_AWARE_STRENGTH = 0.85f;
    private static final float COLOR_BLEND_ALPHA = 0.75f;
    private static final float SATURATION_BOOST = 1.25f;

    public HairOverlayView(Context context) {
        super(context);
    }

    public HairOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Mirroring is applied only at draw time, so no rebuild is needed.
     */
    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        Log.d(TAG, "Mirror set: " + mirror);
        invalidate();
    }

    /**
     * The rebuild reuses the last mask, which also advances the smoothing average by one more
     * step.
     */
    public void setSelectedColor(int selectedColor) {
        synchronized (renderLock) {
            this.selectedColor = selectedColor;
            rebuildOverlayBitmap();
        }
        Log.d(TAG, "Selected color updated: 0x" + Integer.toHexString(selectedColor));
        invalidate();
    }

    public void setDebugMaskMode(boolean debugMaskMode) {
        synchronized (renderLock) {
            this.debugMaskMode = debugMaskMode;
            rebuildOverlayBitmap();
        }
        Log.d(TAG, "Debug mask mode: " + debugMaskMode);
        invalidate();
    }

    public void setColoringAlgorithm(ColoringAlgorithm coloringAlgorithm) {
        synchronized (renderLock) {
            // A null value falls back to CURRENT.
            this.coloringAlgorithm = coloringAlgorithm != null ? coloringAlgorithm : ColoringAlgorithm.CURRENT;
            rebuildOverlayBitmap();
        }
        invalidate();
    }

    public ColoringAlgorithm getColoringAlgorithm() {
        return coloringAlgorithm;
    }

    public void setMaskRotationDegrees(int rotationDegrees) {
        // Brings any angle into 0..359: -90 gives (-90 + 360) % 360 = 270. Rotation is applied in
        // onDraw, so this only invalidates the view.
        int normalized = ((rotationDegrees % 360) + 360) % 360;
        if (maskRotationDegrees != normalized) {
            maskRotationDegrees = normalized;
            Log.d(TAG, "Mask rotation set: " + maskRotationDegrees);
            invalidate();
        }
    }

    /**
     * The mask array is kept without a copy, while the source colors are copied. They are dropped
     * to null unless their length equals maskWidth * maskHeight.
     */
    public void updateMask(byte[] hairMask, int maskWidth, int maskHeight, int[] sourcePixels) {
        synchronized (renderLock) {
            this.hairMask = hairMask;
            this.maskWidth = maskWidth;
            this.maskHeight = maskHeight;
            if (sourcePixels != null && sourcePixels.length == maskWidth * maskHeight) {
                // The copy buffer is reallocated only when the length changes.
                if (this.sourcePixels == null || this.sourcePixels.length != sourcePixels.length) {
                    this.sourcePixels = new int[sourcePixels.length];
                }
                System.arraycopy(sourcePixels, 0, this.sourcePixels, 0, sourcePixels.length);
            } else {
                this.sourcePixels = null;
            }
            updates++;
            if (updates % 30 == 0) {
                int active = 0;
                for (byte b : hairMask) {
                    // For the log only: mask bytes above 16 count as active.
                    if ((b & 0xFF) > 16) {
                        active++;
                    }
                }
                Log.d(TAG, "updateMask(): size=" + maskWidth + "x" + maskHeight
                        + ", active=" + active + "/" + hairMask.length
                        + ", view=" + getWidth() + "x" + getHeight());
            }
            rebuildOverlayBitmap();
        }
        // invalidate is used on the main thread, and postInvalidateOnAnimation schedules the
        // redraw when the call comes from another thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            postInvalidateOnAnimation();
        }
    }

    /**
     * Clearing smoothedMask makes the next mask seed the average afresh instead of easing in from
     * stale values.
     */
    public void clearMask() {
        synchronized (renderLock) {
            hairMask = null;
            maskWidth = 0;
            maskHeight = 0;
            sourcePixels = null;
            overlayPixels = null;
            smoothedMask = null;
            renderMaskWidth = 0;
            renderMaskHeight = 0;
            updates = 0L;
            synchronized (bitmapLock) {
                if (frontBitmap != null && !frontBitmap.isRecycled()) {
                    frontBitmap.recycle();
                }
                if (backBitmap != null && !backBitmap.isRecycled()) {
                    backBitmap.recycle();
                }
                frontBitmap = null;
                backBitmap = null;
            }
        }
        invalidate();
    }

    private void rebuildOverlayBitmap() {
        // Without a usable mask the existing front bitmap is left as it is.
        if (hairMask == null || maskWidth <= 0 || maskHeight <= 0) {
            Log.w(TAG, "rebuildOverlayBitmap skipped: empty mask");
            return;
        }

        int pixelCount = maskWidth * maskHeight;
        if (overlayPixels == null || overlayPixels.length != pixelCount) {
            overlayPixels = new int[pixelCount];
        }
        // Seeding with the raw values makes the first pass a no-op average (raw + 0.35 * 0), so a
        // new mask appears at full strength rather than fading in from zero.
        if (smoothedMask == null || smoothedMask.length != pixelCount) {
            smoothedMask = new float[pixelCount];
            for (int i = 0; i < pixelCount; i++) {
                smoothedMask[i] = (hairMask[i] & 0xFF) / 255f;
            }
        }

        int alpha = Color.alpha(selectedColor);
        int colorRed = Color.red(selectedColor);
        int colorGreen = Color.green(selectedColor);
        int colorBlue = Color.blue(selectedColor);
        int coloredBase = Color.rgb(colorRed, colorGreen, colorBlue);
        // hsvScratch is reused for every pixel to avoid per-pixel allocation.
        float[] hsvScratch = new float[3];
        float[] selectedHsv = new float[3];
        Color.RGBToHSV(colorRed, colorGreen, colorBlue, selectedHsv);

        for (int i = 0; i < pixelCount; i++) {
            float raw = (hairMask[i] & 0xFF) / 255f;
            // Exponential smoothing: a previous value of 0.2 with raw 1.0 becomes 0.2 + 0.35 * 0.8
            // = 0.48.
            smoothedMask[i] = smoothedMask[i] + SMOOTHING_ALPHA * (raw - smoothedMask[i]);
            float smooth = smoothedMask[i];

            if (smooth <= MASK_THRESHOLD) {
                overlayPixels[i] = Color.TRANSPARENT;
                continue;
            }

            // Ramps from 0 at 0.08 to 1 at 0.20. For example 0.14 gives 0.5, which the 0.85 gamma
            // lifts to about 0.555.
            float edge = smoothstep(MASK_THRESHOLD, Math.min(1f, MASK_THRESHOLD + 0.12f), smooth);
            float intensity = applyAlphaCurve(edge);
            if (coloringAlgorithm == ColoringAlgorithm.EDGE_AWARE
                    || coloringAlgorithm == ColoringAlgorithm.EDGE_AWARE2
                    || coloringAlgorithm == ColoringAlgorithm.CURRENT_PLUS) {
                intensity *= edgeAwareFactor(i, maskWidth, maskHeight, sourcePixels);
            }

            if (debugMaskMode) {
                // Debug output is white with alpha up to 220, independent of the selected color
                // and its alpha.
                int baseAlpha = Math.min(255, Math.max(0, (int) (intensity * 220f)));
                overlayPixels[i] = Color.argb(baseAlpha, 255, 255, 255);
                continue;
            }

            // Maps intensity into alpha 80..190. Intensity 0.555 gives 80 + 61 = 141.
            int baseAlpha = Math.min(255, Math.max(0, (int) (80 + 110f * intensity)));
            int blendedColor = coloredBase;

            // Without matching source pixels the flat selected color is used.
            if (sourcePixels != null && sourcePixels.length == pixelCount) {
                int sourcePixel = sourcePixels[i];
                switch (coloringAlgorithm) {
                    case WHITE_BOOST:
                        blendedColor = recolorWhiteBoost(sourcePixel, coloredBase, hsvScratch, selectedHsv);
                        break;
                    case HSV_TINT:
                        blendedColor = recolorHsv(sourcePixel, selectedHsv, hsvScratch);
                        break;
                    case HSV_TINT2:
                        blendedColor = recolorHsv2(sourcePixel, coloredBase, selectedHsv, hsvScratch);
                        break;
                    case SOFT_LIGHT:
                        blendedColor = blendSoftLight(sourcePixel, coloredBase, COLOR_BLEND_ALPHA);
                        break;
                    case EDGE_AWARE2:
                        blendedColor = recolorEdgeAware2(sourcePixel, coloredBase, hsvScratch);
                        break;
                    case EDGE_AWARE:
                        blendedColor = recolorWithTexture(sourcePixel, coloredBase);
                        break;
                    case CURRENT_PLUS:
                        blendedColor = boostSaturation(recolorWithTexture(sourcePixel, coloredBase), SATURATION_BOOST, hsvScratch);
                        break;
                    case CURRENT:
                    default:
                        blendedColor = recolorWithTexture(sourcePixel, coloredBase);
                        break;
                }
            }

            // Scales by the selected color's alpha: 141 * 170 / 255 = 94.
            int finalAlpha = Math.min(255, Math.max(0, (int) (baseAlpha * (alpha / 255f))));
            overlayPixels[i] = Color.argb(finalAlpha,
                    Color.red(blendedColor),
                    Color.green(blendedColor),
                    Color.blue(blendedColor));
        }

        // The back buffer is filled first and then swapped, so the front is always a complete
        // frame. The old front becomes the next back buffer and is recreated only when its size no
        // longer matches the mask.
        synchronized (bitmapLock) {
            if (backBitmap == null
                    || backBitmap.getWidth() != maskWidth
                    || backBitmap.getHeight() != maskHeight) {
                if (backBitmap != null) {
                    backBitmap.recycle();
                }
                backBitmap = Bitmap.createBitmap(maskWidth, maskHeight, Bitmap.Config.ARGB_8888);
            }

            backBitmap.setPixels(overlayPixels, 0, maskWidth, 0, 0, maskWidth, maskHeight);

            Bitmap oldFront = frontBitmap;
            frontBitmap = backBitmap;
            backBitmap = oldFront;
            renderMaskWidth = maskWidth;
            renderMaskHeight = maskHeight;
        }
    }

    /**
     * Shades the selected color by the source luminance to keep light and dark detail, then moves
     * 75% of the way from the source toward that shade. Source gray 128 (luminance about 0.502)
     * with base (233, 30, 99) gives a shade of (116, 15, 49), which blends to (119, 43, 68).
     */
    private static int recolorWithTexture(int sourceColor, int coloredBase) {
        int srcR = Color.red(sourceColor);
        int srcG = Color.green(sourceColor);
        int srcB = Color.blue(sourceColor);
        int baseR = Color.red(coloredBase);
        int baseG = Color.green(coloredBase);
        int baseB = Color.blue(coloredBase);

        float lum = (0.299f * srcR + 0.587f * srcG + 0.114f * srcB) / 255f;

        int textureR = clamp255((int) (baseR * lum));
        int textureG = clamp255((int) (baseG * lum));
        int textureB = clamp255((int) (baseB * lum));

        int textured = Color.rgb(textureR, textureG, textureB);
        return blendArgb(sourceColor, textured, COLOR_BLEND_ALPHA);
    }

    /**
     * A gamma below 1 raises mid values while leaving 0 and 1 unchanged.
     */
    private static float applyAlphaCurve(float value) {
        return (float) Math.pow(Math.max(0f, Math.min(1f, value)), MASK_GAMMA);
    }

    /**
     * Takes the selected hue and mixes the saturations. Value is pulled toward the selected value
     * with a strength of 0.14 for white up to 0.40 for black, and the result is blended 84% over
     * the source.
     */
    private static int recolorHsv(int sourceColor, float[] selectedHsv, float[] hsvBuffer) {
        Color.colorToHSV(sourceColor, hsvBuffer);
        float s = hsvBuffer[1];
        float v = hsvBuffer[2];

        hsvBuffer[0] = selectedHsv[0]; // hue
        hsvBuffer[1] = clamp01(s * 0.4f + selectedHsv[1] * 0.6f * 1.1f);
        float darkMask = (1f - v);
        float colorizationStrength = 0.14f + darkMask * 0.26f;
        hsvBuffer[2] = clamp01(v * (1f - colorizationStrength) + selectedHsv[2] * colorizationStrength);

        int converted = Color.HSVToColor(hsvBuffer);
        return blendArgb(sourceColor, converted, 0.84f);
    }

    /**
     * Darker pixels get up to 35% more saturation and a value blend from 0.12 up to 0.44.
     */
    private static int recolorHsv2(int sourceColor, int coloredBase, float[] selectedHsv, float[] hsvBuffer) {
        Color.colorToHSV(sourceColor, hsvBuffer);
        float s = hsvBuffer[1];
        float v = hsvBuffer[2];

        hsvBuffer[0] = selectedHsv[0];
        float darkFactor = 1f - v;
        float satTarget = s * 0.50f + selectedHsv[1] * 0.50f;
        hsvBuffer[1] = clamp01(satTarget * (1f + 0.35f * darkFactor));

        float valTarget = selectedHsv[2];
        float valBlend = 0.12f + darkFactor * 0.32f;
        hsvBuffer[2] = clamp01((1f - valBlend) * v + valTarget * valBlend);

        int tinted = Color.HSVToColor(hsvBuffer);

        // Each channel is divided by luminance to keep the source's color balance, with a floor of
        // 0.06 so near-black pixels don't divide by almost zero.
        float srcLum = Math.max(0.06f, luminance(sourceColor));
        float r = Color.red(sourceColor) / 255f / srcLum;
        float g = Color.green(sourceColor) / 255f / srcLum;
        float b = Color.blue(sourceColor) / 255f / srcLum;

        int modulated = Color.rgb(
                clamp255(Math.round(Color.red(tinted) * (0.68f + r * 0.32f))),
                clamp255(Math.round(Color.green(tinted) * (0.68f + g * 0.32f))),
                clamp255(Math.round(Color.blue(tinted) * (0.68f + b * 0.32f)))
        );

        // highlight is 0 at value 0.72 or below and 1 at 0.96 or above. Bright pixels keep more of
        // the source (blend 0.68 down to 0.44) and receive none of the flat color.
        float highlight = clamp01((v - 0.72f) / 0.24f);
        float hsv2Blend = 0.68f - (0.24f * highlight);
        int blended = blendArgb(sourceColor, modulated, hsv2Blend);
        return blendArgb(blended, coloredBase, (1f - highlight) * 0.12f);
    }

    /**
     * Scales saturation by the factor and clamps it to 0..1.
     */
    private static int boostSaturation(int sourceColor, float factor, float[] hsvBuffer) {
        Color.colorToHSV(sourceColor, hsvBuffer);
        hsvBuffer[1] = Math.max(0f, Math.min(1f, hsvBuffer[1] * factor));
        return Color.HSVToColor(hsvBuffer);
    }

    /**
     * hsvTarget receives the HSV of coloredBase. That is the selected color in RGB, so the
     * caller's selectedHsv keeps the same values.
     */
    private static int recolorWhiteBoost(int sourceColor, int coloredBase, float[] hsvSource, float[] hsvTarget) {
        Color.colorToHSV(sourceColor, hsvSource);
        Color.colorToHSV(coloredBase, hsvTarget);

        hsvSource[0] = hsvTarget[0];
        hsvSource[1] = clamp01(hsvSource[1] * 0.10f + hsvTarget[1] * 0.65f);
        float v = hsvSource[2];
        // whiteMask is 0 at value 0.72 or below and 1 at 0.94 or above. It marks near-white
        // pixels, which keep more of the source.
        float whiteMask = clamp01((v - 0.72f) / 0.22f);
        // Lifts the value into 0.3..1 so dark pixels still show the tint.
        float valueLift = clamp01(0.7f * v + 0.3f);
        hsvSource[2] = clamp01(valueLift * 0.65f + hsvTarget[2] * 0.35f);

        int colored = Color.HSVToColor(hsvSource);
        float srcLum = Math.max(0.06f, luminance(sourceColor));
        float r = Color.red(sourceColor) / 255f / srcLum;
        float g = Color.green(sourceColor) / 255f / srcLum;
        float b = Color.blue(sourceColor) / 255f / srcLum;
        int modulated = Color.rgb(
                clamp255(Math.round(Color.red(colored) * (0.72f + r * 0.28f))),
                clamp255(Math.round(Color.green(colored) * (0.72f + g * 0.28f))),
                clamp255(Math.round(Color.blue(colored) * (0.72f + b * 0.28f)))
        );

        // The blend toward the modulated color falls from 0.82 to 0.40 as whiteMask rises, and the
        // flat-color share falls from 0.18 to 0.
        float whiteBoostBlend = 0.82f - (whiteMask * 0.42f);
        int boosted = blendArgb(sourceColor, modulated, whiteBoostBlend);
        return blendArgb(boosted, coloredBase, (1f - whiteMask) * 0.18f);
    }

    /**
     * Applies the texture recolor, moves 48% toward the flat color, then raises saturation by 15%.
     */
    private static int recolorEdgeAware2(int sourceColor, int coloredBase, float[] hsvBuffer) {
        int textured = recolorWithTexture(sourceColor, coloredBase);
        int blended = blendArgb(textured, coloredBase, 0.48f);
        Color.colorToHSV(blended, hsvBuffer);
        hsvBuffer[1] = clamp01(hsvBuffer[1] * 1.15f);
        return Color.HSVToColor(hsvBuffer);
    }

    private static int blendSoftLight(int destination, int selectedColor, float strength) {
        float amount = Math.max(0f, Math.min(1f, strength));
        int softR = softLightChannel(Color.red(destination), Color.red(selectedColor));
        int softG = softLightChannel(Color.green(destination), Color.green(selectedColor));
        int softB = softLightChannel(Color.blue(destination), Color.blue(selectedColor));
        return blendArgb(destination, Color.rgb(softR, softG, softB), amount);
    }

    /**
     * Soft light on 0..1 channels: base 0.5 with blend 1.0 gives -0.25 + 1.0 = 0.75, which is 191.
     */
    private static int softLightChannel(int base, int blend) {
        float a = base / 255f;
        float b = blend / 255f;
        float result = (1f - 2f * b) * a * a + 2f * b * a;
        return clamp255(Math.round(result * 255f));
    }

    /**
     * Central luminance differences, clamped at the borders, give an edge strength of 0..2. The
     * factor is 1 on flat areas and falls to 0.49 at the strongest edge. An edge of 0.4 gives 0.4
     * + 0.6 * 0.83 ≈ 0.90.
     */
    private static float edgeAwareFactor(int index, int width, int height, int[] sourcePixels) {
        if (sourcePixels == null || sourcePixels.length != width * height) {
            return 1f;
        }
        int x = index % width;
        int y = index / width;
        int xl = Math.max(0, x - 1);
        int xr = Math.min(width - 1, x + 1);
        int yu = Math.max(0, y - 1);
        int yd = Math.min(height - 1, y + 1);

        float lumLeft = luminance(sourcePixels[y * width + xl]);
        float lumRight = luminance(sourcePixels[y * width + xr]);
        float lumUp = luminance(sourcePixels[yu * width + x]);
        float lumDown = luminance(sourcePixels[yd * width + x]);
        float edge = Math.abs(lumRight - lumLeft) + Math.abs(lumDown - lumUp);
        float attenuation = Math.max(0f, 1f - edge * 0.5f * EDGE_AWARE_STRENGTH);
        return 0.4f + 0.6f * attenuation;
    }

    /**
     * BT.601 luma weights, giving a result in 0..1.
     */
    private static float luminance(int color) {
        return (0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color)) / 255f;
    }

    /**
     * Per-channel linear interpolation with truncation. The result is always opaque, because the
     * overlay alpha is applied separately.
     */
    private static int blendArgb(int base, int overlay, float alpha) {
        float a = Math.max(0f, Math.min(1f, alpha));
        return Color.rgb(
                clamp255((int) (Color.red(base) + a * (Color.red(overlay) - Color.red(base)))),
                clamp255((int) (Color.green(base) + a * (Color.green(overlay) - Color.green(base)))),
                clamp255((int) (Color.blue(base) + a * (Color.blue(overlay) - Color.blue(base))))
        );
    }

    private static int clamp255(int value) {
        return Math.max(0, Math.min(255, value));
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The worker fills and swaps the buffers under bitmapLock, so the bitmap drawn here is
        // whole and is neither written nor recycled while it is drawn.
        synchronized (bitmapLock) {
            Bitmap overlay = frontBitmap;
            if (overlay != null) {
                int viewW = getWidth();
                int viewH = getHeight();
                int maskW = renderMaskWidth;
                int maskH = renderMaskHeight;
                if (viewW <= 0 || viewH <= 0 || maskW <= 0 || maskH <= 0) {
                    return;
                }
                // At 90 or 270 degrees the mask's width and height trade places on screen.
                boolean swapDimensions = maskRotationDegrees == 90 || maskRotationDegrees == 270;
                float effectiveMaskW = swapDimensions ? maskH : maskW;
                float effectiveMaskH = swapDimensions ? maskW : maskH;

                // The larger ratio makes the overlay cover the whole view, cropping the excess. A
                // 144x256 effective mask in a 1080x1920 view scales by 7.5. The rect holds the mask
                // unrotated, so the rotation below turns it into the effective size.
                float scale = Math.max(viewW / effectiveMaskW, viewH / effectiveMaskH);
                int drawW = Math.max(1, Math.round(maskW * scale));
                int drawH = Math.max(1, Math.round(maskH * scale));
                // Negative offsets are expected: the covering rect overhangs the view equally on
                // both sides and the excess is cropped.
                int left = (viewW - drawW) / 2;
                int top = (viewH - drawH) / 2;
                dstRect.set(left, top, left + drawW, top + drawH);

                canvas.save();
                if (maskRotationDegrees != 0) {
                    // Both transforms pivot on the view center, which is also the center of
                    // dstRect to within a pixel, so the overlay stays centered.
                    canvas.rotate(maskRotationDegrees, viewW / 2f, viewH / 2f);
                }
                if (mirror) {
                    canvas.scale(-1f, 1f, viewW / 2f, viewH / 2f);
                }
                canvas.drawBitmap(overlay, null, dstRect, paint);
                canvas.restore();
            } else if (updates % 30 == 0) {
                Log.d(TAG, "onDraw(): frontBitmap is null");
            }
        }
    }

    /**
     * Hermite ramp: 0 at or below edge0, 1 at or above edge1, with zero slope at both ends.
     */
    private static float smoothstep(float edge0, float edge1, float x) {
        if (x <= edge0) {
            return 0f;
        }
        if (x >= edge1) {
            return 1f;
        }
        float t = (x - edge0) / (edge1 - edge0);
        return t * t * (3f - 2f * t);
    }
}
