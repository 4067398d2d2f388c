/*
 * Turns CameraX frames into per-pixel hair masks by running a segmentation model on the GPU, and
 * packs each mask with frame pixels resampled to the mask size into a SegmentationResult.
 * Construction loads the model through switchModelLocked, which builds either a TFLite interpreter
 * with a GPU delegate and reusable direct buffers, or a MediaPipe segmenter, and then closes the
 * previous backend. segment converts the ImageProxy to a Bitmap, resizes it to the input tensor's
 * size, fills the input buffer, runs the interpreter and decodes the chosen class channel into a
 * byte mask stretched to the frame's aspect ratio. segmenterLock guards the interpreter, delegate
 * and buffers that inference, model switching and close all share. close must come last: after it,
 * segment throws.
 */
package com.ralrevex.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.Log;

import androidx.camera.core.ImageProxy;

import com.google.mediapipe.framework.image.ByteBufferExtractor;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.Delegate;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.imagesegmenter.ImageSegmenter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.gpu.GpuDelegate;

/**
 * Hair segmentation helper.
 *
 * <p>Runs the segmentation model on the GPU (TFLite interpreter, or the MediaPipe
 * Image Segmentation task for {@link SegmentationModel#HAIR}) and keeps the
 * app-specific mask decoding and model switching outside the camera activity.</p>
 */
public class HairSegmentationHelper {

    private static final String TAG = "HairSegHelper";
    private static final SegmentationModel DEFAULT_MODEL = SegmentationModel.HAIR_ENHANCED;
    /**
     * Fixed 256x192 size read only by resizeForSegmentation; the TFLite path takes its size from
     * the model's input tensor instead.
     */
    private static final int SEGMENT_INPUT_WIDTH = 256;
    private static final int SEGMENT_INPUT_HEIGHT = 192;
    /**
     * A confidence-mask value counts as on when it is above 0.7. The sampled fraction of such
     * values is scored against the 0.03 to 0.35 band, whose middle, 0.19, scores best. A new mask
     * index must beat the previous one by more than SWITCH_MARGIN.
     */
    private static final float CONFIDENCE_THRESHOLD = 0.7f;
    private static final float HAIR_RATIO_MIN = 0.03f;
    private static final float HAIR_RATIO_MAX = 0.35f;
    private static final float SWITCH_MARGIN = 0.08f;
    /**
     * Class channel decoded when no debug index is forced, and the fallback for any tensor
     * dimension the model's shape does not give.
     */
    private static final int ENHANCED_DEFAULT_CLASS = 1;
    private static final int ENHANCED_DEFAULT_SIZE = 256;

    /**
     * Models the helper can load; each constant carries the asset path handed to the TFLite or
     * MediaPipe loader. switchToModel accepts only HAIR_ENHANCED.
     */
    public enum SegmentationModel {
        HAIR("selfie_multiclass_256x256.tflite"),
        HAIR_ENHANCED("selfie_multiclass_256x256.tflite");

        public final String assetName;

        SegmentationModel(String assetName) {
            this.assetName = assetName;
        }
    }

    /**
     * Holding the application context rather than the one passed in avoids keeping an activity
     * reachable while still giving access to the assets.
     */
    private final Context appContext;
    private ImageSegmenter imageSegmenter;
    private org.tensorflow.lite.Interpreter tfliteInterpreter;
    private org.tensorflow.lite.gpu.GpuDelegate tfliteGpuDelegate;
    /**
     * Direct buffers in native byte order, allocated once per model from the tensor sizes and
     * reused for every frame; tflitePixels is the matching ARGB scratch array for getPixels.
     */
    private ByteBuffer tfliteInputBuffer;
    private ByteBuffer tfliteOutputBuffer;
    private int[] tflitePixels;
    /**
     * Tensor geometry and data types, read from the interpreter in initTfliteInterpreter; these
     * defaults apply only until a model loads.
     */
    private int tfliteInputWidth = ENHANCED_DEFAULT_SIZE;
    private int tfliteInputHeight = ENHANCED_DEFAULT_SIZE;
    private int tfliteOutputWidth = ENHANCED_DEFAULT_SIZE;
    private int tfliteOutputHeight = ENHANCED_DEFAULT_SIZE;
    private int tfliteOutputClasses = ENHANCED_DEFAULT_CLASS;
    private org.tensorflow.lite.DataType tfliteOutputType = org.tensorflow.lite.DataType.FLOAT32;
    private org.tensorflow.lite.DataType tfliteInputType = org.tensorflow.lite.DataType.FLOAT32;
    private SegmentationModel currentModel = DEFAULT_MODEL;
    private String backendName;
    /**
     * Guards the backend objects and buffers above. Inference, model switching and close all take
     * it, so an interpreter is not closed mid-run and the shared buffers are not filled by two
     * frames at once.
     */
    private final Object segmenterLock = new Object();
    /**
     * Last timestamp handed out by nextMonotonicTimestampMs; starting at -1 lets a first candidate
     * of 0 or more pass unchanged.
     */
    private final AtomicLong lastVideoTimestampMs = new AtomicLong(-1L);
    /**
     * Index chosen last time by pickHairMaskIndex, used for hysteresis; reset on each model
     * switch.
     */
    private int lastMaskIndex = ENHANCED_DEFAULT_CLASS;
    /**
     * Volatile, so a value set on another thread is seen by the thread running segmentation
     * without taking segmenterLock.
     */
    private volatile int forcedMaskIndex = -1; // -1 = auto, >= 0 = fixed class index for debugging

