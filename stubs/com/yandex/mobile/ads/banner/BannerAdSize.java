// Stand-in for the Yandex Mobile Ads SDK (not served here): plain, offline, never delivers ads.
package com.yandex.mobile.ads.banner;

import android.content.Context;

/** Passed to BannerAdView.setAdSize; the stand-in's banner takes no room, so no size is kept. */
public final class BannerAdSize {
    private BannerAdSize() {
    }

    public static BannerAdSize stickySize(Context context, int widthDp) {
        return new BannerAdSize();
    }
}
