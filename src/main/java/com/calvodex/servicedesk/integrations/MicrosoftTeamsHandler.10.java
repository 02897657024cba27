package com.calvodex.servicedesk.integrations;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.PluginHandler;
import com.calvodex.servicedesk.utils.SDPBotUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.net.URLEncoder;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

public class MicrosoftTeamsHandler extends DefaultIntegrationHandler {
    
    private SDPBotUtil sdpBotUtil;
    
    
    private Long serviceID;
    
    private JSONObject serviceConfigObject;
    
    /**
     * This builds the search card: a heading, a searchText input, and submit or cancel actions
     * tagged by their "action" value.
     */
    private JSONObject constructSearchRequestCard(Long userID) throws Exception {
        JSONArray itemArray = new JSONArray();
        SDResourceBundle bnd = new SDResourceBundle(userID);
        
        itemArray.put(constructTextBlock("large", "bolder", bnd.getString("sdp.iphone.requests.searchRequest"), true));
        itemArray.put(constructInputText("searchText", bnd.getString("sdp.common.header.searchvaluemsg"), false, null, false));

        JSONArray actionArray = new JSONArray();
        actionArray.put(constructAction("Action.Submit", bnd.getString("sdp.leftpanel.search.title"), "positive", new JSONObject().put("action", "searchRequest")));
        actionArray.put(constructAction("Action.Submit", bnd.getString("common.cancel"), "destructive", new JSONObject().put("action", "cancel")));
        return constructAdaptiveCard(itemArray, actionArray);
    }

    /**
     * This overload treats the card as not coming from Zia.
     */
    private JSONObject constructRequestCard(JSONObject requestObj, Long userID, boolean isFromTask) throws Exception {
        return constructRequestCard(requestObj, userID, isFromTask, false);
    }
    
    private JSONObject constructRequestCard(JSONObject requestObj, Long userID, boolean isFromTask, boolean isFromZia) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(userID);
        JSONArray items = new JSONArray().put(constructTextBlock("Medium", "Bolder", "["+"**#"+requestObj.getLong("id")+"** " + requestObj.getString("subject")+"]"+"("+ ServiceDeskUtil.getInstance().getScheme() +"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/WorkOrder.do?woMode=viewWO&woID=" + requestObj.getLong("id")+ "&PORTALID=" + MDHThreadLocal.getHelpdesk()+")", false));
        JSONArray itemsArray = new JSONArray();
        itemsArray.put(constructImage("Default", "Small", serviceConfigObject.optString("hostedDomain")+"/custom/customimages/integration/user_icon.gif"));
        JSONArray columnArray = new JSONArray().put(constructColumn(itemsArray, "auto"));
        itemsArray = new JSONArray();
        itemsArray.put(constructTextBlock("default", "Bolder", requestObj.getJSONObject("requester").getString("name"),true));
        itemsArray.put(constructTextBlock(requestObj.getJSONObject("created_time").getString("display_value"),true,true));
        columnArray.put(constructColumn(itemsArray, "stretch"));
        items.put(constructColumnSet(columnArray));
        JSONArray containerArray = new JSONArray().put(constructContainer(items));
        // short_description is preferred. If it comes out empty, the full description is used.
        // Both have HTML stripped and are trimmed to 500 characters.
        String description = StringUtil.getInstance().getUnHTMLTrimmedString(requestObj.optString("short_description"), 500);
        if(description.isEmpty()){
            description = StringUtil.getInstance().getUnHTMLTrimmedString(requestObj.optString("description"), 500);
        }
        items = new JSONArray().put(constructTextBlock("default", "default", description, true));
        itemsArray = new JSONArray();
        itemsArray.put(constructFact(bnd.getString("common.status"), requestObj.getJSONObject("status").getString("name")));
        JSONObject technician = requestObj.optJSONObject("technician");
        // Missing technician or priority objects show fixed English placeholders instead of
        // failing on getJSONObject.
        if(technician == null) {
            itemsArray.put(constructFact(bnd.getString("common.technician"), "Not Assigned"));
        } else {
            itemsArray.put(constructFact(bnd.getString("common.technician"), technician.optString("name")));
        }
        JSONObject priority = requestObj.optJSONObject("priority");
        if(priority == null) {
            itemsArray.put(constructFact(bnd.getString("common.priority"), "Not Specified"));
        } else {
            itemsArray.put(constructFact(bnd.getString("common.priority"), priority.getString("name")));
        }        
        items.put(constructFactSet(itemsArray));
        containerArray.put(constructContainer(items));
        
