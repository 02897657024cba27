package com.calvodex.servicedesk.workorder.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rolls the individual approvals of one approval level into a level outcome, according to the
 * level's configured rule. Each rule is accepted under two names, such as "anyone" and
 * "anyone_approves".
 */
public class RequestMLAUtil {
  private static Logger logger = Logger.getLogger(RequestMLAUtil.class.getName());
  private static final WFLogger WF_LOGGER = WFLogger.getLogger(RequestMLAUtil.class.getSimpleName());

  /**
   * The precedence differs by rule. Under "anyone", one approval outweighs any denials. Under
   * "all", one denial outweighs any approvals. Under "first_response", an approval is checked
   * before a denial. An unknown rule, or a level with no approvals at all, yields approved.
   */
  public Long calculateApprovalLevelStatus(Long approvalLevelId, String configuredRule) throws Exception {
    Long approvalLevelStatus = MultiLevelApprovalUtil.approved; // default to approved until we find a different status
    HashMap statusToApprovalsCount = getStatusToApprovalsCountMap(approvalLevelId);
    // The unboxing is only safe because getStatusToApprovalsCountMap always fills all five keys,
    // using zero when there are no rows.
    int toBeSentCount = (Integer) statusToApprovalsCount.get(MultiLevelApprovalUtil.to_be_sent);
    int pendingCount = (Integer) statusToApprovalsCount.get(MultiLevelApprovalUtil.pending);
    int pendingClarificationCount = (Integer) statusToApprovalsCount.get(MultiLevelApprovalUtil.pending_clarification);
    int rejectedCount = (Integer) statusToApprovalsCount.get(MultiLevelApprovalUtil.denied);
    int approvedCount = (Integer) statusToApprovalsCount.get(MultiLevelApprovalUtil.approved);

    // Example: one denied and one pending gives pending here. Under "all" the same counts give
    // denied.
    if ("anyone".equals(configuredRule) || "anyone_approves".equals(configuredRule)) {
      // if any one of the user approves then consider level as approved
      // else if clarification is requested do not even wait and send back to technician, irrespective of the other user response
      // else if denied or pending decide accordingly
      if (approvedCount > 0) {
        approvalLevelStatus = MultiLevelApprovalUtil.approved;
      } else if (pendingClarificationCount > 0) {
        approvalLevelStatus = MultiLevelApprovalUtil.pending_clarification;
      } else if (pendingCount > 0) {
        approvalLevelStatus = MultiLevelApprovalUtil.pending;
      } else if (toBeSentCount > 0) {
        approvalLevelStatus = MultiLevelApprovalUtil.to_be_sent;
      } else if (rejectedCount > 0) {
        approvalLevelStatus = MultiLevelApprovalUtil.denied;
      }
    } else if ("all".equals(configuredRule) || "everyone_approves".equals(configuredRule)) {
      // if any one of the user rejects then reject the level
      // if any one of the user requested clarification then send it for clarification so that technician can see what the approver said
      // if any one approval is pending wait for the others to approve
      // else if all approvals are in to-be-sent state and the user has not sent them for approval yet, set level to to-be-sent
      // else if all of them have approved then move it to approved
      if (rejectedCount > 0) {
        approvalLevelStatus = MultiLevelApprovalUtil.denied;
      } else if (pendingClarificationCount > 0) {
        approvalLevelStatus = MultiLevelApprovalUtil.pending_clarification;
      } else if (pendingCount > 0) {
        approvalLevelStatus = MultiLevelApprovalUtil.pending;
      } else if (toBeSentCount > 0) {
        approvalLevelStatus = MultiLevelApprovalUtil.to_be_sent;
      } else if (approvedCount > 0) {
        approvalLevelStatus = MultiLevelApprovalUtil.approved;
      }
    } else if ("first_response".equals(configuredRule) || "first_response_action".equals(configuredRule)) {
      // if any one of the user approves then consider level as approved
      // else if any one of the user denies then deny the level
      // else decide by clarification, pending and to-be-sent approvals
      if (approvedCount > 0) {
        approvalLevelStatus = MultiLevelApprovalUtil.approved;
      } else if (rejectedCount > 0) {
        approvalLevelStatus = MultiLevelApprovalUtil.denied;
      } else if (pendingClarificationCount > 0) {
        approvalLevelStatus = MultiLevelApprovalUtil.pending_clarification;
      } else if (pendingCount > 0) {
        approvalLevelStatus = MultiLevelApprovalUtil.pending;
      } else if (toBeSentCount > 0) {
        approvalLevelStatus = MultiLevelApprovalUtil.to_be_sent;
      } 
    }
    return approvalLevelStatus;
  }

