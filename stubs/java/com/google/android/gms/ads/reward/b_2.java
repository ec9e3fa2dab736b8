package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.c_2;
import com.google.android.gms.ads.h;

/**
 * Stand-in for Google Mobile Ads' rewarded video ad (not served here): a load always fails with
 * "no fill", so a() (loaded?) stays false and b() (show) has nothing to show.
 */
public class b_2 {

    private c listener;

    public void a(c listener) {
        this.listener = listener;
    }

    public void a(String adUnitId, c_2 request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.a(h.ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean a() {
        return false;
    }

    public void b() {
    }
}
