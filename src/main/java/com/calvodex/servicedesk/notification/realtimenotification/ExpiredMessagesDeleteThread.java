/*
 * A Runnable meant to run periodically. With the default helpdesk id set on its thread, it asks
 * ChatUtil to drop expired in-memory chat messages and NotificationUtil to drop expired queued
 * messages, both against one timestamp.
 */
package com.calvodex.servicedesk.notification.realtimenotification;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.utils.ChatUtil;

/**
 * Periodic cleaner of the real-time channel: drops chat requests and transfers nobody answered
 * in time (ChatUtil handles what that means for the chat) and messages nobody fetched.
 */
public class ExpiredMessagesDeleteThread implements Runnable {
    private static Logger logger = Logger.getLogger(ExpiredMessagesDeleteThread.class.getName());

    public void run() {
        long now = System.currentTimeMillis();
        try {
            // The helpdesk id lives in a thread-local; it is set before the sweeps and cleared in
            // finally, so the thread does not carry it into later work.
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            int count = ChatUtil.getInstance().removeExpiredChatMemoryMessages(now);
            if (count > 0) {
                logger.log(Level.INFO, "{0} expired chat messages removed", count);
            }
            NotificationUtil.getInstance().removeExpiredPendingMessages(now);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Expired messages could not be removed", t);
        } finally {
            MDHThreadLocal.remove();
        }
    }
}
