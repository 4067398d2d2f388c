// Stand-in for the Yandex Mobile Ads SDK (not served here): plain, offline, never delivers ads.
package com.yandex.mobile.ads.common;

/** Handed to onAdFailedToLoad: every load of the stand-in fails. */
public class AdRequestError {
}
