/*
 * Checks that every field path named in criteria belongs to the entity looked up by name in the
 * constructor. findUnknownField recurses through arrays and children in document order and stops
 * at the first unknown path, which RuleParser.getRule turns into an exception. Without an entity,
 * all criteria pass.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * Checks the criteria of a rule against the fields of an entity: every "field" named must be a
 * field of the entity (or a path through one of its references).
 */
public class EntityRuleValidator
{
	private Entity entity;
	private Object context;

	/**
	 * This form leaves the entity null, so findUnknownField accepts any criteria.
	 */
	public EntityRuleValidator()
	{
	}

	public EntityRuleValidator(Object entity, Object context)
	{
		this.entity = Entity.getByName(entity);
		this.context = context;
	}

	public Entity getEntity()
	{
		return entity;
	}

	public Object getContext()
	{
		return context;
	}

	/**
	 * The first field named in the criteria that the entity does not have, or null when all are
	 * known.
	 */
	public String findUnknownField(Object criteria)
	{
		if(entity == null || criteria == null)
		{
			return null;
		}
		if(criteria instanceof JSONArray)
		{
			JSONArray arr = (JSONArray) criteria;
			for(int i = 0; i < arr.length(); i++)
			{
				String unknown = findUnknownField(arr.opt(i));
				if(unknown != null)
				{
					return unknown;
				}
			}
			return null;
		}
		if(criteria instanceof JSONObject)
		{
			JSONObject node = (JSONObject) criteria;
			String fieldPath = node.optString("field", null);
			if(fieldPath != null && !fieldPath.isEmpty() && !isKnownField(fieldPath))
			{
				return fieldPath;
			}
			// children may be an array, a single object or absent; the recursion handles each
			// case, and absent returns null.
			return findUnknownField(node.opt("children"));
		}
		return null;
	}

	private boolean isKnownField(String fieldPath)
	{
		String[] parts = fieldPath.split("\\.");
		// Only the first path segment is checked, so "status.anything" passes when status is a
		// field. For a field where isUDFFieldHolder is true, the second segment must also be a
		// field of the same entity: "udf_fields.x" needs x.
		Field field = entity.getFieldByName(parts[0]);
		if(field != null && field.isUDFFieldHolder() && parts.length > 1)
		{
			return entity.getFieldByName(parts[1]) != null;
		}
		return field != null;
	}
}