    /**
     * Loads the default model at once. switchModelLocked's exceptions are not caught here, so a
     * failed model or GPU delegate load makes the constructor throw.
     */
    public HairSegmentationHelper(Context context) {
        this.appContext = context.getApplicationContext();

        synchronized (segmenterLock) {
            switchModelLocked(DEFAULT_MODEL);
        }
    }

    /**
     * The timing starts before the frame conversion, so it covers conversion, resizing, inference
     * and decoding. The bitmap made here is recycled inside segmentWithTflite, including when that
     * method throws for an uninitialized interpreter.
     */
    public SegmentationResult segment(ImageProxy imageProxy) {
        long frameStartMs = SystemClock.uptimeMillis();

        Bitmap src = imageProxyToBitmap(imageProxy);
        return segmentWithTflite(src, frameStartMs);
    }

    public String getBackendName() {
        return backendName;
    }

    public SegmentationModel getCurrentModel() {
        return currentModel;
    }

    /**
     * Highest class index worth passing to setForcedMaskIndex; larger values are clamped during
     * decoding. For example, a 6-class output gives 5.
     */
    public int getMaxDebugMaskIndex() {
        return Math.max(0, tfliteOutputClasses - 1);
    }

    /**
     * Each field is nulled after it is closed, so a later segment call fails with
     * IllegalStateException instead of touching a closed interpreter.
     */
    public void close() {
        Log.i(TAG, "Closing segmentation resources");
        synchronized (segmenterLock) {
            closeMediaPipeSegmenter(imageSegmenter);
            imageSegmenter = null;
            closeTfliteResources(
                    tfliteInterpreter,
                    tfliteGpuDelegate,
                    tfliteInputBuffer,
                    tfliteOutputBuffer,
                    tflitePixels);
            tfliteInterpreter = null;
            tfliteGpuDelegate = null;
            tfliteInputBuffer = null;
            tfliteOutputBuffer = null;
            tflitePixels = null;
        }
    }

    /**
     * Takes effect on the next frame. Any negative value returns to the default class, and values
     * past the last class are clamped when decoding.
     */
    public void setForcedMaskIndex(int index) {
        this.forcedMaskIndex = index;
        Log.i(TAG, "Forced mask index set to: " + index);
    }

    public void toggleModel() {
    }

    /**
     * Returns false without locking for any model but HAIR_ENHANCED, and true without reloading if
     * it is already current. Returns false if loading throws; in that case the previous backend
     * stays assigned and open.
     */
    public boolean switchToModel(SegmentationModel model) {
        if (model != SegmentationModel.HAIR_ENHANCED) {
            return false;
        }

        synchronized (segmenterLock) {
            if (model == currentModel) {
                return true;
            }
            try {
                switchModelLocked(model);
                return true;
            } catch (Throwable t) {
                Log.e(TAG, "Failed to switch model to " + model.assetName, t);
                return false;
            }
        }
    }

    public void setPreviewAspectRatio(float previewAspectRatio) {
    }

