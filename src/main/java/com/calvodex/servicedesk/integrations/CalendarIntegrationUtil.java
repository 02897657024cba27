/*
 * Keeps one calendar change subscription on the calendar service at setting mscalendar.url, and
 * finds the throttle key for the notifications that service sends back. subscriptionAction sends
 * create, renew or delete calls through OutsideServerCall and keeps the returned id in
 * GlobalConfig. That stored id is the state shared between calls, so a create must succeed before
 * renew or delete can do anything. getMSCalendarDynamicThrottleKey reads the request body stashed
 * in MDHThreadLocal, not the servlet stream.
 */
package com.calvodex.servicedesk.integrations;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.server.ServiceDeskServer;

/**
 * The Microsoft calendar integration: the help desk subscribes to changes of the technicians'
 * calendars (setting mscalendar.url, key mscalendar.api.key); the subscription id is kept in
 * GlobalConfig MSCalendar / SUBSCRIPTION_ID.
 */
public class CalendarIntegrationUtil {
    private static Logger logger = Logger.getLogger(CalendarIntegrationUtil.class.getName());

    private static final String CATEGORY = "MSCalendar";

    private static CalendarIntegrationUtil util = new CalendarIntegrationUtil();

    private CalendarIntegrationUtil() {
    }

    public static CalendarIntegrationUtil getInstance() {
        return util;
    }

    /**
     * Calendar change notifications are throttled per subscription: the subscription id of the
     * first change in the stashed call body, else the validation token's caller; empty when none.
     */
    public String getMSCalendarDynamicThrottleKey(HttpServletRequest request) {
        Object requestBody = MDHThreadLocal.getAdditionalInfo("requestBody");
        if (requestBody != null) {
            try {
                // Only the first entry of value counts:
                // {"value":[{"subscriptionId":"s1"},{"subscriptionId":"s2"}]} gives "s1", an entry
                // without subscriptionId gives "", and malformed JSON lands in the catch, which
                // also gives "".
                JSONArray changes = new JSONObject(requestBody.toString()).optJSONArray("value");
                if (changes != null && changes.length() > 0) {
                    return changes.getJSONObject(0).optString("subscriptionId", "");
                }
            } catch (Exception e) {
                return "";
            }
        }
        // With no stashed body or an empty value array, a request carrying validationToken is
        // keyed by the caller's address; anything else gets "", the no-key result.
        return request.getParameter("validationToken") != null ? request.getRemoteAddr() : "";
    }

    /**
     * Creates ("create"), renews ("renew") or removes ("delete") the calendar subscription.
     * True when the calendar service accepted it.
     */
    public Boolean subscriptionAction(String triggerType) {
        try {
            String base = ServiceDeskServer.getSetting("mscalendar.url", "http://localhost:8787");
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + ServiceDeskServer.getSetting("mscalendar.api.key", ""));
            // Read before the branch but used only by renew and delete; null means no id was ever
            // stored, which the branch after create turns into FALSE.
            String subscriptionId = GlobalConfigUtil.getInstance().getGlobalConfigValue("SUBSCRIPTION_ID", CATEGORY);
            // Create and renew both ask for an expiry three days from now, as an ISO-8601 UTC
            // instant, so renew must run within that window to keep the subscription alive.
            String expiry = Instant.now().plus(3, ChronoUnit.DAYS).toString();
            OutsideServerCall.Response response;
            if ("create".equalsIgnoreCase(triggerType)) {
                JSONObject body = new JSONObject();
                body.put("changeType", "created,updated,deleted");
                body.put("notificationUrl", ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol() + "/integrations/mscalendar/notify");
                body.put("resource", "me/events");
                body.put("expirationDateTime", expiry);
                response = OutsideServerCall.call("POST", base + "/subscriptions", headers, "application/json", body.toString());
                if (response.isSuccess()) {
                    // The id is stored only on a 2xx answer; a 2xx body without id makes getString
                    // throw, so the call ends as FALSE through the catch.
                    GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SUBSCRIPTION_ID", CATEGORY, response.json().getString("id"));
                }
            } else if (subscriptionId == null) {
                return Boolean.FALSE;
            } else if ("renew".equalsIgnoreCase(triggerType)) {
                response = OutsideServerCall.call("PATCH", base + "/subscriptions/" + subscriptionId, headers, "application/json", new JSONObject().put("expirationDateTime", expiry).toString());
            } else if ("delete".equalsIgnoreCase(triggerType)) {
                response = OutsideServerCall.call("DELETE", base + "/subscriptions/" + subscriptionId, headers, null, null);
                if (response.isSuccess()) {
                    // A successful delete blanks the stored id to "" rather than removing the
                    // entry.
                    GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SUBSCRIPTION_ID", CATEGORY, "");
                }
            } else {
                return Boolean.FALSE;
            }
            // All three actions report only whether the answer was 2xx, whatever their bookkeeping
            // did.
            return response.isSuccess();
        } catch (Exception e) {
            // Network, configuration and JSON failures are logged with the trigger type and give
            // FALSE instead of propagating.
            logger.log(Level.SEVERE, "Calendar subscription " + triggerType + " failed", e);
            return Boolean.FALSE;
        }
    }
}
