/*
 * Sends mail through the mail server and records notifications as rows of the Notification table.
 * Both public send methods lead into send, which sets the MailMessage headers and body and returns
 * the server's message id, or null on failure. Three record methods convert their different inputs
 * (loose Objects, an OutgoingMail, a mail JSON) to Long ids and strings, then share
 * addNotificationRow, which writes one timestamped row. The class also fills notification
 * templates from a map, finds a user's address for E-Mail or SMS, builds the escalation recipient
 * table and builds the request query that notifications read. Sending and recording are separate
 * calls; a send never records anything by itself.
 */
package com.adventnet.servicedesk.notification.util;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mailserver.MailMessage;
import com.calvodex.mailserver.MailServer;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.server.ServiceDeskServer;

/**
 * Sends the notification mails through the mail server, records them in the Notification
 * table, and finds who an escalation goes to.
 */
public class NotificationFactory {

    private static Logger logger = Logger.getLogger(NotificationFactory.class.getName());

    /**
     * Lazily created shared instance; no other state is kept, so one instance serves every caller.
     */
    private static NotificationFactory notificationFactory = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized NotificationFactory getInstance() {
        if (notificationFactory == null) {
            notificationFactory = new NotificationFactory();
        }
        return notificationFactory;
    }

    /**
     * Sends the mail (with its messageId as Message-ID when given, and its In-Reply-To); returns
     * its message id, null when it could not be sent.
     */
    public String sendMail(OutgoingMail mail) {
        // A null mail returns null without sending, the same result as a failed send.
        if (mail == null) {
            return null;
        }
        // The Message-ID comes from the mail's public messageId field; every other value comes
        // from its getters.
        return send(mail.getSender(), mail.getToAddress(), mail.getCcAddress(), mail.getBccAddress(), mail.getTitle(), mail.getDescription(), mail.getContentType(), mail.messageId, mail.getInReplyTo());
    }

    /**
     * Sends an HTML mail; returns its message id, null when it could not be sent.
     */
    public String sendMailNotificationAsHtml(String toAddress, String title, String content, Object attachments) {
        // Sender, Cc, Bcc, Message-ID and In-Reply-To are left empty, so send takes the configured
        // sender address and the mail always goes with an HTML body.
        return send(null, toAddress, null, null, title, content, "text/html", null, null);
    }

    private String send(String sender, String to, String cc, String bcc, String subject, String body, String contentType, String messageId, String inReplyTo) {
        try {
            MailMessage message = new MailMessage();
            // Angle brackets are added here, so messageId must be given without them: "abc@host"
            // becomes "<abc@host>".
            if (messageId != null) {
                message.setHeader("Message-ID", "<" + messageId + ">");
            }
            // A blank In-Reply-To is left out; any other value is trimmed and bracketed like the
            // Message-ID.
            if (inReplyTo != null && !inReplyTo.trim().isEmpty()) {
                message.setHeader("In-Reply-To", "<" + inReplyTo.trim() + ">");
            }
            // A null or blank sender falls back to the "mail.address" server setting, which has a
            // built-in default.
            message.setHeader("From", sender != null && !sender.trim().isEmpty() ? sender : ServiceDeskServer.getSetting("mail.address", "helpdesk@servicedesk.local"));
            // emptyToNull turns blank recipient fields into null header values instead of empty
            // ones.
            message.setHeader("To", emptyToNull(to));
            message.setHeader("Cc", emptyToNull(cc));
            message.setHeader("Bcc", emptyToNull(bcc));
            // A null subject is sent as an empty one.
            message.setHeader("Subject", subject == null ? "" : subject);
            // Only a content type starting with text/plain, in any case, gives a text body. A null
            // or any other type, text/html included, gives an HTML body, with a null body sent as
            // "".
            if (contentType != null && contentType.toLowerCase().startsWith("text/plain")) {
                message.setTextBody(body);
            } else {
                message.setHtmlBody(body == null ? "" : body);
            }
            // The id returned by the mail server becomes the method's result.
            return MailServer.getInstance().send(message);
        } catch (Exception e) {
            // Any failure, while building the message or while sending it, is logged and gives
            // null; callers test for null to know the mail did not go.
            logger.log(Level.SEVERE, "Mail \"" + subject + "\" to " + to + " could not be sent", e);
            return null;
        }
    }

    private static String emptyToNull(String value) {
        // Null, "" or whitespace-only gives null; any other value is returned unchanged, not
        // trimmed.
        return value == null || value.trim().isEmpty() ? null : value;
    }

