/*
 * Bridges chat plugins and the virtual agent. askZia stores each successful answer under a
 * channel-and-user key. approvalActionforZia later reads that stored answer, finds its take_action
 * item and calls the approval API, so it works only after an askZia whose answer offered an
 * approval. restartZia and a finished approval action clear the stored answer. The other methods
 * translate resource keys, filter options by user type or role, and raise or log requests for the
 * user.
 */
package com.calvodex.servicedesk.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * The virtual agent (Zia) as chat plugins (channel "msTeams" and the like) use it. Questions go to
 * the platform AI through the v3 API ("platform_ai", operation "ask_ai"); each answer comes back
 * as {"messages": [...]}, the form the plugins render. The last answer of each user is kept as the
 * user's session, so that an approval action can refer to the approval the answer offered.
 */
public class ZiaPluginUtil {

    private static Logger logger = Logger.getLogger(ZiaPluginUtil.class.getName());

    private static ZiaPluginUtil ziaPluginUtil = null;

    /**
     * Holds the latest answer per channel-and-user key. Each successful askZia replaces the entry,
     * and only restartZia and approvalActionforZia remove it. The concurrent map lets plugin
     * threads read and write it without extra locking.
     */
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<String, JSONObject>();

    private ZiaPluginUtil() {
    }

    public static synchronized ZiaPluginUtil getInstance() {
        if (ziaPluginUtil == null) {
            ziaPluginUtil = new ZiaPluginUtil();
        }
        return ziaPluginUtil;
    }

    private String sessionKey(String channel, Long userID) {
        // Keys look like "chat_42", and a null userID gives "chat_null". The same user on two
        // channels therefore holds two separate sessions.
        return channel + "_" + userID;
    }

    private JSONObject textAnswer(String text) {
        // Builds the single-message shape {"messages":[{"type":"text","text":...}]} used for every
        // reply this class writes itself.
        return new JSONObject().put("messages", new JSONArray().put(new JSONObject().put("type", "text").put("text", text)));
    }

