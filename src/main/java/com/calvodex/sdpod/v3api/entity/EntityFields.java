/*
 * Static helpers that answer field questions for an entity given as an Entity or by name or alias,
 * resolved through Entity.getByName. Most delegate to Entity; getFieldMap rebuilds a name map from
 * the top-level fields and their sub-fields, and getFieldByColumnName searches that map.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lookups over the fields of an entity. An entity may be passed as the Entity or by name.
 */
public class EntityFields
{
	private EntityFields()
	{
	}

	private static Entity toEntity(Object entity)
	{
		return Entity.getByName(entity);
	}

	/**
	 * Only top-level fields are considered, in metadata order; a null entity throws
	 * NullPointerException.
	 */
	public static List<Field> getDefaultFieldsForListView(Entity entity)
	{
		List<Field> result = new ArrayList<>();
		for(Field field : entity.getFields())
		{
			if(field.isDefaultFieldInListView())
			{
				result.add(field);
			}
		}
		return result;
	}

	/**
	 * The field stored in this column, looked up in the base table first and then in the other
	 * tables of the entity.
	 */
	public static Field getFieldByColumnName(Entity entity, String columnName)
	{
		// Column names compare case-insensitively; a field on the base table returns at once,
		// otherwise the first match in map order is kept, and null means no field uses the column.
		Field found = null;
		for(Field field : getFieldMap(entity).values())
		{
			if(field.getColumnName() != null && field.getColumnName().equalsIgnoreCase(columnName))
			{
				if(entity.getTableName().equalsIgnoreCase(field.getTableName()))
				{
					return field;
				}
				if(found == null)
				{
					found = field;
				}
			}
		}
		return found;
	}

	public static Field getFieldByName(Object entity, String fieldName)
	{
		Entity ent = toEntity(entity);
		return ent == null ? null : ent.getFieldByName(fieldName);
	}

	/**
	 * Every field of the entity by name: top-level fields and the sub-fields of group fields.
	 */
	public static Map<String, Field> getFieldMap(Entity entity)
	{
		// Sub-fields never replace a top-level field of the same name, and dynamic fields are not
		// included.
		Map<String, Field> map = new LinkedHashMap<>();
		for(Field field : entity.getFields())
		{
			map.put(field.getName(), field);
			for(Field sub : field.getSubFields())
			{
				map.putIfAbsent(sub.getName(), sub);
			}
		}
		return map;
	}

	public static List<Field> getFields(Object entity)
	{
		Entity ent = toEntity(entity);
		return ent == null ? new ArrayList<>() : ent.getFields();
	}

	public static Field getIdentifierField(Object entity)
	{
		Entity ent = toEntity(entity);
		return ent == null ? null : ent.getIdentifierField();
	}

	/**
	 * An unknown entity gives an empty list, since getFields returns one.
	 */
	public static List<Field> getUDFHolderFields(Object entity)
	{
		List<Field> result = new ArrayList<>();
		for(Field field : getFields(entity))
		{
			if(field.isUDFFieldHolder())
			{
				result.add(field);
			}
		}
		return result;
	}
}
