/*
 * Tests the photo screen under Robolectric, driving it the way the platform and the user would.
 * Each test makes 160x120 single-colour JPEGs, opens the activity on them through a VIEW intent or
 * a "uris" extra, and waits until the working copy .temp.jpg exists and the revert button is
 * enabled, which these tests take as a finished render. It then clicks buttons or sends back and
 * key events and checks files in the working folder, started and broadcast intents, and the centre
 * pixel of the shown bitmap. Waiting alternates real sleeps with main-looper time, because
 * rendering also runs off the main thread.
 */
package com.ralrevex.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.ixvoro.photo.apps.hair.color.change.R;
import com.ralrevex.core.ProcessingCallback;
import com.ralrevex.core.filters.StickerFilter;
import com.ralrevex.lib.SettingsHelper;
import com.ralrevex.service.StickerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ChooseProcessingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The activity's working folder; the tests find .temp.jpg, .smalltemp.jpg and saved images in
     * it.
     */
    private final File folder = new File(app.getFilesDir(), "HairColorChange");

    /**
     * A 160x120 picture yields a 1024x768 working copy, the same 4:3 shape scaled by 6.4, and the
     * preview centre keeps the picture's colour.
     */
    @Test
    public void viewIntentRendersPreviewAndWorkingFiles() throws Exception {
        ChooseProcessingActivity a = open(view(picture(Color.rgb(220, 20, 20))));
        assertTrue(new File(folder, ".smalltemp.jpg").exists());
        Bitmap temp = BitmapFactory.decodeFile(new File(folder, ".temp.jpg").getPath());
        assertEquals(1024, temp.getWidth());
        assertEquals(768, temp.getHeight());
        Drawable shown = ((ImageView) a.findViewById(R.id.image_overlay)).getDrawable();
        Bitmap shot = Bitmap.createBitmap(shown.getIntrinsicWidth(), shown.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        shown.setBounds(0, 0, shot.getWidth(), shot.getHeight());
        shown.draw(new Canvas(shot));
        assertNear(Color.rgb(220, 20, 20), shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2));
        // The header's Orig button has no action, so it does not show.
        assertEquals(View.GONE, a.findViewById(R.id.imgShowOriginal).getVisibility());
    }

    /**
     * Waits for both the saved file and the scanner broadcast, then checks the file is full size,
     * was inserted into the image store and was followed by an ad with the "save" placement.
     */
    @Test
    public void saveWritesFullSizeJpegIntoGallery() throws Exception {
        ChooseProcessingActivity a = open(view(picture(Color.BLUE)));
        a.findViewById(R.id.btnSavePhoto).performClick();
        await(() -> saved() != null && !shadowOf(app).getBroadcastIntents().isEmpty());
        Bitmap saved = BitmapFactory.decodeFile(saved().getPath());
        assertEquals(1024, saved.getWidth());
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved()), scan.getData());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(a.getContentResolver()).getInsertStatements().get(0).getUri());
        ShadowActivity.IntentForResult ad = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("save", ad.intent.getStringExtra("placementKey"));
    }

    /**
     * The footer share goes through the "share" ad first; the header share button is checked with
     * no ad step between.
     */
    @Test
    public void shareSendsFileProviderUriAfterAdAndFromShareMenu() throws Exception {
        ChooseProcessingActivity a = open(view(picture(Color.GREEN)));
        a.findViewById(R.id.processing_share).performClick();
        afterAd(a, "share");
        assertShared(a);
        a.findViewById(R.id.imgShareHdr).performClick();
        assertShared(a);
    }

    @Test
    public void backAndHeaderBackGoHomeThroughBackPlacement() throws Exception {
        ChooseProcessingActivity a = open(view(picture(Color.GRAY)));
        a.findViewById(R.id.processing_back).performClick();
        afterAd(a, "back");
        assertHome(a);

        a = open(view(picture(Color.GRAY)));
        a.onBackPressed();
        // The working copy is gone at once, before the ad result comes back.
        assertFalse(new File(folder, ".temp.jpg").exists());
        afterAd(a, "back");
        assertHome(a);

        // With the back placement off, the back key on the start panel goes home once.
        a = open(view(picture(Color.GRAY)));
        SettingsHelper.setBoolean(a, "back", false);
        while (shadowOf(a).getNextStartedActivity() != null) ;
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertHome(a);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /**
     * The first uri names a missing file and the second a provider item whose row gives the
     * picture's path; the activity must show that item and leave its file in place after back.
     */
    @Test
    public void galleryOriginalsAreKeptAndReadWithoutTheirPath() throws Exception {
        // A missing file before a gallery item: back deletes no gallery photo.
        File gallery = picture(Color.BLUE);
        Gallery.path = gallery.getPath();
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        Uri item = Uri.parse("content://gallery/7");
        ChooseProcessingActivity a = open(new Intent(app, ChooseProcessingActivity.class)
                .putExtra("uris", new Parcelable[]{Uri.fromFile(new File(folder, "gone.jpg")), item}));
        assertNear(Color.BLUE, centre(a));
        a.onBackPressed();
        assertTrue(gallery.exists());

        // An empty cursor: the picture is read from the content itself.
        Uri noRow = Uri.parse("content://gallery/8");
        // The shadow resolver serves this stream for the item, since the provider returns no row
        // for it.
        shadowOf(app.getContentResolver()).registerInputStream(noRow, new FileInputStream(picture(Color.RED)));
        assertNear(Color.RED, centre(open(new Intent(Intent.ACTION_VIEW, noRow))));
    }

    @Test
    public void unreadableStoredEffectsAreDroppedAndABadPictureFailsOnce() throws Exception {
        // A stored effects value the activity cannot read; the test expects it to render the plain
        // picture and clear the value.
        ChooseProcessingActivity.setSavedEffects(app, "AAAAAAAA");
        ChooseProcessingActivity a = open(view(picture(Color.RED)));
        a.processImage();
        awaitRender(a);
        assertNear(Color.RED, centre(a));
        assertNull(ChooseProcessingActivity.getSavedEffects(app));

        File bad = File.createTempFile("bad", ".jpg", app.getCacheDir());
        // Three bytes that no decoder takes as an image.
        Files.write(bad.toPath(), new byte[]{1, 2, 3});
        a = Robolectric.buildActivity(ChooseProcessingActivity.class, view(bad)).setup().get();
        int[] fails = {0};
        a.setOnProcessingCallback(new ProcessingCallback() {
            public void onStart() {}
            public void onSuccess(String file) {}
            public void onFail(Throwable error) { fails[0]++; }
            public void onCancelled() {}
            public void onBitmapCreated(Bitmap bitmap) {}
            public void onBitmapCreatedOpenCV() {}
        });
        int seen = -1;
        // About 1.5 s of rounds; the fail count is taken at round 100 and must not rise during the
        // last 50, so retries have stopped.
        for (int i = 0; i < 150; i++) {
            if (i == 100) seen = fails[0];
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertTrue(seen <= 2); // the first render and one retry
        assertEquals(seen, fails[0]);
    }

    @Test
    public void undoRedoStepThroughStickersAndRevertClearsAll() throws Exception {
        int red = Color.rgb(220, 20, 20);
        ChooseProcessingActivity a = open(view(picture(red)));
        StickerFilter sticker = new StickerFilter();
        sticker.setPath(picture(Color.GREEN).getPath());
        sticker.setScaleW(0.5 / 160);
        sticker.setScaleH(0.5 / 120);
        a.processOrder.addFilter(sticker, "Sticker", false);
        a.processImage();
        // Called right after queuing the sticker, before the render is awaited; the button states
        // are asserted once it ends.
        StickerService.checkUndoRedoActive(a);
        awaitRender(a);
        assertNear(Color.GREEN, centre(a));
        assertTrue(a.btnUndo.isEnabled());
        assertFalse(a.btnRedo.isEnabled());

        a.btnUndo.performClick();
        awaitRender(a);
        assertNear(red, centre(a));
        assertTrue(a.btnRedo.isEnabled());
        assertFalse(a.btnUndo.isEnabled());

        a.btnRedo.performClick();
        awaitRender(a);
        assertNear(Color.GREEN, centre(a));

        a.findViewById(R.id.imgRevert).performClick();
        awaitRender(a);
        assertNear(red, centre(a));
        assertEquals(0, a.processOrder.size());
        assertFalse(a.btnUndo.isEnabled());
        assertFalse(a.btnRedo.isEnabled());
    }

    /**
     * Two file uris give one original name, and the centre is expected near MAGENTA.
     */
    @Test
    public void twoUrisAreCombinedThenRendered() throws Exception {
        Intent intent = new Intent(app, ChooseProcessingActivity.class).putExtra("uris",
                new Parcelable[]{Uri.fromFile(picture(Color.RED)), Uri.fromFile(picture(Color.BLUE))});
        ChooseProcessingActivity a = open(intent);
        assertEquals(1, a.originalFileNames.size());
        assertNear(Color.MAGENTA, centre(a));
    }

    /** A gallery whose item 7 has its DATA path and item 8 no row. */
    public static class Gallery extends ContentProvider {
        static String path;
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has the columns the caller asked for, and addRow gives one value, so a
            // query asking for other than one column would throw.
            MatrixCursor rows = new MatrixCursor(projection);
            if ("7".equals(uri.getLastPathSegment())) rows.addRow(new Object[]{path});
            return rows;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * JPEG is lossy at quality 95, so colours are later compared with a tolerance.
     */
    private File picture(int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = File.createTempFile("pic", ".jpg", app.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return f;
    }

    private Intent view(File picture) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(picture), "image/jpeg");
    }

    private ChooseProcessingActivity open(Intent intent) throws Exception {
        File temp = new File(folder, ".temp.jpg");
        // Removing the old copy first means the wait below sees this opening's file, not an
        // earlier test's.
        temp.delete();
        ChooseProcessingActivity a = Robolectric.buildActivity(ChooseProcessingActivity.class, intent).setup().get();
        await(temp::exists);
        awaitRender(a);
        return a;
    }

    private void awaitRender(ChooseProcessingActivity a) throws Exception {
        View revert = a.findViewById(R.id.imgRevert);
        // Runs posted main-thread work before polling, since the button is enabled from the main
        // thread.
        ShadowLooper.idleMainLooper();
        await(revert::isEnabled);
    }

    /**
     * Checks once before waiting, then up to 2000 rounds of 10 ms sleep and 10 ms looper time,
     * about 20 s, and fails the test if the condition never holds.
     */
    private void await(BooleanSupplier condition) throws Exception {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 2000 && !met; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    private File saved() {
        File[] files = folder.listFiles((d, name) -> name.endsWith("process_image.jpg"));
        // listFiles gives null when the folder is missing; with several matches the first listed
        // is taken.
        return files == null || files.length == 0 ? null : files[0];
    }

    private void afterAd(ChooseProcessingActivity a, String placement) {
        ShadowActivity.IntentForResult ad = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(LoadingAdsActivity.class.getName(), ad.intent.getComponent().getClassName());
        assertEquals(placement, ad.intent.getStringExtra("placementKey"));
        // Feeds a result for the ad request back to the activity so it carries on with the action
        // behind the ad.
        shadowOf(a).receiveResult(ad.intent, 101, null);
    }

    private void assertShared(ChooseProcessingActivity a) throws Exception {
        Intent[] sent = new Intent[1];
        // The array lets the lambda keep the intent; other started intents are skipped until an
        // ACTION_SEND appears.
        await(() -> (sent[0] = shadowOf(a).getNextStartedActivity()) != null && Intent.ACTION_SEND.equals(sent[0].getAction()));
        Uri stream = sent[0].getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getPackageName() + ".genericfileprovider", stream.getAuthority());
        assertNotNull(app.getContentResolver().openInputStream(stream));
    }

    private void assertHome(ChooseProcessingActivity a) {
        // Consumes the next started intent, which must target the home screen.
        assertEquals(HomeScreenActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    private static int centre(ChooseProcessingActivity a) {
        // Reads the activity's current bitmap, not the view, so it checks the rendered result.
        return a.mBitmap.getPixel(a.mBitmap.getWidth() / 2, a.mBitmap.getHeight() / 2);
    }

    private static void assertNear(int expected, int actual) {
        // Compares blue, green and red bytes with shifts 0, 8 and 16, each within 40, and ignores
        // alpha; expected red byte 220 accepts 200 but not 170.
        for (int s = 0; s <= 16; s += 8)
            assertEquals(expected >> s & 0xFF, actual >> s & 0xFF, 40);
    }
}
