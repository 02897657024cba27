/*
 * Serves the chat plugins. It lists the registered handlers from PluginHandlers, calls a handler
 * method by reflection, and performs help-desk actions such as reading a request or asking for
 * approval clarification through the v3 API utilities. The login check and portal choice are small
 * lookups, and sending notifications is passed on to SDPBotUtil. All state lives in the database,
 * and the class holds only its lazily created shared instance.
 */
package com.calvodex.servicedesk.utils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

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
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * The plugin integrations (chat applications such as Microsoft Teams) and the help-desk work they
 * do on behalf of their users. The integrations are listed in PluginHandlers (NAME, HANDLER: the
 * class that talks to the application).
 */
public class PluginHandler {

    private static Logger logger = Logger.getLogger(PluginHandler.class.getName());

    private static PluginHandler pluginHandler = null;

    private PluginHandler() {
    }

    public static synchronized PluginHandler getInstance() {
        if (pluginHandler == null) {
            pluginHandler = new PluginHandler();
        }
        return pluginHandler;
    }

    /**
     * The registered plugin integrations: [{"name", "handler"}].
     */
    public JSONArray getAllHandlers() throws Exception {
        JSONArray handlers = new JSONArray();
        SelectQuery query = new SelectQueryImpl(Table.getTable("PluginHandlers"));
        query.addSelectColumn(Column.getColumn("PluginHandlers", "*"));
        DataObject handlerDO = DataAccessUtil.getInstance().get(query);
        // An empty DataObject yields no iterator, so the result is an empty array rather than an
        // error.
        Iterator rows = handlerDO.isEmpty() ? null : handlerDO.getRows("PluginHandlers");
        while (rows != null && rows.hasNext()) {
            Row row = (Row) rows.next();
            JSONObject handler = new JSONObject().put("name", row.get("NAME"));
            // HANDLER is added only when set, so callers must allow for an entry without it.
            if (row.get("HANDLER") != null) {
                handler.put("handler", row.get("HANDLER"));
            }
            handlers.put(handler);
        }
        return handlers;
    }

    /**
     * Calls the named method of the handler class with the user id, text and JSON object: on its
     * shared instance (a static getInstance()) or, for a static method, on the class.
     */
    public Object invokeMethodByClassName(String className, String methodName, Class<?>[] paramTypes, Long userID, String message, JSONObject data) throws Exception {
        Class<?> handlerClass = Class.forName(className);
        // getMethod finds only public methods, inherited ones included. It throws
        // NoSuchMethodException when the name and parameter types do not match.
        Method method = handlerClass.getMethod(methodName, paramTypes);
        Object target = null;
        // An instance method needs a target, so the class must then offer a public static
        // no-argument getInstance. A static method gets null as its target.
        if (!Modifier.isStatic(method.getModifiers())) {
            target = handlerClass.getMethod("getInstance").invoke(null);
        }
        // Exactly three arguments are passed, so paramTypes must describe a method taking a Long,
        // a String and a JSONObject, or their supertypes. Exceptions thrown inside arrive wrapped
        // in InvocationTargetException.
        return method.invoke(target, userID, message, data);
    }

    /**
     * Whether the user may use the help desk from a plugin: only users with a login may.
     */
    public boolean isLoginEnabled(Long userID) throws Exception {
        if (userID == null) {
            // A null id is refused without a query.
            return false;
        }
        DataObject loginDO = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, 0));
        // Any AaaLogin row for the user is enough; its contents are not checked.
        return !loginDO.isEmpty();
    }

    /**
     * The portal in which a plugin user's chat is opened: the default portal.
     */
    public Long portalForPluginUserChat(String serviceName, Long userID) throws Exception {
        // Both arguments are unused, so every service and user gets the same portal.
        return MDHSettings.getInstance().getDefaultHelpdeskId();
    }

    /**
     * The request as the v3 API shows it to the system user ("request" of the GET answer); an
     * empty object when it cannot be read.
     */
    public JSONObject getRequestDetails(Long requestID) throws Exception {
        // The GET runs as the system user, so the result does not depend on the plugin user's own
        // permissions.
        APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("request", requestID, null, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, null);
        if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            return new JSONObject();
        }
        JSONObject result = apiRequest.result.getResultJSON(EntityOperation.GET);
        // optJSONObject is checked first, so a missing or non-object "request" gives an empty
        // object instead of an exception.
        return result.optJSONObject("request") == null ? new JSONObject() : result.getJSONObject("request");
    }

    /**
     * Asks the requester of the entity for clarification on an approval, as the approver
     * ("userID") with the given comment and mode. The input names the approval ("appID"), its
     * level ("appLevelID") and the request ("entityID"). Returns the API answer.
     */
    public JSONObject handleApprovalClarification(JSONObject appObject) throws Exception {
        Long entityId = appObject.getLong("entityID");
        // The clarification is addressed to the request's requester, looked up by the entity id.
        Long requesterId = WorkOrderUtil.getInstance().getWorkOrderRequesterID(entityId);
        // Example: entityID 42, appLevelID 1 and appID 7 give "/" plus the plural from
        // MultiLevelApprovalUtil plus "/42/approval_levels/1/approvals/7/clarifications". getLong
        // throws when any of these ids is missing.
        String url = "/" + MultiLevelApprovalUtil.getInstance().getEntityPluralName("request") + "/" + entityId + "/approval_levels/"
                + appObject.getLong("appLevelID") + "/approvals/" + appObject.getLong("appID") + "/clarifications";
        JSONObject inputData = new JSONObject();
        // optString turns a missing comment or mode into an empty string.
        inputData.put("content", appObject.optString("comment"));
        inputData.put("users", new JSONArray().put(new JSONObject().put("id", requesterId)));
        inputData.put("mode", appObject.optString("mode"));
        // The call is made as the user in userID, so the API's checks apply to that approver.
        APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("approval_clarification", url, inputData, appObject.getLong("userID"), false, false, false, true, null, false, false);
        logger.log(Level.INFO, "Clarification asked on approval {0}", appObject.get("appID"));
        // The answer is read from the APIRequest's er for the ADD operation and returned as it is.
        return apiRequest.er.getResultJSON(EntityOperation.ADD);
    }

    /**
     * Sends a plugin notification ({"notification": {"module", "type", "module_id"}}) to the user
     * through the chat applications and answers with the status.
     */
    public JSONObject sendNotification(JSONObject notificationObj, Long userID) throws Exception {
        // Sending is delegated, and the reply is built only after it returns. An exception from
        // sending therefore propagates instead of producing a status.
        SDPBotUtil.getInstance().sendUserNotifications(notificationObj, userID);
        return new JSONObject().put("response_status", new JSONObject().put("status_code", 2000).put("status", "success"));
    }
}
