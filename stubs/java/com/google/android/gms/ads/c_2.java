package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' ad request (not served here), built by a_2.a().
 */
public class c_2 {

    public static class a_2 {
        public c_2 a() {
            return new c_2();
        }
    }
}
