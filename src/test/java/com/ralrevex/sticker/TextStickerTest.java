/*
 * Drives the photo editor activity under Robolectric to check text stickers from start to finish:
 * opening a saved PNG through a VIEW intent, placing a text highlight from the start panel,
 * styling it, committing it as a sticker filter, undoing and redoing, and saving. The last test
 * checks the highlight's geometry under drags. open() must run before the panel helpers, since
 * they read the activity and overlay fields it sets; the last test builds its own overlay and
 * needs no activity. Most checks work on pixels: shot() draws a view into a bitmap, and red()
 * counts strongly red pixels inside a rect given as fractions of that bitmap, so one rect can be
 * reused on the preview, the sticker and the saved image.
 */
package com.ralrevex.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.aviary.android.feather.library.graphics.drawable.StickerDrawable;
import com.ixvoro.photo.apps.hair.color.change.R;
import com.ralrevex.TextDrawable;
import com.ralrevex.activities.ChooseProcessingActivity;
import com.ralrevex.core.filters.StickerFilter;
import com.ralrevex.panels.ButtonPanel;
import com.ralrevex.panels.LauncherItemView;
import com.ralrevex.panels.PanelManager;
import com.ralrevex.service.TextService;
import com.ralrevex.service.base.ServicesManager;

import it.sephiroth.android.library.imagezoom.graphics.IBitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

/** Text stickers in the editor, opened with a VIEW intent of a plain blue 160x120 picture. */
@RunWith(RobolectricTestRunner.class)
public class TextStickerTest {
    /**
     * Its red channel of 40 is far below red()'s threshold of 180, so every red pixel counted on a
     * preview must come from a text.
     */
    private static final int PHOTO = Color.rgb(40, 90, 160);
    private final Context app = RuntimeEnvironment.getApplication();
    private ChooseProcessingActivity a;
    private ImageViewDrawableOverlay overlay;

    /**
     * Idles the main looper before each check so posted callbacks and finished background work
     * land, then sleeps 20 ms; fails with "timed out" once 30 seconds pass without the condition
     * holding.
     */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /**
     * Loading runs asynchronously, so the method waits until the activity's private first_launch
     * flag is false and the overlay shows a bitmap before it keeps the overlay.
     */
    private void open() throws Exception {
        Bitmap b = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        b.eraseColor(PHOTO);
        File f = new File(app.getFilesDir(), "photo.png");
        try (OutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        a = Robolectric.buildActivity(ChooseProcessingActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "image/png")).setup().get();
        waitFor(() -> !(Boolean) ReflectionHelpers.getField(a, "first_launch") && preview() != null);
        overlay = a.findViewById(R.id.image_overlay);
    }

    private PanelManager manager() {
        return a.findViewById(R.id.categoryPanel);
    }

    /**
     * Returns null while the overlay has no drawable, which the wait in open() relies on.
     */
    private Bitmap preview() {
        IBitmapDrawable d = (IBitmapDrawable) ((ImageView) a.findViewById(R.id.image_overlay)).getDrawable();
        return d == null ? null : d.getBitmap();
    }

    /** Taps Text on the start panel; returns the new text's highlight. */
    private DrawableHighlightView showText() {
        // Clicks each launcher item whose launch name is Text; the idle that follows lets the
        // panel switch run before the assertions.
        for (LauncherItemView item : ((ButtonPanel) manager().getPanel("hdr_panel_start")).getItems())
            if (item.getItem().getLaunch().equals("Text")) item.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Text", manager().getCurrPanel().getPanelName());
        // Exactly one highlight must exist, so index 0 is the new text.
        assertEquals(1, overlay.getHighlightCount());
        return overlay.getHighlightViewAt(0);
    }

    /**
     * Looks the id up inside the Text panel's own view, so an id that another panel also uses
     * resolves to the Text panel's widget.
     */
    private <T extends View> T inText(int id) {
        return ((View) manager().getPanel("Text")).findViewById(id);
    }

