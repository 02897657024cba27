/*
 * Handles user mentions in notes. One cached instance per module name rewrites the mention markers
 * in a note into user names, and later sends bot notifications to the mentioned users. A static
 * helper keeps one NotesTransientObject on the API request, so that every step of the note
 * handling for that request shares the same state.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONObject;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.SDPBotUtil;

/**
 * Notes of a module (e.g. "request"): mentions of technicians in a note and the notifications
 * sent to them.
 */
public class NotesAPIUtil {

    private static Logger logger = Logger.getLogger(NotesAPIUtil.class.getName());
    /**
     * One instance per module name; the map is filled only inside the synchronized getInstance.
     */
    private static final Map<String, NotesAPIUtil> INSTANCES = new HashMap<>();

    private final String module;

    private NotesAPIUtil(String module) {
        this.module = module;
    }

    public static synchronized NotesAPIUtil getInstance(String module) {
        return INSTANCES.computeIfAbsent(module, NotesAPIUtil::new);
    }

    /**
     * The note state of the request, stored on it when first asked for.
     */
    public static NotesTransientObject getNotesTransientObjFromAPIRequest(Object request) {
        // Anything that is not an APIRequest, null included, gets a fresh object that is not
        // stored, so changes to it are not kept.
        if (!(request instanceof APIRequest)) {
            return new NotesTransientObject();
        }
        APIRequest apiRequest = (APIRequest) request;
        NotesTransientObject transientObj = (NotesTransientObject) apiRequest.getTransientValue("NOTES_TRANSIENT_OBJECT");
        // Created once and stored, so later calls for the same request return the same object.
        if (transientObj == null) {
            transientObj = new NotesTransientObject();
            apiRequest.setTransientValue("NOTES_TRANSIENT_OBJECT", transientObj);
        }
        return transientObj;
    }

    /**
     * Replaces each mention {@userId} in the note by "@" and the user's name; a mention of a user
     * that does not exist is removed.
     */
    public String parseAndValidateUserMentions(String note) throws Exception {
        if (note == null) {
            return null;
        }
        Matcher matcher = ChatUtil.MENTION_PATTERN.matcher(note);
        StringBuffer parsed = new StringBuffer();
        while (matcher.find()) {
            // Group 1 of the mention pattern must parse as a long; otherwise NumberFormatException
            // ends the parse.
            String userName = ServiceDeskUtil.getInstance().getUserName(Long.valueOf(matcher.group(1)));
            // An unknown user or an empty name removes the mention, so "hi {@7}" with no user 7
            // becomes "hi ".
            String replacement = userName != null && !userName.isEmpty() ? "@" + userName : "";
            // quoteReplacement stops a "$" or "\" in a user name from being read as a group
            // reference.
            matcher.appendReplacement(parsed, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(parsed);
        return parsed.toString();
    }

    public void sendTechSpaceNotification(String operation, String entityKey, Long entityId, ArrayList<Long> mentionedUsers) throws Exception {
        sendTechSpaceNotification(operation, entityKey, entityId, mentionedUsers, null);
    }

    /**
     * Tells the technicians mentioned in a note of the record about it through the bot of the
     * integrated chat application. notification, when given, is the notification to send
     * ({"notification": {"module", "type", "module_id"...}}); otherwise a note mention of the
     * record is sent.
     */
    public void sendTechSpaceNotification(String operation, String entityKey, Long entityId, ArrayList<Long> mentionedUsers, JSONObject notification) throws Exception {
        if (mentionedUsers == null || mentionedUsers.isEmpty()) {
            return;
        }
        // Only "request" is mapped, to "Request"; every other key is passed to the bot unchanged.
        String entityModule = "request".equals(entityKey) ? "Request" : entityKey;
        for (Long userId : mentionedUsers) {
            // Each user is handled in its own try, so a failure for one user is logged and the
            // remaining users are still notified.
            try {
                if (notification != null) {
                    // A fresh JSONObject is built for each user from the string form, so every
                    // send starts from the caller's content and the caller's object is not handed
                    // to the bot.
                    SDPBotUtil.getInstance().sendUserNotifications(new JSONObject(notification.toString()), userId);
                } else {
                    // The notification kind is this instance's module plus "-notes-mention", for
                    // example "request-notes-mention".
                    SDPBotUtil.getInstance().notifyUser(entityModule, entityId, module + "-notes-mention", userId);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while notifying user " + userId + " mentioned in a note (" + operation + ") of " + entityKey + " " + entityId, e);
            }
        }
    }
}
