/*
 * Ads are always on: isAdsEnabled returns true, and the other two switches defer to it.
 */
package com.manager.smart.user;

/**
 * Switches for the ads the screens show to users without premium.
 */
public class AdConfig {

    public static boolean isAdsEnabled() {
        return true;
    }

    public static boolean isAdEnabled() {
        return isAdsEnabled();
    }

    public static boolean isDesktopAdsEnabled() {
        return isAdsEnabled();
    }

    /** How long a loaded desktop ad stays before a new one is requested. */
    public static long getRefreshInterval() {
        // 60 seconds, in milliseconds.
        return 60 * 1000L;
    }
}
