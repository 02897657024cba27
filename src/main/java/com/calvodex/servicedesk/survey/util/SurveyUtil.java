/*
 * Picks the survey to send, keeps a SurveyLink row with a random key per request and user, builds
 * the survey page URL from it and mails it. getSurveyUrl and sendTicketSurvey both go through
 * getOrCreateLink, which reuses an unanswered link or creates one for the first enabled survey.
 * sendLinkMail mails a link, then stamps SENTTIME on the link and SURVEYSTATUS on the request.
 * Links left with SENTTIME null, because mail was off or sending failed, are picked up later by
 * startSendingMail. The public methods catch their errors and answer empty results or status text.
 */
package com.calvodex.servicedesk.survey.util;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;

/**
 * Satisfaction surveys of closed requests. The surveys are SurveyDefinition rows (SURVEYID, NAME,
 * ISENABLED, DISPLAY_ORDER); the first enabled one in display order is the one sent. Each
 * survey sent for a request to a user is a SurveyLink row (LINKID, SURVEYID, WORKORDERID,
 * USERID, LINKKEY, CREATEDTIME, SENTTIME, RESPONDEDTIME): the link's key opens the survey page
 * (/survey/SurveyResponse.jsp) for that request without signing in. A link whose mail has not
 * gone out yet (SENTTIME null) is sent by startSendingMail.
 */
public class SurveyUtil {

    private static Logger logger = Logger.getLogger(SurveyUtil.class.getName());

    private static final String SURVEY_PAGE = "/survey/SurveyResponse.jsp";

    private static SurveyUtil surveyUtil = null;

    private SurveyUtil() {
    }

    public static synchronized SurveyUtil getInstance() {
        if (surveyUtil == null) {
            surveyUtil = new SurveyUtil();
        }
        return surveyUtil;
    }

