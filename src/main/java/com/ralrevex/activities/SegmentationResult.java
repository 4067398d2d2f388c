/*
 * Bundles one mask byte array with its width, height, inference time in milliseconds and source
 * pixels; the fields are final, but the arrays are stored by reference.
 */
package com.ralrevex.activities;

public class SegmentationResult {
    public final byte[] mask;
    public final int width;
    public final int height;
    public final long inferenceTimeMs;
    public final int[] sourcePixels;

    public SegmentationResult(byte[] mask, int width, int height, long inferenceTimeMs, int[] sourcePixels) {
        this.mask = mask;
        this.width = width;
        this.height = height;
        this.inferenceTimeMs = inferenceTimeMs;
        this.sourcePixels = sourcePixels;
    }
}
