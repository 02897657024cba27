/*
 * Request-specific notification helpers on a lazily created singleton. Several helpers read the
 * request through an internal GET as the system user (getRequest) and reshape its fields: default
 * subjects, $variable replacement handed to RequestNotificationHandler, the quoted
 * $ConversationDetails block and the review mail. The API operations read the notification through
 * the internal notifications GET with the caller's user id. They then either answer from it
 * (resend content) or add a new request or notification through internal add calls; a failed add
 * returns that call's own response. The rest are small rules for notification types, recipient
 * parsing, reopening closed requests and the conversation type.
 */
package com.calvodex.sdpod.v3api.notification.request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.RequestNotificationHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;

/**
 * Notifications of requests: replies, forwards, conversations (mails received for a request)
 * and the notifications the help desk sends on its own.
 */
public class RequestNotificationAPIUtil {

    private static Logger logger = Logger.getLogger(RequestNotificationAPIUtil.class.getName());
    private static RequestNotificationAPIUtil instance = null;

    /** Notification types that leave a history entry, with the history operation. */
    private static final HashMap<String, String> TYPE_FOR_NOTIFICATION_HISTORY = new HashMap<>();
    static {
        TYPE_FOR_NOTIFICATION_HISTORY.put("reply", "REPLY");
        TYPE_FOR_NOTIFICATION_HISTORY.put("resend", "RESEND");
        TYPE_FOR_NOTIFICATION_HISTORY.put("forward", "FORWARD");
        TYPE_FOR_NOTIFICATION_HISTORY.put("conversation", "REQ_CONVER");
    }

    private RequestNotificationAPIUtil() {
    }

    public static synchronized RequestNotificationAPIUtil getInstance() {
        if (instance == null) {
            instance = new RequestNotificationAPIUtil();
        }
        return instance;
    }

    public HashMap<String, String> getTypeForNotificationHistory() {
        return new HashMap<>(TYPE_FOR_NOTIFICATION_HISTORY);
    }

