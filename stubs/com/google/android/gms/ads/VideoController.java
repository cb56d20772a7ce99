/*
 * Stand-in for Google Mobile Ads' VideoController. The house ads of the AdLoader stand-in have no
 * video, so no video callback is ever made.
 */
package com.google.android.gms.ads;

public class VideoController {

    /** VideoController.VideoLifecycleCallbacks. */
    public abstract static class VideoLifecycleCallbacks {
        public void onVideoEnd() {
        }
    }

    /**
     * The callbacks are dropped here, unlike the library, which calls them for a video ad.
     */
    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
    }

    public boolean hasVideoContent() {
        return false;
    }
}
