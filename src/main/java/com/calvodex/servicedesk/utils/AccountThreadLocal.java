/*
 * Keeps a per-thread account id in a ThreadLocal. Setting null removes the entry instead of
 * storing null, so a pooled thread does not keep an earlier request's account, and getAccountId
 * then returns null.
 */
package com.calvodex.servicedesk.utils;

/**
 * Holds the account that the current thread works for. An MSP setup runs each request of an
 * account with its account id set here; a setup without accounts leaves it null.
 */
public class AccountThreadLocal {

    private static final ThreadLocal<Long> ACCOUNT_ID = new ThreadLocal<Long>();

    public static Long getAccountId() {
        return ACCOUNT_ID.get();
    }

    /**
     * Sets the account of the current thread; null clears it.
     */
    public static void setAccountId(Long accountId) {
        if (accountId == null) {
            ACCOUNT_ID.remove();
        } else {
            ACCOUNT_ID.set(accountId);
        }
    }
}
