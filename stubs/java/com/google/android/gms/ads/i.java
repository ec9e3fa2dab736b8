package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.b_2;

/**
 * Stand-in for Google Mobile Ads (not served here), under the names the app calls: MobileAds.
 * Nothing is ever loaded or shown.
 */
public class i {

    public static void a(Context context, String appId) {
    }

    /** The rewarded video ad. */
    public static b_2 a(Context context) {
        return new b_2();
    }
}
