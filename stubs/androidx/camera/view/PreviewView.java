// Stand-in for CameraX (androidx.camera:camera-view; not served here). Shows the frames of the
// stand-in camera (see ProcessCameraProvider, system property camera.stub.picture).
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;
import androidx.camera.core.ViewPort;

/**
 * Draws the latest preview frame scaled to fill the view and centred (the excess cropped),
 * mirrored when the frame asks for it.
 */
public class PreviewView extends FrameLayout {

    /** The stand-in fills and centres; it has no other scale type. */
    public enum ScaleType {
        FILL_CENTER
    }

    /** The stand-in draws on the view itself whatever the mode. */
    public enum ImplementationMode {
        COMPATIBLE
    }

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF frameRect = new RectF();
    private Bitmap frame;
    private boolean mirrored;

    private final Preview.SurfaceProvider surfaceProvider = (picture, mirror) -> {
        frame = picture;
        mirrored = mirror;
        invalidate();
    };

    public PreviewView(Context context) {
        this(context, null);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /** FILL_CENTER is the only scale type, so there is nothing to keep. */
    public void setScaleType(ScaleType scaleType) {
    }

    /** COMPATIBLE is the only mode, so there is nothing to keep. */
    public void setImplementationMode(ImplementationMode implementationMode) {
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    /** Null until the view has a size. */
    public ViewPort getViewPort() {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        return new ViewPort();
    }

    /** The current frame as shown, at the view's size; null before the first frame. */
    public Bitmap getBitmap() {
        if (frame == null || getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        drawFrame(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawFrame(canvas);
    }

    private void drawFrame(Canvas canvas) {
        Bitmap current = frame;
        if (current == null) {
            return;
        }
        float width = getWidth();
        float height = getHeight();
        float scale = Math.max(width / current.getWidth(), height / current.getHeight());
        float drawW = current.getWidth() * scale;
        float drawH = current.getHeight() * scale;
        frameRect.set((width - drawW) / 2f, (height - drawH) / 2f, (width + drawW) / 2f, (height + drawH) / 2f);
        canvas.save();
        if (mirrored) {
            canvas.scale(-1f, 1f, width / 2f, height / 2f);
        }
        canvas.drawBitmap(current, null, frameRect, paint);
        canvas.restore();
    }
}
