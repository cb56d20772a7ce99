package com.manager.smart.user;

/**
 * Switches for the ads the screens show to users without premium.
 */
public class AdConfig {
    /** How long a loaded desktop ad stays before a new one is requested. */
    private static final long REFRESH_INTERVAL_MS = 60 * 1000L;

    /** Whether screens may show ad cards at all. */
    public static boolean isAdsEnabled() {
        return true;
    }

    public static boolean isAdEnabled() {
        return isAdsEnabled();
    }

    /** Whether the start screen may show its ad. */
    public static boolean isDesktopAdsEnabled() {
        return isAdsEnabled();
    }

    public static long getRefreshInterval() {
        return REFRESH_INTERVAL_MS;
    }
}
