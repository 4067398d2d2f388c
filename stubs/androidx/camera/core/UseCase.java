// Stand-in for CameraX (androidx.camera:camera-core; not served here). The "camera" is a picture
// file: see ProcessCameraProvider for the system property camera.stub.picture.
package androidx.camera.core;

import android.graphics.Bitmap;

/** A consumer of camera frames that ProcessCameraProvider binds to a lifecycle. */
public abstract class UseCase {
    /**
     * Stand-in hook: the provider calls this on its frame thread, about 30 times a second while
     * bound and started, with the upright camera picture (never modified) and the open lens.
     */
    public abstract void onCameraFrame(Bitmap picture, int lensFacing);

    /** Stand-in hook: frames per second this use case asks of the camera, 0 for no wish. */
    public int getRequestedFrameRate() {
        return 0;
    }
}
