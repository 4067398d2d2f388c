// Stand-in for CameraX (androidx.camera:camera-core; not served here). The "camera" is a picture
// file: see ProcessCameraProvider for the system property camera.stub.picture.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Hands camera frames to an analyzer on its executor as RGBA_8888 ImageProxy objects (one plane,
 * pixel stride 4, no row padding). Like a phone sensor, a frame is the target resolution in
 * sensor orientation (back lens mounted at 90 degrees, front at 270), so getRotationDegrees()
 * says how far to turn it clockwise to stand upright. The upright image is the camera picture,
 * centre-cropped and scaled. While the analyzer holds an unclosed frame, new frames are dropped.
 */
public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2;

    private static final int BACK_SENSOR_ORIENTATION = 90;
    private static final int FRONT_SENSOR_ORIENTATION = 270;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private final int targetRotation;
    private final Size targetResolution;
    private final Map<CaptureRequest.Key<?>, Object> captureOptions;
    private volatile Executor executor;
    private volatile Analyzer analyzer;
    private final AtomicBoolean imageOpen = new AtomicBoolean(false);

    // The sensor frame for the last picture and lens, built once and copied for each frame.
    private Bitmap preparedPicture;
    private int preparedLens = -1;
    private byte[] preparedRgba;
    private int preparedRotation;

    private ImageAnalysis(Builder builder) {
        targetRotation = builder.targetRotation;
        targetResolution = builder.targetResolution;
        captureOptions = new ConcurrentHashMap<>(builder.captureOptions);
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /** The upper bound of a CONTROL_AE_TARGET_FPS_RANGE set through Camera2Interop. */
    @Override
    public int getRequestedFrameRate() {
        Object range = captureOptions.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
        return range instanceof Range ? (Integer) ((Range<?>) range).getUpper() : 0;
    }

    @Override
    public void onCameraFrame(Bitmap picture, int lensFacing) {
        Analyzer currentAnalyzer = analyzer;
        Executor currentExecutor = executor;
        if (currentAnalyzer == null || currentExecutor == null || !imageOpen.compareAndSet(false, true)) {
            return;
        }
        byte[] rgba;
        int rotation;
        synchronized (this) {
            if (picture != preparedPicture || lensFacing != preparedLens) {
                prepare(picture, lensFacing);
            }
            rgba = preparedRgba;
            rotation = preparedRotation;
        }
        ByteBuffer buffer = ByteBuffer.allocateDirect(rgba.length);
        buffer.put(rgba);
        buffer.rewind();
        RgbaImage image = new RgbaImage(buffer, targetResolution.getWidth(), targetResolution.getHeight(), rotation);
        try {
            currentExecutor.execute(() -> currentAnalyzer.analyze(image));
        } catch (RejectedExecutionException e) {
            image.close();
        }
    }

    private void prepare(Bitmap picture, int lensFacing) {
        int displayDegrees = targetRotation * 90;
        int rotation = lensFacing == CameraSelector.LENS_FACING_FRONT
                ? (FRONT_SENSOR_ORIENTATION + displayDegrees) % 360
                : (BACK_SENSOR_ORIENTATION - displayDegrees + 360) % 360;
        int width = targetResolution.getWidth();
        int height = targetResolution.getHeight();
        boolean turned = rotation == 90 || rotation == 270;
        int uprightW = turned ? height : width;
        int uprightH = turned ? width : height;

        // Centre crop of the picture to the upright aspect, scaled to the upright size.
        float scale = Math.max(uprightW / (float) picture.getWidth(), uprightH / (float) picture.getHeight());
        int cropW = Math.min(picture.getWidth(), Math.round(uprightW / scale));
        int cropH = Math.min(picture.getHeight(), Math.round(uprightH / scale));
        int cropLeft = (picture.getWidth() - cropW) / 2;
        int cropTop = (picture.getHeight() - cropH) / 2;
        Bitmap upright = Bitmap.createBitmap(uprightW, uprightH, Bitmap.Config.ARGB_8888);
        new Canvas(upright).drawBitmap(picture,
                new Rect(cropLeft, cropTop, cropLeft + cropW, cropTop + cropH),
                new Rect(0, 0, uprightW, uprightH),
                new Paint(Paint.FILTER_BITMAP_FLAG));

        // Turned back into sensor orientation: counter-clockwise by the rotation degrees.
        Bitmap sensor = upright;
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(-rotation);
            sensor = Bitmap.createBitmap(upright, 0, 0, uprightW, uprightH, matrix, false);
        }
        ByteBuffer rgba = ByteBuffer.allocate(width * height * 4);
        sensor.copyPixelsToBuffer(rgba);
        preparedRgba = rgba.array();
        preparedRotation = rotation;
        preparedPicture = picture;
        preparedLens = lensFacing;
    }

    private final class RgbaImage implements ImageProxy {
        private final ByteBuffer buffer;
        private final int width;
        private final int height;
        private final int rotationDegrees;
        private final AtomicBoolean closed = new AtomicBoolean(false);

        RgbaImage(ByteBuffer buffer, int width, int height, int rotationDegrees) {
            this.buffer = buffer;
            this.width = width;
            this.height = height;
            this.rotationDegrees = rotationDegrees;
        }

        @Override
        public void close() {
            if (closed.compareAndSet(false, true)) {
                imageOpen.set(false);
            }
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public int getFormat() {
            return PixelFormat.RGBA_8888;
        }

        @Override
        public PlaneProxy[] getPlanes() {
            return new PlaneProxy[]{new PlaneProxy() {
                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }

                @Override
                public int getRowStride() {
                    return width * 4;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }
            }};
        }

        @Override
        public ImageInfo getImageInfo() {
            return () -> rotationDegrees;
        }
    }

    public static final class Builder implements ExtendableBuilder<ImageAnalysis> {
        private int targetRotation = Surface.ROTATION_0;
        private Size targetResolution = new Size(640, 480);
        private final Map<CaptureRequest.Key<?>, Object> captureOptions = new ConcurrentHashMap<>();

        public Builder setTargetRotation(int rotation) {
            if (rotation < Surface.ROTATION_0 || rotation > Surface.ROTATION_270) {
                throw new IllegalArgumentException("Not a Surface rotation: " + rotation);
            }
            targetRotation = rotation;
            return this;
        }

        /** The frame size in sensor orientation (width the longer side on a phone). */
        public Builder setTargetResolution(Size resolution) {
            if (resolution.getWidth() <= 0 || resolution.getHeight() <= 0) {
                throw new IllegalArgumentException("Bad resolution: " + resolution);
            }
            targetResolution = resolution;
            return this;
        }

        /** The stand-in camera keeps only the latest frame; no other strategy exists here. */
        public Builder setBackpressureStrategy(int strategy) {
            if (strategy != STRATEGY_KEEP_ONLY_LATEST) {
                throw new IllegalArgumentException("Unsupported backpressure strategy: " + strategy);
            }
            return this;
        }

        /** The stand-in camera delivers RGBA_8888 only. */
        public Builder setOutputImageFormat(int format) {
            if (format != OUTPUT_IMAGE_FORMAT_RGBA_8888) {
                throw new IllegalArgumentException("Unsupported output format: " + format);
            }
            return this;
        }

        @Override
        public <V> void putCaptureRequestOption(CaptureRequest.Key<V> key, V value) {
            captureOptions.put(key, value);
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(this);
        }
    }
}
