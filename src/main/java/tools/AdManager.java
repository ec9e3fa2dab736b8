package tools;

import android.content.Context;
import android.util.Log;

import com.zallemex.carlovers.R;
import com.google.android.gms.ads.c_2;
import com.google.android.gms.ads.h;
import com.google.android.gms.ads.i;

/**
 * Holds at most one interstitial and one rewarded ad. Each show call either shows the current one
 * or drops it and starts a new load.
 */
public class AdManager {

    private Context context;
    private h interstitialAd;
    com.google.android.gms.ads.reward.b_2 rewardedAd;

    public AdManager(Context context) {
        this.context = context;
    }


    /**
     * With showWhenLoaded false the call only preloads: it always builds and requests a new ad,
     * even if one already exists.
     */
    public void showInterstitial(final boolean showWhenLoaded) {
        if (interstitialAd != null && interstitialAd.a() && showWhenLoaded) {
            interstitialAd.b();

        } else {

            final h loadingAd = new h(context);
            interstitialAd = loadingAd;
            interstitialAd.a(context.getString(R.string.admob_interstitial_id));
            c_2 adRequest = new c_2.a_2().a();
            interstitialAd.a(adRequest);
            interstitialAd.a(new com.google.android.gms.ads.a_2() {
                public void a() {
                    // Shows from the callback only if the call asked to show. A preload waits for
                    // a later showInterstitial(true).
                    if (showWhenLoaded)
                        loadingAd.b();
                }

                public void b() {
                }

                public void c() {
                }

                public void d() {
                }

                @Override
                public void a(int i) {
                }
            });
        }

    }


    /**
     * Same pattern as showInterstitial: false always starts a fresh load and true shows an
     * existing ad when its a() allows.
     */
    public void showRewardedVideo(final boolean showWhenLoaded) {
        if (rewardedAd != null && rewardedAd.a() && showWhenLoaded) {
            rewardedAd.b();
        } else {

            rewardedAd = i.a(context);
            rewardedAd.a(context.getString(R.string.admob_rewarded_id), new c_2.a_2().a());
            rewardedAd.a(new com.google.android.gms.ads.reward.c() {

                @Override
                public void a() {
                    Log.i("sdfdsfsd", "onRewardedVideoStarted");
                    // Re-runs the outer check inside the callback, so a preload with
                    // showWhenLoaded false never shows here.
                    if (rewardedAd != null && rewardedAd.a() && showWhenLoaded) {
                        rewardedAd.b();
                    }
                }

                @Override
                public void b() {
                    Log.i("sdfdsfsd", "onRewardedVideoStarted");
                }

                @Override
                public void a(com.google.android.gms.ads.reward.a_2 rewardItem) {
                    Log.i("sdfdsfsd", "onRewarded");
                    AppUtils.showToast("Thank you . . . ");
                }

                @Override
                public void a(int i) {
                    Log.i("sdfdsfsd", "onRewardedVideoAdFailedToLoad ");
                }

                @Override
                public void c() {
                    Log.i("sdfdsfsd", "onRewardedVideoStarted");
                }

                @Override
                public void d() {
                    Log.i("sdfdsfsd", "onRewardedVideoAdClosed");
                }

                @Override
                public void e() {
                }


            });
        }


    }


}
