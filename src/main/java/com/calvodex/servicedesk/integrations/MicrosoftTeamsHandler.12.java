package com.calvodex.servicedesk.integrations;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.SDPBotUtil;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends Microsoft Teams notifications as Adaptive Card messages. serviceID and serviceConfigObject
 * are instance fields that persist between calls, and every executeTeamsAction call reads
 * serviceID from the field.
 */
public class MicrosoftTeamsHandler extends DefaultIntegrationHandler {

    private IntegrationUtil integrationUtil;
    private SDPBotUtil sdpBotUtil;
    private Logger logger;
    private Long serviceID;
    private JSONObject serviceConfigObject;

    /**
     * Keys are looked up as userID + "_zia_context". The presence of a key alone switches the
     * approve and reject action names.
     */
    private Map<String, JSONObject> ziaContextMap = new HashMap<>();

    /**
     * Matches ${name}, where the name uses letters, digits, dots and underscores. For example,
     * "${request.id}" captures "request.id".
     */
    private static final Pattern CONTENT_PATTERN = Pattern.compile("[$][{]([a-zA-Z0-9._]+)[}]");

    public void notifySupportGroup(String module, Long moduleID, String event, Long supportGroupID) throws Exception {
        // These fields are shared with the later sends in this handler, so they must be set before
        // notifyGroupOnRequestAssign runs.
        serviceID = integrationUtil.getIntegrationServiceID("msTeams");
        serviceConfigObject = getIntegrationConfigfromVariables(serviceID);
        JSONObject supportGroup;
        String channelID;
        // Support group notification is off unless the config explicitly enables it.
        if (serviceConfigObject.optBoolean("isSupportGroupEnabled", false)) {
            supportGroup = getSupportGroup(supportGroupID);
            // A support group with no mapping is skipped silently, and nothing is sent.
            if (supportGroup == null) {
                return;
            }
            channelID = supportGroup.getJSONObject("value").getString("channelID");
            if ("request".equals(module)) {
                JSONObject request = sdpBotUtil.getRequest(moduleID, null).getJSONObject("request");
                if (request != null) {
                    switch (event) {
                        // This is the only event that produces a message. Every other event is
                        // ignored.
                        case "QueueReqTechNotify_E-Mail":
                            notifyGroupOnRequestAssign(request, channelID, supportGroupID);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void notifyTechOnRequestAssign(JSONObject request, Long userID) throws Exception {
        JSONObject requestCard = constructRequestCard(request, userID, Boolean.FALSE);
        SDResourceBundle bnd = new SDResourceBundle(userID);
        JSONObject cardObject = new JSONObject().put("type", "message").put("attachments", constructAttachArray(requestCard)).put("action", "sendActivity")
                .put("text", bnd.getString("sdp.notification.request.assigntech", new Object[]{String.valueOf(request.getLong("id")), ServiceDeskUtil.getInstance().getUserName(userID)}));

        executeTeamsAction("sendActivity", serviceID, userID, cardObject);
    }

    /**
     * Walks a dotted path such as "request.id" through the store. With {request:{id:5}},
     * "request.id" gives "5". A segment like "items[2]" indexes an array, and a plain digit
     * segment indexes the current array. Returning the variable unchanged signals "not found" to
     * the caller.
     */
    private String getVariableValuefromStore(String variable, JSONObject data_store) {
        String result = variable;
        try {
            Object currentObject = data_store;
            String path = variable;
            String[] pathParts = path.split("\\.");

            for (String part : pathParts) {
                if (currentObject == null) {
                    return variable; // Path not found, return original variable
                }

                if (part.contains("[") && part.contains("]")) {
                    String arrayName = part.substring(0, part.indexOf("["));
                    int arrayIndex = Integer.parseInt(part.substring(part.indexOf("[") + 1, part.indexOf("]")));

                    if (currentObject instanceof JSONObject) {
                        currentObject = ((JSONObject) currentObject).opt(arrayName);
                    }

                    if (currentObject instanceof JSONArray) {
                        JSONArray array = (JSONArray) currentObject;
                        if (arrayIndex >= 0 && arrayIndex < array.length()) {
                            currentObject = array.opt(arrayIndex);
                        } else {
                            return variable; // Array index out of bounds, return original variable
                        }
                    } else {
                        return variable; // Not an array for the array part, return original variable
                    }
                } else if (currentObject instanceof JSONObject) {
                    currentObject = ((JSONObject) currentObject).opt(part);
                } else if (currentObject instanceof JSONArray && part.matches("\\d+")) {
                    int index = Integer.parseInt(part);
                    JSONArray array = (JSONArray) currentObject;
                    if (index >= 0 && index < array.length()) {
                        currentObject = array.opt(index);
                    } else {
                        return variable; // Array index out of bounds, return original variable
                    }
                } else {
                    // This branch is reached when the path continues past a non-container value.
                    // That includes JSONObject.NULL, which opt returns for an explicit JSON null.
                    // For example, request.technician set to null ends up here.
                    if ("request.technician.name".equalsIgnoreCase(variable) ||
                            "request.priority.name".equalsIgnoreCase(variable) ||
                            "request.due_by_time.display_value".equalsIgnoreCase(variable)) {
                        // Returns the bundle key rather than text. fillContentValuesinCard
                        // translates it when a bundle is given.
                        return "sdp.common.notassigned"; // Return default message if technician, priority or due by time is missing
                    }
                    return variable; // Path not found, return original variable
                }
            }

            // Java null means the last key was absent. A JSON null reaches this point as
            // JSONObject.NULL and prints as "null".
            return currentObject == null ? variable : currentObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return variable; // Return original variable on exception
        }


    }

    private JSONObject fillContentValuesinCard(String cardContent, JSONObject store_data) {
        return fillContentValuesinCard(cardContent, store_data, null);
    }

    /**
     * Substitutes every ${...} in the serialized card with store values and returns the reparsed
     * card. The result must still be valid JSON, or the final constructor throws.
     */
    private JSONObject fillContentValuesinCard(String cardContent, JSONObject store_data, SDResourceBundle bnd) {
        Matcher matcher = CONTENT_PATTERN.matcher(cardContent);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String key = matcher.group(1);
            String value = getVariableValuefromStore(key, store_data);
            // If value equals the key (meaning it wasn't found in store_data) and bnd is not null, try bundle
            if (value.equals(key) && bnd != null) {
                try {
                    String i18nValue = bnd.getString(key);
                    if (i18nValue != null && !i18nValue.isEmpty()) {
                        value = i18nValue;
                    }
                } catch (Exception ignored) {
                    // If bundle lookup fails, keep the original key name
                }
            }
            if (value == null) {
                value = "";
            } else if ("request.priority.name".equalsIgnoreCase(value) || "sdp.common.notassigned".equalsIgnoreCase(value)) {
                if (bnd != null) {
                    value = bnd.getString("sdp.common.notassigned");
                }
            } else if ("info.note_desc".equalsIgnoreCase(value)) {
                // Used when note_desc was not in the store. This throws if info or info.note is
                // missing.
                value = store_data.getJSONObject("info").getString("note");
            } else if (value.contains("info.content-url") || "info.content-url".equalsIgnoreCase(value)) {
                // Handle info.content-url - if value is the key itself, it wasn't found, use default
                try {
                    if (store_data.has("info") && store_data.getJSONObject("info").has("content-url")) {
                        value = store_data.getJSONObject("info").getString("content-url");
                        logger.log(Level.INFO, "Resolved info.content-url to: {0}", value);
                    } else {
                        // Relative default image path. The caller prefixes the web URL only when
                        // it builds info.content-url itself.
                        value = "/images/default-profile-pic2.svg";
                        logger.log(Level.WARNING, "info.content-url not found in store_data, using default");
                    }
                } catch (Exception e) {
                    value = "/images/default-profile-pic2.svg";
                    logger.log(Level.WARNING, "Error resolving info.content-url: {0}", e.getMessage());
                }
            } else if (value.contains("profile_pic.content-url") || "request.requester.profile_pic.content-url".equalsIgnoreCase(value)) {
                // Handle both info.profile_pic.content-url and request.requester.profile_pic.content-url
                try {
                    // Get from request.requester.profile_pic.content-url
                    if (store_data.has("request") && store_data.getJSONObject("request").has("requester") &&
                        store_data.getJSONObject("request").getJSONObject("requester").has("profile_pic") &&
                        store_data.getJSONObject("request").getJSONObject("requester").getJSONObject("profile_pic").has("content-url")) {
                        value = store_data.getJSONObject("request").getJSONObject("requester").getJSONObject("profile_pic").getString("content-url");
                    } else {
                        value = "/images/default-profile-pic2.svg";
                    }
                } catch (Exception e) {
                    value = "/images/default-profile-pic2.svg";
                }
            } else if (value.contains("technician.profile_pic.content-url") || "request.technician.profile_pic.content-url".equalsIgnoreCase(value)) {
                // Handle technician.profile_pic.content-url
                try {
                    if (store_data.has("request") && store_data.getJSONObject("request").has("technician") &&
                        store_data.getJSONObject("request").getJSONObject("technician").has("profile_pic") &&
                        store_data.getJSONObject("request").getJSONObject("technician").getJSONObject("profile_pic").has("content-url")) {
                        value = store_data.getJSONObject("request").getJSONObject("technician").getJSONObject("profile_pic").getString("content-url");
                    } else {
                        value = "/images/default-profile-pic2.svg";
                    }
                } catch (Exception e) {
                    value = "/images/default-profile-pic2.svg";
                }
            }
            // quote adds JSON escaping plus surrounding quotes, and the quotes are stripped. For
            // example, He said "hi" becomes He said \"hi\". This keeps the value valid inside the
            // template's existing string quotes.
            String quotedValue = JSONObject.quote(value);
            if (quotedValue.length() > 1) {
                value = quotedValue.substring(1, quotedValue.length() - 1);
            } else {
                value = quotedValue;
            }
            // quoteReplacement keeps the backslashes added by escaping, and any $ in the value,
            // literal instead of treating them as group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return new JSONObject(result.toString());
    }

    /**
     * Renders the card template for notif_type with request and add_info data, then sends it to
     * the user. Nothing is sent when the user's card set has no template for notif_type.
     */
    private void notifyTechOnRequestAssign(JSONObject request, Long userID, String display_message, String notif_type, JSONObject additional_info) throws Exception {
        // info is the object held inside additional_info. The puts below (note_desc, content-url)
        // therefore also appear in the caller's additional_info.
        JSONObject info = additional_info.has("add_info") ? additional_info.getJSONObject("add_info") : new JSONObject();

        // Remove commas from numbers within #number# format and standalone numbers (e.g., #1,106,179# -> #1106179#, 1,106,179 -> 1106179)
        if (display_message != null && !display_message.isEmpty()) {
            // First, handle numbers within #...# format
            java.util.regex.Pattern numPatternWithHash = java.util.regex.Pattern.compile("#(\\d{1,3}(?:,\\d{3})+)#");
            // Hashed numbers are handled first. The second pattern's lookbehind and lookahead then
            // skip them. For example, "#1,106,179#" becomes "#1106179#".
            java.util.regex.Matcher numMatcherWithHash = numPatternWithHash.matcher(display_message);
            StringBuffer sb = new StringBuffer();
            while (numMatcherWithHash.find()) {
                String numWithCommas = numMatcherWithHash.group(1);
                String numWithoutCommas = numWithCommas.replace(",", "");
                // The replacement contains only '#' and digits, so it needs no quoteReplacement.
                numMatcherWithHash.appendReplacement(sb, "#" + numWithoutCommas + "#");
            }
            numMatcherWithHash.appendTail(sb);
            display_message = sb.toString();
            
            // Second, handle standalone numbers with comma format (not already in #...# format)
            // Pattern: digits with commas that are not preceded or followed by # (to avoid double processing)
            java.util.regex.Pattern numPatternWithoutHash = java.util.regex.Pattern.compile("(?<![#\\d])(\\d{1,3}(?:,\\d{3})+)(?![#\\d])");
            java.util.regex.Matcher numMatcherWithoutHash = numPatternWithoutHash.matcher(display_message);
            StringBuffer sb2 = new StringBuffer();
            while (numMatcherWithoutHash.find()) {
                String numWithCommas = numMatcherWithoutHash.group(1);
                String numWithoutCommas = numWithCommas.replace(",", "");
                numMatcherWithoutHash.appendReplacement(sb2, numWithoutCommas);
            }
            numMatcherWithoutHash.appendTail(sb2);
            display_message = sb2.toString();
        }

        // The template file is read on every call. A missing file or key throws before anything is
        // sent.
        JSONObject teams_cards = CommonUtil.getInstance().readJSONFile(SDDataManager.getInstance().getRootDir() + File.separator + "integration" + File.separator + "conf" + File.separator + "teams_notifications.json");
        // Any user type other than "Technician" receives requester templates.
        JSONObject cards = "Technician".equals(ServiceDeskUtil.getInstance().getUserType(userID)) ? teams_cards.getJSONObject("msteams").getJSONObject("technician") : teams_cards.getJSONObject("msteams").getJSONObject("requester");
        if (cards.has(notif_type)) {
            JSONObject Card = cards.getJSONObject(notif_type);

            // Parse and validate mentions in note_desc before setting it
            if (info.has("note")) {
                String noteDesc = info.optString("note", "");
                if (noteDesc != null && !noteDesc.isEmpty()) {
                    // Parse and validate mentions
                    try {
                        // If mention parsing fails, the note continues with its unparsed text.
                        noteDesc = NotesAPIUtil.getInstance("request").parseAndValidateUserMentions(noteDesc);
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "Error parsing mentions in note: {0}", e.getMessage());
                    }
                    // Strip HTML tags and unescape common entities
                    noteDesc = noteDesc.replaceAll("<[^>]*>", "");
                    noteDesc = noteDesc.replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'");
                    noteDesc = noteDesc.trim();
                    info.put("note_desc", noteDesc);
                }
            }
            
            // Extract content-url: add_info.content-url > request.requester.profile_pic.content-url > default
            // Concatenate with domain to build the full URL
            String fullProfilePicUrl = null;
            try {
                String domain = ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol();
                String profilePicPath = null;
                
                // Priority order is add_info.content-url, then the requester's
                // profile_pic.content-url, then the default image.
                if (additional_info.has("add_info") && additional_info.getJSONObject("add_info").has("content-url")) {
                    profilePicPath = additional_info.getJSONObject("add_info").getString("content-url");
                } else if (request != null && request.has("requester") && request.getJSONObject("requester").has("profile_pic")) {
                    JSONObject profilePic = request.getJSONObject("requester").getJSONObject("profile_pic");
                    if (profilePic.has("content-url")) {
                        profilePicPath = profilePic.getString("content-url");
                    }
                }
                
                // Use default if no path found
                if (profilePicPath == null || profilePicPath.isEmpty()) {
                    profilePicPath = "/images/default-profile-pic2.svg";
                }
                
                // Concatenate domain with path to create full URL
                fullProfilePicUrl = domain + profilePicPath;
                info.put("content-url", fullProfilePicUrl);
                logger.log(Level.INFO, "Profile pic full URL set to: {0}", fullProfilePicUrl);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Error extracting profile pic content-url: {0}", e.getMessage());
                // The fallback still needs the web URL. An exception from getSDWebUrlWithProtocol
                // here propagates.
                String domain = ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol();
                info.put("content-url", domain + "/images/default-profile-pic2.svg");
            }

            // notification.module_id is required, and getJSONObject/getLong throw without it. The
            // "domain" key holds the full picture URL, not just the domain.
            JSONObject store = new JSONObject().put("entity_id", additional_info.getJSONObject("notification").getLong("module_id")).put("user_id", userID).put("notification_content", display_message).put("domain", fullProfilePicUrl).put("request", request).put("info", info);
            if (additional_info.has("notification") && additional_info.getJSONObject("notification").has("helpdesk")) {
                store.put("helpdesk", additional_info.getJSONObject("notification").getJSONObject("helpdesk").getString("name"));
            }
            // A top-level helpdesk is put after the notification one, so it wins when both are
            // present.
            if (additional_info.has("helpdesk")) {
                store.put("helpdesk", additional_info.getJSONObject("helpdesk").getString("name"));
            }

            if (info.has("sender_id")) {
                store.put("sender", ServiceDeskUtil.getInstance().getUserName(info.getLong("sender_id")));
            }
            if (additional_info.has("note")) {
                // getString throws when note_desc was not set above. It is set only for a
                // non-empty add_info.note.
                store.put("note_desc", info.getString("note_desc"));
            }
            SDResourceBundle bnd = new SDResourceBundle(userID);
            // Remove disabled fields from the card based on userType
            String userType = ServiceDeskUtil.getInstance().getUserType(userID);
            if (request != null) {
                // Field removal needs the request, so a null request sends the template with all
                // fields.
                Card = removeDisabledFieldsFromCard(Card, request, userType);
            }
            // The card is serialized so placeholders can be replaced as text. Each substituted
            // value is escaped to keep the JSON parseable.
            JSONObject requestCard = fillContentValuesinCard(Card.toString(), store, bnd);

            JSONObject cardObject = new JSONObject().put("type", "message").put("attachments", constructAttachArray(requestCard)).put("action", "sendActivity");
            executeTeamsAction("sendActivity", serviceID, userID, cardObject);
        }
    }

    private void notifyReqOnRequestAdd(JSONObject request, Long userID) throws Exception {
        JSONObject requestCard = constructRequestCard(request, userID, Boolean.FALSE);
        SDResourceBundle bnd = new SDResourceBundle(userID);
        JSONObject cardObject = new JSONObject().put("type", "message").put("attachments", constructAttachArray(requestCard)).put("action", "sendActivity")
                .put("text", bnd.getString("sdp.srequest.execute.success.msg", new Object[]{String.valueOf(request.getLong("id")), ServiceDeskUtil.getInstance().getUserName(userID)}));

        executeTeamsAction("sendActivity", serviceID, userID, cardObject);
    }

    public void sendSurvey(JSONObject surveyDetails) throws Exception {
        JSONObject configObject = IntegrationUtil.getInstance().getIntegrationService("msTeams");
        // getBoolean throws if the config lacks isEnabled. A null config sends nothing.
        if (configObject != null && configObject.getBoolean("isEnabled")) {
            JSONObject surveyCard = constructSurveyCard(surveyDetails);
            JSONObject cardObject = new JSONObject().put("type", "message").put("attachments", constructAttachArray(surveyCard)).put("action", "sendActivity");
            executeTeamsAction("sendActivity", serviceID, surveyDetails.getLong("userID"), cardObject);
        }
    }

    private JSONObject constructSurveyCard(JSONObject surveyDetails) throws Exception {
        Long userID = surveyDetails.getLong("userID");
        String surveyURL = surveyDetails.getString("surveyURL");
        // optLong yields 0 when moduleId is absent. The description then shows "#0", and the
        // button data omits moduleId.
        Long moduleId = surveyDetails.optLong("moduleId");
        SDResourceBundle bnd = new SDResourceBundle(userID);
        String surveyLabel = bnd.getString("sdp.implementation.survey");

        JSONArray itemArray = new JSONArray();
        itemArray.put(constructTextBlock("large", "bolder", surveyLabel, Boolean.TRUE));
        String description = bnd.getString("msteams.survey") + " #"+ moduleId;
        itemArray.put(constructTextBlock(description, Boolean.TRUE, Boolean.FALSE));

        JSONArray actionArray = new JSONArray();
        // Open the survey through a task module action
        JSONObject buttonData = new JSONObject();
        buttonData.put("action", "openSurvey");
        // Add externalframe=true to the survey URL
        buttonData.put("surveyURL", surveyURL + "&externalframe=true");
        if (moduleId != null && moduleId > 0) {
            buttonData.put("moduleId", moduleId);
        }
        actionArray.put(constructTaskModuleAction(surveyLabel, "positive", buttonData));

        return constructAdaptiveCard(itemArray, actionArray);
    }

    private void notifyGroupOnRequestAssign(JSONObject request, String channelID, Long supportGroupID) throws Exception {
        JSONObject requestCard = constructRequestCardForGroup(request);
        JSONObject cardObject = new JSONObject().put("type", "message").put("attachments", constructAttachArray(requestCard)).put("action", "sendActivity");
        // The conversation id addresses the mapped channel. No user is passed.
        cardObject.put("conversation", new JSONObject().put("id", channelID));
        String response = executeTeamsAction("sendActivity", serviceID, null, cardObject);
        // An empty response is treated as success, with no error handling.
        if (!response.isEmpty()) {
            JSONObject responseObj = new JSONObject(response);
            if (responseObj.has("error")) {
                JSONObject errorObj = responseObj.getJSONObject("error");
                if (errorObj.has("code")) {
                    String errorCode = errorObj.getString("code");
                    if ("ConversationNotFound".equals(errorCode)) {
                        // The channel is gone, so only this support group's mapping is dropped.
                        sdpBotUtil.deleteSupportGroupMapping(supportGroupID, serviceID);
                    } else if ("BotNotInConversationRoster".equals(errorCode)) {
                        // The bot is no longer in the team. Every channel of the team and every
                        // mapping with its teamID are removed.
                        JSONObject supportGroup = getSupportGroup(supportGroupID);
                        String teamID = supportGroup.getJSONObject("value").getString("teamID");
                        JSONObject teamObject = new JSONObject().put("id", teamID);
                        teamObject = new JSONObject().put("team", teamObject);
                        // Builds {"channelData":{"team":{"id":teamID}}}, the shape passed to
                        // removeTeamChannels.
                        teamObject = new JSONObject().put("channelData", teamObject);
                        removeTeamChannels(teamObject);
                        sdpBotUtil.deleteSupportGroupMapping("msTeams", "teamID", teamID);
                    }
                }
            }
        }
    }

    private JSONObject constructApproveRejectCard(JSONObject data, Long userID) throws Exception {
        JSONArray itemArray = new JSONArray();
        SDResourceBundle bnd = new SDResourceBundle(userID);
        itemArray.put(constructInputText("comment", bnd.getString("sdp.requests.linkrequests.comments"), Boolean.TRUE, null, Boolean.FALSE));
        JSONArray actionArray = new JSONArray();
        // With a zia context, the submit actions use the zia_ names so the response is routed
        // differently.
        String approveAction = ziaContextMap.containsKey(userID + "_zia_context") ? "zia_approve" : "approve";
        String rejectAction = ziaContextMap.containsKey(userID + "_zia_context") ? "zia_reject" : "reject";
        // Approve uses data itself, so the caller's object ends with action "approve". The other
        // buttons copy it via toMap and overwrite action, which keeps each button's data separate.
        actionArray.put(constructAction("Action.Submit", bnd.getString("approval.approve"), "positive", data.put("action", approveAction)));
        actionArray.put(constructAction("Action.Submit", bnd.getString("approval.reject"), "destructive", new JSONObject(data.toMap()).put("action", rejectAction)));
        // Need-clarification is offered only for request entities.
        if ("request".equals(data.optString("entity"))) {
            actionArray.put(constructAction("Action.Submit", bnd.getString("sdp.approve.needclarification"), "default", new JSONObject(data.toMap()).put("action", "needClarification")));
        }
        return constructAdaptiveCard(itemArray, actionArray);
    }

    private JSONArray constructAttachArray(JSONObject card) {
        // Teams expects Adaptive Card attachments under this content type. Exactly one attachment
        // is produced.
        JSONObject cardObj = new JSONObject().put("contentType", "application/vnd.microsoft.card.adaptive").put("content", card);
        return new JSONArray().put(cardObj);
    }

    private JSONObject constructAdaptiveCard(JSONArray body, JSONArray actions) {
        JSONObject cardFrame = new JSONObject();
        cardFrame.put("type", "AdaptiveCard");
        cardFrame.put("body" , body);
        cardFrame.put("actions", actions);
        cardFrame.put("$schema", "http://adaptivecards.io/schemas/adaptive-card.json");
        // The msteams width "full" makes Teams stretch the card to the full message width. Version
        // 1.2 limits which element types the card may use.
        cardFrame.put("msteams", new JSONObject().put("width", "full"));
        cardFrame.put("version", "1.2");
        return cardFrame;
    }

    /**
     * Argument order differs from the full overload. size and weight are passed in swapped
     * positions on purpose, and the text is always left aligned and not subtle.
     */
    private JSONObject constructTextBlock(String size, String weight, String text, Boolean wrap) {
        return constructTextBlock(text, weight, size, "left", wrap, Boolean.FALSE);
    }

    private JSONObject constructTextBlock(String text, Boolean wrap, Boolean isSubtle) {
        return constructTextBlock(text, "default", "default", "left", wrap, isSubtle);
    }

    /**
     * The weight is fixed to "default", and wrap and isSubtle are off.
     */
    private JSONObject constructTextBlock(String text, String size, String horizontalAlignment) {
        return constructTextBlock(text, "default", size, horizontalAlignment, Boolean.FALSE, Boolean.FALSE);
    }

    private JSONObject constructTextBlock(String text, String weight, String size, String horizontalAlignment, Boolean wrap, Boolean isSubtle) {
        JSONObject item = new JSONObject();
        item.put("type", "TextBlock");
        item.put("text", text);
        item.put("size", size);
        item.put("weight", weight);
        item.put("horizontalAlignment", horizontalAlignment);
        item.put("wrap", wrap);
        item.put("isSubtle", isSubtle);
        return item;
    }

    private JSONObject constructImage(String style, String size, String url) {
        JSONObject image = new JSONObject();
        image.put("type", "Image");
        image.put("style", style);
        image.put("size", size);
        image.put("url", url);
        return image;
    }
    private JSONObject constructContainer(JSONArray items) {
        JSONObject container = new JSONObject();
        container.put("type", "Container");
        container.put("items", items);
        return container;
    }

    private JSONObject constructColumnSet(JSONArray columns) {
        JSONObject columnSet = new JSONObject();
        columnSet.put("type", "ColumnSet");
        columnSet.put("columns", columns);
        return columnSet;
    }

    private JSONObject constructColumn(JSONArray items, String width) {
        JSONObject column = new JSONObject();
        column.put("type", "Column");
        column.put("width", width);
        column.put("items", items);
        return column;
    }

    private JSONObject constructFactSet(JSONArray facts) {
        JSONObject factSet = new JSONObject();
        factSet.put("type", "FactSet");
        factSet.put("facts", facts);
        return factSet;
    }

    private JSONObject constructFact(String title, String value) {
        JSONObject fact = new JSONObject();
        fact.put("title", title);
        fact.put("value", value);
        return fact;
    }

    private JSONObject constructAction(String type, String title, String style, JSONObject data) {
        JSONObject action = new JSONObject();
        action.put("type", type);
        action.put("title", title);
        action.put("style", style);
        action.put("data", data);
        return action;
    }

}
