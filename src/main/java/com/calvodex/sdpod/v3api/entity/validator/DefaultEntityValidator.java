/*
 * validate makes two passes over a bean. On ADD it first walks the entity's metadata fields to
 * find mandatory ones with no value. Then, on ADD and UPDATE, it walks the keys of the bean (on
 * UPDATE only the keys in the diff) and gives each key that has a field to validateValue.
 * validateValue recurses into the sub-fields of GROUP values.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;

/**
 * Checks the values of a record against the entity's metadata before it is written: on add every
 * mandatory field has a value (4012), and on add and update a mandatory field is not emptied
 * (4012), text is not longer than the field allows and values have the field's type (4001).
 * Entities with their own rules extend it and call validate at the end. Nothing is checked when
 * the request skips validation.
 */
public class DefaultEntityValidator
{
	/**
	 * The metadata the bean is checked against; when it is null, as after the no-argument
	 * constructor, validate accepts everything.
	 */
	protected Entity entity;

	public DefaultEntityValidator()
	{
	}

	public DefaultEntityValidator(Entity entity)
	{
		this.entity = entity;
	}

	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception
	{
		// These cases return true without checking anything. The method never returns false: every
		// rejection is an SDPAPIException.
		if(req.requestPolicy.skipValidation || currentBean == null || entity == null)
		{
			return true;
		}
		EntityOperation operation = req.operation;
		if(EntityOperation.ADD.equals(operation))
		{
			for(Field field : entity.getFields())
			{
				// The parent link field is exempt when the path carries a parent id, e.g. the link
				// of a record added under /requests/5/notes.
				if(field.isMandatory() && isEmpty(currentBean.opt(field.getName())) && !isParentLink(field, req))
				{
					throw new SDPAPIException("sdp.api.error.4012", 4012, field.getName());
				}
			}
		}
		if(EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation))
		{
			for(String key : currentBean.keySet())
			{
				// With a diff on UPDATE, only changed keys are checked, so stored values the
				// client did not touch are not re-validated. A null diff checks every key.
				if(diff != null && EntityOperation.UPDATE.equals(operation) && !diff.containsKey(key))
				{
					continue;
				}
				Field field = entity.getFieldByName(key);
				// Keys that have no metadata field are not checked here.
				if(field != null)
				{
					validateValue(field, currentBean.opt(key));
				}
			}
		}
		return true;
	}

	private boolean isParentLink(Field field, APIRequest req)
	{
		return req.navigationInfo != null && req.navigationInfo.getParentId() != null && field == entity.getParentLinkField();
	}

	protected static boolean isEmpty(Object value)
	{
		// JSONObject.NULL is an explicit JSON null, and it counts as empty just like a missing
		// value.
		if(value == null || value == JSONObject.NULL)
		{
			return true;
		}
		if(value instanceof String)
		{
			// Text of only whitespace counts as empty, so "  " in a mandatory field fails with
			// 4012.
			return ((String) value).trim().isEmpty();
		}
		if(value instanceof JSONObject)
		{
			return ((JSONObject) value).length() == 0;
		}
		if(value instanceof JSONArray)
		{
			return ((JSONArray) value).length() == 0;
		}
		// Numbers and booleans are never empty, even 0 and false.
		return false;
	}

	/**
	 * Checks one value against its field.
	 */
	protected void validateValue(Field field, Object value) throws SDPAPIException
	{
		// An empty value stops here, so the type checks below never see null. For a mandatory
		// field this is the case where an update empties the field.
		if(isEmpty(value))
		{
			if(field.isMandatory())
			{
				throw new SDPAPIException("sdp.api.error.4012", 4012, field.getName());
			}
			return;
		}
		switch(field.getFieldType())
		{
			case STRING:
			case HTML:
				// A text field may come as an object only when the object has a "value" member.
				if(value instanceof JSONObject && !((JSONObject) value).has("value"))
				{
					throw new SDPAPIException("sdp.api.error.4001", 4001, field.getName());
				}
				// Only plain strings are measured; the object form is not. Example: with maxLength
				// 10, "abcdefghijk" (11 characters) fails.
				if(field.getMaxLength() != null && value instanceof String && ((String) value).length() > field.getMaxLength())
				{
					throw new SDPAPIException("sdp.api.error.maxlength", new Object[]{field.getMaxLength()}, 4001, field.getName());
				}
				break;
			case LONG:
			case INTEGER:
			case DATE:
			case DATETIME:
				// Dates get the same check as whole numbers: the value must convert through
				// EntityBeanObject.toLong.
				if(EntityBeanObject.toLong(value) == null)
				{
					throw new SDPAPIException("sdp.api.error.4001", 4001, field.getName());
				}
				break;
			case DOUBLE:
				// Number instances pass as they are; any other value, such as the string "2.5",
				// must parse with Double.valueOf.
				if(!(value instanceof Number))
				{
					try
					{
						Double.valueOf(value.toString());
					}
					catch(NumberFormatException e)
					{
						throw new SDPAPIException("sdp.api.error.4001", 4001, field.getName());
					}
				}
				break;
			case BOOLEAN:
				// Accepts a Boolean or the text true or false in any case; values such as "1" or
				// "yes" fail.
				if(!(value instanceof Boolean) && !"true".equalsIgnoreCase(value.toString()) && !"false".equalsIgnoreCase(value.toString()))
				{
					throw new SDPAPIException("sdp.api.error.4001", 4001, field.getName());
				}
				break;
			case ENTITY:
				// A collection reference must be an array, and a single reference must be anything
				// but an array.
				if(field.isCollection() ? !(value instanceof JSONArray) : (value instanceof JSONArray))
				{
					throw new SDPAPIException("sdp.api.error.4001", 4001, field.getName());
				}
				break;
			case GROUP:
				if(!(value instanceof JSONObject))
				{
					throw new SDPAPIException("sdp.api.error.4001", 4001, field.getName());
				}
				JSONObject group = (JSONObject) value;
				for(Field sub : field.getSubFields())
				{
					// Only the sub-fields present in the object are checked, even mandatory ones;
					// members with no sub-field metadata are ignored.
					if(group.has(sub.getName()))
					{
						validateValue(sub, group.opt(sub.getName()));
					}
				}
				break;
			default:
				// CHILD, JSON and UDF values get no type check.
				break;
		}
	}
}
