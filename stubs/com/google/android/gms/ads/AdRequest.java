/*
 * Stand-in for Google Mobile Ads' AdRequest; Builder.a() = build.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest a() {
            return new AdRequest();
        }
    }
}
