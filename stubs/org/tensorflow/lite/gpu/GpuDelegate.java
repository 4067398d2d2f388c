// Stand-in for TensorFlow Lite's GPU delegate (org.tensorflow:tensorflow-lite-gpu; its native
// library does not load on a desktop JVM). The stand-in interpreter runs in Java either way.
package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

public class GpuDelegate implements Delegate {
    private boolean closed;

    public GpuDelegate() {
    }

    /** Stand-in hook: an interpreter refuses a delegate that has been closed. */
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
