/*
 * Connects the help desk to the Site24x7 REST API and keeps request menus in step with its IT
 * automations. Every outbound request passes through call, which loads the URL and key from the
 * settings on first use and sends the key as a bearer token.
 * Site24x7APIUtil.testConnectionAndSyncMenus lists the automations, can first clear existing menus
 * through SDPMenuAPI.DELETE_ALL_MENUS, and then creates or renames one ActionMenu row per
 * automation. SDPMenuAPI.ADD_MENU_STATUS records menu runs in Site24x7_ActionStatus, and
 * executeITAutomation asks Site24x7 to run an automation. Most public methods log failures and
 * answer empty results or messages instead of throwing.
 */
package com.calvodex.servicedesk.integrations.site24x7;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.integrations.OutsideServerCall;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.server.ServiceDeskServer;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;

/**
 * The Site24x7 monitoring integration: calls to its REST API (setting site24x7.url, key
 * site24x7.api.key), the IT automation menus it brings to requests (ActionMenu rows named
 * site24x7_action_[action id]) and the runs of those menus (Site24x7_ActionStatus).
 */
public class Site24x7API {
    private static Logger logger = Logger.getLogger(Site24x7API.class.getName());

    /**
     * Prefix of the INTERNAL_NAME of every ActionMenu row this integration owns. upsertMenu builds
     * names from it and deleteAllMenus recognises rows by it, so changing it leaves menus created
     * under the old prefix unrecognised by both.
     */
    public static final String MENU_PREFIX = "site24x7_action_";
    /**
     * Class name written to the EXECUTOR column of new menus, paired with EXECUTORTYPE "class".
     */
    private static final String EXECUTOR = "com.calvodex.servicedesk.integrations.site24x7.Site24x7Integration";

    /**
     * Both stay null until loadSite24x7Configuration runs, and getUrl takes a null url to mean the
     * settings have not been read yet.
     */
    private static String url = null;
    private static String apiKey = null;

    private Site24x7API() {
    }

    /** Reads the server URL and key from the settings. */
    public static synchronized void loadSite24x7Configuration() {
        String configured = ServiceDeskServer.getSetting("site24x7.url", "http://localhost:8484");
        // A configured value ending in "/" loses that one slash, so the paths appended in call,
        // which all start with "/", never produce a double slash.
        url = configured.endsWith("/") ? configured.substring(0, configured.length() - 1) : configured;
        // Read in the same synchronized call as url so the two are set together. Once url is set,
        // getUrl never reloads either value, so a changed setting takes effect only when this
        // method is called again.
        apiKey = ServiceDeskServer.getSetting("site24x7.api.key", "");
    }

    public static synchronized String getUrl() {
        // Loads the settings on first use only; later calls answer the cached value.
        if (url == null) {
            loadSite24x7Configuration();
        }
        return url;
    }

    /** The Site24x7 integration service is enabled. */
    public static Boolean isIntegrated() {
        // Any failure reading the service state is logged and answered as FALSE, so callers never
        // see an exception from this check.
        try {
            return IntegrationUtil.getInstance().isServiceEnabled("Site24x7");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Site24x7 integration state could not be read", e);
            return Boolean.FALSE;
        }
    }

    /**
     * Shared by every outbound request: it adds the bearer key and the JSON Accept header. A JSON
     * body and its content type are sent only when body is not null, so GET calls carry neither.
     */
    private static OutsideServerCall.Response call(String method, String path, JSONObject body) throws Exception {
        HashMap<String, String> headers = new HashMap<>();
        // Called for its side effect: it loads the settings when they are not yet read, so apiKey
        // is filled before the header below is built.
        getUrl();
        headers.put("Authorization", "Bearer " + apiKey);
        headers.put("Accept", "application/json");
        return OutsideServerCall.call(method, getUrl() + path, headers, body == null ? null : "application/json", body == null ? null : body.toString());
    }

