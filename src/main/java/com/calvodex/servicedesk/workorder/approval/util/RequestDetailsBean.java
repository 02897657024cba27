/*
 * Holds the fields of one request that approval handling reads. They are filled either by load,
 * from the DataObject that RequestMLAUtil returns, or by updateRequestDetailsBean, from a
 * WorkOrder bean. A bean made from an id may later be overlaid with updateRequestDetailsBean,
 * whose present keys replace the loaded values. Fields with no source stay null, false or 0. The
 * two template methods look the template up through ServiceCatalogUtil on every call.
 */
package com.calvodex.servicedesk.workorder.approval.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

/**
 * The details of a request that its approvals need (template, requester, site, group, statuses,
 * workflow), read once per API call. Made from the request's id (read from the database) or from
 * its bean.
 */
public class RequestDetailsBean {

    private Long requestId;
    private Long templateId;
    private Long requesterId;
    private Long oboId;
    private Long siteId;
    private Long groupId;
    private Long statusId;
    private Long requestApprStatusId;
    private Long flowID;
    /**
     * 0 when the source carries no editing status.
     */
    private int editingStatus;
    private boolean serviceRequest;
    /**
     * True only when ISPARENT is explicitly false.
     */
    private boolean trashed;

    public RequestDetailsBean() {
    }

    /**
     * The details of the request with the id (a Long), or of the request bean (a WorkOrder).
     */
    public RequestDetailsBean(Object requestIdOrBean) throws Exception {
        // A bean is read without touching the database. Any other non-null value is parsed as a
        // Long, so 15 and "15" both load request 15, and null leaves every field unset.
        if (requestIdOrBean instanceof WorkOrder) {
            updateRequestDetailsBean((WorkOrder) requestIdOrBean);
        } else if (requestIdOrBean != null) {
            load(Long.valueOf(requestIdOrBean.toString()));
        }
    }

    private void load(Long id) throws Exception {
        DataObject woDO = RequestMLAUtil.getInstance().getRequestDetailsDO(id);
        // Throws before any field is set, so a missing request never yields a half-filled bean.
        if (!woDO.containsTable("WorkOrder")) {
            throw new Exception("NO WORKORDER WITH ID " + id + " EXISTS");
        }
        requestId = id;
        Row wo = woDO.getFirstRow("WorkOrder");
        templateId = wo.getLong("TEMPLATEID");
        requesterId = wo.getLong("REQUESTERID");
        oboId = wo.getLong("OBOID");
        siteId = wo.getLong("SITEID");
        // A null IS_CATALOG_TEMPLATE counts as not a service request, and a null ISPARENT counts
        // as not trashed.
        serviceRequest = Boolean.TRUE.equals(wo.getBoolean("IS_CATALOG_TEMPLATE"));
        trashed = Boolean.FALSE.equals(wo.getBoolean("ISPARENT"));
        // The related tables are optional; when one is absent its fields stay null, or 0 for the
        // editing status.
        if (woDO.containsTable("WorkOrderStates")) {
            Row states = woDO.getFirstRow("WorkOrderStates");
            statusId = states.getLong("STATUSID");
            requestApprStatusId = states.getLong("APPR_STATUSID");
            // Checked for null first so that a missing value gives 0.
            editingStatus = states.get("EDITING_STATUS") == null ? 0 : states.getInt("EDITING_STATUS");
        }
        if (woDO.containsTable("WorkOrder_Queue")) {
            groupId = woDO.getFirstRow("WorkOrder_Queue").getLong("QUEUEID");
        }
        if (woDO.containsTable("WorkOrderToFlowInstance")) {
            flowID = woDO.getFirstRow("WorkOrderToFlowInstance").getLong("FLOW_ID");
        }
    }

    /**
     * Takes the values the bean carries (those it does not carry stay as they are).
     */
    public RequestDetailsBean updateRequestDetailsBean(WorkOrder woBean) {
        // A null bean changes nothing and still returns this, so calls can be chained.
        if (woBean == null) {
            return this;
        }
        if (woBean.getId() != null) {
            requestId = woBean.getId();
        }
        // A key that is present overwrites the field with whatever the getter gives, and an absent
        // key keeps the earlier value.
        if (woBean.has("template")) {
            templateId = woBean.getTemplateID();
        }
        if (woBean.has("requester")) {
            requesterId = woBean.getRequesterID();
        }
        if (woBean.has("on_behalf_of")) {
            oboId = woBean.getOBOUserId();
        }
        if (woBean.has("site")) {
            siteId = woBean.getSiteID();
        }
        if (woBean.has("group")) {
            groupId = woBean.getGroupID();
        }
        if (woBean.has("status")) {
            statusId = woBean.getStatusID();
        }
        if (woBean.has("approval_status")) {
            requestApprStatusId = woBean.getReqApprovalStatus();
        }
        if (woBean.has("workflow")) {
            flowID = woBean.getFlowID();
        }
        // These two are judged by a non-null getter value rather than by the presence of a key.
        if (woBean.getEditingStatus() != null) {
            editingStatus = woBean.getEditingStatus();
        }
        if (woBean.getIsServiceRequest() != null) {
            serviceRequest = woBean.getIsServiceRequest();
        }
        if (woBean.has("is_trashed")) {
            trashed = woBean.getIsTrashed();
        }
        return this;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Long getRequesterId() {
        return requesterId;
    }

    public Long getOboId() {
        return oboId;
    }

    public Long getSiteId() {
        return siteId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public Long getStatusId() {
        return statusId;
    }

    public Long getRequestApprStatusId() {
        return requestApprStatusId;
    }

    public Long getFlowID() {
        return flowID;
    }

    public int getEditingStatus() {
        return editingStatus;
    }

    public boolean isServiceRequest() {
        return serviceRequest;
    }

    public boolean isTrashed() {
        return trashed;
    }

    /**
     * How the template's approval levels are decided, in the rule names the level roll-up reads:
     * "anyone" (one approval settles a level), "all" (every approver must approve) or
     * "first_response"; the template's APPROVAL_RULE, "anyone" when not set.
     */
    public String getTemplateRule() throws Exception {
        // With no template the rule is "anyone", without any lookup.
        if (templateId == null) {
            return "anyone";
        }
        Object rule = ServiceCatalogUtil.getInstance().getTemplateRow(templateId).get("APPROVAL_RULE");
        return rule == null ? "anyone" : rule.toString();
    }

    /**
     * Whether the template sends the approval mails on its own when the request is raised.
     */
    public boolean isAutoSendNotification() throws Exception {
        // Short-circuits to false without a lookup when there is no template.
        return templateId != null && ServiceCatalogUtil.getInstance().autoSendApprovalNotification(templateId, null);
    }
}
