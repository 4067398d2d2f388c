/*
 * Runs a live camera screen that finds hair in analysis frames, tints it with a user-chosen color
 * on an overlay, and saves the combined preview as a PNG photo or an MP4 video. CameraX sends
 * 320x240 RGBA frames to analyzeFrame on cameraExecutor. That method throttles by an adaptive
 * interval and passes at most one frame at a time to inferenceExecutor for segmentation, then
 * pushes the mask to the overlay and status text to the UI thread. The color comes from preset
 * mask buttons or RGB sliders, and the chosen button index is kept in shared preferences. Video
 * recording uses a timer to draw preview-plus-overlay bitmaps into a MediaRecorder surface;
 * videoFrameBusy keeps one frame in flight, and stopping is serialized on videoComposeExecutor.
 * Saving a capture opens ShareActivity and finishes this screen.
 */
package com.ralrevex.activities;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.camera2.interop.Camera2Interop;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ViewPort;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.ixvoro.photo.apps.hair.color.change.R;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralrevex.lib.SettingsHelper;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class HairColorActivity extends AppCompatActivity {

    /**
     * Request code matched in onRequestPermissionsResult to tell the camera permission answer
     * apart from any other request.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 1001;
    private static final String TAG = "HairColorActivity";
    /**
     * Lower clamp for the adaptive inference interval: even a very fast model is not started more
     * often than about every 33 ms, roughly 30 per second.
     */
    private static final long MIN_INFERENCE_INTERVAL_MS = 33;
    /**
     * Upper clamp for the adaptive interval, so a slow inference never spaces attempts out beyond
     * 130 ms.
     */
    private static final long MAX_INFERENCE_INTERVAL_MS = 130;
    /**
     * Minimum gap between mask pushes to the overlay while not recording.
     */
    private static final long OVERLAY_UPDATE_INTERVAL_MS = 50;
    private static final long RECORDING_OVERLAY_INTERVAL_MS = 100;
    /**
     * While recording, inference is spaced at least this far apart to leave CPU time for composing
     * and encoding video frames.
     */
    private static final long RECORDING_INFERENCE_FLOOR_MS = 140;
    private static final int TARGET_PREVIEW_FPS = 30;
    private static final int VIDEO_FPS = 12;
    /**
     * Timer period for video frames; 1000 / 12 is about 83, matching VIDEO_FPS.
     */
    private static final int VIDEO_FRAME_INTERVAL_MS = 83;
    /**
     * Encode size caps; startVideoRecording scales the preview size down to fit inside 960x540
     * before applying its 320x240 floor.
     */
    private static final int MAX_VIDEO_ENCODE_WIDTH = 960;
    private static final int MAX_VIDEO_ENCODE_HEIGHT = 540;
    /**
     * Request code for the ad loading screen started on back navigation; onActivityResult goes
     * home when it returns.
     */
    private static final int ADS_REQUEST_BACK = 4101;

    private PreviewView previewView;

    /**
     * Draws the tinted mask over the preview and is also drawn into photo and video frames, so
     * what is saved matches what is shown.
     */
    private HairOverlayView overlayView;
    private TextView inferenceText;

    private LinearLayout debugTopPanel;
    private Button buttonModel;
    private Spinner spinnerAlgorithm;
    private ImageView ivBack;

    // UI по трафарету
    private View slidersPanel;
    /**
     * Red, green and blue sliders share one listener that stores each value and rebuilds
     * selectedHairColor.
     */
    private SeekBar sbRValue, sbGValue, sbBValue;
    private TextView tvRValue, tvGValue, tvBValue;
    /**
     * Holds the mask buttons in the order btnMask1..btnMask36 were found, so a button's list
     * position is its mask index.
     */
    private final List<View> masksButtons = new ArrayList<>();

    /**
     * Drawable names are built as this prefix plus a two-digit index plus "_on" or "_off", for
     * example hairchange_filter_05_on.
     */
    private static final String MASK_DRAWABLE_PREFIX = "hairchange_filter_";

    private ImageView btnShoot, btnPhotoVideoSwitch, btnSwitchCamera;
    private FrameLayout adContainerView;
    private BannerAdView adView;
    private boolean videoMode = false;

    private ProcessCameraProvider cameraProvider;
    private HairSegmentationHelper segmentationHelper;
    /**
     * Receives CameraX analysis callbacks; the per-frame counters and FPS window are updated only
     * on this thread.
     */
    private final ExecutorService cameraExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs segmentation and also the photo and video saves, so saves wait behind any inference
     * already queued.
     */
    private final ExecutorService inferenceExecutor = Executors.newSingleThreadExecutor();
    /**
     * Draws finished video frames into the recorder surface and runs the recorder stop task, so
     * stop() cannot overlap a draw.
     */
    private final ExecutorService videoComposeExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set while one frame is being segmented; compareAndSet in analyzeFrame lets only one frame
     * through at a time.
     */
    private final AtomicBoolean inferenceInProgress = new AtomicBoolean(false);
    /**
     * Set from when a video frame is claimed until it has been drawn into the surface or dropped;
     * the stop task waits on it.
     */
    private final AtomicBoolean videoFrameBusy = new AtomicBoolean(false);
    private final Paint videoBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Alpha 170 of 255 gives a partly transparent tint; the RGB part follows the sliders or the
     * preset.
     */
    private int selectedHairColor = Color.argb(170, 233, 30, 99);
    private volatile long lastInferenceStartMs = 0L;
    /**
     * Written on the inference thread and read on the camera thread, hence volatile; starts at 66
     * ms until the first inference time is measured.
     */
    private volatile long adaptiveInferenceIntervalMs = 66L;
    private volatile int previewFps = 0;
    private boolean debugMaskMode = false;
    private boolean overlayMirror = true;
    /**
     * Passed once to the segmentation helper after it is created.
     */
    private int forcedMaskIndex = 1;
    private long previewWindowStartMs = 0L;
    private int previewFrameCount = 0;
    private long lastDropLogMs = 0L;
    private long analyzedFrames = 0L;
    private long lastOverlayUpdateMs = 0L;

    /**
     * Switched by btnSwitchCamera; also decides overlay mirroring and the extra 180-degree mask
     * rotation for the front lens.
     */
    private int cameraFacing = CameraSelector.LENS_FACING_FRONT;
    /**
     * Defaults match the RGB parts of selectedHairColor's initial value so the sliders and tint
     * agree before any preset is applied.
     */
    private int redProgress = 233;
    private int greenProgress = 30;
    private int blueProgress = 99;
    /**
     * Volatile because the timer thread, the camera thread and the UI thread all read it.
     */
    private volatile boolean isRecording = false;
    private File currentVideoFile;
    private MediaRecorder mediaRecorder;
    private Surface recordingSurface;
    private Timer videoRecordTimer;
    /**
     * MediaStore row for the saved video, written from the save worker on API 29 and above.
     */
    private Uri targetUri;

    /**
     * Mirrors the overlay only for the front lens, so the tint lines up with the mirrored selfie
     * preview.
     */
    private void syncOverlayMirrorWithCameraFacing() {
        overlayMirror = cameraFacing == CameraSelector.LENS_FACING_FRONT;
        if (overlayView != null) {
            overlayView.setMirror(overlayMirror);
        }
    }

    /**
     * Extra rotation added to the analysis frame's rotation for the front lens; the back lens uses
     * the frame rotation as given.
     */
    private int overlayRotationOffsetDegrees() {
        return cameraFacing == CameraSelector.LENS_FACING_FRONT ? 180 : 0;
    }

    /**
     * Java's % keeps the sign, so negatives are shifted up: 450 gives 90, and -90 gives 270.
     */
    private static int normalizeRotationDegrees(int degrees) {
        int normalized = degrees % 360;
        return normalized < 0 ? normalized + 360 : normalized;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The views looked up below are required by later steps; initLegacyUiControls and
        // setupAlgorithmSpinner use them without null checks.
        setContentView(R.layout.activity_camera);

        previewView = findViewById(R.id.previewView);
        previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        // Filtering smooths the bitmap when drawCompositeToRecordingSurface scales it to the
        // encoder size.
        videoBitmapPaint.setFilterBitmap(true);
        overlayView = findViewById(R.id.overlayView);
        inferenceText = findViewById(R.id.inferenceText);
        debugTopPanel = findViewById(R.id.debugTopPanel);
        buttonModel = findViewById(R.id.buttonModel);
        spinnerAlgorithm = findViewById(R.id.spinnerAlgorithm);
        ivBack = findViewById(R.id.ivBack);

        // UI-инициализация по трафарету
        slidersPanel = findViewById(R.id.slidersPanel);
        sbRValue = findViewById(R.id.sbRValue);
        sbGValue = findViewById(R.id.sbGValue);
        sbBValue = findViewById(R.id.sbBValue);
        tvRValue = findViewById(R.id.tvRValue);
        tvGValue = findViewById(R.id.tvGValue);
        tvBValue = findViewById(R.id.tvBValue);
        btnShoot = findViewById(R.id.btnShoot);
        btnPhotoVideoSwitch = findViewById(R.id.btnPhotoVideoSwitch);
        btnSwitchCamera = findViewById(R.id.btnSwitchCamera);

        setupTopBannerAd();

        // The panel's original padding is saved once, so each inset pass adds the navigation bar
        // height to the base value instead of stacking it.
        final int initialBottom = debugTopPanel.getPaddingBottom();
        final int initialLeft = debugTopPanel.getPaddingLeft();
        final int initialTop = debugTopPanel.getPaddingTop();
        final int initialRight = debugTopPanel.getPaddingRight();
        // Lifts the bottom panel above the navigation bar; for example, with a base bottom padding
        // of 8 px and a 48 px bar, the result is 56 px.
        ViewCompat.setOnApplyWindowInsetsListener(debugTopPanel, (view, insets) -> {
            Insets navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            view.setPadding(
                    initialLeft,
                    initialTop,
                    initialRight,
                    initialBottom + navInsets.bottom
            );
            return insets;
        });

        // A resource flag decides whether the debug panel with the algorithm spinner is shown.
        boolean showDebugPanel = getResources().getBoolean(R.bool.show_hair_coloring_mode_panel);
        debugTopPanel.setVisibility(showDebugPanel ? View.VISIBLE : View.GONE);
        ivBack.setOnClickListener(v -> navigateHomeWithInterstitial());

        // The overlay's mirror, debug mode and color are set before any mask arrives, so the first
        // drawn frame already has them.
        syncOverlayMirrorWithCameraFacing();
        overlayView.setDebugMaskMode(debugMaskMode);
        overlayView.setSelectedColor(selectedHairColor);
        setupAlgorithmSpinner();
        // Wires the sliders, mask buttons and shoot controls, then applies the saved mask index,
        // which already updates the overlay color.
        initLegacyUiControls();
        setupDebugButtons();

        // If the segmentation helper cannot be built, the screen shows the error and closes, and
        // the camera is never started.
        try {
            segmentationHelper = new HairSegmentationHelper(this);
            segmentationHelper.setForcedMaskIndex(forcedMaskIndex);
            refreshStatusText(-1L);
            Log.i(TAG, "Segmentation helper initialized, backend=" + segmentationHelper.getBackendName());
            // Keeps the helper's preview aspect ratio in step with the preview's size; zero sizes
            // during early layout are skipped.
            previewView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                int width = right - left;
                int height = bottom - top;
                if (width > 0 && height > 0) {
                    segmentationHelper.setPreviewAspectRatio((float) width / (float) height);
                    Log.d(TAG, "Preview layout changed: " + width + "x" + height);
                }
            });
            // Covers the case where the preview was already laid out before the listener was
            // attached.
            if (previewView.getWidth() > 0 && previewView.getHeight() > 0) {
                segmentationHelper.setPreviewAspectRatio(
                        (float) previewView.getWidth() / (float) previewView.getHeight()
                );
            }
        } catch (Exception e) {
            Log.e(TAG, "Helper init failed", e);
            Toast.makeText(this, "Ошибка инициализации модели: " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The camera starts right away only if permission is already granted; otherwise it starts
        // from onRequestPermissionsResult.
        if (hasCameraPermission()) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        }
    }

    /**
     * Puts a sticky banner into the top container unless ads are hidden or the layout has no
     * container.
     */
    private void setupTopBannerAd() {
        if (ChooseProcessingActivity.IsAdsHidden(this)) return;

        adContainerView = findViewById(R.id.adViewContainerCameraTop);
        if (adContainerView == null) return;

        adView = new BannerAdView(this);
        adView.setAdUnitId(getString(R.string.adUnitId));
        adView.setAdSize(getAdSize());
        adView.setBannerAdEventListener(new BannerAdEventListener() {
            @Override public void onAdLoaded() {}
            @Override public void onAdFailedToLoad(@NonNull AdRequestError error) {}
            @Override public void onAdClicked() {}
            @Override public void onLeftApplication() {}
            @Override public void onReturnedToApplication() {}
            @Override public void onImpression(@Nullable ImpressionData impressionData) {}
        });

        // Clears the container first so only one banner view is ever inside it.
        adContainerView.removeAllViews();
        adContainerView.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Sticky banner size from the container width in dp. Before layout the width is 0, so the
     * screen width is used: 1080 px at density 2.75 gives 392 dp.
     */
    private BannerAdSize getAdSize() {
        int adWidthPx = adContainerView.getWidth();
        if (adWidthPx == 0) {
            adWidthPx = getResources().getDisplayMetrics().widthPixels;
        }
        int adWidthDp = (int) (adWidthPx / getResources().getDisplayMetrics().density);
        return BannerAdSize.stickySize(this, adWidthDp);
    }

    /**
     * The provider future completes on the main executor, so binding and the error toast both run
     * on the UI thread.
     */
    private void startCamera() {
        Log.d(TAG, "Starting camera provider");
        ListenableFuture<ProcessCameraProvider> providerFuture = ProcessCameraProvider.getInstance(this);
        providerFuture.addListener(() -> {
            try {
                cameraProvider = providerFuture.get();
                bindCameraWhenPreviewReady(0);
            } catch (Exception e) {
                Log.e(TAG, "Camera provider failed", e);
                Toast.makeText(this, "Камера не запущена: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Waits for the preview to have a size and a ViewPort so both use cases share its crop. It
     * retries every 60 ms, and after 12 retries (about 720 ms) it binds anyway.
     */
    private void bindCameraWhenPreviewReady(int attempt) {
        if (cameraProvider == null) return;
        if (previewView != null
                && previewView.getWidth() > 0
                && previewView.getHeight() > 0
                && previewView.getViewPort() != null) {
            bindCameraUseCases();
            return;
        }
        if (attempt >= 12) {
            bindCameraUseCases();
            return;
        }
        previewView.postDelayed(() -> bindCameraWhenPreviewReady(attempt + 1), 60);
    }

    /**
     * Rebuilds the preview and analysis use cases for the current lens and display rotation; it is
     * used for the first bind, a camera switch and resume.
     */
    private void bindCameraUseCases() {
        if (cameraProvider == null) return;
        Log.d(TAG, "Binding camera use cases");
        // Removes any earlier binding first, so switching lenses or rebinding on resume does not
        // leave old use cases attached.
        cameraProvider.unbindAll();

        // Falls back to ROTATION_0 when the preview has no display yet or the query throws.
        int displayRotation = Surface.ROTATION_0;
        try {
            if (previewView != null && previewView.getDisplay() != null) {
                displayRotation = previewView.getDisplay().getRotation();
            }
        } catch (Throwable ignored) {
            // Fallback: keep default rotation.
        }

        Preview preview = new Preview.Builder()
                .setTargetRotation(displayRotation)
                .build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        ImageAnalysis.Builder analysisBuilder = new ImageAnalysis.Builder()
                .setTargetRotation(displayRotation);
        // Asks Camera2 for a fixed 30 fps auto-exposure range on the analysis stream, giving a
        // steady frame rate for the FPS figure and throttling.
        new Camera2Interop.Extender<>(analysisBuilder)
                .setCaptureRequestOption(
                        CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                        new Range<>(TARGET_PREVIEW_FPS, TARGET_PREVIEW_FPS)
                );
        // Small RGBA frames keep inference cheap; KEEP_ONLY_LATEST drops stale frames while the
        // analyzer is busy instead of queueing them.
        ImageAnalysis imageAnalysis = analysisBuilder
                .setTargetResolution(new Size(320, 240))
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                .build();
        Log.i(TAG, "ImageAnalysis configured: 320x240 RGBA, targetFPS=" + TARGET_PREVIEW_FPS);

        imageAnalysis.setAnalyzer(cameraExecutor, this::analyzeFrame);

        CameraSelector selector = new CameraSelector.Builder()
                .requireLensFacing(cameraFacing)
                .build();

        // With a shared ViewPort, the preview and analysis see the same crop, so the mask lines up
        // with what is shown; without one both are bound directly.
        ViewPort viewPort = previewView.getViewPort();
        if (viewPort != null) {
            UseCaseGroup useCaseGroup = new UseCaseGroup.Builder()
                    .setViewPort(viewPort)
                    .addUseCase(preview)
                    .addUseCase(imageAnalysis)
                    .build();
            cameraProvider.bindToLifecycle(this, selector, useCaseGroup);
            Log.d(TAG, "Bound with shared ViewPort");
        } else {
            cameraProvider.bindToLifecycle(this, selector, preview, imageAnalysis);
            Log.w(TAG, "Bound without ViewPort (fallback)");
        }
    }

    /**
     * Each analysis frame must be closed, either here when dropped or in the inference task's
     * finally block; otherwise CameraX stops delivering frames.
     */
    private void analyzeFrame(@NonNull ImageProxy imageProxy) {
        updatePreviewFpsStats();
        analyzedFrames++;
        // Read on the camera thread before handing off, so the UI update uses this frame's
        // rotation.
        final int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
        // Logs frame details on frames 1, 61, 121 and so on to keep the log small.
        if (analyzedFrames % 60L == 1L) {
            Log.d(TAG, "Analyzer frame: " + imageProxy.getWidth() + "x" + imageProxy.getHeight()
                    + ", format=" + imageProxy.getFormat()
                    + ", rotation=" + rotationDegrees);
        }
        long nowMs = SystemClock.uptimeMillis();
        // While recording, the interval is raised to at least 140 ms; for example, an adaptive 66
        // ms becomes 140 ms.
        long effectiveInferenceInterval = isRecording
                ? Math.max(adaptiveInferenceIntervalMs, RECORDING_INFERENCE_FLOOR_MS)
                : adaptiveInferenceIntervalMs;
        // Frames arriving within the interval after the last inference start are dropped: at 30
        // fps with a 66 ms interval, about one frame in two passes.
        if (nowMs - lastInferenceStartMs < effectiveInferenceInterval) {
            maybeLogDrop("throttle");
            imageProxy.close();
            return;
        }
        // Only one frame is segmented at a time; a frame that arrives while another is in progress
        // is closed and skipped.
        if (!inferenceInProgress.compareAndSet(false, true)) {
            maybeLogDrop("inference_in_progress");
            imageProxy.close();
            return;
        }
        // Set only once the frame is accepted, so dropped frames do not push back the next start.
        lastInferenceStartMs = nowMs;
        inferenceExecutor.execute(() -> {
            try {
                SegmentationResult result = segmentationHelper.segment(imageProxy);
                // The next interval follows this inference time, so throttling adapts to how fast
                // the device runs the model.
                updateAdaptiveInterval(result.inferenceTimeMs);
                if (analyzedFrames % 30L == 0L) {
                    Log.d(TAG, "Segmentation result: " + result.width + "x" + result.height
                            + ", inference=" + result.inferenceTimeMs
                            + "ms, interval=" + adaptiveInferenceIntervalMs
                            + "ms, previewFps=" + previewFps);
                }

                // Overlay pushes are throttled separately from inference: 50 ms normally and 100
                // ms while recording.
                long now = SystemClock.uptimeMillis();
                long overlayThrottle = isRecording ? RECORDING_OVERLAY_INTERVAL_MS : OVERLAY_UPDATE_INTERVAL_MS;
                if (now - lastOverlayUpdateMs >= overlayThrottle) {
                    overlayView.updateMask(result.mask, result.width, result.height, result.sourcePixels);
                    lastOverlayUpdateMs = now;
                }
                // The text and rotation updates go to the UI thread; the mask itself was handed to
                // the overlay from this worker thread.
                runOnUiThread(() -> {
                    inferenceText.setText(buildStatusText(result.inferenceTimeMs));
                    // For the front lens, a frame rotation of 270 plus the 180 offset normalizes
                    // to 90.
                    int totalRotation = normalizeRotationDegrees(rotationDegrees + overlayRotationOffsetDegrees());
                    overlayView.setMaskRotationDegrees(totalRotation);
                });
            } catch (Exception e) {
                Log.e(TAG, "Segmentation failed", e);
            } finally {
                // Closing the frame and clearing the flag in finally means a failed segmentation
                // still frees the analyzer for the next frame.
                imageProxy.close();
                inferenceInProgress.set(false);
            }
        });
    }

    /**
     * Rate-limits drop logs to at most one per second, however many frames are dropped.
     */
    private void maybeLogDrop(String reason) {
        long now = SystemClock.uptimeMillis();
        if (now - lastDropLogMs > 1000L) {
            Log.d(TAG, "Frame dropped: " + reason
                    + ", adaptiveInterval=" + adaptiveInferenceIntervalMs + "ms"
                    + ", previewFps=" + previewFps);
            lastDropLogMs = now;
        }
    }

    /**
     * Sets the next interval to 5% above the last inference time, clamped to 33..130 ms: 100 ms
     * gives 105, 20 ms gives 33, and 200 ms gives 130.
     */
    private void updateAdaptiveInterval(long inferenceMs) {
        long target = Math.round(inferenceMs * 1.05f);
        adaptiveInferenceIntervalMs = Math.min(MAX_INFERENCE_INTERVAL_MS, Math.max(MIN_INFERENCE_INTERVAL_MS, target));
    }

    /**
     * Counts analysis frames in windows of at least one second; the first call only opens the
     * window.
     */
    private void updatePreviewFpsStats() {
        long now = SystemClock.uptimeMillis();
        if (previewWindowStartMs == 0L) {
            previewWindowStartMs = now;
            previewFrameCount = 0;
        }
        previewFrameCount++;
        long elapsed = now - previewWindowStartMs;
        if (elapsed >= 1000L) {
            // Frames per second over the elapsed window, rounded: 31 frames in 1033 ms gives 30.
            previewFps = (int) Math.round((previewFrameCount * 1000.0) / elapsed);
            previewWindowStartMs = now;
            previewFrameCount = 0;
        }
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            // An empty result array, which happens when the request is cancelled, counts as a
            // denial and also closes the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                Toast.makeText(this, "Нужно разрешение на камеру", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * The model button only shows a toast; there is no model choice to make.
     */
    private void setupDebugButtons() {
        // Модель фиксирована: MODEL:HAIR+
        buttonModel.setOnClickListener(v ->
                Toast.makeText(this, "Модель фиксирована: HAIR+", Toast.LENGTH_SHORT).show()
        );
    }

    private void initLegacyUiControls() {
        // One listener serves all three sliders and tells them apart by view id; it also fires for
        // programmatic setProgress calls from setMask.
        SeekBar.OnSeekBarChangeListener colorListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seekBar.getId() == R.id.sbRValue) {
                    redProgress = progress;
                    tvRValue.setText(String.valueOf(progress));
                } else if (seekBar.getId() == R.id.sbGValue) {
                    greenProgress = progress;
                    tvGValue.setText(String.valueOf(progress));
                } else if (seekBar.getId() == R.id.sbBValue) {
                    blueProgress = progress;
                    tvBValue.setText(String.valueOf(progress));
                }
                applyCurrentRgbColor();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        };
        sbRValue.setOnSeekBarChangeListener(colorListener);
        sbGValue.setOnSeekBarChangeListener(colorListener);
        sbBValue.setOnSeekBarChangeListener(colorListener);

        // Looks up buttons btnMask1..btnMask36 by id name and skips any the layout lacks, so
        // indices stay dense.
        for (int i = 1; i <= 36; i++) {
            int id = getResources().getIdentifier("btnMask" + i, "id", getPackageName());
            View maskView = findViewById(id);
            if (maskView != null) {
                masksButtons.add(maskView);
            }
        }

        for (View maskButton : masksButtons) {
            // The click handler looks up the button's position in the list, so a button's index
            // follows the order in which the buttons were found.
            maskButton.setOnClickListener(v -> setMask(masksButtons.indexOf(v)));
        }

        btnPhotoVideoSwitch.setOnClickListener(v -> {
            videoMode = !videoMode;
            updateShootButtonsUi();
        });

        // In video mode the shoot button toggles recording; in photo mode it captures a single
        // still.
        btnShoot.setOnClickListener(v -> {
            if (videoMode) {
                if (isRecording) {
                    stopVideoRecording();
                } else {
                    startVideoRecording();
                }
                // Refreshes the icon after a start or stop attempt, including a failed start, so
                // it matches isRecording.
                updateShootButtonsUi();
            } else {
                saveCurrentPhoto();
            }
        });

        // Flips the lens, updates mirroring, then rebinds so the new lens takes effect at once.
        btnSwitchCamera.setOnClickListener(v -> {
            cameraFacing = cameraFacing == CameraSelector.LENS_FACING_FRONT
                    ? CameraSelector.LENS_FACING_BACK
                    : CameraSelector.LENS_FACING_FRONT;
            syncOverlayMirrorWithCameraFacing();
            bindCameraUseCases();
        });

        // Restores the last chosen mask, which defaults to 1 when nothing is stored.
        setMask(getMaskIndex());
        updateShootButtonsUi();
    }

    /**
     * Selects a mask button: it stores the index, swaps button images to off/on, and applies the
     * preset color if there is one.
     */
    private void setMask(int selectedIndex) {
        if (masksButtons.isEmpty()) return;
        // An out-of-range index, such as a stored value from a layout with more buttons, falls
        // back to 0, and 0 is what gets stored.
        if (selectedIndex < 0 || selectedIndex >= masksButtons.size()) {
            selectedIndex = 0;
        }
        setMaskIndex(selectedIndex);

        for (int i = 0; i < masksButtons.size(); i++) {
            // Indices are zero-padded to two digits: 5 becomes "05", and 12 stays "12".
            String idx = (i < 10) ? ("0" + i) : String.valueOf(i);
            int offId = getResources().getIdentifier(MASK_DRAWABLE_PREFIX + idx + "_off", "drawable", getPackageName());
            if (offId != 0 && masksButtons.get(i) instanceof ImageView) {
                ((ImageView) masksButtons.get(i)).setImageResource(offId);
            }
        }

        String selectedIdx = (selectedIndex < 10) ? ("0" + selectedIndex) : String.valueOf(selectedIndex);
        int onId = getResources().getIdentifier(MASK_DRAWABLE_PREFIX + selectedIdx + "_on", "drawable", getPackageName());
        // Resource id 0 means no such drawable, so buttons without images or non-ImageView buttons
        // are left as they are.
        if (onId != 0 && masksButtons.get(selectedIndex) instanceof ImageView) {
            ((ImageView) masksButtons.get(selectedIndex)).setImageResource(onId);
        }

        // A color resource named "hair" plus the index makes the mask a preset: the sliders are
        // set to it and hidden. Without one the sliders stay visible for a custom color.
        int hairColorId = getResources().getIdentifier("hair" + selectedIndex, "color", getPackageName());
        if (hairColorId != 0) {
            int presetColor = ContextCompat.getColor(this, hairColorId);
            redProgress = Color.red(presetColor);
            greenProgress = Color.green(presetColor);
            blueProgress = Color.blue(presetColor);
            sbRValue.setProgress(redProgress);
            sbGValue.setProgress(greenProgress);
            sbBValue.setProgress(blueProgress);
            slidersPanel.setVisibility(View.INVISIBLE);
        } else {
            slidersPanel.setVisibility(View.VISIBLE);
        }
        // Runs even when the sliders did not change, so the overlay always gets the current color.
        applyCurrentRgbColor();
    }

    private void applyCurrentRgbColor() {
        tvRValue.setText(String.valueOf(redProgress));
        tvGValue.setText(String.valueOf(greenProgress));
        tvBValue.setText(String.valueOf(blueProgress));
        // Rebuilds the tint with the fixed 170 alpha, for example RGB 233,30,99 gives the default
        // magenta tint.
        selectedHairColor = Color.argb(170, redProgress, greenProgress, blueProgress);
        overlayView.setSelectedColor(selectedHairColor);
    }

    private int getMaskIndex() {
        return getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("maskIndex", 1);
    }

    /**
     * apply() writes asynchronously, so the UI thread does not wait on disk.
     */
    private void setMaskIndex(int maskIndex) {
        SharedPreferences.Editor editor = getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        editor.putInt("maskIndex", maskIndex);
        editor.apply();
    }

    /**
     * Picks icons from videoMode and isRecording; the switch button always shows the mode you
     * would switch to.
     */
    private void updateShootButtonsUi() {
        if (videoMode) {
            btnShoot.setImageResource(isRecording ? R.drawable.btn_stop_rec_video : R.drawable.btn_shoot_video);
            btnPhotoVideoSwitch.setImageResource(R.drawable.btn_switch_photo);
        } else {
            btnShoot.setImageResource(R.drawable.btn_shoot_photo);
            btnPhotoVideoSwitch.setImageResource(R.drawable.btn_switch_video);
        }
    }

    /**
     * Photo capture: it takes the preview bitmap, draws the overlay on a mutable copy, then saves
     * off the UI thread.
     */
    private void saveCurrentPhoto() {
        Bitmap bitmap = previewView.getBitmap();
        if (bitmap == null) {
            Toast.makeText(this, "Камера не готова", Toast.LENGTH_SHORT).show();
            return;
        }

        // getBitmap() can return an immutable bitmap, so a mutable ARGB_8888 copy is made before a
        // Canvas draws on it.
        Bitmap compositeBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(compositeBitmap);
        overlayView.draw(canvas);
        savePhotoInBackground(compositeBitmap);
    }

    /**
     * Writes the PNG to Pictures/HairSegmentation and opens ShareActivity with its URI. The bitmap
     * is owned here and recycled in finally whether the save works or not.
     */
    private void savePhotoInBackground(Bitmap bitmap) {
        inferenceExecutor.execute(() -> {
            try {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                String fileName = "HairSegmentation_" + timeStamp + ".png";

                // On API 29 and above the file goes through MediaStore with a relative path; on
                // older versions it is written straight to the public Pictures folder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/HairSegmentation");

                    Uri imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    if (imageUri == null) {
                        throw new IllegalStateException("Не удалось создать запись MediaStore");
                    }

                    try (OutputStream outputStream = getContentResolver().openOutputStream(imageUri)) {
                        if (outputStream == null) {
                            throw new IllegalStateException("Не удалось открыть output stream");
                        }
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    }

                    // The share screen is opened from the UI thread, and this activity finishes
                    // after a successful save.
                    runOnUiThread(() -> {
                        Intent intent = new Intent(HairColorActivity.this, ShareActivity.class);
                        intent.putExtra("file_uri", imageUri.toString());
                        startActivity(intent);
                        finish();
                    });
                } else {
                    @SuppressWarnings("deprecation")
                    File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    File segDir = new File(picturesDir, "HairSegmentation");
                    if (!segDir.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        segDir.mkdirs();
                    }
                    File file = new File(segDir, fileName);
                    try (FileOutputStream outputStream = new FileOutputStream(file)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    }

                    Uri fileUri = Uri.fromFile(file);
                    // On older versions the media scanner is told about the new file so it appears
                    // in the gallery.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));

                    runOnUiThread(() -> {
                        Intent intent = new Intent(HairColorActivity.this, ShareActivity.class);
                        intent.putExtra("file_uri", fileUri.toString());
                        startActivity(intent);
                        finish();
                    });
                }
            } catch (Exception e) {
                Log.e(TAG, "Ошибка сохранения изображения", e);
                runOnUiThread(() -> Toast.makeText(
                        HairColorActivity.this,
                        "Ошибка сохранения: " + e.getMessage(),
                        Toast.LENGTH_SHORT
                ).show());
            } finally {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        });
    }

    /**
     * Sets up a MediaRecorder that reads from a surface. Frames are drawn into it by
     * captureVideoFrame on a timer, not taken from the camera.
     */
    private void startVideoRecording() {
        if (previewView == null) {
            Toast.makeText(this, "Камера не готова", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String fileName = "HairVideo_" + timeStamp + ".mp4";

            // The setters follow MediaRecorder's required order: source, output format, encoder
            // and sizes, then output file, prepare, and start.
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setVideoFrameRate(VIDEO_FPS);
            mediaRecorder.setVideoEncodingBitRate(1_600_000);

            // Starts from the preview size, floored at 320x240, for the encoder size.
            int width = Math.max(320, previewView.getWidth());
            int height = Math.max(240, previewView.getHeight());
            // Scale is at most 1 and fits both caps: a 1080x2200 preview gives min(0.889, 0.245) =
            // 0.245. The height becomes 540, and the width of 265 is then raised to the 320 floor.
            float scale = Math.min(
                    1f,
                    Math.min(
                            MAX_VIDEO_ENCODE_WIDTH / (float) width,
                            MAX_VIDEO_ENCODE_HEIGHT / (float) height
                    )
            );
            int outWidth = Math.max(320, Math.round(width * scale));
            int outHeight = Math.max(240, Math.round(height * scale));
            // Clears the lowest bit so both sizes are even, which H.264 encoders expect: 541
            // becomes 540.
            outWidth &= ~1;
            outHeight &= ~1;

            mediaRecorder.setVideoSize(outWidth, outHeight);

            // Records to the cache directory first; the finished file is copied to public storage
            // after stop.
            currentVideoFile = new File(getCacheDir(), fileName);
            mediaRecorder.setOutputFile(currentVideoFile.getAbsolutePath());

            mediaRecorder.prepare();

            // The input surface exists only after prepare(); captureVideoFrame reads it through
            // recordingSurface.
            recordingSurface = mediaRecorder.getSurface();

            mediaRecorder.start();
            isRecording = true;

            // A daemon timer fires at a fixed rate about every 83 ms from time 0;
            // captureVideoFrame skips ticks while a frame is still busy.
            videoRecordTimer = new Timer("VideoRecorder", true);
            videoRecordTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    captureVideoFrame();
                }
            }, 0, VIDEO_FRAME_INTERVAL_MS);

            Toast.makeText(this, "Запись видео началась", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "Ошибка запуска записи видео", e);
            Toast.makeText(this, "Ошибка запуска записи: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            cleanupMediaRecorder();
            updateShootButtonsUi();
        }
    }

    /**
     * Builds one video frame. The timer thread claims the busy flag, the UI thread composites the
     * preview and overlay, and videoComposeExecutor draws the result into the surface.
     */
    private void captureVideoFrame() {
        final Surface surface = recordingSurface;
        // The surface is read once into a local, so a stop that clears recordingSurface does not
        // affect this frame. A tick while the previous frame is busy is skipped.
        if (!isRecording || surface == null || !videoFrameBusy.compareAndSet(false, true)) {
            return;
        }
        // getBitmap and drawing the overlay view must happen on the UI thread, so the work is
        // posted to the preview.
        previewView.post(() -> {
            // Recording may have stopped between the tick and this runnable; the flag is released
            // so the stop task's wait can end.
            if (!isRecording) {
                videoFrameBusy.set(false);
                return;
            }
            Bitmap previewBitmap = null;
            Bitmap compositeBitmap = null;
            try {
                // A null preview bitmap, for example before the first frame, releases the flag and
                // skips this tick.
                previewBitmap = previewView.getBitmap();
                if (previewBitmap == null) {
                    videoFrameBusy.set(false);
                    return;
                }
                // A fresh ARGB_8888 bitmap is drawn on, so the overlay never draws into a bitmap
                // returned by getBitmap.
                compositeBitmap = Bitmap.createBitmap(
                        previewBitmap.getWidth(),
                        previewBitmap.getHeight(),
                        Bitmap.Config.ARGB_8888
                );
                Canvas canvas = new Canvas(compositeBitmap);
                canvas.drawBitmap(previewBitmap, 0f, 0f, null);
                // Слои оверлея рисуем в том же кадре, что и в фото
                overlayView.draw(canvas);
                // The preview bitmap is freed once copied, and nulled so finally does not free it
                // again.
                if (previewBitmap != null && !previewBitmap.isRecycled()) {
                    previewBitmap.recycle();
                }
                previewBitmap = null;

                final Bitmap finalComposite = compositeBitmap;
                // Ownership of the composite passes to drawCompositeToRecordingSurface, which
                // recycles it and clears videoFrameBusy.
                videoComposeExecutor.execute(() -> drawCompositeToRecordingSurface(finalComposite, surface));
                // Nulled after the handoff so finally does not recycle a bitmap the compose task
                // still uses.
                compositeBitmap = null;
            } catch (Exception e) {
                Log.e(TAG, "Сборка кадра видео (UI)", e);
                videoFrameBusy.set(false);
            } finally {
                if (previewBitmap != null && !previewBitmap.isRecycled()) {
                    previewBitmap.recycle();
                }
                if (compositeBitmap != null && !compositeBitmap.isRecycled()) {
                    compositeBitmap.recycle();
                }
            }
        });
    }

    /**
     * Draws one composite into the encoder surface, stretched to the whole canvas over a black
     * fill. It always recycles the bitmap and clears videoFrameBusy, even on failure.
     */
    private void drawCompositeToRecordingSurface(Bitmap bitmap, Surface surface) {
        try {
            if (bitmap == null || bitmap.isRecycled() || surface == null) {
                return;
            }
            // A null canvas, where the surface cannot be locked, skips drawing; the bitmap is
            // still freed and the flag cleared.
            Canvas videoCanvas = surface.lockCanvas(null);
            if (videoCanvas != null) {
                try {
                    // Null source rect with a full-canvas destination scales the bitmap to the
                    // encoder size, such as a preview bitmap onto 320x540.
                    Rect dstRect = new Rect(0, 0, videoCanvas.getWidth(), videoCanvas.getHeight());
                    videoCanvas.drawColor(Color.BLACK);
                    videoCanvas.drawBitmap(bitmap, null, dstRect, videoBitmapPaint);
                } finally {
                    // Unlocking in finally posts the frame and keeps the surface usable even if
                    // drawing throws.
                    surface.unlockCanvasAndPost(videoCanvas);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Ошибка вывода кадра в Surface кодера", e);
        } finally {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            // Clearing the flag here lets the timer claim the next frame and lets the stop task's
            // wait finish.
            videoFrameBusy.set(false);
        }
    }

    /** Ждёт (не дольше ~480 мс), пока не освободится videoFrameBusy: кадр, который ещё собирается на UI-потоке. */
    private void drainVideoComposeInFlight() {
        // 120 checks with 4 ms sleeps give the roughly 480 ms limit; after that, stop goes ahead
        // even if a frame is still busy.
        try {
            int spins = 0;
            while (videoFrameBusy.get() && spins < 120) {
                Thread.sleep(4);
                spins++;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Stops recording in two stages: it cancels the timer on the calling thread, then stops and
     * releases the recorder on videoComposeExecutor, and finally saves on the UI thread.
     */
    private void stopVideoRecording() {
        if (!isRecording) return;

        // Clearing isRecording first makes pending timer ticks and already-posted frame runnables
        // back out.
        isRecording = false;
        // Cancel plus purge stops new ticks and drops the cancelled task from the queue; a tick
        // already running still sees isRecording false.
        if (videoRecordTimer != null) {
            videoRecordTimer.cancel();
            videoRecordTimer.purge();
            videoRecordTimer = null;
        }

        final File videoFile = currentVideoFile;
        // The stop task takes this recording's recorder and surface with it, so a recording
        // started before the task runs keeps its own.
        final MediaRecorder recorder = mediaRecorder;
        final Surface surface = recordingSurface;
        mediaRecorder = null;
        recordingSurface = null;
        // Runs on videoComposeExecutor so stop() cannot overlap a frame being drawn into the
        // recorder's surface. Both are released always, even if stop() throws.
        Runnable stopAndFinalize = () -> {
            drainVideoComposeInFlight();
            try {
                if (recorder != null) {
                    // stop() throws if the encoder received no frames. The error is logged and
                    // the unfinished file deleted, so the outcome reports the failure.
                    recorder.stop();
                }
            } catch (Exception e) {
                Log.e(TAG, "Ошибка остановки записи", e);
                if (videoFile != null) videoFile.delete();
            } finally {
                if (recorder != null) recorder.release();
                if (surface != null) surface.release();
            }
            // Moving on to saving happens on the UI thread after the encoder has stopped, whether
            // stop worked or the file was deleted.
            runOnUiThread(() -> finishVideoRecordingAfterEncoderStopped(videoFile));
        };
        // During onDestroy the executor may already refuse work, so the same task runs on its own
        // thread and the recorder is still released.
        try {
            videoComposeExecutor.execute(stopAndFinalize);
        } catch (RejectedExecutionException e) {
            // Пул уже выключен — останавливаем запись в отдельном потоке.
            Log.w(TAG, "videoComposeExecutor уже остановлен, выполняем stop в fallback-потоке", e);
            new Thread(stopAndFinalize, "video-stop-fallback").start();
        }
    }

    /**
     * Вызывается после того, как {@link MediaRecorder#stop()} завершён в {@link #videoComposeExecutor}.
     */
    private void finishVideoRecordingAfterEncoderStopped(File videoFile) {
        // A missing file means stop() failed and deleted it, or nothing was written, so only an
        // error is shown.
        if (videoFile == null || !videoFile.exists()) {
            Toast.makeText(this, "Ошибка сохранения видео", Toast.LENGTH_SHORT).show();
            updateShootButtonsUi();
            return;
        }
        // Copies the cached MP4 into Movies/HairSegmentation in 8 KB chunks, deletes the cache
        // copy, then opens the share screen.
        Runnable saveOnInference = () -> {
            try {
                Uri videoUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String fileName = videoFile.getName();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/HairSegmentation");

                    // Creates the MediaStore row first; the copy stream then writes into it.
                    targetUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                    if (targetUri == null) {
                        throw new IllegalStateException("Не удалось создать запись MediaStore");
                    }

                    try (FileInputStream inputStream = new FileInputStream(videoFile);
                         OutputStream outputStream = getContentResolver().openOutputStream(targetUri)) {
                        if (outputStream == null) {
                            throw new IllegalStateException("Не удалось открыть output stream");
                        }
                        byte[] buffer = new byte[8 * 1024];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                    }
                    // The cache file is deleted only after the copy finished without an exception.
                    videoUri = targetUri;
                    //noinspection ResultOfMethodCallIgnored
                    videoFile.delete();
                } else {
                    @SuppressWarnings("deprecation")
                    File moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                    File videoDir = new File(moviesDir, "HairSegmentation");
                    if (!videoDir.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        videoDir.mkdirs();
                    }

                    // On older versions the file keeps its cache name inside the public Movies
                    // folder.
                    File finalFile = new File(videoDir, videoFile.getName());
                    try (FileInputStream inputStream = new FileInputStream(videoFile);
                         FileOutputStream outputStream = new FileOutputStream(finalFile)) {
                        byte[] buffer = new byte[8 * 1024];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                    }

                    videoUri = Uri.fromFile(finalFile);
                    // Tells the media scanner about the new file so it appears in the gallery.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, videoUri));
                    //noinspection ResultOfMethodCallIgnored
                    videoFile.delete();
                }

                // A successful save opens ShareActivity with the video URI and closes this screen;
                // a failure leaves the screen open with the buttons refreshed.
                runOnUiThread(() -> {
                    Toast.makeText(
                            HairColorActivity.this,
                            "Видео сохранено",
                            Toast.LENGTH_SHORT
                    ).show();
                    Intent intent = new Intent(HairColorActivity.this, ShareActivity.class);
                    intent.putExtra("file_uri", videoUri.toString());
                    startActivity(intent);
                    finish();
                });
            } catch (Exception e) {
                Log.e(TAG, "Ошибка сохранения видео", e);
                runOnUiThread(() -> {
                    Toast.makeText(
                            HairColorActivity.this,
                            "Ошибка сохранения видео: " + e.getMessage(),
                            Toast.LENGTH_SHORT
                    ).show();
                    updateShootButtonsUi();
                });
            }
        };
        // Saving is queued on inferenceExecutor so it runs after any inference in progress; if
        // that executor is shut down, a separate thread is used.
        try {
            inferenceExecutor.execute(saveOnInference);
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "inferenceExecutor уже остановлен, сохраняем видео в fallback-потоке", e);
            new Thread(saveOnInference, "video-save-fallback").start();
        }
    }

    /**
     * Releases a recorder that was never stopped, which happens after a failed start or when
     * leaving without recording. Errors are only logged so cleanup always reaches the surface.
     */
    private void cleanupMediaRecorder() {
        try {
            if (mediaRecorder != null) {
                // reset() returns the recorder to its idle state before release(), whatever state
                // a failed start left it in.
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Ошибка очистки MediaRecorder", e);
        }

        try {
            if (recordingSurface != null) {
                recordingSurface.release();
            }
        } catch (Exception e) {
            Log.e(TAG, "Ошибка освобождения Surface", e);
        }
        recordingSurface = null;
    }

    /**
     * Goes home directly when ads are hidden or the "back" flag is off; otherwise it first opens
     * the ad loading screen for the "back" placement.
     */
    private void navigateHomeWithInterstitial() {
        if (ChooseProcessingActivity.IsAdsHidden(this)) {
            Intent intent = new Intent(getApplicationContext(), HomeScreenActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        if (SettingsHelper.getBoolean(this, "back", false)) {
            Intent loadingIntent = new Intent(this, LoadingAdsActivity.class);
            loadingIntent.putExtra("placementKey", "back");
            // Started for a result so onActivityResult can go home when the ad screen returns.
            startActivityForResult(loadingIntent, ADS_REQUEST_BACK);
        } else {
            Intent intent = new Intent(getApplicationContext(), HomeScreenActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Turns on the "back" flag unless ads are hidden; it runs on each resume, so the next back
     * press goes through the ad screen.
     */
    private void preloadBackInterstitialIfNeeded() {
        if (ChooseProcessingActivity.IsAdsHidden(this)) return;
        if (!SettingsHelper.getBoolean(this, "back", false)) {
            SettingsHelper.setBoolean(this, "back", true);
        }
    }

    /**
     * Fills the spinner with every coloring algorithm label and selects CURRENT_PLUS by default,
     * also applying it to the overlay directly.
     */
    private void setupAlgorithmSpinner() {
        List<String> items = new ArrayList<>();
        HairOverlayView.ColoringAlgorithm[] algorithms = HairOverlayView.ColoringAlgorithm.values();
        int defaultIndex = 0;
        for (int i = 0; i < algorithms.length; i++) {
            items.add(algorithms[i].label);
            // If CURRENT_PLUS were not in the enum, the default would stay at index 0.
            if (algorithms[i] == HairOverlayView.ColoringAlgorithm.CURRENT_PLUS) {
                defaultIndex = i;
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_item,
                items
        ) {
            // Forces black text on the closed spinner so it stays readable on the panel
            // background.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(Color.BLACK);
                }
                return view;
            }

            // Drop-down rows get black text on white for the same reason.
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(Color.BLACK);
                    view.setBackgroundColor(Color.WHITE);
                }
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerAlgorithm.setAdapter(adapter);
        // Passing false selects without animation; the overlay is set on the next line rather than
        // relying on the listener.
        spinnerAlgorithm.setSelection(defaultIndex, false);
        overlayView.setColoringAlgorithm(algorithms[defaultIndex]);

        spinnerAlgorithm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Guards against positions outside the enum array before indexing it.
                if (position < 0 || position >= algorithms.length) return;
                overlayView.setColoringAlgorithm(algorithms[position]);
                refreshStatusText(-1L);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Shows the status line, where -1 means no inference time yet and the default text is used.
     */
    private void refreshStatusText(long inferenceMs) {
        inferenceText.setText(buildStatusText(inferenceMs));
        updateDebugButtonsState();
    }

    /**
     * Builds a status line from the backend name, inference time, preview FPS and algorithm, and
     * falls back safely when the helper or overlay is not ready.
     */
    private String buildStatusText(long inferenceMs) {
        // Any negative time, like the -1 sent at startup and on algorithm change, shows the
        // default inference text.
        String inferenceValue = inferenceMs >= 0
                ? getString(R.string.inference_value, inferenceMs)
                : getString(R.string.inference_default);
        String backend = segmentationHelper != null ? segmentationHelper.getBackendName() : "initializing";
        String algorithm = overlayView != null
                ? overlayView.getColoringAlgorithm().label
                : HairOverlayView.ColoringAlgorithm.CURRENT_PLUS.label;
        return backend
                + " | " + inferenceValue
                + " | " + previewFps + " fps"
                + " | model:HAIR+"
                + " | COLOR"
                + " | algo:" + algorithm;
    }

    private void updateDebugButtonsState() {
        buttonModel.setText("MODEL:HAIR+");
    }

    /**
     * The system back button takes the same route as the on-screen back arrow, including the
     * optional ad screen.
     */
    @Override
    public void onBackPressed() {
        navigateHomeWithInterstitial();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Goes home whatever the ad screen returned, including when the user cancelled it.
        if (requestCode == ADS_REQUEST_BACK) {
            Intent intent = new Intent(getApplicationContext(), HomeScreenActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Destroys the banner, ends recording or frees the recorder, shuts down all executors, waits
     * up to 4 s for the video executor, then closes the helper.
     */
    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.setBannerAdEventListener(null);
            adView.destroy();
            adView = null;
        }
        // Сначала состояние записи — иначе stopVideoRecording вызовет videoComposeExecutor.execute после shutdown()
        if (isRecording) {
            stopVideoRecording();
        } else {
            cleanupMediaRecorder();
        }
        super.onDestroy();
        // Shutdown lets already queued tasks finish, but execute() calls after this are refused,
        // which the save and stop fallbacks handle.
        cameraExecutor.shutdown();
        inferenceExecutor.shutdown();
        videoComposeExecutor.shutdown();
        try {
            // Waiting here gives a queued stop task time to finalize the recorder; after 4 s
            // pending tasks are interrupted.
            if (!videoComposeExecutor.awaitTermination(4, TimeUnit.SECONDS)) {
                videoComposeExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            videoComposeExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        // The helper is closed last, after its executors are shut down.
        if (segmentationHelper != null) {
            segmentationHelper.close();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the mask so a stale tint does not flash over the preview when the screen comes
        // back.
        overlayView.clearMask();
    }

    /**
     * Reapplies preview settings, clears the mask, refreshes the ad flag and aspect ratio, and
     * rebinds the camera if a provider already exists.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (previewView != null) {
            previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
            previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        }
        overlayView.clearMask();
        preloadBackInterstitialIfNeeded();
        // The aspect ratio is refreshed only when the preview has a real size; before layout, the
        // layout listener handles it.
        if (segmentationHelper != null && previewView.getWidth() > 0 && previewView.getHeight() > 0) {
            segmentationHelper.setPreviewAspectRatio(
                    (float) previewView.getWidth() / (float) previewView.getHeight()
            );
        }
        // Повторная привязка камеры при возврате на экран.
        if (cameraProvider != null && hasCameraPermission()) {
            // On the very first resume cameraProvider is still null, so only returns to the screen
            // take this path; startCamera handles the first bind.
            rebindCameraWhenPreviewReady(0);
        }
    }

    /**
     * Like bindCameraWhenPreviewReady, but it only waits for a ViewPort, retrying every 50 ms and
     * binding anyway after 8 retries (about 400 ms). It stops if permission was revoked while
     * away.
     */
    private void rebindCameraWhenPreviewReady(int attempt) {
        if (cameraProvider == null || !hasCameraPermission()) return;
        if (previewView.getViewPort() != null) {
            bindCameraUseCases();
            return;
        }
        if (attempt >= 8) {
            bindCameraUseCases();
            return;
        }
        previewView.postDelayed(() -> rebindCameraWhenPreviewReady(attempt + 1), 50);
    }
}
