// Stand-in for the Yandex Mobile Ads SDK (not served here): plain, offline, never delivers ads.
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.view.View;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

/** An empty view: every load reports that no ad was loaded. */
public class BannerAdView extends View {
    private BannerAdEventListener listener;

    public BannerAdView(Context context) {
        super(context);
    }

    /** Takes no room: no ad is ever shown. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    /** Not kept: the stand-in requests no ads. */
    public void setAdUnitId(String adUnitId) {
    }

    /** Not kept: the view takes no room whatever the size. */
    public void setAdSize(BannerAdSize adSize) {
    }

    public void setBannerAdEventListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    /** Ends the banner: a load still pending reports nothing. */
    public void destroy() {
        listener = null;
    }

    public void loadAd(AdRequest request) {
        final AdRequestError error = new AdRequestError();
        post(() -> {
            if (listener != null) {
                listener.onAdFailedToLoad(error);
            }
        });
    }
}
