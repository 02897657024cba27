package com.calvodex.servicedesk.workorder.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.util.RequestFlowBuilderUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.listener.RequestMLAListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestMLAUtil
{

    private static Logger logger = Logger.getLogger(RequestMLAUtil.class.getName());
    /**
     * For a backup approver, the approval is first reassigned so the backup is the approver acting
     * on behalf of the original. Then it is approved.
     */
    private void takeActionOnAutomatedApprovals(Long requestId, Long approvalLevelId, Long approvalId, Long approverId, Long backupApproverId
       , boolean isAutomatedForBackupApprover, String comment, HashMap transientObj) throws Exception
    {

        if (isAutomatedForBackupApprover)
        {
            JSONObject approvalUpdateJSON = new JSONObject();
            JSONObject oboApproverJson = new JSONObject();
            oboApproverJson.put("id", approverId);

            JSONObject approverJson = new JSONObject();
            approverJson.put("id", backupApproverId);

            approvalUpdateJSON.put("obo_approver", oboApproverJson);
            approvalUpdateJSON.put("approver", approverJson);

            String approvalUrl = "/requests/" + requestId + "/approval_levels/" + approvalLevelId + "/approvals/" + approvalId;
            // The reassignment runs as the system user.
            APIRequest updateAPIReq = SDPAPIUtil.invokeUpdateAPI("request_approval", approvalId, approvalUrl
                , approvalUpdateJSON, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false, null, false, false);
            if (SDPAPIUtil.isAPICallSuccessfull(updateAPIReq))
            {
                logger.log(Level.INFO, "update for automated backup approver, for approvalId : {0}", new Object[]
                {
                    approvalId
                });
            }
            else
            {
                // A failed reassignment is only logged. The approve action below still runs under
                // the original assignment.
                logger.log(Level.INFO, "update for automated backup approver got failed, Response : {0}", updateAPIReq.result.er
                        .getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status"));
            }
        }

        takeApprovalAction(requestId, approvalLevelId, approvalId, "approve", comment, true, transientObj);
    }

    /**
     * Returns null when both AutoApprovalAction settings are off. Otherwise returns
     * ApproveIfRequesterIsAppr and ApproveIfAlreadyApproved arrays of approval IDs, plus
     * approverDetails keyed by approval ID as a string.
     */
    public JSONObject getApprovalsForAutomation(Long requestId, Long levelId, ArrayList<Long> approvalList, HashMap<Long, JSONObject> approverToBackupApproverMap) throws Exception
    {

        boolean isAutomationEnabledForPrevLevelApprs = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("AutoApprovalAction", "ApproveIfAlreadyApproved");
        boolean isAutomationEnabledForRqstrIsAppr = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("AutoApprovalAction", "ApproveIfRequesterIsAppr");
        JSONObject approvalsForAutomation = null;

        if (isAutomationEnabledForPrevLevelApprs || isAutomationEnabledForRqstrIsAppr)
        {
            approvalsForAutomation = new JSONObject();
            JSONArray alreadyApproved = new JSONArray();
            JSONArray requesterIsAppr = new JSONArray();

            // Each entry holds "approver" and, when the match came through the backup approver,
            // "obo_approver" and isAutomatedForBackupApprover.
            JSONObject approverDetailsJSON = new JSONObject();//approver details json is used to get necessary fields from approvalId...for backup approver automation
            DataObject approvalsDOForAutomation = getApprovalsDOForAutomation(requestId, levelId, approvalList);

            // The loaded rows also hold approved approvals from other levels, so this narrows the
            // map to the approvals passed in.
            Criteria allApprsCrit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalList.toArray(), 8);
            // The query loads only to_be_sent rows from approvalList or approved rows from other
            // levels, so filtering on approved alone yields approvers who already approved another
            // level.
            Criteria previousApprsCrit = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), MultiLevelApprovalUtil.approved, 0);

            HashMap<Long, Long> approversMap = getApproversMap(approvalsDOForAutomation, allApprsCrit);
            HashMap<Long, Long> previousApproversMap = getApproversMap(approvalsDOForAutomation, previousApprsCrit);

            RequestDetailsBean reqDetailsBean = getRequestDetailsBean(requestId);
            Long requesterId = reqDetailsBean.getRequesterId();
            Long oboId = reqDetailsBean.getOboId();
            // When the request was raised on behalf of someone, that person counts as the
            // requester for the self-approval check.
            if (oboId != null)
            {
                requesterId = oboId;
            }

            for (Long approvalId : approversMap.keySet())
            {
                Long approverId = approversMap.get(approvalId);
                Long backUpApproverId = null;
                // Only approvers with an entry in the map have a backup. A null backUpApproverId
                // never equals requesterId.
                if (approverToBackupApproverMap.containsKey(approverId))
                {
                    JSONObject backupApproverJson = approverToBackupApproverMap.get(approverId);
                    backUpApproverId = backupApproverJson.getLong("id");
                }

                // The requester rule is checked first, so an approval matching both rules lands
                // only in requesterIsAppr.
                if (isAutomationEnabledForRqstrIsAppr && (requesterId.equals(approverId) || requesterId.equals(backUpApproverId)))
                {
                    requesterIsAppr.put(approvalId);
                    JSONObject approverToBeAutomatedJSON = new JSONObject();
                    approverToBeAutomatedJSON.put("approver", approverId);
                    // If the requester is the original approver and also the backup, the entry is
                    // still marked as a backup action.
                    if (requesterId.equals(backUpApproverId))
                    {
                        approverToBeAutomatedJSON.put("obo_approver", backUpApproverId);
                        approverToBeAutomatedJSON.put("isAutomatedForBackupApprover", true);
                    }
                    approverDetailsJSON.put(approvalId.toString(), approverToBeAutomatedJSON);
                }
                else if (isAutomationEnabledForPrevLevelApprs && (previousApproversMap.containsValue(approverId) || previousApproversMap.containsValue(backUpApproverId)))
                {
                    alreadyApproved.put(approvalId);
                    JSONObject approverToBeAutomatedJSON = new JSONObject();
                    approverToBeAutomatedJSON.put("approver", approverId);
                    if (previousApproversMap.containsValue(backUpApproverId))
                    {
                        approverToBeAutomatedJSON.put("obo_approver", backUpApproverId);
                        approverToBeAutomatedJSON.put("isAutomatedForBackupApprover", true);
                    }
                    approverDetailsJSON.put(approvalId.toString(), approverToBeAutomatedJSON);
                }
            }
            approvalsForAutomation.put("ApproveIfAlreadyApproved", alreadyApproved);
            approvalsForAutomation.put("ApproveIfRequesterIsAppr", requesterIsAppr);
            approvalsForAutomation.put("approverDetails", approverDetailsJSON);
        }
        return approvalsForAutomation;
    }

    /**
     * Loads two sets in one query: the listed approvals still to_be_sent, and approved approvals
     * from other levels of the request.
     */
    private DataObject getApprovalsDOForAutomation(Long requestId, Long levelId, ArrayList<Long> approvalList) throws Exception
    {
        Criteria approvalIdsCrit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalList.toArray(), 8);
        approvalIdsCrit = approvalIdsCrit.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), MultiLevelApprovalUtil.to_be_sent, 0));

        // approvals already approved in levels other than the given one
        Criteria previousApproversCrit = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), MultiLevelApprovalUtil.approved, 0);
        previousApproversCrit = previousApproversCrit.and(new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelId, 1));
        approvalIdsCrit = approvalIdsCrit.or(previousApproversCrit); 

        SelectQuery select = getRequestApprovalsSelect(requestId, approvalIdsCrit);
        return DataAccessUtil.getInstance().get(select);
    }

    /**
     * Maps approval ID to approver ID for the rows matching crit. Returns an empty map when the
     * object has no ApprovalDetails rows.
     */
    private HashMap<Long, Long> getApproversMap(DataObject requestApprovalsDO, Criteria crit) throws Exception
    {
        HashMap<Long, Long> approversMap = new HashMap<Long, Long>();
        if(requestApprovalsDO.containsTable("ApprovalDetails"))
        {
            Iterator requestApprovals = requestApprovalsDO.getRows("ApprovalDetails", crit);
            while(requestApprovals.hasNext())
            {
                Row approvalDetailsRow = ((Row) requestApprovals.next());
                Long approverId = approvalDetailsRow.getLong("APPROVERID");
                approversMap.put(approvalDetailsRow.getLong("APPROVALID"), approverId);
            }
        }
        return approversMap;
    }
    
    /**
     * Sends the first-level approval notification after an editor update. It runs only when the
     * template auto-sends, the request is not workflow-driven, and level 1 is still to_be_sent, so
     * a level already sent is not sent again.
     */
    public void sendApprovalPostEditorUpdate(Long requestId, Long templateId, Long requesterId) throws Exception
    {
        if (ServiceCatalogUtil.getInstance().autoSendApprovalNotification(templateId, null, requesterId) && !RequestFlowBuilderUtil.getInstance().isWorkFlowApproval(requestId))
        {
            Criteria levelValCrit = new Criteria(Column.getColumn("ApprovalLevel", "level"), 1, 0);
            DataObject approvalLevelsDO = getRequestApprovalLevelsDO(requestId, levelValCrit, true);
            if (approvalLevelsDO != null && approvalLevelsDO.containsTable("ApprovalLevel") && MultiLevelApprovalUtil.to_be_sent.equals((Long) approvalLevelsDO.getFirstValue("ApprovalLevel", "status_id")))
            {
                logger.log(Level.INFO, "invoking internal API call to send approval notification after editor operation.");
                sendApprovalNotification(requestId, (Long) approvalLevelsDO.getFirstValue("ApprovalLevel", "id"), null, true, true, ServiceDeskUtil.getInstance().getSystemUser(), null);
            }
        }
    }

    /**
     * A level can be deleted only while none of its approvals is approved or denied. With no
     * matching rows the ApprovalDetails table is absent.
     */
    public boolean canDeleteApprovalLevel(Long requestId, Long levelId) throws Exception
    {
        Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), new Long[]
        {
            MultiLevelApprovalUtil.approved, MultiLevelApprovalUtil.denied
        }, 8);
        crit = crit.and(new Criteria(Column.getColumn("ApprovalLevel", "id"), levelId, 0));

        DataObject requestApprovalsDO = getRequestApprovalsDO(requestId, crit);
        return !requestApprovalsDO.containsTable("ApprovalDetails");
    }

    public void postApprovalLevelAdd(Long requestId, JSONObject addedApprovalLevel, APIRequest apiRequest) throws Exception
    {
        JSONArray approvals = addedApprovalLevel.optJSONArray("approvals");
        RequestDetailsBean detailsBean = getRequestDetailsBean(requestId);

        // History is recorded for every added level, whether or not its status changes below.
        addHistoryForApprovalAddition(requestId, approvals, apiRequest);

        Boolean isWorkFlowApproval = RequestFlowBuilderUtil.getInstance().isWorkFlowApproval(requestId);
        // A new current level is marked to_be_sent for workflow approvals. For other service
        // requests this happens when notifications are not auto-sent or the editor is active.
        if (addedApprovalLevel.getBoolean("is_current") && ((detailsBean.isServiceRequest() && !isWorkFlowApproval
                && (!detailsBean.isAutoSendNotification() || WorkOrderAPIUtil.EDITOR_EDITING_STATUS.ACTIVE.val() == detailsBean.getEditingStatus()))
                || isWorkFlowApproval
            ))
        {
            updateRequestApprovalStatus(requestId, MultiLevelApprovalUtil.to_be_sent);
        }
    }

    public void postApprovalLevelDelete(Long requestId, Long levelId, APIRequest request) throws Exception
    {
        int approvalLevelCount = MultiLevelApprovalUtil.getInstance().getApprovalLevelCount(requestId, null, "request", request);
        // With no levels left, the request's approval status is cleared.
        if (approvalLevelCount == 0)
        {
            updateRequestApprovalStatus(requestId, null);
            Boolean reqTemplateChanged = (Boolean)request.getTransientValue("template_change");

            // On a template change for a service request, old approval notifications and approval
            // history of this request are removed too.
            if(Boolean.TRUE.equals(reqTemplateChanged) && getRequestDetailsBean(requestId).isServiceRequest()) {
                 SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Notify_WorkOrder"));
                sqImpl.setCriteria(new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), requestId, 0));
                sqImpl.addSelectColumn(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"));
                // Subquery limits deletion to notifications linked to this request through
                // Notify_WorkOrder.
                DerivedColumn column = new DerivedColumn("NOTIFICATIONID", sqImpl);
                Criteria delCri = new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"), column, 8);
                //Delete only the old approval notifications of this request
                Criteria req_Approval_CRIT =  new Criteria(Column.getColumn("Notification", "NOTIFICATIONTYPE"), "REQ_APPROVAL", 0); //No i18N
                req_Approval_CRIT = req_Approval_CRIT.or(new Criteria(Column.getColumn("Notification", "NOTIFICATIONTYPE"), "APPR_NOT", 0)); //No i18N
                delCri = delCri.and(req_Approval_CRIT);
                DataAccessUtil.getInstance().delete(delCri);                        
                //Deleting approval history entries of this request
                Criteria delWOHCri = new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), requestId, 0);
                delWOHCri = delWOHCri.and(new Criteria(Column.getColumn("WorkOrderHistory", "OPERATION"), new Object[] {"REQAPPROVAL","Approve", "Reject"}, 8));
                DataAccessUtil.getInstance().delete(delWOHCri); 
            }
        }
        else
        {
            JSONObject tempJson = MultiLevelApprovalUtil.getInstance().getSearchCriteria("deleted", false, "=");
            // Takes the last level that is not deleted, to see whether removing a level left it
            // empty or settled.
            JSONObject lastApprovalLevelJson = MultiLevelApprovalUtil.getInstance().getLastApprovalLevelAPI(requestId, "request", null, request, tempJson);
            Long lastApprovalLevelId = lastApprovalLevelJson.getJSONObject("approval_level").getLong("id");
            JSONArray approvalsJSONArray = lastApprovalLevelJson.optJSONArray("approval");

            Boolean isWorkFlowApproval = RequestFlowBuilderUtil.getInstance().isWorkFlowApproval(requestId);
            // An empty last level is removed outside workflow approvals. Workflow levels are kept
            // even when empty.
            if ((approvalsJSONArray.isEmpty() && !isWorkFlowApproval))
            {
                deleteApprovalLevel(requestId, lastApprovalLevelId, null);
            }
            else if (getCurrentApprovalLevelId(requestId).equals(lastApprovalLevelId) && MultiLevelApprovalUtil.approved.equals(lastApprovalLevelJson.getJSONObject("approval_level").getJSONObject("status").getLong("id")))
            {
                overAllRequestApprovalPostActions(request, requestId, approvalsJSONArray, lastApprovalLevelId, MultiLevelApprovalUtil.approved);
            }
        }
    }

    /**
     * Only the request's approval status is updated here.
     */
    public void overAllRequestApprovalPostActions(APIRequest apiRequest, Long requestId, JSONArray levelApprovals, Long levelID, Long requestApprstatusId) throws Exception
    {
        updateRequestApprovalStatus(requestId, requestApprstatusId);
    }

    public void postApprovalAdd(Long requestId, JSONArray approvalsArray, APIRequest request) throws Exception
    {
        addHistoryForApprovalAddition(requestId, approvalsArray, request);
        WorkOrderUtil.getInstance().setLastUpdateTimeInDB(requestId, WorkOrderUtil.WOAction.TECH_APPROVAL);
    }

    /**
     * The flags are read from transient values. Boolean.TRUE.equals treats a missing value as
     * false.
     */
    public void postApprovalDelete(Long requestId, Long levelId, APIRequest request) throws Exception
    {
        Boolean isLevelApproved = (Boolean) request.getTransientValue("isLevelApproved");
        Boolean isLastApprovalLevel = (Boolean) request.getTransientValue("isLastLevel");
        Boolean isEmptyApprovalLevel = (Boolean) request.getTransientValue("isEmptyLevel");
        Boolean isWorkFlowApproval = RequestFlowBuilderUtil.getInstance().isWorkFlowApproval(requestId);
        if (Boolean.TRUE.equals(isEmptyApprovalLevel))
        {
            // An emptied level is removed when it is the last level or the request uses workflow
            // approvals. Otherwise an approved empty level is recorded as skipped.
            if (Boolean.TRUE.equals(isLastApprovalLevel) || isWorkFlowApproval)
            {
                deleteApprovalLevel(requestId, levelId, null);
            }
            else if (Boolean.TRUE.equals(isLevelApproved))
            {
                String levelName = (String) request.getTransientValue("skipped_level_name");
                addHistoryForSkippedLevel(requestId, levelName, ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
            }
        }

        // Removing an approval can complete a level. On the last level that approves the request.
        // Otherwise the next level's notification is sent if it was waiting for recommendation.
        if (Boolean.TRUE.equals(isLevelApproved))
        {
            if (isLastApprovalLevel)
            {
                JSONObject tempJson = MultiLevelApprovalUtil.getInstance().getSearchCriteria("deleted", false, "=");
                JSONObject lastApprovalLevelJson = MultiLevelApprovalUtil.getInstance().getLastApprovalLevelAPI(requestId, "request", null, request, tempJson);
                Long lastApprovalLevelId = lastApprovalLevelJson.getJSONObject("approval_level").getLong("id");
                JSONArray approvalsJSONArray = lastApprovalLevelJson.optJSONArray("approval");
                overAllRequestApprovalPostActions(request, requestId, approvalsJSONArray, lastApprovalLevelId, MultiLevelApprovalUtil.approved);
            }
            else
            {
                Boolean ispostSendForRecommendation = (Boolean) request.getTransientValue("postSendForRecommendation");
                if (Boolean.TRUE.equals(ispostSendForRecommendation))
                {
                    Long nextLevelId = (Long) request.getTransientValue("nextLevelId");
                    request.setTransientValue("level_name", getApprovalLevelName(nextLevelId));
                    request.setTransientValue("count", getApprovalCount(nextLevelId));
                    RequestMLAListener.getInstance().postDB(request, null, nextLevelId,requestId,ServiceDeskUtil.getInstance().getSystemUser(), "request", "send_notification", null);
                    // The flag is cleared so the next-level notification is not sent a second time
                    // for this request.
                    request.setTransientValue("postSendForRecommendation", false);
                }
            }
        }
        WorkOrderUtil.getInstance().setLastUpdateTimeInDB(requestId, WorkOrderUtil.WOAction.TECH_APPROVAL);
    }

    /**
     * Recomputes the level status under the configured rule after an approval is removed. Returns
     * null when it is unchanged, otherwise the new status ID.
     */
    public Long updateLevelPostApprovalDeletion(Long requestId, Long approvalLevelId, String configuredRule, Long existingLevelStatusId) throws Exception
    {
        Long calculatedLevelStatusId = calculateApprovalLevelStatus(approvalLevelId, configuredRule);
        if (existingLevelStatusId.equals(calculatedLevelStatusId))
        {
            return null;
        }

        // An approved result is returned without any update in this method.
        if (!MultiLevelApprovalUtil.approved.equals(calculatedLevelStatusId))
        {
            if (MultiLevelApprovalUtil.denied.equals(calculatedLevelStatusId))
            {
                String operation = "reject";
                String levelMessage = getApprovalLevelActionComment(operation);
                logger.log(Level.INFO, "invoking internal API call to auto approve/reject approval Level after approval deletion.");
                // A denied result goes through the reject action, with the stock level comment,
                // instead of a plain status update.
                takeApprovalLevelAction(requestId, approvalLevelId, operation, levelMessage);
            }
            else
            {
                // Any other status is written directly, with the system user and the current time
                // as the actor and time. The request's approval status is then kept in step.
                JSONObject approvalLevelUpdateJson = new JSONObject();
                JSONObject userJson = new JSONObject();
                userJson.put("id", ServiceDeskUtil.getInstance().getSystemUser());
                approvalLevelUpdateJson.put("action_taken_by", userJson);
                approvalLevelUpdateJson.put("action_taken_on", System.currentTimeMillis());
                approvalLevelUpdateJson.put("status", new JSONObject().put("id", calculatedLevelStatusId));
                logger.log(Level.INFO, "invoking internal API call to update approval Level status after approval deletion.");
                updateApprovalLevel(requestId, approvalLevelId, approvalLevelUpdateJson);
                updateRequestApprovalStatus(requestId, calculatedLevelStatusId);
            }
        }
        return calculatedLevelStatusId;
    }
}
