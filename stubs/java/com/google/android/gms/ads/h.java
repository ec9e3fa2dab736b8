package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Mobile Ads' interstitial ad (not served here): a load always fails with
 * "no fill", so a() (loaded?) stays false and b() (show) has nothing to show.
 */
public class h {

    public static final int ERROR_CODE_NO_FILL = 3;
    private a_2 listener;

    public h(Context context) {
    }

    public void a(String adUnitId) {
    }

    public void a(a_2 listener) {
        this.listener = listener;
    }

    public void a(c_2 request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.a(ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean a() {
        return false;
    }

    public void b() {
    }
}
