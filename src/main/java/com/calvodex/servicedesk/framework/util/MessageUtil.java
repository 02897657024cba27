/*
 * Builds the status objects of API answers and the exceptions that carry such messages. Both paths
 * read their text through getMessage. getMessage picks the current user's resource bundle, falls
 * back to the default locale when there is no user, and falls back to the key itself when no text
 * is found.
 */
package com.calvodex.servicedesk.framework.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Status messages of API answers, in the current user's language.
 */
public class MessageUtil {

    private static Logger logger = Logger.getLogger(MessageUtil.class.getName());

    /**
     * A status: {"status": "Success" / "Failed" / "Warning", "status_code", "message"} for the
     * type ("success", "error", "warning") and resource key.
     */
    public JSONObject constructMSGForm(String type, String key) {
        return constructMSGForm(type, key, null, null, null);
    }

    /**
     * As constructMSGForm(type, key), the message filled with the arguments (an Object[] or one
     * value), the status code when one is given, and the fields that the status is about.
     */
    public JSONObject constructMSGForm(String type, String key, Object arguments, Object statusCode, String[] fields) {
        JSONObject status = new JSONObject();
        String statusName;
        int code;
        // Only "success" and "warning" are recognised, ignoring case. Any other type, null
        // included, gives Failed with code 4000.
        if ("success".equalsIgnoreCase(type)) {
            statusName = "Success";
            code = 2000;
        } else if ("warning".equalsIgnoreCase(type)) {
            statusName = "Warning";
            code = 3000;
        } else {
            statusName = "Failed";
            code = 4000;
        }
        if (statusCode != null) {
            // An explicit status code overrides the default. It is parsed from its text, so a
            // non-numeric value throws NumberFormatException.
            code = Integer.parseInt(statusCode.toString());
        }
        status.put("status", statusName);
        status.put("status_code", code);
        // With a null key the message is null, and org.json's put then leaves "message" out of the
        // object.
        status.put("message", getMessage(key, arguments));
        if (fields != null && fields.length > 0) {
            // Fields are added only when at least one is given.
            status.put("fields", new JSONArray(fields));
        }
        return status;
    }

    /**
     * An exception whose message is the text of the key and whose status form is a failed
     * status with it.
     */
    public ServiceDeskException constructSDException(String key) {
        ServiceDeskException exception = new ServiceDeskException(getMessage(key, null));
        // Error code 4000 matches the code constructMSGForm gives a failed status.
        exception.setErrorCode(4000);
        return exception;
    }

    private String getMessage(String key, Object arguments) {
        if (key == null) {
            return null;
        }
        try {
            Object userId = ServiceDeskUtil.getInstance().getUserId();
            SDResourceBundle bundle = userId != null ? new SDResourceBundle(userId) : SDResourceBundle.getDefaultLocaleResourceBundle();
            // Arguments are passed to the bundle only when present; otherwise the plain text is
            // used.
            String text = arguments == null ? bundle.getString(key) : bundle.getString(key, arguments);
            // A missing text or a lookup error yields the key itself, so callers always get a
            // non-null string for a non-null key.
            return text == null ? key : text;
        } catch (Exception e) {
            logger.log(Level.FINE, "No text for " + key, e);
            return key;
        }
    }
}
