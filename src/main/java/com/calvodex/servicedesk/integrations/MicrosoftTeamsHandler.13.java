package com.calvodex.servicedesk.integrations;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds Teams adaptive card elements and task module responses, prunes fields from cards
 * according to the request template, and provides helpers for user portal lookup and
 * approval comment rules.
 */
public class MicrosoftTeamsHandler extends DefaultIntegrationHandler {

    private Logger logger;
    /**
     * Copies the caller's data before adding the msteams entry, so the passed object is not
     * modified. Any msteams key already in data is replaced by the task/fetch marker, which makes
     * Teams send a task fetch instead of a plain submit.
     */
    private JSONObject constructTaskModuleAction(String title, String style, JSONObject data) {
        JSONObject action = new JSONObject();
        action.put("type", "Action.Submit");
        action.put("title", title);
        action.put("style", style);

        JSONObject actionData = (data == null) ? new JSONObject() : new JSONObject(data.toMap());
        actionData.put("msteams", new JSONObject().put("type", "task/fetch"));
        action.put("data", actionData);

        return action;
    }

    /**
     * Wraps a "continue" task so Teams opens the URL in a large task module. The same URL is used
     * as the fallback.
     */
    private JSONObject constructTaskModuleResponse(String title, String requestUrl) {
        JSONObject value = new JSONObject();
        value.put("title", title);
        value.put("height", "large");
        value.put("width", "large");
        value.put("url", requestUrl);
        value.put("fallbackUrl", requestUrl);

        JSONObject task = new JSONObject().put("type", "continue").put("value", value);
        JSONObject response = new JSONObject(); response.put("task", task);
        return new JSONObject().put("action", "invokeResponse").put("response", response);
    }

    private JSONObject constructShowCardAction(String title, String style, JSONObject card) {
        return constructShowCardAction(title, style, card, null);
    }

    private JSONObject constructShowCardAction(String title, String style, JSONObject card, JSONObject data) {
        JSONObject action = new JSONObject();
        action.put("type", "Action.ShowCard");
        action.put("title", title);
        action.put("style", style);
        action.put("card", card);
        // The data key is written only when data is given, so the action carries no empty data
        // object.
        if (data != null) {  // Add data if it is not null
            action.put("data", data);
        }

        return action;
    }

    private JSONObject constructActionUrl(String title, String url) {
        JSONObject action = new JSONObject();
        action.put("type", "Action.OpenUrl");
        action.put("title", title);
        action.put("url", url);

        return action;
    }

    /**
     * isMultiline is unboxed, so it must not be null. A null or empty value leaves the input blank
     * instead of setting an empty value.
     */
    private JSONObject constructInputText(String id, String placeholder, Boolean isMultiline, String value, boolean isRequired) {
        JSONObject item = new JSONObject();
        item.put("type", "Input.Text");
        item.put("id", id);
        item.put("placeholder", placeholder);
        item.put("isRequired", isRequired);

        if (isMultiline) {
            item.put("isMultiline", true);
        }

        if (value != null && !value.isEmpty()) {
            item.put("value", value);
        }

        return item;
    }

    private JSONObject constructRichTextBlock(JSONArray inlineArray) {
        JSONObject richText = new JSONObject();
        richText.put("type", "RichTextBlock");
        richText.put("inlines", inlineArray);

        return richText;
    }

    private JSONObject constructTextRun(String text) {
        return constructTextRun(text, null, null);
    }

    private JSONObject constructTextRun(String text, String weight) {
        return constructTextRun(text, weight, null);
    }

    private JSONObject constructTextRun(String text, String weight, JSONObject selectAction) {
        JSONObject textRun = new JSONObject();
        textRun.put("type", "TextRun");
        textRun.put("text", text);

        if (weight != null) {
            textRun.put("weight", weight);
        }

        if (selectAction != null) {
            textRun.put("selectAction", selectAction);
        }

        return textRun;
    }

    private JSONObject constructChoiceSet(String id, String placeholder, JSONArray choices) {
        JSONObject choiceSet = new JSONObject();
        choiceSet.put("type", "Input.ChoiceSet");
        choiceSet.put("id", id).put("placeholder", placeholder);
        choiceSet.put("choices", choices);

        return choiceSet;
    }

