/*
 * Carries a failure's message, optional cause and numeric error code, and answers the API either
 * with a form set by the thrower or with a failed-status JSON built from the code and message.
 */
package com.adventnet.servicedesk;

import org.json.JSONObject;

/**
 * A help desk operation that failed, with an error code and, for the API, the status message
 * form to answer with.
 */
public class ServiceDeskException extends Exception {

    /**
     * Stays 0 unless setErrorCode is called, and becomes the status_code of the built form.
     */
    private int errorCode = 0;

    private Object statusMessageForm = null;

    public ServiceDeskException() {
        super();
    }

    public ServiceDeskException(String message) {
        super(message);
    }

    public ServiceDeskException(String message, Exception cause) {
        super(message, cause);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * The form set for the API answer, else a failed status with the message and the code (as
     * MessageUtil.constructMSGForm builds the API statuses).
     */
    public Object getStatusMessageForm() {
        if (statusMessageForm != null) {
            return statusMessageForm;
        }
        // Built anew on every call and never stored, so a later setErrorCode still shows; e.g.
        // code 4001 and message "No access" give status Failed, status_code 4001, message "No
        // access". Without a message, org.json leaves the message key out.
        JSONObject form = new JSONObject();
        form.put("status", "Failed");
        form.put("status_code", errorCode);
        form.put("message", getMessage());
        return form;
    }

    public void setStatusMessageForm(Object statusMessageForm) {
        this.statusMessageForm = statusMessageForm;
    }
}
