/*
 * Reads and writes the integration tables through DataAccessUtil and sends the HTTP calls of
 * configured actions. One shared instance comes from getInstance; its only mutable state is the
 * cache of inbound handlers, so every other method reads the database on each call. Most readers
 * log a failure and return null or an empty object instead of throwing. Action runs build a map of
 * substitution values from the service's variables plus caller values; call then fills ${name} in
 * the URL, headers and body, collapses double slashes, redirects the host through settings, sends
 * the request and returns the body.
 */
package com.calvodex.sdpod.v3api.integrations;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.server.ServiceDeskServer;
import com.calvodex.servicedesk.utils.AdmpIntegUtil;

/**
 * Integrations with outside applications (Microsoft Teams, ManageEngine products, telephony...).
 * <ul>
 * <li>IntegrationService: SERVICEID, NAME, DISPLAYNAME, HANDLERCLASS (handler of the requests the
 * application sends), ISENABLED.</li>
 * <li>IntegrationServiceVariable: SERVICEID, NAME, VALUE, TYPE, ISENCRYPTED - the configuration of
 * the service (app id, keys, tokens, server...).</li>
 * <li>IntegrationServiceAction: ACTIONID, SERVICEID, NAME, REQUEST_CONFIGS - the calls the help
 * desk makes to the application: {"request_params": {"url", "http_method", "content_type",
 * "body"}, "headers": {...}}. ${name} in url, headers and body is replaced by the url fields of
 * the call, then by the variables of the service.</li>
 * <li>IntegrationFieldsData: FIELDSDATAID, SERVICEID, FIELDKEY (e.g. "user", "support_group"),
 * FIELDID (the record), VALUE (JSON) - what the service keeps about help desk records.</li>
 * <li>IntegrationAlert: ALERTID, SERVICEID, MESSAGEKEY, ALERTTIME - problems to show the
 * administrator.</li>
 * </ul>
 * A host named in an action URL is reached at the URL of the setting "host.&lt;host name&gt;" when
 * it is set; the server of a ManageEngine application at the setting
 * "integration.&lt;service name&gt;.url" (spaces as "_") when it is set.
 */
public class IntegrationUtil {

    private static Logger logger = Logger.getLogger(IntegrationUtil.class.getName());
    /**
     * Created lazily on the first getInstance call, which is synchronized so that concurrent first
     * calls share one instance.
     */
    private static IntegrationUtil instance = null;

    /**
     * Group 1 is the variable name, limited to letters, digits, dots and underscores: "${app.id}"
     * matches with the name "app.id", while "${app-id}" does not match and is sent as written.
     */
    private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\$\\{([a-zA-Z0-9._]+)\\}");
    private static final Pattern URL_PREFIX_PATTERN = Pattern.compile("^(https?)://([^/:?#]+)(:\\d+)?");

    /**
     * Handler per service name, filled by getHandler under the instance lock; entries are only
     * ever added, so a service keeps its first handler for the life of this instance even if
     * HANDLERCLASS later changes.
     */
    private final Map<String, Object> handlers = new HashMap<>();

    private IntegrationUtil() {
    }

    public static synchronized IntegrationUtil getInstance() {
        if (instance == null) {
            instance = new IntegrationUtil();
        }
        return instance;
    }

    // ---- services ----

    private Row getServiceRow(String serviceName) {
        // A null name returns null without a query; any read failure is logged and also gives
        // null, so null means either no such service or a failed read.
        if (serviceName == null) {
            return null;
        }
        try {
            DataObject serviceDO = DataAccessUtil.getInstance().get("IntegrationService", new Criteria(Column.getColumn("IntegrationService", "NAME"), serviceName, 0));
            // The table is absent from the result when no row matched; when several rows share the
            // name, the first is used.
            return serviceDO.containsTable("IntegrationService") ? serviceDO.getFirstRow("IntegrationService") : null;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading integration service " + serviceName, e);
            return null;
        }
    }

    private Row getServiceRow(Long serviceId) {
        // Same contract as the lookup by name, keyed by SERVICEID.
        if (serviceId == null) {
            return null;
        }
        try {
            DataObject serviceDO = DataAccessUtil.getInstance().get("IntegrationService", new Criteria(Column.getColumn("IntegrationService", "SERVICEID"), serviceId, 0));
            return serviceDO.containsTable("IntegrationService") ? serviceDO.getFirstRow("IntegrationService") : null;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading integration service " + serviceId, e);
            return null;
        }
    }

    private static JSONObject toServiceJSON(Row serviceRow) {
        // isEnabled is true only for a stored Boolean.TRUE, so a null ISENABLED reads as false;
        // display_name is left out when the column is null.
        return new JSONObject().put("id", serviceRow.get("SERVICEID")).put("name", serviceRow.get("NAME"))
                .putOpt("display_name", serviceRow.get("DISPLAYNAME")).put("isEnabled", Boolean.TRUE.equals(serviceRow.get("ISENABLED")));
    }

    public Long getIntegrationServiceID(String serviceName) {
        Row serviceRow = getServiceRow(serviceName);
        // Null for an unknown name, a null name or a failed read.
        return serviceRow != null ? (Long) serviceRow.get("SERVICEID") : null;
    }

