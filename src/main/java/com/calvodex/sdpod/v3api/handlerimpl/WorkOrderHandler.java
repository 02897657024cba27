/*
 * Handles the v3 API request (work order) entity on top of the default entity handler, adding
 * request-specific behavior to each CRUD path, convenience operations, authorization, list
 * queries, metainfo, allowed values, history and dollar-variable replacement. Most methods share
 * per-request state through two transient objects, one from WorkOrderAPIUtil and one from
 * WorkFlowRuleUtil, both looked up from the current APIRequest. List calls depend on call order:
 * validateAndProcessGetListInfo and getFieldsFromSearchCriteria record join tables there,
 * modifyListQuery builds the query from them, and converToJSONArray and getTotalCount read what
 * modifyListQuery stored. getMetaInfoFor likewise stores template fields before the superclass
 * consults includeFieldInMetainfo.
 */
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
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAddAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import java.util.Arrays;
import java.util.List;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.utils.TechnicianTimerUtil;
import com.calvodex.servicedesk.utils.WOToPOCommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;
import com.calvodex.zrmeinteg.recorder.DataRecorder;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFScheduleTaskUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;
import com.calvodex.servicedesk.sdpapi.v3.util.links.LinksAPIUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import java.util.HashMap;
import java.util.HashSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.servicedesk.customfilter.module.RequestFilterImpl;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import java.util.Collections;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.adventnet.iam.xss.IAMEncoder;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.utils.ChecklistUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.mail.core.EmailCommandConfig;
import com.adventnet.servicedesk.helpdesk.util.RequestHistoryUtils;
import java.util.LinkedHashMap;

/**
 * Specializes DefaultEntityHandler for the request entity and implements WorkFlowInstanceHandler.
 * The entity handed to the constructor becomes the inherited entity field, which many methods
 * below read directly, for example to resolve fields by name.
 */
