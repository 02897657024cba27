package com.calvodex.servicedesk.integrations;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.SDPBotUtil;
import com.calvodex.servicedesk.utils.ZiaPluginUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles Microsoft Teams bot activities for the service desk; per-user state lives in instance
 * maps keyed by the user ID.
 */
public class MicrosoftTeamsHandler extends DefaultIntegrationHandler {

    private SDPBotUtil sdpBotUtil; // SDPBotUtil object
    private Logger logger; // For logging values
    private Long serviceID; // Service ID of the integration
    /**
     * Keyed by String.valueOf(userID); holds either {"templateID"} from chooseTemplate or
     * {"requestID"} from showAssignList, so one user has at most one pending flow.
     */
    private JSONObject userRequestObject; // Stores the user request relation
    private Map<String, JSONObject> ziaContextMap  = new HashMap<>();
    private ZiaPluginUtil ziaPluginUtil; //ZIA API util

    /**
     * Handles the card action including submissions done in forms, invokes action by platform
     *
     * @param bodyObject The main object from where handling the action
     * @param userID The ID of the user who triggered the action
     * @param userObject The user object
     * @return The JSON object containing details for handling the action
     * @throws Exception if any problem occurs
     */
    private JSONObject handleCardAction(JSONObject bodyObject, Long userID, JSONObject userObject) throws Exception {
        JSONObject postObj = new JSONObject();

        // Invoke activities are routed by name; other activities by value.action. getString throws
        // if "type" is absent.
        if (bodyObject.getString("type").equals("invoke")) {
            String invokeName = bodyObject.optString("name");

            if ("fileConsent/invoke".equals(invokeName)) {
                JSONObject invokeObject = bodyObject.getJSONObject("value");
                if (invokeObject.getString("action").equals("accept")) {
                    logger.fine("Accept action");
                } else {
                    // Declining the file consent deletes the consent card that asked for it.
                    postObj = new JSONObject().put("activityID", bodyObject.getString("replyToId"));
                    postObj.put("action", "deleteActivity");
                }
            } else if ("task/fetch".equals(invokeName)) {
                JSONObject invokeObject = bodyObject.optJSONObject("value");
                JSONObject invokeData = invokeObject != null ? invokeObject
                        .optJSONObject("data") : null;

                // A task/fetch with any other or missing action returns an empty object.
                if (invokeData != null && "viewRequestTaskModule".equals(invokeData
                        .optString("action"))) {
                    postObj = constructTaskModuleResponse(invokeData.optString("requestTitle", "View Request"),
                            invokeData
                                    .optString("requestUrl"));
                } else if (invokeData != null && "openSurvey".equals(invokeData.optString("action"))) {
                    String surveyURL = invokeData.optString("surveyURL");
                    SDResourceBundle bnd = new SDResourceBundle(userID);
                    String surveyTitle = bnd.getString("sdp.implementation.survey");

                    postObj = constructTaskModuleResponse(surveyTitle, surveyURL);
                }
            } else if (bodyObject.optJSONObject("value") != null && bodyObject.optJSONObject("value")
                    .has("portalID")) {

                JSONObject invokeObject = bodyObject.getJSONObject("value");
                setUserPortal(userObject, invokeObject.getLong("portalID"));
                postObj = new JSONObject().put("action", "sendActivity").put("type", "message");
                postObj.put("text", "***" + invokeObject.getString("portalName") + "*** instance has been set");
            }
        } else if (bodyObject.has("value")) {
            JSONObject valueObject = bodyObject.getJSONObject("value");
            // An unknown action matches no case and returns the empty object built below; a
            // missing action makes getString throw.
            String action = valueObject.getString("action");

            postObj = new JSONObject();
            switch (action) {
            case "createRequest":
                postObj = handleCreateRequest(bodyObject, userID);
                break;
            case "getTemplates":
                postObj = new JSONObject().put("activityID", bodyObject.getString("replyToId"));
                // The pressed card is deleted before the reply is built, so it disappears even if
                // building the reply throws.
                executeTeamsAction("deleteActivity", serviceID, userID, postObj);
                postObj = getChooseTemplateObject(userID);
                break;
            case "getHelp":
                postObj = new JSONObject().put("activityID", bodyObject.getString("replyToId"));
                executeTeamsAction("deleteActivity", serviceID, userID, postObj);
                postObj = getHelpMessageObject(sdpBotUtil.getBotCommandsArray(serviceID,
                        userID), userID);
                break;
            case "getSearchSolutions":
                postObj = new JSONObject().put("activityID", bodyObject.getString("replyToId"));
                executeTeamsAction("deleteActivity", serviceID, userID, postObj);
                postObj = getSearchSolutionsObject(userID);
                break;
            case "getAnnouncements":
                postObj = new JSONObject().put("activityID", bodyObject.getString("replyToId"));
                executeTeamsAction("deleteActivity", serviceID, userID, postObj);
                postObj = getAnnouncementCarouselObject(sdpBotUtil.getAnnouncements(userID).getJSONArray("announcements"), userID);
                break;
            case "chooseTemplate":
                postObj = new JSONObject().put("activityID", bodyObject.getString("replyToId"));
                executeTeamsAction("deleteActivity", serviceID, userID, postObj);
                // optLong yields 0 when requestTemplate is absent, and that 0 is stored as the
                // template ID.
                Long templateID = valueObject.optLong("requestTemplate");
                JSONObject templateObj = new JSONObject().put("templateID", templateID);
                userRequestObject.put(String.valueOf(userID), templateObj);
                postObj = getCreateRequestCardObject();
                break;
            case "askAIWithSubject":
                postObj = new JSONObject().put("activityID", bodyObject.getString("replyToId"));
                executeTeamsAction("deleteActivity", serviceID, userID, postObj);
                // Clears any pending template or request selection so a later action does not
                // reuse it.
                userRequestObject.remove(String.valueOf(userID));
                postObj = suggestSolutionsByGPT(bodyObject.optJSONObject("value").optString("subject"), userID);
                break;
            case "showAssignList":
                postObj = new JSONObject().put("activityID", bodyObject.getString("replyToId"));
                executeTeamsAction("deleteActivity", serviceID, userID, postObj);
                Long reqID = valueObject.optLong("requestID");
                JSONObject requestObj = new JSONObject().put("requestID", reqID);
                userRequestObject.put(String.valueOf(userID), requestObj);
                postObj = getTechListObj(userID, reqID);
                break;
            case "askGPTForSolutions":
                postObj = new JSONObject().put("activityID", bodyObject.getString("replyToId"));
                executeTeamsAction("deleteActivity", serviceID, userID, postObj);
                String searchText = valueObject.optString("searchText");
                postObj = suggestSolutionsByGPT(searchText, userID);
                break;
            case "summarizeRequest":
                // No delete here, so the original card stays and the summary is sent as a new
                // reply.
                Long reqID1 = valueObject.optLong("requestID");
                postObj = constructSummarization(reqID1, userID);
                break;
            case "zia_option_selected":
                postObj = new JSONObject().put("activityID", bodyObject.getString("replyToId"));
                executeTeamsAction("deleteActivity", serviceID, userID, postObj);
                postObj = handleZiaOptionSelection(valueObject, userID);
                break;
                
            case "zia_radio_selected":
                //This action handles ZIA radio button selection
                postObj = new JSONObject().put("activityID", bodyObject.getString("replyToId"));
                executeTeamsAction("deleteActivity", serviceID, userID, postObj);
                // Blank or whitespace-only selections get the invalid-fields message instead of a
                // ZIA call.
                String selectedOptionId = valueObject.optString("zia_radio_selection", "");
                if (selectedOptionId != null && !selectedOptionId.trim().isEmpty()) {
                    //Simulate user clicking a button with this option ID
                    JSONObject nextZiaResponse = ziaPluginUtil.askZia("msTeams", selectedOptionId, userID);
                    if (nextZiaResponse != null) {
                        JSONObject adaptiveCardResponse = createZiaAdaptiveCard(nextZiaResponse, String.valueOf(userID));
                        if (adaptiveCardResponse != null) {
                            // Returns straight away; if askZia gives null this case falls through
                            // to break and the caller gets the {activityID} object built above.
                            return adaptiveCardResponse;
                        } else {
                            String replyText = formatZiaResponseAsText(nextZiaResponse);
                            return new JSONObject().put("type", "message").put("text", replyText).put("action", "sendActivity");
                        }
                    }
                } else {
                    SDResourceBundle rb = new SDResourceBundle(userID);
                    return new JSONObject().put("type", "message").put("text",rb.getString("sdp.api.invalid.fields")).put("action", "sendActivity");
                }
                break;
            case "take_action":
                // Handle "Take Action" button press
                String quest = "32";
                JSONObject ziaAnswer = ziaPluginUtil.askZia("msTeams", quest, userID);

                if (ziaAnswer != null) {
                    // Check if response has options to create interactive card
                    JSONObject adaptiveCardResponse = createZiaAdaptiveCard(ziaAnswer, String.valueOf(userID));
                    if (adaptiveCardResponse != null) {
                        postObj = adaptiveCardResponse;
                    } else {
                        // Fallback to text response
                        String replyText = formatZiaResponseAsText(ziaAnswer);
                        // postObj here is still the empty object from the start of the switch, so
                        // these puts build the whole reply.
                        postObj.put("type", "message").put("text", replyText).put("action", "sendActivity");
                    }
                } else {
                    postObj.put("type", "message").put("text", "").put("action", "sendActivity");
                }
                break;
                
            case "approval_action":
                // Route to ZIA approval handler
                postObj = handleApprovalAction(valueObject, userID);
                break;
                
            case "assignTech":
                postObj = new JSONObject().put("activityID", bodyObject.getString("replyToId"));
                executeTeamsAction("deleteActivity", serviceID, userID, postObj);
                postObj = handleTechAssign(bodyObject, userID);
                break;
            case "cancel":
                // postObj is the empty object from the start of the switch; the delete response is
                // built into it in place.
                postObj.put("activityID", bodyObject.getString("replyToId"));

                // Delete the previously sent list card.
                if (!userRequestObject.isEmpty()) {
                    userRequestObject.remove(String.valueOf(userID));
                }

                postObj.put("action", "deleteActivity");
                
                // Check if there's an active ZIA context for this user
                // If user clicks cancel while in ZIA flow, show the ZIA start menu
                if (ziaContextMap.containsKey(userID + "_zia_context")) {
                    JSONObject restart = ziaPluginUtil.restartZia("msTeams", userID);
                    if (restart != null) {
                        JSONObject adaptiveCardResponse = createZiaAdaptiveCard(restart, String.valueOf(userID));
                        if (adaptiveCardResponse != null) {
                            // The adaptive card replaces the delete response entirely, so the
                            // cancelled card is not deleted in this branch.
                            postObj = adaptiveCardResponse;
                        } else {
                            String replyText = formatZiaResponseAsText(restart);
                            // The put overwrites "deleteActivity" with "sendActivity", so the
                            // reply keeps activityID but is sent as a message instead of a delete.
                            postObj.put("type", "message").put("text", replyText).put("action", "sendActivity");
                        }
                    } else {
                        postObj.put("type", "message").put("text", "").put("action", "sendActivity");
                    }
                }
                break;
            case "chatWithTechnician":
                Long requestID = null;
                JSONObject reqChatObj = new JSONObject();
                if (valueObject.has("requestID")) {
                    requestID = valueObject.getLong("requestID");
                    reqChatObj.put("request", requestID);
                    postObj = handleStartChat(userID, reqChatObj);
                } else {
                    postObj = getStartChatObject(userID);
                }
                break;
            case "chatWithRequester":
                Long requestId = null;
                // Messages here use the server default locale, not the user's.
                SDResourceBundle bnd = new SDResourceBundle(Locale.getDefault());
                // Active chats are fetched before checking for requestID, so this call also runs
                // when the start-chat menu is shown instead.
                JSONArray techActiveChats = ChatUtil.getInstance().getUserActiveChats(userID, null);
                int techActiveChatsLength = techActiveChats.length();
                JSONObject techChatObj = new JSONObject();
                
                if (valueObject.has("requestID")) {
                    requestId = valueObject.getLong("requestID");

                    Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
                    // The thread-local helpdesk is switched to the request's own helpdesk for the
                    // lookup and chat start, and the finally restores the caller's value even on
                    // the early returns below.
                    try {
                        MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getHelpdeskId(requestId));
                        JSONObject requestDetails = SDPAPIUtil.invokeGetAPI("request", requestId, null, null,
                                        false, false, false, null
                                ).result.getResultJSON(EntityOperation.GET).getJSONObject("request");

                        Long requesterID = requestDetails.optJSONObject("requester").optLong("id");

                        boolean isChatEnabled = ChatUtil.getInstance().isChatEnabled(requesterID, "Requester");

                        if (!isChatEnabled) {
                            return new JSONObject().put("type", "message").put("text", bnd.getString("api.chat.user.chat.disabled.message"))
                                    .put("action", "sendActivity");
                        }

                        techChatObj.put("request", requestId);
                        for (int i = 0; i < techActiveChatsLength; i++) {
                            JSONObject activeChatObj = techActiveChats.getJSONObject(i);
                            Long chatRequestID = activeChatObj.optLong("request_id");
                            // Long.equals compares values; == would compare boxed references and
                            // miss most matches. optLong gives 0 when a chat has no request_id.
                            if (chatRequestID.equals(requestId)) {
                                return new JSONObject().put("type", "message").put("text", bnd.getString(
                                                    "api.chat.user.workorder.warning.message"))
                                            .put("action", "sendActivity");
                            }
                        }
                        postObj = handleStartChat(userID, techChatObj);
                    } finally {
                        MDHThreadLocal.setHelpdeskId(currentHelpdeskID);
                    }
                } else {
                    postObj = getStartChatObject(userID);
                }
                break;
            case "addNote":
                postObj = handleAddNoteRequest(userID, valueObject, bodyObject.getString("replyToId"));
                break;
            case "startChat":
                Long supportGroupID = null;
                JSONObject chatObj = new JSONObject();
                postObj = new JSONObject().put("activityID", bodyObject.getString("replyToId"));
                executeTeamsAction("deleteActivity", serviceID, userID, postObj);

                if (valueObject.has("supportGroup")) {
                    supportGroupID = valueObject.getLong("supportGroup");
                    chatObj.put("group", supportGroupID);

                }
                postObj = handleStartChat(userID, chatObj);
                break;

            case "approve":
                postObj = handleApprovalAction(valueObject, userID, true, bodyObject.getString("replyToId"));
                break;
            case "reject":
                postObj = handleApprovalAction(valueObject, userID, false, bodyObject.getString("replyToId"));
                break;
            case "zia_approve":
            case "zia_reject":
                // Route to ZIA approval handler
                postObj = handleApprovalAction(valueObject, userID);
                break;
            case "needClarification":
                postObj = handleClarificationAction(valueObject, userID, bodyObject.getString("replyToId"));
                break;
            case "searchRequest":
                postObj = handleSearchRequest(valueObject, userID, bodyObject.getString("replyToId"));
                break;

            case "searchSolution":
                postObj = handleSearchSolution(valueObject, userID, bodyObject.getString("replyToId"));
                break;

            case "showRequest":
                postObj = handleShowRequest(valueObject, userID);
                break;
            case "pickUp":
                postObj = handlePickUpRequest(valueObject, userID, bodyObject
                        .getString("replyToId"), bodyObject.getJSONObject(
                        "conversation"));
                break;
            case "notif_approve":
            case "notif_reject":
                // True only for notif_approve; notif_reject passes false.
                Boolean operation = "notif_approve".equals(action);
                postObj = handleApprovalAction(valueObject, userID, operation, bodyObject.getString("replyToId"));
                break;
            case "summarizeWithAI":
                postObj = constructSummarization(valueObject.getLong(
                        "requestID"), userID);
                break;
            case "custom":
                // Custom commands run against the default helpdesk, set on the thread before the
                // call.
                MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
                valueObject.put("user_id", userID);
                postObj  = SDPBotUtil.handleCustomCommandActions(valueObject);
                break;
            }
        }
        return postObj;
    }

    /**
     * Suggests the solutions by GPT
     * @param searchText The search text
     * @param userID The user ID
     * @return The JSON object
     * @throws Exception if an error occurs
     */
    private JSONObject suggestSolutionsByGPT(String searchText, Long userID) throws Exception {
        // The use-case check runs before the AI call, so no suggestion is requested while the use
        // case is disabled.
        if (!PlatformAIUtil.isUseCaseEnabled("solution_suggestion")) {
            return new JSONObject().put("type", "message").put("text", SDPAPIUtil.getI18NString("platformai.usecase.disabled")).put("action", "sendActivity");
        }
        SDResourceBundle bnd = new SDResourceBundle(userID);
        String suggestedSolution = sdpBotUtil.solutionSuggestionbyAI(searchText, userID);
        return new JSONObject().put("type", "message").put("text", suggestedSolution).put("action", "sendActivity");
    }

    /**
     * Gets the message object regarding tech. assignment
     * @param bodyObject The body object
     * @param userID The user ID
     * @return The JSON object
     * @throws Exception if an error occurs
     */
    private JSONObject handleTechAssign(JSONObject bodyObject, Long userID) throws Exception {
        // Relies on a prior "showAssignList" action having stored {"requestID": ...} under this
        // user's key; without that entry optJSONObject returns null and this line throws.
        Long requestID = userRequestObject.optJSONObject(String.valueOf(userID)).optLong("requestID");
        SDResourceBundle bnd = new SDResourceBundle(userID);
        JSONObject postObj = new JSONObject();
        JSONObject responseObj;
        JSONObject inputData = new JSONObject();
        Long techID = bodyObject.optJSONObject("value").optLong("assignTech");
        inputData.put("technician", new JSONObject().put("id", techID));

        Long previousPortalID = MDHThreadLocal.getHelpdesk();
        // The request is updated in the helpdesk it belongs to; the finally restores the previous
        // helpdesk even if the update throws.
        try {
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getHelpdeskId(requestID));
            APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI(
                "request",
                requestID,
                null,
                inputData,
                userID,
                false,
                false,
                false,
                false,
                null,
                false,
                Boolean.TRUE
            );
            responseObj = apiRequest.er.getResultJSON(EntityOperation.UPDATE);
        } finally {
            MDHThreadLocal.setHelpdeskId(previousPortalID);
        }
        // 2000 is the success status code checked here; getJSONObject throws if response_status is
        // absent, so the next branch only sees responses that have one.
        if (responseObj.getJSONObject("response_status").getLong("status_code") == 2000) {
            postObj.put("type", "message");
            postObj.put("text", bnd.getString("sdp.notification.request.assigntech", new Object[]{String.valueOf(requestID), ServiceDeskUtil.getInstance().getUserName(techID)}));
            postObj.put("action", "sendActivity");
        } else if (responseObj.has("response_status") && responseObj.getJSONObject("response_status").has("messages")) {
            JSONArray messagesArray = responseObj.getJSONObject("response_status").optJSONArray("messages");
            // With an empty messages array nothing is returned here and the method falls through
            // to return an empty postObj.
            if (messagesArray != null && messagesArray.length() > 0) {
                String message = messagesArray.optJSONObject(0).optString("message");
                // This early return leaves the user's pending entry in userRequestObject; the
                // other branches remove it below.
                return new JSONObject().put("type", "message").put("text", message).put("action", "sendActivity");
            }
        } else {
            postObj.put("type", "message");
            postObj.put("text", bnd.getString("sdp.api.favorite.failure"));
            postObj.put("action", "sendActivity");
        }
        userRequestObject.remove(String.valueOf(userID));
        return postObj;
    }

    /**
     * Calculates Levenshtein distance between two strings
     * @param s1 The first string
     * @param s2 The second string
     * @return The Levenshtein distance
     */
    private int calculateLevenshteinDistance(String s1, String s2) {
        // Integer.MAX_VALUE means "no match" for null or overlong input; callers comparing
        // distances must not add to it, or it overflows.
        if (s1 == null || s2 == null) {
            return Integer.MAX_VALUE;
        }
        
        // Normalisation happens before the length check, so the 150 limit applies to trimmed text.
        s1 = s1.toLowerCase().trim();
        s2 = s2.toLowerCase().trim();

        // Strings longer than 150 characters after trimming are treated as no match, which bounds
        // the matrix at 151 × 151 ints.
        if (s1.length() > 150 || s2.length() > 150) {
            return Integer.MAX_VALUE;
        }
        
        int s1Length = s1.length();
        int s2Length = s2.length();
        
        // Create a matrix to store distances
        int[][] dp = new int[s1Length + 1][s2Length + 1];
        
        // Initialize first row and column
        for (int i = 0; i <= s1Length; i++) {
            dp[i][0] = i;
        }
        for (int j = 0; j <= s2Length; j++) {
            dp[0][j] = j;
        }
        
        // Fill the matrix using dynamic programming
        for (int i = 1; i <= s1Length; i++) {
            for (int j = 1; j <= s2Length; j++) {
                if (s1.charAt(i - 1) == s2.charAt(j - 1)) {
                    dp[i][j] = dp[i - 1][j - 1]; // No operation needed
                } else {
                    dp[i][j] = 1 + Math.min(Math.min(
                        dp[i - 1][j],     // Deletion
                        dp[i][j - 1]),    // Insertion
                        dp[i - 1][j - 1]  // Substitution
                    );
                }
            }
        }
        
        // Case and surrounding spaces are ignored: "Kitten " vs "sitting" gives 3 (two
        // substitutions and one insertion).
        return dp[s1Length][s2Length];
    }

    /**
     * Calculates semantic similarity between user input and command
     * Uses synonym matching and keyword analysis
     * @param userInput The user input
     * @param command The command to match
     * @param description The command description
     * @return The similarity score, 0.0 when nothing matches
     */
    private double calculateSemanticSimilarity(String userInput, String command, String description) {
        if (userInput == null || command == null) {
            return 0.0;
        }
        
        // Normalize inputs
        userInput = userInput.toLowerCase().trim();
        command = command.toLowerCase().trim();
        // A null description becomes "", which splits into one empty token.
        String desc = (description != null) ? description.toLowerCase().trim() : "";
        
        // Define synonym groups for common terms
        Map<String, Set<String>> synonymGroups = new HashMap<>();
        synonymGroups.put("view", Set.of("show", "display", "see", "list", "get"));
        synonymGroups.put("search", Set.of("find", "lookup", "query", "seek"));
        synonymGroups.put("create", Set.of("add", "new", "make", "submit"));
        synonymGroups.put("request", Set.of("ticket", "issue", "case", "inquiry"));
        synonymGroups.put("approval", Set.of("approve", "waiting", "reject"));
        synonymGroups.put("open", Set.of("active", "current", "ongoing"));
        synonymGroups.put("announcement", Set.of("news", "notification", "alert", "update"));
        synonymGroups.put("solution", Set.of("answer", "resolution", "fix", "help"));
        synonymGroups.put("chat", Set.of("talk", "conversation", "message"));
        synonymGroups.put("help", Set.of("assist", "support", "guide", "info"));
        
        // Extract keywords from user input
        Set<String> userTokens = new HashSet<>(Arrays.asList(userInput.split("\\s+")));
        Set<String> commandTokens = new HashSet<>(Arrays.asList(command.split("\\s+")));
        Set<String> descTokens = new HashSet<>(Arrays.asList(desc.split("\\s+")));
        
        double directMatches = 0.0;
        double synonymMatches = 0.0;
        double partialMatches = 0.0;
        
        // Check direct keyword matches
        for (String userToken : userTokens) {
            if (commandTokens.contains(userToken) || descTokens.contains(userToken)) {
                directMatches += 1.0;
            }
        }
        
        // Check synonym matches
        for (String userToken : userTokens) {
            for (String commandToken : commandTokens) {
                if (areSynonyms(userToken, commandToken, synonymGroups)) {
                    // Each matching pair adds to the score, so one user word can score several
                    // times against different tokens.
                    synonymMatches += 0.8; // Slightly lower score for synonyms
                }
            }
            for (String descToken : descTokens) {
                if (areSynonyms(userToken, descToken, synonymGroups)) {
                    synonymMatches += 0.6; // Even lower for description synonyms
                }
            }
        }
        
        // Check partial word matches (substring matching)
        for (String userToken : userTokens) {
            for (String commandToken : commandTokens) {
                // An empty user token is contained in every command token, so empty input still
                // scores: "" against "view request" with no description gives 1 direct (the empty
                // desc token) + 2 × 0.5 partial = 2.0 / 2 = 1.0.
                if (userToken.contains(commandToken) || commandToken.contains(userToken)) {
                    partialMatches += 0.5;
                }
            }
        }
        
        // Calculate final similarity score
        double totalMatches = directMatches + synonymMatches + partialMatches;
        // Worked example: "show request" vs "view request", empty description: direct 1
        // ("request"), synonym 0 (keys are not in the sets), partial 0.5 ("request" in "request"),
        // giving 1.5 / max(2, 2) = 0.75.
        double maxPossibleMatches = Math.max(userTokens.size(), commandTokens.size());
        
        // split always yields at least one token, so the divisor is at least 1 and the 0.0 branch
        // is not reached. The score is not capped at 1.0: "request" against command "request"
        // gives 1 direct + 0.5 partial = 1.5 / 1 = 1.5.
        return maxPossibleMatches > 0 ? totalMatches / maxPossibleMatches : 0.0;
    }
    
    /**
     * Checks if two words are synonyms based on predefined groups
     * @param word1 First word
     * @param word2 Second word
     * @param synonymGroups Map of synonym groups
     * @return true if words are synonyms
     */
    private boolean areSynonyms(String word1, String word2, Map<String, Set<String>> synonymGroups) {
        for (Set<String> group : synonymGroups.values()) {
            // Only words inside the same value set match; the map keys themselves ("view",
            // "request", ...) are in no set, so "show" vs "view" is not a synonym pair. Two equal
            // words from one set do count, e.g. "show" vs "show".
            if (group.contains(word1) && group.contains(word2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Represents the result of fuzzy matching with confidence score
     */
    private static class FuzzyMatchResult {
        private final String command;
        private final double confidence;
        private final boolean shouldAutoExecute;
        
        public FuzzyMatchResult(String command, double confidence, boolean shouldAutoExecute) {
            this.command = command;
            this.confidence = confidence;
            this.shouldAutoExecute = shouldAutoExecute;
        }
        
        public String getCommand() {
            return command;
        }
        
        public double getConfidence() {
            return confidence;
        }
        
        public boolean shouldAutoExecute() {
            return shouldAutoExecute;
        }
    }

}
