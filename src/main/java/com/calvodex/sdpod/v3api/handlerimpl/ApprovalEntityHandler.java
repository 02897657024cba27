/*
 * Keeps the module name and the module record id of a call in the request's transient values, so
 * that the approval, level and clarification handlers of one call agree on them. The module
 * handler chosen by getModule then decides authorization and adjusts metadata. updateColumns and
 * addAsInternal are the write helpers the subclasses use for status changes and internal adds.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.MLAModuleHandler;

/**
 * Common part of the handlers of approval levels and approvals of a module's records (e.g. the
 * approval levels of a request): which module and record a call is about, and the module's
 * approval handler (MLAModuleHandler) that decides the module's rules.
 */
public abstract class ApprovalEntityHandler extends DefaultEntityHandler
{
	/**
	 * These transient keys are shared by the handlers within one request. An approval_module value
	 * set beforehand selects the module handler without going through the entity chain.
	 */
	public static final String MODULE_KEY = "approval_module";
	public static final String MODULE_ID_KEY = "approval_module_id";

	protected ApprovalEntityHandler()
	{
	}

	protected ApprovalEntityHandler(Entity entity)
	{
		super(entity);
	}

	/**
	 * The module of the call: the transient value approval_module, else the module entity the
	 * approval levels belong to.
	 */
	protected String getModule(APIRequest request)
	{
		Object module = request != null ? request.getTransientValue(MODULE_KEY) : null;
		if(module != null)
		{
			return module.toString();
		}
		Entity moduleEntity = getModuleEntity();
		// When no module entity is known, the first "_approval" and everything after it are cut
		// from the entity name, e.g. "request_approval_level" gives "request".
		return moduleEntity != null ? moduleEntity.getName() : entity.getName().replaceFirst("_approval.*$", "");
	}

	/**
	 * The entity whose records have the approval levels (for request approval levels: request).
	 */
	protected abstract Entity getModuleEntity();

	protected MLAModuleHandler getModuleHandler(APIRequest request)
	{
		return MLAModuleHandler.getModuleHandler(getModule(request));
	}

	/**
	 * The id of the module record of the call (from the path), also kept in the transient value
	 * approval_module_id.
	 */
	protected Long getModuleId(APIRequest request)
	{
		Object known = request.getTransientValue(MODULE_ID_KEY);
		// Only a Number counts as a stored id; a value of any other type is ignored and the id is
		// looked up from the path again.
		Long moduleId = known instanceof Number ? ((Number) known).longValue() : null;
		Entity moduleEntity = getModuleEntity();
		if(moduleId == null && request.navigationInfo != null && moduleEntity != null)
		{
			moduleId = request.navigationInfo.getEntityIdInPath(moduleEntity.getName());
		}
		if(moduleId != null)
		{
			// A null result is not stored, so a later call tries the path again.
			request.setTransientValue(MODULE_ID_KEY, moduleId);
		}
		return moduleId;
	}