  /**
   * approvalStatusId is the status being applied to the actioned approval. Any status other than
   * approved never auto-approves the level.
   */
  public boolean canAutoApproveLevel(Long actionedApprovalId, String configuredRule, Long approvalStatusId, JSONObject levelWithApprovals, 
      int totalApprovalCount) throws Exception {
    boolean canAutoApproveLevel = false;
    if (MultiLevelApprovalUtil.approved.equals(approvalStatusId)) {
      // if "anyone" approves or first response approve, then approve other approvals automatically
      if ("anyone".equals(configuredRule) || "anyone_approves".equals(configuredRule)
          || "first_response".equals(configuredRule) || "first_response_action".equals(configuredRule)) {
        canAutoApproveLevel = true;
      } else if ("all".equals(configuredRule) || "everyone_approves".equals(configuredRule)) {
        // if everyone approves and all the users are either approved already or this approval has been approved
        // then set the other alone approvals automatically. But if some of the users needs clarification, we should wait for their action.
        // And if some of them yet to approve or if some have been denied, then we have no business here
        int approvedCount = 1; // this approvalID is going to be approved anyway so make the initial value as 1. We will compare it with the total approvals.
        // levelWithApprovals must carry an "approvals" array whose entries each have "deleted" and
        // "status.id". getBoolean and getJSONObject throw if these are absent.
        JSONArray approvalsArray = levelWithApprovals.optJSONArray("approvals");
        for (int index = 0; index < approvalsArray.length(); index++) {
          JSONObject approval = approvalsArray.getJSONObject(index);
          if (!approval.getBoolean("deleted") && MultiLevelApprovalUtil.approved.equals(approval.getJSONObject("status").getLong("id"))) {
            ++approvedCount;
          }
        }
        // This needs an exact match. A count above or below the total keeps the level open.
        canAutoApproveLevel = (totalApprovalCount == approvedCount)? true : false;
      }
    }
    return canAutoApproveLevel;
  }
  
