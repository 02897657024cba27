/*
 * Sends help desk chat events to a user's WhatsApp number and supplies the throttle key for
 * incoming webhook calls. sendChatMessage turns a chat event into text with SDResourceBundle
 * strings. It then looks up the mobile number in the cached user record, normalizes it, and posts
 * a text message to the messaging API's /messages endpoint. getDynamicThrottleKey reads the
 * webhook body stashed in MDHThreadLocal, not the servlet stream.
 */
package com.calvodex.servicedesk.integrations;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.server.ServiceDeskServer;

/**
 * The WhatsApp integration: chat messages of the help desk go to the requester's mobile number
 * through the WhatsApp messaging API (setting whatsapp.url, key whatsapp.api.key).
 */
public class WhatsAppHandler {
    private static Logger logger = Logger.getLogger(WhatsAppHandler.class.getName());

    private static WhatsAppHandler handler = new WhatsAppHandler();

    private WhatsAppHandler() {
    }

    public static WhatsAppHandler getInstance() {
        return handler;
    }

    /**
     * Incoming webhook calls are throttled per sender: the phone number of the first message of
     * the call body (stashed as requestBody); empty when there is none.
     */
    public String getDynamicThrottleKey() {
        Object requestBody = MDHThreadLocal.getAdditionalInfo("requestBody");
        if (requestBody == null) {
            return "";
        }
        try {
            JSONObject body = new JSONObject(requestBody.toString());
            JSONArray entries = body.optJSONArray("entry");
            // Walks entry[0].changes[0].value.messages[0].from; any missing or empty level along
            // the way gives "", so a body without messages gets the empty key.
            JSONArray changes = entries != null && entries.length() > 0 ? entries.getJSONObject(0).optJSONArray("changes") : null;
            JSONObject value = changes != null && changes.length() > 0 ? changes.getJSONObject(0).optJSONObject("value") : null;
            JSONArray messages = value != null ? value.optJSONArray("messages") : null;
            return messages != null && messages.length() > 0 ? messages.getJSONObject(0).optString("from", "") : "";
        } catch (Exception e) {
            // Malformed JSON also gives "" instead of failing the request.
            return "";
        }
    }

    /**
     * Sends a chat message to the user's mobile number. chatObj, when given, is the chat event
     * (type text, note or attachment) the text is made from; private notes are not sent.
     */
    public void sendChatMessage(Long userID, String message, JSONObject chatObj) throws Exception {
        // Without chatObj, or with a type other than text, note or attachment, the given message
        // is sent unchanged.
        String text = message;
        if (chatObj != null) {
            SDResourceBundle bnd = new SDResourceBundle(userID);
            String type = chatObj.optString("type");
            // The sender's name comes from user.id; with no user object the name passed to the
            // bundle text is empty.
            String from = chatObj.optJSONObject("user") != null ? ServiceDeskUtil.getInstance().getUserName(chatObj.getJSONObject("user").getLong("id")) : "";
            JSONObject note = chatObj.optJSONObject("chat_note");
            if ("text".equals(type)) {
                text = bnd.getString("bot.chat.technician.says", new Object[]{from}) + ":\n" + chatObj.optString("text");
            } else if ("note".equals(type)) {
                // Notes go out only when chat_note.is_shared is 1; a private or absent note
                // returns quietly, before the number lookup or any call.
                if (note == null || note.optInt("is_shared", 0) != 1) {
                    return;
                }
                text = bnd.getString("request.note-add", new Object[]{from}) + ":\n" + note.optString("note");
            } else if ("attachment".equals(type)) {
                // getJSONObject throws when attachments is missing, so an attachment event without
                // it fails the whole send.
                JSONObject attachment = chatObj.getJSONObject("attachments");
                // content_url is appended straight after the web URL, so it needs its own leading
                // slash.
                text = bnd.getString("chat.attachment.added.by.user", new Object[]{from}) + ":\n" + attachment.optString("name") + " "
                        + ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + attachment.optString("content_url");
            }
        }
        String mobile = mobileNumber(userID);
        // A user without a usable number is skipped with a warning, not an exception.
        if (mobile == null) {
            logger.log(Level.WARNING, "User {0} has no mobile number; WhatsApp message not sent", userID);
            return;
        }
        JSONObject payload = new JSONObject();
        payload.put("messaging_product", "whatsapp");
        payload.put("to", mobile);
        payload.put("type", "text");
        payload.put("text", new JSONObject().put("body", text));
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + ServiceDeskServer.getSetting("whatsapp.api.key", ""));
        String url = ServiceDeskServer.getSetting("whatsapp.url", "http://localhost:8686") + "/messages";
        OutsideServerCall.Response response = OutsideServerCall.call("POST", url, headers, "application/json", payload.toString());
        // Unlike the missing-number case, a refused send throws, carrying the status and the
        // response body.
        if (!response.isSuccess()) {
            throw new Exception("WhatsApp message to user " + userID + " failed: " + response.status + " " + response.body);
        }
    }

    private String mobileNumber(Long userId) {
        DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
        // A user missing from the cache, or one without an AaaContactInfo row, has no number.
        if (userDO == null || !userDO.containsTable("AaaContactInfo")) {
            return null;
        }
        String mobile = (String) userDO.getFirstValue("AaaContactInfo", "MOBILE");
        if (mobile == null || mobile.trim().isEmpty()) {
            return null;
        }
        // Brackets, plus signs, underscores, hyphens and whitespace are removed, so "+44 (20)
        // 7946-0000" becomes "442079460000"; other characters, such as dots, stay.
        return mobile.replaceAll("[()+_\\-\\s]", "");
    }
}
