// Stand-in for TensorFlow Lite (org.tensorflow:tensorflow-lite; its native library does not load
// on a desktop JVM). It runs no model and does not read the model bytes. It always reports
// input 0 as [1,256,256,3] FLOAT32 (RGB in 0..1) and output 0 as [1,256,256,6] FLOAT32 class
// scores, and fills the output by one fixed rule per pixel:
//   L = 0.299 R + 0.587 G + 0.114 B  (0..1)
//   score[1] (hair)       = 2 - 4 L
//   score[0] (background) = 4 L - 2
//   score[2..5]           = -2
// So pixels darker than mid grey are class 1 (black: margin 4), mid grey and lighter class 0,
// and the hair mask follows the dark regions of the picture.
package org.tensorflow.lite;

import org.tensorflow.lite.gpu.GpuDelegate;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Interpreter implements AutoCloseable {
    private static final int SIZE = 256;
    private static final int CHANNELS = 3;
    private static final int CLASSES = 6;

    private final Tensor input = new Tensor(new int[]{1, SIZE, SIZE, CHANNELS}, DataType.FLOAT32);
    private final Tensor output = new Tensor(new int[]{1, SIZE, SIZE, CLASSES}, DataType.FLOAT32);
    private boolean closed;

    public Interpreter(ByteBuffer model, Options options) {
        if (model == null || model.capacity() == 0) {
            throw new IllegalArgumentException("Model buffer is empty");
        }
        if (options != null) {
            for (Delegate delegate : options.delegates) {
                if (delegate instanceof GpuDelegate && ((GpuDelegate) delegate).isClosed()) {
                    throw new IllegalArgumentException("Delegate has been closed");
                }
            }
        }
    }

    public void allocateTensors() {
        checkOpen();
    }

    public Tensor getInputTensor(int index) {
        checkOpen();
        checkIndex(index);
        return input;
    }

    public Tensor getOutputTensor(int index) {
        checkOpen();
        checkIndex(index);
        return output;
    }

    /** inputs[0] and outputs.get(0) must be ByteBuffers of the tensors' sizes; floats in the buffers' byte order. */
    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        checkOpen();
        if (inputs == null || inputs.length != 1 || !(inputs[0] instanceof ByteBuffer)) {
            throw new IllegalArgumentException("Expected one ByteBuffer input");
        }
        Object out = outputs == null ? null : outputs.get(0);
        if (!(out instanceof ByteBuffer)) {
            throw new IllegalArgumentException("Expected a ByteBuffer for output 0");
        }
        ByteBuffer inBytes = ((ByteBuffer) inputs[0]).duplicate().order(((ByteBuffer) inputs[0]).order());
        ByteBuffer outBytes = ((ByteBuffer) out).duplicate().order(((ByteBuffer) out).order());
        outBytes.rewind();
        inBytes.rewind();
        if (inBytes.remaining() < input.numBytes() || outBytes.remaining() < output.numBytes()) {
            throw new IllegalArgumentException("Buffer smaller than the tensor: input "
                    + inBytes.remaining() + "/" + input.numBytes() + ", output "
                    + outBytes.remaining() + "/" + output.numBytes());
        }
        FloatBuffer in = inBytes.asFloatBuffer();
        FloatBuffer scores = outBytes.asFloatBuffer();
        for (int pixel = 0; pixel < SIZE * SIZE; pixel++) {
            float r = in.get();
            float g = in.get();
            float b = in.get();
            float luminance = 0.299f * r + 0.587f * g + 0.114f * b;
            scores.put(4f * luminance - 2f);
            scores.put(2f - 4f * luminance);
            for (int c = 2; c < CLASSES; c++) {
                scores.put(-2f);
            }
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("Interpreter has been closed");
        }
    }

    private static void checkIndex(int index) {
        if (index != 0) {
            throw new IllegalArgumentException("No tensor at index " + index);
        }
    }

    public static class Options {
        private final List<Delegate> delegates = new ArrayList<>();

        public Options addDelegate(Delegate delegate) {
            delegates.add(delegate);
            return this;
        }
    }
}
