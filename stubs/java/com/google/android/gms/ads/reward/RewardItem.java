package com.google.android.gms.ads.reward;

/**
 * Stand-in for Google Mobile Ads' reward item (not served here); never handed out.
 */
public interface RewardItem {
}
