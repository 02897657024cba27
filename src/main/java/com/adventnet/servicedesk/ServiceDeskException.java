package com.adventnet.servicedesk;

import java.util.HashMap;

/**
 * A help desk operation that failed, with an error code and, for the API, the status message
 * form to answer with.
 */
public class ServiceDeskException extends Exception {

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
     * The form set for the API answer, else a failed status with the message and the code.
     */
    public Object getStatusMessageForm() {
        if (statusMessageForm != null) {
            return statusMessageForm;
        }
        HashMap form = new HashMap();
        form.put("status", "Failed");
        form.put("message", getMessage());
        form.put("code", errorCode);
        return form;
    }

    public void setStatusMessageForm(Object statusMessageForm) {
        this.statusMessageForm = statusMessageForm;
    }
}
