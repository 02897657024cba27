/*
 * Reads an ActionMenu row into JSON and decides from it whether the signed-in user may run that
 * menu. getMenuDetails turns the row into a JSONObject keyed by column name. isAllowedMenu checks
 * that JSON against the enabled flag, the technician check and the menu's role.
 * isADMPMenuAllowedFromSubHeader chains both after checking that the menu's SERVICEID is the
 * ADManager Plus integration's service id. One shared instance is made when the class loads and
 * handed out by getInstance.
 */
package com.calvodex.servicedesk.actionplugin.workorder.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;

/**
 * The menu actions of integrated products on requests (ActionMenu).
 */
public class RequestActionExecutionUtil {
    private static Logger logger = Logger.getLogger(RequestActionExecutionUtil.class.getName());

    /**
     * Columns copied into the menu JSON under their own names; ACCOUNTID is not in this list
     * because it is written separately under the lowercase key "accountid".
     */
    private static final String[] MENU_COLUMNS = {"MENUID", "MODULE", "NAME", "INTERNAL_NAME", "EXECUTOR", "EXECUTORTYPE", "HTML_LOAD", "SERVICEID", "THIRDPARTY_APP_ID", "ROLE", "IS_ENABLED"};

    private static RequestActionExecutionUtil util = new RequestActionExecutionUtil();

    private RequestActionExecutionUtil() {
    }

    public static RequestActionExecutionUtil getInstance() {
        return util;
    }

    /**
     * The menu's columns by name (MENUID, NAME, INTERNAL_NAME, EXECUTOR, EXECUTORTYPE, HTML_LOAD,
     * SERVICEID, THIRDPARTY_APP_ID, ROLE, IS_ENABLED, and accountid for a menu of one account);
     * columns without value are left out. Empty when the menu does not exist.
     */
    public JSONObject getMenuDetails(Long menuId) {
        JSONObject json = new JSONObject();
        try {
            DataObject dobj = DataAccessUtil.getInstance().get("ActionMenu", new Criteria(Column.getColumn("ActionMenu", "MENUID"), menuId, 0));
            if (dobj.containsTable("ActionMenu")) {
                Row row = dobj.getFirstRow("ActionMenu");
                for (String column : MENU_COLUMNS) {
                    if (row.get(column) != null) {
                        json.put(column, row.get(column));
                    }
                }
                if (row.get("ACCOUNTID") != null) {
                    json.put("accountid", row.get("ACCOUNTID"));
                }
            }
        } catch (Exception e) {
            // Any exception, from the read or from a put, is logged and the JSON built so far is
            // returned, so a caller may get a partly filled or empty object rather than an error.
            logger.log(Level.SEVERE, "Menu " + menuId + " could not be read", e);
        }
        return json;
    }

    /**
     * A menu may run on the request when it is enabled and the current user is a technician
     * holding the menu's role (if it names one).
     */
    public boolean isAllowedMenu(JSONObject menuJson, String requestId) {
        // A null menu JSON is refused before any user check, and so is one without IS_ENABLED,
        // which is how getMenuDetails leaves it when the column is empty.
        if (menuJson == null || !menuJson.optBoolean("IS_ENABLED", false)) {
            return false;
        }
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        if (!sdUtil.isTechnician()) {
            return false;
        }
        // optString with a null default gives null only when ROLE is absent, and then every
        // technician is let through; requestId is used for the log line only.
        String role = menuJson.optString("ROLE", null);
        boolean allowed = role == null || sdUtil.isUserContainsRole(role);
        logger.log(Level.FINE, "Menu {0} on request {1} allowed: {2}", new Object[]{menuJson.opt("MENUID"), requestId, allowed});
        return allowed;
    }

    /**
     * An ADManager Plus menu opened from the header (no request): the menu must belong to that
     * integration and be allowed to the signed-in technician.
     */
    public boolean isADMPMenuAllowedFromSubHeader(HttpServletRequest request, Long menuId) {
        if (ServiceDeskUtil.getInstance().getLoggedInUserID(request) == null) {
            return false;
        }
        JSONObject menuJson = getMenuDetails(menuId);
        Long admpServiceId = IntegrationUtil.getInstance().getIntegrationServiceID("ADManager Plus");
        // getMenuDetails gives an empty JSON for an unknown menu id, so the missing SERVICEID
        // refuses it; a null integration id refuses every menu.
        if (admpServiceId == null || !menuJson.has("SERVICEID") || admpServiceId.longValue() != menuJson.getLong("SERVICEID")) {
            return false;
        }
        return isAllowedMenu(menuJson, null);
    }
}
