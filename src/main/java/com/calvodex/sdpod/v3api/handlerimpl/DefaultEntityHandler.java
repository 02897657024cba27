package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.transformer.EntityTransformer;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;

/**
 * The generic handler of a v3 API entity, driven by the entity's metadata: get one record, list
 * records (list_info paging, sorting, search_fields, search_criteria, filter_by, search_string),
 * add, edit, delete, move to trash and restore, metainfo, allowed values of a field, history, and
 * the conversion between the DataObject of a record and its bean. Entity handlers extend it and
 * override the steps they change.
 *
 * A call runs through handleAPICall: the operation and convenience operation choose the step,
 * authorization (isAuthorized) and validation (the entity's validator) run before anything is
 * written, and the answer is left in the request (er, result).
 */
public class DefaultEntityHandler extends PreDefaultEntityHandler
{
	private static Logger logger = Logger.getLogger(DefaultEntityHandler.class.getName());

	private static final Pattern DOLLAR_VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");
	private static final String PARTIAL_DATA_CACHE = "V3_PARTIAL_DATA_CACHE";

	public Entity entity;

	private List<EntityListener> listeners;

	public DefaultEntityHandler()
	{
	}

	public DefaultEntityHandler(Entity entity)
	{
		this.entity = entity;
	}

	// ------------------------------------------------------------------------------------------
	// Dispatch
	// ------------------------------------------------------------------------------------------

	@Override
	public void handleAPICall(APIRequest request) throws Exception
	{
		boolean pushed = false;
		if(APIContext.getAPIRequest() != request)
		{
			if(request.userId == null)
			{
				request.userId = APIContext.getLoggedInUserId();
			}
			APIContext.push(request);
			pushed = true;
		}
		try
		{
			if(request.entity == null)
			{
				request.entity = entity;
			}
			if(request.inputData == null)
			{
				request.inputData = new InputData(request.entity, null);
			}
			if(request.inputData.getEntityId() == null)
			{
				request.inputData.setEntityId(request.entityId);
			}
			if(request.authInfo == null)
			{
				request.authInfo = new AuthInfo(request.entity, request.operation, request.navigationInfo);
			}
			APIResult result = null;
			try
			{
				if(request.operation == null)
				{
					throw new SDPAPIException("sdp.api.error.4007", 4007);
				}
				if(request.convenienceOperationName != null)
				{
					authorizeConvenienceOperation(request);
					result = handleOperation(request);
					if(result == null && request.er == null)
					{
						throw new SDPAPIException("sdp.api.error.invalid.operation", 4007);
					}
				}
				else
				{
					switch(request.operation)
					{
						case GET:
							if(request.entityId != null)
							{
								result = getEntity(request.entityId, request);
							}
							else
							{
								result = getListResult(request);
							}
							break;
						case ADD:
							add(request);
							break;
						case UPDATE:
							edit(request);
							break;
						case DELETE:
							result = delete(request);
							break;
						default:
							break;
					}
				}
			}
			catch(Exception e)
			{
				logger.log(e instanceof SDPAPIException ? Level.INFO : Level.SEVERE, "API call failed: " + request, e);
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(request.entity);
				er.addMessages(new EntityMessages().addFailure(e));
				request.er = er;
				result = null;
			}
			if(result == null)
			{
				result = new APIResult(request.er);
			}
			if(request.er == null)
			{
				request.er = result.er;
			}
			request.result = result;
		}
		finally
		{
			if(pushed)
			{
				APIContext.pop(request);
			}
		}
	}

	/**
	 * Runs the convenience operations every entity has (metainfo, allowed values, history, trash,
	 * total count). Other names are first offered to handleWorkflowConvenienceOperation; an
	 * unknown name gives 4007.
	 */
	public APIResult handleOperation(APIRequest request) throws Exception, SDPAPIException
	{
		DefaultOperations op = DefaultOperations.getOperation(request.convenienceOperationName);
		if(op == null)
		{
			APIResult workflowResult = handleWorkflowConvenienceOperation(request);
			if(workflowResult != null)
			{
				return workflowResult;
			}
			throw new SDPAPIException("sdp.api.error.invalid.operation", 4007);
		}
		switch(op)
		{
			case METAINFO:
			{
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("metainfo", "metainfo");
				er.setData(getMetaInfoFor(request));
				er.addMessages(new EntityMessages().addLocalizedSuccessMessage("sdp.api.operation.success"));
				request.er = er;
				return new APIResult(er);
			}
			case ALLOWED_VALUES:
			{
				request.er = getAllowedValues(request);
				return new APIResult(request.er);
			}
			case ALLOWED_VALUES_FOR_FIELDS:
			{
				request.er = getAllowedValuesForFields(request);
				return new APIResult(request.er);
			}
			case HISTORY:
			{
				if(request.entityId == null)
				{
					throw new SDPAPIException("sdp.api.error.4007", 4007);
				}
				request.er = handleHistoryGet(getListInfo(request), request.entityId, request.navigationInfo);
				return new APIResult(request.er);
			}
			case MOVE_TO_TRASH:
				moveToTrash(request);
				return new APIResult(request.er);
			case RESTORE_FROM_TRASH:
				restoreFromTrash(request);
				return new APIResult(request.er);
			case TOTAL_COUNT:
			{
				ListInfo listInfo = getListInfo(request);
				SelectQuery query = getListQuery(listInfo, request);
				long total = getTotalCount(query);
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("list_info", "list_info");
				er.setData(new JSONObject().put("total_count", total));
				er.addMessages(new EntityMessages().addLocalizedSuccessMessage("sdp.api.operation.success"));
				request.er = er;
				return new APIResult(er);
			}
			default:
				throw new SDPAPIException("sdp.api.error.invalid.operation", 4007);
		}
	}

	/**
	 * The convenience operations of workflows on this entity; none by default, so null.
	 */
	public APIResult handleWorkflowConvenienceOperation(APIRequest request)
	{
		return null;
	}

	// ------------------------------------------------------------------------------------------
	// Authorization
	// ------------------------------------------------------------------------------------------

