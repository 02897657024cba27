package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestHistoryUtils {

	private static Logger logger = Logger.getLogger(RequestHistoryUtils.class.getName());
	private static final WFLogger WF_LOGGER = WFLogger.getLogger(RequestHistoryUtils.class.getSimpleName());
	private static RequestHistoryUtils requestUtil = null;
	private static MessageUtil messageUtil = null;
	
	public static final String USER_SCOPE = "user_scope";
	public static final String TECH_COMMENTS = "technician_comments";
	public static final String USER_COMMENTS = "user_comments";
	public static final String TECHNICIAN = "technicians";
	public static final String USER = "users";

	public static final String BUSINESS_RULE_WORKFLOW = "BUSINESS_RULE_WORKFLOW";
	public static final String CUSTOM_TRIGGER_WORKFLOW = "CUSTOM_TRIGGER_WORKFLOW";

	/**
	 * Lazily creates the shared instance under the class lock. A registered "REQUESTHISTORYUTIL"
	 * class takes precedence, and a plain instance is used if none is registered or the lookup
	 * throws. messageUtil is created together with the instance.
	 */
	public static synchronized RequestHistoryUtils getInstance() {
		try {
			if (requestUtil == null) {
				ServiceDeskUtil.getInstance();
				requestUtil = (RequestHistoryUtils) ServiceDeskUtil.getUtilClassInstance("REQUESTHISTORYUTIL", null);
				if (requestUtil == null) {
					requestUtil = new RequestHistoryUtils();
				}
				messageUtil = new MessageUtil();
			}
		} catch (Exception e) {
			requestUtil = new RequestHistoryUtils();
			messageUtil = new MessageUtil();
		}
		return requestUtil;
	}

	/**
	 * Builds the V3 API style history response of a request.
	 */
	public JSONObject getRequestHistoryResponse(Long requestId, JSONObject listInfoJson) throws Exception {
		// A null list info becomes an empty object. The normalized sort order is written back so
		// that iterateHistoryRowsForJson reads the same value.
		listInfoJson = listInfoJson != null ? listInfoJson : new JSONObject();
		// "A" or "asc" in any case gives "asc". Anything else, including an empty or missing
		// value, gives "desc".
		String normalizedSortOrder = normalizeV3SortOrder(listInfoJson.optString("sort_order"));
		listInfoJson.put("sort_order", normalizedSortOrder);
		boolean isAscending = "asc".equals(normalizedSortOrder);
		SelectQueryImpl sql = getRequestHistorySQL(requestId, isAscending);
		Criteria crit = sql.getCriteria();
		sql.setCriteria(crit);
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		// With no history rows, the response is an empty history array and list info for page 1
		// with zero counts.
		if (!dob.containsTable("WorkOrderHistory")) {
			JSONObject response = new JSONObject();
			SDPBaseForm form = new SDPBaseForm();
			form.updateListInfo(1L, 0L, 0L, null, null, null, isAscending, null);
			JSONObject responseListInfo = form.getListInfoJson() != null ? form.getListInfoJson() : new JSONObject();
			responseListInfo.put("sort_order", normalizedSortOrder);
			response.put("history", new JSONArray());
			response.put("list_info", responseListInfo);
			return response;
		} else return iterateHistoryRowsForJson(dob, String.valueOf(requestId), bnd, listInfoJson);
	}

	/**
	 * Fetches the diff rows of every history row in one query, so the loop can filter them in
	 * memory instead of querying once per row.
	 */
	private DataObject getHistoryDiffDO(DataObject historyDO) throws Exception {
		ArrayList historyids= new ArrayList();
		Iterator itr = historyDO.get("WorkOrderHistory", "HISTORYID");
		while (itr.hasNext()) {
			historyids.add(itr.next());
		}

		SelectQueryImpl historyDiffSQL = new SelectQueryImpl(new Table("WorkOrderHistoryDiff"));
		historyDiffSQL.addSelectColumn(Column.getColumn("WorkOrderHistoryDiff", "*"));
		historyDiffSQL.setCriteria(new Criteria(Column.getColumn("WorkOrderHistoryDiff","HISTORYID"),historyids.toArray(),8));
		DataObject historyDiffDO = DataAccessUtil.getInstance().get(historyDiffSQL);
		return historyDiffDO;
	}
	
	private SelectQueryImpl getRequestHistorySQL(Long requestId, boolean isAscending) throws JSONException {
		SelectQueryImpl sql = new SelectQueryImpl(new Table("WorkOrderHistory"));
		sql.addSelectColumn(Column.getColumn("WorkOrderHistory", "*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("WorkOrderHistory", "OPERATIONTIME"), isAscending));
		Criteria crit = new Criteria(Column.getColumn("WorkOrderHistory","WORKORDERID"),requestId,0);
		sql.setCriteria(crit);
		return sql;
	}
	
	private JSONObject iterateHistoryRowsForJson(DataObject dob, String requestId, SDResourceBundle bnd, JSONObject listInfoJson)
			throws Exception {
		// Counts only entries that are actually added. Skipped rows are not counted, and the same
		// count is reported as both the total and the page size.
		Long row_count=0L;
		JSONArray historyArray = new JSONArray();
		DataObject historyDiffDO = getHistoryDiffDO(dob);
		Iterator itr = dob.getRows("WorkOrderHistory");
		SDPBaseForm form = new SDPBaseForm();
		if (listInfoJson != null) {
			form.setListInfoJson(listInfoJson);
		}
		Row woRow = null;
		Set templateFieldSet = null;
		DataObject udfDO = null;
		// The work order row and the requester template data are loaded once, and only when at
		// least one history row exists. For technician users, templateFieldSet and udfDO stay
		// null.
		if (itr.hasNext()) {
			woRow = WorkOrderUtil.getInstance().getRequestRow("WorkOrder", Long.valueOf(requestId));
			if (!"Technician".equals(ServiceDeskUtil.getInstance().getUserType()) && woRow != null) {
				// A missing TEMPLATEID falls back to 0.
				Long reqTmplId = woRow.get("TEMPLATEID") != null ? (Long) woRow.getLong("TEMPLATEID") : 0L;
				String templateName = WOTemplateUtil.getInstance().getTemplateName(reqTmplId);
				templateFieldSet = WOTemplateUtil.getInstance().getTemplateFieldSet(templateName,"Requester");
				udfDO = RequestTemplateCacheUtil.getInstance().getAllRequestUDFDOFromCache();
			}
		}
		while (itr.hasNext()) {
			Row row = (Row) itr.next();
			// Selects this row's diffs from the prefetched diff rows rather than querying the
			// database again.
			Criteria crit=new Criteria(Column.getColumn("WorkOrderHistoryDiff","HISTORYID"),row.get("HISTORYID"),0);
			Iterator itr1 = historyDiffDO.getRows("WorkOrderHistoryDiff",crit);
			JSONArray diffArray = getHistoryDiff(itr1, row, bnd, requestId, templateFieldSet, udfDO, woRow);
			// A null diff array or a null history object drops the row from the response.
			if (diffArray != null) {
				JSONObject historyObject = createHistoryObject(row, diffArray, bnd);
				if (historyObject != null) {
					historyArray.put(SDPAPIV2Util.getInstance().validateJsonAttributeValue(historyObject));
					row_count++;
				}
			}
		}
		String normalizedSortOrder = normalizeV3SortOrder(listInfoJson != null ? listInfoJson.optString("sort_order") : "");
		boolean his_sort = "asc".equals(normalizedSortOrder);
		form.updateListInfo(1l,row_count,row_count,null,null,null,his_sort,null);
		JSONObject response =new JSONObject();
		JSONObject responseListInfo = form.getListInfoJson() != null ? form.getListInfoJson() : new JSONObject();
		responseListInfo.put("sort_order", normalizedSortOrder);
		response.put("history", SDPAPIV2Util.getInstance().validateJsonAttributeValue(historyArray));
		response.put("list_info", responseListInfo);
		return response;
    }
	
	private String normalizeV3SortOrder(String sortOrder) {
		return ("A".equalsIgnoreCase(sortOrder) || "asc".equalsIgnoreCase(sortOrder)) ? "asc" : "desc";
	}
	
	protected JSONObject createHistoryObject(Row row, JSONArray diffArray, SDResourceBundle bnd) throws Exception{
		// TECHNICIANMARKING rows are kept only for work timer start and stop messages. The
		// description holds escaped quotes, which are restored before it is parsed as JSON. A
		// description that is not valid JSON throws.
		if(row.get("OPERATION").toString().equals("TECHNICIANMARKING")){
			JSONObject jsonObject = new JSONObject(row.get("DESCRIPTION").toString().replaceAll("&quot;","\""));
			if(!jsonObject.get("message").toString().equalsIgnoreCase("REQ_WORKTIMER_STARTED") && !jsonObject.get("message").toString().equalsIgnoreCase("REQ_WORKTIMER_STOPPED")){
				return null;
			}
		}
		// Rows for which isTechnician returns false produce no entry.
		if (isTechnician(bnd, row)) {
			JSONObject historyObject = new JSONObject();
			Long userId = HdServiceDeskUtil.getInstance().getUserId();
			String operationTime=row.get("OPERATIONTIME").toString();
			historyObject.put("id", row.get("HISTORYID"));
			Long requestId = (Long) row.get("WORKORDERID");
			Long ownerId = (Long) row.get("OPERATIONOWNERID");
			// The value goes through a String, so any numeric type stored in the column is
			// accepted.
			Long integrationKeyId = row.get("INTEGRATIONKEYID") != null ? Long.valueOf(String.valueOf(row.get("INTEGRATIONKEYID"))) : null;

			JSONObject requestPartialData = getHistoryPartialData("request", requestId);
			// When partial data is unavailable, the raw id is used instead.
			historyObject.put("requests", requestPartialData != null ? requestPartialData : requestId);
			JSONObject ownerPartialData = getHistoryPartialData("user", ownerId);
			historyObject.put("by", ownerPartialData != null ? ownerPartialData : ownerId);
			historyObject.put("operation", row.get("OPERATION"));
			historyObject.put("className", getClassName(row));
			historyObject.put("operation_name", getOperationName(row));
			historyObject.put("diff",diffArray);
			// SLA log ids are included only when the current user passes the technician check.
			if (HdServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
				historyObject.put("sla_log_id", row.get("SLALOGID"));
				historyObject.put("fr_sla_log_id", row.get("FR_SLALOGID"));
			}
			String operation = (String) row.get("OPERATION");
			// Chat operations always get a description, even when the column is null. Other rows
			// without a description get the literal string "null".
			if ((row.get("DESCRIPTION") != null) || operation.equals("CHAT_CREATE") || operation.equals("CHAT_CONVERSATION")) {
				historyObject.put("description", getHistoryDescription(row, bnd));
			} else {
				historyObject.put("description", "null");
			}
			historyObject.put("time", SDPAPIUtil.getDateTimeObject(operationTime));
			String date = ServiceDeskUtil.getDateAsString(userId,new Long(operationTime),"N/A",true);
			String time = ServiceDeskUtil.getTimeOnlyAsString(userId, new Long(operationTime),"N/A");
			JSONObject client_time_Object =new JSONObject();
			client_time_Object.put("date",  date);
			client_time_Object.put("time",  time);
			historyObject.put("client_time", client_time_Object);
			JSONObject integrationKeyPartialData = getHistoryPartialData("integration_key", integrationKeyId);
			historyObject.put("integration_key", integrationKeyPartialData != null ? integrationKeyPartialData : row.get("INTEGRATIONKEYID"));
			return historyObject;
		}
		return null;
	}

	/**
	 * Returns null for null input or for any lookup failure, which is logged at FINE, so callers
	 * can fall back to the raw id.
	 */
	private JSONObject getHistoryPartialData(String entityName, Long entityId) {
		if (entityName == null || entityId == null) {
			return null;
		}
		try {
			return SDPAPIUtil.getRefEntityPartialData(Entity.getByName(entityName), entityId);
		} catch (Exception ex) {
			logger.log(Level.FINE, "Unable to fetch partial data for history entity {0} with id {1}", new Object[]{entityName, entityId});
			return null;
		}
	}

}
