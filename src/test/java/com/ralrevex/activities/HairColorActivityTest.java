/*
 * Robolectric tests that drive HairColorActivity over a camera fed from a still picture. start
 * writes the picture to a temporary PNG and puts its path in the system property named by
 * ProcessCameraProvider.PICTURE_PROPERTY, so camera frames come from that picture. It then grants
 * the camera permission and takes the activity through setup. Background work finishes at its own
 * pace, so tests poll with waitFor, which alternates real sleeps with main-looper idling. The
 * overlay helpers render the overlay view into a bitmap and sample it at fractions of its size, so
 * the checks do not depend on the screen's pixel size. A test that needs another picture destroys
 * the current controller and calls start again; tearDown then destroys whichever controller start
 * left in the field.
 */
package com.ralrevex.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;

import com.ixvoro.photo.apps.hair.color.change.R;
import com.ralrevex.lib.SettingsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

@RunWith(RobolectricTestRunner.class)
public class HairColorActivityTest {
    /**
     * Replaced on every call to start; tearDown and tests that restart the activity rely on it
     * always holding the latest controller.
     */
    private ActivityController<HairColorActivity> controller;
    private HairColorActivity activity;

    @Before
    public void setUp() throws Exception {
        // The camera sees a light picture whose top-left quarter is dark ("hair").
        Bitmap picture = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFFE0E0E0);
        Paint dark = new Paint();
        dark.setColor(0xFF404040);
        // The right and bottom edges 60 and 80 are half of 120 and 160, so the sample points at
        // fractions 0.25 and 0.75 fall in the middle of a quadrant, well away from its edges.
        new Canvas(picture).drawRect(0, 0, 60, 80, dark);
        start(picture);
    }

    /**
     * The property and the permission must be set before setup(), because setup runs onCreate
     * through onResume and the camera starts during those calls. PNG is lossless, so the colours
     * 0xFF404040 and 0xFFE0E0E0 survive exactly for the equality checks.
     */
    private void start(Bitmap picture) throws Exception {
        File file = File.createTempFile("camera", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty(ProcessCameraProvider.PICTURE_PROPERTY, file.getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(HairColorActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Null only if start failed before it assigned a controller.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * The condition is checked before any sleep, so a condition that already holds returns at
     * once. Each miss sleeps 20 ms of real time so background threads can run, then idles the main
     * looper 20 ms so their posted results are applied. The test fails with "timed out" after 500
     * misses, about 10 s of real time.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The view must already be laid out: a width or height of 0 makes createBitmap throw. Each
     * call renders afresh, so it always shows the overlay's current state.
     */
    private Bitmap overlayBitmap() {
        View view = activity.findViewById(R.id.overlayView);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The overlay pixel at a fraction of the view's width and height. */
    private int overlay(float fx, float fy) {
        Bitmap bitmap = overlayBitmap();
        // For example, on a view 360 px wide, fx 0.75 samples x 270.
        return bitmap.getPixel((int) (fx * bitmap.getWidth()), (int) (fy * bitmap.getHeight()));
    }

    private boolean coloured(float fx, float fy) {
        // The overlay is transparent wherever it found no hair, so any alpha above 0 counts as
        // coloured.
        return Color.alpha(overlay(fx, fy)) > 0;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs work the click posted to the main thread before the test continues.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void liveColouringFollowsDarkRegionsAndShowsStatus() throws Exception {
        // Front lens: preview and overlay are mirrored, so the dark quarter shows top right.
        waitFor(() -> coloured(0.75f, 0.25f));
        assertFalse(coloured(0.25f, 0.25f));
        assertFalse(coloured(0.75f, 0.75f));
        Bitmap preview = ((PreviewView) activity.findViewById(R.id.previewView)).getBitmap();
        // The preview is mirrored like the overlay, so the dark pixel appears at three quarters of
        // the width.
        assertEquals(0xFF404040, preview.getPixel(preview.getWidth() * 3 / 4, preview.getHeight() / 4));

        TextView status = activity.findViewById(R.id.inferenceText);
        // The pattern requires a model label, a time in ms, a frame rate of at least 1 (a leading
        // digit of 0 is rejected) and the current algorithm's label.
        waitFor(() -> status.getText().toString().matches("GPU\\(TFLite,selfie.*\\| \\d+ ms \\| [1-9]\\d* fps.*algo:Current\\+"));

        int before = overlay(0.75f, 0.25f);
        Spinner spinner = activity.findViewById(R.id.spinnerAlgorithm);
        // Selecting by ordinal assumes the spinner lists the algorithms in the enum's order.
        spinner.setSelection(HairOverlayView.ColoringAlgorithm.SOFT_LIGHT.ordinal());
        ShadowLooper.idleMainLooper();
        // The same hair pixel must be tinted differently once the new algorithm is applied after a
        // single looper idle.
        assertNotEquals(before, overlay(0.75f, 0.25f));
        assertTrue(status.getText().toString().endsWith("algo:SoftLight"));
    }

    /** The first and last x on the middle row whose pixel passes the test. */
    private static int[] span(Bitmap bitmap, IntPredicate test) {
        int first = -1, last = -1;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            if (test.test(bitmap.getPixel(x, bitmap.getHeight() / 2))) {
                if (first < 0) first = x;
                last = x;
            }
        }
        return new int[]{first, last};
    }

    /**
     * A width over 100 px rules out an empty span, {-1, -1}, and a trivially small one. The widths
     * must agree within 5%. The sums of the two ends are twice the centres, so a tolerance of 10%
     * of the width on the sums keeps the centres within 5% of the width. Example: expected
     * 100..250 gives width 150, so the actual width must be 150 ± 7.5 and its ends must sum to 350
     * ± 15.
     */
    private static void assertSameSpan(int[] expected, int[] actual) {
        int width = expected[1] - expected[0];
        assertTrue(width > 100);
        assertEquals(width, actual[1] - actual[0], width * 0.05);
        assertEquals(expected[0] + expected[1], actual[0] + actual[1], width * 0.1);
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp")
    public void colourLiesOnTheDarkDiscWithEitherLensAndInThePhoto() throws Exception {
        // Destroys setUp's activity before start builds a new one with another picture.
        controller.pause().stop().destroy();
        // A dark disc left of the centre of a light 3:4 picture.
        Bitmap picture = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFFE0E0E0);
        Paint dark = new Paint(Paint.ANTI_ALIAS_FLAG);
        dark.setColor(0xFF404040);
        // The disc spans x 60..160 of the 300-pixel width, so its centre, 110, lies left of the
        // picture's centre at 150.
        new Canvas(picture).drawCircle(110, 200, 50, dark);
        start(picture);
        PreviewView previewView = activity.findViewById(R.id.previewView);
        // Anything that is not exactly the background counts, including the disc's anti-aliased
        // edge pixels.
        IntPredicate notGround = p -> p != 0xFFE0E0E0;
        TextView status = activity.findViewById(R.id.inferenceText);
        // The status shows a time once the overlay has been turned to the frame's rotation.
        waitFor(() -> status.getText().toString().matches(".*\\| \\d+ ms .*") && coloured(0.7f, 0.5f));
        int[] disc = span(previewView.getBitmap(), notGround);
        // The tinted part of the overlay's middle row must line up with the disc in the preview.
        assertSameSpan(disc, span(overlayBitmap(), p -> Color.alpha(p) > 0));

        click(R.id.btnSwitchCamera); // back lens: the disc shows left of the centre
        // The wait also requires the preview itself to show the disc within the left eighth, so no
        // frame from the front lens is still on screen.
        waitFor(() -> coloured(0.3f, 0.5f) && !coloured(0.7f, 0.5f)
                && span(previewView.getBitmap(), notGround)[0] < previewView.getWidth() / 8);
        click(R.id.btnShoot);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Uri uri = Uri.parse(shadowOf(activity).getNextStartedActivity().getStringExtra("file_uri"));
        Bitmap saved = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(uri));
        // The saved photo must frame the disc as the back-lens preview does.
        assertSameSpan(span(previewView.getBitmap(), notGround), span(saved, notGround));
    }

    @Test
    public void maskButtonsAndSlidersSetTheColour() throws Exception {
        View sliders = activity.findViewById(R.id.slidersPanel);
        SeekBar red = activity.findViewById(R.id.sbRValue);
        // A preset mask hides the sliders and loads the preset colour into them.
        click(R.id.btnMask34); // index 33: preset hair33 (green)
        assertEquals(View.INVISIBLE, sliders.getVisibility());
        int preset = activity.getColor(R.color.hair33);
        assertEquals(Color.red(preset), red.getProgress());
        waitFor(() -> coloured(0.75f, 0.25f));
        int green = overlay(0.75f, 0.25f);
        // The tint over the dark quarter must be mostly green.
        assertTrue(Color.green(green) > Color.red(green) && Color.green(green) > Color.blue(green));

        click(R.id.btnMask1); // index 0: no preset, the sliders choose
        assertEquals(View.VISIBLE, sliders.getVisibility());
        // No wait follows: slider changes must update the value text and the overlay immediately.
        red.setProgress(0);
        ((SeekBar) activity.findViewById(R.id.sbGValue)).setProgress(0);
        ((SeekBar) activity.findViewById(R.id.sbBValue)).setProgress(255);
        assertEquals("255", ((TextView) activity.findViewById(R.id.tvBValue)).getText().toString());
        int blue = overlay(0.75f, 0.25f);
        assertTrue(Color.blue(blue) > Color.red(blue) && Color.blue(blue) > Color.green(blue));
        // The chosen mask index persists in the "settings" preferences; mode 0 is
        // Context.MODE_PRIVATE.
        assertEquals(0, activity.getSharedPreferences("settings", 0).getInt("maskIndex", -1));
    }

    @Test
    public void switchCameraUnmirrorsAndModelButtonToasts() throws Exception {
        // Waits for the first front-lens colouring, so the switch happens while the camera is
        // running.
        waitFor(() -> coloured(0.75f, 0.25f));
        click(R.id.btnSwitchCamera);
        // Back lens: the dark quarter is top left in overlay and preview.
        PreviewView previewView = activity.findViewById(R.id.previewView);
        // The overlay must move to the left and the preview must show the dark pixel there too, so
        // both have dropped the mirroring.
        waitFor(() -> coloured(0.25f, 0.25f) && !coloured(0.75f, 0.25f)
                && previewView.getBitmap().getPixel(previewView.getWidth() / 4, previewView.getHeight() / 4) == 0xFF404040);

        click(R.id.buttonModel);
        // The model button only shows the expected toast text.
        assertEquals("Модель фиксирована: HAIR+", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoGoesToMediaStoreAndShare() throws Exception {
        // Waiting for the colouring first means the saved composite already includes the tint.
        waitFor(() -> coloured(0.75f, 0.25f));
        click(R.id.btnShoot);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        // The share screen gets a MediaStore external-images content URI in the "file_uri" extra.
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        Uri uri = Uri.parse(share.getStringExtra("file_uri"));
        assertTrue(uri.toString().startsWith("content://media/external/images/media/"));
        Bitmap saved = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(uri));
        View overlay = activity.findViewById(R.id.overlayView);
        // The saved image is as wide as the overlay view.
        assertEquals(overlay.getWidth(), saved.getWidth());
        // The composite: the dark quarter tinted by the overlay, the rest the plain picture.
        assertNotEquals(0xFF404040, saved.getPixel(saved.getWidth() * 3 / 4, saved.getHeight() / 4));
        assertEquals(0xFFE0E0E0, saved.getPixel(saved.getWidth() / 4, saved.getHeight() * 3 / 4));
        // The camera screen finishes once it has handed the photo on.
        assertTrue(activity.isFinishing());
    }

    /**
     * Equal ConstantState objects mean both drawables were loaded from the same resource, since
     * Android shares one state per resource.
     */
    private boolean shows(int viewId, int drawableId) {
        return ((ImageView) activity.findViewById(viewId)).getDrawable().getConstantState()
                .equals(activity.getDrawable(drawableId).getConstantState());
    }

    @Test
    public void videoRecordsUntilStopThenReportsTheMissingFile() throws Exception {
        // Switching to video mode swaps the shoot icon to video and the mode icon to photo.
        click(R.id.btnPhotoVideoSwitch);
        assertTrue(shows(R.id.btnShoot, R.drawable.btn_shoot_video) && shows(R.id.btnPhotoVideoSwitch, R.drawable.btn_switch_photo));
        click(R.id.btnShoot);
        assertEquals("Запись видео началась", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(R.id.btnShoot, R.drawable.btn_stop_rec_video));
        // Real time lets the recording run briefly before it is stopped.
        Thread.sleep(300);
        click(R.id.btnShoot);
        // The host's MediaRecorder writes no file, so the code's own failure path reports it.
        waitFor(() -> "Ошибка сохранения видео".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shows(R.id.btnShoot, R.drawable.btn_shoot_video));
        // On the failure path no share screen starts and the camera stays open.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deniedPermissionFinishesAndStoredMaskOutOfRangeFallsBack() {
        // 99 is outside the mask range; the activity must store 0 in its place.
        activity.getSharedPreferences("settings", 0).edit().putInt("maskIndex", 99).commit();
        // Denying the permission before setup means the new activity cannot start the camera, yet
        // onCreate still restores the mask and sliders.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        HairColorActivity denied = Robolectric.buildActivity(HairColorActivity.class).setup().get();
        assertEquals(0, denied.getSharedPreferences("settings", 0).getInt("maskIndex", -1));
        assertEquals(View.VISIBLE, denied.findViewById(R.id.slidersPanel).getVisibility());
        // Mask 0 has no preset: the sliders show the colour the screen starts with, as the texts do.
        assertEquals(233, ((SeekBar) denied.findViewById(R.id.sbRValue)).getProgress());
        assertEquals(30, ((SeekBar) denied.findViewById(R.id.sbGValue)).getProgress());
        assertEquals(99, ((SeekBar) denied.findViewById(R.id.sbBValue)).getProgress());
        // -1 is PackageManager.PERMISSION_DENIED; a denied camera result must show the expected
        // toast and finish the screen.
        denied.onRequestPermissionsResult(1001, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertEquals("Нужно разрешение на камеру", ShadowToast.getTextOfLatestToast());
        assertTrue(denied.isFinishing());
    }

    @Test
    public void backGoesHomeOrThroughAdScreen() {
        // onResume re-arms the "back" flag while ads are shown.
        assertTrue(SettingsHelper.getBoolean(activity, "back", false));
        // With the flag on, back goes first to LoadingAdsActivity for the "back" placement, and
        // the camera screen stays open.
        click(R.id.ivBack);
        Intent ads = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoadingAdsActivity.class.getName(), ads.getComponent().getClassName());
        assertEquals("back", ads.getStringExtra("placementKey"));
        assertFalse(activity.isFinishing());
        // Result code 101 from the ad screen sends the user home and finishes the camera screen.
        shadowOf(activity).receiveResult(ads, 101, null);
        assertEquals(HomeScreenActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        ActivityController<HairColorActivity> secondController = Robolectric.buildActivity(HairColorActivity.class).setup();
        HairColorActivity second = secondController.get();
        // The flag is cleared after setup, because onResume re-arms it; with it off, back goes
        // straight home.
        SettingsHelper.setBoolean(second, "back", false);
        second.onBackPressed();
        assertEquals(HomeScreenActivity.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertTrue(second.isFinishing());
        // tearDown only destroys the field's controller, so this second one is destroyed here.
        secondController.pause().stop().destroy();
    }
}
