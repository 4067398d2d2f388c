// Stand-in for CameraX (androidx.camera:camera-core; not served here).
package androidx.camera.core;

import java.nio.ByteBuffer;

/** One analysis frame. It must be closed; until then the camera drops the frames that follow. */
public interface ImageProxy extends AutoCloseable {
    @Override
    void close();

    int getWidth();

    int getHeight();

    /** An android.graphics.PixelFormat / ImageFormat value. */
    int getFormat();

    PlaneProxy[] getPlanes();

    ImageInfo getImageInfo();

    interface PlaneProxy {
        ByteBuffer getBuffer();

        int getRowStride();

        int getPixelStride();
    }
}