    /**
     * The service of an action (given its id), or the service of the name.
     */
    public Long getServiceID(Object actionIdOrServiceName) throws Exception {
        // Any Number is taken as an action id, not a service id: getServiceID(12L) returns the
        // service that owns action 12. Everything else is looked up as a service name through its
        // text.
        if (actionIdOrServiceName instanceof Number) {
            DataObject actionDO = DataAccessUtil.getInstance().get("IntegrationServiceAction", new Criteria(Column.getColumn("IntegrationServiceAction", "ACTIONID"), ((Number) actionIdOrServiceName).longValue(), 0));
            // Null when no action has that id; unlike the lookup by name, read failures here
            // propagate.
            return actionDO.containsTable("IntegrationServiceAction") ? (Long) actionDO.getFirstValue("IntegrationServiceAction", "SERVICEID") : null;
        }
        return getIntegrationServiceID(actionIdOrServiceName == null ? null : actionIdOrServiceName.toString());
    }

    public String getIntegrationServiceName(Long serviceId) {
        Row serviceRow = getServiceRow(serviceId);
        return serviceRow != null ? (String) serviceRow.get("NAME") : null;
    }

    /**
     * {"id", "name", "display_name", "isEnabled"} of the service; null when it is not integrated.
     */
    public JSONObject getIntegrationService(String serviceName) {
        Row serviceRow = getServiceRow(serviceName);
        return serviceRow != null ? toServiceJSON(serviceRow) : null;
    }

    public JSONObject getServiceDetails(Long serviceId) {
        Row serviceRow = getServiceRow(serviceId);
        // Gives an empty object rather than null for an unknown service, unlike
        // getIntegrationService.
        return serviceRow != null ? toServiceJSON(serviceRow) : new JSONObject();
    }

    public JSONArray getIntegrationServicesDetails() throws Exception {
        // Lists every service, enabled or not, in the order the query returns them.
        JSONArray services = new JSONArray();
        SelectQuery query = new SelectQueryImpl(Table.getTable("IntegrationService"));
        query.addSelectColumn(Column.getColumn("IntegrationService", "*"));
        DataObject serviceDO = DataAccessUtil.getInstance().get(query);
        if (serviceDO.containsTable("IntegrationService")) {
            Iterator rows = serviceDO.getRows("IntegrationService");
            while (rows.hasNext()) {
                services.put(toServiceJSON((Row) rows.next()));
            }
        }
        return services;
    }

    public boolean getIsIntegrationServiceEnabled(String serviceName) {
        Row serviceRow = getServiceRow(serviceName);
        // False for an unknown service as well as for a disabled one.
        return serviceRow != null && Boolean.TRUE.equals(serviceRow.get("ISENABLED"));
    }

    public boolean isServiceEnabled(String serviceName) {
        return getIsIntegrationServiceEnabled(serviceName);
    }

    /**
     * The service with its variables and actions: {"id", "name", ..., "variables": {...},
     * "actions": [{"id", "name", "request_configs"}]}.
     */
    public JSONObject getFullServiceData(Long serviceId) throws Exception {
        Row serviceRow = getServiceRow(serviceId);
        // An unknown service still yields empty actions and variables, but no id or name, so
        // callers can read both keys without null checks.
        if (serviceRow == null) {
            return new JSONObject().put("actions", new JSONArray()).put("variables", new JSONObject());
        }
        JSONObject serviceData = toServiceJSON(serviceRow);
        serviceData.put("variables", getIntegrationVariables(serviceId));
        JSONArray actions = new JSONArray();
        // Read failures here propagate, whereas failures reading the variables just before are
        // logged and give an empty set.
        DataObject actionDO = DataAccessUtil.getInstance().get("IntegrationServiceAction", new Criteria(Column.getColumn("IntegrationServiceAction", "SERVICEID"), serviceId, 0));
        if (actionDO.containsTable("IntegrationServiceAction")) {
            Iterator rows = actionDO.getRows("IntegrationServiceAction");
            while (rows.hasNext()) {
                actions.put(toActionJSON((Row) rows.next()));
            }
        }
        serviceData.put("actions", actions);
        return serviceData;
    }

    private static JSONObject toActionJSON(Row actionRow) {
        // A null or blank REQUEST_CONFIGS becomes an empty object; text that is not JSON throws a
        // JSONException to the caller.
        String configs = (String) actionRow.get("REQUEST_CONFIGS");
        return new JSONObject().put("id", actionRow.get("ACTIONID")).put("name", actionRow.get("NAME")).put("service_id", actionRow.get("SERVICEID"))
                .put("request_configs", configs == null || configs.trim().isEmpty() ? new JSONObject() : new JSONObject(configs));
    }

    public JSONObject getFullActionDetails(Long actionId) throws Exception {
        Row actionRow = getActionRow(new Criteria(Column.getColumn("IntegrationServiceAction", "ACTIONID"), actionId, 0));
        // Empty when the id is unknown; executeAction checks for this before using the action.
        return actionRow != null ? toActionJSON(actionRow) : new JSONObject();
    }

    public ArrayList getAllActionIDsInAService(Long serviceId) throws Exception {
        // Ids come in the order the rows come back; the list is empty when the service has no
        // actions.
        ArrayList<Long> actionIds = new ArrayList<>();
        DataObject actionDO = DataAccessUtil.getInstance().get("IntegrationServiceAction", new Criteria(Column.getColumn("IntegrationServiceAction", "SERVICEID"), serviceId, 0));
        if (actionDO.containsTable("IntegrationServiceAction")) {
            Iterator rows = actionDO.getRows("IntegrationServiceAction");
            while (rows.hasNext()) {
                actionIds.add((Long) ((Row) rows.next()).get("ACTIONID"));
            }
        }
        return actionIds;
    }

