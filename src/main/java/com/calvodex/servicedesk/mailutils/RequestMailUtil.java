/*
 * Stores an incoming mail as a conversation of a request through the internal add API of
 * request_notification, called as the system user. The caller must first set a RequestMail with
 * parentId on the mail, as DefaultMailHandler does. The method builds the notification bean and a
 * transient object that suppresses triggers and outgoing mail. It switches the thread's helpdesk
 * to the request's one for the call and restores the old value afterwards.
 */
package com.calvodex.servicedesk.mailutils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.mail.core.IncomingMail;

/**
 * Request side of incoming mail: a mail that belongs to a request is stored as a conversation of
 * that request through the request notifications API.
 */
public class RequestMailUtil {
    private static Logger logger = Logger.getLogger(RequestMailUtil.class.getName());

    private static RequestMailUtil requestMailUtil = new RequestMailUtil();

    private RequestMailUtil() {
    }

    public static RequestMailUtil getInstance() {
        return requestMailUtil;
    }

    /**
     * Adds the mail as a conversation of the request named by its RequestMail (moduleBean). The
     * conversation is only recorded: nothing is mailed out. Returns the new notification id.
     */
    public Long addConversationViaAPI(IncomingMail incomingMail) throws FetcherException {
        RequestMail requestMail = (RequestMail) incomingMail.moduleBean;
        // Without a RequestMail carrying parentId the request is unknown, so the mail fails before
        // any lookup.
        if (requestMail == null || requestMail.parentId == null) {
            throw new FetcherException("The mail is not linked to a request");
        }
        Long requestId = requestMail.parentId;
        // When the sender maps to no user, the from user stays unset on the transient object.
        Long fromUserId = ServiceDeskUtil.getInstance().getUserIdForMail(incomingMail.getFromAddress());

        NotificationBean notifyBean = (NotificationBean) EntityBeanObject.getNewBeanObject(Entity.getByName("request_notification"));
        notifyBean.setSubject(incomingMail.getSubject());
        // The RequestMail's HTML is preferred; the mail's raw htmlContent is used when it gives
        // null.
        notifyBean.setDescription(requestMail.getHTMLContent() != null ? requestMail.getHTMLContent() : incomingMail.htmlContent);
        notifyBean.setNotificationType("conversation");
        notifyBean.setIsPublic(Boolean.TRUE);

        NotificationTransientObject notifyTrans = new NotificationTransientObject();
        // Triggers are not run and module history is recorded. Base validation, sending and
        // recipient details are skipped, so the conversation is stored without mailing anyone.
        notifyTrans.setIsTriggerCanBeInvoked(Boolean.FALSE);
        notifyTrans.setIsModuleHistoryNeeded(Boolean.TRUE);
        notifyTrans.setModule("Request");
        notifyTrans.setModuleId(requestId);
        if (fromUserId != null) {
            notifyTrans.setFromUserId(fromUserId);
        }
        if (incomingMail.getInReplyTo() != null) {
            notifyTrans.setInReplyTo(incomingMail.getInReplyTo());
        }
        notifyTrans.setCanSkipNotifyBaseValidation(Boolean.TRUE);
        notifyTrans.setSkipSendNotification(Boolean.TRUE);
        notifyTrans.setSkipAddRecipientDetails(Boolean.TRUE);

        HashMap transientMap = new HashMap();
        transientMap.put("notification_transient_object", notifyTrans);

        // The current helpdesk id is saved so the finally block restores it even when the call
        // fails or throws; otherwise later work on this thread would run under the request's
        // helpdesk.
        Long currentPortal = MDHThreadLocal.getHelpdesk();
        try {
            Long requestPortal = MDHSettings.getInstance().getHelpdeskId(requestId);
            if (requestPortal != null) {
                MDHThreadLocal.setHelpdeskId(requestPortal);
            }
            InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("request_notification"), notifyBean)
                    .setAPIURL("/requests/" + requestId + "/notifications")
                    .setTransientObj(transientMap)
                    .setUserId(ServiceDeskUtil.getInstance().getSystemUser())
                    .buildAndInvoke();
            if (!result.isAPICallSuccessfull()) {
                throw new FetcherException("Conversation not added to request " + requestId + ": " + result.getResultJSON());
            }
            JSONObject notification = result.getResultJSON().optJSONObject("notification");
            // A successful result without a notification id returns null rather than throwing.
            Long notificationId = notification != null && notification.has("id") ? notification.getLong("id") : null;
            logger.log(Level.INFO, "Mail {0} added as conversation {1} of request {2} ({3})", new Object[]{incomingMail.getMessageId(), notificationId, requestId, requestMail.threadedReason});
            return notificationId;
        } finally {
            MDHThreadLocal.setHelpdeskId(currentPortal);
        }
    }

    /**
     * Adds the field to the list of fields still to be filled when the request template makes
     * it mandatory.
     */
    public void includeMandatoryFieldsInList(String fieldName, ArrayList toFill, JSONObject templateFields) {
        // A null template or list changes nothing. A field is added only when its template entry
        // says mandatory true and it is not yet listed; e.g. {"priority":{"mandatory":true}} adds
        // "priority" once.
        if (templateFields == null || toFill == null) {
            return;
        }
        JSONObject field = templateFields.optJSONObject(fieldName);
        if (field != null && field.optBoolean("mandatory", false) && !toFill.contains(fieldName)) {
            toFill.add(fieldName);
        }
    }
}
