/*
 * Stand-in for Google Mobile Ads' NativeContentAd. Getters: b headline, d body, f call to action,
 * g advertiser, c images, e logo.
 */
package com.google.android.gms.ads.formats;

import java.util.List;

public abstract class NativeContentAd extends NativeAd {

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }

    public abstract CharSequence b();

    public abstract CharSequence d();

    public abstract CharSequence f();

    public abstract CharSequence g();

    public abstract List<NativeAd.Image> c();

    public abstract NativeAd.Image e();
}
