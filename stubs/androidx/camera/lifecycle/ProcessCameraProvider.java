// Stand-in for CameraX (androidx.camera:camera-lifecycle; not served here): a camera whose lens
// sees a picture file. Set the system property camera.stub.picture to the path of an image
// (PNG/JPEG); without it, or if it cannot be decoded, the camera sees a plain grey 480x640 frame.
// The picture is read each time use cases are bound.
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.camera.core.UseCaseGroup;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Binds use cases to a lifecycle. While something is bound and the owner is at least STARTED, a
 * daemon frame thread hands the picture to every bound use case at the frame rate they ask for
 * (30 per second by default). Use cases unbind when the owner is destroyed.
 */
public final class ProcessCameraProvider {
    /** System property naming the picture file the camera sees. */
    public static final String PICTURE_PROPERTY = "camera.stub.picture";

    private static final String TAG = "StubCamera";
    private static final int DEFAULT_FPS = 30;
    private static ProcessCameraProvider instance;

    private final Context appContext;
    private final List<UseCase> bound = new CopyOnWriteArrayList<>();
    private LifecycleOwner owner;
    private OwnerObserver ownerObserver;
    private volatile boolean started;
    private volatile int lensFacing = CameraSelector.LENS_FACING_BACK;
    private volatile Bitmap picture;
    private String picturePath;
    private ScheduledExecutorService frameThread;

    private ProcessCameraProvider(Context appContext) {
        this.appContext = appContext;
    }

    /** The future completes on the main thread with the application's provider. */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        Context app = context.getApplicationContext();
        SettableFuture<ProcessCameraProvider> future = SettableFuture.create();
        new Handler(Looper.getMainLooper()).post(() -> future.set(providerFor(app)));
        return future;
    }

    private static synchronized ProcessCameraProvider providerFor(Context app) {
        if (instance == null || instance.appContext != app) {
            // A new application instance takes the camera over from the old one.
            if (instance != null) {
                instance.unbindAll();
            }
            instance = new ProcessCameraProvider(app);
        }
        return instance;
    }

    public void bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector selector, UseCaseGroup group) {
        bind(lifecycleOwner, selector, group.getUseCases());
    }

    public void bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector selector, UseCase... useCases) {
        bind(lifecycleOwner, selector, Arrays.asList(useCases));
    }

    private void bind(LifecycleOwner lifecycleOwner, CameraSelector selector, List<UseCase> useCases) {
        checkMainThread();
        if (lifecycleOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Cannot bind to a destroyed lifecycle");
        }
        if (!bound.isEmpty() && (owner != lifecycleOwner || lensFacing != selector.getLensFacing())) {
            throw new IllegalStateException("The camera is bound to another owner or lens; unbind first");
        }
        lensFacing = selector.getLensFacing();
        for (UseCase useCase : useCases) {
            if (!bound.contains(useCase)) {
                bound.add(useCase);
            }
        }
        picture = loadPicture();
        if (owner != lifecycleOwner) {
            owner = lifecycleOwner;
            ownerObserver = new OwnerObserver();
            // Brings the observer up to the owner's state at once, so a started owner starts it.
            lifecycleOwner.getLifecycle().addObserver(ownerObserver);
        }
        restartFrames();
    }

    public void unbindAll() {
        checkMainThread();
        bound.clear();
        started = false;
        if (owner != null) {
            owner.getLifecycle().removeObserver(ownerObserver);
            owner = null;
            ownerObserver = null;
        }
        if (frameThread != null) {
            frameThread.shutdownNow();
            frameThread = null;
        }
    }

    private void restartFrames() {
        if (frameThread != null) {
            frameThread.shutdownNow();
        }
        int fps = 0;
        for (UseCase useCase : bound) {
            fps = Math.max(fps, useCase.getRequestedFrameRate());
        }
        long periodUs = 1_000_000L / (fps > 0 ? fps : DEFAULT_FPS);
        frameThread = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "StubCameraFrames");
            thread.setDaemon(true);
            return thread;
        });
        frameThread.scheduleAtFixedRate(this::deliverFrame, 0, periodUs, TimeUnit.MICROSECONDS);
    }

    private void deliverFrame() {
        if (!started) {
            return;
        }
        Bitmap current = picture;
        int lens = lensFacing;
        for (UseCase useCase : bound) {
            try {
                useCase.onCameraFrame(current, lens);
            } catch (RuntimeException e) {
                // One failing consumer must not stop the frame thread.
                Log.w(TAG, "Frame delivery failed", e);
            }
        }
    }

    private Bitmap loadPicture() {
        String path = System.getProperty(PICTURE_PROPERTY);
        if (picture != null && (path == null ? picturePath == null : path.equals(picturePath))) {
            return picture;
        }
        picturePath = path;
        Bitmap decoded = path == null || path.isEmpty() ? null : BitmapFactory.decodeFile(path);
        if (decoded != null) {
            return decoded;
        }
        if (path != null && !path.isEmpty()) {
            Log.w(TAG, "Cannot decode " + path + "; the camera sees grey");
        }
        Bitmap grey = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(128, 128, 128));
        return grey;
    }

    /** Follows the owner: frames flow between ON_START and ON_STOP; ON_DESTROY unbinds. */
    private final class OwnerObserver implements LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onStart() {
            started = true;
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onStop() {
            started = false;
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy() {
            unbindAll();
        }
    }

    private static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("CameraX binding must run on the main thread");
        }
    }
}
