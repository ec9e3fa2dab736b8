package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' ad listener (not served here): a(int) is told a load failed.
 */
public abstract class a_2 {

    public void a(int errorCode) {
    }
}
