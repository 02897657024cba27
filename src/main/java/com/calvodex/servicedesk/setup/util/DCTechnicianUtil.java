/*
 * Looks up the login behind a technician's account in two reads, AaaAccount for its LOGIN_ID and
 * then AaaLogin for that login's user, name and domain. The answer is an empty object when the
 * account or login is missing, and whatever was gathered when a read fails.
 */
package com.calvodex.servicedesk.setup.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Technicians as the endpoint management (UEM) server knows them: the login a technician's
 * account signs in to the UEM console with.
 */
public class DCTechnicianUtil {

    private static Logger logger = Logger.getLogger(DCTechnicianUtil.class.getName());

    private static DCTechnicianUtil dcTechnicianUtil = null;

    private DCTechnicianUtil() {
    }

    /**
     * Synchronized, so concurrent first calls still create one shared instance.
     */
    public static synchronized DCTechnicianUtil getInstance() {
        if (dcTechnicianUtil == null) {
            dcTechnicianUtil = new DCTechnicianUtil();
        }
        return dcTechnicianUtil;
    }

    /**
     * The login of the account (AaaAccount -> AaaLogin): {"account_id", "login_id", "user_id",
     * "login_name", "domain_name"}; empty when the account is unknown.
     */
    public JSONObject getDCLoginDetails(Long accountId) {
        JSONObject details = new JSONObject();
        if (accountId == null) {
            return details;
        }
        try {
            DataObject accountDO = DataAccessUtil.getInstance().get("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), accountId, 0));
            // An unknown account and an account whose login row is missing both give the same
            // empty object.
            if (!accountDO.containsTable("AaaAccount")) {
                return details;
            }
            Object loginId = accountDO.getFirstValue("AaaAccount", "LOGIN_ID");
            DataObject loginDO = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0));
            if (!loginDO.containsTable("AaaLogin")) {
                return details;
            }
            // The fields are put only after both rows are found, so a non-empty answer always
            // comes from an existing login.
            details.put("account_id", accountId);
            details.put("login_id", loginId);
            details.put("user_id", loginDO.getFirstValue("AaaLogin", "USER_ID"));
            details.put("login_name", loginDO.getFirstValue("AaaLogin", "NAME"));
            Object domain = loginDO.getFirstValue("AaaLogin", "DOMAINNAME");
            // A null domain is stored as JSONObject.NULL because putting plain null would remove
            // the key; domain_name is therefore always present in a filled answer.
            details.put("domain_name", domain == null ? JSONObject.NULL : domain);
        } catch (Exception e) {
            // The exception is logged and the answer keeps the fields put before it.
            logger.log(Level.WARNING, "Unable to read the login of account " + accountId, e);
        }
        return details;
    }
}
