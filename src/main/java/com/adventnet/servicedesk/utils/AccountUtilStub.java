/*
 * Answers account questions as if there were a single account. Lookups of an account or its sales
 * rep give null. The site and technician lists ignore their arguments and return everything
 * ServiceDeskUtil holds.
 */
package com.adventnet.servicedesk.utils;

import java.util.Map;

/**
 * Account lookups of an edition without MSP accounts: no entity belongs to an account, and the
 * one implicit account holds every site and technician.
 */
public class AccountUtilStub {

    public Long getAccountForSite(Long siteId) {
        return null;
    }

    public Long getRequesterAccount(Long userId) {
        return null;
    }

    public Long getSalesRepForAccountId(Long accountId) {
        return null;
    }

    /**
     * Every site, id to name.
     */
    public Map getSitesForAccount(Long accountId) {
        return ServiceDeskUtil.getInstance().getAllSite();
    }

    /**
     * Every active technician, id to name.
     */
    public Map getAccountTechs(Long accountId, Long userId) {
        return ServiceDeskUtil.getInstance().getAllTechnician();
    }
}