public class WorkOrderHandler extends DefaultEntityHandler implements WorkFlowInstanceHandler
{
	private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());
	/**
	 * Separate workflow logger, used where failures are logged for metainfo child fields and
	 * request link generation rather than through the plain java.util.logging logger.
	 */
	private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkOrderHandler.class.getSimpleName());
	
	public WorkOrderHandler(Entity entity)
	{
		super(entity);
	}
	
	@Override
	public APIResult getEntity(Long id, APIRequest apiRequest)
	{
		// The superclass fetch runs first and its result is always returned. Everything after it
		// only adds side effects (read marking, recent items), and any exception from those steps
		// is logged and swallowed so it cannot turn a successful GET into a failure.
		APIResult apiResult = super.getEntity(id,apiRequest);
		try
		{
			Long userID = apiRequest.userId;
			// Side effects apply only to a real caller. A null user, the system user, or a
			// response without data skips them, so internal fetches done as the system user never
			// mark requests read or touch anyone's recent items.
			if(userID != null && !HdServiceDeskUtil.getInstance().getSystemUser().equals(userID) && apiRequest.er.getData() != null)
			{
				WorkOrder woBean = (WorkOrder) apiRequest.er.getData();
				WorkOrderAPIUtil.getInstance().markIsRead(woBean,userID,apiRequest);

				WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
				// Recent items need both the request's transient object and a concrete id. Without
				// an id there is no single request to record.
				if(woTransObj!=null && (id!=null))
				{
					// Both flags are Boolean wrappers read from the transient object and unboxed
					// in the condition below, so each is expected to be set whenever a transient
					// object exists.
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
		// The caller's user id is saved so the finally block can put it back whether the
		// superclass fetch returns or throws.
		Long currentUserID = apiRequest.userId;

		try
		{
			// Reads the request bound to the current thread through APIContext rather than the
			// parameter, because the workflow flag lives on the thread's active request, which may
			// differ from the request being served here.
			APIRequest currentAPIRequest = APIContext.getAPIRequest();
			if(currentAPIRequest!=null)
			{
				WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(currentAPIRequest);
				// When a workflow is reading field values, the fetch is done as the system user so
				// that the caller's permissions do not hide values the workflow needs.
				if(workFlowTransientObject.fetchValueForWorkFlow.isPresent())
				{
					apiRequest.userId = ServiceDeskUtil.getInstance().getSystemUser(); //Fetching as system user while values are fetched for a workflow
				}
			}
			return super.get(apiRequest);
		}
		finally
		{
			// Restoring in finally keeps the swap local to this call. Without it, an exception or
			// a normal return would leave later authorization code on this request running as the
			// system user.
			apiRequest.userId = currentUserID;
		}
	}
	
	/**
	 * Tells the superclass that requests support the move-to-trash and restore-from-trash flow,
	 * which handleTrash, moveToTrash and restoreFromTrash below specialize.
	 */
	protected boolean isTrashable()
	{
		return true;
	}
	
	/**
	 * Decides whether a bean is trashed in three steps: null is never trashed, a bean that carries
	 * is_trashed answers from that flag without a query, and otherwise the database is asked by
	 * id. Any other case returns false.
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
				// checkTrash is read as reporting whether the request is still active, so its
				// result is negated. A database failure is logged and treated as not trashed
				// rather than propagated.
				Boolean isActive = WorkOrderUtil.getInstance().checkTrash(ebo.getId());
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
		// Backward compatibility with the older UDF payload format is an installation-wide switch
		// read from global config. When it is off, the request passes through unchanged.
		boolean isCompatibilityRequired = HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("REQUEST_BACKWARD_COMPATIBILITY","IS_REQUIRED");
		// Narrows compatibility to older-style callers: never for mobile clients, for web clients
		// only when the call comes from a custom function, and only when the Accept value does not
		// name application/v3.0+json. For example, an integration sending Accept application/json
		// keeps compatibility, while one sending application/v3.0+json opts out.
		isCompatibilityRequired = isCompatibilityRequired && !request.isFromMobileClient() && (!request.isFromWebClient() || (Boolean) request.getTransientValue("from_custom_function")) && (request.getTransientValue("accept") == null || !request.getTransientValue("accept").toString().contains("application/v3.0+json"));	
		
		// Input is converted only for external calls that actually carry a bean. A copy of the
		// input JSON is transformed to the new UDF format and installed as the request's bean, so
		// the superclass and every later step see only the new format.
		if(isCompatibilityRequired && !request.isInternalCall() && request.inputData.getBeanObjectInInput() != null)
		{
			JSONObject modifiedJSON = (JSONObject) request.inputData.getBeanObjectInInput().clone();
			WorkOrderAPIUtil.getInstance().transformToNewUDFFormat(modifiedJSON);
			
			request.inputData.setEntityBeanObject(EntityBeanObject.getNewBeanObject(Entity.getByName("request"), modifiedJSON));
		}
		super.handleAPICall(request);
		// After processing, the response JSON is turned back into the old UDF format so the caller
		// receives the same shape it sent. Internal calls are never converted either way.
		if(isCompatibilityRequired && !request.isInternalCall())
		{
			WorkOrderAPIUtil.getInstance().transformToOldUdfFormat(request.er.getResultJSON(request.operation));
		}
	}

	@Override
	public void add(APIRequest apiRequest)
	{
		// The superclass add is done first. Read marking below applies only to calls flagged as
		// coming from a client and to a non-system user, so a request created by such a user
		// starts out read for its creator.
		super.add(apiRequest);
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
		// Any transaction-failure callback registered on the workflow transient object during the
		// add is run once with a null argument and then cleared. Clearing it keeps a later
		// operation on the same request objects from running it again.
		WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction
			.ifPresent(function -> function.apply(null));
		WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();
		// The work order transient-object lookup sits in its own try because add declares no
		// checked exceptions. A failure there is only logged, after the workflow callback above
		// has already run.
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
	
	@Override
	public void edit(APIRequest apiRequest)
	{
		// The superclass edit runs first. An audit entry for the resolution sub-module is written
		// only when the input under the entity's name carries a resolution object, and a failure
		// to write it is printed and ignored so the edit still completes.
		super.edit(apiRequest);

		JSONObject inputData = apiRequest.inputData.getInputJSON();
		String entityName = apiRequest.entity.getName();
		// Input JSON is keyed by the entity name, for example {"request": {...}}, so the
		// resolution is looked up under that key rather than at the top level.
		JSONObject entityJSONObject = inputData.optJSONObject(entityName);
		if(entityJSONObject != null)
		{
			JSONObject resolutionObj = entityJSONObject.optJSONObject("resolution");
			if(resolutionObj != null)
			{
				try {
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
		// Same order as in add: the workflow callback is run once and cleared, then the work order
		// callback inside a try, because edit declares no checked exceptions.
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
		// Reads the workflow state from the thread-bound request, not from a parameter, because
		// the superclass calls this hook with only the two beans.
		APIRequest apiRequest = APIContext.getAPIRequest();
		WorkFlowTransientObject workFlowTransientObject=WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
		if(workFlowTransientObject==null)
		{
			// Without workflow state the superclass rule decides. With it, validation runs only
			// for trigger workflows, which is the inverse the return below expresses.
			return super.skipFieldDiffValidationForUpdate(oldBean,withChanges);
		}
		return !workFlowTransientObject.isFromTriggerWorkflow();	
	}

	@Override
	public APIResult delete(APIRequest apiRequest) 
	{
		// Only the workflow transaction-failure callback is run and cleared after a delete. The
		// work order transient object's callback is left as it is, unlike in add and edit.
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
			// Workflow convenience operations are tried first. A non-null result is returned at
			// once, which skips the request-specific dispatch and the user audit entry below.
			APIResult apiResult = handleWorkflowConvenienceOperation(apiRequest);
			if(apiResult!= null)
			{
				return apiResult;
			}
			// Maps the operation name, its parameter and the HTTP-level operation to a request
			// convenience operation. A null result means the name is not one of those, and the
			// generic handling below takes over.
			WOConvenienceOperations reqConvenienceOperation = WOConvenienceOperations.getOperation(convenienceOperationName, apiRequest.convenienceOperationParam, apiRequest.operation);
			if(reqConvenienceOperation!=null)
				result = handleRequestConvenienceOperation(reqConvenienceOperation, apiRequest);
			else
			{
				// A total-count call needs the same list-info validation as a list call, because
				// that validation registers the join tables and sort table that the modified list
				// and count queries are built from.
				if(apiRequest.inputData!=null && apiRequest.convenienceOperationName!=null && PreDefaultEntityHandler.DefaultOperations.TOTAL_COUNT.equals(PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName)))
				{
					validateAndProcessGetListInfo(getListInfo(apiRequest), apiRequest); //Apply the list info of the request
				}
				else if(apiRequest.inputData!=null && apiRequest.convenienceOperationName!=null && "export".equalsIgnoreCase(apiRequest.convenienceOperationName))
				{
					// Export is validated like a list call and then flagged on the transient
					// object. modifyListQuery reads this flag and skips applying a paging range,
					// so the export is not cut to one page.
					validateAndProcessGetListInfo(getListInfo(apiRequest), apiRequest); //Apply the list info of the request
					WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
					woTransientObj.setIsExport(true);
				}
				result = super.handleOperation(apiRequest);
			}
            // The audit entry is written only after the operation succeeds, since any exception
            // jumps to the catch below.
            UserAuditUtil.getInstance().addUserAuditLogEntryForAPIConvenienceOperation(apiRequest);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
			// SDPAPIException passes through unchanged so callers keep its specific code. Every
			// other exception is logged and replaced by the generic 4004 error.
			if (e instanceof SDPAPIException)
				throw e;
			throw new SDPAPIException(4004);
		}
		if (result != null) {
			// The superclass reads the result from apiRequest.er, so the result's response is
			// copied there. A null result, when no branch handled the operation, leaves er
			// untouched.
			apiRequest.er = result.er;
		}
		return result;
	}

	public APIResult handleRequestConvenienceOperation(WOConvenienceOperations reqConvenienceOperation, APIRequest apiRequest) throws SDPAPIException, Exception {
		Long woID = apiRequest.entityId;
		AuthInfo info = null;
		// First pass: authorization for the operations that need it. Operations not listed here,
		// such as CLOSE, TAG or REOPEN, get no extra check in this method and rely on checks made
		// elsewhere.
		switch(reqConvenienceOperation) {
			case LINK_REQUESTS:
				WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(woID, false);
				break;
			case MOVE:
				// MOVE and the form or approval operations build an AuthInfo for the custom
				// operation and run it through isAuthorized in this class, so the
				// operation-specific branches there apply. A refusal becomes 4002.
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
		// When the input carries no "request" object, an empty request bean stands in, so every
		// utility below can read a current bean without null checks on it.
		WorkOrder convenienceInputData = (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
		if(apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.getInputJSON().has("request")) {
			convenienceInputData = (WorkOrder)apiRequest.inputData.getBeanObjectInInput();
		}
		apiRequest.inputData.setCurrentBeanObject(convenienceInputData);
		EntityOperation entityOperation = null;
		try{
			entityOperation = apiRequest.operation;
			// Second pass: dispatch on the HTTP-level operation and then on the convenience
			// operation. A pairing not listed, for example CLOSE with GET, falls through to the
			// final return of null.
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
					// After the tag is stored, the search index records for this one request are
					// refreshed so that tag searches show the change. The index update runs only
					// when addRequestTag returned normally.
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
		// Null means no handler matched. handleOperation then returns null as well and leaves
		// apiRequest.er unchanged.
		return null;
	}
	
	/**
	 * Applies request-specific authorization on top of the superclass check. Checklist
	 * sub-entities are checked first, then, for callers not exempt by policy or by being the
	 * system user, the operation type from getOperationTypeAndKeyForAuthorization picks a branch
	 * that may turn off or add the default CRUD role checks at the end. Denial either returns
	 * false or throws a 4002-family exception.
	 */
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		logger.log(Level.FINE, "Checking authorization");
		// Checklists are authorized through their parent request. The id comes from the bean if it
		// has one, otherwise from the URL. Non-GET changes to a closed request also need the
		// EditClosedRequest role.
		if(apiRequest.entity.getName().equals("checklist") || apiRequest.entity.getName().equals("checklist_item")){
            Long reqId = (eob!=null && eob.getId() != null)?eob.getId():apiRequest.entityId;
            if(reqId!=null){
                if(!WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(reqId, false)){
                	WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Operation is unauthorized");
                	throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
                }
                if(WorkOrderAPIUtil.getInstance().isRequestClosed(reqId) && !apiRequest.operation.equals(EntityOperation.GET)  && !apiRequest.isUserInRole("EditClosedRequest")){
	                return false;
	            }
                // A GET on a checklist that passed the request check is granted here and skips
                // every check below, including the superclass check.
                if(apiRequest.operation.equals(EntityOperation.GET)){
                	return true;
                } 
            }
        }
		// Callers whose policy skips authorization, and the system user, are allowed without any
		// of the checks below, by the final return true.
		if(!apiRequest.requestPolicy.skipAuthorization && !HdServiceDeskUtil.getInstance().isSystemUserInAPI()) {
			Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
			if(!isAuthorized) return false;

			// The pair is (operation type, key): for example ("ALLOWED_VALUES", ""),
			// ("convenience_operation", ""), ("sub_entity", "attachments") or the default ("crud",
			// "").
			Pair<String, String> opTypeAndKey=getOperationTypeAndKeyForAuthorization(apiRequest, info);
			String operationType=opTypeAndKey.getLeft();
			String operationKey=opTypeAndKey.getRight();
			// The operation is taken from AuthInfo's original operation rather than from the
			// request, so a sub-entity call is judged by the operation on the request itself.
			EntityOperation operation=info.originalEntityOperation;
			// The request id is found in order: from the bean, then from the URL when the entity
			// is request, then, for association updates, from the old bean.
			Long woID= (eob!=null && eob.getId() != null)?eob.getId():null;


			if(woID == null && apiRequest.entity.getName().equals("request") && apiRequest.entityId != null) {
				woID = apiRequest.entityId;

			}
			if(apiRequest.navigationInfo != null) {
					boolean isFromAssociation = AssociationUtil.getInstance().isAssociationRequest(apiRequest);
					//Association request made during update: the request id is only available in the old bean
					if (isFromAssociation && info.originalEntityOperation.equals(EntityOperation.UPDATE) && woID == null && info.oldBean != null && info.oldBean.getId() != null) {
						woID = info.oldBean.getId();
					}
			}

			Boolean authorizeCRUDOp = true;//true by default so that the CRUD checks below run
			
			
			// Trash checks are asked for only when a technician reads or deletes a request. The
			// flag is passed on to the work order authorization calls below.
			boolean checkTrashRequests = (EntityOperation.GET == operation || EntityOperation.DELETE == operation) && ServiceDeskUtil.getInstance().isTechnicianInAPIContext();
			
			// Holding any of these rule configuration roles lets a user bypass the per-field
			// allowed-values authorization in the two allowed-values branches below.
			ArrayList<String> ruleConfigRoles = new ArrayList<String>();
		    ruleConfigRoles.add("RLCConfig");
		    ruleConfigRoles.add("CommonRequestConfig");
		    ruleConfigRoles.add("IncidentBusinessRuleConfig");
		    ruleConfigRoles.add("ServiceRequestConfig");
		    ruleConfigRoles.add("ServiceLevelAgreementConfig");
			
						
			//Allowed Values handling
			if(PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES.name().equals(operationType)) {
                // Allowed values are served only to portal users. Anyone else is refused with the
                // association-unauthorised message before any field checks run.
                if(!MDHUsers.getInstance().isPortalUser(apiRequest.userId)){
                	WorkOrderAPIUtil.getInstance().logWarningMessage(this, "operation is unauthorized");
                    throw new SDPAPIException("api.validation.request.association.unauthorised", 4002);
                }
				String referingField = info.referringField.getName();
				String parentEntityName="";
				if(info.parentInfo !=null){
					parentEntityName = info.parentInfo.getParentEntity().getName();
				}
				// Allowed-values calls skip the CRUD checks by default. The branch for user fields
				// with a parameter below is the one case that turns them back on.
				authorizeCRUDOp = false;
				String[] ruleConfigRolesArr = ruleConfigRoles.toArray(new String[ruleConfigRoles.size()]);
				// Field-level allowed-values authorization runs when the role lookup for the
				// configuration roles returns false, and also for site administrator technicians
				// regardless of their roles.
				if(!HdServiceDeskUtil.getInstance().isUserContainsRole(ruleConfigRolesArr, apiRequest.userId, false) || WorkOrderAPIUtil.getInstance().isSDSiteAdminTech()){
					WorkOrderAuthorizationUtil.getInstance().authorizeAllowedValues(referingField,operationKey,apiRequest, woID,HdServiceDeskUtil.getInstance().getUserType(apiRequest.userId),authorizeCRUDOp);
				}
				ArrayList<String> requestAssociatedUserEntities=new ArrayList<String>();
				requestAssociatedUserEntities.add("technician");
                requestAssociatedUserEntities.add("submitted_by");
				requestAssociatedUserEntities.add("on_behalf_of");
				// For technician, submitted_by and on_behalf_of on an existing request, the
				// convenience parameter is parsed as a user id and checked against the URL's
				// parent entity. For example, param "42" becomes user 42. A non-numeric value
				// fails in Long.valueOf.
				if(woID!=null && requestAssociatedUserEntities.contains(referingField) && apiRequest.convenienceOperationParam!=null){
                    Long userID=Long.valueOf(apiRequest.convenienceOperationParam);
					APIFrameworkUtil.validateURL(apiRequest.navigationInfo, apiRequest.navigationInfo.getParentEntity(), new Long[]{userID});
					authorizeCRUDOp=true;
				}
				// Allowed values of the request field itself are served only under the five
				// association parents named here. Any other parent is refused with a
				// GET-unauthorised error.
				if("request".equals(referingField) && !(parentEntityName.equals("problem_request_association") || parentEntityName.equals("problem_arcrequest_association") || parentEntityName.equals("request_initiated_change") || parentEntityName.equals("request_caused_by_change") || parentEntityName.equals("project_request_association"))){
                    WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET operation is unauthorized");
                    throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
                }
				InputData inputData = apiRequest.inputData;
				
				if(inputData != null && inputData.getInputJSON() != null) {
					String forParam = inputData.getInputJSON().optString("for", null);
					
					// Allowed values fetched for sharing a request need the ShareRequest role in
					// addition to the checks above.
					if(forParam != null && "request_share".equals(forParam) && !ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ShareRequest")) {
						WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User doesn't have permission for the specified context param - request_share");
                        throw new SDPAPIException("api.validation.request.association.unauthorised", 4002);
					}
				}
				List<String> allowedEntities = Arrays.asList("request_option","product","software");
				// With a parameter, a dynamic field that refers to another entity is allowed only
				// when that entity is request_option, product or software. Other referenced
				// entities are denied.
				if(apiRequest.convenienceOperationParam != null && info.referringField instanceof DynamicField && info.referringField.getRefEntityName() != null && !allowedEntities.contains(info.referringField.getRefEntityName())) {
					return false;
				}
			}
				
				
			//Handling Allowed Values for Fields
			else if(PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS.name().equals(operationType)) {
                // Field allowed values have the same portal-user rule. Holders of a configuration
                // role skip the CRUD checks, and everyone else goes through
                // authorizeAllowedValuesForFields for this request and operation.
                if(!MDHUsers.getInstance().isPortalUser(apiRequest.userId)){
                	WorkOrderAPIUtil.getInstance().logWarningMessage(this, "operation is unauthorized");
                    throw new SDPAPIException("api.validation.request.association.unauthorised", 4002);
                }
				if(HdServiceDeskUtil.getInstance().isUserContainsRole(ruleConfigRoles.toArray(new String[ruleConfigRoles.size()]), apiRequest.userId, false)){
					authorizeCRUDOp = false;
				} else {
					WorkOrderAuthorizationUtil.getInstance().authorizeAllowedValuesForFields(apiRequest, woID, operation);
				}

			} else if("convenience_operation".equals(operationType)) {

				PreDefaultEntityHandler.DefaultOperations convenienceOp =  PreDefaultEntityHandler.DefaultOperations.getOperation(info.operationName);
				String convOp = info.operationName;
				convOp = convOp.startsWith("_" ) ? convOp.replaceFirst("_", "") : convOp;
				// Restore from trash is authorized directly against the request with the trash
				// flag set to true, instead of through the CRUD checks.
				if(convenienceOp == PreDefaultEntityHandler.DefaultOperations.RESTORE_FROM_TRASH) {
					authorizeCRUDOp = false;
					if(!WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(woID, true)){
                    	WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                        throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
                    }

				} else if(convenienceOp == PreDefaultEntityHandler.DefaultOperations.METAINFO) {
					authorizeCRUDOp = false;
                    // Metainfo has its own authorization and skips the CRUD checks. A refusal is
                    // reported as a GET-unauthorised error.
                    if(!WorkOrderAuthorizationUtil.getInstance().authorizeRequestMetaInfo(apiRequest, info)){
                    	WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET operation is unauthorized");
                        throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
                    }
                } else if("move".equals(info.operationName)) {
					authorizeCRUDOp = true;

				} else if("upload".equals(info.operationName)) {
					// Upload without a request id, such as an attachment uploaded before the
					// request exists, needs only the ViewRequests role. Upload to an existing
					// request goes through the CRUD checks for its operation.
					if(woID == null) {
						if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
							WorkOrderAPIUtil.getInstance().logWarningMessage(this, "upload operation is unauthorized");
							throw new SDPAPIException("sdp.common.noprivilege",4002); 
						}
						authorizeCRUDOp = false;
					} else if(woID != null) {
						authorizeCRUDOp = true;
					}
				} else if("associate_checklists".equals(info.operationName)) {
					// Associating checklists needs access to the request, and for a closed request
					// the EditClosedRequest role as well. Both failures are reported as
					// update-unauthorised.
					authorizeCRUDOp = false;
					if(!WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(woID, false)){
                    	WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                        throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
                    }
					if(WorkOrderAPIUtil.getInstance().isRequestClosed(woID) && !ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest", apiRequest.userId)){
                    	WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                        throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
                    }
				} else if(("get_approval_notification_content".equals(info.operationName) || "submit_for_approval".equals(info.operationName)) && !RequestMLAUtil.getInstance().authorizeApprNotificationActions(woID)) {
					return false;
				} else if ("get_portal_child_request".equals(info.operationName) && !ServiceDeskUtil.getInstance().isTechnicianInAPIContext()) { //users should not get the associated requests via the convenience operations
					return false;
				} else if(PreDefaultEntityHandler.DefaultOperations.HISTORY.name().equals(convenienceOp != null ? convenienceOp.name() : null)) {
					authorizeCRUDOp = false;
					// History needs ViewRequests and access to the request. When isMSPOrSCP is
					// true it also needs checkUserCanViewRequestHistory. All three must hold.
					boolean isHistoryAuthorized = ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", apiRequest.userId) && WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(woID, checkTrashRequests) && (!ServiceDeskUtil.isMSPOrSCP() || WorkOrderUtil.getInstance().checkUserCanViewRequestHistory());
					if(!isHistoryAuthorized) {
						WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET history operation is unauthorized");
						throw new SDPAPIException(4002);
					}
				}
			}

			//sub_entity handling
			else if("sub_entity".equals(operationType)) {
				// Plain attachments fall through to the CRUD checks. Resolution attachments do
				// too, except that deleting one is always rejected with 4007.
				if("attachments".equals(operationKey)) {
					authorizeCRUDOp = true;

				} else if ("resolution_attachments".equals(operationKey)) {
					authorizeCRUDOp = true;
					if(EntityOperation.DELETE.equals(apiRequest.operation)) {
						WorkOrderAPIUtil.getInstance().logWarningMessage(this, "DELETE operation for Resolution attachment is unauthorized");
                        throw new SDPAPIException(4007);
					}

					if("sub_entity".equals(operationType)) {
						Entity subEntity = apiRequest.entity;
						if("request_note".equals(subEntity.getName())) {
							authorizeCRUDOp = true;
							checkTrashRequests = apiRequest.operation == EntityOperation.GET ? true : false;
							
						}
					}
				}
				
			}
			//Image access for media fields referred by user, technician or request template
			if(apiRequest.operation == EntityOperation.GET && info.referringField != null && "media".equals(info.referringField.getRefEntityName()) && ("user".equals(info.referringField.getEntity().getName()) || "technician".equals(info.referringField.getEntity().getName()) || "request_template".equals(info.referringField.getEntity().getName()))) {
				// Media referenced from user, technician or template images is decided by this
				// dedicated check and returned directly, bypassing the CRUD checks below.
				return WorkOrderAPIUtil.getInstance().checkReferEntityImageAccess(apiRequest, woID);
			}
			
			// CRUD checks: adding needs CreateRequests, listing needs ViewRequests, and
			// single-request GET, UPDATE and DELETE need their roles plus access to that request.
			// When no request id was resolved and the call is neither an add nor a list, nothing
			// more is checked here.
			if(authorizeCRUDOp) {
				logger.log(Level.INFO,"Checking authorization of user : {0} for woID : {1}", new Object[]{apiRequest.userId, woID});
				if(EntityOperation.ADD == operation) {
			   		if(!ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests", apiRequest.userId)) {
			   			WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Add operation is unauthorized");
			   			throw new SDPAPIException("api.validation.request.operation.add.unauthorised", 4002);
			   		}
			   	} 		    	
			   	else if(info.isGetList) {
			    	if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", apiRequest.userId)) {
			    		WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET ALL operation/alowed values operation is unauthorized");
			    		throw new SDPAPIException("api.validation.request.operation.get.unauthorised",4002); 
			    	}
			   	}
			   	else if(woID != null) {	
					if(EntityOperation.GET == operation) {
						if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", apiRequest.userId)) {
							WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET operation is unauthorized");
							throw new SDPAPIException("api.validation.request.operation.get.unauthorised",4002);
						}
						if(!WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(woID, checkTrashRequests)) {
							WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET operation is unauthorized");
							throw new SDPAPIException("api.validation.request.operation.get.unauthorised",4002);
						}
					}
					else if(EntityOperation.UPDATE == operation) {
						// An update loads the request's data object through the access check. Null
						// means the caller cannot reach the request. The loaded object is then
						// passed to the field-level update check.
						DataObject personalityDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID, checkTrashRequests);
                        if(personalityDO == null){
                        	WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                            throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
                        }
                        WorkOrderAuthorizationUtil.getInstance().checkAuthorizationForUpdate(eob, apiRequest, personalityDO);
						
					}
					else if(EntityOperation.DELETE == operation) {
				   		if(!ServiceDeskUtil.getInstance().isUserContainsRole("DeleteRequests", apiRequest.userId)) {
				   			WorkOrderAPIUtil.getInstance().logWarningMessage(this, "DELETE operation is unauthorized");
				   			throw new SDPAPIException("api.validation.request.operation.delete.unauthorised", 4002);
				   		}
				   		if(!WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(woID, checkTrashRequests)) {
				   			WorkOrderAPIUtil.getInstance().logWarningMessage(this, "DELETE operation is unauthorized");
				   			throw new SDPAPIException("api.validation.request.operation.delete.unauthorised", 4002);
				   		}
					} 
			   	}
			}
			
			// Reaching this point means every failed check above has already returned false or
			// thrown, so the superclass result returned here is true.
			return isAuthorized;
		}
		
		return true;
	}
	
	/**
	 * Extends the superclass validity check for merged requests. When a single id is not valid but
	 * has a parent it was merged into, the call fails with 4007 and a body naming the parent, so
	 * clients can redirect. For example, ids [105] merged into 100 produce a message built from
	 * 105 and 100 plus parent_request {"id": 100}.
	 */
	public boolean isValidEntity(Long[] ids) throws Exception{
		boolean isValid = super.isValidEntity(ids);
		 if(isValid) {
			 return true;
		 }
		 else {
			 // Merge lookup is done only for a single id. Bulk calls with invalid ids simply get
			 // false.
			 if(ids.length ==1) {
				 JSONObject mergedObject = new JSONObject();
				 Long parentWoId=ConversationUtil.getInstance().getParentWoId(new Long(ids[0]));
				 if(parentWoId!=null){
					 String message = ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.notification.request.merge", new String[]{ids[0].toString(),parentWoId.toString()});
					 mergedObject.put("message", message);

					 JSONObject parent_request = new JSONObject();
					 parent_request.put("id", parentWoId);
					 mergedObject.put("parent_request", parent_request);
					 throw new SDPAPIException(4007, mergedObject);
				 }
			 }
	    	 return false;
		 }
	}
	
	/**
	 * Declares that requests use the newer UDF handling in the superclass.
	 */
	protected boolean isNewUDFFlow() {
		return true;
	}
	
	/**
	 * Builds the data object for a new request from the current bean, then prunes rows that must
	 * not be inserted empty before the add-specific handling runs.
	 */
	protected DataObject convertToDO (APIRequest apiRequest) throws Exception {
		
		WorkOrder woBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();
		DataObject woDO = super.convertToDO(apiRequest);
		woDO.getRow("WorkOrder");
		woDO.getRow("WorkOrderStates");
		// A group row whose QUEUEID is null is dropped, so a request created without a group gets
		// no queue association row.
		Row queueRow = woDO.getRow("WorkOrder_Queue");
		if(queueRow != null) {
		    Long queueID = (Long) queueRow.get("QUEUEID");
		    if(queueID == null) {
		        woDO.deleteRow(queueRow);
		    }
		}
		Row resolutionRow = woDO.getRow("RequestResolution");
		if(resolutionRow != null) {
			String resolutionContent = (String) resolutionRow.get("RESOLUTION");
			// A resolution that is null, empty, or an HTML editor body with no content is not
			// stored. Its resolver rows are removed with it so no resolver is recorded for a
			// missing resolution.
			if(resolutionContent == null || resolutionContent.equals("") || StringUtil.getInstance().isHtmlAreaEmpty(resolutionContent)) {
			    woDO.deleteRow(resolutionRow);
			    woDO.deleteRows("RequestResolver", (Criteria) null);
			}
		}
		// LINKEDWORKORDERID is cleared on the states row of the new request, so a new request
		// never starts out linked to another one through this column.
		woDO.set("WorkOrderStates", "LINKEDWORKORDERID", null);
		WorkOrderAddAPIUtil.getInstance().invokeAddRequestDOHandling(apiRequest,woBean,woDO);
		logger.log(Level.FINE, "WODO after changes : {0}", woDO);
		return woDO;
	}

   protected void updateDOForEdit(APIRequest apiRequest, DataObject woDO) throws Exception{
	   	// The new bean is read before the superclass applies the changes, and a clone of the
	   	// stored data object is saved as the old version. The superclass edits woDO in place, so
	   	// the clone must be taken first or the old values would be lost to later history and
	   	// validation steps.
	   	WorkOrder woNewBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();
	   	WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
	   	woTransObj.setOldDataObject((DataObject) woDO.clone());
		super.updateDOForEdit(apiRequest, woDO);
		WorkOrderUpdateAPIUtil.getInstance().invokeUpdateRequestDOHandling(apiRequest,woNewBean,woDO);
	}
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		// Permanently deletes one request. Side records are cleaned up first (logs, links, trash
		// history, purchase request history, schedules, dependency group, timers, images, diff
		// files and recent items), then the superclass removes the request rows, and finally the
		// deletion is recorded for reporting.
		Long woID = apiRequest.inputData.getCurrentEntityID();
		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
		Boolean isInternalDirectDelete = woTransObj.getIsInternalScheduleDirectDelete();
		Long userid = HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		String userName=null;
		// Calls without a user in the API context are attributed to the system user, logged under
		// the name "System".
		if(userid==null)
		{
			userid = ServiceDeskUtil.getInstance().getSystemUser();
			userName="System";
		}
		else{
			userName=HdServiceDeskUtil.getInstance().getUserNameFromAPIContext();
		}
		WorkOrderUtil.getInstance().logDelete(new Long[]{woID},userName);
		WorkOrderUtil.getInstance().updateLinkInfoOnDelete(new Long[]{woID}, userid);
		boolean hasDepedendency = false;
		Row row = entityDO.getRow("WorkOrder");
		if(row != null) {
			// ISPARENT is read as the request's active flag: getCriteriaForTrashFilter lists
			// trashed requests as ISPARENT false. Deleting an active request is refused with 4017
			// unless the transient object marks an internal schedule direct delete, so normal
			// deletes must go through the trash first.
			hasDepedendency = (boolean) row.get("HASDEPENDENCY");
			boolean isActive = (boolean) row.get("ISPARENT");
			if(!isInternalDirectDelete && isActive) {
				throw new SDPAPIException(4017);//is active parent 
			}
		}
		WorkOrderUtil.getInstance().removeTrashHistory(woID);
		Long[] purchaseRequestIds = new PurchaseRequestRepository().getAssociatedPurchaseRequests(woID);
		// Each purchase request linked to this request gets a REMOVE_PERMANENTLY history event
		// that names the request id, since the link disappears with the request.
		for (Long purchaseRequestId : purchaseRequestIds) {
			WOToPOCommonUtil.getInstance().addEventToPRHistory(purchaseRequestId, "REMOVE_PERMANENTLY", "SERVICEREQUESTID", woID);
		}
		WorkOrderUtil.getInstance().removeOnHoldSchedule(woID);
		// Dependency group cleanup runs only when the request row had HASDEPENDENCY set. A request
		// without a WorkOrder row in the data object is treated as having none.
		if(hasDepedendency) {
			RequestDependencyUtil.getInstance().deleteRequestInDependencyGroup(woID);
		}
		TechnicianTimerUtil.getInstance().deleteTimerEntriesForRequest(woID);
		WorkOrderUtil.getInstance().deleteWOInlineImgs(woID);
		RequestNotesAPIUtil.getInstance().deleteWoNotesInlineImages(woID,"WorkOrderNotes");
		WorkOrderUtil.getInstance().deleteHistoryDiffFiles(woID, false, "Request");
		WorkOrderUtil.getInstance().deleteHistoryDiffFiles(woID, false, "Resolution");
		ServiceDeskUtil.getInstance().deleteRecentItems(woID,ServiceDeskUtil.getInstance().getUserIdFromAPIContext(),"Request");
		WorkOrderUtil.getInstance().handleOldNotificationDesc(woID);
		// The superclass delete runs after all file and side-table cleanup, which still has the
		// request id and rows available up to this point.
		super.handleDelete(entityDO, apiRequest, entityJSON);
		// Recording the deletion for the reporting integration is best effort. A failure is logged
		// and does not undo the delete.
		try {
			DataRecorder.getInstance().recordingDeletedEntity(new Long[]{woID}, "Request");
		}catch (Exception e){
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception in recording deleted entity for zoho reports integration");
		}
	}
	/**
	 * Returns the notifications field as the only sub-entity saved as an attachment. Without a
	 * current API request the list is empty.
	 */
	public List<Field> getSubEntitiesWithSaveAsAttachment(){
		ArrayList<Field> subEntitiesField = new ArrayList<>();
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest != null) {
			Entity entity = apiRequest.entity;
			Field notificationField = entity.getFieldByName("notifications");
			subEntitiesField.add(notificationField);
		}
		return  subEntitiesField;
		
	}
	@Override
	protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData,
			Map<Long, EntityMessages> entitymesages, APIRequest apiRequest, boolean moveToTrash) throws Exception {
		Long userID = apiRequest.userId;
		int userTypeInt = HdServiceDeskUtil.getInstance().isTechnicianCheck(userID)?1:2;
		// Chooses the trash action from the convenience operation name rather than from the
		// moveToTrash flag. Any name other than move-to-trash or restore-from-trash leaves the
		// entities untouched.
		PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName);
		if(convenienceOp == PreDefaultEntityHandler.DefaultOperations.MOVE_TO_TRASH) {
			WOConvenienceOpUtil.getInstance().moveToTrash(entityData, entitymesages);
		}
		else if(convenienceOp == PreDefaultEntityHandler.DefaultOperations.RESTORE_FROM_TRASH) {
			WOConvenienceOpUtil.getInstance().restoreFromTrash(entityData, entitymesages);
		}
	}

	@Override
	protected void moveToTrash(APIRequest request) {
		// After the superclass moves requests to trash, internal fields are stripped from the
		// response so they are not returned to the caller.
		super.moveToTrash(request);
		request.er.removeInternalFields(request.entity);
	}

	@Override
	protected void restoreFromTrash(APIRequest request) {
		// Same as moveToTrash: internal fields are stripped from the response after the restore.
		super.restoreFromTrash(request);
		request.er.removeInternalFields(request.entity);
	}
	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query,ListInfo input) throws Exception {
		// Rewrites the ListInfo's requested fields before the superclass builds select columns,
		// then puts the caller's list back. For example, ["subject", "foo.bar", "is_read"] becomes
		// ["subject", "is_read", "status", "template", "technician"]: unknown top-level names are
		// dropped, status and template are added, and is_read pulls in technician. A null list is
		// passed through untouched.
		List<String> requiredFields = null;
		WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		if (input.getRequiredFields()!=null){
			requiredFields = input.getRequiredFields();
		}
		//Status and template are always needed, so they are added to the required fields and the original list is restored after the select columns have been added.
		if(requiredFields != null)
		{
			List<String> modifiedRequiredFields = new ArrayList<>();
			if (requiredFields!=null && !requiredFields.isEmpty()){
				for(String fieldName:requiredFields) {
					// UDF paths such as udf_fields.udf_pick_1 are kept without lookup, since they
					// are not top-level fields of the entity.
					if(fieldName.startsWith("udf_")) {
						modifiedRequiredFields.add(fieldName);
						continue;
					}
					// Only the part before the first dot is checked, so "technician.name" is kept
					// when "technician" is a known field.
					String[] fNames = fieldName.split("\\.");
					Field field = EntityFields.getFieldByName(entity,fNames[0]);
					if(field == null) {
						continue;
					}
					modifiedRequiredFields.add(fieldName);
				}
				if(!modifiedRequiredFields.contains("status")) modifiedRequiredFields.add("status");
				if(!modifiedRequiredFields.contains("template")) modifiedRequiredFields.add("template");
			}
			//When the user does not ask for any specific fields, apply default required fields from metadata
			else if (requiredFields!=null && requiredFields.isEmpty()){
				modifiedRequiredFields = new ArrayList<>();
				List<Field> entityFields = EntityFields.getFields(entity);
				for (Field field : entityFields) {
					if(field.isDefaultFieldInListView()) {
						modifiedRequiredFields.add(field.getName());
					}
				}
			}
			// Derived fields need their source columns: cancel_requested_is_pending needs status
			// and cancel_requested, is_editing_completed needs editing_status, and is_read needs
			// technician.
			if(modifiedRequiredFields != null && modifiedRequiredFields.contains("cancel_requested_is_pending") && !modifiedRequiredFields.contains("status")){
				modifiedRequiredFields.add("status");
			}
			if(modifiedRequiredFields != null && modifiedRequiredFields.contains("cancel_requested_is_pending") && !modifiedRequiredFields.contains("cancel_requested")){
				modifiedRequiredFields.add("cancel_requested");
			}
			if(modifiedRequiredFields != null && modifiedRequiredFields.contains("is_editing_completed") && !modifiedRequiredFields.contains("editing_status")){
				modifiedRequiredFields.add("editing_status");
			}
			if(modifiedRequiredFields != null && modifiedRequiredFields.contains("is_read") && !modifiedRequiredFields.contains("technician")){
				modifiedRequiredFields.add("technician");
			}
			input.setFieldsRequired(modifiedRequiredFields);
		}
		super.addSelectColumnsToSelectQuery(query,input);
		// Puts back the caller's original list, null included, so the additions made here affect
		// only the select columns and not what is later read from the ListInfo.
		input.setFieldsRequired(requiredFields);
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// Lists reached under the projects path are not scoped by the request role restrictions.
		if("projects".equals(apiRequest.firstTokenInPath)) {
			return;
		}
		Boolean applyScopeCriteria = Boolean.TRUE;
		// The keys of the default views are compared case-insensitively below to tell built-in
		// views from custom views.
		TreeMap filterMap = WorkOrderUtil.getInstance().getDefaultViews(null, false);
		Set<String> defaultViewKeys = filterMap.keySet();
		String filterName = null;
		String forStr = null;
		InputData inputData = apiRequest.inputData;
		if(inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")) {
			forStr = inputData.getInputJSON().optString("for");
		}
		filterName = WorkOrderAPIUtil.getInstance().resolveFilterNameFromFilterBy(apiRequest.inputData.listInfoObj.getFilterBy());
		// Filters listed in NO_SCOPE_FILTERS turn off the role scope criteria completely for this
		// query.
		if (filterName != null && WorkOrderAPIUtil.NO_SCOPE_FILTERS.contains(filterName)) {
			applyScopeCriteria = Boolean.FALSE;
		}
		if(applyScopeCriteria) {
			Criteria scopeCriteria = HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria("WorkOrder", "WorkOrderStates", "WorkOrder_Queue", filterName, true);
			// Shared requests are OR-ed into the scope for custom views, advanced search, global
			// search and portal search, so a user also sees requests shared with them there. For
			// example, a custom view "MyView", not among the default view keys, returns scoped
			// requests plus shared ones, while a default view gets the plain scope.
			if(scopeCriteria != null && ((filterName != null && !defaultViewKeys.stream().anyMatch(filterName::equalsIgnoreCase))
					|| (forStr != null && forStr.equalsIgnoreCase("advanced_search_filter")) || (apiRequest.inputData.getListInfo() != null && apiRequest.inputData.getListInfo().getGlobalSearchString() != null) ||(apiRequest.getTransientValue("isPortalSearch") != null && (Boolean)apiRequest.getTransientValue("isPortalSearch")))){
				scopeCriteria = scopeCriteria.or(WorkOrderUtil.getInstance().getShareRequestCriteria(ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "WorkOrder", false, true));
			}
			if(scopeCriteria != null){
				Criteria queryCriteria = query.getCriteria();
				// The scope is AND-ed onto whatever criteria the query already has, so it can only
				// narrow the result.
				queryCriteria = queryCriteria != null ? queryCriteria.and(scopeCriteria) : scopeCriteria;
				query.setCriteria(queryCriteria);
			}
		}
	}

	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		SelectQuery sql = super.getSelectQueryForEntityGet(id);
		APIRequest apiRequest = APIContext.getAPIRequest();
		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
		// For a preview flagged as NMI on the transient object, the single-request query is
		// limited to requests whose approval status is pending clarification, AND-ed with any
		// existing criteria.
		if(woTransObj != null && woTransObj.isNMIPreview()) {
			Criteria existingCrit = sql.getCriteria();
			if(existingCrit != null) {
				existingCrit = existingCrit.and(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"), MultiLevelApprovalUtil.pending_clarification, 0));
				sql.setCriteria(existingCrit);
			}
			else {
				sql.setCriteria(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"), MultiLevelApprovalUtil.pending_clarification, 0));
			}
		}
		// Until the portal UDF migration is marked complete in global config, each fetch also
		// reads the request's migration row. getEntityDO uses IS_MIGRATED and IS_ERROR_OCCURRED
		// from it to migrate the request on demand.
		Boolean isCompletedForPortal = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED_FOR_PORTAL", "RequestUDFMigration", "false"));
		if(!isCompletedForPortal) {
			sql.addJoin(new Join("WorkOrder","RequestUDFMigration", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
			sql.addSelectColumn(Column.getColumn("RequestUDFMigration", "IS_MIGRATED"));
			sql.addSelectColumn(Column.getColumn("RequestUDFMigration", "WORKORDERID"));
			sql.addSelectColumn(Column.getColumn("RequestUDFMigration", "IS_ERROR_OCCURRED"));
		}
		// Joins the UDF attribute rows of this request, keeping only rows with ISDELETED false,
		// and selects every column of that table.
		Criteria attributeCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), Column.getColumn("Request_UDF_Attributes", "WORKORDERID"), 0);
		attributeCrit = attributeCrit.and(new Criteria(Column.getColumn("Request_UDF_Attributes", "ISDELETED"), false, 0));
		sql.addJoin(new Join("WorkOrder", "Request_UDF_Attributes", attributeCrit, 1));
		sql.addSelectColumn(Column.getColumn("Request_UDF_Attributes", "*"));
		// Only for bulk updates: the select columns of dynamic fields missing from the request's
		// template (technician view) are removed, so each request in the batch loads only the UDFs
		// its own template defines.
		if (apiRequest!=null && EntityOperation.UPDATE.equals(apiRequest.operation) && apiRequest.isBulkOperation()) //For bulk updates, drop the UDF columns that are not in the request's template
		{
			Long templateId = WOTemplateUtil.getInstance().getTemplateForWorkOrder(id.toString());
			JSONObject templateFieldsJson = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, "view", "Technician");
			Set<String> templateFieldsSet = templateFieldsJson.keySet();
			Map<String, Field> requestDynamicFields = UDFValueHandler.getDynamicFields(EntityFields.getFieldByName(Entity.getByName("request"),"udf_fields"));
			requestDynamicFields.forEach((key,value) -> {
				if(!templateFieldsSet.contains(key)) {
					DynamicField dynamicField = (DynamicField)value;
					sql.removeSelectColumn(Column.getColumn(dynamicField.getTableName(),dynamicField.getColumnName()));
				}
			}); 
		}
		return sql;
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		// Converts the data object through the superclass and then adjusts the bean. The data
		// object is stored on the transient object for later steps on this request.
		WorkOrder woBean = (WorkOrder) super.convertToJSON(apiRequest, dobj);
		WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		woTransientObj.setDataObjectOfEntity(dobj);
		boolean  skipTransformForInternalGET = false;
		// For updates, template-based reshaping is skipped exactly for internal requests. Other
		// operations take the flag from the transient object.
		if(EntityOperation.UPDATE.equals(apiRequest.operation)){
			skipTransformForInternalGET = apiRequest.isInternalReq;
		}
		else
		{
			skipTransformForInternalGET = woTransientObj.getSkipTransformForInternalGET();
		}
		// Cost details are added only to service requests.
		if(woBean.getIsServiceRequest()) {
			WorkOrderAPIUtil.getInstance().addCostDetails(woBean,dobj);
		}
		if(dobj.containsTable("WorkOrderStates"))
		{
			// EMAIL_CC is stored as one string and exposed as a JSON array through
			// getJSONArrayFromString.
			String emailIds = (String) dobj.getFirstValue("WorkOrderStates", "EMAIL_CC");
			woBean.setEmailIdsToNotify(WorkOrderAPIUtil.getInstance().getJSONArrayFromString(emailIds));
		}
		//OLA Violation needs to be set for Technician
		if(("Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(APIContext.getLoggedInUserId())) || HdServiceDeskUtil.getInstance().isSystemUserInAPI()) && woBean.getGroupID() != null && woBean.getOLADueTime() != null) {
			Row woGroupOLARow = dobj.getRow("WO_Group_OLA_Info", new Criteria(Column.getColumn("WO_Group_OLA_Info", "QUEUEID"), woBean.getGroupID(), 0));
			if(woGroupOLARow != null) {
				woBean.setIsCurrentOLAViolated((Boolean)woGroupOLARow.get("IS_VIOLATED"));
			}
		}
		// Normal fetches apply template visibility for the calling user. Internal fetches validate
		// as the Technician view without a user.
		if(!skipTransformForInternalGET) {
			WorkOrderValidationUtil.getInstance().validateTemplateFields(woBean,  APIContext.getAPIRequest().userId, "view");
		}
		else {
			WorkOrderValidationUtil.getInstance().validateTemplateFields(woBean, null, "view", "Technician",null);
		}
		// For internal fetches an empty or null udf_fields object is removed instead of being
		// returned as an empty value.
		if(skipTransformForInternalGET && woBean.has("udf_fields") && (woBean.optJSONObject("udf_fields") == null || woBean.optJSONObject("udf_fields").length() == 0)) {
			woBean.remove("udf_fields");
		}
		// Internal calls not made as the system user get current_user filled with SDPAPIUtil's
		// current user when it is null. A failure here is printed and the bean is returned without
		// it.
		if(apiRequest.isInternalReq && !HdServiceDeskUtil.getInstance().isSystemUserInAPI() && woBean.isNull("current_user")) {
			try {
				Field field = entity.getFieldByName("current_user");
				woBean.setReferEntityID("current_user", field.getRefEntity().getName(), SDPAPIUtil.getCurrentUser());
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		return woBean;
	}

	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// The returned list is always empty. History for add and edit is built here and handed on
		// through setHistoryDO on the transient object instead.
		List<FieldDiff> returnTo = new ArrayList<FieldDiff>();
		try {
			APIRequest apiRequest = APIContext.getAPIRequest();
			WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
			
			WorkFlowTransientObject workFlowTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
			// Pending workflow history is turned into history rows against the new data object and
			// merged into the operation-specific history first, so add and edit both include it.
			if(workFlowTransObj.workFlowHistory.isPresent()){
				woTransObj.mergeToOperationSpecificHistoryDO(((WorkFlowHistory) workFlowTransObj.workFlowHistory.get()).constructHistoryDO(newdo));
			}
			
			if ("add".equals(operation)) {
				DataObject historyDO = WorkOrderAddAPIUtil.getInstance().handleHistoryForAdd(newdo, woTransObj);
				DataObject operationSpecificHistoryDO = woTransObj.getOperationSpecificHistoryDO();
				
				if (operationSpecificHistoryDO != null && !operationSpecificHistoryDO.isEmpty()) {
					// For example, a request created at time 5000 gets its operation-specific
					// history stamped 4999.
					Long createdTime = (Long) newdo.getFirstValue("WorkOrder", "CREATEDTIME");
					// operation time set just before the creation time to maintain the create and reply order
					operationSpecificHistoryDO.set("WorkOrderHistory", "OPERATIONTIME", createdTime - 1);
					historyDO.append(operationSpecificHistoryDO);
				}
				woTransObj.setHistoryDO(historyDO);
			}
			if ("edit".equals(operation)) {
				// Builds one WorkOrderHistory row for the edit. Its OPERATION is chosen in order:
				// editor sessions give INTERMEDIATE_UPDATE, the resolutions operation gives a
				// resolution label, a status change or a cancel-request change gives its label,
				// and anything else gives UPDATE.
				WorkOrder newWOBean = (WorkOrder) newBean;
				WorkOrder oldWOBean = (WorkOrder) oldBean;
				DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
				Row historyRow = new Row("WorkOrderHistory");
				historyRow.set("WORKORDERID", newWOBean.getWorkOrderID());
				historyRow.set("OPERATIONOWNERID", apiRequest.userId);
				historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
				if (woTransObj.getIsLoggedInUserAnEditor()) {
					historyRow.set("OPERATION", "INTERMEDIATE_UPDATE");
				}
				else {
					WOConvenienceOperations convenienceOperation = woTransObj.getCurrentConvenienceOperation();
					if (convenienceOperation == WOConvenienceOperations.RESOLUTIONS) {
						// Resolution labels: UPDATE when neither bean has a resolution, RESOLUTION
						// ADD when only the new one has it, RESOLUTION UPDATE otherwise.
						if ((oldWOBean.getResolution() == null) && (newWOBean.getResolution() == null)) {
							historyRow.set("OPERATION", "UPDATE");
						}
						else if (oldWOBean.getResolution() == null) {
							historyRow.set("OPERATION", "RESOLUTION ADD");
						}
						else {
							historyRow.set("OPERATION", "RESOLUTION UPDATE");
						}
						// A resolution copied in from a problem's solution is attributed to the
						// system user rather than to the caller.
						if (workFlowTransObj.entityInternalEvent.isPresent() && WorkOrderAPIUtil.INTERNAL_OPERATIONS.PROBLEM_INCIDENT_COPY_SOLUTION.equals(workFlowTransObj.entityInternalEvent.get())) {
							historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getSystemUser());
						}
					}
					else {
						Long oldStatusID = oldWOBean.getStatusID();
						Long newStatusID = (Long) newdo.getFirstValue("WorkOrderStates", "STATUSID");
						boolean cancelRequested = (Boolean) newdo.getFirstValue("WorkOrderStates", "IS_CANCEL_REQUESTED");
						boolean cancelRequestedOld = oldWOBean.getIsCancelRequested();
						// A status change counts only when the new status is not a pending one.
						// For example, moving from Open to Closed gives CLOSE, to Resolved gives
						// RESOLVED, and to another non-pending status COMPLETED.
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
				// The description joins the status change comment and the update reason. For
				// example, "Fixed" and "done" give "Fixed done". A comment equal to the reason is
				// not repeated, and a missing reason leaves the comment alone.
				String description = newWOBean.getUpdateReason();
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
				// Extra details give getUpdatedData the old group and the SLA update comments,
				// plus the set of fields whose description HTML file was missing, when present.
				Map<String, Object> extraDetails = new HashMap<String, Object>();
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
		    	// Multi-select UDFs need their own history rows. A failure is wrapped in
		    	// RuntimeException because the stream lambda cannot throw checked exceptions, and
		    	// it ends up in the outer catch, which logs and rethrows.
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
		        
				// Extra diff rows without a previous value record that technician auto-assign set
				// the technician, and that an OPM/APM comment was present, as the transient object
				// reports.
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
				
				// Every history and diff row is given the main row's HISTORYID, so all diff rows,
				// including those added by getUpdatedData, point at this entry.
				historyDO.set("WorkOrderHistory", "HISTORYID", historyRow.get("HISTORYID"));
				historyDO.set("WorkOrderHistoryDiff", "HISTORYID", historyRow.get("HISTORYID"));
				// An edit that produced no diff rows leaves no history: the main row is removed,
				// even if it carried a description.
				if (!historyDO.containsTable("WorkOrderHistoryDiff")) {
					historyDO.deleteRow(historyRow);
				}
				// The value put under this key above is a set, so this extra
				// UPDATE_OVER_MISSED_FILE entry is written only when getUpdatedData replaced it
				// with a string, which becomes the entry's description.
				if(extraDetails.containsKey("DESC_HTML_FILE_MISSING") && extraDetails.get("DESC_HTML_FILE_MISSING") instanceof String) {
					Row descHistoryRow = new Row("WorkOrderHistory");
					descHistoryRow.set("WORKORDERID", newWOBean.getWorkOrderID());
					descHistoryRow.set("OPERATIONOWNERID", apiRequest.userId);
					descHistoryRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
					descHistoryRow.set("OPERATION", "UPDATE_OVER_MISSED_FILE");
					descHistoryRow.set("DESCRIPTION",  extraDetails.get("DESC_HTML_FILE_MISSING"));
					historyDO.addRow(descHistoryRow);
				}
				// Asset, CI and space history is computed only when the new bean carries that
				// association, by comparing the ids attached in the old and new data objects.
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
				// In the reply flow the history rows are adjusted against the main row's time,
				// also passing whether first-call resolution was turned off by this edit.
				if (woTransObj.getIsFromReqReply()) {
					WorkOrderUpdateAPIUtil.getInstance().updateHistoryRowWrtReplyFlow(historyDO, historyRow.getLong("OPERATIONTIME"), !(newWOBean.getIsFCR()) && oldWOBean.getIsFCR(), newWOBean.getWorkOrderID());
				}
				DataObject operationSpecificHistoryDO = woTransObj.getOperationSpecificHistoryDO();
				if (operationSpecificHistoryDO != null) {
					// In the reply flow, operation-specific history takes the main row's time so
					// both appear as one moment, and it is then appended to the same history
					// object.
					if (woTransObj.getIsFromReqReply() && operationSpecificHistoryDO.containsTable("WorkOrderHistory")) {
						operationSpecificHistoryDO.set("WorkOrderHistory", "OPERATIONTIME", historyRow.get("OPERATIONTIME"));
					}
					historyDO.append(operationSpecificHistoryDO);
				}
				woTransObj.setHistoryDO(historyDO);
			}
		}
		catch (Exception e) {
			// The exception is logged with the operation name and rethrown, so a history failure
			// fails the whole operation.
			logger.log(Level.SEVERE, "Exception occured while handling {0} history modifications {0}{1}", new Object[] { operation, e });
			throw e;
		}
		return returnTo;
	}

	@Override

	public JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {
		// Without a request id, only the user's general request links are returned. With an id,
		// the request is loaded through the access check, with the trash flag set, before its
		// links are built.
		if (eid == null) {
			return LinksAPIUtil.getInstance().getRequestLinksDetails(apiRequest.userId);
		}
		DataObject woDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(eid, true);
		return LinksAPIUtil.getInstance().getRequestLinksDetails(eid, HdServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId), apiRequest.userId, woDO, null);
	}
	
	@Override
	public DataObject getEntityDO(Long id) throws Exception {
		// Migrates a request's UDF data on demand. When the fetched migration row says it is not
		// migrated, or that migration failed earlier, it is migrated and then the data object is
		// fetched again so the caller sees migrated data.
		DataObject woDo = super.getEntityDO(id);
		
		if(woDo.containsTable("RequestUDFMigration")) {
			Row reqUDFRow = woDo.getFirstRow("RequestUDFMigration");
			if(reqUDFRow != null) {
				boolean isMigrated = reqUDFRow.getBoolean("IS_MIGRATED");
				boolean isErrorOccurred = reqUDFRow.getBoolean("IS_ERROR_OCCURRED");
				
				if(!isMigrated || isErrorOccurred) {		//Migrate the request if it is not yet migrated or an earlier migration failed, then reload it
					try {
						// A failed migration is retried once. If the retry also throws, the
						// exception leaves this method and the fetch fails.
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
		// List info is validated for plain list calls, and for allowed-values calls only under the
		// association parents accepted by isFieldSupportedForAllowedValues. Other allowed-values
		// and convenience calls go straight to the superclass.
		if((input.getAllowedValuesInfo() == null && apiRequest.convenienceOperationName == null) || (input.getAllowedValuesInfo() != null && isFieldSupportedForAllowedValues(apiRequest))) {
			validateAndProcessGetListInfo(input, apiRequest);
		}
		return super.getList(input, apiRequest);
	}

	/**
	 * True only when the URL's parent entity is request_initiated_change, request_caused_by_change
	 * or problem_request_association. Any other parent, a missing one, or a null request gives
	 * false.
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

	/**
	 * Validate and process the list info.
	 * @param input
	 * @throws Exception
	 */
	protected void validateAndProcessGetListInfo(ListInfo input, APIRequest apiRequest) throws Exception {
		// Checks the list-info limits and records on the request's transient object which tables
		// the list query needs to join and which table it sorts on. modifyListQuery builds its
		// query from these join tables, so this must run first. It also collects every field used
		// into fieldSetObj for validateFieldsForGetAll.
		WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		List<String> groupby=input.getGroupByFields();
		if(groupby!=null){
			// More than 10 group-by fields are rejected with 4001. Exactly 10 is allowed.
			int max_groupby_count=10;
			if(groupby.size()>max_groupby_count){
				WorkOrderAPIUtil.getInstance().logWarningMessage(this,"You can add only "+max_groupby_count+" fields to group_by.");
				throw new SDPAPIException("invalid.inputconditions.groupby.restriction", new String[]{String.valueOf(max_groupby_count)},4001,new ArrayList());
			}
		}
		// WorkOrder, WorkOrderStates and WorkOrder_Queue are always joined. Fields found below add
		// their own tables.
		addDefaultJoinsForNewQuery(woTransientObj);
		JSONObject fieldSetObj = new JSONObject();
		if (input.getRequiredFields() != null) {
			// The fields_required limit comes from global config as a string and is parsed with
			// Integer.parseInt, so it must hold a plain integer. A request asking for more fields
			// than this is rejected.
			String max_count_fields_required_string = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Request_GETALL_fields_required",
					"request_max_limit");
			Integer max_count_fields_required = Integer.parseInt(max_count_fields_required_string);
			int size = input.getRequiredFields().size();
			if (max_count_fields_required < size) {
				WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Maximum allowed values for the field exceeded");
				throw new SDPAPIException("api.max.limit.exceeded", max_count_fields_required, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(),
						"fields_required");
			}
			ArrayList<String> reqFields = (ArrayList) input.getRequiredFields();
			List<String> newList = new ArrayList<String>();
			JSONArray fieldsRequiredArray = new JSONArray();
			for (int i = 0; i < reqFields.size(); i++) {
				String field = (String) reqFields.get(i);
				// Dotted names are cut to their top-level field, for example "technician.name"
				// becomes "technician". Names starting with udf_, linked_to_request,
				// onhold_scheduler or closure_info are kept whole, since their sub-paths are
				// needed.
				if (!field.startsWith("udf_") && !field.startsWith("linked_to_request") && !field.startsWith("onhold_scheduler") && !field.startsWith("closure_info")) {
					if (field.indexOf(".") >= 0) {
						newList.add(field.substring(0, field.indexOf(".")));
						fieldsRequiredArray.put(field.substring(0, field.indexOf(".")));
					} else {
						newList.add(field);
						fieldsRequiredArray.put(field);
					}
				}else {
					newList.add(field);
					fieldsRequiredArray.put(field);
				}
			}
			
			// When isMSPOrSCP is true, asking for is_active_contract or is_contract_consumed also
			// requires accountcontract, which is added unless it was requested already.
			if (ServiceDeskUtil.isMSPOrSCP() && !reqFields.contains("accountcontract") && (reqFields.contains("is_active_contract") || reqFields.contains("is_contract_consumed"))) {
				newList.add("accountcontract");
				fieldsRequiredArray.put("accountcontract");
			}
			input.setFieldsRequired(newList);
			if (fieldsRequiredArray.length() > 0) {
				fieldSetObj.put("fields_required", fieldsRequiredArray);
			}
		}
		if (input.getSortField() != null) {
			String sortFieldName = input.getSortField();
			// Non-privileged users viewing All_Requests or Requests_All may sort only by id or
			// due_by_time. Any other sort field is replaced by id, descending.
			if (!RequestFilterImpl.isPrivilegedUser(apiRequest.userId)) {
				String filterName = "";
				String filterByString = input.getFilterBy();
				if (filterByString != null && !filterByString.trim().isEmpty()) {
					filterName = WorkOrderAPIUtil.getInstance().resolveFilterNameFromFilterBy(filterByString);
					if (!"id".equals(sortFieldName) && !"due_by_time".equals(sortFieldName)
							&& ("All_Requests".equalsIgnoreCase(filterName)
									|| "Requests_All".equalsIgnoreCase(filterName))) {
						sortFieldName = "id";
						input.setSortField("id");
						input.setAscending(false);
					}
				}
			}
			JSONArray sortFieldArray = new JSONArray();
			sortFieldArray.put(sortFieldName);
			fieldSetObj.put("sort_field_name", sortFieldArray);
			// For a UDF sort such as "udf_fields.udf_pick_3.name" the key is "udf_pick_3". Its
			// table is joined and becomes the sort table.
			if(sortFieldName.startsWith("udf_fields")){
				sortFieldName = sortFieldName.substring(sortFieldName.indexOf(".")+1,sortFieldName.length());
				if(sortFieldName.contains(".")){
					sortFieldName = sortFieldName.substring(0, sortFieldName.indexOf("."));
				}
				Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
				Field udfField = UDFValueHandler.getDynamicField(holder, sortFieldName);
				woTransientObj.addJoinTables(udfField.getTableName());
				woTransientObj.setListQuerySortTable(udfField.getTableName());
			}else if(sortFieldName.contains(".")){
				sortFieldName = sortFieldName.substring(0, sortFieldName.indexOf("."));
				Field sort_field = EntityFields.getFieldByName(Entity.getByName("request"), sortFieldName);
				woTransientObj.addJoinTables(sort_field.getTableName());
				woTransientObj.setListQuerySortTable(sort_field.getTableName());
			}else{
				// An undotted sort field's table is only marked as the sort table, not added to
				// the joins. That table must already be among the joined ones.
				Field sort_field = EntityFields.getFieldByName(Entity.getByName("request"), sortFieldName);
				woTransientObj.setListQuerySortTable(sort_field.getTableName());
			}
		}
		if (input.getSearchInput() != null) {
			JSONArray searchFieldsArray = new JSONArray();
			List searchInputs = input.getSearchInput();
			String max_count_search_fields_string = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Request_GETALL_Search_fields",
					"request_max_limit");
			Integer max_count_search_fields = Integer.parseInt(max_count_search_fields_string);
			// The number of search inputs has its own configurable limit, read and parsed the same
			// way as the fields_required limit.
			if (searchInputs.size() > max_count_search_fields) {
				WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Maximum allowed values for the field exceeded");
				throw new SDPAPIException("api.max.limit.exceeded", max_count_search_fields, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(),
						"search_fields");
			}
			for (ListInfo.SearchInput searchInput : input.getSearchInput()) {
				// A plain search field joins the table of its top-level field. A udf_fields entry
				// with a reference-entity search lists one UDF per key, and each key's table is
				// joined.
				if (!"udf_fields".equals(searchInput.getFieldName())
						|| searchInput.getRefEntitySearch() == JSONObject.NULL) {
					String fieldName = searchInput.getFieldName();
					searchFieldsArray.put(fieldName);
					if (fieldName.contains(".")) {
						fieldName = fieldName.substring(0, fieldName.indexOf("."));
					}
					Field inputfield = EntityFields.getFieldByName(Entity.getByName("request"), fieldName);
					if (inputfield != null) {
						woTransientObj.addJoinTables(inputfield.getTableName());
					}
				} else {
					for (Object key : searchInput.getRefEntitySearch().keySet()) {
						if (key.toString().contains(".")) {
							key = key.toString().substring(0, key.toString().indexOf("."));
						}
						searchFieldsArray.put("udf_fields." + key.toString());
						Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
						Field udfField = UDFValueHandler.getDynamicField(holder, (String) key);
						woTransientObj.addJoinTables(udfField.getTableName());
					}
				}
				if (searchFieldsArray.length() > 0) {
					fieldSetObj.put("search_fields", searchFieldsArray);
				}
			}
		} else if(input.getSearchRule()!=null){
			// With a search rule instead of search fields, the raw list_info search_criteria is
			// walked, as a single object or an array, to collect fields and join tables.
			if(apiRequest.inputData.getInputJSON() !=null){
				JSONArray searchCriteriaFieldsArray = new JSONArray();
				JSONObject inputJson=apiRequest.inputData.getInputJSON().getJSONObject("list_info");
				Object searchObj=inputJson.get("search_criteria");
				if(searchObj instanceof JSONObject){
					getFieldsFromSearchCriteria((JSONObject)searchObj, woTransientObj, searchCriteriaFieldsArray);
				}else if(searchObj instanceof JSONArray){
					getFieldsFromSearchCriteria((JSONArray)searchObj, woTransientObj, searchCriteriaFieldsArray);
				}
				if (searchCriteriaFieldsArray.length() > 0) {
					fieldSetObj.put("search_criteria", searchCriteriaFieldsArray);
				}
			}
		}
		// The flag is on only while the fields are validated. getDynamicFields reads it and leaves
		// out fields in the resources group, so those UDFs are not accepted for list queries.
		apiRequest.setTransientValue("restrictQuestionsInDynamicFields", Boolean.TRUE);
		WorkOrderValidationUtil.getInstance().validateFieldsForGetAll(fieldSetObj);
		apiRequest.setTransientValue("restrictQuestionsInDynamicFields", Boolean.FALSE);
	}
	
	public void getFieldsFromSearchCriteria(JSONObject searchCriteria, WorkOrderTransientObject woTransientObj, JSONArray searchCriteriaFieldsArray) throws Exception {
		// A node is used only when it has a non-empty field. Its children are walked first, then
		// its own field is added. A node without a field is skipped together with its children.
		if (searchCriteria != null && searchCriteria != JSONObject.NULL && searchCriteria.has("field") && !searchCriteria.isNull("field") && !searchCriteria.optString("field").isEmpty()) {
			JSONArray children = searchCriteria.optJSONArray("children");
			if (children != null && children.length() > 0) {
				getFieldsFromSearchCriteria(children, woTransientObj, searchCriteriaFieldsArray);
			}
			String field = searchCriteria.optString("field");
			searchCriteriaFieldsArray.put(field);
			// UDF paths belonging to the request join their UDF table. User and technician UDFs
			// are excluded, and when isSCPLicense is true so are account and product UDFs, which
			// go through the static-field branch below.
			if (field.contains("udf_fields") && !field.contains("user_udf_fields") && !field.contains("technician_udf_fields")&& woTransientObj!=null && (!ServiceDeskUtil.isSCPLicense() || (!field.contains("accountudf_fields") && !field.contains("product.udf_fields")))) {
				Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
				// For example, "udf_fields.udf_pick_1.name" gives the key "udf_pick_1".
				String fieldName = field.substring(field.indexOf(".")+1,field.length());
				if(fieldName.contains(".")){
					fieldName = fieldName.substring(0, fieldName.indexOf("."));
				}
				Field udfField = UDFValueHandler.getDynamicField(holder, fieldName);
				woTransientObj.addJoinTables(udfField.getTableName());
			}else if(woTransientObj!=null){
				String fieldName = field;
				if(fieldName.contains(".")){
					fieldName = fieldName.substring(0, fieldName.indexOf("."));
				}
				Field inputfield = EntityFields.getFieldByName(Entity.getByName("request"), fieldName);
				// For group-holder fields the real field is the rest of the path after the first
				// dot, and that one is looked up instead.
				if(inputfield != null && inputfield.isGroupHolder()){
					fieldName = field.substring(field.indexOf(".")+1);
					inputfield = EntityFields.getFieldByName(Entity.getByName("request"), fieldName);
				}
				// Assets and configuration items never add a join table here.
				if (inputfield != null && !inputfield.getName().equals("assets") && !inputfield.getName().equals("configuration_items")) {
					woTransientObj.addJoinTables(inputfield.getTableName());
				}
			}
		}
	}
	
	public void getFieldsFromSearchCriteria(JSONArray searchCriteria, WorkOrderTransientObject woTransientObj, JSONArray searchCriteriaFieldsArray) throws Exception {
		// Walks each element of the array through the object version. A non-object element arrives
		// as null there and is skipped.
		if (searchCriteria != null) {

			if (searchCriteria.length() > 0) {
				for (int i = 0; i < searchCriteria.length(); i++) {
					JSONObject search = searchCriteria.optJSONObject(i);
					getFieldsFromSearchCriteria(search, woTransientObj, searchCriteriaFieldsArray);
				}
			}
		}

	}
	
	@Override
	protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {
		// Builds on the superclass filter criteria. When no filter criteria exist, privileged
		// users get none, and everyone else gets RequestFilterImpl's created-time criteria. Any
		// error while deciding returns null.
		Object filterCriteria = super.getCriteriaForFilter(filterBy, module);
		boolean isRestrictionRequired = true;
		if (filterCriteria == null) {
			APIRequest apiRequest = APIContext.getAPIRequest();
			try {
				isRestrictionRequired = !RequestFilterImpl.isPrivilegedUser(apiRequest.userId);
				if (!isRestrictionRequired) {
					return filterCriteria;
				}
				return RequestFilterImpl.getCreatedTimeCriteria();
			} catch (Exception e) {
				return null;
			}
		}
		WorkOrderTransientObject woTransientObj = null;
		try {
			woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The filter's fields are walked only to register join tables. The collected names go
			// into a throwaway array.
			if (filterCriteria instanceof JSONObject) {
				getFieldsFromSearchCriteria((JSONObject) filterCriteria, woTransientObj, new JSONArray());
			} else if (filterCriteria instanceof JSONArray) {
				getFieldsFromSearchCriteria((JSONArray) filterCriteria, woTransientObj, new JSONArray());
			}
			// Date fields in the filter are rewritten by RequestFilterImpl. Any failure here or
			// while walking is reported as an invalid custom filter, 4001.
			filterCriteria = RequestFilterImpl.getModifiedDateFieldCriteria(filterCriteria, this.entity, Boolean.FALSE, filterBy);
		} catch (Exception e) {
			e.printStackTrace();
			throw new SDPAPIException("sdp.customfilter.invalid.criteria", 4001);
		}
		return filterCriteria;
	}
	
	/**
	 * Rebuilds a custom view's criteria tree for the list query. Compound nodes are rebuilt from
	 * their two sides and rejoined with AND or OR, and leaves go to getModifiedCriteria. Field
	 * names that need joins are collected into filterFields.
	 */
	public Criteria reConstructViewCriteria(SelectQuery listViewSQ, Criteria customViewCriteria, SelectQuery customViewSQL,
			JSONArray filterFields) throws Exception {
		Criteria finalCriteria = null;
		if (customViewCriteria != null) {
			Criteria left_criteria = customViewCriteria.getLeftCriteria();
			Criteria right_criteria = customViewCriteria.getRightCriteria();
			if (left_criteria != null || right_criteria != null) {
				String oper = customViewCriteria.getOperator();
				Criteria leftModifiedCriteria = this.reConstructViewCriteria(listViewSQ, left_criteria, customViewSQL, filterFields);
				Criteria rightModifiedCriteria = this.reConstructViewCriteria(listViewSQ, right_criteria, customViewSQL, filterFields);
				// Only the exact operator " AND " gives AND. Every other operator is rebuilt as
				// OR.
				if (oper.equals(" AND ")) {
					finalCriteria = leftModifiedCriteria.and(rightModifiedCriteria);
				} else {
					finalCriteria = leftModifiedCriteria.or(rightModifiedCriteria);
				}

			} else {
				finalCriteria = this.getModifiedCriteria(listViewSQ, customViewCriteria, customViewSQL, filterFields);
			}
		}
		return finalCriteria;
	}
	
	public Criteria getModifiedCriteria(SelectQuery listViewSQ, Criteria simpleCriteria, SelectQuery customViewSQ, JSONArray filterFields)
			throws Exception {

		Criteria crit = null;
		Map<String, Field> fieldMap = EntityFields.getFieldMap(APIContext.getAPIRequest().entity);
		Column criteriaColumn = simpleCriteria.getColumn();
		int comparator = simpleCriteria.getComparator();
		Object value = simpleCriteria.getValue();
		String tableAlias = criteriaColumn.getTableAlias();
		String columnName = criteriaColumn.getColumnName();
		// The custom view refers to tables by alias, so the alias is first mapped to its real
		// table name in the custom view query.
		String tableName = customViewSQ.getTableNameForTableAlias(tableAlias);
		// Columns of WorkOrder and WorkOrderStates are used as they are, since the list query
		// always has these tables.
		if (tableName.equals("WorkOrder") || tableName.equals("WorkOrderStates")) {
			crit = new Criteria(Column.getColumn(tableName, criteriaColumn.getColumnName()), value, comparator, false);
		} else if (tableName.equals("WorkOrderToDescription") || tableName.equals("RequestResolution")) {
			Field field = WorkOrderAPIUtil.getInstance().getFieldFromRelationalMapping(fieldMap, tableName, columnName);
			filterFields.put(field.getName());
			crit = new Criteria(Column.getColumn(tableName, criteriaColumn.getColumnName()), value, comparator, false);
		} else if (tableName.equals("RegionDefinition")) {
			SelectQuery siteSubQuery = new SelectQueryImpl(Table.getTable("SiteDefinition"));
			siteSubQuery.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
			Join regionJoin = new Join("SiteDefinition", "RegionDefinition", new String[] { "REGIONID" }, new String[] { "REGIONID" }, 1);
			siteSubQuery.addJoin(regionJoin);
			Criteria regionCriteria = new Criteria(Column.getColumn("RegionDefinition", "REGIONNAME"), value, comparator, false);
			siteSubQuery.setCriteria(regionCriteria);
			DerivedColumn siteColumn = new DerivedColumn("SITEID", siteSubQuery);
			crit = new Criteria(Column.getColumn("WorkOrder", "SITEID"), siteColumn, 8);
		} else if (tableName.equals("UserAdditionalFields")) {
			throw new SDPAPIException("api.customview.invalid.column", 4001);
		} else {
			Join customViewJoin = WorkOrderAPIUtil.getInstance().getCustomViewJoin(customViewSQ, tableAlias, false);
			// For user and organization tables, the join one step further back is used to find the
			// request field that refers to them.
			if (tableName.equals("AaaUser") || tableName.equals("SDOrganization")) {
				customViewJoin = WorkOrderAPIUtil.getInstance().getCustomViewJoin(customViewSQ, customViewJoin.getBaseTableAlias(), false);
			}
			Field field = WorkOrderAPIUtil.getInstance().getFieldFromRelationalMapping(fieldMap, customViewJoin.getBaseTableName(), customViewJoin.getBaseTableColumn(0));
			if (field.getRefEntity() != null) {
				filterFields.put(field.getName());
				// The column is addressed through the reference table alias built from the field
				// and table names, for example field "group" and table QueueDefinition give
				// "group_QueueDefinition". A field without a referenced entity gives null.
				String referencedTableName = field.getName() + "_" + tableName;
				crit = new Criteria(Column.getColumn(referencedTableName, criteriaColumn.getColumnName()), value, comparator, false);
			}
		}
		return crit;
	}
	
	private void addJoinsToSelectQuery(SelectQuery listViewQuery, List<String> fieldsRequired, JSONArray filterFields) throws Exception {
		if (filterFields != null && filterFields.length() > 0) {
			List<Field> defaultListViewFields = EntityFields.getDefaultFieldsForListView(APIContext.getAPIRequest().entity);
			for (int i = 0; i < filterFields.length(); i++) {
				String fieldName = (String) filterFields.get(i);
				Field fieldObj = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, fieldName);
				Entity refEntity = fieldObj.getRefEntity();
				if (refEntity != null) {
					// Referenced fields get partial-data columns when the referenced entity's data
					// is cached, or when the field is neither a default list field nor a requested
					// one. A field the helper rejects with IllegalArgumentException is skipped.
					if (APIFrameworkUtil.isEntityDataCached(refEntity) || (!defaultListViewFields.contains(fieldObj) && (fieldsRequired == null || !fieldsRequired.contains(fieldObj.getName())))) {
						try {
							this.addPartialDataColumnsForRefEntity(listViewQuery, refEntity, fieldObj);
						} catch (IllegalArgumentException e) {
							continue;
						}
					}
				} else if (fieldObj.getTableName() != null && (!listViewQuery.getTableList().contains(Table.getTable(fieldObj.getTableName())))) {
					if (fieldObj.getTableName().equals("RequestResolution")) {
						Join j = new Join(Table.getTable("WorkOrder"), Table.getTable("RequestResolution"), new String[] { "WORKORDERID" }, new String[] { "REQUESTID" },
								1);
						listViewQuery.addJoin((Join) j);
					} else if (fieldObj.getTableName().equals("WorkOrderToDescription")) {
						Join j = new Join(Table.getTable("WorkOrder"), Table.getTable("WorkOrderToDescription"), new String[] { "WORKORDERID" },
								new String[] { "WORKORDERID" }, 1);
						listViewQuery.addJoin((Join) j);
					}
				}
			}
			listViewQuery = SDPMetaDataUtil.removeSelectColumns(listViewQuery);
		}
	}
	
	
	@Override
	protected SelectQuery modifyListQuery(ListInfo input, SelectQuery origQuery, APIRequest apiRequest) throws Exception {
		
		// Replaces the superclass list query with one built from the join tables collected in
		// validateAndProcessGetListInfo. Allowed-values and convenience calls keep the original
		// query.
		WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		
		if("projects".equals(apiRequest.firstTokenInPath)){
			transObj.addJoinTables("WOToProjects");
		}
		
		if(origQuery != null && input.getAllowedValuesInfo() == null && apiRequest.convenienceOperationName == null) {
			Criteria origCrit = origQuery.getCriteria();
			
			// Every collected table is left-joined except WorkOrderStates, which is an inner join,
			// so requests without a states row are not listed.
			boolean[] isLeftJoins = new boolean[transObj.getJoinTables().size()] ;
			Arrays.fill(isLeftJoins, true);
			if(transObj.getJoinTables().indexOf("WorkOrderStates") >= 0) {
				int index = transObj.getJoinTables().indexOf("WorkOrderStates");
				isLeftJoins[index] = false;
			}
			SelectQuery sql = QueryConstructor.get(transObj.getJoinTables(), isLeftJoins, null);
			handleSortField(input, sql);
			if(transObj.getFilterFields().length() > 0) {
				addJoinsToSelectQuery(sql, input.getRequiredFields(), transObj.getFilterFields());
			}
			// All select columns are cleared here. Columns are added back later by
			// addSelectColumnsToSelectQuery, after any id-only fetch.
			List<Column> cols = sql.getSelectColumns();
			for (Column column : cols) {
				sql.removeSelectColumn(column);
			}
			
			// Exports get no paging range, so they return every matching request instead of one
			// page.
			if(!transObj.getIsExport()) {
				Range range = getRange(input, true);
				DataAccessUtil.setRangeWithSort(sql, range, new SortColumn[]{});
			}
			
			// When isMSPOrSCP is true, the trash filter also needs SDUser joined on the requester,
			// added only when that table is not present yet.
			if(ServiceDeskUtil.isMSPOrSCP() && input!= null && input.getFilterBy()!=null &&
					input.getFilterName()!=null && input.getFilterName().equalsIgnoreCase("TRASH") &&
					sql!=null && !sql.getTableList().contains(new Table("SDUser"))){

				sql.addJoin(new Join("WorkOrder","SDUser",
						new String[] {"REQUESTERID"}, new String[] {"USERID"}, 1));

			}
			
			// On MSSQL the list is fetched in two steps: first only the ids of the current page,
			// using the original criteria and range, then the full columns for exactly those ids.
			// The id query is kept for getTotalCount, and the original criteria for
			// converToJSONArray.
			if(ConnectionUtil.getActiveDBServer().equals("mssql")) {
				
				sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
				sql.setCriteria(origCrit);
				transObj.setListApiNewQuery(sql);
				ArrayList<Long> workorderIds;
				try {
					String pkColumn = apiRequest.entity.getIdentifierField().getColumnName();
					Map<Long, Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(sql, pkColumn);
					// Any row keyed by id 0 is removed from the fetched ids.
					resultObj.remove(0L);
					workorderIds = new ArrayList<>(resultObj.keySet());
				} catch (QueryConstructionException qex) {
					logger.log(Level.SEVERE, qex.getMessage(), qex);
					// Query construction errors mentioning an improper value are reported as 4001,
					// bad input. Any other construction error becomes 4004.
					if(qex.getMessage().contains("Improper value")) {
						throw new SDPAPIException(4001);
					}
					throw new SDPAPIException(4004);
				}
				
				transObj.setWoIdsSelectedInGetAll(workorderIds);
				// With ids found, the id column is removed, the real select columns are added, and
				// the criteria becomes the id list alone. With no ids the query keeps the id
				// column and the original criteria, and converToJSONArray returns an empty list.
				if(workorderIds.size() > 0) {
					sql.removeSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
					addSelectColumnsToSelectQuery(sql, input);
					Field idField = EntityFields.getIdentifierField(entity);
					Column pkCol = Column.getColumn(idField.getTableName(), idField.getColumnName());
					Criteria idsCrit = new Criteria(pkCol, workorderIds.toArray(), 8);
					origCrit = sql.getCriteria();
					sql.setCriteria(idsCrit);
				}
				transObj.setListviewApiCriteria(origCrit);
				
			}	else {			
				addSelectColumnsToSelectQuery(sql, input);
				sql.setCriteria(origCrit);
			}
			return sql;
		}
		return origQuery;
	}
	
	protected JSONObject getCustomAttributesForField(Field f, boolean includeSubFields, APIRequest apiRequest, NavigationInfo parentInfo) {
		// Returns extra metainfo attributes for one field. Dynamic fields get a fafr key,
		// sortability and a PII flag, and some static fields get a fafr key from WorkOrderAPIUtil.
		// Other attributes depend on the "for" context. Any error is printed and the attributes
		// built so far are returned.
		JSONObject finfo = new JSONObject();
		String field_name = f.getName();
		
		try {
			
			if(f.isDynamicField()) {
				String field_group = ((DynamicField)f).getFieldGroup();
				// UDFs in the resources group are labelled with the Resources service category and
				// report has_cost from enable_cost. Those that refer to an entity other than
				// request_option also report options_has_image from enable_image. Both are false
				// when the setting is missing.
				if("resources".equalsIgnoreCase(field_group)) {
					finfo.put("service_category_name", "Resources");
					JSONObject additionalConfig = ((DynamicField)f).getAdditionalAttributes();
					Boolean has_cost = additionalConfig != null && additionalConfig.opt("enable_cost") != null && additionalConfig.optBoolean("enable_cost");
					finfo.put("has_cost", has_cost);
					if(f.getRefEntityName() != null && !"request_option".equalsIgnoreCase(f.getRefEntityName())) {
						Boolean has_image = additionalConfig != null && additionalConfig.opt("enable_image") != null && additionalConfig.optBoolean("enable_image");
						finfo.put("options_has_image", has_image);
					}
				}
				
				String tableName = f.getTableName();
				if(f.getEntity().getName().equals("request_maintenance")) {
					// For request_maintenance fields the table name is passed without its first
					// character to the PII lookup.
					tableName = tableName.substring(1);
				}
				finfo.put("fafr_key", field_name);
				// Sortability is reported only for unencrypted fields, and is true for any
				// non-collection field whose type is not STRING.
				if (!f.isEncrypted()) {
					finfo.put("sortable", f.getFieldType() != FieldType.STRING && !f.isCollection());
				}
				boolean is_pii = WorkOrderAPIUtil.getInstance().getUDFPIIinfo(field_name, tableName);
				finfo.put("is_pii", is_pii);

			} else if (WorkOrderAPIUtil.getFAFRKeys().containsKey(field_name)) {
				finfo.put("fafr_key", WorkOrderAPIUtil.getFAFRKeys().get(field_name));
			}
			
			if(apiRequest != null) {
				InputData inputData = apiRequest.inputData;
				JSONObject inputJson = inputData.getInputJSON();
				if(inputJson != null) {
					String forStr = inputJson.optString("for");
					RequestWorkFlowRuleUtil.ForEnum forStrEnum = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forStr);
						// In field-update contexts, subcategory depends on category and item
						// depends on subcategory, so clients reload them in that order.
						if(forStrEnum != null && forStrEnum.module.equals("request") && forStrEnum.isFieldUpdateMetaInfo()) {
						if("subcategory".equals(f.getName())) {
							finfo.put("depends_on", new JSONArray().put("category"));
						}
						else if("item".equals(f.getName()))  {
							finfo.put("depends_on", new JSONArray().put("subcategory"));
						}
					}
					else if(forStrEnum != null && forStrEnum.module.equals("request") && forStrEnum.isCriteriaMetaInfo()) {
						WorkOrderAPIUtil.getInstance().appendSpecialCriteriaConditionsInMeta(f, finfo, forStr, parentInfo != null ? parentInfo.getRefField() : null);
					}
					else if("sdp_action".equals(forStr)) {
						if("requester".equals(f.getName())) {
							finfo.put("mandatory", true);
						} else if("email_ids_to_notify".equals(f.getName())) {
							finfo.put("constraints", new JSONObject().put("max_values", 25));
						}
					}
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return finfo;
	}

	@Override
	protected boolean includeChildFields (Field f, Field childfield, InputData inputData) {
		try {
			//User Fields which has to be returned from API on Meta info call
			ArrayList<String> userSubFieldsList = WorkFlowRuleUtil.getUserSubFields(f);
			ArrayList<String> siteSubFieldsList=new ArrayList<>();
			siteSubFieldsList.add("name");
			siteSubFieldsList.add("description");
			siteSubFieldsList.add("city");
			siteSubFieldsList.add("state");
			siteSubFieldsList.add("postal_code");
			siteSubFieldsList.add("country");
			siteSubFieldsList.add("region");
			
			if(inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")) {
				String forParam = inputData.getInputJSON().optString("for");
				RequestWorkFlowRuleUtil.ForEnum forStrEnum = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forParam);
				// List view and advanced search filters expose status name, the name of dynamic
				// fields, and the workflow instance's execution status, current state and waiting
				// statement.
				if("list_view_filter".equals(forParam) || "advanced_search_filter".equals(forParam)) {
					if("status".equals(f.getName()) && "name".equals(childfield.getName())) {
						return true;
					}
					if(f.isDynamicField() && "name".equalsIgnoreCase(childfield.getName())) {
						return true;
					}
					else if("flow_instance".equals(f.getName()) && ("execution_status".equals(childfield.getName()) || 	"current_state".equals(childfield.getName()) || "waiting_on_statement".equals(childfield.getName()))) {
						return true;
					}
				}
				else if(forStrEnum != null && forStrEnum.isCriteriaMetaInfo() && !"transition.before.criteria".equals(forParam)) {
					if("requester".equals(f.getName()) || "technician".equals(f.getName()) || "current_user".equals(f.getName()) || "on_behalf_of".equals(f.getName()) || "editor".equals(f.getName()) || "created_by".equals(f.getName())) {
						if(userSubFieldsList.contains(childfield.getName())) {
							if("cost_per_hour".equalsIgnoreCase(childfield.getName()) && "request_timer.criteria".equals(forParam)) {
								return false;
							}
							return true;
						}
					}
					if(("user".equals(f.getRefEntityName()) || "technician".equals(f.getRefEntityName())) && userSubFieldsList.contains(childfield.getName()) && f.isDynamicField()) {
						return true;
					}
					else if (f.getRefEntity() != null && "name".equalsIgnoreCase(childfield.getName())) { // For all other ref fields which has name
						return true;
					}
					else if ("status".equals(f.getName())) {
						if("in_progress".equals(childfield.getName()) || "stop_timer".equals(childfield.getName())) {
							return true;
						}
					}
					else if ("site".equals(f.getName()) && siteSubFieldsList.contains(childfield.getName())) {
						return true;
					}
				}
				else if(forStrEnum != null && "transition.before.criteria".equals(forParam)) {
					if("group".equals(f.getName()) && "name".equals(childfield.getName())) {
						return true;
					}
					if(("user".equals(f.getRefEntityName()) || "technician".equals(f.getRefEntityName())) && userSubFieldsList.contains(childfield.getName())) {
						return true;
					}
					if("site".equals(f.getName())) {
						if(siteSubFieldsList.contains(childfield.getName())) {
							return true;
						}
					}
					else if (f.isDynamicField() && "name".equalsIgnoreCase(childfield.getName())) {
						return true;
					}
				}
				else if(forStrEnum != null && forStrEnum.forStr.equals("request_pre_rule.field_update")) {
					if("group".equals(f.getName()) && "name".equals(childfield.getName())) {
						return true;
					}
				}
				else if("custom_widget".equals(forParam)) {
					// Custom widgets expose only the name of selectable dynamic fields.
					if(f.isDynamicField() && f.isSelectable() && "name".equalsIgnoreCase(childfield.getName())) {
						return true;
					}
				}
				
			}
		}
		catch (Exception e) {
			WF_LOGGER.logSevere("Exception while adding child fields", e, true);
		}
		
		return super.includeChildFields(f, childfield,inputData);
	}
	
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		// Builds the request metainfo for the "for" context. The allowed template fields are
		// stored on the transient object before the superclass runs, because
		// includeFieldInMetainfo reads them from there while the superclass selects fields.
		Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		HashSet allowedFieldSet = null;
		InputData inputData = apiRequest.inputData;
		JSONObject inputJson = inputData.getInputJSON();
		String forStr = "";
		Long templateID = null;
		WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
		if(inputJson != null) {
			forStr = inputJson.optString("for");
			// For requestproperties, fields come from the single given template, or from
			// getAllowedFieldsForRequestTemplate with null when none is given. Other contexts take
			// the union of fields of every template in "templates". Without templates the set
			// stays null and no template restriction applies.
			if(forStr != null && forStr.equalsIgnoreCase("requestproperties")) {
				allowedFieldSet = new HashSet();
				if(inputJson.has("template")) {
					templateID = inputJson.getJSONObject("template").getLong("id");
				}
				HashSet templateFields = WorkOrderAPIUtil.getInstance().getAllowedFieldsForRequestTemplate(templateID);
				allowedFieldSet.addAll(templateFields);
			} else {
				JSONArray templates = inputJson.optJSONArray("templates");
				if(templates != null && templates.length() > 0) {
					allowedFieldSet = new HashSet();
					for(int i = 0; i < templates.length(); i++) {
						Long templateId = templates.getJSONObject(i).getLong("id");
						HashSet templateFields = WorkOrderAPIUtil.getInstance().getAllowedFieldsForRequestTemplate(templateId);
						allowedFieldSet.addAll(templateFields);
					}
				}
			}
		}
		transObj.setTemplateFields(allowedFieldSet);
		
		JSONObject meta_info = super.getMetaInfoFor(apiRequest);
		// Maintenance and service category are always reported as not sortable.
		if(meta_info.getJSONObject("fields").has("maintenance")) {
			meta_info.getJSONObject("fields").getJSONObject("maintenance").put("sortable", false);
		}
		if(meta_info.getJSONObject("fields").has("service_category")) {
			meta_info.getJSONObject("fields").getJSONObject("service_category").put("sortable", false);
		}
		JSONObject metaObj = WorkOrderAPIUtil.getInstance().reconstructMetaInfoObj(meta_info, forStr, allowedFieldSet);
		
		// Sentiment is removed for anyone who is not a technician, and for everyone when
		// RebrandUtil reports a rebrand.
		if(meta_info.getJSONObject("fields").has("sentiment") && (!"technician".equalsIgnoreCase(HdServiceDeskUtil.getInstance().getUserType(apiRequest.userId)) || RebrandUtil.getInstance().isRebrand() )) {
			meta_info.getJSONObject("fields").remove("sentiment");
		}
		
		if(forStr.equals("") || forStr.equalsIgnoreCase("requestproperties")) {
			JSONObject arr = metaObj.getJSONObject("fields");
			Long entityID = inputData.getEntityId();
			
			if(inputJson != null && inputJson.has("template")){
				templateID = inputJson.getJSONObject("template").getLong("id");
			} else if(entityID != null) {
				templateID = WOTemplateUtil.getInstance().getTemplateForWorkOrder(Long.toString(entityID));
			}
			
			// Request properties also list requester, attachments and resolution with localized
			// display names for the caller, taken from the resource bundle.
			if(forStr.equalsIgnoreCase("requestproperties")) {
				JSONObject requesterObj = new JSONObject();
				requesterObj.put("display_name", bnd.getString("sdp.requests.common.reqname"));
				arr.put("requester", requesterObj);
				JSONObject attachmentsObj = new JSONObject();
				attachmentsObj.put("display_name", bnd.getString("sdp.common.attachments"));
				arr.put("attachments", attachmentsObj);
				JSONObject resolutionObj = new JSONObject();
				resolutionObj.put("display_name", bnd.getString("sdp.requests.viewrequest.tabtitle2"));
				arr.put("resolution", resolutionObj);
			}
			
			metaObj.put("fields", arr);
		}
		
		return metaObj;
	}
	
	@Override
	protected boolean isMergedField(Column leftCol, Column rightCol){
		// A RECIPIENT_EMAIL column paired with TO_CC_BCC is treated as one merged field, so
		// getFieldForColumn can pick the field from the TO_CC_BCC value.
		if(leftCol != null && rightCol != null) {
			if(leftCol.getColumnName().equals("RECIPIENT_EMAIL") && rightCol.getColumnName().equals("TO_CC_BCC")){
				return true;
			}
		}
		return super.isMergedField(leftCol, rightCol);
	}

	@Override
	protected Field getFieldForColumn(Column leftcol, Object rightVal){
		if(leftcol == null) {
			return null;
		}
		// For recipient emails the field is chosen by the paired value: "to" gives email_to, "cc"
		// gives email_cc, and anything else is lowercased and used as the field name, for example
		// "BCC" gives "bcc".
		if(leftcol.getColumnName().equals("RECIPIENT_EMAIL")){
			if(rightVal.toString().equalsIgnoreCase("to")){
				rightVal = "email_to";
			}else if(rightVal.toString().equalsIgnoreCase("cc")){
				rightVal = "email_cc";
			}
			return EntityFields.getFieldByName(entity, String.valueOf(rightVal).toLowerCase());
		}
		return super.getFieldForColumn(leftcol, rightVal);
	}

    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        try {
            // Fields that the current license or module setup marks invalid are never included.
            ArrayList invalidFieldsBasedOnLicense = WorkOrderValidationUtil.getInstance().getInvalidFieldsBasedOnModule();
            if (invalidFieldsBasedOnLicense != null && invalidFieldsBasedOnLicense.contains(field.getName())) {
                return false;
            }
            Boolean forRequestProperties = false;//requestproperties
            Boolean forListViewFilter = false;//list_view_filter
            Boolean forWFRule = false;
            Boolean forAdvancedSearch = false;//advanced_search_filter
            Boolean forTimerInitDelay = false;//request_timer.initial_delay_configuration
            Boolean forBulkEdit = false;// request_bulk_edit
            Boolean forProjAssociation = false;//association_project
            Boolean forRequestListView = false;//request_list_view
            Boolean forDetailsPage = false;//details_page
            Boolean forRequestNewForm = false;//request_new_form
            Boolean forTemplatePreview = false;//preview_template
            Boolean forCW = false;// custom_widget
            Boolean forWorkFlow = false;// workflow.switch,wait_for.criteria,if.criteria,field_update
            Boolean forSDPAction = false; // sdp_action
            Boolean forActionProperties = false; // action_properties
            Boolean forTransition = false; //transition.before.criteria, transition.during.mandatory,transition.during.optional
            Boolean isTemplateRestrictionNeeded = true;


            JSONObject inputJson = inputData.getInputJSON();
            String forStr = "";
            RequestWorkFlowRuleUtil.ForEnum forStrEnum = null;
            // Exactly one context flag is set from "for". Order matters: the named workflow and
            // transition strings are matched before the generic workflow-rule enum, so they never
            // set forWFRule, and the strings after the enum check apply only when the enum does
            // not recognize them.
            if (inputJson != null) {
                forStr = inputJson.optString("for");
                forStrEnum = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forStr);
                if("requestproperties".equals(forStr))
                {
                    forRequestProperties = true;
                }
                else if("list_view_filter".equals(forStr))
                {
                    forListViewFilter = true;
                    isTemplateRestrictionNeeded = false;
                }
                else if("if.criteria".equals(forStr) || "wait_for.criteria".equals(forStr) || "workflow.switch".equals(forStr) || "field_update".equals(forStr))
                {
                    forWorkFlow = true;
                    isTemplateRestrictionNeeded = false;
                }
                else if("transition.before.criteria".equals(forStr) || "transition.during.mandatory".equals(forStr) || "transition.during.optional".equals(forStr))
                {
                    forTransition = true; 
                    isTemplateRestrictionNeeded = false;
                }
                else if("sdp_action".equals(forStr))
                {
                    forSDPAction = true;
                    isTemplateRestrictionNeeded = false;
                }
                else if("action_properties".equals(forStr))
                {
                    forActionProperties = true;
                    isTemplateRestrictionNeeded = false;
                }
                else if(forStrEnum != null)
                {
                    forWFRule = true;
                    isTemplateRestrictionNeeded = false;
                }
                else if("request_timer.initial_delay_configuration".equals(forStr))
                {
                    forTimerInitDelay = true;
                    isTemplateRestrictionNeeded = false;
                }

                else if("association_project".equals(forStr))
                {
                    forProjAssociation = true;
                    forRequestListView = true;
                    isTemplateRestrictionNeeded = false;
                }
                else if("request_bulk_edit".equals(forStr))
                {
                    forBulkEdit = true;
                }
                else if("request_list_view".equals(forStr))
                {
                    forRequestListView = true;
                    isTemplateRestrictionNeeded = false;
                }
                else if("details_page".equals(forStr))
                {
                    forDetailsPage = true;
                }
                else if("request_new_form".equals(forStr))
                {
                    forRequestNewForm = true;
                }
                else if("preview_template".equals(forStr))
                {
                    forTemplatePreview = true;
                }
                else if("custom_widget".equals(forStr))
                {
                    forCW = true;
                }
                else if("advanced_search_filter".equals(forStr))
                {
                    forAdvancedSearch = true;
                    isTemplateRestrictionNeeded = false;
                }
            }

            //step to remove catalog , Q & A only when metadata is loaded in specific places
            if(field.isDynamicField() && "resources".equals(((DynamicField)field).getFieldGroup())){
                boolean isCatalogModuleEnabled = HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog");
                boolean isQuestionAllowed = (forTransition || forWorkFlow || forRequestProperties || (forWFRule) ||forDetailsPage || forRequestNewForm || forTemplatePreview || forActionProperties || forSDPAction || forCW);
                boolean isIncidentBR = (forWFRule && ("incident_request_business_rule.criteria".equals(forStr) || "incident_request_business_rule.field_update".equals(forStr)));
                if (!isCatalogModuleEnabled || !isQuestionAllowed || isIncidentBR){
                    return false;
                }
            }

            // The request list view includes only dynamic fields stored in tables listed as
            // allowed for the list view.
            if(field.isDynamicField() && forRequestListView){
                if (!RequestUDFUtil.getInstance().getTablesallowedForListView().contains(field.getTableName())) {
                    return false;
                }
            }

            /**
             * For SDP actions, attachments are always included; read-only, non-editable, identifier and
             * resolution attachment fields are excluded. Technician and group need the AssigningTechnician or
             * HelpdeskConfig role; status needs HelpdeskConfig or all of the stop timer, resolve, close and cancel roles.
             */
            if(forSDPAction)
            {
                if("attachments".equals(field.getName()))
                {
                    return true;
                }
                if(field.isReadOnly() || (!field.isEditable()) || field.isIdentifier() || ("resolution_attachments").equals(field.getName()))
                {
                    return false;
                }
                // An empty branch means "allowed, keep checking". Technician and group need
                // AssigningTechnician or HelpdeskConfig. Status needs HelpdeskConfig, or all four
                // of DisablingStopTimer, ResolvingRequest, ClosingRequest and CancelRequest.
                if(("technician").equals(field.getName()) || ("group").equals(field.getName()))
                {
                    if(ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("AssigningTechnician") || ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("HelpdeskConfig"))
                    {
                    }
                    else
                    {
                        return false;
                    }
                }
                if(("status").equals(field.getName()))
                {
                    if(ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("HelpdeskConfig"))
                    {    
                    }
                    else if(ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("DisablingStopTimer") && ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ResolvingRequest") && ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ClosingRequest") && ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("CancelRequest"))
                    {
                    }
                    else
                    {
                        return false;
                    }
                }
            }


            /**
             * For action properties, every field is included except the invalid action properties.
             */
            else if(forActionProperties)
            {
                if (WorkFlowRuleUtil.INVALID_ACTION_PROPERTIES.contains(field.getName())) 
                {
                    return false;
                }
                return true;
            }

             //Check for templates restricted fields
            if(isTemplateRestrictionNeeded)
            {
                WorkOrderTransientObject transientObject = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
                HashSet templateFields = transientObject.getTemplateFields();
                if (!field.isUDFFieldHolder() && templateFields != null && !templateFields.contains(field.getName())){
                    return false;
                }
            }

            
            if(forTransition)
            {
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFields(forStr);
                // Transitions include current_user and the fields allowed for that transition
                // context. A dynamic field is included when udf_fields is in the allowed list. Any
                // other field is excluded, and the superclass is not consulted for included ones.
                if (!field.getName().equals("current_user") && !allowedFields.contains(field.getName()) && !(field.isDynamicField() && allowedFields.contains("udf_fields"))) {
                    return false;
                }
                return true;
            }

            if (forWFRule){
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFieldsForWFRule(forStr);
                if (!allowedFields.contains(field.getName()) && !(field.isDynamicField() && allowedFields.contains("udf_fields"))){
                    return false;
                }
                else if(field.getName().equals("current_user") && forStrEnum != null && forStrEnum.module.equals("request") && (forStrEnum.workFlowType.equals(WorkFlowConfig.WorkFlowType.BUSINESS_RULES) || forStrEnum.workFlowType.equals(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER) || forStrEnum.workFlowType.equals(WorkFlowConfig.WorkFlowType.PRE_RULES) || forStrEnum.workFlowType.equals(WorkFlowConfig.WorkFlowType.POST_RULES)) && forStrEnum.isCriteriaMetaInfo())
                {   
                    return true;
                }
            }


            if (forWorkFlow) {
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFieldsForWFRule(forStr);
                if (!allowedFields.contains(field.getName()) && !(field.isDynamicField() && allowedFields.contains("udf_fields"))) {
                    return false;
                }

                // Workflow switches can branch only on pick list or radio UDFs. Dynamic fields
                // referring to users and multi-value resource fields are excluded.
                if (("workflow.switch").equals(forStr)) {
                    if (field.isDynamicField()) {
                        if(field.getRefEntity() != null && (field.getRefEntity()).isDescendantOf(Entity.getByName("orguser"))){
                            return false;
                        }
                        else if("resources".equals(((DynamicField)field).getFieldGroup()) && field.isCollection()){
                            return false;
                        }
                        else if(!(field.getDisplayType().equals("Pick List") || field.getDisplayType().equals("Radio"))){
                            return false;
                        }
                    }
                }
            }

            if (forRequestProperties) {
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFields("requestproperties");
                if (!allowedFields.contains(field.getName()) && !(field.isDynamicField() && allowedFields.contains("udf_fields"))) {
                    return false;
                }
            }

            if (forTimerInitDelay) {
                if (("udf_fields").equals(field.getName())) {
                    return true;
                }
                // The initial delay of a timer can be measured only from these request time fields
                // or from date or datetime UDFs.
                ArrayList<String> initialDelayDateFields = new ArrayList<String>() {{
                    add("due_by_time");
                    add("created_time");
                    add("completed_time");
                    add("resolved_time");
                    add("scheduled_start_time");
                    add("scheduled_end_time");
                    add("responded_time");
                    add("ola_due_by_time");
                    add("first_response_due_by_time");
                }};
                if ((field.isDynamicField() && (field.getFieldType() != FieldType.DATE && field.getFieldType() != FieldType.DATETIME)) || (!field.isDynamicField() && !initialDelayDateFields.contains(field.getName()))) {
                    return false;
                }
            }

            if (forListViewFilter) {
                // List view filters and advanced search exclude multi-select UDFs and otherwise
                // allow any udf_ field plus the configured static fields for that context.
                if(field.getName().startsWith("udf_multiselect")){
                    return false;
                }
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFields("list_view_filter");
               if (!field.getName().startsWith("udf_") && !allowedFields.contains(field.getName())) {
                    return false;
                } 
            }
            if (forAdvancedSearch) {
                if(field.getName().startsWith("udf_multiselect")){
                    return false;
                }
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFields("advanced_search_filter");
               if (!field.getName().startsWith("udf_") && !allowedFields.contains(field.getName())) {
                    return false;
                } 
            }


            if(forProjAssociation)
            {
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFields("association_project");
                if (!field.getName().startsWith("udf_") && !allowedFields.contains(field.getName())) {
                    return false;
                }
            }

            if(forCW)
            {
                if(!(field.isDynamicField()) && !(WorkOrderAPIUtil.getAllowedFields(forStr).contains(field.getName())))
                {
                    return false;
                }

                // Custom widgets always include attachments and current_user once they pass the
                // dynamic-or-allowed check above.
                if("attachments".equals(field.getName()) || "current_user".equals(field.getName()))
                {
                    return true;
                }
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return super.includeFieldInMetainfo(field, inputData, parentInfo);
    }
    @Override
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
        // When there is no group-by, request id is appended as a final sort column so rows with
        // equal sort values keep a stable order across pages.
        super.handleSortField(input, query);
        List<String> groupby = input.getGroupByFields();
        if (groupby == null) {
            com.adventnet.ds.query.Column col = getColumn(EntityFields.getIdentifierField(Entity.getByName("request")).getName(), query);
            // The boolean passed to SortColumn is whether an explicit sort field exists, so the id
            // column's direction differs between explicitly sorted and default lists.
            SortColumn sortCol = new SortColumn(col, input.getSortField() != null);
            List<SortColumn> sortColList = query.getSortColumns();
            Boolean isWorkOrderSortPresent = false;
            Boolean isWorkOrderSortNeeded = true;
            // The existing sort columns are scanned only for explicit sorts. Sorting by created
            // time or due-by time, or having the id sort already, stops the id sort from being
            // added.
            if (input.getSortField() != null && sortColList!=null) {
                for (int i=0; i<sortColList.size(); i++)
                {
                    SortColumn sc = sortColList.get(i);
                    if (sc.getColumnName().equalsIgnoreCase("CREATEDTIME") || sc.getColumnName().equalsIgnoreCase("DUEBYTIME")) {
                        isWorkOrderSortNeeded = false;
                    }
                    if (sc.getColumn().equals(col)){
                        isWorkOrderSortPresent = true;
                    }
                }
            }

            if (!isWorkOrderSortPresent && isWorkOrderSortNeeded) {
                query.addSortColumn(sortCol);
            }
        }
    }

    public Criteria getRuleAsCriteria(Rule rule,SelectQuery sq) throws Exception
    {
        // Converts a rule into criteria for the given query. Without a query there is nothing to
        // resolve columns against, and null is returned.
        if(sq != null)
        {
            return getCriteria(rule,sq);
        }
        
        return null;
    }

    private SelectQuery getSelectQueryWithAllTables() throws Exception {
        // Uses the entity's list-view personality when it has one, otherwise every table of the
        // entity, with no select columns in either case.
        String personalityName = entity.getListviewPersonalityName();
        if (personalityName != null) {
            return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(entity, personalityName);
        } else {
            List listViewTables = entity.getAllTables();
            SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables);
            return query;
        }

    }

    /**
     * Overriding converToJSONArray to handle the plain list API on MSSQL: an empty list is
     * returned when no workorders were selected, otherwise the list is fetched without the
     * range and the list view criteria is set on the query afterwards.
     *
     * @param apiRequest
     * @param query
     * @param listInfo
     * @return
     * @throws Exception
     */
    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception
    {
        // Starts empty. On MSSQL with no ids selected by modifyListQuery, this empty list is the
        // result.
        JSONArray list = new JSONArray();

        /**
         * Allowed values and convenience operations use the default conversion.
         */
        if(listInfo.getAllowedValuesInfo() !=null || (apiRequest.convenienceOperationName) != null)
        {
            list = super.converToJSONArray(apiRequest, query, listInfo);
        }
        else
        {
            //handled specially for the mssql db only
            if(ConnectionUtil.getActiveDBServer().equals("mssql"))
            {
                WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
                //If workorders are present the range is removed while fetching and restored afterwards
                if(!transObj.getWoIdsSelectedInGetAll().isEmpty())
                {
                    Range originalRange = query.getRange();
                    // The ids were already fetched for one page, so the range is removed while
                    // fetching their rows. Applying it again would page twice, for example
                    // skipping the first 100 rows of a 100-id result and returning nothing.
                    query.setRange(null);
                    list = super.converToJSONArray(apiRequest, query, listInfo);
                    query.setRange(originalRange);
                    // Puts the original list-view criteria back on the query in place of the id
                    // list.
                    query.setCriteria(transObj.getListviewApiCriteria());
                }
            }
            else
            {
                list = super.converToJSONArray(apiRequest, query, listInfo);
            }
        }

        return list;
    }

    /**
     * This method has been overriden to get count from modified select query
     */
    @Override
    public long getTotalCount(SelectQuery sq) throws SDPAPIException
    {
        try
        {
            // When modifyListQuery stored an id query (MSSQL path), it is counted instead of the
            // given query, because it carries the original filter criteria, while the given query
            // may be limited to one page's ids.
            WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
            //If listApinewQuery is not null then count should be retrieved from listApiNewQuery
            if (transObj != null && transObj.getListApiNewQuery() != null)
            {
                return super.getTotalCount(transObj.getListApiNewQuery());
            }
            return super.getTotalCount(sq);
        }
        catch (SDPAPIException e)
        {
            // SDPAPIException keeps its own code. Any other failure is printed and reported as
            // 4004.
            throw e;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new SDPAPIException(4004);
        }

    }

    /**
     * Name of the trash filter. modifyListQuery compares list filter names with the same "TRASH"
     * value.
     */
    public String getTrashFilterName() {
        return "TRASH";
    }

    /**
     * Excluding trash keeps ISPARENT true, which is the active state. Otherwise the trash filter's
     * criteria, ISPARENT false, is returned.
     */
    protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria) {
        if(excludeTrashCriteria) {
            return new Criteria(com.adventnet.ds.query.Column.getColumn("WorkOrder", "ISPARENT"), true, 0);
        } else {
            return getCriteriaForTrashFilter();
        }
    }
    // To fetch assets that is allocated to respective requestor
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField,Object referEntData, Object currentValueInDB,ArrayList<Join> joins,APIRequest apiRequest) throws Exception {
        // When a requester looks up assets and SHOWWSOFREQINSS is on, ResourceOwner is joined, so
        // the ResourceOwner.USERID condition added by the other overload can be applied.
        Criteria crit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
        if ("assets".equalsIgnoreCase(referringField.getName()) && !ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId) && ("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(APIContext.getLoggedInUserId()))) && ((Boolean)HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS")))
        {
            Join resource_owner_join = new Join("Resources", "ResourceOwner", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 1);
            joins.add(resource_owner_join);
        }
        return crit;
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long referringEntityId,
                                                              Field referringField, JSONObject referEntJSON,  ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        // Builds the allowed-values criteria of a referenced field for requests. A supported "for"
        // context may answer directly. Otherwise field-specific rules for users, statuses, assets,
        // group, site, SLA, technician and workflow narrow or widen the base criteria. A null
        // return means no restriction.
        Criteria returnCrit = baseCrit;
        String refname = referringField.getName();
        InputData inputData = apiRequest.inputData;
        //checks for special/custom criteria to be added depending on the "for" param
        if (inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")){
            String forParam = inputData.getInputJSON().optString("for");

            if(forParam != null && !"".equals(forParam)){
                //initial level of check for the specified context param if supported or not
                ArrayList allowedForAttributes = WorkOrderAPIUtil.getInstance().getSupportedForParamForAllowedValues();				// NO I18N
                // A "for" context in the supported list is checked against its roles first, and a
                // caller without them is refused with 4001 naming "for". Fields with separate
                // handling for that context return from inside this block and skip every later
                // rule.
                if (allowedForAttributes != null && allowedForAttributes.contains(forParam)){
                    ArrayList<String> typeSpecificRoles = WorkOrderAPIUtil.getInstance().getRolesBasedOnTypeForAllowedValues(forParam);
                    //further level of authorization depending on the permissions set for specific context params
                    if(typeSpecificRoles != null && typeSpecificRoles.size() > 0) {
                        Boolean isRoleAuthorizedForType = WorkOrderAPIUtil.getInstance().authorizeRoleForType(typeSpecificRoles, forParam, apiRequest.userId);
                        if(!isRoleAuthorizedForType) {
                            WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User doesn't have permission for the specified context param");
                            throw new SDPAPIException(4001, "for"); //No I18N
                        }
                        //separate method for allowed values of specific field
                        ArrayList splFieldsForAllowedValues = WorkOrderAPIUtil.getInstance().getFieldsForSeparateAllowedValuesHandling(forParam);
                        if (splFieldsForAllowedValues != null && splFieldsForAllowedValues.contains(refname)){
                            if ("on_behalf_of".equals(refname)){
                                returnCrit = returnCrit.and(WorkOrderAPIUtil.getInstance().getCritfrReqstrOnly());
                            }
                            else if ("template".equals(refname)) {
                                return  WorkOrderAPIUtil.getInstance().getTemplateAllowedValuesCriteriaForRules();
                            }
                            else if("request_business_rule_unique_group".equals(forParam)) {
                                // Returns one group id per distinct group name, the smallest, as a
                                // subquery restricted by the current criteria and the helpdesk.
                                // For example, two groups named "Network" with ids 7 and 12 leave
                                // only 7.
                                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("QueueDefinition"));
                                subQuery.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID").minimum());
                                subQuery.setCriteria(returnCrit);
                                subQuery.setGroupByClause(new GroupByClause(Collections.singletonList(Column.getColumn("QueueDefinition", "QUEUENAME"))));
                                MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
                                DerivedColumn derivedColumn = new DerivedColumn("QUEUEID", subQuery);
                                return new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), derivedColumn, Criteria.IN);
                            }else if("approval_status".equals(referringField.getName()) && "field_update".equals(forParam)){
                                // Field updates of approval status may choose only approved,
                                // denied or pending.
                                Criteria apprAndRejectCrit = new Criteria(Column.getColumn("ApprovalStatusDefinition","STATUSID"), new Long[] {MultiLevelApprovalUtil.approved,MultiLevelApprovalUtil.denied,MultiLevelApprovalUtil.pending}, Criteria.IN);
                                returnCrit  = returnCrit!=null?returnCrit.and(apprAndRejectCrit):apprAndRejectCrit;

                            }
                            return returnCrit;
                        }
                    }
                }else if ("request_custom_filter_migration".equals(forParam) && HdServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId) && !apiRequest.requestPolicy.fromClient)
					 {
                    if ("template".equals(refname)) {
                        Criteria cri = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Service Item", 1);
                        return cri;
                    }
					else {
						return null;
					}
                }else if ("request_share".equals(forParam) && "group".equals(refname)){						// NO I18N
					// Sharing offers only groups that are not deleted, replacing the base
					// criteria.
					return new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, Criteria.EQUAL, false); 
				}
            }
        }
        if ("requester".equals(refname) || "on_behalf_of".equals(refname) || "editor".equals(refname)) { //No I18N
            Criteria onlyRequesterCriteria = WorkOrderAPIUtil.getInstance().getCritfrReqstrOnly();
            Criteria moduleCriteriaForUser=null;
            // Technicians may pick any requester as on_behalf_of. Other users are limited to
            // requesters allowed by the on-behalf-of configuration, through
            // getCriteriaforOBOConfig.
            if(refname.equals("on_behalf_of")) { //No I18N
                if("technician".equalsIgnoreCase(HdServiceDeskUtil.getInstance().getUserType(apiRequest.userId))){
                    moduleCriteriaForUser = onlyRequesterCriteria;
                }
                else {
                	//filter users based on the on-behalf-of configuration of the logged in user
                    moduleCriteriaForUser = onlyRequesterCriteria.and(getCriteriaforOBOConfig(apiRequest.userId)); 
                }
            }
            else if (refname.equals("requester")) { //No I18N
                Criteria siteCriteria = null;
                String requesterSearchConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "RequesterFeatures"); //No I18N
                //technicians may be allowed as requesters through the transient object
                Boolean canIncludeTechAsRequester = Boolean.FALSE;
                WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
                if(woTransObj != null) {
                    canIncludeTechAsRequester = woTransObj.getCanIncludeTechnicianAsRequester();
                    // An internal call that uses the system user as requester gets no restriction
                    // at all.
                    if (woTransObj.getIsInternalAPICall() && woTransObj.getIsSystemUserAsRequester())  {
                    	return null;
                    }
                }
                // Technicians are offered as requesters when the RequesterSearch config is missing
                // or All, or when the transient object allows it. The base criteria is then
                // returned and the remaining rules are skipped.
                boolean showTechniciansAsRequester = (requesterSearchConfig == null || requesterSearchConfig.equals("All") || canIncludeTechAsRequester);    //No I18N
                if (showTechniciansAsRequester) {
                    return returnCrit;
                }
                String forParam = null;
                if (inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")) {
                    forParam = inputData.getInputJSON().optString("for");
                }
                // In sdp_action only requesters are offered. Elsewhere the logged-in user is also
                // offered, even when not a requester.
                if ("sdp_action".equals(forParam)) {
                    moduleCriteriaForUser = onlyRequesterCriteria;
                }
                else {
                    moduleCriteriaForUser = onlyRequesterCriteria.or(new Criteria(Column.getColumn("SDUser", "USERID"), APIContext.getLoggedInUserId(), 0)); //No I18N
                }
            }
            else if("editor".equals(refname)) { //No I18N
                // For technicians and the system user, editors are limited to requesters when
                // RequesterSearch is RequesterOnly. For other callers the ShowRequesters
                // configuration decides, combined with the requester-only criteria unless
                // EditorFeature is All.
                if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) || HdServiceDeskUtil.getInstance().isSystemUserInAPI()){

                    String searchReqConfig= GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "RequesterFeatures");
                    if ("RequesterOnly".equals(searchReqConfig)) {
                        moduleCriteriaForUser = onlyRequesterCriteria;
                    }
                }
                else
                {
                    String editorConfig= GlobalConfigUtil.getInstance().getGlobalConfigValue("ShowRequesters", "RequestFeatures");
                    Criteria editorCrit = WorkOrderAPIUtil.getInstance().getRequesterCriteriaForConfig(editorConfig,apiRequest.userId);
                    String editorConfigForRequesters= GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "EditorFeature");
                    if(editorConfigForRequesters.equalsIgnoreCase("All")) {
                        moduleCriteriaForUser = editorCrit;
                    }else{
                        moduleCriteriaForUser = onlyRequesterCriteria.and(editorCrit);
                    }
                }
            }

            returnCrit = returnCrit.and(moduleCriteriaForUser);
        }
        else if ("change_to_status".equals(refname)) {
            //only pending statuses that do not stop the clock
            Criteria scheduleCrit = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0);
            scheduleCrit = scheduleCrit.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), Boolean.FALSE, 0));
            returnCrit = returnCrit == null ? scheduleCrit : returnCrit.and(scheduleCrit);
        }
        else if ("submitted_by".equals(refname) || "created_by".equals(refname)) {
            // On writes, choosing the system user as submitted_by or created_by lifts every
            // restriction, so null is returned. GET calls keep the base criteria.
            if (!EntityOperation.GET.equals(apiRequest.operation)) {
                Long userId = null;
                if (referEntJSON.has("id")) {
                    if (referEntJSON.get("id") instanceof Long) {
                        userId = (Long) referEntJSON.get("id");
                    } else {
                        userId = new Long(referEntJSON.get("id").toString());
                    }
                } else if (referEntJSON.has("name")) {
                    String name = referEntJSON.optString("name");
                    if (name != null) {
                        userId = ServiceDeskUtil.getInstance().getUserID(name);
                    }
                }
                //no restriction when the system user is given
                if (userId != null && userId.equals(ServiceDeskUtil.getInstance().getSystemUser())) {
                    return null;
                }
            }
        }
        else if (refname.equalsIgnoreCase("status")) {
            Long currValInDB = null;
            if (currentValueInDB != null && currentValueInDB.size() > 0) {
                currValInDB = currentValueInDB.get(0);
            }
            // Status choices are worked out by WorkOrderValidationUtil, given only the first
            // current database value when there is one.
            returnCrit = WorkOrderValidationUtil.getInstance().getCriteriaForStatusField(referringField, referringEntityId, referEntJSON, currValInDB, apiRequest, returnCrit);
        }
        else if ("submitted_by".equals(refname) || "created_by".equals(refname)) {
            if (!EntityOperation.GET.equals(apiRequest.operation)) {
                Long userId = null;
                if (referEntJSON.has("id")) {
                    if (referEntJSON.get("id") instanceof Long) {
                        userId = (Long) referEntJSON.get("id");
                    } else {
                        userId = new Long(referEntJSON.get("id").toString());
                    }
                } else if (referEntJSON.has("name")) {
                    String name = referEntJSON.optString("name");
                    if (name != null) {
                        userId = ServiceDeskUtil.getInstance().getUserID(name);
                    }
                }
                if (userId != null && userId.equals(ServiceDeskUtil.getInstance().getSystemUser())) {
                    returnCrit = null;
                }
            }
        }
        else if (refname.equalsIgnoreCase("assets")) {
            Criteria userCriteria = null;
            //requesters are limited to the assets owned by themselves or by the on-behalf-of user
            if (!ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId) && "Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(APIContext.getLoggedInUserId()))) {
                boolean defaultConfigVal = (Boolean) HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS");
                if (defaultConfigVal) {
                    Long oboId = null;
                    if (apiRequest.operation.equals(EntityOperation.ADD) || apiRequest.operation.equals(EntityOperation.UPDATE)) {
                        JSONObject input = apiRequest.inputData.getInputJSON();
                        JSONObject reqInput = input.optJSONObject("request");
                        if (reqInput.has("on_behalf_of")) {
                            JSONObject oboJSON = reqInput.optJSONObject("on_behalf_of");
                            if (oboJSON != null) {
                                if (oboJSON.has("id")) {
                                    oboId = oboJSON.optLong("id");
                                } else if (oboJSON.opt("email_id") != null && !oboJSON.opt("email_id").equals("")) {
                                    oboId = ServiceDeskUtil.getInstance().getUserIdForMail(oboJSON.optString("email_id"));
                                } else if (oboJSON.has("name")) {
                                    String name = oboJSON.optString("name");
                                    if (name != null) {
                                        oboId = ServiceDeskUtil.getInstance().getUserID(name);
                                    }
                                }
                            }
                        } else if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
                            WorkOrder oldBean = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).getOldWOBeanForValidation();
                            if (oldBean != null) {
                                oboId = oldBean.getOBOUserId();
                            }
                        }
                    } else if (apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.listInfoObj != null) {
                        oboId = WorkOrderValidationUtil.getInstance().validateInputForAssetAllowedValues(apiRequest.inputData.listInfoObj.getListInfo(), apiRequest.userId);
                    }
                    if (oboId != null) {
                        userCriteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), oboId, 0);
                    } else {
                        userCriteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), apiRequest.userId, 0);
                    }
                }
            }
            // The owner condition is AND-ed onto the base criteria, or becomes the criteria when
            // there was none.
            if (returnCrit != null) {
                returnCrit = userCriteria == null ? returnCrit : returnCrit.and(userCriteria);
            } else if (userCriteria != null) {
                returnCrit = userCriteria;
            }
        }
        //for any specific filtering on group based on  user's role restrictions
        if("group".equals(referringField.getName())) {
            // Group allowed values first get their site criteria adjusted, but only when list info
            // is present.
            if (apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.listInfoObj != null) {
                //Site to be considered for group allowed values.
                WorkOrderAPIUtil.getInstance().modifySiteCriteriaForGroupAllowedValues(apiRequest, referEnt);
            }
            try{
                //Template and its site, group, tech values to be considered
                if (ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") && apiRequest.operation == EntityOperation.GET && inputData !=null && inputData.getInputJSON()!=null && inputData.getInputJSON().has("template")) {
                    Long templateId= inputData.getInputJSON().getJSONObject("template").optLong("id");
                    if ( templateId != 0) {
                        if (ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateId)) {
                            Map<String, Long> templateSGT = WorkOrderAPIUtil.getInstance().getTemplateSiteGroupTech(templateId);
                            if (templateSGT.containsKey("group") && templateSGT.get("group") != null) {
                                Criteria templateGroupCriteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), templateSGT.get("group"), Criteria.EQUAL);
                                if (returnCrit != null) {
                                    returnCrit = returnCrit.or(templateGroupCriteria);
                                } else {
                                    returnCrit = templateGroupCriteria;
                                }
                            }
                        }
                    }
                }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        }

        //for any specific filtering on site based on  user's role restrictions
        if ("site".equals(referringField.getName())) {
            WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
            if (ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)) {
                // Restricted technicians see their mapped sites. On add, or on update with a
                // changed template, the template's site is merged in as well, and the result is
                // AND-ed with the base criteria.
                if (ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")) { //site-level restriction
                    Criteria siteCrit = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("SDOrganization", "ORG_ID"); //No I18N
                    Long templateSiteId = (Long) apiRequest.getTransientValue("requestTemplateSite"); //No I18N
                    Boolean isTemplateChanged = apiRequest.getTransientValue("isRequestTemplateChanged") != null ? (Boolean) apiRequest.getTransientValue("isRequestTemplateChanged") : false;
                    if (templateSiteId != null && (apiRequest.operation == EntityOperation.ADD || (apiRequest.operation == EntityOperation.UPDATE && isTemplateChanged))) {
                        siteCrit = SDPAPIUtil.mergeCriteria(siteCrit, new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), templateSiteId, 0), false);
                    }
                    returnCrit = siteCrit.and(returnCrit);
                }
            } else if (!woTransObj.getIsFromMail() && !woTransObj.getIsFromPMTask() && !ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
                String forParam = "";
                if (inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")) {        //No I18N
                    forParam = inputData.getInputJSON().optString("for");            //No I18N
                }
                Long templateIdFromSdpAction = (Long) apiRequest.getTransientValue("sdp_action_template_id");
                boolean defaultConfigVal = (Boolean) HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS");
                if (templateIdFromSdpAction != null || (!"assetpopup".equals(forParam)) || defaultConfigVal) {       // site restriction is skipped for the asset popup unless configured
                    ArrayList<Long> allowedSiteIDS = new ArrayList<>();
                    // Other callers, outside mail and PM task flows and not the system user, see
                    // their own site plus the template's site, from an sdp_action template or from
                    // the request input's template.
                    allowedSiteIDS = getUsersAllowedSiteIDS(allowedSiteIDS, apiRequest);
                    if (templateIdFromSdpAction != null) {
                        allowedSiteIDS.add(WorkOrderAddAPIUtil.getInstance().getTemplateSite(templateIdFromSdpAction));
                    } else if ((apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE)
                            && inputData.getInputJSON() != null && inputData.getInputJSON().has("request")) {
                        WorkOrder woBean = (WorkOrder) apiRequest.inputData.getBeanObjectInInput();
                        if (woBean.getTemplateID() != null) {
                            allowedSiteIDS.add(WorkOrderAddAPIUtil.getInstance().getTemplateSite(woBean.getTemplateID()));
                        }
                    }
                    Criteria siteCrit = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), allowedSiteIDS.toArray(), Criteria.IN);
                    if (returnCrit != null) {        //No I18N
                        returnCrit = returnCrit.and(siteCrit);
                    } else {
                        returnCrit = siteCrit;
                    }
                }

            }

            try{
                //Template and its site, group, tech values to be considered
                if (ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") && apiRequest.operation == EntityOperation.GET && inputData !=null && inputData.getInputJSON()!=null && inputData.getInputJSON().has("template")) {
                    Long templateId= inputData.getInputJSON().getJSONObject("template").optLong("id");
                    if ( templateId != 0) {
                        if (ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateId)) {
                            Map<String, Long> templateSGT = WorkOrderAPIUtil.getInstance().getTemplateSiteGroupTech(templateId);
                            //template site is added only if it is active
                            if (templateSGT.containsKey("site") && templateSGT.get("site") != null) {
                                if (SiteUtil.getInstance().isActiveSite(templateSGT.get("site"))) {
                                    Criteria templateSiteCriteria = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), templateSGT.get("site"), Criteria.EQUAL);
                                    if (returnCrit != null) {
                                        returnCrit = returnCrit.or(templateSiteCriteria);
                                    } else {
                                        returnCrit = templateSiteCriteria;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        //for any specific filtering on sla based on  user's role restrictions
        else if ("sla".equals(referringField.getName())) {
            Criteria slaCriteria = null;
            // Restricted technicians get SLAs built from two parts: service SLAs, and incident
            // SLAs limited to their mapped sites. Unrestricted technicians merge in no SLA
            // criteria, and non-technicians skip this branch.
            if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)){
                if (ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST",apiRequest.userId)){
                    Criteria incidentSLACriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("SLADefinition", "SITEID");
                    slaCriteria = new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), true, Criteria.EQUAL);
                    incidentSLACriteria = SDPAPIUtil.mergeCriteria(incidentSLACriteria,new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), false, Criteria.EQUAL));
                    slaCriteria = SDPAPIUtil.mergeCriteria(slaCriteria,incidentSLACriteria, false);
                }
                returnCrit=SDPAPIUtil.mergeCriteria(returnCrit,slaCriteria);
            }
        }
        if("technician".equals(referringField.getName())) { //No I18N
            //Template Tech value to be considered
            if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")) {
                // Restricted technicians on add, or on update with a changed template, also see
                // the template's technician, if that technician is active, OR-ed in.
                Long templateTechId  = (Long) apiRequest.getTransientValue("requestTemplateTech"); //No I18N
                Boolean isTemplateChanged = apiRequest.getTransientValue("isRequestTemplateChanged") != null ? (Boolean) apiRequest.getTransientValue("isRequestTemplateChanged") : false; //No I18N
                if(templateTechId != null && (apiRequest.operation == EntityOperation.ADD || (apiRequest.operation == EntityOperation.UPDATE && isTemplateChanged))){
                    Criteria techCrit = new Criteria(Column.getColumn("PortalUsers","USERID"),templateTechId, Criteria.EQUAL);
                    techCrit = techCrit.and(new Criteria(Column.getColumn("PortalUsers","STATUS"), "ACTIVE", Criteria.EQUAL));
                    returnCrit = returnCrit.or(techCrit);
                }
            }
            try{
                //Template and its site, group, tech values to be considered
                if (ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") && apiRequest.operation == EntityOperation.GET && inputData !=null && inputData.getInputJSON()!=null && inputData.getInputJSON().has("template")) {
                    Long templateId= inputData.getInputJSON().getJSONObject("template").optLong("id");
                    if ( templateId != 0) {
                        if (ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateId)) {
                            Map<String, Long> templateSGT = WorkOrderAPIUtil.getInstance().getTemplateSiteGroupTech(templateId);
                            if (templateSGT.containsKey("technician") && templateSGT.get("technician") != null) {
                                Criteria templateTechCriteria = new Criteria(Column.getColumn("PortalUsers","USERID"), templateSGT.get("technician"), Criteria.EQUAL);
                                if (returnCrit != null) {
                                    returnCrit = returnCrit.or(templateTechCriteria);
                                } else {
                                    returnCrit = templateTechCriteria;
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if("technician".equals(referringField.getName())) { //No I18N
            //Template Tech value to be considered
            if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")) {
                Long templateTechId  = (Long) apiRequest.getTransientValue("requestTemplateTech"); //No I18N
                Boolean isTemplateChanged = apiRequest.getTransientValue("isRequestTemplateChanged") != null ? (Boolean) apiRequest.getTransientValue("isRequestTemplateChanged") : false; //No I18N
                if(templateTechId != null && (apiRequest.operation == EntityOperation.ADD || (apiRequest.operation == EntityOperation.UPDATE && isTemplateChanged))){
                    Criteria techCrit = new Criteria(Column.getColumn("PortalUsers", "USERID"), templateTechId, Criteria.EQUAL);
                    techCrit = techCrit.and(new Criteria(Column.getColumn("PortalUsers","STATUS"), "ACTIVE", Criteria.EQUAL));
                    returnCrit = returnCrit.or(techCrit);
                }

            }
            String forParam = null;
            if (inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")) {
                forParam = inputData.getInputJSON().optString("for");
            }
            // AI agents are included among technician choices according to AIUtil's setting,
            // unless the context is exclude_ai_agents. The flag travels to later steps as a
            // transient value.
            if (!"exclude_ai_agents".equals(forParam)) {
                apiRequest.setTransientValue("INCLUDE_AI_AGENTS", AIUtil.isZiaAgentEnabled());
            }
        }
        if(refname.equalsIgnoreCase("workflow")){
            // Workflow choices are limited to workflows of the request module.
            Criteria workFlowCriteria = new Criteria(new Column("Flow_Builder", "MODULEID"), WorkFlowRuleUtil.getModuleId("request"), Criteria.EQUAL);
            if(returnCrit != null){
                returnCrit = returnCrit.and(workFlowCriteria);
            }else{
                returnCrit = workFlowCriteria;
            }
        }
        // The same AI agent flag applies to the SLA-violated and first-response SLA-violated
        // technician choices.
        if("sla_violated_technician".equals(referringField.getName()) || "fr_sla_violated_technician".equals(referringField.getName())){ //NO I18N
            String forParam = null;
            if (inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")) {
                forParam = inputData.getInputJSON().optString("for");
            }
            if (!"exclude_ai_agents".equals(forParam)) {
                apiRequest.setTransientValue("INCLUDE_AI_AGENTS", AIUtil.isZiaAgentEnabled());
            }
        }
        return returnCrit;
    }

	protected ArrayList<Long> getUsersAllowedSiteIDS(ArrayList<Long> allowedSiteIDS, APIRequest apiRequest)
			throws Exception
	{
		// Adds the caller's site to the given list and returns that same list. It is a protected
		// hook that overrides can widen.
		allowedSiteIDS.add(ServiceDeskUtil.getInstance().getUserSite(apiRequest.userId));
		return allowedSiteIDS;
	}

	private Criteria getCriteriaforOBOConfig(Long loggedInUserID) throws Exception {
		// Combines a criterion on the logged-in user's own USERID with the criteria built from the
		// SHOW_OBOUSERS configuration.
		Criteria oboCriteria = new Criteria(Column.getColumn("SDUser","USERID"), loggedInUserID, 1);
		String oboCondition = GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOW_OBOUSERS","RequesterFeatures");
		oboCriteria = oboCriteria.and(WorkOrderAPIUtil.getInstance().getRequesterCriteriaForConfig(oboCondition,loggedInUserID));
		return oboCriteria;
	}

	@Override
	protected List<Field> getFieldListToGenerateAllowedValues(EntityBeanObject entityJSON,Long entityID) 
	{
		List<Field> allowedFields = new ArrayList<>();
		try
		{			
			Long templateId  = null;
			// The template comes from the stored request when the URL has an id, otherwise from a
			// "template" search input in the list info, parsed as a number.
			Long wrkOrderId = APIContext.getAPIRequest().entityId;
			if(wrkOrderId != null){
				templateId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrder","TEMPLATEID",wrkOrderId,"WORKORDERID");
			}
			
			if(templateId == null){
				InputData inputData = APIContext.getAPIRequest().inputData;
				if (inputData!=null && inputData.listInfoObj!=null) 
				{
					ListInfo lInfo = inputData.listInfoObj;
					if(lInfo.getSearchInput()!=null) {
						lInfo.getSearchInput();
						for(ListInfo.SearchInput sInput : lInfo.getSearchInput()) {
							if ("template".equals(sInput.getFieldName())) {
								templateId = new Long(sInput.getFieldValue());
								break;
							}
						}
					}
				}
			}
			
            // Without a template no fields are returned, so no allowed values are generated.
            if(templateId == null){
                return allowedFields;
            }
			
			String userType = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserType(APIContext.getLoggedInUserId());
			// Template fields come from the template's add layout for the caller's user type.
			JSONObject templateFieldsJson = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId,"add",userType);	
			HashSet<String> templateFields = new HashSet<String>(templateFieldsJson.keySet());
			
			List<Field> fields = super.getFieldListToGenerateAllowedValues(entityJSON,entityID);
			if(fields!=null){	
				for(Field field : fields) {
					// Include to allowed values :
					//	1. Static field available in template
					//	2. All UDF Fields
					if(templateFields.contains(field.getName()) || field.isUDFFieldHolder()) {
						allowedFields.add(field);
					}		
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return allowedFields;
	}


	/**
	 * Classifies a call for isAuthorized. Allowed-values operations return their own names, a call
	 * with an operation name is "convenience_operation", and attachments or resolution_attachments
	 * sub-entities are "sub_entity" with the field name as key. Everything else is "crud" with an
	 * empty key. For example, uploading under attachments without an operation name gives
	 * ("sub_entity", "attachments").
	 */
	public Pair<String, String> getOperationTypeAndKeyForAuthorization(APIRequest apiRequest, AuthInfo auth) throws Exception {

		String operationType = "crud";
		String operationKey = "";

		if(apiRequest.convenienceOperationName != null && PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName) == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES) {
			operationType = PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES.name();

		} else if(apiRequest.convenienceOperationName != null && PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName) == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS) {
			operationType = PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS.name();

		}  else {
			if(auth.operationName != null) {
				operationType = "convenience_operation";
			} else {
				Field refField = auth.referringField;
				if (refField != null) {
					String subEntityName = refField.getName();
					if("attachments".equals(subEntityName) || "resolution_attachments".equals(subEntityName)) {
						operationType = "sub_entity";
						operationKey = subEntityName;
					}
				}
			}
		}

		return Pair.of(operationType, operationKey);
	}

    protected void addDefaultJoinsForNewQuery(WorkOrderTransientObject woTransObj){
        // These base tables are added on every list call. modifyListQuery looks up WorkOrderStates
        // in this list to make its join an inner one.
        woTransObj.addJoinTables("WorkOrder");
        woTransObj.addJoinTables("WorkOrderStates");
        woTransObj.addJoinTables("WorkOrder_Queue");
    }

    @Override
    protected void addHistoryForChildOperation(Long parentEntityId, Entity childEntity, String operation, String children, EntityBeanObject childEntityBeanObject, DataObject childDO, Map<String, Long> entityIDMap) throws Exception
	{
		// Pending workflow history is written before any child history, so it is never lost, even
		// for children that record nothing here.
		persistWorkFlowHistory(childDO);
		URIParseResult uriParseResult = APIContext.getURIContext();
        // && binds tighter than ||, so this is true for any upload, or for a delete operation on
        // the attachment entity. Attachment history goes through WorkOrderAPIUtil.
        if(uriParseResult!=null && ("upload".equals(uriParseResult.convenienceOperationName) || "attachment".equals(uriParseResult.entity.getName()) && "attachment_delete".equals(operation))){
            WorkOrderAPIUtil.getInstance().addHistoryForChild(parentEntityId,childEntity,childDO,operation,APIContext.getAPIRequest().navigationInfo.getRefField().getName(),childEntityBeanObject);
        }
		// Tasks, worklogs, child request associations and, when isMSPOrSCP is true, worklog cost
		// items use the superclass history. Notifications have their own history, and every other
		// child records nothing here.
		if(childEntity.getName().equals("request_task") || childEntity.getName().equals("request_worklog") || (ServiceDeskUtil.isMSPOrSCP() && childEntity.getName().equals("worklog_additional_cost_items")) ){
			super.addHistoryForChildOperation(parentEntityId,childEntity,operation,children,childEntityBeanObject,childDO,entityIDMap);
		}
		else if("request_notification".equals(childEntity.getName())){
			WorkOrderAPIUtil.getInstance().addHistoryForNotification(childEntityBeanObject,parentEntityId,childDO);
		} else if ("child_request_association".equals(childEntity.getName())) {
            super.addHistoryForChildOperation(parentEntityId,childEntity,operation,children,childEntityBeanObject,childDO,entityIDMap);
        }
	}

    @Override
    protected void propagateHistoryToParent(Object entityId, String historyOperation, String description, DataObject childDO, NavigationInfo navigationInfo, List<FieldDiff> fieldDiffs, EntityBeanObject entityBeanObject, Map<String, Long> entityIDMap, JSONObject additionalHistoryInfo) throws Exception {
        // Overrides propagation with a no-op. Request history from child changes is written only
        // through addHistoryForChildOperation and addHistoryForChildUpdate.
        logger.log(Level.FINE,"propagateHistoryToParent Dummy call to avoid NPE");
    }

    @Override
    protected Criteria handleOldFormat(Criteria criteria) throws Exception {
        // Rewrites a criterion written against the old column and table aliases into one on the
        // matching request field. For example, column alias QUEUENAME with table alias "qd"
        // becomes a QueueDefinition.QUEUENAME condition reached through the group field.
        Column col = criteria.getColumn();
        String colName1 = col.getColumnAlias();
        String tabAlias = col.getTableAlias();
        colName1 = colName1==null ? "":colName1;
        tabAlias = tabAlias==null ? "":tabAlias;

        String fieldName = null;

        // The helpdesk id is cleared while the criteria is rewritten and restored afterwards
        Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
        // The helpdesk id is cleared while the criteria are rebuilt and put back before each
        // return: early for EMAILID and the CI branch, and otherwise just before the superclass
        // call.
        MDHThreadLocal.setHelpdeskId(null);
        String oldFormatColumnName = col.getColumnName();
        // These first three checks match on the real column name. Every later branch matches the
        // column alias together with the table alias.
        if(oldFormatColumnName.equals("DEPTNAME")) {
            fieldName = "department";
            criteria = new Criteria(Column.getColumn("DepartmentDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(oldFormatColumnName.equals("EMAILID")) {
            fieldName = "requester";
            MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
            Object reqSpamFilter = MDHThreadLocal.getAdditionalInfo("isForReqSpamFilter");
            // For the requester spam filter, the email condition runs as a subquery on the
            // requester's referenced entity, and the request's requester column is compared with
            // its ids.
            if(reqSpamFilter != null) { //req spam filter
                Field userField = EntityFields.getFieldByName(entity,fieldName);
                Field idField = EntityFields.getIdentifierField(userField.getRefEntity());
                SelectQuery subQuery = this.getSubQueryForRefEntity(userField.getRefEntity());
                subQuery.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()));
                subQuery.setCriteria(criteria);
                DerivedColumn derivedCol = new DerivedColumn(idField.getColumnName(),subQuery);
                criteria = new Criteria(getCriteriaColumnForField(userField), derivedCol, 8);
            } else {
                criteria = new Criteria(Column.getColumn("AaaContactInfo", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
                criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
            }
        } else if(oldFormatColumnName.equals("ISVIPUSER")) {
            fieldName = "requester";
            criteria = new Criteria(Column.getColumn("SDUser", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("FIRST_NAME") && tabAlias.equals("cri")) {      // created user
            fieldName = "created_by";
            criteria = new Criteria(Column.getColumn("AaaUser", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("MODENAME") && tabAlias.equals("mdd")) {
            fieldName = "mode";
            criteria = new Criteria(Column.getColumn("ModeDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("QUEUENAME") && tabAlias.equals("qd")) {
            fieldName = "group";
            criteria = new Criteria(Column.getColumn("QueueDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("QUEUENAME") && tabAlias.equals("qdsla")) {
            fieldName = "sla_violated_group";
            criteria = new Criteria(Column.getColumn("QueueDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("QUEUENAME") && tabAlias.equals("qdfrsla")) {
            fieldName = "fr_sla_violated_group";
            criteria = new Criteria(Column.getColumn("QueueDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("FIRST_NAME") && tabAlias.equals("aau")) {      // requester
            fieldName = "requester";
            criteria = new Criteria(Column.getColumn("AaaUser", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        }else if(colName1.equals("FIRST_NAME") && tabAlias.equals("tisla")) {   //sla tech
            fieldName = "sla_violated_technician";
            criteria = new Criteria(Column.getColumn("AaaUser", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("FIRST_NAME") && tabAlias.equals("tifrsla")) {    //first response sla tech
            fieldName = "fr_sla_violated_technician";
            criteria = new Criteria(Column.getColumn("AaaUser", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("FIRST_NAME") && tabAlias.equals("ti")) {   // assigned tech
            fieldName = "technician";
            criteria = new Criteria(Column.getColumn("AaaUser", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("DEPTNAME") && tabAlias.equals("dpt")) {
            fieldName = "department";
            criteria = new Criteria(Column.getColumn("DepartmentDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("CATEGORYNAME") && tabAlias.equals("cd")) {      // category
            fieldName = "category";
            criteria = new Criteria(Column.getColumn("CategoryDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("NAME") && tabAlias.equals("scd")) {      // subcategory
            fieldName = "subcategory";
            criteria = new Criteria(Column.getColumn("SubCategoryDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        }  else if(colName1.equals("NAME") && tabAlias.equals("icd")) {     // item
            fieldName = "item";
            criteria = new Criteria(Column.getColumn("ItemDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("NAME") && tabAlias.equals("rtdef")) {    // request type
            fieldName = "request_type";
            criteria = new Criteria(Column.getColumn("RequestTypeDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("NAME") && tabAlias.equals("urgdef")) {    // urgency
            fieldName = "urgency";
            criteria = new Criteria(Column.getColumn("UrgencyDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("NAME") && tabAlias.equals("impdef")) {    // impact
            fieldName = "impact";
            criteria = new Criteria(Column.getColumn("ImpactDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("NAME") && tabAlias.equals("sdo")) {    // site
            fieldName = "site";
            criteria = new Criteria(Column.getColumn("SDOrganization", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("NAME") && tabAlias.equals("serdef")) {    // service category
            fieldName = "service_category";
            criteria = new Criteria(Column.getColumn("ServiceDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1. equals("STATUSNAME") && tabAlias.equals("appStDef")) {    // approval status
            fieldName = "approval_status";
            criteria = new Criteria(Column.getColumn("ApprovalStatusDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
    	} else if(colName1.equals("CINAME") && tabAlias.equals("ci")) {
            // A CI name becomes a subquery of resource ids with that name, limited to the
            // helpdesk, compared with the request's asset links. It returns directly and skips the
            // superclass rewrite.
            Column resCol = criteria.getColumn();
            String dependentTableName = "Resources";
            resCol = Column.getColumn(dependentTableName,"RESOURCENAME");
            criteria = new Criteria(resCol, criteria.getValue(), criteria.getComparator());
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable(dependentTableName));
            subQuery.addSelectColumn(Column.getColumn(dependentTableName,"RESOURCEID"));
            subQuery.setCriteria(criteria);
            MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
            DerivedColumn resDCol = new DerivedColumn("RESOURCEID",subQuery);
            MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
            return new Criteria(Column.getColumn("WorkOrderToAsset", "ASSETID"), resDCol, 8);
        } else if(colName1.equals("REGIONNAME") && tabAlias.equals("regionDef")) {
            Column col1 = criteria.getColumn();
            String dependentTableName1 = col1.getDefinition().getTableName();
            col1 = Column.getColumn(dependentTableName1,col1.getColumnName());
            criteria = new Criteria(col1, criteria.getValue(), criteria.getComparator());

            // Region is reached through two steps, site's region and then the request's site, so
            // the condition is wrapped twice.
            criteria = getCriteriaForField(Entity.getByName("site").getFieldByName("region"),criteria, 8);
            criteria = getCriteriaForField(entity.getFieldByName("site"),criteria, 8);
        } else if(colName1.equals("PRIORITYNAME") && tabAlias.equals("pd")) {
            fieldName = "priority";
            criteria = new Criteria(Column.getColumn("PriorityDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("LEVELNAME") && tabAlias.equals("lvd")) {
            fieldName = "level";
            criteria = new Criteria(Column.getColumn("LevelDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("FIRST_NAME") && tabAlias.equals("oboau")) {
            fieldName = "on_behalf_of";
            criteria = new Criteria(Column.getColumn("AaaUser", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        }else if(colName1.equals("ISPENDING") && tabAlias.equals("std")) {      // status
            fieldName = "status";
            criteria = new Criteria(Column.getColumn("StatusDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        }else if(colName1.equals("SLANAME") && tabAlias.equals("slad")) {      // sla
            fieldName = "sla";
            criteria = new Criteria(Column.getColumn("SLADefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        }else if(colName1.equals("TEMPLATENAME") && tabAlias.equals("rtl")) {        // template
            fieldName = "template";
            criteria = new Criteria(Column.getColumn("RequestTemplate_List", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        }else if(colName1.equals("NAME") && tabAlias.equals("rcode")) {     // closure_code
            fieldName = "closure_code";
            criteria = new Criteria(Column.getColumn("RequestClosureCode", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        }else if(colName1.equals("STATUSNAME") && tabAlias.equals("std")) {      // status rep by name
            fieldName = "status";
            criteria = new Criteria(Column.getColumn("StatusDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        }else if(colName1.equals("ISVIPUSER") && tabAlias.equals("SDUser")) {       // requester VIP
            fieldName = "requester";
            criteria = new Criteria(Column.getColumn("SDUser", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if("techuaf".equals(tabAlias) && colName1.contains("UDF_")){
            fieldName = "technician";
            criteria = new Criteria(Column.getColumn("UserAdditionalFields", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if("requaf".equals(tabAlias) && colName1.contains("UDF_")){
            fieldName = "requester";
            criteria = new Criteria(Column.getColumn("UserAdditionalFields", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if("techAddFds".equals(tabAlias) && colName1.contains("UDF_")){
            fieldName = "technician";
            criteria = new Criteria(Column.getColumn("UserAdditionalFields", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), criteria, 8);
        } else if("userAddFds".equals(tabAlias) && colName1.contains("UDF_")){
            fieldName = "requester";
            criteria = new Criteria(Column.getColumn("UserAdditionalFields", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        }
        MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
        return super.handleOldFormat(criteria);
    }

    public String getLink(Long id){
        try {
            // Builds the request link from the request's partial data. Any failure is logged and
            // gives null rather than an exception.
            return generateLink(id,"request_link",getPartialData(id));
        }
        catch(Exception e){
            WF_LOGGER.logSevere("Exception occurred while fetching the request link.\n",e);
            return null;
        }
    }
	
	@Override
	protected String generateLink(Long woID, String fieldName, EntityBeanObject entityObj) {
		/* a link supplied by the request workflow takes precedence over the default one */
		Optional<WorkFlowRuleUtil>  util = WorkFlowRuleUtil.getInstance("request");
		if(util.isPresent()) {
			// A null link from the workflow utility means it has no replacement, and the default
			// link is built.
			String value = util.get().getLinkToReplace(fieldName, entityObj);
			if(value != null) return value;
		}
		return super.generateLink(woID, fieldName, entityObj);
	}

	@Override
	protected String getValueToReplace(String colName, EntityBeanObject entityObj, boolean encode) throws Exception {
		
		// Resolves request-specific dollar variables. Site details, UDF names with department
		// sites, resource summaries, multi-line UDFs, checklists and CIs are handled here.
		// Everything else goes to the superclass.
		WorkOrder bean = (WorkOrder) entityObj;
		WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		
		// Site sub-variables such as siteAddress need the site's details, loaded once per request
		// into the transient object and reused for later variables.
		if(colName != null && !"site".equals(colName) && colName.startsWith("site") && bean.getSiteID() != null) {
			if(transObj.getSiteDetailsDO() == null && bean.getSiteID() != null) {
				DataObject dob = ServiceDeskUtil.getInstance().getSiteDetails(bean.getSiteID());
				transObj.setSiteDetailsDO(dob);
			}
			WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());

			if("siteAddress".equals(colName) && transObj.getSiteDetailsDO() != null) {
				DataObject siteDetailsDO = transObj.getSiteDetailsDO();
				Row siteAdd = siteDetailsDO.getRow("AaaPostalAddress");
				// The address joins door number, street and landmark with single spaces, skipping
				// null parts. For example, door "12", no street and landmark "Park" give "12
				// Park".
				String siteAddrStr = "";
				if(siteAdd != null) {
					if(siteAdd.get("DOOR_NO") != null)siteAddrStr = (String)siteAdd.get("DOOR_NO");
					if(siteAdd.get("STREET") != null)siteAddrStr = siteAddrStr.isEmpty()? (String)siteAdd.get("STREET"):siteAddrStr+" "+(String)siteAdd.get("STREET");
					if(siteAdd.get("LANDMARK") != null)siteAddrStr = siteAddrStr.isEmpty()? (String)siteAdd.get("LANDMARK"):siteAddrStr+" "+(String)siteAdd.get("LANDMARK");
				}
				if(encode)return IAMEncoder.encodeHTML(siteAddrStr);
				else return siteAddrStr;
			}
		}
		
		if(colName.startsWith("udf_fields.udf_") && colName.endsWith(".name")) {
			// The superclass value is fetched unencoded because encoding is applied here piece by
			// piece, which avoids encoding it twice.
			String value = super.getValueToReplace(colName, entityObj, false);	
			// Eleven characters is the length of "udf_fields.", so "udf_fields.udf_pick_4.name"
			// gives the key "udf_pick_4".
			String apiKey = colName.substring(11, colName.indexOf(".name"));	//Retrieving the api key of the udf field
			DynamicField dynamicField = (DynamicField) EntityFields.getFieldByName(Entity.getByName("request"), apiKey);
			boolean isDepartmentAdditionalField = dynamicField != null && "department".equals(dynamicField.getRefEntityName());
			// A multi-select value arrives as a JSON array of names and is joined with commas.
			// Department options add their site in brackets, for example ["HR", "IT"] gives "HR
			// (North),IT" when only HR has a site. The option beans are matched to names by index.
			if(colName.contains("udf_multiselect_") && value != null && value.startsWith("[") && value.endsWith("]")) {
				JSONArray udfValuesObj = (JSONArray) ((WorkOrder)entityObj).getUDFValue(apiKey);
				JSONArray options =  new JSONArray(value);
				StringBuilder optionBuilder = new StringBuilder();
				int optionLength = options.length();
				for(int index = 0; index < optionLength; index++) {
					optionBuilder.append(encode ? APIFrameworkUtil.encodeHTML(options.getString(index)) : options.getString(index));
					if(isDepartmentAdditionalField) {
						EntityBeanObject optionObj = (EntityBeanObject) udfValuesObj.get(index);
						String siteName = optionObj != null && optionObj.has("site") && !optionObj.isNull("site") ? optionObj.getEntityBeanObject("site").getString("name") : null;
						if(siteName != null) {
							optionBuilder.append(" (").append(encode ? APIFrameworkUtil.encodeHTML(siteName) : siteName).append(")");
						}
					}
					if(index < optionLength-1) optionBuilder.append(",");
				}
				value = optionBuilder.toString();
			}
			else if(!colName.contains("udf_multiselect_") && value != null && !value.isEmpty() && isDepartmentAdditionalField) {
				value = encode ? APIFrameworkUtil.encodeHTML(value) : value;	// the encodehtml is done here itself so shouldnt apply anywhere else.
				EntityBeanObject optionBeanObj = (EntityBeanObject) ((WorkOrder)entityObj).getUDFValue(apiKey);
				if(optionBeanObj.has("site") && !optionBeanObj.isNull("site")) {
					String siteName = optionBeanObj.getEntityBeanObject("site").getString("name");
					// append site only when it's available
					value = value+" ("+(encode ? APIFrameworkUtil.encodeHTML(siteName) : siteName)+")";
				}
			}
			else if(value != null && !value.isEmpty() && encode) {
				value = APIFrameworkUtil.encodeHTML(value);
			}
			return value;
		}
		Boolean showCostDetails = null;
		if("ResourceSummaryWithCost".equals(colName)) {
			// Resource summaries are built with or without costs from the request's template,
			// service cost and total cost.
			return WorkOrderAPIUtil.getInstance().getResourcesSummaryForNotificationOverUDF(bean.getWorkOrderID(), bean.getTemplateID(), bean.getServiceCost(), bean.getTotalCost(), Boolean.TRUE, bean);
		}
		else if("ResourceSummaryWithoutCost".equals(colName)) {
			return WorkOrderAPIUtil.getInstance().getResourcesSummaryForNotificationOverUDF(bean.getWorkOrderID(), bean.getTemplateID(), bean.getServiceCost(), bean.getTotalCost(), Boolean.FALSE, bean);
		}
		else if("ZiaParserInfo".equals(colName)) {
			try {
				// A failure here is printed and resolution falls through to the checks below and
				// finally to the superclass.
				return EmailCommandConfig.getEmailCommandConfig().getZiaParserInfoContentForDollarVariable(true);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if(colName.contains("udf_mline_")) {
			String value = super.getValueToReplace(colName, entityObj, encode);
			// Multi-line UDF line breaks become HTML breaks, for example "a\r\nb" gives "a<br>b".
			value = value.replaceAll("(\\r\\n)|(\\r)|(\\n)", "<br>");
			return value;
		}
		else if("Checklist".equals(colName)){
			String value = "";
			try {
				// A checklist that cannot be rendered gives an empty string, and the error is
				// logged.
				value = ChecklistUtil.getNotificationContentForChecklist("requests", bean.getWorkOrderID(), encode);
			}
			catch(Exception e) {
				logger.log(Level.SEVERE, "Exception while resolving checklist dollar variable", e);
			}
			return value;
		}
		else if("CIs".equals(colName)){
			if(bean.has("configuration_items") && !bean.isNull("configuration_items")) {
				JSONArray ciArray = (JSONArray)bean.opt("configuration_items");
				if(ciArray != null && ciArray.length() > 0) {
					// CI names are joined with commas in array order, each encoded when asked. No
					// CIs give an empty string.
					String ciNames =  encode ? APIFrameworkUtil.encodeHTML(ciArray.getJSONObject(0).getString("name")): ciArray.getJSONObject(0).getString("name");
					int len = ciArray.length();
					for(int i =1; i < len; i++) {
						ciNames += ","+ (encode ?  APIFrameworkUtil.encodeHTML(ciArray.getJSONObject(i).getString("name")): ciArray.getJSONObject(i).getString("name"));
					}
					return ciNames;	
				}
			}
			return "";
		}
		return super.getValueToReplace(colName, entityObj, encode);
	}
	
	@Override
	protected Object traverse(String[] path, int pos, Field field, JSONObject obj) {
		try {
			// When the workflow asks for restricted replacement, request fields hidden from
			// requesters resolve to null: fields on the requester-disallowed list, and template
			// fields whose requester_can_view is false. Fields of other entities are not affected.
			if(field != null && obj instanceof WorkOrder)
			{
				WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
				if(wfTransObj.restrictedDollarVariableReplacement.isPresent() && (Boolean) wfTransObj.restrictedDollarVariableReplacement.get()) {
					JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(((WorkOrder)obj).getTemplateID(), "view", "Requester");
					ArrayList<String> nonTemplateFieldsForTech = WorkOrderAPIUtil.getInstance().getFieldsNotAllowedForRequesterGET();
					String fieldName = field.getName();
					if (field.getEntity().equals(this.entity) && (nonTemplateFieldsForTech.contains(fieldName) || (templateFields.has(fieldName) && !((Boolean)((JSONObject)(templateFields.get(fieldName))).get("requester_can_view")))) ) {
						return null;
					}
				}

			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return super.traverse(path, pos, field, obj);
	}


	@Override
	public String replaceVariables(Long eid, String toReplace, EntityBeanObject entityObj, boolean encode) throws Exception {
		// Replacement itself is done by the superclass.
		WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		if(transObj == null) {
			transObj = new WorkOrderTransientObject();
		}
		return super.replaceVariables(eid, toReplace, entityObj, encode);
	}
	
	@Override
	protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		logger.log(Level.FINE, "addHistoryForChildUpdate ");
		// Workflow history is written before the child's own history, as in
		// addHistoryForChildOperation.
		persistWorkFlowHistory(newdo);
		// Worklog updates, and any child for which the isHistoryNeededForMSPChilds hook returns
		// true when isMSPOrSCP is true, use the superclass history. Notification updates get
		// notification history built from an empty bean.
		if(childEntity.getName().equals("request_worklog") || (ServiceDeskUtil.isMSPOrSCP() && isHistoryNeededForMSPChilds(childEntity))) {
			super.addHistoryForChildUpdate(parentId, childEntity, operationName, desc, differingValues, newdo, entityIDMap, additionalInfo);
		}
		else if(("request_notification").equals(childEntity.getName())) {
			WorkOrderAPIUtil.getInstance().addHistoryForNotification(EntityBeanObject.getNewBeanObject(childEntity), parentId, newdo);
		}
	}

	/**
	 * Persists the pending workflow history entries of the current request, if any.
	 */
	private void persistWorkFlowHistory(DataObject entityDO) {
		WorkFlowTransientObject workFlowTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
		workFlowTransObj.workFlowHistory.ifPresent((wfHistory) ->
		{
			// Only workflow histories that carry an extended module are persisted. Others are left
			// as they are.
			if(wfHistory.getExtendedModule() != null)
			{
				wfHistory.persistHistoryEntries(entityDO);
			}
		});
	}

    @Override
	  public String getColumnNameForHistoryDiff(Field field) {
			// History diff column names are adjusted per child entity: task entities map the
			// column to a task attribute key, and worklog columns are capitalized, for example
			// "TIMESPENT" becomes "Timespent".
			String  columnName = field.getColumnName();
			String entityName=field.getEntity().getName();
			if(entityName.contains("task")){
				columnName =  TaskUtil.getInstance().getTaskAttributeToKey(columnName);
			}
			else if("request_worklog".equals(entityName)){
				columnName = columnName.substring(0, 1).toUpperCase() + columnName.substring(1).toLowerCase();
			}
			return columnName;
		}
	    
	    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap)
		{
			// Worklog and task operation names are transformed by TaskUtil and suffixed with the
			// entity kind, so a transformed name X becomes "Xworklog" or "Xtask". Other entities
			// keep the operation name.
			String entityName = entityObj.getName();
			String operationName= operation;
			if("request_worklog".equals(entityName)) {
				operationName =  TaskUtil.getInstance().transformOperationNameForHistory(operation, entityIDMap);
				operationName = operationName+"worklog";
			}else if("request_task".equals(entityName)) {
				operationName =  TaskUtil.getInstance().transformOperationNameForHistory(operation, entityIDMap);
				operationName = operationName+"task";
			}
			return operationName;
		}
	    
	    @Override
		protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj, DataObject childDO) throws Exception {
			if("request_worklog".equals(entityObj.getName())){
				// Worklog time spent is turned into its display string before diffing, so history
				// shows readable time. A missing value is read as 0.
				Long timeSpentValue = partialObj.optLong("time_spent");
				partialObj.putOpt("time_spent",WorklogUtil.getInstance().getTimeSpentDisplayString(timeSpentValue, entityObj.getFieldByName("time_spent")));
			}
			return super.getHistoryDiffValuesForChildOperation(entityObj, partialObj, childDO);
		}

		@Override
		protected void handleFiles(APIRequest apiRequest, EntityBeanObject entityJSON, DataObject dobj, Map<String, FieldDiff> fieldDiff) throws Exception {
			WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
			// For mail-created requests, after the superclass has processed the files, the mail's
			// HTML content is set to the request description, so later mail handling uses the
			// description as it now stands.
			super.handleFiles(apiRequest, entityJSON, dobj, fieldDiff);

			if(apiRequest.operation.equals(EntityOperation.ADD) || apiRequest.operation.equals(EntityOperation.UPDATE)){
				WorkOrder woBean = (WorkOrder)entityJSON;
				if(woTransObj.getIsFromMail()){
					RequestMail requestMail = woTransObj.getRequestMail();
					requestMail.setHTMLContent(woBean.getDescription());
				}
			}
		}

		/**
		 * Whether the history of the given child entity is recorded in MSP/SCP setups.
		 * @param childEntity
		 * @return
		 */
		protected boolean isHistoryNeededForMSPChilds(Entity childEntity){
			// Hook for MSP/SCP setups. Returning false records no extra child update history
			// unless an override says otherwise.
			return false;
		}
		
		@Override
	    protected Criteria getGlobalSearchCriteria(ListInfo input, SelectQuery query) throws Exception
	    {
	    	Criteria toRet = null;
	    	
	    	if (input != null && input.getGlobalSearchString() != null && !"".equals(input.getGlobalSearchString())) {
	    		// A global search of the form category::text with category notes, tags or worklog
	    		// is matched through those records. For example, "notes::printer" finds request
	    		// ids by notes containing "printer". Any other search needs the Lucene index, and
	    		// fails with 4001 when it is disabled.
	    		String[] globalSearchString  = input.getGlobalSearchString().split("::");
		    	ArrayList<String> gsearchCategory = new ArrayList<String>(Arrays.asList("notes","tags","worklog"));
				String searchStr = input.getGlobalSearchString().substring((input.getGlobalSearchString().indexOf("::")+2));
		    	if(globalSearchString.length > 1 && gsearchCategory.contains(globalSearchString[0]))
				{	
					ArrayList woID = HdSelectQueryUtil.getInstance().doAppropriateAdditionsToSQuery(globalSearchString[0], searchStr);
					toRet = new Criteria(new Column("WorkOrder", "WORKORDERID"), woID.toArray(), 8);
				}	
				else
				{
					boolean isEnableLucene = LuceneIndexUtil.getInstance().isLuceneSearchEnabled();
					if(isEnableLucene)
					{
						toRet = super.getGlobalSearchCriteria(input, query);
					}
					else
					{   
						throw new SDPAPIException("Search will be applied only when lucene is enabled", 4001);
					}
				}
	    	}
	    	return toRet;
	    }
		
		@Override
		protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
			SelectQuery sql = super.getSelectQueryWithoutSelectColumns();
			APIRequest apiRequest  = APIContext.getAPIRequest();
			if(apiRequest != null && apiRequest.inputData != null){
				ListInfo listInfoObj =  apiRequest.inputData.listInfoObj;
				if (listInfoObj != null && listInfoObj.getGroupByFields() != null) {
					List<String> groupByFields = listInfoObj.getGroupByFields();
					for(int i=0; i<groupByFields.size(); i++) {
						String groupName = groupByFields.get(i);
						// Grouping by an OLA group field needs the request's OLA info joined. The
						// join is added for each group-by entry that mentions ola_group.
						if(groupName.contains("ola_group")) {
							Join wo_group_ola_Join = new Join("WorkOrder", "WO_Group_OLA_Info", new String[] {"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
							sql.addJoin(wo_group_ola_Join);
						}
					}
				}
			}
			return sql;
		}
		
		@Override
		protected Criteria getSearchCriteria(ListInfo input,SelectQuery sq) throws Exception {
			APIRequest apiRequest = APIContext.getAPIRequest();
			InputData inputData =  apiRequest.inputData;
			if(inputData != null){
				JSONObject apiInputJson = inputData.getInputJSON();
				if(apiInputJson != null){
					String forStr = apiInputJson.optString("for");
					// For list view filters and advanced search, the search rule is rebuilt from a
					// copy of the list info's search_criteria, with date fields and workflow
					// instance conditions rewritten first. The caller's list info JSON is left
					// unchanged.
					if(input != null && input.getListInfo() != null && (forStr.equals("list_view_filter") || forStr.equals("advanced_search_filter"))){
						JSONObject listInfoObj = input.getListInfo();
						JSONObject clonedinput = new JSONObject(listInfoObj.toString());
						if(clonedinput.has("search_criteria")){
							Object searchObj =  clonedinput.get("search_criteria");
							searchObj = RequestFilterImpl.getModifiedDateFieldCriteria(searchObj, entity, Boolean.TRUE, null);
							if(searchObj instanceof JSONObject){
								searchObj = RequestFilterImpl.getModifiedCriteriaForFlowInstance((JSONObject)searchObj);
								Rule searchRule = RuleParser.getRule((JSONObject)searchObj, new EntityRuleValidator(entity, null));
								input.setSearchRule(searchRule);
							}
							else if (searchObj instanceof JSONArray){
								JSONArray modifiedCrit = new JSONArray();
								int searchObjLen = ((JSONArray)searchObj).length();
								for(int i=0; i<searchObjLen; i++){
									JSONObject fieldCrit = ((JSONArray)searchObj).getJSONObject(i);
									modifiedCrit.put(RequestFilterImpl.getModifiedCriteriaForFlowInstance(fieldCrit));
								}
								Rule searchRule = RuleParser.getRule(modifiedCrit, new EntityRuleValidator(entity, null));
								input.setSearchRule(searchRule);
							}
						}
					}
				}
			}
			return super.getSearchCriteria(input,sq);
		}
		@Override
		protected SelectQuery getSubQueryForRefEntity(Entity refEntity) throws Exception {
			// Technician lookups use a fixed set of user tables and no paging range, so the
			// subquery covers every technician.
			if("technician".equals(refEntity.getName()))
			{
				List listViewTables = new ArrayList<>();
				listViewTables.add("AaaUser");
				listViewTables.add("AaaUserContactInfo");
				listViewTables.add("AaaContactInfo");
				listViewTables.add("SDUser");
				listViewTables.add("UserAdditionalFields");
				SelectQuery subQuery = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables);
				subQuery.setRange(null);
				return subQuery;
			}
			return super.getSubQueryForRefEntity(refEntity);
		}

		/**
		 * Trashed requests are those with ISPARENT false, the same column
		 * getCriteriaForTrashEntities uses for active requests.
		 */
		protected Criteria getCriteriaForTrashFilter() {
			return new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.valueOf(false), 0);
		}

	@Override
	public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId,
			Map<String, String> imgSrcVsToken, NavigationInfo mediaNavigationInfo, Long userId) throws Exception {
		// Decides whether inline media may be copied into a request. Workflow-invoked copies need
		// a token for the image. Mail-created requests allow copies when the mail has HTML
		// content, or else need a token. Ticket moves always allow them. Images of the request's
		// own template are allowed, and the rest goes to the superclass.
		logger.log(Level.INFO, "Inside Request canCopyInlineMedia method");
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (apiRequest != null) {
			WorkOrderTransientObject workOrderTransientObject = WorkOrderAPIUtil.getInstance()
					.getWOTransientObjFromAPIRequest(apiRequest);
			WorkOrder workOrder = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();

			if (workOrderTransientObject != null) {
				WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
				boolean isInvokedFromWorkFlow = wfTransObj != null && wfTransObj.getInvokedFromPostDBWorkFlow();
				if (isInvokedFromWorkFlow && !imgSrcVsToken.containsKey(imageUrl)) {
					return false;
				}
				RequestMail requestMail = workOrderTransientObject.getRequestMail();
				if (workOrderTransientObject.getIsFromMail()) {
					if (requestMail.getHTMLContent() != null) {
						return true;
					}
					if (!imgSrcVsToken.containsKey(imageUrl)) {
						return false;
					}
				} else if (workOrderTransientObject.getForMoveTicket()) {
					return true;
				}
			}
			// Template images are allowed only when the URL is a request template URL and the
			// media's parent is the same template the new request uses.
			if ("request_template".equals(mediaNavigationInfo.getParentEntity().getName())
					&& imageUrl.startsWith("/api/v3/requests/template")
					&& mediaNavigationInfo.getParentId().equals(workOrder.getTemplateID())) {
				return true;

			}

		}

		return super.canCopyInlineMedia(imageUrl, destinationReqPath, mediaId, imgSrcVsToken, mediaNavigationInfo,
				userId);
	}

	@Override
	public boolean canCopyAttachment(Long attachmentId, Row attachmentRow, Long userId, String sourceModule,
			Long sourceEntityId, Field attachmentField) throws Exception {
		APIRequest request = APIContext.getAPIRequest();
		if (request != null) {
			WorkOrderTransientObject woTrans = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);
			// The transient object can turn off attachment source validation for this request, and
			// then any attachment may be copied.
			boolean canSkipSourceValidation = woTrans.getCanSkipAttachmentSourceValidation();
			if (canSkipSourceValidation) {
				logger.log(Level.FINE, "Skipping copy attachment source validation as per transient value");
				return true;
			}
		}
		return super.canCopyAttachment(attachmentId, attachmentRow, userId, sourceModule, sourceEntityId,
				attachmentField);
	}

	@Override
	protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField,
			Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB, APIRequest apiRequest)
			throws Exception {
		Criteria criteria = super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId,
				thisEntityData, currentValueInDB, apiRequest);
		// Allowed values of the request field under associations: problem associations offer
		// non-catalog requests without a problem, and project associations offer requests without
		// a project, replacing the superclass criteria.
		if (referringField.getName().equals("request") && apiRequest.navigationInfo != null) {
			if (apiRequest.navigationInfo.getParentEntity().getName().equals("problem_request_association")
					|| apiRequest.navigationInfo.getParentEntity().getName().equals("problem_arcrequest_association")) {
				Criteria serviceCrit = new Criteria(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"),
						Boolean.FALSE, 0);
				Criteria crit = serviceCrit
						.and(new Criteria(Column.getColumn("WorkOrder", "HASPROBLEM"), Boolean.FALSE, 0));
				if (criteria == null) {
					criteria = crit;
				} else {
					criteria = criteria.and(crit);
				}
			} else if (apiRequest.navigationInfo.getParentEntity().getName()
					.equals("project_request_association")) {
				return new Criteria(Column.getColumn("WorkOrder", "HASPROJECT"), Boolean.FALSE, 0);
			} else if (apiRequest.navigationInfo.getParentEntity().getName().equals("request_initiated_change")) {
				// The change id is the grandparent in the URL. Request_initiated_change offers
				// requests not linked to any change through IncidentToChangeMapping, and the
				// subquery of requests caused by this change is also applied, so the result is
				// given as an id subquery.
				Long changeId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
				subQuery.addJoin(new Join("WorkOrder", "IncidentToChangeMapping", new String[] { "WORKORDERID" },
						new String[] { "WORKORDERID" }, 1));
				criteria = new Criteria(Column.getColumn("IncidentToChangeMapping", "CHANGEID"), null, 0);
				SelectQuery causedBySubQuery = new SelectQueryImpl(Table.getTable("IncidentCausedByChange"));
				causedBySubQuery.addSelectColumn(Column.getColumn("IncidentCausedByChange", "WORKORDERID"));
				causedBySubQuery.setCriteria(new Criteria(Column.getColumn("IncidentCausedByChange", "CHANGEID"),
						changeId, 0));
				criteria = criteria.and(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),
						new DerivedColumn("WORKORDERID", causedBySubQuery), 9));

				subQuery.setCriteria(criteria);
				subQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"), 0);
				DerivedColumn column = new DerivedColumn("WORKORDERID", subQuery);
				criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), column, 8);
			} else if (apiRequest.navigationInfo.getParentEntity().getName().equals("request_caused_by_change")) {
				// Request_caused_by_change is the mirror case: requests without a caused-by link,
				// with the subquery of requests this change initiated applied, and the result
				// given as an id subquery.
				Long changeId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
				subQuery.addJoin(new Join("WorkOrder", "IncidentCausedByChange", new String[] { "WORKORDERID" },
						new String[] { "WORKORDERID" }, 1));
				criteria = new Criteria(Column.getColumn("IncidentCausedByChange", "CHANGEID"), null, 0);
				SelectQuery initiatedSubQuery = new SelectQueryImpl(Table.getTable("IncidentToChangeMapping"));
				initiatedSubQuery.addSelectColumn(Column.getColumn("IncidentToChangeMapping", "WORKORDERID"));
				initiatedSubQuery.setCriteria(new Criteria(Column.getColumn("IncidentToChangeMapping", "CHANGEID"),
						changeId, 0));
				criteria = criteria.and(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),
						new DerivedColumn("WORKORDERID", initiatedSubQuery), 9));

				subQuery.setCriteria(criteria);
				subQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"), 0);
				DerivedColumn column = new DerivedColumn("WORKORDERID", subQuery);
				criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), column, 8);
			}
		}
		return criteria;
	}

	@Override
	public boolean isSubReqErrorMsgNeeded() {
		// Tells the framework that requests report per-sub-request error messages.
		return true;
	}

	public boolean isAuthorizedForNonLoginAttachment(AuthInfo parentInfo, EntityBeanObject parentBean,
			APIRequest apiRequest) {
		// Returns true for any parent, bean and request, so attachment access without login is not
		// restricted by this handler.
		return true;
	}

	@Override
	public EntityBeanObject get(Long id, DataObject dobj) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Imports need only the id and the applied operational hours, so a minimal bean is built
		// from the WorkOrder row instead of a full conversion.
		if (apiRequest.requestPolicy.isImport) {
			WorkOrder entityJSON = (WorkOrder) entity.getNewBeanObject();
			entityJSON.put("id", id.toString());
			Row woRow = dobj.getRow("WorkOrder");
			Long appliedOHID = woRow.getLong("APPLIED_OPERATIONAL_HOURS");
			entityJSON.put("applied_operational_hours", appliedOHID);
			return entityJSON;
		}
		return super.get(id, dobj);
	}

	@Override
	public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// List calls on request or request_maintenance, and validation with the restrict flag set
		// by validateAndProcessGetListInfo, get every dynamic field except those in the resources
		// group.
		boolean isRequestGetListCall = apiRequest != null && apiRequest.authInfo != null && apiRequest.authInfo.isGetList && 
				("request".equals(apiRequest.entity.getName()) || "request_maintenance".equals(apiRequest.entity.getName()));
		boolean restrictQuestions = apiRequest != null && Boolean.TRUE.equals(apiRequest.getTransientValue("restrictQuestionsInDynamicFields"));
		
		if (isRequestGetListCall || restrictQuestions) {
			Map<String, Field> dynamicFields = super.getDynamicFields(udfHolder);
			Map<String, Field> dynamicFieldsClone = new LinkedHashMap<>(dynamicFields);
			dynamicFields.forEach((key, value) -> {
				DynamicField dynamicField = (DynamicField) value;
				if (dynamicField != null && "resources".equals(dynamicField.getFieldGroup())) {
					dynamicFieldsClone.remove(key);
				}
			});
			return dynamicFieldsClone;
		}
		
		Map<String, Field> dynamicFields = super.getDynamicFields(udfHolder);
		boolean isTemplatePreview = apiRequest != null && "metainfo".equals(apiRequest.convenienceOperationName) && 
				apiRequest.inputData != null && "preview_template".equals(apiRequest.inputData.getContextParam());
		boolean isWorkFlowContext = apiRequest != null && WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).isWorkflowContext();
		boolean isBulkEdit = apiRequest != null && apiRequest.isBulkOperation() && EntityOperation.UPDATE.equals(apiRequest.operation) && 
				Entity.getByName("request").equals(apiRequest.entity) && apiRequest.convenienceOperationName == null;
		// Workflows, template preview metainfo and bulk request edits get every dynamic field,
		// without any template filtering.
		if (isWorkFlowContext || isTemplatePreview || isBulkEdit) {
			return dynamicFields;
		}
		
		Long[] templateIds = getTemplateIdFromApiRequest(apiRequest);
		if(templateIds == null) {
			return dynamicFields;
		}
		
		// Otherwise only UDFs in the template's fields are kept, ordered as the template lists
		// them. When the template changes, the old template's fields are added after the new ones,
		// so values of both stay readable. An empty template field set gives an empty map.
		Map<String, Field> dynamicFieldsClone = new LinkedHashMap<>();
		
		Set<String> templateFields = getTemplateFieldKeys(apiRequest, templateIds[0]);
		if (!templateFields.isEmpty()) {
			for (String fieldKey : templateFields) {
				if (dynamicFields.containsKey(fieldKey)) {
					dynamicFieldsClone.put(fieldKey, dynamicFields.get(fieldKey));
				}
			}
		}
		
		if (templateIds.length > 1) {
			Set<String> oldTemplateFields = getTemplateFieldKeys(apiRequest, templateIds[1]);
			if (!oldTemplateFields.isEmpty()) {
				for (String fieldKey : oldTemplateFields) {
					if (dynamicFields.containsKey(fieldKey)) {
						dynamicFieldsClone.put(fieldKey, dynamicFields.get(fieldKey));
					}
				}
			}
		}
		return dynamicFieldsClone;
	}

	protected Long[] getTemplateIdFromApiRequest(APIRequest apiRequest) throws Exception {
		// Returns the template ids the request's dynamic fields depend on: one id, or on a
		// template change [new, old]. For example, an update moving from template 5 to 8 gives [8,
		// 5]. Null means no template could be found, and getDynamicFields then keeps every field.
		if (apiRequest == null || (!Entity.getByName("request").equals(apiRequest.entity) && !Entity.getByName("request_maintenance").equals(apiRequest.entity))) {
			return null;
		}
		String transientKey = "request".equals(apiRequest.entity.getName())
				? "REQUEST_TEMPLATE_MAPPING_FOR_DYNAMIC_FIELDS"
				: "REQUEST_MAINTENANCE_TEMPLATE_MAPPING_FOR_DYNAMIC_FIELDS";
		// For request adds and updates the bean's template id is used, or the id looked up from
		// its template name.
		if ((EntityOperation.ADD.equals(apiRequest.operation) || EntityOperation.UPDATE.equals(apiRequest.operation))
				&& "request".equals(apiRequest.entity.getName()) && apiRequest.inputData != null
				&& apiRequest.inputData.getCurrentBeanObject() != null) {
			WorkOrder woBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();
			Long templateId = woBean.getTemplateID() != null ? woBean.getTemplateID()
					: woBean.getTemplate() != null && woBean.getTemplate().getName() != null
							? WOTemplateUtil.getInstance().getTemplateId(woBean.getTemplate().getName())
							: null;
			if (templateId != null) {
				if (EntityOperation.UPDATE.equals(apiRequest.operation)) {
					Long requestId = null;
					if (apiRequest.authInfo != null && apiRequest.authInfo.oldBean != null) {
						WorkOrder oldBean = (WorkOrder) apiRequest.authInfo.oldBean;
						// On updates the old template comes from the authorization bean when there
						// is one, otherwise from the stored request, cached per request id under
						// the transient key so repeated lookups in one call do not query again.
						if (!templateId.equals(oldBean.getTemplateID())) {
							return new Long[] { templateId, oldBean.getTemplateID() };
						}
					} else if (apiRequest.entityId != null){
						requestId = apiRequest.entityId;
					}
					if (requestId != null) {
						HashMap<Long, Long> requestTemplateIdMapping = (HashMap<Long, Long>) apiRequest.getTransientValue(transientKey);
						if (requestTemplateIdMapping == null || requestTemplateIdMapping.get(requestId) == null) {
							requestTemplateIdMapping = requestTemplateIdMapping == null ? new HashMap<>() : requestTemplateIdMapping;
							requestTemplateIdMapping.put(requestId, WOTemplateUtil.getInstance().getTemplateForWorkOrder(requestId.toString()));
							apiRequest.setTransientValue(transientKey, requestTemplateIdMapping);
						}
						if (!templateId.equals(requestTemplateIdMapping.get(requestId))) {
							return new Long[] { templateId, requestTemplateIdMapping.get(requestId) };
						}
					}
				}
				return new Long[] { templateId };
			}
		} else if (EntityOperation.ADD.equals(apiRequest.operation) && "request_maintenance".equals(apiRequest.entity.getName()) && 
				apiRequest.inputData != null && apiRequest.inputData.getCurrentBeanObject() != null) {
			EntityBeanObject maintenanceBean = apiRequest.inputData.getCurrentBeanObject();
			// Maintenance adds take the template by id, or by name when no id is given.
			if (maintenanceBean.has("template") && maintenanceBean.get("template") instanceof JSONObject) {
				EntityBeanObject templateObject = maintenanceBean.getEntityBeanObject("template");
				if (templateObject.has("id")) {
					return new Long[] { templateObject.getId().longValue() };
				} else if (templateObject.has("name") && !templateObject.isNull("name")) {
					return new Long[] { WOTemplateUtil.getInstance().getTemplateId(templateObject.getString("name")) };
				}
			}
		 
		}
		if (apiRequest.inputData != null && apiRequest.inputData.getInputJSON() != null) {
			JSONObject inputJSON = apiRequest.inputData.getInputJSON();
			// Next the input's top-level "template" id is used, then the stored template of the
			// request in the URL or the current entity, cached the same way.
			if (inputJSON.has("template") && inputJSON.get("template") instanceof JSONObject) {
				return new Long[] {
						Long.valueOf(inputJSON.getJSONObject("template").get("id").toString()) };
			}
		}
		if (apiRequest.entityId != null || (apiRequest.inputData != null && apiRequest.inputData.getCurrentEntityID() != null)) {
			Long entityId = apiRequest.entityId != null ? apiRequest.entityId : apiRequest.inputData.getCurrentEntityID();
			HashMap<Long, Long> requestTemplateIdMapping = (HashMap<Long, Long>) apiRequest.getTransientValue(transientKey);
			if (requestTemplateIdMapping == null || requestTemplateIdMapping.get(entityId) == null) {
				requestTemplateIdMapping = requestTemplateIdMapping == null ? new HashMap<>() : requestTemplateIdMapping;
				Long templateId = "request".equals(apiRequest.entity.getName())
						? WOTemplateUtil.getInstance().getTemplateForWorkOrder(entityId.toString())
						: (Long) WorkOrderUtil.getInstance().getRequestValue("SWorkOrder", "TEMPLATEID", entityId, "WORKORDERID");
				requestTemplateIdMapping.put(entityId, templateId);
				apiRequest.setTransientValue(transientKey, requestTemplateIdMapping);
			}
			return new Long[] { requestTemplateIdMapping.get(entityId) };
		}
		// A new request without any template information falls back to the default template.
		if (EntityOperation.ADD.equals(apiRequest.operation) && "request".equals(apiRequest.entity.getName())
				&& apiRequest.inputData != null && apiRequest.inputData.getCurrentBeanObject() != null) {
			WorkOrder woBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();
			if (woBean.getTemplateID() == null && (woBean.getTemplate() == null || woBean.getTemplate().getName() == null)) {
				return new Long[] { WOTemplateUtil.getInstance().getDefaultTemplateID() };
			}
		}
		return null;
	}

	public Set<String> getTemplateFieldKeys(APIRequest apiRequest, Long templateId) throws Exception {
		if (apiRequest == null || templateId == null) {
			return new HashSet<>();
		}
		// Template field keys are cached on the request per template id, so repeated dynamic-field
		// lookups in one call read the template only once. An unknown request or template gives an
		// empty set.
		String transientKey = "TEMPLATE_FIELDS_FOR_" + templateId;
		Set<String> templateFieldsSet = (Set) apiRequest.getTransientValue(transientKey);
		if (templateFieldsSet == null) {
			JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, "view", "Technician");
			templateFieldsSet = templateFields.keySet();
			apiRequest.setTransientValue(transientKey, templateFieldsSet);
		}
		return templateFieldsSet;
	}

	public String getAPIURLPath(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean,
			String parentEntityPluralName) {
		// Builds the request path, for example id 42 with a metainfo operation gives
		// "/requests/42/_metainfo". Without a bean id the path stays "/requests".
		String url = "/requests";
		if (bean != null && bean.getId() != null) {
			url += "/" + bean.getId();
		}
		if (WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.METAINFO.equals(operationType)) {
			url += "/_metainfo";
		}
		return url;
	}

	@Override
	protected Object getNameForReferEntity(Object value, Field field) throws Exception {
		// Fields of child_request_association return the raw value instead of a name lookup. Every
		// other field uses the superclass.
		if (field == null || field.getEntity() == null || !"child_request_association".equalsIgnoreCase(field.getEntity().getName())) {
			return super.getNameForReferEntity(value, field);
		}
		return value;
	}

	@Override
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
		Criteria fieldCriteria = null;
		// For technician fields the AI agent flag on the thread is set from AIUtil while the
		// criteria are built, and the previous value is put back in finally, even if building
		// throws.
		boolean isAiAgentEnabled = MDHThreadLocal.isAIAgentEnabled();
		try {
			if ("technician".equals(field.getEntity().getName()) || "technician".equals(field.getName())) {
				MDHThreadLocal.setAIAgentEnabled(AIUtil.isZiaAgentEnabled());
			}
			fieldCriteria = super.getCriteriaForField(field, val, comparator);
		} catch (Exception e) {
			throw e;
		} finally {
			MDHThreadLocal.setAIAgentEnabled(isAiAgentEnabled);
		}
		return fieldCriteria;
	}

	protected ListResponse handleHistoryGet(ListInfo input, Long entityId, NavigationInfo navigationInfo) {
		// Fetches request history through RequestHistoryUtils. The thread-local isFromRequestForm
		// flag is set for the fetch and removed in finally so it cannot affect later calls on the
		// same thread.
		EntityMessages em = new EntityMessages();
		try {
			JSONObject inputListInfoJson = input != null ? input.getListInfo() : null;
			APIContext.getThreadLocal().put("isFromRequestForm", true);
			JSONObject historyResponse = RequestHistoryUtils.getInstance().getRequestHistoryResponse(entityId, inputListInfoJson);

			JSONArray historyArr = historyResponse.optJSONArray("history");
			historyArr = historyArr != null ? historyArr : new JSONArray();

			// Build ListInfo from returned metadata, or fall back to a new one
			JSONObject responseListInfo = historyResponse.optJSONObject("list_info");
			// Paging info is taken from the history response when it has any, otherwise a new
			// empty ListInfo is used. The count reported is the size of the returned array.
			ListInfo listInfo = responseListInfo != null ? new ListInfo(responseListInfo) : new ListInfo();

			em.addLocalizedSuccessMessage("sdp.api.operation.success");
			return new ListResponse("history", historyArr, listInfo, em, historyArr.length(), false);
		} catch (Exception ex) {
			// On any failure the response is an empty history list with the failure attached,
			// never an exception.
			logger.log(Level.SEVERE, "Error while fetching request history for request : " + entityId, ex);
			em.addFailure(ex);
			ListResponse errorResponse = new ListResponse("history", new JSONArray(), input, em, 0, false);
			return errorResponse;
		} finally {
			APIContext.getThreadLocal().remove("isFromRequestForm");
		}
	}

}