	protected static boolean isConvenience(APIRequest request, String... names)
	{
		// Names are compared ignoring case; a request with no convenience operation never matches.
		if(request.convenienceOperationName == null)
		{
			return false;
		}
		for(String name : names)
		{
			if(name.equalsIgnoreCase(request.convenienceOperationName))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The ids of the records of this entity under a parent record (e.g. the approvals of a level),
	 * in the order of the sort column.
	 */
	protected List<Long> getIdsUnderParent(Long parentId, String sortFieldName) throws Exception
	{
		List<Long> ids = new ArrayList<>();
		Field link = entity.getParentLinkField();
		// With no parent link field or no parent id, the result is an empty list and no query is
		// run.
		if(link == null || parentId == null)
		{
			return ids;
		}
		SelectQuery query = buildBaseQuery(entity);
		query.addSelectColumn(Column.getColumn(entity.getTableName(), entity.getIdColumn()));
		// The filter on the parent link column is combined with the entity's fixed-value criteria
		// when there are any.
		Criteria crit = new Criteria(Column.getColumn(link.getTableName(), link.getColumnName()), parentId, 0);
		Criteria fixed = getFixedValueCriteria(entity);
		query.setCriteria(fixed != null ? crit.and(fixed) : crit);
		Field sortField = sortFieldName == null ? null : entity.getFieldByName(sortFieldName);
		// An unknown sort name, or one without a column, leaves the row order to the query.
		if(sortField != null && sortField.getColumnName() != null)
		{
			query.addSelectColumn(Column.getColumn(sortField.getTableName(), sortField.getColumnName()));
			query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn(sortField.getTableName(), sortField.getColumnName()), true));
		}
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		if(dobj != null && dobj.containsTable(entity.getTableName()))
		{
			Iterator rows = dobj.getRows(entity.getTableName());
			while(rows.hasNext())
			{
				Long id = com.calvodex.sdpod.v3api.bean.EntityBeanObject.toLong(((Row) rows.next()).get(entity.getIdColumn()));
				// Each id is kept once, in the order it was first seen.
				if(id != null && !ids.contains(id))
				{
					ids.add(id);
				}
			}
		}
		return ids;
	}

	/**
	 * Sets one stored column of a record of this entity and writes it.
	 */
	protected void updateColumns(Long id, JSONObject fieldValues) throws Exception
	{
		// Every named field that has a column is set in the first row of its own table, so fields
		// stored in different tables of the record are all updated by the one write below. Names
		// without metadata or without a column are skipped.
		DataObject dobj = getEntityDO(id);
		if(dobj == null || !dobj.containsTable(entity.getTableName()))
		{
			// A record that cannot be read fails with 4007 before anything is changed.
			throw new SDPAPIException("sdp.api.error.4007", 4007);
		}
		for(String fieldName : fieldValues.keySet())
		{
			Field field = entity.getFieldByName(fieldName);
			if(field == null || field.getColumnName() == null)
			{
				continue;
			}
			Row row = dobj.getFirstRow(field.getTableName());
			if(row != null)
			{
				Object value = fieldValues.get(fieldName);
				// JSONObject.NULL clears the column to null.
				row.set(field.getColumnName(), value == JSONObject.NULL ? null : value);
				dobj.updateRow(row);
			}
		}
		DataAccessUtil.getInstance().update(dobj);
	}

	/**
	 * Adds the record as an internal call (not from the client), so that the fields the handler
	 * itself fills are written; the request's own policy is restored afterwards.
	 */
	protected EntityBeanObject addAsInternal(APIRequest apiRequest, EntityBeanObject bean) throws Exception
	{
		boolean fromClient = apiRequest.requestPolicy.fromClient;
		// The flag is off only for the duration of the add; the finally restores it even when the
		// add throws.
		apiRequest.requestPolicy.fromClient = false;
		try
		{
			return super.addOne(apiRequest, bean);
		}
		finally
		{
			apiRequest.requestPolicy.fromClient = fromClient;
		}
	}

	/**
	 * Approvers may not be able to read the record the approvals are about; the module handler
	 * decides who may work on approvals, so the parent record is not checked here.
	 */
	@Override
	protected void authorizeParent(APIRequest request) throws Exception
	{
	}

	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo)
	{
		// A field is shown only when both the default rules and the module handler allow it. The
		// module handler is taken from the request in APIContext, since none is passed in.
		return super.includeFieldInMetainfo(field, inputData, parentInfo) && getModuleHandler(com.calvodex.sdpod.v3api.APIContext.getAPIRequest()).includeFieldInMetainfo(field, inputData, parentInfo);
	}

	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception
	{
		JSONObject meta = super.getMetaInfoFor(apiRequest);
		// The module handler may change the default metadata in place.
		getModuleHandler(apiRequest).modifyMetaInfo(apiRequest, meta);
		return meta;
	}
}
