/*
 * Defers to AdConfig.isAdsEnabled, so it follows the global switch.
 */
package com.manager.smart.user;

/**
 * Whether the recycle bin may show its ad card.
 */
public class AdPolicy {

    public static boolean shouldShowAds() {
        return AdConfig.isAdsEnabled();
    }
}
