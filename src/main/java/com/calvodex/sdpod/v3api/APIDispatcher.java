/*
 * Runs v3 API calls. invokeInternal builds an APIRequest from a path, entity name, ids and input
 * in many forms. It resolves the entity, record, navigation and convenience operation, then passes
 * the request to invoke. invoke fills in defaults, pushes the call onto APIContext, runs the
 * entity's handler and pops it. It then makes sure the request always ends with a response and a
 * result, turning any exception or missing answer into a failure response instead of throwing.
 */
package com.calvodex.sdpod.v3api;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;

/**
 * Runs v3 API calls: the API servlet and the program's own (internal) calls both come here. The
 * call's entity handler (named in the metadata) runs it with the call as the current one in
 * APIContext; its answer is left in the request (er, result), a failure included.
 */
public class APIDispatcher
{
	private static Logger logger = Logger.getLogger(APIDispatcher.class.getName());

	/**
	 * If a bare input object has any of these keys, a GET without an id treats the object as
	 * list_info.
	 */
	private static final String[] LIST_INFO_KEYS = {"row_count", "start_index", "page", "sort_field", "sort_order", "search_fields", "search_criteria", "filter_by", "fields_required", "get_total_count", "search_string", "group_by"};

	private APIDispatcher()
	{
	}

	/**
	 * Runs a prepared call. The request always comes back with er and result set.
	 */
	public static APIRequest invoke(APIRequest request)
	{
		// Without an entity the handler never runs and nothing is pushed. The call fails with
		// 4007.
		if(request.entity == null)
		{
			return fail(request, new SDPAPIException("sdp.api.error.4007", 4007));
		}
		if(request.userId == null)
		{
			request.userId = APIContext.getLoggedInUserId();
		}
		// The handler always gets input data, never null.
		if(request.inputData == null)
		{
			request.inputData = new InputData(request.entity, null);
		}
		// The call is pushed just before the handler runs and popped in finally. This keeps
		// APIContext's stack right even when the handler throws.
		APIContext.push(request);
		try
		{
			APIHandler handler = request.entity.getHandlerInstance();
			handler.handleAPICall(request);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "API call failed: " + request, e);
			// Exceptions are not rethrown. They become the call's failure response.
			fail(request, e);
		}
		finally
		{
			APIContext.pop(request);
		}
		// A handler that set no response gets a 4000 failure.
		if(request.er == null)
		{
			fail(request, new SDPAPIException("sdp.api.error.4000", 4000));
		}
		// A handler that set only er gets a result wrapping it.
		if(request.result == null)
		{
			request.result = new APIResult(request.er);
		}
		return request;
	}

	/**
	 * Replaces any er and result already on the request with a response holding only this failure.
	 */
	private static APIRequest fail(APIRequest request, Exception e)
	{
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(request.entity);
		er.addMessages(new EntityMessages().addFailure(e));
		request.er = er;
		request.result = new APIResult(er);
		return request;
	}

	/**
	 * Makes and runs an internal call.
	 *
	 * @param entityName the entity (name or alias); may be null when the path names it
	 * @param path the API path of the call (with or without "/api/v3"), giving the navigation,
	 *        record id and convenience operation; may be null
	 * @param navigationInfo the navigation, when not given by the path; may be null
	 * @param operation ADD, GET, UPDATE or DELETE
	 * @param ids the record id (Long) or ids (Long[]) of the call; null for lists and adds or
	 *        when the path names the record
	 * @param input the input_data: a JSONObject ({"request": {...}}, {"list_info": {...}}), a bean
	 *        of the entity, a list_info object, or a JSONArray of beans; may be null
	 * @param convenienceOperation the convenience operation, when not given by the path
	 * @param convenienceParam its parameter
	 * @param userId the user the call runs as; null for the current user
	 * @param skipAuthorization whether isAuthorized is skipped
	 * @param skipValidation whether field validation is skipped
	 * @param fromClient whether the call counts as made by a client (read-only fields ignored)
	 * @param transientValues values passed along with the call (getTransientValue); may be null
	 * @return the call, with its answer in er and result
	 */
	public static APIRequest invokeInternal(String entityName, String path, NavigationInfo navigationInfo, EntityOperation operation, Object ids, Object input, String convenienceOperation, String convenienceParam, Long userId, boolean skipAuthorization, boolean skipValidation, boolean fromClient, Map transientValues)
	{
		// Same call with no separate bean.
		return invokeInternal(entityName, path, navigationInfo, operation, ids, input, null, convenienceOperation, convenienceParam, userId, skipAuthorization, skipValidation, fromClient, transientValues);
	}

	/**
	 * As invokeInternal above, with the record of an add or update given apart from the input
	 * data (bean; null when none).
	 */
	public static APIRequest invokeInternal(String entityName, String path, NavigationInfo navigationInfo, EntityOperation operation, Object ids, Object input, EntityBeanObject bean, String convenienceOperation, String convenienceParam, Long userId, boolean skipAuthorization, boolean skipValidation, boolean fromClient, Map transientValues)
	{
		APIRequest request = new APIRequest();
		request.isInternalReq = true;
		request.operation = operation;
		request.userId = userId != null ? userId : APIContext.getLoggedInUserId();
		request.requestPolicy.skipAuthorization = skipAuthorization;
		request.requestPolicy.skipValidation = skipValidation;
		request.requestPolicy.fromClient = fromClient;
		// Keys are stored by their text, so a null key is stored as "null".
		if(transientValues != null)
		{
			for(Object key : transientValues.keySet())
			{
				request.setTransientValue(String.valueOf(key), transientValues.get(key));
			}
		}
		try
		{
			URIParseResult parsed = null;
			// A blank path counts as no path.
			if(path != null && !path.trim().isEmpty())
			{
				parsed = EntityLocator.parse(path);
				request.reqPath = parsed.path;
				request.firstTokenInPath = parsed.firstTokenInPath;
			}
			// An explicit entity name takes precedence over the entity the path names.
			Entity entity = entityName != null ? Entity.getByName(entityName) : (parsed != null ? parsed.entity : null);
			if(entity == null)
			{
				throw new SDPAPIException("sdp.api.error.4007", 4007);
			}
			request.entity = entity;
			request.uriParseResult = parsed;
			request.navigationInfo = navigationInfo != null ? navigationInfo : (parsed != null ? parsed.navigationInfo : null);
			// The path's record id is used only when the path names the same entity as the call. A
			// path that names a parent record does not supply the id.
			if(parsed != null && parsed.entity == entity && parsed.entityId != null)
			{
				request.entityId = parsed.entityId;
			}
			// A one-element array becomes entityId and a longer one becomes entityIds. An empty
			// array sets neither. Explicit ids override the path's id.
			if(ids instanceof Long[])
			{
				Long[] idArr = (Long[]) ids;
				if(idArr.length == 1)
				{
					request.entityId = idArr[0];
				}
				else if(idArr.length > 1)
				{
					request.entityIds = idArr;
				}
			}
			else if(ids != null)
			{
				request.entityId = EntityBeanObject.toLong(ids);
			}
			// Only an explicitly given convenience operation is normalized; one taken from the
			// path is used as parsed.
			request.convenienceOperationName = convenienceOperation != null ? normalizeOperation(convenienceOperation) : (parsed != null ? parsed.convenienceOperationName : null);
			request.convenienceOperationParam = convenienceParam != null ? convenienceParam : (parsed != null ? parsed.convenienceOperationParam : null);
			// noId is true only when no id was resolved, which allows a GET's input to be wrapped
			// as list_info.
			request.inputData = toInputData(entity, operation, request.entityId == null && request.entityIds == null, input);
			if(bean != null)
			{
				// A bean of another entity is converted to a bean of the call's entity before it
				// replaces the input's bean.
				request.inputData.setEntityBeanObject(bean.getEntity() == entity ? bean : EntityBeanObject.getNewBeanObject(entity, bean));
			}
			request.inputData.setEntityId(request.entityId);
			// Calls made without a path get a parse result built from the resolved values.
			// APIContext.getURIContext then returns it just as it would for a call made through a
			// path.
			if(request.uriParseResult == null)
			{
				URIParseResult context = new URIParseResult();
				context.entity = entity;
				context.entityId = request.entityId;
				context.navigationInfo = request.navigationInfo;
				context.convenienceOperationName = request.convenienceOperationName;
				context.convenienceOperationParam = request.convenienceOperationParam;
				context.firstTokenInPath = request.firstTokenInPath;
				request.uriParseResult = context;
			}
		}
		catch(Exception e)
		{
			// If anything fails while the call is built, the call comes back as a failure without
			// running the handler.
			return fail(request, e);
		}
		return invoke(request);
	}

	/**
	 * A default operation's name without its leading underscore ("_metainfo" is "metainfo").
	 */
	public static String normalizeOperation(String name)
	{
		// Names that are not default operations are returned unchanged.
		PreDefaultEntityHandler.DefaultOperations op = PreDefaultEntityHandler.DefaultOperations.getOperation(name);
		return op != null ? op.getOperationName() : name;
	}

	/**
	 * The input data of a call from what the caller passed (see invokeInternal).
	 */
	public static InputData toInputData(Entity entity, EntityOperation operation, boolean noId, Object input)
	{
		// Both Java null and JSON null give empty input.
		if(input == null || input == JSONObject.NULL)
		{
			return new InputData(entity, null);
		}
		if(input instanceof EntityBeanObject)
		{
			InputData data = new InputData(entity, null);
			EntityBeanObject bean = (EntityBeanObject) input;
			if(bean.getEntity() != entity)
			{
				bean = EntityBeanObject.getNewBeanObject(entity, bean);
			}
			data.setEntityBeanObject(bean);
			return data;
		}
		if(input instanceof JSONArray)
		{
			// An array is wrapped under the entity's plural name, giving {"<plural>": [...]}.
			return new InputData(entity, new JSONObject().put(entity.getPluralName(), input));
		}
		// Other objects are parsed from their text. Unparsable text throws, and invokeInternal
		// turns that into a failure response.
		JSONObject json = input instanceof JSONObject ? (JSONObject) input : new JSONObject(input.toString());
		// Example: a GET with no id and input {"row_count": 10} becomes {"list_info":
		// {"row_count": 10}}. The same input with an id, or with ADD, is kept as given.
		if(EntityOperation.GET.equals(operation) && noId && !json.has("list_info") && looksLikeListInfo(json))
		{
			json = new JSONObject().put("list_info", json);
		}
		return new InputData(entity, json);
	}

	private static boolean looksLikeListInfo(JSONObject json)
	{
		// One list_info key is enough.
		for(String key : LIST_INFO_KEYS)
		{
			if(json.has(key))
			{
				return true;
			}
		}
		return false;
	}
}
