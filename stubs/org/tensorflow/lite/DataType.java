// Stand-in for TensorFlow Lite (org.tensorflow:tensorflow-lite; its native library does not load
// on a desktop JVM). See Interpreter for the fixed rule that replaces the model.
package org.tensorflow.lite;

/** Element types of a tensor. */
public enum DataType {
    FLOAT32(4),
    UINT8(1);

    private final int byteSize;

    DataType(int byteSize) {
        this.byteSize = byteSize;
    }

    int byteSize() {
        return byteSize;
    }
}
