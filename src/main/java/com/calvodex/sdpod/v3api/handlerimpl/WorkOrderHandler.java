package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.notification.ConversationAPIUtil;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOpUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class WorkOrderHandler extends DefaultEntityHandler implements WorkFlowInstanceHandler
{
	private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());
	private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkOrderHandler.class.getSimpleName());
	
	public WorkOrderHandler(Entity entity)
	{
		super(entity);
	}
	
	@Override
	public APIResult getEntity(Long id, APIRequest apiRequest)
	{
		APIResult apiResult = super.getEntity(id,apiRequest);
		// Failures while marking as read or updating recent items are only logged, and the fetched
		// result is still returned.
		try
		{
			Long userID = apiRequest.userId;
			if(userID != null && !HdServiceDeskUtil.getInstance().getSystemUser().equals(userID) && apiRequest.er.getData() != null)
			{
				WorkOrder woBean = (WorkOrder) apiRequest.er.getData();
				WorkOrderAPIUtil.getInstance().markIsRead(woBean,userID,apiRequest);

				WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
				// Without an id there is no recent items entry to add.
				if(woTransObj!=null && (id!=null))
				{
					Boolean recentItemsEnabled = woTransObj.getIsAddRecentItemsEnabled();
					Boolean isFromApproval = woTransObj.getFromApproval();

					if(recentItemsEnabled && !isFromApproval)//Add recent items only if RI enabled, and not from approval
					{
						logger.log(Level.INFO,"Adding recent items enabled in GET API Call");
						HdServiceDeskUtil.getInstance().updateRecentItemsList(id,"Request",userID,null);
						logger.log(Level.INFO,"Recent items updated successfully - API Call");
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Error while doing post GET action");
			e.printStackTrace();
		}
		return apiResult;
	}

	@Override
	public EntityBeanObject get(APIRequest apiRequest) throws Exception
	{
		Long currentUserID = apiRequest.userId;

		try
		{
			// The workflow flag is read from the request held in APIContext, which need not be the
			// apiRequest passed in; only the passed-in request's user is swapped.
			APIRequest currentAPIRequest = APIContext.getAPIRequest();
			if(currentAPIRequest!=null)
			{
				WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(currentAPIRequest);
				if(workFlowTransientObject.fetchValueForWorkFlow.isPresent())
				{
					apiRequest.userId = ServiceDeskUtil.getInstance().getSystemUser(); //Fetching as system user while values are fetched for a workflow
				}
			}
			return super.get(apiRequest);
		}
		finally
		{
			// Always restore the caller's user, even when super.get throws, because the same
			// APIRequest is reused afterwards; otherwise every later step would run as the system
			// user.
			apiRequest.userId = currentUserID;
		}
	}
	
	protected boolean isTrashable()
	{
		return true;
	}
	
	/**
	 * The is_trashed value on the bean is used first; otherwise the trash state is looked up by
	 * id. A bean with neither, or a failed lookup, counts as not trashed.
	 */
	public boolean isTrashedInstance(EntityBeanObject ebo)
	{	
		if(ebo == null)
		{
			return false;
		}
		else if(ebo.has("is_trashed"))
		{
			return ((WorkOrder) ebo).getIsTrashed();
		}
		else if(ebo.getId() != null)
		{
			try
			{
				Boolean isActive = WorkOrderUtil.getInstance().checkTrash(ebo.getId());
				// checkTrash reports whether the request is active, so it is negated here.
				return !isActive;
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE,"Exception while for isTrashed request");
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	@Override
	public void handleAPICall(APIRequest request) 
		throws Exception
	{
		boolean isCompatibilityRequired = HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("REQUEST_BACKWARD_COMPATIBILITY","IS_REQUIRED");
		// The old UDF format applies only when the global flag is on, the caller is not the mobile
		// client, a web client call comes from a custom function, and the Accept value does not
		// ask for application/v3.0+json.
		isCompatibilityRequired = isCompatibilityRequired && !request.isFromMobileClient() && (!request.isFromWebClient() || (Boolean) request.getTransientValue("from_custom_function")) && (request.getTransientValue("accept") == null || !request.getTransientValue("accept").toString().contains("application/v3.0+json"));	
		
		// Input is converted to the new UDF format before core handling, and only when the call is
		// external and has a bean in its input.
		if(isCompatibilityRequired && !request.isInternalCall() && request.inputData.getBeanObjectInInput() != null)
		{
			JSONObject modifiedJSON = (JSONObject) request.inputData.getBeanObjectInInput().clone();
			WorkOrderAPIUtil.getInstance().transformToNewUDFFormat(modifiedJSON);
			
			request.inputData.setEntityBeanObject(EntityBeanObject.getNewBeanObject(Entity.getByName("request"), modifiedJSON));
		}
		super.handleAPICall(request);
		// The output is converted back whenever compatibility applies, even if there was no input
		// bean, so plain GETs also return the old UDF shape.
		if(isCompatibilityRequired && !request.isInternalCall())
		{
			WorkOrderAPIUtil.getInstance().transformToOldUdfFormat(request.er.getResultJSON(request.operation));
		}
	}

	@Override
	public void add(APIRequest apiRequest)
	{
		super.add(apiRequest);
		// Requests are marked as read only for client calls by a real user, never the system user,
		// and only when data came back.
		if(apiRequest.requestPolicy.fromClient)
		{
			try
			{
				Long userID = apiRequest.userId;
				if(userID != null && !HdServiceDeskUtil.getInstance().getSystemUser().equals(userID) && apiRequest.er.getData() != null)
				{
					WorkOrder woBean = (WorkOrder) apiRequest.er.getData();
					WorkOrderAPIUtil.getInstance().markIsRead(woBean,userID,apiRequest);
				}
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE,"Error while doing post GET action");
				e.printStackTrace();
			}
		}
		// Runs any pending workflow failure function once with null, then clears it so a later
		// call on the same request cannot run it again. An exception here is not caught and
		// reaches the caller.
		WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction
			.ifPresent(function -> function.apply(null));
		WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();
		try
		{
			// The work order failure function is handled the same way, but its errors are only
			// logged.
			WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).transactionFailureFunction
			.ifPresent(function -> function.apply(null));
			WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, null, ex);
		}
	}
	
	@Override
	public void edit(APIRequest apiRequest)
	{
		super.edit(apiRequest);

		JSONObject inputData = apiRequest.inputData.getInputJSON();
		String entityName = apiRequest.entity.getName();
		JSONObject entityJSONObject = inputData.optJSONObject(entityName);
		if(entityJSONObject != null)
		{
			JSONObject resolutionObj = entityJSONObject.optJSONObject("resolution");
			if(resolutionObj != null)
			{
				try {
					// A resolution audit entry is added only when the edit input has a resolution
					// object under the entity name. Audit failures do not fail the edit.
					JSONObject userAudit = new JSONObject();
					userAudit.put("action", "update");
					userAudit.put("module", "request");
					userAudit.put("sub_module", "resolution");
					userAudit.put("module_id", apiRequest.entityId);
					UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if(apiRequest.requestPolicy.fromClient)
		{
			try
			{
				Long userID = apiRequest.userId;
				if(userID != null && !HdServiceDeskUtil.getInstance().getSystemUser().equals(userID) && apiRequest.er.getData() != null)
				{
					WorkOrder data = (WorkOrder) apiRequest.er.getData();
				}
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE,"Error while doing post GET action");
				e.printStackTrace();
			}
		}
		WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction
			.ifPresent(function -> function.apply(null));
		WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();
		try
		{
			WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).transactionFailureFunction
			.ifPresent(function -> function.apply(null));
			WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, null, ex);
		}
	}


	//Field difference validation is skipped unless the update comes from a trigger workflow
	@Override
	protected boolean skipFieldDiffValidationForUpdate(EntityBeanObject oldBean, EntityBeanObject withChanges)
	{
		APIRequest apiRequest = APIContext.getAPIRequest();
		WorkFlowTransientObject workFlowTransientObject=WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
		// With no workflow object, the parent's rule decides.
		if(workFlowTransientObject==null)
		{
			return super.skipFieldDiffValidationForUpdate(oldBean,withChanges);
		}
		return !workFlowTransientObject.isFromTriggerWorkflow();	
	}

	@Override
	public APIResult delete(APIRequest apiRequest) 
	{
		// Only the workflow failure function is run and cleared on delete; the work order one is
		// left as it is.
		APIResult result = super.delete(apiRequest);
		WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction
			.ifPresent(function -> function.apply(null));
		WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();
		return result;
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		APIResult result=null;
		String convenienceOperationName = apiRequest.convenienceOperationName;
		try{
			// A workflow convenience result is returned at once, so the user audit entry and the
			// copy of result.er onto the request below are both skipped for it.
			APIResult apiResult = handleWorkflowConvenienceOperation(apiRequest);
			if(apiResult!= null)
			{
				return apiResult;
			}
			WOConvenienceOperations reqConvenienceOperation = WOConvenienceOperations.getOperation(convenienceOperationName, apiRequest.convenienceOperationParam, apiRequest.operation);
			if(reqConvenienceOperation!=null)
				result = handleRequestConvenienceOperation(reqConvenienceOperation, apiRequest);
			else
			{
				// For total count and export, the request's list info is applied before the parent
				// handles the operation, so both use the same filters.
				if(apiRequest.inputData!=null && apiRequest.convenienceOperationName!=null && PreDefaultEntityHandler.DefaultOperations.TOTAL_COUNT.equals(PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName)))
				{
					validateAndProcessGetListInfo(getListInfo(apiRequest), apiRequest); //Apply the list info of the request
				}
				else if(apiRequest.inputData!=null && apiRequest.convenienceOperationName!=null && "export".equalsIgnoreCase(apiRequest.convenienceOperationName))
				{
					validateAndProcessGetListInfo(getListInfo(apiRequest), apiRequest); //Apply the list info of the request
					// The export flag is set on the transient object of the APIContext request.
					WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
					woTransientObj.setIsExport(true);
				}
				result = super.handleOperation(apiRequest);
			}
            UserAuditUtil.getInstance().addUserAuditLogEntryForAPIConvenienceOperation(apiRequest);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
			// SDPAPIException passes through unchanged; any other failure becomes error 4004.
			if (e instanceof SDPAPIException)
				throw e;
			throw new SDPAPIException(4004);
		}
		// The result's entity response is copied onto the request because handleAPICall reads
		// request.er afterwards to convert the output.
		if (result != null) {
			apiRequest.er = result.er;
		}
		return result;
	}

	public APIResult handleRequestConvenienceOperation(WOConvenienceOperations reqConvenienceOperation, APIRequest apiRequest) throws SDPAPIException, Exception {
		Long woID = apiRequest.entityId;
		AuthInfo info = null;
		// Authorization runs before any input is read. Operations not listed here, such as CLOSE
		// or TAG, get no extra check in this method. A failed custom operation check raises 4002.
		switch(reqConvenienceOperation) {
			case LINK_REQUESTS:
				// Linked requests use the non-strict work order check for every caller.
				WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(woID, false);
				break;
			case MOVE:
				info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
				if (!isAuthorized(info, null, null,apiRequest))
					throw new SDPAPIException(4002);
				break;
			case CONVERSATIONS:
				WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(woID, ServiceDeskUtil.getInstance().isTechnicianInAPIContext()); //Authorization is strict for technicians
				break;
			case NEWFORM:
			case SUBMIT_FOR_APPROVAL:
			case GET_APPROVAL_NOTIFICATION_CONTENT:
			case GET_PORTAL_CHILD_REQUEST:
				info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
				if (!isAuthorized(info, null, null,apiRequest))
					throw new SDPAPIException(4002);
				break;
			case ASSOCIATE_CHECKLISTS:
				info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
				if (!isAuthorized(info, null, null,apiRequest))
					throw new SDPAPIException(4002);
				break;
		}
		// An empty request bean is the default; the input bean is used only when the input JSON
		// has a "request" key.
		WorkOrder convenienceInputData = (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
		if(apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.getInputJSON().has("request")) {
			convenienceInputData = (WorkOrder)apiRequest.inputData.getBeanObjectInInput();
		}
		apiRequest.inputData.setCurrentBeanObject(convenienceInputData);
		EntityOperation entityOperation = null;
		try{
			entityOperation = apiRequest.operation;
			switch(entityOperation) {
			case ADD: switch(reqConvenienceOperation) {
				case LINK_REQUESTS:
					return WOConvenienceOpUtil.getInstance().linkRequests(apiRequest);
				case SUBMIT_FOR_APPROVAL:
					return WOConvenienceOpUtil.getInstance().submitForApproval(apiRequest);
				case ASSOCIATE_CHECKLISTS:
					return WOConvenienceOpUtil.getInstance().associateChecklists(apiRequest);
				case RESOLUTIONS:
					return WOConvenienceOpUtil.getInstance().addResolution(apiRequest);
				case SEND_FOR_REVIEW:
					return RequestNotificationAPIUtil.getInstance().sendMailForReview(apiRequest);
			} 
			break;
			case UPDATE: switch(reqConvenienceOperation) {
				case MOVE:
					return WOConvenienceOpUtil.getInstance().moveRequests(apiRequest);
				case CLOSE:
					return WOConvenienceOpUtil.getInstance().closeRequest(apiRequest);
				case ASSIGN:
					return WOConvenienceOpUtil.getInstance().assignRequest(apiRequest);
				case PICKUP:
					return WOConvenienceOpUtil.getInstance().pickUpRequest(apiRequest);
				case MERGE_REQUESTS:
					return WOConvenienceOpUtil.getInstance().mergeRequests(apiRequest);
				case TAG:
					// The tag search index is updated only after the tag is added without an
					// exception, so search matches the stored tags.
					APIResult tagResult = WOConvenienceOpUtil.getInstance().addRequestTag(apiRequest);
					ArrayList woIds4Tag = new ArrayList();
					woIds4Tag.add(woID);
					LuceneIndexUtil.getInstance().updateTagIndexRecords(woIds4Tag);
					return tagResult;
				case CANCEL:
					return WOConvenienceOpUtil.getInstance().cancelRequest(apiRequest);
				case REQUEST_FOR_CANCEL:
					return WOConvenienceOpUtil.getInstance().requestForCancellation(apiRequest);
				case REVOKE_CANCEL_REQUESTED:
					return WOConvenienceOpUtil.getInstance().revokeCancelRequested(apiRequest);
				case REOPEN:
					return WOConvenienceOpUtil.getInstance().reopenRequest(apiRequest);
			}
			break;
			case GET: switch(reqConvenienceOperation) {
				case LINK_REQUESTS:
					return WOConvenienceOpUtil.getInstance().getAllLinkedRequests(apiRequest);
				case CONVERSATIONS:
					return ConversationAPIUtil.getInstance().getAllConversationDetailsAsListResponse(apiRequest);
				case NEWFORM:
					return WOConvenienceOpUtil.getInstance().getNewFormCombinedResponse(apiRequest);
				case GET_APPROVAL_NOTIFICATION_CONTENT:
					return WOConvenienceOpUtil.getInstance().getApprovalNotificationContent(apiRequest);
				case GET_PORTAL_CHILD_REQUEST:
					return WOConvenienceOpUtil.getInstance().getProductionPortalsWithRequestPermissions();
				case RESOLUTIONS:
					return WOConvenienceOpUtil.getInstance().getResolution(apiRequest);
				case GET_SLA_ESCALATIONS:
					return WOConvenienceOpUtil.getInstance().getSLAEscalations(apiRequest);
				case REPLY_TEMPLATES:
				case NOTIFICATION_TEMPLATES:
					return WOConvenienceOpUtil.getInstance().getReplyOrNotificationContent(apiRequest);
				case GET_REVIEW_MAIL_CONTENT:
					return WOConvenienceOpUtil.getInstance().getReviewMailContent(apiRequest);
				case GET_UDF_MAPPING_NAMES:
					return WOConvenienceOpUtil.getInstance().getUDFMappingNames();
			} 
			break;
			case DELETE: switch(reqConvenienceOperation) {
				case LINK_REQUESTS:
					APIResult result = WOConvenienceOpUtil.getInstance().unlinkRequests(apiRequest);
					return result;
			}
			break;
		} } catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			if (e instanceof SDPAPIException)
				throw e;
			throw new SDPAPIException(4004);
		}
		// Returns null for any pairing of operation and convenience operation not handled above.
		return null;
	}

}
