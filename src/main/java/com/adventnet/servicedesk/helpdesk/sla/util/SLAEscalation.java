/*
 * Runs the periodic SLA work on requests. It marks requests whose resolution or first-response due
 * time has passed as overdue, writes history and triggers workflows, fires configured SLA
 * escalation steps, notifies about requests left unpicked in a group, and marks group OLA
 * violations. checkOverDueAndEscalations is the driver. It marks SLA and then FR_SLA overdue, and
 * then takes one of two paths. It either runs a one-time migration that fills
 * RequestSLAEscalations from the configured escalations, or, once the migration flag is set and
 * escalation is enabled, processes the due RequestSLAEscalations rows. Each batch loop re-runs the
 * same query after updating, relying on updated rows leaving its criteria.
 */
package com.adventnet.servicedesk.helpdesk.sla.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.signal.DefaultSignal;
import com.calvodex.sdpod.v3api.workflow.signal.Signal;
import com.calvodex.sdpod.v3api.workflow.util.RequestFlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Lazily created singleton. Its one instance field is the logger, so all batch state lives in
 * local variables of each call.
 */
public class SLAEscalation {

    /**
     * Set on the first getInstance call. performRequestSLAEscalations reads this field directly
     * rather than going through getInstance.
     */
    private static SLAEscalation slaEscalation = null;
    private final Logger logger = Logger.getLogger(SLAEscalation.class.getName());
    public static final String SLA = "SLA";
    public static final String FR_SLA = "FR_SLA";
    /**
     * Resolved once, when the class is initialised. It stays -1 if the lookup throws, and
     * markOverDueWO then writes that value as the operator of its history rows.
     */
    private static final long SYSTEM_USER_ID = getSystemUser();

