/*
 * Loads and shows Google Mobile Ads interstitial and rewarded video ads, using ad unit ids from
 * string resources and the context given to the constructor. Each show method shows the ad held in
 * its field when that ad reports loaded and the caller passes true. Otherwise it replaces the
 * field with a fresh request, and the listener shows the new ad on load only if true was passed. A
 * call with false therefore preloads an ad that a later call with true can show at once. The two
 * ad kinds are kept in separate fields.
 */
package tools;

import android.content.Context;
import android.util.Log;

import com.zallemex.carlovers.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class AdManager {

    private Context context;
    private InterstitialAd interstitialAd;
    RewardedVideoAd rewardedAd;

    public AdManager(Context context) {
        this.context = context;
    }


    /**
     * With true and a loaded ad, the ad is shown at once. Every other case, including a loaded ad
     * with false, drops the held ad and starts a new load.
     */
    public void showInterstitial(final boolean showWhenLoaded) {
        if (interstitialAd != null && interstitialAd.isLoaded() && showWhenLoaded) {
            interstitialAd.show();

        } else {

            // The listener shows loadingAd rather than the field, so a later call that replaces
            // interstitialAd cannot make this callback show a different ad.
            final InterstitialAd loadingAd = new InterstitialAd(context);
            interstitialAd = loadingAd;
            interstitialAd.setAdUnitId(context.getString(R.string.admob_interstitial_id));
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
            interstitialAd.setAdListener(new AdListener() {
                public void onAdLoaded() {
                    if (showWhenLoaded)
                        loadingAd.show();
                }

                public void onAdOpened() {
                }

                public void onAdLeftApplication() {
                }

                public void onAdClosed() {
                }

                @Override
                public void onAdFailedToLoad(int i) {
                }
            });
        }

    }


    /**
     * Same pattern as showInterstitial: false always starts a fresh load and true shows an
     * existing ad when its isLoaded() allows.
     */
    public void showRewardedVideo(final boolean showWhenLoaded) {
        if (rewardedAd != null && rewardedAd.isLoaded() && showWhenLoaded) {
            rewardedAd.show();
        } else {

            rewardedAd = MobileAds.getRewardedVideoAdInstance(context);
            rewardedAd.loadAd(context.getString(R.string.admob_rewarded_id), new AdRequest.Builder().build());
            rewardedAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {

                @Override
                public void onRewardedVideoAdLoaded() {
                    Log.i("sdfdsfsd", "onRewardedVideoStarted");
                    // Reads the field again, so if another call replaced rewardedAd before this
                    // load finished, the newer ad is the one checked and shown.
                    if (rewardedAd != null && rewardedAd.isLoaded() && showWhenLoaded) {
                        rewardedAd.show();
                    }
                }

                @Override
                public void onRewardedVideoAdOpened() {
                    Log.i("sdfdsfsd", "onRewardedVideoStarted");
                }

                @Override
                public void onRewarded(RewardItem rewardItem) {
                    Log.i("sdfdsfsd", "onRewarded");
                    // This toast is the only reward handling; the reward item's amount and type
                    // are not read.
                    AppUtils.showToast("Thank you . . . ");
                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int i) {
                    Log.i("sdfdsfsd", "onRewardedVideoAdFailedToLoad ");
                }

                @Override
                public void onRewardedVideoStarted() {
                    Log.i("sdfdsfsd", "onRewardedVideoStarted");
                }

                @Override
                public void onRewardedVideoAdClosed() {
                    Log.i("sdfdsfsd", "onRewardedVideoAdClosed");
                }

                @Override
                public void onRewardedVideoAdLeftApplication() {
                }


            });
        }


    }


}
