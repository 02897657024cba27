/*
 * Hands out three shared instances, created once when the class loads, so every caller gets the
 * same objects.
 */
package com.adventnet.servicedesk.utils;

/**
 * Hands out the account, desk and billing utilities of the edition. The licence holds no MSP
 * edition, so these are the implementations without accounts.
 */
public class MSPFactory {

    /**
     * Static finals need no locking, and the getters never return null.
     */
    private static final AccountUtilStub ACCOUNT_UTIL = new AccountUtilStub();

    private static final MSPDeskUtilStub DESK_UTIL = new MSPDeskUtilStub();

    private static final MSPBillingUtilStub BILLING_UTIL = new MSPBillingUtilStub();

    public static AccountUtilStub getAccountUtil() {
        return ACCOUNT_UTIL;
    }

    public static MSPDeskUtilStub getMSPDeskUtil() {
        return DESK_UTIL;
    }

    public static MSPBillingUtilStub getMSPBillingUtil() {
        return BILLING_UTIL;
    }
}
