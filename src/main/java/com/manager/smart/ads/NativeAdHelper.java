/*
 * Loads native ads from the Google Mobile Ads SDK and turns them into views ready to show. Each
 * public show method passes its own ad unit and two layouts to loadNativeAd, then starts one
 * request on the loader it gets back. When an ad arrives, the matching layout is inflated, filled
 * by populateAppInstallView or populateContentView, and handed to the caller's AdViewCallback.
 * Nothing is cached between calls.
 */
package com.manager.smart.ads;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.velvatra.infinite.free.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.manager.smart.LogFactory;
import com.manager.smart.helper.ViewUtils;

import java.util.List;
import java.util.logging.Logger;

public class NativeAdHelper {

    private static final Logger logger = LogFactory.getLogger(NativeAdHelper.class);

    public enum AdState {
        LOADED,
        NOT_LOADED,
        SWIPED
    }

    /**
     * Registers the layout's asset views on adView and fills them from the ad. It then picks video
     * or a still image for the media area and binds the ad last with setNativeAd.
     */
    static void populateAppInstallView(NativeAppInstallAd nativeAppInstallAd, NativeAppInstallAdView adView) {
        // Get the video controller for the ad.
        VideoController vc = nativeAppInstallAd.getVideoController();

        // Pass a VideoLifecycleCallbacks object to the VideoController.
        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        // Registering each asset view is what lets the SDK treat taps on it as ad clicks. The
        // getters below read these same views back.
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));

        ((TextView) adView.getHeadlineView()).setText(nativeAppInstallAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAppInstallAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAppInstallAd.getCallToAction());
        // The icon view is filled only when the layout contains one.
        if (adView.getIconView() != null)
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAppInstallAd.getIcon().getDrawable());

        MediaView mediaHolder = (MediaView) adView.findViewById(com.velvatra.infinite.free.R.id.appinstall_media);
        ImageView mainImage = (ImageView) adView.findViewById(R.id.appinstall_image);

        // Show the video through the MediaView when the ad has video content, otherwise the first image.
        if (mediaHolder != null && mainImage != null) {
            if (vc.hasVideoContent()) {
                adView.setMediaView(mediaHolder);
                mainImage.setVisibility(View.GONE);
            } else {
                adView.setImageView(mainImage);
                mediaHolder.setVisibility(View.GONE);

                List<NativeAd.Image> images = nativeAppInstallAd.getImages();

                // Only the first image is shown. An empty or null list leaves mainImage as it was
                // inflated.
                if (images != null && images.size() > 0)
                    mainImage.setImageDrawable(images.get(0).getDrawable());
            }
        }

        // These three optional views are read from adView without being registered in this method,
        // so each block runs only if such a view is already set. A missing value uses INVISIBLE,
        // so the view keeps its space in the layout.
        if (adView.getPriceView() != null) {
            if (nativeAppInstallAd.getPrice() == null)
                adView.getPriceView().setVisibility(View.INVISIBLE);
            else {
                adView.getPriceView().setVisibility(View.VISIBLE);
                ((TextView) adView.getPriceView()).setText(nativeAppInstallAd.getPrice());
            }
        }

        if (adView.getStoreView() != null) {
            if (nativeAppInstallAd.getStore() == null) {
                adView.getStoreView().setVisibility(View.INVISIBLE);
            } else {
                adView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) adView.getStoreView()).setText(nativeAppInstallAd.getStore());
            }
        }

        if (adView.getStarRatingView() != null) {
            if (nativeAppInstallAd.getStarRating() == null)
                adView.getStarRatingView().setVisibility(View.INVISIBLE);
            else {
                ((RatingBar) adView.getStarRatingView()).setRating(nativeAppInstallAd.getStarRating().floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }
        }

        // Called after all asset views are registered, so the SDK binds the ad to a complete view.
        adView.setNativeAd(nativeAppInstallAd);
    }

    /**
     * Follows the same pattern for content ads, without a video branch. Headline, image, body and
     * call to action are registered and then filled; advertiser, image and logo are handled only
     * when their views exist.
     */
    static void populateContentView(NativeContentAd nativeContentAd, NativeContentAdView adView) {
        adView.setHeadlineView(adView.findViewById(com.velvatra.infinite.free.R.id.contentad_headline));
        adView.setImageView(adView.findViewById(com.velvatra.infinite.free.R.id.contentad_image));
        adView.setBodyView(adView.findViewById(com.velvatra.infinite.free.R.id.contentad_body));
        adView.setCallToActionView(adView.findViewById(com.velvatra.infinite.free.R.id.contentad_call_to_action));

        ((TextView) adView.getHeadlineView()).setText(nativeContentAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeContentAd.getBody());
        ((TextView) adView.getCallToActionView()).setText(nativeContentAd.getCallToAction());

        // Optional views are only filled when the layout provides them.
        if (adView.getAdvertiserView() != null)
            ((TextView) adView.getAdvertiserView()).setText(nativeContentAd.getAdvertiser());

        // Shows the first image if the ad has any.
        if (adView.getImageView() != null) {
            List<NativeAd.Image> images = nativeContentAd.getImages();

            if (images.size() > 0)
                ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
        }

        if (adView.getLogoView() != null) {
            NativeAd.Image logoImage = nativeContentAd.getLogo();

            // A missing logo hides the view with INVISIBLE, so the surrounding layout keeps its
            // shape.
            if (logoImage == null) {
                adView.getLogoView().setVisibility(View.INVISIBLE);
            } else {
                ((ImageView) adView.getLogoView()).setImageDrawable(logoImage.getDrawable());
                adView.getLogoView().setVisibility(View.VISIBLE);
            }
        }

        adView.setNativeAd(nativeContentAd);
    }

    /**
     * Receives the populated ad view; the caller decides where to attach it.
     */
    public interface AdViewCallback {
        void onViewReady(View adView);
    }

    /**
     * Accepts both formats, and the layout used depends on which one the network returns. Every
     * outcome, loaded or failed, passes the activity to ViewUtils.onAdLoadFinished.
     */
    private static AdLoader loadNativeAd(Activity activity, String adUnitId, int appInstallLayout,
                                         int contentLayout, AdViewCallback callback) {

        // The builder uses the activity as context together with the given ad unit. Nothing is
        // requested until loadAd is called on the result.
        return new AdLoader.Builder(activity, adUnitId)
                .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                        // Called before the null check, so the finish notice is sent even when
                        // activity is null.
                        ViewUtils.onAdLoadFinished(activity);

                        if (activity != null) {
                            NativeAppInstallAdView adView = (NativeAppInstallAdView) activity
                                    .getLayoutInflater()
                                    .inflate(appInstallLayout, null);

                            populateAppInstallView(ad, adView);
                            callback.onViewReady(adView);
                        }
                    }
                })
                .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd ad) {
                        ViewUtils.onAdLoadFinished(activity);

                        if (activity != null) {
                            NativeContentAdView view = (NativeContentAdView) activity
                                    .getLayoutInflater()
                                    .inflate(contentLayout, null);

                            populateContentView(ad, view);
                            callback.onViewReady(view);
                        }
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        ViewUtils.onAdLoadFinished(activity);
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder().build())
                .build();
    }

    /**
     * Each call builds a fresh loader and request. Calling again before the first load finishes
     * starts a second, independent load.
     */
    public static void showDesktopAd(Activity activity, AdViewCallback callback) {
        String adUnit = "YOUR_DESKTOP_AD_UNIT_ID";

        AdLoader adLoader = loadNativeAd(activity, adUnit, R.layout.ad_desktop_app_install,
                R.layout.ad_desktop_content, callback);

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Same flow as showDesktopAd, with the analysis ad unit and layouts.
     */
    public static void showAnalysisAd(Activity activity, AdViewCallback callback) {
        String adUnit = "YOUR_ANALYSIS_AD_UNIT_ID";

        AdLoader adLoader = loadNativeAd(activity, adUnit, R.layout.ad_analysis_app_install,
                R.layout.ad_analysis_content, callback);

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Same flow, with the recycle bin ad unit and layouts.
     */
    public static void showRecycleBinAd(Activity activity, AdViewCallback callback) {
        String adUnit = "YOUR_RECYCLE_BIN_AD_UNIT_ID";

        AdLoader adLoader = loadNativeAd(activity, adUnit, R.layout.ad_recyclebin_app_install,
                R.layout.ad_recyclebin_content, callback);

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Same flow, with the exit ad unit and layouts.
     */
    public static void showExitAd(Activity activity, AdViewCallback callback) {
        String adUnit = "YOUR_EXIT_AD_UNIT_ID";

        AdLoader adLoader = loadNativeAd(activity, adUnit, R.layout.ad_exit_app_install,
                R.layout.ad_exit_content, callback);

        adLoader.loadAd(new AdRequest.Builder().build());
    }
}
