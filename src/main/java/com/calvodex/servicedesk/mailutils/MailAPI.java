/*
 * Shared singleton of mail content helpers. It appends help text to outgoing content and sets or
 * clears a GlobalConfig flag for processing failures. It strips quoted history from HTML replies
 * (jsoup removes quote blocks, then the text goes to the plain-text pass, which stops at the first
 * quote-start line). It checks the BCC row DefaultMailHandler writes and cuts approval links out
 * of reply content.
 */
package com.calvodex.servicedesk.mailutils;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.mail.core.EmailCommandConfig;
import com.calvodex.servicedesk.mail.core.IncomingMail;

/**
 * Helpers on mail content shared by the mail handlers and the notification code.
 */
public class MailAPI {
    private static Logger logger = Logger.getLogger(MailAPI.class.getName());

    /** GlobalConfig row the mail fetcher sets when a mail could not be processed. */
    public static final String ERROR_FLAG_CATEGORY = "MailFetching";
    public static final String ERROR_FLAG_PARAMETER = "MAIL_PROCESSING_ERROR";

    /**
     * Regex fragments, with dots and question marks escaped, that mark each module's approval
     * link; approvalLinkPattern picks one or joins all four with |.
     */
    private static final String REQUEST_APPROVAL_LINK = "/approval/Approve\\.jsp";
    private static final String CHANGE_APPROVAL_LINK = "/sd/ChangeDetails\\.sd\\?mode=takeAction";
    private static final String PR_APPROVAL_LINK = "/PRApproval\\?";
    private static final String PO_APPROVAL_LINK = "/POApproval\\?";

    /** Lines that start the quoted earlier mail in a plain-text reply. */
    private static final Pattern QUOTE_START = Pattern.compile("^(>.*|On .+wrote:\\s*|-{2,}\\s*Original Message\\s*-{2,}.*|From:\\s.+|_{5,}\\s*)$", Pattern.CASE_INSENSITIVE);

    private static MailAPI mailAPI = new MailAPI();

    private MailAPI() {
    }

    public static MailAPI getInstance() {
        return mailAPI;
    }

    /**
     * Appends the Zia parser help text to an outgoing mail's content when the parser is enabled.
     */
    public String appendZiaParserContent(String mailContent, String contentType) {
        EmailCommandConfig config = EmailCommandConfig.getEmailCommandConfig();
        if (!config.isZiaParserEnabled()) {
            return mailContent;
        }
        // A null content type counts as HTML. HTML gets two <br> before the help text and plain
        // text gets two newlines; null content is taken as "".
        boolean html = contentType == null || contentType.toLowerCase().contains("html");
        String info = config.getZiaParserInfoContentForDollarVariable(html);
        if (info == null || info.isEmpty()) {
            return mailContent;
        }
        String content = mailContent == null ? "" : mailContent;
        return html ? content + "<br><br>" + info : content + "\n\n" + info;
    }

    /** Clears the flag the mail fetcher sets when a mail failed to process. */
    public void clearMailProcessingErrorFlag() {
        setErrorFlag("false");
    }

    /** Marks that a mail failed to process (cleared by clearMailProcessingErrorFlag). */
    public void setMailProcessingErrorFlag() {
        setErrorFlag("true");
    }

