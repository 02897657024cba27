package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.servicedesk.utils.TechQueueMappingUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.utils.WOAssessmentUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderUtil {

    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    // User placeholders mapped against corresponding Table name and User Id name
    public static final Map PLACEHOLDERS_MAP;

    /**
     * Method to prepare email and mobile address for the users.
     *
     * @param userId recipient user id
     * @param mode Mode of notification (either E-Mail or SMS)
     * @param notificationDetails Properties of notification JSON
     * @param addressType either To address or CC address
     * @throws Exception
     */
    public void appendUserAddress(Long userId, String mode, JSONObject notificationDetails, String addressType) throws Exception {
        // optString gives "" for a missing key, so the trim checks below never see null.
        String toAddress = notificationDetails.optString(addressType);
        DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
        if (userDO != null && userDO.containsTable("AaaUserContactInfo")) {
            Long contID = (Long) userDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
            if (contID != null) {
                if (mode.equals("E-Mail")) {
                    String temp = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
                    if (temp != null && !temp.trim().equals("")) {
                        // Addresses are joined with commas. Duplicates are not removed when the
                        // same user is appended twice.
                        if (toAddress.trim().equals("")) {
                            toAddress = temp;
                        } else {
                            toAddress = toAddress + "," + temp;
                        }
                    }
                } else if (mode.equals("SMS")) {
                    String temp = (String) userDO.getFirstValue("SDUser", "SMSMAILID");
                    // When the SMS gateway is configured, the contact's mobile number replaces
                    // SMSMAILID. If that mobile number is empty, nothing is appended, even if
                    // SMSMAILID is set.
                    if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                        // The bridge class is loaded by name at runtime. If it is missing or
                        // cannot be created, the exception goes to the caller.
                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                        if (sdpBridge.isSMSGatewayConfigured()) {
                            temp = (String) userDO.getFirstValue("AaaContactInfo", "MOBILE");
                            if (temp != null && !temp.equals("")) {
                                // This strips brackets, plus, underscore and hyphen, and then
                                // whitespace: "+91 (44) 123-45" becomes "914412345".
                                temp = temp.replaceAll("[()+_-]", "");
                                temp = temp.replaceAll("\\s", "");
                            }
                        }
                    }
                    if (temp != null && !temp.trim().equals("")) {
                        if (toAddress.trim().equals("")) {
                            toAddress = temp;
                        } else {
                            toAddress = toAddress + "," + temp;
                        }
                    }
                }
            }
        }
        // The value is always written back, so a missing key is stored as "" even when no address
        // was found.
        notificationDetails.put(addressType, toAddress);
    }

    /**
     * Returns the user ids shared on the request: USERID for "requesters" and TECHID for
     * "technicians". For a null woId the list is empty. For any other type no share-list join is
     * added and tableName stays null.
     */
    public List getSharedUsers(Long woId, String type) throws Exception {
        List usersList = new ArrayList();
        if (woId != null) {
            SelectQuery shareSQL = new SelectQueryImpl(Table.getTable("WO_Share_List"));
            String tableName = null;
            String columnName = null;
            if ("requesters".equals(type)) {
                tableName = "User_Share_List";
                columnName = "USERID";
                String[] shareID = {"SHAREID"};
                Join userShareJoin = new Join("WO_Share_List", "User_Share_List", shareID, shareID, 2);
                shareSQL.addJoin(userShareJoin);
                shareSQL.addSelectColumn(Column.getColumn("User_Share_List", "*"));
            } else if ("technicians".equals(type)) {
                tableName = "Technician_Share_List";
                columnName = "TECHID";
                String[] shareID = {"SHAREID"};
                Join techShareJoin = new Join("WO_Share_List", "Technician_Share_List", shareID, shareID, 2);
                shareSQL.addJoin(techShareJoin);
                shareSQL.addSelectColumn(Column.getColumn("Technician_Share_List", "*"));
            }
            shareSQL.addSelectColumn(Column.getColumn("WO_Share_List", "SHAREID"));
            shareSQL.addSelectColumn(Column.getColumn("WO_Share_List", "WORKORDERID"));
            Criteria woIDCriteria = new Criteria(Column.getColumn("WO_Share_List", "WORKORDERID"), woId, 0);
            shareSQL.setCriteria(woIDCriteria);
            DataObject shareDO = DataAccessUtil.getInstance().get(shareSQL);
            if (shareDO != null && shareDO.containsTable(tableName)) {
                Iterator userRows = shareDO.getRows(tableName);
                while (userRows.hasNext()) {
                    Row shareRow = (Row) userRows.next();
                    Long userId = (Long) shareRow.get(columnName);
                    usersList.add(userId);
                }
            }
        }
        return usersList;
    }

    /**
     * Appends the addresses for one placeholder to the comma-separated list under addressType.
     * "users" is replaced, not merged, each time a branch sets it, so only the last placeholder's
     * ids remain.
     */
    public void appendPlaceHolderAddress(String placeHolder, String mode, JSONObject notificationDetails, DataObject woDO, String addressType) throws Exception {
        String toAddress = notificationDetails.optString(addressType);
        Long woId = (Long) woDO.getFirstValue("WorkOrder", "WORKORDERID");

        // Map values are String arrays of the table name and then the user id column, read as [0]
        // and [1].
        if (PLACEHOLDERS_MAP.containsKey(placeHolder)) {
            String[] tableDetails = (String[]) PLACEHOLDERS_MAP.get(placeHolder);
            if (woDO.containsTable(tableDetails[0])) {
                Long userId = (Long) woDO.getFirstValue(tableDetails[0], tableDetails[1]);
                appendUserAddress(userId, mode, notificationDetails, addressType);
                // Added to add users to the JSON
                JSONArray userIds = new JSONArray();
                userIds.put(userId);
                notificationDetails.put("users", userIds);

                // A requester recipient turns the notification into a reply. Shared requesters and
                // cc users do the same below.
                if ("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userId))) {
                    notificationDetails.put("notificationType", "reply");
                }
            }
        } else if ("cc_users".equalsIgnoreCase(placeHolder) && "E-Mail".equalsIgnoreCase(mode)) {
            String cc_users = (String) woDO.getFirstValue("WorkOrderStates", "EMAIL_CC");
            if (cc_users != null && !cc_users.trim().equals("")) {
                if (toAddress.trim().equals("")) {
                    toAddress = cc_users;
                } else {
                    toAddress = toAddress + "," + cc_users;
                }
                notificationDetails.put(addressType, toAddress);
                notificationDetails.put("notificationType", "reply");
            }
        } else if ("group_members".equalsIgnoreCase(placeHolder)) {
            //Group technicians placeholder
            logger.log(Level.FINE, "WODO in PlaceHolders {0}", woDO);
            if (woDO.containsTable("QueueDefinition")) {
                Long groupId = (Long) woDO.getFirstValue("QueueDefinition", "QUEUEID");
                ArrayList groupUsers = TechQueueMappingUtil.getInstance().getGroupAssociatedTechs(groupId);
                if (groupUsers != null && groupUsers.size() > 0) {
                    Iterator techIds = groupUsers.iterator();
                    JSONArray userIds = new JSONArray();
                    while (techIds.hasNext()) {
                        Long userId = (Long) techIds.next();
                        userIds.put(userId);
                        appendUserAddress(userId, mode, notificationDetails, addressType);
                    }
                    notificationDetails.put("users", userIds);
                }
            }
        } else if ("shared_requesters".equalsIgnoreCase(placeHolder)) {
            List sharedRequesters = getSharedUsers(woId, "requesters");
            // A copy is passed, so the list stored under "users" is a different object from the
            // one handed to getAddressForUsers.
            getAddressForUsers(new ArrayList(sharedRequesters), mode, notificationDetails, addressType);
            notificationDetails.put("users", sharedRequesters);
            notificationDetails.put("notificationType", "reply");
        } else if ("shared_technicians".equalsIgnoreCase(placeHolder)) {
            List sharedTechnicians = getSharedUsers(woId, "technicians");
            getAddressForUsers(new ArrayList(sharedTechnicians), mode, notificationDetails, addressType);
            notificationDetails.put("users", sharedTechnicians);
        } else if ("task_owners".equalsIgnoreCase(placeHolder)) {
            List taskOwners = getRequestTaskOwners(woId);
            getAddressForUsers(new ArrayList(taskOwners), mode, notificationDetails, addressType);
            notificationDetails.put("users", taskOwners);
        } else if ("linked_to_request_owner".equalsIgnoreCase(placeHolder)) {
            Long linkedWOId = (Long) woDO.getFirstValue("WorkOrderStates", "LINKEDWORKORDERID");

            if (linkedWOId != null) {
                Long linkedReqOwnerId = (Long) getRequestValue("WorkOrderStates", "OWNERID", linkedWOId, "WORKORDERID");
                if (linkedReqOwnerId != null) {
                    JSONArray userIds = new JSONArray();
                    userIds.put(linkedReqOwnerId);
                    notificationDetails.put("users", userIds);
                    appendUserAddress(linkedReqOwnerId, mode, notificationDetails, addressType);
                }
            }
        } else if ("linked_requests_owners".equalsIgnoreCase(placeHolder)) {
            Boolean hasLinkedRequest = (Boolean) woDO.getFirstValue("WorkOrderStates", "HASLINKEDREQUEST");

            if (hasLinkedRequest) {
                List linkedRequestOwners = getLinkedRequestsOwners(woId);
                getAddressForUsers(new ArrayList(linkedRequestOwners), mode, notificationDetails, addressType);
                notificationDetails.put("users", linkedRequestOwners);
            }
        } else if ("dependent_requests_owners".equalsIgnoreCase(placeHolder)) {
            // Notification placeholder to notify owners of all dependent requests
            Boolean hasDependency = (Boolean) woDO.getFirstValue("WorkOrder", "HASDEPENDENCY");
            // This branch collects the owners of the requests returned by getDependsOnRequestIds.
            // Requests without an owner are filtered both by the query and by the null check.
            if (hasDependency) {
                // Get ids of dependent requests
                ArrayList dependsOnRequests = RequestDependencyUtil.getInstance().getDependsOnRequestIds(woId);
                if (dependsOnRequests != null && dependsOnRequests.size() > 0) {
                    // Create criteria to retrieve ownerid of the dependent requests
                    Criteria dependetRequestsOwnerCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), dependsOnRequests.toArray(), 8);
                    // Only select requests with owners
                    dependetRequestsOwnerCriteria = dependetRequestsOwnerCriteria.and(new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 1));
                    DataObject dependentRequestsDO = DataAccessUtil.getInstance().get("WorkOrderStates", dependetRequestsOwnerCriteria);
                    if (dependentRequestsDO.containsTable("WorkOrderStates")) {
                        Iterator woIter = dependentRequestsDO.getRows("WorkOrderStates");
                        JSONArray userIds = new JSONArray();
                        while (woIter.hasNext()) {
                            Row wosRow = (Row) woIter.next();
                            Long ownerId = (Long) wosRow.get("OWNERID");
                            if (ownerId != null) {
                                appendUserAddress(ownerId, mode, notificationDetails, addressType);
                                userIds.put(ownerId);
                            }
                        }
                        notificationDetails.put("users", userIds);
                    }
                }
            }
        }
    }

    /**
     * Returns the owner of each task on the request. Unowned tasks are skipped, and a user who
     * owns several tasks appears once per task.
     */
    public List getRequestTaskOwners(Long woId) throws Exception {
        // Create a list to store the owner IDs
        List usersList = new ArrayList();
        SelectQueryImpl requestTaskSQL = new SelectQueryImpl(Table.getTable("TaskDetails"));
        requestTaskSQL.addSelectColumn(Column.getColumn("TaskDetails", "*"));
        requestTaskSQL.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "*"));
        // Join TaskDetails and WorkOrderToTaskDetails table using TASKID
        Join taskJoin = new Join("TaskDetails", "WorkOrderToTaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 2);
        requestTaskSQL.addJoin(taskJoin);
        // Get the task that matches the requested woid
        Criteria woIdCriteria = new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), woId, 0);
        requestTaskSQL.setCriteria(woIdCriteria);
        DataObject tasksDO = DataAccessUtil.getInstance().get(requestTaskSQL);

        if (tasksDO.containsTable("TaskDetails")) {
            Iterator tasksIter = tasksDO.getRows("TaskDetails");
            while (tasksIter.hasNext()) {
                Row taskRow = (Row) tasksIter.next();
                Long ownerId = (Long) taskRow.get("OWNERID");
                if (ownerId != null) {
                    usersList.add(ownerId);
                }
            }
        }

        return usersList;

    }

    /**
     * Scopes by the id of the currently logged-in user.
     */
    public SelectQuery applyRequestScoping(SelectQuery query) throws Exception {
        return applyRequestScoping(query, ServiceDeskUtil.getInstance().getUserId());
    }

    /**
     * Adds the WorkOrderStates and WorkOrder_Queue joins in every case. The criteria is combined
     * as existing AND (scope OR share), so with existing A, scope S and share H the query gets A
     * AND (S OR H).
     */
    public SelectQuery applyRequestScoping(SelectQuery query, Long userID) throws Exception {
        query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
        query.addJoin(new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));

        Criteria scopeCriteria = HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria("WorkOrder", "WorkOrderStates", "WorkOrder_Queue", null, Boolean.FALSE, userID);
        Criteria shareCriteria = WorkOrderUtil.getInstance().getShareRequestCriteria(userID, "WorkOrder");

        // With no role scope the query's criteria is left unchanged, and a share criteria on its
        // own is not applied.
        if (scopeCriteria != null) {
            if (shareCriteria != null) {
                scopeCriteria = scopeCriteria.or(shareCriteria);
            }
            Criteria queryCriteria = query.getCriteria();
            queryCriteria = queryCriteria != null ? queryCriteria.and(scopeCriteria) : scopeCriteria;
            query.setCriteria(queryCriteria);
        }

        return query;
    }

    /**
     * Returns the owners of requests whose LINKEDWORKORDERID points to woId. Unowned requests are
     * skipped, and duplicates are kept.
     */
    public List getLinkedRequestsOwners(Long woId) throws Exception {
        List usersList = new ArrayList();
        SelectQuery requestSQL = getBaseSelectQueryForRequest();
        requestSQL.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        requestSQL.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        requestSQL.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
        Criteria woCriteria = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), woId, 0);
        requestSQL.setCriteria(woCriteria);
        DataObject requestsDO = DataAccessUtil.getInstance().get(requestSQL);
        logger.log(Level.INFO, "LinkedRequestsDO : {0}", requestsDO);

        if (requestsDO.containsTable("WorkOrderStates")) {
            Iterator woIter = requestsDO.getRows("WorkOrderStates");
            while (woIter.hasNext()) {
                Row wosRow = (Row) woIter.next();
                Long ownerId = (Long) wosRow.get("OWNERID");
                if (ownerId != null) {
                    usersList.add(ownerId);
                }
            }
        }
        return usersList;
    }

    public DataObject addWorkOrderAccountMapping(WorkOrderForm form, DataObject woDO, String baseTableName, String mappingTableName, boolean isUpdate) throws Exception {
        return woDO;
    }

    public boolean isRequesterPOC(DataObject dataObject, Criteria criteria) throws Exception {
        return true;
    }

    /**
     * Access is denied only when all four hold: MSP or SCP, the hide-history setting is on, the
     * logged-in user is a requester, and that user lacks the ViewRequestHistory role.
     */
    public boolean checkUserCanViewRequestHistory() throws Exception {
        boolean canView = true;
        if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_HIDE_REQ_HISTORY_FOR_REQUESTER_ENABLED && ServiceDeskUtil.getInstance().isLoggedInUserRequester() && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestHistory")) {
            canView = false;
        }
        return canView;
    }

    /*Return the working time of a request spent in a particular group
     */
    public Long getGroupWorkedTime(Long woId, Long groupId, DataObject groupAssessDO, Long slaID, Long siteID) throws Exception {
        Long groupWorkedTime = 0L;
        QueueUtil.getInstance().getQueueName(groupId);
        // The assessment data is loaded only when the caller did not pass it in.
        if (groupAssessDO == null) {
            groupAssessDO = WOAssessmentUtil.getInstance().getGroupAssessmentDataObject(woId);
        }
        LinkedHashMap<String, ArrayList<HashMap<String, String>>> groupInfo = WOAssessmentUtil.getInstance().getGroupIndividualMap(groupAssessDO, woId, slaID,siteID);
        // Group entries are keyed by the group id as a string.
        if (groupInfo != null && groupInfo.containsKey(groupId.toString())) {
            ArrayList<HashMap<String, String>> groupDetails = groupInfo.get(groupId.toString());
            for (int i = 0; i < groupDetails.size(); i++) {
                HashMap<String, String> groupTime = groupDetails.get(i);
                Long timeSpent = Long.parseLong(groupTime.get("timespent"));
                if (timeSpent > 0) { //Use timeSpent, if timeSpent is greater than 0
                    groupWorkedTime = groupWorkedTime + timeSpent;
                }
            }
        }
        return groupWorkedTime;
    }

    /**
     * Rebuilds the request's group OLA info from its group assessment history, using the SLA's OLA
     * definitions. Nothing happens unless woDO has a WorkOrder row.
     */
    public void recalculateRequestGroupInfo(DataObject woDO, DataObject historyDO) throws Exception {
        if (woDO != null && woDO.containsTable("WorkOrder")) {
            // This time is taken once, so every group's OLA update in this pass uses the same
            // timestamp.
            Long currentTime = System.currentTimeMillis();
            Long currentGroupId = woDO.containsTable("WorkOrder_Queue")
                    ? (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID") : null;
            Long woId = (Long) woDO.getFirstValue("WorkOrder", "WORKORDERID");
            Long siteId = (Long) woDO.getFirstValue("WorkOrder", "SITEID");
            Long slaId = (Long) woDO.getFirstValue("WorkOrder", "SLAID");
            Boolean isCatalogTemplate = (Boolean) woDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");
            Long olaNotConfiguredStatusId = HdServiceDeskUtil.getInstance().getOLAStatusId("Not Configured");

            Criteria woGroupInfoCrit = new Criteria(Column.getColumn("WO_Group_OLA_Info", "WORKORDERID"), woId, 0);
            // This delete goes straight to the database, while the resets below only change woDO
            // in memory until the caller saves it.
            DataAccessUtil.getInstance().delete(woGroupInfoCrit);
            // The stored OLA rows are deleted and the OLA fields reset before anything is
            // recomputed, so a request with no SLA, or with no group that matches an OLA, ends
            // with no OLA id, a due time of 0 and the "Not Configured" status.
            woDO.set("WorkOrder", "OLAID", null);
            woDO.set("WorkOrder", "OLA_DUETIME", 0L);
            woDO.set("WorkOrderStates", "OLA_STATUS", olaNotConfiguredStatusId);
            if (slaId != null) {
                DataObject slaDO = null;
                Long olaStatus = null;
                // Catalog templates read OLA definitions through the SLA id, and other requests
                // read them through the site.
                if (isCatalogTemplate) {
                    slaDO = getSLADOForServiceTemplate(slaId);
                } else {
                    slaDO = getSLADO(siteId);
                }
                HashMap<String, Long> timeMap = new HashMap<>();
                ArrayList<Long> processedGroups = new ArrayList<>();
                Boolean isCurrentGroupProcessed = Boolean.FALSE;
                DataObject groupAssessDO = WOAssessmentUtil.getInstance().getGroupAssessmentDataObject(woId);
                DataObject groupInfoDO = DataAccessUtil.getInstance().constructDataObject();
                Row wosRow = woDO.getRow("WorkOrderStates");
                Long oldStatusId = (Long) wosRow.getOriginalValue("STATUSID");
                Long statusId = (Long) wosRow.get("STATUSID");
                Boolean isStatusChangedFromCompletedToPending = Boolean.FALSE;

                // The flag is set only when the original status was not pending and the new status
                // is pending. The name says "completed", but any non-pending original status
                // counts.
                if (!oldStatusId.equals(statusId) && !HdServiceDeskUtil.getInstance().getIsPending(oldStatusId) && HdServiceDeskUtil.getInstance().getIsPending(statusId)) {
                    isStatusChangedFromCompletedToPending = Boolean.TRUE;
                }

                if (groupAssessDO.containsTable("WO_Group_Info")
                        && slaDO.containsTable("OLADefinition")) {
                    Iterator<Row> groupRowsIter = groupAssessDO.getRows("WO_Group_Info");
                    Boolean isCurrentGroup = Boolean.FALSE;
                    while (groupRowsIter.hasNext()) {
                        Row groupRow = groupRowsIter.next();
                        Long groupId = (Long) groupRow.get("GROUPID");
                        Long groupSiteId = HdServiceDeskUtil.getInstance().getSiteForGroup(groupId);
                        Long requestReferedSite = TechSiteMappingUtil.getInstance().getParentSiteID(siteId);
                        // processedGroups makes each group count once even if it has several
                        // WO_Group_Info rows. A group qualifies only when its site equals the
                        // parent site of the request's site, or when both are null.
                        if (!processedGroups.contains(groupId)
                                && ((requestReferedSite == null && groupSiteId == null)
                                || (requestReferedSite != null && requestReferedSite.equals(groupSiteId)))) {
                            String groupName = QueueUtil.getInstance().getQueueName(groupId);
                            Criteria olaCriteria = new Criteria(Column.getColumn("OLADefinition", "SLAID"), slaId, 0);
                            olaCriteria = olaCriteria.and(new Criteria(Column.getColumn("OLADefinition", "GROUPNAME"), groupName, 0));
                            // The OLA is matched by SLA id and group name, not by group id, so
                            // renaming a queue changes which OLA row it finds.
                            Row olaRow = slaDO.getRow("OLADefinition", olaCriteria);
                            if (olaRow != null) {
                                Long olaId = (Long) olaRow.get("OLAID");
                                isCurrentGroup = groupId.equals(currentGroupId);
                                Long ola_dueTime = WorkOrderTimerUtil.getInstance().updateRequestOLAInfo(woId, woDO, olaId, groupId, currentTime, groupInfoDO, groupAssessDO, isCurrentGroup, historyDO, isStatusChangedFromCompletedToPending);
                                if (isCurrentGroup) {
                                    isCurrentGroupProcessed = Boolean.TRUE;
                                    woDO.set("WorkOrder", "OLAID", olaId);
                                    woDO.set("WorkOrder", "OLA_DUETIME", ola_dueTime);
                                }

                                olaStatus = (Long) woDO.getFirstValue("WorkOrderStates", "OLA_STATUS");

                                // Only a missing or "Not Configured" status is raised to "Not
                                // Violated". Any other status already on woDO is left as it is.
                                if (olaStatus == null || olaStatus.equals(olaNotConfiguredStatusId)) {
                                    woDO.set("WorkOrderStates", "OLA_STATUS", HdServiceDeskUtil.getInstance().getOLAStatusId("Not Violated"));
                                }
                            }
                            processedGroups.add(groupId);
                        }
                    }
                }
                // The current group still gets its OLA when the loop skipped it, for example
                // because it has no assessment row or its site did not match. It is then always
                // passed as the current group.
                if (!isCurrentGroupProcessed && currentGroupId != null) {
                    String groupName = QueueUtil.getInstance().getQueueName(currentGroupId);
                    Criteria olaCriteria = new Criteria(Column.getColumn("OLADefinition", "SLAID"), slaId, 0);
                    olaCriteria = olaCriteria.and(new Criteria(Column.getColumn("OLADefinition", "GROUPNAME"), groupName, 0));
                    Row olaRow = slaDO.getRow("OLADefinition", olaCriteria);
                    if (olaRow != null) {
                        Long olaId = (Long) olaRow.get("OLAID");
                        Long ola_dueTime = WorkOrderTimerUtil.getInstance().updateRequestOLAInfo(woId, woDO, olaId, currentGroupId, currentTime, groupInfoDO, groupAssessDO, Boolean.TRUE, historyDO, isStatusChangedFromCompletedToPending);
                        woDO.set("WorkOrder", "OLAID", olaId);
                        woDO.set("WorkOrder", "OLA_DUETIME", ola_dueTime);
                    }
                }
            }
        }
    }
}