    /** The server monitors: [{"id", "name", "ip"}] (ip only when the monitor has one). */
    public static JSONArray getServerMonitorList() {
        JSONArray servers = new JSONArray();
        try {
            OutsideServerCall.Response response = call("GET", "/api/monitors", null);
            // monitors is null both when the call fails and when a successful reply lacks a "data"
            // array; either way the status and body are logged and an empty list is answered.
            JSONArray monitors = response.isSuccess() ? response.json().optJSONArray("data") : null;
            if (monitors == null) {
                logger.log(Level.WARNING, "Site24x7 monitors not read: {0} {1}", new Object[]{response.status, response.body});
                return servers;
            }
            for (int i = 0; i < monitors.length(); i++) {
                JSONObject monitor = monitors.getJSONObject(i);
                // Only monitors of type SERVER, in any letter case, are kept; other monitor types
                // are skipped.
                if ("SERVER".equalsIgnoreCase(monitor.optString("type"))) {
                    JSONObject server = new JSONObject();
                    // get throws when monitor_id is missing, and the catch below then answers only
                    // the servers gathered before that monitor.
                    server.put("id", monitor.get("monitor_id"));
                    server.put("name", monitor.optString("display_name"));
                    if (monitor.has("ip")) {
                        server.put("ip", monitor.getString("ip"));
                    }
                    servers.put(server);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Site24x7 monitors could not be read", e);
        }
        return servers;
    }

    /** True when the IT automation runs on servers (type SERVER_SCRIPT). */
    public static Boolean isServerAction(String actionId) {
        try {
            OutsideServerCall.Response response = call("GET", "/api/it_automation/" + actionId, null);
            JSONObject data = response.isSuccess() ? response.json().optJSONObject("data") : null;
            // FALSE comes back for a failed call, for a reply without a "data" object, or for a
            // type other than SERVER_SCRIPT in any letter case; exceptions are logged and also
            // give FALSE.
            return data != null && "SERVER_SCRIPT".equalsIgnoreCase(data.optString("type"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Site24x7 automation " + actionId + " could not be read", e);
            return Boolean.FALSE;
        }
    }

    /**
     * Runs an IT automation: input {"action_id", "action_name", "destination_monitors",
     * "thirdparty_details"}. Answers the "data" of Site24x7's reply (test_action_time once it is
     * triggered) with its "message".
     */
    public static JSONObject executeITAutomation(JSONObject input) {
        JSONObject result = new JSONObject();
        try {
            // The whole input object is the request body, action_id included, and action_id is
            // also spliced into the path.
            OutsideServerCall.Response response = call("POST", "/api/it_automation/" + input.get("action_id") + "/execute", input);
            JSONObject json = response.json();
            // When the reply has a "data" object, that object itself becomes the result and the
            // message is added onto it; otherwise the result starts empty.
            if (json.optJSONObject("data") != null) {
                result = json.getJSONObject("data");
            }
            if (json.has("message")) {
                result.put("message", json.get("message"));
            }
            // A failed call whose reply has no message still answers one, e.g. status 500 gives
            // "HTTP 500".
            if (!response.isSuccess() && !result.has("message")) {
                result.put("message", "HTTP " + response.status);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Site24x7 automation could not be run", e);
            // String.valueOf turns a null exception message into the text "null", so the result
            // always carries a message after a failure.
            result.put("message", String.valueOf(e.getMessage()));
        }
        return result;
    }

    /** The IP addresses of the assets of the request. */
    public static ArrayList getIpAddressAssociated(Long workOrderId) {
        // IPs are merged across all assets of the request, keeping first-seen order and dropping
        // repeats: two assets that share one IP give a single entry.
        ArrayList ips = new ArrayList();
        for (Object asset : Site24x7APIUtil.getAssociatedAssetDetails(workOrderId)) {
            // The casts rely on getAssociatedAssetDetails, which always stores a HashMap per asset
            // with an ArrayList under ipList; an asset with no IPs adds nothing.
            for (Object ip : (ArrayList) ((HashMap) asset).get("ipList")) {
                if (!ips.contains(ip)) {
                    ips.add(ip);
                }
            }
        }
        return ips;
    }

    /** The help desk's side of the menus: removing them, recording their runs. */
    public enum SDPMenuAPI {
        /** Removes every Site24x7 menu. */
        DELETE_ALL_MENUS,
        /**
         * Records a run: {"actionId", "actionName", "workOrderId", "userId", "actionStatus",
         * "actionStartTime"} gives {"menuStatusDetails": {"woToActionId", "actionStartTime"}}, and
         * "inProgress" when the same action is already running on the request.
         */
        ADD_MENU_STATUS;

        /**
         * Any value that is not a JSONObject is treated as an empty input. For ADD_MENU_STATUS
         * that empty input fails when workOrderId is read and comes back as an "error" entry.
         */
        public Object getResponse(Object value) {
            return value instanceof JSONObject ? getResponse((JSONObject) value) : getResponse(new JSONObject());
        }

        /**
         * Never throws: a failure of either operation is logged and answered as {"error":
         * message}, so callers must check for that key.
         */
        public JSONObject getResponse(JSONObject input) {
            JSONObject response = new JSONObject();
            try {
                // Only two constants exist, so every other case is ADD_MENU_STATUS.
                if (this == DELETE_ALL_MENUS) {
                    response.put("deleted", deleteAllMenus());
                } else {
                    addMenuStatus(input, response);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Site24x7 menu operation " + this + " failed", e);
                response.put("error", String.valueOf(e.getMessage()));
            }
            return response;
        }

        private static int deleteAllMenus() throws Exception {
            // All ActionMenu rows are read without criteria and filtered in Java by prefix, so
            // menus of other features are left alone.
            DataObject menus = DataAccessUtil.getInstance().get("ActionMenu", (Criteria) null);
            List<Object> ids = new ArrayList<>();
            // containsTable is false when the read found no rows, which gives a count of 0.
            if (menus.containsTable("ActionMenu")) {
                for (Iterator it = menus.getRows("ActionMenu"); it.hasNext();) {
                    Row row = (Row) it.next();
                    String name = (String) row.get("INTERNAL_NAME");
                    if (name != null && name.startsWith(MENU_PREFIX)) {
                        ids.add(row.get("MENUID"));
                    }
                }
            }
            // The delete runs only when some menu matched, so it is never issued with an empty id
            // list.
            if (!ids.isEmpty()) {
                DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ActionMenu", "MENUID"), ids.toArray(), 8));
            }
            // The count becomes the "deleted" value of the response.
            return ids.size();
        }

        private static void addMenuStatus(JSONObject input, JSONObject response) throws Exception {
            // getLong throws when workOrderId is missing or not numeric, and getResponse reports
            // that as an error before anything is read or written.
            Long workOrderId = input.getLong("workOrderId");
            // The action id is compared and stored as text, the same form upsertMenu uses, so a
            // numeric 12 and the string "12" find the same runs.
            String actionId = String.valueOf(input.get("actionId"));
            // A run counts as ongoing when its status is the stored string of INITIATED or
            // IN_PROGRESS; runs in any other status, such as FAILED, do not block a new one.
            Criteria crit = new Criteria(Column.getColumn("Site24x7_ActionStatus", "WORKORDERID"), workOrderId, 0)
                    .and(new Criteria(Column.getColumn("Site24x7_ActionStatus", "ACTIONID"), actionId, 0))
                    .and(new Criteria(Column.getColumn("Site24x7_ActionStatus", "STATUS"), new Object[]{SDPMenuActionStatus.INITIATED.getStatus(), SDPMenuActionStatus.IN_PROGRESS.getStatus()}, 8));
            DataObject running = DataAccessUtil.getInstance().get("Site24x7_ActionStatus", crit);
            Row row;
            // An ongoing run is reused instead of adding a second row: the response gets
            // inProgress true and the existing run's id and start time.
            if (running.containsTable("Site24x7_ActionStatus")) {
                row = running.getFirstRow("Site24x7_ActionStatus");
                response.put("inProgress", true);
            } else {
                row = new Row("Site24x7_ActionStatus");
                row.set("WORKORDERID", workOrderId);
                row.set("ACTIONID", actionId);
                row.set("ACTIONNAME", input.optString("actionName"));
                // opt gives null both for a missing key and for a key with no value, so USERID
                // stays null unless a user id is given.
                row.set("USERID", input.opt("userId") == null ? null : input.getLong("userId"));
                // A missing status defaults to INITIATED and a missing start time to the current
                // time in milliseconds.
                row.set("STATUS", input.optString("actionStatus", SDPMenuActionStatus.INITIATED.getStatus()));
                row.set("STARTTIME", input.optLong("actionStartTime", System.currentTimeMillis()));
                DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
                dobj.addRow(row);
                DataAccessUtil.getInstance().add(dobj);
            }
            // details are read from whichever row was chosen, the existing run or the one just
            // added.
            JSONObject details = new JSONObject();
            details.put("woToActionId", row.get("WOTOACTIONID"));
            details.put("actionStartTime", row.get("STARTTIME"));
            response.put("menuStatusDetails", details);
        }
    }

    /** States of a menu run, with the messages shown for them. */
    public enum SDPMenuActionStatus {
        /**
         * The first value is what STATUS columns hold and addMenuStatus compares, the second is a
         * resource-bundle key, and the third is the reply text for the state.
         */
        INITIATED("initiated", "site24x7.action.initiated", "initiated"),
        IN_PROGRESS("in_progress", "site24x7.action.inprogress", "already in progress"),
        FAILED("failed", "site24x7.action.failed", "failed");

        private final String status;
        private final String messageKey;
        private final String responseMessage;

        SDPMenuActionStatus(String status, String messageKey, String responseMessage) {
            this.status = status;
            this.messageKey = messageKey;
            this.responseMessage = responseMessage;
        }

        /** The state as stored. */
        public String getStatus() {
            return status;
        }

        /** Text Site24x7's reply message carries for this state. */
        public CharSequence getResponseMessage() {
            return responseMessage;
        }

        /** The message for the user, naming the action and the run. */
        public String getMessage(String actionName, String runId, SDResourceBundle bnd) {
            // The bundle message receives the action name and the run id as its first and second
            // arguments, in that order.
            return bnd.getString(messageKey, new Object[]{actionName, runId});
        }
    }

    /**
     * Static helpers behind getIpAddressAssociated's asset lookup and behind the menu
     * synchronisation.
     */
    public static class Site24x7APIUtil {

        /**
         * The assets of the request with their IP addresses: [{"assetId", "assetName", "ipList"}].
         */
        public static ArrayList getAssociatedAssetDetails(Long workOrderId) {
            ArrayList assets = new ArrayList();
            try {
                JSONArray assetList = WorkOrderToAssetUtil.getInstance().getAssociatedASSETsAsJSON(workOrderId);
                // A null asset list gives an empty answer.
                for (int i = 0; assetList != null && i < assetList.length(); i++) {
                    JSONObject asset = assetList.getJSONObject(i);
                    // The id is parsed through its text, so both numeric and string ids work. A
                    // non-numeric id throws, and the catch below then answers the assets gathered
                    // before it.
                    Long assetId = Long.valueOf(String.valueOf(asset.get("id")));
                    ArrayList ipList = new ArrayList();
                    // One NetworkInfo read per asset, matched on WORKSTATIONID; an asset without
                    // network rows keeps an empty ipList.
                    DataObject network = DataAccessUtil.getInstance().get("NetworkInfo", new Criteria(Column.getColumn("NetworkInfo", "WORKSTATIONID"), assetId, 0));
                    if (network.containsTable("NetworkInfo")) {
                        for (Iterator it = network.getRows("NetworkInfo"); it.hasNext();) {
                            Object ip = ((Row) it.next()).get("IPADDRESS");
                            // Rows without an IPADDRESS are skipped, so ipList holds only non-null
                            // strings.
                            if (ip != null) {
                                ipList.add(ip.toString());
                            }
                        }
                    }
                    HashMap details = new HashMap();
                    details.put("assetId", assetId);
                    details.put("assetName", asset.optString("text"));
                    details.put("ipList", ipList);
                    assets.add(details);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Assets of request " + workOrderId + " could not be read", e);
            }
            return assets;
        }

        /**
         * Checks the connection to Site24x7 and makes one request menu per IT automation (the
         * old Site24x7 menus are removed first when deleteMenus). The outcome goes to the form's
         * operation status and to apiLogObj ("status", "menus", "config_time").
         */
        public static void testConnectionAndSyncMenus(Boolean deleteMenus, JSONObject jobj, JSONObject apiLogObj, List params, SDPAPIForm sdpapiform, MessageUtil messageUtil, Long configTime) {
            try {
                // The same listing serves both as the connection check and as the source of the
                // menus.
                OutsideServerCall.Response response = call("GET", "/api/it_automation", null);
                if (!response.isSuccess()) {
                    logger.log(Level.WARNING, "Site24x7 connection failed: {0} {1}", new Object[]{response.status, response.body});
                    apiLogObj.put("status", "failed");
                    sdpapiform.addOperationStatus("0", messageUtil.constructMSGForm("error", "site24x7.connection.failed"));
                    // Returning here leaves every existing menu untouched when the call does not
                    // succeed.
                    return;
                }
                // Boolean.TRUE.equals treats a null flag as false.
                if (Boolean.TRUE.equals(deleteMenus)) {
                    // getResponse catches its own failures, so a failed delete is only logged and
                    // the sync still goes on; the deleted count is not used.
                    SDPMenuAPI.DELETE_ALL_MENUS.getResponse(new JSONObject());
                }
                JSONArray actions = response.json().optJSONArray("data");
                int count = 0;
                for (int i = 0; actions != null && i < actions.length(); i++) {
                    JSONObject action = actions.getJSONObject(i);
                    // The menu name is display_name, or action_name when display_name is absent.
                    upsertMenu(String.valueOf(action.get("action_id")), action.optString("display_name", action.optString("action_name")));
                    // count also includes automations whose menu was only renamed, so it reports
                    // menus synchronised, not menus created.
                    count++;
                }
                apiLogObj.put("status", "success");
                apiLogObj.put("menus", count);
                apiLogObj.put("config_time", configTime);
                sdpapiform.addOperationStatus("0", messageUtil.constructMSGForm("success", "sdp.api.operation.success"));
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Site24x7 menus could not be synchronised", e);
                apiLogObj.put("status", "failed");
                sdpapiform.addOperationStatus("0", messageUtil.constructMSGForm("error", "site24x7.connection.failed"));
            }
        }

        /**
         * Keyed by MENU_PREFIX plus the action id, so repeated syncs rename an existing menu
         * instead of adding a duplicate. Only NAME changes on an existing row, so its other
         * columns, IS_ENABLED included, are kept.
         */
        private static void upsertMenu(String actionId, String name) throws Exception {
            String internalName = MENU_PREFIX + actionId;
            DataObject dobj = DataAccessUtil.getInstance().get("ActionMenu", new Criteria(Column.getColumn("ActionMenu", "INTERNAL_NAME"), internalName, 0));
            if (dobj.containsTable("ActionMenu")) {
                Row row = dobj.getFirstRow("ActionMenu");
                row.set("NAME", name);
                dobj.updateRow(row);
                DataAccessUtil.getInstance().update(dobj);
                return;
            }
            // New menus belong to the Request module, run through EXECUTOR as a class, keep the
            // automation id in THIRDPARTY_APP_ID and start enabled.
            Row row = new Row("ActionMenu");
            row.set("MODULE", "Request");
            row.set("NAME", name);
            row.set("INTERNAL_NAME", internalName);
            row.set("EXECUTOR", EXECUTOR);
            row.set("EXECUTORTYPE", "class");
            row.set("THIRDPARTY_APP_ID", actionId);
            row.set("IS_ENABLED", true);
            dobj.addRow(row);
            DataAccessUtil.getInstance().add(dobj);
        }
    }
}
