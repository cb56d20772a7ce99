/*
 * Stand-in for Google Mobile Ads' AdLoader. Nothing leaves the machine: loadAd
 * hands a plain text house content ad to the content listener.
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

    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    public void loadAd(AdRequest request) {
        // The ad arrives later on the main thread, as with the library, but here the request is
        // ignored and loading never fails.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                builder.contentListener.onContentAdLoaded(new HouseAd(builder.context));
            }
        });
    }

    public static class Builder {
        private final Context context;
        private NativeContentAd.OnContentAdLoadedListener contentListener;

        /**
         * The ad unit id is ignored here, while the library sends it with each request.
         */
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

        /** The house ad always loads, so this listener is never called. */
        public Builder withAdListener(AdListener listener) {
            return this;
        }

        /**
         * The options are ignored and change nothing about the house ad.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }

    /** Headline, body, call to action and advertiser; no images. */
    private static class HouseAd extends NativeContentAd {
        private final Context context;

        HouseAd(Context context) {
            this.context = context;
        }

        @Override
        public CharSequence getHeadline() {
            return context.getText(R.string.house_ad_headline);
        }

        @Override
        public CharSequence getBody() {
            return context.getText(R.string.house_ad_body);
        }

        @Override
        public CharSequence getCallToAction() {
            return context.getText(R.string.house_ad_call_to_action);
        }

        @Override
        public CharSequence getAdvertiser() {
            return context.getText(R.string.house_ad_advertiser);
        }

        @Override
        public List<NativeAd.Image> getImages() {
            return Collections.emptyList();
        }

        @Override
        public NativeAd.Image getLogo() {
            return null;
        }
    }
}
