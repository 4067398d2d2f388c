// Stand-in for CameraX (androidx.camera:camera-camera2; not served here).
package androidx.camera.camera2.interop;

import android.hardware.camera2.CaptureRequest;

import androidx.camera.core.ExtendableBuilder;

/** Adds Camera2 capture request options to a use case builder. */
public final class Camera2Interop {
    private Camera2Interop() {
    }

    public static final class Extender<T> {
        private final ExtendableBuilder<T> builder;

        public Extender(ExtendableBuilder<T> builder) {
            this.builder = builder;
        }

        /** The stand-in camera honours CONTROL_AE_TARGET_FPS_RANGE: its upper bound sets the frame rate. */
        public <ValueT> Extender<T> setCaptureRequestOption(CaptureRequest.Key<ValueT> key, ValueT value) {
            builder.putCaptureRequestOption(key, value);
            return this;
        }
    }
}
