/*
 * Stores an incoming mail that answers a record of a custom module as a notification of that
 * record. getInstance keeps one handler per module name in a concurrent map, so concurrent callers
 * for the same module share one instance. handleMailObject reads the record id and approval id
 * from the mail's approvalMap and hands the mail's JSON to NotificationFactory.
 */
package com.calvodex.servicedesk.mailutils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.servicedesk.mail.core.IncomingMail;

/**
 * Keeps a mail that belongs to a record of a custom module with that record's notifications.
 */
public class CustomModuleMailHandler {
    private static Logger logger = Logger.getLogger(CustomModuleMailHandler.class.getName());

    private static final ConcurrentHashMap<String, CustomModuleMailHandler> HANDLERS = new ConcurrentHashMap<>();

    private final String module;

    private CustomModuleMailHandler(String module) {
        this.module = module;
    }

    public static CustomModuleMailHandler getInstance(String module) {
        return HANDLERS.computeIfAbsent(module, CustomModuleMailHandler::new);
    }

    /**
     * Stores the mail with the record it answers (an approver's reply names the record in its
     * approval details).
     */
    public void handleMailObject(IncomingMail incomingMail) throws FetcherException {
        Long entityId = (Long) incomingMail.approvalMap.get("entityId");
        // A mail whose approvalMap lacks entityId is rejected with FetcherException rather than
        // stored without a record.
        if (entityId == null) {
            throw new FetcherException("Mail " + incomingMail.getMessageId() + " names no record of module " + module);
        }
        // Any approvalid makes the mail an "approver_reply"; without one it is kept as a
        // "conversation".
        String type = incomingMail.approvalMap.get("approvalid") != null ? "approver_reply" : "conversation";
        NotificationFactory.getInstance().persistMailNotificationJSON(incomingMail.getJSONObject(), type, module, entityId);
        logger.log(Level.INFO, "Mail {0} kept with {1} {2}", new Object[]{incomingMail.getMessageId(), module, entityId});
    }
}
