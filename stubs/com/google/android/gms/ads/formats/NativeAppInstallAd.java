/*
 * Stand-in for Google Mobile Ads' NativeAppInstallAd. Getters: j VideoController, b headline, d body,
 * f call to action, e icon, c images, i price, h store, g star rating.
 */
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoController;

import java.util.List;

public abstract class NativeAppInstallAd extends NativeAd {

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }

    public abstract VideoController j();

    public abstract CharSequence b();

    public abstract CharSequence d();

    public abstract CharSequence f();

    public abstract NativeAd.Image e();

    public abstract List<NativeAd.Image> c();

    public abstract CharSequence i();

    public abstract CharSequence h();

    public abstract Double g();
}
