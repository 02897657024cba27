package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.utils.SearchUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TechQueueMappingUtil;
import com.calvodex.servicedesk.utils.WOToPOCommonUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil {

    private static Logger logger = Logger.getLogger(com.adventnet.servicedesk.utils.WorkOrderUtil.class.getName());

    /**
     * This method is used to construct the view name and corresponding value for
     * the request grid.
     */
    public TreeMap getDefaultViews(HttpServletRequest request, boolean fromAPI) throws Exception {
        SDResourceBundle bnd = null;
        // Entries come back in the order CompareImpl gives to the keys, not in insertion order.
        // Keys are view ids and values are localized labels. Putting the same key twice keeps only
        // the last label.
        TreeMap viewList = new TreeMap(new CompareImpl());
        String userType = HdServiceDeskUtil.getInstance().getUserType();
        Long userID = HdServiceDeskUtil.getInstance().getUserId();
 	// A request-based bundle is used only for UI calls that supply a request. API calls, and calls
 	// with no request, take the locale stored for the current user.
 	if (request != null && !fromAPI) { 
             bnd = new SDResourceBundle(request);
        } else {
            try {
                Locale locale = ResourcesUtil.getInstance().getLocale(userID);
                bnd = new SDResourceBundle(locale);
            } catch (Exception ex) {
                ex.printStackTrace();	//No I18n
            }
        }
        // The user type is matched exactly. Types other than "Technician" and "Requester" get only
        // the clarification view added at the end.
        if (userType != null && userType.equals("Technician")) {
            // All-queues appears only for technicians associated with at least one group.
            if (TechQueueMappingUtil.getInstance().getTechAssociatedGroups(userID).size() > 0) {
                viewList.put("ALL_QUEUE", bnd.getString("sdp.requests.listview.allmyqueues"));
            }
            viewList.put("MyOpen_Or_Unassigned", bnd.getString("sdp.requests.viewrequest.myopenorunassigned"));
            viewList.put("Unassigned_System", bnd.getString("sdp.requests.viewrequest.unassignedrequests"));
            if (HdServiceDeskUtil.getInstance().isMSPLicense()) {
                viewList.put("Unassigned_Overdue_System", bnd.getString("sdp.requests.viewrequest.unassignedoverduerequests"));
            }
            viewList.put("Open_User", bnd.getString("sdp.requests.viewrequest.myopenrequests"));
            viewList.put("Onhold_User", bnd.getString("sdp.requests.viewrequest.myrequestsonhold"));
            viewList.put("Overdue_User", bnd.getString("sdp.requests.viewrequest.myoverduerequests"));
            viewList.put("All_Pending_User", bnd.getString("sdp.requests.viewrequest.allmypendingrequests"));
            viewList.put("All_Pending_Requests_Tasks_User", bnd.getString("sdp.requests.viewrequest.mypendingrequestsandtasks"));
            viewList.put("Due_Today_User", bnd.getString("sdp.requests.viewrequest.myrequestsduetoday"));
            viewList.put("All_Completed_User", bnd.getString("sdp.requests.viewrequest.allmycompletedrequests"));
            viewList.put("My_Pending_Approval", bnd.getString("sdp.requests.viewrequest.mypendingapproval"));
            viewList.put("All_User", bnd.getString("sdp.requests.viewrequest.allmyrequests"));
            viewList.put("Open_System", bnd.getString("sdp.requests.viewrequest.openrequests"));
            viewList.put("Onhold_System", bnd.getString("sdp.requests.viewrequest.requestsonhold"));
            viewList.put("Overdue_System", bnd.getString("sdp.requests.viewrequest.overduerequests"));
            viewList.put("Overdue_System_Today", bnd.getString("sdp.requests.viewrequest.requestsduetoday"));
            viewList.put("Pending_Approval", bnd.getString("sdp.requests.viewrequest.pendingapproval"));
            viewList.put("All_Pending", bnd.getString("sdp.requests.viewrequest.allpendingrequests"));
            viewList.put("All_Completed", bnd.getString("sdp.requests.viewrequest.allcompletedrequests"));
            viewList.put("Group_OLA_Overdue", bnd.getString("group.ola.overdue.requests"));
            viewList.put("OLA_Overdue_System", bnd.getString("ola.overdue.requests"));
            viewList.put("OLA_Overdue_System_Today", bnd.getString("ola.due.today.requests"));
            if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled() && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyUnapprovedRequester") && ServiceDeskUtil.getInstance().showUnapprovedRequesterInfo()) {
                viewList.put("UNAPPROVED", bnd.getString("sdp.requests.viewrequest.unapproved.requester"));
            }
            if (ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
                viewList.put("Waiting_Update", bnd.getString("sdp.requests.viewrequest.requester.waitingformyupdate"));
                viewList.put("Updated_By_Me", bnd.getString("sdp.requests.viewrequest.requester.updatedbyme"));
            }
            String fromProduct = ServiceDeskUtil.getInstance().getUIConfigurationPropertyValue("product.name");
            if (fromProduct != null && fromProduct.equalsIgnoreCase("IT360")) {
                // This is the same key as the MSP-only entry above. When both the MSP license and
                // the IT360 product apply, the view still appears only once.
                viewList.put("Unassigned_Overdue_System", bnd.getString("sdp.requests.viewrequest.unassignedoverduerequests"));
                viewList.put("Assigned_Overdue_System", bnd.getString("sdp.requests.viewrequest.assignedoverduerequests"));
                viewList.put("Assigned_System", bnd.getString("sdp.requests.viewrequest.assignedrequests"));
            }
            if (!HdServiceDeskUtil.getInstance().disableAllRequestsView()) {
                viewList.put("All_Requests", bnd.getString("sdp.requests.viewrequest.allrequests"));
            }
            // Technicians see the sharing views unless the license is SCP and the RequestSharing
            // module is off.
            if (!ServiceDeskUtil.isSCPLicense() || ServiceDeskUtil.getInstance().isModuleEnabled("RequestSharing")) {
                viewList.put("Share_Pending", bnd.getString("sdp.requests.viewrequest.share.pending"));
                viewList.put("Share_All_Requests", bnd.getString("sdp.requests.viewrequest.share.all"));
            }
            if (!ServiceDeskUtil.isSCPLicense() || ServiceDeskUtil.getInstance().isModuleEnabled("Chat")) {
                viewList.put("missed_chat_requests", bnd.getString("sdp.requests.viewrequest.missed.chat"));
                viewList.put("closed_chat_requests", bnd.getString("sdp.requests.viewrequest.closed.chat"));
            }
            viewList.put("All_Maintenances", bnd.getString("requests.viewrequest.maintenancerequests"));
            logger.log(Level.FINE, "viewList before getFiltersAsTree {0}", viewList);
            logger.log(Level.FINE, "return from getFiltersAsTree {0}", viewList);
        }
        if (userType != null && userType.equals("Requester")) {
            viewList.put("Open_Requester", bnd.getString("sdp.requests.viewrequest.requester.myopenrequests"));
            viewList.put("Onhold_Requester", bnd.getString("sdp.requests.viewrequest.requester.myrequestsonhold"));
            viewList.put("Overdue_Requester", bnd.getString("sdp.requests.viewrequest.myoverduerequests"));
            viewList.put("All_Pending_Requester", bnd.getString("sdp.requests.viewrequest.mypendingrequests"));
            viewList.put("All_Completed_Requester", bnd.getString("sdp.requests.viewrequest.mycompletedrequests"));
            viewList.put("Closed_Requester", bnd.getString("sdp.requests.viewrequest.requester.myclosedrequests"));
            viewList.put("All_Requester", bnd.getString("sdp.requests.viewrequest.requester.myallrequests"));
            viewList.put("My_Pending_Request_Awaiting_approval", bnd.getString("sdp.requests.viewrequest.mypendingawaitingforapproval"));
            if (ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
                viewList.put("Waiting_Update", bnd.getString("sdp.requests.viewrequest.requester.waitingformyupdate"));
                viewList.put("Updated_By_Me", bnd.getString("sdp.requests.viewrequest.requester.updatedbyme"));
            }
            // Looks up this user's UserManager row, limited to the current helpdesk.
            Criteria crDept = new Criteria(Column.getColumn("UserManager", "USERID"), userID, 0);
            crDept = crDept.and(Column.getColumn("UserManager", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0);
            DataObject deptDO = DataAccessUtil.getInstance().get("UserManager", crDept);
            if (!deptDO.isEmpty()) {
                // MANAGERROLE selects the extra requester views: 1 adds the department views, 2
                // the site views and 4 the all-requests views. Any other value adds none. When the
                // user has no UserManager row, this whole block is skipped.
                Integer managerRole = (Integer) deptDO.getFirstValue("UserManager", "MANAGERROLE");
                if (managerRole.intValue() == 1) {
                    viewList.put("Open_Department", bnd.getString("sdp.requests.viewrequest.requester.deptopenrequests"));
                    viewList.put("Onhold_Department", bnd.getString("sdp.requests.viewrequest.requester.deptrequestsonhold"));
                    viewList.put("Closed_Department", bnd.getString("sdp.requests.viewrequest.requester.deptclosedrequests"));
                    viewList.put("Pending_Department", bnd.getString("sdp.requests.viewrequest.deptpendingrequests"));
                    viewList.put("Completed_Department", bnd.getString("sdp.requests.viewrequest.deptcompletedrequests"));
                    viewList.put("Overdue_Department", bnd.getString("sdp.requests.viewrequest.requester.deptoverduerequests"));
                    viewList.put("All_Department", bnd.getString("sdp.requests.viewrequest.requester.deptallrequests"));
                } else if (managerRole.intValue() == 2) {
                    viewList.put("Open_site", bnd.getString("sdp.requests.viewrequest.requester.siteopenrequests"));
                    viewList.put("Onhold_site", bnd.getString("sdp.requests.viewrequest.requester.siterequestsonhold"));
                    viewList.put("Closed_site", bnd.getString("sdp.requests.viewrequest.requester.siteclosedrequests"));
                    viewList.put("Pending_site", bnd.getString("sdp.requests.viewrequest.sitependingrequests"));
                    viewList.put("Completed_site", bnd.getString("sdp.requests.viewrequest.sitecompletedrequests"));
                    viewList.put("Overdue_site", bnd.getString("sdp.requests.viewrequest.requester.siteoverduerequests"));
                    viewList.put("All_Site", bnd.getString("sdp.requests.viewrequest.requester.siteallrequests"));
                } else if (managerRole.intValue() == 4) {	//No I18N
                    viewList.put("Open_All", bnd.getString("sdp.requests.viewrequest.requester.allopenrequests"));
                    viewList.put("Onhold_All", bnd.getString("sdp.requests.viewrequest.requester.allonholdrequests"));
                    viewList.put("Closed_All", bnd.getString("sdp.requests.viewrequest.requester.allclosedrequests"));
                    viewList.put("Pending_All", bnd.getString("sdp.requests.viewrequest.allpendingrequests"));
                    viewList.put("Completed_All", bnd.getString("sdp.requests.viewrequest.allcompletedrequests"));
                    viewList.put("Overdue_All", bnd.getString("sdp.requests.viewrequest.requester.alloverduerequests"));
                    if (!HdServiceDeskUtil.getInstance().disableAllRequestsView()) {
                        viewList.put("Requests_All", bnd.getString("sdp.requests.viewrequest.requester.allrequests"));
                    }
                }
            }
            // On MSP or SCP, requesters see the sharing views only when the module is enabled and
            // shareRequestToRequester() also allows it. Otherwise they always see them.
            if (!ServiceDeskUtil.isMSPOrSCP() || (ServiceDeskUtil.getInstance().isModuleEnabled("RequestSharing") && shareRequestToRequester())) {
                viewList.put("Share_Pending", bnd.getString("sdp.requests.viewrequest.share.pending"));
                viewList.put("Share_All_Requests", bnd.getString("sdp.requests.viewrequest.share.all"));
            }
            if (!ServiceDeskUtil.isMSPOrSCP() || ServiceDeskUtil.getInstance().isModuleEnabled("Chat")) {
                viewList.put("missed_chat_requests", bnd.getString("sdp.requests.viewrequest.missed.chat"));
                viewList.put("closed_chat_requests", bnd.getString("sdp.requests.viewrequest.closed.chat"));
            }
        }
        // This view is added for every user type, including types that match neither branch above.
        viewList.put("My_Pending_Clarification", bnd.getString("sdp.requests.viewrequest.mypendingclarification"));
        if (HdServiceDeskUtil.getInstance().isITILEnabled()) {
            logger.log(Level.FINE, "Checking ITIL ");
        }
        return viewList;
    }

    /**
     * Returns a map from each of the given request ids to its link comment,
     * subject, technician, status, priority and group. Missing technician,
     * status, priority and group values are shown as "-".
     *
     * @param requestIds ids of the requests to look up
     * @return HashMap containing the link details with the request ids as key
     */
    public HashMap<Long, HashMap> getLinkCommentsForListView(ArrayList requestIds) throws RemoteException, DataAccessException, Exception {
        // Any exception during the query is printed and swallowed, and the method then returns an
        // empty map. Callers therefore cannot tell a failed lookup from one that matched no
        // requests.
        HashMap<Long, HashMap> linkCommentsHash = new HashMap<Long, HashMap>();
        try {
            Table tb = Table.getTable("WorkOrder");
            SelectQueryImpl woSqImpl = new SelectQueryImpl(tb);
            String[] baseTableColumns1 = {"WORKORDERID"};
            String[] referencedTableColumns1 = {"WORKORDERID"};
            Join Join1 = new Join("WorkOrder", "WorkOrderStates", baseTableColumns1, referencedTableColumns1, 2);
            woSqImpl.addJoin(Join1);
            String[] baseTableColumns2 = {"OWNERID"};
            String[] referencedTableColumns2 = {"USER_ID"};
            Join Join2 = new Join("WorkOrderStates", "AaaUser", baseTableColumns2, referencedTableColumns2, 1);
            woSqImpl.addJoin(Join2);
            String[] base3 = {"PRIORITYID"};
            String[] derived3 = {"PRIORITYID"};
            Join join_wos3_priority = new Join("WorkOrderStates", "PriorityDefinition", base3, derived3, 1);
            woSqImpl.addJoin(join_wos3_priority);
            String[] baseTableColumns4 = {"STATUSID"};
            String[] referencedTableColumns4 = {"STATUSID"};
            Join join_wos4_status = new Join("WorkOrderStates", "StatusDefinition", baseTableColumns4, referencedTableColumns4, 1);
            woSqImpl.addJoin(join_wos4_status);
            String[] baseTableColumns5 = {"WORKORDERID"};
            String[] referencedTableColumns5 = {"WORKORDERID"};
            Join join_wos5_woqueue = new Join("WorkOrder", "WorkOrder_Queue", baseTableColumns5, referencedTableColumns5, 1);
            woSqImpl.addJoin(join_wos5_woqueue);
            String[] baseTableColumns6 = {"QUEUEID"};
            String[] referencedTableColumns6 = {"QUEUEID"};
            Join join_join_woqueue_queue = new Join("WorkOrder_Queue", "QueueDefinition", baseTableColumns6, referencedTableColumns6, 1);
            woSqImpl.addJoin(join_join_woqueue_queue);
            // The transformer below reads these columns by position, so this order is part of the
            // contract: 1 is the WorkOrderStates id used as the map key, 2 the link comment, 4 the
            // title, 5 the technician name, 6 the status, 7 the priority and 8 the queue name.
            // Column 3, the WorkOrder id, is selected but never read. Adding or reordering columns
            // shifts every index in the transformer.
            woSqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
            woSqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "LINKCOMMENTS"));
            woSqImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            woSqImpl.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
            woSqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            woSqImpl.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));
            woSqImpl.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYNAME"));
            woSqImpl.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));

            Criteria woCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), requestIds.toArray(), 8);
            woSqImpl.setCriteria(woCriteria);
            // Adds the current helpdesk to the criteria, so only rows of that helpdesk are
            // returned.
            MDHSettings.getInstance().updateHelpdeskCriteria(woSqImpl);
            logger.log(Level.FINE, "Query for link comments is {0}", RelationalAPI.getInstance().getSelectSQL(woSqImpl));
            String queryString = RelationalAPI.getInstance().getSelectSQL(woSqImpl);
            linkCommentsHash = (HashMap<Long, HashMap>) SDQueryExecutor.execQuery(queryString, new SDQueryExecutor.SDDataSetTransformer<HashMap>() {
                public HashMap transform(DataSet linkInfoDataSet) throws SQLException {
                    HashMap<Long, HashMap> linkCommentsHash = new HashMap<Long, HashMap>();
                    while (linkInfoDataSet.next()) {
                        HashMap ticketInfo = new HashMap();
                        String childLinkComment = linkInfoDataSet.getAsString(2);
                        String subject = linkInfoDataSet.getAsString(4);
                        String technician = linkInfoDataSet.getAsString(5);
                        String status = linkInfoDataSet.getAsString(6);
                        String priority = linkInfoDataSet.getAsString(7);
                        String group = linkInfoDataSet.getAsString(8);

                        // The link comment is added only when it is not blank. Otherwise the key
                        // is left out instead of being set to "-". Comments longer than 100
                        // characters are cut and given "...", so a 150-character comment becomes
                        // 103 characters.
                        if (childLinkComment != null && !childLinkComment.trim().equals("")) {
                            if (childLinkComment.length() > 100) {
                                childLinkComment = childLinkComment.substring(0, 100);
                                childLinkComment = childLinkComment + "...";
                            }
                            ticketInfo.put("link_comments", childLinkComment);		//No I18N
                        }
                        // The subject is kept only when isNotNullAndIsEmpty accepts it, and it is
                        // omitted otherwise. A title longer than 30 characters is cut and given
                        // "...", so a 45-character title becomes 33 characters.
                        if (isNotNullAndIsEmpty(subject)) {
                            if (subject.length() > 30) {
                                subject = subject.substring(0, 30);
                                subject = subject + "...";
                            }
                            ticketInfo.put("subject", subject);				//No i18N
                        }
                        // Unlike the subject and link comment, technician, status, priority and
                        // group are always present in the map. A value that isNotNullAndIsEmpty
                        // rejects is shown as "-".
                        if (!isNotNullAndIsEmpty(technician)){
                            technician = "-";
                        }
                        if (!isNotNullAndIsEmpty(status)){
                            status = "-";
                        }
                        if (!isNotNullAndIsEmpty(priority)){
                            priority = "-";
                        }
                        if (!isNotNullAndIsEmpty(group)){
                            group = "-";
                        }
                        ticketInfo.put("priority", priority);				//No I18N
                        ticketInfo.put("status", status);						//No I18N
                        ticketInfo.put("technician", technician);				//No I18N
                        ticketInfo.put("group", group);							//No I18N
                        // Rows are keyed by request id, so a later row for the same id replaces an
                        // earlier one. If a request joins to more than one queue row, only the
                        // group from the last row read is kept.
                        linkCommentsHash.put(linkInfoDataSet.getAsLong(1), ticketInfo);
                    }
                    return linkCommentsHash;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return linkCommentsHash;
    }

    public void deleteToTrash(Long woID) throws Exception {
        try {
            Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0);
            DataObject datobj = DataAccessUtil.getInstance().get("WorkOrder", crit);
            Row row = datobj.getRow("WorkOrder");
            // All of the trash work happens only when the WorkOrder row exists and ISPARENT holds
            // Boolean.TRUE. For any other id, including one with no row, the method returns
            // without changing anything.
            if (row != null && row.get("ISPARENT") == Boolean.TRUE) {
                // ISPARENT is cleared and saved before the history, log, task, search, purchase
                // and CMDB steps. Those later steps are each saved through their own add or call.
                row.set("ISPARENT", Boolean.FALSE);
                datobj.updateRow(row);
                ResourcesUtil.getInstance().update(datobj);
                logger.log(Level.FINE, "OPERATION : Moving TO TRASH  -- REQUEST: {0}", woID);
                WorkOrderUtil.getInstance().logDelete(new Long[]{woID}, HdServiceDeskUtil.getInstance().getUserId() + "(" + HdServiceDeskUtil.getInstance().getLoginName() + ")", "toTrash");				//No I18N
                DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                Row historyRow = WorkOrderUtil.getInstance().createHistoryRow(woID, HdServiceDeskUtil.getInstance().getUserId(), "DELETE");
                historyDO.addRow(historyRow);
                ResourcesUtil.getInstance().add(historyDO);
                WorkOrderUtil.getInstance().changeLinkInfo(woID);
                logger.log(Level.FINE, "OPERATION : ADDING DELETED DETAILS TO WORKORDERDELETEHISTORY");
                DataObject deleteDO = DataAccessUtil.getInstance().constructDataObject();
                Row delRow = new Row("WORKORDERDELETEHISTORY");			//No I18N
                delRow.set("WORKORDERID", woID);
                // DELETEDDATE is stored as epoch milliseconds. DELETEDBY holds the user id as a
                // string, not as a number.
                long timeinmillis = System.currentTimeMillis();
                delRow.set("DELETEDDATE", timeinmillis);
                delRow.set("DELETEDBY", HdServiceDeskUtil.getInstance().getUserId().toString());
                deleteDO.addRow(delRow);
                ResourcesUtil.getInstance().add(deleteDO);
                TaskUtil.getInstance().handleTrashForTask(new Long[]{woID}, Entity.getByName("request"), true); //No I18N
                ResourcesUtil.getInstance();
                SearchUtil.getInstance().indexForTrashedWO(woID, true);
                com.adventnet.servicedesk.purchase.util.POUtil poutil = new POUtil();
                poutil.addWOEventToPOHistory(new Long[]{woID}, "DELETE_WO");
                PurchaseRequestRepository purchaseRequestRepository = new PurchaseRequestRepository();
                Long[] purchaseRequestIds = purchaseRequestRepository.getAssociatedPurchaseRequests(woID);
                // Adds one purchase request history event per associated purchase request. No
                // events are added when none are associated.
                for (Long purchaseRequestId : purchaseRequestIds) {
                    WOToPOCommonUtil.getInstance().addEventToPRHistory(purchaseRequestId, "R", "SERVICEREQUESTID", woID);
                }
                // CI request counts are decremented only when CMDB is enabled, the request's
                // status counts as pending and the request has CI associations. A closed request
                // is left uncounted.
                if (HdServiceDeskUtil.getInstance().isCMDBEnabled()) {
                    DataObject woDO = ConversationUtil.getInstance().getRequestDOForCMDBUpdate(woID);
                    if (woDO.containsTable("WorkOrderStates")) {
                        Long statusId = (Long) woDO.getRow("WorkOrderStates").get("STATUSID");
                        if (statusId != null && HdServiceDeskUtil.getInstance().getIsPending(statusId)) {
                            if (woDO.containsTable("WorkOrderToCI")) {
                                HdCMDBUtil.getInstance().decrementCount(WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(woDO), "Request");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while moving to Trash{0}", woID);
            e.printStackTrace();
            throw e;
        }
    }

}
