package com.calvodex.servicedesk.integrations;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.PluginHandler;
import com.calvodex.servicedesk.utils.SDPBotUtil;
import com.calvodex.servicedesk.utils.ZiaPluginUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MicrosoftTeamsHandler extends DefaultIntegrationHandler {

    private IntegrationUtil integrationUtil;
    private SDPBotUtil sdpBotUtil;
    private Logger logger;
    private Long serviceID;
    private JSONObject serviceConfigObject;
    private Map<String, JSONObject> ziaContextMap = new HashMap<>();
    private ZiaPluginUtil ziaPluginUtil;

    /**
     * The stored Zia context is only checked for presence. It is keyed as "<userID>_zia_context",
     * for example "42_zia_context". A missing option_id is sent as "".
     */
    private JSONObject handleZiaOptionSelection(JSONObject valueObject, Long userID) {
        try {
            String optionId = valueObject.optString("option_id", "");
            
            // Get the stored Zia context for this user
            String contextKey = userID + "_zia_context";
            JSONObject ziaContext = this.ziaContextMap.get(contextKey);
            if (ziaContext == null) {
                // No stored context: the session has expired
                return new JSONObject().put("type", "message").put("text", "Session expired. Please try again.").put("action", "sendActivity");
            }
            
            // Send the option selection to Zia via ZiaPluginUtil
            try {
                JSONObject nextZiaResponse = ziaPluginUtil.askZia("msTeams", optionId, userID);
                if (nextZiaResponse != null) {
                    // If no card can be built from Zia's reply, a plain text rendering is sent
                    // instead.
                    JSONObject adaptiveCardResponse = createZiaAdaptiveCard(nextZiaResponse, String.valueOf(userID));
                    if (adaptiveCardResponse != null) {
                        return adaptiveCardResponse;
                    } else {
                        // Fallback to simple text response
                        String replyText = formatZiaResponseAsText(nextZiaResponse);
                        return new JSONObject().put("type", "message").put("text", replyText).put("action", "sendActivity");
                    }
                } else {
                    // Fallback: create a simple message response
                    return new JSONObject().put("type", "message").put("text", "No response from Zia bot.").put("action", "sendActivity");
                }
            } catch (Exception e) {
                logger.severe("Error processing Zia option selection: " + e.getMessage());
                return new JSONObject().put("type", "message").put("text", "Error processing your selection. Please try again.").put("action", "sendActivity");
            }
        } catch (Exception e) {
            logger.severe("Error handling Zia option selection: " + e.getMessage());
            e.printStackTrace();
            return new JSONObject().put("type", "message").put("text", "Error processing your selection.").put("action", "sendActivity");
        }
    }

    private JSONObject handleApprovalAction(JSONObject valueObject, Long userID) {
        try {
            // A missing action defaults to "zia_", which splits into two empty parts and gives an
            // empty action. A value without "zia_" gives a one-element array, so [1] throws and
            // the catch below returns the generic error. For example, "zia_approve" gives
            // "approve".
            String approvalAction = valueObject.optString("action", "zia_").split("zia_", 2)[1];
            String comment = valueObject.optString("comment", "");

            // The comment is checked only when it is blank or whitespace. The mandatory rule comes
            // from the Zia context stored for this user.
            if(comment.trim().isEmpty() && isZiaApprovalCommentMandatory(userID, approvalAction)) {
                SDResourceBundle bnd = new SDResourceBundle(userID);
                return new JSONObject().put("type", "message").put("text", bnd.getString("sdp.approval.empty.comment.error")).put("action", "sendActivity");
            }
            
            JSONObject result = ziaPluginUtil.approvalActionforZia("msTeams", approvalAction, comment, approvalAction, userID);
            
            if (result != null) {
                // Try adaptive card first
                JSONObject adaptiveCardResponse = createZiaAdaptiveCard(result, String.valueOf(userID));
                if (adaptiveCardResponse != null) {
                    return adaptiveCardResponse;
                } else {
                    // Fallback to simple text response
                    String replyText = formatZiaResponseAsText(result);
                    return new JSONObject().put("type", "message").put("text", replyText).put("action", "sendActivity");
                }
            } else {
                return new JSONObject().put("type", "message").put("text", "Error processing approval action.").put("action", "sendActivity");
            }
        } catch (Exception e) {
            logger.severe("Error handling approval action: " + e.getMessage());
            e.printStackTrace();
            return new JSONObject().put("type", "message").put("text", "Error processing approval action.").put("action", "sendActivity");
        }
    }

    /**
     * Only the first "take_action" item found in the stored messages decides the result. If that
     * item lacks details or has comment_mandatory false, the result is false without looking at
     * later items. No stored context or no messages also gives false.
     */
    private boolean isZiaApprovalCommentMandatory(Long userID, String approvalAction) {
        JSONObject ziaContext = this.ziaContextMap.get(userID + "_zia_context");
        if(ziaContext == null) return false;
        
        JSONArray messages = ziaContext.optJSONArray("messages");
        if(messages == null) return false;
        
        for(int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if(message != null) {
                JSONArray list = message.optJSONArray("list");
                if(list != null) {
                    for(int j = 0; j < list.length(); j++) {
                        JSONObject listItem = list.optJSONObject(j);
                        if(listItem != null && "take_action".equals(listItem.optString("message_type"))) {
                            JSONObject messageDetails = listItem.optJSONObject("message_details");
                            if(messageDetails != null) {
                                if(messageDetails.optBoolean("comment_mandatory", false)) {
                                    // A missing "mandate_comments_for_approval_action" means
                                    // "all", so the comment is required for every action.
                                    // Otherwise it is required only when the name matches the
                                    // action, ignoring case.
                                    String mandatoryForAction = messageDetails.optString("mandate_comments_for_approval_action", "all");
                                    return "all".equalsIgnoreCase(mandatoryForAction) || approvalAction.equalsIgnoreCase(mandatoryForAction);
                                }
                            }
                            return false;
                        }
                    }
                }
            }
        }
        return false;
    }

    public String executeTeamsAction(String actionName, Long serviceID, Long userID, JSONObject postObj) throws Exception {
        JSONObject payload = new JSONObject(), urlFields = new JSONObject();
        String response = "";
        // The caller's helpdesk is saved and restored in finally, so switching to the default
        // helpdesk never leaks out, even when an exception is thrown.
        Long oldHelpDesk = MDHThreadLocal.getHelpdesk();
        try {
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            // A conversation id already in the post wins. Otherwise it comes from the user's
            // stored mapping, and a null or -1 user means there is no mapping to look up.
            if(postObj.has("conversation")){
                urlFields.put("convID", postObj.getJSONObject("conversation").getString("id"));
            }
            else if(userID != null && userID.longValue() != -1L){
                JSONObject userObject = getUserObject(userID);
                if(userObject != null){
                    String conversationID = userObject.getJSONObject("value").getString("conversationID");
                    postObj.put("conversation", new JSONObject().put("id", conversationID));
                    urlFields.put("convID", conversationID);
                }
            }
            if(postObj.has("activityID")){
                urlFields.put("activityID", postObj.getString("activityID"));
                // activityID goes only into the URL fields and is stripped from the body sent as
                // content.
                postObj.remove("activityID");
            }
            urlFields.put("serviceUrl", serviceConfigObject.getString("serviceUrl"));
            // With a teamID the post is not sent as "content"; only the URL fields go out.
            if(postObj.has("teamID")){
                urlFields.put("teamID", postObj.getString("teamID"));
            }
            else {
                payload.put("content", postObj);
            }
            payload.put("request_configs", new JSONObject().put("url", urlFields));
            response = integrationUtil.executeIntegrationServiceAction(actionName, serviceID, payload);
            if(!response.isEmpty()){
                JSONObject responseObject = new JSONObject(response);
                // Only this exact denial text, in any case, triggers a token refresh. Other error
                // bodies are returned unchanged.
                if(responseObject.has("message") && responseObject.getString("message").equalsIgnoreCase("Authorization has been denied for this request.")){
                    logger.info("Microsoft Teams AuthToken Declined..... Fetching new AuthToken");
                    String tenantID = serviceConfigObject.getString("tenantID");
                    JSONObject authTokenPayload = new JSONObject();
                    authTokenPayload.put("request_params", new JSONObject().put("http_method", "POST").put("url", "https://login.microsoftonline.com/" + tenantID + "/oauth2/v2.0/token"));
                    // The token request replaces response. If no access_token comes back, the
                    // caller receives the token endpoint's error body, not the original reply.
                    response = integrationUtil.executeIntegrationServiceAction("getAuthToken", serviceID, authTokenPayload);
                    responseObject = new JSONObject(response);
                    if(responseObject.has("access_token")) {
                        String newAccessToken = responseObject.getString("access_token");
                        // The new token is stored before the single retry. A second denial is
                        // returned as is, with no further refresh.
                        updateTeamsAccessToken(newAccessToken);
                        logger.info("Microsoft Teams Completed New Access Token fetch");
                        response = integrationUtil.executeIntegrationServiceAction(actionName, serviceID, payload);
                    }
                    else{
                        logger.fine("Microsoft Teams Invalid App Credentials"+responseObject.optString("error_description"));
                        integrationUtil.addAlert("msTeams", "msteams.alert.credentials");
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions are swallowed. The caller gets whatever response held at that point: "",
            // the first reply or the token reply.
            e.printStackTrace();
            return response;
        } finally {
            MDHThreadLocal.setHelpdeskId(oldHelpDesk);
        }
        return response;
    }

    /**
     * This makes at most one refresh and one retry. A non-empty, non-JSON token response throws
     * out of this method.
     */
    private String executeGraphAction(String actionName, Long serviceID, JSONObject payload) throws Exception {
        String response = integrationUtil.executeIntegrationServiceAction(actionName, serviceID, payload);
        if(response != null && !response.isEmpty()){
            JSONObject responseObject = new JSONObject(response);
            if(isGraphAuthError(responseObject)){
                String tokenResponse = integrationUtil.executeIntegrationServiceAction("getGraphAuthToken", serviceID, null);
                JSONObject tokenObj = new JSONObject(tokenResponse);
                if(tokenObj.has("access_token")){
                    String newAccessToken = tokenObj.getString("access_token");
                    updateGraphAccessToken(newAccessToken);
                    response = integrationUtil.executeIntegrationServiceAction(actionName, serviceID, payload);
                }
                else{
                    logger.info("Microsoft Graph: unable to fetch access token");
                }
            }
        }
        return response;
    }

    /**
     * Graph errors come either as an object with code and message, or as an OAuth-style string
     * with error_description. Both forms use the same codes, ignoring case. The text is lowercased
     * so the substring checks match any case.
     */
    private boolean isGraphAuthError(JSONObject responseObject){
        if(!responseObject.has("error")){
            return false;
        }
        Object errorObj = responseObject.get("error");
        if(errorObj instanceof JSONObject){
            JSONObject errorJson = (JSONObject) errorObj;
            String code = errorJson.optString("code", "");
            String message = errorJson.optString("message", "").toLowerCase();
            return "InvalidAuthenticationToken".equalsIgnoreCase(code) || "Authorization_RequestDenied".equalsIgnoreCase(code) || "ErrorAccessDenied".equalsIgnoreCase(code) || message.contains("access token") || message.contains("insufficient privileges");
        }
        String error = responseObject.optString("error", "");
        String description = responseObject.optString("error_description", "").toLowerCase();
        return "InvalidAuthenticationToken".equalsIgnoreCase(error) || "Authorization_RequestDenied".equalsIgnoreCase(error) || "ErrorAccessDenied".equalsIgnoreCase(error) || description.contains("access token") || description.contains("insufficient privileges");
    }

    /**
     * This returns null on an empty reply, an error body or any exception, so callers treat every
     * failure as "user not found".
     */
    private JSONObject getGraphUserDetails(String objectID){
        try {
            Long serviceID = integrationUtil.getIntegrationServiceID("msTeams");
            JSONObject urlFields = new JSONObject().put("objectID", objectID);
            JSONObject payload = new JSONObject().put("request_configs", new JSONObject().put("url", urlFields));
            String response = executeGraphAction("getGraphUserDetails", serviceID, payload);
            if(response == null || response.isEmpty()){
                return null;
            }
            JSONObject responseObject = new JSONObject(response);
            if(responseObject.has("error")){
                logger.info("Microsoft Graph: error response while fetching user details");
                return null;
            }
            return responseObject;
        } catch (Exception e) {
            logger.info("Microsoft Graph: exception while fetching user details");
            e.printStackTrace();
            return null;
        }
    }

    private Long resolveSDPUserIdFromGraph(String objectID) throws Exception {
        JSONObject userDetails = getGraphUserDetails(objectID);
        if(userDetails == null){
            return null;
        }
        // "mail" is preferred, with "userPrincipalName" as the fallback. If both are empty, there
        // is no lookup.
        String email = userDetails.optString("mail", "");
        if(StringUtils.isEmpty(email)){
            email = userDetails.optString("userPrincipalName", "");
        }
        if(StringUtils.isEmpty(email)){
            return null;
        }
        return ServiceDeskUtil.getInstance().getUserIdForMail(email);
    }

    /**
     * This returns null when no user matches the Graph mail or the mapping cannot be saved, so the
     * caller can fall back. It returns a message when login is disabled or the user is already
     * mapped.
     */
    private JSONObject attemptAutoMapUser(JSONObject bodyObject, String objectID) throws Exception {
        JSONObject conversation = bodyObject.getJSONObject("conversation");
        Long userID = resolveSDPUserIdFromGraph(objectID);
        if(userID == null){
            return null;
        }
        Long oldHelpDesk = MDHThreadLocal.getHelpdesk();
        try {
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            if(!PluginHandler.getInstance().isLoginEnabled(userID)){
                return new JSONObject().put("type", "message").put("text", SDPAPIUtil.getI18NString("bot.login.notenabled")).put("conversation", conversation).put("action", "sendActivity");
            }
            JSONObject existingMapping = getUserObject(userID);
            if(existingMapping != null){
                // This message uses the server's default locale, not the user's.
                SDResourceBundle bnd = new SDResourceBundle(Locale.getDefault());
                JSONObject postObj = new JSONObject();
                postObj.put("type", "message");
                postObj.put("text", bnd.getString("bot.login.microsoft.error"));
                postObj.put("conversation", conversation);
                postObj.put("action", "sendActivity");
                return postObj;
            }
            JSONObject valueObject = new JSONObject().put("objectID", objectID).put("conversationID", conversation.getString("id"));
            if(!integrationUtil.saveFieldsData(integrationUtil.getIntegrationServiceID("msTeams"), "user", userID.toString(), valueObject.toString())){
                logger.info("Microsoft Graph: unable to save mapping for user");
                return null;
            }
            // retainAll on the key set view also removes those entries from portalMap itself. Only
            // accessible production portals remain.
            Map portalMap = MDHSettings.getInstance().getAccessiblePortals(userID);
            Set portalSet = portalMap.keySet();
            portalSet.retainAll(MDHSettings.getInstance().getProductionPortals().keySet());
            Iterator portalIterator = portalSet.iterator();
            JSONObject postObj;
            // Several portals mean the user picks one. Exactly one is used directly. If none
            // remain, next() throws NoSuchElementException and the helpdesk is still restored.
            if(portalSet.size() > 1){
                postObj = getPortalSelectionObject(userID);
            }
            else {
                Long portalID = new Long(portalIterator.next().toString());
                JSONObject userObject = getUserObject(objectID);
                if(userObject != null){
                    setUserPortal(userObject, portalID);
                }
                // Open requests and approvals are read in the chosen portal, then the outer
                // helpdesk is restored.
                Long previousPortal = MDHThreadLocal.getHelpdesk();
                try {
                    MDHThreadLocal.setHelpdeskId(portalID);
                    postObj = constructOverviewCardObject(sdpBotUtil.getOpenRequests(userID), sdpBotUtil.getPendingApprovals(userID), userID, portalID);
                }finally {
                    MDHThreadLocal.setHelpdeskId(previousPortal);
                }
            }
            if(postObj != null){
                // The resolved user id rides along on the reply so the caller knows which user was
                // mapped.
                postObj.put("userID", userID);
            }
            return postObj;
        }finally {
            MDHThreadLocal.setHelpdeskId(oldHelpDesk);
        }
    }

    /**
     * "success" means both checks ran, not that the domains are reachable. The per-domain booleans
     * carry that. "failure" appears only when building the result throws.
     */
    public String checkReachability() {
        // Create Response object with domain reachability status
        JSONObject response = new JSONObject();
        JSONObject responseStatus = new JSONObject();
        JSONObject domains = new JSONObject();
        
        try {
            // Check reachability of required domains
            boolean botframeworkReachable = checkDomainReachability("https://login.botframework.com");
            domains.put("botframework", botframeworkReachable);
            
            boolean microsoftonlineReachable = checkDomainReachability("https://login.microsoftonline.com");
            domains.put("microsoftonline", microsoftonlineReachable);
            
            // Set success status - domains are checked successfully
            responseStatus.put("status", "success");
            responseStatus.put("domains", domains);
            response.put("response_status", responseStatus);
            
        } catch (Exception e) {
            responseStatus.put("status", "failure");
            responseStatus.put("message", "Failed to check domain reachability: " + e.getMessage());
            response.put("response_status", responseStatus);
        }
        
        return response.toString();
    }

    public String testAuthToken(){
        JSONObject response = new JSONObject();
        JSONObject responseStatus = new JSONObject();
        try{
            Long serviceID = integrationUtil.getIntegrationServiceID("msTeams");
            String tokenResponse = integrationUtil.executeIntegrationServiceAction("getAuthToken", serviceID, null);
            if(tokenResponse == null || tokenResponse.isEmpty()){
                responseStatus.put("status", "failure");
                responseStatus.put("message", "Empty response from token endpoint");
                response.put("response_status", responseStatus);
                return response.toString();
            }
            JSONObject tokenObj = new JSONObject(tokenResponse);
            if(tokenObj.has("access_token")){
                responseStatus.put("status", "success");
                responseStatus.put("message", "Valid credentials");
            }
            else{
                // The message falls back from error_description to error, and then to a fixed
                // text.
                String message = tokenObj.optString("error_description", tokenObj.optString("error", "Invalid Application ID or Secret"));
                responseStatus.put("status", "failure");
                responseStatus.put("message", message);
            }
        }catch (Exception e){
            responseStatus.put("status", "failure");
            responseStatus.put("message", "Failed to validate credentials: " + e.getMessage());
        }
        response.put("response_status", responseStatus);
        return response.toString();
    }

    private boolean checkDomainReachability(String urlString) {
        try {
            HashMap<String, String> connectionDetails = new HashMap<>();
            connectionDetails.put("url", urlString);
            connectionDetails.put("requestType", "GET");
            
            HttpURLConnection connection = CommonUtil.getInstance().getResponseAsConnection(connectionDetails, true);            
            // Redirects are not followed, so a 3xx reply itself counts below.
            connection.setInstanceFollowRedirects(false);
            int responseCode = connection.getResponseCode();            
            // Any code from 200 to 403 counts as reachable, because even 401 or 403 proves the
            // host answered. 404 and above, or any exception, count as unreachable.
            return responseCode >= 200 && responseCode < 404;
        } catch (Exception e) {
            return false;
        }
    }

    public JSONObject getAnnouncementCarouselObject(JSONArray announcementArray, Long userID) throws Exception {
        // The permission check runs before the empty check, so a user without the role never
        // learns whether announcements exist.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewAnnouncements", userID)) {
            return new JSONObject().put("type", "message").put("text", SDPAPIUtil.getI18NString("sdp.api.change.get.nopermission")).put("action", "sendActivity");
        }

        if (announcementArray.length() > 0) {
            final JSONArray attachments = new JSONArray();

            // Display only the last 10 announcements
            int startIndex = announcementArray.length() - 1;
            int endIndex = Math.max(startIndex - 9, 0);

            for (int iterate = startIndex; iterate >= endIndex; iterate--) {
                JSONObject announcementCard = constructAnnouncementCard(announcementArray.getJSONObject(iterate), userID);
                JSONObject temp = new JSONObject()
                        .put("contentType", "application/vnd.microsoft.card.adaptive")
                        .put("content", announcementCard);
                attachments.put(temp);
            }

            // Build the carousel response
            return new JSONObject()
                    .put("attachments", attachments)
                    .put("attachmentLayout", "carousel")
                    .put("type", "message")
                    .put("action", "sendActivity");
        } else {
            // Return a simple message for empty announcements list
            SDResourceBundle bnd = new SDResourceBundle(userID);
            String text = bnd.getString("zia.bot.announcements.empty");
            return new JSONObject()
                    .put("type", "message")
                    .put("action", "sendActivity")
                    .put("text", text);
        }
    }

    private JSONObject constructAnnouncementCard(JSONObject announcementObj, Long userID) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(userID);

        JSONArray items = new JSONArray()
                .put(constructTextBlock("Large", "Bolder", announcementObj.getString("title"), false));

        JSONArray itemsArray = new JSONArray();

        if (announcementObj.optJSONObject("announcement_type") != null) {
            String announcementType = announcementObj.getJSONObject("announcement_type").optString("name");
            itemsArray.put(constructFact(bnd.getString("announcement.type"), announcementType));
        }

        // The HTML is stripped and the text trimmed to 1000 characters to keep the card small.
        String description = StringUtil.getInstance().getUnHTMLTrimmedString(announcementObj.optString("content"), 1000);
        itemsArray.put(constructFact(bnd.getString("sdp.common.description"), description));

        // from_date is required and getJSONObject throws without it. to_date is optional and shows
        // the localized "none".
        String fromDate = announcementObj.getJSONObject("from_date").getString("display_value");
        String toDate = announcementObj.optJSONObject("to_date") != null
                ? announcementObj.getJSONObject("to_date").getString("display_value")
                : bnd.getString("common.none");
        String timeRange = bnd.getString("sdp.common.mail.from") + " " + fromDate + " " +
                bnd.getString("sdp.common.mail.to") + " " + toDate;
        itemsArray.put(constructFact("Time range", timeRange));

        if (announcementObj.optJSONObject("priority") != null) {
            String priority = announcementObj.getJSONObject("priority").getString("name");
            itemsArray.put(constructFact(bnd.getString("common.priority"), priority));
        }

        items.put(constructFactSet(itemsArray));

        JSONArray containerArray = new JSONArray();
        containerArray.put(constructContainer(items));

        JSONArray actions = new JSONArray();

        return constructAdaptiveCard(containerArray, actions);
    }

    private JSONObject handleSearchSolution(JSONObject data, Long userID, String replyToId) throws Exception {
        String searchText = data.getString("searchText");
        // The message that asked for the search is deleted before the results are built. Its
        // result is ignored.
        executeTeamsAction("deleteActivity", serviceID, userID, new JSONObject().put("activityID", replyToId));
        return constructSolutionsList(SDPBotUtil.getInstance().searchSolutions(userID, searchText).getJSONArray("solutions"), userID, searchText);
    }

    private JSONObject constructSolutionsList(JSONArray solutions, Long userID, String searchText) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(userID);
        JSONArray attachments = new JSONArray();

        String sdWebUrl = ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol();
        // An empty result gives a plain text message instead of an empty carousel.
        if(solutions.isEmpty()) {
            return new JSONObject()
                .put("type", "message")
                .put("text", SDPAPIUtil.getI18NString("sdp.solutions.home.popularsolutions.nosolutions"))
                .put("action", "sendActivity");
        } else {
            int solLen = solutions.length();
            // Solutions are added in reverse order of the search result.
            for(int i = solLen - 1; i >= 0; i--) {
                JSONObject solution = solutions.getJSONObject(i);
                String solutionTitle = solution.getString("title");
                // The link carries the current helpdesk as PORTALID, so it opens in the portal the
                // search ran in.
                String solutionUrl = sdWebUrl + "/ui/solutions?entity_id=" + solution.getLong("id") + "&mode=detail&PORTALID=" + MDHThreadLocal.getHelpdesk();
                String topic = solution.getJSONObject("topic").getString("name");
                String createdBy = solution.getJSONObject("created_by").getString("name");
                // The HTML is stripped and the text trimmed to 2000 characters, shown wrapped
                // under the facts.
                String description = StringUtil.getInstance().getUnHTMLTrimmedString(solution.optString("description"), 2000);

                JSONArray items = new JSONArray();
                items.put(constructTextBlock("Medium", "Bolder", "[**"+solutionTitle+"**]("+solutionUrl+")", false));

                JSONArray itemsArray = new JSONArray();
                itemsArray.put(constructFact(bnd.getString("sdp.solutions.newsolution.topic"), topic));
                itemsArray.put(constructFact(bnd.getString("sdp.requests.requestcost.createdby"), createdBy));
                items.put(constructFactSet(itemsArray));

                items.put(constructTextBlock("default", "default", description, true));

                JSONObject solutionCard = constructAdaptiveCard(new JSONArray().put(constructContainer(items)), new JSONArray());
                JSONObject attachment = new JSONObject()
                    .put("contentType", "application/vnd.microsoft.card.adaptive")
                    .put("content", solutionCard);
                attachments.put(attachment);
            }
            return new JSONObject().put("attachments", attachments)
                    .put("attachmentLayout", "carousel")
                    .put("type", "message")
                    .put("action", "sendActivity");
        }
    }

}
