/*
 * Tests the face-in-hole feature of the editor. open() writes a 120x90 picture filled with PHOTO,
 * starts ChooseProcessingActivity with a VIEW intent, and waits for the first render; showGrid()
 * opens the FaceInHole panel and returns its template grid; tap() picks a template by file name.
 * OK and Cancel come from the OKCancelFaceInHole2 panel, and after OK the tests wait until both
 * render passes are done. Results are checked by sampling the on-screen view, the preview and the
 * saved HD file at template coordinates, with a tolerance of 30 per channel. The activity's
 * private fields first_launch, currentProcessing and lastHDFileName are read by reflection to tell
 * when asynchronous work has ended.
 */
package com.ralrevex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.ixvoro.photo.apps.hair.color.change.R;
import com.ralrevex.AppSettings;
import com.ralrevex.activities.ChooseProcessingActivity;
import com.ralrevex.panels.ButtonPanel;
import com.ralrevex.panels.LauncherItemView;
import com.ralrevex.panels.PanelManager;
import com.ralrevex.panels.fragment.grid.GridPagerPanel;
import com.ralrevex.service.base.ServicesManager;
import com.ralrevex.views.FaceInHoleView;

import it.sephiroth.android.library.imagezoom.graphics.IBitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

/** Face in hole in the editor: templates are assets sd/faceinhole/ (02.png has 02-cake.jpg). */
@RunWith(RobolectricTestRunner.class)
public class FaceInHoleTest {
    /**
     * PHOTO fills the edited picture, and PICKED fills the picture returned by the picker in the
     * blend test.
     */
    private static final int PHOTO = Color.rgb(200, 60, 40), PICKED = Color.rgb(40, 40, 200);
    private static final int BLUE = Color.rgb(32, 80, 192); // 02.png around its hole
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The editor, set by open(); tests that need it call open() first.
     */
    private ChooseProcessingActivity a;
    /**
     * The activity's face-in-hole view, captured once the first render is done.
     */
    private FaceInHoleView view;