    /** The enabled surveys in display order: [{"id", "name"}]; empty when none is configured. */
    public JSONArray getSurveyOrder() {
        JSONArray order = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SurveyDefinition"));
            query.addSelectColumn(Column.getColumn("SurveyDefinition", "*"));
            query.setCriteria(new Criteria(Column.getColumn("SurveyDefinition", "ISENABLED"), Boolean.TRUE, 0));
            // Sorted by DISPLAY_ORDER with ties broken by SURVEYID, so index 0 of the result is
            // the survey that new links use.
            query.addSortColumn(new SortColumn(Column.getColumn("SurveyDefinition", "DISPLAY_ORDER"), true));
            query.addSortColumn(new SortColumn(Column.getColumn("SurveyDefinition", "SURVEYID"), true));
            DataObject surveyDO = DataAccessUtil.getInstance().get(query);
            Iterator rows = surveyDO.containsTable("SurveyDefinition") ? surveyDO.getRows("SurveyDefinition") : null;
            while (rows != null && rows.hasNext()) {
                Row row = (Row) rows.next();
                // A null NAME is stored as JSONObject.NULL because org.json's put drops a key
                // whose value is null.
                order.put(new JSONObject().put("id", row.get("SURVEYID")).put("name", row.get("NAME") == null ? JSONObject.NULL : row.get("NAME")));
            }
        } catch (Exception e) {
            // On failure the surveys read so far, possibly none, are returned, and callers treat
            // an empty array as no survey configured.
            logger.log(Level.WARNING, "Unable to read the surveys", e);
        }
        return order;
    }

    /**
     * The survey page link for the request and user (the open link when there is one, else a new
     * one); empty text when no survey is configured.
     */
    public Object getSurveyUrl(Long woId, Object userId) {
        try {
            // This can store a new SurveyLink row just to show the URL; a later send for the same
            // request and user reuses it while it stays unanswered.
            Row link = getOrCreateLink(woId, toLong(userId), false);
            return link == null ? "" : buildUrl(link);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to make the survey link of request " + woId, e);
            // Both "no survey" and any error give empty text.
            return "";
        }
    }

    /**
     * Sends the survey of the request to the user by mail. A survey already sent for the request
     * to that user is sent again only when resend is true (and the resend is written to the
     * request's history). When no outgoing mail is configured, the link is kept and sent by
     * startSendingMail. Answers a status message.
     */
    public String sendTicketSurvey(Object woId, Object userId, boolean resend) {
        Long requestId = toLong(woId);
        Long recipientId = toLong(userId);
        // toLong accepts numbers or numeric text; anything else counts as missing.
        if (requestId == null || recipientId == null) {
            return "Survey not sent: no request or user";
        }
        try {
            // Checked before getOrCreateLink so no link row is created when no survey is enabled.
            if (getSurveyOrder().length() == 0) {
                return "Survey not sent: no survey is configured";
            }
            // With resend true a new link with a new key is always created; the earlier link row
            // is kept.
            Row link = getOrCreateLink(requestId, recipientId, resend);
            if (link == null) {
                return "Survey not sent: no survey is configured";
            }
            // An unanswered link that was already mailed stops here unless resend is set. Once the
            // user has answered, no open link is found, so a new link is created and mailed.
            if (link.get("SENTTIME") != null && !resend) {
                return "Survey already sent for request " + requestId + " to user " + recipientId;
            }
            if (!ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
                // The link is already stored with SENTTIME null, and that is what lets
                // startSendingMail send it later.
                return "Survey queued for request " + requestId + ": outgoing mail is not configured";
            }
            boolean sent = sendLinkMail(link);
            // History is written only after a successful resend; a failed resend leaves its new
            // link pending.
            if (sent && resend) {
                addResendHistory(requestId);
            }
            return sent ? "Survey sent for request " + requestId + " to user " + recipientId : "Survey not sent for request " + requestId + ": the user has no mail address";
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to send the survey of request " + requestId, e);
            return "Survey not sent for request " + requestId + ": " + e.getMessage();
        }
    }

    /** Sends the mail of every survey link not sent yet. Answers the number of mails sent. */
    public Object startSendingMail() {
        int sent = 0;
        try {
            // Returns 0 without reading any links while outgoing mail is off.
            if (!ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
                logger.log(Level.INFO, "Outgoing mail is not configured; pending surveys stay queued");
                return sent;
            }
            // Selects every link that was never mailed, whatever its request or user.
            DataObject linkDO = DataAccessUtil.getInstance().get("SurveyLink", new Criteria(Column.getColumn("SurveyLink", "SENTTIME"), null, 0));
            Iterator rows = linkDO.containsTable("SurveyLink") ? linkDO.getRows("SurveyLink") : null;
            while (rows != null && rows.hasNext()) {
                // Errors are caught per link so one bad link does not stop the others; it stays
                // pending for the next run.
                try {
                    if (sendLinkMail((Row) rows.next())) {
                        sent++;
                    }
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Unable to send a pending survey", e);
                }
            }
            logger.log(Level.INFO, "Pending surveys sent: {0}", sent);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to send the pending surveys", e);
        }
        return sent;
    }

    /**
     * The link of the request and user not yet answered; a new one (of the first survey) when
     * there is none or a new one is asked for. Null when no survey is configured.
     */
    private Row getOrCreateLink(Long woId, Long userId, boolean forceNew) throws Exception {
        // A null request returns null, which callers read as no survey configured.
        if (woId == null) {
            return null;
        }
        if (!forceNew) {
            // Looks for a link of this request and user with no response yet; if several exist,
            // the first row returned is used.
            Criteria criteria = new Criteria(Column.getColumn("SurveyLink", "WORKORDERID"), woId, 0)
                    .and(new Criteria(Column.getColumn("SurveyLink", "USERID"), userId, 0))
                    .and(new Criteria(Column.getColumn("SurveyLink", "RESPONDEDTIME"), null, 0));
            DataObject linkDO = DataAccessUtil.getInstance().get("SurveyLink", criteria);
            if (linkDO.containsTable("SurveyLink")) {
                return linkDO.getFirstRow("SurveyLink");
            }
        }
        JSONArray surveys = getSurveyOrder();
        if (surveys.length() == 0) {
            return null;
        }
        Row link = new Row("SurveyLink");
        // New links always use the first enabled survey at the time they are created.
        link.set("SURVEYID", surveys.getJSONObject(0).get("id"));
        link.set("WORKORDERID", woId);
        link.set("USERID", userId);
        // The key is a random UUID with its dashes removed, 32 hex digits, which the URL carries
        // as KEY.
        link.set("LINKKEY", UUID.randomUUID().toString().replace("-", ""));
        link.set("CREATEDTIME", System.currentTimeMillis());
        DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
        newDO.addRow(link);
        newDO = ResourcesUtil.getInstance().add(newDO);
        // The row is taken from the DataObject that add returns, not the one built here, which has
        // no LINKID set; sendLinkMail looks the link up again by LINKID.
        return newDO.getFirstRow("SurveyLink");
    }

    private String buildUrl(Row link) {
        String base = ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol();
        if (base == null) {
            // A missing base URL leaves a path-only link. A trailing slash is dropped so the page
            // path does not start with a doubled slash.
            base = "";
        } else if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        // The URL carries SURVEYID, the request as woID and the key, each inserted as its string
        // value.
        return base + SURVEY_PAGE + "?SURVEYID=" + link.get("SURVEYID") + "&woID=" + link.get("WORKORDERID") + "&KEY=" + link.get("LINKKEY");
    }

    /** Mails the link to its user and marks it (and the request) sent; false when the user has no address. */
    private boolean sendLinkMail(Row link) throws Exception {
        Long userId = (Long) link.get("USERID");
        Long woId = (Long) link.get("WORKORDERID");
        String toAddress = userId == null ? null : ServiceDeskUtil.getInstance().getUserEMailID(userId);
        // No user id or no usable address returns false before anything is read or sent, so the
        // link stays pending.
        if (toAddress == null || toAddress.trim().isEmpty()) {
            return false;
        }
        String title = "";
        DataObject woDO = DataAccessUtil.getInstance().get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0));
        // A missing request or a null title leaves the title empty in the message.
        if (woDO.containsTable("WorkOrder") && woDO.getFirstValue("WorkOrder", "TITLE") != null) {
            title = woDO.getFirstValue("WorkOrder", "TITLE").toString();
        }
        // The bundle is built for the recipient. Its subject and content patterns take the request
        // id as {0} and the title as {1}; the content pattern also takes the URL as {2}.
        SDResourceBundle bnd = new SDResourceBundle(userId);
        String url = buildUrl(link);
        // String.valueOf stops MessageFormat from formatting the id as a grouped number, so 12345
        // stays 12345 rather than 12,345.
        String subject = MessageFormat.format(bnd.getString("sdp.survey.mail.subject"), String.valueOf(woId), title);
        String content = MessageFormat.format(bnd.getString("sdp.survey.mail.content"), String.valueOf(woId), title, url);
        OutgoingMail mail = new OutgoingMailBuilder()
                .setToAddress(toAddress)
                .setRecipientId(userId)
                .setContentType("text/html")
                .setTitle(subject)
                .setDescription(content)
                .setNotificationType("Survey")
                .setModule("Request")
                .setSystemNotification(true)
                .build();
        String messageId = NotificationFactory.getInstance().sendMail(mail);
        // Without a message id the link is not marked sent, so startSendingMail tries it again.
        if (messageId == null) {
            return false;
        }
        // The link is read again by LINKID so SENTTIME is written to the stored row; if no row is
        // found, the step is skipped.
        DataObject linkDO = DataAccessUtil.getInstance().get("SurveyLink", new Criteria(Column.getColumn("SurveyLink", "LINKID"), link.get("LINKID"), 0));
        if (linkDO.containsTable("SurveyLink")) {
            Row row = linkDO.getFirstRow("SurveyLink");
            row.set("SENTTIME", System.currentTimeMillis());
            linkDO.updateRow(row);
            ResourcesUtil.getInstance().update(linkDO);
        }
        if (woDO.containsTable("WorkOrder")) {
            Row woRow = woDO.getFirstRow("WorkOrder");
            // The request's survey status is set on the WorkOrder row read earlier for the title.
            woRow.set("SURVEYSTATUS", "Sent");
            woDO.updateRow(woRow);
            ResourcesUtil.getInstance().update(woDO);
        }
        return true;
    }

    private void addResendHistory(Long woId) throws Exception {
        Row historyRow = new Row("WorkOrderHistory");
        historyRow.set("WORKORDERID", woId);
        // The history names as operation owner the user id that ServiceDeskUtil.getUserId answers.
        historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
        historyRow.set("OPERATION", "RESEND_SURVEY");
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
        DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
        historyDO.addRow(historyRow);
        ResourcesUtil.getInstance().add(historyDO);
    }

    private static Long toLong(Object value) {
        if (value instanceof Number) {
            // Numbers are truncated to long, so 42.9 gives 42. Text is trimmed, so " 17 " gives
            // 17, and "abc" gives null.
            return ((Number) value).longValue();
        }
        if (value != null) {
            try {
                return Long.valueOf(value.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
