// Stand-in for CameraX (androidx.camera:camera-core; not served here).
package androidx.camera.core;

import android.util.Rational;

/** The visible area (aspect ratio and rotation) that bound use cases share. */
public final class ViewPort {
    private final Rational aspectRatio;
    private final int rotation;

    public ViewPort(Rational aspectRatio, int rotation) {
        this.aspectRatio = aspectRatio;
        this.rotation = rotation;
    }

    @Override
    public String toString() {
        return "ViewPort{" + aspectRatio + ", rotation=" + rotation + "}";
    }
}