    /**
     * Caller must hold segmenterLock. Old references are captured first because
     * initTfliteInterpreter overwrites the fields on success. The new backend is built before the
     * old one is closed, so a throw exits with the previous objects still assigned and open and
     * currentModel unchanged.
     */
    private void switchModelLocked(SegmentationModel model) {
        ImageSegmenter oldImageSegmenter = imageSegmenter;
        org.tensorflow.lite.Interpreter oldTfliteInterpreter = tfliteInterpreter;
        org.tensorflow.lite.gpu.GpuDelegate oldTfliteGpuDelegate = tfliteGpuDelegate;
        ByteBuffer oldTfliteInputBuffer = tfliteInputBuffer;
        ByteBuffer oldTfliteOutputBuffer = tfliteOutputBuffer;
        int[] oldTflitePixels = tflitePixels;

        // HAIR uses the MediaPipe segmenter; other models use the TFLite GPU interpreter
        if (model == SegmentationModel.HAIR) {
            imageSegmenter = createSegmenter(appContext, Delegate.GPU, model.assetName);
            tfliteInterpreter = null;
            tfliteGpuDelegate = null;
            tfliteInputBuffer = null;
            tfliteOutputBuffer = null;
            tflitePixels = null;
        } else {
            // Assigns the interpreter, delegate, buffers and pixel array itself, only after every
            // earlier step has succeeded.
            initTfliteInterpreter(model.assetName);
            imageSegmenter = null;
        }

        // Closing happens after the swap, so the closed objects are no longer reachable through
        // the fields.
        closeMediaPipeSegmenter(oldImageSegmenter);
        closeTfliteResources(
                oldTfliteInterpreter,
                oldTfliteGpuDelegate,
                oldTfliteInputBuffer,
                oldTfliteOutputBuffer,
                oldTflitePixels);

        currentModel = model;
        backendName = model == SegmentationModel.HAIR
                ? "GPU(MediaPipe," + model.assetName + ")"
                : "GPU(TFLite," + model.assetName + ")";
        // A two-mask HAIR output starts from the second mask and other models from the first,
        // which resets pickHairMaskIndex's hysteresis.
        lastMaskIndex = model == SegmentationModel.HAIR ? 1 : 0;
        Log.i(TAG, "Segmenter created with GPU delegate, model=" + model.assetName);
        Log.i(TAG, "Segmenter backend selected: " + backendName);
    }

    /**
     * Builds a MediaPipe segmenter in VIDEO mode, which needs strictly increasing frame timestamps
     * such as those from nextMonotonicTimestampMs. Only per-class float confidence masks are
     * requested, the form that pickHairMaskIndex samples.
     */
    private static ImageSegmenter createSegmenter(
            Context context,
            Delegate delegate,
            String modelAssetName) {
        BaseOptions baseOptions = BaseOptions.builder()
                .setModelAssetPath(modelAssetName)
                .setDelegate(delegate)
                .build();
        ImageSegmenter.ImageSegmenterOptions options =
                ImageSegmenter.ImageSegmenterOptions.builder()
                        .setBaseOptions(baseOptions)
                        .setRunningMode(RunningMode.VIDEO)
                        .setOutputCategoryMask(false)
                        .setOutputConfidenceMasks(true)
                        .build();
        return ImageSegmenter.createFromOptions(context, options);
    }