  /**
   * Reacts to one approval being approved or denied. It either rejects the whole level through the
   * level action, or moves the level and the request to to-be-sent. A rejection takes precedence,
   * so the two are never both done.
   */
  public void updateLevelPostApprovalAction(Long requestId, Long approvalLevelId, String configuredRule, Long approvalStatusId) throws Exception {
    String operation = null;
    Long newApprStatusId = null;
    // Counts come from the stored rows, so they reflect whatever status the actioned approval
    // holds in storage when this runs.
    HashMap statusToApprovalsCount = getStatusToApprovalsCountMap(approvalLevelId);
    int toBeSentCount = (Integer) statusToApprovalsCount.get(MultiLevelApprovalUtil.to_be_sent);
    int pendingCount = (Integer) statusToApprovalsCount.get(MultiLevelApprovalUtil.pending);
    int pendingClarificationCount = (Integer) statusToApprovalsCount.get(MultiLevelApprovalUtil.pending_clarification);
    int rejectedCount = (Integer) statusToApprovalsCount.get(MultiLevelApprovalUtil.denied);
    
    if (MultiLevelApprovalUtil.approved.equals(approvalStatusId)) {
      // An approval under "anyone" or "first_response" changes nothing here. For those rules,
      // completing the level is left to canAutoApproveLevel.
      if("all".equals(configuredRule) || "everyone_approves".equals(configuredRule)) {
        // if the remaining approvals are only waiting to be sent, move the level to to-be-sent
        if (toBeSentCount > 0 && pendingCount == 0 && pendingClarificationCount == 0) {
          newApprStatusId = MultiLevelApprovalUtil.to_be_sent;
        }
      }
    } else if (MultiLevelApprovalUtil.denied.equals(approvalStatusId)) {
      // in both FIRST_RESPONSE and EVERYONE_APPROVES configurations, reject the level on first denial
      if ("first_response".equals(configuredRule) || "first_response_action".equals(configuredRule)
          || "all".equals(configuredRule) || "everyone_approves".equals(configuredRule)) {
        operation = "reject";
      } else if ("anyone".equals(configuredRule) || "anyone_approves".equals(configuredRule)) {
        // Under "anyone", a denial only settles the level once nothing is pending or awaiting
        // clarification. Example: one denied plus one unsent approval moves the level to
        // to-be-sent rather than rejecting it.
        if (pendingCount == 0 && pendingClarificationCount == 0) {
          if (toBeSentCount > 0) {
            newApprStatusId = MultiLevelApprovalUtil.to_be_sent;
          } else if (rejectedCount > 0) {
            operation = "reject";
          }
        }
      }
    }
    if (operation != null) {
      //Approval rejected by one of the user, so reject level automatically
      String levelAutoApproveMsg = getApprovalLevelActionComment(operation);
      logger.log(Level.INFO, "invoking internal API call to reject approval Level after approval is rejected.");
      takeApprovalLevelAction(requestId, approvalLevelId, operation, levelAutoApproveMsg);
    } else {
      if (newApprStatusId != null) {
        JSONObject approvalLevelUpdateJson = new JSONObject();
        JSONObject userJson = new JSONObject();
        // The status change is recorded as made by the system user, not the approver.
        userJson.put("id", ServiceDeskUtil.getInstance().getSystemUser());
        approvalLevelUpdateJson.put("action_taken_by", userJson);
        approvalLevelUpdateJson.put("action_taken_on", System.currentTimeMillis());
        approvalLevelUpdateJson.put("status", new JSONObject().put("id", newApprStatusId));
        logger.log(Level.INFO, "invoking internal API call to update approval Level status after approval is approved/rejected.");
        // The level is updated before the request, so the request's approval status follows the
        // level's new state.
        updateApprovalLevel(requestId, approvalLevelId, approvalLevelUpdateJson);
        updateRequestApprovalStatus(requestId, newApprStatusId);
      }
    }
  }
  
  /**
   * Counts a level's approvals by status. Any STATUSID that is not approved, denied, pending or
   * pending clarification, including a null one, is counted as to-be-sent. All five keys are
   * always present, with zero counts if the table holds no rows.
   */
  private HashMap getStatusToApprovalsCountMap(Long levelId) throws Exception {
    DataObject levelApprovalsDO = getApprovalsInLevel(levelId);
    HashMap statusToApprovalCountMap = new HashMap();
    int toBeSentCount = 0;
    int pendingCount = 0;
    int approvedCount = 0;
    int rejectedCount = 0;
    int pendingClarificationCount = 0;
    if(levelApprovalsDO.containsTable("ApprovalDetails")){
      Iterator approvalIter = levelApprovalsDO.getRows("ApprovalDetails");
      while(approvalIter.hasNext()) {
        Row approvalRow = (Row) approvalIter.next();
        Long approvalStatus = approvalRow.getLong("STATUSID");
        if(MultiLevelApprovalUtil.approved.equals(approvalStatus)) {
          approvedCount++;
        } else if(MultiLevelApprovalUtil.denied.equals(approvalStatus)) {
          rejectedCount++;
        } else if(MultiLevelApprovalUtil.pending.equals(approvalStatus)) {
          pendingCount++;
        } else if(MultiLevelApprovalUtil.pending_clarification.equals(approvalStatus)) {
          pendingClarificationCount++;
        } else {
          toBeSentCount++;
        }
      }
    }
    statusToApprovalCountMap.put(MultiLevelApprovalUtil.approved, approvedCount);
    statusToApprovalCountMap.put(MultiLevelApprovalUtil.denied, rejectedCount);
    statusToApprovalCountMap.put(MultiLevelApprovalUtil.pending, pendingCount);
    statusToApprovalCountMap.put(MultiLevelApprovalUtil.to_be_sent, toBeSentCount);
    statusToApprovalCountMap.put(MultiLevelApprovalUtil.pending_clarification, pendingClarificationCount);
    return statusToApprovalCountMap;
  }
  
