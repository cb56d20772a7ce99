/*
 * Stand-in for Google Mobile Ads' NativeAdOptions; Builder.a() = build.
 */
package com.google.android.gms.ads.formats;

public class NativeAdOptions {

    private NativeAdOptions() {
    }

    public static class Builder {
        public NativeAdOptions a() {
            return new NativeAdOptions();
        }
    }
}
