/*
 * Stand-in for Google Mobile Ads' NativeAppInstallAd (com.google.android.gms.ads.formats.NativeAppInstallAd),
 * getters under their obfuscated names.
 */
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoController;

import java.util.List;

public abstract class NativeAppInstallAd extends NativeAd {

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }

    /** getVideoController. */
    public abstract VideoController j();

    /** getHeadline. */
    public abstract CharSequence b();

    /** getBody. */
    public abstract CharSequence d();

    /** getCallToAction. */
    public abstract CharSequence f();

    /** getIcon. */
    public abstract NativeAd.Image e();

    /** getImages. */
    public abstract List<NativeAd.Image> c();

    /** getPrice. */
    public abstract CharSequence i();

    /** getStore. */
    public abstract CharSequence h();

    /** getStarRating. */
    public abstract Double g();
}
