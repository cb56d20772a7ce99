/*
 * Stand-in for Google Mobile Ads' VideoController (com.google.android.gms.ads.VideoController).
 * The house ads of the AdLoader stand-in have no video.
 */
package com.google.android.gms.ads;

public class VideoController {

    /** VideoController.VideoLifecycleCallbacks; a() = onVideoEnd. */
    public abstract static class VideoLifecycleCallbacks {
        public void a() {
        }
    }

    private VideoLifecycleCallbacks callbacks;

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** hasVideoContent. */
    public boolean b() {
        return false;
    }
}