    /**
     * Records a sent mail in the Notification table.
     */
    public Object populateNotificationTable(Object senderId, Object recipientId, String title, String content, String notificationType, String messageId, String toAddress, Object ccAddress, Object moduleId, Object isSystemNotification, String module) {
        // Ids go through toLong, so a Number or a digit string is stored and anything else is
        // stored as null; ccAddress is stored by its string form.
        addNotificationRow(toLong(senderId), toLong(recipientId), title, content, notificationType, messageId, toAddress, ccAddress == null ? null : ccAddress.toString(), module, toLong(moduleId));
        // Always null; the outcome shows only in the table, or in the log on failure.
        return null;
    }

    /**
     * Records a sent mail of a module entity (mail.moduleId) in the Notification table.
     */
    public Object populateNotificationWithModule(OutgoingMail mail) {
        // The sender is the current user from ServiceDeskUtil, not a value of the mail; recipient
        // and module id are taken from the mail as they are.
        addNotificationRow(ServiceDeskUtil.getInstance().getUserId(), mail.getRecipientId(), mail.getTitle(), mail.getDescription(), mail.getNotificationType(), mail.messageId, mail.getToAddress(), mail.getCcAddress(), mail.getModule(), mail.moduleId);
        return null;
    }

    /**
     * Records a mail received about an entity (a reply of an approver) as a notification of
     * the entity.
     */
    public Object persistMailNotificationJSON(Object mailJSON, String notificationType, String module, Long entityId) {
        // Takes a JSONObject, or anything whose string form is JSON text; other input throws from
        // the JSONObject constructor, outside any catch in this method.
        JSONObject mail = mailJSON instanceof JSONObject ? (JSONObject) mailJSON : new JSONObject(String.valueOf(mailJSON));
        // The sender id is looked up from the address parsed out of "from"; a mail without "from"
        // passes "" to the parser. No recipient is recorded.
        Long senderId = ServiceDeskUtil.getInstance().getUserIdForMail(MailMessage.address(mail.optString("from", "")));
        // Keys missing from the mail JSON become null columns.
        addNotificationRow(senderId, null, mail.optString("subject", null), mail.optString("description", null), notificationType, mail.optString("message_id", null), mail.optString("to", null), mail.optString("cc", null), module, entityId);
        return null;
    }

    private void addNotificationRow(Long senderId, Long recipientId, String title, String description, String notificationType, String messageId, String to, String cc, String module, Long moduleId) {
        try {
            // Each call builds a fresh DataObject holding just this one row and adds it.
            DataObject notificationDO = DataAccessUtil.getInstance().constructDataObject();
            Row row = new Row("Notification");
            row.set("NOTIFICATIONTYPE", notificationType);
            row.set("MODULE", module);
            row.set("MODULEID", moduleId);
            row.set("SENDERID", senderId);
            row.set("RECIPIENTID", recipientId);
            row.set("NOTIFICATIONTITLE", title);
            row.set("DESCRIPTION", description);
            row.set("MESSAGEID", messageId);
            row.set("TOADDRESS", to);
            row.set("CCADDRESS", cc);
            // The date is the time of recording in epoch milliseconds, not the time the mail was
            // sent.
            row.set("NOTIFICATIONDATE", System.currentTimeMillis());
            notificationDO.addRow(row);
            DataAccessUtil.getInstance().add(notificationDO);
        } catch (Exception e) {
            // Failures are logged and not rethrown, so the public record methods return normally
            // even when no row was written.
            logger.log(Level.SEVERE, "Notification \"" + title + "\" could not be recorded", e);
        }
    }

    /**
     * Subject and content of a notification template with its $Variables replaced by the values
     * of the given map.
     */
    public String[] getNotificationContent(String notificationName, Object details) {
        // Two empty strings are the result for an unknown template or a failure, so callers always
        // get a two-element array.
        String[] result = new String[]{"", ""};
        try {
            DataObject notificationDO = NotificationUtil.getInstance().getNotificationDetails(notificationName);
            if (notificationDO == null) {
                return result;
            }
            // Only the first NotificationContent row of the template is used.
            Row row = notificationDO.getFirstRow("NotificationContent");
            String subject = (String) row.get("SUBJECT");
            String content = (String) row.get("CONTENT");
            // Details that are not a Map leave the $variables of the template untouched.
            if (details instanceof Map) {
                // Each entry replaces the variable named by its key with its value, as in the
                // $POID key "POID". The content uses the four-argument form with true; the subject
                // uses the three-argument form.
                for (Object entryObj : ((Map) details).entrySet()) {
                    Map.Entry entry = (Map.Entry) entryObj;
                    subject = StringUtil.getInstance().replaceNotificationVariable(subject, entry.getValue(), String.valueOf(entry.getKey()));
                    content = StringUtil.getInstance().replaceNotificationVariable(content, entry.getValue(), String.valueOf(entry.getKey()), true);
                }
            }
            // Null subject or content becomes "".
            result[0] = subject == null ? "" : subject;
            result[1] = content == null ? "" : content;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while building notification " + notificationName, e);
        }
        return result;
    }

