package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFScheduleTaskUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAddAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.sdpapi.v3.util.links.LinksAPIUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;

/**
 * Work order entity handler: builds request history on add and edit, resolves links, loads the
 * entity DO with on-demand UDF migration, and decides when list input is validated.
 */
public class WorkOrderHandler extends DefaultEntityHandler implements WorkFlowInstanceHandler {

	private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());

	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		List<FieldDiff> returnTo = new ArrayList<FieldDiff>();
		try {
			APIRequest apiRequest = APIContext.getAPIRequest();
			WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
			
			WorkFlowTransientObject workFlowTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
			// Workflow history is merged into the operation-specific history first, so both the
			// add and edit branches append it with the rest.
			if(workFlowTransObj.workFlowHistory.isPresent()){
				woTransObj.mergeToOperationSpecificHistoryDO(((WorkFlowHistory) workFlowTransObj.workFlowHistory.get()).constructHistoryDO(newdo));
			}
			
			if ("add".equals(operation)) {
				DataObject historyDO = WorkOrderAddAPIUtil.getInstance().handleHistoryForAdd(newdo, woTransObj);
				DataObject operationSpecificHistoryDO = woTransObj.getOperationSpecificHistoryDO();
				
				if (operationSpecificHistoryDO != null && !operationSpecificHistoryDO.isEmpty()) {
					// The subtraction unboxes CREATEDTIME, so a missing creation time throws here.
					// For example, a creation time of 1000 gives an operation time of 999.
					Long createdTime = (Long) newdo.getFirstValue("WorkOrder", "CREATEDTIME");
					// operation time set just before the creation time to maintain the create and reply order
					operationSpecificHistoryDO.set("WorkOrderHistory", "OPERATIONTIME", createdTime - 1);
					historyDO.append(operationSpecificHistoryDO);
				}
				woTransObj.setHistoryDO(historyDO);
			}
			if ("edit".equals(operation)) {
				WorkOrder newWOBean = (WorkOrder) newBean;
				WorkOrder oldWOBean = (WorkOrder) oldBean;
				DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
				Row historyRow = new Row("WorkOrderHistory");
				historyRow.set("WORKORDERID", newWOBean.getWorkOrderID());
				historyRow.set("OPERATIONOWNERID", apiRequest.userId);
				historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
				// An editor's change is always logged as INTERMEDIATE_UPDATE, whatever status or
				// resolution changed.
				if (woTransObj.getIsLoggedInUserAnEditor()) {
					historyRow.set("OPERATION", "INTERMEDIATE_UPDATE");
				}
				else {
					WOConvenienceOperations convenienceOperation = woTransObj.getCurrentConvenienceOperation();
					if (convenienceOperation == WOConvenienceOperations.RESOLUTIONS) {
						// Both null gives UPDATE and a first resolution gives RESOLUTION ADD. Any
						// other case, including clearing an existing resolution, gives RESOLUTION
						// UPDATE.
						if ((oldWOBean.getResolution() == null) && (newWOBean.getResolution() == null)) {
							historyRow.set("OPERATION", "UPDATE");
						}
						else if (oldWOBean.getResolution() == null) {
							historyRow.set("OPERATION", "RESOLUTION ADD");
						}
						else {
							historyRow.set("OPERATION", "RESOLUTION UPDATE");
						}
						// A solution copied from a problem is attributed to the system user
						// instead of the caller.
						if (workFlowTransObj.entityInternalEvent.isPresent() && WorkOrderAPIUtil.INTERNAL_OPERATIONS.PROBLEM_INCIDENT_COPY_SOLUTION.equals(workFlowTransObj.entityInternalEvent.get())) {
							historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getSystemUser());
						}
					}
					else {
						Long oldStatusID = oldWOBean.getStatusID();
						Long newStatusID = (Long) newdo.getFirstValue("WorkOrderStates", "STATUSID");
						// Unboxing throws if IS_CANCEL_REQUESTED is null in the new DO.
						boolean cancelRequested = (Boolean) newdo.getFirstValue("WorkOrderStates", "IS_CANCEL_REQUESTED");
						boolean cancelRequestedOld = oldWOBean.getIsCancelRequested();
						// A move to a non-pending status takes precedence over the cancel-request
						// flag. A move to a pending status falls through to the cancel check or to
						// UPDATE.
						if ((oldStatusID.equals(newStatusID) == false) && (HdServiceDeskUtil.getInstance().getIsPending(newStatusID) == false)) {
							if (HdServiceDeskUtil.getInstance().getStatusID("Closed").equals(newStatusID)) {
								historyRow.set("OPERATION", "CLOSE");
							}
							else if (newStatusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"))) {
								historyRow.set("OPERATION", "CANCELLED");
							}
							else if (HdServiceDeskUtil.getInstance().getStatusID("Resolved").equals(newStatusID)) {
								historyRow.set("OPERATION", "RESOLVED");
							}
							else {
								historyRow.set("OPERATION", "COMPLETED");
							}
						}
						else if (cancelRequested != cancelRequestedOld) {
							if (cancelRequested) {
								historyRow.set("OPERATION", "REQUESTING_CANCEL");
							}
							else {
								// If the cancel request is withdrawn while the status also moved
								// to a pending status, OPERATION is left unset.
								if (oldStatusID.equals(newStatusID)) {
									historyRow.set("OPERATION", "REQUESTING_REVOKE_CANCEL");
								}
							}
						}
						else {
							historyRow.set("OPERATION", "UPDATE");
						}
					}
				}
				String description = newWOBean.getUpdateReason();
				// Status change comments are prefixed to the update reason with a space unless
				// they are identical. For example, "On hold" and "awaiting vendor" give "On hold
				// awaiting vendor".
				if ((newWOBean.getStatusChangeComments() != null) && !(newWOBean.getStatusChangeComments().equals("")) && !(newWOBean.getStatusChangeComments().equals(description))) {
					if (description != null) {
						description = newWOBean.getStatusChangeComments() + " " + description;
					}
					else {
						description = newWOBean.getStatusChangeComments();
					}
				}
				if (description != null) {
					if ("".equals(description.trim())) {
						description = null; // Just to make sure that if the
											// update reason is given only as
											// white spaces we treat it as null
											// update reason and do not process
											// further
					}
				}
				historyRow.set("DESCRIPTION", description);
				historyDO.addRow(historyRow);
				Map<String, Object> extraDetails = new HashMap<String, Object>();
				// The group comes from the old bean, so the value before the edit is what is
				// passed along.
				extraDetails.put("group", oldWOBean.getGroupID());
				extraDetails.put("sla_update_comments", newWOBean.getServiceSlaUpdateComments());
				if(apiRequest.getTransientValue("DESC_HTML_FILE_MISSING") != null) {
					HashSet<String> fields =  (HashSet<String>) apiRequest.getTransientValue("DESC_HTML_FILE_MISSING");
					extraDetails.put("DESC_HTML_FILE_MISSING", fields);
				}
				// constructing the history other than operation which will be
				// logged based on the temp transientKey added with the
				// workorder DO
				WorkOrderUtil.getInstance().getUpdatedData(newdo, historyDO, extraDetails);
				
				
				//Fetch dynamic fields for handling history
				Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
		    	Map<String, Field> udfFieldsMap = UDFValueHandler.getDynamicFields(holder);
		    	
				//Handling Multi select field
		    	udfFieldsMap.entrySet()
		        .stream().filter(entry -> entry.getValue().isCollection())
		        .forEach(entry -> {
		        	try {
						RequestUDFUtil.handleMultiSelectHistory(entry.getValue(), olddo, newdo, historyDO);
					} catch (Exception e1) {
						logger.log(Level.SEVERE, "Error occurred while populating the history for the field {0}", new Object[]{entry.getKey()});
						throw new RuntimeException(e1);
					}
		        });
		        
				if (woTransObj.getIsTechAssignedByTAA()) {
					Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
					woHistoryDiffRow.set("COLUMNNAME", "TECHAUTOASSIGN");
					woHistoryDiffRow.set("CURRENT_VALUE", "YES");
					historyDO.addRow(woHistoryDiffRow);
				}
				if (woTransObj.getIsOPMAPMHistoryReq()) {
					Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
					woHistoryDiffRow.set("COLUMNNAME", "OPM_APM_COMMENTS");
					woHistoryDiffRow.set("PREV_VALUE", null);
					woHistoryDiffRow.set("CURRENT_VALUE", null);
					historyDO.addRow(woHistoryDiffRow);
				}
				
				// Stamps the main row's HISTORYID on every history and diff row present so far,
				// tying the diffs to it. Rows added later keep their own ids.
				historyDO.set("WorkOrderHistory", "HISTORYID", historyRow.get("HISTORYID"));
				historyDO.set("WorkOrderHistoryDiff", "HISTORYID", historyRow.get("HISTORYID"));
				// With no diff rows, the main history row is dropped, so an edit without field
				// differences logs no operation row. This check runs before asset, CI and space
				// history is added.
				if (!historyDO.containsTable("WorkOrderHistoryDiff")) {
					historyDO.deleteRow(historyRow);
				}
				// The HashSet stored under this key earlier does not pass the check. Only a String
				// value adds the missed-file row.
				if(extraDetails.containsKey("DESC_HTML_FILE_MISSING") && extraDetails.get("DESC_HTML_FILE_MISSING") instanceof String) {
					Row descHistoryRow = new Row("WorkOrderHistory");
					descHistoryRow.set("WORKORDERID", newWOBean.getWorkOrderID());
					descHistoryRow.set("OPERATIONOWNERID", apiRequest.userId);
					descHistoryRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
					descHistoryRow.set("OPERATION", "UPDATE_OVER_MISSED_FILE");
					descHistoryRow.set("DESCRIPTION",  extraDetails.get("DESC_HTML_FILE_MISSING"));
					historyDO.addRow(descHistoryRow);
				}
				// A null collection on the bean means assets were not sent, so no association
				// history is written. The same rule applies to CIs and spaces below.
				if (newWOBean.getAssets() != null) {
					Long[] newAssets = WorkOrderToAssetUtil.getInstance().getAssociatedASSETIDs(newdo);
					Long[] oldAssets = WorkOrderToAssetUtil.getInstance().getAssociatedASSETIDs(olddo);
					WorkOrderToAssetUtil.getInstance().updateHistory4WOToAsset(newAssets, oldAssets, newWOBean.getWorkOrderID(), apiRequest.userId, historyDO);
				}
				
				if (newWOBean.getConfItems() != null) {
					Long[] newCIs = WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(newdo);
					Long[] oldCIs = WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(olddo);
					WorkOrderToCIUtil.getInstance().updateHistory4WOToCI(newCIs, oldCIs, newWOBean.getWorkOrderID(), apiRequest.userId, historyDO);
				}
				
				if (newWOBean.getSpaces() != null) {
					Long[] newSpaces = SpaceUtil.getAssociatedSpaceIds(newdo);
					Long[] oldSpaces = SpaceUtil.getAssociatedSpaceIds(olddo);
					WorkOrderUtil.getInstance().updateHistory4WOToSpace(newSpaces, oldSpaces, newWOBean.getWorkOrderID(), apiRequest.userId, historyDO); 
				}
				
				logger.log(Level.FINE, "History of Request is going to be logged : {0}", new Object[] { historyDO });
				// The last flag is true only when the first call resolution flag went from set to
				// cleared in this edit.
				if (woTransObj.getIsFromReqReply()) {
					WorkOrderUpdateAPIUtil.getInstance().updateHistoryRowWrtReplyFlow(historyDO, historyRow.getLong("OPERATIONTIME"), !(newWOBean.getIsFCR()) && oldWOBean.getIsFCR(), newWOBean.getWorkOrderID());
				}
				DataObject operationSpecificHistoryDO = woTransObj.getOperationSpecificHistoryDO();
				if (operationSpecificHistoryDO != null) {
					// In the reply flow, operation-specific history takes the main row's time so
					// both entries sort together.
					if (woTransObj.getIsFromReqReply() && operationSpecificHistoryDO.containsTable("WorkOrderHistory")) {
						operationSpecificHistoryDO.set("WorkOrderHistory", "OPERATIONTIME", historyRow.get("OPERATIONTIME"));
					}
					historyDO.append(operationSpecificHistoryDO);
				}
				woTransObj.setHistoryDO(historyDO);
			}
		}
		catch (Exception e) {
			// Rethrown after logging so the failure reaches the caller.
			logger.log(Level.SEVERE, "Exception occured while handling {0} history modifications {0}{1}", new Object[] { operation, e });
			throw e;
		}
		// Always returns an empty list; the history built here is passed on through
		// woTransObj.setHistoryDO, not the return value.
		return returnTo;
	}

	@Override

	public JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {
		// A null id returns the caller's general request links without loading a work order.
		if (eid == null) {
			return LinksAPIUtil.getInstance().getRequestLinksDetails(apiRequest.userId);
		}
		DataObject woDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(eid, true);
		return LinksAPIUtil.getInstance().getRequestLinksDetails(eid, HdServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId), apiRequest.userId, woDO, null);
	}
	
	@Override
	public DataObject getEntityDO(Long id) throws Exception {
		DataObject woDo = super.getEntityDO(id);
		
		// An unmigrated request, or one whose earlier migration failed, is migrated on read and
		// then reloaded. A second migration failure propagates to the caller.
		if(woDo.containsTable("RequestUDFMigration")) {
			Row reqUDFRow = woDo.getFirstRow("RequestUDFMigration");
			if(reqUDFRow != null) {
				boolean isMigrated = reqUDFRow.getBoolean("IS_MIGRATED");
				boolean isErrorOccurred = reqUDFRow.getBoolean("IS_ERROR_OCCURRED");
				
				if(!isMigrated || isErrorOccurred) {		//Migrate the request if it is not yet migrated or an earlier migration failed, then reload it
					try {
						RequestUDFScheduleTaskUtil.getInstance().migrateRequest(id);
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Exception occurred while migrating the request {0}", id);
						e.printStackTrace();
						logger.log(Level.SEVERE, "Trying the migration of the request ID {0} for the second time ", id);
						RequestUDFScheduleTaskUtil.getInstance().migrateRequest(id);
					}
					woDo = super.getEntityDO(id);
				}
			}
		}
		return woDo;
	}

	@Override
	public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {
		// Validation runs for plain list calls (no allowed-values info and no convenience
		// operation) or for allowed-values lookups from a supported parent. All other calls skip
		// it.
		if((input.getAllowedValuesInfo() == null && apiRequest.convenienceOperationName == null) || (input.getAllowedValuesInfo() != null && isFieldSupportedForAllowedValues(apiRequest))) {
			validateAndProcessGetListInfo(input, apiRequest);
		}
		return super.getList(input, apiRequest);
	}

	/**
	 * True only when the parent entity is one of the three change or problem associations named
	 * below. A null request or navigation info gives false.
	 */
	private Boolean isFieldSupportedForAllowedValues(APIRequest apiRequest) throws Exception {
		if(apiRequest != null){
			String referringField = apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity() != null ?
					apiRequest.navigationInfo.getParentEntity().getName(): null;
			if(referringField != null && ("request_initiated_change".equals(referringField) || "request_caused_by_change".equals(referringField) ||
					"problem_request_association".equals(referringField))){
				return true;
			}
		}
		return false;
	}
}
