/*
 * Shared notification helpers, one instance per module name, cached in a static map. Static
 * helpers find and replace $variables with one regex built from the variable names. Templates and
 * attachments are fetched through internal API calls, and list paths are built from
 * NavigationInfo. The class also checks draft ownership and keeps the per-request
 * NotificationTransientObject under TRANSIENT_KEY.
 */
package com.calvodex.sdpod.v3api.notification;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;

/**
 * Notifications (mails and other messages) of the records of a module.
 */
public class NotificationV3APIUtil {

    private static Logger logger = Logger.getLogger(NotificationV3APIUtil.class.getName());
    /**
     * Guarded by the synchronized getInstance(String); computeIfAbsent makes at most one instance
     * per module, e.g. "request" for the no-argument getInstance.
     */
    private static final Map<String, NotificationV3APIUtil> INSTANCES = new HashMap<>();

    static final String TRANSIENT_KEY = "notification_transient_object";

    private final String module;

    private NotificationV3APIUtil(String module) {
        this.module = module;
    }

    public static NotificationV3APIUtil getInstance() {
        return getInstance("request");
    }

    public static synchronized NotificationV3APIUtil getInstance(String module) {
        return INSTANCES.computeIfAbsent(module, NotificationV3APIUtil::new);
    }

    /**
     * The notification state of the request, stored on it when first asked for.
     */
    public static NotificationTransientObject getNotificationTransientObject(APIRequest apiRequest) {
        if (apiRequest == null) {
            // Without a request, a fresh object is returned and not stored, so each call gets a
            // new one and changes to it are not kept.
            return new NotificationTransientObject();
        }
        NotificationTransientObject notifyTrans = (NotificationTransientObject) apiRequest.getTransientValue(TRANSIENT_KEY);
        if (notifyTrans == null) {
            notifyTrans = new NotificationTransientObject();
            // Stored on first use, so every later call for the same request shares this object.
            apiRequest.setTransientValue(TRANSIENT_KEY, notifyTrans);
        }
        return notifyTrans;
    }

    private static Pattern variablePattern(Iterable<String> names) {
        ArrayList<String> sorted = new ArrayList<>();
        names.forEach(sorted::add);
        // Names are tried longest first so the alternation prefers the longer of overlapping
        // names, e.g. "NameId" before "Name".
        sorted.sort(Comparator.comparingInt(String::length).reversed());
        StringBuilder alternatives = new StringBuilder();
        for (String name : sorted) {
            if (alternatives.length() > 0) {
                alternatives.append('|');
            }
            // Quoted so that names containing regex characters match literally.
            alternatives.append(Pattern.quote(name));
        }
        // The lookahead accepts a name only when no letter, digit or underscore follows, e.g. with
        // only "Name" listed, "$Names" does not match. Callers return early on empty lists because
        // an empty alternation would match a bare "$".
        return Pattern.compile("\\$(" + alternatives + ")(?![A-Za-z0-9_])");
    }

    /**
     * The variables of the list that the text uses as $name.
     */
    public static Set<String> findPresentDollarVariables(String text, ArrayList<String> variables) {
        Set<String> present = new LinkedHashSet<>();
        if (text == null || text.isEmpty() || variables == null || variables.isEmpty()) {
            return present;
        }
        Matcher matcher = variablePattern(variables).matcher(text);
        while (matcher.find()) {
            // LinkedHashSet keeps the order of first appearance and drops repeats.
            present.add(matcher.group(1));
        }
        return present;
    }

