package com.calvodex.sdpod.v3api;

import java.util.HashMap;
import java.util.Map;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * One v3 API call: who makes it, on which entity and record, the operation, the input, where the
 * record sits below other records, the convenience operation, how it is to be run, values passed
 * along with it (transient values), and, once run, its answer (er, and result holding er).
 */
public class APIRequest
{
	public Long userId;
	public Entity entity;
	public Long entityId;
	public Long[] entityIds;
	public EntityOperation operation;
	public InputData inputData;
	public NavigationInfo navigationInfo;
	public String convenienceOperationName;
	public String convenienceOperationParam;
	public RequestPolicy requestPolicy = new RequestPolicy();
	public AuthInfo authInfo;
	public boolean isInternalReq;
	public String firstTokenInPath;
	public String reqPath;
	public EntityOrRelationshipResponse er;
	public APIResult result;
	public URIParseResult uriParseResult;

	public static final String CLIENT_WEB = "web";
	public static final String CLIENT_MOBILE = "mobile";

	private final Map<String, Object> transientValues = new HashMap<>();
	private String clientType;
	private boolean txnEnded;

	public APIRequest()
	{
		transientValues.put("from_custom_function", Boolean.FALSE);
	}

	/**
	 * A call on the entity of the input data, made by the current user (the user of the API call
	 * in progress, else the signed-in user).
	 *
	 * @param operation an EntityOperation, or its name
	 */
	public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, boolean isInternal, Object operation)
	{
		APIRequest request = new APIRequest();
		request.inputData = inputData != null ? inputData : new InputData();
		request.entity = request.inputData.getEntity();
		request.entityId = request.inputData.getEntityId();
		request.navigationInfo = navigationInfo;
		request.isInternalReq = isInternal;
		request.requestPolicy.fromClient = !isInternal;
		if(operation instanceof EntityOperation)
		{
			request.operation = (EntityOperation) operation;
		}
		else if(operation != null)
		{
			request.operation = EntityOperation.valueOf(operation.toString().toUpperCase());
		}
		request.userId = APIContext.getLoggedInUserId();
		return request;
	}

	/**
	 * Runs an internal call through the dispatcher of the API servlet (APIDispatcher) and returns
	 * it with its answer (er, result).
	 *
	 * @param path the path below /api/v3 (e.g. "/requests/5/notifications"), possibly ending
	 *        with a convenience operation; it names the entity, record and navigation
	 * @param inputData the input_data JSON (null when none)
	 * @param bean the record to add or update (null when none)
	 * @param ids the records of a call on several records (null when none)
	 * @param trackKeys when true the bean's keys are the fields the user gave, else none is
	 * @param transientValues values set on the request before it is handled (null when none)
	 */
	public static APIRequest invokeInternalCall(String path, EntityOperation operation, org.json.JSONObject inputData, EntityBeanObject bean, Long[] ids, Long userId, boolean skipAuthorization, boolean skipBasicValidation, boolean fromClient, boolean trackKeys, Map<String, Object> transientValues) throws Exception
	{
		return invokeInternalCall(path, operation, inputData, bean, ids, userId, skipAuthorization, skipBasicValidation, fromClient, trackKeys, transientValues, null);
	}

	/**
	 * As invokeInternalCall above, with the parameter of the path's convenience operation (null
	 * when none).
	 */
	public static APIRequest invokeInternalCall(String path, EntityOperation operation, org.json.JSONObject inputData, EntityBeanObject bean, Long[] ids, Long userId, boolean skipAuthorization, boolean skipBasicValidation, boolean fromClient, boolean trackKeys, Map<String, Object> transientValues, String convenienceParam) throws Exception
	{
		if(bean != null)
		{
			bean.setUserGivenFields(trackKeys ? bean.keySet() : null);
		}
		return APIDispatcher.invokeInternal(null, path, null, operation, ids, inputData, bean, null, convenienceParam, userId, skipAuthorization, skipBasicValidation, fromClient, transientValues);
	}

	/**
	 * Ends the database work of the call: what the call does afterwards is kept even if the call
	 * then fails.
	 */
	public void endTxn()
	{
		txnEnded = true;
	}

	public boolean isTxnEnded()
	{
		return txnEnded;
	}

	/**
	 * The name the entity (or relationship) of the call goes by in requests and answers, e.g.
	 * "approval" for the approvals of a request's levels.
	 */
	public String getEntityOrRelationshipName()
	{
		return entity == null ? null : entity.getResponseName();
	}

	public Object getTransientValue(String key)
	{
		return transientValues.get(key);
	}

	public void setTransientValue(String key, Object value)
	{
		transientValues.put(key, value);
	}

	public Map<String, Object> getTransientValues()
	{
		return transientValues;
	}

	/**
	 * True for a call on several records at once.
	 */
	public boolean isBulkOperation()
	{
		return entityIds != null && entityIds.length > 1;
	}

	public void setClientType(String clientType)
	{
		this.clientType = clientType;
	}

	public boolean isFromMobileClient()
	{
		return CLIENT_MOBILE.equals(clientType);
	}

	public boolean isFromWebClient()
	{
		return CLIENT_WEB.equals(clientType);
	}

	/**
	 * True for a call the program makes itself, not one received by the API servlet.
	 */
	public boolean isInternalCall()
	{
		return isInternalReq;
	}

	/**
	 * True for a call made for a part of another call (see SubApiRequest).
	 */
	public boolean isSubRequest()
	{
		return false;
	}

	public boolean isUserInRole(String role)
	{
		return ServiceDeskUtil.getInstance().isUserContainsRole(role, userId);
	}

	@Override
	public String toString()
	{
		return operation + " " + (reqPath != null ? reqPath : (entity != null ? entity.getPath() : "?")) + (entityId != null ? " id=" + entityId : "") + (convenienceOperationName != null ? " op=" + convenienceOperationName : "") + " user=" + userId;
	}

	/**
	 * A call made while handling another call (its parent), sharing the parent's user and
	 * policy, e.g. deleting the approvals of an approval level that is deleted.
	 */
	public static class SubApiRequest extends APIRequest
	{
		private final APIRequest parentRequest;

		public SubApiRequest(APIRequest parentRequest)
		{
			this.parentRequest = parentRequest;
			if(parentRequest != null)
			{
				this.userId = parentRequest.userId;
				this.isInternalReq = true;
				this.requestPolicy.skipAuthorization = parentRequest.requestPolicy.skipAuthorization;
				this.requestPolicy.skipValidation = parentRequest.requestPolicy.skipValidation;
				this.requestPolicy.fromClient = parentRequest.requestPolicy.fromClient;
				this.firstTokenInPath = parentRequest.firstTokenInPath;
				this.getTransientValues().putAll(parentRequest.getTransientValues());
			}
		}

		public APIRequest getParentRequest()
		{
			return parentRequest;
		}

		@Override
		public boolean isSubRequest()
		{
			return true;
		}
	}
}