    private static Bitmap solid(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /**
     * Writes into the app files dir, replacing any earlier file of the same name, and returns the
     * file so callers can take its path or Uri.
     */
    private File png(String name, Bitmap b) throws Exception {
        File f = new File(app.getFilesDir(), name);
        try (OutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /**
     * Checks the condition right away and then every 20 ms, idling the main looper each round, and
     * fails once 30 s of wall-clock time have passed.
     */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** The editor opened with a VIEW intent of a 120x90 picture, first render done. */
    private void open() throws Exception {
        Uri photo = Uri.fromFile(png("photo.png", solid(120, 90, PHOTO)));
        a = Robolectric.buildActivity(ChooseProcessingActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(photo, "image/png")).setup().get();
        // The first render is done once first_launch is false and the overlay image has a bitmap.
        waitFor(() -> !(Boolean) ReflectionHelpers.getField(a, "first_launch") && preview() != null);
        view = a.faceInHole;
    }

    private PanelManager manager() {
        return a.findViewById(R.id.categoryPanel);
    }

    private Bitmap preview() {
        // Returns null while the overlay has no drawable yet, which open() waits past.
        IBitmapDrawable d = (IBitmapDrawable) ((ImageView) a.findViewById(R.id.image_overlay)).getDrawable();
        return d == null ? null : d.getBitmap();
    }

    /** Both passes of the render after OK are in: the view with the hole is put away. */
    private boolean rendered() {
        // After OK the view is hidden, and currentProcessing returns to null only once rendering
        // has finished.
        return view.getVisibility() != View.VISIBLE && ReflectionHelpers.getField(a, "currentProcessing") == null;
    }

    /** Opens the FaceInHole panel from the start panel; returns the template grid. */
    private GridPagerPanel showGrid() {
        // Items are matched by their launch name, not their displayed name; the start panel is
        // fetched by name, so this works whichever panel is current.
        for (LauncherItemView item : ((ButtonPanel) manager().getPanel("hdr_panel_start")).getItems())
            if (item.getItem().getLaunch().equals("FaceInHole")) item.performClick();
        ShadowLooper.idleMainLooper();
        ViewGroup container = a.findViewById(R.id.launcher_screen_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        return (GridPagerPanel) container.getChildAt(0);
    }

    /**
     * The match requires "/" before the name, so "02.png" cannot match a longer name such as
     * "102.png"; every match is clicked.
     */
    private static void tap(GridPagerPanel grid, String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((String) grid.getAdapter().getItem(i)).endsWith("/" + name)) grid.performItemClick(null, i, i);
        ShadowLooper.idleMainLooper();
    }

    private View okCancel(int id) {
        // Looks the view up in the bars panel even when that panel is not current.
        return ((View) manager().getPanel("OKCancelFaceInHole2")).findViewById(id);
    }

    /** A pixel of the picture at a point of the 96x128 template (its size on screen or in a file). */
    private static int at(Bitmap b, double x, double y, double w, double h) {
        // Maps a template point to a pixel by proportion, e.g. (48, 52) of 96x128 in a 75x100
        // bitmap gives (37, 40) after truncation.
        return b.getPixel((int) (x / w * b.getWidth()), (int) (y / h * b.getHeight()));
    }

    private static void assertColor(int expected, int actual) {
        // Each channel may differ by up to 30, which absorbs scaling, blending and compression;
        // the message shows both colours in hex.
        String msg = Integer.toHexString(expected) + " ~ " + Integer.toHexString(actual);
        assertEquals(msg, Color.red(expected), Color.red(actual), 30);
        assertEquals(msg, Color.green(expected), Color.green(actual), 30);
        assertEquals(msg, Color.blue(expected), Color.blue(actual), 30);
    }

    private static Bitmap shot(View v) {
        // The view must already be laid out, since Bitmap.createBitmap throws for a zero width or
        // height.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** Pointer positions x0, y0[, x1, y1]; action may carry a pointer index. */
    private static boolean touch(View v, int action, float... xy) {
        // Every two numbers make one pointer, with ids 0, 1 and so on; the event goes straight to
        // onTouchEvent, bypassing dispatch, and the result says whether the view consumed it.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return v.onTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Pointer index 1 packed into the action bits, so POINTER_DOWN and POINTER_UP refer to the
     * second finger.
     */
    private static final int POINTER_1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    @Test
    public void gridTapPutsPhotoInHoleAndGesturesMoveIt() throws Exception {
        open();
        GridPagerPanel grid = showGrid();
        assertEquals(3, grid.getAdapter().getCount()); // 00, 01, 02; the cake is not a template
        tap(grid, "02.png");

        // Tapping a template shows the view, hides the grid and opens the bars panel.
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.launcher_screen_container).getVisibility());
        assertEquals("OKCancelFaceInHole2", manager().getCurrPanel().getPanelName());
        FaceInHoleView.Img hole = view.getFaceInHole(), photo = view.getPhoto();
        // the photo sits on the centre of the hole, (48, 52) of the template
        assertEquals(hole.getMinX() + hole.getScaledWidth() / 2, photo.getCenterX(), 1);
        assertEquals(hole.getMinY() + hole.getScaledHeight() * 52 / 128, photo.getCenterY(), 1);
        Bitmap s = shot(view);
        int left = (int) hole.getMinX(), top = (int) hole.getMinY();
        assertColor(PHOTO, s.getPixel((int) photo.getCenterX(), (int) photo.getCenterY()));
        // The template point (10, 60) lies outside the hole, so the template's own blue shows
        // there.
        assertColor(BLUE, s.getPixel(left + (int) (10 * hole.getScaleX()), top + (int) (60 * hole.getScaleY())));

        float x = (float) photo.getCenterX(), y = (float) photo.getCenterY();
        double scale = photo.getScaleX();
        // A one-finger drag of (12, 6) moves the photo centre by the same amount; ACTION_DOWN on
        // the photo must be consumed.
        assertTrue(touch(view, MotionEvent.ACTION_DOWN, x, y));
        touch(view, MotionEvent.ACTION_MOVE, x + 12, y + 6);
        touch(view, MotionEvent.ACTION_UP, x + 12, y + 6);
        assertEquals(x + 12, photo.getCenterX(), 0.01);
        assertEquals(y + 6, photo.getCenterY(), 0.01);

        x += 12;
        y += 6;
        // The fingers start 20 apart horizontally; moving the second to 40 below the first doubles
        // the distance and turns the line by 90°, so the scale doubles and the angle becomes π/2.
        touch(view, MotionEvent.ACTION_DOWN, x - 10, y);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | POINTER_1, x - 10, y, x + 10, y);
        touch(view, MotionEvent.ACTION_MOVE, x - 10, y, x - 10, y + 40);
        assertEquals(2 * scale, photo.getScaleX(), 1e-4);
        assertEquals(Math.PI / 2, photo.getAngle(), 1e-4);

        SeekBar bar = (SeekBar) okCancel(R.id.seekBar);
        // Brightness 0.4 scales PHOTO (200, 60, 40) to (80, 24, 16).
        bar.setProgress(0); // brightness (0 + 40) / 100
        Bitmap dark = shot(view);
        assertColor(Color.rgb(80, 24, 16), dark.getPixel((int) photo.getCenterX(), (int) photo.getCenterY()));

        // Unloaded, the view draws its black background only.
        view.unloadAll();
        assertColor(Color.BLACK, shot(view).getPixel((int) photo.getCenterX(), (int) photo.getCenterY()));
    }

    @Test
    public void cancelKeepsImageAndOkRendersCakePhotoTemplate() throws Exception {
        open();
        Bitmap before = preview();
        tap(showGrid(), "02.png");
        // Cancel hides the view, shows the drag layer again, queues no service, and leaves the
        // preview unchanged.
        okCancel(R.id.btnCancel).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.dragLayer).getVisibility());
        assertTrue(ServicesManager.getServicesQueue().isEmpty());
        assertTrue(before.sameAs(preview()));

        // 01 has no cake: 02's does not stay on screen.
        tap(showGrid(), "01.png");
        assertNull(view.getCake());
        okCancel(R.id.btnCancel).performClick();
        tap(showGrid(), "02.png");
        assertNotNull(view.getCake());
        okCancel(R.id.btnOK).performClick();
        waitFor(this::rendered);
        Bitmap p = preview();
        // The preview takes the template's 3:4 shape, so width * 4 must equal height * 3 to within
        // 8.
        assertEquals(p.getWidth() * 4, p.getHeight() * 3, 8); // the template is 96x128
        assertColor(BLUE, at(p, 8, 120, 96, 128));
        assertColor(PHOTO, at(p, 48, 52, 96, 128));
        assertColor(Color.rgb(40, 139, 60), at(p, 48, 19, 96, 128)); // cake above the photo
    }