    /**
     * The value is written as the string "true" or "false". defaultValue must not be null.
     */
    private JSONObject constructToggle(String id, String title, Boolean defaultValue) {
        JSONObject toggle = new JSONObject();
        toggle.put("type", "Input.Toggle");
        toggle.put("id", id);
        toggle.put("title", title);
        toggle.put("value", defaultValue.toString());

        return toggle;
    }

    /**
     * Switches the thread's helpdesk to the default one for the user lookup and restores the
     * caller's value in the finally block, so the thread is never left on the default helpdesk,
     * even when the lookup throws. Returns -1 when the user value has no selectedPortalID.
     */
    public Long getUserPortalID(Long userID) {
        Long currentPortalID = MDHThreadLocal.getHelpdesk();
        try {
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            JSONObject userObject = getUserObject(userID);

            return userObject.getJSONObject("value").optLong("selectedPortalID", -1L);
        } finally {
            MDHThreadLocal.setHelpdeskId(currentPortalID);
        }
    }
    private JSONArray getZiaHelpCommands(Long userID) {
        JSONArray commands = new JSONArray();

        // The displayed command "/commands" maps to the internal name "/help". The other two
        // entries use the same text for both.
        commands.put(new JSONObject().put("command", "/commands").put("description", "List all Zia commands").put("internalName", "/help"));
        commands.put(new JSONObject().put("command", "/exit zia").put("description", "Exit Zia Bot and use Teams Bot").put("internalName", "/exit zia"));
        commands.put(new JSONObject().put("command", "/restart zia").put("description", "restart Zia Bot").put("internalName", "/restart zia"));

        return commands;
    }

    // Template field constants
    private static final String[] TEMPLATE_FIELDS_TO_CHECK = {"priority", "technician", "status", "group", "category"};