    /**
     * Asks ServiceDeskUtil for the system user. Any exception is printed and the -1 default is
     * returned instead.
     */
    private static long getSystemUser() {
        long tempSystemUserId = -1;
        try {
            tempSystemUserId = (ServiceDeskUtil.getInstance()).getSystemUser();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tempSystemUserId;
    }

    private SLAEscalation() {
        this.logger.log(Level.INFO, "SLAEscalation instantiated");
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static SLAEscalation getInstance() {
        if (SLAEscalation.slaEscalation == null) {
            SLAEscalation.slaEscalation = new SLAEscalation();
        }
        return SLAEscalation.slaEscalation;
    }

    /**
     * Chooses the due-time column from the type: FR_DUETIME for FR_SLA and DUEBYTIME for any other
     * value, including SLA. It bounds that column against the current time and against zero. For
     * FR_SLA it also adds a condition on RESPONDEDTIME against zero. The result is ANDed into the
     * base query by markOverDueWO.
     */
    private Criteria getOverDueCriteria(String type) throws Exception {
        String columnName = "DUEBYTIME";
        if (type.equals(SLAEscalation.FR_SLA)) {
            columnName = "FR_DUETIME";
        }
        final Long currentTime = System.currentTimeMillis();
        Criteria c1 = new Criteria(Column.getColumn("WorkOrder", columnName), currentTime, 6);
        final Criteria c3 = new Criteria(Column.getColumn("WorkOrder", columnName), 0, 5);
        c1 = c1.and(c3);
        if (type.equals(SLAEscalation.FR_SLA)) {
            final Criteria c2 = new Criteria(Column.getColumn("WorkOrder", "RESPONDEDTIME"), 0, 6);
            c1 = c1.and(c2);
        }
        return c1;
    }

    /**
     * Sets the overdue flag on requests whose due time has passed. It works in batches of the base
     * query, read with considerEscalated false. For each row it records the current owner and
     * group as the violating technician and group, and adds a history row. It saves the batch in
     * one update and then runs workflows for each request. type selects which flag and which
     * columns are written: SLA writes ISOVERDUE and SLAVIOLATED*, FR_SLA writes IS_FR_OVERDUE and
     * FRSLAVIOLATED*.
     */
    public void markOverDueWO(final String type) {
        try {
            final SelectQuery sq = this.getBaseQuery(false);
            Criteria crit = sq.getCriteria();
            crit = crit.and(this.getOverDueCriteria(type));
            // The condition on the flag against false is what removes already-marked rows from
            // later runs of this same query. The batch loop below depends on that to make
            // progress.
            Criteria overCrit = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), false, 0);
            if (type.equals(SLAEscalation.FR_SLA)) {
                overCrit = new Criteria(Column.getColumn("WorkOrderStates", "IS_FR_OVERDUE"), false, 0);
            }
            crit = crit.and(overCrit);
            sq.setCriteria(crit);
            // Adds WorkOrder_Queue so that each request's group can be copied into the
            // violated-group column. A request with no matching queue row still gets marked, with
            // a null group.
            sq.addJoin(new Join("WorkOrderStates", "WorkOrder_Queue", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 1));
            sq.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
            sq.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID"));
            sq.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
            int startIndex = 0;
            // Sorts by creation time. The range always starts at index 0 with 5000 rows, so every
            // pass reads the first window of whatever rows are still unmarked.
            sq.addSortColumn(new SortColumn("WorkOrder", "CREATEDTIME", true));
            DataAccessUtil.setRangeWithSort(sq, new Range(startIndex, 5000), new SortColumn[0]);
            DataObject overDueWODO = DataAccessUtil.getInstance().get(sq);
            // Marked rows drop out of the query, so re-running it fetches the next batch
            while (overDueWODO.containsTable("WorkOrderStates")) {
                // Row count of this batch, captured before the update. It is used only by the
                // completion log at the end of the pass.
                final long size = overDueWODO.size("WorkOrderStates");
                // list holds every request marked in this batch. overDueWOList and frOverDueWOList
                // record which flag was set, and because type is fixed for the call, only one of
                // them is filled.
                final ArrayList list = new ArrayList();
                final ArrayList overDueWOList = new ArrayList();
                final ArrayList frOverDueWOList = new ArrayList();
                final Iterator it = overDueWODO.getRows("WorkOrderStates");
                while (it.hasNext()) {
                    final Row wosRow = (Row)it.next();
                    Row historyRow = null;
                    final Long ownerid = (Long)wosRow.get("OWNERID");
                    final Long woid = (Long)wosRow.get("WORKORDERID");
                    final Criteria groupcrit = new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), woid, 0);
                    // Looks up the queue row of this request inside the same DataObject. The
                    // lookup uses a criterion on WORKORDERID rather than a second query.
                    final Row r = overDueWODO.getRow("WorkOrder_Queue", groupcrit);
                    Long queueid = null;
                    if (r != null) {
                        queueid = (Long)r.get("QUEUEID");
                    }
                    // Compares against the literal "SLA", which has the same value as the SLA
                    // constant. Both checkOverDueAndEscalations calls pass one of the two
                    // constants.
                    if (type.equals("SLA")) {
                        wosRow.set("ISOVERDUE", Boolean.TRUE);
                        wosRow.set("SLAVIOLATEDTECHNICIAN", ownerid);
                        wosRow.set("SLAVIOLATEDGROUP", queueid);
                        overDueWOList.add(woid);
                        // History entry for the request, credited to SYSTEM_USER_ID, with the
                        // operation name SLA_VIOLATION. The FR branch uses FR_SLA_VIOLATION
                        // instead.
                        historyRow = WorkOrderUtil.getInstance().createHistoryRow((Long)wosRow.get("WORKORDERID"), SLAEscalation.SYSTEM_USER_ID, "SLA_VIOLATION");
                    }
                    else if (type.equals(SLAEscalation.FR_SLA)) {
                        wosRow.set("IS_FR_OVERDUE", Boolean.TRUE);
                        wosRow.set("FRSLAVIOLATEDTECHNICIAN", ownerid);
                        wosRow.set("FRSLAVIOLATEDGROUP", queueid);
                        historyRow = WorkOrderUtil.getInstance().createHistoryRow((Long)wosRow.get("WORKORDERID"), SLAEscalation.SYSTEM_USER_ID, "FR_SLA_VIOLATION");
                        frOverDueWOList.add(woid);
                    }
                    // Both the changed state row and the new history row are staged in
                    // overDueWODO. They are written together by the single update call below.
                    overDueWODO.updateRow(wosRow);
                    overDueWODO.addRow(historyRow);
                    list.add(wosRow.get("WORKORDERID"));
                }
                // A batch with no rows to mark skips the write and the log line. The workflow loop
                // that follows then has nothing to iterate.
                if (!list.isEmpty()) {
                    ResourcesUtil.getInstance().update(overDueWODO);
                    this.logger.log(Level.INFO, "List of WorkOrders that are marked as Overdue for type {0} are {1}", new Object[] { type, list });
                }
                // Workflows run only after the batch update, so the bean fetched for each request
                // already carries the new overdue flag. Each request has its own try, so one
                // request's failure does not stop the others.
                for (int i = 0; i < list.size(); ++i) {
                    final Long woID = (Long)list.get(i);
                    try {
                    // Reads the request through the internal GET API as the system user. The
                    // result is the bean that the workflow, signal and flow-builder calls below
                    // all act on.
                    final WorkOrder bean = (WorkOrder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("request"), woID).setUserId(ServiceDeskUtil.getInstance().getSystemUser()).buildAndInvoke().getOutputData();
                    this.logger.log(Level.FINE, "Invoking simple timers for overdue ticket {0} ", woID);
                    // Invokes the SIMPLE_TIMERS workflows as a post-DB UPDATE. The call is tagged
                    // with the SLA_ESCALATION internal operation.
                    RequestWorkFlowRuleUtil.getInstance().invokeWorkFlow(WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS, WorkFlowConfig.WorkFlowInvocationType.POST_DB, bean, null, EntityOperation.UPDATE, WorkOrderAPIUtil.INTERNAL_OPERATIONS.SLA_ESCALATION);
                    if (type.equals(SLAEscalation.SLA)) {
                        // The OVERDUE signal is broadcast only for resolution SLA overdue, never
                        // for first-response overdue.
                        Signal.newSignal().setSignalSource("request", woID).broadcast(DefaultSignal.OVERDUE);
                    }
                    // Only requests attached to a flow instance resume waiting flow steps. oldBean
                    // is a copy with the just-set flag put back to false, so the flow builder sees
                    // a false-to-true change. For example, an SLA run compares is_overdue false in
                    // oldBean with true in bean.
                    if (bean.getFlowInstanceID() != null) {
                        final WorkOrder oldBean = (WorkOrder)bean.clone();
                        if (overDueWOList.contains(woID)) {
                            oldBean.put("is_overdue", false);
                        }
                        if (frOverDueWOList.contains(woID)) {
                            oldBean.put("is_first_response_overdue", false);
                        }
                        RequestFlowBuilderUtil.getInstance().evaluateWaitingStatementsAndResumeFlowBuilder(bean, oldBean, WorkOrderAPIUtil.INTERNAL_OPERATIONS.SLA_ESCALATION);
                    }
                    } catch (Exception ex) {
                        this.logger.log(Level.SEVERE, "Exception while running overdue workflows for request " + woID, ex);
                    }
                }
                // Re-runs a clone of the query. Rows marked in this pass no longer match, so the
                // next 5000 unmarked rows come back. The loop ends once the result holds no
                // WorkOrderStates table.
                overDueWODO = DataAccessUtil.getInstance().get((SelectQuery)sq.clone());
                this.logger.log(Level.INFO, "Completed {0} overdue markings", size);
            }
        }
        catch (Exception e) {
            // An exception while marking or reading a batch ends the whole run; earlier batches
            // stay marked. A failed workflow call of one request is logged above and the run goes on.
            this.logger.log(Level.SEVERE, " Exception while trying to mark over due requests as ISOVERDUE true.", e);
            // The error is also written to the helpdesk error log. A failure of that write is only
            // logged, so this method never throws.
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e.getMessage(), "");
            }
            catch (Exception se) {
                this.logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, for Exception thrown while trying to mark over due requests.", se);
            }
        }
    }

    /**
     * Sends the technician escalation notification through WorkOrderAPIUtil. Module "Request"
     * selects TechSLAEscalation, and any other module selects TechFRSLAEscalation. Its only caller
     * passes "Request" or "Request_FR", so the module part of the condition is always true there
     * and the escalateToID check does not gate those calls. Exceptions are logged and kept from
     * the caller, so the escalation row is still marked processed. The method is synchronized on
     * the singleton.
     */
    private synchronized void sendEscalationNotification(final String module, final Long woID, final Long escalateToID, final Long escLevel) {
        this.logger.log(Level.INFO, "inside sendEscalationNotification .... calledd....");
        try {
            if (NotificationFactory.getInstance().checkForEscalateToID(escalateToID) || module.equals("Request") || module.equals("Request_FR")) {
                String notifyType = (module != null && module.equalsIgnoreCase("Request")) ? "TechSLAEscalation" : "TechFRSLAEscalation";
                Map<String, Object> inputData = new HashMap<String, Object>();
                inputData.put("escalateToID", escalateToID);
                inputData.put("escalationModule", module);
                // The escalation level goes into the input map, under the key spelled
                // esclationLevel, only on MSP or SCP setups with the bell and mobile notification
                // feature enabled.
                if (ServiceDeskUtil.isMSPOrSCP() && FeatureConfigurator.IS_SLA_BELL_AND_MOBILE_NOTIFICATION_FEATURE_ENABLED) {
                    inputData.put("esclationLevel", escLevel);
                }
                WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, inputData, woID, null, notifyType, null);
            }
        }
        catch (Exception e) {
            final String msg = "Exception while trying to send escalation notification for request " + woID;
            this.logger.log(Level.SEVERE, msg, e);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e.getMessage(), "");
            }
            catch (Exception se) {
                final String msg2 = "Exception while trying to populateErrorLog, for Exception while trying to send escalation notification for request " + woID;
                this.logger.log(Level.SEVERE, msg2, se);
            }
        }
    }

    /**
     * Entry point for the unpicked-request check. It exits early when the global
     * EMail_Tech_On_UnpickedReqInQ notification is disabled or its lookup fails. Otherwise it
     * fetches candidates and then works on them. A fetch failure leaves unpickedWODO null, so the
     * second step is skipped. Each step's exception is logged and written to the error log instead
     * of propagating.
     */
    public void checkForUnpickedQueueRequest() {
        final long currTime = System.currentTimeMillis();
        this.logger.log(Level.INFO, " Inside checkForUnpickedQueueRequest start time {0}", currTime);
        DataObject unpickedWODO = null;
        try {
            final boolean enableUnpicked = NotificationStringParser.getInstance().isNotificationEnabled("EMail_Tech_On_UnpickedReqInQ");
            if (!enableUnpicked) {
                this.logger.log(Level.SEVERE, "Global Group notification is not enabled.  Hence not checking in group.");
                return;
            }
        }
        catch (Exception e) {
            this.logger.log(Level.SEVERE, "Exception while fetching global group notification enabled check. Hence group notification check is not done.", e);
            return;
        }
        try {
            unpickedWODO = this.getUnpickedWO();
        }
        catch (Exception e2) {
            this.logger.log(Level.SEVERE, "Exception while trying to get the unpicked requests.", e2);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e2.getMessage(), "");
            }
            catch (Exception se) {
                this.logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, for Exception thrown while trying to get the unpicked requests.", se);
            }
        }
        try {
            if (unpickedWODO != null && !unpickedWODO.isEmpty()) {
                this.workOnUnpickedWO(unpickedWODO);
            }
        }
        catch (Exception e2) {
            this.logger.log(Level.SEVERE, "Exception while trying to work on the unpicked requests.", e2);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e2.getMessage(), "");
            }
            catch (Exception se) {
                this.logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, for Exception thrown while trying to work on the unpicked requests.", se);
            }
        }
        this.logger.log(Level.FINE, " checkForUnpickedQueueRequest end time {0}", System.currentTimeMillis());
    }

    /**
     * Builds the candidate query for unpicked requests. It starts from WorkOrder, joins
     * WorkOrderStates and WorkOrder_Queue, and selects all queue columns, because workOnUnpickedWO
     * reads QUEUEID and CREATEDTIME from the WorkOrder_Queue rows. The criteria are ISPARENT true
     * plus getUnpickedCriteria.
     */
    private DataObject getUnpickedWO() throws Exception {
        final SelectQuery sq = (SelectQuery)new SelectQueryImpl(Table.getTable("WorkOrder"));
        final String[] joinCol1 = { "WORKORDERID" };
        final String[] joinCol2 = { "WORKORDERID" };
        final Join j = new Join("WorkOrder", "WorkOrderStates", joinCol1, joinCol2, 2);
        sq.addJoin(j);
        sq.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
        sq.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
        sq.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
        final String[] joinCol3 = { "WORKORDERID" };
        final String[] joinCol4 = { "WORKORDERID" };
        final Join j2 = new Join("WorkOrder", "WorkOrder_Queue", joinCol3, joinCol4, 2);
        sq.addJoin(j2);
        // WO_MarkTechnician is joined so that getUnpickedCriteria can test its TECHID column
        // against null.
        final Join j3 = new Join("WorkOrder", "WO_MarkTechnician", joinCol3, new String[] { "WORKORDERID" }, 1);
        sq.addJoin(j3);
        sq.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*"));
        final Criteria crit = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), true, 0);
        sq.setCriteria(crit.and(this.getUnpickedCriteria()));
        DataObject doWO = null;
        doWO = DataAccessUtil.getInstance().get(sq);
        this.logger.log(Level.FINE, " getUnpickedWO {0}", doWO);
        return doWO;
    }

    /**
     * Combines the pending-status criteria with five conditions: queue CREATEDTIME against the
     * current time, queue ISESCALATED false, OWNERID null, WO_MarkTechnician TECHID null, and
     * UNPICKED_STATUS equal to yet_to_send. workOnUnpickedWO moves sent requests to in_progress,
     * so the status condition keeps them from being picked again.
     */
    private Criteria getUnpickedCriteria() throws Exception {
        Criteria criteria = WorkOrderUtil.getInstance().getPendingStatusCriteriaWithGC();
        final Long currentTime = System.currentTimeMillis();
        final Criteria c1 = new Criteria(Column.getColumn("WorkOrder_Queue", "CREATEDTIME"), currentTime, 6);
        final Criteria c2 = new Criteria(Column.getColumn("WorkOrder_Queue", "ISESCALATED"), false, 0);
        final Criteria c3 = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 0);
        final Criteria c4 = new Criteria(Column.getColumn("WorkOrder_Queue", "UNPICKED_STATUS"), WorkOrderUtil.getUnpickedStatus("yet_to_send"), 0);
        final Criteria c5 = new Criteria(Column.getColumn("WO_MarkTechnician", "TECHID"), null, 0);
        criteria = criteria.and(c1);
        criteria = criteria.and(c2);
        criteria = criteria.and(c3);
        criteria = criteria.and(c5);
        criteria = criteria.and(c4);
        this.logger.log(Level.FINE, " getUnpickedCriteria {0}", criteria);
        return criteria;
    }

    /**
     * Decides which candidate requests are due for the unpicked notification. The group must be
     * active, its queue creation time must not be in the future, and it must have a
     * NOTIFY_UNPICK_REQ_IN_QUEUE escalation whose notify time has passed. The due requests are
     * first moved to in_progress in one update, and then notified one by one. A failed
     * notification sets that request's status to failed.
     */
    public void workOnUnpickedWO(final DataObject unpickedWODO) throws Exception {
        this.logger.log(Level.INFO, " Inside workOnUnpickedWO ");
        final Iterator it1 = unpickedWODO.getRows("WorkOrder_Queue");
        final UpdateQueryImpl upSQL = new UpdateQueryImpl("WorkOrder_Queue");
        upSQL.setUpdateColumn("UNPICKED_STATUS", WorkOrderUtil.getUnpickedStatus("in_progress"));
        final ArrayList woIDs = new ArrayList();
        while (it1.hasNext()) {
            final Row woRow = (Row)it1.next();
            final Long woID = (Long)woRow.get("WORKORDERID");
            final Long qID = (Long)woRow.get("QUEUEID");
            // Rows with no queue ID or an inactive group are skipped. Their status stays
            // yet_to_send, so they are checked again on the next run.
            if (qID != null && QueueUtil.getInstance().isActiveGroup(qID)) {
                final long qCreateTime = (long)woRow.get("CREATEDTIME");
                final long currentTime = System.currentTimeMillis();
                if (currentTime >= qCreateTime) {
                    try {
                        // Loads the escalation rows of category NOTIFY_UNPICK_REQ_IN_QUEUE for
                        // this request's group. The query runs again for every request, even when
                        // several requests share a group.
                        final SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("QueueEscalation"));
                        sq.addSelectColumn(Column.getColumn("QueueEscalation", "*"));
                        Criteria qcriteria = new Criteria(Column.getColumn("QueueEscalation", "QUEUEID"), qID, 0);
                        final Criteria qcategory_crit = new Criteria(Column.getColumn("QueueEscalation", "CATEGORY"), "NOTIFY_UNPICK_REQ_IN_QUEUE", 0);
                        qcriteria = qcriteria.and(qcategory_crit);
                        sq.setCriteria(qcriteria);
                        final DataObject escalateDO = DataAccessUtil.getInstance().get((SelectQuery)sq);
                        this.logger.log(Level.FINE, "escalateDO {0}", escalateDO);
                        // A request is added to woIDs once for each escalation row with a non-null
                        // ESCALATETOID whose notify time has passed. Several such rows add the
                        // same ID several times.
                        final Iterator it2 = escalateDO.getRows("QueueEscalation");
                        while (it2.hasNext()) {
                            final Row row = (Row)it2.next();
                            final Long escalateToID = (Long)row.get("ESCALATETOID");
                            final Long escAfterDays = (Long)row.get("ESCAFTERDAYS");
                            final Long escAfterHrs = (Long)row.get("ESCAFTERHOURS");
                            final Long escAfterMins = (Long)row.get("ESCAFTERMINUTES");
                            // Milliseconds after queue creation. For example, 1 day, 2 hours and
                            // 30 minutes gives (86400 + 7200 + 1800) * 1000 = 95,400,000. The due
                            // decision below is made on NotifyTime, not on this value.
                            final long escalateAfter = (escAfterDays.intValue() * 24 * 60 * 60 + escAfterHrs.intValue() * 60 * 60 + escAfterMins.intValue() * 60) * 1000;
                            final Criteria sitecri = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), qID, 0);
                            // The group's site comes from QueueDefinition. It is passed to the
                            // timer utility together with the queue creation time and the whole
                            // escalation DataObject, which returns the time to notify.
                            final Long siteID = (Long)DBUtilities.getInstance().getResultObject("QueueDefinition", sitecri, "SITEID");
                            final Long NotifyTime = WorkOrderTimerUtil.getInstance().getUnpickNotificationTime(escalateDO, qCreateTime, siteID, qID);
                            this.logger.log(Level.FINE, " qCreateTime {0} qID {1} currentTime {2} escalateAfter {3} WorkOrderID {4} NotifyTime:{5}", new Object[] { qCreateTime, qID, currentTime, escalateAfter, woID, NotifyTime });
                            if (escalateToID != null) {
                                // Example: a NotifyTime of 10:00 checked at 10:05 gives a delta of
                                // 300,000 ms, which is not negative, so the request is collected.
                                // Checked at 09:59 the delta is negative, and the request waits
                                // for a later run.
                                final long deltaTime = currentTime - NotifyTime;
                                if (deltaTime >= 0L) {
                                    woIDs.add(woID);
                                }
                            }
                        }
                    }
                    catch (DataAccessException dae) {
                        continue;
                    }
                }
            }
        }
        if (woIDs.isEmpty()) {
            this.logger.log(Level.INFO, "No workorders eligible for unpicked notification in this cycle");
            return;
        }
        // One update moves every collected request to in_progress before any notification goes
        // out. Because of that, the yet_to_send condition of the next run no longer matches them.
        final Criteria c = new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), woIDs.toArray(), 8);
        upSQL.setCriteria(c);
        ResourcesUtil.getInstance().update(upSQL);
        for (int i = 0; i < woIDs.size(); ++i) {
            final Long woID = (Long)woIDs.get(i);
            try {
                // Sends the UnpickedQueueReqTechNotify notification with no extra input data. Each
                // request is tried separately.
                WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woID, null, "UnpickedQueueReqTechNotify", null);
            }
            catch (Exception e) {
                this.logger.log(Level.SEVERE, "Exception while dispatching unpicked notification for workorder : " + woID, e);
                try {
                    // Marks the request failed when dispatch throws. Failed requests no longer
                    // match the yet_to_send condition.
                    WorkOrderUtil.getInstance().setUnpickedStatus(woID, "failed");
                }
                catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
        }
        this.logger.log(Level.INFO, "Unpicked notifications sent for {0} records ", woIDs.size());
    }

    /**
     * Shared base for the overdue query. It joins WorkOrderStates to WorkOrder, selects the due,
     * response, SLA, site and template columns and both overdue flags, and keeps parent requests
     * in a pending status. considerEscalated adds an ISESCALATED false condition. markOverDueWO,
     * its only caller, passes false, so escalated requests are still marked overdue.
     */
    private SelectQuery getBaseQuery(final boolean considerEscalated) throws Exception {
        final SelectQuery sq = (SelectQuery)new SelectQueryImpl(Table.getTable("WorkOrder"));
        final String[] joinCol1 = { "WORKORDERID" };
        final String[] joinCol2 = { "WORKORDERID" };
        sq.addJoin(new Join("WorkOrder", "WorkOrderStates", joinCol1, joinCol2, 2));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "DUEBYTIME"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "FR_DUETIME"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "RESPONDEDTIME"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "SLAID"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));
        sq.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        sq.addSelectColumn(Column.getColumn("WorkOrderStates", "ISOVERDUE"));
        sq.addSelectColumn(Column.getColumn("WorkOrderStates", "IS_FR_OVERDUE"));
        // On an MSP license every WorkOrderStates column is selected. markOverDueWO updates these
        // rows and writes them back with the other columns loaded.
        if(ServiceDeskUtil.getInstance().isMSPLicense()) {
            sq.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        }
        Criteria crit = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), true, 0);
        if (considerEscalated) {
            final Criteria isEscCrit = new Criteria(Column.getColumn("WorkOrderStates", "ISESCALATED"), false, 0);
            crit = crit.and(isEscCrit);
        }
        final Criteria statusCrit = WorkOrderUtil.getInstance().getPendingStatusCriteriaWithGC();
        crit = crit.and(statusCrit);
        sq.setCriteria(crit);
        this.logger.log(Level.FINE, "Base query for fetching WorkOrders is : {0}", sq);
        return sq;
    }

    /**
     * Reads ENABLESLAESC from the first DefaultConfigValue row of the default configuration. The
     * result is false when the configuration is empty, the table is absent, or any exception
     * occurs, including a null value failing to unbox.
     */
    private boolean isEscalationEnabled() {
        boolean enableSLAEsc = false;
        try {
            final DataObject defConfigDO = HdServiceDeskUtil.getInstance().getDefaultConfigDO();
            if (!defConfigDO.isEmpty() && defConfigDO.containsTable("DefaultConfigValue")) {
                enableSLAEsc = (Boolean)defConfigDO.getFirstValue("DefaultConfigValue", "ENABLESLAESC");
            }
        }
        catch (Exception ex) {
            this.logger.log(Level.SEVERE, "Error while checking whether SLA escalation is enabled or not.");
        }
        return enableSLAEsc;
    }

    /**
     * Maps each SLAID to the highest LEVEL among its escalation rows with STATUS true. For
     * example, active levels 1, 2 and 3 for SLA 5 give 5 -> 3. An SLA whose rows are all inactive
     * has no entry. The map is cached under SLA_ESCALATION_LEVELS with SLAEscalation as the table
     * list, and later calls return the cached map.
     */
    public HashMap getSLAConfiguredLevels() throws Exception {
        HashMap slaToLevel = (HashMap)CacheUtil.getFromCache("SLA_ESCALATION_LEVELS");
        if (slaToLevel == null) {
            final DataObject escalateDO = HdServiceDeskUtil.getInstance().getSLAEscalationDO();
            final Criteria crit2 = new Criteria(Column.getColumn("SLAEscalation", "STATUS"), true, 0);
            slaToLevel = new HashMap();
            final Iterator it = escalateDO.getRows("SLAEscalation", crit2);
            while (it.hasNext()) {
                final Row escRow = (Row)it.next();
                final Long level = (Long)escRow.get("LEVEL");
                final Long slaId = (Long)escRow.get("SLAID");
                final Long preLevel = (Long)slaToLevel.get(slaId);
                // The first row seen for an SLA seeds the value. Later rows replace it only when
                // their level is strictly higher, so duplicate levels leave it unchanged.
                if (preLevel == null) {
                    slaToLevel.put(slaId, level);
                }
                else if (level > preLevel) {
                    slaToLevel.put(slaId, level);
                }
            }
            final ArrayList tableNames = new ArrayList();
            tableNames.add("SLAEscalation");
            this.logger.log(Level.INFO, "SLA Configured Level Map : {0}", slaToLevel);
            CacheUtil.addToCache("SLA_ESCALATION_LEVELS", slaToLevel, tableNames);
        }
        return slaToLevel;
    }

    /**
     * Sets ISESCALATED true on the WorkOrderStates rows of the given requests in one update query.
     * An empty list only logs. performRequestSLAEscalations calls it for requests that reached
     * their SLA's highest resolution escalation level.
     */
    private void setEscalatedForWorkOrders(final ArrayList woList) throws Exception {
        this.logger.log(Level.FINE, "In setEscalatedForWorkOrders with WorkOrders {0}", woList);
        if (woList.size() > 0) {
            final UpdateQueryImpl uql = new UpdateQueryImpl("WorkOrderStates");
            uql.setUpdateColumn("ISESCALATED", true);
            final Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woList.toArray(), 8);
            uql.setCriteria(crit);
            this.logger.log(Level.FINE, "Update query for marking IsEscalated is {0}", uql);
            ResourcesUtil.getInstance().update(uql);
        }
        else {
            this.logger.log(Level.FINE, "woList passed is empty. No workorder to update");
        }
        this.logger.log(Level.INFO, "Exiting setEscalatedForWorkOrders");
    }

    /**
     * Applies the action stored in SLA_WOStates for one escalation to a request. The action can
     * hold a group, a technician, a priority and a level. Catalog requests first go through
     * approval and site checks. A configured technician is replaced by the result of
     * getBackupTechnician. Only fields the template exposes to technicians are sent, in one UPDATE
     * API call as the system user. API failures and exceptions are logged and not rethrown. A
     * ServiceDeskException thrown before that call does reach the caller.
     */
    private void setSlaActionsToWorkOrder(final Long woId, final Long templateID, final Long escalationId, final Long duebytime, final Long siteID, final boolean isCatalogTemplate) throws Exception {
        final Criteria slaWoStateCrit = new Criteria(Column.getColumn("SLA_WOStates", "ESCALATIONID"), escalationId, 0);
        final SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SLA_WOStates"));
        sqi.addSelectColumn(Column.getColumn("SLA_WOStates", "*"));
        sqi.setCriteria(slaWoStateCrit);

        // Computed before the action row is read. An empty set later stops the update even when
        // the escalation defines actions.
        final HashSet woFields = getSLAActionFieldsForTemplate(templateID, isCatalogTemplate);

        final DataObject slaWoStateDo = DataAccessUtil.getInstance().get((SelectQuery)sqi);
        // Only the first SLA_WOStates row of the escalation is used. No row means nothing is
        // applied.
        if (slaWoStateDo.containsTable("SLA_WOStates")) {
            Object groupId = slaWoStateDo.getFirstValue("SLA_WOStates", "QUEUEID");
            Long technicianId = (Long)slaWoStateDo.getFirstValue("SLA_WOStates", "TECHNICIANID");
            final Object priorityId = slaWoStateDo.getFirstValue("SLA_WOStates", "PRIORITYID");
            final Object levelId = slaWoStateDo.getFirstValue("SLA_WOStates", "LEVELID");
            Long ownerid = null;
            // Catalog checks. The technician is dropped when the template assigns technicians only
            // after approval and the request is not yet approved. For MSP the approval setting is
            // read for the account of the request's site.
            if(isCatalogTemplate){
                Boolean approveEnabled = false;
                if(ServiceDeskUtil.getInstance().isMSPLicense()){
                    Long accountId = MSPFactory.getAccountUtil().getAccountForSite(siteID);
                    approveEnabled = ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(templateID, null, accountId);
                }else {
                    approveEnabled = ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(templateID, null);
                }

                if(approveEnabled){
                    if(!MultiLevelApprovalUtil.approved.equals(RequestMLAUtil.getInstance().getRequestApprovalStatus(woId))){
                        technicianId = null;
                    }

                }

                // The action's group is swapped for the group with the same name at the request's
                // site. For example, group "Network" from site A becomes site B's "Network" for a
                // site B request. The group is dropped if that lookup throws, and the technician
                // is dropped if it is not mapped to the site.
                if(siteID != null){
                    if(groupId != null){
                        String groupName = QueueUtil.getInstance().getQueueName((Long) groupId, null);
                        try {
                            groupId = Long.parseLong(QueueUtil.getInstance().getQueueID(groupName,siteID));
                        } catch (Exception e) {
                            groupId = null;
                        }
                    }
                    if(technicianId != null && !TechSiteMappingUtil.getInstance().validateSiteTech(siteID, technicianId)){
                        technicianId = null;
                    }
                }
            }

            if (technicianId != null) {
                Long oldGroupId = null;
                if(groupId == null) {
                    //If group has been changed then we check the validation from group to tech.
                    //Otherwise we check from current group to tech.
                    oldGroupId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrder_Queue", "QUEUEID", (long) woId, "WORKORDERID");
                }
                //Resolve the backup technician against the escalation group, or the current group if none is set
                ownerid = WorkOrderUtil.getInstance().getBackupTechnician(duebytime, technicianId, groupId != null ? (Long)groupId : oldGroupId);
            }
            // A WorkOrder bean carrying only the request ID and the chosen fields is built. This
            // happens only when the template exposes some action field and at least one action
            // value survived the checks above.
            if ((woFields.size() > 0) && (groupId != null || ownerid != null || priorityId != null || levelId != null)) {
                final WorkOrder woBean = (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
                woBean.setWorkOrderID((Long)woId);
                // Group and technician both set: the technician is always applied. The group is
                // applied only if the technician belongs to it, and otherwise the request's group
                // is cleared. For example, group 10 with a technician not in group 10 gives group
                // null plus that technician.
                if (groupId != null && woFields.contains("GROUPID")) {
                    if (ownerid != null && woFields.contains("TECHNICIANID")) {
                        if (WorkOrderUtil.getInstance().checkGroupTechMap(groupId.toString(), ownerid.toString())) {
                            woBean.setGroupID((Long) groupId);
                        } else {
                            woBean.setGroupID(null);
                        }
                        woBean.setTechnicianID(ownerid);
                    }
                    else {
                        //Keep the current technician only if it belongs to the new group
                        final Object oldTechId = WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "OWNERID", (long) woId, "WORKORDERID");
                        if(oldTechId != null){
                            woBean.setGroupID((Long) groupId);
                            if(WorkOrderUtil.getInstance().checkGroupTechMap(groupId.toString(), oldTechId.toString())){
                                woBean.setTechnicianID((Long)oldTechId);
                            }else {
                                woBean.setTechnicianID(null);
                            }
                        }else {
                            woBean.setGroupID((Long) groupId);
                            woBean.setTechnicianID(null);
                        }
                    }
                }
                else if (ownerid != null && woFields.contains("TECHNICIANID")) {
                    final Object oldGroupId = WorkOrderUtil.getInstance().getRequestValue("WorkOrder_Queue", "QUEUEID", (long) woId, "WORKORDERID");
                    if(oldGroupId != null){
                        if (WorkOrderUtil.getInstance().checkGroupTechMap(oldGroupId.toString(), ownerid.toString())) {
                            woBean.setGroupID((Long) oldGroupId);
                        } else {
                            woBean.setGroupID(null);
                        }
                    }
                    woBean.setTechnicianID(ownerid);
                }
                // Priority and level IDs are applied only when they are still present in the
                // current priority or level definitions. A definition removed since the escalation
                // was configured is skipped.
                if (priorityId != null && woFields.contains("PRIORITYID")) {
                    final Map priorityMap = WorkOrderUtil.getInstance().priorityDefinition();
                    if (priorityMap.containsKey(priorityId)) {
                        woBean.setPriorityID((Long)priorityId);
                    }
                }
                if (levelId != null && woFields.contains("LEVELID")) {
                    final Map levelMap = WorkOrderUtil.getInstance().levelDefinition();
                    if (levelMap.containsKey(levelId)) {
                        woBean.setLevelID((Long)levelId);
                    }
                }
                try {
                    WorkOrderTransientObject woTrans = new WorkOrderTransientObject();
                    // Asks the update to skip the template's mandatory-field check, and tags the
                    // transient data with the SLA_ESCALATION internal event for the workflow
                    // rules.
                    woTrans.setSkipTemplateMandatoryFieldsCheck(true);

                    HashMap transientMap = new HashMap();
                    transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTrans);
                    transientMap = WorkFlowRuleUtil.setInternalEventInTransientObject(WorkOrderAPIUtil.INTERNAL_OPERATIONS.SLA_ESCALATION, transientMap);

                    // Runs the UPDATE on the request entity as the system user, passing the
                    // transient map built above.
                    final APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request", new Long((long) woId), EntityOperation.UPDATE, woBean, null, null, true, HdServiceDeskUtil.getInstance().getSystemUser(), true, transientMap);
                    // A null result or a final status other than SUCCESS is logged. When the
                    // failure carries status code 4510 or the flow-builder negate code, its
                    // message is also written to the system log as a Negate Action.
                    if (apiRequest == null || apiRequest.er.getFinalStatus() != MessageType.SUCCESS) {
                        this.logger.log(Level.SEVERE, "Error occurred while performing actions associated to SLAEscalation. Request : {0} ", woId);
                        final JSONObject errMsg = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(apiRequest);
                        if (errMsg.has("status_code")) {
                            final int errorCode = (int)errMsg.opt("status_code");
                            if (errorCode == 4510 || errorCode == APICodes.CodeEnum.FLOW_BUILDER_NEGATE.getCode()) {
                                this.logger.log(Level.INFO, "Operation : Update actions in SLA : {0} ", errMsg.optString("message"));
                                ServiceDeskUtil.getInstance().populateSystemLog("request", "SLA Escalation", errMsg.optString("message"), "Negate Action", 1, 2);
                            }
                        }
                    }
                }
                catch (Exception e2) {
                    this.logger.log(Level.SEVERE, "Exception occurs while updating SLAEscalation actions to WorkOrder");
                    e2.printStackTrace();
                }
            }
            else {
                this.logger.log(Level.FINE, "there is No Action associated to this SLA Escalation ");
            }
        }
    }

    /**
     * Marks OLA violations on request groups. A WO_Group_OLA_Info row qualifies when its
     * VIOLATION_TIME is compared against now and met, it is the current group, the request is a
     * parent in a pending status without stop-clock, and it is not yet violated. Each such row
     * gets IS_VIOLATED true, the request's OLA_STATUS is set to Violated, and an OLA_VIOLATION
     * history row is added with the group name. Work goes in batches of 100 sorted by request ID.
     * Exceptions are logged and not rethrown, despite the throws clause.
     */
    public void markOLAViolation() throws Exception {
        try{
            final Long currentTime = System.currentTimeMillis();
            SelectQuery olaViolatedQuery = new SelectQueryImpl(Table.getTable("WO_Group_OLA_Info"));
            Join woStatesJoin = new Join("WO_Group_OLA_Info", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2);
            olaViolatedQuery.addJoin(woStatesJoin);
            Join statusJoin = new Join("WorkOrderStates", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, 1);
            olaViolatedQuery.addJoin(statusJoin);
            Join woJoin = new Join("WO_Group_OLA_Info", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
            olaViolatedQuery.addJoin(woJoin);
            Criteria violationCriteria = new Criteria(Column.getColumn("WO_Group_OLA_Info","VIOLATION_TIME"), currentTime, 6);
            violationCriteria = violationCriteria.and(new Criteria(Column.getColumn("WO_Group_OLA_Info","IS_CURRENT_GROUP"), true, 0));
            Criteria pendingStatusCriteria = new Criteria(Column.getColumn("StatusDefinition","ISPENDING"), true, 0);
            pendingStatusCriteria = pendingStatusCriteria.and(new Criteria(Column.getColumn("StatusDefinition","STATUSSTOPCLOCK"), false, 0));

            // The IS_VIOLATED false condition drops rows as soon as they are marked. Re-running
            // the same window at index 0 therefore reaches the next batch.
            Criteria nonViolatedCriteria = new Criteria(Column.getColumn("WO_Group_OLA_Info","IS_VIOLATED"), false, 0);

            Criteria activeCriteria = new Criteria(Column.getColumn("WorkOrder","ISPARENT"), true, 0);

            violationCriteria = violationCriteria.and(pendingStatusCriteria).and(nonViolatedCriteria).and(activeCriteria);

            olaViolatedQuery.setCriteria(violationCriteria);

            olaViolatedQuery.addSelectColumn(Column.getColumn("WO_Group_OLA_Info", "*"));
            olaViolatedQuery.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
            olaViolatedQuery.addSelectColumn(Column.getColumn("WorkOrderStates", "OLA_STATUS"));

            olaViolatedQuery.addSortColumn(new SortColumn(Column.getColumn("WO_Group_OLA_Info", "WORKORDERID"),true));
            final int startIndex = 0;
            DataAccessUtil.setRangeWithSort(olaViolatedQuery, new Range(startIndex, 100), new SortColumn[0]);
            this.logger.log(Level.FINE, "OLAQuery : {0}", RelationalAPI.getInstance().getSelectSQL(olaViolatedQuery));
            DataObject woDO = DataAccessUtil.getInstance().get(olaViolatedQuery);

            while(woDO.containsTable("WO_Group_OLA_Info")){
                long size = woDO.size("WO_Group_OLA_Info");
                Iterator<Row> woIter = woDO.getRows("WO_Group_OLA_Info");
                while(woIter.hasNext()){
                    Row woGrpRow = woIter.next();
                    Long woId = (Long) woGrpRow.get("WORKORDERID");
                    Long queueId = (Long) woGrpRow.get("QUEUEID");
                    Row wosRow = woDO.getRow("WorkOrderStates",
                            new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"), woId, 0));
                    // The state row comes from the same DataObject, found by request ID. Its OLA
                    // status is replaced with the ID looked up for "Violated".
                    wosRow.set("OLA_STATUS",HdServiceDeskUtil.getInstance().getOLAStatusId("Violated"));
                    woGrpRow.set("IS_VIOLATED", true);
                    woDO.updateRow(woGrpRow);
                    woDO.updateRow(wosRow);

                    Row historyRow = new Row("WorkOrderHistory");
                    historyRow.set("WORKORDERID", woId);
                    historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getSystemUser());
                    historyRow.set("OPERATIONTIME", currentTime);
                    historyRow.set("OPERATION", "OLA_VIOLATION");
                    // The history description is the name of the group whose OLA was violated. The
                    // operator is the system user, and the time is the run's start time.
                    historyRow.set("DESCRIPTION", QueueUtil.getInstance().getQueueName(queueId));
                    woDO.addRow(historyRow);
                }
                // The OLA rows, state rows and history rows of the whole batch are written in a
                // single update before the query is run again.
                DataAccessUtil.getInstance().update(woDO);
                woDO = DataAccessUtil.getInstance().get((SelectQuery)olaViolatedQuery.clone());
                this.logger.log(Level.INFO, "Completed {0} OLA Violations", size);
            }
        }
        catch (Exception ex){
            this.logger.log(Level.SEVERE,"Exception while marking OLA Violation : {0}",ex);
        }
    }

    /**
     * Scheduled sequence. Overdue marking for SLA and then FR_SLA always runs, even when
     * escalation is disabled. The migration flag Migration_Completed for Request_SLA_Escalation is
     * read next. If reading fails or the value is missing, it counts as false and the migration
     * runs. That cycle then returns without processing escalations, so due escalations wait for
     * the next run. Escalations are processed only after the migration flag is set and
     * ENABLESLAESC is true.
     */
    public void checkOverDueAndEscalations() {
        long SLAOverDue_start = System.currentTimeMillis();
        this.markOverDueWO(SLAEscalation.SLA);
        long SLAOverDue_end = System.currentTimeMillis() - SLAOverDue_start;
        this.logger.log(Level.INFO, "Time metric : mark SLA OverDue time : {0} ms / {1} sec",new Object[]{SLAOverDue_end,SLAOverDue_end/1000.0});

        long FRSLA_start = System.currentTimeMillis();
        this.markOverDueWO(SLAEscalation.FR_SLA);
        long FRSLA_end = System.currentTimeMillis() - FRSLA_start;
        this.logger.log(Level.INFO, "Time metric : mark FR SLA OverDue time : {0} ms / {1} sec",new Object[]{FRSLA_end,FRSLA_end/1000.0});

        Boolean isEscalationMigrationCompleted = false;
        try {
            isEscalationMigrationCompleted = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("Migration_Completed", "Request_SLA_Escalation").toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // A migration that throws never sets the completion flag, so the next scheduled run tries
        // the migration again.
        if(!isEscalationMigrationCompleted) {
            try {
                performEscalationMigration();
            } catch (Exception e) {
                this.logger.log(Level.SEVERE,"Exception while populating Escalations : {0}",e);
                e.printStackTrace();
            }
            return;
        }

        if(!this.isEscalationEnabled()) {
            this.logger.log(Level.INFO, "SLA Escalation is disabled globally. So exiting the process");
            return;
        }

        long SLA_start = System.currentTimeMillis();
        performRequestSLAEscalations();
        long SLA_end = System.currentTimeMillis() - SLA_start;
        this.logger.log(Level.INFO, "Time metric : performRequestSLAEscalations time : {0} ms / {1} sec",new Object[]{SLA_end,SLA_end/1000.0});

    }

    /**
     * Processes the due RequestSLAEscalations rows in batches. Each row needs its WorkOrder and
     * SLAEscalation rows in the result, and the request must be a parent. Then the escalation's
     * actions are applied and the technician is notified. The row is marked ALREADYSENT, which
     * drops it from the query. Requests that reach their SLA's highest resolution level are
     * flagged ISESCALATED. An exception anywhere ends the run after logging.
     */
    public void performRequestSLAEscalations() {
        try {
            HashMap slaLevels = slaEscalation.getSLAConfiguredLevels();
            Long currentTime = System.currentTimeMillis();

            SelectQuery escQuery = getEscalationsQuery(currentTime);
            final int startIndex = 1;
            // The window is set once and re-read on every pass. Progress comes from processed rows
            // leaving the query once ALREADYSENT is set.
            DataAccessUtil.setRangeWithSort(escQuery, new Range(startIndex, startIndex + 100), new SortColumn[0]);
            this.logger.log(Level.FINE, "SLA Escalation Query : {0}", RelationalAPI.getInstance().getSelectSQL(escQuery));

            DataObject escPipelineObj = DataAccessUtil.getInstance().get((SelectQuery)escQuery.clone());
            this.logger.log(Level.FINE, "Going to process escalations : {0}", escPipelineObj);
            while (escPipelineObj.containsTable("RequestSLAEscalations")) {
                final long size = escPipelineObj.size("RequestSLAEscalations");
                final ArrayList escIdsNotified = new ArrayList();
                final ArrayList escCompWOs = new ArrayList(); //Includes woIds for completed escalations

                final Iterator<Row> escRowItr = escPipelineObj.getRows("RequestSLAEscalations");
                while (escRowItr.hasNext()) {
                    Row escRow = escRowItr.next();
                    final Long id = (Long)escRow.get("ID");
                    final Long woId = (Long)escRow.get("ITEMID");
                    final Long escalationId = (Long) escRow.get("ESCALATIONID");

                    // Rows are handled only when the result holds WorkOrder rows. The request is
                    // matched by ITEMID.
                    if (escPipelineObj.containsTable("WorkOrder")) {
                        final Row woRow = escPipelineObj.getRow("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0));
                        final Boolean isParent = (Boolean) woRow.getBoolean("ISPARENT");

                        final Criteria escCriteria = new Criteria(Column.getColumn("SLAEscalation", "ESCALATIONID"), escalationId, 0);
                        final Row slaRow = escPipelineObj.getRow("SLAEscalation", escCriteria);

                        // Rows without an SLAEscalation match or whose request is not a parent are
                        // only logged. They are still marked sent below, so they are not retried.
                        if(slaRow != null && isParent){
                            final Long slaId = (Long) slaRow.get("SLAID");
                            final Long escalateToId = (Long) slaRow.get("ESCALATETOID");
                            final Long level = (Long) slaRow.get("LEVEL");
                            final String escalationType = (String)slaRow.get("ESCALATION_TYPE");
                            // maxLevel is null for an SLA with no active escalation rows. The
                            // level comparison below then never matches, and the request is not
                            // flagged as escalated.
                            final Long maxLevel = (Long) slaLevels.get(slaId);
                            final Long templateId = (Long) woRow.get("TEMPLATEID");
                            final Long dueByTime = (Long) woRow.get("DUEBYTIME");
                            final Long siteId = (Long) woRow.get("SITEID");
                            final Boolean isServiceRequest = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");

                            // Action failures are printed and do not block the notification. An
                            // escalation that changes the group or technician still notifies its
                            // escalate-to user.
                            try {
                                this.setSlaActionsToWorkOrder(woId, templateId, escalationId,dueByTime,siteId,isServiceRequest);
                            } catch (ServiceDeskException ex) {
                                this.logger.log(Level.SEVERE, "ServiceDeskException occured for "+woId+". EXCEPTION : "+ex);
                                ex.printStackTrace();
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            if (escalateToId != null) {
                                this.logger.log(Level.FINE, "Sending SLA Escalation: EscalationId {0} , woId : {1}", new Object[]{escalationId, woId});
                                String module = "Request";
                                // The escalation type chooses the notification module. FR_SLA, in
                                // any letter case, selects Request_FR; every other type selects
                                // Request.
                                if(escalationType.equalsIgnoreCase("FR_SLA")){
                                    module  = "Request_FR";
                                }
                                this.sendEscalationNotification(module, woId, escalateToId, level);
                            } else {
                                this.logger.log(Level.INFO, "Unable to send SLAEscalation notification as escalateTOID is null");
                            }

                            // Only resolution SLA escalations complete a request. For example,
                            // with a highest level of 3, a level 3 SLA row adds the request, while
                            // level 2 rows and every FR_SLA row do not.
                            if (level.equals(maxLevel)  && escalationType.equals("SLA")) {
                                escCompWOs.add(woId);
                            }

                        } else {
                            this.logger.log(Level.INFO, "SLA information is not available for escalation Id : {0}.Hence not processing the same.", escalationId);
                        }

                        escIdsNotified.add(id);
                    }
                }
                // Runs even when escIdsNotified is empty. ISESCALATED is written only for requests
                // that completed their levels in this batch.
                this.updateProcessedEscalations(escIdsNotified);
                if(escCompWOs.size() > 0){
                    this.setEscalatedForWorkOrders(escCompWOs);
                }
                escPipelineObj = DataAccessUtil.getInstance().get((SelectQuery)escQuery.clone());
                this.logger.log(Level.FINE, "Going to process escalations : {0}", escPipelineObj);
                this.logger.log(Level.INFO, "Completed {0} SLA Escalations", size);
            }
        }catch (Exception ex){
            this.logger.log(Level.SEVERE, "Exception while performing SLA escalation : {0}", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Builds the due-escalation query. ALREADYSENT false and ESCALATIONTIME against the given time
     * sit in the join condition to SLAEscalation, not in the WHERE clause. WorkOrder and
     * WorkOrderStates are joined for the pending-status criteria. Resolution escalations qualify
     * always, and FR_SLA escalations only with the RESPONDEDTIME condition against zero. The time
     * is fixed at the call, so escalations that fall due during the run wait for the next run.
     */
    private SelectQuery getEscalationsQuery(Long currentTime) throws Exception{
        final SelectQuery escQuery = new SelectQueryImpl(Table.getTable("RequestSLAEscalations"));

        Criteria critNotAlreadySent = new Criteria(Column.getColumn("RequestSLAEscalations", "ALREADYSENT"), Boolean.valueOf(false), 0);
        Criteria critEscTime = new Criteria(Column.getColumn("RequestSLAEscalations", "ESCALATIONTIME"), currentTime, 7);
        Criteria joinCrit = new Criteria(new Column("RequestSLAEscalations","ESCALATIONID"), new Column("SLAEscalation","ESCALATIONID"), 0);
        Criteria crit = joinCrit.and(critNotAlreadySent).and(critEscTime);
        final Join slaEscJoin = new Join("RequestSLAEscalations", "SLAEscalation", crit, 2);
        escQuery.addJoin(slaEscJoin);

        final Join woJoin = new Join("RequestSLAEscalations", "WorkOrder", new String[]{"ITEMID"}, new String[]{"WORKORDERID"}, 2);
        escQuery.addJoin(woJoin);

        final Join wosJoin = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2);
        escQuery.addJoin(wosJoin);

        Criteria pendingTimerRunningCrit = WorkOrderUtil.getInstance().getPendingStatusCriteriaWithGC();
        Criteria slaCrit = new Criteria(Column.getColumn("SLAEscalation" , "ESCALATION_TYPE"), SLA, 0);
        Criteria frSLACrit = new Criteria(Column.getColumn("SLAEscalation" , "ESCALATION_TYPE"), FR_SLA, 0);
        frSLACrit = frSLACrit.and(new Criteria(Column.getColumn("WorkOrder" , "RESPONDEDTIME"), 0L, 6));
        escQuery.setCriteria(pendingTimerRunningCrit.and(slaCrit.or(frSLACrit)));

        escQuery.addSelectColumn(Column.getColumn("RequestSLAEscalations", "*"));
        escQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        escQuery.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));
        escQuery.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
        escQuery.addSelectColumn(Column.getColumn("WorkOrder", "DUEBYTIME"));
        escQuery.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));
        escQuery.addSelectColumn(Column.getColumn("WorkOrder", "RESPONDEDTIME"));
        escQuery.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
        escQuery.addSelectColumn(Column.getColumn("SLAEscalation", "SLAID"));
        escQuery.addSelectColumn(Column.getColumn("SLAEscalation", "ESCALATIONID"));
        escQuery.addSelectColumn(Column.getColumn("SLAEscalation", "LEVEL"));
        escQuery.addSelectColumn(Column.getColumn("SLAEscalation", "ESCALATETOID"));
        escQuery.addSelectColumn(Column.getColumn("SLAEscalation", "ESCALATION_TYPE"));

        // Ordered by escalation time and then row ID, so earlier escalations of a request are
        // processed before later ones.
        escQuery.addSortColumn(new SortColumn(Column.getColumn("RequestSLAEscalations", "ESCALATIONTIME"), true));
        escQuery.addSortColumn(new SortColumn(Column.getColumn("RequestSLAEscalations", "ID"), true));

        return escQuery;
    }

    /**
     * Sets ALREADYSENT true on the listed RequestSLAEscalations IDs, which takes them out of
     * getEscalationsQuery's join condition.
     */
    private void updateProcessedEscalations(ArrayList<Long> escIds) throws Exception {
        this.logger.log(Level.FINE,"Escalations processed for RequestSLAEscalations table ids : {0}",escIds);

        final UpdateQueryImpl escUpdateQry = new UpdateQueryImpl("RequestSLAEscalations");
        final Criteria escCrit = new Criteria(Column.getColumn("RequestSLAEscalations","ID"), escIds.toArray(), 8);
        escUpdateQry.setCriteria(escCrit);
        escUpdateQry.setUpdateColumn("ALREADYSENT", Boolean.TRUE);

        ResourcesUtil.getInstance().update(escUpdateQry);
    }

    /**
     * One-time fill of RequestSLAEscalations. It selects parent requests that have an SLA, are in
     * a pending non-stop-clock status, and have no escalation rows yet. It joins active
     * SLAEscalation rows whose type has a due time set on the request. Batches of 100 are read in
     * request ID order. Each request gets FR and resolution rows built by
     * calculateSLAEscalationsMig, and each batch is inserted together. IDs of failed requests are
     * collected, reported in the system log and counted in global config. Migration_Completed is
     * then set to true.
     */
    private void performEscalationMigration() throws Exception {
        this.logger.log(Level.INFO, "Going to perform escalation migration");
        long currentTime = System.currentTimeMillis();
        ArrayList nonProcessedList = new ArrayList();

        SelectQuery requestSQL = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Join woStates = new Join("WorkOrder","WorkOrderStates",new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"},2);
        requestSQL.addJoin(woStates);

        Join statusJoin = new Join("WorkOrderStates", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, 1);
        requestSQL.addJoin(statusJoin);

        Join slaEscalationJoin = new Join("WorkOrder", "RequestSLAEscalations", new String[]{"WORKORDERID"}, new String[]{"ITEMID"}, 1);
        requestSQL.addJoin(slaEscalationJoin);

        // The join to SLAEscalation on SLAID yields a result row per escalation. The STATUS true
        // condition limits it to active escalations.
        Join slaJoin = new Join("WorkOrder", "SLAEscalation", new String[]{"SLAID"}, new String[]{"SLAID"}, 2);
        requestSQL.addJoin(slaJoin);

        Join queueJoin = new Join("WorkOrder","WorkOrder_Queue",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1);
        requestSQL.addJoin(queueJoin);

        Criteria pendingWithSLACriteria = new Criteria(Column.getColumn("WorkOrder","SLAID"), null, 1);
        pendingWithSLACriteria = pendingWithSLACriteria.and(new Criteria(Column.getColumn("WorkOrder","ISPARENT"), true, 0));
        pendingWithSLACriteria = pendingWithSLACriteria.and(new Criteria(Column.getColumn("StatusDefinition","ISPENDING"), true, 0));
        pendingWithSLACriteria = pendingWithSLACriteria.and(new Criteria(Column.getColumn("StatusDefinition","STATUSSTOPCLOCK"), false, 0));
        // Requests that already have RequestSLAEscalations rows are excluded. This is how migrated
        // requests leave later batches.
        pendingWithSLACriteria = pendingWithSLACriteria.and(new Criteria(Column.getColumn("RequestSLAEscalations","ITEMID"), null, 0));
        pendingWithSLACriteria = pendingWithSLACriteria.and(new Criteria(Column.getColumn("SLAEscalation","STATUS"), Boolean.TRUE, 0));

        Criteria validDueDateCriteria = new Criteria(Column.getColumn("WorkOrder","DUEBYTIME"), 0L,5);
        validDueDateCriteria = validDueDateCriteria.and(new Criteria(Column.getColumn("SLAEscalation","ESCALATION_TYPE"), "SLA", 0));

        Criteria validFRCriteria = new Criteria(Column.getColumn("WorkOrder","FR_DUETIME"), 0L,5);
        validFRCriteria = validFRCriteria.and(new Criteria(Column.getColumn("SLAEscalation","ESCALATION_TYPE"), "FR_SLA", 0));

        Criteria validDateCriteria = validDueDateCriteria.or(validFRCriteria);
        requestSQL.setCriteria(pendingWithSLACriteria.and(validDateCriteria));
        requestSQL.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        requestSQL.addSelectColumn(Column.getColumn("WorkOrder", "SLAID"));
        requestSQL.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
        requestSQL.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));
        requestSQL.addSelectColumn(Column.getColumn("WorkOrder", "DUEBYTIME"));
        requestSQL.addSelectColumn(Column.getColumn("WorkOrder", "FR_DUETIME"));
        requestSQL.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID"));
        requestSQL.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));

        requestSQL.addSortColumn(new SortColumn(Column.getColumn("WorkOrder", "WORKORDERID"), true));

        final int startIndex = 1;
        DataAccessUtil.setRangeWithSort(requestSQL, new Range(startIndex, 100), new SortColumn[0]);


        DataObject requestDO = DataAccessUtil.getInstance().get(requestSQL);
        this.logger.log(Level.FINE,"Request DO for migration processing : {0}",requestDO);

        DataObject escObj = null;
        while (requestDO.containsTable("WorkOrder")) {
            escObj = DataAccessUtil.getInstance().constructDataObject();
            final Iterator<Row> requestIter = requestDO.getRows("WorkOrder");
            while (requestIter.hasNext()) {
                final Row requestRow = requestIter.next();
                Long woId = (Long) requestRow.get("WORKORDERID");
                Long slaId = (Long) requestRow.get("SLAID");
                Long siteId = (Long) requestRow.get("SITEID");
                Long dueByTime = (Long) requestRow.get("DUEBYTIME");
                Long frDueTime = (Long) requestRow.get("FR_DUETIME");
                Boolean isServiceRequest = (Boolean) requestRow.get("IS_CATALOG_TEMPLATE");
                Long groupId = null;
                final Row queueRow = requestDO.getRow("WorkOrder_Queue",
                        new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), woId, 0));
                if (queueRow != null) {
                    groupId = queueRow.getLong("QUEUEID");
                }

                try {
                    this.logger.log(Level.FINE,"WoId : {0} , slaId : {1}",new Object[]{woId, slaId});

                    // A due time of null or -1 means it is not set, and no rows are built for that
                    // type. A request with both times set gets FR rows and resolution rows.
                    if (frDueTime != null && !frDueTime.equals(-1l) ){
                        this.calculateSLAEscalationsMig(woId, slaId, frDueTime, siteId, groupId, FR_SLA, isServiceRequest, escObj, currentTime);
                    }
                    if (dueByTime != null && !dueByTime.equals(-1l)) {
                        this.calculateSLAEscalationsMig(woId, slaId, dueByTime, siteId, groupId, SLA, isServiceRequest, escObj, currentTime);
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                    nonProcessedList.add(woId);
                }

            }
            DataAccessUtil.getInstance().add(escObj);
            // Migrated requests leave the result set; skip past the ones that failed
            if(nonProcessedList.size() > 0){
                // Failed requests stay in the result and sort first by ID, so the window starts
                // after them. With 2 failures so far, and the first window starting at 1, the
                // range begins at 3.
                DataAccessUtil.setRangeWithSort(requestSQL, new Range(nonProcessedList.size()+1, 100), new SortColumn[0]);
            }
            requestDO = DataAccessUtil.getInstance().get(requestSQL);
            this.logger.log(Level.FINE,"Request DO for migration processing : {0}",requestDO);
        }
        this.logger.log(Level.INFO, "Non Processed List : {0}", nonProcessedList);
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Non_Processed_Count", "Request_SLA_Escalation", String.valueOf(nonProcessedList.size()));
        if(nonProcessedList.size() > 0){
            // Up to 10 IDs are written to the system log. For example, 12 failures list the first
            // 10 followed by " ...".
            int maxPrint = nonProcessedList.size() > 10 ? 10 : nonProcessedList.size();
            String nonProcessedString = "SLA Escalation Migration for below Requests are not processed : " + nonProcessedList.get(0);
            for (int i = 1; i < maxPrint; i++ ){
                nonProcessedString = nonProcessedString + " , " + nonProcessedList.get(i);
            }
            if(nonProcessedList.size() > 10){
                nonProcessedString = nonProcessedString + " ...";
            }
            ServiceDeskUtil.getInstance().populateSystemLog("Request", "SLA_Escalation_Migration", "Non Processed Requests : " + nonProcessedString, "", 2, 1);
        }
        // Set even when some requests failed. Those requests are only reported through
        // Non_Processed_Count and the system log.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Migration_Completed", "Request_SLA_Escalation", "true");
    }

    /**
     * Builds one RequestSLAEscalations row for each configured escalation of the SLA and type. The
     * escalation time comes from SLAUtil.findTime, using the due time, the escalation's days,
     * hours and minutes, and the site and group. It honours the SLA's 24-hour, holiday and weekend
     * overrides, which default to false when the SLA details are null. A null time adds no row.
     * Rows are only added to escObj; the caller inserts them.
     */
    public void calculateSLAEscalationsMig(Long woId, Long slaId, Long dueByTime, Long siteId, Long groupId, String slaType, Boolean isCatalogRequest, DataObject escObj, long currentTime) throws Exception {
        HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaId, siteId, slaType, null, isCatalogRequest.booleanValue());

        boolean isOverRideOH = false, isOverRideHolidays = false, isOverRideWeekends = false, is_fr_enabled = false;

        if (slaDetails != null) {
            isOverRideOH = (boolean) slaDetails.get("IS24HourSLA");
            isOverRideHolidays = (boolean) slaDetails.get("ISHolidayEnableSLA");
            isOverRideWeekends = (boolean) slaDetails.get("ISWeekendEnableSLA");
        }

        for (Iterator escItr = WorkOrderUtil.getInstance().getEscalations(slaId, slaType).iterator(); escItr.hasNext(); ) {
            final HashMap escalation = (HashMap) escItr.next();
            Long id = (Long) escalation.get("id");
            Long level = (Long) escalation.get("level");
            Long days = (Long) escalation.get("days");
            Long hours = (Long) escalation.get("hours");
            Long minutes = (Long) escalation.get("minutes");
            Long escTime = SLAUtil.getInstance().findTime(dueByTime, days, hours, minutes, siteId, groupId, isOverRideOH, isOverRideHolidays, isOverRideWeekends);
            if (escTime != null) {
                Row escRow = new Row("RequestSLAEscalations");
                escRow.set("ITEMID", woId);
                // Times already past at the migration start are stored as sent, so they are never
                // fired. For example, with the migration at 10:00, an escalation at 09:00 gets
                // true and one at 11:00 gets false. getEscalationsQuery picks up the 11:00 row
                // once it is due.
                if(escTime < currentTime){
                    escRow.set("ALREADYSENT", Boolean.TRUE);
                } else {
                    escRow.set("ALREADYSENT", Boolean.FALSE);
                }
                escRow.set("ESCALATIONID", id);
                escRow.set("ESCALATIONTIME", escTime);

                escObj.addRow(escRow);
            }
        }
    }

    /**
     * Returns those of GROUPID, TECHNICIANID, PRIORITYID and LEVELID that appear in the template's
     * Technician field details with a non-negative position. For example, GROUPID at position 2
     * and PRIORITYID at position -1 give {GROUPID}. Catalog templates use ServiceTemplateUtil and
     * others use WOTemplateUtil. Missing or empty details give an empty set.
     */
    public HashSet getSLAActionFieldsForTemplate(Long templateID, boolean isCatalogTemplate) throws Exception{
        HashSet slaActionfields = new HashSet();
        slaActionfields.add("GROUPID");
        slaActionfields.add("TECHNICIANID");
        slaActionfields.add("PRIORITYID");
        slaActionfields.add("LEVELID");

        HashSet fields = new HashSet();
        ArrayList fdList;
        if(isCatalogTemplate){
            fdList = ServiceTemplateUtil.getInstance().getTemplateFieldDetails(templateID,"Technician");
        }
        else {
            fdList = WOTemplateUtil.getInstance().getTemplateFieldDetails(templateID,"Technician");
        }


        if(fdList != null && !fdList.isEmpty()){
            for (int index = 0; index < fdList.size(); index++) {
                final FieldDetail fd = (FieldDetail)fdList.get(index);
                String fieldName = fd.getName();
                Integer pos = fd.getPosition();
                if (pos != null && pos >= 0 && slaActionfields.contains(fieldName)) {
                    fields.add(fieldName);
                }
            }
        }
        return fields;
    }

    /**
     * Returns true when at least one Schedule row has this exact name. Otherwise it logs at SEVERE
     * and returns false.
     */
    public boolean checkIfScheduleExists(String scheduleName) throws Exception {
        final SelectQuery checkSchedule = new SelectQueryImpl(new Table("Schedule"));
        checkSchedule.addSelectColumn(new Column("Schedule", "SCHEDULE_ID"));
        checkSchedule.addSelectColumn(new Column("Schedule", "SCHEDULE_NAME"));
        checkSchedule.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0));
        final DataObject scheduleDO = DataAccessUtil.getInstance().get(checkSchedule);
        if (scheduleDO.containsTable("Schedule")) {
            return Boolean.TRUE;
        }
        this.logger.log(Level.SEVERE, "SCHEDULE row is not present for {0}", scheduleName);
        return Boolean.FALSE;
    }

    /**
     * Returns true when a TaskEngine_Task row has this exact name. The log line announces an
     * insert, but this method adds nothing; addTaskEngine_TaskRow does that when the caller
     * invokes it.
     */
    public boolean checkIfTaskExistsInTaskEngine_Task(final String templateName) throws Exception {
        final SelectQuery checkTask = new SelectQueryImpl(new Table("TaskEngine_Task"));
        checkTask.addSelectColumn(new Column("TaskEngine_Task", "TASK_ID"));
        checkTask.addSelectColumn(new Column("TaskEngine_Task", "TASK_NAME"));
        checkTask.setCriteria(new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), templateName, 0));
        final DataObject taskDO = DataAccessUtil.getInstance().get(checkTask);
        if (taskDO.containsTable("TaskEngine_Task")) {
            return Boolean.TRUE;
        }
        this.logger.log(Level.SEVERE, "TaskEngine_Task row is not present. Going to add new row.");
        return Boolean.FALSE;
    }

    /**
     * Inserts one TaskEngine_Task row with the name and class. TASK_ID is set only when a non-null
     * ID is passed and left unset otherwise.
     */
    public void addTaskEngine_TaskRow(final Long taskID, final String taskName, final String className) throws Exception {
        final DataObject temp = DataAccessUtil.getInstance().constructDataObject();
        final Row rowTaskEngine = new Row("TaskEngine_Task");
        if (taskID != null) {
            rowTaskEngine.set("TASK_ID", taskID);
        }
        rowTaskEngine.set("TASK_NAME", taskName);
        rowTaskEngine.set("CLASS_NAME", className);
        temp.addRow(rowTaskEngine);
        ResourcesUtil.getInstance().add(temp);
        this.logger.log(Level.INFO, "Added the TASKENGINE_TASK row for {0} with class {1}", new Object[] { taskName, className });
    }

    /**
     * Returns GENVALUES of the first UVHValues row whose PATTERN equals the argument, or null when
     * no row matches.
     */
    public Long getGenValueFromUVHTable(final String pattern) throws Exception {
        final SelectQuery uvhSelect = new SelectQueryImpl(new Table("UVHValues"));
        uvhSelect.addSelectColumn(new Column("UVHValues", "UVHID"));
        uvhSelect.addSelectColumn(new Column("UVHValues", "PATTERN"));
        uvhSelect.addSelectColumn(new Column("UVHValues", "GENVALUES"));
        uvhSelect.setCriteria(new Criteria(Column.getColumn("UVHValues", "PATTERN"), pattern, 0));
        final DataObject uvhDO = DataAccessUtil.getInstance().get(uvhSelect);
        if (uvhDO.containsTable("UVHValues")) {
            final Row uvhRow = uvhDO.getFirstRow("UVHValues");
            return (Long)uvhRow.getLong("GENVALUES");
        }
        return null;
    }
}
