/*
 * Pushes help desk technicians to the MDM server and reports the state of the MDM integration.
 * addUserDetails and updateUserDetails build one technician JSON from the request input and the
 * technician's DataObject. They send it through MDMSDPUtil.requestMDM and reduce the answer to
 * "success" or the server's message.
 */
package com.calvodex.servicedesk.integrations.mdmp;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.server.ServiceDeskServer;

/**
 * Technicians of the help desk known to the MDM server (its technicians API).
 */
public class MDMPTechnicianHandler {
    private static Logger logger = Logger.getLogger(MDMPTechnicianHandler.class.getName());

    private static MDMPTechnicianHandler handler = new MDMPTechnicianHandler();

    private MDMPTechnicianHandler() {
    }

    public static MDMPTechnicianHandler getInstance() {
        return handler;
    }

    /** The MDM integration of an account: {"server_url", "is_server_running", "is_key_valid"}. */
    public JSONObject setMDMPIntegrationDetails(Long accountId) {
        // Both checks below make live calls to the MDM server, so this costs two round trips, each
        // able to wait up to the integration timeout; accountId is only echoed into the result.
        MDMSDPUtil util = MDMSDPUtil.getInstance();
        JSONObject json = new JSONObject();
        json.put("account_id", accountId);
        json.put("server_url", ServiceDeskServer.getSetting("mdm.url", "http://localhost:9383"));
        json.put("is_server_running", util.isMDMServerRunning());
        json.put("is_key_valid", util.isMDMKeyValid());
        return json;
    }

    /** Adds the technician to the MDM server; answers "success" or the server's message. */
    public String addUserDetails(DataObject technicianObj, JSONObject inputJSON) throws Exception {
        // API type 1 makes this a POST to /api/v1/mdm/technicians.
        return send("technicians", 1, technician(technicianObj, inputJSON));
    }

    /** Updates the technician (known to the MDM server by its former domain) on the server. */
    public String updateUserDetails(String oldDomainName, DataObject technicianObj, JSONObject inputJSON) throws Exception {
        JSONObject technician = technician(technicianObj, inputJSON);
        // A null former domain is sent as "", so the key is always present.
        technician.put("old_domain", oldDomainName == null ? "" : oldDomainName);
        // API type 2 makes this a PUT to technicians/{login_name}; with no login name in either
        // source the path ends at technicians/.
        return send("technicians/" + technician.optString("login_name"), 2, technician);
    }

    private JSONObject technician(DataObject technicianObj, JSONObject inputJSON) {
        JSONObject technician = new JSONObject();
        technician.put("login_name", value(technicianObj, "AaaLogin", "NAME", inputJSON, "login_name"));
        technician.put("domain", value(technicianObj, "AaaLogin", "DOMAINNAME", inputJSON, "domain"));
        technician.put("name", value(technicianObj, "AaaUser", "FIRST_NAME", inputJSON, "name"));
        technician.put("email", value(technicianObj, "AaaContactInfo", "EMAILID", inputJSON, "email_id"));
        return technician;
    }

    private Object value(DataObject dobj, String table, String column, JSONObject input, String key) {
        // A key present in the input wins over the stored value, so edited fields override the
        // record.
        if (input != null && input.has(key)) {
            return input.get(key);
        }
        Object value = dobj != null && dobj.containsTable(table) ? dobj.getFirstValue(table, column) : null;
        // A missing table, row or value becomes "", so every field of the technician JSON is
        // present.
        return value == null ? "" : value;
    }

    private String send(String identifier, int apiType, JSONObject technician) throws Exception {
        JSONObject response = MDMSDPUtil.getInstance().requestMDM(identifier, technician, apiType);
        // requestMDM adds status_code only to non-2xx answers, so its presence marks a refusal;
        // connection failures are exceptions and propagate to the caller.
        if (response.has("status_code")) {
            logger.log(Level.WARNING, "MDM server refused technician {0}: {1}", new Object[]{technician.opt("login_name"), response});
            // The server's message becomes the result, or "failed" when it sent none.
            return response.optString("message", "failed");
        }
        return "success";
    }
}
