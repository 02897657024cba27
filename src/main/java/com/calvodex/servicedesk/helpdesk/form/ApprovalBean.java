/*
 * Holds the values of one approval action as plain fields filled by setters. The approver is kept
 * as raw text and read back only as a numeric user id through getApproverId.
 */
package com.calvodex.servicedesk.helpdesk.form;

/**
 * The values of one approval action (approve / reject a request or change): the approval, the
 * entity it belongs to, the action taken, the key of a non-login approval link, the comment and
 * who took the action.
 */
public class ApprovalBean {

    private String approvalAction;
    private String approvalId;
    private String approvalKey;
    private Long approvalLevelId;
    /**
     * This field has no plain getter; getApproverId is the only way it is read.
     */
    private String approvedBy;
    private String comment;
    private String entityId;
    private String module;

    public String getApprovalAction() {
        return approvalAction;
    }

    public void setApprovalAction(String approvalAction) {
        this.approvalAction = approvalAction;
    }

    public String getApprovalId() {
        return approvalId;
    }

    public void setApprovalId(String approvalId) {
        this.approvalId = approvalId;
    }

    public String getApprovalKey() {
        return approvalKey;
    }

    public void setApprovalKey(String approvalKey) {
        this.approvalKey = approvalKey;
    }

    public Long getApprovalLevelId() {
        return approvalLevelId;
    }

    public void setApprovalLevelId(Long approvalLevelId) {
        this.approvalLevelId = approvalLevelId;
    }

    public void setApprovedBy(String approvedBy) {
        this.approvedBy = approvedBy;
    }

    /**
     * The user id of who took the action (the "approved by" value), or null when none was given
     * or it is not a user id.
     */
    public Long getApproverId() {
        // Null or blank input gives null before any parsing is tried.
        if (approvedBy == null || approvedBy.trim().isEmpty()) {
            return null;
        }
        try {
            // Surrounding spaces are trimmed, so " 302 " gives 302. Text such as "admin" fails to
            // parse and gives null rather than an exception.
            return Long.valueOf(approvedBy.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }
}