    private Row getActionRow(Criteria criteria) throws Exception {
        DataObject actionDO = DataAccessUtil.getInstance().get("IntegrationServiceAction", criteria);
        // Only the first matching row is returned; null when none match.
        return actionDO.containsTable("IntegrationServiceAction") ? actionDO.getFirstRow("IntegrationServiceAction") : null;
    }

    /**
     * The handler of the requests the service's application sends (one instance per service,
     * created from IntegrationService.HANDLERCLASS); a DefaultIntegrationHandler when the service
     * names none.
     */
    public synchronized Object getHandler(String serviceName) throws Exception {
        // On a cache hit, every later call for this name returns the same instance.
        Object handler = handlers.get(serviceName);
        if (handler == null) {
            Row serviceRow = getServiceRow(serviceName);
            String handlerClass = serviceRow != null ? (String) serviceRow.get("HANDLERCLASS") : null;
            // A blank or missing HANDLERCLASS, or an unknown service, gives a
            // DefaultIntegrationHandler, which is cached too. A named class needs a no-argument
            // constructor; if loading or construction throws, nothing is cached and the exception
            // reaches the caller.
            handler = handlerClass == null || handlerClass.trim().isEmpty() ? new DefaultIntegrationHandler() : Class.forName(handlerClass.trim()).getDeclaredConstructor().newInstance();
            handlers.put(serviceName, handler);
        }
        return handler;
    }

    // ---- variables ----

