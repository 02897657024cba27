package com.calvodex.servicedesk.workorder.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONObject;

public class RequestMLAUtil {
    private static final WFLogger WF_LOGGER = WFLogger.getLogger(RequestMLAUtil.class.getSimpleName());

    // ── Approval level helpers ───────────────────────────────────────────────

    public Long[] getRequestApprovalLevelIds(long requestId) throws Exception {
        // Stays null, not an empty array, when the request has no approval levels.
        Long[] approvalLevelIds = null;
        DataObject requestApprovalLevels = getRequestApprovalLevelsDO(requestId,null,true);
        if(requestApprovalLevels.containsTable("Request_ApprovalLevel")){
            // The array is sized from the row count and filled in iteration order, so every slot
            // is assigned.
            approvalLevelIds = new Long[requestApprovalLevels.size("Request_ApprovalLevel")];
            int index =0;
            Iterator requestApprovalLevelRows = requestApprovalLevels.getRows("Request_ApprovalLevel");
            while(requestApprovalLevelRows.hasNext()){
                Row requestApprovalLelvelRow = (Row)requestApprovalLevelRows.next();
                approvalLevelIds[index] = (Long) requestApprovalLelvelRow.get("LevelID");
                index++;
            }
        }
        return approvalLevelIds;
    }

    // ── Approval status ──────────────────────────────────────────────────────

    public Long getRequestApprovalStatus(Long requestId) throws Exception{
        // A bean already held for this API request answers without a query. Otherwise the status
        // is read from WorkOrderStates.
        if(isRequestDetailsBeanCached(requestId)){
            return getRequestDetailsBean(requestId).getRequestApprStatusId();
        }
        return getWorkOrderApprovalStatus(requestId);
    }

