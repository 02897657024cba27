/*
 * Serves the link sent in approval mails. GET and POST both go through handle, which parses the
 * request and approval ids and validates the approval against the current user or the link's KEY.
 * It then either shows a form or carries out the posted action. Every outcome, error or success,
 * is a full HTML page from writePage with a matching status code. getApprovalForm builds a form
 * whose POST repeats the ids and KEY, so the second request passes the same validation before any
 * action is taken.
 */
package com.calvodex.servicedesk.servlet;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

/**
 * The page of the link in the approval mail (/approval/Approve.jsp?ITEMID=&woID=&MODULE=Request&KEY=
 * &USERID=&PORTALID=&approval_id=&approval_level_id=). The approval is checked first
 * (ApprovalUtil.validateRequestApproval: without a signed-in user the KEY must be the approval's
 * key; a signed-in user must be its approver). GET shows the request, the level and the approver
 * with a comment box and Approve / Reject buttons; POST (Action=Approve|Reject, COMMENTS) takes
 * the action through WorkOrderUtil.updateApprovalDetails.
 */
public class ApprovalActionServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(ApprovalActionServlet.class.getName());

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        handle(request, response, false);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        handle(request, response, true);
    }

    private void handle(HttpServletRequest request, HttpServletResponse response, boolean takeAction) throws IOException {
        SDResourceBundle bnd = new SDResourceBundle(request);
        // Each id accepts two parameter names, for example woID=12 or ITEMID=12. The lower-case
        // name wins and the other is the fallback.
        String woID = request.getParameter("woID") != null ? request.getParameter("woID") : request.getParameter("ITEMID");
        String approvalIdStr = request.getParameter("approval_id") != null ? request.getParameter("approval_id") : request.getParameter("APPROVALID");
        String key = request.getParameter("KEY");
        Long woId;
        Long approvalId;
        try {
            // A missing or non-numeric id makes Long.valueOf throw NumberFormatException, which
            // gives a 400 page before any lookup.
            woId = Long.valueOf(woID);
            approvalId = Long.valueOf(approvalIdStr);
        } catch (NumberFormatException e) {
            writePage(response, HttpServletResponse.SC_BAD_REQUEST, bnd, bnd.getString("approval.link.invalid"), null);
            return;
        }
        try {
            // Validation runs on POST as well as when the form is shown, so an action cannot skip
            // it. A result without errorcode is taken as valid, and its approvalId,
            // approvalLevelId and approver then feed the form.
            HashMap<String, Object> validationResult = ApprovalUtil.getInstance().validateRequestApproval(approvalId, woId, ServiceDeskUtil.getInstance().getUserId(), key);
            Integer errorCode = (Integer) validationResult.get("errorcode");
            if (errorCode != null) {
                String message;
                int status;
                // Code 60000 gives the not-sent text. The five codes listed next give the
                // already-acted text with the result's status filled in. Both answer 409. Any
                // other code is treated as an invalid link and answered with 403.
                if (errorCode == 60000) {
                    message = bnd.getString("approval.link.notsent");
                    status = HttpServletResponse.SC_CONFLICT;
                } else if (errorCode == 60003 || errorCode == 60004 || errorCode == 60005 || errorCode == 60010 || errorCode == 70003) {
                    message = bnd.getString("approval.link.alreadyacted", String.valueOf(validationResult.get("status")));
                    status = HttpServletResponse.SC_CONFLICT;
                } else {
                    message = bnd.getString("approval.link.invalid");
                    status = HttpServletResponse.SC_FORBIDDEN;
                }
                writePage(response, status, bnd, message, null);
                return;
            }
            if (!takeAction) {
                writePage(response, HttpServletResponse.SC_OK, bnd, null, getApprovalForm(bnd, woId, validationResult, request));
                return;
            }
            String action = request.getParameter("Action");
            // Action is checked here because updateApprovalDetails receives the whole request
            // rather than this checked value. Anything other than Approve or Reject, in any letter
            // case, is refused with 400.
            if (!"Approve".equalsIgnoreCase(action) && !"Reject".equalsIgnoreCase(action)) {
                writePage(response, HttpServletResponse.SC_BAD_REQUEST, bnd, bnd.getString("approval.link.failed"), null);
                return;
            }
            // A false answer means the action did not go through, and it yields 409 with the
            // failed text.
            boolean done = WorkOrderUtil.getInstance().updateApprovalDetails(request, woId.toString(), "Request");
            if (done) {
                writePage(response, HttpServletResponse.SC_OK, bnd, bnd.getString("Approve".equalsIgnoreCase(action) ? "sdp.request.approval.success" : "sdp.request.reject.success"), null);
            } else {
                writePage(response, HttpServletResponse.SC_CONFLICT, bnd, bnd.getString("approval.link.failed"), null);
            }
        } catch (Exception e) {
            // Any exception during validation, lookup or update is logged with the approval id.
            // The user sees only the generic failure page with status 500.
            logger.log(Level.SEVERE, "Approval link of approval " + approvalId + " failed", e);
            writePage(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, bnd, bnd.getString("approval.link.failed"), null);
        }
    }

    /**
     * The approval (request subject, level, approver) and the form that posts the action back to
     * this page with the same link parameters.
     */
    private String getApprovalForm(SDResourceBundle bnd, Long woId, HashMap<String, Object> validationResult, HttpServletRequest request) throws Exception {
        XSSEncoder enc = XSSEncoder.getInstance();
        Long approvalId = (Long) validationResult.get("approvalId");
        Long levelId = (Long) validationResult.get("approvalLevelId");
        Long approverId = (Long) validationResult.get("approver");
        // The subject is read straight from the WorkOrder row for woId.
        Object subject = DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0), "TITLE");
        // Without an approver user id, the approver is shown by the e-mail address stored on the
        // ApprovalDetails row.
        String approver = approverId != null ? ServiceDeskUtil.getInstance().getUserName(approverId) : (String) DBUtilities.getInstance().getResultObject("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0), "EMAIL");
        StringBuilder html = new StringBuilder();
        html.append("<table>");
        // Every value from the database or the resource bundle goes through encodeHTML. woId is a
        // parsed Long, so it is appended as is.
        html.append("<tr><th>").append(enc.encodeHTML(bnd.getString("approval.link.subject"))).append("</th><td>#").append(woId).append(" ").append(enc.encodeHTML(subject)).append("</td></tr>");
        html.append("<tr><th>").append(enc.encodeHTML(bnd.getString("request.approve.level"))).append("</th><td>").append(enc.encodeHTML(RequestMLAUtil.getInstance().getApprovalLevelName(levelId))).append("</td></tr>");
        html.append("<tr><th>").append(enc.encodeHTML(bnd.getString("approval.link.approver"))).append("</th><td>").append(enc.encodeHTML(approver)).append("</td></tr>");
        html.append("</table>");
        // The relative action resolves against /approval/Approve.jsp, so the POST comes back to
        // this servlet.
        html.append("<form method='post' action='Approve.jsp'>");
        // These hidden fields carry the ids under the first-choice names that handle reads. For
        // the approval, approval_id takes precedence over APPROVALID.
        html.append(hidden("woID", woId.toString())).append(hidden("ITEMID", woId.toString())).append(hidden("approval_id", approvalId.toString()));
        // KEY is repeated only when the link had one. A signed-in approver posts without it, while
        // a key-based approver posts it back for the second validation.
        if (request.getParameter("KEY") != null) {
            html.append(hidden("KEY", request.getParameter("KEY")));
        }
        html.append("<p><label>").append(enc.encodeHTML(bnd.getString("sdp.common.comment"))).append("<br><textarea name='COMMENTS' rows='4' cols='60'></textarea></label></p>");
        html.append("<p><button type='submit' name='Action' value='Approve'>").append(enc.encodeHTML(bnd.getString("approval.approve"))).append("</button> ");
        html.append("<button type='submit' name='Action' value='Reject'>").append(enc.encodeHTML(bnd.getString("approval.reject"))).append("</button></p>");
        html.append("</form>");
        return html.toString();
    }

    private static String hidden(String name, String value) {
        // The value sits in single quotes, and encodeHTMLAttribute turns a quote into &#x27;, so
        // the value cannot end the attribute.
        return "<input type='hidden' name='" + name + "' value='" + XSSEncoder.getInstance().encodeHTMLAttribute(value) + "'>";
    }

    private static void writePage(HttpServletResponse response, int status, SDResourceBundle bnd, String message, String body) throws IOException {
        XSSEncoder enc = XSSEncoder.getInstance();
        String title = enc.encodeHTML(bnd.getString("approval.link.title"));
        // Status, content type and encoding are all set before getWriter, so the writer uses
        // UTF-8.
        response.setStatus(status);
        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");
        // The message is encoded here, while body is inserted as is because getApprovalForm has
        // already encoded its parts.
        response.getWriter().print("<!DOCTYPE html><html><head><meta charset='UTF-8'><title>" + title + "</title></head><body><h1>" + title + "</h1>"
                + (message != null ? "<p>" + enc.encodeHTML(message) + "</p>" : "") + (body != null ? body : "") + "</body></html>");
    }
}
