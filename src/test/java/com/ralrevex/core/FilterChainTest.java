/*
 * Tests the image filter presets and filter JSON serialization. picture() paints a synthetic PNG
 * pixel by pixel and returns its path. render() wraps one preset in a Presets object, serializes
 * it, and runs ImageProcessing asynchronously into a temp PNG. await() then spins the main looper
 * until the callback recorder holds two events, and render() returns the decoded output as a
 * row-major pixel array. Assertions index that array as y * width + x.
 */
package com.ralrevex.core;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.ralrevex.core.filters.BlurFilter;
import com.ralrevex.core.filters.StickerFilter;
import com.wisesharksoftware.core.ImageProcessing;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterChainTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void presetsFromAssetsChangePixels() throws Exception {
        Preset[] presets = Presets.getPresets(ctx).getProcessingPresets();
        // An unknown preset name maps to index 0 instead of failing.
        assertEquals(0, Presets.getProcessingIndex(ctx, "no such preset"));

        // artist: each channel falls to the middle of its band of 64
        int[] p = render(presets[Presets.getProcessingIndex(ctx, "artist")], picture(32, 32, (x, y) -> Color.rgb(100, 140, 200)));
        assertEquals(Color.rgb(96, 160, 224), p[16 * 32 + 16]);

        // blur: a black|white edge turns grey, far from it nothing changes
        p = render(presets[Presets.getProcessingIndex(ctx, "blur")], picture(64, 32, (x, y) -> x < 32 ? Color.BLACK : Color.WHITE));
        // The pixel at x = 32 of row 16 sits on the edge, so its red value must be a mid grey
        // between 100 and 160; x = 0 and x = 63 are far enough away to stay pure.
        int edge = Color.red(p[16 * 64 + 32]);
        assertTrue(edge > 100 && edge < 160);
        assertEquals(Color.BLACK, p[16 * 64]);
        assertEquals(Color.WHITE, p[16 * 64 + 63]);

        // closing: a 2x2 dark dot fills in, a 20x20 dark square stays
        p = render(presets[Presets.getProcessingIndex(ctx, "closing")], picture(64, 64,
                (x, y) -> (x / 2 == 5 && y / 2 == 5) || (x >= 30 && x < 50 && y >= 30 && y < 50) ? Color.BLACK : Color.WHITE));
        assertEquals(Color.WHITE, p[10 * 64 + 10]);
        assertEquals(Color.BLACK, p[40 * 64 + 40]);
    }

    @Test
    public void filtersRoundTripThroughJson() throws Exception {
        BlurFilter blur = new BlurFilter();
        blur.setBlurSize(7);
        StickerFilter sticker = new StickerFilter();
        sticker.setPath("faceinhole/a.png");
        sticker.setX(0.25);
        sticker.setAngle(1.5);
        sticker.setReverseBlend(true);
        for (Filter f : new Filter[]{blur, sticker}) {
            // A filter serialized, parsed back and serialized again must keep its class and
            // produce the same JSON text.
            Filter back = Filter.fromJSON(new JSONObject(f.convertToJSON()));
            assertEquals(f.getClass(), back.getClass());
            assertEquals(f.convertToJSON(), back.convertToJSON());
        }
        // Parameter values are written as JSON strings, so the blur size appears as "7" with
        // quotes.
        assertTrue(blur.convertToJSON().contains("\"value\":\"7\""));
        // An unknown filter type yields null rather than an exception.
        assertNull(Filter.fromJSON(new JSONObject("{\"type\":\"unknown\",\"params\":[]}")));
    }

    /**
     * A colour function of the pixel position, used by picture() to paint each pixel.
     */
    interface Paint {
        int at(int x, int y);
    }

    private String picture(int w, int h, Paint paint) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                b.setPixel(x, y, paint.at(x, y));
        // The file goes in the app cache dir, and only its path is returned because
        // ImageProcessing takes input paths.
        File f = File.createTempFile("pic", ".png", ctx.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }

    private int[] render(Preset preset, String input) throws Exception {
        Bitmap in = BitmapFactory.decodeFile(input);
        // The output is requested at the input's own size.
        return render(preset, input, in.getWidth(), in.getHeight());
    }

    private int[] render(Preset preset, String input, int w, int h) throws Exception {
        File out = File.createTempFile("out", ".png", ctx.getCacheDir());
        List<String> events = new ArrayList<>();
        // The single preset is wrapped in a Presets object and converted to the JSON form that
        // ImageProcessing takes.
        new ImageProcessing(ctx, new Presets(null, new Preset[]{preset}, null).convertToJSON(), w, h, recorder(events))
                .processPictureAsync(Collections.singletonList(input), out.getPath());
        await(events);
        // Exactly start then success must be recorded; a failure would show here as "fail " plus
        // the error.
        assertEquals("[start, success]", events.toString());
        Bitmap b = BitmapFactory.decodeFile(out.getPath());
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper so posted callbacks
     * run, until two events are recorded; a timeout is caught by the assertion after it, not here.
     */
    private static void await(List<String> events) throws InterruptedException {
        for (int i = 0; i < 500 && events.size() < 2; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private static ProcessingCallback recorder(List<String> events) {
        return new ProcessingCallback() {
            public void onStart() { events.add("start"); }
            public void onSuccess(String file) { events.add("success"); }
            public void onFail(Throwable error) { events.add("fail " + error); }
            public void onCancelled() { events.add("cancelled"); }
            // Bitmap callbacks are ignored, since only the written output file is checked.
            public void onBitmapCreated(Bitmap bitmap) { }
            public void onBitmapCreatedOpenCV() { }
        };
    }
}