    /**
     * Resizing and the overlay pixel copy run before taking segmenterLock. Filling the shared
     * input buffer, inference and decoding run under it, because they touch state that a model
     * switch or close would replace. Owns src and recycles it, plus any resized copy, on both the
     * success path and the uninitialized path.
     */
    private SegmentationResult segmentWithTflite(Bitmap src, long frameStartMs) {
        Bitmap inputBitmap = resizeBitmap(src, tfliteInputWidth, tfliteInputHeight);
        int outW = tfliteOutputWidth;
        // The model's square output is stretched back to the frame's proportions, because the
        // overlay scales the mask to cover the view as the preview scales the frame.
        int outH = Math.max(1, Math.round(outW * (float) src.getHeight() / src.getWidth()));
        // Use forcedMaskIndex if set, otherwise default to class 1
        int maskIndex = forcedMaskIndex >= 0 ? forcedMaskIndex : ENHANCED_DEFAULT_CLASS;
        // The overlay pixels are resampled from the camera frame to the mask size, so index i in
        // sourcePixels lines up with index i in the mask.
        int[] sourcePixels = extractSourcePixelsForOverlay(src, outW, outH);
        byte[] modelMask;

        synchronized (segmenterLock) {
            // A null interpreter means close has run or no TFLite model is loaded. The bitmaps are
            // recycled before throwing because the caller cannot reach them.
            if (tfliteInterpreter == null || tfliteInputBuffer == null || tfliteOutputBuffer == null) {
                if (inputBitmap != src) {
                    inputBitmap.recycle();
                }
                src.recycle();
                throw new IllegalStateException("TFLite interpreter is not initialized");
            }
            fillTfliteInput(inputBitmap);
            ((Buffer) tfliteOutputBuffer).rewind();
            // The interpreter writes output 0 straight into the reusable direct buffer, so no
            // per-frame output array is allocated.
            java.util.Map<Integer, Object> outputs = new java.util.HashMap<>();
            outputs.put(0, tfliteOutputBuffer);
            tfliteInterpreter.runForMultipleInputsOutputs(new Object[]{tfliteInputBuffer}, outputs);
            // Decoding stays inside the lock because the next frame or a model switch would
            // overwrite or replace tfliteOutputBuffer.
            modelMask = decodeTfliteOutputToMask(maskIndex);
        }
        // Each output row y copies model row y*tfliteOutputHeight/outH, a nearest-row stretch in
        // height only; outW equals tfliteOutputWidth, so the row stride matches. Example: a
        // 480x640 frame with a 256x256 output gives outH = round(256*640/480) = 341, and row 340
        // reads model row 340*256/341 = 255.
        byte[] mask = new byte[outW * outH];
        for (int y = 0; y < outH; y++) {
            System.arraycopy(modelMask, y * tfliteOutputHeight / outH * outW, mask, y * outW, outW);
        }

        // Counts bytes above 16 of 255, about 6% confidence, only for the log line; the returned
        // mask is not thresholded.
        int activePixels = 0;
        for (byte pixel : mask) {
            if ((pixel & 0xFF) > 16) {
                activePixels++;
            }
        }

        if (inputBitmap != src) {
            inputBitmap.recycle();
        }
        src.recycle();

        long inferenceMs = SystemClock.uptimeMillis() - frameStartMs;
        // A percentage from 0 to 100, not a fraction, guarded against an empty mask.
        float activeRatio = mask.length > 0 ? (activePixels * 100.0f / mask.length) : 0f;
        Log.d(TAG, "segment(): tflite(class=" + maskIndex + "), size=" + outW + "x" + outH
                + ", input=" + tfliteInputWidth + "x" + tfliteInputHeight
                + ", active=" + activePixels + "/" + mask.length
                + " (" + String.format("%.2f", activeRatio) + "%)"
                + ", t=" + inferenceMs + "ms");
        return new SegmentationResult(mask, outW, outH, inferenceMs, sourcePixels);
    }

