package com.calvodex.servicedesk.integrations;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.servicedesk.utils.ZiaPluginUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MicrosoftTeamsHandler extends DefaultIntegrationHandler {

    private Logger logger;

    private Long serviceID;

    private ZiaPluginUtil ziaPluginUtil;

    private Map<String, JSONObject> ziaContextMap = new HashMap<>();

    /**
     * Turns a Zia answer's "messages" array into a Teams reply. The reply is one of: a
     * sendActivity message with a single adaptive card, a solution or request carousel, a
     * create-request card, or a plain "No response" text. It returns null when ziaAnswer is null
     * or has no "messages", when nothing usable renders, or when anything throws. userId must
     * parse as a Long. A carousel may be posted from inside the loop, so one call can send more
     * than one activity.
     */
    private JSONObject createZiaAdaptiveCard(JSONObject ziaAnswer, String userId, boolean restartAttempted, String userQuestion){
        try {
            if (ziaAnswer != null && ziaAnswer.has("messages")) {
                JSONArray messages = ziaAnswer.getJSONArray("messages");

                // The key is per user. The whole answer is stored under it whenever an input with
                // options or a list message is seen, and it is removed again when the card ends up
                // empty.
                String contextKey = userId + "_zia_context";
                // A non-numeric userId throws NumberFormatException here, which the outer catch
                // turns into a null return.
                SDResourceBundle resourcebundle = new SDResourceBundle(Long.valueOf(userId));

                JSONArray cardBody = new JSONArray();
                JSONArray cardActions = new JSONArray();
                boolean hasInteractiveContent = false;
                boolean isRequestForm = false;
                boolean activitySent = false;
                boolean hasTakeActionMessage = false;
                // This holds the whitespace-normalized text of the last plain text message, so a
                // consecutive duplicate is dropped. Any other message type resets it, so the same
                // text shown again after other content still appears.
                String previousTextContent = null;

                int messagesLength = messages.length();
                for (int i = 0; i < messagesLength; i++) {
                    JSONObject message = messages.getJSONObject(i);
                    String type = message.optString("type", "");
                    // Text messages that carry a "list" are handled by the list branch, not as
                    // plain text.
                    boolean isSimpleTextMessage = "text".equalsIgnoreCase(type) && message.has("text") && !message.has("list");

                    // Only adjacent text messages are compared for duplicates.
                    if (!isSimpleTextMessage) {
                        previousTextContent = null;
                    }

                    if ("input".equalsIgnoreCase(type) && message.has("options")) {

                        // The answer is stored before the options are filtered, so the context
                        // stays even if every option is rejected.
                        ziaContextMap.put(contextKey, ziaAnswer);

                        hasInteractiveContent = true;
                        JSONArray options = message.getJSONArray("options");

                        String title = ziaPluginUtil.translateZiaResponse((message.optString("title", "")));
                        // A blank translated title produces no header.
                        if (!title.trim().isEmpty()) {
                            cardBody.put(constructTextBlock("Medium", "Bolder", title, false));
                        }

                        int optionsLength = options.length();
                        for (int j = 0; j < optionsLength; j++) {
                            JSONObject option = options.getJSONObject(j);
                            // Options whose text equals either translated label are left out, as
                            // is the option with id "Need technician assistance", compared
                            // case-insensitively. Options with no "other" object are never shown.
                            ArrayList<String> restricted_operations = new ArrayList<>(Arrays.asList(ziaPluginUtil.translateZiaResponse("sdp.requests.viewrequest.assigntitle"),ziaPluginUtil.translateZiaResponse("zia.bot.assign.tech.task")));

                            // A failure on one option is logged and drops only that option; the
                            // rest are still checked.
                            try {
                                if (option.has("other") && ziaPluginUtil.checkIfZiaOptionisAllowed(option.getJSONObject("other"), Long.valueOf(userId), "msTeams")
                                        && !restricted_operations.contains(option.optString("text", ""))
                                        && !"Need technician assistance".equalsIgnoreCase(option.optString("id", ""))) {
                                    // Fallbacks use the loop index, so the third option without an
                                    // id or text becomes "option_2" titled "Option 3".
                                    String optionId = option.optString("id", "option_" + j);
                                    String optionText = option.optString("text", "Option " + (j + 1));

                                    JSONObject actionData = new JSONObject();
                                    // These keys form the data returned when the button is
                                    // pressed.
                                    actionData.put("action", "zia_option_selected");
                                    actionData.put("option_id", optionId);
                                    actionData.put("user_id", userId);

                                    JSONObject action = new JSONObject();
                                    action.put("type", "Action.Submit");
                                    action.put("title", optionText);
                                    action.put("data", actionData);
                                    action.put("style", "positive");

                                    cardActions.put(action);
                                }
                            } catch (Exception e) {
                                logger.warning("Error checking if Zia option is allowed: " + e.getMessage());
                            }
                        }
                    }
                    // Handle Zia list messages
                    else if ("text".equalsIgnoreCase(type) && message.has("list")) {

                        ziaContextMap.put(contextKey, ziaAnswer);
                        hasInteractiveContent = true;

                        JSONArray list = message.getJSONArray("list");
                        int listLength = list.length();
                        for (int k = 0; k < listLength; k++) {
                            JSONObject listItem = list.getJSONObject(k);
                            String messageType = listItem.optString("message_type", "");

                            if ("list".equals(messageType)) {
                                // getJSONObject throws when message_details is missing. The outer
                                // catch then turns the whole call into a null return, not just
                                // this item.
                                JSONObject msgDetails = listItem.getJSONObject("message_details");
                                if (msgDetails.has("data")) {
                                    JSONArray dataArray = msgDetails.getJSONArray("data");
                                    String module = msgDetails.optString("module", "");

                                    if ("solution".equals(module)) {
                                        if(!dataArray.isEmpty()){
                                            JSONArray solutionAttachments = new JSONArray();
                                            // At most five solutions are shown. Eight results give
                                            // a carousel of five cards.
                                            int dataArrayLength = Math.min(dataArray.length(), 5);

                                            for (int m = 0; m < dataArrayLength; m++) {
                                                JSONObject solution = dataArray.getJSONObject(m);
                                                String title = solution.optString("title", resourcebundle.getString("msteams.solution") + " " + (m + 1));
                                                String shortDesc = solution.optString("short_description", "");
                                                String solutionId = solution.optString("id", "");
                                                // The template is read on every iteration. If
                                                // listview_properties, details_page or url is
                                                // missing, the call throws and the whole card is
                                                // lost.
                                                String url = msgDetails.getJSONObject("listview_properties").getJSONObject("details_page").getString("url");
                                                // PORTALID is appended only when the template has
                                                // neither spelling of a portal parameter. The check
                                                // runs before {id} is substituted, so it looks at
                                                // the template and not at the id value.
                                                if (!url.contains("PORTALID") && !url.contains("portal_id")) {
                                                    url += "&PORTALID=" + MDHThreadLocal.getHelpdesk();
                                                }
                                                // Every occurrence of {id} is replaced, and a
                                                // missing id leaves it empty. For example,
                                                // "...id={id}" with id 12 becomes "...id=12".
                                                url = StringUtils.replace(url, "{id}", solutionId);
                                                // The relative path is made absolute as scheme +
                                                // "://" + SD web URL + path.
                                                url = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + url;
                                                // The bold title is itself a markdown link, so the
                                                // card needs no action button.
                                                String hyperlinkedTitle = "[\ud83d\udccb **" + title + "**]" + "(" + url + ")";

                                                // Create card items for each solution
                                                JSONArray solutionItems = new JSONArray();

                                                // Only add the solutions header for the first solution
                                                if (m == 0) {
                                                    // Only the first carousel card carries the section
                                                    // header.
                                                    solutionItems.put(constructTextBlock("Medium", "Bolder", resourcebundle.getString("sdp.header.solutions"), false));
                                                }

                                                solutionItems.put(constructTextBlock("Medium", "Bolder", hyperlinkedTitle, false));

                                                if (!shortDesc.trim().isEmpty()) {
                                                    solutionItems.put(constructTextBlock("Small", "Default", shortDesc, true));
                                                }

                                                // Create adaptive card for this solution
                                                JSONObject solutionCard = constructAdaptiveCard(
                                                        new JSONArray().put(constructContainer(solutionItems)),
                                                        new JSONArray()  // No actions needed since title is hyperlinked
                                                );

                                                // Add to carousel attachments
                                                solutionAttachments.put(new JSONObject()
                                                        .put("contentType", "application/vnd.microsoft.card.adaptive")
                                                        .put("content", solutionCard)
                                                );
                                            }

                                            // Create solution carousel
                                            JSONObject solutionCarousel = new JSONObject()
                                                    .put("attachments", solutionAttachments)
                                                    .put("attachmentLayout", "carousel")
                                                    .put("type", "message")
                                                    .put("action", "sendActivity");

                                            // Check if a later message offers options
                                            boolean hasFollowUpOptions = false;
                                            // Look ahead through the later messages only, for an
                                            // input message that has options. If one exists, the
                                            // carousel is posted right away so that those options
                                            // can still arrive in the card returned at the end.
                                            // Otherwise the carousel itself is returned, and every
                                            // later message is ignored.
                                            for (int nextMessageIndex = i + 1; nextMessageIndex < messagesLength; nextMessageIndex++) {
                                                JSONObject nextMessage = messages.optJSONObject(nextMessageIndex);
                                                if (nextMessage != null &&
                                                        "input".equalsIgnoreCase(nextMessage.optString("type")) &&
                                                        nextMessage.has("options")) {
                                                    hasFollowUpOptions = true;
                                                    break; // Found options, no need to continue checking
                                                }
                                            }

                                            if (hasFollowUpOptions) {
                                                // Send carousel immediately and continue processing remaining messages
                                                executeTeamsAction("sendActivity", serviceID, Long.valueOf(userId), solutionCarousel);
                                                // An activity has already reached the user. If
                                                // nothing else renders, the empty-card branch below
                                                // then returns the "No response" text instead of
                                                // restarting Zia.
                                                activitySent = true; // Mark that we've sent an activity
                                                // Continue processing the rest of the messages (don't return)
                                            } else {
                                                // No follow-up options, return immediately
                                                return solutionCarousel;
                                            }
                                        } else {
                                            // With no solutions, the empty_message, or a localized
                                            // fallback, goes into the main card and no carousel is
                                            // built.
                                            String emptyMessage = msgDetails.optString("empty_message", SDPAPIUtil.getI18NString("sdp.solutions.home.popularsolutions.nosolutions"));
                                            cardBody.put(constructTextBlock("default", "default", emptyMessage, false));
                                        }
                                    }
                                    else if ("request".equals(module)) {
                                        // The request carousel is built even for an empty list and
                                        // follows the same send-or-return rule as solutions.
                                        JSONObject requestCarousel = getRequestsCarouselObject(dataArray, Long.valueOf(userId), "all", true);

                                        // Check if a later message offers options
                                        boolean hasFollowUpOptions = false;
                                        for (int nextMessageIndex = i + 1; nextMessageIndex < messagesLength; nextMessageIndex++) {
                                            JSONObject nextMessage = messages.optJSONObject(nextMessageIndex);
                                            if (nextMessage != null &&
                                                    "input".equalsIgnoreCase(nextMessage.optString("type")) &&
                                                    nextMessage.has("options")) {
                                                hasFollowUpOptions = true;
                                                break; // Found options, no need to continue checking
                                            }
                                        }

                                        if (hasFollowUpOptions) {
                                            // Send carousel immediately and continue processing remaining messages
                                            executeTeamsAction("sendActivity", serviceID, Long.valueOf(userId), requestCarousel);
                                            activitySent = true; // Mark that we've sent an activity
                                            // Continue processing the rest of the messages (don't return)
                                        } else {
                                            // No follow-up options, return immediately
                                            return requestCarousel;
                                        }
                                    }
                                    else if ("announcement".equals(module)) {
                                        if(!dataArray.isEmpty()){
                                            // Create a single card with all announcements as hyperlinked titles
                                            cardBody.put(constructTextBlock("Medium", "Bolder", "\ud83d\udce2 " + resourcebundle.getString("sdp.home.announcement.label"), false));

                                            // Announcements are capped at five and all go into the
                                            // main card body, not a carousel.
                                            int dataArrayLength = Math.min(dataArray.length(), 5);
                                            for (int m = 0; m < dataArrayLength; m++) {
                                                JSONObject announcement = dataArray.getJSONObject(m);
                                                String title = announcement.optString("title", resourcebundle.getString("sdp.home.announcement.addnew.headTitle") + " " + (m + 1));
                                                String announcementId = announcement.optString("id", "");
                                                String url = msgDetails.getJSONObject("listview_properties").getJSONObject("details_page").getString("url");
                                                // The portal check runs before the {portal_id}
                                                // substitution. A template that carries {portal_id}
                                                // contains "portal_id", so it gets the placeholder
                                                // replaced rather than an extra PORTALID parameter.
                                                if (!url.contains("PORTALID") && !url.contains("portal_id")) {
                                                    url += "&PORTALID=" + MDHThreadLocal.getHelpdesk();
                                                }

                                                // Replace {portal_id} placeholder if it exists
                                                if (url.contains("{portal_id}")) {
                                                    url = StringUtils.replace(url, "{portal_id}", String.valueOf(MDHThreadLocal.getHelpdesk()));
                                                }

                                                url = StringUtils.replace(url, "{id}", announcementId);
                                                url = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + url;
                                                String hyperlinkedTitle = "[\ud83d\udce2 **" + title + "**]" + "(" + url + ")";

                                                cardBody.put(constructTextBlock("Medium", "Bolder", hyperlinkedTitle, false));

                                                // Add separator between announcements except for the last one
                                                if (m < dataArrayLength - 1) {
                                                    // Add a visual separator (using a simple text separator)
                                                    cardBody.put(new JSONObject()
                                                            .put("type", "TextBlock")
                                                            .put("text", "")
                                                            .put("separator", true)
                                                            .put("spacing", "Small")
                                                    );
                                                }
                                            }
                                        } else {
                                            // The fallback message is formatted with the
                                            // announcement label as its argument.
                                            String emptyMessage = msgDetails.optString("empty_message", resourcebundle.getString("common.entity.notavailable", new Object[]{resourcebundle.getString("sdp.home.announcement.label")}));
                                            cardBody.put(constructTextBlock("default", "default", emptyMessage, false));
                                        }
                                    }
                                    else {
                                        // Generic list handling for other modules
                                        String url = msgDetails.getJSONObject("listview_properties").getJSONObject("details_page").getString("url");
                                        // "Results" is used only when the key is absent. A present
                                        // but blank module gives no header.
                                        String moduleTitle = msgDetails.optString("module", "Results");
                                        if (!url.contains("PORTALID") && !url.contains("portal_id")) {
                                            url += "&PORTALID=" + MDHThreadLocal.getHelpdesk();
                                        }

                                        if (!moduleTitle.trim().isEmpty()) {
                                            cardBody.put(constructTextBlock("Medium", "Bolder", moduleTitle, false));
                                        }

                                        // Up to ten items are shown, each as an OpenUrl button.
                                        int dataArrayLength = Math.min(dataArray.length(), 10);
                                        for (int m = 0; m < dataArrayLength; m++) {
                                            JSONObject dataItem = dataArray.getJSONObject(m);
                                            // Title preference is Subject, then Title, then Name,
                                            // then a numbered fallback.
                                            String itemTitle = "View Item " + (m + 1);

                                            // Try to get a meaningful title from the data item
                                            if (dataItem.has("Subject")) {
                                                itemTitle = dataItem.getString("Subject");
                                            } else if (dataItem.has("Title")) {
                                                itemTitle = dataItem.getString("Title");
                                            } else if (dataItem.has("Name")) {
                                                itemTitle = dataItem.getString("Name");
                                            }

                                            JSONObject actionData = new JSONObject();
                                            actionData.put("action", "view_item");
                                            actionData.put("url", StringUtils.replace(url, "{ID}", dataItem.optString("ID", "")));

                                            JSONObject action = new JSONObject();
                                            action.put("type", "Action.OpenUrl");
                                            // Titles longer than 50 characters are cut to 47
                                            // characters plus "...", exactly 50 in total. For
                                            // example, a 60-character subject shows its first 47
                                            // characters followed by "...".
                                            action.put("title", itemTitle.length() > 50 ? itemTitle.substring(0, 47) + "..." : itemTitle);
                                            // This template uses an upper-case {ID}, replaced by
                                            // the item's "ID" or by an empty string.
                                            action.put("url", StringUtils.replace(url, "{ID}", dataItem.optString("ID", "")));

                                            cardActions.put(action);
                                        }

                                        // Checked against the full array length, so the empty
                                        // message appears only when there is no data at all.
                                        if (dataArray.length() == 0) {
                                            String emptyMessage = msgDetails.optString("empty_message", "No items found");
                                            cardBody.put(constructTextBlock("default", "default", emptyMessage, false));
                                        }
                                    }
                                }
                            }
                            else if ("radio".equals(messageType)){
                                JSONObject msgDetails = listItem.getJSONObject("message_details");
                                if (msgDetails.has("data")) {
                                    JSONArray radioData = msgDetails.getJSONArray("data");
                                    JSONArray choices = new JSONArray();
                                    int radioDataLength = radioData.length();
                                    for (int r = 0; r < radioDataLength; r++) {
                                        JSONObject radioOption = radioData.getJSONObject(r);
                                        try {
                                            // Unlike input options, a radio option without "other"
                                            // is allowed by default.
                                            boolean isAllowed = true;
                                            if (radioOption.has("other")) {
                                                isAllowed = ziaPluginUtil.checkIfZiaOptionisAllowed(radioOption.getJSONObject("other"), Long.valueOf(userId), "msTeams");
                                            }

                                            if (isAllowed) {
                                                // Label lookup order is label, then text, then name,
                                                // then "Option n" counted from 1.
                                                String optionText = radioOption.has("label") ? radioOption.optString("label") : (radioOption.has("text") ? radioOption.optString("text") : radioOption.optString("name", "Option " + (r + 1)));
                                                String optionId = radioOption.optString("id", "radio_" + r);

                                                JSONObject choice = new JSONObject();
                                                choice.put("title", optionText);
                                                choice.put("value", optionId);

                                                choices.put(choice);
                                            }
                                        } catch (Exception e) {
                                            logger.warning("Error checking if Zia radio option is allowed: " + e.getMessage());
                                        }
                                    }

                                    // The choice set is added even when every radio option was
                                    // filtered out.
                                    String placeholder = "Please select an option";
                                    cardBody.put(constructChoiceSet("zia_radio_selection", placeholder, choices));

                                    // Create submit button action with static title
                                    JSONObject submitAction = new JSONObject();
                                    submitAction.put("type", "Action.Submit");
                                    submitAction.put("title", "Submit Selection");
                                    submitAction.put("style", "positive");

                                    // Store radio button data for later processing
                                    JSONObject submitData = new JSONObject();
                                    // The submit data carries no option id; the chosen value comes
                                    // from the "zia_radio_selection" input.
                                    submitData.put("action", "zia_radio_selected");
                                    submitData.put("user_id", userId);

                                    submitAction.put("data", submitData);

                                    cardActions.put(submitAction);
                                }
                            }
                            else if ("summary".equals(messageType)) {
                                JSONObject msgDetails = listItem.getJSONObject("message_details");
                                if (msgDetails.has("data")) {
                                    JSONArray summaryData = msgDetails.getJSONArray("data");

                                    // Check if this is an approval summary
                                    boolean isApproval = false;
                                    if (msgDetails.has("summary_type")) {
                                        // Only the exact value "approval" switches to the approval
                                        // layout and adds the Take Action button.
                                        isApproval = "approval".equals(msgDetails.getString("summary_type"));
                                    }

                                    // Add a title based on summary type
                                    if (isApproval) {
                                        cardBody.put(constructTextBlock("Medium", "Bolder", "Approval Required", false));

                                        // Create Take Action button
                                        JSONObject takeAction = new JSONObject();
                                        takeAction.put("type", "Action.Submit");
                                        takeAction.put("title", "Take Action");
                                        takeAction.put("style", "positive");

                                        JSONObject actionData = new JSONObject();
                                        actionData.put("action", "take_action");
                                        actionData.put("take_action", "approve");
                                        actionData.put("user_id", userId);

                                        takeAction.put("data", actionData);
                                        cardActions.put(takeAction);
                                    } else {
                                        cardBody.put(constructTextBlock("Medium", "Bolder", "Summary", false));
                                    }
                                    int summaryDataLength = summaryData.length();
                                    for (int s = 0; s < summaryDataLength; s++) {
                                        JSONObject summaryItem = summaryData.getJSONObject(s);

                                        // Create a formatted summary text
                                        StringBuilder summaryText = new StringBuilder();
                                        for (String key : summaryItem.keySet()) {
                                            // Keys equal to the translated link label are skipped.
                                            // Every other value is read with getString.
                                            if (!key.equals(ziaPluginUtil.translateZiaResponse("zia.bot.request.summary.link"))) {
                                                summaryText.append("**").append(key).append(":** ")
                                                        .append(summaryItem.getString(key)).append("\n");
                                            }
                                        }

                                        // Add summary as markdown text
                                        if (summaryText.length() > 0) {
                                            cardBody.put(constructTextBlock("default", "default", summaryText.toString().trim(), true));
                                        }
                                    }
                                }
                            }
                            else if(("add_request_form".equals(messageType) || "open_request_slider".equals(messageType))){
                                // The flag is set before the try. If building the form card
                                // throws, the loop continues and the final response still carries
                                // is_request.
                                isRequestForm = true;
                                try {
                                    JSONObject msgDetails = listItem.optJSONObject("message_details");
                                    // The template id is null when message_details or template_id
                                    // is absent.
                                    Long templateId = (msgDetails != null && msgDetails.has("template_id")) ? Long.valueOf(msgDetails.getLong("template_id")) : null;

                                    JSONObject createRequestCard = constructCreateRequestCard(Long.valueOf(userId), userQuestion, true, true, templateId);
                                    JSONObject response = new JSONObject()
                                            .put("type", "message")
                                            .put("attachments", new JSONArray().put(new JSONObject()
                                                    .put("contentType", "application/vnd.microsoft.card.adaptive")
                                                    .put("content", createRequestCard)))
                                            .put("action", "sendActivity")
                                            .put("is_request", true);

                                    // This returns at once. Remaining list items and messages are
                                    // not processed, and a carousel already sent by
                                    // executeTeamsAction stays sent.
                                    return response;
                                } catch (Exception e) {
                                    logger.severe("Error creating request form card: " + e.getMessage());
                                }
                            }
                            else if("text".equals(messageType) || "no-data".equals(messageType) || "exit_bot".equals(messageType) || "invalid-input".equals(messageType)){
                                JSONObject msgDetails = listItem.getJSONObject("message_details");
                                if(msgDetails.has("text")){
                                    String textContent = msgDetails.getString("text");
                                    cardBody.put(constructTextBlock("default", "default", textContent, true));
                                }
                                // Links are added only for the solution module, with a non-empty
                                // URL template and an id array. At most five are added, and each
                                // needs both an id and a title.
                                if(msgDetails.optBoolean("link_required")){
                                    JSONObject linkDetails = msgDetails.optJSONObject("link_details");
                                    JSONObject listViewProperties = msgDetails.optJSONObject("listview_properties");
                                    JSONObject detailsPage = listViewProperties != null ? listViewProperties.optJSONObject("details_page") : null;

                                    JSONArray solutions = linkDetails != null ? linkDetails.optJSONArray("id") : null;
                                    String urlTemplate = detailsPage != null ? detailsPage.optString("url", "") : "";

                                    if (linkDetails != null &&
                                        "solution".equals(linkDetails.optString("module")) &&
                                        solutions != null &&
                                        !urlTemplate.isEmpty()) {

                                       int solutionsLength = Math.min(solutions.length(), 5);
                                       for (int m = 0; m < solutionsLength; m++) {
                                           JSONObject solution = solutions.optJSONObject(m);
                                           if (solution != null) {
                                               String solutionId = solution.optString("id", "");
                                               String solutionTitle = solution.optString("title", "");

                                               if (!solutionId.isEmpty() && !solutionTitle.isEmpty()) {
                                                   String solutionUrl = StringUtils.replace(urlTemplate, "{id}", solutionId);

                                                   if (!solutionUrl.contains("PORTALID") && !solutionUrl.contains("portal_id")) {
                                                       // The separator follows the URL: "?" when it has no
                                                       // query yet, otherwise "&". For example, "/s/12"
                                                       // becomes "/s/12?PORTALID=" followed by the
                                                       // helpdesk.
                                                       solutionUrl += (solutionUrl.contains("?") ? "&" : "?") + "PORTALID=" + MDHThreadLocal.getHelpdesk();
                                                   }

                                                   solutionUrl = ServiceDeskUtil.getInstance().getScheme() + "://" +
                                                                 ServiceDeskUtil.getInstance().getSDWebUrl() +
                                                                 solutionUrl;

                                                   cardBody.put(constructTextBlock("default", "default",
                                                           "[" + solutionTitle + "](" + solutionUrl + ")", true));
                                               }
                                           }
                                       }
                                    }
                                }
                            }
                            else if("show_count".equals(messageType)){
                                JSONObject msgDetails = listItem.getJSONObject("message_details");
                                if(msgDetails.has("text")){
                                    String countText = msgDetails.getString("text");
                                    cardBody.put(constructTextBlock("Medium", "default", countText, false));
                                }
                            }
                            else if ("feedback_followup".equals(messageType) || "feedback_comment".equals(messageType)){
                                JSONObject msgDetails = listItem.getJSONObject("message_details");
                                if(msgDetails.has("text")){
                                    String feedbackText = msgDetails.getString("text");
                                    // Unlike the text and show_count items, feedback text is
                                    // translated before display.
                                    feedbackText = ziaPluginUtil.translateZiaResponse(feedbackText);
                                    cardBody.put(constructTextBlock("default", "default", feedbackText, true));
                                }
                            }
                            else if ("take_action".equals(messageType)) {
                                // This flag makes a later input prompt with the key
                                // "zia.bot.approve.or.reject" be skipped, because the
                                // approve/reject content merged here already stands in for it.
                                hasTakeActionMessage = true;
                                // The comments card must expose "body" and "actions" arrays of
                                // objects. Both are merged into this card, not sent separately.
                                JSONObject comments_card = constructApproveRejectCard(new JSONObject(), Long.valueOf(userId));
                                for (Object item : comments_card.getJSONArray("body")) {
                                    cardBody.put((JSONObject) item);
                                }
                                for (Object action : comments_card.getJSONArray("actions")) {
                                    cardActions.put((JSONObject) action);
                                }
                            }
                        }
                    }
                    else if ("text".equalsIgnoreCase(type) && message.has("text")) {
                        String textContent = ziaPluginUtil.translateZiaResponse(message.getString("text"));
                        // Whitespace runs, newlines included, collapse to one space for the
                        // comparison only. The displayed text keeps its original layout. For
                        // example, "Hi\n  there " and "Hi there" count as the same text.
                        String normalizedTextContent = textContent.trim().replaceAll("(?s)\\s+", " ");
                        if (!normalizedTextContent.isEmpty() && !normalizedTextContent.equals(previousTextContent)) {
                            cardBody.put(constructTextBlock("default", "default", textContent, true));
                        }
                        // Updated even for blank text, so a blank message between two equal ones
                        // does not reset the comparison.
                        previousTextContent = normalizedTextContent;
                    }
                    else if ("input".equalsIgnoreCase(type) && message.has("inputType") && "text".equals(message.getString("inputType"))){
                        String inputTextKey = message.getString("text");
                        // The prompt is skipped only after a take_action item in an earlier
                        // message of this answer.
                        if (hasTakeActionMessage && "zia.bot.approve.or.reject".equals(inputTextKey)) {
                            continue;
                        }
                        String inputText = ziaPluginUtil.translateZiaResponse(inputTextKey);
                        cardBody.put(constructTextBlock("default", "default", inputText, true));
                    }
                }

                // Nothing renders, so the stored context is dropped. If no activity has been sent
                // and no restart has been tried, Zia is restarted once and its answer is rendered
                // with restartAttempted set, which stops a second restart.
                if (cardBody.isEmpty() && cardActions.isEmpty()) {
                    ziaContextMap.remove(contextKey);
                    if (!activitySent && !restartAttempted) {
                        JSONObject restartResponse = ziaPluginUtil.restartZia("msTeams", Long.valueOf(userId));
                        if (restartResponse != null) {
                            JSONObject restartCard = createZiaAdaptiveCard(restartResponse, userId, true);
                            if (restartCard != null) {
                                return restartCard;
                            }
                        }
                    }
                    // This text is also returned when a carousel was already sent or the restart
                    // produced nothing.
                    return new JSONObject()
                            .put("type", "message")
                            .put("text", "No response from Zia bot.")
                            .put("action", "sendActivity");
                }

                if (!hasInteractiveContent && cardBody.length() <= 0) {
                    return null;
                }

                // Create adaptive card with all collected elements
                JSONObject adaptiveCard = constructAdaptiveCard(new JSONArray().put(constructContainer(cardBody)), cardActions);

                JSONObject attachment = new JSONObject();
                attachment.put("contentType", "application/vnd.microsoft.card.adaptive");
                attachment.put("content", adaptiveCard);

                JSONArray attachments = new JSONArray();
                attachments.put(attachment);

                JSONObject response = new JSONObject();
                response.put("type", "message");
                response.put("attachments", attachments);
                response.put("action", "sendActivity");
                // Set only when form building failed and processing continued, since a successful
                // form returns earlier.
                if (isRequestForm) {
                    response.put("is_request", true);
                }

                return response;
            }
            return null;
        } catch (Exception e) {
            // Every exception ends in a null return after logging the message and the stack trace.
            logger.severe("Error creating Zia adaptive card: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

}
