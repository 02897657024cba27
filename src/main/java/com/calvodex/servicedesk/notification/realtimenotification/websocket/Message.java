/*
 * A value object for one real-time event. The constructor stamps creationTime, and getExpiry
 * derives the absolute expiry that NotificationUtil uses to filter queued messages. techList and
 * toUserId select which technicians see kept chat messages, and toJSON shapes what
 * NotificationServlet returns.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A real-time message pushed to signed-in users, e.g. a chat event. It lives expiryTime
 * milliseconds after its creation (0: no expiry).
 */
public class Message {
    private String message;
    private long expiryTime;
    private String from;
    private String module;
    private String type;
    private String id;
    /**
     * Boxed, but set to the current time by the constructor; setCreationTime moves the expiry
     * along with it.
     */
    private Long creationTime;
    /**
     * A raw list of user ids; getUserChatMemoryMessages matches a user with contains on a String,
     * so the elements must be Strings to match.
     */
    private ArrayList techList;
    private String toUserId;
    private Long chatInfoId;
    private String chatType;

    /**
     * @param message    the payload, usually JSON text
     * @param expiryTime how long the message lives, in milliseconds (0: no expiry)
     * @param from       the sending user's id
     * @param module     what the message is about, e.g. "chat"
     * @param type       the event, e.g. "new_chat_request"
     * @param id         the id of the record, e.g. the chat id
     */
    public Message(String message, long expiryTime, String from, String module, String type, String id) {
        this.message = message;
        this.expiryTime = expiryTime;
        this.from = from;
        this.module = module;
        this.type = type;
        this.id = id;
        this.creationTime = System.currentTimeMillis();
    }

    public String getMessage() {
        return message;
    }

    public String getFrom() {
        return from;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public Long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Long creationTime) {
        this.creationTime = creationTime;
    }

    /** The time the message expires, or 0 when it never does. */
    public long getExpiry() {
        // Example: created at 1,000,000 ms with expiryTime 30,000 gives 1,030,000; expiryTime 0
        // gives 0, which callers read as never expiring.
        return expiryTime == 0L ? 0L : creationTime + expiryTime;
    }

    public ArrayList getTechList() {
        return techList;
    }

    public void setTechList(ArrayList techList) {
        this.techList = techList;
    }

    public String getToUserId() {
        return toUserId;
    }

    public void setToUserId(String toUserId) {
        this.toUserId = toUserId;
    }

    public void setChatInfoId(Long chatInfoId) {
        this.chatInfoId = chatInfoId;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }

    /** The message as delivered to a client. */
    public JSONObject toJSON() {
        // techList and toUserId are never sent; in org.json, putting a null value removes the key,
        // so chat_info_id and chat_type are absent until their setters are called.
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("module", module);
        json.put("type", type);
        json.put("message", message);
        json.put("from", from);
        json.put("creation_time", creationTime);
        json.put("expiry", getExpiry());
        json.put("chat_info_id", chatInfoId);
        json.put("chat_type", chatType);
        return json;
    }
}