    /**
     * Comma separated mail addresses ("Name <a@b.com>, c@d.com") as the recipients of a
     * notification: [{"email_id": "a@b.com"}, ...].
     */
    public JSONArray emailIdsFormatter(String emailIds) {
        JSONArray recipients = new JSONArray();
        if (emailIds == null) {
            return recipients;
        }
        for (String address : emailIds.split("[,;](?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
            String email = address.trim();
            int open = email.lastIndexOf('<');
            int close = email.lastIndexOf('>');
            if (open >= 0 && close > open) {
                email = email.substring(open + 1, close).trim();
            }
            if (!email.isEmpty()) {
                recipients.put(new JSONObject().put("email_id", email));
            }
        }
        return recipients;
    }

    /**
     * A technician may record a mail as a conversation of the request when it comes from the
     * requester or from anybody but the request's technician (whose mails are replies).
     */
    public boolean checkForPossiblityOfConvType(Object fromUserId, Long requesterId, Long technicianId) {
        if (fromUserId == null) {
            return false;
        }
        // The sender id is parsed from its string form, so a non-numeric value throws
        // NumberFormatException.
        Long sender = Long.valueOf(fromUserId.toString());
        // A sender who is the requester gives true even if also the technician. The technician
        // alone gives false, and anyone else, or any sender when technicianId is null, gives true.
        return sender.equals(requesterId) || !sender.equals(technicianId);
    }

    /**
     * A reply to a closed request may reopen it unless the reopen option (GlobalConfig
     * ReOpenRequest) makes a new request ("New"), or allows reopening only within a number of days
     * ("TimePeriod") that have passed since the request was completed.
     */
    public boolean validateReOpenForRequester(Long statusId, NotificationTransientObject notifyTrans, Long completedTime) throws Exception {
        // Only the Closed status is checked; any other status, or none, allows reopening.
        if (statusId == null || !statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed"))) {
            return true;
        }
        String reopenOption = ServiceDeskUtil.getInstance().getGlobalReqReOpenOption();
        if ("New".equalsIgnoreCase(reopenOption)) {
            return false;
        }
        if ("TimePeriod".equalsIgnoreCase(reopenOption) && completedTime != null && completedTime > 0) {
            // Whole days between completion and now, both in milliseconds and cut to seconds
            // first. Example: completed 3.5 days ago gives 3, and with an aging setting of "3", 3
            // < 3 refuses the reopen. A non-numeric setting makes parseLong throw.
            long days = (System.currentTimeMillis() / 1000L - completedTime / 1000L) / 60 / 60 / 24;
            return days < Long.parseLong(ServiceDeskUtil.getInstance().getReOpenAgingConf());
        }
        // Any other option, or TimePeriod without a completed time, allows reopening.
        return true;
    }

    /**
     * The kinds of templates the user may use in a notification without the template's own
     * permission check: technicians may use reply and notification templates.
     */
    public List<String> getAllowedNotificationTemplatesForUser(Object userId) {
        // With no userId, the technician check is made against the user of the API context.
        boolean isTechnician = userId != null ? ServiceDeskUtil.getInstance().isTechnicianCheck(userId) : ServiceDeskUtil.getInstance().isTechnicianInAPIContext();
        // The technician list from Arrays.asList has a fixed size, while non-technicians get a new
        // empty ArrayList.
        return isTechnician ? Arrays.asList("reply_template", "notification_template") : new ArrayList<>();
    }

    /**
     * Notification modes of rule actions whose content may hold inline images.
     */
    public ArrayList<String> getImageSupportedNotifyTypeFromRules() {
        // A new mutable list is returned on every call.
        return new ArrayList<>(Arrays.asList("E-Mail"));
    }

    /**
     * Types given in the API are stored as the request's notification types: "reply_all" is a
     * reply and "fwd" a forward; types are kept in lower case for requests.
     */
    public void replaceNotificationTypes(NotificationBean notifyBean, boolean isRequest) {
        String type = notifyBean.getNotificationType();
        if (type == null) {
            return;
        }
        // Only request types are lower-cased. Example: "Reply_All" on a request becomes
        // "reply_all" and then "reply"; on another module it stays "Reply_All", since the
        // comparisons are case-sensitive.
        String stored = isRequest ? type.toLowerCase() : type;
        if ("reply_all".equals(stored)) {
            stored = "reply";
        } else if ("fwd".equals(stored)) {
            stored = "forward";
        }
        // The bean is written only when the type actually changed.
        if (!stored.equals(type)) {
            notifyBean.setNotificationType(stored);
        }
    }

    /**
     * A reply or forward without a subject takes the request's subject ("Re: ", "Fw: ").
     */
    public void modifySubjectAndContentDetails(NotificationBean notifyBean, Object woId, NotificationTransientObject notifyTrans) {
        try {
            Object subject = notifyBean.getSubject();
            String type = notifyBean.getNotificationType();
            // Only an empty or blank subject of a "reply" or "forward" is filled. A type still
            // "reply_all" or "fwd" is not handled, so replaceNotificationTypes must run first for
            // those.
            if ((subject == null || subject.toString().trim().isEmpty()) && woId != null && ("reply".equals(type) || "forward".equals(type))) {
                WorkOrder woBean = getRequest(Long.valueOf(woId.toString()));
                if (woBean != null && woBean.getSubject() != null) {
                    notifyBean.setSubject(("reply".equals(type) ? "Re: " : "Fw: ") + woBean.getSubject());
                }
            }
        } catch (Exception e) {
            // Any failure, including a non-numeric woId, is logged and the subject is left as it
            // was.
            logger.log(Level.SEVERE, "Exception while setting the subject of a notification of request " + woId, e);
        }
    }

    private static WorkOrder getRequest(Long woId) {
        // The request is read as the system user, so the caller's permissions do not limit this
        // read; the output is cast to WorkOrder.
        return (WorkOrder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("request"), woId)
                .setUserId(ServiceDeskUtil.getInstance().getSystemUser()).buildAndInvoke().getOutputData();
    }

    /**
     * Replaces the request's $ variables in the description and subject of a notification of the
     * mode; the results are put in resultJson as "description" and "subject".
     */
    public void replaceCommonDollarVariables(String description, String subject, JSONObject resultJson, Long woId, String mode) {
        // Defaults are put before the request is read, so resultJson always holds both keys even
        // when the request is missing or the replacement fails.
        resultJson.put("description", description == null ? "" : description);
        resultJson.put("subject", subject == null ? "" : subject);
        try {
            WorkOrder woBean = getRequest(woId);
            if (woBean == null) {
                return;
            }
            RequestNotificationHandler handler = (RequestNotificationHandler) Entity.getByName("request_notification").getHandlerInstance();
            // The handler writes the replaced texts into resultJson, overwriting the defaults put
            // above.
            handler.replaceTemplateDollarVariables(description, subject, woBean, resultJson, "notification", null, mode);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while replacing the variables of request " + woId, e);
        }
    }

    /**
     * Replaces $ConversationDetails in the content by the notification the new one answers: its
     * sender, time, recipients, subject and text, as a quoted block.
     */
    public String replaceConversationDetails(String content, NotificationBean oldBean, JSONObject newBean, WorkOrder woBean, String type, boolean encode) {
        SDResourceBundle bundle = SDResourceBundle.getDefaultLocaleResourceBundle();
        // Built as HTML. With encode set, the sender name, recipients and subject are
        // HTML-encoded, while the old description is appended as it is.
        StringBuilder details = new StringBuilder("<br><br><div style=\"border-left:1px solid #ccc;padding-left:8px\">");
        JSONObject sender = oldBean.optJSONObject("sender");
        // The sender shows its name, falling back to its email_id, or nothing without a sender.
        String senderName = sender != null ? sender.optString("name", sender.optString("email_id", "")) : "";
        details.append(bundle.getString("sdp.notification.conversation.from")).append(" : ").append(encode ? APIFrameworkUtil.encodeHTML(senderName) : senderName).append("<br>");
        JSONObject sentTime = oldBean.optJSONObject("sent_time");
        if (sentTime != null) {
            // The sent time shows display_value, falling back to the raw value.
            details.append(bundle.getString("sdp.notification.conversation.sent")).append(" : ").append(sentTime.optString("display_value", sentTime.optString("value"))).append("<br>");
        }
        String recipients = joinRecipients(oldBean.optJSONArray("to"));
        if (!recipients.isEmpty()) {
            details.append(bundle.getString("sdp.notification.conversation.to")).append(" : ").append(encode ? APIFrameworkUtil.encodeHTML(recipients) : recipients).append("<br>");
        }
        String subject = oldBean.getSubject() == null ? "" : oldBean.getSubject().toString();
        details.append(bundle.getString("sdp.notification.conversation.subject")).append(" : ").append(encode ? APIFrameworkUtil.encodeHTML(subject) : subject).append("<br><br>");
        details.append(oldBean.getDescription() == null ? "" : oldBean.getDescription()).append("</div>");
        // StringUtil replaces the variable named "ConversationDetails" in the content with the
        // block.
        return StringUtil.getInstance().replaceNotificationVariable(content, details.toString(), "ConversationDetails");
    }

    private static String joinRecipients(JSONArray recipients) {
        StringBuilder joined = new StringBuilder();
        if (recipients == null) {
            return "";
        }
        for (int i = 0; i < recipients.length(); i++) {
            JSONObject recipient = recipients.optJSONObject(i);
            String email = recipient != null ? recipient.optString("email_id", recipient.optString("name", "")) : recipients.optString(i, "");
            if (!email.isEmpty()) {
                joined.append(joined.length() > 0 ? ", " : "").append(email);
            }
        }
        return joined.toString();
    }

    private static APIResult result(String key, String pluralKey, Object data) {
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(key, pluralKey);
        response.setData(data);
        // The empty EntityMessages makes the response status SUCCESS with code 2000.
        response.addMessages(new EntityMessages());
        return new APIResult(response);
    }

    private static APIResult answerOf(InternalAPICallDetail.InternalAPICallResult callResult) {
        APIRequest call = callResult.getApiResult();
        // Prefers the inner call's own entity response, then the one in its result; the result can
        // hold null when neither is set.
        return new APIResult(call.er != null ? call.er : (call.result != null ? call.result.er : null));
    }

    private static NotificationBean getNotification(APIRequest apiRequest) throws Exception {
        Long woId = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getParentId() : null;
        InternalAPICallDetail.InternalAPICallResult notification = InternalAPICallDetail.InternalAPICallBuilder
                .getCRUDAPIBuilder("/requests/" + woId + "/notifications/" + apiRequest.entityId, EntityOperation.GET, null)
                .setUserId(apiRequest.userId).buildAndInvoke();
        // Any unsuccessful read, whatever its cause, is reported as invalid id 4001.
        if (!notification.isAPICallSuccessfull()) {
            throw new SDPAPIException("api.validation.invalid.id", 4001);
        }
        return (NotificationBean) notification.getOutputData();
    }

    /**
     * GET .../notifications/{id}/get_resend_mail_content: the mail of the notification as it is
     * sent again: its subject, text and recipients.
     */
    public APIResult getResendMailContent(APIRequest apiRequest) throws Exception {
        NotificationBean notification = getNotification(apiRequest);
        JSONObject content = new JSONObject();
        content.put("subject", notification.getSubject() == null ? "" : notification.getSubject());
        content.put("description", notification.getDescription() == null ? "" : notification.getDescription());
        // Only the recipient arrays the notification has are copied.
        for (String key : new String[]{"to", "cc", "bcc"}) {
            if (notification.optJSONArray(key) != null) {
                content.put(key, notification.getJSONArray(key));
            }
        }
        // The type is always "resend", whatever the stored notification's type.
        content.put("type", "resend");
        return result("notification", "notifications", content);
    }

    /**
     * PUT .../notifications/{id}/split_as_new_request: a new request is made from the
     * conversation (its subject and text, from its sender) and both requests' histories say so.
     */
    public APIResult splitAsNewRequest(APIRequest apiRequest) throws Exception {
        Long woId = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getParentId() : null;
        NotificationBean conversation = getNotification(apiRequest);
        JSONObject request = new JSONObject();
        request.put("subject", conversation.getSubject() == null ? "" : conversation.getSubject().toString());
        request.put("description", conversation.getDescription() == null ? "" : conversation.getDescription());
        JSONObject sender = conversation.optJSONObject("sender");
        // The requester is set only when the sender has an id; otherwise the add call decides the
        // requester.
        if (sender != null && sender.has("id")) {
            request.put("requester", new JSONObject().put("id", sender.get("id")));
        }
        Entity requestEntity = Entity.getByName("request");
        InternalAPICallDetail.InternalAPICallResult added = InternalAPICallDetail.InternalAPICallBuilder
                .getBuilderForAddAPI(requestEntity, EntityBeanObject.getNewBeanObject(requestEntity, request)).setUserId(apiRequest.userId).buildAndInvoke();
        if (!added.isAPICallSuccessfull()) {
            // When the add fails, its own response is returned and no history is written.
            return answerOf(added);
        }
        JSONObject newRequest = added.getResultJSON().optJSONObject("request");
        // Both history rows are added together and only when the new request came back and the old
        // id is known. Example: splitting request 5 into new request 9 writes SPLIT_AS_NEW_REQUEST
        // "9" on 5 and SPLIT_FROM_REQUEST "5" on 9.
        if (newRequest != null && woId != null) {
            com.adventnet.persistence.DataObject historyDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().constructDataObject();
            historyDO.addRow(com.adventnet.servicedesk.utils.WorkOrderUtil.getInstance().createHistoryRow(woId, apiRequest.userId, "SPLIT_AS_NEW_REQUEST", String.valueOf(newRequest.get("id"))));
            historyDO.addRow(com.adventnet.servicedesk.utils.WorkOrderUtil.getInstance().createHistoryRow(newRequest.getLong("id"), apiRequest.userId, "SPLIT_FROM_REQUEST", String.valueOf(woId)));
            com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().add(historyDO);
        }
        return result("request", "requests", newRequest);
    }

    /**
     * POST /requests/{id}/send_for_review: mails the request to the reviewers given as
     * {"notification": {"to": [...], "subject", "description"}} as a forward of the request;
     * subject and text default to the review mail of the request.
     */
    public APIResult sendMailForReview(APIRequest apiRequest) throws Exception {
        JSONObject input = apiRequest.inputData != null && apiRequest.inputData.getInputJSON() != null ? apiRequest.inputData.getInputJSON() : new JSONObject();
        JSONObject mail = input.optJSONObject("notification");
        // A missing or empty "to" fails with 4012 before the request is read.
        if (mail == null || mail.optJSONArray("to") == null || mail.getJSONArray("to").isEmpty()) {
            throw new SDPAPIException("api.validation.review.mail.to.missing", 4012);
        }
        // The review content is always read, even when subject and description are given, so an
        // unknown request fails with 4001.
        JSONObject reviewContent = getReviewMailContent(apiRequest.entityId);
        // The input is copied, so cc, bcc and other given fields are sent as they are, while the
        // type is forced to "forward".
        JSONObject notification = new JSONObject(mail.toString());
        notification.put("type", "forward");
        if (notification.optString("subject", "").isEmpty()) {
            notification.put("subject", reviewContent.getString("subject"));
        }
        if (notification.optString("description", "").isEmpty()) {
            notification.put("description", reviewContent.getString("description"));
        }
        Entity notificationEntity = Entity.getByName("request_notification");
        InternalAPICallDetail.InternalAPICallResult sent = InternalAPICallDetail.InternalAPICallBuilder
                .getBuilderForAddAPI(notificationEntity, EntityBeanObject.getNewBeanObject(notificationEntity, notification))
                .setAPIURL("/requests/" + apiRequest.entityId + "/notifications").setUserId(apiRequest.userId).buildAndInvoke();
        return answerOf(sent);
    }

    /**
     * The review mail of the request: {"subject": "Review: " + subject, "description": its
     * description and, when it has one, its resolution}.
     */
    public JSONObject getReviewMailContent(Long woId) throws Exception {
        WorkOrder woBean = getRequest(woId);
        if (woBean == null) {
            throw new SDPAPIException("api.validation.invalid.id", 4001);
        }
        SDResourceBundle bundle = SDResourceBundle.getDefaultLocaleResourceBundle();
        StringBuilder description = new StringBuilder(woBean.getDescription() == null ? "" : woBean.getDescription());
        Object resolution = woBean.getResolution();
        // A resolution is appended only when it is a JSON object with non-empty content.
        if (resolution instanceof JSONObject && !((JSONObject) resolution).optString("content", "").isEmpty()) {
            description.append("<br><br><b>").append(bundle.getString("common.resolution")).append("</b><br>").append(((JSONObject) resolution).getString("content"));
        }
        // The subject comes from a bundle key with the request's subject as argument {0}.
        return new JSONObject().put("subject", bundle.getString("sdp.request.review.mail.subject", new Object[]{woBean.getSubject()})).put("description", description.toString());
    }
}