    /**
     * Builds the interpreter with a GPU delegate and sizes every buffer from the model's tensors.
     * An IOException while loading is rethrown as IllegalStateException; other failures propagate
     * as thrown.
     */
    private void initTfliteInterpreter(String modelAssetName) {
        try {
            MappedByteBuffer modelBuffer = loadModelFile(appContext, modelAssetName);
            GpuDelegate gpuDelegate = null;
            try {
                // Any failure while constructing the delegate, including a native linkage Error,
                // becomes an IllegalStateException.
                gpuDelegate = new GpuDelegate();
            } catch (Throwable t) {
                throw new IllegalStateException("TFLite GPU delegate init failed", t);
            }

            Interpreter.Options interpreterOptions = new Interpreter.Options().addDelegate(gpuDelegate);
            Interpreter interpreter;
            try {
                interpreter = new Interpreter(modelBuffer, interpreterOptions);
            } catch (RuntimeException e) {
                // Closes the delegate that the failed interpreter would have used, then rethrows
                // the exception unchanged.
                gpuDelegate.close();
                throw e;
            }
            // Tensors must be allocated before their shapes and byte sizes are read below.
            interpreter.allocateTensors();

            // Input is read as NHWC: a shape of [1, H, W, 3] gives H from index 1 and W from index
            // 2, and a missing dimension falls back to 256.
            org.tensorflow.lite.Tensor inputTensor = interpreter.getInputTensor(0);
            int[] inputShape = inputTensor.shape();
            tfliteInputType = inputTensor.dataType();
            tfliteInputHeight = inputShape.length > 1 ? inputShape[1] : ENHANCED_DEFAULT_SIZE;
            tfliteInputWidth = inputShape.length > 2 ? inputShape[2] : ENHANCED_DEFAULT_SIZE;

            org.tensorflow.lite.Tensor outputTensor = interpreter.getOutputTensor(0);
            int[] outputShape = outputTensor.shape();
            tfliteOutputType = outputTensor.dataType();
            // Output is NHWC too: [1, 256, 256, 6] gives a 256x256 map with 6 class values
            // interleaved per pixel. A three-dimension shape means one channel per pixel, and a
            // shorter shape cannot be decoded.
            if (outputShape.length >= 4) {
                tfliteOutputHeight = outputShape[1];
                tfliteOutputWidth = outputShape[2];
                tfliteOutputClasses = Math.max(1, outputShape[3]);
            } else if (outputShape.length == 3) {
                tfliteOutputHeight = outputShape[1];
                tfliteOutputWidth = outputShape[2];
                tfliteOutputClasses = 1;
            } else {
                interpreter.close();
                gpuDelegate.close();
                throw new IllegalStateException("Unexpected output tensor shape");
            }

            // Three channels per pixel, with alpha dropped. A 256x256 float input needs
            // 256*256*3*4 = 786432 bytes, exactly what fillTfliteInput writes.
            int bytesPerPixel = tfliteInputType == org.tensorflow.lite.DataType.UINT8 ? 1 : 4;
            ByteBuffer inBuf = ByteBuffer.allocateDirect(
                    tfliteInputWidth * tfliteInputHeight * 3 * bytesPerPixel).order(ByteOrder.nativeOrder());
            // Sized from the tensor itself so the interpreter output fits exactly; a 256x256x6
            // float output needs 1572864 bytes.
            ByteBuffer outBuf = ByteBuffer.allocateDirect(outputTensor.numBytes()).order(ByteOrder.nativeOrder());

            int[] pixBuf = new int[tfliteInputWidth * tfliteInputHeight];

            tfliteGpuDelegate = gpuDelegate;
            tfliteInterpreter = interpreter;
            tfliteInputBuffer = inBuf;
            tfliteOutputBuffer = outBuf;
            tflitePixels = pixBuf;

            Log.i(TAG, "TFLite GPU initialized: in=" + tfliteInputWidth + "x" + tfliteInputHeight
                    + ", out=" + tfliteOutputWidth + "x" + tfliteOutputHeight + "x" + tfliteOutputClasses
                    + ", inType=" + tfliteInputType + ", outType=" + tfliteOutputType);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load TFLite model: " + modelAssetName, e);
        }
    }

    /**
     * Memory-maps the asset's byte range inside the APK. openFd works only on assets stored
     * uncompressed, so a compressed model fails here with an IOException.
     */
    private static MappedByteBuffer loadModelFile(Context context, String assetName) throws IOException {
        try (android.content.res.AssetFileDescriptor fd = context.getAssets().openFd(assetName);
             FileInputStream inputStream = new FileInputStream(fd.getFileDescriptor())) {
            // The mapping stays valid after the descriptor, stream and channel are closed by the
            // try block.
            return inputStream.getChannel().map(
                    FileChannel.MapMode.READ_ONLY, fd.getStartOffset(), fd.getDeclaredLength());
        }
    }

    /**
     * Caller must hold segmenterLock and pass a bitmap of exactly the input tensor size, since
     * getPixels reads tfliteInputWidth by tfliteInputHeight pixels into the shared array. The
     * buffer is rewound first, so each frame overwrites it from position 0 instead of running past
     * its capacity. Writes R, G, B per pixel, dropping alpha, as raw bytes for a UINT8 model and
     * as floats scaled to 0..1 otherwise.
     */
    private void fillTfliteInput(Bitmap inputBitmap) {
        ((Buffer) tfliteInputBuffer).rewind();
        inputBitmap.getPixels(tflitePixels, 0, tfliteInputWidth, 0, 0, tfliteInputWidth, tfliteInputHeight);
        if (tfliteInputType == org.tensorflow.lite.DataType.UINT8) {
            for (int pixel : tflitePixels) {
                tfliteInputBuffer.put((byte) ((pixel >> 16) & 0xFF));
                tfliteInputBuffer.put((byte) ((pixel >> 8) & 0xFF));
                tfliteInputBuffer.put((byte) (pixel & 0xFF));
            }
        } else {
            // Example: pixel 0xFF8040C0 becomes 128/255 = 0.502, 64/255 = 0.251 and 192/255 =
            // 0.753.
            for (int pixel : tflitePixels) {
                tfliteInputBuffer.putFloat(((pixel >> 16) & 0xFF) / 255.0f);
                tfliteInputBuffer.putFloat(((pixel >> 8) & 0xFF) / 255.0f);
                tfliteInputBuffer.putFloat((pixel & 0xFF) / 255.0f);
            }
        }
    }

