// Stand-in for the Yandex Mobile Ads SDK (not served here): plain, offline, never delivers ads.
package com.yandex.mobile.ads.common;

public class AdError {
    private final String description;

    public AdError(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "AdError(" + description + ")";
    }
}