    /**
     * Check if a field is present in the template field set
     *
     * @param templateFields Set of field names from template
     * @param fieldName Field name to check
     * @return true if field is present
     */
    private boolean templateContainsField(Set<String> templateFields, String fieldName) {
        if (templateFields == null || fieldName == null) {
            return false;
        }

        // Compares ignoring case, so template field names such as "Priority" still count as
        // present.
        for (String field : templateFields) {
            if (field.equalsIgnoreCase(fieldName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prunes only the fields listed in TEMPLATE_FIELDS_TO_CHECK that the request's template lacks
     * for this user type. With no template name, or a null field set, the card is returned
     * untouched. The card is changed in place, so an exception logged midway can leave it partly
     * pruned.
     */
    private JSONObject removeDisabledFieldsFromCard(JSONObject card, JSONObject request, String userType) {
        try {
            // Get the template name from the request
            String templateName = null;
            if (request.has("template") && request.getJSONObject("template").has("name")) {
                templateName = request.getJSONObject("template").getString("name");
            }

            if (templateName != null && !templateName.isEmpty()) {
                // Get the set of field names available in this template for this user type
                Set<String> templateFields = WOTemplateUtil.getInstance().getTemplateFieldSet(templateName, userType);
                logger.log(Level.INFO, "Template fields for {0} in template {1}: {2}", new Object[]{userType, templateName, templateFields});

                if (templateFields != null) {
                    // Check each field and remove from card if not in template
                    for (String fieldName : TEMPLATE_FIELDS_TO_CHECK) {
                        if (!templateContainsField(templateFields, fieldName)) {
                            // Upper-cased to match the switch cases in the pattern lookups. For
                            // example, "priority" becomes "PRIORITY", which maps to
                            // request.priority.name and ${common.priority}.
                            card = removeFieldFromCard(card, fieldName.toUpperCase());
                            logger.log(Level.INFO, "{0} field removed from Teams card for {1} - field not available in template",
                                    new Object[]{fieldName, userType});
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error checking template field permissions for {0}: {1}", new Object[]{userType, e.getMessage()});
        }

        return card;
    }

    /**
     * Starts only from the card's top-level body. Errors inside a single element are caught in
     * removeFieldFromElement, so the remaining entries are still processed.
     */
    private JSONObject removeFieldFromCard(JSONObject card, String fieldName) {
        try {
            // Navigate through the card structure to find and remove specific fields
            if (card.has("body")) {
                JSONArray body = card.getJSONArray("body");
                for (int i = 0; i < body.length(); i++) {
                    JSONObject bodyItem = body.getJSONObject(i);
                    removeFieldFromElement(bodyItem, fieldName);
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error removing {0} from card: {1}", new Object[]{fieldName, e.getMessage()});
        }
        return card;
    }

    /**
     * Mutates the element in place and walks items, columns and body recursively, so FactSets
     * nested in containers or column sets are filtered too. A fact is dropped when its value holds
     * the field's variable path or its title holds the field's i18n key. Either match is enough.
     */
    private void removeFieldFromElement(JSONObject element, String fieldName) {
        try {
            // Handle FactSet elements (used for request details)
            if (element.has("type") && "FactSet".equals(element.optString("type"))) {
                if (element.has("facts")) {
                    JSONArray facts = element.getJSONArray("facts");
                    JSONArray filteredFacts = new JSONArray();

                    String variablePattern = getVariablePatternForField(fieldName);
                    String i18nPattern = getI18nPatternForField(fieldName);

                    for (int i = 0; i < facts.length(); i++) {
                        JSONObject fact = facts.getJSONObject(i);
                        String value = fact.optString("value", "");
                        String title = fact.optString("title", "");

                        // Only skip facts for the disabled field
                        if (!value.contains(variablePattern) && !title.contains(i18nPattern)) {
                            filteredFacts.put(fact);
                        }
                    }

                    element.put("facts", filteredFacts);
                }
            }

            // Recursively check nested structures
            if (element.has("items")) {
                JSONArray items = element.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    removeFieldFromElement(items.getJSONObject(i), fieldName);
                }
            }

            if (element.has("columns")) {
                JSONArray columns = element.getJSONArray("columns");
                for (int i = 0; i < columns.length(); i++) {
                    removeFieldFromElement(columns.getJSONObject(i), fieldName);
                }
            }

            if (element.has("body")) {
                JSONArray body = element.getJSONArray("body");
                for (int i = 0; i < body.length(); i++) {
                    removeFieldFromElement(body.getJSONObject(i), fieldName);
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error processing card element for field {0}: {1}", new Object[]{fieldName, e.getMessage()});
        }
    }

    private String getVariablePatternForField(String fieldName) {
        switch (fieldName.toUpperCase()) {
            case "STATUS":
                return "request.status.name";
            case "PRIORITY":
                return "request.priority.name";
            case "TECHNICIAN":
                return "request.technician.name";
            case "GROUP":
                return "request.group.name";
            case "DUEBYTIME":
                return "request.due_by_time.display_value";
            case "CATEGORY":
                return "request.category.name";
            default:
                return "";
        }
    }

    private String getI18nPatternForField(String fieldName) {
        switch (fieldName.toUpperCase()) {
            case "STATUS":
                return "${common.status}";
            case "PRIORITY":
                return "${common.priority}";
            case "TECHNICIAN":
                return "${common.technician}";
            case "GROUP":
                return "${common.group}";
            case "DUEBYTIME":
                return "${sdp.admin.settings.duebyonly}";
            case "CATEGORY":
                return "${common.category}";
            default:
                return "";
        }
    }

    /**
     * The mandate setting applies only when approval comments are enforced globally. "all"
     * requires a comment for both actions, "reject" only when rejecting, and "approve" only when
     * approving. Any other value requires none. The config value must be non-null, because
     * toString is called on it.
     */
    private boolean isApprovalCommentMandatroy(boolean isApproved) throws Exception {
        boolean isCommentMandatory = false;
        if(ServiceDeskUtil.getInstance().isMandateApprovalComments()) {
            String actionForMandateComments = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("ApprovalAction", "ActionNameForMandateComments").toString();
            if("all".equalsIgnoreCase(actionForMandateComments)){
                isCommentMandatory = true;
            }
            else if("reject".equalsIgnoreCase(actionForMandateComments) && !isApproved){
                isCommentMandatory = true;
            }
            else if("approve".equalsIgnoreCase(actionForMandateComments) && isApproved){
                isCommentMandatory = true;
            }
        }
        return isCommentMandatory;
    }
    public static int getSelectRowCount() {
        return 100;
    }

}
