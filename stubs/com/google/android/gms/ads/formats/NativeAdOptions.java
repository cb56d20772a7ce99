/*
 * Stand-in for Google Mobile Ads' NativeAdOptions (com.google.android.gms.ads.formats.NativeAdOptions);
 * Builder.a() = build.
 */
package com.google.android.gms.ads.formats;

public class NativeAdOptions {

    private NativeAdOptions() {
    }

    public static class Builder {
        /** build. */
        public NativeAdOptions a() {
            return new NativeAdOptions();
        }
    }
}
