/*
 * Always returns null for a contract name, whatever id is passed.
 */
package com.adventnet.servicedesk.utils;

/**
 * Billing lookups of an edition without MSP billing: there are no contracts.
 */
public class MSPBillingUtilStub {

    public String getContractNameFromContractId(Long contractId) {
        return null;
    }
}
