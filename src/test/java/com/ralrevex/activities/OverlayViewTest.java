/*
 * A single Robolectric test of OverlayView drawing. It feeds byte and float masks through
 * setResults with an RGB tint and the mask size, draws the view into a 40x40 bitmap, and checks
 * fitting, mirroring, live-stream filling, fading and the forced full-screen debug mode. Each step
 * builds on the view state left by the steps before it.
 */
package com.ralrevex.activities;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.mediapipe.tasks.vision.core.RunningMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class OverlayViewTest {
    /**
     * JUnit creates a new test instance for each test, so each test gets a fresh view.
     */
    private final OverlayView view = new OverlayView(RuntimeEnvironment.getApplication(), null);

    private int pixel(int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void setResultsTintsTheMaskAndDrawFitsFillsAndMirrors() {
        // Drawing uses the view's bounds, so it must be laid out at the bitmap's size.
        view.layout(0, 0, 40, 40);
        // 4x2 mask, left half hair: fitted (IMAGE) it is 40x20 at top 10.
        ByteBuffer bytes = ByteBuffer.wrap(new byte[]{-1, -1, 0, 0, -1, -1, 0, 0});
        view.setResults(bytes, 0, 0, 255, 4, 2);
        // (5, 15) is over hair, tinted blue at alpha 190; (35, 15) is over the non-hair half and
        // (5, 5) is above the fitted image.
        assertEquals(Color.argb(190, 0, 0, 255), pixel(5, 15));
        assertEquals(0, pixel(35, 15));
        assertEquals(0, pixel(5, 5));

        // Mirroring flips the columns, so the hair moves to the right.
        view.setMirrorHorizontally(true);
        assertEquals(0, pixel(5, 15));
        assertEquals(Color.argb(190, 0, 0, 255), pixel(35, 15));

        // LIVE_STREAM fills: 80x40 from left -20, so mask column 1 lies under x 0..20.
        view.setMirrorHorizontally(false);
        view.setRunningMode(RunningMode.LIVE_STREAM);
        // Now the image fills all 40 rows, so (5, 5) lies over mask column 1, which is hair.
        assertEquals(190, Color.alpha(pixel(5, 5)));

        // A float mask of zeros fades the hair out over frames (35% a frame, gone below 0.08).
        ByteBuffer floats = ByteBuffer.allocate(4 * 8).order(ByteOrder.nativeOrder());
        view.setResults(floats, 0, 0, 255, 4, 2);
        // One zero frame does not yet clear the hair.
        assertEquals(190, Color.alpha(pixel(5, 5)));
        for (int i = 0; i < 5; i++) {
            view.setResults(floats, 0, 0, 255, 4, 2);
        }
        // Five more zero frames clear it.
        assertEquals(0, pixel(5, 5));

        view.setDebugRenderMode(OverlayView.DebugRenderMode.FORCE_FULL_SCREEN);
        view.setResults(floats, 0, 0, 255, 4, 2);
        // The debug mode paints a fixed colour even at (35, 35), where no mask cell is hair.
        assertEquals(Color.argb(220, 255, 0, 255), pixel(35, 35));
    }
}
