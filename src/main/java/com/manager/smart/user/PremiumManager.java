/*
 * Premium is exactly BillingService.isPaid(). Membership and UserState route their premium checks
 * here.
 */
package com.manager.smart.user;

import com.velvatra.billing.BillingService;

/**
 * Whether the user has the premium upgrade, as the billing service reports it.
 */
public class PremiumManager {

    public static boolean isPremium() {
        return BillingService.isPaid();
    }
}
