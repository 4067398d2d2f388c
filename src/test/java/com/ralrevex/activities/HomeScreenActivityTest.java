/*
 * Robolectric tests for HomeScreenActivity and for the helpers it relies on: promo loading, the
 * title font, the consent form, the settings panel stored through AppSettings, the promo, privacy
 * and store buttons, the camera permission flow, RateUs prompting, and the rules of AppSettings
 * and PermissionUtils. Before each test, freshConsentManager clears the consent manager's static
 * instance by reflection, so each test's activity gathers consent from scratch. After each test,
 * stopImageLoader shuts down the ImageLoader singleton. start takes the activity through setup and
 * then drains the main looper, so posted callbacks such as the consent form have already run.
 * color reports a toggle's state as the centre pixel of its image, compared against ON and OFF.
 */
package com.ralrevex.activities;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.ump.UserMessagingPlatform;
import com.ixvoro.photo.apps.hair.color.change.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralrevex.AppSettings;
import com.ralrevex.PermissionUtils;
import com.ralrevex.TypefaceManager;
import com.ralrevex.ads.GoogleMobileAdsConsentManager;
import com.ralrevex.util.RateUs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivityTest {
    /**
     * The centre-pixel colours the tests expect on a toggle button when it is on and when it is
     * off.
     */
    private static final int ON = 0xff43a047, OFF = 0xff9e9e9e;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshConsentManager() throws Exception {
        // Setting the static "instance" to null drops any manager cached by an earlier test, so
        // the next access builds a new one.
        Field f = GoogleMobileAdsConsentManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void stopImageLoader() {
        // Only destroys when initialised, as a test may never have started image loading.
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
    }

    private HomeScreenActivity start() {
        HomeScreenActivity a = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int color(View v) {
        // The cast assumes the view shows a BitmapDrawable; the centre pixel avoids the image's
        // edges.
        BitmapDrawable d = (BitmapDrawable) ((ImageView) v).getDrawable();
        return d.getBitmap().getPixel(d.getBitmap().getWidth() / 2, d.getBitmap().getHeight() / 2);
    }

    @Test
    public void startLoadsPromosSetsFontAndGathersConsent() throws Exception {
        HomeScreenActivity a = start();
        int[] squares = {R.id.squareImageView1, R.id.squareImageView2, R.id.squareImageView3, R.id.squareImageView4};
        // Images load off the main thread, so the loop idles every 20 ms for up to 10 s until the
        // fourth square has a drawable. On a timeout it just stops, and the colour checks below
        // then fail.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (((ImageView) a.findViewById(squares[3])).getDrawable() != null) break;
        }
        // Numeric order: 1, 2, 3, 10 (the yellow one last).
        int[] colors = {0xffe57373, 0xff64b5f6, 0xff81c784, 0xffffd54f};
        for (int i = 0; i < 4; i++) assertEquals(colors[i], color(a.findViewById(squares[i])));

        Typeface font = TypefaceManager.createFromAsset(a.getAssets(), "fonts/FredokaOne-Regular.ttf");
        // assertSame relies on Typeface.create returning the same cached object for the same font
        // and style, so it proves the title uses the bold variant of that font.
        assertSame(Typeface.create(font, Typeface.BOLD), ((TextView) a.findViewById(R.id.tvPromoTitle1)).getTypeface());

        // Consent is required: the form is the only dialog (no rate-us prompt on a first launch).
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        // Ads may not be requested before the form is answered.
        assertFalse(UserMessagingPlatform.getConsentInformation(a).canRequestAds());
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // 3 is the UMP ConsentStatus.OBTAINED value; after consent the privacy-settings button
        // shows.
        assertEquals(3, UserMessagingPlatform.getConsentInformation(a).getConsentStatus());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnPrivacySettings).getVisibility());

        // A later launch finds consent stored and shows no form.
        ShadowDialog.reset();
        start();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void settingsPanelTogglesPersistAndHides() {
        // Stored before start, so the panel must show these values when it opens.
        AppSettings.setDoGenerateMovie(app, true);
        AppSettings.setFramesNumber(app, 5);
        HomeScreenActivity a = start();
        View panel = a.findViewById(R.id.settingsPanel), hd = a.findViewById(R.id.btnSettingsHd);
        View save = a.findViewById(R.id.btnSettingsSave), square = a.findViewById(R.id.btnSettingsSquare);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        a.findViewById(R.id.btnSettings).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.imgTouchScreen).getVisibility());
        // With the default resolution of 1, HD starts off.
        assertEquals(OFF, color(hd));
        // The stored movie settings show and stay stored.
        assertTrue(((CheckBox) a.findViewById(R.id.btnSettingsGenerateMovie)).isChecked());
        // The bar shows frames minus 2: the 5 stored frames show as progress 3, and progress 5
        // below stores 7.
        assertEquals(3, ((SeekBar) a.findViewById(R.id.sbSettingsFramesNumber)).getProgress());
        assertTrue(AppSettings.isDoGenerateMovie(a));
        assertEquals(5, AppSettings.getFramesNumber(a));

        // HD toggles the stored resolution between 2 and 1 at once, before OK.
        hd.performClick();
        assertEquals(ON, color(hd));
        assertEquals(2, AppSettings.getResolution(a));
        hd.performClick();
        assertEquals(OFF, color(hd));
        assertEquals(1, AppSettings.getResolution(a));
        save.performClick();
        square.performClick();
        assertEquals(ON, color(save));
        assertEquals(ON, color(square));
        // The save and square toggles also store on click.
        assertTrue(AppSettings.isSaveOriginal(a) && AppSettings.isDoSquarePhoto(a));

        ((SeekBar) a.findViewById(R.id.sbSettingsFramesNumber)).setProgress(5);
        assertEquals("Max. frames 7", ((TextView) a.findViewById(R.id.tvSettingsFramesNumber)).getText().toString());
        a.findViewById(R.id.btnOK).performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.imgTouchScreen).getVisibility());

        // OK stored the bar's value; reopening shows it and the stored toggles; Cancel stores nothing.
        assertEquals(7, AppSettings.getFramesNumber(a));
        a.findViewById(R.id.btnSettings).performClick();
        assertEquals(5, ((SeekBar) a.findViewById(R.id.sbSettingsFramesNumber)).getProgress());
        assertEquals(ON, color(save));
        ((SeekBar) a.findViewById(R.id.sbSettingsFramesNumber)).setProgress(0);
        a.findViewById(R.id.btnCancel).performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        // Cancel dropped the bar's change to 0, so the stored 7 remains.
        assertEquals(7, AppSettings.getFramesNumber(a));
    }

    @Test
    public void promoMoreAndPrivacyButtons() {
        HomeScreenActivity a = start();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        // Dismisses the first consent form, so the privacy button must later open a new one.
        consent.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // A finger's touch down and up, as on a phone; the 2nd promo is 2_..., the 4th 10_...
        int[][] promos = {{R.id.squareImageView2, 2}, {R.id.squareImageView4, 4}};
        for (int[] p : promos) {
            View square = a.findViewById(p[0]);
            // A down at time 0 and an up 50 ms later at the same point make a tap, as a finger
            // would.
            square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            square.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
            idle();
            Intent promo = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, promo.getAction());
            // Each promo opens a store page whose app id ends in the promo's number.
            assertEquals("https://play.google.com/store/apps/details?id=com.example.promo.app" + p[1], promo.getDataString());
        }
        // The bottom row fits the 320 dp screen: the Privacy button keeps its full width inside it.
        View privacy = a.findViewById(R.id.btnPrivacySettings), root = a.findViewById(R.id.full_screen);
        int[] at = new int[2];
        privacy.getLocationInWindow(at);
        assertEquals(a.findViewById(R.id.btnMoreGooglePlay).getWidth(), privacy.getWidth());
        // The privacy button's right edge, its window x plus its width, must not pass the root's
        // width.
        assertTrue(at[0] + privacy.getWidth() <= root.getWidth());

        a.findViewById(R.id.btnMoreGooglePlay).performClick();
        // The store button opens the privacy policy address from resources.
        assertEquals(a.getString(R.string.privacy_policy_url), shadowOf(a).getNextStartedActivity().getDataString());

        a.findViewById(R.id.btnPrivacySettings).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // A second, separate form must open and be showing.
        assertNotSame(consent, form);
        assertTrue(form.isShowing());
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnPrivacySettings).getVisibility());
    }

    @Test
    public void takePhotoDeniedShowsDialogAndToastGrantedStartsCamera() {
        HomeScreenActivity a = start();
        a.findViewById(R.id.btnTakePhoto).performClick();
        // Robolectric records the request code and carries out the permission request by starting
        // an activity with ACTION_REQUEST_PERMISSIONS.
        assertEquals(HomeScreenActivity.REQUEST_BUTTON_PHOTO, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).getNextStartedActivity().getAction());

        // One denied result among three is enough for the dialog and toast.
        a.onRequestPermissionsResult(HomeScreenActivity.REQUEST_BUTTON_PHOTO, HomeScreenActivity.permissions(),
                new int[]{PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_GRANTED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Did not get the necessary authority", ShadowToast.getTextOfLatestToast());
        // The dialog's yes button opens this app's details page in system settings, and the home
        // screen stays open.
        dialog.findViewById(R.id.btnRateUsYes).performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + a.getPackageName(), settings.getDataString());
        assertFalse(a.isFinishing());

        // With all permissions granted, the button starts the camera screen and finishes the home
        // screen.
        shadowOf(app).grantPermissions(HomeScreenActivity.permissions());
        a.findViewById(R.id.btnTakePhoto).performClick();
        assertEquals(HairColorActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void rateUsAsksOnThirdLaunchUntilAnswered() {
        HomeScreenActivity a = start();
        // Clears dialogs from start so only the direct calls below are counted.
        ShadowDialog.reset();
        // The first direct call shows nothing and the second shows the like dialog, in line with
        // the test's name of asking on the third launch.
        RateUs.showLikeOurAppDialog(a);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        RateUs.showLikeOurAppDialog(a);
        Dialog like = ShadowDialog.getLatestDialog();
        like.findViewById(R.id.btnRateUsYes).performClick();
        Dialog rate = ShadowDialog.getLatestDialog();
        // Yes on the like dialog closes it and opens the rate dialog.
        assertFalse(like.isShowing());
        rate.findViewById(R.id.btnRateUsYes).performClick();
        // Yes on the rate dialog opens the store page built from the URL prefix and this package
        // name.
        assertEquals(a.getString(R.string.rateUrlPrefix) + a.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());
        ShadowDialog.reset();
        RateUs.showLikeOurAppDialog(a);
        // Once answered, the prompt never returns.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void settingsAndPermissionRules() {
        // The default resolution, 1, uses the preview width; 0 gives width 640 and 5 gives height
        // 2048.
        assertEquals(1, AppSettings.getResolution(app));
        assertEquals(AppSettings.getPreviewWidth(app), AppSettings.getWidth(app));
        AppSettings.setResolution(app, 0);
        assertEquals(640, AppSettings.getWidth(app));
        AppSettings.setResolution(app, 5);
        assertEquals(2048, AppSettings.getHeight(app));
        assertFalse(AppSettings.isDoSquarePhoto(app));
        AppSettings.setFramesNumber(app, 1);
        // A frame count of 1 is raised to the minimum of 2.
        assertEquals(2, AppSettings.getFramesNumber(app));

        StringBuilder ran = new StringBuilder();
        Runnable granted = () -> ran.append('g'), denied = () -> ran.append('d');
        // With a false first argument the denied callback runs. With true, an empty result array
        // runs neither callback, and all-granted results run the granted one, giving "dg".
        PermissionUtils.onRequestPermissionsResult(false, new int[]{PERMISSION_DENIED}, granted, denied);
        PermissionUtils.onRequestPermissionsResult(true, new int[0], granted, denied);
        PermissionUtils.onRequestPermissionsResult(true, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED}, granted, denied);
        assertEquals("dg", ran.toString());
    }
}
