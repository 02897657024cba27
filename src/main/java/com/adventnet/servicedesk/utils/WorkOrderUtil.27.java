package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.workorder.ChildRequestUtil;
import com.calvodex.servicedesk.sdpapi.request.ShareAPIUtil;
import java.util.ArrayList;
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
    private static final String WO_SHARE_ID_COLUMN = "SHAREID";
    private static final String WO_SHARE_WO_ID_COLUMN = "WORKORDERID";
    private static final String WO_SHARE_LIST_TABLE = "WO_Share_List";
    private static final String WO_SHARE_COMMENTS_TABLE = "WO_Share_Comments";
    private static final String TECHNICIAN_SHARE_ENTITY = "technicians";
    private static final String USER_SHARE_ENTITY = "users";
    private static final String SITE_SHARE_ENTITYS = "sites";
    private static final String GROUP_SHARE_ENTITYS = "groups";
    private static final String DEPARTMENT_SHARE_ENTITYS = "departments";
    private static final String ALL_SHARE_ENTITYS = "user_scope";
    private static final String WO_SHARE_TECH_ID_COLUMN = "TECHID";
    private static final String WO_SHARE_USER_ID_COLUMN = "USERID";
    private static final String WO_SHARE_DEPT_ID_COLUMN = "DEPTID";
    private static final String WO_SITE_ID_COLUMN = "SITEID";
    private static final String WO_QUEUE_COLUMN = "QUEUEID";
    private static final String ONHOLD_START_COLUMN = "STARTTIME";
    private static final String ON_HOLD_TABLE_NAME = "RequestOnHold";
    private static final String ON_HOLD_REQUEST_COMPONENT_COLUMN = "WORKORDERID";

    // share attribute name -> {share table name, entity column name}
    private static final Map SHARE_TABLE_MAP;

    /**
     * Removes the listed entities of one share attribute from shareDO and records their display
     * names under "Removed" in historyJSON. Entries the user may not remove become warnings
     * instead of deletions.
     */
    private void deleteShareEntity(String attrName, ArrayList entityDeleteList, Long userID, JSONObject historyJSON, DataObject shareDO, SDResourceBundle bnd, ArrayList warningList) {
        try {
            String[] shareTableDetails = (String[]) SHARE_TABLE_MAP.get(attrName);
            JSONArray removedValues = new JSONArray();
            Hashtable entityMap = ShareAPIUtil.getInstance().getEntityMap(attrName, -1L, false);
            JSONObject removedEntities = new JSONObject();
            ArrayList warningIds = new ArrayList();

            // New removals are merged into any "Removed" object already present, so one history
            // entry can cover several attributes.
            if (historyJSON.has("Removed")) {
                removedEntities = historyJSON.getJSONObject("Removed");
            }
            for (int i = 0; i < entityDeleteList.size(); i++) {
                // user_scope entries are scope strings such as "requester", not ids, so they skip
                // the association check. All other attributes cast the entry to Long.
                if (!(attrName.equals(ALL_SHARE_ENTITYS)) && !(ShareAPIUtil.getInstance().isAssociatedEntity(attrName, (Long) entityDeleteList.get(i), userID))) {
                    warningIds.add((Long) entityDeleteList.get(i));
                    logger.log(Level.INFO, "Skipping delete entity {0} for {1} as it is not associated to user", new Object[]{entityDeleteList.get(i), attrName});
                } else if ((attrName.equals(ALL_SHARE_ENTITYS)) && entityDeleteList.get(i).equals("requester") && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", userID)) {
                    warningList.add(bnd.getString("request.share.remove.notallowed", new Object[]{attrName, (String) entityDeleteList.get(i)}));
                    logger.log(Level.INFO, "User Id {0} is not allowed to remove share request to all users", userID);
                } else {
                    Object value = entityDeleteList.get(i);
                    // site id 0 stands for the share row without a site
                    if ((attrName.equals(SITE_SHARE_ENTITYS)) && ((Long) value).equals(0l)) {
                        value = null;
                    }
                    Row shareRow = shareDO.getRow(shareTableDetails[0], new Criteria(Column.getColumn(shareTableDetails[0], shareTableDetails[1]), value, QueryConstants.EQUAL));
                    // The WO_Share_List row is deleted by the SHAREID taken from the matching
                    // entity share row. Both rows must exist in shareDO for this to work.
                    shareDO.deleteRows(WO_SHARE_LIST_TABLE, new Criteria(Column.getColumn(WO_SHARE_LIST_TABLE, WO_SHARE_ID_COLUMN), shareRow.get(WO_SHARE_ID_COLUMN), QueryConstants.EQUAL));
                    if (attrName.equals(ALL_SHARE_ENTITYS)) {
                        removedValues.put(entityDeleteList.get(i));
                    } else if (attrName.equals(GROUP_SHARE_ENTITYS)) {
                        String name = (String) entityMap.get(entityDeleteList.get(i));
                        Long siteId = HdServiceDeskUtil.getInstance().getSiteForGroup((Long) entityDeleteList.get(i));
                        if (siteId != null) {
                            // The display name is "group,site" when the group belongs to a site.
                            // For example, group Admins in site North is recorded as
                            // "Admins,North".
                            name = name + "," + ServiceDeskUtil.getInstance().getSiteName(siteId);
                        }
                        removedValues.put(name);

                    } else if (attrName.equals(DEPARTMENT_SHARE_ENTITYS)) {
                        String name = ServiceDeskUtil.getInstance().getDepartmentNameFromCache((Long) entityDeleteList.get(i));
                        Long siteId = HdServiceDeskUtil.getInstance().getSiteOfDepartment((Long) entityDeleteList.get(i));
                        if (siteId != null) {
                            name = name + "," + ServiceDeskUtil.getInstance().getSiteName(siteId);
                        }
                        removedValues.put(name);
                    } else if (attrName.equals(USER_SHARE_ENTITY) || (attrName.equals(TECHNICIAN_SHARE_ENTITY))) {
                        String name = ServiceDeskUtil.getInstance().getUserName((Long) entityDeleteList.get(i));
                        removedValues.put(name);
                    } else {
                        removedValues.put(entityMap.get(entityDeleteList.get(i)));
                    }

                }

            }
            if (removedValues.length() > 0) {
                removedEntities.put(attrName, removedValues);
                historyJSON.put("Removed", removedEntities);
            }
            if (warningIds.size() > 0) {
                warningList.add(bnd.getString("request.share.remove.notallowed", new Object[]{attrName, warningIds.toString()}));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }//deleteShareEntity

    /**
     * Syncs one share comment field into shareDO and records the old and new values under attrName
     * in historyJson when the visible text changes.
     */
    private void addShareComments(Long woID, String attrName, String comment, JSONObject historyJson, DataObject shareDO) {
        try {
            JSONObject commentsJSON = new JSONObject();
            if (shareDO.containsTable(WO_SHARE_COMMENTS_TABLE)) {
                // The comment column name is the attribute name in upper case, for example
                // technician_comments becomes TECHNICIAN_COMMENTS. This matches the keys that
                // convertShareDOToJson reads.
                String oldComment = (String) shareDO.getFirstValue(WO_SHARE_COMMENTS_TABLE, attrName.toUpperCase());
                if (!comment.equals(oldComment)) {
                    Row commentRow = shareDO.getFirstRow(WO_SHARE_COMMENTS_TABLE);
                    commentRow.set(attrName.toUpperCase(), comment);
                    shareDO.updateRow(commentRow);
                    // The row is updated whenever the text differs. History is recorded only if at
                    // least one side is non-empty, so a change between two null-like values leaves
                    // no history entry.
                    if (!(StringUtil.getInstance().EqualsNULL(oldComment)) || !(StringUtil.getInstance().EqualsNULL(comment))) {
                        if (StringUtil.getInstance().EqualsNULL(comment)) {
                            commentsJSON.put("newComment", JSONObject.NULL);
                        } else {
                            commentsJSON.put("newComment", comment);
                        }

                        if (StringUtil.getInstance().EqualsNULL(oldComment)) {
                            commentsJSON.put("oldComment", JSONObject.NULL);
                        } else {
                            commentsJSON.put("oldComment", oldComment);
                        }
                        historyJson.put(attrName, commentsJSON);

                    }
                }
            } else if (!(StringUtil.getInstance().EqualsNULL(comment))) {
                Row commentRow = new Row(WO_SHARE_COMMENTS_TABLE);
                commentRow.set(WO_SHARE_WO_ID_COLUMN, woID);
                commentRow.set(attrName.toUpperCase(), comment);
                shareDO.addRow(commentRow);
                commentsJSON.put("oldComment", JSONObject.NULL);
                commentsJSON.put("newComment", comment);
                historyJson.put(attrName, commentsJSON);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public JSONObject getShareDetailsJSON(Long woID) {
        JSONObject shareJSON = new JSONObject();
        try {
            SelectQuery shareSQL = getShareTablesSQL(true);
            Criteria woIDCriteria = new Criteria(Column.getColumn(WO_SHARE_LIST_TABLE, WO_SHARE_WO_ID_COLUMN), woID, QueryConstants.EQUAL);
            shareSQL.setCriteria(woIDCriteria);
            DataObject shareDO = DataAccessUtil.getInstance().get(shareSQL);
            convertShareDOToJson(shareDO, shareJSON);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching share details : {0}", ex);
            ex.printStackTrace();
        }
        return shareJSON;
    }//getShareDetailsJSON 

    /**
     * WO_Share_List only links share ids to the request and is skipped. Each other table becomes
     * one JSON key, and the comments table gives the two comment fields only when they are
     * non-empty.
     */
    private void convertShareDOToJson(DataObject shareDO, JSONObject shareJSON) throws Exception {
        String tableName;
        String keyName;
        List tableNames = shareDO.getTableNames();
        if (!(tableNames.isEmpty())) {
            for (int i = 0; i < tableNames.size(); i++) {
                tableName = (String) tableNames.get(i);
                if (!(tableName.equalsIgnoreCase(WO_SHARE_LIST_TABLE))) {
                    if (tableName.equalsIgnoreCase(WO_SHARE_COMMENTS_TABLE)) {
                        Row commentRow = shareDO.getFirstRow(tableName);
                        if (!StringUtil.getInstance().EqualsNULL((String) commentRow.get("TECHNICIAN_COMMENTS"))) {
                            shareJSON.put("technician_comments", (String) commentRow.get("TECHNICIAN_COMMENTS"));
                        }
                        if (!StringUtil.getInstance().EqualsNULL((String) commentRow.get("USER_COMMENTS"))) {
                            shareJSON.put("user_comments", (String) commentRow.get("USER_COMMENTS"));
                        }
                    } else {
                        Iterator tableIter = shareDO.getRows(tableName);
                        JSONArray valuesArray = new JSONArray();
                        Row shareRow;
                        while (tableIter.hasNext()) {
                            shareRow = (Row) tableIter.next();
                            // Share rows without a site are reported as 0, which deleteShareEntity
                            // maps back to null.
                            if ((tableName.equalsIgnoreCase("Site_Share_List")) && (shareRow.get("SITEID") == null)) {
                                valuesArray.put(0L);
                            } else {
                                // Column index 2 is read as the entity id for every per-entity
                                // share table, so each of these tables must keep the id in that
                                // position.
                                valuesArray.put((Object) shareRow.get(2));
                            }
                        }
                        keyName = getKeyByTableName(tableName);
                        shareJSON.put(keyName, valuesArray);
                    }
                }
            }
        }
    }//convertShareDOToJson

    /**
     * Maps a share table name to its JSON key. Names not listed return null.
     */
    private String getKeyByTableName(String tableName) {
        String attrName = null;
        if ("Technician_Share_List".equalsIgnoreCase(tableName)) {
            attrName = "technicians";
        } else if ("User_Share_List".equalsIgnoreCase(tableName)) {
            attrName = "users";
        } else if (("Site_Share_List".equalsIgnoreCase(tableName))) {
            attrName = "sites";
        } else if (("Group_Share_List".equalsIgnoreCase(tableName))) {
            attrName = "groups";
        } else if (("Department_Share_List".equalsIgnoreCase(tableName))) {
            attrName = "departments";
        } else if (("All_Share_List".equalsIgnoreCase(tableName))) {
            attrName = "user_scope";
        }
        return attrName;
    }//getKeyByTableName

    private boolean checkMaxCount(String attrName, String tableName, DataObject shareDO) {
        try {
            // This default of 25 applies to attributes with no configured limit, such as
            // user_scope, and to entities whose setting is absent.
            int maxCount = 25;
            String maxCountStr = null;
            if (attrName.equals(SITE_SHARE_ENTITYS)) {
                maxCountStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAXIMUM_SELECTION", "SHARE_SITE_LENGTH");
            } else if (attrName.equals(USER_SHARE_ENTITY)) {
                maxCountStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAXIMUM_SELECTION", "SHARE_USER_LENGTH");
            } else if (attrName.equals(DEPARTMENT_SHARE_ENTITYS)) {
                maxCountStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAXIMUM_SELECTION", "SHARE_DEPARTMENT_LENGTH");
            } else if (attrName.equals(TECHNICIAN_SHARE_ENTITY)) {
                maxCountStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAXIMUM_SELECTION", "SHARE_TECHNICIAN_LENGTH");
            } else if (attrName.equals(GROUP_SHARE_ENTITYS)) {
                maxCountStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAXIMUM_SELECTION", "SHARE_GROUP_LENGTH");
            }
            if (maxCountStr != null) {
                maxCount = Integer.parseInt(maxCountStr);
            }
            // Returns false only when the table already holds exactly maxCount rows. Any other
            // size, including one above the limit, returns true.
            if (shareDO.size(tableName) != maxCount) {
                return true;
            } else {
                return false;
            }

        } catch (Exception ex) {
            // A non-numeric config value or any other failure falls through to true, so the count
            // check does not block the caller.
            ex.printStackTrace();
            return true;
        }
    }//checkMaxCount

    public Criteria getShareRequestCriteria(Long userID, String aliasTable) {
        return getShareRequestCriteria(userID, aliasTable, false);
    }

    public Criteria getShareRequestCriteria(Long userID, String aliasTable, Boolean fromListView) {
        return getShareRequestCriteria(userID, aliasTable, Boolean.FALSE, Boolean.FALSE);
    }

    public Criteria getShareRequestCriteria(Long userID, String aliasTable, Boolean fromListView, Boolean useUnionQueryForCriteria) {
        Criteria woCriteria = null;
        try {
            if (!useUnionQueryForCriteria) {
                SelectQuery shareSQL = getShareTablesSQL(false, fromListView);
                shareSQL.setCriteria(getShareCriteriaForUser(userID, (Long) null));
                // All default select columns are removed so the subquery returns only WORKORDERID,
                // which the IN criteria needs as a single column.
                List selectColumns = shareSQL.getSelectColumns();
                for (int i = 0; i < selectColumns.size(); i++) {
                    shareSQL.removeSelectColumn((Column) selectColumns.get(i));
                }
                shareSQL.addSelectColumn(Column.getColumn(WO_SHARE_LIST_TABLE, WO_SHARE_WO_ID_COLUMN));
                DerivedColumn column = new DerivedColumn(WO_SHARE_WO_ID_COLUMN, shareSQL);
                woCriteria = new Criteria(Column.getColumn(aliasTable, WO_SHARE_WO_ID_COLUMN), column, QueryConstants.IN);
            } else {
                // The union yields the SHAREIDs visible to the user. WO_Share_List turns them into
                // work order ids, and the alias table's WORKORDERID is then restricted to that
                // set.
                UnionQueryImpl shareUnionQuery = getShareUnionQueryForUser(userID);
                DerivedTable shareRestrictionTable = new DerivedTable("SHARERESTRICTIONTABLE", shareUnionQuery);
                SelectQueryImpl finalSQL = new SelectQueryImpl(shareRestrictionTable);
                finalSQL.addSelectColumn(new Column("SHARERESTRICTIONTABLE", "*"));
                DerivedColumn column = new DerivedColumn("SHARERESTRICTIONCOLUMN", finalSQL);
                Criteria shareIDsCriteria = new Criteria(Column.getColumn(WO_SHARE_LIST_TABLE, WO_SHARE_ID_COLUMN), column, QueryConstants.IN);
                SelectQuery woShareListSQL = new SelectQueryImpl(Table.getTable(WO_SHARE_LIST_TABLE));
                woShareListSQL.addSelectColumn(Column.getColumn(WO_SHARE_LIST_TABLE, WO_SHARE_WO_ID_COLUMN));
                woShareListSQL.setCriteria(shareIDsCriteria);
                DerivedColumn column1 = new DerivedColumn(WO_SHARE_WO_ID_COLUMN, woShareListSQL);
                woCriteria = new Criteria(Column.getColumn(aliasTable, WO_SHARE_WO_ID_COLUMN), column1, QueryConstants.IN);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The result is null if building the query fails, so callers must allow a null criteria.
        return woCriteria;
    }

    public UnionQueryImpl getShareUnionQueryForUser(Long userID) throws Exception {
        UnionQueryImpl finalUnionQuery = null;
        // A technician sees requests shared with them directly, with any queue they belong to, or
        // with all technicians.
        if ("Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userID))) {
            UnionQueryImpl techGroupUnion = null;
            SelectQuery technicianShareSQL = new SelectQueryImpl(Table.getTable("Technician_Share_List"));
            technicianShareSQL.addSelectColumn(Column.getColumn("Technician_Share_List", WO_SHARE_ID_COLUMN));
            Criteria techShareCriteria = new Criteria(Column.getColumn("Technician_Share_List", WO_SHARE_TECH_ID_COLUMN), userID, QueryConstants.EQUAL);
            technicianShareSQL.setCriteria(techShareCriteria);
            MDHSettings.getInstance().updateHelpdeskCriteria(technicianShareSQL);
            SelectQueryImpl queueQry = new SelectQueryImpl(Table.getTable("Queue_Technician"));
            queueQry.addSelectColumn(Column.getColumn("Queue_Technician", WO_QUEUE_COLUMN));
            Criteria queueCriteria = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), userID, QueryConstants.EQUAL);
            queueQry.setCriteria(queueCriteria);
            MDHSettings.getInstance().updateHelpdeskCriteria(queueQry);
            SelectQuery groupShareSQL = new SelectQueryImpl(Table.getTable("Group_Share_List"));
            groupShareSQL.addSelectColumn(Column.getColumn("Group_Share_List", WO_SHARE_ID_COLUMN));
            // Group shares are matched by queue membership. A technician in no queue gets no rows
            // from this branch.
            DerivedColumn column = new DerivedColumn("QUEUEID", queueQry);
            queueCriteria = new Criteria(Column.getColumn("Group_Share_List", WO_QUEUE_COLUMN), column, QueryConstants.IN);
            groupShareSQL.setCriteria(queueCriteria);
            // Union both
            techGroupUnion = new UnionQueryImpl(technicianShareSQL, groupShareSQL, false);
            SelectQuery allShareSQL = new SelectQueryImpl(Table.getTable("All_Share_List"));
            allShareSQL.addSelectColumn(Column.getColumn("All_Share_List", WO_SHARE_ID_COLUMN));
            Criteria allShareCriteria = new Criteria(Column.getColumn("All_Share_List", "FOR_ALL"), "technician", QueryConstants.EQUAL);
            allShareSQL.setCriteria(allShareCriteria);
            MDHSettings.getInstance().updateHelpdeskCriteria(allShareSQL);
            finalUnionQuery = new UnionQueryImpl(techGroupUnion, allShareSQL, false);
        } else {
            SelectQuery userShareSQL = new SelectQueryImpl(Table.getTable("User_Share_List"));
            userShareSQL.addSelectColumn(Column.getColumn("User_Share_List", WO_SHARE_ID_COLUMN));
            Criteria userShareCriteria = new Criteria(Column.getColumn("User_Share_List", WO_SHARE_USER_ID_COLUMN), userID, QueryConstants.EQUAL);
            userShareSQL.setCriteria(userShareCriteria);
            MDHSettings.getInstance().updateHelpdeskCriteria(userShareSQL);
            DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
            Long deptID = null;
            Long siteID = null;
            // The department and site both come from the cached user. Without a department, the
            // department branch is skipped and siteID stays null for the site criteria.
            if (userDO != null && userDO.containsTable("DepartmentDefinition")) {
                deptID = (Long) userDO.getFirstValue("DepartmentDefinition", "DEPTID");
                siteID = (Long) userDO.getFirstValue("DepartmentDefinition", "SITEID");
            }
            if (deptID != null) {
                SelectQuery deptShareSQL = new SelectQueryImpl(Table.getTable("Department_Share_List"));

                deptShareSQL.addSelectColumn(Column.getColumn("Department_Share_List", WO_SHARE_ID_COLUMN));
                Criteria deptShareCriteria = new Criteria(Column.getColumn("Department_Share_List", WO_SHARE_DEPT_ID_COLUMN), deptID, QueryConstants.EQUAL);
                deptShareSQL.setCriteria(deptShareCriteria);
                MDHSettings.getInstance().updateHelpdeskCriteria(deptShareSQL);
                //UserID and DeptID Union
                finalUnionQuery = new UnionQueryImpl(userShareSQL, deptShareSQL, false);
            }
            SelectQueryImpl siteShareSQL = new SelectQueryImpl(Table.getTable("Site_Share_List"));

            siteShareSQL.addSelectColumn(Column.getColumn("Site_Share_List", WO_SHARE_ID_COLUMN));

            Criteria siteCriteria = new Criteria(Column.getColumn("Site_Share_List", WO_SITE_ID_COLUMN), siteID, QueryConstants.EQUAL);
            siteShareSQL.setCriteria(siteCriteria);
            MDHSettings.getInstance().updateHelpdeskCriteria(siteShareSQL);
            //Other Union with Site
            if (finalUnionQuery != null) {
                finalUnionQuery = new UnionQueryImpl(finalUnionQuery, siteShareSQL, false);
            } else {
                finalUnionQuery = new UnionQueryImpl(userShareSQL, siteShareSQL, false);
            }
            SelectQuery allShareSQL = new SelectQueryImpl(Table.getTable("All_Share_List"));
            allShareSQL.addSelectColumn(Column.getColumn("All_Share_List", WO_SHARE_ID_COLUMN));
            Criteria allShareCriteria = new Criteria(Column.getColumn("All_Share_List", "FOR_ALL"), "requester", QueryConstants.EQUAL);
            allShareSQL.setCriteria(allShareCriteria);
            MDHSettings.getInstance().updateHelpdeskCriteria(allShareSQL);
            finalUnionQuery = new UnionQueryImpl(finalUnionQuery, allShareSQL, false);
        }
        return finalUnionQuery;
    }

    public void validateWOMerge(APIRequest apiRequest, ArrayList woIDs, Long parentMergeId) throws Exception {
        try {
            ArrayList permittedWoList = checkUserPermissionForList(woIDs);
            if (permittedWoList.size() != woIDs.size()) {
                throw new SDPAPIException("api.validation.request.association.unauthorised", 4001);
            }
        } catch (Exception e) {
            // Every exception from the permission check lands here, including the unauthorised one
            // thrown just above. An input field of "id" maps to the invalid-id message. Anything
            // else is reported as a trash-operation error with code 4002.
            if (((SDPAPIException) e).getInputField() != null && "id".equals(((SDPAPIException) e).getInputField())) {
                throw new SDPAPIException("sdp.request.invalidrequestid.error", 4001);
            } else {
                logger.log(Level.WARNING, "User cannot perform this operation on trash request(s).");
                throw new SDPAPIException("api.validation.trash.invalid.operation", 4002);
            }
        }

        DataObject woObj = getWODataForMerge(null, woIDs.toArray());
        // The merge DataObject is stored on the request under "WO_MERGE_DO".
        apiRequest.setTransientValue("WO_MERGE_DO", woObj);

        // all service requests being merged must use the same template
        Iterator iter = woObj.getRows("WorkOrder");
        Long commonId = null;
        while (iter.hasNext()) {
            Row woRow = (Row) iter.next();
            Boolean isService = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
            Long templateId = (Long) woRow.get("TEMPLATEID");

            // Only rows flagged as catalog templates take part. The first service request's
            // template becomes the reference, and every later service request must match it.
            // Non-service requests are ignored.
            if (isService) {
                if (commonId != null) {
                    if (!commonId.equals(templateId)) {
                        throw new SDPAPIException("sdp.api.request.merge.input.diffservicetemplates", 4001);
                    }
                } else {
                    commonId = templateId;
                }
            }
        }
        ChildRequestUtil.getInstance().validateAssociationForMerge(woIDs, parentMergeId);
    }

    public void handleOnHoldTimeForSlaChange(Long woId, boolean isOverDue) {

        try {

            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(ON_HOLD_TABLE_NAME));
            sq.addSelectColumn(Column.getColumn(ON_HOLD_TABLE_NAME, "*"));
            SortColumn sc = new SortColumn(Column.getColumn(ON_HOLD_TABLE_NAME, ONHOLD_START_COLUMN), true);
            sq.addSortColumn(sc);
            Criteria reqHoldCr = new Criteria(Column.getColumn(ON_HOLD_TABLE_NAME, ON_HOLD_REQUEST_COMPONENT_COLUMN), woId, QueryConstants.EQUAL);
            // An open hold is marked by ENDTIME 0. Rows are sorted by STARTTIME ascending, so the
            // earliest open hold is the one that gets closed below. If several are open, the later
            // ones stay untouched.
            reqHoldCr = reqHoldCr.and(new Criteria(Column.getColumn(ON_HOLD_TABLE_NAME, "ENDTIME"), new Long(0), QueryConstants.EQUAL));
            sq.setCriteria(reqHoldCr);

            DataObject reqHoldDo = DataAccessUtil.getInstance().get(sq);
            if (!reqHoldDo.isEmpty()) {

                // The same timestamp closes the old hold and starts the new one, so the hold is
                // split at the SLA change with no gap. For example, a hold started at 1000 and
                // split at 5000 becomes 1000–5000 plus a new open row from 5000.
                Long endTime = System.currentTimeMillis();
                Row reqHoldFirstRow = reqHoldDo.getFirstRow(ON_HOLD_TABLE_NAME);
                reqHoldFirstRow.set("ENDTIME", new Long(endTime));
                reqHoldDo.updateRow(reqHoldFirstRow);
                ResourcesUtil.getInstance().update(reqHoldDo);

                //start a new onHold entry for the same request
                Row reqHoldRow = new Row(ON_HOLD_TABLE_NAME);
                reqHoldRow.set(ON_HOLD_REQUEST_COMPONENT_COLUMN, woId);
                reqHoldRow.set(ONHOLD_START_COLUMN, endTime);
                // Only the new half of the split hold carries the overdue flag. The closed half
                // keeps whatever it had.
                if (isOverDue) {
                    reqHoldRow.set("ISAFTEROVERDUE", true);
                }
                DataObject reqHoldDO = ResourcesUtil.getInstance().constructDataObject();
                reqHoldDO.addRow(reqHoldRow);
                ResourcesUtil.getInstance().add(reqHoldDO);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured while handling Request onhold details for SLA change : {0}", ex);
        }

    }

    public void getAddressForUsers(ArrayList<String> usersList, String mode, JSONObject notificationDetails, String addressType) throws Exception {
        // A null or empty list leaves notificationDetails unchanged.
        if (usersList != null && usersList.size() > 0) {
            for (int i = 0; i < usersList.size(); i++) {
                // Each entry must be a numeric user id string. Otherwise parseLong throws and the
                // exception reaches the caller.
                Long userId = Long.parseLong(usersList.get(i));
                // A single requester in the list sets notificationType to "reply" for the whole
                // notificationDetails object, and it stays set for later users.
                if ("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userId))) {
                    notificationDetails.put("notificationType", "reply");
                }
                appendUserAddress(userId, mode, notificationDetails, addressType);
            }
        }
    }
}
