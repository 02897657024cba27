/*
 * Builds the JSON history view of one request. The request's WorkOrderHistory rows are loaded,
 * sorted by OPERATIONTIME, together with all of their WorkOrderHistoryDiff rows. Each row becomes
 * an entry holding a localized operation label, an icon class, a description and a list of field
 * diffs, or it is dropped when the current user may not see it. getRequestHistoryResponse starts
 * the flow, and iterateHistoryRowsForJson runs getHistoryDiff (built on createDiffObject and
 * getFieldName) before createHistoryObject (built on isTechnician, getOperationName, getClassName
 * and getHistoryDescription) for each row. Visibility and many values depend on the user type that
 * ServiceDeskUtil reports, and workflow entries keep JSON descriptions that
 * populateWorkFlowHistory expands.
 */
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
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import java.util.MissingResourceException;
import com.adventnet.servicedesk.utils.DBUtilities;
import java.util.HashMap;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.servicedesk.common.StringUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.servicedesk.project.util.ProjectHistoryUtils;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpai.utils.RequestZiaParser;
import com.calvodex.servicedesk.sdpai.utils.ZiaParser;
import com.calvodex.servicedesk.translation.TranslationUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * No instance fields are declared, so every method works only on its arguments and the static
 * members. One shared instance from getInstance can therefore serve every caller. Subclasses can
 * change behaviour by overriding the protected and public methods.
 */
public class RequestHistoryUtils {

	/**
	 * Receives the SEVERE and FINE messages written when lookups fail, such as partial-data
	 * fetches, conversation lookups, association checks and missing resource keys.
	 */
	private static Logger logger = Logger.getLogger(RequestHistoryUtils.class.getName());
	/**
	 * Separate logger for workflow history. It records operation codes that have no display key
	 * and workflow descriptions that are not valid JSON or have no "details" array.
	 */
	private static final WFLogger WF_LOGGER = WFLogger.getLogger(RequestHistoryUtils.class.getSimpleName());
	/**
	 * Singleton that getInstance sets on its first call. It can hold whatever object
	 * ServiceDeskUtil.getUtilClassInstance returns for the "REQUESTHISTORYUTIL" key, cast to this
	 * class.
	 */
	private static RequestHistoryUtils requestUtil = null;
	/**
	 * Created by getInstance together with the singleton. The fallback path creates it again when
	 * the lookup fails.
	 */
	private static MessageUtil messageUtil = null;
	
	/**
	 * Key names of the ShareRequest history JSON. getHistoryDiff reads the same keys as string
	 * literals, so renaming a constant does not change what is parsed.
	 */
	public static final String USER_SCOPE = "user_scope";
	public static final String TECH_COMMENTS = "technician_comments";
	public static final String USER_COMMENTS = "user_comments";
	public static final String TECHNICIAN = "technicians";
	public static final String USER = "users";

	/**
	 * Value of OPERATION_INVOKE in a SCRIPT or custom_function description that selects the
	 * business-rule wording. getHistoryDiff compares against the literal, not this constant.
	 */
	public static final String BUSINESS_RULE_WORKFLOW = "BUSINESS_RULE_WORKFLOW";
	public static final String CUSTOM_TRIGGER_WORKFLOW = "CUSTOM_TRIGGER_WORKFLOW";

	/**
	 * Lazy singleton accessor, synchronized so that concurrent first calls cannot create two
	 * instances. Once requestUtil is non-null, later calls return it without looking it up again.
	 * The exception path can replace an instance only during the first call.
	 */
	public static synchronized RequestHistoryUtils getInstance() {
		try {
			if (requestUtil == null) {
				// ServiceDeskUtil's own instance is obtained before the lookup. Its return value
				// is not used here.
				ServiceDeskUtil.getInstance();
				// The registered class may replace this implementation. When the lookup returns
				// null, a plain instance is created. When the cast fails, the ClassCastException
				// is caught below and also ends in a plain instance.
				requestUtil = (RequestHistoryUtils) ServiceDeskUtil.getUtilClassInstance("REQUESTHISTORYUTIL", null);
				if (requestUtil == null) {
					requestUtil = new RequestHistoryUtils();
				}
				// Set only inside the first-call block, so a later getInstance call does not
				// replace the message utility.
				messageUtil = new MessageUtil();
			}
		} catch (Exception e) {
			// Any exception from the lookup or the cast leaves a plain instance. Later calls find
			// it non-null and return it without trying the lookup again.
			requestUtil = new RequestHistoryUtils();
			messageUtil = new MessageUtil();
		}
		return requestUtil;
	}

	/**
	 * Builds the V3 API style history response of a request.
	 */
	public JSONObject getRequestHistoryResponse(Long requestId, JSONObject listInfoJson) throws Exception {
		// A null list info becomes an empty object, so the sort order is read and written without
		// null checks. The normalized order is written back into the caller's object before the
		// query runs, so iterateHistoryRowsForJson reads the same value again. For example "A"
		// becomes "asc" with ascending OPERATIONTIME, while a missing or "D" value becomes "desc".
		listInfoJson = listInfoJson != null ? listInfoJson : new JSONObject();
		String normalizedSortOrder = normalizeV3SortOrder(listInfoJson.optString("sort_order"));
		listInfoJson.put("sort_order", normalizedSortOrder);
		boolean isAscending = "asc".equals(normalizedSortOrder);
		// The boolean only sets the sort direction of the single OPERATIONTIME sort column. The
		// response array keeps the rows in that order because entries are appended while
		// iterating.
		SelectQueryImpl sql = getRequestHistorySQL(requestId, isAscending);
		Criteria crit = sql.getCriteria();
		sql.setCriteria(crit);
		// Localizes labels for the current user. The same bundle is passed to every formatting
		// method that builds the entries.
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		// The DataObject has no WorkOrderHistory table when no row matched the request id. An
		// empty history array is returned with a list_info for page 1 and zero counts, without
		// loading any diff rows.
		if (!dob.containsTable("WorkOrderHistory")) {
			JSONObject response = new JSONObject();
			SDPBaseForm form = new SDPBaseForm();
			form.updateListInfo(1L, 0L, 0L, null, null, null, isAscending, null);
			// The form may return no list info. An empty object is used instead so that sort_order
			// can still be stored in the response.
			JSONObject responseListInfo = form.getListInfoJson() != null ? form.getListInfoJson() : new JSONObject();
			responseListInfo.put("sort_order", normalizedSortOrder);
			response.put("history", new JSONArray());
			response.put("list_info", responseListInfo);
			return response;
		} else return iterateHistoryRowsForJson(dob, String.valueOf(requestId), bnd, listInfoJson);
	}

	/**
	 * Loads the diff rows of every loaded history row in one query, so the per-entry loop filters
	 * them in memory instead of querying once per entry. It is only called after the caller has
	 * found the WorkOrderHistory table, so at least one HISTORYID is collected.
	 */
	private DataObject getHistoryDiffDO(DataObject historyDO) throws Exception {
		ArrayList historyids= new ArrayList();
		Iterator itr = historyDO.get("WorkOrderHistory", "HISTORYID");
		while (itr.hasNext()) {
			historyids.add(itr.next());
		}

		SelectQueryImpl historyDiffSQL = new SelectQueryImpl(new Table("WorkOrderHistoryDiff"));
		historyDiffSQL.addSelectColumn(Column.getColumn("WorkOrderHistoryDiff", "*"));
		// The criteria is built from the whole collected id array. iterateHistoryRowsForJson later
		// narrows the result again by a single HISTORYID for each entry.
		historyDiffSQL.setCriteria(new Criteria(Column.getColumn("WorkOrderHistoryDiff","HISTORYID"),historyids.toArray(),8));
		DataObject historyDiffDO = DataAccessUtil.getInstance().get(historyDiffSQL);
		return historyDiffDO;
	}
	
