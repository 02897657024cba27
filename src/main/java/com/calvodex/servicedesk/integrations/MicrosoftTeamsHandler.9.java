package com.calvodex.servicedesk.integrations;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.utils.PluginHandler;
import com.calvodex.servicedesk.utils.SDPBotUtil;
import com.calvodex.servicedesk.utils.TechQueueMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("Duplicates")
public class MicrosoftTeamsHandler extends DefaultIntegrationHandler {
    private Map<String, JSONObject> nonceMap = new HashMap<>();
    private IntegrationUtil integrationUtil;
    private SDPBotUtil sdpBotUtil;
    private JSONObject serviceConfigObject;

    public JSONObject handleStartChat(Long userID, JSONObject inputObj) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(userID);
        // A new chat is started only when the user has no Teams chat ID. Otherwise the
        // maximum-count warning is returned.
        if(sdpBotUtil.getIntegrationChatID(userID, "msTeams") == null){
            inputObj.put("message", bnd.getString("bot.chat.new", new Object[]{bnd.getString("msteams.title")}));
            JSONObject postObj = sdpBotUtil.handleIntegrationChat(userID, inputObj, "msTeams");
            // A null result means the chat request could not be handled.
            if(postObj == null){
                return new JSONObject().put("type", "message").put("text", bnd.getString("bot.chat.request.invalid")).put("action", "sendActivity");
            }
            else if(postObj.has("operation_message") && postObj.getString("operation_message").equalsIgnoreCase("chat.tech.chat.exist")) {
                return new JSONObject().put("type", "message").put("text", bnd.getString("chat.tech.chat.exist")).put("action", "sendActivity");
            }
            return postObj;
        }
        return new JSONObject().put("type", "message").put("text", bnd.getString("api.chat.maximum.count.warning.message")).put("action", "sendActivity");
    }

    public JSONObject handleAddNoteRequest(Long userID, JSONObject valueObject, String activityID) throws Exception {
        Long requestID = null;
        if(valueObject.has("requestID")) {
            requestID = valueObject.getLong("requestID");
        }
        SDResourceBundle bnd = new SDResourceBundle(userID);
        String note = valueObject.optString("note", "").trim();
        // A note of only whitespace trims to empty and is rejected before any API call.
        if(note.isEmpty()){
            return new JSONObject().put("type", "message").put("text", bnd.getString("sdp.request.notes.addnotes.jserror"))
                    .put("TextFormat","plain").put("action", "sendActivity");
        }
        // Defaults to public. Only technicians get the is_public toggle on the add-note card, so
        // other users' notes are always sent with show_to_requester true.
        Boolean is_public = valueObject.optBoolean("is_public", true);
        JSONObject inputData = new JSONObject();
        StringUtil strUtil = new StringUtil();
        // Escaping runs before the newline replacement, so markup typed in the note shows as text
        // while the inserted <br> tags stay live.
        inputData.put("description", strUtil.replaceSomeString(StringEscapeUtils.escapeHtml4(note), "\\n", "<br>"));
        inputData.put("show_to_requester", is_public);
        String urlPath = "/requests/" + requestID + "/notes";
        // Switches the thread to the portal of the request for the API call and the success link.
        // The finally block restores the caller's portal even when the call throws.
        Long currentPortalID = MDHThreadLocal.getHelpdesk();
        try{
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getHelpdeskId(requestID));
            APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("request_note", urlPath, inputData, userID, false, false, false, false, null, false, false);
            JSONObject responseObj = apiRequest.er.getResultJSON(EntityOperation.ADD);
            // 2000 is the success status. Only then is the add-note card activity deleted, so a
            // failed attempt leaves the card for another try.
            if(responseObj.getJSONObject("response_status").getInt("status_code") == 2000){
                executeTeamsAction("deleteActivity", integrationUtil.getIntegrationServiceID("msTeams"), userID, new JSONObject().put("activityID", activityID));
                return new JSONObject().put("type", "message").put("text", bnd.getString("bot.request.addnote.success", new Object[]{String.valueOf(requestID),ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl()
                        + "/WorkOrder.do?woMode=viewWO&woID=" + requestID +
                        "&PORTALID=" + MDHThreadLocal.getHelpdesk()})).put("action", "sendActivity");
            }
            else if(responseObj.optJSONObject("response_status").has("messages")){
                // Shows the first message from the failed response as plain text. The generic
                // failure text is used only when no messages are present.
                String message = responseObj.optJSONObject("response_status").optJSONArray("messages").optJSONObject(0).optString("message");
                return new JSONObject().put("type", "message").put("text", message).put("TextFormat","plain").put("action", "sendActivity");
            }
            return new JSONObject().put("type", "message").put("text", bnd.getString("common.operation.failed")).put("TextFormat","plain").put("action", "sendActivity");
        }finally {
            MDHThreadLocal.setHelpdeskId(currentPortalID);
        }
    }

    public JSONObject handleEndChat(Long userID) throws Exception {
        // Returns status 200 only when a chat existed and was ended. Otherwise an error message is
        // returned.
        if(sdpBotUtil.getIntegrationChatID(userID, "msTeams") != null){
            sdpBotUtil.endIntegrationChat(userID, "msTeams");
            return new JSONObject().put("status", 200);
        }
        SDResourceBundle bnd = new SDResourceBundle(userID);
        return new JSONObject().put("type", "message").put("text", bnd.getString("bot.chat.endchat.error")).put("action", "sendActivity");
    }
    public JSONObject getRevokeMessageObject(String userName) {
        return new JSONObject()
                .put("type", "message")
                .put("text", "Hi, "+userName+". Your authorization has been revoked.")
                .put("action", "sendActivity");
    }

    public JSONObject getSignInCardObject(String objectId, JSONObject conversation) {
        try {
            JSONArray itemArray = new JSONArray();
            // Uses the server default locale because no user ID is passed in before sign-in.
            SDResourceBundle bnd = new SDResourceBundle(Locale.getDefault());
            itemArray.put(constructTextBlock("Medium", "Bolder", bnd.getString("bot.login.microsoft.signin"), false));
            itemArray.put(constructTextBlock("Small", "default", bnd.getString("bot.login.info"), false));

            JSONArray actionArray = new JSONArray();
            // A fresh uppercase UUID per sign-in card. The same value is stored under the object
            // ID and sent as the nonce parameter of the authorize URL, so each card carries its
            // own nonce.
            String nonce = UUID.randomUUID().toString().toUpperCase();

            // keep the nonce and conversation for this object ID in the shared cache
            Map<String, JSONObject> nonceMapCache = (HashMap) ExternalCacheRepositoryImpl.getInstance().getFromCache("NONCE_MAP");
            // When the shared cache already holds a map, it replaces this instance's map. The
            // whole map is then written back, so entries for other object IDs are carried along
            // with the new one.
            if (nonceMapCache != null) {
                nonceMap = nonceMapCache;
            }
            // A second card for the same object ID overwrites the earlier nonce and conversation.
            nonceMap.put(objectId, new JSONObject().put("nonce", nonce).put("conversation", conversation));
            ExternalCacheRepositoryImpl.getInstance().addToCache("NONCE_MAP", nonceMap);

            String tenantID = serviceConfigObject.getString("tenantID");
            String clientID = serviceConfigObject.getString("appID");
            String hostedDomain = serviceConfigObject.getString("hostedDomain");
            // The domain goes inside the redirect_uri query value, so it must be percent-encoded:
            // ':' becomes %3A and '/' becomes %2F. The path that follows is already written
            // encoded as %2FExternalIntegration.do.
            hostedDomain = URLEncoder.encode(hostedDomain, "UTF-8");

            // Asks for an id_token posted back as a form (response_mode=form_post), with state
            // fixed to MSwLogin and the nonce stored above.
            actionArray.put(constructActionUrl(bnd.getString("bot.login.microsoft"), "https://login.microsoftonline.com/" + tenantID + "/oauth2/authorize?client_id=" + clientID + "&response_type=id_token&redirect_uri=" + hostedDomain + "%2FExternalIntegration.do&response_mode=form_post&scope=https%3A%2F%2Fgraph.microsoft.com%2Fopenid&state=MSwLogin&nonce=" + nonce));
            JSONObject signInCard = constructAdaptiveCard(itemArray, actionArray);
            return new JSONObject().put("type", "message").put("attachments", constructAttachArray(signInCard)).put("action", "sendSignInCard").put("conversation", conversation).put("objectID", objectId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Expects getSignInCardObject to have stored an entry for objectID first. Otherwise remove
     * returns null and the put on the next line throws NullPointerException.
     */
    public void setSignInCardID(String objectID, String activityID) {
        Map<String, JSONObject> nonceMapCache = (HashMap) ExternalCacheRepositoryImpl.getInstance().getFromCache("NONCE_MAP");
        if (nonceMapCache != null) {
            nonceMap = nonceMapCache;
        }

        // The entry is removed and put back under the same key, so only the signInCardID field is
        // added and nonce and conversation are kept.
        JSONObject nonceObj = nonceMap.remove(objectID);
        nonceObj.put("signInCardID", activityID);
        nonceMap.put(objectID, nonceObj);
        ExternalCacheRepositoryImpl.getInstance().addToCache("NONCE_MAP", nonceMap);
    }

    public JSONObject getRequestsCarouselObject(JSONArray requestArray, Long userID, String criteria) throws Exception {
        return getRequestsCarouselObject(requestArray, userID, criteria, false);
    }

    private JSONObject getRequestsCarouselObject(JSONArray requestArray, Long userID, String criteria, boolean isFromZia) throws Exception {
        if(requestArray.length() > 0) {
            JSONArray attachments = new JSONArray();
            // Caps the carousel at 10 cards. Extra requests are dropped, not paged.
            int requestArrayLength = Math.min(requestArray.length(), 10);
            for (int iterate = 0; iterate < requestArrayLength; iterate++) {
                JSONObject requestCard = constructRequestCard(requestArray.getJSONObject(iterate), userID, false, isFromZia);
                // Each request becomes its own adaptive-card attachment so Teams can lay them out
                // as a carousel.
                JSONObject temp = new JSONObject().put("contentType", "application/vnd.microsoft.card.adaptive").put("content", requestCard);
                attachments.put(temp);
            }
            return new JSONObject().put("attachments", attachments).put("attachmentLayout", "carousel").put("type", "message").put("action", "sendActivity");
        }
        String text = "";
        SDResourceBundle bnd = new SDResourceBundle(userID);
        // Criteria other than the four listed leave the text empty.
        switch (criteria){
            case "all":
                text = bnd.getString("common.entity.notavailable", new Object[]{bnd.getString("common.requests")});
                break;
            case "open":
                text = bnd.getString("common.entity.notavailable", new Object[]{bnd.getString("sdp.requests.viewrequest.openrequests")});
                break;
            case "search":
                text = bnd.getString("sdp.app.common.noresults");
                break;
            case "filter":
                text = bnd.getString("ae.cmdb.businessview.moreinfo.norequests");
                break;
        }
        return new JSONObject().put("type", "message").put("action", "sendActivity").put("text", text);
    }

    public JSONObject getApprovalsCarouselObject(JSONArray approvalArray, Long userID) throws Exception {
        if(approvalArray.length() > 0){
            JSONArray attachments = new JSONArray();
            // Same 10-card cap as the request carousel.
            int approvalArrayLength = Math.min(approvalArray.length(), 10);
            for (int iterate = 0; iterate < approvalArrayLength; iterate++) {
                JSONObject approvalObject = approvalArray.getJSONObject(iterate);
                JSONObject approvalCard = constructApprovalCard(approvalObject);
                JSONObject temp = new JSONObject().put("contentType", "application/vnd.microsoft.card.adaptive").put("content", approvalCard);
                attachments.put(temp);
            }
            return new JSONObject().put("attachments", attachments).put("attachmentLayout", "carousel").put("type", "message").put("action", "sendActivity");
        }
        SDResourceBundle bnd = new SDResourceBundle(userID);
        return new JSONObject().put("type", "message").put("action", "sendActivity").put("text", bnd.getString("bot.pendingapproval.none"));
    }

    private JSONObject getChooseTemplateObject(Long userID) throws Exception {
        JSONArray templatesArray = sdpBotUtil.getRequestTemplatesForBot(userID);
        SDResourceBundle bnd = new SDResourceBundle(userID);
        JSONArray itemArray = new JSONArray();
        itemArray.put(constructTextBlock("large", "bolder", bnd.getString("sdp.admin.srequest.choose.template"), true));
        JSONArray choiceArray = new JSONArray();
        int length = templatesArray.length();
        for(int i = 0; i < length; i++){
            JSONObject template = templatesArray.getJSONObject(i);
            // Choice values are strings in Adaptive Cards, so the numeric ID is converted. A
            // template without an id yields "0" because optLong returns 0.
            JSONObject choiceObj = new JSONObject().put("title", template.getString("name")).put("value", String.valueOf(template.optLong("id")));
            choiceArray.put(choiceObj);
        }
        itemArray.put(constructChoiceSet("requestTemplate", bnd.getString("common.request_templates"), choiceArray));
        JSONArray actionArray = new JSONArray();
        actionArray.put(constructAction("Action.Submit", bnd.getString("sdp.common.select"), "positive", new JSONObject().put("action", "chooseTemplate")));
        actionArray.put(constructAction("Action.Submit", bnd.getString("common.cancel"), "destructive", new JSONObject().put("action", "cancel")));
        JSONObject templateCard = constructAdaptiveCard(itemArray, actionArray);
        return new JSONObject().put("type", "message").put("attachments", constructAttachArray(templateCard)).put("action", "sendActivity");
    }

    public JSONObject getCreateRequestCardObject() throws Exception {
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        SDResourceBundle bnd = new SDResourceBundle(userID);
        // Only users holding the CreateRequests role get the card.
        if(ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests", userID)){
            JSONObject createRequestCard = constructCreateRequestCard(userID, null, false, false);
            return new JSONObject().put("type", "message").put("attachments", constructAttachArray(createRequestCard)).put("action", "sendActivity");
        }
        return new JSONObject().put("type", "message").put("text", bnd.getString("sdp.api.unauthorized")).put("action", "sendActivity");
    }

    private JSONObject getTechListObj(Long userID, Long requestID) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(userID);
        // The technician list and request details are read in the request's portal. The previous
        // portal is restored in finally.
        Long previousPortalID = MDHThreadLocal.getHelpdesk();
        try {
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getHelpdeskId(requestID));
            JSONObject listInfo = new JSONObject();
            listInfo.put("start_index", 1);
            // At most 100 technicians, sorted by name, are offered in one card.
            listInfo.put("row_count", 100);
            listInfo.put("sort_field", "name");
            listInfo.put("sort_order", "asc");
            APIResult apiResult = SDPAPIUtil.invokeListAPICall("technician", listInfo, null, null, false, false).result;
            JSONArray techArray = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("technicians");
            JSONObject requestDetails = PluginHandler.getInstance().getRequestDetails(requestID);
            // -1 marks a request with no group. Every technician with a login name is then listed.
            // Otherwise only technicians mapped to the request's group are listed.
            Long groupID = -1l;
            if(requestDetails.has("group") && requestDetails.optJSONObject("group") != null){
                groupID = requestDetails.optJSONObject("group").optLong("id");
            }
            // If the only technician returned is the current user, there is nobody else to assign,
            // so a message replaces the card.
            if(techArray.length() == 1 && techArray.optJSONObject(0).optString("name").equals(ServiceDeskUtil.getInstance().getUserName(userID))){
                return new JSONObject().put("type", "message").put("text", bnd.getString("sdp.calendar.notech")).put("action", "sendActivity");
            }
            JSONArray itemArray = new JSONArray();
            itemArray.put(constructTextBlock("large", "bolder", bnd.getString("sdp.admin.survey.reports.techlist"), true));
            JSONArray choiceArray = new JSONArray();
            int length = techArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject tech = techArray.getJSONObject(i);
                // Technicians with an empty login_name are left out of the choices.
                if (!tech.optString("login_name").equals("")) {
                    JSONObject choiceObj = new JSONObject().put("title", tech.getString("name")).put("value", String.valueOf(tech.optLong("id")));
                    ArrayList<Long> techGroups = TechQueueMappingUtil.getInstance().getTechAssociatedGroups(tech.optLong("id"));
                    if(groupID == -1l || (techGroups.size() != 0 && techGroups.contains(groupID))) {
                        choiceArray.put(choiceObj);
                    }
                }
            }
            itemArray.put(constructChoiceSet("assignTech", bnd.getString("sdp.admin.common.technicians"), choiceArray));
            JSONArray actionArray = new JSONArray();
            actionArray.put(constructAction("Action.Submit", bnd.getString("sdp.requests.common.assign"), "positive", new JSONObject().put("action", "assignTech")));
            actionArray.put(constructAction("Action.Submit", bnd.getString("common.cancel"), "destructive", new JSONObject().put("action", "cancel")));
            JSONObject techCard = constructAdaptiveCard(itemArray, actionArray);
            return new JSONObject().put("type", "message").put("attachments", constructAttachArray(techCard)).put("action", "sendActivity");
        }finally {
            MDHThreadLocal.setHelpdeskId(previousPortalID);
        }
    }

    private JSONObject constructCreateRequestCard(Long userID, String subject, boolean isFromTask, boolean isFromZia) throws Exception{
        return constructCreateRequestCard(userID, subject, isFromTask, isFromZia, null);
    }
    
    private JSONObject constructCreateRequestCard(Long userID, String subject, boolean isFromTask, boolean isFromZia, Long templateId) throws Exception{
        JSONArray itemArray = new JSONArray();
        SDResourceBundle bnd = new SDResourceBundle(userID);
        itemArray.put(constructTextBlock("Medium", "Bolder", bnd.getString("header.quick.create"), false));
        // With a subject given, the field is prefilled and has no placeholder label.
        if(subject != null && !subject.isEmpty()) {
            itemArray.put(constructInputText("subject",null, false,subject, Boolean.FALSE));
        }else {
            itemArray.put(constructInputText("subject", bnd.getString("sdp.common.subject"), false, null, Boolean.FALSE));
        }
        itemArray.put(constructInputText("description", bnd.getString("sdp.common.desc"), true, null, Boolean.FALSE));

        JSONArray bodyArray = new JSONArray();
        bodyArray.put(constructContainer(itemArray));

        JSONArray actionArray = new JSONArray();
        JSONObject createRequestAction = new JSONObject();
        createRequestAction.put("action", "createRequest");
        // Marks the submit payload so the create-request handler can tell it came from the AI
        // flow.
        if(isFromZia){
            createRequestAction.put("fromZia", true);
        }
        // Only positive template IDs are sent. A null or 0 ID leaves the default template.
        if(templateId != null && templateId > 0) {
            createRequestAction.put("template_id", templateId);
        }
        actionArray.put(constructAction("Action.Submit", bnd.getString("chat.create.request"), "positive", createRequestAction));

        // The AI solutions button appears only when the solution_suggestion use case is enabled,
        // the integration has isAIEnabled, and the card is not for a task.
        if(PlatformAIUtil.isUseCaseEnabled("solution_suggestion") && serviceConfigObject.optBoolean("isAIEnabled") && !isFromTask){
            actionArray.put(constructAction("Action.Submit", bnd.getString("msteams.askaiforsols"), "positive", new JSONObject("{'action':'askAIWithSubject'}")));
        }

        actionArray.put(constructAction("Action.Submit", bnd.getString("common.cancel"), "destructive", new JSONObject("{'action':'cancel'}")));
        return constructAdaptiveCard(bodyArray, actionArray);
    }

    public JSONObject constructAddNoteCard(Long requestID, Long userID) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(userID);
        JSONArray noteArray = new JSONArray();
        noteArray.put(constructInputText("note", "", true, null, Boolean.FALSE));
        // The public toggle is shown to technicians only.
        if(ServiceDeskUtil.getInstance().isTechnicianCheck(userID)) {
            noteArray.put(constructToggle("is_public", bnd.getString("sdp.request.public"), true));
        }
        JSONArray bodyArray = new JSONArray();
        bodyArray.put(constructContainer(noteArray));
        JSONArray actionArray = new JSONArray();
        actionArray.put(constructAction("Action.Submit", bnd.getString("sdp.requests.action.help.addnote"), "positive", new JSONObject().put("action", "addNote").put("requestID", requestID)));
        return constructAdaptiveCard(bodyArray, actionArray);
    }

    private JSONObject getSearchRequestObject(Long userID) throws Exception {
        JSONObject searchRequestCard = constructSearchRequestCard(userID);
        return new JSONObject().put("type", "message").put("attachments", constructAttachArray(searchRequestCard)).put("action", "sendActivity");
    }

    private JSONObject getSearchSolutionsObject(Long userID) throws Exception {
        // Requires the ViewSolutions role. Non-technicians are also blocked when the
        // RequesterFeatures_HideSolutions setting is true.
        Boolean isHideSolutionForUser = Boolean.valueOf(SolutionUtil.getInstance().getSolutionGlobalConfigParamValue("RequesterFeatures_HideSolutions"));
        if((ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions", userID))
                && (ServiceDeskUtil.getInstance().isTechnicianCheck(userID) || !isHideSolutionForUser)){
            JSONObject searchSolutionsCardCard = constructSearchSolutionsCard(userID);
            return new JSONObject().put("type", "message").put("attachments", constructAttachArray(searchSolutionsCardCard)).put("action", "sendActivity");
        }
        return new JSONObject().put("type", "message").put("text", SDPAPIUtil.getI18NString("sdp.api.change.get.nopermission")).put("action", "sendActivity");
    }

    private JSONObject constructSearchSolutionsCard(Long userID) throws Exception{
        JSONArray itemArray = new JSONArray();
        SDResourceBundle bnd = new SDResourceBundle(userID);
        itemArray.put(constructTextBlock("large", "bolder", bnd.getString("sdp.requests.viewrequest.lookresolution"), true));
        itemArray.put(constructInputText("searchText", bnd.getString("sdp.common.header.searchvaluemsg"), false, null, Boolean.TRUE));
        JSONArray actionArray = new JSONArray();
        actionArray.put(constructAction("Action.Submit", bnd.getString("sdp.leftpanel.search.title"), "positive", new JSONObject().put("action", "searchSolution")));
        actionArray.put(constructAction("Action.Submit", bnd.getString("common.cancel"), "destructive", new JSONObject().put("action", "cancel")));
        return constructAdaptiveCard(itemArray, actionArray);
    }
}
