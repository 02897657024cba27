/*
 * Mutable bean carrying one decision to PurchaseFactory.updatePRStatus. Request, approver and
 * level select the approval rows, the description fills their comments and the mail body, and the
 * mail fields control the notification.
 */
package com.calvodex.servicedesk.purchase.form;

/**
 * An approver's decision on a purchase request, as the approval is updated with it.
 */
public class PurchaseApprovalForm {
    private Long requestId;
    private Long approverId;
    /**
     * Matched against the LevelID of PR_ApprovalLevel.
     */
    private Long approvalLevel;
    /**
     * Also written to the approval rows' COMMENTS; when null, the mail body is empty.
     */
    private String description;
    private String subject;
    private String mailIds;
    /**
     * Mail is sent only when this is true and mailIds is non-blank; false by default.
     */
    private boolean enableMailNotify;
    /**
     * Stored as the CURRENT_VALUE of the APPROVAL_MODE history diff row.
     */
    private String approvalActionMode;

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public Long getApproverId() {
        return approverId;
    }

    public void setApproverId(Long approverId) {
        this.approverId = approverId;
    }

    public Long getApprovalLevel() {
        return approvalLevel;
    }

    public void setApprovalLevel(Long approvalLevel) {
        this.approvalLevel = approvalLevel;
    }

    /** The approver's comments. */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** Subject of the mail telling the decision. */
    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /** Comma separated addresses told of the decision. */
    public String getMailIds() {
        return mailIds;
    }

    public void setMailIds(String mailIds) {
        this.mailIds = mailIds;
    }

    public boolean isEnableMailNotify() {
        return enableMailNotify;
    }

    public void setEnableMailNotify(boolean enableMailNotify) {
        this.enableMailNotify = enableMailNotify;
    }

    /** How the decision was taken (e.g. by mail, read by Zia). */
    public String getApprovalActionMode() {
        return approvalActionMode;
    }

    public void setApprovalActionMode(String approvalActionMode) {
        this.approvalActionMode = approvalActionMode;
    }
}
