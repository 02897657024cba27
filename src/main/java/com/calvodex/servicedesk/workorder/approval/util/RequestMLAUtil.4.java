package com.calvodex.servicedesk.workorder.approval.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.validator.ApprovalValidator;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.internal_event.WorkFlowInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.RequestFlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.workorder.approval.listener.RequestMLAListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestMLAUtil {
    private static Logger logger;

    /**
     * Decides whether an internal API call may change the approval status. Requests not under
     * workflow approval always pass. With no existing status, only to_be_sent or pending is
     * accepted. From to_be_sent the status may go to pending, pending_clarification or null. From
     * pending it may go to pending_clarification or null, and from pending_clarification to
     * pending or null. Approved or denied may only go to pending_clarification. Any other existing
     * status refuses every change.
     */
    private boolean updateApprStatusByInternalAPICall(Long requestId, Long approvalStatus, Long existingWoApprStatusId) {
        if (!RequestFlowBuilderUtil.getInstance().isWorkFlowApproval(requestId)) {
            return true;
        }
        if (null == existingWoApprStatusId) {
            return MultiLevelApprovalUtil.to_be_sent.equals(approvalStatus) || MultiLevelApprovalUtil.pending.equals(approvalStatus);
        }
        if (MultiLevelApprovalUtil.to_be_sent.equals(existingWoApprStatusId)) {
            return MultiLevelApprovalUtil.pending.equals(approvalStatus) || MultiLevelApprovalUtil.pending_clarification.equals(approvalStatus) || approvalStatus == null;
        }
        if (MultiLevelApprovalUtil.pending.equals(existingWoApprStatusId)) {
            return MultiLevelApprovalUtil.pending_clarification.equals(approvalStatus) || approvalStatus == null;
        }
        if (MultiLevelApprovalUtil.pending_clarification.equals(existingWoApprStatusId)) {
            return MultiLevelApprovalUtil.pending.equals(approvalStatus) || approvalStatus == null;
        }
        if (MultiLevelApprovalUtil.approved.equals(existingWoApprStatusId) || MultiLevelApprovalUtil.denied.equals(existingWoApprStatusId)) {
            return MultiLevelApprovalUtil.pending_clarification.equals(approvalStatus);
        }
        return false;
    }

    /**
     * Nothing is recorded for an empty array. System-user API calls are skipped unless they come
     * from a workflow event other than flow builder. The level name is taken from the first
     * approval only.
     */
    private void addHistoryForApprovalAddition(Long requestId, JSONArray approvalsArray, APIRequest request) throws Exception {
        EntityInternalEvent internalEventObj = (EntityInternalEvent) WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(request).entityInternalEvent.orElse(null);
        WorkFlowInternalEvent workFlowInternalEvent = internalEventObj instanceof WorkFlowInternalEvent ? (WorkFlowInternalEvent) internalEventObj : null;
        if (approvalsArray.length() <= 0) {
            return;
        }
        if (ServiceDeskUtil.getInstance().isSystemUserInAPI() && (workFlowInternalEvent == null || WorkFlowConfig.WorkFlowType.FLOW_BUILDER.equals(workFlowInternalEvent.getWorkFlowType()))) {
            return;
        }
        String levelName = approvalsArray.getJSONObject(0).getJSONObject("approval_level").getString("name");
        addHistoryEntryForApprovalOperation(requestId, levelName, "add", approvalsArray, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), null, null);
    }

    public void addHistoryForSkippedLevel(Long requestId, String levelName, Long userId) throws Exception {
        DataObject histDao = DataAccessUtil.getInstance().constructDataObject();
        Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(requestId, userId, "SKIP_APPROVAL_LEVEL");
        hisRow.set("DESCRIPTION", levelName);
        histDao.addRow(hisRow);
        DataAccessUtil.getInstance().add(histDao);
    }

    /**
     * History row type by operation: "add" gives ADDREQAPPROVAL, credited to the API context user
     * rather than userId, with level and approver diffs. "delete" gives DELETEAPPROVAL with the
     * approver list as description. approve/reject (case-insensitive) uses the operation as type
     * and contentToAppend as description. Any other operation records approvers plus
     * contentToAppend, which is also stored as APPR_MAILFAILEDTO.
     */
    public void addHistoryEntryForApprovalOperation(Long requestId, String levelName, String operation, JSONArray approvals, Long userId, String contentToAppend, String fromZia) throws Exception {
        StringBuilder historyStr = new StringBuilder();
        APIRequest apiRequest = APIContext.getAPIRequest();
        EntityInternalEvent internalEventObj = (EntityInternalEvent) WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).entityInternalEvent.orElse(null);
        WorkFlowInternalEvent workFlowInternalEvent = internalEventObj instanceof WorkFlowInternalEvent ? (WorkFlowInternalEvent) internalEventObj : null;
        Object histId = null;
        if (approvals != null) {
            for (int index = 0; index < approvals.length(); index++) {
                JSONObject approvalJSON = approvals.getJSONObject(index);
                JSONObject approverJSON = approvalJSON.optJSONObject("approver");
                JSONObject orgRoleJSON = approvalJSON.optJSONObject("org_role");
                StringBuilder approverName = new StringBuilder();
                if (approverJSON != null) {
                    // optLong yields 0 when the approver has no id.
                    Long approverId = approverJSON.optLong("id");
                    approverName.append(ServiceDeskUtil.getInstance().getUserName(approverId));
                    Long orginalApproverId = null;
                    JSONObject oboApprover = approvalJSON.optJSONObject("obo_approver");
                    if (oboApprover != null) {
                        orginalApproverId = oboApprover.getLong("id");
                    }
                    // Produces e.g. "Ann ( On-Behalf-Of Bob )" when an obo_approver is present.
                    if (orginalApproverId != null) {
                        approverName.append(" ( On-Behalf-Of ").append(ServiceDeskUtil.getInstance().getUserName(orginalApproverId)).append(" )");
                    }
                } else if (orgRoleJSON != null) {
                    approverName.append(orgRoleJSON.getString("name"));
                } else {
                    approverName.append(approvalJSON.optString("email"));
                }
                historyStr.append(approverName).append(",");
            }
        }
        // Drops the trailing comma, e.g. "A,B," becomes "A,B"; with no approvers the content is
        // null.
        String historyContent = historyStr.length() > 0 ? historyStr.deleteCharAt(historyStr.length() - 1).toString() : null;
        // With neither approvers nor extra content, no history is written for any operation.
        if (historyContent == null && contentToAppend == null) {
            return;
        }
        DataObject histDao = DataAccessUtil.getInstance().constructDataObject();
        if ("add".equals(operation)) {
            Row histRow = WorkOrderUtil.getInstance().createHistoryRow(requestId, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "ADDREQAPPROVAL");
            histDao.addRow(histRow);
            histId = histRow.get("HISTORYID");
            Row histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(histId, "APPR_LEVEL", null, XSSEncoder.getInstance().encodeHTML(levelName));
            histDao.addRow(histDiffRow);
            histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(histId, "APPR_TO", null, XSSEncoder.getInstance().encodeHTML(historyContent));
            histDao.addRow(histDiffRow);
        } else if ("delete".equals(operation)) {
            Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(requestId, userId, "DELETEAPPROVAL");
            hisRow.set("DESCRIPTION", XSSEncoder.getInstance().encodeHTML(historyContent));
            histDao.addRow(hisRow);
        } else if ("approve".equalsIgnoreCase(operation) || "reject".equalsIgnoreCase(operation)) {
            Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(requestId, userId, operation);
            hisRow.set("DESCRIPTION", contentToAppend);
            histDao.addRow(hisRow);
            histId = hisRow.get("HISTORYID");
            if (fromZia != null && hisRow.get("HISTORYID") != null) {
                Row hisDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(hisRow.get("HISTORYID"), "APPROVED_BY_EMAIL", null, fromZia);
                histDao.addRow(hisDiffRow);
            }
            if (levelName != null) {
                Row histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(hisRow.get("HISTORYID"), "APPR_LEVEL", null, XSSEncoder.getInstance().encodeHTML(levelName));
                histDao.addRow(histDiffRow);
            }
        } else {
            Row histRow = WorkOrderUtil.getInstance().createHistoryRow(requestId, userId, operation);
            histDao.addRow(histRow);
            // E.g. approvers "A,B" and content "C" give "A,B,C".
            if (historyContent != null && contentToAppend != null) {
                historyContent = historyContent + "," + contentToAppend;
            } else if (contentToAppend != null) {
                historyContent = contentToAppend;
            }
            histId = histRow.get("HISTORYID");
            Row histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(histId, "APPR_LEVEL", null, XSSEncoder.getInstance().encodeHTML(levelName));
            histDao.addRow(histDiffRow);
            histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(histId, "APPR_TO", null, XSSEncoder.getInstance().encodeHTML(historyContent));
            histDao.addRow(histDiffRow);
            if (contentToAppend != null) {
                histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(histId, "APPR_MAILFAILEDTO", null, XSSEncoder.getInstance().encodeHTML(contentToAppend));
                histDao.addRow(histDiffRow);
            }
        }
        // && binds tighter than ||, so workflow history JSON is attached for flow builder events
        // on every operation except "add", and for custom trigger events only on "add". histId
        // stays null for "delete", so delete rows never get it. The first WorkOrderHistory row in
        // histDao is the one updated.
        if (histId != null && workFlowInternalEvent != null && (WorkFlowConfig.WorkFlowType.FLOW_BUILDER.equals(workFlowInternalEvent.getWorkFlowType()) && !operation.equals("add") || WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER.equals(workFlowInternalEvent.getWorkFlowType()) && operation.equals("add"))) {
            ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance("request").get()).updateInternalEventWorkFlowHistoryJSONToHistoryRow(apiRequest, histDao.getRow("WorkOrderHistory"), histDao.getRow("WorkOrderHistory").getString("DESCRIPTION"));
        }
        DataAccessUtil.getInstance().add(histDao);
    }

    public void addHistoryForInvalidApprovers(Long requestId, JSONArray approvalsArray, boolean fromTemplateWorkflow, boolean addHistoryAsUser) throws Exception {
        Row hisRow = handleAndGetHisRow(requestId, approvalsArray, fromTemplateWorkflow, addHistoryAsUser);
        if (hisRow != null) {
            DataObject hisdaob = DataAccessUtil.getInstance().constructDataObject();
            hisdaob.addRow(hisRow);
            DataAccessUtil.getInstance().add(hisdaob);
        }
    }

    /**
     * Returns a REQAPPROVALERROR row naming the rejected approvers, or null when none were
     * rejected. The caller decides whether to persist it.
     */
    private Row handleAndGetHisRow(Long requestId, JSONArray approvalsArray, boolean fromTemplateWorkflow, boolean addHistoryAsUser) throws Exception {
        Row hisRow = null;
        ArrayList<String> invalidApproversEmail = new ArrayList<>();
        ArrayList<String> unresolvedOrgRoles = new ArrayList<>();
        // User and queue for org-role resolution are computed once per request, not per approval.
        Long userIdForOrgRoles = RequestMLAListener.getInstance().getUserIdForOrgRoles(null, null, requestId, null);
        Long queueIdForOrgRoles = RequestMLAListener.getInstance().getQueueIdForOrgRoles(null, null, requestId);
        ArrayList<Long> restrictedApprovers = getRestrictedApprovers(requestId);
        Set<Long> allowedApproversList = null;
        // "srapprovers" limits named approvers to the service approvers list.
        String restrictionType = GlobalConfigUtil.getInstance().getGlobalConfigValue("RestrictionType", "ApprovalRestriction");
        Boolean isServiceRequestApprOnly = "srapprovers".equals(restrictionType);
        if (isServiceRequestApprOnly) {
            allowedApproversList = ServiceTemplateUtil.getInstance().getServiceApproversList();
        }
        for (int index = 0; index < approvalsArray.length(); index++) {
            JSONObject approvalJson = approvalsArray.getJSONObject(index);
            JSONObject userJson = approvalJson.optJSONObject("approver");
            JSONObject orgRoleJson = approvalJson.optJSONObject("org_role");
            Long approverToAdd = null;
            if (userJson != null) {
                if (userJson.has("id")) {
                    approverToAdd = userJson.getLong("id");
                } else if (userJson.has("email_id")) {
                    approverToAdd = ServiceDeskUtil.getInstance().getUserIdForMail(userJson.getString("email_id"));
                } else if (userJson.has("name")) {
                    approverToAdd = ServiceDeskUtil.getInstance().getUserIdForName(userJson.getString("name"));
                }
            } else if (orgRoleJson != null) {
                Long orgRoleId = orgRoleJson.getLong("id");
                ArrayList<Long> orgRoleList = new ArrayList<>();
                orgRoleList.add(orgRoleId);
                Entity.getByName("approval");
                ApprovalValidator aapprovalValidator = (ApprovalValidator) EntityValidatorUtil.getEntityValidatorInstance(Entity.getByName("approval"));
                HashMap roleVsUserMap = aapprovalValidator.getUserIdforOrgRole(orgRoleList, userIdForOrgRoles, queueIdForOrgRoles);
                approverToAdd = (Long) roleVsUserMap.get(orgRoleId);
                if (approverToAdd == null) {
                    unresolvedOrgRoles.add(RoleUtils.getInstance().getRoleDisplayNameFromId(Long.valueOf(orgRoleJson.getLong("id"))));
                }
            }
            if (approverToAdd != null || fromTemplateWorkflow) {
                String emailAddress = ServiceDeskUtil.getInstance().getUserEMailID(approverToAdd);
                // A resolved approver is rejected when restricted (self-approval), when the
                // service-request restriction is on and a named user is outside the allowed set
                // (org roles are exempt), or when they have no email and neither template workflow
                // nor the restriction applies. Each rejected approver is listed by email, or by
                // name when there is no email.
                if (approverToAdd != null && (restrictedApprovers.contains(approverToAdd) || ((allowedApproversList != null && !allowedApproversList.contains(approverToAdd) && userJson != null) || (!fromTemplateWorkflow && !isServiceRequestApprOnly.booleanValue() && emailAddress == null)))) {
                    if (emailAddress == null) {
                        emailAddress = ServiceDeskUtil.getInstance().getUserName(approverToAdd);
                    }
                    invalidApproversEmail.add(emailAddress);
                    // The array is filtered in place, so the caller sees the reduced list.
                    // Stepping index back keeps the element that shifted into this slot from being
                    // skipped.
                    approvalsArray.remove(index);
                    index--;
                }
            } else {
                // Approvers that resolve to no user are dropped without a history entry unless
                // fromTemplateWorkflow, in which case they are kept.
                approvalsArray.remove(index);
                index--;
            }
        }
        if (!invalidApproversEmail.isEmpty()) {
            Long userId;
            // The error entry is credited to the API user or to the system user.
            if (addHistoryAsUser) {
                userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
            } else {
                userId = ServiceDeskUtil.getInstance().getSystemUser();
            }
            hisRow = WorkOrderUtil.getInstance().createHistoryRow(requestId, userId, "REQAPPROVALERROR");
            hisRow.set("DESCRIPTION", invalidApproversEmail.toString());
        }
        // The transient value is set only when at least one org role had no user.
        if (!unresolvedOrgRoles.isEmpty()) {
            APIContext.getAPIRequest().setTransientValue("unresolved_org_roles", unresolvedOrgRoles);
        }
        return hisRow;
    }

    public void addHistoryForInvalidApprover(Long requestId, String invalidApproverEmail) throws Exception {
        Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(requestId, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "REQAPPROVALERROR");
        hisRow.set("DESCRIPTION", invalidApproverEmail);
        DataObject hisdaob = DataAccessUtil.getInstance().constructDataObject();
        hisdaob.addRow(hisRow);
        DataAccessUtil.getInstance().add(hisdaob);
    }

    /**
     * Joins elements with commas, e.g. ["a","b"] gives "a,b". Null or empty input gives "".
     */
    public String getJSONArrayAsString(JSONArray jsonarr) throws Exception {
        String result = "";
        if (jsonarr != null) {
            StringBuilder str = new StringBuilder();
            for (int index = 0; index < jsonarr.length(); index++) {
                str.append(jsonarr.getString(index)).append(",");
            }
            if (str.length() > 0) {
                result = str.deleteCharAt(str.length() - 1).toString();
            }
        }
        return result;
    }

    /**
     * Empty when self-approval is allowed. Otherwise it holds the logged-in user if any, the
     * requester, and the on-behalf-of user if set; entries may repeat.
     */
    public ArrayList getRestrictedApprovers(Long woID) throws Exception {
        ArrayList restrictedApprovers = new ArrayList();
        if (ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("ApprovalRestriction", "AllowSelfApproval")) {
            return restrictedApprovers;
        }
        Long loggedInTech = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        if (loggedInTech != null) {
            restrictedApprovers.add(loggedInTech);
        }
        RequestDetailsBean reqDetailsBean = getRequestDetailsBean(woID);
        restrictedApprovers.add(reqDetailsBean.getRequesterId());
        if (reqDetailsBean.getOboId() != null) {
            restrictedApprovers.add(reqDetailsBean.getOboId());
        }
        return restrictedApprovers;
    }

    /**
     * Exceptions propagate to the caller.
     */
    public void notifyOnApprovalAction(long requestId, JSONObject approval) throws Exception {
        Map<String, Object> inputData = new HashMap<>();
        inputData.put("approval_details", approval);
        WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, inputData, Long.valueOf(requestId), null, "ApproveAction_Request", null);
    }

    /**
     * Failures are logged and swallowed, so the caller never sees them.
     */
    public void notifyReqWhenRequestApprOrRejected(long requestId, JSONObject approval) {
        try {
            Map<String, Object> inputData = new HashMap<>();
            inputData.put("approval_details", approval);
            WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, inputData, Long.valueOf(requestId), null, "NotifyReqOnRequestApproveOrReject", null);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "", e);
        }
    }

    /**
     * Returns an empty object when no notification row is found.
     */
    public JSONObject getLevelSpecificNotification(Integer level) throws Exception {
        JSONObject notificationContent = new JSONObject();
        Row notifRow = getApprovalNotificationRow(level);
        if (notifRow != null) {
            notificationContent.put("title", notifRow.getString("SUBJECT"));
            notificationContent.put("description", notifRow.getString("CONTENT"));
        }
        return notificationContent;
    }

    /**
     * A level's type name is cached once a template "Approval_Request_Level<n>" exists, e.g. level
     * 3 looks up "Approval_Request_Level3". Otherwise level 1's template is used and nothing is
     * cached, so the lookup repeats on every call.
     */
    public Row getApprovalNotificationRow(int level) throws Exception {
        String notificationType = APPRLEVELNOTIFTYPEMAP.get(level);
        Row approvalNotificationRow = null;
        if (notificationType == null) {
            notificationType = "Approval_Request_Level" + level;
            DataObject dob = NotificationUtil.getInstance().getNotificationDetails(notificationType);
            if (dob != null) {
                APPRLEVELNOTIFTYPEMAP.put(level, notificationType);
            } else {
                // Fall back to the first level's notification template
                dob = NotificationUtil.getInstance().getNotificationDetails(APPRLEVELNOTIFTYPEMAP.get(1));
            }
            approvalNotificationRow = dob.getRow("NotificationContent");
        } else {
            DataObject dob2 = NotificationUtil.getInstance().getNotificationDetails(notificationType);
            approvalNotificationRow = dob2.getRow("NotificationContent");
        }
        return approvalNotificationRow;
    }

    static {
        logger = Logger.getLogger(RequestMLAUtil.class.getName());
    }
}