    /**
     * Sends the user's text to the virtual agent and returns its answer, or null when the agent
     * could not answer.
     */
    public JSONObject askZia(String channel, String text, Long userID) {
        try {
            // The request body is {"platform_ai":{"query":text}} for the ask_ai operation.
            JSONObject inputData = new JSONObject().put("platform_ai", new JSONObject().put("query", text));
            APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("platform_ai", null, null, EntityOperation.GET, inputData, userID, "ask_ai", null, false, false, false, false, null, false);
            if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
                // A failed call returns null and leaves any earlier session as it was.
                return null;
            }
            Object data = apiRequest.result.er.getData();
            JSONObject answer;
            // An answer already holding "messages" is passed on as is. Otherwise the text comes
            // from "query_response" (empty when missing) or from the data's own string form, and
            // textAnswer wraps it.
            if (data instanceof JSONObject && ((JSONObject) data).has("messages")) {
                answer = (JSONObject) data;
            } else {
                String response = data instanceof JSONObject ? ((JSONObject) data).optString("query_response") : String.valueOf(data);
                answer = textAnswer(response);
            }
            // Stored before returning, so that a later approval action can find the approval this
            // answer offered.
            sessions.put(sessionKey(channel, userID), answer);
            return answer;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "The virtual agent could not answer", e);
            return null;
        }
    }

    /**
     * Starts a new session for the user and returns the agent's greeting.
     */
    public JSONObject restartZia(String channel, Long userID) {
        // With the session dropped, an approval action right after this finds nothing and reports
        // that no approval was found.
        sessions.remove(sessionKey(channel, userID));
        return textAnswer(translateZiaResponse("zia.bot.welcome.message"));
    }

    /**
     * The slash commands of the agent: [{"command", "description"}].
     */
    public JSONArray getZiaSlashCommands() {
        JSONArray commands = new JSONArray();
        commands.put(new JSONObject().put("command", "/restart zia").put("description", translateZiaResponse("zia.bot.command.restart")));
        commands.put(new JSONObject().put("command", "/commands").put("description", translateZiaResponse("zia.bot.command.commands")));
        commands.put(new JSONObject().put("command", "/help").put("description", translateZiaResponse("zia.bot.command.help")));
        return commands;
    }

    /**
     * The text for a resource key in the default language; other text is returned as it is.
     */
    public String translateZiaResponse(String text) {
        if (text == null) {
            return "";
        }
        try {
            // The key is looked up in the default-locale bundle; a null lookup or any exception
            // returns the input. Plain text, such as an agent reply, therefore passes through
            // unchanged.
            String translated = SDResourceBundle.getDefaultLocaleResourceBundle().getString(text);
            return translated == null ? text : translated;
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * Whether an option of an answer may be offered to the user: an option restricted to a user
     * type ("user_type") or a role ("role") is offered only to such users.
     */
    public boolean checkIfZiaOptionisAllowed(JSONObject other, Long userID, String channel) throws Exception {
        if (other == null) {
            return true;
        }
        // optString with a null default returns null only when the key is absent, so a missing
        // restriction allows the option, and both restrictions must pass. "user_type":"Technician"
        // matches a user whose type is "technician", because the comparison ignores case.
        String userType = other.optString("user_type", null);
        if (userType != null && !userType.equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userID))) {
            return false;
        }
        String role = other.optString("role", null);
        return role == null || ServiceDeskUtil.getInstance().isUserContainsRole(role, userID);
    }

    /**
     * Raises a request for the user from the details the agent gathered (subject, description,
     * template_id) and returns the API answer.
     */
    public JSONObject createRequest(String channel, JSONObject requestDetails, Long userID) throws Exception {
        JSONObject request = new JSONObject();
        // The subject is always sent, as an empty string when missing. Description and template
        // are sent only when present, and a non-numeric template_id makes getLong throw.
        request.put("subject", requestDetails.optString("subject"));
        if (requestDetails.has("description")) {
            request.put("description", requestDetails.getString("description"));
        }
        if (requestDetails.has("template_id")) {
            request.put("template", new JSONObject().put("id", requestDetails.getLong("template_id")));
        }
        // The requester is always the calling user, whatever requestDetails holds.
        request.put("requester", new JSONObject().put("id", userID));
        APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("request", "requests", new JSONObject().put("request", request), userID, false, false, false, false, null, false, false);
        // On failure the error's ADD result JSON is returned instead of an exception, so callers
        // must read its status themselves.
        return SDPAPIUtil.isAPICallSuccessfull(apiRequest) ? apiRequest.result.getResultJSON(EntityOperation.ADD) : apiRequest.er.getResultJSON(EntityOperation.ADD);
    }

    /**
     * Notes in the request's history that the agent raised it through the channel.
     */
    public void addPredictionHistory(long requestId, Long userID, String channel) throws Exception {
        DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
        Row history = new Row("WorkOrderHistory");
        // The row is stored at once, with DESCRIPTION holding the channel name.
        history.set("WORKORDERID", requestId);
        history.set("OPERATIONOWNERID", userID);
        history.set("OPERATION", "ZIA_PREDICTION");
        history.set("OPERATIONTIME", System.currentTimeMillis());
        history.set("DESCRIPTION", channel);
        historyDO.addRow(history);
        ResourcesUtil.getInstance().add(historyDO);
    }

    /**
     * Approves or rejects the approval that the user's last answer offered (its "take_action"
     * item) with the comment, and returns the outcome as an answer.
     */
    public JSONObject approvalActionforZia(String channel, String action, String comment, String actionName, Long userID) throws Exception {
        // Nothing can be acted on unless the last stored answer for this channel and user contains
        // a take_action item.
        JSONObject details = findTakeAction(sessions.get(sessionKey(channel, userID)));
        if (details == null) {
            return textAnswer(translateZiaResponse("zia.bot.approval.not.found"));
        }
        String module = details.optString("module", "request");
        // For example, entity_id 10, approval_level_id 2, approval_id 7 and action "Approve" give
        // "/" + plural name + "/10/approval_levels/2/approvals/7/approve". A missing id key makes
        // getLong throw before any call is made.
        String url = "/" + MultiLevelApprovalUtil.getInstance().getEntityPluralName(module) + "/" + details.getLong("entity_id") + "/approval_levels/"
                + details.getLong("approval_level_id") + "/approvals/" + details.getLong("approval_id") + "/" + action.toLowerCase();
        JSONObject inputData = new JSONObject().put("approval", new JSONObject().put("comments", comment).put("mode", channel));
        APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation(MultiLevelApprovalUtil.getInstance().getApprovalEntityName(module), details.getLong("approval_id"), url,
                EntityOperation.UPDATE, inputData, userID, action.toLowerCase(), null, false, false, false, false, null, false);
        JSONObject result = SDPAPIUtil.isAPICallSuccessfull(apiRequest) ? apiRequest.result.getResultJSON(EntityOperation.UPDATE) : apiRequest.er.getResultJSON(EntityOperation.UPDATE);
        // The session is cleared once the call returns, whether the action succeeded or failed, so
        // a retry needs a new askZia answer. An exception thrown before this line leaves the
        // session in place.
        sessions.remove(sessionKey(channel, userID));
        JSONObject status = result.optJSONObject("response_status");
        String text = null;
        // Shows the first message of response_status when there is one; otherwise the success or
        // failure text comes from a resource key.
        if (status != null && status.optJSONArray("messages") != null && status.getJSONArray("messages").length() > 0) {
            text = status.getJSONArray("messages").getJSONObject(0).optString("message", null);
        }
        if (text == null) {
            text = translateZiaResponse(SDPAPIUtil.isAPICallSuccessfull(apiRequest) ? "zia.bot.approval.action.success" : "common.operation.failed");
        }
        return textAnswer(text);
    }

    private JSONObject findTakeAction(JSONObject answer) {
        JSONArray messages = answer == null ? null : answer.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            // Walks messages[i].list[j], skipping entries that are not objects, and returns the
            // details of the first take_action item.
            JSONArray list = messages.optJSONObject(i) == null ? null : messages.getJSONObject(i).optJSONArray("list");
            for (int j = 0; list != null && j < list.length(); j++) {
                JSONObject item = list.optJSONObject(j);
                if (item != null && "take_action".equals(item.optString("message_type")) && item.optJSONObject("message_details") != null) {
                    return item.getJSONObject("message_details");
                }
            }
        }
        return null;
    }
}
