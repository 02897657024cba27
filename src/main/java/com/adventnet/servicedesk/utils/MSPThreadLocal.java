/*
 * Delegates to AccountThreadLocal, so the value is whatever was set for the calling thread.
 */
package com.adventnet.servicedesk.utils;

import com.calvodex.servicedesk.utils.AccountThreadLocal;

/**
 * The MSP account the current thread works for; null outside an MSP setup.
 */
public class MSPThreadLocal {

    public static Long getAccountId() {
        return AccountThreadLocal.getAccountId();
    }
}