    /** Until the check holds and both render passes are in. */
    private void rendered(BooleanSupplier check) throws Exception {
        // A check can already hold on a half-finished render, so the revert button's enabled state
        // is awaited as well.
        waitFor(() -> check.getAsBoolean() && a.findViewById(R.id.imgRevert).isEnabled());
    }

    /**
     * Each event has time 0 and no meta state; idling after it lets handlers that post work finish
     * before the next event.
     */
    private static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    private static void drag(View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        touch(v, MotionEvent.ACTION_MOVE, x1, y1);
        touch(v, MotionEvent.ACTION_UP, x1, y1);
    }

    /** The frame of a highlight on the screen: its rect plus the style's padding (8dp). */
    private static RectF frame(DrawableHighlightView hv) {
        // The display rect is in screen coordinates; an inset of -8 grows each side by 8, so a
        // rect spanning 100..200 becomes 92..208 and its corners land on the knobs.
        RectF r = hv.getDisplayRect();
        r.inset(-8, -8);
        return r;
    }

    private static Bitmap shot(View v) {
        // The view must already be laid out; a zero width or height makes createBitmap throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** How many pixels of the rect (in fractions of the bitmap) are pure-ish red. */
    private static int red(Bitmap b, RectF f) {
        int n = 0;
        // The start is truncated and the end is compared as a float, so the rect 0..1 covers every
        // pixel. On a 120-high bitmap, top 0.25 and bottom 0.5 give rows 30 to 59.
        for (int y = (int) (f.top * b.getHeight()); y < f.bottom * b.getHeight(); y++)
            for (int x = (int) (f.left * b.getWidth()); x < f.right * b.getWidth(); x++) {
                int c = b.getPixel(x, y);
                if (Color.red(c) > 180 && Color.green(c) < 80 && Color.blue(c) < 90) n++;
            }
        return n;
    }

    /**
     * Compares red, green and blue separately within 40 each and ignores alpha; the message shows
     * both colours in hex.
     */
    private static void assertNear(int expected, int actual) {
        String msg = Integer.toHexString(expected) + " ~ " + Integer.toHexString(actual);
        assertEquals(msg, Color.red(expected), Color.red(actual), 40);
        assertEquals(msg, Color.green(expected), Color.green(actual), 40);
        assertEquals(msg, Color.blue(expected), Color.blue(actual), 40);
    }

    @Test
    public void textPanelPutsEditableTextWithFrameAndKnobs() throws Exception {
        open();
        DrawableHighlightView hv = showText();
        TextDrawable text = (TextDrawable) hv.getContent();
        // The hidden edit field starts with the default text, which the drawable shows.
        assertEquals("Text", a.edDummyText.getText().toString());
        RectF f = frame(hv);
        Bitmap s = shot(overlay);
        // Each corner of the frame sits on a knob, so its pixel takes the knob's colour; the top
        // edge's midpoint, one pixel in, takes the frame's colour.
        assertNear(Color.rgb(0xE5, 0x39, 0x35), s.getPixel((int) f.left, (int) f.top)); // delete
        assertNear(Color.rgb(0xFD, 0xD8, 0x35), s.getPixel((int) f.right, (int) f.top)); // text anchor
        assertNear(Color.rgb(0x1E, 0x88, 0xE5), s.getPixel((int) f.right, (int) f.bottom)); // resize
        assertNear(Color.rgb(0xFD, 0xD8, 0x35), s.getPixel((int) f.centerX(), (int) f.top + 1)); // frame, editing

        // "Text and more" has over three times the characters of "Text", so the crop must more
        // than double in width.
        float width = hv.getCropRectF().width();
        a.edDummyText.setText("Text and more");
        assertTrue(hv.getCropRectF().width() > 2 * width);

        // the text anchor opens the font list; a choice changes the font and closes it
        tap(overlay, frame(hv).right, frame(hv).top);
        AlertDialog fonts = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(fonts.isShowing());
        // The list holds two fonts; the second is chosen below.
        assertEquals(2, fonts.getListView().getCount());
        assertEquals("Mightype Script", fonts.getListView().getItemAtPosition(0));
        // The width measured before the choice must differ by more than 1 px afterwards, which
        // shows the new typeface was applied.
        float mono = text.getCurrentWidth();
        fonts.getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertFalse(fonts.isShowing());
        assertNotEquals(mono, text.getCurrentWidth(), 1f);

        // colour bar: red at 1/7 of the strip; opacity bar: half
        View colors = inText(R.id.color_picker);
        // A press at one seventh of the strip's width, one pixel down, picks the colour there.
        touch(colors, MotionEvent.ACTION_DOWN, colors.getWidth() / 7f, 1);
        assertNear(Color.RED, hv.getColor());
        RectF d = hv.getDisplayRect();
        // Shrinking 14 px at the top and bottom keeps the sampled area off the knobs at the
        // corners.
        d.inset(0, 14); // clear of the knobs
        // Converted to fractions of the overlay because red() takes fractional rects.
        RectF in = new RectF(d.left / overlay.getWidth(), d.top / overlay.getHeight(),
                d.right / overlay.getWidth(), d.bottom / overlay.getHeight());
        assertTrue(red(shot(overlay), in) > 20);
        ((SeekBar) inText(R.id.seekBar)).setProgress(128); // red half over blue is no longer red
        assertEquals(128, hv.getAlpha());
        assertEquals(0, red(shot(overlay), in));

        // the delete knob removes it and leaves the panel
        tap(overlay, frame(hv).left, frame(hv).top);
        assertEquals(0, overlay.getHighlightCount());
        assertEquals("hdr_panel_start", manager().getCurrPanel().getPanelName());
    }

    @Test
    public void okRendersTextIntoThePreviewWithUndoRedoAndCancelClears() throws Exception {
        open();
        DrawableHighlightView hv = showText();
        a.edDummyText.setText("HHHH");
        View colors = inText(R.id.color_picker);
        touch(colors, MotionEvent.ACTION_DOWN, colors.getWidth() / 7f, 1);
        Bitmap before = preview();
        // The crop rect is in bitmap coordinates, as the last test checks, so dividing it by the
        // preview size gives fractions that fit the preview and the full-size save alike.
        RectF crop = hv.getCropRectF();
        RectF at = new RectF(crop.left / before.getWidth(), crop.top / before.getHeight(),
                crop.right / before.getWidth(), crop.bottom / before.getHeight());
        assertEquals(0, red(before, new RectF(0, 0, 1, 1)));
        // OK must add exactly one entry on top of this count.
        int filters = a.processOrder.size();

        // OK stores the text as a PNG named stickerName followed by a number under assets/sd in
        // external files, and appends an entry whose first filter is a StickerFilter.
        inText(R.id.btnOK).performClick();
        assertEquals(filters + 1, a.processOrder.size());
        assertTrue(a.processOrder.order.get(filters).filters.get(0) instanceof StickerFilter);
        File dir = new File(app.getExternalFilesDir(null), "assets/sd");
        File[] pngs = dir.listFiles((d, n) -> n.matches("stickerName\\d+\\.png"));
        assertEquals(1, pngs.length);
        Bitmap sticker = BitmapFactory.decodeFile(pngs[0].getPath());
        // The PNG's width matches the text's intrinsic width within 1 px, so it is stored
        // unscaled.
        assertEquals(((TextDrawable) hv.getContent()).getIntrinsicWidth(), sticker.getWidth(), 1);
        assertTrue(red(sticker, new RectF(0, 0, 1, 1)) > 50);

        rendered(() -> red(preview(), at) > 30);
        // Starts 5% to the right of the text and runs to the image edge; it must stay free of red.
        RectF outside = new RectF(at.right + 0.05f, 0, 1, 1);
        assertEquals(0, red(preview(), outside));
        assertEquals(0, overlay.getHighlightCount());
        assertEquals("hdr_panel_start", manager().getCurrPanel().getPanelName());

        // Undo must clear the red from the text's area, and redo must bring it back; each waits
        // for both render passes.
        a.btnUndo.performClick();
        rendered(() -> red(preview(), at) == 0);
        a.btnRedo.performClick();
        rendered(() -> red(preview(), at) > 30);

        // Save writes the full-size JPEG with the text
        a.findViewById(R.id.btnSavePhoto).performClick();
        // Saving finishes asynchronously; the first broadcast sent is taken as the sign that the
        // file is written.
        waitFor(() -> !shadowOf(a.getApplication()).getBroadcastIntents().isEmpty());
        File[] jpgs = new File(app.getFilesDir(), "HairColorChange").listFiles((d, n) -> n.endsWith("process_image.jpg"));
        Bitmap full = BitmapFactory.decodeFile(jpgs[0].getPath());
        // The saved image is 1024 px wide, so the same fractional rect covers far more pixels,
        // hence the higher count of 300.
        assertEquals(1024, full.getWidth());
        assertTrue(red(full, at) > 300);
        assertEquals(0, red(full, outside));

        showText();
        inText(R.id.btnCancel).performClick();
        assertEquals(0, overlay.getHighlightCount());
        assertEquals("hdr_panel_start", manager().getCurrPanel().getPanelName());

        // A text whose PNG cannot be written (a folder holds its name) adds no filter.
        showText();
        // The name uses TextService's current static textTempNumber, so the folder blocks exactly
        // the file the next OK would write.
        new File(dir, "stickerName" + ReflectionHelpers.getStaticField(TextService.class, "textTempNumber") + ".png").mkdirs();
        filters = a.processOrder.size();
        inText(R.id.btnOK).performClick();
        assertEquals(filters, a.processOrder.size());
    }

    @Test
    public void placedStickerFilterKeepsWidthAndHeightScales() throws Exception {
        open();
        showText();
        // showText() started the text service; its highlight is replaced by one with a known size.
        TextService service = (TextService) ServicesManager.instance().getCurrentService();
        // A 10x10 sticker shown at a 40x20 crop under an identity matrix over a 160x120 image
        // rect.
        DrawableHighlightView hv = new DrawableHighlightView(overlay, R.style.AviaryGraphics_StickerHighlightView,
                new StickerDrawable(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)), false);
        hv.setup(app, new Matrix(), new Rect(0, 0, 160, 120), new RectF(0, 0, 40, 20), false);
        service.setDrawableHighlightView(hv);
        Bitmap image = preview();
        StickerFilter filter = (StickerFilter) service.getFilter(image, "sticker.png", null);
        // scaleW is crop width / sticker width / image width; for a 160-wide image, 40 / 10 / 160
        // = 0.025. scaleH works the same way, so 20 / 10 / 120 ≈ 0.0167.
        assertEquals(40.0 / 10 / image.getWidth(), (double) ReflectionHelpers.getField(filter, "scaleW"), 1e-9);
        assertEquals(20.0 / 10 / image.getHeight(), (double) ReflectionHelpers.getField(filter, "scaleH"), 1e-9);
    }