    @Test
    public void pickedPictureIsBlendedAsSecondImage() throws Exception {
        open();
        tap(showGrid(), "00.png");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            solid(80, 80, PICKED).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        waitFor(() -> view.getVisibility() == View.VISIBLE);
        // With a picked picture the view blends instead of placing a photo, so a touch is not
        // consumed.
        assertTrue(view.isAlgBlend());
        assertFalse(touch(view, MotionEvent.ACTION_DOWN, 10, 10)); // blending: nothing to move

        okCancel(R.id.btnOK).performClick();
        waitFor(this::rendered);
        assertEquals(preview().getWidth(), preview().getHeight()); // the picked one is square
        // At (1, 1) of a 2x2 grid, i.e. the centre, the colour is the average of PHOTO and PICKED:
        // (200 + 40) / 2 = 120, (60 + 40) / 2 = 50, (40 + 200) / 2 = 120.
        int mix = at(preview(), 1, 1, 2, 2);
        assertColor(Color.rgb(120, 50, 120), mix); // half and half
    }

    @Test
    public void cancelledPickerIsNotReopenedByTheNextRender() throws Exception {
        open();
        tap(showGrid(), "00.png");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // After a cancelled pick, the render started by revert must not start the picker again.
        shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, null);
        View revert = a.findViewById(R.id.imgRevert);
        revert.performClick();
        waitFor(() -> ReflectionHelpers.getField(a, "currentProcessing") == null && revert.isEnabled());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void saveWritesFullSizeComposite() throws Exception {
        // Resolution setting 2 is stored before the editor opens, so the save uses its HD size.
        AppSettings.setResolution(app, 2);
        open();
        tap(showGrid(), "02.png");
        okCancel(R.id.btnOK).performClick();
        waitFor(this::rendered);
        a.findViewById(R.id.btnSavePhoto).performClick();
        // lastHDFileName is set only once the HD file has been written.
        waitFor(() -> ReflectionHelpers.getField(a, "lastHDFileName") != null);

        Bitmap saved = BitmapFactory.decodeFile((String) ReflectionHelpers.getField(a, "lastHDFileName"));
        // The template is fitted to a square of the smaller HD side, e.g. for a box of 1024 the
        // file is 768x1024.
        int box = Math.min(AppSettings.getWidth(app), AppSettings.getHeight(app));
        assertEquals(box * 3 / 4, saved.getWidth()); // 96x128 fitted to the HD box
        assertEquals(box, saved.getHeight());
        assertColor(BLUE, at(saved, 8, 120, 96, 128));
        assertColor(PHOTO, at(saved, 48, 52, 96, 128));
        assertColor(Color.rgb(40, 139, 60), at(saved, 48, 19, 96, 128));
    }

