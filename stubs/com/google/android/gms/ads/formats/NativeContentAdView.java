/*
 * Stand-in for Google Mobile Ads' NativeContentAdView: keeps the asset views
 * registered with it; the code registers no advertiser or logo view.
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NativeContentAdView extends NativeAdView {

    private View imageView;

    public NativeContentAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageView(View view) {
        imageView = view;
    }

    public View getImageView() {
        return imageView;
    }

    /**
     * Always null here, while the library returns the registered advertiser view.
     */
    public View getAdvertiserView() {
        return null;
    }

    public View getLogoView() {
        return null;
    }
}