        JSONArray actions = new JSONArray();
        // The requester chat button needs all three of these: the viewer is not a technician, the
        // status name is exactly "Open", and chat is enabled for requesters.
        boolean isAllowedForRequester = !ServiceDeskUtil.getInstance().isTechnicianCheck(userID) && requestObj.getJSONObject("status").getString("name").equals("Open") && ChatUtil.getInstance().isChatEnabled(userID,"Requester");
        if(isAllowedForRequester && !isFromTask && !isFromZia){
            actions.put(constructAction("Action.Submit", bnd.getString("zia.bot.chat.tech"), "Positive", new JSONObject().put("action", "chatWithTechnician").put("requestID", requestObj.getLong("id"))));
        }
        if(ServiceDeskUtil.getInstance().isTechnicianCheck(userID) && ChatUtil.getInstance().isChatEnabled(userID,"Technician") && !isFromTask && !isFromZia) {
            JSONObject requesterObj = requestObj.getJSONObject("requester");
            Long requesterID = requesterObj.getLong("id");
            Row loginRow = HdSDAuthorizationUtil.getInstance().hasLogin(requesterID);
            // Chat with the requester is offered only if the requester has a login and is not the
            // viewing technician.
            if(loginRow != null && !userID.equals(requesterID)) {
                actions.put(constructAction("Action.Submit", bnd.getString("msteams.bot.chat.req"), "Positive", new JSONObject().put("action", "chatWithRequester").put("requestID", requestObj.getLong("id"))));
            }
        }
        // Add Notes is still shown on Zia cards and is hidden only for task cards.
        if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests",userID) && !isFromTask){
            actions.put(constructShowCardAction(bnd.getString("common.add.notes"), "Positive",constructAddNoteCard(requestObj.getLong("id"),userID)));
        }
        if(ServiceDeskUtil.getInstance().isTechnicianCheck(userID)){
            if(HdServiceDeskUtil.getInstance().isUserCanModifyRequest(requestObj.getLong("id"))){
                if(ServiceDeskUtil.getInstance().isUserContainsRole("AssigningTechnician",userID) && !isFromTask && !isFromZia) {
                    actions.put(constructAction("Action.Submit", bnd.getString("sdp.admin.rule.ruleaction.technician"), "Positive", new JSONObject().put("action", "showAssignList").put("requestID", requestObj.getLong("id"))));
                }
            }
        }
        // Summarize needs the platform use case enabled and isAIEnabled set in this service's
        // configuration.
        if(PlatformAIUtil.isUseCaseEnabled("summarization") && serviceConfigObject.optBoolean("isAIEnabled") && !isFromTask){
            actions.put(constructAction("Action.Submit", bnd.getString("msteams.summarize"), "Positive", new JSONObject().put("action", "summarizeRequest").put("requestID", requestObj.getLong("id"))));
        }
        return constructAdaptiveCard(containerArray, actions);
    }
    
    public JSONObject constructSummarization(Long requestID, Long userID) throws Exception{
        
        // The use case is checked again here, so a direct call while summarization is disabled
        // returns a notice instead of a summary.
        if(!PlatformAIUtil.isUseCaseEnabled("summarization")) {
            return new JSONObject()
                    .put("type", "message")
                    .put("text", SDPAPIUtil.getI18NString("platformai.usecase.disabled"))
                    .put("action", "sendActivity");
        }
        
        SDResourceBundle bnd = new SDResourceBundle(userID);
        // A null requestID becomes the string "null" and makes Long.valueOf throw
        // NumberFormatException.
        String requestSummarybyAI = sdpBotUtil.getRequestSummarizationForBot(Long.valueOf(String.valueOf(requestID)), userID);
        return new JSONObject()
               .put("type", "message")
               .put("text", bnd.getString("msteams.summarizedby", new Object[] {String.valueOf(requestID)}) + requestSummarybyAI)
               .put("action", "sendActivity");
    }

    private JSONObject constructRequestCardForGroup(JSONObject requestObj) throws Exception {
        // This card has no target user, so texts come from the JVM default locale rather than a
        // user's bundle.
        Locale defaultLocale = Locale.getDefault();
        SDResourceBundle bnd = new SDResourceBundle(defaultLocale);
        JSONArray items = new JSONArray().put(constructTextBlock("Medium", "Bolder", bnd.getString("sdp.assign.togroup"), false));
        items.put(constructTextBlock("Medium", "Bolder", "["+"**#"+requestObj.getLong("id")+"** " + requestObj.getString("subject")+"]"+"("+ ServiceDeskUtil.getInstance().getScheme() +"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/WorkOrder.do?woMode=viewWO&woID=" + requestObj.getLong("id")+ "&PORTALID=" + MDHThreadLocal.getHelpdesk()+")", false));
        JSONArray itemsArray = new JSONArray();
        itemsArray.put(constructImage("Default", "Small", serviceConfigObject.optString("hostedDomain")+"/custom/customimages/integration/user_icon.gif"));
        JSONArray columnArray = new JSONArray().put(constructColumn(itemsArray, "auto"));
        itemsArray = new JSONArray();
        itemsArray.put(constructTextBlock("default", "Bolder", requestObj.getJSONObject("requester").getString("name"),true));
        itemsArray.put(constructTextBlock(requestObj.getJSONObject("created_time").getString("display_value"),true,true));
        columnArray.put(constructColumn(itemsArray, "stretch"));
        items.put(constructColumnSet(columnArray));
        JSONArray containerArray = new JSONArray().put(constructContainer(items));
        String description = StringUtil.getInstance().getUnHTMLTrimmedString(requestObj.optString("short_description"), 500);
        if(description.isEmpty()){
            description = StringUtil.getInstance().getUnHTMLTrimmedString(requestObj.optString("description"), 500);
        }
        items = new JSONArray().put(constructTextBlock("default", "default", description, true));
        itemsArray = new JSONArray();
        itemsArray.put(constructFact(bnd.getString("common.status"), requestObj.getJSONObject("status").getString("name")));
        JSONObject technician = requestObj.optJSONObject("technician");
        if(technician == null) {
            itemsArray.put(constructFact(bnd.getString("common.technician"), "Not Assigned"));
        } else {
            itemsArray.put(constructFact(bnd.getString("common.technician"), technician.optString("name")));
        }
        JSONObject priority = requestObj.optJSONObject("priority");
        if(priority == null) {
            itemsArray.put(constructFact(bnd.getString("common.priority"), "Not Specified"));
        } else {
            itemsArray.put(constructFact(bnd.getString("common.priority"), priority.getString("name")));
        }        
        items.put(constructFactSet(itemsArray));
        containerArray.put(constructContainer(items));
        
        JSONArray actions = new JSONArray();
        // The group card offers only the pick-up action, whatever the viewer's roles.
        actions.put(constructAction("Action.Submit", bnd.getString("common.pickup"), "Positive", new JSONObject().put("action", "pickUp").put("requestID", requestObj.getLong("id"))));
        return constructAdaptiveCard(containerArray, actions);
    }

    /**
     * This submits a clarification comment for an approval level and returns the Teams activity to
     * send back.
     */
    private JSONObject handleClarificationAction(JSONObject data, Long userID, String replyToId) throws Exception {
        String comment = data.optString("comment");
        // optString yields an empty string when "comment" is absent. A missing comment and a blank
        // one are both rejected before any approval data is read.
        if(comment.isEmpty()) {
            SDResourceBundle bnd = new SDResourceBundle(userID);
            return new JSONObject().put("action", "sendActivity").put("type", "message").put("text", bnd.getString("sdp.approval.empty.comment.error"));
        }
        JSONObject appObject = new JSONObject();
        appObject.put("appID", data.getLong("approvalID"));
        appObject.put("appLevelID", data.getLong("approvalLevel"));
        appObject.put("entityID", data.getLong("entityID"));
        appObject.put("userID", userID);
        appObject.put("comment", comment);
        appObject.put("mode", "Teams");
        // The clarification is processed with the entity's portal set as the current helpdesk. The
        // finally block restores the caller's portal even if the plugin call throws, so the thread
        // is never left pointing at another portal.
        Long previousPortalID = MDHThreadLocal.getHelpdesk();
        JSONObject response;
        try {
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getHelpdeskId(data.getLong("entityID")));
            response = PluginHandler.getInstance().handleApprovalClarification(appObject);
        } finally {
            MDHThreadLocal.setHelpdeskId(previousPortalID);
        }
        JSONObject returnObj = new JSONObject();
        SDResourceBundle bnd = new SDResourceBundle(userID);
        // Only status_code 2000 counts as success. Only then is the activity being replied to
        // deleted. On any other result the original card stays in the conversation.
        if(response != null && response.has("response_status") && response.getJSONObject("response_status").getLong("status_code") == 2000L) {
            this.executeTeamsAction("deleteActivity", serviceID, userID, new JSONObject().put("activityID", replyToId));
            returnObj.put("action", "sendActivity").put("type", "message").put("text", bnd.getString("api.approval.clarification.operation.add"));
        } else {
            String errorMsg = bnd.getString("common.operation.failed");
            // The first entry of the messages array is used as the error text. If the response is
            // null or has no messages, the generic "operation failed" text is kept.
            if(response != null && response.has("response_status") && response.getJSONObject("response_status").has("messages")) {
                errorMsg = response.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message");
            }
            returnObj.put("action", "sendActivity").put("type", "message").put("text", errorMsg);
        }
        return returnObj;
    }
    
    /**
     * This builds the approval card for a request, purchase request, purchase order, change or
     * custom module entity. It holds a title, a link to the approval page, the requester's name,
     * the sent time, and a Take Action card for every module except purchase orders.
     */
    private JSONObject constructApprovalCard(JSONObject approvalObject) throws Exception{
        String entity = approvalObject.getString("associated_entity");
        JSONObject entityObject = approvalObject.getJSONObject("approval_level").getJSONObject(entity);
        String entitySubject = entityObject.optString("subject", entityObject.optString("name", "No Subject"));
        Long entityID = entityObject.getLong("id");
        Long portalID = approvalObject.getLong("portal_id");
        Long approvalID = approvalObject.getLong("id");
        Long approvalLevel = approvalObject.getJSONObject("approval_level").getLong("id");
        String entityTitle = null, entityLink = null;
        String dateFormat;
        Long requesterID = null;
        // The viewer is taken from the current context, not from the approval object. It sets the
        // bundle language and the action card.
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        SDResourceBundle bnd = new SDResourceBundle(userID);
        // optLong returns -1 when "requester" is missing, so it falls back to the change_requester
        // object. If neither is present, requesterID stays null for the name and date format
        // lookups below.
        if(entityObject.optLong("requester",-1) != -1){
            requesterID = entityObject.getLong("requester");
        } else if(entityObject.has("change_requester") && !entityObject.isNull("change_requester")) {
            requesterID = entityObject.getJSONObject("change_requester").getLong("id");
        }
        // Module details are looked up with the approval's portal as the current helpdesk, and the
        // previous portal is restored afterwards. Any custom module collapses to "custom_module",
        // so a single switch branch covers them all.
        Long prevModulePortalID = MDHThreadLocal.getHelpdesk();
        String module;
        try {
            MDHThreadLocal.setHelpdeskId(portalID);
            module = SDModuleUtil.getModuleDetails(entity) != null && SDModuleUtil.getModuleDetails(entity).isCustomModule() ? "custom_module" : entity;
        } finally {
            MDHThreadLocal.setHelpdeskId(prevModulePortalID);
        }
        // There is no default branch. An entity that matches no case leaves entityTitle and
        // entityLink null, and no Take Action card is added.
        switch(module){
            case "request":
            entityTitle = bnd.getString("api.module.request") + ":";
            // Under an MSP license the web URL is resolved per entity rather than taken from the
            // global setting.
            String modifiedURL = ServiceDeskUtil.isMSPLicense() ? HdServiceDeskUtil.getInstance().getSDWebUrl(entityID) : ServiceDeskUtil.getInstance().getSDWebUrl();
            entityLink = "["+"#" + entityID+" "+entitySubject+"]"+"("+ ServiceDeskUtil.getInstance().getScheme() +"://"+modifiedURL+"/approval/Approve.jsp?MODULE"+"="+"Request&approval_id="+approvalID+"&woID="+entityID+"&PORTALID="+portalID+")";
            break;
            case "purchase_request":
            entityTitle = bnd.getString("sdp.purchase.request")+":";
            entityLink = "["+"#" + entityID+" "+entitySubject+"]"+"("+ ServiceDeskUtil.getInstance().getScheme() +"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/PRApproval?operation=get&FROM=HOME&approval_id="+approvalID+"&id="+entityID+"&PORTALID="+portalID+")";
            break;
            case "purchase_order":
            entityTitle = bnd.getString("sdp.header.newpo")+":";
            entityLink = "["+"#" + entityID+" "+entitySubject+"]"+"("+ ServiceDeskUtil.getInstance().getScheme() +"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/POApproval?module=get&approval_id="+approvalID+"&id="+entityID+"&PORTALID="+portalID+")";
            break;
            case "change":
            // Changes carry "title" rather than "subject", so the subject fallback computed above
            // is overwritten here.
            entitySubject = entityObject.getString("title");
            entityTitle = bnd.getString("sdp.report.task.module.change")+":";
            JSONObject approvalLevelObj = approvalObject.getJSONObject("approval_level");
            String approvalLevelName     = URLEncoder.encode(approvalLevelObj.getString("name"), "UTF-8");
            JSONObject changeStageObj    = approvalLevelObj.getJSONObject("change_stage");
            entityLink = "["+"#" + entityID+" "+entitySubject+"]"+"("+ ServiceDeskUtil.getInstance().getScheme() +"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/ui/print?entity_id="+entityID+"&module=change&externalframe=true&approvals_level="+approvalLevel+"&approval="+approvalID+"&PORTALID="+portalID+")";
            // Only the first role is checked. If it is ChangeRequester, its user replaces any
            // requester found earlier. Otherwise the earlier value stands.
            if(entityObject.has("roles")) {
                JSONArray rolesArray = entityObject.getJSONArray("roles");
                if(rolesArray.length() > 0) {
                    JSONObject user = rolesArray.getJSONObject(0);
                    if(user.getJSONObject("role").getString("name").equals("ChangeRequester")) {
                        requesterID = user.getJSONObject("user").getLong("id");
                    }
                }
            }
            break;
            case "custom_module":
            entitySubject = entityObject.getString("title");
            entityTitle = entityObject.getString("cm_display_name");
            entityLink = "["+"#" + entityID+" "+entitySubject+"]"+"("+ ServiceDeskUtil.getInstance().getScheme() +"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/ui/modules/"+entityObject.getString("cm_api_plural_name")+"/"+entityID+"?PORTALID="+portalID+")";
            break;
        }
        
        JSONArray itemsArray = new JSONArray().put(constructTextBlock("Medium", "Bolder", entityTitle,true));
        itemsArray.put(constructTextBlock("Large","Bolder",entityLink,true));
        // The sent time is formatted using the requester's time format, not the viewer's.
        dateFormat = SDUtil.getTimeFormatForUser(requesterID);

        JSONArray items = new JSONArray();
        items.put(constructImage("Person", "Small", serviceConfigObject.optString("hostedDomain")+"/custom/customimages/integration/user_icon.gif"));
        JSONArray columnArray = new JSONArray().put(constructColumn(items, "auto"));
        items = new JSONArray();
        items.put(constructTextBlock("default", "Bolder", SDUtil.getUserName(requesterID,"Not Specified"),true));
        // sent_on is optional. Without it the card shows no time, and dateFormat goes unused.
        if(approvalObject.optJSONObject("sent_on") != null) {
            items.put(constructTextBlock(DateTime.longdateToString(approvalObject.getJSONObject("sent_on").getLong("value"), dateFormat),true, true));
        }
        columnArray.put(constructColumn(items, "stretch"));
        itemsArray.put(constructColumnSet(columnArray));
        JSONArray actionArray = new JSONArray();
        if(module.equals("request")){
            items = new JSONArray();
            // The request is fetched under the approval's portal, and the previous portal is
            // restored in finally. Any failure is only printed, which leaves responseObj empty. In
            // that case the description block is skipped, but the Take Action card is still added.
            Long prevPortalID = MDHThreadLocal.getHelpdesk();
            JSONObject responseObj = new JSONObject();
            try {
                MDHThreadLocal.setHelpdeskId(portalID);
                responseObj = SDPAPIUtil.invokeGetAPI("request", entityID, null, null, true, false, false, null).er.getResultJSON(EntityOperation.GET);
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                MDHThreadLocal.setHelpdeskId(prevPortalID);
            }
            if(responseObj.has("request")) {
                JSONObject reqObj = responseObj.getJSONObject("request");
                // The description has HTML stripped and is trimmed to 500 characters. An empty
                // result adds no container to the card.
                String shortDescription = StringUtil.getInstance().getUnHTMLTrimmedString(reqObj.optString("description", ""), 500);
                if(!shortDescription.isEmpty()){
                    items.put(constructTextBlock("default", "default", shortDescription,true));
                    itemsArray.put(constructContainer(items));
                }
            }
            JSONObject actionData = new JSONObject().put("approvalID", approvalID).put("approvalLevel", approvalLevel).put("entityID", entityID).put("entity", entity);
            actionArray.put(constructShowCardAction(bnd.getString("approval.list.takeaction"), "positive", constructApproveRejectCard(actionData,userID)));
        }
        else if(module.equals("change") || module.equals("custom_module")){
            JSONObject actionData = new JSONObject().put("approvalID", approvalID).put("approvalLevel", approvalLevel).put("entityID", entityID).put("entity", entity);
            actionArray.put(constructShowCardAction(bnd.getString("approval.list.takeaction"), "positive", constructApproveRejectCard(actionData,userID)));
        }
        else if(module.equals("purchase_request")){
            JSONObject actionData = new JSONObject().put("approvalID", approvalID).put("approvalLevel", approvalLevel).put("entityID", entityID).put("entity", entity);
            actionArray.put(constructShowCardAction(bnd.getString("approval.list.takeaction"), "positive", constructApproveRejectCard(actionData,userID)));
        }
        JSONArray bodyArray = new JSONArray().put(constructContainer(itemsArray));
        return constructAdaptiveCard(bodyArray, actionArray);
    }

}
