/*
 * Looks up service templates and their SLA associations, hands field layout to WOTemplateUtil, and
 * reads and writes SRApproverDetails rows. Each lookup fetches a DataObject through DataAccessUtil
 * with one equality criterion and returns the first matching value. An empty result gives null.
 * Writes go through ResourcesUtil: a new row is added when none exists for the key, and the
 * fetched row is updated otherwise. The class keeps no state besides its lazily created single
 * instance.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;

/**
 * Service (catalog) templates: their category, their service SLAs (ServiceSLAAssociation:
 * ASSOCIATIONID, TEMPLATEID, SLAID, ISDEFAULT), their fields (kept like those of any request
 * template) and the service approvers (SRApproverDetails: USERID, COSTLIMIT, COSTCENTERID,
 * APPROVERSTATUS, DESCRIPTION).
 */
public class ServiceTemplateUtil {

    /**
     * Created on the first getInstance call and then shared by every caller; the class holds no
     * other state.
     */
    private static ServiceTemplateUtil serviceTemplateUtil = null;

    private ServiceTemplateUtil() {
    }

    /**
     * Synchronized so two threads making the first call at once cannot each create an instance.
     */
    public static synchronized ServiceTemplateUtil getInstance() {
        if (serviceTemplateUtil == null) {
            serviceTemplateUtil = new ServiceTemplateUtil();
        }
        return serviceTemplateUtil;
    }

    /**
     * The service category of the template.
     */
    public Long getParentService(Object templateId) throws Exception {
        if (templateId == null) {
            return null;
        }
        // The id is taken as any Object and parsed from its string form, so the String "42" and
        // the Long 42 both work. A non-numeric string throws NumberFormatException.
        DataObject templateDO = DataAccessUtil.getInstance().get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), Long.valueOf(templateId.toString()), 0));
        // An unknown template id yields an empty DataObject and so null, the same answer as a null
        // id.
        return templateDO.isEmpty() ? null : (Long) templateDO.getFirstValue("RequestTemplate_List", "PARENT_SERVICE");
    }

    /**
     * The SLA of a service SLA association.
     */
    public Long getSLAId(Long associationId) throws Exception {
        if (associationId == null) {
            return null;
        }
        // The association id is the key of the lookup, so getFirstValue reads the one matching
        // row.
        DataObject assocDO = DataAccessUtil.getInstance().get("ServiceSLAAssociation", new Criteria(Column.getColumn("ServiceSLAAssociation", "ASSOCIATIONID"), associationId, 0));
        return assocDO.isEmpty() ? null : (Long) assocDO.getFirstValue("ServiceSLAAssociation", "SLAID");
    }

    /**
     * The template's default service SLA association (with onlyDefault), or its first one.
     */
    public Long getDefaultSlaAssociationId(Long templateId, boolean onlyDefault) throws Exception {
        // Without onlyDefault, any association of the template may come back, whichever the
        // DataObject lists first. With it, only one flagged ISDEFAULT qualifies.
        Criteria crit = new Criteria(Column.getColumn("ServiceSLAAssociation", "TEMPLATEID"), templateId, 0);
        if (onlyDefault) {
            crit = crit.and(new Criteria(Column.getColumn("ServiceSLAAssociation", "ISDEFAULT"), Boolean.TRUE, 0));
        }
        DataObject assocDO = DataAccessUtil.getInstance().get("ServiceSLAAssociation", crit);
        // With onlyDefault set and no row flagged, the result is null even when the template has
        // other associations. A fallback needs a second call with onlyDefault false.
        return assocDO.isEmpty() ? null : (Long) assocDO.getFirstValue("ServiceSLAAssociation", "ASSOCIATIONID");
    }

    /**
     * The template's fields for the user type, as for any request template.
     */
    public ArrayList getTemplateFieldDetails(Long templateId, String userType) throws Exception {
        return WOTemplateUtil.getInstance().getTemplateFieldDetails(templateId, userType);
    }

    /**
     * Same pass-through as the two-argument form, with the request object and the from string
     * handed on untouched.
     */
    public ArrayList getTemplateFieldDetails(Object request, Long templateId, String userType, String from) throws Exception {
        return WOTemplateUtil.getInstance().getTemplateFieldDetails(request, templateId, userType, from);
    }

    /**
     * The fields of the request (made from the template) as the user type sees them in the mode.
     */
    public ArrayList getWorkOrderFieldDetails(HttpServletRequest request, Object templateId, String userType, String woId, String mode, DataObject woDO) throws Exception {
        return WOTemplateUtil.getInstance().getWorkOrderFieldDetails(request, templateId, userType, woId, mode, woDO);
    }

    /**
     * The users who may approve service requests (active SRApproverDetails rows).
     */
    public Set<Long> getServiceApproversList() throws Exception {
        // The set drops repeated user ids, so a user with several active rows appears once. No
        // active rows gives an empty set, not null.
        Set<Long> approvers = new HashSet<Long>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("SRApproverDetails"));
        query.addSelectColumn(Column.getColumn("SRApproverDetails", "*"));
        query.setCriteria(new Criteria(Column.getColumn("SRApproverDetails", "APPROVERSTATUS"), Boolean.TRUE, 0));
        DataObject approverDO = DataAccessUtil.getInstance().get(query);
        // When the DataObject is empty, rows stays null and the loop condition skips the loop
        // without calling getRows.
        Iterator rows = approverDO.isEmpty() ? null : approverDO.getRows("SRApproverDetails");
        while (rows != null && rows.hasNext()) {
            approvers.add(((Row) rows.next()).getLong("USERID"));
        }
        return approvers;
    }

    /**
     * Makes the user a service approver, or changes the user's approver details.
     */
    public void addApproverDetails(Long userID, Double costLimit, Long costCenterID, boolean approverStatus, String description) throws Exception {
        // Looked up by USERID, so the first row found for the user is the one that gets changed.
        DataObject approverDO = DataAccessUtil.getInstance().get("SRApproverDetails", new Criteria(Column.getColumn("SRApproverDetails", "USERID"), userID, 0));
        boolean isNew = approverDO.isEmpty();
        // A fresh Row is built only when the user has none. Otherwise the existing row is edited
        // in place, so its identity is kept for updateRow.
        Row row = isNew ? new Row("SRApproverDetails") : approverDO.getFirstRow("SRApproverDetails");
        // All five columns are set on every call, so a null costLimit, costCenterID or description
        // is written as null rather than leaving the old value.
        row.set("USERID", userID);
        row.set("COSTLIMIT", costLimit);
        row.set("COSTCENTERID", costCenterID);
        row.set("APPROVERSTATUS", Boolean.valueOf(approverStatus));
        row.set("DESCRIPTION", description);
        // A new row needs its own DataObject for add. An existing row must be marked with
        // updateRow before update so the change is written.
        if (isNew) {
            DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
            newDO.addRow(row);
            ResourcesUtil.getInstance().add(newDO);
        } else {
            approverDO.updateRow(row);
            ResourcesUtil.getInstance().update(approverDO);
        }
    }

    /**
     * Whether the current user may see the cost of the request: technicians always; others unless
     * the cost is hidden from them (GlobalConfig "UserTypesToView" of category "ServiceCost" set
     * to "None").
     */
    public boolean isUserAllowedToViewCost(Long workOrderId) throws Exception {
        // Technicians pass without reading any setting. For everyone else, a missing setting is
        // not "None", so the cost stays visible.
        if (ServiceDeskUtil.getInstance().isTechnician()) {
            return true;
        }
        return !"None".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("UserTypesToView", "ServiceCost"));
    }
}
