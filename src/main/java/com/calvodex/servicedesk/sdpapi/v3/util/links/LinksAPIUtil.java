/*
 * Builds the "_links" arrays of v3 answers for the request list, for one request and for one note,
 * plus a request's menu actions. Every link goes through link(), which puts "/api/v3" before the
 * path. Every permission check goes through hasRole with the given user id. Links are added in a
 * fixed order and none is added twice in one call. The menu list also asks the action-plugin
 * utilities which menus apply to the request's template and to this request.
 */
package com.calvodex.servicedesk.sdpapi.v3.util.links;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;

/**
 * The "_links" of v3 answers: what the user may do next with a record, as
 * {"rel", "href", "method"} entries; and the menu actions a request offers.
 */
public class LinksAPIUtil {
    private static Logger logger = Logger.getLogger(LinksAPIUtil.class.getName());

    private static final String BASE = "/api/v3";

    private static LinksAPIUtil util = new LinksAPIUtil();

    private LinksAPIUtil() {
    }

    public static LinksAPIUtil getInstance() {
        return util;
    }

    private static JSONObject link(String rel, String href, String method) {
        // For example, link("self", "/requests/5", "GET") gives
        // {"rel":"self","href":"/api/v3/requests/5","method":"GET"}.
        return new JSONObject().put("rel", rel).put("href", BASE + href).put("method", method);
    }

    private static boolean hasRole(String role, Long userId) {
        return ServiceDeskUtil.getInstance().isUserContainsRole(role, userId);
    }

    /** Links that need no record: the request list, and adding a request when allowed. */
    public JSONArray getRequestLinksDetails(Long userId) {
        JSONArray links = new JSONArray();
        links.put(link("requests", "/requests", "GET"));
        // Anyone who is not a technician may add requests, while a technician needs the
        // CreateRequests role. The list link is always present.
        boolean requester = !ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
        if (requester || hasRole("CreateRequests", userId)) {
            links.put(link("add", "/requests", "POST"));
        }
        return links;
    }

    /**
     * Links of one request, by the user's permissions: the request's requester may edit it and
     * read its notes and history; a technician's links follow its roles.
     */
    public JSONArray getRequestLinksDetails(Long woId, boolean isTech, Long userId, DataObject woDO, WorkOrder woBean) {
        JSONArray links = new JSONArray();
        String self = "/requests/" + woId;
        links.put(link("self", self, "GET"));
        // Without a data object or its WorkOrder table the requester is unknown, so a
        // non-technician then gets only the self link.
        Object requesterId = woDO != null && woDO.containsTable("WorkOrder") ? woDO.getFirstValue("WorkOrder", "REQUESTERID") : null;
        // Long.equals is true only for another Long of the same value, so REQUESTERID must come
        // back as a Long for the owner to be recognised. A null userId is never treated as the
        // owner.
        boolean isOwnRequest = userId != null && userId.equals(requesterId);
        // A technician's links depend on roles alone, never on ownership. ModifyRequests grants
        // both edit and move to trash, while listing and adding notes are open to every
        // technician.
        if (isTech) {
            if (hasRole("ModifyRequests", userId)) {
                links.put(link("edit", self, "PUT"));
                links.put(link("move_to_trash", self + "/move_to_trash", "DELETE"));
            }
            if (hasRole("DeleteRequests", userId)) {
                links.put(link("delete", self, "DELETE"));
            }
            if (hasRole("AssigningTechnician", userId)) {
                links.put(link("assign", self + "/assign", "PUT"));
                links.put(link("pickup", self + "/pickup", "PUT"));
            }
            if (hasRole("ClosingRequest", userId)) {
                links.put(link("close", self + "/close", "PUT"));
            }
            if (hasRole("AddReqApproval", userId)) {
                links.put(link("approval_levels", self + "/approval_levels", "GET"));
            }
            links.put(link("notes", self + "/notes", "GET"));
            links.put(link("add_note", self + "/notes", "POST"));
            if (hasRole("ViewRequestHistory", userId)) {
                links.put(link("history", self + "/history", "GET"));
            }
        } else if (isOwnRequest) {
            links.put(link("edit", self, "PUT"));
            links.put(link("notes", self + "/notes", "GET"));
            links.put(link("history", self + "/history", "GET"));
        }
        return links;
    }

    /** Links of a note of a request: read it, and for technicians edit and delete it. */
    public JSONArray getNotesLinksDetails(Long woId, Long noteId, boolean isTech, Long userId) {
        JSONArray links = new JSONArray();
        String self = "/requests/" + woId + "/notes/" + noteId;
        links.put(link("self", self, "GET"));
        // Edit and delete need both the technician flag and ModifyRequests. Everyone else gets
        // only the self link.
        if (isTech && hasRole("ModifyRequests", userId)) {
            links.put(link("edit", self, "PUT"));
            links.put(link("delete", self, "DELETE"));
        }
        return links;
    }

    /**
     * The menu actions of integrated products the user may run on the request:
     * [{"id", "name", "internal_name"}].
     */
    public JSONArray getRequestMenuDetails(Long woId, boolean isTech, Long userId, DataObject woDO) {
        JSONArray menus = new JSONArray();
        // Requesters see no menus, and no plugin lookup is made for them.
        if (!isTech) {
            return menus;
        }
        try {
            HashMap props = new HashMap();
            // The template id is the only property passed, so menus are filtered by the request's
            // template only when it is known.
            if (woDO != null && woDO.containsTable("WorkOrder")) {
                props.put("TEMPLATEID", woDO.getFirstValue("WorkOrder", "TEMPLATEID"));
            }
            JSONObject allowed = ActionExecutionUtil.getInstance().getAllowedMenus("Request", props);
            for (String menuId : allowed.keySet()) {
                JSONObject details = RequestActionExecutionUtil.getInstance().getMenuDetails(Long.valueOf(menuId));
                // A menu that is allowed for the template is still dropped unless isAllowedMenu
                // accepts it for this request id.
                if (RequestActionExecutionUtil.getInstance().isAllowedMenu(details, String.valueOf(woId))) {
                    JSONObject menu = allowed.getJSONObject(menuId);
                    menus.put(new JSONObject().put("id", Long.valueOf(menuId)).put("name", menu.opt("NAME")).put("internal_name", menu.opt("INTERNAL_NAME")));
                }
            }
        } catch (Exception e) {
            // Any failure, such as a menu key that is not a number, is logged. The menus gathered
            // before the failure are still returned.
            logger.log(Level.SEVERE, "Menus of request " + woId + " could not be read", e);
        }
        return menus;
    }
}