    /** MultiTouch rule: the photo's points under the fingers stay under them; refused moves change nothing. */
    @Test
    public void gesturesFollowFingersAndRefusalsKeepPosition() throws Exception {
        // The view is tested on its own in a bare activity, laid out at 400x400 so its sizes are
        // known.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FaceInHoleView v = new FaceInHoleView(host);
        v.layout(0, 0, 400, 400);
        v.addFaceInHole(png("t.png", solid(100, 100, Color.BLUE)).getPath());
        // The hole rectangle is centred on the template, so the photo's centre lands at 200 in the
        // 400-wide view.
        v.addPhoto(png("p.png", solid(100, 100, PHOTO)).getPath(), new double[]{0.25, 0.25, 0.75, 0.75});
        FaceInHoleView.Img p = v.getPhoto();
        assertEquals(200, p.getCenterX(), 0.01);
        assertEquals(2, p.getScaleX(), 1e-6); // fit 4 times the hole's width 0.5

        // two fingers 20 apart at (190,200),(210,200) go to (200,210),(200,240): moved, 1.5 times, turned 90°
        touch(v, MotionEvent.ACTION_DOWN, 190, 200);
        touch(v, MotionEvent.ACTION_POINTER_DOWN | POINTER_1, 190, 200, 210, 200);
        // The finger spacing grows from 20 to 30, a factor of 1.5, so the scale goes from 2 to 3,
        // and the second finger ends up below the first, turning the photo by 90°.
        touch(v, MotionEvent.ACTION_MOVE, 200, 210, 200, 240);
        assertEquals(200, p.getCenterX(), 0.01); // (200,210) + 1.5 * turn90(10, 0)
        assertEquals(225, p.getCenterY(), 0.01);
        assertEquals(3, p.getScaleX(), 1e-4);
        assertEquals(Math.PI / 2, p.getAngle(), 1e-4);
        // lifting the second finger: the first drags on from where it is
        touch(v, MotionEvent.ACTION_POINTER_UP | POINTER_1, 200, 210, 200, 240);
        // Once the second finger is up, the first one's move from (200, 210) to (230, 210) shifts
        // the centre by 30 on x only.
        touch(v, MotionEvent.ACTION_MOVE, 230, 210);
        assertEquals(230, p.getCenterX(), 0.01);
        assertEquals(225, p.getCenterY(), 0.01);
        touch(v, MotionEvent.ACTION_UP, 230, 210);

        // scale 4 or more is refused
        touch(v, MotionEvent.ACTION_DOWN, 200, 200);
        touch(v, MotionEvent.ACTION_POINTER_DOWN | POINTER_1, 200, 200, 210, 200);
        // The spacing goes from 10 to 30, a factor of 3, which would make the scale 3 * 3 = 9, so
        // the move is refused and the scale stays 3.
        touch(v, MotionEvent.ACTION_MOVE, 200, 200, 230, 200); // 9
        assertEquals(3, p.getScaleX(), 1e-4);
        touch(v, MotionEvent.ACTION_UP, 200, 200);
        // so is a drag that puts the photo wholly out of the view (it is 400 wide)
        touch(v, MotionEvent.ACTION_DOWN, 0, 0);
        // At scale 3 the 100-pixel photo is 300 wide; a move of 500 would leave all of it to the
        // right of the 400-wide view, so the centre stays at 230.
        touch(v, MotionEvent.ACTION_MOVE, 500, 0);
        assertEquals(230, p.getCenterX(), 0.01);
        touch(v, MotionEvent.ACTION_MOVE, 300, 0); // the left edge stays inside
        assertNotEquals(230, p.getCenterX(), 0.01);
    }
}
