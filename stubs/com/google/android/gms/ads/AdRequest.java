/*
 * Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads.AdRequest); Builder.a() = build.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        /** build. */
        public AdRequest a() {
            return new AdRequest();
        }
    }
}
