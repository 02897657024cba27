package com.calvodex.servicedesk.integrations;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.utils.SDPBotUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles incoming Microsoft Teams activities for one bot service. Each activity is sent to
 * sign-in, card actions, compose-extension tasks or message handling, and a reply object (or null)
 * is built for the caller to send.
 */
public class MicrosoftTeamsHandler extends DefaultIntegrationHandler {

    private SDPBotUtil sdpBotUtil;
    private Logger logger;
    private Long serviceID;
    private JSONObject serviceConfigObject;

    /**
     * Returns null when an unknown user writes in a channel, or when any exception is caught
     * below. The sign-in card and auto-mapping are offered only in a personal (one-to-one)
     * conversation.
     */
    private JSONObject handleUserActivity(JSONObject bodyObject) throws Exception {
        JSONObject fromUser = bodyObject.getJSONObject("from");
        String objectID = fromUser.getString("aadObjectId");
        JSONObject userObject = getUserObject(objectID);
        JSONObject postObj = null;
        if(userObject == null){
            JSONObject convObj = bodyObject.getJSONObject("conversation");
            if("personal".equals(convObj.getString("conversationType"))) {
                JSONObject autoMapResponse = attemptAutoMapUser(bodyObject, objectID);
                if (autoMapResponse != null) {
                    return autoMapResponse;
                }
                logger.info("Unknown Microsoft Teams User. Sending Sign-in card");
                postObj = getSignInCardObject(objectID, bodyObject.getJSONObject("conversation"));
            } else {
                logger.info("Unknown Microsoft Teams User mentioned bot in a channel. Ignoring");
            }
        } else {
            Long userID = userObject.getLong("moduleID");
            logger.fine("Already Validated Microsoft Teams User - SDP UserID:" + userID);
            // -1 is the sentinel for "no portal selected" and is used that way for the rest of
            // this method.
            Long selectedPortalID = userObject.getJSONObject("value").optLong("selectedPortalID", -1L);

            // keep only the production portals the user can access
            Map portalMap = MDHSettings.getInstance().getAccessiblePortals(userID);
            // keySet() is a view, so retainAll also removes the dropped portals from portalMap
            // itself.
            Set portalSet = portalMap.keySet();
            portalSet.retainAll(MDHSettings.getInstance().getProductionPortals().keySet());

            // check if the portalID already chosen is not available in the set then change to -1
            if (!portalSet.contains(selectedPortalID)) {
                setUserPortal(userObject, -1L);
                selectedPortalID = -1L;
            }
            try {
                MDHThreadLocal.setUserId(userID);
                sdpBotUtil.loadCredential(userID);
                if (selectedPortalID != -1L) {
                    MDHThreadLocal.setHelpdeskId(selectedPortalID);
                }
                // Reactions get an empty reply, but only after the credential is loaded. The
                // finally block still flushes it.
                if(bodyObject.optString("type").equals("messageReaction")){
                    return new JSONObject();
                }
                Boolean isGroup = false;
                if(bodyObject.getJSONObject("conversation").has("isGroup") && bodyObject.getJSONObject("conversation").getBoolean("isGroup")){
                    isGroup = true;
                }
                Boolean isTaskInvocation = false;
                if(bodyObject.getString("type").equals("invoke")){
                    isTaskInvocation = true;
                }
                // The typing indicator is sent only in a one-to-one, non-invoke activity when the
                // user has no msTeams chat ID.
                if (sdpBotUtil.getIntegrationChatID(userID, "msTeams") == null && !isGroup && !isTaskInvocation) {
                    JSONObject typingObject = new JSONObject();
                    typingObject.put("type", "typing");
                    typingObject.put("action", "sendActivity");
                    executeTeamsAction("sendActivity", this.serviceID, userID, typingObject);
                }
                // A card button that carries data.command is turned into typed text, and replyToId
                // is dropped. A "message" activity then goes to normal command handling instead of
                // handleCardAction. The suggestion card built in predictCommandUsingAI depends on
                // this.
                if(bodyObject.has("replyToId")) {
                    if(bodyObject.has("value")) {
                        JSONObject valueObject = bodyObject.getJSONObject("value");
                        if (valueObject.has("command")) {
                            bodyObject.put("text", valueObject.getString("command"));
                            bodyObject.remove("replyToId");
                        }
                    }
                }
                // Compose-extension replies must be wrapped in "content". This early return skips
                // the userID tagging below, but the finally block still runs.
                if("invoke".equals(bodyObject.optString("type")) && ("composeExtension/fetchTask".equals(bodyObject.optString("name")) || "composeExtension/submitAction".equals(bodyObject.optString("name")))) {
                    postObj = handleTaskInvocation(bodyObject, userID);
                    var contentObject = new JSONObject().put("content", postObj);
                    return contentObject;
                }
                else if(bodyObject.has("replyToId") || "invoke".equals(bodyObject.optString("type"))) {
                    postObj = handleCardAction(bodyObject, userID, userObject);
                }
                else if (bodyObject.getString("type").equals("message")) {
                    // AI prediction runs only when all of these hold: AI is enabled for the
                    // service, the user has no msTeams chat ID, ask_ai is enabled, the activity
                    // carries no value, and the user has ViewSolutions and is a technician or
                    // requesters may see solutions. Every other case falls back to plain
                    // handleUserMessage.
                    if (serviceConfigObject.optBoolean("isAIEnabled")){
                        if (sdpBotUtil.getIntegrationChatID(userID,"msTeams")==null){
                            if(PlatformAIUtil.isUseCaseEnabled("ask_ai") && !bodyObject.has("replyToId") && !bodyObject.has("value")) {
                                Boolean isHideSolutionForUser = Boolean.valueOf(SolutionUtil.getInstance().getSolutionGlobalConfigParamValue("RequesterFeatures_HideSolutions"));
                                if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions",userID) && (ServiceDeskUtil.getInstance().isTechnicianCheck(userID) || !isHideSolutionForUser)) {
                                    JSONObject AIObject = predictCommandUsingAI(bodyObject, userID);
                                    // AIResponse is present only when the text exactly matched a
                                    // command. Any other result is a finished card or help message
                                    // and is sent as is.
                                    if (AIObject.has("AIResponse")) {
                                        bodyObject.put("text", AIObject.optString("AIResponse"));
                                        bodyObject.remove("replyToId");
                                        postObj = handleUserMessage(bodyObject, userID, userObject);
                                    } else {
                                        postObj = AIObject;
                                    }
                                } else {
                                    postObj = handleUserMessage(bodyObject, userID, userObject);
                                }
                            }
                            else{
                                postObj = handleUserMessage(bodyObject, userID, userObject);
                            }
                        }
                        else{
                            postObj = handleUserMessage(bodyObject, userID, userObject);
                        }
                    }
                    else{
                        postObj = handleUserMessage(bodyObject, userID, userObject);
                    }
                }

                if(postObj != null) {postObj.put("userID", userID);}

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The credential loaded above is always cleared here, on every return path inside
                // the try.
                Credential cred = AuthUtil.getUserCredential();
                if (cred != null) {
                    AuthUtil.flushCredentials();
                }
            }
        }
        return postObj;
    }

    /**
     * Steps run in a fixed order. First an exact command match (trimmed, case-insensitive) skips
     * AI entirely. Next, when ask_ai is on, a matching solution is looked for. Only after that is
     * platform AI asked to pick a command.
     */
    public JSONObject predictCommandUsingAI(JSONObject bodyObject, Long userID) throws Exception {
        String userMessage;
        HashMap<String, JSONObject> commandMap = sdpBotUtil.getBotCommands(this.serviceID);
        // The order comes from HashMap iteration, so the command list in the prompt has no fixed
        // order.
        String[] commands = new String[commandMap.size()];
        int i = 0;
        for (Map.Entry<String, JSONObject> entry : commandMap.entrySet()) {
            JSONObject commandObj = entry.getValue();
            commands[i++] = commandObj.optString("command");
        }
        userMessage = bodyObject.optString("text");

        for (String command : commands) {
            if (userMessage.trim().equalsIgnoreCase(command)) {
                return new JSONObject().put("AIResponse", command);
            }
        }

        Long relevantSolutionID;
        if (PlatformAIUtil.isUseCaseEnabled("ask_ai")){
            JSONObject availableSolutions = sdpBotUtil.getAllSolutions(userID);
            relevantSolutionID = Long.valueOf(sdpBotUtil.getRelevantSolutionID(availableSolutions,userMessage,userID));
        }else{
            // 0 means "no relevant solution", so with ask_ai off this goes straight to the prompt.
            relevantSolutionID = Long.valueOf("0");
        }
        if (relevantSolutionID != 0) {

            SolutionForm solutionDetails = SolutionUtil.getInstance().getSolutionDetails(relevantSolutionID);
            JSONObject solutionCard = new JSONObject()
                    .put("title", solutionDetails.getTitle())
                    .put("id", solutionDetails.getSolutionID())
                    .put("topic", solutionDetails.getTopic())
                    .put("created_by", solutionDetails.getCreatedBy())
                    .put("description", solutionDetails.getDescription());

            return constructAISolutionCard(solutionCard);
        } else {
            String prompt = "Given the user message: \"" + userMessage + "\", select THE MOST APPROPRIATE command from THIS EXACT LIST (case- and character-sensitive, including spaces and punctuation): "
                    + String.join(", ", commands) + ". You MUST return ONLY one of these exact commands, exactly as it appears above, with no changes, no additions, no removals, and no explanations. If there is no clear match, return the closest matching command from the list, but it must be copied exactly as it appears above, including all spaces, slashes, and capitalization.";

            JSONObject inputData = new JSONObject();
            JSONObject platformAIObject = new JSONObject().put("query",prompt);
            inputData.put("platform_ai", platformAIObject);
            APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("platform_ai", null, null, EntityOperation.GET, inputData, userID, "ask_ai",null, false,false,false,false,null,false);
            String platformAIResponse="";
            // On failure the message text is still checked against the command list like any
            // answer. Unless it equals a command, the help message is returned.
            if(MessageType.FAILED.equals(apiRequest.er.getFinalStatus())){
                platformAIResponse = SDPAPIUtil.getI18NString("sdp.api.favorite.failure");
            }else {
                platformAIResponse = ((JSONObject)apiRequest.result.er.getData()).getString("query_response");
            }

            boolean isValidCommand = false;
            for (String command : commands) {
                // Matching is trimmed and case-insensitive. The button below, however, uses the
                // raw response. For example, " Create Request " matches "create request", but the
                // button sends " Create Request ".
                if (platformAIResponse.trim().equalsIgnoreCase(command)) {
                    isValidCommand = true;
                    break;
                }
            }
            if (!isValidCommand) {
                return getHelpMessageObject(sdpBotUtil.getBotCommandsArray(this.serviceID, userID), userID);
            }

            JSONArray itemArray = new JSONArray();

            itemArray.put(constructRichTextBlock(new JSONArray().put(constructTextRun(SDPAPIUtil.getI18NString("bot.command") + " " + SDPAPIUtil.getI18NString("zia.suggestion"), "bolder"))));

            JSONObject actionObj = new JSONObject()
                    .put("type", "Action.Submit")
                    .put("title", platformAIResponse)
                    .put("data", new JSONObject().put("command", platformAIResponse));

            JSONArray inlineArray = new JSONArray();
            inlineArray.put(constructTextRun(platformAIResponse, "bolder", actionObj));
            itemArray.put(constructRichTextBlock(inlineArray));

            JSONObject adaptiveCard = constructAdaptiveCard(itemArray, new JSONArray());
            JSONArray attachArray = constructAttachArray(adaptiveCard);
            return new JSONObject().put("type", "message").put("attachments", attachArray).put("action", "sendActivity");

        }
    }


    /**
     * PORTALID in the link comes from MDHThreadLocal. It reflects the portal set in
     * handleUserActivity, if any was set there.
     */
    public JSONObject constructAISolutionCard(JSONObject solution) throws Exception {
        JSONArray attachments = new JSONArray();
        String solutionTitle = solution.optString("title");
        String sdWebUrl = ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol();
        String solutionUrl = sdWebUrl+"/ui/solutions?entity_id="+solution.optLong("id")+"&mode=detail&PORTALID="+MDHThreadLocal.getHelpdesk();
        String topic = solution.optString("topic");
        String createdBy = solution.optString("created_by");
        // The description is passed with a limit of 2000.
        String description = StringUtil.getInstance().getUnHTMLTrimmedString(solution.optString("description"),2000);

        JSONArray items = new JSONArray();
        items.put(constructTextBlock("Small", "Bolder", SDPAPIUtil.getI18NString("msteams.solution"), false));
        items.put(constructTextBlock("Large", "Bolder", "["+"**"+solutionTitle+"**"+"]("+solutionUrl+")", false));
        // Only the description wraps. The heading and title stay on one line.
        items.put(constructTextBlock("Medium", "default", "**Description**"+":\n\n"+description, true));

        JSONObject solutionCard = constructAdaptiveCard(new JSONArray().put(constructContainer(items)), new JSONArray());
        JSONObject attachment = new JSONObject()
                .put("contentType", "application/vnd.microsoft.card.adaptive")
                .put("content", solutionCard);

        attachments.put(attachment);

        return new JSONObject()
                .put("attachments", attachments).put("type","message").put("action","sendActivity");
    }

}
