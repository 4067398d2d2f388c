/*
 * Shows an interstitial ad between screens when a named placement is switched on in settings.
 * onCreate resolves the placement key from the launching intent and reads its flag. It then either
 * finishes at once or starts a load and a 10 s timer on the main looper. The load listener only
 * records the ad; showAd, run by the timer, shows it or gives up. The result code it sets tells
 * the caller what happened: 100 placement off, 101 no ad or failed show, 102 ad dismissed.
 */
package com.ralrevex.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.ralrevex.lib.SettingsHelper;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;

public class LoadingAdsActivity extends AppCompatActivity {
    /**
     * Intent extra holding the placement key, which is also the settings key whose boolean enables
     * the ad.
     */
    public static final String EXTRA_PLACEMENT_KEY = "placementKey";

    private InterstitialAd mInterstitialAd;
    private InterstitialAdLoader mInterstitialAdLoader;

    private String placementKey;
    private String adUnitId;

    /**
     * Set only by the load listener; showAd needs both this and a non-null mInterstitialAd before
     * it shows anything.
     */
    private boolean isAdLoaded = false;
    /**
     * Delay before showAd runs. The ad is shown only when this fires, so a loaded ad still waits
     * the full 10 s, and an ad that has not loaded by then counts as missing.
     */
    private static final long ADS_LOAD_TIMEOUT_MS = 10000;
    private Handler mainHandler;

    /**
     * Held as one instance so removeCallbacks in cancelShowAdTimeout matches and drops the same
     * posted runnable.
     */
    private final Runnable showAdTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            showAd();
        }
    };

    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, which is why the window is set up
        // first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        setContentView(com.ixvoro.photo.apps.hair.color.change.R.layout.loading_screen);

        mainHandler = new Handler(Looper.getMainLooper());

        View splashView = findViewById(com.ixvoro.photo.apps.hair.color.change.R.id.splash_loading);
        TextView tvAppear = findViewById(com.ixvoro.photo.apps.hair.color.change.R.id.tvAppear);

        // getIdentifier returns 0 when no animation of that name exists, and the loading view then
        // stays static.
        int resId = getResources().getIdentifier("progress_anim", "anim", getPackageName());
        if (resId != 0 && splashView != null) {
            Animation anim = AnimationUtils.loadAnimation(this, resId);
            anim.setDuration(800);
            splashView.startAnimation(anim);
        }

        Intent intent = getIntent();

        String pk = null;
        if (intent != null) {
            pk = intent.getStringExtra(EXTRA_PLACEMENT_KEY);
        }
        placementKey = pk;

        // Resolution order is the placementKey extra, then the interstitialId extra unless it
        // looks like an ad unit id, then "back". For example, interstitialId "home" gives "home",
        // while interstitialId "R-M-1" is rejected and gives "back".
        if (placementKey == null || placementKey.isEmpty()) {
            String fromExtra = (intent != null) ? intent.getStringExtra("interstitialId") : null;

            if (fromExtra != null && !fromExtra.isEmpty()) {
                // The extra may hold an ad unit id instead of a placement key; those are ignored.
                boolean looksLikeAdUnitId =
                        fromExtra.contains("~")
                                || fromExtra.startsWith("R-M-")
                                || fromExtra.contains("demo-interstitial")
                                || fromExtra.startsWith("ca-app-pub-");

                if (!looksLikeAdUnitId) {
                    placementKey = fromExtra;
                }
            }
        }

        if (placementKey == null || placementKey.isEmpty()) {
            placementKey = "back";
        }

        adUnitId = getString(com.ixvoro.photo.apps.hair.color.change.R.string.adUnitIdInterstitial);
        // A flag never stored reads as the default false, so the activity closes with result 100
        // before any ad is requested.
        if (!SettingsHelper.getBoolean(this, placementKey, false)) {
            setResult(100);
            finish();
            return;
        }

        loadInterstitialAd();
        mainHandler.postDelayed(showAdTimeoutRunnable, ADS_LOAD_TIMEOUT_MS);
    }

    private void cancelShowAdTimeout() {
        if (mainHandler != null) {
            mainHandler.removeCallbacks(showAdTimeoutRunnable);
        }
    }

    /**
     * Runs once the ad is shown or dismissed so the loading views don't show behind or after it;
     * clearing the animation first stops it running while hidden.
     */
    private void hideLoadingScreenUnderAd() {
        View bgImage = findViewById(com.ixvoro.photo.apps.hair.color.change.R.id.bgImage);
        if (bgImage != null) {
            bgImage.setVisibility(View.INVISIBLE);
        }

        TextView tvAppear = findViewById(com.ixvoro.photo.apps.hair.color.change.R.id.tvAppear);
        if (tvAppear != null) {
            tvAppear.setVisibility(View.INVISIBLE);
        }

        View splashView = findViewById(com.ixvoro.photo.apps.hair.color.change.R.id.splash_loading);
        if (splashView != null) {
            splashView.clearAnimation();
            splashView.setVisibility(View.INVISIBLE);
        }
    }

    private void loadInterstitialAd() {


        // The listener is attached before loadAd so no callback is missed; neither callback calls
        // showAd, which leaves showing to the timer.
        mInterstitialAdLoader = new InterstitialAdLoader(this);
        mInterstitialAdLoader.setAdLoadListener(new InterstitialAdLoadListener() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                mInterstitialAd = ad;
                isAdLoaded = true;
            }

            @Override
            public void onAdFailedToLoad(@NonNull AdRequestError error) {
                isAdLoaded = false;
            }
        });

        final AdRequestConfiguration adRequestConfiguration =
                new AdRequestConfiguration.Builder(adUnitId).build();

        mInterstitialAdLoader.loadAd(adRequestConfiguration);
    }

    private void showAd() {
        cancelShowAdTimeout();

        if (mInterstitialAd != null && isAdLoaded) {
            mInterstitialAd.setAdEventListener(new InterstitialAdEventListener() {
                @Override
                public void onAdShown() {
                    hideLoadingScreenUnderAd();
                }

                @Override
                public void onAdFailedToShow(@NonNull AdError adError) {
                    // Turns the placement off, so later launches with the same key end with result
                    // 100 while the stored flag stays false.
                    SettingsHelper.setBoolean(self(), placementKey, false);
                    setResult(101);
                    finish();
                }

                @Override
                public void onAdDismissed() {
                    hideLoadingScreenUnderAd();
                    // 102 marks a normal dismissal, unlike 101 for a failed show or missing ad, so
                    // the caller can tell them apart.
                    setResult(102);
                    finish();
                }

                @Override
                public void onAdClicked() {

                }

                @Override
                public void onAdImpression(@Nullable ImpressionData impressionData) {

                }
            });
            mInterstitialAd.show(this);
        } else {
            // Reached when the load failed or had not finished within the timeout; the placement
            // is switched off the same way as a failed show.
            SettingsHelper.setBoolean(self(), placementKey, false);
            setResult(101);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the pending timer so showAd cannot run on a destroyed activity, for example when
        // the user leaves within the 10 s.
        cancelShowAdTimeout();

        if (mInterstitialAd != null) {
            // Detaching the listener stops ad callbacks from calling setResult or finish on this
            // destroyed instance.
            mInterstitialAd.setAdEventListener(null);
            mInterstitialAd = null;
        }

        mInterstitialAdLoader = null;

        super.onDestroy();
    }

    /**
     * Inside the anonymous listener, this refers to the listener, so self() supplies the activity
     * that SettingsHelper needs.
     */
    public AppCompatActivity self(){
        return this;
    }
}
