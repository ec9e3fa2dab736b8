package com.google.android.gms.ads.reward;

/**
 * Stand-in for Google Mobile Ads' rewarded video listener (not served here);
 * onRewardedVideoAdFailedToLoad(int) is the only call the stand-in makes.
 */
public interface RewardedVideoAdListener {
    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdOpened();

    void onRewarded(RewardItem rewardItem);

    void onRewardedVideoAdFailedToLoad(int errorCode);

    void onRewardedVideoStarted();

    void onRewardedVideoAdClosed();

    void onRewardedVideoAdLeftApplication();
}