    @Deprecated
    private Long getWorkOrderApprovalStatus(Long woID) throws Exception{
        Long statusId = null;
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "APPR_STATUSID"));
        Criteria cri = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, 0);
        sqi.setCriteria(cri);
        DataObject dobj = DataAccessUtil.getInstance().get(sqi);
        // Null when the work order has no WorkOrderStates row.
        if(dobj.containsTable("WorkOrderStates")){
            statusId = (Long)dobj.getFirstValue("WorkOrderStates","APPR_STATUSID");
        }
        return statusId;
    }

    /**
     * On any exception this answers true, so callers treat approval rules as configured whenever
     * the check cannot finish.
     */
    public boolean isApprRejectRulesConfigured() {
        try {
            Boolean isEventRulesConfigured = (Boolean) CacheUtil.getFromCache("IS_APPROVAL_EVENT_CT_CONFIGURED", Arrays.asList("WFRule", "WFRule_Event_Map"), false);
            if(isEventRulesConfigured == null){
                isEventRulesConfigured = Boolean.FALSE;
                SelectQuery ruleQuery = new SelectQueryImpl(Table.getTable("WFRule"));
                ruleQuery.addSelectColumn(Column.getColumn("WFRule","RULEID"));
                Join ruleEventJoin = new Join("WFRule", "WFRule_Event_Map", new String[]{"RULEID"}, new String[]{"RULEID"}, 1);
                Join eventJOIN = new Join("WFRule_Event_Map","WFEvent", new String[]{"EVENTID"}, new String[]{"ID"}, 1);
                ruleQuery.addJoin(ruleEventJoin);
                ruleQuery.addJoin(eventJOIN);
                Criteria ruleCriteria = new Criteria(Column.getColumn("WFEvent","NAME"),new String[] {"approval_approved","approval_rejected"},8)
                        .and(new Criteria(Column.getColumn("WFRule","IS_ENABLED"),Boolean.TRUE,0))
                        .and(new Criteria(Column.getColumn("WFRule","MODULEID"),WorkFlowRuleUtil.getModuleId("request"),0));
                ruleQuery.setCriteria(ruleCriteria);
                DataObject rulesDO = DataAccessUtil.getInstance().get(ruleQuery);
                if(rulesDO.containsTable("WFRule")){
                    isEventRulesConfigured = Boolean.TRUE;
                }
                // A false result is cached as well, so the rule query runs only while the cache
                // entry is absent.
                CacheUtil.addToCache("IS_APPROVAL_EVENT_CT_CONFIGURED", isEventRulesConfigured, Arrays.asList("WFRule", "WFRule_Event_Map"));
            }
            return isEventRulesConfigured;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Existence check: the range caps the read at one row. Errors are logged and reported as false
     * rather than thrown.
     */
    public boolean isAnyLevelApprovedInRequest(Long requestId) throws Exception {
        try {
            SelectQuery select = new SelectQueryImpl(Table.getTable("Request_ApprovalLevel"));
            Join approvalLevelJoin = new Join("Request_ApprovalLevel", "ApprovalLevel", new String[]{"LevelID"}, new String[]{"id"}, 2);

            select.addJoin(approvalLevelJoin);
            Criteria requestCrit = new Criteria(Column.getColumn("Request_ApprovalLevel", "EntityID"), requestId, 0);
            requestCrit = requestCrit.and(new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), Boolean.FALSE, 0));
            Criteria approvedCrit = new Criteria(Column.getColumn("ApprovalLevel", "status_id"), MultiLevelApprovalUtil.approved, 0);
            requestCrit = requestCrit.and(approvedCrit);
            select.setCriteria(requestCrit);
            DataAccessUtil.setRangeWithSort(select, new Range(0, 1), new SortColumn[]{new SortColumn("Request_ApprovalLevel","ID", true)});
            select.addSelectColumn(Column.getColumn("Request_ApprovalLevel","ID"));
            DataObject requestApprovalsDO = SDPersistenceBeanUtil.READONLY_PERSISTENCE.get(select);
            if (!requestApprovalsDO.containsTable("Request_ApprovalLevel")) {
                return false;
            }
            return true;
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception in isAnyLevelApprovedInRequest()", e, true);
            return false;
        }
    }

    /**
     * Same one-row existence check as isAnyLevelApprovedInRequest but without the approved-status
     * filter. Errors also yield false.
     */
    public boolean hasAnyLevelInRequest(Long requestId) throws Exception {
        try {
            SelectQuery select = new SelectQueryImpl(Table.getTable("Request_ApprovalLevel"));
            Join approvalLevelJoin = new Join("Request_ApprovalLevel", "ApprovalLevel", new String[]{"LevelID"}, new String[]{"id"}, 2);

            select.addJoin(approvalLevelJoin);
            Criteria requestCrit = new Criteria(Column.getColumn("Request_ApprovalLevel", "EntityID"), requestId, 0);
            requestCrit = requestCrit.and(new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), Boolean.FALSE, 0));
            select.setCriteria(requestCrit);
            DataAccessUtil.setRangeWithSort(select, new Range(0, 1), new SortColumn[]{new SortColumn("Request_ApprovalLevel","ID", true)});
            select.addSelectColumn(Column.getColumn("Request_ApprovalLevel","ID"));
            DataObject requestApprovalsDO = SDPersistenceBeanUtil.READONLY_PERSISTENCE.get(select);
            if (!requestApprovalsDO.containsTable("Request_ApprovalLevel")) {
                return false;
            }
            return true;
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception in hasAnyLevelInRequest()", e, true);
            return false;
        }
    }

    public boolean isValidApprovalLevelId(Long requestId, Long approvalLevelId) throws Exception {
        Criteria approvalLevelCrit = new Criteria(Column.getColumn("Request_ApprovalLevel","LevelID"), approvalLevelId, 0);
        // A null requestId throws here through longValue().
        DataObject requestApprovalsDO = getRequestApprovalLevelsDO(requestId.longValue(), approvalLevelCrit, true);
        return requestApprovalsDO.containsTable("Request_ApprovalLevel");
    }

    public SelectQuery getRequestDetailsSQL(Long requestId) throws Exception {
        SelectQuery select = new SelectQueryImpl(Table.getTable("WorkOrder"));

        Join wosJoin = new Join("WorkOrder","WorkOrderStates",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},2);
        Join woQJoin = new Join("WorkOrder","WorkOrder_Queue",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1);
        Join wfJoin = new Join("WorkOrder","WorkOrderToFlowInstance",new String[]{"WORKORDERID"},new String[]{"ENTITY_ID"},1);

        select.addJoin(wosJoin);
        select.addJoin(woQJoin);
        select.addJoin(wfJoin);

        select.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
        select.addSelectColumn(Column.getColumn("WorkOrder","TEMPLATEID"));
        select.addSelectColumn(Column.getColumn("WorkOrder","REQUESTERID"));
        select.addSelectColumn(Column.getColumn("WorkOrder","ISPARENT"));
        select.addSelectColumn(Column.getColumn("WorkOrder","IS_CATALOG_TEMPLATE"));
        select.addSelectColumn(Column.getColumn("WorkOrder","OBOID"));
        select.addSelectColumn(Column.getColumn("WorkOrder","SITEID"));
        select.addSelectColumn(Column.getColumn("WorkOrder","SLAID"));
        select.addSelectColumn(Column.getColumn("WorkOrder","FR_DUETIME"));
        select.addSelectColumn(Column.getColumn("WorkOrder","DUEBYTIME"));

        select.addSelectColumn(Column.getColumn("WorkOrderStates","WORKORDERID"));
        select.addSelectColumn(Column.getColumn("WorkOrderStates","OWNERID"));
        select.addSelectColumn(Column.getColumn("WorkOrderStates","STATUSID"));
        select.addSelectColumn(Column.getColumn("WorkOrderStates","EDITING_STATUS"));
        select.addSelectColumn(Column.getColumn("WorkOrderStates","APPR_STATUSID"));
        select.addSelectColumn(Column.getColumn("WorkOrderStates","EDITORID"));

        select.addSelectColumn(Column.getColumn("WorkOrder_Queue","WORKORDERID"));
        select.addSelectColumn(Column.getColumn("WorkOrder_Queue","QUEUEID"));

        select.addSelectColumn(Column.getColumn("WorkOrderToFlowInstance","MAP_ID"));
        select.addSelectColumn(Column.getColumn("WorkOrderToFlowInstance","ENTITY_ID"));
        select.addSelectColumn(Column.getColumn("WorkOrderToFlowInstance","FLOW_ID"));
        select.addSelectColumn(Column.getColumn("WorkOrderToFlowInstance","FLOW_INSTANCE_ID"));

        // One work order is selected by id. Callers get the query so they can run or extend it.
        select.setCriteria(new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),requestId,0));
        return select;
    }

    public DataObject getRequestDetailsDO(Long requestId) throws Exception {
        SelectQuery select = getRequestDetailsSQL(requestId);
        return DataAccessUtil.getInstance().get(select);
    }

    @SuppressWarnings("rawtypes")
	public Map getApprovalDetailHolder(){
        return getApprovalDetailHolder(APIContext.getAPIRequest());
    }

    @SuppressWarnings({ "unchecked", "deprecation" })
	public Map getApprovalDetailHolder(APIRequest apiRequest){
        if(apiRequest == null){
            return null;
        }
        Map approvalDetailHolder = (Map) apiRequest.getTransientValue("APPROVAL_DETAIL_HOLDER");
        if(approvalDetailHolder == null){
            approvalDetailHolder = new HashMap();
            apiRequest.setTransientValue("APPROVAL_DETAIL_HOLDER", approvalDetailHolder);
        }
        return approvalDetailHolder;
    }

    @SuppressWarnings("deprecation")
	public Boolean isRequestDetailsBeanCached(Long requestID) {
        @SuppressWarnings("rawtypes")
		Map approvalDetailHolder = getApprovalDetailHolder();
        // Key is the prefix followed by the id, e.g. "REQUEST_DETAIL_BEAN42". A null id yields the
        // prefix plus "null".
        String key = "REQUEST_DETAIL_BEAN" + requestID;
        return (approvalDetailHolder != null && approvalDetailHolder.containsKey(key));
    }

    @SuppressWarnings({ "unchecked", "deprecation" })
	public RequestDetailsBean getRequestDetailsBean(Long requestId) throws Exception {
        @SuppressWarnings("rawtypes")
		Map approvalDetailHolder = getApprovalDetailHolder();
        String key = "REQUEST_DETAIL_BEAN" + requestId;
        if(approvalDetailHolder != null && approvalDetailHolder.containsKey(key)){
            return (RequestDetailsBean) approvalDetailHolder.get(key);
        }
        // Without a holder a fresh bean is built on every call.
        RequestDetailsBean reqDetailsBean = new RequestDetailsBean(requestId);
        if(approvalDetailHolder != null){
            approvalDetailHolder.put(key, reqDetailsBean);
        }
        return reqDetailsBean;
    }

    @SuppressWarnings({ "deprecation", "unchecked" })
	public RequestDetailsBean updateAndGetRequestDetailsBean(WorkOrder woBean) throws Exception {
        // A cached bean is updated in place, so code already holding it sees the new work order
        // values. Otherwise a bean built from woBean is cached.
        Long requestId = woBean.getId();
        if(isRequestDetailsBeanCached(requestId)){
            return getRequestDetailsBean(requestId).updateRequestDetailsBean(woBean);
        }
        @SuppressWarnings("rawtypes")
		Map approvalDetailHolder = getApprovalDetailHolder();
        RequestDetailsBean requestDetailsBean = new RequestDetailsBean(woBean);
        if(approvalDetailHolder != null){
            String key = "REQUEST_DETAIL_BEAN" + requestId;
            approvalDetailHolder.put(key, requestDetailsBean);
        }
        return requestDetailsBean;
    }

    @SuppressWarnings({ "unchecked", "rawtypes", "deprecation" })
	public HashMap setApprovalDetailsInTransientObject(HashMap transientMap, APIRequest apiRequest){
        Map approvalDetailHolder = getApprovalDetailHolder(apiRequest);
        if(transientMap == null){
            transientMap = new HashMap();
        }

        WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
        // The internal event is copied only when the API request carries a workflow transient
        // object that holds one.
        if(wfTransObj != null && wfTransObj.entityInternalEvent.isPresent()){
            WorkFlowRuleUtil.setInternalEventInTransientObject((EntityInternalEvent) wfTransObj.entityInternalEvent.get(), transientMap);
        }

        if(approvalDetailHolder != null){
            transientMap.put("APPROVAL_DETAIL_HOLDER",approvalDetailHolder);
        }
        return transientMap;
    }

    private DataObject getApprovalsInLevel(Long levelId) throws Exception{
        SelectQuery select = MultiLevelApprovalUtil.getInstance().getApprovalLevelsWithApprovalsSQL(new Long[]{levelId},true,true);
        return DataAccessUtil.getInstance().get(select);
    }

    public DataObject getRequestApprovalsDO(Long requestId, Criteria crit) throws Exception {
        return DataAccessUtil.getInstance().get(getRequestApprovalsSelect(requestId,crit));
    }

    /**
     * Picks the actioned approval on the highest level number, and on equal levels the one with
     * the later ACTION_DATE. For example, with (level 1, 500) and (level 2, 100), the level 2 row
     * wins despite its earlier time. Only its comments are returned, with JSONObject.NULL when
     * they are null, and null is returned when nothing qualifies.
     */
    public JSONObject getLastActionedApprovalForRequest(Long requestId) throws Exception {
        Criteria actionedStatusCrit = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"),
                new Long[]{MultiLevelApprovalUtil.approved, MultiLevelApprovalUtil.denied}, 8);
        DataObject requestApprovalsDO = getRequestApprovalsDO(requestId, actionedStatusCrit);
        if (requestApprovalsDO != null && requestApprovalsDO.containsTable("ApprovalDetails")) {
            Iterator approvalRows = requestApprovalsDO.getRows("ApprovalDetails");
            Row latestRow = null;
            int highestLevel = Integer.MIN_VALUE;
            long latestTime = Long.MIN_VALUE;
            while (approvalRows.hasNext()) {
                Row row = (Row) approvalRows.next();
                Object actionDateObj = row.get("ACTION_DATE");
                // Rows without a Long action date are skipped entirely and can never be returned.
                if (!(actionDateObj instanceof Long)) {
                    continue;
                }
                long actionDate = (Long) actionDateObj;
                // When the level cannot be resolved from this DataObject, the row keeps
                // Integer.MIN_VALUE. It then loses to any row with a known level and competes with
                // other unresolved rows on date alone.
                int levelNumber = Integer.MIN_VALUE;
                Object levelIdObj = row.get("approval_level_id");
                if (levelIdObj instanceof Long) {
                    Row levelRow = requestApprovalsDO.getRow("ApprovalLevel",
                            new Criteria(Column.getColumn("ApprovalLevel", "id"), levelIdObj, 0));
                    if (levelRow != null) {
                        Object lvl = levelRow.get("level");
                        if (lvl instanceof Integer) {
                            levelNumber = (Integer) lvl;
                        }
                    }
                }
                boolean pickThis = levelNumber > highestLevel || (levelNumber == highestLevel && actionDate > latestTime);
                if (pickThis) {
                    highestLevel = levelNumber;
                    latestTime = actionDate;
                    latestRow = row;
                }
            }
            if (latestRow == null) {
                return null;
            }
            JSONObject approval = new JSONObject();
            Object comments = latestRow.get("COMMENTS");
            approval.put("comments", comments == null ? JSONObject.NULL : comments);
            return approval;
        }
        return null;
    }

    /**
     * Request levels are joined to both ApprovalLevel and ApprovalDetails on LevelID. Deleted
     * approval details are always excluded, and any extra criteria can only narrow that. Results
     * are sorted by level.
     */
    private SelectQuery getRequestApprovalsSelect(Long requestId, Criteria crit) throws Exception {
        SelectQuery select = new SelectQueryImpl(Table.getTable("Request_ApprovalLevel"));
        Join approvalLevelJoin = new Join("Request_ApprovalLevel", "ApprovalLevel",
                new String[]{"LevelID"}, new String[]{"id"}, 2);
        select.addJoin(approvalLevelJoin);

        Join approvalDetailsJoin = new Join("Request_ApprovalLevel", "ApprovalDetails",
                new String[]{"LevelID"}, new String[]{"approval_level_id"}, 2);
        select.addJoin(approvalDetailsJoin);

        Criteria requestCrit = new Criteria(Column.getColumn("Request_ApprovalLevel","EntityID"), requestId, 0);
        requestCrit = requestCrit.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"),Boolean.FALSE,0));
        if(crit != null) {
            requestCrit = requestCrit.and(crit);
        }
        select.setCriteria(requestCrit);
        select.addSortColumn(new SortColumn(Column.getColumn("ApprovalLevel","level"),true));
        // Only ApprovalDetails columns are listed, so callers should read ApprovalDetails rows
        // from the result.
        select.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));

        return select;
    }

}
