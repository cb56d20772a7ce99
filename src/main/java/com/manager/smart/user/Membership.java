/*
 * Defers to PremiumManager, so it follows the billing service's paid flag.
 */
package com.manager.smart.user;

/**
 * Premium status as the recycle bin screen asks for it.
 */
public class Membership {

    public static boolean isPremium() {
        return PremiumManager.isPremium();
    }
}
