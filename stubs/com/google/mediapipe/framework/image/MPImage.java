// Stand-in for MediaPipe tasks-vision (com.google.mediapipe:tasks-vision; not served here). Only
// what HairSegmentationHelper and OverlayView name; no path of the app creates a segmenter.
package com.google.mediapipe.framework.image;

import java.nio.ByteBuffer;

/** An image held as a byte buffer. */
public class MPImage {
    private final ByteBuffer buffer;

    public MPImage(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    ByteBuffer buffer() {
        return buffer;
    }
}