    @Test
    public void highlightKeepsItsRectInBitmapCoordinates() throws Exception {
        // A bare 600x600 overlay without an activity.
        ImageViewDrawableOverlay view = new ImageViewDrawableOverlay(app, null);
        view.layout(0, 0, 600, 600);
        TextDrawable text = new TextDrawable("Hi", 40);
        DrawableHighlightView hv = new DrawableHighlightView(view, R.style.AviaryGraphics_StickerHighlightView, text, false);
        // Scaling by 2 before translating maps the bitmap point (50, 50) to (110, 120), the
        // expected display origin.
        Matrix m = new Matrix();
        m.setScale(2, 2);
        m.postTranslate(10, 20);
        RectF crop = new RectF(50, 50, 50 + text.getIntrinsicWidth(), 50 + text.getIntrinsicHeight());
        hv.setup(app, m, new Rect(0, 0, 600, 600), crop, false);
        view.addHighlightView(hv);
        view.setSelectedHighlightView(hv);
        assertEquals(crop, hv.getCropRectF());
        assertEquals(new RectF(110, 120, 110 + 2 * crop.width(), 120 + 2 * crop.height()), hv.getDisplayRect());

        // a drag of the body by (40, 20) on the screen moves it (20, 10) on the bitmap
        RectF d = hv.getDisplayRect();
        // Under a scale of 2, a screen move of (40, 20) is (20, 10) on the bitmap.
        drag(view, d.centerX(), d.centerY(), d.centerX() + 40, d.centerY() + 20);
        crop.offset(20, 10);
        assertEquals(crop, hv.getCropRectF());

        // the resize knob turned a quarter round its center, twice as far out: 90 degrees, twice the size
        RectF fr = frame(hv);
        float cx = fr.centerX(), cy = fr.centerY();
        // The knob's offset from the centre, (dx, dy), becomes (-2dy, 2dx): a quarter turn
        // clockwise in screen coordinates, with y pointing down, and twice as long. For example,
        // (30, 10) becomes (-20, 60).
        drag(view, fr.right, fr.bottom, cx - 2 * (fr.bottom - cy), cy + 2 * (fr.right - cx));
        assertEquals(90, hv.getRotation(), 0.5);
        RectF grown = hv.getCropRectF();
        assertEquals(2 * crop.width(), grown.width(), 0.5);
        assertEquals(crop.centerX(), grown.centerX(), 0.01);
        // After a 90-degree turn about the centre, the middle of the right edge lands half the
        // width below the centre.
        float[] p = {grown.right, grown.centerY()};
        hv.getCropRotationMatrix().mapPoints(p);
        assertEquals(grown.centerX(), p[0], 0.01);
        assertEquals(grown.centerY() + grown.width() / 2, p[1], 0.01);

        // typing keeps the scale and the center; an empty text has no width
        text.setText("Hi Hi Hi");
        assertEquals(2 * text.getIntrinsicWidth(), hv.getCropRectF().width(), 0.5);
        assertEquals(grown.centerX(), hv.getCropRectF().centerX(), 0.01);

        // pulled into its center it stops at the style's minimum size (32dp) on the screen
        fr = frame(hv);
        d = hv.getDisplayRect();
        // The resize knob turns with the highlight, so its corner is rotated about the display
        // centre before it is pressed.
        float[] knob = {fr.right, fr.bottom};
        Matrix turn = new Matrix();
        turn.setRotate(hv.getRotation(), d.centerX(), d.centerY());
        turn.mapPoints(knob);
        // Dragging to 1/50 of the knob's distance from the centre asks for a 2% size, which the
        // minimum overrides.
        drag(view, knob[0], knob[1], d.centerX() + (knob[0] - d.centerX()) / 50, d.centerY() + (knob[1] - d.centerY()) / 50);
        assertEquals(32, Math.min(hv.getDisplayRect().width(), hv.getDisplayRect().height()), 0.5);

        // a tap outside deselects it when a single selection is not forced: no more knobs
        view.setForceSingleSelection(false);
        fr = frame(hv);
        // A point one pixel inside the top edge, rotated like the frame, lies on the drawn frame
        // line.
        float[] edge = {fr.centerX(), fr.top + 1};
        turn.setRotate(hv.getRotation(), fr.centerX(), fr.centerY());
        turn.mapPoints(edge);
        assertNear(Color.WHITE, shot(view).getPixel((int) edge[0], (int) edge[1]));
        // The far bottom-left corner of the 600x600 view, away from the highlight.
        tap(view, 5, 590);
        // Alpha 0 there means the frame is no longer drawn.
        assertEquals(0, Color.alpha(shot(view).getPixel((int) edge[0], (int) edge[1])));
    }
}
