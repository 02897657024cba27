/*
 * Callbacks used around a request's approvals. Two resolvers read the request's details through
 * RequestMLAUtil and return the user or group whose organisation roles pick the approvers. postDB
 * runs a follow-up once an approval level is stored. The shared instance keeps no state, so the
 * methods may be called in any order.
 */
package com.calvodex.servicedesk.workorder.approval.listener;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.workorder.approval.util.RequestDetailsBean;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

/**
 * What follows changes to the approvals of a request, and whom its organisation roles (e.g. the
 * requester's manager, the group's lead) are resolved for.
 */
public class RequestMLAListener {

    private static Logger logger = Logger.getLogger(RequestMLAListener.class.getName());

    private static RequestMLAListener requestMLAListener = null;

    private RequestMLAListener() {
    }

    public static synchronized RequestMLAListener getInstance() {
        if (requestMLAListener == null) {
            requestMLAListener = new RequestMLAListener();
        }
        return requestMLAListener;
    }

    /**
     * The user whose organisation roles resolve the request's role approvers: the person the
     * request was raised on behalf of, else its requester.
     */
    public Long getUserIdForOrgRoles(Object apiRequest, Object woBean, Long requestId, Object unused) throws Exception {
        RequestDetailsBean details = RequestMLAUtil.getInstance().getRequestDetailsBean(requestId);
        // The on-behalf-of user wins when set: oboId 7 and requester 3 give 7, and with no oboId
        // the result is 3.
        return details.getOboId() != null ? details.getOboId() : details.getRequesterId();
    }

    /**
     * The group whose roles resolve the request's role approvers: the request's group.
     */
    public Long getQueueIdForOrgRoles(Object apiRequest, Object woBean, Long requestId) throws Exception {
        // Null when the details carry no group.
        return RequestMLAUtil.getInstance().getRequestDetailsBean(requestId).getGroupId();
    }

    /**
     * Carries out the follow-up operation on the level once it is stored; "send_notification"
     * sends the level's approval mails (as the given user).
     */
    public void postDB(APIRequest apiRequest, Object approvalIds, Long levelId, Long requestId, Long userId, String module, String operation, Object transientValues) throws Exception {
        // The constant comes first, so a null operation reaches the warning branch instead of
        // throwing.
        if ("send_notification".equals(operation)) {
            // Anything but a HashMap, null included, becomes an empty map, and approval ids that
            // are not a Long[] are passed on as null.
            HashMap values = transientValues instanceof HashMap ? (HashMap) transientValues : new HashMap();
            Long[] ids = approvalIds instanceof Long[] ? (Long[]) approvalIds : null;
            RequestMLAUtil.getInstance().sendApprovalNotification(requestId, levelId, ids, true, true, userId, values);
        } else {
            // Other operations are only logged, so the caller carries on.
            logger.log(Level.WARNING, "No follow-up for approval operation {0} of {1}", new Object[]{operation, module});
        }
    }
}
