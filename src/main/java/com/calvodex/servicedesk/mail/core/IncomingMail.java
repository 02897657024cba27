/*
 * Wraps one parsed mail message and carries the results that handlers attach to it. The
 * constructor fixes the HTML content, the bounce flag and a received time. The public fields are
 * then filled in by the fetcher and handlers, and the getters read header values straight from the
 * message on every call.
 */
package com.calvodex.servicedesk.mail.core;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.jsoup.nodes.Entities;

import com.calvodex.mailserver.MailMessage;

/**
 * One mail read from the mailbox, with what the fetcher and the handlers learn about it (the
 * approval it answers, the module it belongs to, whether it is a bounce).
 */
public class IncomingMail {

    /** Approval details found from the In-Reply-To / References header; empty when none. */
    public HashMap approvalMap = new HashMap();
    /** The mail content as HTML (a plain-text mail is turned into HTML). */
    public String htmlContent;
    public boolean isApprovalViaPlatformAIEnabled;
    public boolean isApprovalViaZiaEnabled;
    /** True when the mail is an approver's reply to an approval mail; false when it is not. */
    public Boolean isApproverReply;
    public Boolean isBouncedMail;
    /** Name of the module the mail belongs to (request, change, custom modules...). */
    public String module;
    /** The module's view of the mail, e.g. a RequestMail. */
    public Object moduleBean;

    private final MailMessage mail;
    /**
     * The time this object was built, in milliseconds, not a date header of the mail.
     */
    private final long receivedTime;

    public IncomingMail(MailMessage mail) {
        this.mail = mail;
        this.receivedTime = System.currentTimeMillis();
        // An HTML body is kept as it is; only a mail without one has its text escaped.
        if (mail.getHtmlBody() != null) {
            this.htmlContent = mail.getHtmlBody();
        } else {
            String text = mail.getTextBody() == null ? "" : mail.getTextBody();
            // The text a<b, then line c, becomes <div>a&lt;b<br>c</div>; a missing text body gives
            // <div></div>.
            this.htmlContent = "<div>" + Entities.escape(text).replace("\n", "<br>") + "</div>";
        }
        this.isBouncedMail = detectBounce(mail);
    }

    /** A mail from a mailer daemon, an automatic reply or a delivery report. */
    private static boolean detectBounce(MailMessage mail) {
        // The checks run in order and the first hit wins; the sender match ignores case.
        String from = MailMessage.address(mail.getFrom());
        if (from != null) {
            String local = from.toLowerCase(Locale.ROOT);
            if (local.startsWith("mailer-daemon@") || local.startsWith("postmaster@")) {
                return true;
            }
        }
        String autoSubmitted = mail.getHeader("Auto-Submitted");
        // Any Auto-Submitted value other than no, such as auto-replied, marks the mail as
        // automatic.
        if (autoSubmitted != null && !"no".equalsIgnoreCase(autoSubmitted.trim())) {
            return true;
        }
        String contentType = mail.getHeader("Content-Type");
        // Delivery and read reports arrive as multipart/report.
        if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/report")) {
            return true;
        }
        // Only the presence of these headers counts, not their value.
        return mail.getHeader("X-Autoreply") != null || mail.getHeader("X-Autorespond") != null;
    }

    public MailMessage getMailMessage() {
        return mail;
    }

    public String getFromAddress() {
        return MailMessage.address(mail.getFrom());
    }

    public String getToAddress() {
        // Addresses are joined with commas and no spaces: a@x and b@y give a@x,b@y.
        return String.join(",", MailMessage.addresses(mail.getTo()));
    }

    public String getCcAddress() {
        return String.join(",", MailMessage.addresses(mail.getCc()));
    }

    public String getSubject() {
        return mail.getSubject() == null ? "" : mail.getSubject();
    }

    public String getMessageId() {
        return mail.getMessageId();
    }

    /** The id of the mail this one answers, without angle brackets. */
    public String getInReplyTo() {
        return mail.getInReplyTo();
    }

    /** The last id of the References header (the mail answered), without angle brackets. */
    public String getReferencesHeader() {
        List<String> refs = mail.getReferences();
        // The last reference is the mail directly answered; no references gives null.
        return refs.isEmpty() ? null : refs.get(refs.size() - 1);
    }

    /** The mail as stored with a module's notifications. */
    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        json.put("from", getFromAddress());
        json.put("to", getToAddress());
        json.put("cc", getCcAddress());
        json.put("subject", getSubject());
        // Stores the HTML as it stands now, including any change made after construction.
        json.put("description", htmlContent);
        json.put("message_id", getMessageId());
        // org.json drops a key put with a null value, so a mail without a Message-ID or
        // In-Reply-To has no such key.
        json.put("in_reply_to", getInReplyTo());
        json.put("received_time", receivedTime);
        return json;
    }
}
