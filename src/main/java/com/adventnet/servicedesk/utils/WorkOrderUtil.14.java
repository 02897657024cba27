package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class WorkOrderUtil {
private HdServiceDeskUtil sdUtil = null;
private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

/**
 * Assigns every checked request and reports the outcome through request attributes holding
 * comma-joined IDs. With isGroupRoleAsTech, ownerID is a role that is resolved to a user within
 * each request's group. The Boolean is unboxed, so it must not be null.
 */
public void assignOwnerForBulkRequests(Long ownerID, String[] checkbox, HttpServletRequest request, String operationName, Boolean isGroupRoleAsTech) throws Exception {
        ArrayList<String> onLeaveAssignedWoids = new ArrayList();
        ArrayList<String> notAssignedWOids = new ArrayList();
        ArrayList<String> assignOperationNegatedWOids = new ArrayList();

        if (checkbox != null && checkbox.length > 0) {
            for (int i = 0; i < checkbox.length; i++) {
                WorkOrderForm wof = new WorkOrderForm();
                wof.setWorkOrderID(checkbox[i].toString());

                if (isGroupRoleAsTech) {
                    Long queueID = (Long) getRequestValue("WorkOrder_Queue", "QUEUEID", new Long(checkbox[i]), "WORKORDERID");
                    Long techID = null;

                    // A request with no group gets no technician on the form. It then follows the
                    // owner-0 path of assignOwnerForRequest.
                    if (queueID != null) {
                        techID = RoleUtils.getInstance().getAssignedUserForRole(queueID, ownerID);

                        // No user holds the role in this group. The request is reported as not
                        // assigned without an assignment attempt.
                        if (techID == null) {
                            notAssignedWOids.add(checkbox[i].toString());
                            continue;
                        } else {
                            wof.setTechnician(techID.toString());
                        }
                    } 
                } else {
                    wof.setTechnician(ownerID.toString());
                }

                wof.setSpotEdit(true);
                String status = "assign_Failure";
                status = assignOwnerForRequest(wof, request, operationName);

                // "assign_OnTime" and "group_Assigned" are treated as plain success and reported
                // in no list.
                if (status.equalsIgnoreCase("assign_OnCurrentTime") || status.equalsIgnoreCase("assign_OnDueByTime")) {
                    onLeaveAssignedWoids.add(checkbox[i].toString());
                } else if (status.equalsIgnoreCase("assign_Failure") || status.equalsIgnoreCase("tech_NotInSite")) { //No I18N
                    notAssignedWOids.add(checkbox[i].toString());                    
                }
            }
        }
        // Joins with spaces, then trims and turns spaces into commas. Example: 12 and 15 give "12
        // 15 ", then "12 15", then "12,15".
        if (!onLeaveAssignedWoids.isEmpty()) {
            StringBuilder sb = new StringBuilder();

            for (String str : onLeaveAssignedWoids) {
                sb.append(str).append(" ");
            }
            String Woids = sb.toString();
            Woids = Woids.trim();
            Woids = Woids.replaceAll(" ", ",");
            request.setAttribute("onLeaveAssignedWoids", Woids);
        }
        if (!notAssignedWOids.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String str : notAssignedWOids) {
                sb.append(str).append(" ");
            }
            String Woids = sb.toString();
            Woids = Woids.trim();
            Woids = Woids.replaceAll(" ", ",");
            request.setAttribute("notAssignedWOids", Woids);
            // ownerID is published only together with a non-empty failure list.
            request.setAttribute("ownerID", ownerID);
        }
        if (!assignOperationNegatedWOids.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String str : assignOperationNegatedWOids) {
                sb.append(str).append(" ");
            }
            String Woids = sb.toString();
            Woids = Woids.trim();
            Woids = Woids.replaceAll(" ", ",");
            request.setAttribute("assignOperationNegatedWOids", Woids);
            request.setAttribute("ownerID", ownerID);
        }
    }
    
    /**
     * Returns one status string: "assign_Failure", "tech_NotInSite", "assign_OnTime",
     * "assign_OnCurrentTime", "assign_OnDueByTime" or "group_Assigned". Missing IDs in the form
     * count as 0. Non-numeric IDs throw here, before the try. Any exception inside the assignment
     * block is logged and returned as "assign_Failure". "operationState" is set to "success"
     * whatever the status.
     */
    public String assignOwnerForRequest(WorkOrderForm wof, HttpServletRequest request, String operationName) throws Exception {
        Long userID = ((Long) (ServiceDeskUtil.getInstance().getUserId()));
        Locale locale = ResourcesUtil.getInstance().getLocale(userID);
        new SDResourceBundle(locale);
        String status = "assign_Failure";//Fail
        Long woID = 0l;
        Long ownerID = 0l;
        Long groupID = 0l;
        if (wof != null) {
            String workOrderID = wof.getWorkOrderID();
            String tech = wof.getTechnician();
            String group = wof.getGroup();
            if (workOrderID != null) {
                woID = new Long(workOrderID);
            }
            if (tech != null) {
                ownerID = new Long(tech);
            }
            if (group != null) {
                groupID = new Long(group);
            }
        }
        // Labelled block, so the site check can leave early with "tech_NotInSite" and still reach
        // the request attribute below.
        assignment:
        if (!woID.equals(new Long(0))) {
            try {
                boolean techInSite = false;
                boolean viewAll = true;//Tech with viewAll permission can be assigned without corresponding site.
                DataObject woDO = getWorkOrderPersonality(woID);
                Long siteId = (Long) woDO.getFirstValue("WorkOrder", "SITEID");
                // A request without a site is checked against site 0.
                if (siteId == null) {
                    siteId = 0L;
                }
                if (!ownerID.equals(new Long(0))) {
                    techInSite = TechSiteMappingUtil.getInstance().validateSiteTech(siteId, ownerID, AIUtil.isZiaAgentEnabled());
                    // On MSP licenses viewAll stays true only if the owner holds none of the four
                    // scoped-view roles. Holding SDAdmin sets it back to true.
                    if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                        String[] viewScope = {"ViewScopedReq", "ViewQueueReq", "ViewAssociatedAccountData", "ViewAssociatedSiteData"};
                        for (int j = 0; j < viewScope.length; j++) {
                            viewAll = viewAll & !ServiceDeskUtil.getInstance().isUserContainsRole(viewScope[j], ownerID);
                        }
                        viewAll = viewAll | ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", ownerID);
                    }
                } else {
                    // With no owner only the group changes, so site scope is not checked.
                    techInSite = true;
                }
                // An owner outside the site is refused unless all three hold: MSP license, request
                // site 0, and viewAll. On non-MSP licenses viewAll has no effect.
                if (!woDO.containsTable("WorkOrder") || !(techInSite)) {
                    if (!ServiceDeskUtil.getInstance().isMSPLicense() || siteId.longValue() != 0L || !viewAll) {
                        logger.log(Level.INFO, "Workorder [{0}] of site [{1}:] could not be assigned to owner {2}. Since the technician has no scope over this site", new Object[]{woID, siteId, ownerID});
                        status = "tech_NotInSite";
                        break assignment;
                    }
                }
                // A false result leaves the request as "assign_Failure" and skips the leave check.
                Boolean isUpdatedRequest = WorkOrderAPIUtil.getInstance().updateSGTViaAPI(ownerID, siteId, groupID, woID);
                if(isUpdatedRequest){
                    if (!ownerID.equals(new Long(0))) {
                    Row woRow = woDO.getFirstRow("WorkOrder");
                    Long duebytime = (Long) woRow.get("DUEBYTIME");
                    Long createdtime = (Long) woRow.get("CREATEDTIME");
                    String backupTechBehav = getInstance().backupTechValue();
                    // "CurrentTime" checks leave at the request's creation time. Any other setting
                    // checks it at the due-by time.
                    if ("CurrentTime".equalsIgnoreCase(backupTechBehav)) {
                        if (getInstance().isTechOnLeave(new Long(ownerID), createdtime)) {
                            status = "assign_OnCurrentTime";
                        } else {
                            status = "assign_OnTime";
                        }
                    } else {
                        if (getInstance().isTechOnLeave(new Long(ownerID), duebytime)) {
                            status = "assign_OnDueByTime";
                        } else {
                            status = "assign_OnTime";
                        }
                    }
                } else {
                    // A successful update with owner 0 is reported as a group-only assignment.
                    status = "group_Assigned";
                }
                }else{
                    status = "assign_Failure";
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "=======Exception occurred while assigning technician/group to the request.{0}", e);
                status = "assign_Failure";
            }
        }
        if (request != null) {
            request.setAttribute("operationState", "success");
        }
        return status;
    }
    
    /**
     * Passes an empty reason, so DESCRIPTION stays unset.
     */
    public Row createHistoryRow(Long id, Long userId, String updateType) throws Exception {
        return createHistoryRow(id, userId, updateType, "");
    }

    /**
     * Builds a history row without saving it; the caller adds it to a DataObject. DESCRIPTION is
     * set only for a non-null, non-empty reason.
     */
    public Row createHistoryRow(Long id, Long userId, String updateType, String updateReason) throws Exception {
        String historyTable = "WorkOrderHistory";
        String colName = "WORKORDERID";
        Row historyRow = new Row(historyTable);
        historyRow.set(colName, id);
        historyRow.set("OPERATIONOWNERID", userId);
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
        historyRow.set("OPERATION", updateType);
        if (updateReason != null && !updateReason.equals("")) {
            historyRow.set("DESCRIPTION", updateReason);
        }
        return historyRow;
    }

    /**
     * Unsaved diff row. HISTORYID must match the history row it belongs to.
     */
    public Row createHistoryDiffRow(Object historyId, String columnName, String prevValue, String currentValue) {
        String diffTable = "WorkOrderHistoryDiff";
        Row updatedRow = new Row(diffTable);
        updatedRow.set("HISTORYID", historyId);
        updatedRow.set("COLUMNNAME", columnName);
        updatedRow.set("PREV_VALUE", prevValue);
        updatedRow.set("CURRENT_VALUE", currentValue);
        return updatedRow;
    }

    /**
     * Builds the requester fields for display. Employee ID, job title and department are left out
     * on SCP licenses.
     */
    public ArrayList getRequesterFieldDetails(Long requesterId, ArrayList udfFields, HttpServletRequest request) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        DataObject contactDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(requesterId);
        Long dID = null;
        String department = null;
        if (contactDO.containsTable("UserDepartment")) {
            dID = (Long) contactDO.getFirstValue("UserDepartment", "DEPTID");
            department = (String) contactDO.getFirstValue("DepartmentDefinition", "DEPTNAME");
        }
        // A user with no department mapping gets department ID 0 and a null name.
        if (dID == null) {
            dID = new Long("0");
        }
        String requesterName = sdUtil.getUserName(requesterId, contactDO);
        request.setAttribute("REQUESTERNAME", requesterName);
        ArrayList fields = new ArrayList();
        if (!ServiceDeskUtil.isSCPLicense()) {
            fields.add(new FieldDetail("EMPID", bnd.getString("sdp.common.empid.is"), "_", (String) contactDO.getRow("SDUser").get("EMPLOYEEID"), true, "Single Line", null));
            fields.add(new FieldDetail("JOBTITLE", bnd.getString("sdp.requests.newrequest.jobtitle"), "_", sdUtil.getUserJobTitle(requesterId), true, "Single Line", null));
        }
        fields.add(new FieldDetail("REQUESTERID", bnd.getString("sdp.leftpanel.quickcreate.requestername"), requesterId, requesterName, true));
        fields.add(new FieldDetail("EMAILID", bnd.getString("sdp.requests.viewrequest.emailaddress"), "_", sdUtil.getUserEMailID(requesterId, contactDO), true));
        fields.add(new FieldDetail("CONTACTNUMBER", bnd.getString("sdp.requests.viewrequest.contactnumber"), "_", sdUtil.getUserContactNumber(requesterId, contactDO), true));
        fields.add(new FieldDetail("MOBILENO", bnd.getString("sdp.requests.viewrequest.mobilenumber"), "_", sdUtil.getUserMobileNo(requesterId, contactDO), true));
        if (!ServiceDeskUtil.isSCPLicense()) {
            fields.add(new FieldDetail("DEPARTMENTID", bnd.getString("sdp.admin.technician.listview.department"), dID, department, true));
        }
        // Each entry needs at least four elements, and five when element 3 is "Pick List". Element
        // 1 goes through toString, so it must not be null.
        if (udfFields != null) {
            for (int cnt = 0; cnt < udfFields.size(); cnt++) {
                ArrayList dets = (ArrayList) udfFields.get(cnt);
                if (dets.get(3).toString().equals("Pick List")) {
                    fields.add(new FieldDetail((String) dets.get(2), (String) dets.get(0), dets.get(1).toString(), dets.get(1).toString(), true, dets.get(3).toString(), (ArrayList) dets.get(4)));
                } else {
                    fields.add(new FieldDetail((String) dets.get(2), (String) dets.get(0), dets.get(1).toString(), dets.get(1).toString(), true, dets.get(3).toString(), null));
                }
            }
        }
        return fields;
    }

    public DataObject createUpdateHistoryDO(DataObject changedDO, Long workorderID, Long changedByID) throws Exception {
        return addWOHistoryWithDiff(changedByID, changedDO, workorderID, "UPDATE");

    }

    /**
     * Changes woPersonalityDO only in memory and returns it; the caller saves it. A null ID leaves
     * that part alone. A 0 ID clears it: tech 0 sets OWNERID to null, group 0 deletes the queue
     * row.
     */
    public DataObject setGroupAndTechForRequest(String workorderID, Long groupID, Long techID, DataObject woPersonalityDO) throws Exception {
        logger.log(Level.FINE, "Setting Group and Technician for request : woid:{0}  groupID:{1} techID:{2}", new Object[]{workorderID, groupID, techID});
        Row grpRow = null;
        Row wosRow = null;
        Boolean techChanged = false, groupChanged = false;

        if (techID != null) {
            // The owner is only set when a WorkOrderStates row is already loaded.
            if (woPersonalityDO.containsTable("WorkOrderStates")) {
                wosRow = woPersonalityDO.getRow("WorkOrderStates");
                if (techID.longValue() == 0l) {
                    techChanged = false;
                    wosRow.set("OWNERID", null);
                } else {
                    techChanged = true;
                    wosRow.set("OWNERID", techID);
                }

                woPersonalityDO.updateRow(wosRow);
            }
        }
        if (groupID != null) {
            if (woPersonalityDO.containsTable("WorkOrder_Queue")) {
                grpRow = woPersonalityDO.getRow("WorkOrder_Queue");
                if (groupID.longValue() == 0l) {
                    woPersonalityDO.deleteRow(grpRow);
                    groupChanged = false;
                } else {
                    grpRow.set("QUEUEID", groupID);
                    woPersonalityDO.updateRow(grpRow);
                    groupChanged = true;
                }
            } else {
                logger.log(Level.FINE, "No group exist for workorder {0} ", workorderID);
                // A missing queue row is created only for a non-zero group.
                if (groupID.longValue() != 0) {
                    grpRow = new Row("WorkOrder_Queue");
                    grpRow.set("WORKORDERID", new Long(workorderID));
                    grpRow.set("QUEUEID", groupID);
                    grpRow.set("CREATEDTIME", System.currentTimeMillis());
                    woPersonalityDO.addRow(grpRow);
                    groupChanged = true;
                }
            }
        }
        logger.log(Level.FINE, "techChanged = {0}   groupChanged = {1}", new Object[]
        {
             techChanged, groupChanged
        });
        // When only one of technician and group changed, the other is checked against it. Clearing
        // either one with 0 does not count as a change, so no check runs.
        if (techChanged && !groupChanged) {
            getInstance().checkGroupOnTechChange(woPersonalityDO, techID.toString());
        }
        if (groupChanged && !techChanged) {
            // The technician was not changed here, so this is the request's existing owner.
            Object oldTechID = woPersonalityDO.getFirstValue("WorkOrderStates", "OWNERID");
            if (oldTechID != null) {
                getInstance().checkTechOnGroupChange(woPersonalityDO, new Long(oldTechID.toString()), groupID.toString());
            }
        }
        return woPersonalityDO;
    }

    public void mergeConversationToRequest(Long parentId, Long[] woIDList, Long userID) throws Exception {
        ConversationUtil.getInstance().mergeConversationToRequest(parentId, woIDList, userID);
    }

    public void linkRequests(Long parentId, Long[] woIDList, Long userId, String linkComment, JSONObject linkCommentsJson) throws Exception {

        // Fetch the data assuming the parentId is actually the right parent. 
        // This is done because the user might be linking request to a child request. 
        // In that case the actual parent of the request is that parent and not the child.
        Criteria checkParent = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), parentId, 0);
        DataObject tempObj = DataAccessUtil.getInstance().get("WorkOrderStates", checkParent);
        if (tempObj.isEmpty()) {
            logger.log(Level.INFO, "The parent request : {0} to which the requests are linked does not exist in the system.  Hence returning.", parentId);
            return;
        } else {
            Row parentRow = tempObj.getFirstRow("WorkOrderStates");
            Long tempParentId = (Long) parentRow.get("LINKEDWORKORDERID");
            // Only one level is followed, so the parent found here is not checked for a link of
            // its own.
            if (tempParentId != null) {
                logger.log(Level.INFO, "The request : {0} seem to be linked to request {1}.  Hence making {1} as the parent for this operation.", new Object[]{parentId, tempParentId});
                parentId = tempParentId;
            }
        }

        // Requests from the list that are unlinked or linked to a request other than the parent
        Criteria c = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woIDList, 8);
        Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), parentId, 1);
        Criteria c2 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), null, 0);

        c1 = c1.or(c2);
        c = c.and(c1);

        logger.log(Level.FINE, "Criteria to fetch link requests : {0}", c);

        DataObject dObj = DataAccessUtil.getInstance().get("WorkOrderStates", c);

        // When no listed request qualifies, nothing is linked and the parent is not marked.
        if (!dObj.isEmpty()) {
            ArrayList newList = getAsArrayList(dObj);

            // Links the qualifying requests to the resolved parent, not necessarily to the ID
            // passed in.
            updateRequestLink(parentId, newList, userId, 1, linkComment, linkCommentsJson);

            // Handle the scenario where the already created child is now merged to the parent 
            c = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), woIDList, 8);
            // Requests linked to one of the listed requests are moved onto the parent, keeping
            // links one level deep.
            dObj = DataAccessUtil.getInstance().get("WorkOrderStates", c);
            if (!dObj.isEmpty()) {
                newList = getAsArrayList(dObj);
                updateRequestLink(parentId, newList, userId, 1, linkComment, linkCommentsJson);
            }

            // Mark the parent as having linked requests.
            updateParentLink(parentId, Boolean.TRUE);

        } else {
            logger.log(Level.INFO, "No request is getting updated with request link in the array : {0} with request id : {1}", new Object[]{woIDList, parentId});
        }
    }

    public void linkRequests(Long parentId, Long[] woIDList, Long userId, String linkComment) throws Exception {
        linkRequests(parentId, woIDList, userId, linkComment, null);
    }

    /**
     * The parent's HASLINKEDREQUEST flag is cleared only once no linked requests remain.
     */
    public void removeRequestLink(Long parentId, ArrayList al, Long userId) throws Exception {
        updateRequestLink(parentId, al, userId, 2, null, null);

        int count = getLinkedRequestCount(parentId);
        if (count == 0) {
            updateParentLink(parentId, Boolean.FALSE);
        }
    }

    public void updateParentLink(Long woId, Boolean bool) throws Exception {
        // Set the HASLINKEDREQUEST column of the request.
        logger.log(Level.FINE, "Going to update the HASLINKEDREQUEST column of request id : {0} with {1} value.", new Object[]{woId, bool});
        ArrayList al = new ArrayList();
        al.add(woId);
        updateParentLink(al, bool);
    }

    /**
     * Updates every listed request in one query.
     */
    public void updateParentLink(ArrayList al, Boolean bool) throws Exception {
        Long[] woIdArr = getAsLongArray(al);
        UpdateQuery uq = new UpdateQueryImpl("WorkOrderStates");
        Criteria c = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woIdArr, 8);
        uq.setCriteria(c);
        uq.setUpdateColumn("HASLINKEDREQUEST", bool);
        // Marking a request as a parent also clears its own link, so a parent is never itself a
        // child.
        if(Boolean.TRUE.equals(bool)){
            uq.setUpdateColumn("LINKEDWORKORDERID", null);
        }
        ResourcesUtil.getInstance().update(uq);
    }
    /**
     * Collects WORKORDERID from every WorkOrderStates row, in the DataObject's order.
     */
    public ArrayList getAsArrayList(DataObject dObj) throws Exception {
        ArrayList newList = new ArrayList();
        Iterator iter = dObj.getRows("WorkOrderStates");

        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            Long woId = (Long) row.get("WORKORDERID");
            newList.add(woId);
        }
        return newList;
    }

    /**
     * Every element must be a Long, or the cast throws ClassCastException.
     */
    public Long[] getAsLongArray(ArrayList newList) throws Exception {
        int size = newList.size();
        Long[] array = new Long[size];
        for (int i = 0; i < size; i++) {
            array[i] = (Long) newList.get(i);
        }

        return array;
    }
    /**
     * Returns null, not an empty array, for null or empty input. A non-numeric ID throws
     * NumberFormatException.
     */
    public Long[] getAsLongArray(String[] childIds) {
    if (childIds == null || childIds.length == 0) {
    return null;
    }
    Long[] childIdLong = new Long[childIds.length];
    for (int i = 0; i < childIds.length; i++) {
        childIdLong[i] = new Long(childIds[i]);
    }
    return childIdLong;
    }
    /**
     * Insertion order is the display order, and the values are resource keys. The service and
     * incident views are left out on SCP licenses.
     */
    public LinkedHashMap getViewList() {
        LinkedHashMap viewList = new LinkedHashMap();
        viewList.put("All_Pending_User", "sdp.requests.viewrequest.allmypendingrequests");
        viewList.put("All_Completed_User", "sdp.requests.viewrequest.allmycompletedrequests");
        viewList.put("All_Pending", "sdp.requests.viewrequest.allpendingrequests");
        viewList.put("Unassigned_System", "sdp.requests.viewrequest.unassignedrequests");
        viewList.put("All_Completed", "sdp.requests.viewrequest.allcompletedrequests");
        if(!ServiceDeskUtil.isSCPLicense()){
        viewList.put("Service_Requests", "sdp.requests.viewrequest.servicerequests");
        viewList.put("Incident_Requests", "sdp.requests.viewrequest.incidentrequests");
        }
        viewList.put("All_Requests", "sdp.requests.viewrequest.allrequests");
        
        return viewList;
    }

    /**
     * Page-size choices, listed in display order.
     */
    public ArrayList getListOption() {
        ArrayList list = new ArrayList();
        list.add(new Integer(10));
        list.add(new Integer(25));
        list.add(new Integer(50));
        list.add(new Integer(100));
        return list;
    }
}
