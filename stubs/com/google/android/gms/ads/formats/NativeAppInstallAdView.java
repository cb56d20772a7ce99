/*
 * Stand-in for Google Mobile Ads' NativeAppInstallAdView: keeps the asset views
 * the code reads back; the code registers no price, store or rating view.
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NativeAppInstallAdView extends NativeAdView {

    private View iconView;

    public NativeAppInstallAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconView(View view) {
        iconView = view;
    }

    public View getIconView() {
        return iconView;
    }

    /**
     * Dropped here, unlike the library, which keeps it as the ad's image asset view.
     */
    public void setImageView(View view) {
    }

    public void setMediaView(MediaView view) {
    }

    public View getPriceView() {
        return null;
    }

    public View getStoreView() {
        return null;
    }

    public View getStarRatingView() {
        return null;
    }
}
