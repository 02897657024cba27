/*
 * Builds, for the signed-in user, the list of ADManager Plus actions to offer. It first checks
 * that the product's URL is configured and that the user is a technician, then reads the
 * integration's menus and keeps those whose roles the user holds. The menus array is put into the
 * result first and filled in place, so every return path, including a failure, carries it.
 */
package com.calvodex.servicedesk.setup.action;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.utils.AdmpIntegUtil;

/**
 * The Active Directory management (ADManager Plus) actions a technician may run from the help
 * desk. The actions are the "menus" of the integration's configuration: [{"name", "url",
 * "roles": [role names]}]; an action with no roles is open to every technician, else the user
 * needs one of its roles (SDAdmin may run all).
 */
public class ADMPMenuLoader {

    private static Logger logger = Logger.getLogger(ADMPMenuLoader.class.getName());

    private static final String APP_NAME = "ADManager Plus";

    /**
     * {"integrated": true|false, "server_url", "menus": [{"name", "url"}]} for the signed-in user;
     * no menus when the product is not integrated or the user is not a technician.
     */
    public JSONObject getAllowedAdmpMenus(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        JSONArray allowed = new JSONArray();
        // The array is put into the result before it is filled, so every early return and the
        // error path still answer with a menus key.
        result.put("menus", allowed);
        try {
            String url = AdmpIntegUtil.getInstance().getAdmpURL();
            // integrated is false exactly when no ADManager Plus URL is configured, and then
            // nothing else is added.
            result.put("integrated", url != null);
            if (url == null) {
                return result;
            }
            result.put("server_url", url);
            ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            // Non-technicians still get integrated and server_url, but an empty menus list.
            if (!"Technician".equalsIgnoreCase(sdUtil.getUserType())) {
                return result;
            }
            JSONObject config = IntegrationUtil.getInstance().getIntegrationServiceConfiguration(APP_NAME);
            // A missing configuration or one without a menus array leaves the list empty.
            JSONArray menus = config == null ? null : config.optJSONArray("menus");
            boolean isAdmin = sdUtil.isUserContainsRole("SDAdmin");
            for (int i = 0; menus != null && i < menus.length(); i++) {
                JSONObject menu = menus.optJSONObject(i);
                if (menu == null) {
                    continue;
                }
                JSONArray roles = menu.optJSONArray("roles");
                // Admins and actions without roles are permitted at once. The loop below tests
                // !permitted first, so it never reads a null roles array.
                boolean permitted = isAdmin || roles == null || roles.length() == 0;
                // Stops at the first role the user holds. For roles ["A", "B"] and a user holding
                // only B, the second pass sets permitted and the loop ends.
                for (int r = 0; !permitted && r < roles.length(); r++) {
                    permitted = sdUtil.isUserContainsRole(roles.optString(r));
                }
                if (permitted) {
                    // Only name and url are copied, so the roles of an action never reach the
                    // caller.
                    allowed.put(new JSONObject().put("name", menu.opt("name")).put("url", menu.opt("url")));
                }
            }
        } catch (Exception e) {
            // On failure the result keeps what was put so far, such as integrated true with part
            // of the menus.
            logger.log(Level.WARNING, "Unable to read the ADManager Plus menus", e);
        }
        return result;
    }
}