    /**
     * Write failures are only logged, so neither flag method ever throws.
     */
    private void setErrorFlag(String value) {
        try {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(ERROR_FLAG_PARAMETER, ERROR_FLAG_CATEGORY, value);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "The mail processing error flag could not be set", e);
        }
    }

    /**
     * The new part of an HTML reply as text: quoted blocks (blockquote, the quoted part a mail
     * client marks) and everything after a reply header are left out.
     */
    public String getCurrentMailContentFromBlockquote(String htmlContent) {
        if (htmlContent == null) {
            return null;
        }
        Document doc = Jsoup.parse(htmlContent);
        // Quote blocks are removed before line breaks are added, so their text never reaches the
        // plain-text pass.
        doc.select("blockquote, div.gmail_quote, div.moz-cite-prefix, #divRplyFwdMsg, #appendonsend").remove();
        // A newline after each br, p and div keeps the line structure in wholeText; without it a
        // whole reply would be one line and the line check would keep or drop it all.
        doc.select("br").after("\n");
        doc.select("p, div").after("\n");
        return getFirstMailContentFromPlainText(doc.wholeText());
    }

    /** The new part of a plain-text reply: the lines before the quoted earlier mail. */
    public String getFirstMailContentFromPlainText(String plainText) {
        if (plainText == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // CRLF is normalised before splitting. Everything from the first quote-start line on is
        // dropped, even unquoted text; e.g. "Thanks\n\nOn Monday they wrote:\n> hi" gives
        // "Thanks".
        for (String line : plainText.replace("\r\n", "\n").split("\n")) {
            if (QUOTE_START.matcher(line.trim()).matches()) {
                break;
            }
            sb.append(line).append('\n');
        }
        // trim removes the newline added after the last kept line; input that opens with a quote
        // line gives "".
        return sb.toString().trim();
    }

    /**
     * True when the request was opened from a mail that reached the help desk only as Bcc (a
     * BCC row in its recipients).
     */
    public boolean isBccMail(Long workOrderId) {
        if (workOrderId == null) {
            return false;
        }
        try {
            // True when the request has any WorkOrder_Recipients row with TO_CC_BCC equal to BCC;
            // read failures give false.
            Criteria crit = new Criteria(Column.getColumn("WorkOrder_Recipients", "WORKORDERID"), workOrderId, 0);
            crit = crit.and(new Criteria(Column.getColumn("WorkOrder_Recipients", "TO_CC_BCC"), "BCC", 0, false));
            DataObject dobj = DataAccessUtil.getInstance().get("WorkOrder_Recipients", crit);
            return !dobj.isEmpty();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to read the recipients of request " + workOrderId, e);
            return false;
        }
    }

    /** Removes the approval link from the content of an approver's reply. */
    public void removeApprovalLink(IncomingMail incomingMail, String module) {
        incomingMail.htmlContent = removeApprovalLink(incomingMail.htmlContent, module);
    }

    /**
     * Removes the links that approve without signing in (they carry the approval key) from mail
     * content: anchors pointing at them are dropped with their text, bare URLs are cut out.
     */
    public String removeApprovalLink(String content, String module) {
        if (content == null) {
            return null;
        }
        String linkPattern = approvalLinkPattern(module);
        if (linkPattern == null) {
            return content;
        }
        // The scheme is optional and any run of characters other than whitespace, quotes and angle
        // brackets around the fragment is taken, so the whole URL with its query string matches.
        Pattern url = Pattern.compile("(https?://)?[^\\s\"'<>]*(" + linkPattern + ")[^\\s\"'<>]*", Pattern.CASE_INSENSITIVE);
        // Content with "<" is handled as HTML: anchors whose href holds an approval link go with
        // their text, then bare links left in the body are cut. Only the body's inner HTML comes
        // back.
        if (content.contains("<")) {
            Document doc = Jsoup.parse(content);
            for (Element anchor : doc.select("a[href]")) {
                if (url.matcher(anchor.attr("href")).find()) {
                    anchor.remove();
                }
            }
            String html = doc.body().html();
            return url.matcher(html).replaceAll("");
        }
        // Plain text only has the bare URLs cut; the text around them stays.
        return url.matcher(content).replaceAll("");
    }

    private String approvalLinkPattern(String module) {
        // A null module strips the links of all four modules; an unknown name gives null, and
        // removeApprovalLink then returns the content unchanged.
        if (module == null) {
            return REQUEST_APPROVAL_LINK + "|" + CHANGE_APPROVAL_LINK + "|" + PR_APPROVAL_LINK + "|" + PO_APPROVAL_LINK;
        }
        switch (module.toLowerCase()) {
            case "request":
                return REQUEST_APPROVAL_LINK;
            case "change":
                return CHANGE_APPROVAL_LINK;
            case "purchase_request":
                return PR_APPROVAL_LINK;
            case "purchase_order":
                return PO_APPROVAL_LINK;
            default:
                return null;
        }
    }
}
