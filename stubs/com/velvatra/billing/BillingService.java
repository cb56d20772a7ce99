/*
 * Stand-in for the app-store billing service: it answers that nothing has been bought and refuses
 * every promo code. Only a test's own call to setPaidForTest may set it paid; no start, setting,
 * date or code of the app does.
 */
package com.velvatra.billing;

public final class BillingService {
    private static volatile boolean paid;

    private BillingService() {
    }

    public static boolean isPaid() {
        return paid;
    }

    /** Redeems a promo code with the store: every code is refused. */
    public static boolean redeemPromoCode(String code) {
        return false;
    }

    /** For tests only. */
    public static void setPaidForTest(boolean value) {
        paid = value;
    }
}