    /**
     * Caller must hold segmenterLock. Returns one byte per output pixel, always
     * tfliteOutputWidth*tfliteOutputHeight long, and reads the output pixel by pixel with each
     * pixel's class values adjacent. maskIndex is clamped to the valid range, so 7 with 6 classes
     * reads class 5.
     */
    private byte[] decodeTfliteOutputToMask(int maskIndex) {
        int pixelCount = tfliteOutputWidth * tfliteOutputHeight;
        byte[] mask = new byte[pixelCount];
        if (tfliteOutputType == org.tensorflow.lite.DataType.UINT8) {
            ((Buffer) tfliteOutputBuffer).rewind();
            if (tfliteOutputClasses <= 1) {
                // A single-channel UINT8 output is copied through unchanged.
                for (int i = 0; i < pixelCount; i++) {
                    mask[i] = tfliteOutputBuffer.get();
                }
            } else {
                int safeIndex = Math.max(0, Math.min(maskIndex, tfliteOutputClasses - 1));
                for (int i = 0; i < pixelCount; i++) {
                    // A pixel keeps the selected class's value only when that class is the first
                    // maximum, with ties going to the lower class; otherwise it is 0. Example with
                    // values 10, 200, 40: class 1 gives 200 and class 2 gives 0.
                    int bestClass = 0;
                    int bestValue = -1;
                    int picked = 0;
                    for (int c = 0; c < tfliteOutputClasses; c++) {
                        int value = tfliteOutputBuffer.get() & 0xFF;
                        if (c == safeIndex) {
                            picked = value;
                        }
                        if (value > bestValue) {
                            bestValue = value;
                            bestClass = c;
                        }
                    }
                    mask[i] = (byte) (bestClass == safeIndex ? picked : 0);
                }
            }
            return mask;
        }

        ((Buffer) tfliteOutputBuffer).rewind();
        FloatBuffer floats = tfliteOutputBuffer.asFloatBuffer();
        int remaining = floats.limit();
        // An empty output still yields a full-size mask, all zeros, so callers always get
        // tfliteOutputWidth*tfliteOutputHeight bytes.
        if (remaining <= 0) {
            Log.w(TAG, "TFLite output buffer is empty, returning empty mask");
            return mask;
        }
        if (tfliteOutputClasses <= 1) {
            // A single-channel float output is treated as a 0..1 probability: 0.42 becomes
            // round(107.1) = 107, and values outside 0..1 clamp to 0 or 255.
            for (int i = 0; i < pixelCount; i++) {
                mask[i] = (byte) Math.max(0, Math.min(255, Math.round(floats.get(i) * 255f)));
            }
        } else {
            int safeIndex = Math.max(0, Math.min(maskIndex, tfliteOutputClasses - 1));
            for (int i = 0; i < pixelCount; i++) {
                // Tracks the largest and second-largest values in one pass. On a tie, the lower
                // class stays best and the tied value becomes the runner-up.
                int base = i * tfliteOutputClasses;
                int bestClass = 0;
                float bestValue = Float.NEGATIVE_INFINITY;
                float runnerUpValue = Float.NEGATIVE_INFINITY;
                float selected = Float.NEGATIVE_INFINITY;
                for (int c = 0; c < tfliteOutputClasses; c++) {
                    float value = floats.get(base + c);
                    if (c == safeIndex) {
                        selected = value;
                    }
                    if (value > bestValue) {
                        runnerUpValue = bestValue;
                        bestValue = value;
                        bestClass = c;
                    } else if (value > runnerUpValue) {
                        runnerUpValue = value;
                    }
                }
                if (bestClass != safeIndex) {
                    mask[i] = 0;
                } else {
                    // Confidence is the lead over the runner-up, mapped as 0.5 + margin/4. A lead
                    // of 0 gives 128, 0.4 gives 0.6*255 = 153, and 2 or more saturates at 255.
                    // Pixels won by another class are 0, so winning pixels never fall below 128.
                    float margin = selected - runnerUpValue;
                    float confidence = 0.5f + margin * 0.25f;
                    mask[i] = (byte) Math.max(0, Math.min(255, Math.round(confidence * 255f)));
                }
            }
        }
        return mask;
    }

    /**
     * Accepts null, so callers can pass whatever the field held.
     */
    private static void closeMediaPipeSegmenter(ImageSegmenter segmenter) {
        if (segmenter != null) {
            segmenter.close();
        }
    }

