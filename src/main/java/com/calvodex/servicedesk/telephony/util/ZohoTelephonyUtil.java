/*
 * Bridges the help desk and a cloud telephony data service whose base address comes from the
 * cloudtelephony.url setting, falling back to a local default. getZTInfo packages what the phone
 * bar needs, and isDMSAlive probes the service's /health path. The directory calls POST new users
 * to /users and DELETE them under /users/<id>. addOrRemoveUsersForZohoTelephony chooses between
 * adding and removing from the entity name and event type, and delegates removal to
 * removeUserFromPBonChangeasUser. url() asks for the setting on every call rather than holding the
 * address in a field.
 */
package com.calvodex.servicedesk.telephony.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.integrations.OutsideServerCall;
import com.calvodex.servicedesk.server.ServiceDeskServer;

/**
 * The cloud telephony integration: its user directory follows the help desk's technicians, and
 * its data service (setting cloudtelephony.url) serves the web client's phone bar.
 */
public class ZohoTelephonyUtil {
    private static Logger logger = Logger.getLogger(ZohoTelephonyUtil.class.getName());

    private static ZohoTelephonyUtil util = new ZohoTelephonyUtil();

    private ZohoTelephonyUtil() {
    }

    public static ZohoTelephonyUtil getInstance() {
        return util;
    }

    private static String url() {
        return ServiceDeskServer.getSetting("cloudtelephony.url", "http://localhost:9090");
    }

    /** What the phone bar of the user needs: {"user", "account_id", "service_url"}. */
    public JSONObject getZTInfo(String currentUser, Long accountId) {
        JSONObject info = new JSONObject();
        info.put("user", currentUser);
        // A null account id is written as JSON null, so the "account_id" key is always present.
        info.put("account_id", accountId == null ? JSONObject.NULL : accountId);
        info.put("service_url", url());
        return info;
    }

    /** The data service answers. */
    public Boolean isDMSAlive() {
        try {
            // Success depends only on the response status; the body is not read.
            return OutsideServerCall.call("GET", url() + "/health", null, null, null).isSuccess();
        } catch (Exception e) {
            logger.log(Level.INFO, "Cloud telephony data service not reachable: " + e);
            return Boolean.FALSE;
        }
    }

    /** There is one portal, the IT portal: every technician belongs to it. */
    public Boolean isTechinITPortal(Long techId) {
        // The user type is compared with "Technician" case-sensitively; any other type, or null,
        // gives false.
        return "Technician".equals(ServiceDeskUtil.getInstance().getUserType(techId));
    }

    /**
     * A technician added (or updated) in the help desk joins the telephony directory; a
     * technician updated into a requester leaves it.
     */
    public void addOrRemoveUsersForZohoTelephony(JSONObject userBean, APIRequest apiRequest, String entityName, EntityEvent event) throws Exception {
        // optLong gives 0 when the bean has no "id".
        Long userId = userBean.optLong("id");
        // A technician entity is posted on add and update alike; the response status is only
        // logged, not checked.
        if ("technician".equals(entityName)) {
            JSONObject user = new JSONObject().put("id", userId).put("name", userBean.optString("name")).put("email_id", userBean.optString("email_id"));
            OutsideServerCall.Response response = OutsideServerCall.call("POST", url() + "/users", null, "application/json", user.toString());
            logger.log(Level.INFO, "User {0} added to the telephony directory: {1}", new Object[]{userId, response.status});
        } else if (event.getType() != EventType.ADD) {
            removeUserFromPBonChangeasUser(userId, entityName);
        }
    }

    /** Removes the user from the telephony directory (e.g. a technician turned requester). */
    public void removeUserFromPBonChangeasUser(Long userId, String entityName) throws Exception {
        // Removal is by user id in the path. A failing status is only logged, while an exception
        // from the call propagates to the caller.
        OutsideServerCall.Response response = OutsideServerCall.call("DELETE", url() + "/users/" + userId, null, null, null);
        logger.log(Level.INFO, "User {0} ({1}) removed from the telephony directory: {2}", new Object[]{userId, entityName, response.status});
    }
}
