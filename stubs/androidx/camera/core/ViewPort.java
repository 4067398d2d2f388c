// Stand-in for CameraX (androidx.camera:camera-core; not served here).
package androidx.camera.core;

/**
 * The visible area that bound use cases share. The stand-in camera centre-crops preview and
 * analysis alike, so a view port carries nothing.
 */
public final class ViewPort {
}
