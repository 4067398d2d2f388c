/*
 * Robolectric tests of ShareActivity, the screen that shows a photo or video, saves it to the
 * gallery and shares it. shot() drives the real camera screen, HairColorActivity, to take a
 * picture and returns the "file_uri" extra it passes on. open() starts ShareActivity with that
 * extra, or with none. Each test then clicks buttons and checks what Robolectric's shadows
 * recorded: started intents, the latest toast and ContentResolver insert statements. shot()
 * destroys the camera activity before returning, so only ShareActivity instances are alive while
 * assertions run.
 */
package com.ralrevex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.ixvoro.photo.apps.hair.color.change.R;
import com.ralrevex.views.MyVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    /**
     * The Robolectric application, used to build intents, read string resources, reach the cache
     * dir and install fake packages.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * One resolver serves reads, MediaStore inserts and the shadow's list of recorded insert
     * statements.
     */
    private final ContentResolver resolver = app.getContentResolver();

    /** Takes a photo on the camera screen and returns the Uri it hands to ShareActivity. */
    private Uri shot() throws Exception {
        // The permission is granted before setup(), so the camera screen starts with CAMERA
        // already held.
        shadowOf((Application) app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<HairColorActivity> controller = Robolectric.buildActivity(HairColorActivity.class).setup();
        HairColorActivity camera = controller.get();
        // Advances the main looper clock by two seconds, so delayed startup work on the camera
        // screen runs before the shutter is pressed.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        camera.findViewById(R.id.btnShoot).performClick();
        Intent share = null;
        // The shot completes asynchronously, so this polls up to 200 times, 50 ms apart (about 10
        // s), idling the looper each round until a started activity is recorded; if none comes,
        // share stays null and the next assertion throws.
        for (int i = 0; i < 200 && share == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            share = shadowOf(camera).getNextStartedActivity();
        }
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // Tears the camera screen down through its lifecycle so it does not outlive the helper.
        controller.pause().stop().destroy();
        return Uri.parse(share.getStringExtra("file_uri"));
    }

    /**
     * Decodes through the resolver, so it works for both content Uris and file Uris;
     * try-with-resources closes the stream even if decoding fails.
     */
    private Bitmap read(Uri uri) throws Exception {
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * Compares only the size and the centre pixel, e.g. for a 640x480 picture the pixel at (320,
     * 240); this private helper hides JUnit's assertSame, which is not imported here.
     */
    private static void assertSame(Bitmap expected, Bitmap actual) {
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        assertEquals(expected.getPixel(expected.getWidth() / 2, expected.getHeight() / 2),
                actual.getPixel(actual.getWidth() / 2, actual.getHeight() / 2));
    }

    private ShareActivity open(Uri uri) {
        Intent intent = new Intent(app, ShareActivity.class);
        // A null Uri leaves the extra out, which the missing-file test relies on.
        if (uri != null) intent.putExtra("file_uri", uri.toString());
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Passes only if the next recorded start targets the camera screen and ShareActivity has
     * called finish().
     */
    private static void assertCameraStarted(Activity a) {
        assertEquals(HairColorActivity.class.getName(), next(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void showsThePhoto() throws Exception {
        Uri uri = shot();
        ShareActivity a = open(uri);
        // The ImageView must show the same picture that the Uri decodes to, and the video view
        // must be hidden.
        assertSame(read(uri), ((BitmapDrawable) ((ImageView) a.findViewById(R.id.mImageView)).getDrawable()).getBitmap());
        assertEquals(View.GONE, a.findViewById(R.id.videoView).getVisibility());
    }

    @Test
    public void playsAVideoSizedFromTheVideo() throws Exception {
        // A video row with no values and 64 zero bytes is enough, because the VideoView shadow
        // only records the Uri and never decodes it.
        Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(new byte[64]);
        }
        ShareActivity a = open(uri);
        MyVideoView video = a.findViewById(R.id.videoView);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.mImageView).getVisibility());
        assertEquals(uri.toString(), shadowOf(video).getVideoURIString());

        // ivPlay toggles playback: the first click starts it, the second pauses it.
        click(a, R.id.ivPlay);
        assertTrue(video.isPlaying());
        click(a, R.id.ivPlay);
        assertTrue(!video.isPlaying());

        // The MediaPlayer shadow's videoWidth and videoHeight fields are set by reflection and
        // onPrepared is called directly, acting as if a 320x240 video had loaded.
        MediaPlayer mp = new MediaPlayer();
        ReflectionHelpers.setField(shadowOf(mp), "videoWidth", 320);
        ReflectionHelpers.setField(shadowOf(mp), "videoHeight", 240);
        shadowOf(video).getOnPreparedListener().onPrepared(mp);
        assertTrue(video.isLayoutRequested());
        // With exactly 300 wide and 600 tall offered, the view keeps the video's 4:3 ratio: 300 *
        // 240 / 320 = 225, not 600.
        video.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        assertEquals(225, video.getMeasuredHeight());
    }

    @Test
    public void saveCopiesToTheGalleryOrToastsFailure() throws Exception {
        Uri uri = shot();
        ShareActivity a = open(uri);
        // The insert count is taken first, so the row written by Save is found even if shot()
        // inserted rows earlier.
        int before = shadowOf(resolver).getInsertStatements().size();
        click(a, R.id.ivSave);
        assertEquals(app.getString(R.string.saved_notification), ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, shadowOf(resolver).getInsertStatements().size());
        ContentValues row = shadowOf(resolver).getInsertStatements().get(before).getContentValues();
        assertEquals("image/png", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).startsWith("DCIM/"));
        // This relies on the shadow resolver numbering rows in insert order, so the saved copy
        // gets id before + 1.
        Uri copy = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(before + 1));
        assertSame(read(uri), read(copy));

        // A shown file that is gone when saved (the pre-Q camera screen passes file Uris).
        File file = new File(app.getCacheDir(), "shot.png");
        try (OutputStream out = new FileOutputStream(file)) {
            read(uri).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShareActivity b = open(Uri.fromFile(file));
        assertTrue(file.delete());
        click(b, R.id.ivSave);
        assertEquals(app.getString(R.string.failed_notification), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesGenerallyOrToANamedApp() throws Exception {
        Uri uri = shot();
        ShareActivity a = open(uri);
        click(a, R.id.ivShare);
        Intent send = next(a);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        // A send intent with no package lets the system offer every app that accepts it.
        assertNull(send.getPackage());

        // WhatsApp is absent: the general share is used.
        click(a, R.id.ivWhatsapp);
        assertNull(next(a).getPackage());
        // Installing a package under ShareActivity.PACKAGE_TELEGRAM in the shadow package manager
        // makes the Telegram button target that package directly.
        PackageInfo telegram = new PackageInfo();
        telegram.packageName = ShareActivity.PACKAGE_TELEGRAM;
        shadowOf(app.getPackageManager()).installPackage(telegram);
        click(a, R.id.ivTelegram);
        send = next(a);
        assertEquals(ShareActivity.PACKAGE_TELEGRAM, send.getPackage());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Save-and-share must both show the saved toast and start a send intent.
        click(a, R.id.ivSaveAndShare);
        assertEquals(app.getString(R.string.saved_notification), ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_SEND, next(a).getAction());
    }

    @Test
    public void backButtonAndBackKeyStartTheCameraScreen() throws Exception {
        Uri uri = shot();
        ShareActivity a = open(uri);
        click(a, R.id.ivBack);
        assertCameraStarted(a);

        ShareActivity b = open(uri);
        // A full press, down then up, is dispatched, so the back handling is reached whichever of
        // the two events it handles.
        b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertCameraStarted(b);
    }

    @Test
    public void missingOrUnreadableFileToastsFailureAndReturnsToCamera() {
        // Two cases: no extra at all, and a content Uri whose row (id 99) was never inserted; both
        // must toast failure and return to the camera.
        for (Uri uri : new Uri[]{null, Uri.parse("content://media/external/images/media/99")}) {
            ShareActivity a = open(uri);
            assertEquals(app.getString(R.string.failed_notification), ShadowToast.getTextOfLatestToast());
            assertCameraStarted(a);
        }
    }
}
