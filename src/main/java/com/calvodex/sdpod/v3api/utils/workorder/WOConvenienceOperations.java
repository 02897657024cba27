/*
 * Maps each request convenience operation to the URL segment that names it. A handler turns the
 * last path segment into a constant by a case-insensitive scan of the constants, and falls back to
 * general handling when the scan finds nothing.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.calvodex.sdpod.v3api.EntityOperation;

/**
 * Convenience operations of requests: the last segment of /api/v3/requests/{id}/&lt;operation&gt;
 * (with GET, POST, PUT or DELETE).
 */
public enum WOConvenienceOperations {
    GET_TRANSITIONS("get_transitions"),
    RESOLUTIONS("resolutions"),
    LINK_REQUESTS("link_requests"),
    MOVE("move"),
    CONVERSATIONS("conversations"),
    NEWFORM("new_form"),
    SUBMIT_FOR_APPROVAL("submit_for_approval"),
    GET_APPROVAL_NOTIFICATION_CONTENT("get_approval_notification_content"),
    GET_PORTAL_CHILD_REQUEST("get_portal_child_request"),
    ASSOCIATE_CHECKLISTS("associate_checklists"),
    SEND_FOR_REVIEW("send_for_review"),
    CLOSE("close"),
    ASSIGN("assign"),
    PICKUP("pickup"),
    MERGE_REQUESTS("merge_requests"),
    TAG("tag"),
    CANCEL("cancel"),
    REQUEST_FOR_CANCEL("request_for_cancel"),
    REVOKE_CANCEL_REQUESTED("revoke_cancel_requested"),
    REOPEN("reopen"),
    GET_SLA_ESCALATIONS("get_sla_escalations"),
    REPLY_TEMPLATES("reply_templates"),
    NOTIFICATION_TEMPLATES("notification_templates"),
    GET_REVIEW_MAIL_CONTENT("get_review_mail_content"),
    GET_UDF_MAPPING_NAMES("get_udf_mapping_names");

    /**
     * The exact segment text. getOperation compares against it ignoring case, so "MOVE" and "move"
     * both resolve to MOVE.
     */
    private final String urlString;

    WOConvenienceOperations(String urlString) {
        this.urlString = urlString;
    }

    public String getURLString() {
        return urlString;
    }

    /**
     * The operation named in the URL; null for a name that is none of them (the handler then
     * treats it as a general operation). The parameter that follows the name and the HTTP method
     * do not change which operation it is; the handler checks the method.
     */
    public static WOConvenienceOperations getOperation(String operationName, String operationParam, EntityOperation operation) {
        // A missing segment cannot match any constant, so it is answered before the scan.
        if (operationName == null) {
            return null;
        }
        // The scan runs in declaration order. The segments are all distinct, so at most one
        // constant matches.
        for (WOConvenienceOperations value : values()) {
            if (value.urlString.equalsIgnoreCase(operationName)) {
                return value;
            }
        }
        return null;
    }
}
