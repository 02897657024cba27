/*
 * Gives fixed answers whatever the input: no account for any request and no permission to view
 * billing contracts.
 */
package com.adventnet.servicedesk.utils;

/**
 * Request account lookups of an edition without MSP accounts.
 */
public class MSPDeskUtilStub {

    /**
     * Requests belong to no account.
     */
    public Long getWOAccountId(Long workOrderId) {
        return null;
    }

    /**
     * Billing contracts exist only in the MSP edition.
     */
    public boolean hasPermissionToViewAssociatedBillingContract() {
        return false;
    }
}
