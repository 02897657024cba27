package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Contains Utility methods for WorkOrder~
 */
public class WorkOrderUtil {

    private static java.util.logging.Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    /**
     * To Link or Delink operation
     *
     * @param parentId ParentId is the ID of the request to which the requests in newList are linked <br>
     * If parentId = 42 and newList = [35,56,78] and action is link (1) <br>
     * It means we are linking the requests 35,56,78 to the parent request with Id 42 <br>
     * Any other action delinks the requests in newList.
     *
     * @param userId User Id.
     * @param linkComment link comment.
     * @param linkCommentsJson link comments per request id, used instead of linkComment when not empty.
     * @throws Exception
     */
    public void updateRequestLink(Long parentId, ArrayList newList, Long userId, int action, String linkComment, JSONObject linkCommentsJson) throws Exception {
        // This maps each child id to its previous parent. It must be filled before
        // LINKEDWORKORDERID is overwritten, because the old parent is needed afterwards for the
        // count check and the delink history.
        HashMap reqToLinkedReq = new HashMap();
        Boolean hasMultipleLinkComments = false;
        if(linkCommentsJson != null && linkCommentsJson.length() > 0){
            hasMultipleLinkComments = true;
        }
        Long[] array = this.getAsLongArray(newList);
        Criteria c = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), array, QueryConstants.IN);
        DataObject linkDataObject = DataAccessUtil.getInstance().get("WorkOrderStates", c);
        if (!linkDataObject.isEmpty()) {
            Iterator linkRows = linkDataObject.getRows("WorkOrderStates");
            while (linkRows.hasNext()) {
                Row row = (Row) linkRows.next();
                if (row != null) {
                    if (action == 1) {
                        Long woID = (Long) row.get("WORKORDERID");
                        Long oldLinkedId = (Long) row.get("LINKEDWORKORDERID");
                        if (oldLinkedId != null) {
                            reqToLinkedReq.put(woID, oldLinkedId);
                        }
                        if(hasMultipleLinkComments){
                            // optString gives an empty string for an id missing from the JSON.
                            // linkComment is overwritten on each row, so the history call at the
                            // end receives the comment of the last row read.
                            linkComment = linkCommentsJson.optString(row.get("WORKORDERID").toString());
                        }
                        row.set("LINKEDWORKORDERID", parentId);
                        row.set("LINKCOMMENTS", linkComment);
                        // A request being linked becomes a child, so its own HASLINKEDREQUEST flag
                        // is cleared.
                        row.set("HASLINKEDREQUEST", Boolean.FALSE);
                        linkDataObject.updateRow(row);
                    } else {
                        row.set("LINKEDWORKORDERID", null);
                        row.set("LINKCOMMENTS", null);
                        linkDataObject.updateRow(row);
                    }
                }
            }
        }
        logger.log(Level.FINE, "LINK SUCCESS");
        // The DataObject is saved even when no rows matched newList.
        ResourcesUtil.getInstance().update(linkDataObject);
        if (!reqToLinkedReq.isEmpty()) {
            // The loop walks the input array rather than the fetched rows, so history entries
            // follow the caller's order.
            for (int i = 0; i < array.length; i++) {
                Long woID = array[i];
                Long oldLinkedId = (Long) reqToLinkedReq.get(woID);
                if (oldLinkedId != null) {
                    ArrayList oldLinkRequest = new ArrayList();
                    oldLinkRequest.add(oldLinkedId);
                    // The count runs after the update above has been saved, so the moved child no
                    // longer counts toward its old parent. A result of 0 means the old parent has
                    // no linked requests left, and its HASLINKEDREQUEST flag is cleared.
                    int count = getLinkedRequestCount(oldLinkedId);
                    if (count == 0) {
                        updateParentLink(oldLinkedId, Boolean.FALSE);
                    }
                    // Action 2 is passed so the old parent's history records a delink of this
                    // child, even though the caller asked for a link.
                    addHistoryForRequestLink(woID, oldLinkRequest, userId, 2, null);
                }
            }
        }
        // A failure while writing history is only logged. The link change saved above is kept.
        try {
            addHistoryForRequestLink(parentId, newList, userId, action, linkComment);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding history for link request action.", e);
        }
    }

    public void addHistoryForRequestLink(Long parentId, ArrayList newList, Long userId, int action, String comment) throws Exception {
        // The locale comes from the current session user, not the userId parameter. userId is
        // recorded only as the operation owner.
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        Locale locale = ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle bnd = new SDResourceBundle(locale);
        int size = newList.size();
        // One timestamp is shared by every history row of this call, so the child and parent
        // entries line up.
        Long woId, time = new Long(System.currentTimeMillis());

        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        Row hRow;
        Row hDiffRow;
        String parentOperation = "LINKREQUESTFROM";
        String childOperation = "LINKREQUESTTO";
        String desc = null;
        if (comment != null && comment.trim().length() > 0) {
            desc = " linked to request id : " + parentId + " COMMENTS : " + comment;
        } else {
            desc = " linked to request id : " + parentId;
        }
        String list = "";
        // action 2 is a delink
        if (action == 2) {
            desc = " delinked from request id : " + parentId;
            parentOperation = "DELINKREQUESTFROM";
            childOperation = "DELINKREQUESTTO";
        }
        for (int i = 0; i < size; i++) {
            woId = (Long) newList.get(i);
            // A parent that appears in its own list gets no child history row and is left out of
            // the summary list.
            if (!parentId.equals(woId)) {
                if (i != 0) {
                    list += ", " + woId;
                } else {
                    list += woId;
                }
                hRow = new Row("WorkOrderHistory");
                hRow.set("WORKORDERID", woId);
                hRow.set("OPERATIONOWNERID", userId);
                hRow.set("OPERATIONTIME", time);
                hRow.set("OPERATION", childOperation);
                hRow.set("DESCRIPTION", "Request Id : " + woId + desc);
                hDiffRow = new Row("WorkOrderHistoryDiff");
                // This ties the diff row to its history row through HISTORYID, read from hRow
                // before either row is added.
                hDiffRow.set("HISTORYID", hRow.get("HISTORYID"));
                hDiffRow.set("COLUMNNAME", "LINKEDWORKORDERID");
                if (action == 2) {
                    if (parentId != null) {
                        hDiffRow.set("PREV_VALUE", parentId.toString());
                    }
                    hDiffRow.set("CURRENT_VALUE", null);
                } else {
                    if (parentId != null) {
                        hDiffRow.set("CURRENT_VALUE", parentId.toString());
                    }
                }
                dobj.addRow(hRow);
                dobj.addRow(hDiffRow);
            }
        }
        // Parent history, the notification and the parent diff row are written only when at least
        // one id other than the parent was processed. For example, parent 42 with [35, 56] gives
        // "Requests : 35, 56 linked to request id : 42".
        if (list != null && !"".equals(list)) {
            Row parentRow = new Row("WorkOrderHistory");
            parentRow.set("WORKORDERID", parentId);
            parentRow.set("OPERATIONOWNERID", userId);
            parentRow.set("OPERATIONTIME", time);
            parentRow.set("OPERATION", parentOperation);
            parentRow.set("DESCRIPTION", "Requests : " + list + desc);
            dobj.addRow(parentRow);
            logger.log(Level.FINE, "History object : {0}", dobj);
            logger.log(Level.FINE, "Going to add history object for parent record : {0}", parentId);
            String operationDetail = "";
            if ("DELINKREQUESTFROM".equalsIgnoreCase(parentOperation)) {
                operationDetail = bnd.getString("sdp.notification.request.delink", new Object[]{list, parentId});
            } else {
                operationDetail = bnd.getString("sdp.notification.request.link", new Object[]{list, parentId});
            }
            ArrayList woIds = new ArrayList();
            woIds.add(parentId);
            // The notification is sent before the history DataObject is added at the end of the
            // method. If that add fails, the notification has already gone out.
            WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woIds, null, "EditQueueReqTechNotify", null, operationDetail);
            Row parentDiffRow = new Row("WorkOrderHistoryDiff");
            parentDiffRow.set("HISTORYID", parentRow.get("HISTORYID"));
            parentDiffRow.set("COLUMNNAME", "LINKEDWORKORDERID");
            if (action == 2) {
                // The parent's diff keeps the whole comma-separated id list as a single string
                // value.
                parentDiffRow.set("PREV_VALUE", list);
                parentDiffRow.set("CURRENT_VALUE", null);
            } else {
                parentDiffRow.set("PREV_VALUE", null);
                parentDiffRow.set("CURRENT_VALUE", list);
            }
            dobj.addRow(parentDiffRow);
            logger.log(Level.FINE, "History object : {0}", dobj);
        }
        ResourcesUtil.getInstance().add(dobj);
    }

    public int getLinkedRequestCount(Long woId) throws Exception {
        int count = 0;
        SelectQuery sqlImpl = getBaseSelectQueryForRequest();
        Criteria c = sqlImpl.getCriteria();
        // Only linked requests whose WorkOrder row has ISPARENT true are counted, because the base
        // query filters on it.
        Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), woId, QueryConstants.EQUAL);
        if (c != null) {
            c1 = c1.and(c);
        }
        sqlImpl.setCriteria(c1);

        Column col = Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID").count();
        col.setColumnName("LINKEDWORKORDERID");
        sqlImpl.addSelectColumn(col);
        count = (int) DButilities.getInstance().executeAndGetCountFromDB(sqlImpl, 1);
        return count;
    }

    public ArrayList getLinkedRequests(Long woId) throws Exception {
        ArrayList al = new ArrayList();
        SelectQuery sqlImpl = getBaseSelectQueryForRequest();
        Criteria c = sqlImpl.getCriteria();
        Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), woId, QueryConstants.EQUAL);
        if (c != null) {
            c1 = c1.and(c);
        }
        sqlImpl.setCriteria(c1);
        sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        // The ascending flag is false, so ids come back highest first.
        sqlImpl.addSortColumn(new SortColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"), false));
        DataObject dObj = DataAccessUtil.getInstance().get(sqlImpl);

        Iterator iter = dObj.getRows("WorkOrderStates");
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            Long id = (Long) row.getLong("WORKORDERID");
            al.add(id);
        }

        return al;
    }
    
    /**
     * Checks if the given request ids are linked to the given parent request id
     * @param parentId the parent request id
     * @param childIds request ids to check
     * @return true if all the ids are linked to the given parent request id else false
     * @throws Exception 
     */
	    public boolean areRequestsLinkedTo(Long parentId,List<Long> childIds) throws Exception {
	    	
			if(childIds != null && !childIds.isEmpty()) {
		    	SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
		    	sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
		    	Criteria linkCrit = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"),parentId,QueryConstants.EQUAL);
		    	Criteria idCrit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"),childIds.toArray(),QueryConstants.IN);
		    	sql.setCriteria(linkCrit.and(idCrit));
		    	DataObject resultDO = DataAccessUtil.getInstance().get(sql);
		    	int matchCount = resultDO.size("WorkOrderStates");
		    	// Every id must match a row linked to parentId. A duplicate id in childIds makes
		    	// the list longer than the number of matching rows, so the result is false. A null
		    	// or empty list is also false.
		    	return matchCount==childIds.size();
			}else {
				return false;
			}
	}

    public Boolean hasLinkedRequest(Long woId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, QueryConstants.EQUAL);
        Boolean linkedRequest = (Boolean) DBUtilities.getInstance().getResultObject("WorkOrderStates", crit, "HASLINKEDREQUEST");
        return linkedRequest;
    }

    public SelectQuery getBaseSelectQueryForRequest() throws Exception {
        SelectQuery sqlImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
        // The inner join drops work orders that have no WorkOrderStates row. Callers AND their own
        // criteria with the ISPARENT filter returned by getCriteria.
        Join j1 = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN);
        sqlImpl.addJoin(j1);
        Criteria c = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, QueryConstants.EQUAL);
        sqlImpl.setCriteria(c);
        return sqlImpl;
    }

    /*
     * When a set of requests are deleted then need to update LINKEDWORKORDERID and HASLINKEDREQUEST column in WorkOrderStates table to represent the changed link  state.
     */
    public void updateLinkInfoOnDelete(Long[] woIdList, Long userId) throws Exception {
        // Children are reset before parents are looked up. A deleted request linked to another
        // deleted request loses its link in the first step, so its parent, which is also being
        // deleted, is not picked up in the second.
        updateChildLinkInfoOnDelete(woIdList, userId);
        updateParentLinkInfoOnDelete(woIdList, userId);
    }

    /*
     * Reset the LINKEDWORKORDERID column where the deleted request is the LINKEDWORKORDERID in WorkOrderStates table
     */
    public void updateChildLinkInfoOnDelete(Long[] woIdList, Long userId) throws Exception {
        // Only children pointing at a deleted request are reset. Their HASLINKEDREQUEST is not
        // changed here.
        Criteria c = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), woIdList, QueryConstants.IN);
        UpdateQuery uq = new UpdateQueryImpl("WorkOrderStates");
        uq.setCriteria(c);
        uq.setUpdateColumn("LINKEDWORKORDERID", null);
        ResourcesUtil.getInstance().update(uq);
    }

    /**
     * Here some of the deleted requests have link to the parent requests. Need
     * to update the HASLINKEDREQUEST column when all their corresponding child
     * requests are deleted.
     */
    public void updateParentLinkInfoOnDelete(Long[] woIdList, Long userId) throws Exception {
        Long[] parentIdArr = getParentRequests(woIdList);
        if (parentIdArr != null && parentIdArr.length > 0) {
            HashMap hm = getChildRequestCount(parentIdArr, woIdList);
            ArrayList al = new ArrayList();
            for (int i = 0; i < parentIdArr.length; i++) {
                Number count = (Number) hm.get(parentIdArr[i]);
                // A parent missing from the map had every remaining child in woIdList. The grouped
                // query returns no row for it, so null counts the same as 0.
                if (count == null || count.intValue() == 0) {
                    al.add(parentIdArr[i]);
                }
            }
            if (al.size() > 0) {
                updateParentLink(al, Boolean.FALSE);
            }
        }
    }

    /*
     * Returns the number of child requests to the parent request.
     * Given set of requests are part of the group of child requests to the given
     * parent array. So they need to excluded
     * for counting the number of child records related to the parent request.
     */
    public HashMap getChildRequestCount(Long[] parentIdArr, Long[] woIdList) throws Exception {
        SelectQuery sqlImpl = getBaseSelectQueryForRequest();
        HashMap hm = new HashMap();
        Criteria c = sqlImpl.getCriteria();
        Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), parentIdArr, QueryConstants.IN);
        if (woIdList != null && woIdList.length > 0) {
            // Requests being deleted are excluded from the count. For example, parent 42 with
            // children 35, 56 and 78, deleting 35 and 56, gives {42=1}.
            Criteria c2 = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woIdList, QueryConstants.NOT_IN);
            c1 = c1.and(c2);
        }
        if (c != null) {
            c1 = c1.and(c);
        }
        sqlImpl.setCriteria(c1);
        Column col1 = Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID");
        sqlImpl.addSelectColumn(col1);
        Column col2 = Column.getColumn("WorkOrderStates", "WORKORDERID").count();
        col2.setColumnName("Count");
        sqlImpl.addSelectColumn(col2);
        List<Column> list = new ArrayList(1);
        list.add(col1);
        GroupByClause gbc = new GroupByClause(list);
        sqlImpl.setGroupByClause(gbc);

        List<Object[]> result = DButilities.getInstance().executeAndGetValueFromDB(sqlImpl, false);
        for (int i = 0; i < result.size(); i++) {
            Long tempId = (Long) result.get(i)[0];
            Long total = Long.valueOf((Integer) result.get(i)[1]);
            hm.put(tempId, total);
        }
        return hm;
    }

    /*
     * Returns the parent requests for the given set of requests
     */
    public Long[] getParentRequests(Long[] woIdList) throws Exception {
        SelectQuery sqlImpl = getBaseSelectQueryForRequest();
        Criteria c = sqlImpl.getCriteria();
        Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woIdList, QueryConstants.IN);
        Criteria c2 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), null, QueryConstants.NOT_EQUAL);
        c1 = c1.and(c2);
        if (c != null) {
            c1 = c1.and(c);
        }
        sqlImpl.setCriteria(c1);
        // Distinct parent ids are used, so children sharing a parent yield that parent once.
        Column col = Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID").distinct();
        col.setColumnName("LINKEDWORKORDERID");
        sqlImpl.addSelectColumn(col);
        List<Object[]> result = DButilities.getInstance().executeAndGetValueFromDB(sqlImpl, false);

        ArrayList<Long> tempParentIds = new ArrayList<Long>();
        for (int i = 0; i < result.size(); i++) {
            Long tempId = (Long) result.get(i)[0];
            tempParentIds.add(tempId);
        }

        if (tempParentIds.size() > 0) {
            return tempParentIds.toArray(new Long[0]);
        } else {
            // This returns null, not an empty array, when none of the requests is linked. Callers
            // must check for null.
            return null;
        }
    }

    public Boolean isCloseCommentsMandatory() throws Exception {
        return isCloseConfirmationEnabled();
    }

    public void updateWOResponseTime(Long woID) throws Exception {
        logger.log(Level.FINE, " Inside WorkOrderUtil >> updateWOResponseTime ");
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        String joinCol21[] = {"WORKORDERID"};
        String joinCol22[] = {"WORKORDERID"};
        Join join2 = new Join("WorkOrder", "WorkOrderStates", joinCol21, joinCol22, Join.INNER_JOIN);
        sql.addJoin(join2);
        // The left join keeps work orders that are not in any queue. The group id then stays null.
        sql.addJoin(new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL));
        DataObject woDO = DataAccessUtil.getInstance().get(sql);
        logger.log(Level.FINE, "woDO--->{0}", woDO);
        updateWOResponseTimeInDO(woDO);
        woDO = ResourcesUtil.getInstance().update(woDO);
    }

    public void updateWOResponseTimeInDO(DataObject woDO) throws Exception {
        if (woDO.containsTable("WorkOrder")) {
            Row woRow = woDO.getRow("WorkOrder");
            Long woID = (Long) woRow.get("WORKORDERID");
            Long resTime = (Long) woRow.get("RESPONDEDTIME");
            // Response time is set only once. This runs only while RESPONDEDTIME is 0 or less, and
            // RESPONSE_TIMESPENT is measured from CREATEDTIME to now.
            if (resTime <= 0) {
                Long createdTime = (Long) woRow.get("CREATEDTIME");
                Long slaId = (Long) woRow.get("SLAID");
                Long siteId = (Long) woRow.get("SITEID");
                Long respondedTime = new Long(System.currentTimeMillis());
                Long groupId = null;
                if (woDO.containsTable("WorkOrder_Queue")) {
                    groupId = (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
                }
                Long responseTimeSpent = getTimeSpentOnReq(createdTime, respondedTime, (Long) woRow.get("WORKORDERID"), siteId, groupId, slaId);
                woRow.set("RESPONDEDTIME", respondedTime);
                woRow.set("RESPONSE_TIMESPENT", responseTimeSpent);
                woDO.updateRow(woRow);
                // This reads back the value set just above, which is the current time.
                if(!(ServiceDeskUtil.isMSPOrSCP())){
                    resTime = (Long) woRow.get("RESPONDEDTIME");
                    Long resDueByTime = (Long) woRow.get("FR_DUETIME");
                    Row wosRow = woDO.getRow("WorkOrderStates");
                    boolean isOpenStatus = isPendingAndRunTimerStatus((Long) wosRow.get("STATUSID"));
                    // The response is marked overdue only when a first-response due time exists (>
                    // 0), the response came after it, and the status is pending with the clock
                    // running. The check is skipped for MSP or SCP.
                    if (resDueByTime > 0 && resTime > resDueByTime && isOpenStatus) {
                        wosRow.set("IS_FR_OVERDUE", true);
                        woDO.updateRow(wosRow);
                    }                
                }
                WorkOrder bean = (WorkOrder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("request"), woID)
                .setUserId(ServiceDeskUtil.getInstance().getSystemUser()).buildAndInvoke().getOutputData();
                APIRequest apiRequest = APIContext.getAPIRequest();
                WorkFlowTransientObject notificationWorkFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
                try {
                    if (apiRequest != null) {
                        WorkFlowTransientObject reqWFTransientObject = new WorkFlowTransientObject();
                        apiRequest.setTransientValue("WORKFLOW_TRANSIENT_OBJECT", reqWFTransientObject);
                    }
                    RequestWorkFlowRuleUtil.getInstance().invokeWorkFlow(WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS, WorkFlowConfig.WorkFlowInvocationType.POST_DB, bean, null, EntityOperation.UPDATE, null);
                } finally {
                    if (apiRequest != null) {
                        apiRequest.setTransientValue("WORKFLOW_TRANSIENT_OBJECT", notificationWorkFlowTransientObject);
                    }
                }
            }
        }
    }

    private boolean isPendingAndRunTimerStatus(Long statusId) throws Exception {
        DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
        Criteria stopClock = new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), Boolean.FALSE, QueryConstants.EQUAL);
        Criteria pending = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, QueryConstants.EQUAL);
        Criteria statusCr = new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, QueryConstants.EQUAL);
        statusCr = statusCr.and(stopClock);
        statusCr = statusCr.and(pending);
        // The result is true only when the status exists, is pending, and does not stop the clock.
        // An unknown status id gives false.
        Row row = stDO.getRow("StatusDefinition", statusCr);
        if (row == null) {
            return false;
        }
        return true;
    }
    
    public Long getReqIDforWorkorder(Object workorderID) throws Exception {
        Long woID = null;
        Long requesterID = null;
        try {
            woID = Long.parseLong(workorderID.toString());
        } catch (NumberFormatException nfe) {
            // An empty string leaves woID null, and null is returned without querying.
            if (workorderID != null && !workorderID.toString().equals("")) {
                woID = new Long(workorderID.toString());
            }
        }
        if (woID != null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
            sql.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL));
            DataObject wodo = DataAccessUtil.getInstance().get(sql);
            requesterID = (Long) wodo.getFirstValue("WorkOrder", "REQUESTERID");
        }
        return requesterID;
    }
}
