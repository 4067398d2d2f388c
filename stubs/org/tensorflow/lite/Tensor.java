// Stand-in for TensorFlow Lite (org.tensorflow:tensorflow-lite; its native library does not load
// on a desktop JVM). See Interpreter for the fixed rule that replaces the model.
package org.tensorflow.lite;

/** Shape and type of one interpreter input or output. */
public final class Tensor {
    private final int[] shape;
    private final DataType dataType;

    Tensor(int[] shape, DataType dataType) {
        this.shape = shape.clone();
        this.dataType = dataType;
    }

    public int[] shape() {
        return shape.clone();
    }

    public DataType dataType() {
        return dataType;
    }

    public int numBytes() {
        int elements = 1;
        for (int dim : shape) {
            elements *= dim;
        }
        return elements * dataType.byteSize();
    }
}
