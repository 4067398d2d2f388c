/*
 * Robolectric tests for LoadingAdsActivity. When the SettingsHelper flag named by the placement
 * key is off, it finishes at once with result 100. When the flag is on, it waits about ten
 * seconds, finishes with 101 and clears the flag. start builds the launching intent, adding the
 * placementKey and interstitialId extras only when they are non-null, then runs setup. The tests
 * also walk HairColorActivity's back path through this screen to the home screen, and pin down how
 * the key is chosen from the two extras.
 */
package com.ralrevex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.ralrevex.lib.SettingsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LoadingAdsActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private Activity start(String placementKey, String interstitialId) {
        Intent intent = new Intent(app, LoadingAdsActivity.class);
        if (placementKey != null) intent.putExtra("placementKey", placementKey);
        if (interstitialId != null) intent.putExtra("interstitialId", interstitialId);
        return Robolectric.buildActivity(LoadingAdsActivity.class, intent).setup().get();
    }

    @Test
    public void flagOffFinishesAtOnceWith100() {
        Activity a = start("save", null);
        assertTrue(a.isFinishing());
        assertEquals(100, shadowOf(a).getResultCode());
    }

    @Test
    public void flagOnWaitsTenSecondsThenFinishesWith101AndClearsFlag() {
        SettingsHelper.setBoolean(app, "share", true);
        // Taken before setup, because setup itself moves the looper clock on; idling to 9.5 s
        // after t0 stays short of the 10 s wait.
        long t0 = SystemClock.uptimeMillis();
        Activity a = start("share", null); // setup runs the splash animation for a while
        ShadowLooper.idleMainLooper(t0 + 9500 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        assertFalse(a.isFinishing());
        // 600 ms more passes the ten-second mark.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue(a.isFinishing());
        assertEquals(101, shadowOf(a).getResultCode());
        // Reading with a default of true and getting false proves the flag was stored as off.
        assertFalse(SettingsHelper.getBoolean(app, "share", true));
    }

    @Test
    public void cameraBackWithFlagRunsAdsScreenThenHome() {
        HairColorActivity camera = Robolectric.buildActivity(HairColorActivity.class).setup().get();
        SettingsHelper.setBoolean(app, "back", true);
        camera.onBackPressed();
        // Robolectric does not route between activities, so the ad screen is built by hand from
        // the recorded intent and its result is delivered with receiveResult.
        ShadowActivity.IntentForResult request = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(LoadingAdsActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals("back", request.intent.getStringExtra("placementKey"));

        Activity ads = Robolectric.buildActivity(LoadingAdsActivity.class, request.intent).setup().get();
        // Ten seconds of looper time covers the whole wait.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(101, shadowOf(ads).getResultCode());
        shadowOf(camera).receiveResult(request.intent, 101, null);
        assertEquals(HomeScreenActivity.class.getName(),
                shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void placementKeyComesFromExtrasElseBack() {
        SettingsHelper.setBoolean(app, "save", true);
        // An interstitialId that is not an ad unit id names the placement: "save" is on, so it waits.
        assertFalse(start(null, "save").isFinishing());
        // placementKey wins over interstitialId: "share" is off.
        assertTrue(start("share", "save").isFinishing());
        // Ad unit ids are ignored and the key falls back to "back", which is off.
        for (String unitId : new String[]{"R-M-123-4", "demo-interstitial-yandex", "ca-app-pub-1/2", "a~b"}) {
            // Each id fails to name a placement, so the key becomes "back", whose flag is still
            // off.
            assertTrue(unitId, start(null, unitId).isFinishing());
        }
        SettingsHelper.setBoolean(app, "back", true);
        // Once "back" is on, both an ad unit id and a missing extra lead to a waiting screen.
        assertFalse(start(null, "R-M-123-4").isFinishing());
        assertFalse(start(null, null).isFinishing());
    }
}