  /**
   * When both delays are zero, the request is closed right away. Otherwise an auto-close time is
   * stored and CLOSEDBYDENIAL is flagged. Both config values must parse as longs, or parseLong
   * throws before anything is updated.
   */
  public void setAutoCloseTimeOnDenial(Long woID) throws Exception {
    RequestDetailsBean reqDetailsBean = getRequestDetailsBean(woID);
    Long days = Long.parseLong((ServiceDeskUtil.getInstance().getGlobalConfigParamValue("CLOSE_REQUEST_ON_DENIAL", "CLOSE_DELAY_DAYS")).toString());
    Long hours = Long.parseLong((ServiceDeskUtil.getInstance().getGlobalConfigParamValue("CLOSE_REQUEST_ON_DENIAL", "CLOSE_DELAY_HOURS")).toString());
    if(days==0 && hours==0) {
      WorkOrderUtil.getInstance().handleAutoClose(woID, "CloseDeniedRequests");
    } else {
      HashMap escalateHashMap = new HashMap();
      escalateHashMap.put("escAfterDays", days);
      escalateHashMap.put("escAfterHrs", hours);
      escalateHashMap.put("escAfterMins", 0L);
      Long siteId = reqDetailsBean.getSiteId();
      // The close time comes from the SLA escalation calculation, using the request's site and
      // group. Example: 2 days and 0 hours is measured from now by that calculation, not simply as
      // now plus 48 hours.
      Long ctime = WorkOrderTimerUtil.getInstance().getSLAEscalationNotificationTime(escalateHashMap, System.currentTimeMillis(), siteId, reqDetailsBean.getGroupId(), false);
      UpdateQuery updateQuery = new UpdateQueryImpl("WorkOrder");
      updateQuery.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0));
      updateQuery.setUpdateColumn("AUTOCLOSETIME", ctime);
      updateQuery.setUpdateColumn("CLOSEDBYDENIAL", true);
      DataAccessUtil.getInstance().update(updateQuery);
    }
  }
  
    /**
     * Does nothing when the request already holds this approval status. Objects.equals also covers
     * a missing bean, whose existing status is then null.
     */
    public void updateRequestApprovalStatus(Long requestId, Long approvalStatus) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();

        RequestDetailsBean reqDetailsBean = getRequestDetailsBean(requestId);
        Long existingWoApprStatusId = null;
        if (reqDetailsBean != null) {
            existingWoApprStatusId = reqDetailsBean.getRequestApprStatusId();
        }
        if (!Objects.equals(approvalStatus, existingWoApprStatusId)) {
            if (updateApprStatusByInternalAPICall(requestId, approvalStatus, existingWoApprStatusId)) {
                apiRequest = updateRequestApprovalStatus(requestId, approvalStatus, false);
                if (apiRequest.er.getFinalStatus().equals(MessageType.FAILED)) {
                    JSONObject errMsg = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(apiRequest);
                    int errorCode = errMsg.getInt("status_code");
                    WF_LOGGER.logSevere("Request Approval Status Update Failed for the following reason : {0}", new Object[]{errMsg}, true);
                    // For either of these two error codes, the update is retried once with the
                    // request status update skipped. If the retry also fails, its error is thrown.
                    // Any other failure is thrown at once with the API's status code and message.
                    if (Objects.equals(APICodes.CodeEnum.FLOW_BUILDER_NEGATE.getCode(), errorCode) || Objects.equals(4012, errorCode)) {
                        apiRequest = updateRequestApprovalStatus(requestId, approvalStatus, true);
                        if (apiRequest.er.getFinalStatus().equals(MessageType.FAILED)) {
                            errMsg = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(apiRequest);
                            errorCode = errMsg.getInt("status_code");
                            String failureMessage = errMsg.optString("message");
                            WF_LOGGER.logSevere("Request Approval Status Update after skipping status Failed for the following reason : {0}", new Object[]{errMsg}, true);
                            ServiceDeskException sde = new ServiceDeskException(failureMessage);
                            sde.setErrorCode(errorCode);
                            throw sde;
                        }
                    } else {
                        String failureMessage = errMsg.optString("message");
                        ServiceDeskException sde = new ServiceDeskException(failureMessage);
                        sde.setErrorCode(errorCode);
                        throw sde;
                    }
                }
                // Refreshes the cached bean from the response, so later reads in this request see
                // the new approval status.
                if (reqDetailsBean != null) {
                    reqDetailsBean.updateRequestDetailsBean((WorkOrder) apiRequest.er.getData());
                }
            }
        }
    }

    /**
     * Builds a request bean carrying only the approval status. It updates it through the update
     * API as the system user, and returns the APIRequest so the caller can inspect the final
     * status.
     */
    public static APIRequest updateRequestApprovalStatus(Long requestId, Long approvalStatus, Boolean skipRequestStatusUpdate) throws Exception {
        APIRequest apiReq = APIContext.getAPIRequest();
        WorkFlowTransientObject existingWorkFlowTransientObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiReq);
        WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
        woBean.setWorkOrderID(requestId);
        woBean.setReferEntityID("approval_status", "sdp_approval_status", approvalStatus);
        WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
        // Service module and template mandatory field checks are skipped, because only the
        // approval status field is set.
        woTransObj.setSkipServiceModuleEnabledCheck(true);
        woTransObj.setSkipTemplateMandatoryFieldsCheck(true);
        // Custom triggers are skipped only when the current API request explicitly set
        // skipCustomTrigger to TRUE.
        woTransObj.setSkipCustomTrigger(Boolean.TRUE.equals(apiReq.getTransientValue("skipCustomTrigger")));
        // A null flag is treated as false.
        if (skipRequestStatusUpdate != null && skipRequestStatusUpdate) {
            woTransObj.setSkipStatusUpdateForApproval(skipRequestStatusUpdate);
        }
        WorkFlowTransientObject workFlowTransientObject = new WorkFlowTransientObject();
        HashMap woTrans = new HashMap();
        woTrans.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
        woTrans.put("WORKFLOW_TRANSIENT_OBJECT", workFlowTransientObject);
        // The approval object already updated in this API request is passed on to the nested
        // update.
        if (apiReq.getTransientValue("UPDATED_APPROVAL_OBJECT") != null) {
            woTrans.put("UPDATED_APPROVAL_OBJECT", apiReq.getTransientValue("UPDATED_APPROVAL_OBJECT"));
        }
        EntityInternalEvent event = null;
        // A status outside these five raises no internal approval event, and the update still
        // proceeds.
        if (MultiLevelApprovalUtil.to_be_sent.equals(approvalStatus)) {
            event = WorkOrderAPIUtil.INTERNAL_OPERATIONS.APPR_STATUS_UPDATE_TO_BE_SENT;
        } else if (MultiLevelApprovalUtil.pending.equals(approvalStatus)) {
            event = WorkOrderAPIUtil.INTERNAL_OPERATIONS.APPR_STATUS_UPDATE_PENDING_APPROVAL;
        } else if (MultiLevelApprovalUtil.pending_clarification.equals(approvalStatus)) {
            event = WorkOrderAPIUtil.INTERNAL_OPERATIONS.APPR_STATUS_UPDATE_PENDING_CLARIFICATION;
        } else if (MultiLevelApprovalUtil.approved.equals(approvalStatus)) {
            event = WorkOrderAPIUtil.INTERNAL_OPERATIONS.APPR_STATUS_UPDATE_APPROVED;
        } else if (MultiLevelApprovalUtil.denied.equals(approvalStatus)) {
            event = WorkOrderAPIUtil.INTERNAL_OPERATIONS.APPR_STATUS_UPDATE_REJECTED;
        }
        /* Mark the update with the internal approval status event */
        if (event != null) {
            woTrans = WorkFlowRuleUtil.setInternalEventInTransientObject(event, woTrans);
        }
        // The workflow operation chain of the current request is reused, so the nested update is
        // tracked on the same chain rather than starting a new one.
        if (existingWorkFlowTransientObj != null && existingWorkFlowTransientObj.workFlowOperationInfoChain.isPresent()) {
            workFlowTransientObject.workFlowOperationInfoChain = existingWorkFlowTransientObj.workFlowOperationInfoChain;
        }
        APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("request", woBean.getWorkOrderID(), null, woBean, HdServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false, woTrans, false, false);
        WF_LOGGER.log(Level.INFO, "INTERNAL:: Update Approval Status. Status: {0}", new Object[]{apiRequest.er.getFinalStatus()}, true);
        return apiRequest;
    }
}
