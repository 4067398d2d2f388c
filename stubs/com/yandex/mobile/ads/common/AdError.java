// Stand-in for the Yandex Mobile Ads SDK (not served here): plain, offline, never delivers ads.
package com.yandex.mobile.ads.common;

/** Handed to onAdFailedToShow; the stand-in never shows an ad, so it never makes one. */
public class AdError {
}