    private static void closeTfliteResources(
            org.tensorflow.lite.Interpreter interpreter,
            org.tensorflow.lite.gpu.GpuDelegate gpuDelegate,
            ByteBuffer inputBuffer,
            ByteBuffer outputBuffer,
            int[] pixels) {
        // The interpreter is closed before its delegate, since a TFLite delegate must outlive
        // every interpreter that uses it.
        if (interpreter != null) {
            interpreter.close();
        }
        if (gpuDelegate != null) {
            gpuDelegate.close();
        }
    }

    /**
     * Returns src itself when it is already the right size, so callers compare the result with src
     * before recycling to avoid recycling the frame twice.
     */
    private static Bitmap resizeBitmap(Bitmap src, int dstW, int dstH) {
        if (src.getWidth() == dstW && src.getHeight() == dstH) {
            return src;
        }
        return Bitmap.createScaledBitmap(src, dstW, dstH, true);
    }

    /**
     * Same shortcut as resizeBitmap, but targeting the fixed 256x192 size.
     */
    private static Bitmap resizeForSegmentation(Bitmap src) {
        if (src.getWidth() == SEGMENT_INPUT_WIDTH && src.getHeight() == SEGMENT_INPUT_HEIGHT) {
            return src;
        }
        return Bitmap.createScaledBitmap(
                src, SEGMENT_INPUT_WIDTH, SEGMENT_INPUT_HEIGHT, true);
    }

    /**
     * Returns ARGB ints row by row with stride outputWidth, so index i matches mask byte i. Only
     * the scaled copy is recycled; the input bitmap is left to the caller.
     */
    private static int[] extractSourcePixelsForOverlay(Bitmap segmentationInput, int outputWidth, int outputHeight) {
        Bitmap sourceForOverlay;
        if (segmentationInput.getWidth() == outputWidth && segmentationInput.getHeight() == outputHeight) {
            sourceForOverlay = segmentationInput;
        } else {
            sourceForOverlay = Bitmap.createScaledBitmap(segmentationInput, outputWidth, outputHeight, true);
        }
        int[] sourcePixels = new int[outputWidth * outputHeight];
        sourceForOverlay.getPixels(sourcePixels, 0, outputWidth, 0, 0, outputWidth, outputHeight);
        if (sourceForOverlay != segmentationInput) {
            sourceForOverlay.recycle();
        }
        return sourcePixels;
    }

    /**
     * A single mask is used as is, then a valid forced index wins, and the two-mask HAIR model
     * takes mask 1. Otherwise each mask is sampled and scored by how much of it is confidently on,
     * and the winner passes through applyIndexStability before being remembered.
     */
    private int pickHairMaskIndex(List<MPImage> maskImages) {
        if (maskImages.size() == 1) {
            return 0;
        }

        int forcedIndex = forcedMaskIndex;
        if (forcedIndex >= 0 && forcedIndex < maskImages.size()) {
            return forcedIndex;
        }

        if (currentModel == SegmentationModel.HAIR && maskImages.size() == 2) {
            return 1;
        }

        // Starts from the previous pick, but any mask with samples replaces it because every score
        // is below Float.MAX_VALUE. The previous pick survives only when every mask is empty.
        int bestIndex = lastMaskIndex >= 0 && lastMaskIndex < maskImages.size() ? lastMaskIndex : 0;
        float bestScore = Float.MAX_VALUE;
        float[] ratios = new float[maskImages.size()];

        for (int i = 0; i < maskImages.size(); i++) {
            // Confidence masks hold one float per pixel, read in native byte order.
            ByteBuffer buffer = ByteBufferExtractor.extract(maskImages.get(i));
            buffer.order(ByteOrder.nativeOrder());
            FloatBuffer floats = buffer.asFloatBuffer();
            int limit = floats.limit();
            if (limit <= 0) {
                continue;
            }

            // Samples about 2048 values: a 256x256 mask of 65536 floats gives step 32 and 2048
            // samples, and masks under 4096 values are read in full.
            int step = Math.max(1, limit / 2048);
            int sampled = 0;
            int above = 0;

            for (int j = 0; j < limit; j += step) {
                if (floats.get(j) > CONFIDENCE_THRESHOLD) {
                    above++;
                }
                sampled++;
            }

            float ratio = sampled > 0 ? (above * 1.0f / sampled) : 1f;
            // A mask skipped as empty keeps ratio 0 here, which scores 1.03.
            ratios[i] = ratio;
            float score = scoreHairRatio(ratio);
            if (score < bestScore) {
                bestScore = score;
                bestIndex = i;
            }
        }

        int selectedIndex = applyIndexStability(bestIndex, ratios);

        lastMaskIndex = selectedIndex;
        Log.d(TAG, "pickHairMaskIndex(): selected=" + selectedIndex + ", candidate=" + bestIndex
                + ", ratios=" + formatRatios(ratios));

        return selectedIndex;
    }

