/*
 * Turns an incoming mail into request data. handleMailObject drops bounces and approver replies
 * that name an approval. findRequest then looks for the request the mail answers: first in
 * approvalMap, then by matching In-Reply-To and References against Message-IDs of request
 * notifications, then against Message-IDs of mails that opened requests. A match becomes a
 * conversation through RequestMailUtil, and no match opens a new request. createRequest also
 * records the mail's Message-ID and recipients, so later replies are found by the same lookup.
 */
package com.calvodex.servicedesk.mailutils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mailserver.MailMessage;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.mail.bean.MailThreadedReason;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.server.ServiceDeskServer;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Handles a mail that is not an approval decision: a reply to a mail of a request becomes a
 * conversation of that request, any other mail opens a new request. Bounces are dropped.
 */
public class DefaultMailHandler {
    private static Logger logger = Logger.getLogger(DefaultMailHandler.class.getName());

    private static DefaultMailHandler defaultHandler = new DefaultMailHandler();

    private DefaultMailHandler() {
    }

    public static DefaultMailHandler getInstance() {
        return defaultHandler;
    }

    public void handleMailObject(IncomingMail incomingMail) throws FetcherException {
        // Boolean.TRUE.equals treats a null flag as false, so a mail with isBouncedMail unset goes
        // on.
        if (Boolean.TRUE.equals(incomingMail.isBouncedMail)) {
            logger.log(Level.INFO, "Mail {0} from {1} is a bounce or an automatic reply; no request is made of it", new Object[]{incomingMail.getMessageId(), incomingMail.getFromAddress()});
            return;
        }
        // Only approver replies that carry an approvalid stop here; an approver reply without one
        // is threaded or opens a request like any other mail.
        if (Boolean.TRUE.equals(incomingMail.isApproverReply) && incomingMail.approvalMap.get("approvalid") != null) {
            logger.log(Level.INFO, "The approver''s reply {0} is already kept with its {1}", new Object[]{incomingMail.getMessageId(), incomingMail.approvalMap.get("module")});
            return;
        }
        try {
            Long requestId = findRequest(incomingMail);
            if (requestId != null) {
                // The RequestMail is set as moduleBean with parentId before the call, because
                // addConversationViaAPI takes the request id from there and rejects a mail without
                // it.
                RequestMail requestMail = new RequestMail(incomingMail);
                incomingMail.module = "request";
                incomingMail.moduleBean = requestMail;
                requestMail.parentId = requestId;
                requestMail.isThreaded = true;
                requestMail.threadedReason = MailThreadedReason.IRT_NOTIFY;
                RequestMailUtil.getInstance().addConversationViaAPI(incomingMail);
            } else {
                createRequest(incomingMail);
            }
        } catch (FetcherException e) {
            throw e;
        } catch (Exception e) {
            throw new FetcherException("Mail " + incomingMail.getMessageId() + " could not be processed", e);
        }
    }

    /**
     * The request a reply belongs to: the request of an approval it answers, or the request of a
     * mail it answers (a request notification or the mail the request was opened from).
     */
    private Long findRequest(IncomingMail incomingMail) throws Exception {
        // An approval reply for the request module already carries the request id, so no query
        // runs; approvals of other modules go on to the Message-ID search.
        if ("request".equals(incomingMail.approvalMap.get("module")) && incomingMail.approvalMap.get("entityId") != null) {
            return (Long) incomingMail.approvalMap.get("entityId");
        }
        // LinkedHashSet drops duplicates and keeps In-Reply-To first; e.g. In-Reply-To <a> with
        // References <x>, <a> gives [<a>, <x>].
        Set<String> ids = new LinkedHashSet<>();
        if (incomingMail.getInReplyTo() != null) {
            ids.add(incomingMail.getInReplyTo());
        }
        ids.addAll(incomingMail.getMailMessage().getReferences());
        if (ids.isEmpty()) {
            return null;
        }
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("Notify_WorkOrder"));
        query.addJoin(new Join("Notify_WorkOrder", "RequestNotification", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 2));
        query.addSelectColumn(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"));
        query.addSelectColumn(Column.getColumn("Notify_WorkOrder", "WORKORDERID"));
        query.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONID"));
        query.addSelectColumn(Column.getColumn("RequestNotification", "MESSAGEID"));
        // The ids are compared with MESSAGEID of RequestNotification, joined to Notify_WorkOrder
        // for the request. When several notifications match, getFirstValue takes whichever row
        // comes first.
        query.setCriteria(new Criteria(Column.getColumn("RequestNotification", "MESSAGEID"), ids.toArray(), 8));
        DataObject notifications = DataAccessUtil.getInstance().get(query);
        if (notifications.containsTable("Notify_WorkOrder")) {
            return (Long) notifications.getFirstValue("Notify_WorkOrder", "WORKORDERID");
        }
        // Only when no notification matched are the ids compared with the Message-IDs
        // createRequest stores, so a reply to the opening mail still finds its request.
        DataObject opened = DataAccessUtil.getInstance().get("WO_TO_MESSAGEID", new Criteria(Column.getColumn("WO_TO_MESSAGEID", "MESSAGEID"), ids.toArray(), 8));
        if (opened.containsTable("WO_TO_MESSAGEID")) {
            return (Long) opened.getFirstValue("WO_TO_MESSAGEID", "WORKORDERID");
        }
        return null;
    }

