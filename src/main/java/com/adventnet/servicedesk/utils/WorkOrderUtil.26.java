package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.sdpapi.request.ShareAPIUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderUtil {

    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    /**
     * Maps a share attribute name to a String[]: the entity table at index 0 and its value column
     * at index 1.
     */
    private static final Map SHARE_TABLE_MAP;

    /**
     * Builds an OR of every way the request can be shared with this user. Technicians match by
     * their own ID, their queues, or a share to all technicians. Others match by user ID,
     * department, site, or a share to all requesters.
     */
    private Criteria getShareCriteriaForUser(Long userID, List<Long> woIDs) throws Exception {
        Criteria shareCriteria = null;
        if ("Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userID))) {
            // The user type is compared case-insensitively, and any type other than Technician
            // takes the requester branch.
            shareCriteria = new Criteria(Column.getColumn("Technician_Share_List", "TECHID"), userID, 0);
            shareCriteria = shareCriteria.or(HdSelectQueryUtil.getInstance().getQueueCriteria(userID, "Group_Share_List", "QUEUEID"));
            shareCriteria = shareCriteria.or(new Criteria(Column.getColumn("All_Share_List", "FOR_ALL"), "technician", 0));
        } else {
            shareCriteria = new Criteria(Column.getColumn("User_Share_List", "USERID"), userID, 0);
            DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
            Long deptID = null;
            Long siteID = null;
            if (userDO != null && userDO.containsTable("DepartmentDefinition")) {
                deptID = (Long) userDO.getFirstValue("DepartmentDefinition", "DEPTID");
                siteID = (Long) userDO.getFirstValue("DepartmentDefinition", "SITEID");
            }
            if (deptID != null) {
                shareCriteria = shareCriteria.or(new Criteria(Column.getColumn("Department_Share_List", "DEPTID"), deptID, 0));
            }
            // Requests shared to the user's site: SHAREID IN (SELECT Site_Share_List.SHAREID ... WHERE SITEID = <user's site>)
            SelectQueryImpl wo_ShareSQL = new SelectQueryImpl(Table.getTable("WO_Share_List"));
            Join allShareJoin = new Join("WO_Share_List", "Site_Share_List", new String[]{"SHAREID"}, new String[]{"SHAREID"}, 2);
            wo_ShareSQL.addJoin(allShareJoin);
            wo_ShareSQL.addSelectColumn(Column.getColumn("Site_Share_List", "SHAREID"));
            Criteria siteCriteria = new Criteria(Column.getColumn("Site_Share_List", "SITEID"), siteID, 0);
            // Limits the site subquery to the requested work orders. A null or empty list leaves
            // it unrestricted.
            if (woIDs != null && !woIDs.isEmpty()) {
                siteCriteria = siteCriteria.and(new Criteria(Column.getColumn("WO_Share_List", "WORKORDERID"), woIDs.toArray(), 8));
            }
            wo_ShareSQL.setCriteria(siteCriteria);
            DerivedColumn column = new DerivedColumn("SHAREID", wo_ShareSQL);
            shareCriteria = shareCriteria.or(new Criteria(Column.getColumn("WO_Share_List", "SHAREID"), column, 8));
            shareCriteria = shareCriteria.or(new Criteria(Column.getColumn("All_Share_List", "FOR_ALL"), "requester", 0));
        }
        return shareCriteria;
    }

    /**
     * Checks if current user is shared the given request to him/her
     *
     * @param woID
     * @param userID
     * @return
     * @throws Exception
     */
    public boolean checkSharedList(Long woID, Long userID) throws Exception {
        // True only when the single ID comes back from the list lookup.
        List<Long> result = checkSharedList(Collections.singletonList(woID), userID);
        return result.contains(woID);
    }

    /**
     * Checks if current user is shared the given list of requests to him/her
     *
     * @param woIDs
     * @param userID
     * @return
     * @throws Exception
     */
    public List<Long> checkSharedList(List<Long> woIDs, Long userID) throws Exception {
        List<Long> accessibleIDs = new ArrayList();
        try {
            SelectQuery shareSQL = getShareTablesSQL(false);
            // The user criterion is ANDed, so only the given requests that are shared with this
            // user are returned.
            Criteria woCriteria = new Criteria(Column.getColumn("WO_Share_List", "WORKORDERID"), woIDs.toArray(), 8);
            woCriteria = woCriteria.and(this.getShareCriteriaForUser(userID, woIDs));
            shareSQL.setCriteria(woCriteria);
            DataObject shareDO = DataAccessUtil.getInstance().get(shareSQL);

            if (shareDO.containsTable("WO_Share_List")) {
                Iterator<Row> rows = shareDO.getRows("WO_Share_List");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    Long woID = (Long) row.get("WORKORDERID");
                    // One request can match through several share rows, e.g. a technician share
                    // and a group share, so IDs are kept once in first-seen order.
                    if (!accessibleIDs.contains(woID)) {
                        accessibleIDs.add(woID);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching shared accessible requests: {0}", ex);
            throw ex;
        }
        return accessibleIDs;
    }

    /**
     * Returns those of the given requests whose EDITORID is this user.
     */
    public List<Long> getEditorAccessibleRequests(List<Long> woIDs, Long userID) throws Exception {
        List<Long> accessibleIDs = new ArrayList();
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
            sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("WorkOrderStates", "EDITORID"));
            Criteria woCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woIDs.toArray(), 8);
            Criteria editorCriteria = new Criteria(Column.getColumn("WorkOrderStates", "EDITORID"), userID, 0);
            sql.setCriteria(woCriteria.and(editorCriteria));
            DataObject resultDO = DataAccessUtil.getInstance().get(sql);
            if (resultDO.containsTable("WorkOrderStates")) {
                Iterator<Row> rows = resultDO.getRows("WorkOrderStates");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    accessibleIDs.add((Long) row.get("WORKORDERID"));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching editor accessible requests: {0}", ex);
            throw ex;
        }
        return accessibleIDs;
    }

    /**
     * Returns true if any task on the request matches. If the user holds neither task role, no
     * owner or group filter is applied, so any task on the request counts. Any exception gives
     * false.
     */
    private boolean canTaskTechnicianViewRequest(Long woID, Long userID) {
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("TaskDetails"));
            sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
            Join join = new Join("TaskDetails", "WorkOrderToTaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 2);
            Criteria wo_Crit = new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), woID, 0);
            Criteria owner_Crit = null;
            Criteria group_Crit = null;
            if (ServiceDeskUtil.getInstance().isUserContainsRole("TaskTechnicianViewRequest")) {
                owner_Crit = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userID, 0);
            }
            if (ServiceDeskUtil.getInstance().isUserContainsRole("TaskGroupTechnicianViewRequest")) {
                group_Crit = HdSelectQueryUtil.getInstance().getQueueCriteria(userID, "TaskDetails", "GROUPID");
            }
            // With both roles, a task owned by the user or in one of the user's queues qualifies.
            if (owner_Crit != null && group_Crit != null) {
                owner_Crit = owner_Crit.or(group_Crit);
            } else if (group_Crit != null) {
                owner_Crit = group_Crit;
            }
            if (owner_Crit != null) {
                wo_Crit = wo_Crit.and(owner_Crit);
            }
            sql.addJoin(join);
            sql.setCriteria(wo_Crit);
            DataObject taskDO = DataAccessUtil.getInstance().get(sql);
            if (taskDO == null || !taskDO.containsTable("TaskDetails")) {
                return false;
            } else {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Update share details to particular request
     *
     * @param woID
     * @param inputJson
     * @param userID
     */
    public void updateShareDetails(Long woID, JSONObject inputJson, Long userID, SDResourceBundle bnd, ArrayList warningList) {
        try {
            boolean isExistingSharedValueRemoved = false;
            Row requestRow = getRequestRow("WorkOrder", woID);
            Boolean isShared = false;
            if (requestRow != null) {
                isShared = (Boolean) requestRow.get("ISSHARED");
            }
            DataObject shareDO = null;
            JSONObject shareJson = new JSONObject();
            // Existing shares are loaded as JSON so the input can be diffed against them. An
            // unshared request starts with an empty object, so every input value is an addition.
            if (isShared) {
                SelectQuery shareSQL = getShareTablesSQL(true);
                shareSQL.setCriteria(new Criteria(Column.getColumn("WO_Share_List", "WORKORDERID"), woID, 0));
                shareDO = DataAccessUtil.getInstance().get(shareSQL);
                convertShareDOToJson(shareDO, shareJson);
            } else {
                shareDO = ResourcesUtil.getInstance().constructDataObject();
            }
            // Create history object
            JSONObject historyJson = new JSONObject();
            Iterator jsonKeys = inputJson.keys();
            JSONObject notifyJson = new JSONObject();
            while (jsonKeys.hasNext()) {
                String attrName = (String) jsonKeys.next();
                // Comment keys carry text. Every other key is an entity array named as in
                // SHARE_TABLE_MAP.
                if (attrName.equals("technician_comments") || attrName.equals("user_comments")) {
                    if (inputJson.get(attrName) != null) {
                        addShareComments(woID, attrName, inputJson.optString(attrName), historyJson, shareDO);
                    }
                } else {
                    ArrayList entityAddList = convertJsonToList(inputJson.optJSONArray(attrName));
                    if (isShared) {
                        // Diff of stored against requested values, e.g. stored [1,2,3] and input
                        // [2,3,4] give delete [1] and add [4]. A key missing from the input is
                        // never visited, so its stored shares stay. A key sent with an empty array
                        // removes every share of that kind.
                        ArrayList entityDeleteList = convertJsonToList(shareJson.optJSONArray(attrName));
                        entityDeleteList.removeAll(convertJsonToList(inputJson.optJSONArray(attrName)));
                        entityAddList.removeAll(convertJsonToList(shareJson.optJSONArray(attrName)));
                        if (entityDeleteList.size() > 0) {
                            deleteShareEntity(attrName, entityDeleteList, userID, historyJson, shareDO, bnd, warningList);
                            isExistingSharedValueRemoved = true;
                        }
                    }
                    if (entityAddList.size() > 0) {
                        addShareEntity(woID, attrName, entityAddList, userID, historyJson, shareDO, notifyJson, bnd, warningList);
                    }
                }
            }

            // When no row operation is queued, nothing is saved: no history, no ISSHARED change
            // and no mail.
            if (shareDO.getOperations().size() > 0) {
                UpdateQuery woUpdQuery = new UpdateQueryImpl("WorkOrder");
                Criteria woCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0);
                woUpdQuery.setCriteria(woCriteria);
                // Clearing ISSHARED and deleting the comment rows together means a later share of
                // this request starts with no comments.
                if (shareDO.size("WO_Share_List") == -1) { // All shared entities has been removed
                    woUpdQuery.setUpdateColumn("ISSHARED", false);
                    // Copy the previous comments to history
                    if (historyJson.has("Removed") && shareDO.containsTable("WO_Share_Comments")) {
                        String techComments = (String) shareDO.getFirstValue("WO_Share_Comments", "TECHNICIAN_COMMENTS");
                        if (!StringUtil.getInstance().EqualsNULL(techComments)) {
                            JSONObject techJson = new JSONObject();
                            techJson.put("oldComment", techComments);
                            techJson.put("newComment", JSONObject.NULL);
                            historyJson.put("technician_comments", techJson);
                        }
                        String userComments = (String) shareDO.getFirstValue("WO_Share_Comments", "USER_COMMENTS");
                        if (!StringUtil.getInstance().EqualsNULL(userComments)) {
                            JSONObject userJson = new JSONObject();
                            userJson.put("oldComment", userComments);
                            userJson.put("newComment", JSONObject.NULL);
                            historyJson.put("user_comments", userJson);
                        }
                    } else {
                        historyJson.remove("technician_comments");
                        historyJson.remove("user_comments");
                    }
                    shareDO.deleteRows("WO_Share_Comments", (Criteria) null);
                } else {
                    woUpdQuery.setUpdateColumn("ISSHARED", true);
                }
                if (historyJson.length() != 0) {
                    Row historyRow = new Row("WorkOrderHistory");
                    historyRow.set("WORKORDERID", woID);
                    historyRow.set("OPERATIONTIME", System.currentTimeMillis());
                    historyRow.set("OPERATION", "ShareRequest");
                    historyRow.set("OPERATIONOWNERID", userID);
                    historyRow.set("DESCRIPTION", historyJson.toString());
                    shareDO.addRow(historyRow);
                }
                // Share rows are saved before the WorkOrder flag. If the first update throws, the
                // flag is left unchanged and the exception is only logged below.
                ResourcesUtil.getInstance().update(shareDO);
                ResourcesUtil.getInstance().update(woUpdQuery);

                //Send mail
                Map<String, Object> inputData = new HashMap();
                // Read after the update, so mail carries the comments as saved. An empty string is
                // sent when there is no comment row.
                inputData.put("user_comments", shareDO != null && shareDO.containsTable("WO_Share_Comments") ? (String) shareDO.getFirstValue("WO_Share_Comments", "USER_COMMENTS") : "");
                inputData.put("technician_comments", shareDO != null && shareDO.containsTable("WO_Share_Comments") ? (String) shareDO.getFirstValue("WO_Share_Comments", "TECHNICIAN_COMMENTS") : "");
                // Only users and technicians newly added in this call are notified. Removed ones
                // get no mail.
                if (notifyJson.has("technicians")) {
                    JSONArray notifyList = notifyJson.optJSONArray("technicians");
                    for (int i = 0; i < notifyList.length(); i++) {
                        WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, inputData, woID, (Long) notifyList.get(i), "Share_Tech", null);
                    }
                }
                if (notifyJson.has("users")) {
                    JSONArray notifyList = notifyJson.optJSONArray("users");
                    for (int i = 0; i < notifyList.length(); i++) {
                        WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, inputData, woID, (Long) notifyList.get(i), "Share_User", null);
                    }
                }

                // The reindex runs only when a share was removed. If it fails, the failure is only
                // logged and the saved share change stands.
                if (isExistingSharedValueRemoved) {
                    try {
                        Long woModuleID = LuceneIndexUtil.getInstance().getModuleId("Request");
                        if (woModuleID != null) {
                            LuceneIndexUtil.getInstance().handleIndexRecord(woModuleID, woID, LuceneIndexUtil.OPERATION_UPDATE);
                        }
                    } catch (Exception indexEx) {
                        logger.log(Level.WARNING, "Exception while triggering reindex after share update for woID:" + woID, indexEx);
                    }
                }
            }
        } catch (Exception ex) {
            // No exception reaches the caller. Rejected values are reported only through
            // warningList.
            logger.log(Level.SEVERE, "Exception while saving share details : {0}", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Null gives an empty list. Duplicates are dropped and the first-seen order is kept.
     */
    private ArrayList convertJsonToList(JSONArray entityArray) {
        ArrayList returnList = new ArrayList();
        try {
            if (entityArray != null) {
                for (int i = 0; i < entityArray.length(); i++) {
                    if (!returnList.contains(entityArray.get(i))) {
                        returnList.add(entityArray.get(i));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return returnList;
    }

    private void addShareEntity(Long woID, String attrName, ArrayList entityAddList, Long userID, JSONObject historyJSON, DataObject shareDO, JSONObject notifyJson, SDResourceBundle bnd, ArrayList warningList) {
        try {
            String[] shareTableDetails = (String[]) SHARE_TABLE_MAP.get(attrName);
            // Looks up display names for the history entry.
            Hashtable entityMap = ShareAPIUtil.getInstance().getEntityMap(attrName, -1l, true);
            JSONArray addedValues = new JSONArray();
            JSONObject addedEntities = new JSONObject();
            // Reuses the existing "Added" object so several attributes in one call end up in a
            // single history entry.
            if (historyJSON.has("Added")) {
                addedEntities = historyJSON.getJSONObject("Added");
            }
            ArrayList notifyList = new ArrayList();
            ArrayList warningIds = new ArrayList();
            for (int i = 0; i < entityAddList.size(); i++) {
                // user_scope values are scope strings, not entity IDs, so they skip the
                // association check. Other IDs not associated with the sharing user are collected
                // for one combined warning after the loop.
                if (!(attrName.equals("user_scope")) && !ShareAPIUtil.getInstance().isAssociatedEntity(attrName, (Long) entityAddList.get(i), userID)) {
                    warningIds.add((Long) entityAddList.get(i));
                    logger.log(Level.INFO, "Skipping add entity {0} for {1} as it is not associated to user", new Object[]{entityAddList.get(i), attrName});
                    continue;
                }
                // A user with restricted request access cannot share with all requesters.
                if (attrName.equals("user_scope") && entityAddList.get(i).equals("requester") && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", userID)) {
                    warningList.add(bnd.getString("request.share.add.notallowed", new Object[]{attrName, (String) entityAddList.get(i)}));
                    logger.log(Level.INFO, "User Id {0} is not allowed to share request to all users", userID);
                    continue;
                }
                if (ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.SHARE_REQUEST_TO_REQUESTER && attrName.equals("user_scope") && entityAddList.get(i).equals("requester")) {
                    warningList.add(bnd.getString("sdp.api.validation.invalid", new Object[]{attrName}));
                    logger.log(Level.INFO, "Not allowed to share request to requesters", userID);
                    continue;
                }
                // Max count validation
                if (!checkMaxCount(attrName, shareTableDetails[0], shareDO)) { // If limit has been reached.
                    warningList.add(bnd.getString("request.share.max.msg", new Object[]{attrName, entityAddList.subList(i, entityAddList.size())}));
                    logger.log(Level.INFO, "Maximum selection for the entity has been reached.Hence skipping values : {0}", entityAddList.subList(i, entityAddList.size()));
                    break;
                }
                // Add share entity
                Row shareRow = new Row("WO_Share_List");
                shareRow.set("WORKORDERID", woID);
                Row entityRow = new Row(shareTableDetails[0]);
                // The entity row takes SHAREID from the new share row before either is added,
                // which is what links the pair.
                entityRow.set("SHAREID", shareRow.get("SHAREID"));
                Object value = entityAddList.get(i);
                if (attrName.equals("sites") && ((Long) value).equals(0l)) { // Site id 0 is stored as null
                    value = null;
                }
                entityRow.set(shareTableDetails[1], value);
                shareRow.set("SHARED_BY", userID);
                shareRow.set("SHARED_TIME", System.currentTimeMillis());
                shareDO.addRow(shareRow);
                shareDO.addRow(entityRow);
                // Add added values to JSONArray
                if (attrName.equals("user_scope")) {
                    addedValues.put(entityAddList.get(i));
                } else if (attrName.equals("groups")) {
                    String name = (String) entityMap.get(entityAddList.get(i));
                    // Construct name with the group's site
                    Long siteId = HdServiceDeskUtil.getInstance().getSiteForGroup((Long) entityAddList.get(i));
                    if (siteId != null) {
                        name += "," + ServiceDeskUtil.getInstance().getSiteName(siteId);
                    }
                    addedValues.put(name);
                } else if (attrName.equals("departments")) {
                    String name = ServiceDeskUtil.getInstance().getDepartmentNameFromCache((Long) entityAddList.get(i));
                    // Construct name with site
                    Long siteId = HdServiceDeskUtil.getInstance().getSiteOfDepartment((Long) entityAddList.get(i));
                    if (siteId != null) {
                        name += "," + ServiceDeskUtil.getInstance().getSiteName(siteId);
                    }
                    addedValues.put(name);
                } else if (attrName.equals("users") || attrName.equals("technicians")) {
                    addedValues.put(ServiceDeskUtil.getInstance().getUserName((Long) entityAddList.get(i)));
                    // Added users and technicians are notified
                    notifyList.add((Long) entityAddList.get(i));
                } else {
                    addedValues.put(entityMap.get(entityAddList.get(i)));
                }

            }
            // Set once per attribute, since each input key is handled once per call.
            if (attrName.equals("technicians") && notifyList.size() > 0) {
                notifyJson.put("technicians", notifyList);
            } else if (attrName.equals("users") && notifyList.size() > 0) {
                notifyJson.put("users", notifyList);
            }
            if (addedValues.length() > 0) {
                addedEntities.put(attrName, addedValues);
                historyJSON.put("Added", addedEntities);
            }
            if (warningIds.size() > 0) {
                warningList.add(bnd.getString("request.share.add.notallowed", new Object[]{attrName, warningIds.toString()}));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
