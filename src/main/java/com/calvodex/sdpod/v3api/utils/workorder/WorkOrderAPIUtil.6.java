package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.kbase.form.SolutionAssociationForm;
import com.calvodex.servicedesk.kbase.util.SolutionAssociationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {

    private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());
    private HdServiceDeskUtil hdSdUtil = null;

    /**
     * Only the first column of each side is compared, so multi-column joins match on their first
     * pair alone. Returns null when nothing matches.
     */
    public Join getJoinFromQuery(SelectQuery sq, String baseTable, String baseColumnName, String referencedTable, String referencedColumnName) throws Exception {

        Join join = null;
        List joins = sq.getJoins();
        Iterator<Join> iterator = joins.iterator();

        while (iterator.hasNext()) {
            Join sq_join = iterator.next();
            if (sq_join.getBaseTableName().equals(baseTable) && sq_join.getBaseTableColumn(0).equals(baseColumnName) && sq_join.getReferencedTableName().equals(referencedTable) && sq_join.getReferencedTableColumn(0).equals(referencedColumnName)) {

                return sq_join;
            }

        }
        return join;
    }

    /**
     * Returns the first field mapped to the table and column, in the map's key order, or null.
     * tableName and columnName must be non-null.
     */
    public Field getFieldFromRelationalMapping( Map<String, Field> fieldMap, String tableName, String columnName) throws Exception {

        Iterator<String> fieldsIterator = fieldMap.keySet().iterator();
        while (fieldsIterator.hasNext()) {
            String fieldName = fieldsIterator.next();
            Field fieldObj = fieldMap.get(fieldName);

            if (tableName.equals( fieldObj.getTableName()) && columnName.equals(fieldObj.getColumnName())) {
                return fieldObj;
            }
        }
        return null;
    }

    /**
     * Matches the referenced alias, or the base alias when checkBaseTable is true; checkBaseTable
     * must be non-null.
     */
    public Join getCustomViewJoin(SelectQuery sql, String tableAlias, Boolean checkBaseTable) throws Exception {
        List joins = sql.getJoins();
        Iterator<Join> iterator = joins.iterator();

        while (iterator.hasNext()) {
            Join sq_join = iterator.next();
            String joinTableAlias = sq_join.getReferencedTableAlias();
            if(checkBaseTable){
                joinTableAlias = sq_join.getBaseTableAlias();
            }
            if (joinTableAlias.equals(tableAlias)) {
                return sq_join;
            }

        }
        return null;
    }

    /**
     * A new map is built on each call, so callers may modify it.
     */
    public static HashMap<String, String> getWorkOrderStatesMap() {

        HashMap<String, String> wosMap = new HashMap<String, String>();
        wosMap.put("appStDef", "APPR_STATUSID");
        wosMap.put("cd", "CATEGORYID");
        wosMap.put("scd", "SUBCATEGORYID");
        wosMap.put("icd", "ITEMID");
        wosMap.put("impdef", "IMPACTID");
        wosMap.put("mdd", "MODEID");
        wosMap.put("lvd", "LEVELID");
        wosMap.put("std", "STATUSID");
        wosMap.put("pd", "PRIORITYID");
        wosMap.put("urgdef", "URGENCYID");
        wosMap.put("rtdef", "REQUESTTYPEID");
        wosMap.put("ti", "OWNERID");
        wosMap.put("rcode", "CLOSURECODEID");

        return wosMap;
    }

    public static HashMap<String, String> getWorkOrderMap() {

        HashMap<String, String> woMap = new HashMap<String, String>();
        woMap.put("dpt", "DEPTID");
        woMap.put("serdef", "SERVICEID");
        woMap.put("oboau", "OBOID");
        woMap.put("aau", "REQUESTERID");
        woMap.put("ci", "CIID");
        woMap.put("sdo", "SITEID");
        woMap.put("cri", "CREATEDBYID");

        return woMap;
    }

    /**
     * Copies the resolution text and attachments to each linked request the user may access, but
     * only while that request is pending. Requests with a non-pending or null status are returned
     * as not processed. Requests filtered out by the permission check are never reported.
     */
    public ArrayList copyResolutionToLinkedRequests(Long requestId, String content, Long userId, JSONArray solutionIds, JSONArray parentAttaArr) {

        ArrayList notProcessedIds = new ArrayList<>();
        try {
            ArrayList linkedReqIds = WorkOrderUtil.getInstance().getLinkedRequests(requestId);
            linkedReqIds = WorkOrderUtil.getInstance().checkUserPermissionForList(linkedReqIds);
            for (int i = 0; i < linkedReqIds.size(); i++) {
                Long linkedRequestId = (Long) linkedReqIds.get(i);
                Long statusId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", linkedRequestId, "WORKORDERID");
                // Only pending linked requests receive the copied resolution
                if (statusId != null && HdServiceDeskUtil.getInstance().getIsPending(statusId)) {
                    WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
                    woBean.setId(linkedRequestId);
                    woBean.setResolutionContent(content);
                    JSONArray newListFromParent = getAllAttaArr(parentAttaArr, requestId,linkedRequestId);
                    woBean.setResolutionAttachments(newListFromParent);
                    APIRequest newRequest = SDPAPIUtil.invokeUpdateAPI("request", woBean.getId(), "/requests/" + woBean.getId(), woBean, userId, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE);
                    // One message with a SUCCESS final status is enough for the solutions to be
                    // copied.
                    boolean isSuccess = false;
                    if (newRequest.er.getMessages() != null) {
                        List<EntityMessages> responseMsgs = newRequest.er.getMessages();
                        for (EntityMessages msg : responseMsgs) {
                            if (MessageType.SUCCESS == msg.getFinalStatus()) {
                                isSuccess = true;
                            }
                        }
                        if (isSuccess) {
                            // One snapshot of the existing associations is shared by the associate
                            // and dissociate steps. Rows added just before are not in it, so
                            // dissociation only considers associations that existed before this
                            // copy.
                            DataObject associatedSolutionsDO = getAssociatedSolutionsDO(linkedRequestId);
                            associateSolutionsToRequest(linkedRequestId, solutionIds, userId, associatedSolutionsDO, Boolean.TRUE);
                            // Associations not in solutionIds are removed, so the linked request
                            // keeps the parent's list, minus any solution that failed the approval
                            // check.
                            dissociateLinkedRequestSolutions(linkedRequestId, solutionIds, associatedSolutionsDO);

                        }
                    }
                } else {
                    notProcessedIds.add(linkedRequestId);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while copying resolution to linked requests: {0}", ex.getMessage());
            ex.printStackTrace();
        }
        logger.log(Level.INFO, "Resolution not copied for the linked requests: {0}", notProcessedIds);
        return notProcessedIds;
    }

    public void dissociateAllSolutions(Long woID) throws Exception {
        SolutionAssociationForm assocForm = new SolutionAssociationForm();
        assocForm.setRequestID(woID);

        assocForm.setAssociationType("applied");
        SolutionAssociationUtil.getInstance().dissociateAllSolutionsFromRequest(null, assocForm);
    }

    /**
     * Does nothing for a null or empty list. For linked requests, each solution must pass the
     * approval check; failures are skipped with a warning. Any other exception stops the remaining
     * ids and is only logged.
     */
    public void associateSolutionsToRequest(Long woId, JSONArray solutionIds, Long userId, DataObject solutionToRequestDO, Boolean isLinkedRequest) {
        if (solutionIds == null || solutionIds.length() == 0) {
            return;
        }
        try {
            logger.log(Level.INFO, "Associating solution Ids to workorder and adding respective history");
            for (int i = 0; i < solutionIds.length(); i++) {
                JSONObject solutionJson = solutionIds.optJSONObject(i);
                // optLong gives 0 when "id" is absent.
                Long solnId = solutionJson.optLong("id");
                if (isLinkedRequest) {
                    try {
                        WorkOrderValidationUtil.getInstance().checkIfApprovedSolution(solnId);
                    } catch (SDPAPIException sdpApiEx) {
                        logger.log(Level.WARNING, "Solution id {0} is not authorised/approved.Hence not associating to linked request ", solnId);
                        continue;
                    }

                }
                addSolutionAndHistory(woId, solnId, userId, solutionToRequestDO);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while associating solution Ids to workorder: {0}", ex.getMessage());
            ex.printStackTrace();
        }

    }

    /**
     * Writes the association row and its history row in one DataObject through one add call. The
     * duplicate check uses the DataObject passed in, which does not gain the new row, so an id
     * repeated within one call is not caught here.
     */
    private void addSolutionAndHistory(Long woID, Long solutionID, Long userId, DataObject solutionToRequestDO) throws Exception {
        EntityInternalEvent internalOperation = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest()).entityInternalEvent.orElse(null);
        if(!hdSdUtil.isUserContainsRoleInAPIContext("ModifyResolution") && WorkOrderAPIUtil.INTERNAL_OPERATIONS.PROBLEM_INCIDENT_COPY_SOLUTION.equals(internalOperation)){
            return;
        }
        if(solutionToRequestDO == null){
            solutionToRequestDO = getAssociatedSolutionsDO(woID);
        }
        // Skip when the solution is already associated with the request
        if(solutionToRequestDO.containsTable("SolutionToRequest")) {
            Criteria solutionCriteria = new Criteria(Column.getColumn("SolutionToRequest", "SOLUTIONID"),solutionID, 0);
            Row solutionToRequestRow = solutionToRequestDO.getRow("SolutionToRequest", solutionCriteria);
            if(solutionToRequestRow!=null){
                return;
            }
        }
        DataObject solnToReqDO = ResourcesUtil.getInstance().constructDataObject();
        Row solutionToRequestRow = new Row("SolutionToRequest");
        solutionToRequestRow.set("REQUESTID", woID);
        solutionToRequestRow.set("SOLUTIONID", solutionID);
        solutionToRequestRow.set("ASSOCIATIONTYPE", "applied");
        solutionToRequestRow.set("ASSOCIATEDBY", userId);
        solutionToRequestRow.set("ASSOCIATEDTIME", new Long(System.currentTimeMillis()));
        solnToReqDO.addRow(solutionToRequestRow);

        JSONObject historyJson = new JSONObject();
        historyJson.put("solutionID", solutionID);
        historyJson.put("message", "SOLUTIONAPPLIED");
        Row woHistoryRow = new Row("WorkOrderHistory");
        woHistoryRow.set("WORKORDERID", woID);
        woHistoryRow.set("OPERATIONOWNERID", userId);
        woHistoryRow.set("OPERATION", "SOLUTIONASSOCIATION");
        woHistoryRow.set("DESCRIPTION", historyJson.toString());
        woHistoryRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
        solnToReqDO.addRow(woHistoryRow);
        ResourcesUtil.getInstance().add(solnToReqDO);
    }

    /**
     * Removes each applied association of the request whose solution id is not in solutionIds.
     * Every element needs an "id", otherwise getLong throws.
     */
    public void dissociateLinkedRequestSolutions(Long woId, JSONArray solutionIds, DataObject associatedSolutionsDO) throws Exception {
        logger.log(Level.FINE, "Inside dissociateLinkedRequestSolutions method");
        if(associatedSolutionsDO == null) {
            associatedSolutionsDO = getAssociatedSolutionsDO(woId);
        }
        Long[] solnIds = new Long[solutionIds.length()];
        for (int i = 0; i < solutionIds.length(); i++) {
            JSONObject solutionJson = solutionIds.getJSONObject(i);
            solnIds[i] = solutionJson.getLong("id");
        }
        // Solutions associated with the request but not in the given list
        Criteria solutionCriteria = new Criteria(Column.getColumn("SolutionToRequest", "SOLUTIONID"), solnIds, 9);
        Iterator<Row> solutionToRequestRows = associatedSolutionsDO.getRows("SolutionToRequest", solutionCriteria);
        while (solutionToRequestRows.hasNext()) {
            Row associatedSolutionRow = solutionToRequestRows.next();
            SolutionAssociationForm assocForm = new SolutionAssociationForm();
            assocForm.setRequestID(woId);

            assocForm.setAssociationType("applied");
            assocForm.setMappingID((Long) associatedSolutionRow.get(("MAPPINGID")));
            SolutionAssociationUtil.getInstance().dissociateSolutionFromRequest(null, assocForm);
        }

    }

    public DataObject getAssociatedSolutionsDO(Long woId) throws Exception {
        Criteria solutionToRequestCriteria = new Criteria(Column.getColumn("SolutionToRequest", "REQUESTID"), woId, 0);
        return DataAccessUtil.getInstance().get("SolutionToRequest", solutionToRequestCriteria);
    }



    public boolean isRequestClosed(Long woID) throws Exception {
        Long statusID = (Long)WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", woID, "WORKORDERID");
        // Calling equals on the looked-up Closed id makes a null status return false.
        if (hdSdUtil.getStatusID("Closed").equals(statusID)) {
            return true;
        }
        return false;
    }

    /**
     * Any non-pending status counts as completed, not only Closed.
     */
    public boolean isCompletedRequest(Long woID) throws Exception {
        Long statusId = (Long)WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", woID, "WORKORDERID");
        return !hdSdUtil.getIsPending(statusId);
    }

    /**
     * Change fields record the direction in the operation and keep the field name. Others are
     * recorded as UPDATE, with "Dissociated_" prefixed on removal, e.g. field X with isAssociation
     * false gives diff field "Dissociated_X". isAssociation and assoID must be non-null.
     */
    public void appendWorkorderAssociationHistory(String assoEntity, Long requestid, Long assoID, Boolean isAssociation) throws Exception {

        Long userId = HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
        String operation = "UPDATE";

        if ("CHANGEID".equals(assoEntity) || "CAUSED_BY_CHANGE_ID".equals(assoEntity)) {
            operation = isAssociation ? "CHANGE_ASSOCIATED" : "CHANGE_DISSOCIATED";
        } else if (!isAssociation) {
            assoEntity = "Dissociated_" + assoEntity;
        }

        DataObject historyWODO = woUtil.addWOHistory(userId, requestid, operation);
        woUtil.addWOHistoryDiff((Long) historyWODO.getFirstValue("WorkOrderHistory", "HISTORYID"), assoEntity, assoID.toString());


    }

    public static ArrayList<String> getUserFieldsForRequest() {
        ArrayList<String> userFields = new ArrayList<String>();
        userFields.add("submitted_by");
        userFields.add("requester");
        userFields.add("created_by");
        userFields.add("technician");
        userFields.add("editor");
        userFields.add("on_behalf_of");
        userFields.add("deleted_by");

        return userFields;
    }

    /**
     * submitted_by is cleaned inside the resolution object, not at top level, and assumes that
     * object exists whenever getSubmittedBy is non-null. Other fields are skipped when absent,
     * JSON null or the string "Not-Auth".
     */
    public void removeVIPInfo(WorkOrder woBean) throws Exception {

        ArrayList<String> userFields = getUserFieldsForRequest();
        for (int i = 0; i < userFields.size(); i++) {
            String fieldName = userFields.get(i);
            if (fieldName.equals("submitted_by")) {
                if (woBean.getSubmittedBy() != null) {
                    JSONObject resolutionJson = woBean.getJSONObject("resolution");
                    resolutionJson.getJSONObject("submitted_by").remove("is_vipuser");
                }
            } else if (woBean.has(fieldName) && !woBean.get(fieldName).equals(JSONObject.NULL) && !woBean.get(fieldName).equals("Not-Auth")) {
                woBean.getJSONObject(fieldName).remove("is_vipuser");
            }
        }

    }




    /**
     * Strips the known prefix and parses the rest, e.g. "udf_sline_301" gives 301. Returns null
     * for null or an unknown prefix; a non-numeric remainder throws NumberFormatException.
     */
    public Long getColumnAliasIdFromFieldName(String fieldName){
		if(fieldName != null) {
            if (fieldName.startsWith("udf_sline_")) {
                String id = fieldName.substring(("udf_sline_").length(), fieldName.length());
                return Long.valueOf(id);
            } else if (fieldName.startsWith("udf_mline_")) {
                String id = fieldName.substring(("udf_mline_").length(), fieldName.length());
                return Long.valueOf(id);
            } else if (fieldName.startsWith("udf_pick_")) {
                String id = fieldName.substring(("udf_pick_").length(), fieldName.length());
                return Long.valueOf(id);
            } else if (fieldName.startsWith("udf_multiselect_")) {
                String id = fieldName.substring(("udf_multiselect_").length(), fieldName.length());
                return Long.valueOf(id);
            } else if (fieldName.startsWith("udf_long_")) {
                String id = fieldName.substring(("udf_long_").length(), fieldName.length());
                return Long.valueOf(id);
            } else if (fieldName.startsWith("udf_date_")) {
                String id = fieldName.substring(("udf_date_").length(), fieldName.length());
                return Long.valueOf(id);
            } else if (fieldName.startsWith("udf_decimal_")) {
                String id = fieldName.substring(("udf_decimal_").length(), fieldName.length());
                return Long.valueOf(id);
            }
        }
			
		return null;		
		
	}

    /**
     * Produces the {"id": n} shape the solution methods read, e.g. [5, 7] gives
     * [{"id":5},{"id":7}]. Null or empty gives an empty array.
     */
    public JSONArray getJSONArrayFromList(ArrayList<Long> list) throws Exception{
        JSONArray array = new JSONArray();
        if(list == null || list.size() == 0){
            return array;
        }
        for(int i=0; i<list.size(); i++){
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("id", list.get(i));
            array.put(jsonObj);
        }

        return array;
    }

	/**
	 * Returns FALSE when any dependency is pending and has ISPARENT true; the loop does not stop
	 * early, so every blocker is seen. Only blockers the user may access are appended to
	 * permissibleRequestsToBeClosed, which must be non-null in that case. A null or empty list
	 * returns TRUE.
	 */
	public Boolean checkDependencyRequestStatus(ArrayList<Long> dependsOnRequests,JSONArray permissibleRequestsToBeClosed) throws Exception {
		Boolean isDependencyRequestsClosed=Boolean.TRUE;
		if(dependsOnRequests==null || dependsOnRequests.size()==0) {
			return isDependencyRequestsClosed;
		}
		for(int i=0;i<dependsOnRequests.size();i++) {
			Long reqId = dependsOnRequests.get(i);
			DataObject woDO = WorkOrderUtil.getInstance().checkUserAccessPersmission(reqId, null,null,null,false);
            Boolean hasPermission = woDO != null;
            Long statusId=null;
            Boolean isParent=null;

            if(hasPermission) {
                statusId = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
                isParent = (Boolean) woDO.getFirstValue("WorkOrder", "ISPARENT");
            }
            else {
                // Without access, read only the status and parent flag of the dependency
                HashMap<String,List<String>> depReqTablesList = new HashMap<>();
                depReqTablesList.put("WorkOrder", Arrays.asList("ISPARENT"));
                depReqTablesList.put("WorkOrderStates", Arrays.asList("STATUSID"));

                DataObject depReqDO = WorkOrderUtil.getInstance().getWorkOrderDO(reqId,depReqTablesList);
                // Without a WorkOrderStates row the status stays null and this dependency does not
                // block.
                if(depReqDO != null && depReqDO.containsTable("WorkOrderStates")){
                    statusId = (Long)depReqDO.getFirstValue("WorkOrderStates", "STATUSID");
                    isParent = (Boolean) depReqDO.getFirstValue("WorkOrder", "ISPARENT");
                }
            }
            if(statusId!=null && HdServiceDeskUtil.getInstance().getIsPending(statusId) && Boolean.TRUE.equals(isParent)) {
				isDependencyRequestsClosed=Boolean.FALSE;
				if(hasPermission)
				{
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("id", reqId);
					permissibleRequestsToBeClosed.put(jsonObj);
				}
			}
		}
		logger.log(Level.INFO, "IsDependencyRequestsClosed: {0}", isDependencyRequestsClosed);
		return isDependencyRequestsClosed;
	}

	/**
	 * Appends to solutionIds every solution associated in the DataObject that the list does not
	 * already hold. The caller's array is changed in place; a null argument is replaced by a local
	 * array the caller never sees.
	 */
	public void addParentRequestSolutionsToList(DataObject associatedSolutionDO,JSONArray solutionIds) throws Exception {
        if (!associatedSolutionDO.containsTable("SolutionToRequest")) {
            return;
        }
        if (solutionIds == null) {
            solutionIds = new JSONArray();
        }
		Set solutionSet = new HashSet();
		if (solutionIds != null && solutionIds.length() > 0) {
			for (int i = 0; i < solutionIds.length(); i++) {
				JSONObject solutionJson = solutionIds.getJSONObject(i);
               solutionSet.add(solutionJson.getLong("id"));
			}
		}
        Iterator<Row> solutionsIter = associatedSolutionDO.getRows("SolutionToRequest");
        while (solutionsIter.hasNext()) {
            Row associatedSolutionRow = solutionsIter.next();
            Long solutionId = (Long)associatedSolutionRow.get("SOLUTIONID");
            if(!solutionSet.contains(solutionId)){
                JSONObject idJson = new JSONObject();
                idJson.put("id",solutionId);
                solutionIds.put(idJson);
            }

        }
        
    }

    public static ArrayList<String> getAllowedKeysForRequesterClose() {
        ArrayList<String> permissibleKeys = new ArrayList<String>();
        permissibleKeys.add("status");
        permissibleKeys.add("closure_info");
        // The dotted key names the nested requester_ack_comments inside closure_info.
        permissibleKeys.add("closure_info.requester_ack_comments");
        permissibleKeys.add("status_change_comments");
        permissibleKeys.add("id");
        permissibleKeys.add("update_reason");
        return permissibleKeys;
    }

    public static ArrayList<String> getAllowedKeysForRequesterCancel() {
        ArrayList<String> permissibleKeys = new ArrayList<String>();
        permissibleKeys.add("status");
        permissibleKeys.add("id");
        permissibleKeys.add("update_reason");
        permissibleKeys.add("status_change_comments");
        return permissibleKeys;
    }

    public static ArrayList<String> getAllowedKeysForRequesterRequestingCancel() {
        ArrayList<String> permissibleKeys = new ArrayList<String>();
        permissibleKeys.add("id");
        permissibleKeys.add("update_reason");
        permissibleKeys.add("reason_for_cancel");
        permissibleKeys.add("cancel_requested");

        return permissibleKeys;
    }

    /**
     * Splits on commas without trimming: "a@x, b@y" gives "a@x" and " b@y". Trailing empty pieces
     * are dropped by split, so "," gives an empty array.
     */
    public JSONArray getJSONArrayFromString(String emailIds) {
            JSONArray emailJSONArray = new JSONArray();
            if(emailIds!=null && !emailIds.isEmpty()){
                String[] emailArray = emailIds.split(",");
                if(emailArray.length>0){
                    emailJSONArray = new JSONArray(emailArray);
                }
            }
            return emailJSONArray;
    }

}
