// Stand-in for MediaPipe tasks-vision (com.google.mediapipe:tasks-vision; not served here). Only
// what HairSegmentationHelper and OverlayView name; no path of the app creates a segmenter.
package com.google.mediapipe.framework.image;

import java.nio.ByteBuffer;

public final class ByteBufferExtractor {
    private ByteBufferExtractor() {
    }

    /** A read-only view of the image's bytes from the start; the image's buffer is left as it is. */
    public static ByteBuffer extract(MPImage image) {
        ByteBuffer view = image.buffer().asReadOnlyBuffer();
        view.rewind();
        return view;
    }
}