    /**
     * Replaces every $name of the map by its value in one pass, so a value that holds a $name is
     * not replaced again.
     */
    public static String replaceDollarVariablesInSinglePass(String text, LinkedHashMap<String, String> replacements) {
        if (text == null || replacements == null || replacements.isEmpty()) {
            return text;
        }
        Matcher matcher = variablePattern(replacements.keySet()).matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = replacements.get(matcher.group(1));
            // quoteReplacement copies $ and \ in a value literally instead of reading them as
            // group references, and a null value removes the variable. Because matching runs on
            // the original text only, {"A" -> "$B", "B" -> "x"} turns "$A $B" into "$B x".
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * A new notification bean of the entity (e.g. "request_notification").
     */
    public NotificationBean getNotificationBean(String parentPath, String entityName) {
        // The bean is made for the entity named by entityName and cast to NotificationBean.
        return (NotificationBean) EntityBeanObject.getNewBeanObject(Entity.getByName(entityName));
    }

    /**
     * The text that says why a mail was added to the record: reason "in_reply_to" (the mail
     * answers a mail of the record) or "subject" (the subject names the record); any other
     * reason is shown as it is. moduleName is the display name of the module.
     */
    public String getThreadedReasonDescription(String threadedReason, Object moduleName, Long userId) {
        if (threadedReason == null || threadedReason.isEmpty()) {
            return "";
        }
        // The text comes from the default-locale bundle, with moduleName as argument {0}.
        SDResourceBundle bundle = SDResourceBundle.getDefaultLocaleResourceBundle();
        switch (threadedReason) {
            case "in_reply_to":
                return bundle.getString("sdp.notification.threaded.inreplyto", new Object[]{moduleName});
            case "subject":
                return bundle.getString("sdp.notification.threaded.subject", new Object[]{moduleName});
            default:
                return threadedReason;
        }
    }

    /**
     * The templates of the entity ("notification_template" or "reply_template") of the module and
     * type, through the entity's list API; the request's data are the templates (an array).
     */
    public APIRequest invokeReplyOrNotificationTemplateAPI(String entityName, Object templateId, String templateModule, String type, boolean skipAuthorization) {
        Entity entity = Entity.getByName(entityName);
        String path = entity.getPath();
        // The entity path is made absolute before the id or the list is appended.
        path = path.startsWith("/") ? path : "/" + path;
        InternalAPICallDetail.InternalAPICallResult result;
        if (templateId != null) {
            // When an id is given, only that template is read; templateModule and type are not
            // used.
            result = InternalAPICallDetail.InternalAPICallBuilder.getCRUDAPIBuilder(path + "/" + templateId, EntityOperation.GET, null).setSkipAuthorization(skipAuthorization).buildAndInvoke();
        } else {
            JSONArray searchCriteria = new JSONArray();
            if (templateModule != null) {
                // Module is matched first, then type joined with AND; the list asks for at most
                // 100 rows.
                searchCriteria.put(new JSONObject().put("field", "module").put("condition", "is").put("value", templateModule));
            }
            if (type != null) {
                searchCriteria.put(new JSONObject().put("field", "type").put("condition", "is").put("value", type).put("logical_operator", "AND"));
            }
            JSONObject inputData = new JSONObject().put("list_info", new JSONObject().put("row_count", 100).put("search_criteria", searchCriteria));
            result = InternalAPICallDetail.InternalAPICallBuilder.getCRUDAPIBuilder(path, EntityOperation.GET, inputData).setSkipAuthorization(skipAuthorization).buildAndInvoke();
        }
        // The internal call's APIRequest is returned whether or not the call succeeded, so the
        // caller has to check its outcome.
        return result.getApiResult();
    }

    /**
     * Adds the attachments listed at the navigation (e.g. /requests/5/attachments) to
     * attachmentData, keyed by attachment id.
     */
    public void getAllAttachmentsBasedOnNav(NavigationInfo navigationInfo, HashMap<Long, JSONObject> attachmentData, Object userId, Object skipAuthorization, Object skipValidation) {
        String path = getPath(navigationInfo);
        if (path == null) {
            return;
        }
        InternalAPICallDetail.InternalAPICallBuilder builder = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(path)
                .setSkipAuthorization(Boolean.TRUE.equals(skipAuthorization)).setSkipBasicValidation(Boolean.TRUE.equals(skipValidation));
        if (userId instanceof Long) {
            builder.setUserId((Long) userId);
        }
        InternalAPICallDetail.InternalAPICallResult result = builder.buildAndInvoke();
        // On a failed call or non-array output, the failure is only logged and attachmentData is
        // left as it was.
        if (!result.isAPICallSuccessfull() || !(result.getOutputData() instanceof Object[])) {
            logger.log(Level.INFO, "No attachments read from {0}", path);
            return;
        }
        for (Object attachment : (Object[]) result.getOutputData()) {
            if (attachment instanceof JSONObject && ((JSONObject) attachment).has("id")) {
                // Entries without an id are skipped. A later entry with the same id, or one
                // already in the map, is replaced.
                attachmentData.put(((JSONObject) attachment).getLong("id"), (JSONObject) attachment);
            }
        }
    }

    /**
     * The API path of the list the navigation points at.
     */
    static String getPath(NavigationInfo navigationInfo) {
        // Null when the navigation, its parent entity or its ref field is missing;
        // getAllAttachmentsBasedOnNav then lists nothing.
        if (navigationInfo == null || navigationInfo.getParentEntity() == null || navigationInfo.getRefField() == null) {
            return null;
        }
        String parentPath = navigationInfo.getParentEntity().getPath();
        if (navigationInfo.getGrandParentInfo() != null) {
            String grandParentPath = getPath(navigationInfo.getGrandParentInfo());
            String ownSegment = parentPath.substring(parentPath.lastIndexOf('/') + 1);
            // With a grandparent, the grandparent's path minus its last segment gets the parent's
            // own last segment appended. Example: grandparent path "/requests/5/notifications" and
            // parent path "requests/notifications" give "/requests/5/notifications", then
            // "/7/attachments" is appended. If the grandparent path is null, the parent's own path
            // is kept.
            parentPath = grandParentPath != null ? grandParentPath.substring(0, grandParentPath.lastIndexOf('/')) + "/" + ownSegment : parentPath;
        }
        parentPath = parentPath.startsWith("/") ? parentPath : "/" + parentPath;
        return parentPath + "/" + navigationInfo.getParentId() + "/" + navigationInfo.getRefField().getName();
    }

    /**
     * A draft may be changed or deleted only by the user who wrote it.
     */
    public boolean validateDraftOperation(NotificationBean draft, Object userId) {
        if (draft == null || userId == null) {
            return false;
        }
        // The author is taken from created_by, else from sender. Ids are compared as strings, so a
        // Long 5 and "5" match, and a draft with neither author field is refused.
        JSONObject author = draft.optJSONObject("created_by");
        if (author == null) {
            author = draft.optJSONObject("sender");
        }
        return author != null && author.has("id") && userId.toString().equals(author.get("id").toString());
    }
}
