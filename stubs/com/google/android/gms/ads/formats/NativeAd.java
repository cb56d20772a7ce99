/*
 * Stand-in for Google Mobile Ads' NativeAd.
 */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {

    /** NativeAd.Image. */
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