    /**
     * The address a user is notified at: the mail address for "E-Mail", the SMS mail address
     * (else the mobile number) for "SMS".
     */
    public String getNotifyToAddress(Object userId, String mode) {
        // toLong accepts a Number or a digit string, so both 42L and " 42 " find user 42; anything
        // else returns null.
        Long id = toLong(userId);
        if (id == null) {
            return null;
        }
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // Only the exact mode "SMS" selects the SMS path; any other mode, null included, gives the
        // mail address.
        if ("SMS".equals(mode)) {
            try {
                Object smsAddress = DBUtilities.getInstance().getResultObject("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), id, 0), "SMSMAILID");
                // A null or blank SMSMAILID counts as missing.
                if (smsAddress != null && !smsAddress.toString().trim().isEmpty()) {
                    return smsAddress.toString();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while reading the SMS address of user " + id, e);
            }
            // Reached both when there is no SMS address and when reading it failed, so the mobile
            // number is the fallback in either case.
            return sdUtil.getUserMobileNo(id);
        }
        return sdUtil.getUserEMailID(id);
    }

    /**
     * True when the escalation names users or roles to notify (EscalateToN).
     */
    public boolean checkForEscalateToID(Long escalateToId) {
        if (escalateToId == null) {
            return false;
        }
        try {
            // True as soon as any EscalateToN row carries this id.
            return DBUtilities.getInstance().getResultObject("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToId, 0), "ESCALATETOID") != null;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading escalation " + escalateToId, e);
            return false;
        }
    }

    /**
     * The users of an escalation (EscalateToN) with their addresses for the mode, user id to
     * address.
     */
    public Hashtable getUsersToNofity(Long escalateToId, String mode) {
        // A Hashtable allows no null keys or values, which is why users without an id or an
        // address are skipped below.
        Hashtable users = new Hashtable();
        if (escalateToId == null) {
            return users;
        }
        try {
            DataObject escalationDO = DataAccessUtil.getInstance().get("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToId, 0));
            Iterator rows = escalationDO == null ? null : escalationDO.getRows("EscalateToN");
            while (rows != null && rows.hasNext()) {
                Row row = (Row) rows.next();
                Long userId = toLong(row.get("USERID"));
                // Rows without a USERID are skipped.
                if (userId == null) {
                    continue;
                }
                // Each user is resolved in the given mode, so with "SMS" the value is the SMS
                // address or the mobile number.
                String address = getNotifyToAddress(userId, mode);
                // Users without a usable address are left out, so the table can hold fewer entries
                // than there are rows.
                if (address != null && !address.trim().isEmpty()) {
                    users.put(userId, address);
                }
            }
        } catch (Exception e) {
            // On failure the table keeps the users added before it.
            logger.log(Level.SEVERE, "Exception while reading the users of escalation " + escalateToId, e);
        }
        return users;
    }

    /**
     * The query of the data a request notification needs: the request, its states, group,
     * description and resolution.
     */
    public SelectQuery getSelectQuery(String module, Long entityId) {
        // WorkOrderStates is the only inner join, so a request without a states row is not
        // returned; queue, description and resolution are left joins and may be absent. The query
        // is only built here, not run.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sq.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("WorkOrder", "WorkOrderToDescription", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("WorkOrder", "RequestResolution", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        sq.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        sq.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*"));
        sq.addSelectColumn(Column.getColumn("WorkOrderToDescription", "*"));
        sq.addSelectColumn(Column.getColumn("RequestResolution", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), entityId, 0));
        return sq;
    }

    /**
     * Numbers are truncated to long, so 2.9 gives 2. Strings must be an optional minus sign and
     * digits after trimming: " 42 " gives 42, while "4.2" or "abc" gives null. A digit string
     * beyond the long range still throws from Long.valueOf.
     */
    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        return text.matches("-?\\d+") ? Long.valueOf(text) : null;
    }
}