    /**
     * Opens a request from the mail through the request API (sender as requester), and keeps
     * the mail's Message-ID and recipients with it so that replies and Cc notifications follow.
     */
    private void createRequest(IncomingMail incomingMail) throws Exception {
        JSONObject requester = new JSONObject();
        requester.put("email_id", incomingMail.getFromAddress());
        JSONObject input = new JSONObject();
        String subject = incomingMail.getSubject();
        input.put("subject", subject.trim().isEmpty() ? "(no subject)" : subject);
        input.put("description", incomingMail.htmlContent);
        input.put("requester", requester);

        // The request is added as the system user, with the requester given only by the sender's
        // address; the returned id keys every row written below.
        APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("request", "/requests", input, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, false, null, false, false);
        if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            throw new FetcherException("No request could be opened from mail " + incomingMail.getMessageId() + ": " + apiRequest.er.getResultJSON(EntityOperation.ADD));
        }
        Long requestId = apiRequest.er.getResultJSON(EntityOperation.ADD).getJSONObject("request").getLong("id");
        logger.log(Level.INFO, "Request {0} opened from mail {1}", new Object[]{requestId, incomingMail.getMessageId()});

        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        // Without a Message-ID no WO_TO_MESSAGEID row is written, so replies can then reach this
        // request only through notification Message-IDs.
        if (incomingMail.getMessageId() != null) {
            Row messageRow = new Row("WO_TO_MESSAGEID");
            messageRow.set("WORKORDERID", requestId);
            messageRow.set("MESSAGEID", incomingMail.getMessageId());
            dobj.addRow(messageRow);
        }
        MailMessage mail = incomingMail.getMailMessage();
        String helpdeskAddress = ServiceDeskServer.getSetting("mail.address", "helpdesk@servicedesk.local");
        boolean addressedToHelpdesk = false;
        List<String[]> recipients = new ArrayList<>();
        for (String to : MailMessage.addresses(mail.getTo())) {
            recipients.add(new String[]{to, "TO"});
            addressedToHelpdesk |= to.equalsIgnoreCase(helpdeskAddress);
        }
        for (String cc : MailMessage.addresses(mail.getCc())) {
            recipients.add(new String[]{cc, "CC"});
            addressedToHelpdesk |= cc.equalsIgnoreCase(helpdeskAddress);
        }
        // When the help desk address (mail.address setting, compared case-insensitively) was in
        // neither To nor Cc, the mail reached it as Bcc, and a BCC row is added; MailAPI.isBccMail
        // reads exactly this row.
        if (!addressedToHelpdesk) {
            recipients.add(new String[]{helpdeskAddress, "BCC"});
        }
        for (String[] recipient : recipients) {
            // The help desk's own To or Cc entries are not stored. E.g. To: help desk, Cc: one
            // colleague gives a single CC row for the colleague.
            if (recipient[0].equalsIgnoreCase(helpdeskAddress) && !"BCC".equals(recipient[1])) {
                continue;
            }
            Row row = new Row("WorkOrder_Recipients");
            row.set("WORKORDERID", requestId);
            row.set("RECIPIENT_EMAIL", recipient[0]);
            row.set("TO_CC_BCC", recipient[1]);
            dobj.addRow(row);
        }
        // All rows go in one add; with no Message-ID and no stored recipients nothing is written.
        if (!dobj.isEmpty()) {
            DataAccessUtil.getInstance().add(dobj);
        }
    }
}
