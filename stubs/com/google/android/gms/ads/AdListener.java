/*
 * Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads.AdListener).
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }
}
