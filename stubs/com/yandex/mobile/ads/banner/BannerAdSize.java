// Stand-in for the Yandex Mobile Ads SDK (not served here): plain, offline, never delivers ads.
package com.yandex.mobile.ads.banner;

import android.content.Context;

public final class BannerAdSize {
    private final int widthDp;
    private final int heightDp;

    private BannerAdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    /** A sticky banner spans the given width; its height grows with it, between 50 and 90 dp. */
    public static BannerAdSize stickySize(Context context, int widthDp) {
        int heightDp = Math.max(50, Math.min(90, widthDp * 15 / 100));
        return new BannerAdSize(widthDp, heightDp);
    }

    @Override
    public String toString() {
        return widthDp + "x" + heightDp + "dp";
    }
}
