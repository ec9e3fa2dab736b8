package com.google.android.gms.ads.reward;

/**
 * Stand-in for Google Mobile Ads' rewarded video listener (not served here); a(int) is the failed
 * load, the only call the stand-in makes.
 */
public interface c {
    void a();

    void b();

    void a(a_2 rewardItem);

    void a(int errorCode);

    void c();

    void d();

    void e();
}
