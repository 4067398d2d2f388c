// Stand-in for CameraX (androidx.camera:camera-core; not served here).
package androidx.camera.core;

import android.hardware.camera2.CaptureRequest;

/** A use case builder that Camera2Interop.Extender can add capture request options to. */
public interface ExtendableBuilder<T> {
    /** Stand-in hook: records a Camera2 capture request option for the built use case. */
    <V> void putCaptureRequestOption(CaptureRequest.Key<V> key, V value);
}
