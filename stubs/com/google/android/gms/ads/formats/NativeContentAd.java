/*
 * Stand-in for Google Mobile Ads' NativeContentAd (com.google.android.gms.ads.formats.NativeContentAd),
 * getters under their obfuscated names.
 */
package com.google.android.gms.ads.formats;

import java.util.List;

public abstract class NativeContentAd extends NativeAd {

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }

    /** getHeadline. */
    public abstract CharSequence b();

    /** getBody. */
    public abstract CharSequence d();

    /** getCallToAction. */
    public abstract CharSequence f();

    /** getAdvertiser. */
    public abstract CharSequence g();

    /** getImages. */
    public abstract List<NativeAd.Image> c();

    /** getLogo. */
    public abstract NativeAd.Image e();
}
