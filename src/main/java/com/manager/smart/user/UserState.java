/*
 * Defers to PremiumManager, the same check Membership makes.
 */
package com.manager.smart.user;

/**
 * Premium status as the storage analysis screen asks for it.
 */
public class UserState {

    public static boolean isPremium() {
        return PremiumManager.isPremium();
    }
}
