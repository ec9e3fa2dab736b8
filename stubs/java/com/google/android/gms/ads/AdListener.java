/*
 * Only the load-failure callback is defined here, unlike the library's listener.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' ad listener (not served here): onAdFailedToLoad(int) is told a
 * load failed.
 */
public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }
}