    /**
     * The variables of the service: {name: {"value": text, "type": type}}.
     */
    public JSONObject getIntegrationVariables(Long serviceId) {
        JSONObject variables = new JSONObject();
        // A null id gives an empty object without a query.
        if (serviceId == null) {
            return variables;
        }
        try {
            DataObject variableDO = DataAccessUtil.getInstance().get("IntegrationServiceVariable", new Criteria(Column.getColumn("IntegrationServiceVariable", "SERVICEID"), serviceId, 0));
            if (variableDO.containsTable("IntegrationServiceVariable")) {
                Iterator rows = variableDO.getRows("IntegrationServiceVariable");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    Object value = row.get("VALUE");
                    // A null VALUE is stored as "" so that getVariableValues can always read a
                    // string; TYPE is left out when it is null.
                    variables.put((String) row.get("NAME"), new JSONObject().put("value", value == null ? "" : value.toString()).putOpt("type", row.get("TYPE")));
                }
            }
        } catch (Exception e) {
            // A failure is only logged; whatever was read before it is still returned.
            logger.log(Level.SEVERE, "Exception while reading the variables of integration service " + serviceId, e);
        }
        return variables;
    }

    private Map<String, String> getVariableValues(Long serviceId) {
        // A new mutable map is built on each call, so action runs can add caller values to it
        // without touching the stored variables.
        Map<String, String> values = new HashMap<>();
        JSONObject variables = getIntegrationVariables(serviceId);
        for (String name : variables.keySet()) {
            values.put(name, variables.getJSONObject(name).getString("value"));
        }
        return values;
    }

    /**
     * Adds or changes the variables of the service; encryptedVariables (a set of names) marks the
     * ones that hold secrets.
     */
    public void updateVariables(JSONObject variables, Long serviceId, Object encryptedVariables) throws Exception {
        // Anything that is not a Set, such as null, marks no variable as encrypted. ISENCRYPTED is
        // rewritten for every variable given, so updating a secret without naming it in the set
        // clears its flag; variables not in the JSON keep their rows unchanged.
        Set encrypted = encryptedVariables instanceof Set ? (Set) encryptedVariables : java.util.Collections.emptySet();
        DataObject variableDO = DataAccessUtil.getInstance().get("IntegrationServiceVariable", new Criteria(Column.getColumn("IntegrationServiceVariable", "SERVICEID"), serviceId, 0));
        DataObject newDO = DataAccessUtil.getInstance().constructDataObject();
        boolean updated = false;
        for (String name : variables.keySet()) {
            // JSON null stores a null VALUE, which getIntegrationVariables later reads back as "".
            String value = variables.isNull(name) ? null : variables.get(name).toString();
            // Finds the existing row of this name among the rows already fetched, so one read
            // serves the whole loop.
            Row row = variableDO.containsTable("IntegrationServiceVariable") ? variableDO.getRow("IntegrationServiceVariable", new Criteria(Column.getColumn("IntegrationServiceVariable", "NAME"), name, 0)) : null;
            if (row != null) {
                row.set("VALUE", value);
                row.set("ISENCRYPTED", encrypted.contains(name));
                variableDO.updateRow(row);
                updated = true;
            } else {
                Row newRow = new Row("IntegrationServiceVariable");
                newRow.set("SERVICEID", serviceId);
                newRow.set("NAME", name);
                newRow.set("VALUE", value);
                // New rows are typed "String"; the TYPE of an existing row is never changed here.
                newRow.set("TYPE", "String");
                newRow.set("ISENCRYPTED", encrypted.contains(name));
                newDO.addRow(newRow);
            }
        }
        // Changed rows are written with one update and new rows with one add; each call is skipped
        // when it has nothing to do.
        if (updated) {
            DataAccessUtil.getInstance().update(variableDO);
        }
        if (!newDO.isEmpty()) {
            DataAccessUtil.getInstance().add(newDO);
        }
    }

    public String getIntegrationServiceAppID(String serviceName) {
        Long serviceId = getIntegrationServiceID(serviceName);
        String appId = serviceId != null ? getVariableValues(serviceId).get("appID") : null;
        // An empty appID counts as unset and gives null.
        return appId == null || appId.isEmpty() ? null : appId;
    }

    // ---- ManageEngine applications ----

    /**
     * The configuration of the service: its variables as {name: value}; "protocol", "server" and
     * "port" come from the setting integration.&lt;name&gt;.url when it is set.
     */
    public JSONObject getIntegrationServiceConfiguration(String serviceName) {
        JSONObject configuration = new JSONObject();
        Long serviceId = getIntegrationServiceID(serviceName);
        // Unknown or null service names return here, before the name is trimmed.
        if (serviceId == null) {
            return configuration;
        }
        // Variables go in first, so the URL setting below can override protocol, server and port.
        getVariableValues(serviceId).forEach(configuration::put);
        // The setting key uses the trimmed name with spaces as underscores: the service "My App"
        // reads "integration.My_App.url".
        String url = ServiceDeskServer.getSetting("integration." + serviceName.trim().replace(' ', '_') + ".url");
        if (url != null && !url.trim().isEmpty()) {
            try {
                URL serverURL = new URL(url.trim());
                configuration.put("protocol", serverURL.getProtocol());
                configuration.put("server", serverURL.getHost());
                configuration.put("port", String.valueOf(serverURL.getPort() != -1 ? serverURL.getPort() : serverURL.getDefaultPort()));
            } catch (Exception e) {
                // A malformed URL is only logged; the variables already copied are still returned.
                logger.log(Level.WARNING, "Setting integration URL of {0} is not a URL: {1}", new Object[]{serviceName, url});
            }
        }
        return configuration;
    }

    /**
     * protocol://server:port of the application; null when it is not configured.
     */
    public String getMEAppURL(String appName) {
        JSONObject configuration = getIntegrationServiceConfiguration(appName);
        if (!configuration.has("server") || configuration.optString("server").isEmpty()) {
            return null;
        }
        String url = configuration.optString("protocol", "http") + "://" + configuration.getString("server");
        return configuration.has("port") && !configuration.optString("port").isEmpty() ? url + ":" + configuration.getString("port") : url;
    }

    public boolean isMEAppIntegrated(String appName) {
        return getMEAppURL(appName) != null;
    }

    /**
     * True when the application is integrated and enabled, and the plugin is one of its plugins
     * (variable "plugins", comma separated; all plugins when not given).
     */
    public boolean isMEAppEnabled(String appName, String plugin) {
        // Not integrated means that no server is known, either from a variable or from the URL
        // setting.
        if (!isMEAppIntegrated(appName) || !getIsIntegrationServiceEnabled(appName)) {
            return false;
        }
        // Reads the configuration a second time, because isMEAppIntegrated keeps only the yes or
        // no.
        String plugins = getIntegrationServiceConfiguration(appName).optString("plugins", "");
        if (plugins.trim().isEmpty() || plugin == null) {
            return true;
        }
        // Names are trimmed and compared ignoring case: plugins "a, B" accepts "b".
        for (String name : plugins.split(",")) {
            if (name.trim().equalsIgnoreCase(plugin)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the build number of the integrated ADManager Plus server in its variable
     * "build_number".
     */
    public void updateADMPBuildNumber() throws Exception {
        Long serviceId = getIntegrationServiceID("ADManager Plus");
        Integer buildNumber = AdmpIntegUtil.getInstance().getProductVersion();
        // Nothing is stored when the service row is missing or no version is reported; passing
        // null as the secret set stores build_number unmarked.
        if (serviceId != null && buildNumber != null) {
            updateVariables(new JSONObject().put("build_number", buildNumber.toString()), serviceId, null);
        }
    }

    // ---- telephony ----

    /**
     * The telephony service in use (GlobalConfig Telephony/SERVICE_NAME).
     */
    public String getTelephonyServiceName() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("SERVICE_NAME", "Telephony");
    }

    /**
     * The telephony service used when none is chosen (GlobalConfig Telephony/DEFAULT_SERVICE_NAME).
     */
    public String getDefaultTelephonyServiceName() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("DEFAULT_SERVICE_NAME", "Telephony");
    }

    /**
     * True when the Avaya telephony library is on the class path.
     */
    public Boolean isAvayaJarPresent() {
        // Throwable is caught because loading the class can fail with an Error, such as a linkage
        // error, as well as with ClassNotFoundException; either way the answer is false.
        try {
            Class.forName("com.avaya.jtapi.tsapi.TsapiPeer");
            return Boolean.TRUE;
        } catch (Throwable e) {
            return Boolean.FALSE;
        }
    }

    public Boolean isZohoTelephonyIntegrated() {
        // Looks only at the service's enabled flag, not at its variables.
        return getIsIntegrationServiceEnabled("ZohoTelephony");
    }

    // ---- alerts ----

    /**
     * Records a problem of the service for the administrator (messageKey names its text).
     */
    public void addAlert(String serviceName, String messageKey) {
        // Logged before storing, so the alert is visible even when the row cannot be written.
        logger.log(Level.WARNING, "Integration {0} alert: {1}", new Object[]{serviceName, messageKey});
        try {
            DataObject alertDO = DataAccessUtil.getInstance().constructDataObject();
            Row alertRow = new Row("IntegrationAlert");
            // An unknown service name leaves SERVICEID null; the row is still attempted, and any
            // failure is only logged.
            alertRow.set("SERVICEID", getIntegrationServiceID(serviceName));
            alertRow.set("MESSAGEKEY", messageKey);
            // Epoch milliseconds at the moment the alert is recorded.
            alertRow.set("ALERTTIME", System.currentTimeMillis());
            alertDO.addRow(alertRow);
            DataAccessUtil.getInstance().add(alertDO);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while recording the alert of integration " + serviceName, e);
        }
    }

    // ---- fields data ----

    private Long toServiceId(Object serviceIdOrName) {
        // Here a Number is a service id, unlike in getServiceID, where a Number is an action id.
        if (serviceIdOrName instanceof Number) {
            return ((Number) serviceIdOrName).longValue();
        }
        return serviceIdOrName == null ? null : getIntegrationServiceID(serviceIdOrName.toString());
    }

    private DataObject getFieldsDataDO(Long serviceId, String fieldKey, String fieldId) throws Exception {
        // A null fieldKey or fieldId drops that condition: (5, "user", null) matches every user
        // record of service 5.
        Criteria criteria = new Criteria(Column.getColumn("IntegrationFieldsData", "SERVICEID"), serviceId, 0);
        if (fieldKey != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("IntegrationFieldsData", "FIELDKEY"), fieldKey, 0));
        }
        if (fieldId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("IntegrationFieldsData", "FIELDID"), fieldId, 0));
        }
        return DataAccessUtil.getInstance().get("IntegrationFieldsData", criteria);
    }

    private static JSONObject toFieldsDataJSON(Row row) {
        // FIELDID is published as "moduleID". A null or blank VALUE becomes {}, and a VALUE that
        // is not JSON throws, which each caller catches and logs.
        String value = (String) row.get("VALUE");
        return new JSONObject().put("fieldsDataID", row.get("FIELDSDATAID")).put("fieldKey", row.get("FIELDKEY")).put("moduleID", row.get("FIELDID"))
                .put("value", value == null || value.trim().isEmpty() ? new JSONObject() : new JSONObject(value));
    }

    /**
     * All that the service keeps, {fieldKey: {fieldID: value}}; null when it keeps nothing.
     */
    public Object getFieldsData(String serviceName) {
        try {
            Long serviceId = getIntegrationServiceID(serviceName);
            if (serviceId == null) {
                return null;
            }
            DataObject fieldsDO = getFieldsDataDO(serviceId, null, null);
            // No rows gives null rather than an empty object.
            if (!fieldsDO.containsTable("IntegrationFieldsData")) {
                return null;
            }
            JSONObject data = new JSONObject();
            Iterator rows = fieldsDO.getRows("IntegrationFieldsData");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // Groups the rows by FIELDKEY; a later row with the same key and FIELDID replaces
                // the earlier one.
                JSONObject byKey = data.optJSONObject((String) row.get("FIELDKEY"));
                if (byKey == null) {
                    byKey = new JSONObject();
                    data.put((String) row.get("FIELDKEY"), byKey);
                }
                byKey.put((String) row.get("FIELDID"), toFieldsDataJSON(row).getJSONObject("value"));
            }
            return data;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the fields data of " + serviceName, e);
            return null;
        }
    }

    /**
     * What the service keeps for records of the key, {fieldID: value + "fieldsDataID"}; null when
     * nothing.
     */
    public JSONObject getFieldsData(String serviceName, String fieldKey) {
        try {
            Long serviceId = getIntegrationServiceID(serviceName);
            if (serviceId == null) {
                return null;
            }
            DataObject fieldsDO = getFieldsDataDO(serviceId, fieldKey, null);
            if (!fieldsDO.containsTable("IntegrationFieldsData")) {
                return null;
            }
            JSONObject data = new JSONObject();
            Iterator rows = fieldsDO.getRows("IntegrationFieldsData");
            while (rows.hasNext()) {
                JSONObject fieldsData = toFieldsDataJSON((Row) rows.next());
                // fieldsDataID is put into the record's value object, so callers get the row id
                // beside the stored keys; the object is parsed anew for each row, so the stored
                // text is unchanged.
                data.put(fieldsData.getString("moduleID"), fieldsData.getJSONObject("value").put("fieldsDataID", fieldsData.get("fieldsDataID")));
            }
            return data;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the " + fieldKey + " data of " + serviceName, e);
            return null;
        }
    }

    /**
     * What the service keeps for the record: {"fieldsDataID", "fieldKey", "moduleID" (the record's id), "value"};
     * null when nothing.
     */
    public JSONObject getFieldsData(String serviceName, String fieldKey, String fieldId) {
        try {
            Long serviceId = getIntegrationServiceID(serviceName);
            if (serviceId == null) {
                return null;
            }
            DataObject fieldsDO = getFieldsDataDO(serviceId, fieldKey, fieldId);
            // When several rows match, only the first is returned.
            return fieldsDO.containsTable("IntegrationFieldsData") ? toFieldsDataJSON(fieldsDO.getFirstRow("IntegrationFieldsData")) : null;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the " + fieldKey + " data of " + serviceName, e);
            return null;
        }
    }

    /**
     * The record of the key whose kept value has valueKey equal to value (e.g. the user of a
     * Teams objectID); null when none.
     */
    public JSONObject getFieldsData(String serviceName, String fieldKey, String valueKey, String value) {
        try {
            Long serviceId = getIntegrationServiceID(serviceName);
            // A null value never matches, so it returns null without a query.
            if (serviceId == null || value == null) {
                return null;
            }
            DataObject fieldsDO = getFieldsDataDO(serviceId, fieldKey, null);
            if (!fieldsDO.containsTable("IntegrationFieldsData")) {
                return null;
            }
            Iterator rows = fieldsDO.getRows("IntegrationFieldsData");
            while (rows.hasNext()) {
                JSONObject fieldsData = toFieldsDataJSON((Row) rows.next());
                // Compares text forms, so a stored number 42 matches "42"; a key absent from the
                // stored value never matches. The first match in row order wins.
                if (value.equals(fieldsData.getJSONObject("value").opt(valueKey) == null ? null : fieldsData.getJSONObject("value").get(valueKey).toString())) {
                    return fieldsData;
                }
            }
            return null;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while searching the " + fieldKey + " data of " + serviceName, e);
            return null;
        }
    }

    /**
     * Keeps the value (JSON text) for the record, replacing what the service kept for it; false
     * when it cannot be stored.
     */
    public boolean saveFieldsData(Object serviceIdOrName, String fieldKey, String fieldId, String value) {
        try {
            // A Number is taken as a service id, and anything else as a service name.
            Long serviceId = toServiceId(serviceIdOrName);
            if (serviceId == null) {
                return false;
            }
            DataObject fieldsDO = getFieldsDataDO(serviceId, fieldKey, fieldId);
            // Upsert: an existing row has its VALUE replaced; otherwise a new row is added. A null
            // fieldKey or fieldId widens the lookup, and then the first of the matching rows is
            // the one overwritten.
            if (fieldsDO.containsTable("IntegrationFieldsData")) {
                Row row = fieldsDO.getFirstRow("IntegrationFieldsData");
                row.set("VALUE", value);
                fieldsDO.updateRow(row);
                DataAccessUtil.getInstance().update(fieldsDO);
            } else {
                DataObject newDO = DataAccessUtil.getInstance().constructDataObject();
                Row row = new Row("IntegrationFieldsData");
                row.set("SERVICEID", serviceId);
                row.set("FIELDKEY", fieldKey);
                row.set("FIELDID", fieldId);
                row.set("VALUE", value);
                newDO.addRow(row);
                DataAccessUtil.getInstance().add(newDO);
            }
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while saving the " + fieldKey + " data " + fieldId + " of integration " + serviceIdOrName, e);
            return false;
        }
    }

    /**
     * Unknown ids change nothing; unlike most writers here, failures propagate to the caller.
     */
    public void updateFieldsData(long fieldsDataId, String value) throws Exception {
        DataObject fieldsDO = DataAccessUtil.getInstance().get("IntegrationFieldsData", new Criteria(Column.getColumn("IntegrationFieldsData", "FIELDSDATAID"), fieldsDataId, 0));
        if (fieldsDO.containsTable("IntegrationFieldsData")) {
            Row row = fieldsDO.getFirstRow("IntegrationFieldsData");
            row.set("VALUE", value);
            fieldsDO.updateRow(row);
            DataAccessUtil.getInstance().update(fieldsDO);
        }
    }

    public void deleteFieldsData(Long fieldsDataId) {
        try {
            // Failures are only logged.
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("IntegrationFieldsData", "FIELDSDATAID"), fieldsDataId, 0));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while deleting fields data " + fieldsDataId, e);
        }
    }

    /**
     * Forgets what the service (its id or name; -1 for every service) keeps for the record.
     */
    public void deleteFieldsData(Object serviceIdOrName, String fieldKey, String fieldId) {
        try {
            // Key and id are always part of the match; the service narrows it only when it is not
            // -1.
            Criteria criteria = new Criteria(Column.getColumn("IntegrationFieldsData", "FIELDKEY"), fieldKey, 0)
                    .and(new Criteria(Column.getColumn("IntegrationFieldsData", "FIELDID"), fieldId, 0));
            // Any Number equal to -1, Integer or Long, means all services. Other values go through
            // toServiceId, and an unknown name deletes nothing.
            if (!(serviceIdOrName instanceof Number && ((Number) serviceIdOrName).longValue() == -1L)) {
                Long serviceId = toServiceId(serviceIdOrName);
                if (serviceId == null) {
                    return;
                }
                criteria = criteria.and(new Criteria(Column.getColumn("IntegrationFieldsData", "SERVICEID"), serviceId, 0));
            }
            DataAccessUtil.getInstance().delete(criteria);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while deleting the " + fieldKey + " data " + fieldId + " of integration " + serviceIdOrName, e);
        }
    }

    /**
     * Forgets the records of the service whose kept value has key equal to value.
     */
    public void deleteFieldsDataByValue(String serviceName, String key, String value) {
        try {
            Long serviceId = getIntegrationServiceID(serviceName);
            if (serviceId == null) {
                return;
            }
            // Scans every record of the service, whatever its FIELDKEY.
            DataObject fieldsDO = getFieldsDataDO(serviceId, null, null);
            if (!fieldsDO.containsTable("IntegrationFieldsData")) {
                return;
            }
            ArrayList<Object> ids = new ArrayList<>();
            Iterator rows = fieldsDO.getRows("IntegrationFieldsData");
            while (rows.hasNext()) {
                JSONObject fieldsData = toFieldsDataJSON((Row) rows.next());
                Object kept = fieldsData.getJSONObject("value").opt(key);
                // Text comparison, as in the value lookup, so a stored 42 matches "42"; a null
                // value argument matches nothing.
                if (kept != null && kept.toString().equals(value)) {
                    ids.add(fieldsData.get("fieldsDataID"));
                }
            }
            if (!ids.isEmpty()) {
                // All matching rows go in one delete over the collected ids; when none are found,
                // no delete call is made.
                DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("IntegrationFieldsData", "FIELDSDATAID"), ids.toArray(), 8));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while deleting the data of " + serviceName + " with " + key + " " + value, e);
        }
    }

    /**
     * A record of the module was deleted: every service forgets it.
     */
    public void handleEntityDelete(String module, String moduleId) {
        // -1 as a Long selects the all-services branch of deleteFieldsData; the module name is
        // used as the FIELDKEY.
        deleteFieldsData(Long.valueOf(-1), module, moduleId);
    }

    /**
     * A record of the entity changed (eventName e.g. "delete", "update"); when it is deleted,
     * every service forgets it.
     */
    public void handleEntityForIntegration(String entityName, String eventName, Long entityId, EntityBeanObject oldBean, EntityBeanObject newBean) {
        // Any event whose name contains "delete", in any case, counts, such as "DELETE" or
        // "bulk_delete"; other events and a null id do nothing.
        if (eventName != null && eventName.toLowerCase().contains("delete") && entityId != null) {
            handleEntityDelete(entityName, entityId.toString());
        }
    }

    // ---- actions ----

    /**
     * Runs the action of the service; payload may hold "request_params" (url, http_method...
     * overriding the action's), "request_configs": {"url": {name: value}} (values for ${name} in
     * the URL) and "content" (the JSON body). The answer is the body the application sent back,
     * also for an error status; "" when there is none.
     */
    public String executeIntegrationServiceAction(String actionName, Long serviceId, Object payload) throws Exception {
        // The action is found by service and name together; a second action with the same name is
        // never reached.
        Row actionRow = getActionRow(new Criteria(Column.getColumn("IntegrationServiceAction", "SERVICEID"), serviceId, 0)
                .and(new Criteria(Column.getColumn("IntegrationServiceAction", "NAME"), actionName, 0)));
        if (actionRow == null) {
            // An unknown action throws, so callers can tell it apart from a call that returned an
            // empty body.
            throw new IllegalArgumentException("Integration service " + serviceId + " has no action " + actionName);
        }
        JSONObject configs = toActionJSON(actionRow).getJSONObject("request_configs");
        // A payload that is not a JSONObject, null included, is treated as empty.
        JSONObject payloadJSON = payload instanceof JSONObject ? (JSONObject) payload : new JSONObject();
        // Value precedence: service variables first, then the payload's URL fields replace any of
        // the same name; with variable tenant=a and url field {"tenant":"b"}, b is sent.
        Map<String, String> values = getVariableValues(serviceId);
        JSONObject urlFields = payloadJSON.optJSONObject("request_configs") != null ? payloadJSON.getJSONObject("request_configs").optJSONObject("url") : null;
        if (urlFields != null) {
            for (String name : urlFields.keySet()) {
                values.put(name, urlFields.get(name).toString());
            }
        }
        // Copied through its text, so payload overrides change only this call's parameters.
        JSONObject requestParams = new JSONObject(configs.optJSONObject("request_params") != null ? configs.getJSONObject("request_params").toString() : "{}");
        if (payloadJSON.optJSONObject("request_params") != null) {
            JSONObject override = payloadJSON.getJSONObject("request_params");
            for (String name : override.keySet()) {
                requestParams.put(name, override.get(name));
            }
        }
        // A "content" key wins even when it holds JSON null, in which case call sends no body;
        // headers come only from the action.
        Object body = payloadJSON.has("content") ? payloadJSON.get("content") : requestParams.opt("body");
        // getString throws when neither the action nor the payload supplies a url; the method
        // defaults to GET and the content type to JSON.
        return call(requestParams.getString("url"), requestParams.optString("http_method", "GET"), requestParams.optString("content_type", "application/json"), configs.optJSONObject("headers"), body, values);
    }

    /**
     * Runs an action of an action plug-in for a record: fieldValues fill ${name} in the action
     * with the values of the record's fields. {"result": "success"|"failure", "status_code",
     * "response"}.
     */
    public JSONObject executeAction(Long actionId, JSONObject fieldValues, String module, Long moduleId, Long actionPerformedBy) throws Exception {
        JSONObject action = getFullActionDetails(actionId);
        // A missing action gives a failure result instead of an exception; errors from the HTTP
        // call itself still propagate.
        if (action.isEmpty()) {
            return new JSONObject().put("result", "failure").put("message", "No such action");
        }
        Map<String, String> values = getVariableValues(action.getLong("service_id"));
        if (fieldValues != null) {
            for (String name : fieldValues.keySet()) {
                // Record field values override service variables of the same name; JSON null
                // becomes "".
                values.put(name, fieldValues.isNull(name) ? "" : fieldValues.get(name).toString());
            }
        }
        // Set last, so they override any variable or field named module or module_id; a null
        // moduleId is sent as the text "null".
        values.put("module", module);
        values.put("module_id", String.valueOf(moduleId));
        JSONObject configs = action.getJSONObject("request_configs");
        JSONObject requestParams = configs.optJSONObject("request_params") != null ? configs.getJSONObject("request_params") : new JSONObject();
        // One-element array through which call reports the HTTP status.
        int[] status = new int[1];
        String response = call(requestParams.getString("url"), requestParams.optString("http_method", "GET"), requestParams.optString("content_type", "application/json"), configs.optJSONObject("headers"), requestParams.opt("body"), values, status);
        logger.log(Level.INFO, "Action {0} run on {1} {2} by {3}: status {4}", new Object[]{actionId, module, moduleId, actionPerformedBy, status[0]});
        // Only a 2xx status counts as success; the response body is returned either way.
        return new JSONObject().put("result", status[0] >= 200 && status[0] < 300 ? "success" : "failure").put("status_code", status[0]).put("response", response);
    }

    private String call(String urlTemplate, String method, String contentType, JSONObject headers, Object body, Map<String, String> values) throws Exception {
        // Discards the status for callers that need only the body.
        return call(urlTemplate, method, contentType, headers, body, values, new int[1]);
    }

    private String call(String urlTemplate, String method, String contentType, JSONObject headers, Object body, Map<String, String> values, int[] status) throws Exception {
        String url = resolveHost(normalizeURL(replaceVariables(urlTemplate, values, true)));
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method.toUpperCase());
        // Timeouts are in milliseconds from settings, by default 10000 to connect and 30000 to
        // read; a setting that is not a number throws NumberFormatException before anything is
        // sent.
        conn.setConnectTimeout(Integer.parseInt(ServiceDeskServer.getSetting("integration.connect.timeout", "10000")));
        conn.setReadTimeout(Integer.parseInt(ServiceDeskServer.getSetting("integration.read.timeout", "30000")));
        // Set before the action headers, so an Accept header in the action replaces it.
        conn.setRequestProperty("Accept", "application/json");
        if (headers != null) {
            for (String name : headers.keySet()) {
                // Header values get variables substituted without URL encoding.
                conn.setRequestProperty(name, replaceVariables(headers.get(name).toString(), values, false));
            }
        }
        byte[] data = null;
        // No body is sent for GET, or for a null or JSON null body, whatever the action
        // configures.
        if (body != null && !JSONObject.NULL.equals(body) && !"GET".equalsIgnoreCase(method)) {
            // Form encoding applies only when the body is a JSONObject: {"a":"x y","b":"${v}"}
            // becomes "a=x+y&b=" followed by the encoded value of v. Any other body is sent as
            // text.
            if (contentType.startsWith("application/x-www-form-urlencoded") && body instanceof JSONObject) {
                StringBuilder form = new StringBuilder();
                JSONObject fields = (JSONObject) body;
                for (String name : fields.keySet()) {
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    form.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(replaceVariables(fields.get(name).toString(), values, false), "UTF-8"));
                }
                data = form.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                // For JSON content types the values are escaped first, so a value a"b is inserted
                // as a\"b and the body stays valid JSON; other types get the raw values.
                Map<String, String> bodyValues = contentType.toLowerCase().contains("json") ? toJSONStringValues(values) : values;
                data = replaceVariables(body.toString(), bodyValues, false).getBytes(StandardCharsets.UTF_8);
            }
            // Set after the action headers, so it replaces any Content-Type they name; it is set
            // only when a body is sent.
            conn.setRequestProperty("Content-Type", contentType);
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(data);
            }
        }
        // Sends the request if it has not been sent yet and waits for the status, which callers
        // read through the status array.
        status[0] = conn.getResponseCode();
        // Statuses of 400 and above are read from the error stream, so error bodies are returned
        // too; a missing stream gives "".
        InputStream in = status[0] >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) {
            return "";
        }
        try (InputStream stream = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            stream.transferTo(out);
            // The body is decoded as UTF-8, whatever charset the response declares.
            return out.toString(StandardCharsets.UTF_8);
        } finally {
            // The connection is closed after the body is read, on success or on failure.
            conn.disconnect();
        }
    }

    /**
     * The values escaped for use inside a JSON string.
     */
    private static Map<String, String> toJSONStringValues(Map<String, String> values) {
        Map<String, String> escaped = new HashMap<>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String value = entry.getValue();
            // quote adds surrounding quotes, which the next line strips; null values stay null and
            // so leave their placeholder untouched.
            String quoted = value == null ? null : JSONObject.quote(value);
            escaped.put(entry.getKey(), quoted == null ? null : quoted.substring(1, quoted.length() - 1));
        }
        return escaped;
    }

    /**
     * ${name} replaced by its value (URL encoded in a URL path); unknown names are left as they
     * are.
     */
    private static String replaceVariables(String template, Map<String, String> values, boolean forURL) throws Exception {
        Matcher matcher = VARIABLE_PATTERN.matcher(template);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = values.get(matcher.group(1));
            // A name with no value, or with a null value, keeps its placeholder as written: "${x}"
            // stays "${x}".
            if (value == null) {
                matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group()));
            } else {
                // In a URL, only a placeholder at the very start is inserted raw, as a base URL;
                // later ones are encoded with spaces as %20, so "a b/c" becomes "a%20b%2Fc".
                // quoteReplacement keeps "$" and "\" in values literal.
                boolean isBaseURL = forURL && matcher.start() == 0;
                matcher.appendReplacement(result, Matcher.quoteReplacement(forURL && !isBaseURL ? URLEncoder.encode(value, "UTF-8").replace("+", "%20") : value));
            }
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * A URL built from a base URL ending in "/" and a path starting with one has no "//" in its
     * path.
     */
    private static String normalizeURL(String url) {
        int pathStart = url.indexOf("://");
        if (pathStart < 0) {
            return url;
        }
        return url.substring(0, pathStart + 3) + url.substring(pathStart + 3).replaceAll("/{2,}", "/");
    }

    /**
     * The URL with its scheme, host and port replaced by the setting "host.&lt;host&gt;" when that
     * is set (e.g. host.login.microsoftonline.com=http://localhost:9410).
     */
    static String resolveHost(String url) {
        Matcher matcher = URL_PREFIX_PATTERN.matcher(url);
        // Only http and https URLs can be redirected; anything else is returned as is.
        if (!matcher.find()) {
            return url;
        }
        // Looks up the host alone, without scheme or port.
        String replacement = ServiceDeskServer.getSetting("host." + matcher.group(2));
        if (replacement == null || replacement.trim().isEmpty()) {
            return url;
        }
        String base = replacement.trim();
        // A trailing slash is dropped so that the path joins with a single slash.
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + url.substring(matcher.end());
    }
}
