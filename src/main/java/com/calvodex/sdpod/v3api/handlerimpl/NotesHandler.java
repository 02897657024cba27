/*
 * Fills in a note's audit columns around the default entity handling. On create, the converted
 * rows get the calling user and the current time as both the adding and the last-updating pair. On
 * edit, only the last-updated pair is rewritten, and the row is passed to updateRow. A column is
 * written only when the entity defines the field with a column and the DataObject holds a row of
 * that field's table.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * Handler of the notes of a record (e.g. a request's notes). A note records who added it and when
 * (added_by, added_time) and who changed it last and when (last_updated_by, last_updated_time);
 * those fields are set here, never taken from the input.
 */
public class NotesHandler extends DefaultEntityHandler implements WorkFlowInstanceHandler
{
	public NotesHandler()
	{
	}

	public NotesHandler(Entity entity)
	{
		super(entity);
	}

	/**
	 * The path of a note below its parent: "/notes/{id}", with "/_metainfo" for metainfo.
	 */
	@Override
	public String getAPIURLPath(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean, String parentEntityPluralName)
	{
		// The id is appended only when both the bean and its id are non-null, so a list or add
		// path ends at the plural name. For example, plural "notes", id 5 and METAINFO give
		// "/notes/5/_metainfo".
		String url = "/" + entity.getPluralName();
		if(bean != null && bean.getId() != null)
		{
			url += "/" + bean.getId();
		}
		if(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.METAINFO.equals(operationType))
		{
			url += "/_metainfo";
		}
		return url;
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		DataObject dobj = super.convertToDO(apiRequest);
		// The time is read once, so a new note's added_time and last_updated_time are equal.
		long now = System.currentTimeMillis();
		// The flag is false because these rows come from a fresh conversion; they are only set and
		// are not passed to updateRow.
		setAuditColumn(dobj, "added_by", apiRequest.userId, false);
		setAuditColumn(dobj, "added_time", now, false);
		setAuditColumn(dobj, "last_updated_by", apiRequest.userId, false);
		setAuditColumn(dobj, "last_updated_time", now, false);
		return dobj;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception
	{
		super.updateDOForEdit(apiRequest, dobj);
		// The flag is true because an edit works on stored rows, so each change is also passed to
		// updateRow.
		setAuditColumn(dobj, "last_updated_by", apiRequest.userId, true);
		setAuditColumn(dobj, "last_updated_time", System.currentTimeMillis(), true);
	}

	/**
	 * Sets the column of an audit field (added_by...) in the note's row, when the entity has it.
	 */
	private void setAuditColumn(DataObject dobj, String fieldName, Object value, boolean storedRow) throws Exception
	{
		Field field = entity.getFieldByName(fieldName);
		// A field the entity lacks, or one without a column, is skipped silently, so entities
		// without audit fields still save.
		if(field == null || field.getColumnName() == null)
		{
			return;
		}
		Row row = dobj.getFirstRow(field.getTableName());
		// When the field's table has no row in the DataObject, nothing is written.
		if(row != null)
		{
			row.set(field.getColumnName(), value);
			if(storedRow)
			{
				dobj.updateRow(row);
			}
		}
	}
}
