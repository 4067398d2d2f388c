// Stand-in for CameraX (androidx.camera:camera-core; not served here).
package androidx.camera.core;

/** Metadata of one analysis frame. */
public interface ImageInfo {
    /** Clockwise degrees that turn the frame upright for the current display rotation. */
    int getRotationDegrees();
}
