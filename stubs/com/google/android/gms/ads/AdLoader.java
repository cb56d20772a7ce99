/*
 * Stand-in for Google Mobile Ads' AdLoader (com.google.android.gms.ads.AdLoader); Builder.a() = build.
 * Nothing leaves the machine: loadAd hands a plain text house ad, as a content ad, to the content
 * listener on the main thread (or, with no content listener, reports "no fill" to the AdListener).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.velvatra.infinite.free.R;

import java.util.Collections;
import java.util.List;

public class AdLoader {

    /** AdRequest.ERROR_CODE_NO_FILL. */
    private static final int ERROR_CODE_NO_FILL = 3;

    private final Context context;
    private final NativeContentAd.OnContentAdLoadedListener contentListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        context = builder.context;
        contentListener = builder.contentListener;
        adListener = builder.adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (contentListener != null) {
                    contentListener.onContentAdLoaded(new HouseAd(context));
                } else if (adListener != null) {
                    adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public static class Builder {
        private final Context context;
        private NativeContentAd.OnContentAdLoadedListener contentListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
        }

        /** The house ad is a content ad, so this listener is never called. */
        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            contentListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        /** build. */
        public AdLoader a() {
            return new AdLoader(this);
        }
    }

    /** The plain text house ad: headline, body, call to action and advertiser; no images. */
    private static class HouseAd extends NativeContentAd {
        private final Context context;

        HouseAd(Context context) {
            this.context = context;
        }

        @Override
        public CharSequence b() {
            return context.getText(R.string.house_ad_headline);
        }

        @Override
        public CharSequence d() {
            return context.getText(R.string.house_ad_body);
        }

        @Override
        public CharSequence f() {
            return context.getText(R.string.house_ad_call_to_action);
        }

        @Override
        public CharSequence g() {
            return context.getText(R.string.house_ad_advertiser);
        }

        @Override
        public List<NativeAd.Image> c() {
            return Collections.emptyList();
        }

        @Override
        public NativeAd.Image e() {
            return null;
        }
    }
}
