// Stand-in for CameraX (androidx.camera:camera-core; not served here). The "camera" is a picture
// file: see ProcessCameraProvider for the system property camera.stub.picture.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows the camera picture: each frame goes to the surface provider on the main thread, mirrored
 * for the front lens. A frame that arrives while the previous one is still queued is dropped.
 */
public final class Preview extends UseCase {

    /** Receives the preview frames (a PreviewView supplies one). */
    public interface SurfaceProvider {
        /** Main thread: the upright camera picture, to be shown mirrored when asked. */
        void onFrame(Bitmap picture, boolean mirrored);
    }

    private volatile SurfaceProvider surfaceProvider;
    private final AtomicBoolean framePending = new AtomicBoolean(false);

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    @Override
    public void onCameraFrame(Bitmap picture, int lensFacing) {
        SurfaceProvider provider = surfaceProvider;
        if (provider == null || !framePending.compareAndSet(false, true)) {
            return;
        }
        boolean mirrored = lensFacing == CameraSelector.LENS_FACING_FRONT;
        new Handler(Looper.getMainLooper()).post(() -> {
            framePending.set(false);
            provider.onFrame(picture, mirrored);
        });
    }

    public static final class Builder {
        /**
         * The preview is always drawn upright, whatever the display rotation, so the rotation is
         * only checked to be a Surface.ROTATION_* value.
         */
        public Builder setTargetRotation(int rotation) {
            if (rotation < Surface.ROTATION_0 || rotation > Surface.ROTATION_270) {
                throw new IllegalArgumentException("Not a Surface rotation: " + rotation);
            }
            return this;
        }

        public Preview build() {
            return new Preview();
        }
    }
}
