/*
 * HTTP polling endpoint and push entry point for the real-time channel. A GET identifies the user,
 * marks it connected and applies any subscribe or unsubscribe. It then drains the user's queued
 * messages from NotificationUtil into a JSON reply. The static sendUserMessage methods only queue
 * messages, so delivery happens at the recipient's next poll.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The real-time channel of the web client. A signed-in client fetches (GET) the messages waiting
 * for its user; the fetch also keeps the user connected. Parameters subscribe / unsubscribe name
 * a channel to listen to (e.g. request##12). Server code pushes with sendUserMessage.
 */
public class NotificationServlet extends HttpServlet {
    private static Logger logger = Logger.getLogger(NotificationServlet.class.getName());

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Long userId = null;
        try {
            userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
        } catch (Exception e) {
            logger.log(Level.WARNING, "The signed-in user could not be read", e);
        }
        if (userId == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        String user = userId.toString();
        NotificationUtil util = NotificationUtil.getInstance();
        // Touched before anything else, so every authorised poll counts as activity even when it
        // returns nothing.
        util.touch(user);
        if (request.getParameter("subscribe") != null) {
            util.subscribe(request.getParameter("subscribe"), user);
        }
        // Unsubscribe runs after subscribe, so naming the same channel in both leaves the user out
        // of it.
        if (request.getParameter("unsubscribe") != null) {
            util.unsubscribe(request.getParameter("unsubscribe"), user);
        }
        JSONArray messages = new JSONArray();
        // takeMessages removes the user's whole queue, so each message is returned by at most one
        // poll.
        for (Message m : util.takeMessages(user)) {
            messages.put(m.toJSON());
        }
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        // The body has the shape {"messages": [...]}, with an empty array when nothing is waiting.
        response.getWriter().print(new JSONObject().put("messages", messages).toString());
    }

    /** Sends the message to one user. */
    public static void sendUserMessage(String userId, Message message) {
        // Messages are queued whether or not the user is connected; a null id is ignored.
        if (userId != null) {
            NotificationUtil.getInstance().deliver(userId, message);
        }
    }

    /** Sends the message to every user of the list (ids as String). */
    public static void sendUserMessage(ArrayList userIds, Message message) {
        sendUserMessage(userIds, message, null);
    }

    /** Sends the message to every user of the list except one. */
    public static void sendUserMessage(ArrayList userIds, Message message, String excludeUserId) {
        if (userIds == null) {
            return;
        }
        for (Object userId : userIds) {
            // Ids are compared as strings, so both Long and String entries match excludeUserId; a
            // null excludeUserId excludes nobody.
            if (userId != null && !userId.toString().equals(excludeUserId)) {
                NotificationUtil.getInstance().deliver(userId.toString(), message);
            }
        }
    }
}