    /**
     * Lower is better. Inside 0.03..0.35 the score is the distance from 0.19, at most 0.16;
     * outside, it is 1 plus the distance to the nearest edge, so any in-band ratio beats any
     * out-of-band one. Examples: 0.25 gives 0.06, 0.01 gives 1.02 and 0.5 gives 1.15.
     */
    private static float scoreHairRatio(float ratio) {
        if (ratio >= HAIR_RATIO_MIN && ratio <= HAIR_RATIO_MAX) {
            return Math.abs(ratio - 0.19f);
        }
        if (ratio < HAIR_RATIO_MIN) {
            return 1f + (HAIR_RATIO_MIN - ratio);
        }
        return 1f + (ratio - HAIR_RATIO_MAX);
    }

    /**
     * Keeps the index from changing on small score differences: a new candidate replaces the
     * previous index only if its score is lower by more than 0.08. Example: candidate 0.02 against
     * previous 0.09 keeps the previous index, since 0.10 is not below 0.09; against 0.15 it
     * switches. An out-of-range previous index gives way to the candidate.
     */
    private int applyIndexStability(int candidateBestIndex, float[] ratios) {
        if (candidateBestIndex == lastMaskIndex
                || lastMaskIndex < 0
                || lastMaskIndex >= ratios.length) {
            return candidateBestIndex;
        }

        float candidateScore = scoreHairRatio(ratios[candidateBestIndex]);
        float previousScore = scoreHairRatio(ratios[lastMaskIndex]);
        if (candidateScore + SWITCH_MARGIN < previousScore) {
            return candidateBestIndex;
        }
        return lastMaskIndex;
    }

    /**
     * Log text such as [0=0.120, 1=0.340], with three decimals per mask.
     */
    private static String formatRatios(float[] ratios) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < ratios.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(i).append("=").append(String.format("%.3f", ratios[i]));
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Reads only plane 0 and expects it to hold 8-bit R, G, B, A per pixel. A tightly packed plane
     * is bulk-copied; otherwise each pixel is fetched at y*rowStride + x*pixelStride and repacked
     * into an ARGB int.
     */
    private static Bitmap imageProxyToBitmap(ImageProxy imageProxy) {
        ImageProxy.PlaneProxy plane = imageProxy.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int width = imageProxy.getWidth();
        int height = imageProxy.getHeight();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();

        // copyPixelsFromBuffer needs rows with no padding, so this path applies only when each row
        // is exactly width*4 bytes.
        if (pixelStride == 4 && rowStride == width * 4) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            ((Buffer) buffer).rewind();
            bitmap.copyPixelsFromBuffer(buffer);
            return bitmap;
        }

        int[] pixels = new int[width * height];
        int offset;
        for (int y = 0; y < height; y++) {
            // Padded rows are skipped by stepping rowStride: with rowStride 2688 and pixelStride
            // 4, pixel (2, 1) starts at byte 2688 + 8 = 2696.
            int rowOffset = y * rowStride;
            for (int x = 0; x < width; x++) {
                offset = rowOffset + x * pixelStride;
                int r = buffer.get(offset) & 0xFF;
                int g = buffer.get(offset + 1) & 0xFF;
                int b = buffer.get(offset + 2) & 0xFF;
                int a = buffer.get(offset + 3) & 0xFF;
                pixels[y * width + x] = Color.argb(a, r, g, b);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Returns the candidate, or last+1 if the candidate is not later, so results strictly
     * increase: after 1000, a candidate of 1000 yields 1001 and 1500 yields 1500. The
     * compare-and-set loop retries when another thread changed the value between the read and the
     * write, so concurrent callers never get the same timestamp.
     */
    private long nextMonotonicTimestampMs(long candidateTimestampMs) {
        while (true) {
            long last = lastVideoTimestampMs.get();
            long next = Math.max(candidateTimestampMs, last + 1L);
            if (lastVideoTimestampMs.compareAndSet(last, next)) {
                return next;
            }
        }
    }
}