	/**
	 * Selects every column of WorkOrderHistory for one WORKORDERID, sorted by OPERATIONTIME in the
	 * given direction. Entries with equal times come back in whatever order the query returns
	 * them.
	 */
	private SelectQueryImpl getRequestHistorySQL(Long requestId, boolean isAscending) throws JSONException {
		SelectQueryImpl sql = new SelectQueryImpl(new Table("WorkOrderHistory"));
		sql.addSelectColumn(Column.getColumn("WorkOrderHistory", "*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("WorkOrderHistory", "OPERATIONTIME"), isAscending));
		// The request id is the only filter. Visibility filtering happens later in Java, in
		// getHistoryDiff and createHistoryObject.
		Criteria crit = new Criteria(Column.getColumn("WorkOrderHistory","WORKORDERID"),requestId,0);
		sql.setCriteria(crit);
		return sql;
	}
	
	/**
	 * Turns the loaded history rows into the response. For each row it selects that row's diff
	 * rows, builds the diff array with getHistoryDiff and then the entry with createHistoryObject.
	 * getHistoryDiff must run first: createDiffObject can rewrite the row's OPERATION, for example
	 * NOTE diffs become NOTESCREATED, and the label, icon and visibility must see the rewritten
	 * value. A null diff array or a null entry skips the row.
	 */
	private JSONObject iterateHistoryRowsForJson(DataObject dob, String requestId, SDResourceBundle bnd, JSONObject listInfoJson)
			throws Exception {
		// Counts only the entries actually emitted, so list_info reflects filtering. For example,
		// with five rows where one UPDATE loses all its diffs and one SLA row is hidden from a
		// requester, the count is 3.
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
		// Request-level data is looked up once before the loop instead of once per row, and only
		// when there is at least one row.
		if (itr.hasNext()) {
			woRow = WorkOrderUtil.getInstance().getRequestRow("WorkOrder", Long.valueOf(requestId));
			// Only non-technicians need the template field set and the UDF aliases. For
			// technicians both stay null, and getHistoryDiff reads them only in its non-technician
			// branch.
			if (!"Technician".equals(ServiceDeskUtil.getInstance().getUserType()) && woRow != null) {
				// A request without TEMPLATEID is treated as template id 0L for the name lookup.
				Long reqTmplId = woRow.get("TEMPLATEID") != null ? (Long) woRow.getLong("TEMPLATEID") : 0L;
				String templateName = WOTemplateUtil.getInstance().getTemplateName(reqTmplId);
				// Holds the fields that the request's template shows to requesters. getHistoryDiff
				// hides a changed field that is not in this set from non-technicians.
				templateFieldSet = WOTemplateUtil.getInstance().getTemplateFieldSet(templateName,"Requester");
				udfDO = RequestTemplateCacheUtil.getInstance().getAllRequestUDFDOFromCache();
			}
		}
		while (itr.hasNext()) {
			Row row = (Row) itr.next();
			// Restricts the preloaded diff rows to the current HISTORYID, so each entry sees only
			// its own column changes.
			Criteria crit=new Criteria(Column.getColumn("WorkOrderHistoryDiff","HISTORYID"),row.get("HISTORYID"),0);
			Iterator itr1 = historyDiffDO.getRows("WorkOrderHistoryDiff",crit);
			JSONArray diffArray = getHistoryDiff(itr1, row, bnd, requestId, templateFieldSet, udfDO, woRow);
			// getHistoryDiff returns null only for an UPDATE whose diffs were all filtered out.
			// Such an entry is dropped entirely, not shown with an empty diff.
			if (diffArray != null) {
				JSONObject historyObject = createHistoryObject(row, diffArray, bnd);
				// A null entry means the operation is hidden from the current user, or it is a
				// TECHNICIANMARKING entry other than a work-timer start or stop. It is neither
				// added nor counted.
				if (historyObject != null) {
					historyArray.put(SDPAPIV2Util.getInstance().validateJsonAttributeValue(historyObject));
					row_count++;
				}
			}
		}
		// The sort order is normalized again here because this method also accepts a null list
		// info. In that case the list info reports "desc".
		String normalizedSortOrder = normalizeV3SortOrder(listInfoJson != null ? listInfoJson.optString("sort_order") : "");
		boolean his_sort = "asc".equals(normalizedSortOrder);
		// Page 1, with the emitted entry count used as both total and count, so everything is
		// returned as a single page.
		form.updateListInfo(1l,row_count,row_count,null,null,null,his_sort,null);
		JSONObject response =new JSONObject();
		JSONObject responseListInfo = form.getListInfoJson() != null ? form.getListInfoJson() : new JSONObject();
		responseListInfo.put("sort_order", normalizedSortOrder);
		response.put("history", SDPAPIV2Util.getInstance().validateJsonAttributeValue(historyArray));
		response.put("list_info", responseListInfo);
		return response;
    }
	
	/**
	 * Maps "A" or "asc" in any case to "asc" and every other value to "desc".
	 * equalsIgnoreCase(null) is false, so a null input also gives "desc". For example "ASC" and
	 * "a" give "asc", while "descending" gives "desc".
	 */
	private String normalizeV3SortOrder(String sortOrder) {
		return ("A".equalsIgnoreCase(sortOrder) || "asc".equalsIgnoreCase(sortOrder)) ? "asc" : "desc";
	}
	
	/**
	 * Builds one response entry, or returns null when the row must not be shown. A
	 * TECHNICIANMARKING row is kept only for the two work-timer messages. Visibility is decided by
	 * isTechnician, and then the entry is filled with the ids, partial data, labels, description,
	 * times and the diff array that was passed in.
	 */
	protected JSONObject createHistoryObject(Row row, JSONArray diffArray, SDResourceBundle bnd) throws Exception{
		if(row.get("OPERATION").toString().equals("TECHNICIANMARKING")){
			// DESCRIPTION stores JSON with its quotes escaped as &quot;, so they are restored
			// before parsing. A missing "message" key makes get throw a JSONException, which
			// propagates out of the history build.
			JSONObject jsonObject = new JSONObject(row.get("DESCRIPTION").toString().replaceAll("&quot;","\""));
			if(!jsonObject.get("message").toString().equalsIgnoreCase("REQ_WORKTIMER_STARTED") && !jsonObject.get("message").toString().equalsIgnoreCase("REQ_WORKTIMER_STOPPED")){
				return null;
			}
		}
		// Despite its name, isTechnician answers whether the current user may see this entry.
		// Requesters reach the code below for the operations it allows.
		if (isTechnician(bnd, row)) {
			JSONObject historyObject = new JSONObject();
			Long userId = HdServiceDeskUtil.getInstance().getUserId();
			String operationTime=row.get("OPERATIONTIME").toString();
			historyObject.put("id", row.get("HISTORYID"));
			Long requestId = (Long) row.get("WORKORDERID");
			Long ownerId = (Long) row.get("OPERATIONOWNERID");
			// INTEGRATIONKEYID is converted through its string form into a Long, so any stored
			// numeric type is accepted. A null column gives null and no partial-data lookup.
			Long integrationKeyId = row.get("INTEGRATIONKEYID") != null ? Long.valueOf(String.valueOf(row.get("INTEGRATIONKEYID"))) : null;

			// Partial data replaces the bare ids where it can be fetched. Otherwise the raw id is
			// stored, so "requests" and "by" are either an object or a number.
			JSONObject requestPartialData = getHistoryPartialData("request", requestId);
			historyObject.put("requests", requestPartialData != null ? requestPartialData : requestId);
			JSONObject ownerPartialData = getHistoryPartialData("user", ownerId);
			historyObject.put("by", ownerPartialData != null ? ownerPartialData : ownerId);
			historyObject.put("operation", row.get("OPERATION"));
			historyObject.put("className", getClassName(row));
			historyObject.put("operation_name", getOperationName(row));
			historyObject.put("diff",diffArray);
			// SLA log ids are added only when this user id passes isTechnicianCheck, which is a
			// separate check from the user type used for visibility.
			if (HdServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
				historyObject.put("sla_log_id", row.get("SLALOGID"));
				historyObject.put("fr_sla_log_id", row.get("FR_SLALOGID"));
			}
			String operation = (String) row.get("OPERATION");
			// Chat operations get a description even without DESCRIPTION because
			// getHistoryDescription returns fixed labels for them before reading the column. Every
			// other operation is only formatted when DESCRIPTION is non-null.
			if ((row.get("DESCRIPTION") != null) || operation.equals("CHAT_CREATE") || operation.equals("CHAT_CONVERSATION")) {
				historyObject.put("description", getHistoryDescription(row, bnd));
			} else {
				// A missing description is sent as the text "null", the same placeholder that the
				// diff entries use.
				historyObject.put("description", "null");
			}
			// "time" is built from the raw OPERATIONTIME value. "client_time" splits the same
			// instant into date and time strings formatted for this user, with "N/A" as the
			// fallback.
			historyObject.put("time", SDPAPIUtil.getDateTimeObject(operationTime));
			// operationTime is the string form of the stored value, so new Long parses it back
			// into epoch-style milliseconds.
			String date = ServiceDeskUtil.getDateAsString(userId,new Long(operationTime),"N/A",true);
			String time = ServiceDeskUtil.getTimeOnlyAsString(userId, new Long(operationTime),"N/A");
			JSONObject client_time_Object =new JSONObject();
			client_time_Object.put("date",  date);
			client_time_Object.put("time",  time);
			historyObject.put("client_time", client_time_Object);
			JSONObject integrationKeyPartialData = getHistoryPartialData("integration_key", integrationKeyId);
			// Falls back to the raw INTEGRATIONKEYID column when no partial data is found,
			// including when the key is null.
			historyObject.put("integration_key", integrationKeyPartialData != null ? integrationKeyPartialData : row.get("INTEGRATIONKEYID"));
			return historyObject;
		}
		return null;
	}

	/**
	 * Returns null for a null name or id without calling the API. Any exception during the lookup
	 * is logged at FINE and also gives null, so createHistoryObject stores the raw id instead of
	 * failing the whole history.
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

	/**
	 * Decides whether the current user may see this history entry; the name does not describe
	 * this. Technicians pass every check except the association test, which also hides the entry
	 * from technicians when the module lookup throws. Non-technicians lose listed operations,
	 * WORKFLOW_ entries, approval entries unless ShowApprovalTab is "true", failed notifications,
	 * sentiment entries, private conversations and association entries. Task entries follow
	 * canRequesterViewTasks. The lookup sets are rebuilt on every call.
	 */
	protected boolean isTechnician(SDResourceBundle bnd,Row row)throws Exception
	{

		//Role of the logged in user; entries restricted to technicians are hidden from other user types.
		String sdUserType = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserType();
		//Operations whose history entries are shown only to technicians.

		String operation = (String) row.get("OPERATION");
		// Used only as a set through has(). The "1" values are never read.
		JSONObject operations = new JSONObject();
		operations.put("EDITORCHANGED", "1");
		operations.put("SLA", "1");
		operations.put("SOLUTIONASSOCIATION", "1");
		operations.put("SOLUTIONDISSOCIATION", "1");
		operations.put("UPDATE_SOLUTIONASSOCIATION", "1");
		operations.put("NOTESDELETED", "1");
		operations.put("NOTESUPDATE", "1");
		operations.put("NOTESCREATED", "1");
		operations.put("NOTES_ATT_ADD", "1");
		operations.put("NOTES_ATT_DELETE", "1");
		operations.put("UPDATE_CONVTYPE", "1");
		operations.put("UPDATE_NOTIFYTYPE", "1");
		operations.put("ACTION", "1");
		operations.put("ACTION RESULT", "1");
		operations.put("APPLIED_BUSINESS_RULE", "1");
		operations.put("custom_function", "1");
		operations.put("FCR", "1");
		operations.put("STOPTIMER", "1");
		operations.put("STARTTIMER", "1");
		operations.put("MERGEWITH", "1");
		operations.put("LINKREQUEST", "1");
		operations.put("LINKREQUESTTO", "1");
		operations.put("LINKREQUESTFROM", "1");
		operations.put("DELINKREQUESTTO", "1");
		operations.put("DELINKREQUESTFROM", "1");
		operations.put("DELINKREQUEST", "1");
		operations.put("ADDREQUESTDEPENDENCY", "1");
		operations.put("DELETEREQUESTDEPENDENCY", "1");
		operations.put("UPDATE_requestworklog", "1");
		operations.put("DELETE_requestworklog", "1");
		operations.put("DELETE_checklist", "1");
		operations.put("ADD_checklist", "1");
		operations.put("UPDATE_checklist", "1");
		operations.put("DELETE_checklist_item", "1");
		operations.put("UPDATE_checklist_item", "1");
		operations.put("ADD_requestworklog", "1");
		operations.put("ADD_requestResponse", "1");
		operations.put("FR_SLA", "1");
		operations.put("ShareRequest","1");
		operations.put("SCRIPT","1");
		operations.put("life_cycle","1");
		operations.put("LIFE_CYCLE_FAILURE","1");
		operations.put("TAG_ADDED","1");
		operations.put("TAG_REMOVED","1");
		operations.put("OLA_VIOLATION","1");
		operations.put("SMS_NOTIFICATION_RESULT", "1");
		operations.put("EMAIL_NOTIFICATION_RESULT", "1");
		operations.put("NOTIFICATION_ACTION_RESULT", "1");

		//Below are operations related to Approvals
		JSONObject ApprovalOperations = new JSONObject();
		// Approval operations are hidden from non-technicians unless ShowApprovalTab returns
		// "true", compared without regard to case.
		ApprovalOperations.put("ADDREQAPPROVAL", "1");
		ApprovalOperations.put("REQAPPROVAL", "1");
		ApprovalOperations.put("REQAPPROVALERROR", "1");
		ApprovalOperations.put("ApprovalReminder", "1");
		ApprovalOperations.put("ApprovalClarificationReminder", "1");
		ApprovalOperations.put("Approve", "1");
		ApprovalOperations.put("Reject", "1");
		ApprovalOperations.put("RESENDAPPROVAL", "1");
		ApprovalOperations.put("DELETEAPPROVAL", "1");

		//Below are operations related to Approvals (Requesters may be allowed to view based on config)
		ArrayList<String> approvalClarifOperations = new ArrayList<String>();
		approvalClarifOperations.add("ADD_CLARIFICATION");
		approvalClarifOperations.add("UPDATE_CLARIFICATION");
		approvalClarifOperations.add("ADD_REPLY");
		approvalClarifOperations.add("UPDATE_REPLY");
		approvalClarifOperations.add("MARK_AS_RESOLVED");
		approvalClarifOperations.add("MARK_AS_PENDING");
		
		//Below are the request fields which will be removed from requester history
		JSONObject fields = new JSONObject();
		// The keys are label texts localized in the user's bundle, not column codes. The
		// non-technician check compares the raw operation code against these texts.
		fields.put(bnd.getString("sdp.request.closurecode"), "1");
		fields.put(bnd.getString("sdp.request.closurecomments"), "1");
		fields.put(bnd.getString("request.fcr"), "1");
		fields.put(bnd.getString("sdp.inventory.workstation.scan.note"), "1");

		//Below are operations related to Requesters (Requesters may be allowed to view based on config)
		JSONObject taskOperations = new JSONObject();
		taskOperations.put("ADD_requesttask", "1");
		taskOperations.put("DELETE_requesttask", "1");
		
		// Only the exact user type "Technician" skips this block. Every other type, requesters
		// included, is filtered here.
		if(!sdUserType.equals("Technician"))
		{
			// Any operation starting with WORKFLOW_ is hidden from non-technicians, whatever comes
			// after the prefix.
			if((operations.has(operation)) ||(fields.has(operation)) || operation.startsWith("WORKFLOW_"))
			{
				return false;
			}
		}
		if(ApprovalOperations.has(operation) && !sdUserType.equals("Technician") && !"true".equalsIgnoreCase(ServiceDeskUtil.getInstance().getShowApprovalTab())){
			return false;
		}
		else if(approvalClarifOperations.contains(operation) && "Requester".equals(sdUserType) && !ServiceDeskUtil.getInstance().getUserIdFromAPIContext().equals(WorkOrderUtil.getInstance().getWorkOrderRequesterID(row.getLong("WORKORDERID"))) && !ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequestFeatures", "ShowApprovalTab")){
			// A requester sees clarification entries only when the user in the API context is the
			// request's requester or the RequestFeatures ShowApprovalTab global setting is on. The
			// requester comparison runs before the config lookup.
			return false;
		}

		else if(!operation.equals("REQ_CONVER") && !operation.startsWith("ZIA_REOPEN"))
		{
			if(taskOperations.has(operation) )
			{
				if(!sdUserType.equals("Technician"))
				{
					// Non-technicians see task additions and deletions only when
					// canRequesterViewTasks allows it for this request. Its answer is returned at
					// once, so the association check below is skipped.
					return TaskScopeUtils.getInstance().canRequesterViewTasks((Long) row.get("WORKORDERID"));
				}
			}
			else if(operation.contains("_FAILED") && RequestNotificationAPIUtil.getInstance().getTypeForNotificationHistory().containsValue(operation.split("_")[0])){
    				// A failed-notification code splits on "_" and checks its first part against
    				// the notification types. For example "REPLY_FAILED" checks "REPLY". Only
    				// technicians see such entries, and the return skips the association check.
    				return sdUserType.equals("Technician");
    			}
			else if(operation.startsWith("sentiment") && !sdUserType.equals("Technician")){
    				// Sentiment entries are hidden from non-technicians. Technicians fall through
    				// to the association check.
    				return false; 
    			}
		}
		else
		{
			// REQ_CONVER and the ZIA_REOPEN-prefixed operations are tied to a conversation whose
			// id is stored in DESCRIPTION. Non-technicians see them only when getConversationType
			// reports it as public.
			boolean isPublic = false;
			try {
				// DESCRIPTION must be numeric text. A null value or a failed lookup throws into
				// the catch below, and that leaves isPublic false.
				isPublic = ConversationUtil.getInstance().getConversationType(new Long(row.get("DESCRIPTION").toString()));
			} catch (Exception e) {
				// A failed lookup leaves the entry private, so non-technicians do not see it.
				logger.log(Level.SEVERE, "Conversation ID not found. Reason may be Conversation is splitted ");
			}
			if(!sdUserType.equals("Technician") && !isPublic)
			{
				return false;
			}
		}

		//Entries of association modules are shown only to technicians
		try
		{
			// The entity name is the text before the last underscore. For example
			// "child_request_association_add" gives "child_request_association". Operations
			// without an underscore skip this check.
			if (operation.contains("_")) {
				String entityName = operation.substring(0, operation.lastIndexOf("_"));
				SDModule moduleDetail = SDModuleUtil.getModuleDetails(entityName);
				// Association-module entries are shown only to technicians. For any other module
				// or a null detail, the entry stays visible.
				if (moduleDetail != null && "Association".equals(moduleDetail.getModuleEntityType()) && !("Technician".equals(sdUserType))) {
					return false;
				}
			}
		}
		catch(Exception ex)
		{
			// A failure while looking up the module hides the entry from every user type,
			// technicians included.
			logger.log(Level.SEVERE,"Exception while checking if the entity is association in history", ex);
			return false;
		}
		return true;
	}


	/**
	 * Produces the text of the entry's "description". The default is the string "null" for
	 * operations that are not listed. Chat operations return fixed labels before DESCRIPTION is
	 * read. Every other operation needs a non-null DESCRIPTION, which createHistoryObject
	 * guarantees by only calling here in that case.
	 */
	private String getHistoryDescription(Row historyRow, SDResourceBundle bnd) throws JSONException {
		String desc = "null";
		String operation = historyRow.get("OPERATION").toString();
		if(operation.equals("CHAT_CONVERSATION")){
			desc = bnd.getString("chat.history.conv_create");
			return desc;
		}
		if(operation.equals("CHAT_CREATE")){
			desc = bnd.getString("chat.history.req_create");
			return desc;
		}
		String description = historyRow.get("DESCRIPTION").toString();
		if ((operation.equals("LINKREQUESTFROM") || operation.equals("LINKREQUESTTO")|| operation.equals("DELINKREQUESTTO")||operation.equals("DELINKREQUESTFROM")) && description.contains("COMMENTS")) {
			// Keeps everything after the first "COMMENTS :" marker, so a later marker inside the
			// comment stays part of the text. For example "x COMMENTS :see A COMMENTS :B" gives
			// "see A COMMENTS :B".
			String comment=(historyRow.get("DESCRIPTION").toString().split("COMMENTS :",2))[1];
			desc=comment;
		}
		else if (operation.equals("REQHOLD") || operation.equals("REQUNHOLD") || "CANCELLED".equals(operation)) {
			desc = description;
		} else if (operation.equals("TECHNICIANMARKING")) {
			// Work-timer entries show the JSON "content" value. Without that key the description
			// stays "null".
			JSONObject jsonObject = new JSONObject(description.replaceAll("&quot;", "\""));
			if (jsonObject.has("content")) {
				desc = jsonObject.get("content").toString();
			}
		} else if(operation.equals("SERVICE_TO_INCIDENT")){
    			desc =  description;
    		} else if (operation.contains("_FAILED") && RequestNotificationAPIUtil.getInstance().getTypeForNotificationHistory().containsValue(operation.split("_FAILED")[0])) {
			// For a failed notification, the operation label comes from getOperationName, and the
			// text is formatted through "email.sms.sent". If getOperationName throws, the stack
			// trace is printed and the message is built with an empty operation name.
			String performedOperation = "";
			try {
				performedOperation = getOperationName(historyRow);
			} catch (Exception e) {
				e.printStackTrace();
			}
    			desc = bnd.getString("email.sms.sent", new Object[]{performedOperation});
    		} else if (operation.equals("REOPEN") || operation.equals("COMPLETED") || operation.equals("RESOLVED")) {
			if (description != null && !description.equals("")) {
				// Some resolve descriptions hold resource keys instead of text. These two known
				// keys are replaced by their localized messages, and any other text is shown as
				// stored.
				if(operation.equals("RESOLVED") && description.trim().equals("sdp.tasks.parentrequest.closedescription")){
					description = bnd.getString("sdp.tasks.parentrequest.closedescription");
				}
				else if(operation.equals("RESOLVED") && description.trim().equals("all.associated.checklists.verified")){
					description = bnd.getString("all.associated.checklists.verified");
				}
		    		desc = description;
			}
		} else if(operation.equals("ONHOLDSCHEDULE")) {
    			// For ONHOLDSCHEDULE, the &quot;-escaped JSON is restored and parsed. Its REASON
    			// is shown, and an absent or JSON-null REASON leaves "null".
    			JSONObject jsonObject = new JSONObject(historyRow.get("DESCRIPTION").toString().replaceAll("&quot;", "\""));
    			if(!jsonObject.isNull("REASON")) desc = (String) jsonObject.get("REASON");
    		}else if(operation.equals("CLOSE")) {
			// A CLOSE description that is blank or equal to the parent-request key shows the
			// localized parent-close text. The checklist key shows its message, and anything else
			// is shown as stored.
			if(description != null && !"".equals(description.trim()) && !(description.trim().equals("sdp.tasks.parentrequest.closedescription"))){
				if("all.associated.checklists.verified".equals(description)) {
    					desc = bnd.getString("all.associated.checklists.verified");
    				} else {
			desc = description;
    				}
			}else{
				desc = bnd.getString("sdp.tasks.parentrequest.closedescription");
			}
		}
		else if (operation.equals("UPDATE_CONVTYPE") || operation.equals("UPDATE_NOTIFYTYPE")) {
		    	desc = description;
		}
		else if (operation.equals("UPDATE") && description != null) {
			desc = description;
		}
		else if (operation.equals("SCRIPT") && description != null) {
			// For SCRIPT, the JSON MESSAGE is tried as a resource key. If no such key exists, the
			// MissingResourceException is logged and the raw message is kept.
			JSONObject scriptHistoryJSON = new JSONObject((String) historyRow.get("DESCRIPTION"));
			desc = scriptHistoryJSON.optString("MESSAGE");
			try {
				desc = bnd.getString(desc);
			} catch (MissingResourceException e) {
				logger.log(Level.SEVERE, "Given description is not a resource property key");
			}
		}
		else if (operation.equals("ATT_DELETE") && description != null) {
			desc = description;
		}
		else if (operation.equals("ATT_ADD") && description != null) {
			desc = description;
		}
		else if("RECOMMEND_TEMPLATE".equals(operation)){
    			// Template recommendations show no description text. The template name is added as
    			// a diff entry by getHistoryDiff instead.
    			desc = "";
    		}
		else if("ADD_requesttask".equals(operation)){
    			// Task additions return the stored text directly instead of going through the
    			// shared return.
    			return description;
		}
		else if ("CREATED_BY_PARSER".equals(operation)) {
			// DESCRIPTION decides which label fills the creation message: "EMAILCOMMAND", in any
			// case, selects the mail-parser tooltip key and anything else selects the parser key.
			desc = bnd.getString("zia.request.history.create", new String[]{bnd.getString("EMAILCOMMAND".equalsIgnoreCase(description) ? "sdp.admin.email.mailparser.tooltip" : "zia.parser")});
		}
		return desc;
	}

/**
 * Turns rows from request history into localized operation labels.
 */
	// Maps a request history operation code to its display resource key and returns the localized text.
	public String getOperationName(Row row) throws Exception {
		// A new bundle for the current user is built on every call, separate from the bundle that
		// createHistoryObject holds. Each branch picks a resource key, and the final getString
		// localizes it. Operations not listed use their own code as the key. Failed notifications
		// return a formatted message early.
		SDResourceBundle bnd=new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		String operation = (String)row.get("OPERATION"); 
		String dispOpn = "";//NO I18N 
		if(operation.equals("CREATE") || operation.equals("CREATED_BY_PARSER")) {//NO I18N
			dispOpn = "sdp.requests.history.created";//NO I18N
		}
		else if(operation.equals("IMPORT_CREATE")) {
			dispOpn = "requests.import.history.created";//NO I18N
		}
		else if (operation.equals("CHAT_CONVERSATION") || operation.equals("CHAT_CREATE")) {
			dispOpn = "sdp.dc.dcmenu.tools.chat";//NO I18N
		} else if(operation.equals("NOTESCREATED")) {//NO I18N
			dispOpn = "common.notescreated";//NO I18N
		} else if(operation.equals("NOTESDELETED")) {//NO I18N
			dispOpn = "common.notesdeleted";//NO I18N
		} else if(operation.equals("NOTESUPDATE")) {//NO I18N
			dispOpn = "common.notesupdate";//NO I18N
		}
		else if(operation.equals("DELETE")){//NO I18N
			dispOpn = "sdp.itil.propview.deleted";//NO I18N
		}
		else if(operation.equals("REOPEN") || operation.startsWith("ZIA_REOPEN_VALID")) {//NO I18N
			dispOpn = "sdp.reports.request.reopenstatus";//NO I18N
		}
		else if(operation.startsWith("ZIA_REOPEN_NOISE") || operation.startsWith("ZIA_REOPEN_UNKNOWN") || operation.startsWith("ZIA_REOPEN_NONEWTICKET")){//NO I18N
			dispOpn = "zia.reopen.history";//NO I18N
		}
		else if(operation.equals("UPDATE") || operation.equals("SERVICE_TO_INCIDENT") || operation.equals("ASSIGN") || operation.equals("DISSOCIATED") || operation.equals("EDITORCHANGED") || operation.startsWith("ZIA_SUGGESTION") || operation.equals("UPDATE_OVER_MISSED_FILE")) {//NO I18N
			dispOpn = "sdp.requests.history.updated";//NO I18N
		}
		else if(operation.equals("CHANGE_ASSOCIATED")) {//NO I18N
			dispOpn = "sdp.requests.history.change.association.added.operation";//NO I18N
		}
		else if(operation.equals("CHANGE_DISSOCIATED")) {//NO I18N
			dispOpn = "sdp.requests.history.change.association.deleted.operation";//NO I18N
		}
		else if(operation.equals("UPDATE_CONVTYPE") || operation.equals("UPDATE_NOTIFYTYPE")) {
			dispOpn = "request.conversationtypechanged";//NO I18N
		}
		else if(operation.equals("INTERMEDIATE_UPDATE")) {//NO I18N
			dispOpn = "sdp.requests.history.updated.intermediate";//NO I18N
		} 
		else if(operation.equals("CLOSE")) {//NO I18N
			dispOpn = "sdp.requests.history.closed";//NO I18N
		}
		else if(operation.equals("CANCELLED")) {//NO I18N
			dispOpn = "sdp.status.cancelled";//NO I18N
		}
		else if(operation.equals("REQUESTING_CANCEL")) {//NO I18N
			dispOpn = "sdp.requesting.cancel" ;
		}
		else if(operation.equals("REQUESTING_REVOKE_CANCEL")) {//NO I18N
			dispOpn = "sdp.revoke.cancel" ;
		}
		else if(operation.equals("RESOLVED")) {//NO I18N
			dispOpn = "sdp.requests.common.resolved";//NO I18N
		}
		else if(operation.equals("COMPLETED")) {//NO I18N
			dispOpn = "sdp.requests.history.completed";//NO I18N
		}
		else if(operation.equals("COPY")) {//NO I18N
			dispOpn = "sdp.requests.history.copied";//NO I18N
		}
		else if(operation.equals("ACTION")) {//NO I18N
			dispOpn = "common.action";//NO I18N
		} 
		else if(operation.equals("ACTION RESULT")) {//NO I18N
			dispOpn = "request.action_result";//NO I18N
		} 
		else if(operation.equals("FCR")) {//NO I18N
			dispOpn = "request.fcr";//NO I18N
		} 
		else if(operation.equals("RESOLUTION ADD")) {//NO I18N
			dispOpn = "sdp.requests.history.resolutionadded";//NO I18N
		} 
		else if(operation.equals("RESOLUTION UPDATE")) {//NO I18N
			dispOpn = "sdp.requests.history.resolutionupdated";//NO I18N
		} 
		else if(operation.equals("REPLY")) {//NO I18N
			dispOpn = "sdp.requests.common.reply";//NO I18N
		} 
		else if(operation.equals("RESEND")) {//NO I18N
			dispOpn = "sdp.requests.resend";//NO I18N
		}
		else if(operation.equals("FORWARD")) {//NO I18N
			dispOpn = "sdp.common.navigation.forward";//NO I18N
		}
		else if(operation.equals("REQAPPROVALERROR")) {//NO I18N
			dispOpn = "sdp.request.approval.submission";//NO I18N
		}
		else if(operation.equals("REQAPPROVAL")) {//NO I18N
			dispOpn = "sdp.approvals.initiated";//NO I18N
		}
		else if(operation.equals("ADDREQAPPROVAL")) {//NO I18N
			dispOpn = "sdp.approvals.added";//NO I18N		
		}
		else if(operation.equals("ApprovalReminder")) {//NO I18N
			dispOpn = "sdp.approval.reminder.request.history";//NO I18N	
		}
		else if(operation.equals("ApprovalClarificationReminder")) {//NO I18N
			dispOpn = "sdp.approval.clarification.reminder.request.history";//NO I18N	
		}
		else if(operation.equals("Approve")) {//NO I18N
			dispOpn = "approval.approved"; //NO I18N			
		}
		else if(operation.equals("Reject")) {//NO I18N
			dispOpn = "common.approvalreject";//NO I18N		
		}
		else if(operation.equals("RESENDAPPROVAL")) {//NO I18N
			dispOpn = "sdp.approvals.reinitiated";//NO I18N		
		}
		else if(operation.equals("DELETEAPPROVAL")) {//NO I18N
			dispOpn = "sdp.request.approval.deleteapproval";//NO I18N		
		}
		else if(operation.equals("SKIP_APPROVAL_STAGE") || operation.equals("SKIP_APPROVAL_LEVEL")) {//NO I18N
			dispOpn = "approval.stage.skip";//NO I18N		
		}
		else if(operation.equals("STOPTIMER")) {//NO I18N
			dispOpn = "sdp.request.approval.stoptimer";//NO I18N		
		}
		else if(operation.equals("STARTTIMER")) {//NO I18N
			dispOpn = "sdp.request.approval.starttimer";//NO I18N		
		}
		else if(operation.equals("REQHOLD")) {//NO I18N
			dispOpn = "sdp.requests.common.timerstopped";//NO I18N
		}
		else if(operation.equals("REQUNHOLD")) {//NO I18N
			dispOpn = "sdp.requests.common.timerstarted";//NO I18N
		}
		else if(operation.equals("SPLIT")) {
			dispOpn = "sdp.requests.history.split";//NO I18N
		}
		else if(operation.equals("SPLITTEDFROM")) {
			dispOpn = "sdp.requests.history.split";//NO I18N
		}
		else if(operation.equals("MERGEWITH") || operation.equals("MERGE")) {//NO I18N
			dispOpn = "sdp.requests.history.merged";//NO I18N
		}
		else if(operation.equals("RESTORE")) {//NO I18N
			dispOpn = "sdp.requests.history.restored";//NO I18N
		}
		else if(operation.equals("ONHOLDSCHEDULE")) {//NO I18N
			dispOpn = "common.statusupdated";//NO I18N
		}
		else if(operation.equalsIgnoreCase("LINKREQUEST") || operation.equalsIgnoreCase("LINKREQUESTTO") || operation.equalsIgnoreCase("LINKREQUESTFROM")) {//NO I18N
			dispOpn = "sdp.requests.view.linked.history";//NO I18N					
		}
		else if(operation.equalsIgnoreCase("DELINKREQUEST") || operation.equalsIgnoreCase("DELINKREQUESTFROM") || operation.equalsIgnoreCase("DELINKREQUESTTO")) {//NO I18N
			dispOpn = "sdp.requests.view.delinked.history";//NO I18N
		}		
		else if(operation.equals("ADD RESOURCES")) {//NO I18N			
			dispOpn = "common.add_resources";//NO I18N
		}
		else if(operation.equals("UPDATE RESOURCES")) {//NO I18N			
			dispOpn = "common.update_resources";//NO I18N
		}
		else if(operation.equals("RESOURCES PII DELETED")) {//NO I18N			
			dispOpn = "common.resource.pii.deleted";//NO I18N
		}
		else if(operation.equals("REQUEST PII DELETED")) {//NO I18N			
			dispOpn = "common.request.pii.deleted";//NO I18N
		}
		else if(operation.equals("ONBEHALFOF")) {//NO I18N			
			dispOpn = "sdp.requests.history.createdonbehalfof";//NO I18N
		}
		else if(operation.equals("SIGNOFF")) {//NO I18N
			dispOpn = "sdp.requests.history.signoff";//NO I18N
		}
		else if(operation.equals("ADDREQUESTDEPENDENCY")) {//NO I18N
			dispOpn = "sdp.requests.history.adddependency";//NO I18N
		}
		else if(operation.equals("DELETEREQUESTDEPENDENCY")) {//NO I18N
			dispOpn = "sdp.requests.history.removedependency";//NO I18N
		}
		else if(operation.contains("requestworklog") || operation.contains("requesttask")){
			if(operation.contains("DELETE")) {
				if(operation.contains("worklog")) {
					dispOpn = "sdp.project.history.taskworklogdelete0";//NO I18N;
				}
				else {
					dispOpn = "sdp.project.history.taskdelete";//NO I18N
				}
			}
			else if("UPDATE_requestworklog".equals(operation)){//NO I18N
					dispOpn="sdp.project.history.taskworklogupdated0";//NO I18N	
			}
			else if(operation.contains("ADD")){
				if(operation.contains("worklog")){
					dispOpn="common.worklogadded";//NO I18N
				}
				else {
					dispOpn="common.taskadded";//NO I18N
				}
			}
			else {
				dispOpn = operation;//NO I18N
			}
		} 
		else if (operation.equals("ADD_requestResponse")) {
			dispOpn = "request.respondeddatemarked";//NO I18N
		}	
		else if(operation.equals("FR_SLA")) {//NO I18N
			dispOpn = "sdp.request.firstresponseEscation";//NO I18N
		}
		else if(operation.equals("SLA")) {//NO I18N
			dispOpn = "sdp.request.resolutionEscation";//NO I18N
		}
		else if(operation.equals("ATT_DELETE")) {//NO I18N
			dispOpn = "sdp.solutions.attachments.deletedby";//NO I18N
		}
		else if(operation.equals("ATT_ADD")) {//NO I18N
			dispOpn = "sdp.solutions.attachments.addedby";//NO I18N
		}
		else if(operation.equals("NOTES_ATT_DELETE")) {//NO I18N
			dispOpn = "notes.attachment.deleted";//NO I18N
		}
		else if(operation.equals("NOTES_ATT_ADD")) {//NO I18N
			dispOpn = "notes.attachment.added";//NO I18N
		}
		else if(operation.equals("ASSOCIATE_PO")) {//NO I18N
			dispOpn = "common.poassociated";//NO I18N
		}
		else if(operation.equals("DETACH_PO")) {//NO I18N
			dispOpn = "common.podetached";//NO I18N
		}
		else if(operation.equals("ASSOCIATED_TO_PO")) {//NO I18N
			dispOpn = "common.reqassociated";//NO I18N
		}
		else if(operation.equals("DETACHED_FROM_PO")) {//NO I18N
			dispOpn = "common.reqdetached";//NO I18N
		}
		else if(operation.equals("DELETE_PO")) {//NO I18N
			dispOpn = "common.podelete";//NO I18N
		}
		else if(operation.equals("SLA_VIOLATION")) {//NO I18N
			dispOpn = "request.resolutionslaviolated"; //NO I18N
		}
		else if(operation.equals("FR_SLA_VIOLATION")) {//NO I18N
			dispOpn = "request.firstresponseslaviolated";//NO I18N
		}
		else if(operation.equals("ASSOCIATE_PR")) {//NO I18N
			dispOpn = "common.prassociated";//NO I18N
		}
		else if(operation.equals("ASSOCIATE_SR")) {//NO I18N
			dispOpn = "common.srassociated";//NO I18N
		}
		else if(operation.equals("DETACH_PR")) {//NO I18N
			dispOpn = "common.prdetached";//NO I18N
		}
		else if(operation.equals("DELETE_PR")) {//NO I18N
			dispOpn = "common.prdelete";//NO I18N
		}
		else if(operation.equals("ASSET_ASSOCIATED") || operation.equals("CI_ASSOCIATED")) {//NO I18N
			dispOpn = "common.assetassociated";//NO I18N
		}
		else if(operation.equals("ASSET_DETACHED") || operation.equals("CI_DETACHED")) {//NO I18N
			dispOpn = "common.assetdetached";//NO I18N
		}
		else if(operation.equals("ASSET_SET_TO_NULL") || operation.equals("CI_SET_TO_NULL")) {//NO I18N
			dispOpn = "common.assetdelete";//NO I18N
		}
		else if(operation.equals("CONF_ITEM_ASSOCIATED")) {//NO I18N
			dispOpn = "common.ciassociated";//NO I18N
		}
		else if(operation.equals("CONF_ITEM_DETACHED")) {//NO I18N
			dispOpn = "common.cidetached";//NO I18N
		}
		else if(operation.equals("CONF_ITEM_SET_TO_NULL")) {//NO I18N
			dispOpn = "common.cidelete";//NO I18N
		}
		else if(operation.equals("SPACE_ASSOCIATED")) {//NO I18N
			dispOpn = "common.spaceassociated";//NO I18N
		}
		else if(operation.equals("SPACE_DETACHED")) {//NO I18N
			dispOpn = "common.spacedetached";//NO I18N
		}
		else if(operation.equals("SPACE_SET_TO_NULL")) {//NO I18N
			dispOpn = "common.spacedelete";//NO I18N
		}
		else if(operation.equals("REQ_CONVER")) {//NO I18N
			dispOpn = "sdp.request.history.conversation";//NO I18N
		}
		else if(operation.equals("REQ_CONV_DEL")) {//NO I18N
			dispOpn = "conversations.delete.success";//NO I18N
		}
		else if(operation.equals("ShareRequest")) {//NO I18N
			dispOpn = "request.sharerequest";//NO I18N
		}
		else if(operation.equals("TECHNICIANMARKING")) {//NO I18N
			// DESCRIPTION holds HTML-escaped JSON. "&quot;" is turned back into quotes before
			// parsing. A missing "message" key makes JSONObject.get throw. Any other message
			// leaves dispOpn unset.
			JSONObject jsonObject=new JSONObject(row.get("DESCRIPTION").toString().replaceAll("&quot;", "\""));//NO I18N 
			if(jsonObject.get("message").toString().equalsIgnoreCase("REQ_WORKTIMER_STARTED")) {//NO I18N 
				dispOpn = "common.worktimerstarted";//NO I18N
			}
			else if(jsonObject.get("message").toString().equalsIgnoreCase("REQ_WORKTIMER_STOPPED")) {//NO I18N 
				dispOpn = "common.worktimerstopped";//NO I18N
			}
		}
		else if(operation.equals("SOLUTIONASSOCIATION") || operation.equals("SOLUTIONDISSOCIATION") || operation.equals("UPDATE_SOLUTIONASSOCIATION")){//NO I18N
			// The description is plain JSON that must contain an integer "solutionID" and a
			// "message". A missing key throws a JSONException. The message picks one of three
			// labels.
			JSONObject solutionAssocJson=new JSONObject((String)row.get("DESCRIPTION"));//NO I18N
			new Long(((Integer)solutionAssocJson.get("solutionID")).intValue());//NO I18N
			String solutionAssocMsg=(String)solutionAssocJson.get("message");//NO I18N
			if(solutionAssocMsg.equals("SOLUTIONTRIED") || solutionAssocMsg.equals("SOLUTIONAPPLIED") || solutionAssocMsg.equals("SOLUTIONTRIED_AND_COMMENTSADDED")){//NO I18N
				dispOpn = "sdp.request.history.solutionassociated";//NO I18N
			}else if(solutionAssocMsg.equals("REMOVEAPPLIEDSOLUTION") || solutionAssocMsg.equals("REMOVETRIEDSOLUTION")){//NO I18N
				dispOpn = "sdp.request.history.solutiondissociated";//NO I18N
			}else if(solutionAssocMsg.equals("UPDATECOMMENTS")){//NO I18N
				dispOpn = "sdp.request.history.updatecomments";//NO I18N
			}	
		}	
		else if(operation.equals("SCRIPT")) {//NO I18N
			dispOpn = "sdp.admin.scriptaction";//NO I18N
		}		
		else if (operation.startsWith("WORKFLOW_")) {//NO I18N
			dispOpn = getWorkFlowOperationDisplayName(operation);
		}		
		else if (operation.equals("TAG_ADDED")) {
			dispOpn = "sdp.tag.added";//NO I18N
		} else if (operation.equals("TAG_REMOVED")) {
			dispOpn = "sdp.tag.removed";//NO I18N
		} else if (operation.equals("LIFE_CYCLE_FAILURE")) {
			dispOpn = "request.history.operationdenied";//NO I18N
		} else if (operation.contains("TRIGGER_taskcustomaction")) {
			dispOpn = "sdp.task.history.customtrigger0";
		} else if(operation.contains("RESULT_taskcustomaction")) {
			dispOpn = "sdp.task.history.customtrigger.result0";//NO I18N
		} else if(operation.equals("NOTIFICATION_ACTION_RESULT")) {//NO I18N
			dispOpn = "notification.action";//NO I18N
		} else if(operation.equals("SMS_NOTIFICATION_RESULT")) {//NO I18N
			dispOpn = "notification.sms.action";//NO I18N
		} else if(operation.equals("EMAIL_NOTIFICATION_RESULT")) {//NO I18N
			dispOpn = "sdp.admin.security.settings.email.notification";//NO I18N
		} else if(operation.equals("OLA_VIOLATION")) {//NO I18N
			dispOpn = "request.olaviolated";//NO I18N
		} else if(operation.equals("APPLIED_BUSINESS_RULE")) {//NO I18N
			dispOpn = "sdp.requests.history.rule.applied"; // NO I18N 
		} else if(operation.equals("MOVED")) {//NO I18N
			dispOpn = "request.moved.history";//NO I18N
		} else if(operation.equals("custom_function")) {//NO I18N
			dispOpn = "dre.custom.function";//NO I18N
		} else if(operation.equals("APPROVAL_VERIFIED")) {//NO I18N
			dispOpn = "zia.approval.verifiedby";//NO I18N
		}else if(operation.equals("DELETE_checklist")){//No i18n
			dispOpn="sdp.checklist.delete";//NO I18N
		} else if(operation.equals("ADD_checklist")){//No i18n
			dispOpn="sdp.checklist.add";//NO I18N
		} else if(operation.equals("UPDATE_checklist")) {//NO I18N
			dispOpn = "sdp.checklist.update";//NO I18N
		} else if(operation.equals("DELETE_checklist_item")) {//NO I18N
			dispOpn = "sdp.checklist_item.delete";//NO I18N
		} else if(operation.equals("UPDATE_checklist_item")) {//NO I18N
			dispOpn = "sdp.checklist_item.update";//NO I18N
		} else if("RECOMMEND_TEMPLATE".equals(operation)) {//NO I18N
			dispOpn="sdp.request.recommended.template";//NO I18N
		}else if(operation.equals("READ")){//No i18n
			dispOpn="sdp.request.history.read";//NO I18N
		}
		else if("ADD_CLARIFICATION".equals(operation)){//NO i18n
			dispOpn="api.approval.clarification.operation.add";//NO I18N
		}
		else if("UPDATE_CLARIFICATION".equals(operation)) {//NO I18N
			dispOpn="api.approval.clarification.operation.update";//NO I18N
		}
		else if("ADD_REPLY".equals(operation)){//NO I18N
			dispOpn = "api.approval.clarification.reply.add";//NO I18N
		}
		else if("UPDATE_REPLY".equals(operation)){//NO I18N
			dispOpn = "api.approval.clarification.reply.update";//NO I18N
		}
		else if("mark_as_resolved".equals(operation)){//NO I18N
			dispOpn = "api.approval.clarification.operation.resolve";//NO I18N
		}
		else if("mark_as_pending".equals(operation)){//NO I18N
			dispOpn = "api.approval.clarification.operation.pending";//NO I18N
		}else if("child_request_association_add".equals(operation)) {//No i18n
			dispOpn = "association.added";//NO I18N
		}else if("child_request_association_delete".equals(operation)) {//No i18n
			dispOpn = "association.deleted";//NO I18N
		}else {
			// Reached only when no branch above matched. A code ending in _FAILED whose prefix is
			// a notification type returns at once with "failed.to.add" wrapped around the nested
			// label. For example "FORWARD_FAILED" uses the forward label. The final getString is
			// then skipped.
			if(operation.contains("_FAILED")) {//No i18n
				if(RequestNotificationAPIUtil.getInstance().getTypeForNotificationHistory().containsValue(operation.split("_FAILED")[0])){//No i18n
				    String notificationOperation = operation.split("_FAILED")[0];//No i18n
				    String dispName="";//NO I18N
				    switch(notificationOperation) {
					case "REPLY":
					   dispName = "sdp.requests.common.reply";//NO I18N
					   break;
					case "RESEND":
						   dispName = "sdp.requests.resend";
						   break;
					case "FORWARD":
					       dispName = "sdp.common.navigation.forward";//NO I18N
						   break;
					case "REQ_CONVER":
						   dispName = "common.conversation";//NO I18N
						   break;
						
				    }
				   String toRet=bnd.getString("failed.to.add",new Object[] {bnd.getString(dispName)});
				   return toRet;
			   	}
			}

			// Any operation starting with "sentiment" gets the sentiment-analysis label.
			// "RESEND_SURVEY" has its own key, and all other codes become their own resource key.
			if(operation.startsWith("sentiment")) {//No i18n
				dispOpn = "zia.sentiment.analysis.name";//NO I18N
			}
			else if("RESEND_SURVEY".equals(operation)) {
				dispOpn = "admin.survey.resend";
			}else {
				dispOpn=operation;
			}
			
		}
		
		// Single localization point for every branch except the early failed-notification return.
		return bnd.getString(dispOpn);
	}

    /**
     * Returns the css class for history operation icon
     */
    public String getClassName(Row row) throws Exception {
        // Chooses the icon CSS class from the operation. Anything that is not listed keeps the
        // edit-pencil class set below. CREATE needs a database lookup of the request's
        // IS_CATALOG_TEMPLATE flag, and TECHNICIANMARKING needs its description parsed, so those
        // two can throw.
        String className = null;
        String operationName = row.get("OPERATION").toString();
        className = "sdp-glyph sdp-glyph-edit2";
        if(operationName.equals("CREATE")){
            // 0 is the equality comparator
            Criteria c = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new Long(((Long) row.get("WORKORDERID")).longValue()), 0);
            // A CREATE entry makes one query for the flag. true gives the service-request icon,
            // and false gives the same notes icon as NOTESCREATED.
            Boolean IS_CATALOG_TEMPLATE = (Boolean) DBUtilities.getInstance().getResultObject("WorkOrder", c, "IS_CATALOG_TEMPLATE");
            if (IS_CATALOG_TEMPLATE){
                className = "req-sprite service-req-icon";
            }
            else{
                className = "list-sprite icon-sm notes-icon2";
            }
        }
        else if (operationName.equals("NOTESCREATED")) {
            className = "list-sprite icon-sm notes-icon2";
        } 
        else if (operationName.equals("LINKREQUESTFROM") || operationName.equals("LINKREQUESTTO") || operationName.equals("DELINKREQUESTFROM") || operationName.equals("DELINKREQUESTTO")) {
            className = "sdp-glyph sdp-glyph-link";
        } else if (operationName.equals("ADDREQUESTDEPENDENCY") || operationName.equals("DELETEREQUESTDEPENDENCY")) {
            className = "sdp-glyph sdp-glyph-relationship";
        } else if(operationName.equals("SLA_VIOLATION") || operationName.equals("FR_SLA_VIOLATION")) {
            className = "list-sprite icon-sm flag-warning-icon";
        }
        else if (operationName.contains("REQ_CONVER") || operationName.equals("REQ_CONV_DEL") || operationName.equals("REQAPPROVAL") || operationName.equals("RESENDAPPROVAL")) {
            className = "list-sprite icon-sm outgoing-conv-icon-off";
        }
        else if(operationName.equals("ShareRequest")){
            className = "sdp-glyph sdp-glyph-share";
        }
        else if(operationName.equals("TECHNICIANMARKING")) {
                // The DESCRIPTION of a timer entry is JSON stored with its quotes escaped as
                // &quot;, so they are turned back into quote characters before parsing. If the
                // text is still not valid JSON, or has no "message" key, a JSONException
                // propagates to the caller.
                JSONObject jsonObject = new JSONObject(row.get("DESCRIPTION").toString().replaceAll("&quot;", "\""));
                if (jsonObject.get("message").toString().equalsIgnoreCase("REQ_WORKTIMER_STARTED")) {
                        className = "list-sprite icon-sm wlt-start-icon";
                }
                else if (jsonObject.get("message").toString().equalsIgnoreCase("REQ_WORKTIMER_STOPPED")) {
                     className = "list-sprite icon-sm wlt-stop-icon";
                }
        }
        else if(operationName.equals("ADD_requesttask")||operationName.equals("RESULT_taskcustomaction")||operationName.equals("TRIGGER_taskcustomaction"))
        {
                className = "list-sprite icon-sm task-icon";
        }
        else if(operationName.equals("DELETE_checklist"))
        {
                className = "list-sprite icon-sm task-icon";
        }
        else if(operationName.equals("ADD_checklist")){
                className = "list-sprite icon-sm task-icon";
        }
      else if(operationName.equals("UPDATE_checklist")){
                className = "sdp-glyph sdp-glyph-edit2";
        }
      else if(operationName.equals("DELETE_checklist_item")){
                className = "list-sprite icon-sm task-icon";
        }
      else if(operationName.equals("UPDATE_checklist_item")){
                className = "sdp-glyph sdp-glyph-edit2";
        }
        else if(operationName.equals("DELETE_requesttask"))
        {
            className = "list-sprite icon-sm task-icon";
        }
        else if(operationName.equals("Approve"))
        {
        	className = "sdp-glyph sdp-glyph-ok text-success";
        }
        else if (operationName.equals("ATT_DELETE") || operationName.equals("ATT_ADD") ||
        		 operationName.equals("NOTES_ATT_ADD") || operationName.equals("NOTES_ATT_DELETE")) {
        	className = "sdp-glyph sdp-glyph-paperclip";
        }
        else if(operationName.equals("CLOSE"))
        {
        	className = "sdp-glyph sdp-glyph-ok text-success";
        }
        else if(operationName.equals("Reject"))
        {
        	className = "sdp-glyph sdp-glyph-close text-danger";
        }
        else if(operationName.equals("FCR"))
        {
                className = "list-sprite icon-sm first-response-icon2";
        }
        else if (operationName.equals("CHAT_CREATE") || operationName.equals("CHAT_CONVERSATION")) {
                className = "sdp-glyph sdp-glyph-wechat icon-sm";
        }
        else if (operationName.equals("TAG_ADDED") || operationName.equals("TAG_REMOVED")) {
                className = "cspr icon-sm tag-icon1";
        }
        else if(operationName.equals("MOVED")){
        	className = "cspr move-req icon-sm opac5 top3";
        }
        else if(operationName.equals("WORKFLOW_SMS_NOTIFICATION") || operationName.equals("WORKFLOW_E_MAIL_NOTIFICATION")){
            className = "cspr icon-md mail-icon";
        }
        else if(operationName.equals("WORKFLOW_TIMER_ACTION")){
            className = "cspr icon-sm timer1 top0";
        }
        return className;

    }
    /**
     * To get the proper field name from the respective column names
     */
    public String getFieldName(SDResourceBundle bundle,String columnName,Long serviceTemplateId) throws Exception {
        // Maps a column or operation code to its localized label. A null input returns null, and a
        // code that is not listed falls back to the code or its UDF alias. createDiffObject also
        // calls this with text that is already localized, or with "null". Such input matches no
        // branch and comes back through the fallback, so it is usually unchanged.
        if (columnName == null) {
            return null;
        }
        String resultStr="";
        if (columnName.equals("OWNERID")) {
            resultStr = bundle.getString("sdp.common.technician"); //NO I18N
        } else if(columnName.equals("APPLIED_BUSINESS_RULE")){
            resultStr = bundle.getString("sdp.requests.fieldFormRules.listview.rules"); //NO I18N
        } else if(columnName.equals("custom_function")){
            resultStr = bundle.getString("sdp.requests.runscript.name"); //NO I18N
        } else if(columnName.equals("UPDATE")){
            resultStr = bundle.getString("sdp.common.update"); //NO I18N
        } else if (columnName.equals("DEPTID")) {
            resultStr = bundle.getString("sdp.common.dept.is"); //NO I18N
        } else if (columnName.equals("CATEGORYID")) {
            resultStr = bundle.getString("sdp.requests.common.category"); //NO I18N
        } else if (columnName.equals("SUBCATEGORYID")) {
            resultStr = bundle.getString("sdp.common.subcategory"); //NO I18N
        } else if (columnName.equals("ITEMID")) {
            resultStr = bundle.getString("sdp.common.item"); //NO I18N
        } else if (columnName.equals("LEVELID")) {
            resultStr = bundle.getString("sdp.requests.common.level"); //NO I18N
        } else if (columnName.equals("STATUSID")) {
            resultStr = bundle.getString("sdp.requests.common.status"); //NO I18N
        } else if (columnName.equals("PRIORITYID")) {
            resultStr = bundle.getString("sdp.requests.common.priority"); //NO I18N
        } else if (columnName.equals("URGENCYID")) {
            resultStr = bundle.getString("sdp.itil.common.urgency"); //NO I18N
        } else if (columnName.equals("REQUESTTYPEID")) {
            resultStr = bundle.getString("sdp.requests.common.requesttype"); //NO I18N
        } else if (columnName.equals("CLOSURECODEID")) {
            resultStr = bundle.getString("sdp.request.closurecode"); //NO I18N
        } else if (columnName.equals("CLOSURECOMMENTS")) {
            resultStr = bundle.getString("sdp.request.closurecomments"); //NO I18N
        } else if(columnName.equals("IMPACTID")){
            resultStr = bundle.getString("sdp.problem.impact"); //NO I18N
        } else if (columnName.equals("IMPACTDETAILS")) {
            resultStr = bundle.getString("sdp.problem.impactdetails"); //NO I18N
        } else if (columnName.equals("QUEUEID")) {
            resultStr = bundle.getString("sdp.requests.common.queue"); //NO I18N
        } else if (columnName.equals("ASSETID") || columnName.equals("CIID")) {
            resultStr = bundle.getString("sdp.admin.sla.addsla.criteria.ciname"); //NO I18N
        } else if (columnName.equals("CONF_ITEMID")) {
            resultStr = bundle.getString("ae.cmdb.asset.addrelationship.search.columnCIName"); //NO I18N
        } else if (columnName.equals("MODEID")) {
            resultStr = bundle.getString("sdp.requests.common.mode"); //NO I18N
        } else if (columnName.equals("OBOID")) {
            resultStr = bundle.getString("sdp.common.obouser"); //NO I18N
        } else if (columnName.equals("EDITORID")) {
            resultStr = bundle.getString("sdp.common.editor"); //NO I18N
        } else if(columnName.equals("SITEID")){
            resultStr = bundle.getString("sdp.requests.common.site"); //NO I18N
        } else if(columnName.equals("DUEBYTIME")){
            resultStr = bundle.getString("sdp.requests.newrequest.duebydate"); //NO I18N
        } else if (columnName.equals("LAST_TECH_UPDATE")) {
            resultStr = bundle.getString("sdp.requests.common.lastUpdateTime"); //NO I18N
        } else if (columnName.equals("FR_DUETIME")) {
            resultStr = bundle.getString("sdp.request.details.responsetime"); //NO I18N
        } else if(columnName.equals("OPERATIONOWNERID")){
            resultStr = bundle.getString("sdp.requests.history.performedby"); //NO I18N
        } else if(columnName.equals("OPERATIONTIME")){
            resultStr = bundle.getString("sdp.requests.history.performedat"); //NO I18N
        } else if(columnName.equals("DESCRIPTION") || columnName.equals("FULLDESCRIPTION")){
            resultStr = bundle.getString("sdp.common.desc");      //NO I18N
        } else if(columnName.equals("TaskID")){
             resultStr =  bundle.getString("sdp.task.taskid"); //NO I18N 
        } else if(columnName.equals("Checklist")){
            resultStr =  bundle.getString("sdp.header.checklist"); //NO I18N 
        } else if(columnName.equals("Checklistitem")){
            resultStr =  bundle.getString("sdp.header.checklist_item"); //NO I18N 
        } else if(columnName.equals("ChecklistItemValue")){
            resultStr =  bundle.getString("sdp.report.common.value.message"); //NO I18N
        } else if(columnName.equals("ChecklistStatus")){
            resultStr =  bundle.getString("sdp.itil.common.service.item.status"); //NO I18N
        } else if(columnName.equals("TITLE")){
            resultStr =  bundle.getString("sdp.common.title"); //NO I18N 
        }
        else if(columnName.equals("ASSIGNEDTIME")){
            resultStr =  bundle.getString("sdp.requests.history.assigntechtime"); //NO I18N
        }
        else if(columnName.equals("WORKORDERID")){
            resultStr =  bundle.getString("sdp.requests.common.requestid"); //NO I18N
        }
        else if(columnName.equals("STARTTIME")){
             resultStr =  bundle.getString("sdp.requests.history.stoptime"); //NO I18N
        }
        else if(columnName.equals("TEMPLATEID")){
             resultStr =  bundle.getString("sdp.admin.requesttemplate.template"); //NO I18N
        }
        else if(columnName.equals("APPROVED_BY_EMAIL")){
             resultStr =  bundle.getString("approvalemail.action.byemail"); //NO I18N
        }
        else if(columnName.equals("COMPLETEDTIME")){
             resultStr =  bundle.getString("sdp.change.completedtime"); //NO I18N
        }
        else if(columnName.equals("RESOLVEDTIME")){
            resultStr =  bundle.getString("sdp.requests.viewrequest.resolvedtime"); //NO I18N
        }
        else if(columnName.equals("TIMESPENTONREQ")){
            resultStr =  bundle.getString("sdp.requests.viewrequest.timespent"); //NO I18N
        }
        else if(columnName.equals("SLAID")){
            resultStr =  bundle.getString("sdp.admin.sla.title");    //NO I18N
        }
        else if(columnName.equals("IS_FR_OVERDUE")){
            resultStr =  bundle.getString("sdp.reportcols.mod1.froverduestatus");    //NO I18N
        }
        else if(columnName.equals("SERVICEID")){
            resultStr =  bundle.getString("sdp.request.serviceaffected");
        }
        else if(columnName.equals("IPADDRESS")){
            resultStr =  bundle.getString("sdp.request.history.ipaddress");
        }
        else if(columnName.equals("ATTACHMENT") || columnName.equals("NOTES_ATTACHMENT")){
            resultStr =  bundle.getString("sdp.common.attachments");
        }
        else if(columnName.equals("REQUESTERID")){
            resultStr =  bundle.getString("common.newrequester");
        }
        else if(columnName.equals("Chargeid")){
            resultStr = bundle.getString("sdp.requests.respondedtime.worklog.worklogid");
        }
        else if(columnName.equals("RequestRespondedTime")){
            resultStr = bundle.getString("sdp.requests.newrequest.respondeddate");
        }
        else if(columnName.equals("ISFCR")){
            resultStr = bundle.getString("request.fcr");
        }
        else if(columnName.equals("POID")){
            resultStr = bundle.getString("sdp.header.newpo");
         }
        else if(columnName.equals("PRID")){
            resultStr = bundle.getString("common.purchase.request");
         }
        else if(columnName.equals("REOPENED")){
            resultStr = bundle.getString("sdp.reports.request.reopenstatus");
         }
        else if(columnName.equals("IS_CATALOG_TEMPLATE")){
            resultStr = bundle.getString("sdp.requests.view.templatetype");
        }
        else if(columnName.equals("NOTE")){
            resultStr = bundle.getString("sdp.common.note");
        }
        else if(columnName.equals("ISOVERDUE")){
            resultStr = bundle.getString("it360.troubleshoot.hdtickets.overdue.txt");
        }
        else if(columnName.equals("TECHAUTOASSIGN")){
            resultStr = bundle.getString("sdp.admin.techautoassign");
        }
        else if(columnName.equals("RESPONDEDTIME")){
            resultStr = bundle.getString("common.respondedtime");
        }
       
        else if (columnName.equals("NOTE_TYPE")) {
            resultStr = bundle.getString("note.type");
        } else if (columnName.equals("RESOLUTION")) {
            resultStr = bundle.getString("common.resolution");
        } else if (columnName.equals("WORESOLUTIONATTACHMENT")) {
            resultStr = bundle.getString("sdp.requests.history.woresolution");
        } else if (columnName.equals("CREATEDTIME")) {
            resultStr = bundle.getString("sdp.change.createdtime");
        } else if (columnName.equals("EMAIL_CC")) {
            resultStr = bundle.getString("ae.contract.multiNotification.mailsToNotify");
        } else if(columnName.equals("SCRIPT")){
        	resultStr =  bundle.getString("sdp.admin.scriptaction");
        } else if(columnName.equals("LIFECYCLEID")){
            resultStr =  bundle.getString("admin.rlc");
        } else if(columnName.equals("FLOW_ID")){
        	 resultStr =  bundle.getString("sdp.admin.changetemplate.workflow");
        } else if(columnName.equals("INTERMEDIATE_UPDATE")){
            resultStr = bundle.getString("sdp.request.edit.reason");
        }
        else if (columnName.equals("APPR_STAGE") || columnName.equals("APPR_LEVEL")) {
        	resultStr = bundle.getString("request.approve.level");
        }
        else if ("comment".equals(columnName)) {
            resultStr = bundle.getString("sdp.common.comment");
        }
        else if (columnName.equals("APPR_TO")) {
            resultStr = bundle.getString("sdp.purchase.defconfig.poapp");
        } 
        else if (columnName.equals("APPR_MAILFAILEDTO")) {
            resultStr = bundle.getString("sdp.common.failed.notification");
        } 	else if (columnName.equals("Action")) {
            resultStr = bundle.getString("common.action");
        } else if(columnName.equals("Result")) {
            resultStr = bundle.getString("common.result");
        } else if(columnName.equals("Return operations result")) {
            resultStr = bundle.getString("sdp.task.history.trigger.returnoperation.status");
        } else if(columnName.equals("APPR_STATUSID")) {
            resultStr = bundle.getString("sdp.approve.apprstatus");
        } else if(columnName.equals("Tags")) {
            resultStr = bundle.getString("sdp.header.tags");
        } else if(columnName.equals("COPY")) {
            resultStr = bundle.getString("request.copied");
        } else if(columnName.equals("PM_CREATE")) {
            resultStr = bundle.getString("request.created.from.maintenance");
        } else if(columnName.equals("OPM_APM_COMMENTS")) {
            resultStr = bundle.getString("opm.apm.comments");
        } else if(columnName.equals("sla_update_comments")) {
            resultStr = bundle.getString("srequest.sla.update.comments");
        } else if(columnName.equals("MOVED")) {
            resultStr = bundle.getString("request.move.moved");
        }else if(columnName.equals("OLA_DUETIME")) {
            resultStr = bundle.getString("ola.duetime");
        }else if(columnName.equals("OLA_STATUS")) {
            resultStr = bundle.getString("ola.status");
        }
         else if (columnName.equals("SCHEDULEDSTARTTIME")) {
            resultStr = bundle.getString("sdp.common.scheduledstarttime"); //No I18N
        } else if (columnName.equals("SCHEDULEDENDTIME")) {
            resultStr = bundle.getString("sdp.change.scheduledendtime"); //No I18N
        } else if (columnName.equals("AI_CATEGORYID")) {
            resultStr = bundle.getString("zia.updated.category");
        } else if (columnName.equals("USER_APPLIED_ZIA_CATEGORY")) {
            resultStr = bundle.getString("zia.userapplied.category");
        } else if (columnName.equals("USER_APPLIED_ZIA_TEMPLATE")) {
            resultStr = bundle.getString("zia.userapplied.template");
        } else if (columnName.equals("USER_DISCARDED_ZIA_CATEGORY")) {
            resultStr = bundle.getString("zia.userrejected.category");
        } else if (columnName.equals("USER_DISCARDED_ZIA_TEMPLATE")) {
            resultStr = bundle.getString("zia.userrejected.template");
        } else if(columnName.equals("SERVICE_COST")) {
            resultStr = bundle.getString("sdp.scatalog.servicecost");
        } else if(columnName.equals("TOTAL_COST")) {
            resultStr = bundle.getString("sdp.common.totalcost");
        }else if(columnName.equals("SPACEID")) {
            resultStr = bundle.getString("space.name");
        }else if(columnName.equals("SLA_LIMIT_REACHED_INFO")) {
            // This label joins two localized strings with a space instead of using a single key.
            resultStr = bundle.getString("sdp.requests.common.duedate") + " "+bundle.getString("ae.cmdb.customWarningMSG.title");
        }  else if (columnName.equals("CHANGEID")||columnName.equals("CAUSED_BY_CHANGE_ID")) {
            resultStr = columnName;
        }
        
        else {
			// When a service template id is given, an unknown column name is returned as it is,
			// without the UDF alias lookup.
			if (serviceTemplateId != null) {
				resultStr = columnName;
			} else {
				// The alias map is keyed by column name, so a UDF column shows its configured
				// alias. A missing map or a missing entry returns the column name.
				HashMap udfmap = WorkOrderUtil.getInstance().getUDFAliasesMap(false);
				if (udfmap != null) {
					String aliasName = (String) udfmap.get(columnName);
					if (aliasName != null) {
						resultStr = aliasName;
					} else {
						resultStr = columnName;
					}
				} else {
					resultStr = columnName;
				}
			}
        }
        return resultStr;
    }
    
    /**
     * Returns true for every column. getHistoryDiff asks it once for each diff column, so an
     * override can hide columns from the history.
     */
    public Boolean checkMSPBillingContractViewPermission(String columnName) throws Exception
    {
        return true;
    }

    /**
     * Builds the diff array of one entry in two phases. First, each WorkOrderHistoryDiff row
     * becomes an object through createDiffObject, and for non-technicians that object is dropped
     * when the field is not on the template. Then one synthetic part is added from DESCRIPTION
     * according to the operation. Returns null only for an UPDATE with nothing left, and the
     * caller then drops the entry.
     */
    protected JSONArray getHistoryDiff(Iterator itr1, Row historyRow, SDResourceBundle bnd, String requestId, Set templateFieldSet, DataObject udfDO, Row woRow) throws Exception {
        String operation = (String)historyRow.get("OPERATION");
        String sdUserType = ServiceDeskUtil.getInstance().getUserType();
        JSONArray diffArray = new JSONArray();
        // Maps a diff column name to the name checked against the template field set. Columns that
        // are not in it are treated as UDF columns.
        HashMap tempNameToDBName = WorkOrderUtil.getInstance().getTempNameToDBName();
        // One diff entry per changed column; non-technicians only see fields present in the template
        while (itr1.hasNext()) {
            Row row = (Row)itr1.next();
            // Diff rows without a COLUMNNAME produce nothing.
            if(row.get("COLUMNNAME") != null) {
                String columnName = (String)row.get("COLUMNNAME");
                // Timestamp and status bookkeeping columns are always skipped. So is every column
                // diff of ONHOLDSCHEDULE, which is shown from its DESCRIPTION in the second phase
                // instead.
                if (!columnName.equals("LASTUPDATEDTIME") && !columnName.equals("EDITING_STATUS") && !columnName.equals("ISAFTEROVERDUE") && !operation.equals("ONHOLDSCHEDULE") && this.checkMSPBillingContractViewPermission(columnName)) {
                    // Response time spent is not shown. A revoke-cancel shows none of its column
                    // diffs, only the reason taken from DESCRIPTION further down.
                    if (columnName.equals("RESPONSE_TIMESPENT") || "REQUESTING_REVOKE_CANCEL".equals(operation)) {
                        continue;
                    }
                    // createDiffObject runs before the visibility filter and can rewrite
                    // historyRow's OPERATION, for example to NOTESCREATED or ATT_ADD. The local
                    // operation read at the start keeps the original code for the rest of this
                    // method, while createHistoryObject later sees the rewritten one.
                    JSONObject diffobj = this.createDiffObject(bnd, row, historyRow);
                    if (!sdUserType.equals("Technician")) {
                        // Closure code, closure comments, notes and FCR columns are hidden from
                        // every non-technician, whatever the template shows.
                        if (!columnName.equals("CLOSURECODEID") && !columnName.equals("CLOSURECOMMENTS") && !columnName.equals("NOTE") && !columnName.equals("FCR") && !columnName.equals("ISFCR")) {
                            if (WorkOrderUtil.getInstance().getTempNameToDBName().containsKey(row.get("COLUMNNAME"))) {
                                String toBeChecked = columnName;
                                if (tempNameToDBName.containsKey(columnName)) {
                                    toBeChecked = (String)tempNameToDBName.get(columnName);
                                }

                                // A template column is hidden only when both conditions hold: its
                                // name is missing from the requester field set and
                                // checkSystemDefaultFieldNames returns true for it.
                                if (!templateFieldSet.contains(toBeChecked) && ServiceCatalogUtil.getInstance().checkSystemDefaultFieldNames(toBeChecked)) {
                                    diffobj = null;
                                }
                            } else {
                                // UDF columns are matched by ALIASNAME against the cached
                                // ColumnAliases rows of the request UDF tables. The change is
                                // hidden when the field's API_NAME is not in the template set.
                                // When no alias row or no API_NAME exists, the change stays
                                // visible.
                                Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), RequestUDFUtil.getInstance().getUDFTableList(Boolean.valueOf(true), Boolean.valueOf(false), true, false).toArray(), 8);
                                Row udfRow = udfDO.getRow("ColumnAliases", criteria.and(new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), row.get("COLUMNNAME"), 0)));
                                if (udfRow != null && udfRow.get("API_NAME") != null) {
                                    String apiName = (String)udfRow.get("API_NAME");
                                    if (apiName != null && !templateFieldSet.contains(apiName)) {
                                        diffobj = null;
                                    }
                                }
                            }
                        } else {
                            diffobj = null;
                        }
                    }

                    // A null here means createDiffObject hid the column or the template filter
                    // removed it.
                    if (diffobj != null) {
                        diffArray.put(diffobj);
                    }
                }
            }
        }

        // Defaults of the synthetic entry. Fields left unset are sent as the text "null", the same
        // placeholder that createHistoryObject uses.
        JSONObject diffObject = new JSONObject();
        String fieldName = "null";
        String prev_value = "null";
        String curr_value = "null";
        String filter_entity = "null";
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        // Precedence groups this as: diffs exist, OR DESCRIPTION is null, OR the operation is not
        // one of the three solution-association codes. So only a solution-association entry that
        // has a DESCRIPTION and no column diffs goes to the solution branch at the end.
        if (diffArray.length() > 0 || historyRow.get("DESCRIPTION") == null || !operation.equals("SOLUTIONASSOCIATION") && !operation.equals("SOLUTIONDISSOCIATION") && !operation.equals("UPDATE_SOLUTIONASSOCIATION")) {
            if (operation.equals("ONHOLDSCHEDULE")) {
                // DESCRIPTION must be non-null JSON here. It is stored with &quot; entities, which
                // are turned back into quotes before parsing. A null or malformed value throws out
                // of the method.
                JSONObject jsonObject = new JSONObject(historyRow.get("DESCRIPTION").toString().replaceAll("&quot;", "\""));
                // SCHEDULECANCEL is first tried as a resource key. When getString throws, the raw
                // value is shown instead.
                if (!jsonObject.isNull("SCHEDULECANCEL")) {
                    try {
                        curr_value = bnd.getString((String)jsonObject.get("SCHEDULECANCEL"));
                    } catch (Exception ex) {
                        curr_value = (String)jsonObject.get("SCHEDULECANCEL");
                    }
                }

                // Without NOSCHEDULE, a message is built only when STATUS, USER and SCHEDULEDTIME
                // are all present. The status is HTML-encoded and the time is formatted for the
                // user. SCHEDULEDTIME must be stored as a Long for the cast to work. When
                // NOSCHEDULE is present, its text replaces the value.
                if (jsonObject.isNull("NOSCHEDULE")) {
                    if (!jsonObject.isNull("STATUS") && !jsonObject.isNull("USER") && !jsonObject.isNull("SCHEDULEDTIME")) {
                        String statusName = IAMEncoder.encodeHTML((String)jsonObject.get("STATUS"));
                        String scheduledTime = SDUtil.getTimeAsString(userId, (Long)jsonObject.get("SCHEDULEDTIME"), "N/A");
                        curr_value = bnd.getString("request.onholdschedulemessage", new Object[]{statusName, scheduledTime});
                    }
                } else {
                    curr_value = jsonObject.get("NOSCHEDULE").toString();
                }

                // The failure reason can be JSON with a "key" and a "detail", which is localized
                // with the encoded detail as argument. Otherwise the whole raw text is
                // HTML-encoded. It is then appended to the value. For example a value "On hold
                // until 10:00" with reason "busy" gives "On hold until 10:00<br>(busy)".
                if (!jsonObject.isNull("SCHEDULEFAILUREREASON")) {
                    String rawFailureReason = jsonObject.get("SCHEDULEFAILUREREASON").toString();
                    String failureReason;
                    try {
                        JSONObject reasonJson = new JSONObject(rawFailureReason);
                        String i18nKey = reasonJson.optString("key");
                        String detail = reasonJson.optString("detail");
                        if (i18nKey != null && !i18nKey.isEmpty()) {
                            failureReason = bnd.getString(i18nKey, new Object[]{IAMEncoder.encodeHTML(detail)});
                        } else {
                            failureReason = IAMEncoder.encodeHTML(rawFailureReason);
                        }
                    } catch (JSONException e) {
                        failureReason = IAMEncoder.encodeHTML(rawFailureReason);
                    }
                    if (failureReason != null && !failureReason.trim().isEmpty()) {
                        // "null" is the untouched placeholder, so in that case the reason becomes
                        // the whole value and is not appended.
                        if (curr_value != null && !"null".equals(curr_value)) {
                            curr_value = curr_value + "<br>(" + failureReason + ")";
                        } else {
                            curr_value = failureReason;
                        }
                    }
                }

                diffObject.put("field", fieldName);
                diffObject.put("current_value", curr_value);
                diffObject.put("previous_value", prev_value);
                diffObject.put("filter_entity", filter_entity);
                diffArray.put(diffObject);
            } else if (!operation.startsWith("WORKFLOW_") && !WorkFlowRuleUtil.isWorkFlowHistoryDescription(historyRow.get("DESCRIPTION"))) {
                // ACTION and ACTION RESULT skip this chain and are parsed as action JSON in the
                // branch near the end of this section.
                if (!operation.equals("ACTION") && !operation.equals("ACTION RESULT")) {
                    // The three notification-result codes skip this chain and are parsed in the
                    // notification branch that follows it.
                    if (!"SMS_NOTIFICATION_RESULT".equals(operation) && !"EMAIL_NOTIFICATION_RESULT".equals(operation) && !"NOTIFICATION_ACTION_RESULT".equals(operation)) {
                        // The ShareRequest description is JSON with optional "Added" and "Removed"
                        // objects that map keys to arrays, plus optional comment objects. Each key
                        // other than user_scope becomes its own diff entry under the share filter
                        // label.
                        if (operation.equals("ShareRequest")) {
                            StringBuffer buffer = new StringBuffer();
                            JSONObject shareHistoryJson = new JSONObject(historyRow.get("DESCRIPTION").toString());

                            if (shareHistoryJson.optJSONObject("Added") != null) {
                                JSONObject addedJson = shareHistoryJson.getJSONObject("Added");
                                boolean allTech = false;
                                boolean allUser = false;
                                // user_scope lists whole audiences. "technician" and "requester"
                                // raise flags, so an "all technicians" or "all requesters" marker
                                // is added to the matching key.
                                if (addedJson.has("user_scope")) {
                                    JSONArray user_scope = addedJson.optJSONArray("user_scope");

                                    for(int i = 0; i < user_scope.length(); ++i) {
                                        if (user_scope.get(i).equals("technician")) {
                                            allTech = true;
                                        } else if (user_scope.get(i).equals("requester")) {
                                            allUser = true;
                                        }
                                    }
                                }

                                Iterator addKeys = addedJson.keys();

                                while(addKeys.hasNext()) {
                                    String key = (String)addKeys.next();
                                    if (!key.equals("user_scope")) {
                                        JSONObject tempDiff = new JSONObject();
                                        // When the audience flag is set and the key exists, the
                                        // "$all" label is appended to that array and the flag is
                                        // cleared, so it is not added a second time below. The
                                        // brackets of the array text are cut off. For example
                                        // ["t1","$All"] becomes "t1","$All" with the quotes kept.
                                        if (key.equals("technicians") && allTech) {
                                            allTech = false;
                                            JSONArray techArray = addedJson.optJSONArray("technicians");
                                            techArray.put("$" + bnd.getString("sdp.request.share.alltechs"));
                                            String value = techArray.toString();
                                            fieldName = bnd.getString("request.requestsharewith", new Object[]{WorkOrderUtil.getInstance().resolveColumnName(bnd, key, null)});
                                            curr_value = value.substring(1, value.length() - 1);
                                        } else if (key.equals("users") && allUser) {
                                            allUser = false;
                                            JSONArray userArray = addedJson.optJSONArray("users");
                                            userArray.put("$" + bnd.getString("sdp.request.share.allrequester"));
                                            String value = userArray.toString();
                                            fieldName = bnd.getString("request.requestsharewith", new Object[]{WorkOrderUtil.getInstance().resolveColumnName(bnd, key, null)});
                                            curr_value = value.substring(1, value.length() - 1);
                                        } else {
                                            // Keys other than the flagged audiences are shown as
                                            // their array text without the brackets.
                                            String value = addedJson.optJSONArray(key).toString();
                                            fieldName = bnd.getString("request.requestsharewith", new Object[]{WorkOrderUtil.getInstance().resolveColumnName(bnd, key, null)});
                                            curr_value = value.substring(1, value.length() - 1);
                                        }

                                        tempDiff.put("field", fieldName);
                                        tempDiff.put("current_value", curr_value);
                                        tempDiff.put("previous_value", prev_value);
                                        tempDiff.put("filter_entity", bnd.getString("sdp.request.share.title"));
                                        diffArray.put(tempDiff);
                                    }
                                }

                                // The scope flag is still set only when there was no "technicians"
                                // key. The marker then gets its own entry, quoted so that it looks
                                // like array output.
                                if (allTech) {
                                    fieldName = "null";
                                    prev_value = "null";
                                    curr_value = "null";
                                    JSONObject tempDiff = new JSONObject();
                                    String value = "\"$" + bnd.getString("sdp.request.share.alltechs") + "\"";
                                    fieldName = bnd.getString("request.requestsharewith", new Object[]{WorkOrderUtil.getInstance().resolveColumnName(bnd, "technicians", null)});
                                    curr_value = value;
                                    tempDiff.put("field", fieldName);
                                    tempDiff.put("current_value", curr_value);
                                    tempDiff.put("previous_value", prev_value);
                                    tempDiff.put("filter_entity", bnd.getString("sdp.request.share.title"));
                                    diffArray.put(tempDiff);
                                }

                                if (allUser) {
                                    fieldName = "null";
                                    prev_value = "null";
                                    curr_value = "null";
                                    JSONObject tempDiff = new JSONObject();
                                    String value = "\"$" + bnd.getString("sdp.request.share.allrequester") + "\"";
                                    fieldName = bnd.getString("request.requestsharewith", new Object[]{WorkOrderUtil.getInstance().resolveColumnName(bnd, "users", null)});
                                    curr_value = value;
                                    tempDiff.put("field", fieldName);
                                    tempDiff.put("current_value", curr_value);
                                    tempDiff.put("previous_value", prev_value);
                                    tempDiff.put("filter_entity", bnd.getString("sdp.request.share.title"));
                                    diffArray.put(tempDiff);
                                }
                            }

                            // Mirrors the Added handling with the "removed from sharing" label.
                            if (shareHistoryJson.optJSONObject("Removed") != null) {
                                JSONObject removedJson = shareHistoryJson.getJSONObject("Removed");
                                boolean allTech = false;
                                boolean allUser = false;
                                if (removedJson.has("user_scope")) {
                                    JSONArray user_scope = removedJson.optJSONArray("user_scope");

                                    for(int i = 0; i < user_scope.length(); ++i) {
                                        if (user_scope.get(i).equals("technician")) {
                                            allTech = true;
                                        } else if (user_scope.get(i).equals("requester")) {
                                            allUser = true;
                                        }
                                    }
                                }

                                Iterator removeKeys = removedJson.keys();

                                while(removeKeys.hasNext()) {
                                    String key = (String)removeKeys.next();
                                    if (!key.equals("user_scope")) {
                                        // The placeholders are reset for each key, so values from
                                        // the previous key do not carry over.
                                        fieldName = "null";
                                        prev_value = "null";
                                        curr_value = "null";
                                        JSONObject tempDiff = new JSONObject();
                                        if (key.equals("technicians") && allTech) {
                                            allTech = false;
                                            JSONArray techArray = removedJson.optJSONArray("technicians");
                                            techArray.put("$" + bnd.getString("sdp.request.share.alltechs"));
                                            String value = techArray.toString();
                                            fieldName = bnd.getString("request.requestshareremove", new Object[]{WorkOrderUtil.getInstance().resolveColumnName(bnd, key, null)});
                                            curr_value = value.substring(1, value.length() - 1);
                                        } else if (key.equals("users") && allUser) {
                                            allUser = false;
                                            JSONArray userArray = removedJson.optJSONArray("users");
                                            userArray.put("$" + bnd.getString("sdp.request.share.allrequester"));
                                            String value = userArray.toString();
                                            fieldName = bnd.getString("request.requestshareremove", new Object[]{WorkOrderUtil.getInstance().resolveColumnName(bnd, key, null)});
                                            curr_value = value.substring(1, value.length() - 1);
                                        } else {
                                            String value = removedJson.optJSONArray(key).toString();
                                            fieldName = bnd.getString("request.requestshareremove", new Object[]{WorkOrderUtil.getInstance().resolveColumnName(bnd, key, null)});
                                            curr_value = value.substring(1, value.length() - 1);
                                        }

                                        tempDiff.put("field", fieldName);
                                        tempDiff.put("current_value", curr_value);
                                        tempDiff.put("previous_value", prev_value);
                                        tempDiff.put("filter_entity", bnd.getString("sdp.request.share.title"));
                                        diffArray.put(tempDiff);
                                    }
                                }

                                if (allTech) {
                                    fieldName = "null";
                                    prev_value = "null";
                                    curr_value = "null";
                                    JSONObject tempDiff = new JSONObject();
                                    String value = "\"$" + bnd.getString("sdp.request.share.alltechs") + "\"";
                                    fieldName = bnd.getString("request.requestshareremove", new Object[]{WorkOrderUtil.getInstance().resolveColumnName(bnd, "technicians", null)});
                                    curr_value = value;
                                    tempDiff.put("field", fieldName);
                                    tempDiff.put("current_value", curr_value);
                                    tempDiff.put("previous_value", prev_value);
                                    tempDiff.put("filter_entity", bnd.getString("sdp.request.share.title"));
                                    diffArray.put(tempDiff);
                                }

                                if (allUser) {
                                    fieldName = "null";
                                    prev_value = "null";
                                    curr_value = "null";
                                    JSONObject tempDiff = new JSONObject();
                                    String value = "\"$" + bnd.getString("sdp.request.share.allrequester") + "\"";
                                    fieldName = bnd.getString("request.requestshareremove", new Object[]{WorkOrderUtil.getInstance().resolveColumnName(bnd, "users", null)});
                                    curr_value = value;
                                    tempDiff.put("field", fieldName);
                                    tempDiff.put("current_value", curr_value);
                                    tempDiff.put("previous_value", prev_value);
                                    tempDiff.put("filter_entity", bnd.getString("sdp.request.share.title"));
                                    diffArray.put(tempDiff);
                                }
                            }

                            // Comment changes show old and new values. A comment that
                            // StringUtil.EqualsNULL treats as null is shown with the "none" label
                            // instead.
                            if (shareHistoryJson.has("technician_comments")) {
                                fieldName = "null";
                                prev_value = "null";
                                curr_value = "null";
                                JSONObject tempDiff = new JSONObject();
                                JSONObject tech_comments = shareHistoryJson.getJSONObject("technician_comments");
                                String oldComment = tech_comments.get("oldComment").toString();
                                String newComment = tech_comments.get("newComment").toString();
                                if (StringUtil.getInstance().EqualsNULL(oldComment)) {
                                    oldComment = bnd.getString("sdp.admin.requesterDef.none");
                                }

                                if (StringUtil.getInstance().EqualsNULL(newComment)) {
                                    newComment = bnd.getString("sdp.admin.requesterDef.none");
                                }

                                fieldName = WorkOrderUtil.getInstance().resolveColumnName(bnd, "technician_comments", null);
                                curr_value = newComment;
                                prev_value = oldComment;
                                tempDiff.put("field", fieldName);
                                tempDiff.put("current_value", curr_value);
                                tempDiff.put("previous_value", prev_value);
                                tempDiff.put("filter_entity", bnd.getString("sdp.request.share.title"));
                                diffArray.put(tempDiff);
                            }

                            if (shareHistoryJson.has("user_comments")) {
                                fieldName = "null";
                                prev_value = "null";
                                curr_value = "null";
                                JSONObject tempDiff = new JSONObject();
                                JSONObject user_comments = shareHistoryJson.getJSONObject("user_comments");
                                String oldComment = user_comments.get("oldComment").toString();
                                String newComment = user_comments.get("newComment").toString();
                                if (StringUtil.getInstance().EqualsNULL(oldComment)) {
                                    oldComment = bnd.getString("sdp.admin.requesterDef.none");
                                }

                                if (StringUtil.getInstance().EqualsNULL(newComment)) {
                                    newComment = bnd.getString("sdp.admin.requesterDef.none");
                                }

                                fieldName = WorkOrderUtil.getInstance().resolveColumnName(bnd, "user_comments", null);
                                curr_value = newComment;
                                prev_value = oldComment;
                                tempDiff.put("field", fieldName);
                                tempDiff.put("current_value", curr_value);
                                tempDiff.put("previous_value", prev_value);
                                tempDiff.put("filter_entity", bnd.getString("sdp.request.share.title"));
                                diffArray.put(tempDiff);
                            }

                            diffArray.put(diffObject);
                        } else if (operation.equals("SCRIPT") || operation.equals("custom_function")) {
                            if (this.isJSONValid((String)historyRow.get("DESCRIPTION"))) {
                                JSONObject scriptHistoryJSON = new JSONObject((String)historyRow.get("DESCRIPTION"));
                                String result = scriptHistoryJSON.optString("RESULT");
                                if (result.toLowerCase().equals("success")) {
                                    result = bnd.getString("sdp.admin.scriptaction.success");
                                } else if (result.toLowerCase().equals("failure")) {
                                    result = bnd.getString("sdp.admin.scriptaction.failure");
                                }
                                String executionDetails = result;
                                String customFunctionName = "";
                                if (operation.equals("custom_function")) {
                                    customFunctionName = scriptHistoryJSON.optString("NAME") + " - ";
                                }
                                // OPERATION_INVOKE picks the prefix. A business rule adds its
                                // ACTION_ID, and a life cycle adds its name, transition and rule.
                                // Any other value keeps only the result.
                                if ("BUSINESS_RULE_WORKFLOW".equals(scriptHistoryJSON.optString("OPERATION_INVOKE"))) {
                                    executionDetails = customFunctionName + bnd.getString("sdp.admin.scriptaction.executed.businessruleid", new Object[]{scriptHistoryJSON.optString("ACTION_ID")}) + " " + bnd.getString("common.result") + " : " + result;
                                } else if ("life_cycle".equals(scriptHistoryJSON.optString("OPERATION_INVOKE"))) {
                                    String lifeCycleName = scriptHistoryJSON.optString("actionName");
                                    String transitionName = scriptHistoryJSON.optString("EXECUTED_TRANSITION_NAME");
                                    String ruleName = scriptHistoryJSON.optString("subActionName");
                                    executionDetails = customFunctionName + bnd.getString("request.history.executedfrom.rule", new Object[]{lifeCycleName, transitionName, ruleName}) + " " + bnd.getString("common.result") + " : " + result;
                                }
                                if (operation.equals("custom_function")) {
                                    diffObject.put("field", bnd.getString("sdp.requests.runscript.name"));
                                    // For custom functions, a non-null MESSAGE is appended after
                                    // the result. SCRIPT entries also get a script filter label
                                    // instead.
                                    if (!scriptHistoryJSON.isNull("MESSAGE")) {
                                        executionDetails = executionDetails + " " + bnd.getString("common.message") + " : " + scriptHistoryJSON.optString("MESSAGE");
                                    }
                                } else {
                                    diffObject.put("field", bnd.getString("sdp.admin.scriptaction"));
                                    diffObject.put("filter_entity", bnd.getString("sdp.admin.scriptaction"));
                                }
                                diffObject.put("current_value", executionDetails);
                                diffObject.put("previous_value", "");
                                diffArray.put(diffObject);
                            }
                        } else if (operation.equals("LIFE_CYCLE_FAILURE")) {
                            // A life-cycle failure produces up to three entries: the operation
                            // with its failure source, a transition or status message, and the
                            // reason. This only happens when DESCRIPTION is valid JSON.
                            if (this.isJSONValid(historyRow.get("DESCRIPTION").toString())) {
                                JSONObject lifeCycleFailurejson = new JSONObject(historyRow.get("DESCRIPTION").toString());
                                diffObject.put("field", bnd.getString("sdp.requests.history.operation"));
                                filter_entity = bnd.getString("request.history.operationdenied");
                                String currentValue = "-";
                                if (lifeCycleFailurejson.has("LIFE_CYCLE_FAILURE_SOURCE")) {
                                    JSONObject sourceJson = new JSONObject();
                                    sourceJson.put("field", bnd.getString("sdp.requests.history.operation"));
                                    String sourceOfFailure = lifeCycleFailurejson.getString("LIFE_CYCLE_FAILURE_SOURCE");

                                    try {
                                        // The failure source is a resource key. An unknown key
                                        // keeps the "-" default, because currentValue is only
                                        // replaced when getString succeeds.
                                        currentValue = bnd.getString(sourceOfFailure);
                                    } catch (MissingResourceException e) {
                                        logger.log(Level.SEVERE, "Given key is not a resource property key");
                                    }
                                }

                                diffObject.put("current_value", currentValue);
                                diffObject.put("previous_value", "");
                                diffObject.put("filter_entity", filter_entity);
                                diffArray.put(diffObject);
                                if (lifeCycleFailurejson.has("ACTION_INFO_JSON")) {
                                    JSONObject messageJSON = new JSONObject();
                                    messageJSON.put("field", bnd.getString("common.message"));
                                    JSONObject actionInfo = lifeCycleFailurejson.getJSONObject("ACTION_INFO_JSON");
                                    String sourceStatusName = actionInfo.optString("source_node");
                                    String targetStatusName = actionInfo.optString("target_node");
                                    String message = null;
                                    // A named transition gives the "transition failed" text.
                                    // Otherwise a source status that differs from the target gives
                                    // the "status change failed" text, with both node names as
                                    // arguments.
                                    if (actionInfo.has("EXECUTED_TRANSITION_NAME") && !actionInfo.isNull("EXECUTED_TRANSITION_NAME")) {
                                        message = bnd.getString("request.history.transition.failed", new Object[]{sourceStatusName, targetStatusName});
                                    } else if (sourceStatusName != null && !sourceStatusName.equals(targetStatusName)) {
                                        message = bnd.getString("request.history.status.change.failed", new Object[]{sourceStatusName, targetStatusName});
                                    }
                                    if (message != null) {
                                        messageJSON.put("current_value", message);
                                        messageJSON.put("previous_value", "");
                                        messageJSON.put("filter_entity", filter_entity);
                                    }
                                    diffArray.put(messageJSON);
                                }
                                if (lifeCycleFailurejson.has("LIFE_CYCLE_FAILURE_REASON")) {
                                    JSONObject reasonJson = new JSONObject();
                                    reasonJson.put("field", bnd.getString("sdp.admin.rule.addrule.action.negate.message"));
                                    String reasonForFailure = lifeCycleFailurejson.get("LIFE_CYCLE_FAILURE_REASON").toString();
                                    String[] reasonParams = null;
                                    // The reason parameters are converted to strings and passed as
                                    // message arguments. An unknown reason key keeps the raw
                                    // reason text.
                                    if (lifeCycleFailurejson.has("LIFE_CYCLE_FAILURE_REASON_PARAMS")) {
                                        JSONArray reasonParamsJSONArr = lifeCycleFailurejson.getJSONArray("LIFE_CYCLE_FAILURE_REASON_PARAMS");
                                        reasonParams = new String[reasonParamsJSONArr.length()];

                                        for(int i = 0; i < reasonParamsJSONArr.length(); ++i) {
                                            reasonParams[i] = reasonParamsJSONArr.get(i).toString();
                                        }
                                    }
                                    try {
                                        reasonForFailure = bnd.getString(reasonForFailure, reasonParams);
                                    } catch (MissingResourceException e) {
                                        logger.log(Level.SEVERE, "Given key is not a resource property key");
                                    }
                                    reasonJson.put("current_value", reasonForFailure);
                                    reasonJson.put("previous_value", "");
                                    reasonJson.put("filter_entity", filter_entity);
                                    diffArray.put(reasonJson);
                                }
                            }
                        } else if (operation.equals("REQ_CONVER")) {
                            // DESCRIPTION holds the conversation id, which fills the label, and
                            // the request id becomes the value. The old first diff is copied to
                            // the end and then replaced by this entry. For example [d0, d1]
                            // becomes [conv, d1, d0]. Non-numeric text is caught, and nothing is
                            // added.
                            if (historyRow.get("DESCRIPTION") != null) {
                                try {
                                    Long desc = Long.valueOf(historyRow.getString("DESCRIPTION"));
                                    fieldName = bnd.getString("sdp.request.conversation.history.message", new Object[]{desc});
                                    curr_value = requestId;
                                    diffObject.put("field", fieldName);
                                    diffObject.put("current_value", curr_value);
                                    diffObject.put("previous_value", prev_value);
                                    diffObject.put("filter_entity", filter_entity);
                                    if (diffArray.length() > 0) {
                                        diffArray.put(diffArray.get(0));
                                    }

                                    diffArray.put(0, diffObject);
                                } catch (Exception ex) {
                                    logger.log(Level.SEVERE, "Exception while trying to convert description to long");
                                }
                            }
                        } else if (operation.contains("_FAILED") && RequestNotificationAPIUtil.getInstance().getTypeForNotificationHistory().containsValue(operation.split("_FAILED")[0])) {
                            // A failed notification shows the stored error text. put(0, ...) sets
                            // index 0 of the array, so on an empty array it is the only entry.
                            if (historyRow.get("DESCRIPTION") != null) {
                                fieldName = bnd.getString("sdp.inventory.asset.failedwslistview.errormessage");
                                curr_value = historyRow.getString("DESCRIPTION");
                                diffObject.put("field", fieldName);
                                diffObject.put("current_value", curr_value);
                                diffObject.put("previous_value", prev_value);
                                diffObject.put("filter_entity", filter_entity);
                                diffArray.put(0, diffObject);
                            }
                        } else if ("RECOMMEND_TEMPLATE".equals(operation)) {
                            // DESCRIPTION holds the recommended template id, which is resolved to
                            // a name. A parse or lookup failure gives "". The entry is moved to
                            // the front with the same swap as REQ_CONVER.
                            fieldName = bnd.getString("sdp.admin.requesttemplate.name");

                            try {
                                curr_value = WOTemplateUtil.getInstance().getTemplateName(Long.parseLong((String)historyRow.get("DESCRIPTION")));
                            } catch (Exception ex) {
                                curr_value = "";
                            }

                            diffObject.put("field", fieldName);
                            diffObject.put("current_value", curr_value);
                            diffObject.put("previous_value", prev_value);
                            diffObject.put("filter_entity", filter_entity);
                            if (diffArray.length() > 0) {
                                diffArray.put(diffArray.get(0));
                            }

                            diffArray.put(0, diffObject);
                        } else if (diffArray.length() > 0 || historyRow.get("DESCRIPTION") == null || operation.equals("TECHNICIANMARKING") || operation.equals("REPLY") || operation.equals("RESEND") || operation.equals("FORWARD") || operation.equals("CHAT_CONVERSATION") || operation.equals("CHAT_CREATE") || operation.equals("CREATE") || operation.equals("CREATED_BY_PARSER")) {
                            if ((operation.equals("Approve") || operation.equals("Reject")) && historyRow.get("DESCRIPTION") != null) {
                                String desc = (String)historyRow.get("DESCRIPTION");
                                if (operation.equals("Approve")) {
                                    fieldName = bnd.getString("sdp.purchase.printpreview.approvedby");
                                } else if (operation.equals("Reject")) {
                                    fieldName = bnd.getString("sdp.puchase.POStatusChange.title6");
                                }

                                curr_value = desc;
                                filter_entity = bnd.getString("sdp.change.changedetails.approval");
                                diffObject.put("field", fieldName);
                                diffObject.put("current_value", curr_value);
                                diffObject.put("previous_value", prev_value);
                                diffObject.put("filter_entity", filter_entity);
                                if (diffObject != null) {
                                    diffArray.put(diffObject);
                                }
                            } else if (!operation.equals("ASSET_SET_TO_NULL") && !operation.equals("CI_SET_TO_NULL")) {
                                if (operation.equals("CONF_ITEM_SET_TO_NULL")) {
                                    diffObject.put("field", fieldName);
                                    diffObject.put("current_value", curr_value);
                                    diffObject.put("previous_value", prev_value);
                                    diffObject.put("filter_entity", bnd.getString("ae.cmdb.quicllicks.createnew.ci"));
                                    diffArray.put(diffObject);
                                } else if (operation.equals("SPACE_SET_TO_NULL")) {
                                    diffObject.put("field", fieldName);
                                    diffObject.put("current_value", curr_value);
                                    diffObject.put("previous_value", prev_value);
                                    diffObject.put("filter_entity", bnd.getString("space.field"));
                                    diffArray.put(diffObject);
                                } else if (operation.equals("NOTES_ATT_ADD") || operation.equals("NOTES_ATT_DELETE")) {
                                    // For notes attachments, DESCRIPTION is shown as the note id
                                    // under the note filter.
                                    fieldName = bnd.getString("notes.id");
                                    curr_value = historyRow.get("DESCRIPTION").toString();
                                    diffObject.put("field", fieldName);
                                    diffObject.put("current_value", curr_value);
                                    diffObject.put("previous_value", "null");
                                    diffObject.put("filter_entity", bnd.getString("sdp.common.note"));
                                    diffArray.put(diffObject);
                                }
                            } else {
                                diffObject.put("field", fieldName);
                                diffObject.put("current_value", curr_value);
                                diffObject.put("previous_value", prev_value);
                                diffObject.put("filter_entity", bnd.getString("sdp.header.newasset"));
                                diffArray.put(diffObject);
                            }
                        } else {
                            // This else runs only when there are no column diffs and DESCRIPTION
                            // is non-null, so desc can be read directly. Each operation sets a
                            // label, a value and a filter, and one entry is appended at the end.
                            String desc = (String)historyRow.get("DESCRIPTION");
                            if (operation.equals("FCR")) {
                                // FCR compares the stored text with the localized "marked"
                                // message. Any other text is shown as "unmarked".
                                if (desc.equals(bnd.getString("sdp.requests.viewrequest.fcrmarked"))) {
                                    curr_value = bnd.getString("sdp.requests.viewrequest.fcrmarksuccessmsg");
                                } else {
                                    curr_value = bnd.getString("sdp.requests.viewrequest.fcrunmarksuccessmsg");
                                }
                            } else if (operation.equals("REQAPPROVAL")) {
                                fieldName = bnd.getString("sdp.purchase.defconfig.poapp");
                                curr_value = desc;
                                filter_entity = bnd.getString("sdp.change.changedetails.approval");
                            } else if (operation.equals("REQAPPROVALERROR")) {
                                fieldName = bnd.getString("sdp.approvalRestriction.invalidEmail");
                                curr_value = desc;
                                filter_entity = bnd.getString("sdp.change.changedetails.approval");
                            } else if (operation.equals("ApprovalReminder")) {
                                fieldName = bnd.getString("sdp.approval.reminder.request.history.sent");
                                curr_value = desc;
                                filter_entity = bnd.getString("sdp.change.changedetails.approval");
                            } else if (operation.equals("ApprovalClarificationReminder")) {
                                fieldName = bnd.getString("sdp.approval.clarification.reminder.request.history.sent");
                                curr_value = desc;
                                filter_entity = bnd.getString("sdp.change.changedetails.approval");
                            } else if (operation.equals("Approve")) {
                                fieldName = bnd.getString("sdp.purchase.printpreview.approvedby");
                                curr_value = desc;
                                filter_entity = bnd.getString("sdp.change.changedetails.approval");
                            } else if (operation.equals("Reject")) {
                                fieldName = bnd.getString("sdp.puchase.POStatusChange.title6");
                                curr_value = desc;
                                filter_entity = bnd.getString("sdp.change.changedetails.approval");
                            } else if (operation.equals("RESENDAPPROVAL")) {
                                fieldName = bnd.getString("sdp.purchase.defconfig.poapp");
                                curr_value = desc;
                                filter_entity = bnd.getString("sdp.change.changedetails.approval");
                            } else if (operation.equals("DELETEAPPROVAL")) {
                                fieldName = bnd.getString("sdp.request.approval.submission") + " " + bnd.getString("sdp.project.history.to");
                                // Deleted approval recipients are stored HTML-encoded and are
                                // decoded for display.
                                curr_value = XSSEncoder.getInstance().decodeHTML(desc);
                                filter_entity = bnd.getString("sdp.change.changedetails.approval");
                            } else if (operation.equals("SKIP_APPROVAL_STAGE")) {
                                fieldName = bnd.getString("request.approve.level");
                                // DESCRIPTION holds a numeric stage id that ApprovalUtil turns
                                // into the stage name.
                                curr_value = ApprovalUtil.getInstance().getStageName(Long.valueOf(desc));
                                filter_entity = bnd.getString("sdp.change.changedetails.approval");
                            } else if (operation.equals("SKIP_APPROVAL_LEVEL")) {
                                fieldName = bnd.getString("request.approve.level");
                                curr_value = desc;
                                filter_entity = bnd.getString("sdp.change.changedetails.approval");
                            } else if (operation.equals("REQ_CONV_DEL")) {
                                fieldName = bnd.getString("notification.history.deleted.message", new Object[]{desc});
                                curr_value = requestId;
                            } else if (!operation.startsWith("ZIA_REOPEN")) {
                                // The two applied-suggestion codes get only the "template applied"
                                // label, set at the matching else. The _BOT_GPT variant adds a
                                // suffix. A rejection resolves DESCRIPTION as a TEMPLATEID.
                                if (!operation.equals("ZIA_SUGGESTION_APPLIED") && !operation.equals("ZIA_SUGGESTION_APPLIED_BOT")) {
                                    if (operation.equals("ZIA_SUGGESTION_APPLIED_BOT_GPT")) {
                                        fieldName = bnd.getString("ziasuggested.template.applied") + " (" + bnd.getString("zia.gpt.history") + ")";
                                    } else if (operation.equals("ZIA_SUGGESTION_REJECTED")) {
                                        fieldName = bnd.getString("ziasuggested.template.rejected");
                                        curr_value = WorkOrderUtil.getInstance().resolveColumnValue(bnd, "TEMPLATEID", desc, null);
                                    } else if (!operation.equals("MERGEWITH") && !operation.equals("DELETEREQUESTDEPENDENCY") && !operation.equals("ADDREQUESTDEPENDENCY") && !operation.equals("EDITORCHANGED")) {
                                        // SPLIT and SPLITTEDFROM show the last space-separated
                                        // word of DESCRIPTION. For example "a b 42" shows "42".
                                        if (!operation.equals("SPLIT") && !operation.equals("SPLITTEDFROM")) {
                                            if (operation.equals("STOPTIMER")) {
                                                // The comma-separated DESCRIPTION supplies the
                                                // message arguments. For example "x,y" fills the two
                                                // placeholders with "x" and "y".
                                                String[] values = StringUtil.getInstance().makeStringArray(StringUtil.getInstance().makeVector(desc, ","));
                                                curr_value = bnd.getString("sdp.request.approval.timer.stop", values);
                                            } else if (operation.equals("STARTTIMER")) {
                                                String[] values = StringUtil.getInstance().makeStringArray(StringUtil.getInstance().makeVector(desc, ","));
                                                curr_value = bnd.getString("sdp.request.approval.timer.start", values);
                                            } else if ("ONBEHALFOF".equals(operation)) {
                                                fieldName = bnd.getString("sdp.requests.history.reqcreatedonbehalfof");
                                                // The on-behalf-of entry resolves OPERATIONOWNERID
                                                // through the column-value resolver, not through
                                                // DESCRIPTION.
                                                curr_value = WorkOrderUtil.getInstance().resolveColumnValue(bnd, "OPERATIONOWNERID", historyRow.get("OPERATIONOWNERID").toString(), null);
                                            } else if (ServiceDeskUtil.isMSPOrSCP() && "FR_SLA".equals(operation)) {
                                                // FR_SLA and SLA are handled here only when
                                                // isMSPOrSCP is true; otherwise they reach the
                                                // getFieldName case. DESCRIPTION is &quot;-escaped
                                                // JSON, and both LEVEL and MAILUSER are required.
                                                JSONObject frSLAJSON = new JSONObject(desc.replaceAll("&quot;", "\""));
                                                // LEVEL is read with toString, so it can be stored
                                                // as a number or as text. MAILUSER must be a string.
                                                // Two <br> tags separate the escalation text from
                                                // the mail line.
                                                curr_value = bnd.getString("sdp.request.firstresponseElapsed", new Object[]{frSLAJSON.get("LEVEL").toString()});
                                                curr_value = curr_value + "<br><br>";
                                                curr_value = curr_value + bnd.getString("sdp.request.escation.mailsentto", new Object[]{frSLAJSON.getString("MAILUSER")});
                                            } else if (ServiceDeskUtil.isMSPOrSCP() && "SLA".equals(operation)) {
                                                JSONObject frSLAJSON = new JSONObject(desc.replaceAll("&quot;", "\""));
                                                curr_value = bnd.getString("sdp.request.resolutionElapsed", new Object[]{frSLAJSON.get("LEVEL").toString()});
                                                curr_value = curr_value + "<br><br>";
                                                curr_value = curr_value + bnd.getString("sdp.request.escation.mailsentto", new Object[]{frSLAJSON.getString("MAILUSER")});
                                            } else if ("REQUESTING_REVOKE_CANCEL".equals(operation)) {
                                                fieldName = bnd.getString("sdp.viewrequest.onhold.statuscomments");
                                                curr_value = desc;
                                                filter_entity = bnd.getString("sdp.revoke.cancel");
                                            } else if ("UPDATE".equals(operation)) {
                                                // For UPDATE, the diff rows are queried again by
                                                // HISTORYID. If any of them is ASSIGNEDTIME, no
                                                // synthetic entry is added. Otherwise one entry with
                                                // the "null" placeholders is appended.
                                                Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"), (Object)(new Long((Long)historyRow.get("HISTORYID"))), 0);
                                                DataObject dob = DBUtilities.getInstance().getRows("WorkOrderHistoryDiff", c);
                                                Iterator itr = dob.getRows("WorkOrderHistoryDiff", c);

                                                while(itr.hasNext()) {
                                                    Row row = (Row)itr.next();
                                                    if (row.get("COLUMNNAME").equals("ASSIGNEDTIME")) {
                                                        diffObject = null;
                                                    }
                                                }
                                            } else if ("UPDATE_OVER_MISSED_FILE".equals(operation)) {
                                                // The DESCRIPTION keywords are replaced by their
                                                // labels and the underscore-joined parts are listed.
                                                // For example "DESCRIPTION_RESOLUTION" becomes
                                                // "<description label>, <resolution label>".
                                                fieldName = bnd.getString("request.incompletecontent.update");
                                                String historyDesc = historyRow.getString("DESCRIPTION");
                                                historyDesc = historyDesc.replaceAll("DESCRIPTION", bnd.getString("sdp.common.description")).replaceAll("RESOLUTION", bnd.getString("sdp.change.resolution"));
                                                String[] fields = historyDesc.split("_");
                                                curr_value = String.join(", ", fields);
                                            } else {
                                                // Any other operation uses its code as a column name
                                                // for the label and shows DESCRIPTION as the value.
                                                fieldName = this.getFieldName(bnd, operation, (Long)null);
                                                curr_value = desc;
                                            }
                                        } else {
                                            String[] val = StringUtil.getInstance().makeStringArray(StringUtil.getInstance().makeVector(desc, " "));
                                            curr_value = val[val.length - 1];
                                        }
                                    } else {
                                        curr_value = desc;
                                    }
                                } else {
                                    fieldName = bnd.getString("ziasuggested.template.applied");
                                }
                            } else {
                                // ZIA_REOPEN-prefixed codes build their label from the vendor name
                                // according to their prefix, followed by the powered-by suffix
                                // from PlatformAIUtil.
                                String performedBy = PlatformAIUtil.getVendorForHistory(operation, bnd);
                                if (operation.startsWith("ZIA_REOPEN_VALID")) {
                                    fieldName = bnd.getString("zia.reopen.valid.mail.message", new Object[]{performedBy});
                                } else if (operation.startsWith("ZIA_REOPEN_NOISE")) {
                                    fieldName = bnd.getString("zia.reopen.noise.mail.message", new Object[]{performedBy});
                                } else if (operation.startsWith("ZIA_REOPEN_UNKNOWN")) {
                                    fieldName = bnd.getString("zia.reopen.unknown.mail.message", new Object[]{performedBy});
                                } else if (operation.startsWith("ZIA_REOPEN_NONEWTICKET")) {
                                    fieldName = bnd.getString("zia.reopen.nonewticket.mail.message", new Object[]{performedBy});
                                }

                                fieldName = fieldName + PlatformAIUtil.getPoweredByForHistory(operation, bnd);
                            }

                            // diffObject is null only after the ASSIGNEDTIME check above.
                            if (diffObject != null) {
                                diffObject.put("field", fieldName);
                                diffObject.put("current_value", curr_value);
                                diffObject.put("previous_value", prev_value);
                                diffObject.put("filter_entity", filter_entity);
                                diffArray.put(diffObject);
                            }
                        }
                    } else if (this.isJSONValid(historyRow.get("DESCRIPTION").toString())) {
                        // The notification result is shown as the action name under a filter
                        // matching its channel. action_name is required, and a life-cycle
                        // ACTION_INFO_JSON replaces it with the rule text. A second entry
                        // describes the message: "Success" in any case, text starting with
                        // "Failure" (which has template and address variants), or the "null"
                        // placeholder for any other message.
                        filter_entity = bnd.getString("notification.action");
                        if ("SMS_NOTIFICATION_RESULT".equals(operation)) {
                            filter_entity = bnd.getString("notification.sms.action");
                        } else if ("EMAIL_NOTIFICATION_RESULT".equals(operation)) {
                            filter_entity = bnd.getString("sdp.admin.security.settings.email.notification");
                        }

                        JSONObject action_json = new JSONObject(historyRow.get("DESCRIPTION").toString());
                        diffObject.put("field", bnd.getString("sdp.request.externalaction.autoaction.actionname"));
                        String currentValue = (String)action_json.get("action_name");
                        if (action_json.has("ACTION_INFO_JSON")) {
                            JSONObject actionInfo = action_json.getJSONObject("ACTION_INFO_JSON");
                            if ("life_cycle".equals(actionInfo.optString("OPERATION_INVOKE"))) {
                                String lifeCycleName = actionInfo.optString("actionName");
                                String transitionName = actionInfo.optString("EXECUTED_TRANSITION_NAME");
                                String ruleName = actionInfo.optString("subActionName");
                                currentValue = bnd.getString("request.history.executedfrom.rule", new Object[]{lifeCycleName, transitionName, ruleName});
                            }
                        }
                        diffObject.put("current_value", currentValue);
                        diffObject.put("previous_value", prev_value);
                        diffObject.put("filter_entity", filter_entity);
                        diffArray.put(diffObject);
                        String message = action_json.optString("message");
                        if (!"".equals(message)) {
                            JSONObject messageJson = new JSONObject();
                            messageJson.put("field", bnd.getString("common.message"));
                            String notification_template = action_json.optString("notification_template");
                            String toAddress = action_json.optString("to_address");
                            if (message.equalsIgnoreCase("Success")) {
                                curr_value = bnd.getString("notification.template.mail.success", new Object[]{notification_template, toAddress});
                            } else if (message.startsWith("Failure")) {
                                if (!"".equals(notification_template)) {
                                    if (!"".equals(toAddress)) {
                                        curr_value = bnd.getString("notification.template.mail.failure", new Object[]{notification_template, toAddress});
                                    } else {
                                        curr_value = bnd.getString("notification.template.mail.failure.no.address", new Object[]{notification_template});
                                    }
                                } else {
                                    curr_value = bnd.getString("sdp.common.sendemail.failuremsg");
                                }
                            }

                            messageJson.put("current_value", curr_value);
                            messageJson.put("previous_value", prev_value);
                            messageJson.put("filter_entity", filter_entity);
                            diffArray.put(messageJson);
                        }
                    }
                } else if (this.isJSONValid(historyRow.get("DESCRIPTION").toString())) {
                    // ACTION entries use the OPERATION_INVOKE value itself as the field and NAME
                    // as the value. A life-cycle action shows the rule text instead. An optional
                    // MESSAGE is tried as a resource key and otherwise shown raw.
                    JSONObject action_json = new JSONObject(historyRow.get("DESCRIPTION").toString());
                    diffObject.put("field", action_json.get("OPERATION_INVOKE"));
                    String currentValue = (String)action_json.get("NAME");
                    if (action_json.has("ACTION_INFO_JSON")) {
                        JSONObject actionInfo = action_json.getJSONObject("ACTION_INFO_JSON");
                        if ("life_cycle".equals(actionInfo.get("OPERATION_INVOKE"))) {
                            String lifeCycleName = actionInfo.optString("actionName");
                            String transitionName = actionInfo.optString("EXECUTED_TRANSITION_NAME");
                            String ruleName = actionInfo.optString("subActionName");
                            currentValue = bnd.getString("request.history.executedfrom.rule", new Object[]{lifeCycleName, transitionName, ruleName});
                        }
                    }
                    diffObject.put("current_value", currentValue);
                    diffObject.put("previous_value", prev_value);
                    diffObject.put("filter_entity", filter_entity);
                    diffArray.put(diffObject);
                    if (action_json.has("MESSAGE")) {
                        JSONObject msg_json = new JSONObject();
                        msg_json.put("field", bnd.getString("common.message"));
                        String msg = (String)action_json.get("MESSAGE");

                        try {
                            msg = bnd.getString(msg);
                        } catch (MissingResourceException e) {
                            logger.log(Level.SEVERE, "Given description is not a resource property key");
                        }

                        msg_json.put("current_value", msg);
                        msg_json.put("previous_value", prev_value);
                        msg_json.put("filter_entity", filter_entity);
                        diffArray.put(msg_json);
                    }
                } else {
                    // Action entries whose DESCRIPTION is not JSON show the raw text under the
                    // asset filter label.
                    curr_value = historyRow.get("DESCRIPTION").toString();
                    diffObject.put("field", fieldName);
                    diffObject.put("current_value", curr_value);
                    diffObject.put("previous_value", prev_value);
                    diffObject.put("filter_entity", bnd.getString("sdp.header.newasset"));
                    diffArray.put(diffObject);
                }
            } else {
                // Workflow entries are expanded from their JSON "details" by
                // populateWorkFlowHistory, which appends straight to diffArray.
                this.populateWorkFlowHistory(operation, historyRow.get("DESCRIPTION"), bnd, diffArray);
            }
        } else {
            // Solution association without column diffs: the "message" value picks the label, and
            // solutionID is shown as the value. A message that is not listed leaves the field as
            // "null".
            JSONObject solutionAssocJson = new JSONObject((String)historyRow.get("DESCRIPTION"));
            String solutionAssocMsg = (String)solutionAssocJson.get("message");
            if ("SOLUTIONTRIED_AND_COMMENTSADDED".equals(solutionAssocMsg)) {
                fieldName = bnd.getString("sdp.requests.history.association.commentsadded");
            } else if ("SOLUTIONTRIED".equals(solutionAssocMsg)) {
                fieldName = bnd.getString("common.triedsolution");
            } else if ("SOLUTIONAPPLIED".equals(solutionAssocMsg)) {
                fieldName = bnd.getString("common.solutionapplied");
            } else if ("REMOVEAPPLIEDSOLUTION".equals(solutionAssocMsg)) {
                fieldName = bnd.getString("common.removesolutionapplied");
            } else if ("REMOVETRIEDSOLUTION".equals(solutionAssocMsg)) {
                fieldName = bnd.getString("common.removetriedsolution");
            } else if ("UPDATECOMMENTS".equals(solutionAssocMsg)) {
                fieldName = bnd.getString("common.commentsupdated");
            }

            diffObject.put("field", fieldName);
            diffObject.put("current_value", solutionAssocJson.get("solutionID").toString());
            diffObject.put("previous_value", prev_value);
            diffObject.put("filter_entity", bnd.getString("sdp.header.newsolution"));
            diffArray.put(diffObject);
        }

        // A null return tells iterateHistoryRowsForJson to drop the whole entry. Every other
        // operation keeps its entry even with an empty array.
        if (diffArray.length() <= 0 && operation.equals("UPDATE")) {
            return null;
        } else {
            return diffArray;
        }
    }
	/**
	 * Converts one diff row into an object with field, current_value, previous_value and
	 * filter_entity, or returns null to hide it. Column-specific branches come first, then a chain
	 * that chooses filter_entity by operation, then a few fixes. It can also rewrite historyRow's
	 * OPERATION. A row is kept when its field resolves to a label or either value is non-empty,
	 * and empty values are sent as "null".
	 */
	protected JSONObject createDiffObject(SDResourceBundle bnd, Row row, Row historyRow) throws Exception{
        JSONObject diffObject = new JSONObject();
        String operation = (String) historyRow.get("OPERATION");

        //                                ----PARSE THE HISTORY ROW HERE----                                //
        String columnName = row.get("COLUMNNAME") != null ? (String) row.get("COLUMNNAME") : "null";
        String fieldName = columnName;
        Long workOrderId = (Long)historyRow.get("WORKORDERID");
        String curr_value = "";
        String prev_value = "";
        String filter_entity = "null";
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        String sdUserType = ServiceDeskUtil.getInstance().getUserType();
        // These columns hold epoch milliseconds, formatted with the user's time format further
        // down.
        List time_operations = Arrays.asList("Ts_starttime", "Ts_endtime", "COMPLETEDTIME", "LAST_TECH_UPDATE",
                "UDF_DATE", "GUDF_DATE", "RESPONDEDTIME",
                "RESOLVEDTIME", "DUEBYTIME", "FR_DUETIME", "OPERATIONTIME", "ASSIGNEDTIME", "CREATEDTIME", "STARTTIME",
                "RequestRespondedTime", "OLA_DUETIME", "SCHEDULEDSTARTTIME", "SCHEDULEDENDTIME");
        // For long text columns the value is the diff row's HISTORYDIFFID, not the stored text.
        // Resolution changes also get the resolution filter.
        if (columnName.equals("RESOLUTION") || columnName.equals("FULLDESCRIPTION") || columnName.equals("Description")) {
            curr_value = row.get("HISTORYDIFFID").toString();
            if(columnName.equals("RESOLUTION")){
                filter_entity = bnd.getString("common.resolution");
            }
        } else if(columnName.equals("APPROVAL_MAIL_CONTENT")) {
            fieldName = bnd.getString("zia.approval.mailcontent");
            // Approval mail content is stored HTML-encoded and is decoded before display.
            curr_value = XSSEncoder.getInstance().decodeHTML(row.getString("CURRENT_VALUE"));
        } else if(columnName.equals("OPM_APM_COMMENTS")) {
            curr_value = bnd.getString("opm.apm.integ.text");
        } else if(columnName.equals("THREADED_REASON")){
            fieldName = bnd.getString("sdp.request.resolution.comments");
            String threadedReason = (String) row.get("CURRENT_VALUE");
            curr_value = NotificationV3APIUtil.getInstance("request").getThreadedReasonDescription(threadedReason, bnd.getString("sdp.request.requesttab"), userId);
        } else if (columnName.equals("ZIA_PREDICTED_AS")) {
            fieldName = bnd.getString("zia.approval.predictedas");
            curr_value = (String) row.get("CURRENT_VALUE");
        } else if (columnName.equals("SENTIMENTID")) {
            // Sentiment changes are shown only to technicians.
            if(!sdUserType.equals("Technician")) {
                return null;
            } else {
                if (operation.startsWith("sentiment")) {
                    String vendor = PlatformAIUtil.getVendorForHistory(operation, bnd);
                    // For sentiment operations, CURRENT_VALUE must be a numeric sentiment id, and
                    // DESCRIPTION supplies the conversation id shown in the label.
                    long sentimentId = Long.valueOf(row.getString("CURRENT_VALUE"));
                    String conversationId = historyRow.getString("DESCRIPTION");
                    fieldName = bnd.getString("zia.sentiment.conversation.history", new Object[]{vendor, conversationId});
                    curr_value =bnd.getString(AIUtil.getSentimentDisplayNameforGivenID(Long.valueOf(sentimentId)));
                } else {
                    fieldName = bnd.getString("zia.sentiment.entity.history", new Object[]{"Request"});
                    String currentVal = row.getString("CURRENT_VALUE");
                    // An empty current sentiment shows the "none" label. An empty previous
                    // sentiment stays "" and is sent as "null".
                    if(currentVal != null && !currentVal.isEmpty()) {
                        curr_value = bnd.getString(AIUtil.getSentimentDisplayNameforGivenID(Long.valueOf(currentVal)));
                    } else {
                        curr_value = bnd.getString("common.none");
                    }
                    String previousValue = row.getString("PREV_VALUE");
                    if (previousValue != null && !previousValue.isEmpty()) {
                        prev_value =bnd.getString(AIUtil.getSentimentDisplayNameforGivenID(Long.valueOf(previousValue)));
                    }
                }
            }
        } else if(columnName.equals("USER_VERIFIED_AS")){
            fieldName  =  bnd.getString("zia.approval.verifiedas");
            curr_value =  (String)row.get("CURRENT_VALUE");
        }else if( columnName.equals("VERIFIED_PROPS")){
            fieldName = bnd.getString("zia.parser.verified.props");
            curr_value= (String)row.get("CURRENT_VALUE");
            try {
                // Each comma-separated property is mapped through supportedFields. udf_ properties
                // use the mapped value directly, other properties localize it, and unknown
                // properties are kept. For example "p1,udf_x" gives "<label of p1>,<value for
                // udf_x>". On an exception the raw value stays, because curr_value is only
                // replaced at the end.
                String[] vProps = curr_value.split(",");
                StringBuilder propsb = new StringBuilder();
                HashMap<String,String> supportedFields = RequestZiaParser.getInstance().supportedFields(true);
                for(String prop:vProps){
                    if(!prop.isEmpty()) {
                        String keyOrValue = supportedFields.get(prop);
                        String i18nValue = keyOrValue == null ? prop : (prop.startsWith("udf_") ? keyOrValue : bnd.getString(keyOrValue));
                        propsb.append(",").append(i18nValue);
                    }
                }
                curr_value=propsb.length()>0? propsb.substring(1): curr_value;
            }catch (Exception ex){
                logger.log(Level.SEVERE,"Exception in getting history details for VERIFIED_PROPS - {0}",ex);
            }
        }
        else if(columnName.equals("VERIFIED_ACTIONS")){
            fieldName = bnd.getString("zia.parser.verified.actions");
            curr_value=(String) row.get("CURRENT_VALUE");
            try {
                // Actions are looked up the same way, but an unknown action is dropped instead of
                // kept. An empty result keeps the raw value.
                String[] acts = curr_value.split(",");
                StringBuilder actionsb = new StringBuilder();
                for (String action : acts) {
                    if (!action.isEmpty()) {
                        Map<String, Object> actionMap = (Map) ZiaParser.getInstance("request").supportedActions().get(action);
                        if (actionMap != null) {
                            actionsb.append(",").append(bnd.getString((String) actionMap.get("ACTION_DISPLAY_KEY")));
                        }
                    }
                }
                curr_value = actionsb.length() > 0 ? actionsb.substring(1) : curr_value;
            }catch (Exception ex){
                logger.log(Level.SEVERE,"Exception in getting history details for VERIFIED_ACTIONS - {0}",ex);
            }
        }
        else if(columnName.equals("USER_VERIFIED_ACTION")){
            fieldName  =  bnd.getString("zia.approval.verifiedaction");
            curr_value =  (String)row.get("CURRENT_VALUE");
        }else if (columnName.equals("NOTE")) {
            // Note diffs show the diff row id. The history row's OPERATION is rewritten to the
            // matching NOTES* code, so getOperationName, getClassName and isTechnician treat the
            // entry as a note operation.
            curr_value = row.get("HISTORYDIFFID").toString();
            if (operation.equals("CREATE")) {
                historyRow.set("OPERATION", "NOTESCREATED");
            } else if (operation.equals("DELETE")) {
                historyRow.set("OPERATION", "NOTESDELETED");
            } else if (operation.equals("UPDATE")) {
                historyRow.set("OPERATION", "NOTESUPDATE");
            }
            filter_entity = bnd.getString("sdp.common.note");
        } else if("IS_CANCEL_REQUESTED".equals(columnName)){
            // The cancel-request flag is never shown. The reason column below carries the
            // information instead.
            return null;
        } else if ((!UserAPIUtil.getInstance().isTechAllowedToViewCost(userId)) && ("Total_charge".equals(columnName) || "Tech_charge".equals(columnName))){
            return null;
        } else if("CANCEL_REQUESTED_REASON".equals(columnName)) {
            // The cancel reason is shown only on REQUESTING_CANCEL entries. A null CURRENT_VALUE
            // leaves an empty value.
            if (!"REQUESTING_CANCEL".equals(operation)) {return null;}
            fieldName = bnd.getString("sdp.viewrequest.onhold.statuscomments");
            if (row.get("CURRENT_VALUE")!=null){
                curr_value = (String)row.get("CURRENT_VALUE");
            }
            filter_entity = bnd.getString("sdp.requesting.cancel");

        }
        else if(operation.equals("LINKREQUESTFROM") || operation.equals("LINKREQUESTTO")
                || operation.equals("DELINKREQUESTTO") || operation.equals("DELINKREQUESTFROM")) {
            // Link and delink entries have no field label. Their values are shown raw, and a null
            // value becomes "".
            fieldName = "null";
            if(row.get("PREV_VALUE") == null){
                prev_value = "";
            } else {
                prev_value = (String) row.get("PREV_VALUE");
            }
            if(row.get("CURRENT_VALUE") == null){
                curr_value = "";
            } else {
                curr_value = (String) row.get("CURRENT_VALUE");
            }
        } else if (operation.equals("UPDATE_CONVTYPE") || operation.equals("UPDATE_NOTIFYTYPE")) {
            // Only technicians see conversation or notification type changes. A PREV_VALUE of "0"
            // is shown as private to public, and any other value as public to private.
            if(!sdUserType.equals("Technician")) {
                return null;
            }
            fieldName = "";
            if(operation.equals("UPDATE_CONVTYPE")) {
                fieldName = bnd.getString("request.conversationid");
            } else {
                fieldName = bnd.getString("request.notificationid");
            }
            Long historyId = (Long)row.get("HISTORYID");

            String isPublic  = row.get("PREV_VALUE").toString();
    	    if (isPublic.equals("0")) {
                prev_value = bnd.getString("sdp.dashboard.common.private");
                curr_value = bnd.getString("sdp.dashboard.common.public");
            } else {
                prev_value = bnd.getString("sdp.dashboard.common.public");
                curr_value = bnd.getString("sdp.dashboard.common.private");
            }
        } else if (operation.equals("ASSIGN")) {
            // Assignment entries have no label. Both values are resolved through
            // resolveColumnValue with the column name.
            fieldName = "null";
            curr_value = WorkOrderUtil.getInstance().resolveColumnValue(bnd, columnName, row.get("CURRENT_VALUE"), null);
            prev_value = WorkOrderUtil.getInstance().resolveColumnValue(bnd, columnName, row.get("PREV_VALUE"), null);
        } else if (columnName.equals("TIMESPENTONREQ")) {
            // The time spent on the request is formatted by WorkOrderUtil.getDisplayTime. Each
            // side that is null stays "".
            if (row.get("PREV_VALUE") != null)
                prev_value = WorkOrderUtil.getDisplayTime(new Long(row.get("PREV_VALUE").toString()));
            if (row.get("CURRENT_VALUE") != null)
                curr_value = WorkOrderUtil.getDisplayTime(new Long(row.get("CURRENT_VALUE").toString()));
        } else if (columnName.equals("ASSIGNEDTIME") && (row.get("PREV_VALUE") == null || Long.parseLong(row.get("PREV_VALUE").toString()) == 0 || row.get("CURRENT_VALUE") == null || Long.parseLong(row.get("CURRENT_VALUE").toString()) == 0)) {
            // An assignment-time change is hidden when either side is null or 0. For example 0 to
            // 1700000000000 is hidden.
            return null;
        } else if (time_operations.contains(columnName)) {
            // Requesters do not see OLA due times or scheduled start and end times.
            if ("Requester".equalsIgnoreCase(sdUserType) && ("OLA_DUETIME".equalsIgnoreCase(columnName) || "SCHEDULEDSTARTTIME".equalsIgnoreCase(columnName) || "SCHEDULEDENDTIME".equalsIgnoreCase(columnName)) ){
                return null;
            }
            // A hold entry's STARTTIME gets the "null" label and keeps empty values.
            if (operation.equals("REQHOLD") && columnName.equals("STARTTIME")){
                fieldName = "null";
            } else {
                // The placeholders "null" and "-", and empty strings, are left as "". Only a real
                // number is formatted with the user's time format.
                if (row.get("PREV_VALUE") != null && !row.get("PREV_VALUE").toString().equals("null") && !row.get("PREV_VALUE").toString().equals("-") && !row.get("PREV_VALUE").toString().isEmpty())
                    prev_value = ServiceDeskUtil.getTimeAsString(userId, Long.parseLong(row.get("PREV_VALUE").toString()), "");
                if (row.get("CURRENT_VALUE") != null && !row.get("CURRENT_VALUE").toString().equals("null") && !row.get("CURRENT_VALUE").toString().equals("-") && !row.get("CURRENT_VALUE").toString().isEmpty())
                    curr_value = ServiceDeskUtil.getTimeAsString(userId, Long.parseLong(row.get("CURRENT_VALUE").toString()), "");
            }
        } else if (operation.equals("TECHNICIANMARKING")) {
            // Work-timer entries read "data", either as an object or as the first element of an
            // array. The label is the USER value, and FROM and TO are formatted times. Parsing
            // failures are logged and keep the "null" label.
            fieldName = "null";
            try {
                JSONObject jsonObject = new JSONObject(historyRow.get("DESCRIPTION").toString().replaceAll("&quot;","\""));
                if(jsonObject.has("data") && jsonObject.get("data") != null) {
                    JSONObject json = new JSONObject();
                    if(jsonObject.optJSONObject("data") != null)     {
                        json = new JSONObject(jsonObject.get("data").toString());
                    } else if(jsonObject.optJSONArray("data") != null){
                        json = jsonObject.getJSONArray("data").getJSONObject(0);
                    }
                    fieldName = String.valueOf(json.get("USER"));
                    prev_value = SDUtil.getTimeAsString(userId,(Long)json.get("FROM"),"N/A");
                    curr_value = SDUtil.getTimeAsString(userId,(Long)json.get("TO"),"N/A");
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while getting Technician marking details{0}", e);
            }
        } else if (columnName.equals("ZIA_RECOMMENDED")) {
            fieldName = bnd.getString("sdp.common.comments");
            curr_value = bnd.getString("zia.prediction.comments");
        } else if(columnName.equals("MEDIAID")) {
            return null;
        } else if (columnName.contains("ID") || columnName.contains("ZIA")) {
            if (row.get("CURRENT_VALUE") != null)
                curr_value = WorkOrderUtil.getInstance().resolveColumnValue(bnd, fieldName, row.get("CURRENT_VALUE"), null);
            if (row.get("PREV_VALUE") != null)
                prev_value = WorkOrderUtil.getInstance().resolveColumnValue(bnd, fieldName, row.get("PREV_VALUE"), null);
        } else if("TOTAL_COST".equals(columnName)){
		    // Cost columns need the request's cost permission. Each value is shown as the base
		    // currency symbol, a space and the globally configured number format. TOTAL_COST needs
		    // both values to be parseable, while SERVICE_COST skips a null side.
		    if(!ServiceTemplateUtil.getInstance().isUserAllowedToViewCost(workOrderId)) return null;
            String currencySymbol = new CurrencyUtil().getBaseCurrencySymbol();
            curr_value = currencySymbol + " " + CommonUtil.getDoubleAsStringBasedOnGlobalConfig(Double.parseDouble((String) row.get("CURRENT_VALUE")));
            prev_value = currencySymbol + " " + CommonUtil.getDoubleAsStringBasedOnGlobalConfig(Double.parseDouble((String) row.get("PREV_VALUE")));
            fieldName = bnd.getString("sdp.common.totalcost");
        }else if("SERVICE_COST".equals(columnName)){
            if(!ServiceTemplateUtil.getInstance().isUserAllowedToViewCost(workOrderId)) return null;
            String currencySymbol = new CurrencyUtil().getBaseCurrencySymbol();
            if(row.get("CURRENT_VALUE") != null)
            curr_value = currencySymbol + " " + CommonUtil.getDoubleAsStringBasedOnGlobalConfig(Double.parseDouble((String) row.get("CURRENT_VALUE")));
            if(row.get("PREV_VALUE") != null)
            prev_value = currencySymbol + " " + CommonUtil.getDoubleAsStringBasedOnGlobalConfig(Double.parseDouble((String) row.get("PREV_VALUE")));
            fieldName = bnd.getString("sdp.scatalog.servicecost");
        } else if ("OLA_STATUS".equals(columnName)) {
            // OLA status is shown only to technicians, with both values resolved to display text.
            if(!"Technician".equals(sdUserType)){
                return null;
            }
            curr_value = row.get("CURRENT_VALUE").toString();
            prev_value = row.get("PREV_VALUE").toString();

            if ("OLA_STATUS".equals(columnName)) {
                curr_value = WorkOrderUtil.getInstance().resolveColumnValue(bnd, fieldName, curr_value, null);
                prev_value = WorkOrderUtil.getInstance().resolveColumnValue(bnd, fieldName, prev_value, null);
            }
        }
        else if (operation.contains("worklog")) {
            // Worklog changes get the worklog label and filter. The UDF vector holds data types at
            // index 0 and column names at index 1. Decimal columns, date-time attributes,
            // technician ids and, for MSP or SCP, contract ids are converted, and null values
            // become "-".
            fieldName = ProjectHistoryUtils.getInstance().getHistoryAttributeI18N(operation, fieldName, null, bnd);
            filter_entity = bnd.getString("sdp.requests.common.worklog");
            Vector worklogUDF = ServiceDeskUtil.getInstance().getUserDefinedFields(MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields"));
            String worklogDataType = null;
            if (!worklogUDF.isEmpty()) {
                Vector columnNameVector = (Vector) worklogUDF.get(1);
                Vector dataTypevector = (Vector) worklogUDF.get(0);
                int index = columnNameVector.indexOf(columnName);
                if (index >= 0)
                    worklogDataType = dataTypevector.get(index).toString();
            }
            prev_value = (String) row.get("PREV_VALUE");
            if (prev_value != null) {
                if (worklogDataType != null && worklogDataType.contains("Decimal")) {
                    prev_value = CommonUtil.getDoubleAsString(Double.parseDouble(prev_value));
                } else if (WorklogUtil.getInstance().getDateTimeAttributes().contains(columnName)) {
                    prev_value = com.calvodex.servicedesk.common.util.CommonUtil.getInstance().getDispTimeFromLong(new Long(prev_value));
                } else if (columnName.equals("Technicianid") && NumberUtils.isNumber(prev_value)) {
                    prev_value = com.calvodex.servicedesk.common.util.CommonUtil.getInstance().getDispUserName(Long.valueOf(prev_value));
                } else if (ServiceDeskUtil.isMSPOrSCP() && columnName.equals("Contractid") && NumberUtils.isNumber(prev_value)) {
                    prev_value = MSPFactory.getMSPBillingUtil().getContractNameFromContractId(Long.valueOf(prev_value));
                }
            } else {
                prev_value = "-";
            }
            curr_value = (String) row.get("CURRENT_VALUE");
            if (curr_value != null) {
                if (worklogDataType != null && worklogDataType.contains("Decimal")) {
                    curr_value = CommonUtil.getDoubleAsString(Double.parseDouble(curr_value));
                } else if (WorklogUtil.getInstance().getDateTimeAttributes().contains(columnName)) {
                    curr_value = com.calvodex.servicedesk.common.util.CommonUtil.getInstance().getDispTimeFromLong(new Long(curr_value));
                } else if (columnName.equals("Technicianid") && NumberUtils.isNumber(curr_value)) {
                    curr_value = com.calvodex.servicedesk.common.util.CommonUtil.getInstance().getDispUserName(Long.valueOf(curr_value));
                } else if (ServiceDeskUtil.isMSPOrSCP() && columnName.equals("Contractid") && NumberUtils.isNumber(curr_value)) {
                    curr_value = MSPFactory.getMSPBillingUtil().getContractNameFromContractId(Long.valueOf(curr_value));
                }
            } else {
                curr_value = "-";
            }
        }
        else{
            // Generic columns show the plain value and fall back to the encrypted column when the
            // plain one is null. Then the request UDF whose display key equals the column name is
            // looked up so that referenced values can be translated.
            if(row.get("CURRENT_VALUE") != null)
                curr_value = row.get("CURRENT_VALUE").toString();
            else if (row.get("CURRENT_ENCRYPTED_VALUE") != null) {
            	curr_value = row.get("CURRENT_ENCRYPTED_VALUE").toString();
            }
            if(row.get("PREV_VALUE") != null)
                prev_value = row.get("PREV_VALUE").toString();
            else if (row.get("PREV_ENCRYPTED_VALUE") != null) {
            	prev_value = row.get("PREV_ENCRYPTED_VALUE").toString();
            }
            final Field finalUdfField = ((DefaultEntityHandler)Entity.getByName("request").getHandlerInstance()).getDynamicFields((Field) EntityFields.getUDFHolderFields(Entity.getByName("request")).get(0)).values().stream().filter(x -> x.getDisplayKey() != null && x.getDisplayKey().equals(columnName)).findFirst().orElse(null);
            // The "ignore_operation" flag stays in the thread-local context only for the
            // translation lookup and is removed after it.
            APIContext.getThreadLocal().put("ignore_operation", true);
            if(finalUdfField != null && finalUdfField.getRefEntityName() != null && TranslationUtil.getInstance().canPerformTranslation("request", finalUdfField.getRefEntityName())){
                List<String> values = new ArrayList<>();
                // Multi-value fields join their values with ";". Both sides are split, so a single
                // query covers every current and previous value.
                values.addAll(Arrays.asList(curr_value.split(";")));
                values.addAll(Arrays.asList(prev_value.split(";")));
                SelectQuery sq = new SelectQueryImpl(Table.getTable("Request_UDF_PickListValues"));
                final Entity finalEntity = Entity.getByName(finalUdfField.getRefEntityName());
                // Picklist options read the translated name column of Request_UDF_PickListValues
                // for this field. Each value is replaced by its translations joined with ";". For
                // example "a;b" becomes "A;B". A value without a matching row is dropped.
                if(finalEntity.getName().equals("request_option")) {
                    Column translatedColumn = TranslationUtil.getInstance().getTranslatedColumn("request", finalEntity, EntityFields.getFieldByName(Entity.getByName("request_option"), "name"));
                    sq.addSelectColumn(translatedColumn);
                    sq.addSelectColumn(Column.getColumn("Request_UDF_PickListValues", "PickListID"));
                    sq.addSelectColumn(Column.getColumn("Request_UDF_PickListValues", "VALUE"));
                    sq.setCriteria(new Criteria(new Column("Request_UDF_PickListValues", "FIELD_ID"), finalUdfField.getId(), 0));
                    sq.setCriteria(sq.getCriteria().and(new Criteria(new Column("Request_UDF_PickListValues", "VALUE"), values.toArray(), 8)));
                    DataObject obj = DataAccessUtil.getInstance().get(sq);
                String[] currvalues = curr_value.split(";");
                if(!curr_value.isEmpty() && currvalues.length>0) {
                    curr_value = "";
                    for (String currVal : currvalues) {
                        String nextValue;
                        final Iterator<Row> itr = obj.getRows("Request_UDF_PickListValues", new Criteria(new Column("Request_UDF_PickListValues", "VALUE"), currVal, 0));
                        while (itr.hasNext()) {
                            nextValue = itr.next().getString(translatedColumn.getColumnName());
                            if (!curr_value.isEmpty()) {
                                curr_value = curr_value + ";" + nextValue;
                            } else {
                                curr_value = nextValue;
                            }
                        }
                    }
                }
                String[] prevValues = prev_value.split(";");
                if(!prev_value.isEmpty() && prevValues.length>0) {
                    prev_value = "";
                    for (String prevValue : prevValues) {
                        String nextValue;
                        final Iterator<Row> itr = obj.getRows("Request_UDF_PickListValues", new Criteria(new Column("Request_UDF_PickListValues", "VALUE"), prevValue, 0));
                        while (itr.hasNext()) {
                            nextValue = itr.next().getString(translatedColumn.getColumnName());
                            if (!prev_value.isEmpty()) {
                                prev_value = prev_value + ";" + nextValue;
                            } else {
                                prev_value = nextValue;
                            }
                        }
                    }
                }
                }else{
                    // Other referenced entities translate each value through the request handler.
                    // When translation fails, that value is kept unchanged.
                    String[] currvalues = curr_value.split(";");
                    if(!curr_value.isEmpty() && currvalues.length>0) {
                        curr_value = "";
                        for (String curValue : currvalues) {
                            String nextValue;
                            try {
                                nextValue = ((DefaultEntityHandler) Entity.getByName("request").getHandlerInstance()).getTranslatedValueForHistory(finalUdfField, curValue).toString();
                            } catch (Exception e) {
                                nextValue = curValue;
                            }
                            if (!curr_value.isEmpty()) {
                                curr_value = curr_value + ";" + nextValue;
                            } else {
                                curr_value = nextValue;
                            }
                        }
                    }
                    String[] prevValues = prev_value.split(";");
                    if(!prev_value.isEmpty() && prevValues.length>0) {
                        prev_value = "";
                        for (String prevValue : prevValues) {
                            String nextValue;
                            try {
                                nextValue = ((DefaultEntityHandler) Entity.getByName("request").getHandlerInstance()).getTranslatedValueForHistory(finalUdfField, prevValue).toString();
                            } catch (Exception e) {
                                nextValue = prevValue;
                            }
                            if (!prev_value.isEmpty()) {
                                prev_value = prev_value + ";" + nextValue;
                            } else {
                                prev_value = nextValue;
                            }
                        }
                    }
                }
            }
            APIContext.getThreadLocal().remove("ignore_operation");
        }

        // A second chain that sets filter_entity by operation. Its order matters: "worklog" is
        // tested before "task", and codes containing "task" match before "checklist".
        // APPROVED_BY_EMAIL values starting with "zia" or "platform_ai" are rewritten only when no
        // operation branch above matched.
        if(operation.equals("ASSOCIATE_SR")){
            fieldName = bnd.getString("common.purchase.request" );
        }
        else if (operation.contains("worklog"))
        {
            fieldName = ProjectHistoryUtils.getInstance().getHistoryAttributeI18N(operation, fieldName, null, bnd);
            filter_entity = bnd.getString("sdp.requests.common.worklog");
        }
        else if (operation.contains("task"))
            filter_entity = bnd.getString("sdp.header.newtask");
        else if (operation.contains("checklist"))
            filter_entity = bnd.getString("sdp.header.checklist");
        else if (operation.equals("CI_ASSOCIATED") || operation.equals("CI_DETACHED") || operation.equals("CI_SET_TO_NULL") || operation.equals("ASSET_ASSOCIATED") || operation.equals("ASSET_DETACHED") || operation.equals("ASSET_SET_TO_NULL"))
            filter_entity = bnd.getString("sdp.header.newasset");
        else if (operation.equals("CONF_ITEM_ASSOCIATED") || operation.equals("CONF_ITEM_DETACHED") || operation.equals("CONF_ITEM_SET_TO_NULL"))
            filter_entity = bnd.getString("ae.cmdb.quicllicks.createnew.ci");
        else if (operation.equals("SPACE_ASSOCIATED") || operation.equals("SPACE_DETACHED") || operation.equals("SPACE_SET_TO_NULL"))
            filter_entity = bnd.getString("space.field");
        else if(columnName.equals("APPROVED_BY_EMAIL") && curr_value.startsWith("zia")){
            // The value becomes the localized label followed by the powered-by suffix that
            // PlatformAIUtil derives from the stored value.
            String currentValue = bnd.getString("admin.zia");
            currentValue = currentValue +PlatformAIUtil.getPoweredByForHistory(curr_value,bnd);
            curr_value =currentValue;
        }else if(columnName.equals("APPROVED_BY_EMAIL") && curr_value.startsWith("platform_ai")) {
            curr_value = PlatformAIUtil.getVendorForHistory(curr_value, bnd);
        }
        else if (operation.equals("REQAPPROVAL") || operation.equals("RESENDAPPROVAL") || operation.equals("ADDREQAPPROVAL") || "ADD_CLARIFICATION".equals(operation) || "UPDATE_CLARIFICATION".equals(operation) || "ADD_REPLY".equals(operation) || "UPDATE_REPLY".equals(operation) || "mark_as_pending".equals(operation) || "mark_as_resolved".equals(operation)) {
            filter_entity = bnd.getString("sdp.change.changedetails.approval");
        } else if(operation.equals("NOTES_ATT_ADD") || operation.equals("NOTES_ATT_DELETE")){
            filter_entity = bnd.getString("sdp.common.note");
        }
        else if(columnName.equals("SLA_LIMIT_REACHED_INFO")){
            curr_value = bnd.getString("sla.limit.reached.info");
        }

        // The template type shows both sides as a pair. "true" shows incident to service request,
        // and any other value shows service request to incident.
        if ("IS_CATALOG_TEMPLATE".equals(columnName)) {
            curr_value = (String) row.get("CURRENT_VALUE");
            if ("true".equalsIgnoreCase(curr_value)) {
                curr_value = bnd.getString("sdp.home.ssp.templates.tooltip.servicerequest");
                prev_value = bnd.getString("sdp.requests.view.incidentrequest");
            } else {
                curr_value = bnd.getString("sdp.requests.view.incidentrequest");
                prev_value = bnd.getString("sdp.home.ssp.templates.tooltip.servicerequest");
            }
        }

        // An attachment added during creation relabels the whole entry as ATT_ADD, which changes
        // its label, icon and description later. The local operation variable keeps CREATE.
        if (operation.equals("CREATE") && columnName.equals("ATTACHMENT")) {
            historyRow.set("OPERATION", "ATT_ADD");
        }
        
        // Approval recipients, failed-mail recipients, levels and cancel reasons are stored
        // HTML-encoded and are decoded before display.
        if((operation.equals("REQUESTING_CANCEL") || "ADDREQAPPROVAL".equals(operation) || "REQAPPROVAL".equals(operation) || "RESENDAPPROVAL".equals(operation)) && ("APPR_TO".equals(columnName) || "APPR_MAILFAILEDTO".equals(columnName) || "CANCEL_REQUESTED_REASON".equals(columnName) || "APPR_LEVEL".equals(columnName)) && curr_value != null){
            curr_value = XSSEncoder.getInstance().decodeHTML(curr_value);
        }

        if(columnName.equals("MOVED")){
        	// &quot; is replaced with single quotes, which the org.json parser accepts as string
        	// delimiters. A created_time in milliseconds is replaced by the user's formatted time
        	// before the JSON is turned back into text.
        	String temp = prev_value.replaceAll("&quot;", "'");//No I18N
           	JSONObject moveHistory = new JSONObject(temp);
           	if(moveHistory.has("created_time")){
           		Long time = moveHistory.getLong("created_time");
           		String displayValue = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), time, "-");
           		moveHistory.put("created_time", displayValue);
           	}
           	prev_value = moveHistory.toString();
        }
        if("Timespent".equals(columnName)){
            // Worklog time spent is translated for display. A null translation becomes "-".
            prev_value = WorklogUtil.getInstance().translateTimeSpent(row.getString("PREV_VALUE"));
            prev_value = prev_value == null ? "-" : prev_value;
            curr_value = WorklogUtil.getInstance().translateTimeSpent(row.getString("CURRENT_VALUE"));
            curr_value = curr_value == null ? "-" : curr_value;
        }
        // For association modules, the instance id columns are labelled with the other side's
        // display name: SOURCE shows the destination name and DESTINATION shows the source name.
        // INSTANCE_ID, and any other column in this check, is hidden.
        if(("DESTINATION_INSTANCE_ID".equals(columnName) || "SOURCE_INSTANCE_ID".equals(columnName) || "INSTANCE_ID".equals(columnName)) && operation.contains("_")) {
            String entityName = operation.substring(0,operation.lastIndexOf("_"));
            SDModule moduleDetail = SDModuleUtil.getModuleDetails(entityName);
            if (moduleDetail != null && "Association".equals(moduleDetail.getModuleEntityType())) {
                ModuleRelationship moduleRelationshipBean = AssociationUtil.getInstance().getModuleRelationshipBean(moduleDetail.getId());
                if (columnName.equals("SOURCE_INSTANCE_ID")){
                    fieldName = moduleRelationshipBean.getDestinationDisplayName();
                }else if(columnName.equals("DESTINATION_INSTANCE_ID")){
                    fieldName = moduleRelationshipBean.getSourceDisplayName();
                }else{
                    //Other than sources instance id and destination instance id,the operation is not supported
                    return null;
                }
                filter_entity = bnd.getString("association.action");
            }
        }

        /*if a field name is available or at least one value is available then append this row*/
        if (getFieldName(bnd, fieldName, null) != "null" || !curr_value.isEmpty() || !prev_value.isEmpty()) {

            // A null value is shown with the "removed" label instead of being left out.
            if(curr_value==null){
                curr_value =  bnd.getString("sdp.history.removed");
            }
            if(prev_value==null){
                prev_value =  bnd.getString("sdp.history.removed");
            }
            // The field goes through getFieldName once more, so remaining column codes become
            // labels, while text that is already localized usually passes through unchanged.
            diffObject.put("field", getFieldName(bnd, fieldName, null));
            diffObject.put("current_value", !curr_value.isEmpty() ? curr_value : "null");
            diffObject.put("previous_value", !prev_value.isEmpty() ? prev_value : "null");
            diffObject.put("filter_entity", filter_entity);
        } else {
            return null;
        }

        return diffObject;
    }

	/**
	 * Returns true only when the text parses as a JSON object. A JSON array or plain text gives
	 * false.
	 */
	public boolean isJSONValid(String test) {
		try {
			new JSONObject(test);
		} catch (JSONException ex) {
			return false;
		}
		return true;
	}

	/**
	 * Returns a resource key, not localized text. An unknown WORKFLOW_ code is logged and returned
	 * unchanged, and getOperationName then uses it as its own key.
	 */
	private String getWorkFlowOperationDisplayName(String operation) {
		switch (operation) {
			case "WORKFLOW_CUSTOM_MENU":
				return "common.custom.menu";
			case "WORKFLOW_NEGATE":
				return "request.history.operationdenied";
			case "WORKFLOW_EXTERNAL_ACTION":
				return "external.action";
			case "WORKFLOW_E_MAIL_NOTIFICATION":
				return "sdp.admin.security.settings.email.notification";
			case "WORKFLOW_SMS_NOTIFICATION":
				return "notification.sms.action";
			case "WORKFLOW_TIMER_ACTION":
				return "timer.action";
			case "WORKFLOW_APPLIED_BUSINESS_RULE":
				return "sdp.requests.history.rule.applied";
			case "WORKFLOW_APPLIED_CUSTOM_TRIGGER":
				return "request.applied.ct";
			case "WORKFLOW_APPLIED_FLOW_BUILDER":
				return "workflow.associated";
			case "WORKFLOW_DISSOCIATED_FLOW_BUILDER":
				return "workflow.dissociated";
			case "WORKFLOW_RESUMED_FLOW_BUILDER":
				return "workflow.resumed";
			case "WORKFLOW_MODIFIED_FLOW_BUILDER":
				return "workflow.modified";
			case "WORKFLOW_WEBHOOK":
				return "common.webhook";
			case "WORKFLOW_AIAGENT_ACTION":
				return "zia.agent";
			case "WORKFLOW_APPROVAL_ACTION" :
				return "sdp.approval.action";
			case "WORKFLOW_SDP_ACTION" :
				return "sdp.action";
			default:
				WF_LOGGER.log("History operation : {0} - display name not found.", operation);
				return operation;
		}
	}

	/**
	 * Builds the archive view of a workflow entry. OPERATION holds the display key from
	 * getWorkFlowOperationDisplayName, and COMMENTS holds lines of the form "field : value". Each
	 * part is HTML-encoded and the lines are joined with "<br>". For example two details give "A :
	 * x<br>B : y". An entry that fails is logged and skipped. COMMENTS is omitted when no detail
	 * was added.
	 */
	public JSONObject constructArchiveWorkFlowHistory(String operation, Object historyDescription, SDResourceBundle bnd) {
		JSONArray diffArray = new JSONArray();
		populateWorkFlowHistory(operation, historyDescription, bnd, diffArray);

		JSONObject arcHistoryDetails = new JSONObject();
		arcHistoryDetails.put("OPERATION", getWorkFlowOperationDisplayName(operation));
		StringBuilder comments = new StringBuilder();
		for (int i = 0; i < diffArray.length(); i++) {
			try {
				JSONObject detail = diffArray.getJSONObject(i);
				if (i > 0) {
					comments.append("<br>");
				}
				comments.append(XSSEncoder.getInstance().encodeHTML(detail.getString("field")))
						.append(" : ")
						.append(XSSEncoder.getInstance().encodeHTML(detail.getString("current_value")));
			} catch (Exception e) {
				WF_LOGGER.logSevere("Exception while constructing workflow history for request archive history details page.", e, true);
			}
		}
		if (comments.length() > 0) {
			arcHistoryDetails.put("COMMENTS", comments.toString());
		}
		return arcHistoryDetails;
	}

	public String getDisplayValueFromHistoryJSON(JSONObject detailJSON, SDResourceBundle bnd) {
		// value_key is resolved through the resource bundle, with value_params as its arguments;
		// without a key, the params are resolved one by one and joined with ", "
		String currentValue = "";
		// Each param is first tried as a resource key and otherwise kept raw. Then value_key
		// formats them. If value_key itself is missing from the bundle, the params array's JSON
		// text is used, for example ["a","b"].
		if (detailJSON.has("value_key")) {
			if (detailJSON.has("value_params")) {
				try {
					JSONArray params = detailJSON.getJSONArray("value_params");
					ArrayList<String> paramStrArr = new ArrayList<>();
					for (int i = 0; i < params.length(); i++) {
						try {
							paramStrArr.add(bnd.getString(params.get(i).toString()));
						} catch (MissingResourceException e) {
							paramStrArr.add(params.get(i).toString());
						}
					}

					currentValue = bnd.getString(detailJSON.getString("value_key"), paramStrArr.toArray());
				} catch (MissingResourceException e) {
					currentValue = detailJSON.getJSONArray("value_params").toString();
				}
			} else {
				try {
					// A key without params is localized. An unknown key is shown as the key text.
					currentValue = bnd.getString(detailJSON.getString("value_key"));
				} catch (MissingResourceException e) {
					currentValue = detailJSON.getString("value_key");
				}
			}
		} else if (detailJSON.has("value_params")) {
			// Without a key, array params are each localized or kept raw and joined with ", ". For
			// example ["k1","raw"] gives "<label k1>, raw". A non-array value is shown with
			// toString.
			Object params = detailJSON.get("value_params");
			if (params instanceof JSONArray) {
				JSONArray values = (JSONArray) params;
				for (Object val : values) {
					if(!currentValue.isEmpty()) {
						currentValue += ", ";
					}
					try {
						currentValue += bnd.getString(val.toString());
					} catch (MissingResourceException e) {
						currentValue += val.toString();
					}
				}
			} else {
				currentValue = params.toString();
			}
		}
		return currentValue;
	}

	/**
	 * DESCRIPTION must be a JSON object with a "details" array. Each detail's "field" and optional
	 * "filter_entity" are resource keys, and its value comes from getDisplayValueFromHistoryJSON.
	 * Details without a filter get a default from the operation, and operations that are not
	 * listed get "". Invalid JSON or a missing array is only logged. An exception stops the loop,
	 * but entries already appended stay in diffArray.
	 */
	public void populateWorkFlowHistory(String operation, Object historyDescription, SDResourceBundle bnd,
			JSONArray diffArray) {
		if (isJSONValid(historyDescription.toString())) {
			try {
				JSONObject historyJSON = new JSONObject(historyDescription.toString());
				if (historyJSON.has("details")) {
					JSONArray detailsArr = historyJSON.getJSONArray("details");
					for (Object detail : detailsArr) {
						new JSONObject();
						// Each detail must be a JSON object. Any other element throws a
						// ClassCastException, which the outer catch logs.
						JSONObject detailJSON = (JSONObject) detail;
						JSONObject displayObj = new JSONObject();
						displayObj.put("field", bnd.getString(detailJSON.getString("field")));
						String currentValue = getDisplayValueFromHistoryJSON(detailJSON, bnd);
						displayObj.put("current_value", currentValue);
						if (detailJSON.has("filter_entity")) {
							displayObj.put("filter_entity", bnd.getString(detailJSON.getString("filter_entity")));
						} else {
							// no filter entity given: derive it from the operation
							String filterEntityStr = "";
							switch (operation) {
								case "WORKFLOW_CUSTOM_MENU":
									filterEntityStr = bnd.getString("common.custom.menu");
									break;
								case "WORKFLOW_NEGATE":
									filterEntityStr = bnd.getString("request.history.operationdenied");
									break;
								case "WORKFLOW_EXTERNAL_ACTION":
									filterEntityStr = bnd.getString("external.action");
									break;
								case "WORKFLOW_E_MAIL_NOTIFICATION":
									filterEntityStr = bnd.getString("sdp.admin.security.settings.email.notification");
									break;
								case "WORKFLOW_SMS_NOTIFICATION":
									filterEntityStr = bnd.getString("notification.sms.action");
									break;
								case "WORKFLOW_WEBHOOK":
									filterEntityStr = bnd.getString("common.webhook");
									break;
								case "WORKFLOW_TIMER_ACTION":
									filterEntityStr = bnd.getString("timer.action");
									break;
								case "WORKFLOW_SDP_ACTION":
									filterEntityStr = bnd.getString("sdp.action");
									break;
								case "WORKFLOW_MODIFIED_FLOW_BUILDER":
									filterEntityStr = bnd.getString("common.workflow.label");
									break;
								default:
									break;
							}
							displayObj.put("filter_entity", filterEntityStr);
						}
						diffArray.put(displayObj);
					}
				} else {
					WF_LOGGER.logSevere("Given description for workflow history does not have HISTORY_DETAILS");
				}
			} catch (Exception e) {
				WF_LOGGER.logSevere("Exception while constructing workflow history for request history details page.", e, true);
			}
		} else {
			WF_LOGGER.logSevere("Given description for workflow history is not a proper JSON");
		}
	}

}
