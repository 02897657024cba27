/*
 * Maps the operation segment of a notification URL to its operation. getOperation compares the
 * segment with each urlString ignoring case, so "Split_As_New_Request" matches
 * SPLIT_AS_NEW_REQUEST, while an unknown name gets null. A null name also gets null, because
 * equalsIgnoreCase is false for null.
 */
package com.calvodex.sdpod.v3api.notification;

/**
 * Convenience operations of a notification: PUT .../notifications/{id}/split_as_new_request and
 * GET .../notifications/{id}/get_resend_mail_content.
 */
public enum NotificationConvenienceOperations {
    SPLIT_AS_NEW_REQUEST("split_as_new_request"), GET_RESEND_MAIL_CONTENT("get_resend_mail_content");

    private final String urlString;

    NotificationConvenienceOperations(String urlString) {
        this.urlString = urlString;
    }

    public String getURLString() {
        return urlString;
    }

    /**
     * The operation named in the URL, null for any other name.
     */
    public static NotificationConvenienceOperations getOperation(String operationName) {
        for (NotificationConvenienceOperations operation : values()) {
            if (operation.urlString.equalsIgnoreCase(operationName)) {
                return operation;
            }
        }
        return null;
    }
}
