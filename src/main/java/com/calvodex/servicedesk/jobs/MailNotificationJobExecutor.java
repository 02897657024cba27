/*
 * Routes a queued mail notification job by NOTIFY_FROM. "ZIA" jobs hand their whole input to
 * ApprovalMailHandler, and "NOTIFY-API" jobs rebuild the call to WorkOrderAPIUtil from the input
 * JSON plus objects kept in the job's object store. Anything else is logged as a warning and
 * dropped without an exception.
 */
package com.calvodex.servicedesk.jobs;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.calvodex.jobscheduler.JobExecutor;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.mailutils.ApprovalMailHandler;

/**
 * Runs a queued mail notification (JobExecutorEnum.MAIL_NOTIFICATION_JOB). NOTIFY_FROM names who
 * queued it: "ZIA" is the acknowledgement of an approver's mail reply (ApprovalMailHandler),
 * "NOTIFY-API" a notification of a request (WorkOrderAPIUtil.sendNotificationUsingAPI).
 */
public class MailNotificationJobExecutor implements JobExecutor {
    private static Logger logger = Logger.getLogger(MailNotificationJobExecutor.class.getName());

    public void execute(JobInput jobInput, JobInputObjectStore objectStore) throws Exception {
        JSONObject input = jobInput.getInputJSON();
        String notifyFrom = input.optString("NOTIFY_FROM");
        if ("ZIA".equals(notifyFrom)) {
            ApprovalMailHandler.getInstance().sendApprovalAcknowledgement(input);
        } else if ("NOTIFY-API".equals(notifyFrom)) {
            // With no object store, the request bean, the notification bean and the input map are
            // all passed on as null.
            WorkOrder woBean = objectStore == null ? null : (WorkOrder) objectStore.getObject("woBean");
            NotificationBean notifyBean = objectStore == null ? null : (NotificationBean) objectStore.getObject("notifyBean");
            Map<String, Object> inputData = objectStore == null ? null : (Map<String, Object>) objectStore.getObject("Notification_Input");
            // ENTITY_ID and NOTIFY_TYPE are required and throw when absent. The user, logged-in
            // user and help desk ids and OPERATIONDETAIL may be missing and are then passed as
            // null.
            WorkOrderAPIUtil.getInstance().notifyOnRequestSynchronousUsingAPI(input.getLong("ENTITY_ID"), optLong(input, "USER_ID"), input.getString("NOTIFY_TYPE"), notifyBean, inputData,
                    optLong(input, "LOGGED_IN_USER_ID"), optLong(input, "HELPDESKID"), woBean, input.optString("OPERATIONDETAIL", null));
        } else {
            logger.log(Level.WARNING, "Mail notification job of unknown origin {0} dropped: {1}", new Object[]{notifyFrom, input});
        }
    }

    /**
     * Gives null for a missing key or for JSON null; any other value goes through getLong, which
     * throws for text that is not a number.
     */
    private static Long optLong(JSONObject input, String key) {
        return input.isNull(key) ? null : input.getLong(key);
    }
}