	/**
	 * Whether the call may go on. Unless the request skips authorization, a user needs one of the
	 * roles defined for the operation (none defined: allowed).
	 */
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		if(apiRequest.requestPolicy.skipAuthorization)
		{
			return true;
		}
		if(definedRoles == null || definedRoles.length() == 0)
		{
			return true;
		}
		Long userId = apiRequest.userId;
		for(int i = 0; i < definedRoles.length(); i++)
		{
			if(ServiceDeskUtil.getInstance().isUserContainsRole(definedRoles.getString(i), userId))
			{
				return true;
			}
		}
		return false;
	}

	protected JSONArray getDefinedRoles(Entity ent, EntityOperation operation)
	{
		JSONObject roles = ent == null ? null : ent.getRoles();
		if(roles == null || operation == null)
		{
			return null;
		}
		return roles.optJSONArray(operation.name().toLowerCase());
	}

	/**
	 * The record a call is made under (the parent in the path) must be readable by the user:
	 * its handler is asked for GET of that record.
	 */
	protected void authorizeParent(APIRequest request) throws Exception
	{
		NavigationInfo nav = request.navigationInfo;
		if(request.requestPolicy.skipAuthorization || request.isSubRequest() || nav == null || nav.getParentId() == null || nav.getParentEntity() == null)
		{
			return;
		}
		Entity parent = nav.getParentEntity();
		APIHandler parentHandler = parent.getHandlerInstance();
		if(!(parentHandler instanceof DefaultEntityHandler))
		{
			return;
		}
		AuthInfo parentInfo = new AuthInfo(parent, EntityOperation.GET, nav.getGrandParentInfo());
		parentInfo.referringField = nav.getRefField();
		EntityBeanObject parentBean = EntityBeanObject.getNewBeanObject(parent);
		parentBean.setId(nav.getParentId());
		if(!((DefaultEntityHandler) parentHandler).isAuthorized(parentInfo, getDefinedRoles(parent, EntityOperation.GET), parentBean, request))
		{
			throw new SDPAPIException("sdp.api.error.4002", 4002);
		}
	}

	/**
	 * Asks isAuthorized about the call: 4002 when refused.
	 */
	protected void authorize(APIRequest request, EntityOperation operation, EntityBeanObject eob, EntityBeanObject oldBean, boolean isGetList) throws Exception
	{
		if(request.requestPolicy.skipAuthorization)
		{
			return;
		}
		authorizeParent(request);
		AuthInfo info = request.authInfo != null ? request.authInfo : new AuthInfo();
		info.originalEntity = entity;
		info.originalEntityOperation = operation;
		info.parentInfo = request.navigationInfo;
		info.isGetList = isGetList;
		info.oldBean = oldBean;
		info.operationName = request.convenienceOperationName;
		request.authInfo = info;
		if(!isAuthorized(info, getDefinedRoles(entity, operation), eob, request))
		{
			throw new SDPAPIException("sdp.api.error.4002", 4002);
		}
	}

	/**
	 * Authorization of a convenience operation. For allowed values the handler of the entity that
	 * holds the field decides (with the field as referring field); for the others this handler,
	 * with the operation name in the AuthInfo.
	 */
	protected void authorizeConvenienceOperation(APIRequest request) throws Exception
	{
		if(request.requestPolicy.skipAuthorization)
		{
			return;
		}
		DefaultOperations op = DefaultOperations.getOperation(request.convenienceOperationName);
		NavigationInfo nav = request.navigationInfo;
		if(op == DefaultOperations.ALLOWED_VALUES && nav != null && nav.getParentEntity() != null)
		{
			Entity referring = nav.getParentEntity();
			APIHandler handler = referring.getHandlerInstance();
			AuthInfo info = new AuthInfo(referring, EntityOperation.GET, nav.getGrandParentInfo());
			info.referringField = nav.getRefField();
			info.isGetList = true;
			request.authInfo = info;
			EntityBeanObject referringBean = null;
			if(nav.getParentId() != null)
			{
				referringBean = EntityBeanObject.getNewBeanObject(referring);
				referringBean.setId(nav.getParentId());
			}
			if(handler instanceof DefaultEntityHandler && !((DefaultEntityHandler) handler).isAuthorized(info, getDefinedRoles(referring, EntityOperation.GET), referringBean, request))
			{
				throw new SDPAPIException("sdp.api.error.4002", 4002);
			}
			return;
		}
		authorizeParent(request);
		AuthInfo info = new AuthInfo(entity, request.operation, nav);
		info.operationName = request.convenienceOperationName;
		info.isGetList = request.entityId == null && request.operation == EntityOperation.GET && (op == DefaultOperations.TOTAL_COUNT);
		request.authInfo = info;
		EntityBeanObject eob = request.inputData.getBeanObjectInInput();
		if(eob == null && request.entityId != null)
		{
			eob = EntityBeanObject.getNewBeanObject(entity);
		}
		if(eob != null && request.entityId != null && eob.getId() == null)
		{
			eob.setId(request.entityId);
		}
		if(!isAuthorized(info, getDefinedRoles(entity, request.operation), eob, request))
		{
			throw new SDPAPIException("sdp.api.error.4002", 4002);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Get one record
	// ------------------------------------------------------------------------------------------

	/**
	 * GET of one record: its bean becomes the answer's data once the user is allowed to see it.
	 */
	public APIResult getEntity(Long id, APIRequest apiRequest)
	{
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity);
		EntityMessages em = new EntityMessages();
		try
		{
			validateParentOfRecord(apiRequest, id);
			if(!isValidEntity(new Long[]{id}))
			{
				throw new SDPAPIException("sdp.api.error.4007", 4007);
			}
			apiRequest.inputData.setCurrentEntityID(id);
			EntityBeanObject bean = get(apiRequest);
			if(bean == null)
			{
				throw new SDPAPIException("sdp.api.error.4007", 4007);
			}
			authorize(apiRequest, EntityOperation.GET, bean, null, false);
			er.setData(bean);
			em.addLocalizedSuccessMessage("sdp.api.operation.success");
		}
		catch(Exception e)
		{
			em.addFailure(e);
		}
		er.addMessages(em);
		apiRequest.er = er;
		return new APIResult(er);
	}

	/**
	 * The bean of the record the request is on (its current id), or null when there is none.
	 */
	public EntityBeanObject get(APIRequest apiRequest) throws Exception
	{
		Long id = apiRequest.inputData != null && apiRequest.inputData.getCurrentEntityID() != null ? apiRequest.inputData.getCurrentEntityID() : apiRequest.entityId;
		if(id == null)
		{
			return null;
		}
		DataObject dobj = getEntityDO(id);
		if(dobj == null || !dobj.containsTable(entity.getTableName()))
		{
			return null;
		}
		return get(id, dobj);
	}

	/**
	 * The bean of a record from its DataObject.
	 */
	public EntityBeanObject get(Long id, DataObject dobj) throws Exception
	{
		APIRequest request = APIContext.getAPIRequest();
		return (EntityBeanObject) convertToJSON(request, dobj);
	}

	/**
	 * The rows of one record, in all the entity's tables.
	 */
	public DataObject getEntityDO(Long id) throws Exception
	{
		return DataAccessUtil.getInstance().get(getSelectQueryForEntityGet(id));
	}

	/**
	 * Every column of every table of the entity, for the record of this id.
	 */
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception
	{
		SelectQuery query = buildBaseQuery(entity);
		for(Object table : entity.getAllTables())
		{
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
		Criteria crit = new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), id, 0);
		Criteria fixed = getFixedValueCriteria(entity);
		query.setCriteria(fixed != null ? crit.and(fixed) : crit);
		return query;
	}

	/**
	 * The base table of an entity joined to its other tables, with no columns selected.
	 */
	protected static SelectQuery buildBaseQuery(Entity ent)
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(ent.getTableName()));
		for(Entity.EntityTable table : ent.getTables())
		{
			query.addJoin(new Join(table.getFromTable(), table.getTableName(), table.getFromColumns(), table.getColumns(), table.getJoinType()));
		}
		return query;
	}

	protected static Criteria getFixedValueCriteria(Entity ent)
	{
		JSONObject fixed = ent.getFixedValues();
		Criteria crit = null;
		if(fixed != null)
		{
			for(String key : fixed.keySet())
			{
				String[] tableColumn = key.split("\\.");
				Criteria c = new Criteria(Column.getColumn(tableColumn[0], tableColumn[1]), fixed.get(key), 0);
				crit = crit == null ? c : crit.and(c);
			}
		}
		return crit;
	}

	/**
	 * True when every id is a record of the entity.
	 */
	public boolean isValidEntity(Long[] ids) throws Exception
	{
		if(ids == null || ids.length == 0)
		{
			return false;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable(entity.getTableName()));
		query.addSelectColumn(Column.getColumn(entity.getTableName(), entity.getIdColumn()));
		query.setCriteria(new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), ids, 8));
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		Set<Long> found = new LinkedHashSet<>();
		Iterator rows = dobj.getRows(entity.getTableName());
		while(rows != null && rows.hasNext())
		{
			Object value = ((Row) rows.next()).get(entity.getIdColumn());
			Long id = EntityBeanObject.toLong(value);
			if(id != null)
			{
				found.add(id);
			}
		}
		return found.containsAll(Arrays.asList(ids));
	}

	/**
	 * For a call under another record (/requests/5/notes/7), the record must belong to that
	 * parent: 4007 otherwise.
	 */
	protected void validateParentOfRecord(APIRequest request, Long id) throws Exception
	{
		NavigationInfo nav = request.navigationInfo;
		Field link = entity.getParentLinkField();
		if(nav == null || nav.getParentId() == null || link == null || link.getColumnName() == null || id == null)
		{
			return;
		}
		SelectQuery query = buildBaseQuery(entity);
		query.addSelectColumn(Column.getColumn(entity.getTableName(), entity.getIdColumn()));
		query.setCriteria(new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), id, 0).and(new Criteria(Column.getColumn(link.getTableName(), link.getColumnName()), nav.getParentId(), 0)));
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		if(dobj == null || !dobj.containsTable(entity.getTableName()))
		{
			throw new SDPAPIException("sdp.api.error.4007", 4007);
		}
	}

	/**
	 * A record (the parent in the path) must exist before a sub-record is added under it.
	 */
	protected void validateParentExists(APIRequest request) throws Exception
	{
		NavigationInfo nav = request.navigationInfo;
		if(nav == null || nav.getParentId() == null || nav.getParentEntity() == null)
		{
			return;
		}
		APIHandler parentHandler = nav.getParentEntity().getHandlerInstance();
		if(parentHandler instanceof DefaultEntityHandler && !((DefaultEntityHandler) parentHandler).isValidEntity(new Long[]{nav.getParentId()}))
		{
			throw new SDPAPIException("sdp.api.error.4007", 4007);
		}
	}

	// ------------------------------------------------------------------------------------------
	// DataObject to bean
	// ------------------------------------------------------------------------------------------

	/**
	 * The bean of the record held by the DataObject: each field's value read from its table and
	 * column, references as the referred record's partial data, dates as value/display_value.
	 */
	protected Object convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception
	{
		EntityBeanObject bean = entity.getNewBeanObject();
		Row baseRow = dobj.getFirstRow(entity.getTableName());
		if(baseRow == null)
		{
			return bean;
		}
		for(Field field : entity.getFields())
		{
			Object value = readFieldValue(field, dobj, apiRequest);
			if(value != null)
			{
				bean.put(field.getName(), value);
			}
		}
		return bean;
	}

	/**
	 * The API value of a field in a record's DataObject, or null when the field is not stored.
	 */
	protected Object readFieldValue(Field field, DataObject dobj, APIRequest apiRequest) throws Exception
	{
		switch(field.getFieldType())
		{
			case CHILD:
				return null;
			case GROUP:
			{
				JSONObject group = new JSONObject();
				for(Field sub : field.getSubFields())
				{
					Object value = readFieldValue(sub, dobj, apiRequest);
					if(value != null)
					{
						group.put(sub.getName(), value);
					}
				}
				return group.length() == 0 ? null : group;
			}
			case UDF:
			{
				Map<String, Field> dynamic = getDynamicFields(field);
				if(dynamic == null || dynamic.isEmpty())
				{
					return null;
				}
				JSONObject udf = new JSONObject();
				for(Field dyn : dynamic.values())
				{
					Object value = readFieldValue(dyn, dobj, apiRequest);
					udf.put(dyn.getName(), value == null ? JSONObject.NULL : value);
				}
				return udf;
			}
			default:
				break;
		}
		if(field.getColumnName() == null || field.getTableName() == null)
		{
			return null;
		}
		Row row = dobj.getFirstRow(field.getTableName());
		if(row == null)
		{
			return JSONObject.NULL;
		}
		Object raw = row.get(field.getColumnName());
		return toAPIValue(field, raw);
	}

	/**
	 * The API form of a stored column value of the field.
	 */
	protected Object toAPIValue(Field field, Object raw) throws Exception
	{
		if(raw == null)
		{
			return field.getFieldType() == FieldType.BOOLEAN ? Boolean.FALSE : JSONObject.NULL;
		}
		if(field.isIdentifier())
		{
			return raw.toString();
		}
		switch(field.getFieldType())
		{
			case ENTITY:
			{
				Long refId = EntityBeanObject.toLong(raw);
				if(refId == null || field.getRefEntity() == null)
				{
					return JSONObject.NULL;
				}
				EntityBeanObject partial = getPartialDataOf(field.getRefEntity(), refId);
				return partial == null ? JSONObject.NULL : partial;
			}
			case DATE:
			case DATETIME:
			{
				Long millis = EntityBeanObject.toLong(raw);
				if(millis == null || millis <= 0)
				{
					return JSONObject.NULL;
				}
				return EntityTransformer.getDateValue(millis, field.getFieldType());
			}
			case BOOLEAN:
				return raw instanceof Boolean ? raw : Boolean.valueOf(raw.toString());
			case LONG:
			case INTEGER:
				return raw instanceof Boolean ? (((Boolean) raw) ? 1 : 0) : raw;
			case DOUBLE:
				return raw;
			default:
				if(field.getDisplayType() != null && "Email List".equals(field.getDisplayType()))
				{
					JSONArray list = new JSONArray();
					for(String address : raw.toString().split("[,;]"))
					{
						if(!address.trim().isEmpty())
						{
							list.put(new JSONObject().put("email_id", address.trim()));
						}
					}
					return list;
				}
				return raw.toString();
		}
	}

	/**
	 * The partial data of a record of another entity, kept for the rest of the call.
	 */
	protected EntityBeanObject getPartialDataOf(Entity refEntity, Long refId) throws Exception
	{
		APIRequest request = APIContext.getAPIRequest();
		Map<String, EntityBeanObject> cache = null;
		String key = refEntity.getName() + ":" + refId;
		if(request != null)
		{
			cache = (Map<String, EntityBeanObject>) request.getTransientValue(PARTIAL_DATA_CACHE);
			if(cache == null)
			{
				cache = new HashMap<>();
				request.setTransientValue(PARTIAL_DATA_CACHE, cache);
			}
			EntityBeanObject cached = cache.get(key);
			if(cached != null)
			{
				return (EntityBeanObject) cached.clone();
			}
		}
		APIHandler handler = refEntity.getHandlerInstance();
		EntityBeanObject partial = handler instanceof DefaultEntityHandler ? ((DefaultEntityHandler) handler).getPartialData(refId) : null;
		if(partial != null && cache != null)
		{
			cache.put(key, partial);
			return (EntityBeanObject) partial.clone();
		}
		return partial;
	}

	/**
	 * The fields of a record shown wherever it is referred to: the entity's partial fields (its
	 * id and primary field when none are named). References among them are given as id and name.
	 */
	public EntityBeanObject getPartialData(Long id)
	{
		try
		{
			SelectQuery query = buildBaseQuery(entity);
			for(Object table : entity.getAllTables())
			{
				query.addSelectColumn(Column.getColumn(table, "*"));
			}
			query.setCriteria(new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), id, 0));
			DataObject dobj = DataAccessUtil.getInstance().get(query);
			if(dobj == null || !dobj.containsTable(entity.getTableName()))
			{
				return null;
			}
			EntityBeanObject bean = entity.getNewBeanObject();
			bean.setId(id);
			List<String> fieldNames = new ArrayList<>(entity.getPartialFields());
			if(fieldNames.isEmpty() && entity.getPrimaryField() != null)
			{
				fieldNames.add(entity.getPrimaryField().getName());
			}
			for(String name : fieldNames)
			{
				Field field = entity.getFieldByName(name);
				if(field == null || field.isIdentifier() || field.getColumnName() == null)
				{
					continue;
				}
				Row row = dobj.getFirstRow(field.getTableName());
				Object raw = row == null ? null : row.get(field.getColumnName());
				if(field.getFieldType() == FieldType.ENTITY)
				{
					Long refId = EntityBeanObject.toLong(raw);
					Entity refEntity = field.getRefEntity();
					if(refId == null || refEntity == null)
					{
						bean.put(name, JSONObject.NULL);
						continue;
					}
					EntityBeanObject ref = refEntity.getNewBeanObject();
					ref.setId(refId);
					Object refName = refEntity == entity ? null : getNameOfRecord(refEntity, refId);
					if(refName != null)
					{
						ref.put("name", refName);
					}
					bean.put(name, ref);
				}
				else
				{
					bean.put(name, toAPIValue(field, raw));
				}
			}
			return bean;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Partial data of " + entity.getName() + " " + id + " cannot be read", e);
			return null;
		}
	}

	/**
	 * The value of the primary field of a record, read from the database.
	 */
	protected static Object getNameOfRecord(Entity ent, Long id) throws Exception
	{
		Field primary = ent.getPrimaryField();
		if(primary == null || primary.getColumnName() == null)
		{
			return null;
		}
		SelectQuery query = buildBaseQuery(ent);
		query.addSelectColumn(Column.getColumn(ent.getTableName(), ent.getIdColumn()));
		query.addSelectColumn(Column.getColumn(primary.getTableName(), primary.getColumnName()));
		query.setCriteria(new Criteria(Column.getColumn(ent.getTableName(), ent.getIdColumn()), id, 0));
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		Row row = dobj == null ? null : dobj.getFirstRow(primary.getTableName());
		return row == null ? null : row.get(primary.getColumnName());
	}

	public Field getPrimaryField(Entity ent)
	{
		return ent.getPrimaryField();
	}

	/**
	 * The name of the record a reference value points to (for history and messages).
	 */
	protected Object getNameForReferEntity(Object value, Field field) throws Exception
	{
		if(field == null || field.getRefEntity() == null)
		{
			return value;
		}
		Long id = EntityBeanObject.toLong(value);
		if(id == null)
		{
			return value;
		}
		Object name = getNameOfRecord(field.getRefEntity(), id);
		return name != null ? name : value;
	}

	/**
	 * The text shown in history for a stored value of the field: the name of a referred record,
	 * the value itself otherwise.
	 */
	public Object getTranslatedValueForHistory(Field field, String value)
	{
		if(value == null)
		{
			return "";
		}
		try
		{
			if(field != null && field.getRefEntity() != null && EntityBeanObject.toLong(value) != null)
			{
				Object name = getNameOfRecord(field.getRefEntity(), EntityBeanObject.toLong(value));
				return name != null ? name : value;
			}
		}
		catch(Exception e)
		{
			logger.log(Level.FINE, "No name for " + field + " " + value, e);
		}
		return value;
	}

	/**
	 * The dynamic fields under a UDF holder field of the entity.
	 */
	public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception
	{
		return UDFValueHandler.getDynamicFields(udfHolder);
	}

	// ------------------------------------------------------------------------------------------
	// Lists
	// ------------------------------------------------------------------------------------------

	/**
	 * The list_info of the call (a default one when the input has none), kept in the input.
	 */
	public ListInfo getListInfo(APIRequest apiRequest)
	{
		if(apiRequest.inputData == null)
		{
			apiRequest.inputData = new InputData(entity, null);
		}
		if(apiRequest.inputData.listInfoObj == null)
		{
			apiRequest.inputData.listInfoObj = new ListInfo();
		}
		return apiRequest.inputData.listInfoObj;
	}

	protected APIResult getListResult(APIRequest request) throws Exception
	{
		ListInfo listInfo = getListInfo(request);
		authorize(request, EntityOperation.GET, null, null, true);
		validateParentExists(request);
		ListResponse response = getList(listInfo, request);
		request.er = response;
		return new APIResult(response);
	}

	/**
	 * One page of the entity's records matching the list_info, with has_more_rows and, when
	 * asked, the total count.
	 */
	public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception
	{
		apiRequest.inputData.listInfoObj = input;
		SelectQuery query = getListQuery(input, apiRequest);
		handleSortField(input, query);
		query = modifyListQuery(input, query, apiRequest);
		if(query.getRange() == null)
		{
			query.setRange(getRange(input, true));
		}
		JSONArray list = converToJSONArray(apiRequest, query, input);
		boolean hasMoreRows = list.length() > input.getRowCount();
		while(list.length() > input.getRowCount())
		{
			list.remove(list.length() - 1);
		}
		EntityMessages em = new EntityMessages();
		em.addLocalizedSuccessMessage("sdp.api.operation.success");
		ListResponse response = new ListResponse(entity.getPluralName(), list, input, em, list.length(), hasMoreRows);
		if(input.isGetTotalCount())
		{
			response.setTotalCount(getTotalCount(query));
		}
		return response;
	}

	/**
	 * The query of the list: the entity's tables with the criteria of the path (records of the
	 * parent), the search, the filter, the global search, the trash state and, for allowed
	 * values, the referring field; then the handler's scoping rules.
	 */
	protected SelectQuery getListQuery(ListInfo input, APIRequest apiRequest) throws Exception
	{
		SelectQuery query = getSelectQueryWithoutSelectColumns();
		addSelectColumnsToSelectQuery(query, input);
		Criteria crit = getFixedValueCriteria(entity);
		NavigationInfo nav = apiRequest.navigationInfo;
		Field link = entity.getParentLinkField();
		boolean allowedValues = input.getAllowedValuesInfo() != null;
		if(!allowedValues && nav != null && nav.getParentId() != null && link != null && link.getColumnName() != null)
		{
			crit = and(crit, new Criteria(Column.getColumn(link.getTableName(), link.getColumnName()), nav.getParentId(), 0));
		}
		crit = and(crit, getSearchCriteria(input, query));
		if(!allowedValues)
		{
			Object filter = getCriteriaForFilter(input.getFilterByJSON(), entity.getName());
			if(filter instanceof Criteria)
			{
				crit = and(crit, (Criteria) filter);
			}
			else if(filter instanceof JSONObject || filter instanceof JSONArray)
			{
				crit = and(crit, getCriteria(new Rule(filter, null), query));
			}
		}
		crit = and(crit, getGlobalSearchCriteria(input, query));
		if(isTrashable())
		{
			boolean trashView = getTrashFilterName() != null && getTrashFilterName().equalsIgnoreCase(input.getFilterName());
			crit = and(crit, getCriteriaForTrashEntities(!trashView));
		}
		if(allowedValues)
		{
			crit = and(crit, getAllowedValuesCriteria(apiRequest));
		}
		query.setCriteria(crit);
		applyScopingRulesForSelectQuery(query, apiRequest);
		return query;
	}

	protected static Criteria and(Criteria left, Criteria right)
	{
		if(left == null)
		{
			return right;
		}
		return right == null ? left : left.and(right);
	}

	protected static Criteria or(Criteria left, Criteria right)
	{
		if(left == null)
		{
			return right;
		}
		return right == null ? left : left.or(right);
	}

	/**
	 * The entity's tables joined, with no columns selected.
	 */
	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception
	{
		return buildBaseQuery(entity);
	}

	/**
	 * Selects the identifier and the columns of the required fields (all fields when none are
	 * named).
	 */
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception
	{
		query.addSelectColumn(Column.getColumn(entity.getTableName(), entity.getIdColumn()));
		List<String> required = input != null ? input.getRequiredFields() : null;
		if(required == null || required.isEmpty())
		{
			return;
		}
		Set<String> added = new LinkedHashSet<>();
		for(String name : required)
		{
			Field field = entity.getFieldByName(name.split("\\.")[0]);
			if(field != null && field.getColumnName() != null && !field.isIdentifier() && entity.getAllTables().contains(field.getTableName()))
			{
				String key = field.getTableName() + "." + field.getColumnName();
				if(added.add(key))
				{
					query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName()));
				}
			}
		}
	}

	/**
	 * Restricts a list to what the user may see; nothing by default.
	 */
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
	{
	}

	/**
	 * Lets a handler rebuild the list query; the query is kept by default.
	 */
	protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception
	{
		return query;
	}

	/**
	 * Sorts by the list_info's sort_field (a field of the entity, or the first part of a path).
	 */
	protected void handleSortField(ListInfo input, SelectQuery query) throws Exception
	{
		String sortField = input.getSortField();
		if(sortField == null)
		{
			return;
		}
		Field field = entity.getFieldByName(sortField.split("\\.")[0]);
		if(field == null || field.getColumnName() == null || !field.isSortable())
		{
			throw new SDPAPIException("sdp.api.error.4001", 4001, "sort_field");
		}
		Column column = Column.getColumn(field.getTableName(), field.getColumnName());
		List<SortColumn> existing = query.getSortColumns();
		if(existing != null)
		{
			for(SortColumn sc : existing)
			{
				if(column.equals(sc.getColumn()))
				{
					return;
				}
			}
		}
		query.addSortColumn(new SortColumn(column, input.isAscending()));
	}

	/**
	 * The column a field of the entity is stored in.
	 */
	public Column getColumn(String fieldName, SelectQuery query)
	{
		Field field = entity.getFieldByName(fieldName);
		if(field == null || field.getColumnName() == null)
		{
			return null;
		}
		return Column.getColumn(field.getTableName(), field.getColumnName());
	}

	/**
	 * The rows of the page: from start_index, row_count rows, one more when checkForMoreRows so
	 * that has_more_rows can be told.
	 */
	public Range getRange(ListInfo input, boolean checkForMoreRows)
	{
		return new Range(input.getStartIndex(), input.getRowCount() + (checkForMoreRows ? 1 : 0));
	}

	/**
	 * The beans of the records the query selects, in the query's order, holding the required
	 * fields (the default list fields when none are named).
	 */
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception
	{
		JSONArray list = new JSONArray();
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		if(dobj == null || !dobj.containsTable(entity.getTableName()))
		{
			return list;
		}
		Set<Long> ids = new LinkedHashSet<>();
		Iterator rows = dobj.getRows(entity.getTableName());
		while(rows.hasNext())
		{
			Long id = EntityBeanObject.toLong(((Row) rows.next()).get(entity.getIdColumn()));
			if(id != null)
			{
				ids.add(id);
			}
		}
		Set<String> wanted = getListFieldNames(listInfo);
		for(Long id : ids)
		{
			apiRequest.inputData.setCurrentEntityID(id);
			DataObject recordDO = getEntityDO(id);
			if(recordDO == null || !recordDO.containsTable(entity.getTableName()))
			{
				continue;
			}
			EntityBeanObject bean = get(id, recordDO);
			if(bean == null)
			{
				continue;
			}
			if(wanted != null)
			{
				for(String key : new ArrayList<>(bean.keySet()))
				{
					if(!wanted.contains(key))
					{
						bean.remove(key);
					}
				}
			}
			list.put(bean);
		}
		apiRequest.inputData.setCurrentEntityID(null);
		return list;
	}

	/**
	 * The fields a list shows: id and the required fields, else id and the default list fields,
	 * else (null) every field.
	 */
	protected Set<String> getListFieldNames(ListInfo listInfo)
	{
		Set<String> names = new LinkedHashSet<>();
		List<String> required = listInfo != null ? listInfo.getRequiredFields() : null;
		if(required != null && !required.isEmpty())
		{
			for(String name : required)
			{
				names.add(name.split("\\.")[0]);
			}
		}
		else
		{
			for(Field field : EntityFields.getDefaultFieldsForListView(entity))
			{
				if(!field.isIdentifier())
				{
					names.add(field.getName());
				}
			}
			if(names.isEmpty())
			{
				return null;
			}
		}
		Field idField = entity.getIdentifierField();
		names.add(idField != null ? idField.getName() : "id");
		return names;
	}

	/**
	 * The number of records the query selects, whatever its range.
	 */
	public long getTotalCount(SelectQuery sq) throws SDPAPIException
	{
		try
		{
			SelectQuery countQuery = (SelectQuery) sq.clone();
			countQuery.setRange(null);
			List columns = countQuery.getSelectColumns();
			if(columns != null)
			{
				for(Object column : new ArrayList<>(columns))
				{
					countQuery.removeSelectColumn((Column) column);
				}
			}
			countQuery.addSelectColumn(Column.getColumn(entity.getTableName(), entity.getIdColumn()));
			DataObject dobj = DataAccessUtil.getInstance().get(countQuery);
			if(dobj == null || !dobj.containsTable(entity.getTableName()))
			{
				return 0;
			}
			Set<Object> ids = new LinkedHashSet<>();
			Iterator rows = dobj.getRows(entity.getTableName());
			while(rows.hasNext())
			{
				ids.add(((Row) rows.next()).get(entity.getIdColumn()));
			}
			return ids.size();
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Count of " + entity.getName() + " failed", e);
			throw new SDPAPIException("sdp.api.error.4004", 4004);
		}
	}

	/**
	 * The count of a query given as an Object (0 for anything but a SelectQuery).
	 */
	public long getTotalCount(Object query)
	{
		try
		{
			return query instanceof SelectQuery ? getTotalCount((SelectQuery) query) : 0;
		}
		catch(SDPAPIException e)
		{
			logger.log(Level.SEVERE, "Count failed", e);
			return 0;
		}
	}

	// ------------------------------------------------------------------------------------------
	// Trash
	// ------------------------------------------------------------------------------------------

	/**
	 * Whether the entity's records can be moved to trash; not by default.
	 */
	protected boolean isTrashable()
	{
		return false;
	}

	public boolean isTrashedInstance(EntityBeanObject ebo)
	{
		return false;
	}

	/**
	 * The filter_by name that lists the trashed records.
	 */
	public String getTrashFilterName()
	{
		return null;
	}

	/**
	 * The criteria selecting the records out of trash (excludeTrashCriteria) or in trash.
	 */
	protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria)
	{
		return null;
	}

	protected void moveToTrash(APIRequest request)
	{
		trash(request, true);
	}

	protected void restoreFromTrash(APIRequest request)
	{
		trash(request, false);
	}

	/**
	 * Loads the records of the call (its id, or ids), checks the user may act on each, hands
	 * them to handleTrash, and answers with one status per record.
	 */
	private void trash(APIRequest request, boolean moveToTrash)
	{
		Long[] ids = request.entityIds != null ? request.entityIds : (request.entityId != null ? new Long[]{request.entityId} : new Long[0]);
		Map<Long, Pair<EntityBeanObject, DataObject>> entityData = new LinkedHashMap<>();
		Map<Long, EntityMessages> messages = new LinkedHashMap<>();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity);
		try
		{
			if(!isTrashable())
			{
				throw new SDPAPIException("sdp.api.error.invalid.operation", 4007);
			}
			if(ids.length == 0)
			{
				throw new SDPAPIException("sdp.api.error.4007", 4007);
			}
			for(Long id : ids)
			{
				EntityMessages em = new EntityMessages();
				messages.put(id, em);
				try
				{
					DataObject dobj = getEntityDO(id);
					if(dobj == null || !dobj.containsTable(entity.getTableName()))
					{
						throw new SDPAPIException("sdp.api.error.4007", 4007);
					}
					EntityBeanObject bean = get(id, dobj);
					authorize(request, request.operation, bean, bean, false);
					entityData.put(id, Pair.of(bean, dobj));
				}
				catch(Exception e)
				{
					em.addFailure(e);
				}
			}
			handleTrash(entityData, messages, request, moveToTrash);
			for(EntityMessages em : messages.values())
			{
				if(em.getMessages().isEmpty())
				{
					em.addLocalizedSuccessMessage("sdp.api.operation.success");
				}
				er.addMessages(em);
			}
		}
		catch(Exception e)
		{
			er.addMessages(new EntityMessages().addFailure(e));
		}
		request.er = er;
	}

	/**
	 * Moves the loaded records to trash or back; handlers of trashable entities do it.
	 */
	protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entitymesages, APIRequest apiRequest, boolean moveToTrash) throws Exception
	{
		throw new SDPAPIException("sdp.api.error.invalid.operation", 4007);
	}

	// ------------------------------------------------------------------------------------------
	// Add, edit, delete
	// ------------------------------------------------------------------------------------------

	/**
	 * ADD: the input bean (or each bean of an input array) is authorized, validated, written and
	 * answered with the stored record.
	 */
	public void add(APIRequest apiRequest)
	{
		JSONArray beans = apiRequest.inputData.getBeanObjectInInput() == null ? apiRequest.inputData.getBeanArrayInInput() : null;
		if(beans == null)
		{
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity);
			EntityMessages em = new EntityMessages();
			try
			{
				er.setData(addOne(apiRequest, apiRequest.inputData.getCurrentBeanObject()));
				em.addLocalizedSuccessMessage("sdp.api.operation.success");
			}
			catch(Exception e)
			{
				em.addFailure(e);
			}
			er.addMessages(em);
			apiRequest.er = er;
			return;
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity);
		List<JSONObject> added = new ArrayList<>();
		for(int i = 0; i < beans.length(); i++)
		{
			EntityMessages em = new EntityMessages();
			try
			{
				EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity, beans.getJSONObject(i));
				apiRequest.inputData.setCurrentBeanObject(bean);
				added.add(addOne(apiRequest, bean));
				em.addLocalizedSuccessMessage("sdp.api.operation.success");
			}
			catch(Exception e)
			{
				em.addFailure(e);
			}
			er.addMessages(em);
		}
		apiRequest.inputData.setCurrentBeanObject(null);
		er.setData(added.toArray(new JSONObject[0]));
		apiRequest.er = er;
	}

	protected EntityBeanObject addOne(APIRequest apiRequest, EntityBeanObject bean) throws Exception
	{
		if(bean == null)
		{
			throw new SDPAPIException("sdp.api.error.inputdata.missing", 4000);
		}
		validateParentExists(apiRequest);
		applyFixedValues(bean);
		apiRequest.inputData.setCurrentBeanObject(bean);
		authorize(apiRequest, EntityOperation.ADD, bean, null, false);
		Map<String, FieldDiff> diff = getDiff(null, bean);
		validate(apiRequest, diff, bean);
		fireEvent(true, new EntityEvent(EventType.ADD, apiRequest, bean, null));
		DataObject dobj = convertToDO(apiRequest);
		DataAccessUtil.getInstance().add(dobj);
		Row baseRow = dobj.getFirstRow(entity.getTableName());
		Long id = EntityBeanObject.toLong(baseRow.get(entity.getIdColumn()));
		bean.setId(id);
		apiRequest.inputData.setCurrentEntityID(id);
		addHistoryForOperation(id, "add", null, dobj, null, apiRequest.navigationInfo, null, bean);
		addHistoryInParent(apiRequest, id, "add", bean, dobj);
		handleFiles(apiRequest, bean, dobj, diff);
		fireEvent(false, new EntityEvent(EventType.ADD, apiRequest, bean, null));
		EntityBeanObject stored = get(id, getEntityDO(id));
		apiRequest.inputData.setCurrentEntityID(null);
		return stored;
	}

	/**
	 * Puts the entity's fixed values (e.g. is_draft of drafts) into a new record's bean.
	 */
	protected void applyFixedValues(EntityBeanObject bean)
	{
		JSONObject fixed = entity.getFixedValues();
		if(fixed == null)
		{
			return;
		}
		for(String key : fixed.keySet())
		{
			String[] tableColumn = key.split("\\.");
			for(Field field : EntityFields.getFieldMap(entity).values())
			{
				if(tableColumn[0].equalsIgnoreCase(field.getTableName()) && tableColumn[1].equalsIgnoreCase(field.getColumnName()))
				{
					bean.put(field.getName(), fixed.get(key));
				}
			}
		}
	}

	/**
	 * UPDATE: the stored record is read, the user's changes are authorized, validated and
	 * written, and the answer is the stored record after the change.
	 */
	public void edit(APIRequest apiRequest)
	{
		Long[] ids = apiRequest.entityIds != null ? apiRequest.entityIds : new Long[]{apiRequest.entityId};
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity);
		List<JSONObject> updated = new ArrayList<>();
		Long originalId = apiRequest.entityId;
		for(Long id : ids)
		{
			EntityMessages em = new EntityMessages();
			try
			{
				apiRequest.entityId = id;
				updated.add(editOne(apiRequest, id));
				em.addLocalizedSuccessMessage("sdp.api.operation.success");
			}
			catch(Exception e)
			{
				em.addFailure(e);
			}
			er.addMessages(em);
		}
		apiRequest.entityId = originalId;
		if(ids.length == 1)
		{
			er.setData(updated.isEmpty() ? null : updated.get(0));
		}
		else
		{
			er.setData(updated.toArray(new JSONObject[0]));
		}
		apiRequest.er = er;
	}

	protected EntityBeanObject editOne(APIRequest apiRequest, Long id) throws Exception
	{
		if(id == null)
		{
			throw new SDPAPIException("sdp.api.error.4007", 4007);
		}
		EntityBeanObject input = apiRequest.inputData.getBeanObjectInInput();
		if(input == null)
		{
			throw new SDPAPIException("sdp.api.error.inputdata.missing", 4000);
		}
		validateParentOfRecord(apiRequest, id);
		if(!isValidEntity(new Long[]{id}))
		{
			throw new SDPAPIException("sdp.api.error.4007", 4007);
		}
		EntityBeanObject newBean = apiRequest.entityIds != null && apiRequest.entityIds.length > 1 ? (EntityBeanObject) input.clone() : input;
		newBean.setId(id);
		apiRequest.inputData.setCurrentBeanObject(newBean);
		apiRequest.inputData.setCurrentEntityID(id);
		DataObject dobj = getEntityDO(id);
		DataObject oldDO = (DataObject) dobj.clone();
		EntityBeanObject oldBean = get(id, oldDO);
		authorize(apiRequest, EntityOperation.UPDATE, newBean, oldBean, false);
		Map<String, FieldDiff> diff = getDiff(oldBean, newBean);
		if(!diff.isEmpty() || skipFieldDiffValidationForUpdate(oldBean, newBean))
		{
			validate(apiRequest, diff, newBean);
			fireEvent(true, new EntityEvent(EventType.UPDATE, apiRequest, newBean, oldBean));
			updateDOForEdit(apiRequest, dobj);
			// The history reads the changes (operations, values before and after) of the rows,
			// which the write clears: it is given them as they were written.
			DataObject changedDO = (DataObject) dobj.clone();
			DataAccessUtil.getInstance().update(dobj);
			List<FieldDiff> diffList = new ArrayList<>(diff.values());
			String description = newBean.optString("update_reason", null);
			addHistoryForOperation(id, "edit", description, changedDO, oldDO, apiRequest.navigationInfo, oldBean, newBean);
			propagateHistoryToParent(id, "edit", description, dobj, apiRequest.navigationInfo, diffList, newBean, new HashMap<>(), null);
			handleFiles(apiRequest, newBean, dobj, diff);
			fireEvent(false, new EntityEvent(EventType.UPDATE, apiRequest, newBean, oldBean));
		}
		EntityBeanObject stored = get(id, getEntityDO(id));
		apiRequest.inputData.setCurrentEntityID(null);
		return stored;
	}

	/**
	 * Whether an update without changed fields still goes on (workflows re-run); not by default.
	 */
	protected boolean skipFieldDiffValidationForUpdate(EntityBeanObject oldBean, EntityBeanObject withChanges)
	{
		return false;
	}

	/**
	 * The fields whose values the new bean changes (for ADD, every field it sets).
	 */
	protected Map<String, FieldDiff> getDiff(EntityBeanObject oldBean, EntityBeanObject newBean)
	{
		Map<String, FieldDiff> diff = new LinkedHashMap<>();
		for(String key : newBean.keySet())
		{
			if("id".equals(key))
			{
				continue;
			}
			Object newValue = newBean.opt(key);
			Object oldValue = oldBean == null ? null : oldBean.opt(key);
			if(oldBean == null || !sameValue(oldValue, newValue))
			{
				diff.put(key, new FieldDiff(key, oldValue, newValue));
			}
		}
		return diff;
	}

	private static boolean sameValue(Object oldValue, Object newValue)
	{
		boolean oldNull = oldValue == null || oldValue == JSONObject.NULL;
		boolean newNull = newValue == null || newValue == JSONObject.NULL;
		if(oldNull || newNull)
		{
			return oldNull && newNull;
		}
		if(oldValue instanceof JSONObject && newValue instanceof JSONObject)
		{
			JSONObject o = (JSONObject) oldValue;
			JSONObject n = (JSONObject) newValue;
			if(n.has("id") && o.has("id"))
			{
				return String.valueOf(o.opt("id")).equals(String.valueOf(n.opt("id")));
			}
			if(n.has("value") && o.has("value"))
			{
				return String.valueOf(o.opt("value")).equals(String.valueOf(n.opt("value")));
			}
			if(n.has("name") && o.has("name"))
			{
				return String.valueOf(o.opt("name")).equalsIgnoreCase(String.valueOf(n.opt("name")));
			}
			return o.similar(n);
		}
		if(oldValue instanceof JSONObject && ((JSONObject) oldValue).has("value"))
		{
			return String.valueOf(((JSONObject) oldValue).opt("value")).equals(String.valueOf(newValue));
		}
		if(oldValue instanceof JSONArray && newValue instanceof JSONArray)
		{
			return ((JSONArray) oldValue).similar(newValue);
		}
		return String.valueOf(oldValue).equals(String.valueOf(newValue));
	}

	/**
	 * Runs the entity's validator unless the request skips validation.
	 */
	protected void validate(APIRequest apiRequest, Map<String, FieldDiff> diff, EntityBeanObject bean) throws Exception
	{
		DefaultEntityValidator validator = EntityValidatorUtil.getEntityValidatorInstance(entity);
		if(validator != null && !validator.validate(diff, bean, apiRequest))
		{
			throw new SDPAPIException("sdp.api.error.4001", 4001);
		}
	}

	/**
	 * DELETE of the record(s) of the call; one status per record.
	 */
	public APIResult delete(APIRequest apiRequest)
	{
		Long[] ids = apiRequest.entityIds != null ? apiRequest.entityIds : new Long[]{apiRequest.entityId};
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity);
		Long originalId = apiRequest.entityId;
		for(Long id : ids)
		{
			EntityMessages em = new EntityMessages();
			try
			{
				apiRequest.entityId = id;
				deleteOne(apiRequest, id);
				em.addLocalizedSuccessMessage("sdp.api.operation.success");
			}
			catch(Exception e)
			{
				em.addFailure(e);
			}
			er.addMessages(em);
		}
		apiRequest.entityId = originalId;
		apiRequest.inputData.setCurrentEntityID(null);
		apiRequest.er = er;
		return new APIResult(er);
	}

	protected void deleteOne(APIRequest apiRequest, Long id) throws Exception
	{
		if(id == null)
		{
			throw new SDPAPIException("sdp.api.error.4007", 4007);
		}
		validateParentOfRecord(apiRequest, id);
		if(!isValidEntity(new Long[]{id}))
		{
			throw new SDPAPIException("sdp.api.error.4007", 4007);
		}
		apiRequest.inputData.setCurrentEntityID(id);
		DataObject dobj = getEntityDO(id);
		EntityBeanObject bean = get(id, dobj);
		authorize(apiRequest, EntityOperation.DELETE, bean, bean, false);
		validate(apiRequest, new LinkedHashMap<>(), bean);
		fireEvent(true, new EntityEvent(EventType.DELETE, apiRequest, null, bean));
		handleDelete(dobj, apiRequest, bean);
		addHistoryInParent(apiRequest, id, "delete", bean, dobj);
		fireEvent(false, new EntityEvent(EventType.DELETE, apiRequest, null, bean));
	}

	/**
	 * Deletes the record's rows: those of the tables joined to the base table first, then the
	 * base row.
	 */
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception
	{
		Long id = EntityBeanObject.toLong(entityDO.getFirstValue(entity.getTableName(), entity.getIdColumn()));
		if(id == null)
		{
			id = entityJSON != null ? entityJSON.getId() : null;
		}
		List<Entity.EntityTable> tables = new ArrayList<>(entity.getTables());
		for(int i = tables.size() - 1; i >= 0; i--)
		{
			Entity.EntityTable table = tables.get(i);
			if(!table.getFromTable().equalsIgnoreCase(entity.getTableName()) || !table.getFromColumns()[0].equalsIgnoreCase(entity.getIdColumn()))
			{
				continue;
			}
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(table.getTableName(), table.getColumns()[0]), id, 0));
		}
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), id, 0));
	}

	// ------------------------------------------------------------------------------------------
	// Bean to DataObject
	// ------------------------------------------------------------------------------------------

	/**
	 * The rows of a new record from the current bean: the base row, the rows of the other tables
	 * (always-present ones, and those the bean sets a value in) joined to it, the entity's fixed
	 * values and the link to the parent record of the path.
	 */
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
		Map<String, Row> rows = new LinkedHashMap<>();
		rows.put(entity.getTableName(), new Row(entity.getTableName()));
		setFixedValues(rows);
		NavigationInfo nav = apiRequest.navigationInfo;
		Field link = entity.getParentLinkField();
		if(nav != null && nav.getParentId() != null && link != null && link.getColumnName() != null)
		{
			rowFor(rows, link.getTableName()).set(link.getColumnName(), nav.getParentId());
			if(!bean.has(link.getName()))
			{
				EntityBeanObject parentRef = EntityBeanObject.getNewBeanObject(nav.getParentEntity());
				parentRef.setId(nav.getParentId());
				bean.put(link.getName(), parentRef);
			}
		}
		for(String key : bean.keySet())
		{
			Field field = entity.getFieldByName(key);
			if(field != null && (field.getGroupHolder() == null || !bean.has(field.getGroupHolder().getName())))
			{
				setFieldValue(rows, field, bean.opt(key), apiRequest, null, true);
			}
		}
		for(Entity.EntityTable table : entity.getTables())
		{
			if(table.isAlwaysPresent())
			{
				rowFor(rows, table.getTableName());
			}
		}
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row base = rows.get(entity.getTableName());
		dobj.addRow(base);
		for(Entity.EntityTable table : entity.getTables())
		{
			Row row = rows.get(table.getTableName());
			if(row == null)
			{
				continue;
			}
			Row from = rows.get(table.getFromTable());
			if(from == null)
			{
				from = rowFor(rows, table.getFromTable());
			}
			for(int i = 0; i < table.getColumns().length; i++)
			{
				row.set(table.getColumns()[i], from.get(table.getFromColumns()[i]));
			}
			dobj.addRow(row);
		}
		return dobj;
	}

	private Row rowFor(Map<String, Row> rows, String tableName)
	{
		Row row = rows.get(tableName);
		if(row == null)
		{
			row = new Row(tableName);
			rows.put(tableName, row);
		}
		return row;
	}

	private void setFixedValues(Map<String, Row> rows)
	{
		JSONObject fixed = entity.getFixedValues();
		if(fixed != null)
		{
			for(String key : fixed.keySet())
			{
				String[] tableColumn = key.split("\\.");
				rowFor(rows, tableColumn[0]).set(tableColumn[1], fixed.get(key));
			}
		}
	}

	/**
	 * Applies the current bean's fields to the stored rows of the record (rows of tables the
	 * record had none in are added).
	 */
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception
	{
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
		Map<String, Row> rows = new LinkedHashMap<>();
		for(Object table : entity.getAllTables())
		{
			Row row = dobj.getFirstRow(table.toString());
			if(row != null)
			{
				rows.put(table.toString(), row);
			}
		}
		Set<String> existing = new LinkedHashSet<>(rows.keySet());
		Set<Row> changed = new LinkedHashSet<>();
		for(String key : bean.keySet())
		{
			Field field = entity.getFieldByName(key);
			if(field == null || field.isIdentifier() || (field.getGroupHolder() != null && bean.has(field.getGroupHolder().getName())))
			{
				continue;
			}
			setFieldValue(rows, field, bean.opt(key), apiRequest, changed, false);
		}
		Row base = rows.get(entity.getTableName());
		for(Entity.EntityTable table : entity.getTables())
		{
			Row row = rows.get(table.getTableName());
			if(row == null || existing.contains(table.getTableName()))
			{
				continue;
			}
			Row from = rows.get(table.getFromTable());
			for(int i = 0; i < table.getColumns().length && from != null; i++)
			{
				row.set(table.getColumns()[i], from.get(table.getFromColumns()[i]));
			}
			dobj.addRow(row);
			changed.remove(row);
		}
		for(Row row : changed)
		{
			dobj.updateRow(row);
		}
		if(base == null)
		{
			throw new SDPAPIException("sdp.api.error.4007", 4007);
		}
	}

	/**
	 * Writes one field of the bean into the rows (group and UDF fields write their sub-fields).
	 * Read-only fields are written only by the program's own calls; identifiers never.
	 */
	protected void setFieldValue(Map<String, Row> rows, Field field, Object value, APIRequest apiRequest, Set<Row> changed, boolean forAdd) throws Exception
	{
		if(field.isIdentifier() || field.isChildLink())
		{
			return;
		}
		if(field.isReadOnly() && apiRequest.requestPolicy.fromClient)
		{
			return;
		}
		if(field.isGroupHolder())
		{
			if(value instanceof JSONObject)
			{
				JSONObject group = (JSONObject) value;
				for(Field sub : field.getSubFields())
				{
					if(group.has(sub.getName()))
					{
						setFieldValue(rows, sub, group.opt(sub.getName()), apiRequest, changed, forAdd);
					}
				}
			}
			return;
		}
		if(field.isUDFFieldHolder())
		{
			if(value instanceof JSONObject)
			{
				JSONObject udf = (JSONObject) value;
				Map<String, Field> dynamic = getDynamicFields(field);
				for(String key : udf.keySet())
				{
					Field dyn = dynamic.get(key);
					if(dyn != null)
					{
						setFieldValue(rows, dyn, udf.opt(key), apiRequest, changed, forAdd);
					}
				}
			}
			return;
		}
		if(field.getColumnName() == null || field.getTableName() == null)
		{
			return;
		}
		Object dbValue = toDBValue(field, value, apiRequest);
		Row row = rows.get(field.getTableName());
		if(row == null)
		{
			if(dbValue == null && !forAdd)
			{
				return;
			}
			row = new Row(field.getTableName());
			rows.put(field.getTableName(), row);
		}
		row.set(field.getColumnName(), dbValue);
		if(changed != null)
		{
			changed.add(row);
		}
	}

	/**
	 * The stored form of an API value of the field: the id of a referred record (looked up by
	 * id, name or mail address, and checked against the values the field allows), epoch millis
	 * for dates, booleans and numbers, text. A value of the wrong kind gives 4001.
	 */
	protected Object toDBValue(Field field, Object value, APIRequest apiRequest) throws Exception
	{
		if(value == null || value == JSONObject.NULL)
		{
			return null;
		}
		try
		{
			switch(field.getFieldType())
			{
				case ENTITY:
					return resolveReference(field, value, apiRequest);
				case DATE:
				case DATETIME:
				{
					Long millis = EntityBeanObject.toLong(value);
					if(millis == null)
					{
						throw new SDPAPIException("sdp.api.error.4001", 4001, field.getName());
					}
					return millis;
				}
				case BOOLEAN:
					if(value instanceof Boolean)
					{
						return value;
					}
					if("true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString()))
					{
						return Boolean.valueOf(value.toString());
					}
					throw new SDPAPIException("sdp.api.error.4001", 4001, field.getName());
				case LONG:
				{
					Long number = EntityBeanObject.toLong(value);
					if(number == null)
					{
						throw new SDPAPIException("sdp.api.error.4001", 4001, field.getName());
					}
					return number;
				}
				case INTEGER:
				{
					Long number = EntityBeanObject.toLong(value);
					if(number == null)
					{
						throw new SDPAPIException("sdp.api.error.4001", 4001, field.getName());
					}
					return number.intValue();
				}
				case DOUBLE:
					return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString());
				case JSON:
					return value.toString();
				default:
					if(value instanceof JSONArray && "Email List".equals(field.getDisplayType()))
					{
						List<String> addresses = new ArrayList<>();
						JSONArray arr = (JSONArray) value;
						for(int i = 0; i < arr.length(); i++)
						{
							Object entry = arr.opt(i);
							String address = entry instanceof JSONObject ? ((JSONObject) entry).optString("email_id", null) : String.valueOf(entry);
							if(address != null && !address.trim().isEmpty())
							{
								addresses.add(address.trim());
							}
						}
						return String.join(",", addresses);
					}
					if(value instanceof JSONObject && ((JSONObject) value).has("value"))
					{
						return String.valueOf(((JSONObject) value).get("value"));
					}
					return value.toString();
			}
		}
		catch(NumberFormatException e)
		{
			throw new SDPAPIException("sdp.api.error.4001", 4001, field.getName());
		}
	}

	/**
	 * The id of the record a reference value names: {"id": ..}, a plain id, or the referred
	 * entity's name / mail address. Unless validation is skipped, the record must be one the
	 * field allows (modifyCriteriaForReferEntityAllowedValues).
	 */
	public Long resolveReference(Field field, Object value, APIRequest apiRequest) throws Exception
	{
		Entity refEntity = field.getRefEntity();
		if(refEntity == null)
		{
			throw new SDPAPIException("sdp.api.error.4001", 4001, field.getName());
		}
		JSONObject refJSON = value instanceof JSONObject ? (JSONObject) value : null;
		Criteria lookup = null;
		Long id = null;
		if(refJSON != null)
		{
			if(refJSON.has("id") && !refJSON.isNull("id"))
			{
				id = EntityBeanObject.toLong(refJSON.opt("id"));
				if(id == null)
				{
					throw new SDPAPIException("sdp.api.error.4001", 4001, field.getName());
				}
			}
			else
			{
				for(String key : refJSON.keySet())
				{
					Field refField = refEntity.getFieldByName(key);
					if(refField != null && refField.getColumnName() != null && !refJSON.isNull(key) && refField.getFieldType() != FieldType.ENTITY)
					{
						lookup = and(lookup, new Criteria(Column.getColumn(refField.getTableName(), refField.getColumnName()), refJSON.get(key).toString(), 0, false));
					}
				}
				if(lookup == null)
				{
					return null;
				}
			}
		}
		else
		{
			id = EntityBeanObject.toLong(value);
			if(id == null)
			{
				Field primary = refEntity.getPrimaryField();
				if(primary == null || primary.getColumnName() == null)
				{
					throw new SDPAPIException("sdp.api.error.4001", 4001, field.getName());
				}
				lookup = new Criteria(Column.getColumn(primary.getTableName(), primary.getColumnName()), value.toString(), 0, false);
			}
		}
		Criteria crit = id != null ? new Criteria(Column.getColumn(refEntity.getTableName(), refEntity.getIdColumn()), id, 0) : lookup;
		ArrayList<Join> joins = new ArrayList<>();
		if(!apiRequest.requestPolicy.skipValidation)
		{
			Long currentId = apiRequest.inputData != null ? apiRequest.inputData.getCurrentEntityID() : null;
			Criteria allowed = modifyCriteriaForReferEntityAllowedValues(null, refEntity, currentId, field, refJSON != null ? refJSON : value, null, joins, apiRequest);
			crit = and(crit, allowed);
		}
		SelectQuery query = buildBaseQuery(refEntity);
		for(Join join : joins)
		{
			query.addJoin(join);
		}
		query.addSelectColumn(Column.getColumn(refEntity.getTableName(), refEntity.getIdColumn()));
		query.setCriteria(crit);
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		Row row = dobj == null ? null : dobj.getFirstRow(refEntity.getTableName());
		if(row == null)
		{
			throw new SDPAPIException("sdp.api.error.4001", 4001, field.getName());
		}
		return EntityBeanObject.toLong(row.get(refEntity.getIdColumn()));
	}

	/**
	 * Narrows the records a reference field of this entity may be set to (input checking); the
	 * base criteria is kept by default. Joins needed by the criteria are added to the list.
	 */
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception
	{
		return baseCrit;
	}

	/**
	 * Narrows the allowed values listed for a reference field of this entity; the base criteria is
	 * kept by default.
	 */
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long referringEntityId, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception
	{
		return baseCrit;
	}

	/**
	 * Handles files (attachments, inline images) of a record after it is written; this entity
	 * stores none.
	 */
	protected void handleFiles(APIRequest apiRequest, EntityBeanObject entityJSON, DataObject dobj, Map<String, FieldDiff> fieldDiff) throws Exception
	{
	}

	// ------------------------------------------------------------------------------------------
	// Listeners
	// ------------------------------------------------------------------------------------------

	private synchronized List<EntityListener> getListeners()
	{
		if(listeners == null)
		{
			listeners = new ArrayList<>();
			for(String className : entity.getListenerClassNames())
			{
				try
				{
					listeners.add((EntityListener) Class.forName(className).getDeclaredConstructor().newInstance());
				}
				catch(ClassNotFoundException e)
				{
					logger.log(Level.WARNING, "Listener {0} of entity {1} is not in the build", new Object[]{className, entity.getName()});
				}
				catch(Exception e)
				{
					throw new IllegalStateException("Listener " + className + " cannot be made", e);
				}
			}
		}
		return listeners;
	}

	/**
	 * Tells the entity's listeners of a record being written (before) or written (after).
	 */
	protected void fireEvent(boolean before, EntityEvent event) throws Exception
	{
		for(EntityListener listener : getListeners())
		{
			if(before)
			{
				listener.beforeDBOperation(event);
			}
			else
			{
				listener.afterDBOperation(event);
			}
		}
	}

	// ------------------------------------------------------------------------------------------
	// History
	// ------------------------------------------------------------------------------------------

	/**
	 * The history configuration of an entity ("history" in the metadata: the table its history
	 * rows go to, the column holding the record id, and the diff table), or null.
	 */
	protected static JSONObject getHistoryConfig(Entity ent)
	{
		return ent == null ? null : ent.getHistoryConfig();
	}

	/**
	 * Writes the history of an operation on a record when the entity keeps history: one row for
	 * the operation and one diff row per changed field. Returns the diffs written.
	 */
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
	{
		List<FieldDiff> diffs = new ArrayList<>();
		JSONObject config = getHistoryConfig(entity);
		if(config == null || info != null)
		{
			return diffs;
		}
		if(newBean != null)
		{
			for(FieldDiff diff : getDiff(oldBean, newBean).values())
			{
				Field field = entity.getFieldByName(diff.getFieldName());
				if(field != null && field.getColumnName() != null && !field.isIdentifier())
				{
					diffs.add(new FieldDiff(getColumnNameForHistoryDiff(field), historyText(field, diff.getOldValue()), historyText(field, diff.getNewValue())));
				}
			}
		}
		String historyOperation = "add".equals(operation) ? "CREATE" : operation.toUpperCase();
		writeHistory(config, EntityBeanObject.toLong(id), historyOperation, desc, "add".equals(operation) ? new ArrayList<>() : diffs);
		return diffs;
	}

	private String historyText(Field field, Object value) throws Exception
	{
		if(value == null || value == JSONObject.NULL)
		{
			return null;
		}
		if(value instanceof JSONObject)
		{
			JSONObject json = (JSONObject) value;
			if(json.has("name"))
			{
				return json.optString("name");
			}
			if(json.has("value"))
			{
				return json.optString("value");
			}
			if(json.has("id") && field.getRefEntity() != null)
			{
				Object name = getNameForReferEntity(json.opt("id"), field);
				return name == null ? null : name.toString();
			}
		}
		return value.toString();
	}

	/**
	 * Writes one history row (and its diff rows) for a record of the entity configured.
	 */
	protected void writeHistory(JSONObject config, Long recordId, String operation, String description, List<FieldDiff> diffs) throws Exception
	{
		if(config == null || recordId == null)
		{
			return;
		}
		APIRequest request = APIContext.getAPIRequest();
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		Row historyRow = new Row(config.getString("table"));
		historyRow.set(config.getString("id_column"), recordId);
		historyRow.set("OPERATIONOWNERID", request != null ? request.userId : null);
		historyRow.set("OPERATIONTIME", System.currentTimeMillis());
		historyRow.set("OPERATION", operation);
		historyRow.set("DESCRIPTION", description);
		historyDO.addRow(historyRow);
		String diffTable = config.optString("diff_table", null);
		if(diffTable != null && diffs != null)
		{
			for(FieldDiff diff : diffs)
			{
				Row diffRow = new Row(diffTable);
				diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
				diffRow.set("COLUMNNAME", diff.getFieldName());
				diffRow.set("PREV_VALUE", diff.getOldValue() == null ? null : diff.getOldValue().toString());
				diffRow.set("CURRENT_VALUE", diff.getNewValue() == null ? null : diff.getNewValue().toString());
				historyDO.addRow(diffRow);
			}
		}
		DataAccessUtil.getInstance().add(historyDO);
	}

	/**
	 * Tells the handler of the parent record of the path that a sub-record was added or deleted.
	 */
	protected void addHistoryInParent(APIRequest apiRequest, Long id, String operation, EntityBeanObject bean, DataObject dobj) throws Exception
	{
		NavigationInfo nav = apiRequest.navigationInfo;
		if(nav == null || nav.getParentId() == null || nav.getParentEntity() == null)
		{
			return;
		}
		APIHandler parentHandler = nav.getParentEntity().getHandlerInstance();
		if(parentHandler instanceof DefaultEntityHandler)
		{
			Map<String, Long> entityIDMap = new HashMap<>();
			entityIDMap.put(entity.getName(), id);
			String children = nav.getRefField() != null ? nav.getRefField().getName() : entity.getPluralName();
			((DefaultEntityHandler) parentHandler).addHistoryForChildOperation(nav.getParentId(), entity, operation, children, bean, dobj, entityIDMap);
		}
	}

	/**
	 * History of the parent record for a sub-record added or deleted: one row named after the
	 * operation (getOperationNameForHistory) with the sub-record's values as diffs.
	 */
	protected void addHistoryForChildOperation(Long parentEntityId, Entity childEntity, String operation, String children, EntityBeanObject childEntityBeanObject, DataObject childDO, Map<String, Long> entityIDMap) throws Exception
	{
		JSONObject config = getHistoryConfig(entity);
		if(config == null)
		{
			return;
		}
		List<FieldDiff> diffs = childEntityBeanObject == null ? new ArrayList<>() : getHistoryDiffValuesForChildOperation(childEntity, (EntityBeanObject) childEntityBeanObject.clone(), childDO);
		writeHistory(config, parentEntityId, getOperationNameForHistory(childEntity, operation, entityIDMap), null, diffs);
	}

	/**
	 * History of the parent record for a sub-record updated, with the changed values.
	 */
	protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception
	{
		JSONObject config = getHistoryConfig(entity);
		if(config == null)
		{
			return;
		}
		writeHistory(config, parentId, getOperationNameForHistory(childEntity, operationName, entityIDMap), desc, differingValues);
	}

	/**
	 * Passes the history of an update of a sub-record to the handler of its parent record.
	 */
	protected void propagateHistoryToParent(Object entityId, String historyOperation, String description, DataObject childDO, NavigationInfo navigationInfo, List<FieldDiff> fieldDiffs, EntityBeanObject entityBeanObject, Map<String, Long> entityIDMap, JSONObject additionalHistoryInfo) throws Exception
	{
		if(navigationInfo == null || navigationInfo.getParentId() == null || navigationInfo.getParentEntity() == null)
		{
			return;
		}
		APIHandler parentHandler = navigationInfo.getParentEntity().getHandlerInstance();
		if(parentHandler instanceof DefaultEntityHandler)
		{
			if(entityIDMap != null)
			{
				entityIDMap.put(entity.getName(), EntityBeanObject.toLong(entityId));
			}
			((DefaultEntityHandler) parentHandler).addHistoryForChildUpdate(navigationInfo.getParentId(), entity, historyOperation, description, fieldDiffs, childDO, entityIDMap, additionalHistoryInfo);
		}
	}

	/**
	 * The history operation name of a sub-record operation: the operation and the sub-entity,
	 * e.g. "ADD_REQUEST_TASK".
	 */
	protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap)
	{
		return (operation + "_" + entityObj.getName()).toUpperCase();
	}

	/**
	 * The diffs written for a sub-record added or deleted: each stored field of it, by its
	 * history column name.
	 */
	protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj, DataObject childDO) throws Exception
	{
		List<FieldDiff> diffs = new ArrayList<>();
		for(String key : partialObj.keySet())
		{
			Field field = entityObj.getFieldByName(key);
			if(field == null || field.isIdentifier() || field.getColumnName() == null)
			{
				continue;
			}
			String text = historyText(field, partialObj.opt(key));
			if(text != null)
			{
				diffs.add(new FieldDiff(getColumnNameForHistoryDiff(field), null, text));
			}
		}
		return diffs;
	}

	/**
	 * The column name a field's change is recorded under in history.
	 */
	public String getColumnNameForHistoryDiff(Field field)
	{
		return field.getColumnName();
	}

	/**
	 * GET of a record's history: its history rows (newest first) with their diffs.
	 */
	protected ListResponse handleHistoryGet(ListInfo input, Long entityId, NavigationInfo navigationInfo)
	{
		EntityMessages em = new EntityMessages();
		JSONArray history = new JSONArray();
		try
		{
			JSONObject config = getHistoryConfig(entity);
			if(config == null)
			{
				throw new SDPAPIException("sdp.api.error.invalid.operation", 4007);
			}
			String table = config.getString("table");
			SelectQuery query = new SelectQueryImpl(Table.getTable(table));
			query.addSelectColumn(Column.getColumn(table, "*"));
			query.setCriteria(new Criteria(Column.getColumn(table, config.getString("id_column")), entityId, 0));
			query.addSortColumn(new SortColumn(Column.getColumn(table, "OPERATIONTIME"), false));
			DataObject dobj = DataAccessUtil.getInstance().get(query);
			Iterator rows = dobj.getRows(table);
			while(rows.hasNext())
			{
				Row row = (Row) rows.next();
				JSONObject entry = new JSONObject();
				entry.put("id", String.valueOf(row.get("HISTORYID")));
				entry.put("operation", row.get("OPERATION"));
				Long time = EntityBeanObject.toLong(row.get("OPERATIONTIME"));
				if(time != null)
				{
					entry.put("time", EntityTransformer.getDateValue(time, FieldType.DATETIME));
				}
				Long owner = EntityBeanObject.toLong(row.get("OPERATIONOWNERID"));
				if(owner != null)
				{
					entry.put("by", new JSONObject().put("id", owner.toString()).put("name", String.valueOf(getNameOfRecord(Entity.getByName("user"), owner))));
				}
				if(row.get("DESCRIPTION") != null)
				{
					entry.put("description", row.get("DESCRIPTION"));
				}
				String diffTable = config.optString("diff_table", null);
				if(diffTable != null)
				{
					SelectQuery diffQuery = new SelectQueryImpl(Table.getTable(diffTable));
					diffQuery.addSelectColumn(Column.getColumn(diffTable, "*"));
					diffQuery.setCriteria(new Criteria(Column.getColumn(diffTable, "HISTORYID"), row.get("HISTORYID"), 0));
					DataObject diffDO = DataAccessUtil.getInstance().get(diffQuery);
					JSONArray diffs = new JSONArray();
					Iterator diffRows = diffDO == null ? null : diffDO.getRows(diffTable);
					while(diffRows != null && diffRows.hasNext())
					{
						Row diffRow = (Row) diffRows.next();
						Object prev = diffRow.get("PREV_VALUE");
						Object current = diffRow.get("CURRENT_VALUE");
						diffs.put(new JSONObject().put("field", diffRow.get("COLUMNNAME")).put("old_value", prev == null ? JSONObject.NULL : prev).put("new_value", current == null ? JSONObject.NULL : current));
					}
					entry.put("diff", diffs);
				}
				history.put(entry);
			}
			em.addLocalizedSuccessMessage("sdp.api.operation.success");
		}
		catch(Exception e)
		{
			em.addFailure(e);
		}
		return new ListResponse("history", history, input, em, history.length(), false);
	}

	// ------------------------------------------------------------------------------------------
	// Criteria
	// ------------------------------------------------------------------------------------------

	/**
	 * The query criteria of a rule's criteria JSON: each node's field condition, joined with its
	 * children (and, in an array, with the next node) by their logical_operator.
	 */
	public Criteria getCriteria(Rule rule, SelectQuery query)
	{
		try
		{
			return rule == null ? null : criteriaOf(rule.getCriteriaJSON());
		}
		catch(RuntimeException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new IllegalArgumentException("Invalid search criteria: " + e.getMessage(), e);
		}
	}

	private Criteria criteriaOf(Object crit) throws Exception
	{
		if(crit instanceof JSONArray)
		{
			JSONArray arr = (JSONArray) crit;
			Criteria result = null;
			for(int i = 0; i < arr.length(); i++)
			{
				JSONObject node = arr.optJSONObject(i);
				if(node == null)
				{
					continue;
				}
				Criteria nodeCrit = nodeCriteria(node);
				result = result == null ? nodeCrit : join(result, nodeCrit, node.optString("logical_operator", "AND"));
			}
			return result;
		}
		if(crit instanceof JSONObject)
		{
			return nodeCriteria((JSONObject) crit);
		}
		return null;
	}

	private static Criteria join(Criteria left, Criteria right, String operator)
	{
		if(left == null || right == null)
		{
			return left == null ? right : left;
		}
		return "OR".equalsIgnoreCase(operator.trim()) ? left.or(right) : left.and(right);
	}

	private Criteria nodeCriteria(JSONObject node) throws Exception
	{
		Criteria result = null;
		String fieldPath = node.optString("field", null);
		if(fieldPath != null && !fieldPath.isEmpty())
		{
			Object value = node.has("values") ? node.opt("values") : node.opt("value");
			result = getCriteriaForPath(entity, fieldPath, node.optString("condition", "is"), value);
		}
		JSONArray children = node.optJSONArray("children");
		if(children == null && node.optJSONObject("children") != null)
		{
			children = new JSONArray().put(node.getJSONObject("children"));
		}
		if(children != null)
		{
			for(int i = 0; i < children.length(); i++)
			{
				JSONObject child = children.optJSONObject(i);
				if(child != null)
				{
					result = join(result, nodeCriteria(child), child.optString("logical_operator", "AND"));
				}
			}
		}
		return result;
	}

	/**
	 * The criteria of one condition on a field path of an entity ("subject", "status.name",
	 * "udf_fields.udf_sline_1", "resolution.content"). A path through a reference becomes a
	 * sub-query on the referred entity.
	 */
	protected Criteria getCriteriaForPath(Entity ent, String fieldPath, String condition, Object value) throws Exception
	{
		String[] parts = fieldPath.split("\\.");
		int pos = 0;
		Field field = ent.getFieldByName(parts[pos]);
		while(field != null && (field.isGroupHolder() || field.isUDFFieldHolder()) && pos + 1 < parts.length)
		{
			pos++;
			field = ent.getFieldByName(parts[pos]);
		}
		if(field == null)
		{
			throw new SDPAPIException("sdp.api.error.4001", 4001, fieldPath);
		}
		List<Object> values = new ArrayList<>();
		if(value instanceof JSONArray)
		{
			for(int i = 0; i < ((JSONArray) value).length(); i++)
			{
				values.add(((JSONArray) value).opt(i));
			}
		}
		else if(value instanceof Object[])
		{
			values.addAll(Arrays.asList((Object[]) value));
		}
		else
		{
			values.add(value);
		}
		String cond = condition == null ? "is" : condition.trim().toLowerCase();
		if(("between".equals(cond) || "not between".equals(cond)) && values.size() == 2)
		{
			Criteria between = getCriteriaForPath(ent, fieldPath, "greater or equal", values.get(0)).and(getCriteriaForPath(ent, fieldPath, "lesser or equal", values.get(1)));
			return "between".equals(cond) ? between : between.negate();
		}
		int[] comparator = Rule.getComparatorForCondition(cond, values.size() > 1);
		boolean restIsId = pos + 1 >= parts.length || "id".equals(parts[pos + 1]);
		if(field.getFieldType() == FieldType.ENTITY && field.getRefEntity() != null)
		{
			boolean negative = comparator[0] == 1 || comparator[0] == 3 || comparator[0] == 9;
			Criteria refCrit;
			if(restIsId)
			{
				List<Object> ids = new ArrayList<>();
				boolean allIds = true;
				for(Object v : values)
				{
					Object idValue = v instanceof JSONObject ? ((JSONObject) v).opt("id") : v;
					if(idValue == null || idValue == JSONObject.NULL)
					{
						return new Criteria(getCriteriaColumnForField(field), null, negative ? 1 : 0);
					}
					Long id = EntityBeanObject.toLong(idValue);
					if(id == null)
					{
						allIds = false;
						break;
					}
					ids.add(id);
				}
				if(allIds)
				{
					return new Criteria(getCriteriaColumnForField(field), ids.size() == 1 ? ids.get(0) : ids.toArray(), ids.size() == 1 ? (negative ? 1 : 0) : (negative ? 9 : 8));
				}
				Field primary = field.getRefEntity().getPrimaryField();
				if(primary == null)
				{
					throw new SDPAPIException("sdp.api.error.4001", 4001, fieldPath);
				}
				refCrit = getCriteriaForPath(field.getRefEntity(), primary.getName(), positiveCondition(cond), toNames(value));
			}
			else
			{
				String rest = String.join(".", Arrays.copyOfRange(parts, pos + 1, parts.length));
				refCrit = getCriteriaForPath(field.getRefEntity(), rest, positiveCondition(cond), value);
			}
			return getCriteriaForField(field, refCrit, negative ? 9 : 8);
		}
		Column column = getCriteriaColumnForField(field);
		if(column == null)
		{
			throw new SDPAPIException("sdp.api.error.4001", 4001, fieldPath);
		}
		List<Object> dbValues = new ArrayList<>();
		for(Object v : values)
		{
			dbValues.add(toCriteriaValue(field, v, comparator[1]));
		}
		Object critValue = dbValues.size() == 1 ? dbValues.get(0) : dbValues.toArray();
		boolean textual = field.getFieldType() == FieldType.STRING || field.getFieldType() == FieldType.HTML;
		return textual ? new Criteria(column, critValue, comparator[0], false) : new Criteria(column, critValue, comparator[0]);
	}

	private static Object toNames(Object value)
	{
		if(value instanceof JSONObject)
		{
			return ((JSONObject) value).opt("name");
		}
		return value;
	}

	private static String positiveCondition(String cond)
	{
		switch(cond)
		{
			case "is not":
			case "!=":
			case "not equals":
				return "is";
			case "not in":
			case "is not in":
				return "in";
			case "not like":
				return "like";
			case "not contains":
				return "contains";
			default:
				return cond;
		}
	}

	private Object toCriteriaValue(Field field, Object value, int wrap) throws Exception
	{
		if(value == null || value == JSONObject.NULL)
		{
			return null;
		}
		if(value instanceof JSONObject)
		{
			JSONObject json = (JSONObject) value;
			value = json.has("value") ? json.opt("value") : json.opt("id");
		}
		switch(field.getFieldType())
		{
			case DATE:
			case DATETIME:
			case LONG:
				return EntityBeanObject.toLong(value);
			case INTEGER:
			{
				Long number = EntityBeanObject.toLong(value);
				return number == null ? null : number.intValue();
			}
			case DOUBLE:
				return Double.valueOf(value.toString());
			case BOOLEAN:
				return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
			default:
				if(field.isIdentifier())
				{
					return EntityBeanObject.toLong(value);
				}
				String text = value.toString();
				switch(wrap)
				{
					case 1:
						return "*" + text + "*";
					case 2:
						return text + "*";
					case 3:
						return "*" + text;
					default:
						return text;
				}
		}
	}

	/**
	 * The column a field's criteria is made on.
	 */
	public Column getCriteriaColumnForField(Field field)
	{
		if(field == null || field.getColumnName() == null)
		{
			return null;
		}
		return Column.getColumn(field.getTableName(), field.getColumnName());
	}

	/**
	 * The criteria of a field for a value: a Criteria on the referred entity becomes "the field's
	 * column in (ids of the referred records matching it)".
	 */
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception
	{
		if(val instanceof Criteria && field.getRefEntity() != null)
		{
			Entity refEntity = field.getRefEntity();
			SelectQuery subQuery = getSubQueryForRefEntity(refEntity);
			subQuery.addSelectColumn(Column.getColumn(refEntity.getTableName(), refEntity.getIdColumn()));
			subQuery.setCriteria((Criteria) val);
			DerivedColumn derived = new DerivedColumn(refEntity.getIdColumn(), subQuery);
			return new Criteria(getCriteriaColumnForField(field), derived, comparator);
		}
		return new Criteria(getCriteriaColumnForField(field), val, comparator);
	}

	/**
	 * The query the sub-queries on a referred entity start from.
	 */
	protected SelectQuery getSubQueryForRefEntity(Entity refEntity) throws Exception
	{
		return buildBaseQuery(refEntity);
	}

	/**
	 * Criteria of search_fields (contains for text, equal otherwise; "field.sub" paths and object
	 * values search the referred entity) and of search_criteria.
	 */
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception
	{
		Criteria crit = null;
		if(input.getSearchInput() != null)
		{
			for(ListInfo.SearchInput search : input.getSearchInput())
			{
				String fieldName = search.getFieldName();
				JSONObject refSearch = search.getRefEntitySearch();
				if(refSearch != null)
				{
					for(String key : refSearch.keySet())
					{
						crit = and(crit, searchFieldCriteria(fieldName + "." + key, refSearch.opt(key)));
					}
				}
				else
				{
					crit = and(crit, searchFieldCriteria(fieldName, search.getFieldValue()));
				}
			}
		}
		if(input.getSearchRule() != null)
		{
			crit = and(crit, getCriteria(input.getSearchRule(), sq));
		}
		return crit;
	}

	private Criteria searchFieldCriteria(String path, Object value) throws Exception
	{
		Field last = fieldAtPath(entity, path);
		boolean textual = last != null && (last.getFieldType() == FieldType.STRING || last.getFieldType() == FieldType.HTML) && !last.isIdentifier();
		return getCriteriaForPath(entity, path, textual ? "contains" : "is", value);
	}

	private static Field fieldAtPath(Entity ent, String path)
	{
		Entity current = ent;
		Field field = null;
		for(String part : path.split("\\."))
		{
			if(current == null)
			{
				return field;
			}
			Field next = current.getFieldByName(part);
			if(next == null)
			{
				return field;
			}
			field = next;
			if(field.getFieldType() == FieldType.ENTITY)
			{
				current = field.getRefEntity();
			}
		}
		return field;
	}

	/**
	 * Criteria of the list_info's search_string: any text field of the record containing it (or
	 * the id, when it is a number). The fields lie in all the entity's tables, which the list query
	 * need not join (the request list builds its own), so the match is a sub-query on the entity's
	 * tables joined: the id in the ids it finds.
	 */
	protected Criteria getGlobalSearchCriteria(ListInfo input, SelectQuery query) throws Exception
	{
		String search = input != null ? input.getGlobalSearchString() : null;
		if(search == null)
		{
			return null;
		}
		Criteria crit = null;
		for(Field field : entity.getFields())
		{
			if((field.getFieldType() == FieldType.STRING || field.getFieldType() == FieldType.HTML) && field.getColumnName() != null && field.isSearchable() && !field.isEncrypted())
			{
				crit = or(crit, new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), "*" + search + "*", 2, false));
			}
		}
		Long id = EntityBeanObject.toLong(search);
		if(id != null)
		{
			crit = or(crit, new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), id, 0));
		}
		if(crit == null)
		{
			return null;
		}
		SelectQuery matching = buildBaseQuery(entity);
		matching.addSelectColumn(Column.getColumn(entity.getTableName(), entity.getIdColumn()));
		matching.setCriteria(crit);
		return new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), new DerivedColumn(entity.getIdColumn(), matching), 8);
	}

	/**
	 * The criteria of the filter_by view: the view's criteria JSON from the metadata ("filters"
	 * of the entity), with "$current_user" replaced by the user. Null when there is no view, it
	 * selects everything, or the metadata does not know it (the handler's scoping then decides).
	 */
	protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException
	{
		if(filterBy == null)
		{
			return null;
		}
		String name = filterBy.optString("name", null);
		if(name == null)
		{
			return null;
		}
		JSONObject filters = entity.getFilters();
		if(filters == null || !filters.has(name))
		{
			logger.log(Level.FINE, "No criteria of view {0} of {1}", new Object[]{name, entity.getName()});
			return null;
		}
		Object criteria = filters.opt(name);
		if(criteria == null || criteria == JSONObject.NULL)
		{
			return null;
		}
		APIRequest request = APIContext.getAPIRequest();
		Long userId = request != null ? request.userId : APIContext.getLoggedInUserId();
		String text = criteria.toString().replace("\"$current_user\"", "\"" + userId + "\"");
		return text.trim().startsWith("[") ? new JSONArray(text) : new JSONObject(text);
	}

	/**
	 * A Criteria made on tables and columns given back in rule JSON on the entity's fields
	 * (columns are first rewritten by handleOldFormat).
	 */
	public JSONObject getCriteriaAsRuleObject(Criteria criteria, boolean isFromOldFormat)
	{
		try
		{
			JSONArray nodes = new JSONArray();
			addRuleNodes(criteria, isFromOldFormat, nodes, "AND");
			if(nodes.length() == 0)
			{
				return null;
			}
			JSONObject root = nodes.getJSONObject(0);
			root.remove("logical_operator");
			if(nodes.length() > 1)
			{
				JSONArray children = new JSONArray();
				for(int i = 1; i < nodes.length(); i++)
				{
					children.put(nodes.get(i));
				}
				root.put("children", children);
			}
			return root;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Criteria cannot be given as a rule", e);
			return null;
		}
	}

	private void addRuleNodes(Criteria criteria, boolean isFromOldFormat, JSONArray nodes, String operator) throws Exception
	{
		if(criteria == null)
		{
			return;
		}
		if(criteria.getLeftCriteria() != null || criteria.getRightCriteria() != null)
		{
			String op = criteria.getOperator() != null && criteria.getOperator().trim().equalsIgnoreCase("OR") ? "OR" : "AND";
			addRuleNodes(criteria.getLeftCriteria(), isFromOldFormat, nodes, operator);
			addRuleNodes(criteria.getRightCriteria(), isFromOldFormat, nodes, op);
			return;
		}
		Criteria leaf = isFromOldFormat ? handleOldFormat(criteria) : criteria;
		if(leaf != criteria && (leaf.getLeftCriteria() != null || leaf.getRightCriteria() != null))
		{
			addRuleNodes(leaf, false, nodes, operator);
			return;
		}
		Column column = leaf.getColumn();
		Field field = getFieldForColumn(column, leaf.getValue());
		if(field == null)
		{
			return;
		}
		JSONObject node = new JSONObject();
		node.put("field", field.getName());
		node.put("condition", Rule.getConditionForComparator(leaf.getComparator()));
		Object value = leaf.getValue();
		if(value instanceof Object[])
		{
			node.put("values", new JSONArray((Object[]) value));
		}
		else
		{
			node.put("value", value == null ? JSONObject.NULL : value);
		}
		node.put("logical_operator", operator);
		nodes.put(node);
	}

	/**
	 * Rewrites a criteria made on old table aliases; kept as it is by default.
	 */
	protected Criteria handleOldFormat(Criteria criteria) throws Exception
	{
		return criteria;
	}

	/**
	 * Whether two columns of a pair criteria are one field; not by default.
	 */
	protected boolean isMergedField(Column leftCol, Column rightCol)
	{
		return false;
	}

	/**
	 * The field of the entity stored in a column.
	 */
	protected Field getFieldForColumn(Column leftcol, Object rightVal)
	{
		if(leftcol == null)
		{
			return null;
		}
		for(Field field : EntityFields.getFieldMap(entity).values())
		{
			if(field.getColumnName() != null && field.getColumnName().equalsIgnoreCase(leftcol.getColumnName()) && (leftcol.getTableAlias() == null || field.getTableName().equalsIgnoreCase(leftcol.getTableAlias())))
			{
				return field;
			}
		}
		return (Field) EntityFields.getFieldByColumnName(entity, leftcol.getColumnName());
	}

	// ------------------------------------------------------------------------------------------
	// Allowed values
	// ------------------------------------------------------------------------------------------

	/**
	 * The records of this entity a reference field (the path's referring field) may take, listed
	 * under the field's name. With an id in the call, only that record is checked.
	 */
	protected AllowedValues getAllowedValues(APIRequest request) throws Exception
	{
		NavigationInfo nav = request.navigationInfo;
		if(nav == null || nav.getRefField() == null)
		{
			throw new SDPAPIException("sdp.api.error.4007", 4007);
		}
		ListInfo listInfo = getListInfo(request);
		JSONObject info = new JSONObject();
		info.put("field", nav.getRefField().getName());
		info.put("entity", nav.getParentEntity().getName());
		listInfo.setAllowedValuesInfo(info);
		ListResponse list = getList(listInfo, request);
		EntityMessages em = new EntityMessages().addLocalizedSuccessMessage("sdp.api.operation.success");
		AllowedValues values = new AllowedValues(nav.getRefField().getName(), list.getList(), listInfo, em, list.getRowCount(), list.hasMoreRows());
		return values;
	}

	/**
	 * The criteria of an allowed-values list: getCriteriaForAllowedValues, and the id of the call.
	 */
	protected Criteria getAllowedValuesCriteria(APIRequest request) throws Exception
	{
		NavigationInfo nav = request.navigationInfo;
		Entity referringEntity = nav.getParentEntity();
		Field referringField = nav.getRefField();
		Long referringId = nav.getParentId();
		ArrayList<Long> currentValue = new ArrayList<>();
		if(referringId != null && referringField.getColumnName() != null)
		{
			APIHandler handler = referringEntity.getHandlerInstance();
			if(handler instanceof DefaultEntityHandler)
			{
				DataObject dobj = ((DefaultEntityHandler) handler).getEntityDO(referringId);
				Row row = dobj == null ? null : dobj.getFirstRow(referringField.getTableName());
				Long value = row == null ? null : EntityBeanObject.toLong(row.get(referringField.getColumnName()));
				if(value != null)
				{
					currentValue.add(value);
				}
			}
		}
		Criteria crit = getCriteriaForAllowedValues(referringEntity, referringField, referringId, null, currentValue, request);
		if(request.entityId != null)
		{
			crit = and(crit, new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), request.entityId, 0));
		}
		else if(request.convenienceOperationParam != null && EntityBeanObject.toLong(request.convenienceOperationParam) != null)
		{
			crit = and(crit, new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), EntityBeanObject.toLong(request.convenienceOperationParam), 0));
		}
		return crit;
	}

	/**
	 * The records of this entity a field of another entity may refer to: the active ones (the
	 * entity's active criteria) or the one the field holds now, narrowed by the referring
	 * entity's handler.
	 */
	protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception
	{
		Criteria crit = null;
		JSONObject active = entity.getActiveCriteria();
		if(active != null)
		{
			Field field = entity.getFieldByName(active.getString("field"));
			if(field != null && field.getColumnName() != null)
			{
				crit = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), active.get("value"), 0);
				if(currentValueInDB != null && !currentValueInDB.isEmpty())
				{
					crit = crit.or(new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), currentValueInDB.toArray(), 8));
				}
			}
		}
		APIHandler handler = referringEntity == null ? null : referringEntity.getHandlerInstance();
		if(handler instanceof DefaultEntityHandler)
		{
			crit = ((DefaultEntityHandler) handler).modifyCriteriaForReferEntityAllowedValues(crit, entity, referringEntityId, referringField, (JSONObject) null, currentValueInDB, apiRequest);
		}
		return crit;
	}

	/**
	 * For a record (or a new one), the allowed values of each of its reference fields.
	 */
	protected EntityOrRelationshipResponse getAllowedValuesForFields(APIRequest request) throws Exception
	{
		EntityBeanObject bean = request.inputData.getBeanObjectInInput();
		JSONObject allowed = new JSONObject();
		for(Field field : getFieldListToGenerateAllowedValues(bean, request.entityId))
		{
			Entity refEntity = field.getRefEntity();
			if(refEntity == null || field.getFieldType() != FieldType.ENTITY)
			{
				continue;
			}
			APIRequest sub = new APIRequest.SubApiRequest(request);
			sub.entity = refEntity;
			sub.operation = EntityOperation.GET;
			sub.navigationInfo = new NavigationInfo(entity, request.entityId, field, request.navigationInfo);
			sub.convenienceOperationName = DefaultOperations.ALLOWED_VALUES.getOperationName();
			sub.inputData = new InputData(refEntity, new JSONObject().put("list_info", new JSONObject().put("row_count", ListInfo.MAX_ROW_COUNT)));
			sub.requestPolicy.skipAuthorization = true;
			APIHandler handler = refEntity.getHandlerInstance();
			handler.handleAPICall(sub);
			if(sub.er instanceof AllowedValues)
			{
				allowed.put(field.getName(), ((AllowedValues) sub.er).getList());
			}
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("allowed_values", "allowed_values");
		er.setData(allowed);
		er.addMessages(new EntityMessages().addLocalizedSuccessMessage("sdp.api.operation.success"));
		return er;
	}

	/**
	 * The fields allowed values are given for: the reference fields and the UDF holders.
	 */
	protected List<Field> getFieldListToGenerateAllowedValues(EntityBeanObject entityJSON, Long entityID)
	{
		List<Field> fields = new ArrayList<>();
		for(Field field : entity.getFields())
		{
			if((field.getFieldType() == FieldType.ENTITY && !field.isReadOnly()) || field.isUDFFieldHolder())
			{
				fields.add(field);
			}
		}
		return fields;
	}

	/**
	 * Joins a referred entity's table to a list query under the alias "<field>_<table>" (for
	 * criteria on its columns). A field not stored in a column gives IllegalArgumentException.
	 */
	public Object addPartialDataColumnsForRefEntity(SelectQuery query, Entity refEntity, Field field)
	{
		if(field == null || field.getColumnName() == null || refEntity == null)
		{
			throw new IllegalArgumentException("Field has no column to join " + refEntity + " on");
		}
		String alias = field.getName() + "_" + refEntity.getTableName();
		Join join = new Join(field.getTableName(), refEntity.getTableName(), new String[]{field.getColumnName()}, new String[]{refEntity.getIdColumn()}, field.getTableName(), alias, 1);
		query.addJoin(join);
		return join;
	}

	// ------------------------------------------------------------------------------------------
	// Metainfo
	// ------------------------------------------------------------------------------------------

	/**
	 * The entity's metainfo: name and its fields with their type, display name, flags and, for
	 * references, the allowed-values path and the referred entity's fields.
	 */
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception
	{
		JSONObject meta = new JSONObject();
		meta.put("name", entity.getName());
		meta.put("plural_name", entity.getPluralName());
		if(entity.getDisplayKey() != null)
		{
			meta.put("display_name", com.calvodex.sdpod.v3api.message.Message.localize(entity.getDisplayKey(), null));
		}
		JSONObject fields = new JSONObject();
		InputData inputData = apiRequest.inputData != null ? apiRequest.inputData : new InputData(entity, null);
		String basePath = getMetaInfoBasePath(apiRequest);
		for(Field field : entity.getFields())
		{
			if(!includeFieldInMetainfo(field, inputData, apiRequest.navigationInfo))
			{
				continue;
			}
			fields.put(field.getName(), getFieldMetaInfo(field, inputData, apiRequest, basePath));
		}
		meta.put("fields", fields);
		return meta;
	}

	private String getMetaInfoBasePath(APIRequest request)
	{
		NavigationInfo nav = request.navigationInfo;
		if(nav != null && nav.getRefField() != null)
		{
			StringBuilder path = new StringBuilder();
			NavigationInfo current = nav;
			List<String> parts = new ArrayList<>();
			while(current != null)
			{
				parts.add(0, current.getRefField() != null ? current.getRefField().getName() : "");
				if(current.getGrandParentInfo() == null)
				{
					parts.add(0, current.getParentEntity().getPluralName());
				}
				current = current.getGrandParentInfo();
			}
			for(String part : parts)
			{
				path.append('/').append(part);
			}
			return path.toString();
		}
		return entity.getPath();
	}

	protected JSONObject getFieldMetaInfo(Field field, InputData inputData, APIRequest apiRequest, String basePath) throws Exception
	{
		JSONObject meta = new JSONObject();
		meta.put("name", field.getName());
		if(field.getDisplayKey() != null)
		{
			meta.put("display_key", field.getDisplayKey());
			meta.put("display_name", com.calvodex.sdpod.v3api.message.Message.localize(field.getDisplayKey(), null));
		}
		else
		{
			meta.put("display_name", field.getName());
		}
		meta.put("type", field.getFieldType() == FieldType.ENTITY ? "lookup" : field.getFieldType().getTypeAsStr());
		meta.put("display_type", field.getDisplayType());
		meta.put("mandatory", field.isMandatory());
		meta.put("read_only", field.isReadOnly());
		meta.put("multiple", field.isCollection());
		meta.put("searchable", field.isSearchable());
		meta.put("sortable", field.isSortable() && !field.isEncrypted());
		if(field.getMaxLength() != null)
		{
			meta.put("constraints", new JSONObject().put("max_length", field.getMaxLength()));
		}
		if(field.getFieldType() == FieldType.ENTITY && field.getRefEntity() != null)
		{
			Entity refEntity = field.getRefEntity();
			meta.put("lookup_entity", refEntity.getName());
			if(refEntity.getPrimaryField() != null)
			{
				meta.put("lookup_field", refEntity.getPrimaryField().getName());
			}
			meta.put("href", basePath + "/" + field.getName());
			JSONObject subFields = new JSONObject();
			for(Field child : refEntity.getFields())
			{
				if(includeChildFields(field, child, inputData))
				{
					subFields.put(child.getName(), new JSONObject().put("name", child.getName()).put("type", child.getFieldType() == FieldType.ENTITY ? "lookup" : child.getFieldType().getTypeAsStr()).put("display_name", child.getDisplayKey() != null ? com.calvodex.sdpod.v3api.message.Message.localize(child.getDisplayKey(), null) : child.getName()));
				}
			}
			if(subFields.length() > 0)
			{
				meta.put("fields", subFields);
			}
		}
		else if(field.isGroupHolder())
		{
			JSONObject subFields = new JSONObject();
			for(Field sub : field.getSubFields())
			{
				if(includeFieldInMetainfo(sub, inputData, apiRequest.navigationInfo))
				{
					subFields.put(sub.getName(), getFieldMetaInfo(sub, inputData, apiRequest, basePath));
				}
			}
			meta.put("fields", subFields);
		}
		else if(field.isUDFFieldHolder())
		{
			JSONObject subFields = new JSONObject();
			for(Field dyn : getDynamicFields(field).values())
			{
				if(includeFieldInMetainfo(dyn, inputData, apiRequest.navigationInfo))
				{
					subFields.put(dyn.getName(), getFieldMetaInfo(dyn, inputData, apiRequest, basePath));
				}
			}
			meta.put("fields", subFields);
		}
		JSONObject custom = getCustomAttributesForField(field, true, apiRequest, apiRequest.navigationInfo);
		if(custom != null)
		{
			for(String key : custom.keySet())
			{
				meta.put(key, custom.get(key));
			}
		}
		return meta;
	}

	/**
	 * Extra attributes of a field in metainfo; none by default.
	 */
	protected JSONObject getCustomAttributesForField(Field f, boolean includeSubFields, APIRequest apiRequest, NavigationInfo parentInfo)
	{
		return new JSONObject();
	}

	/**
	 * Whether a field is given in metainfo: every field but internal fields and child links.
	 */
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo)
	{
		return !field.isInternal() && !field.isChildLink();
	}

	/**
	 * Whether a field of a referred entity is given under a reference field in metainfo: its
	 * partial fields (id and primary field).
	 */
	protected boolean includeChildFields(Field f, Field childfield, InputData inputData)
	{
		Entity refEntity = f.getRefEntity();
		if(refEntity == null)
		{
			return false;
		}
		if(childfield.isIdentifier())
		{
			return true;
		}
		Field primary = refEntity.getPrimaryField();
		return (primary != null && primary.getName().equals(childfield.getName())) || refEntity.getPartialFields().contains(childfield.getName());
	}

	// ------------------------------------------------------------------------------------------
	// Variables, links
	// ------------------------------------------------------------------------------------------

	/**
	 * Replaces each ${entity.path} variable of the text with the record's value (see
	 * getValueToReplace); unknown variables are left as they are.
	 */
	public String replaceVariables(Long eid, String toReplace, EntityBeanObject entityObj, boolean encode) throws Exception
	{
		if(toReplace == null)
		{
			return null;
		}
		EntityBeanObject bean = entityObj;
		if(bean == null && eid != null)
		{
			bean = get(eid, getEntityDO(eid));
		}
		Matcher matcher = DOLLAR_VARIABLE.matcher(toReplace);
		StringBuilder result = new StringBuilder();
		while(matcher.find())
		{
			String variable = matcher.group(1).trim();
			String path = variable.startsWith(entity.getName() + ".") ? variable.substring(entity.getName().length() + 1) : variable;
			String value = null;
			if(bean != null)
			{
				if("link".equals(path) || path.endsWith("_link"))
				{
					value = generateLink(eid != null ? eid : bean.getId(), path, bean);
				}
				else
				{
					value = getValueToReplace(path, bean, encode);
				}
			}
			matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group(0)));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * The text of a field path of the record: a referred record's name, a date's display value, a
	 * list's names joined by commas; HTML-encoded when asked.
	 */
	protected String getValueToReplace(String colName, EntityBeanObject entityObj, boolean encode) throws Exception
	{
		String[] path = colName.split("\\.");
		Object value = traverse(path, 0, entity.getFieldByName(path[0]), entityObj);
		String text = toDisplayText(value);
		if(text != null && encode)
		{
			text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
		}
		return text;
	}

	private static String toDisplayText(Object value)
	{
		if(value == null || value == JSONObject.NULL)
		{
			return "";
		}
		if(value instanceof JSONObject)
		{
			JSONObject json = (JSONObject) value;
			if(json.has("display_value"))
			{
				return json.optString("display_value");
			}
			if(json.has("name"))
			{
				return json.optString("name");
			}
			if(json.has("value"))
			{
				return json.optString("value");
			}
			if(json.has("email_id"))
			{
				return json.optString("email_id");
			}
			return json.toString();
		}
		if(value instanceof JSONArray)
		{
			JSONArray arr = (JSONArray) value;
			List<String> parts = new ArrayList<>();
			for(int i = 0; i < arr.length(); i++)
			{
				parts.add(toDisplayText(arr.opt(i)));
			}
			return String.join(",", parts);
		}
		return value.toString();
	}

	/**
	 * The value at path[pos..] of an object, field being the field of path[pos] (null when not a
	 * field of this entity). A reference reached with more path left is followed into the
	 * referred record.
	 */
	protected Object traverse(String[] path, int pos, Field field, JSONObject obj)
	{
		if(obj == null || pos >= path.length)
		{
			return obj;
		}
		Object value = obj.opt(path[pos]);
		if(pos == path.length - 1 || value == null || value == JSONObject.NULL)
		{
			return value;
		}
		if(value instanceof JSONObject)
		{
			JSONObject next = (JSONObject) value;
			if(!next.has(path[pos + 1]) && field != null && field.getRefEntity() != null && next.has("id"))
			{
				try
				{
					APIHandler handler = field.getRefEntity().getHandlerInstance();
					if(handler instanceof DefaultEntityHandler)
					{
						Long id = EntityBeanObject.toLong(next.opt("id"));
						EntityBeanObject full = ((DefaultEntityHandler) handler).get(id, ((DefaultEntityHandler) handler).getEntityDO(id));
						if(full != null)
						{
							next = full;
						}
					}
				}
				catch(Exception e)
				{
					logger.log(Level.FINE, "Value of " + String.join(".", path) + " cannot be read", e);
				}
			}
			Entity refEntity = field != null ? field.getRefEntity() : null;
			Field nextField = refEntity != null ? refEntity.getFieldByName(path[pos + 1]) : (field != null && field.isGroupHolder() ? entity.getFieldByName(path[pos + 1]) : null);
			return traverse(path, pos + 1, nextField, next);
		}
		return value;
	}

	/**
	 * The web link of a record: the product's address, the entity's path and the id.
	 */
	protected String generateLink(Long id, String fieldName, EntityBeanObject entityObj)
	{
		String scheme = ServiceDeskUtil.getInstance().getScheme();
		String host = ServiceDeskUtil.getInstance().getSDWebUrl();
		return (scheme != null ? scheme : "http") + "://" + (host != null ? host : "localhost") + entity.getPath() + "/" + id;
	}

	/**
	 * The links of a record (or of the entity's list when eid is null): its API path.
	 */
	public JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception
	{
		JSONArray links = new JSONArray();
		String base = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.toString() : entity.getPath();
		links.put(new JSONObject().put("name", "self").put("href", eid == null ? base : base + "/" + eid));
		return links;
	}

	/**
	 * Whether an inline image of another record may be copied into this one: when its token is
	 * known, or the image belongs to a record the user can read.
	 */
	public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId, Map<String, String> imgSrcVsToken, NavigationInfo mediaNavigationInfo, Long userId) throws Exception
	{
		if(imgSrcVsToken != null && imgSrcVsToken.containsKey(imageUrl))
		{
			return true;
		}
		if(mediaNavigationInfo == null || mediaNavigationInfo.getParentEntity() == null || mediaNavigationInfo.getParentId() == null)
		{
			return false;
		}
		APIHandler handler = mediaNavigationInfo.getParentEntity().getHandlerInstance();
		return handler instanceof DefaultEntityHandler && ((DefaultEntityHandler) handler).isValidEntity(new Long[]{mediaNavigationInfo.getParentId()})
				&& InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(mediaNavigationInfo.getParentEntity(), mediaNavigationInfo.getParentId()).setUserId(userId).buildAndInvoke().isAPICallSuccessfull();
	}

	/**
	 * Whether an attachment of another record may be copied into this one: when the source record
	 * exists and the user can read it.
	 */
	public boolean canCopyAttachment(Long attachmentId, Row attachmentRow, Long userId, String sourceModule, Long sourceEntityId, Field attachmentField) throws Exception
	{
		Entity source = sourceModule == null ? null : Entity.getByName(sourceModule);
		if(source == null || sourceEntityId == null)
		{
			return false;
		}
		APIHandler handler = source.getHandlerInstance();
		return handler instanceof DefaultEntityHandler && ((DefaultEntityHandler) handler).isValidEntity(new Long[]{sourceEntityId})
				&& InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(source, sourceEntityId).setUserId(userId).buildAndInvoke().isAPICallSuccessfull();
	}

	/**
	 * Whether a failing call made for a part of this entity's call reports its messages in the
	 * answer; not by default.
	 */
	public boolean isSubReqErrorMsgNeeded()
	{
		return false;
	}
}
