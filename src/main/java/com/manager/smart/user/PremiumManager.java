package com.manager.smart.user;

import com.velvatra.billing.BillingService;

/**
 * Whether the user has the premium upgrade, as the billing service reports it.
 */
public class PremiumManager {

    public static boolean isPremium() {
        return BillingService.isPaid();
    }

    /** Hands an entered promo code to the billing service; true if the service accepted it. */
    public static boolean redeemPromoCode(String code) {
        return BillingService.redeemPromoCode(code);
    }
}
