/*
 * Extends JSONObject so a record can be read and written as plain JSON while also knowing its
 * entity and which keys the user sent. The factory methods build beans of the entity's bean class
 * and turn nested objects of reference fields into beans of the referred entity, recursively. The
 * protected helpers read loose values into Long, Double, Boolean or String, and write references
 * and dates in the JSON shapes the subclasses rely on.
 */
package com.calvodex.sdpod.v3api.bean;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;

/**
 * A record of an entity as the v3 API sees it: a JSON object keyed by field name. References to
 * other entities are beans of the referred entity ({"id": "4", "name": "Open"}), dates are
 * {"value": "<epoch millis>", "display_value": "..."}. Ids are kept as strings.
 */
public class EntityBeanObject extends JSONObject implements Cloneable
{
	/**
	 * The entity's field definitions drive the conversion of reference values; when the entity is
	 * null, values are stored without conversion.
	 */
	private transient Entity entity;
	private transient Set<String> userGivenFields = new HashSet<>();

	public EntityBeanObject()
	{
		super();
	}

	public Entity getEntity()
	{
		return entity;
	}

	public void setEntity(Entity entity)
	{
		this.entity = entity;
	}

	/**
	 * A new bean of the entity's bean class.
	 */
	public static EntityBeanObject getNewBeanObject(Entity entity)
	{
		if(entity == null)
		{
			return new EntityBeanObject();
		}
		return entity.getNewBeanObject();
	}

	/**
	 * A new bean of the entity holding the values of the given JSON. Objects given for reference
	 * fields become beans of the referred entity (arrays of them for collections). The keys of
	 * the JSON are remembered as the fields the user gave.
	 */
	public static EntityBeanObject getNewBeanObject(Entity entity, JSONObject json)
	{
		EntityBeanObject bean = getNewBeanObject(entity);
		if(json != null)
		{
			for(String key : json.keySet())
			{
				// Every key is recorded as user-given, including keys whose value is JSON null.
				bean.put(key, convertValue(entity, key, json.opt(key)));
				bean.userGivenFields.add(key);
			}
		}
		return bean;
	}

	private static Object convertValue(Entity entity, String key, Object value)
	{
		if(entity == null || value == null || value == JSONObject.NULL)
		{
			return value;
		}
		Field field = entity.getFieldByName(key);
		// Only ENTITY and CHILD fields that have a referred entity are converted; other fields and
		// unknown keys keep their value.
		if(field == null || (field.getFieldType() != FieldType.ENTITY && field.getFieldType() != FieldType.CHILD))
		{
			return value;
		}
		Entity refEntity = field.getRefEntity();
		if(refEntity == null)
		{
			return value;
		}
		// Values that are already beans are kept as they are, not copied. For a field "status"
		// that refers to an entity, {"id": "4"} becomes a bean of that entity with "id" as its
		// user-given field.
		if(value instanceof JSONObject && !(value instanceof EntityBeanObject))
		{
			return getNewBeanObject(refEntity, (JSONObject) value);
		}
		if(value instanceof JSONArray)
		{
			// Array items are converted one by one; items that are not objects stay as they were.
			JSONArray arr = (JSONArray) value;
			JSONArray converted = new JSONArray();
			for(int i = 0; i < arr.length(); i++)
			{
				Object item = arr.opt(i);
				if(item instanceof JSONObject && !(item instanceof EntityBeanObject))
				{
					converted.put(getNewBeanObject(refEntity, (JSONObject) item));
				}
				else
				{
					converted.put(item);
				}
			}
			return converted;
		}
		return value;
	}

	/**
	 * The value of a field as a bean: a nested object is turned into a bean of the field's
	 * referred entity (and kept so). Null when the field holds no object.
	 */
	public EntityBeanObject getEntityBeanObject(String fieldName)
	{
		Object value = opt(fieldName);
		if(value instanceof EntityBeanObject)
		{
			return (EntityBeanObject) value;
		}
		if(value instanceof JSONObject)
		{
			Field field = entity != null ? entity.getFieldByName(fieldName) : null;
			Entity refEntity = field != null ? field.getRefEntity() : null;
			// Without a referred entity, the object is copied key by key into a plain bean (a
			// shallow copy).
			EntityBeanObject bean = refEntity != null ? getNewBeanObject(refEntity, (JSONObject) value) : copyOf((JSONObject) value);
			// The bean replaces the stored object, so later calls return the same instance and
			// changes made to it show in this record.
			put(fieldName, bean);
			return bean;
		}
		return null;
	}

	private static EntityBeanObject copyOf(JSONObject json)
	{
		EntityBeanObject bean = new EntityBeanObject();
		for(String key : json.keySet())
		{
			bean.put(key, json.opt(key));
		}
		return bean;
	}

	public Long getId()
	{
		// "12" and 12 both give 12; text that is not a number gives null.
		return toLong(opt("id"));
	}

	public void setId(Long id)
	{
		if(id == null)
		{
			remove("id");
		}
		else
		{
			// The id is kept as text, so 12 becomes "12", matching the string ids in the JSON.
			put("id", id.toString());
		}
	}

	public Object remove(Field field)
	{
		return field == null ? null : remove(field.getName());
	}

	/**
	 * True when the field came in the user's input.
	 */
	public boolean isUserGivenField(String fieldName)
	{
		return userGivenFields.contains(fieldName);
	}

	/**
	 * Sets the fields the user gave (none for null).
	 */
	public void setUserGivenFields(Set<String> fields)
	{
		// The set is copied, so later changes to the caller's set do not reach this bean.
		userGivenFields = fields == null ? new HashSet<>() : new HashSet<>(fields);
	}

	public Set<String> getUserGivenFields()
	{
		return Collections.unmodifiableSet(userGivenFields);
	}

	/**
	 * A deep copy of the bean, of the same class and entity.
	 */
	@Override
	public Object clone()
	{
		// With an entity, the copy comes from the entity's bean class. Without one, it comes from
		// this class's no-argument constructor, falling back to a plain EntityBeanObject when that
		// fails.
		EntityBeanObject copy = entity != null ? entity.getNewBeanObject() : newInstanceOfSameClass();
		for(String key : keySet())
		{
			copy.put(key, deepCopy(opt(key)));
		}
		copy.userGivenFields = new HashSet<>(userGivenFields);
		return copy;
	}

	private EntityBeanObject newInstanceOfSameClass()
	{
		try
		{
			return getClass().getDeclaredConstructor().newInstance();
		}
		catch(Exception e)
		{
			return new EntityBeanObject();
		}
	}

	private static Object deepCopy(Object value)
	{
		// Nested beans are cloned and plain objects and arrays are rebuilt; other values, such as
		// text, numbers and JSON null, are shared.
		if(value instanceof EntityBeanObject)
		{
			return ((EntityBeanObject) value).clone();
		}
		if(value instanceof JSONObject)
		{
			JSONObject src = (JSONObject) value;
			JSONObject copy = new JSONObject();
			for(String key : src.keySet())
			{
				copy.put(key, deepCopy(src.opt(key)));
			}
			return copy;
		}
		if(value instanceof JSONArray)
		{
			JSONArray src = (JSONArray) value;
			JSONArray copy = new JSONArray();
			for(int i = 0; i < src.length(); i++)
			{
				copy.put(deepCopy(src.opt(i)));
			}
			return copy;
		}
		return value;
	}

	// ---- value helpers shared by the bean classes ----

	/**
	 * A number, numeric text or date object ({"value": ...}) as a Long; null otherwise.
	 */
	public static Long toLong(Object value)
	{
		// Examples: 3.9 gives 3 (truncated), " 42 " gives 42, {"value": "1700000000000"} gives
		// 1700000000000, {"id": "5"} gives 5, and "abc" gives null.
		if(value == null || value == JSONObject.NULL)
		{
			return null;
		}
		if(value instanceof Number)
		{
			return ((Number) value).longValue();
		}
		if(value instanceof JSONObject)
		{
			JSONObject json = (JSONObject) value;
			// A "value" key wins over "id", so a date object gives its millis even when it also
			// has an id.
			if(json.has("value"))
			{
				return toLong(json.opt("value"));
			}
			return toLong(json.opt("id"));
		}
		String text = value.toString().trim();
		if(text.isEmpty())
		{
			return null;
		}
		try
		{
			return Long.valueOf(text);
		}
		catch(NumberFormatException e)
		{
			return null;
		}
	}

	protected Long getLongValue(String fieldName)
	{
		return toLong(opt(fieldName));
	}

	protected String getStringValue(String fieldName)
	{
		Object value = opt(fieldName);
		return value == null || value == JSONObject.NULL ? null : value.toString();
	}

	protected Boolean getBooleanValue(String fieldName)
	{
		Object value = opt(fieldName);
		if(value == null || value == JSONObject.NULL)
		{
			return null;
		}
		if(value instanceof Boolean)
		{
			return (Boolean) value;
		}
		// Any text other than "true" (in any case) gives false, so "yes" gives false.
		return Boolean.valueOf(value.toString());
	}

	protected Double getDoubleValue(String fieldName)
	{
		Object value = opt(fieldName);
		if(value == null || value == JSONObject.NULL)
		{
			return null;
		}
		if(value instanceof Number)
		{
			return ((Number) value).doubleValue();
		}
		try
		{
			// Numeric text is parsed, so "12.5" gives 12.5; other text gives null.
			return Double.valueOf(value.toString());
		}
		catch(NumberFormatException e)
		{
			return null;
		}
	}

	/**
	 * The id of the record a reference field points to.
	 */
	protected Long getRefId(String fieldName)
	{
		Object value = opt(fieldName);
		if(value instanceof JSONObject)
		{
			// A reference object gives its id; a bare value is read as an id itself.
			return toLong(((JSONObject) value).opt("id"));
		}
		return toLong(value);
	}

	/**
	 * Points a reference field to the record of this id (null clears it). A bean, JSON object
	 * or id may be given.
	 */
	protected void setRef(String fieldName, Object idOrBean)
	{
		if(idOrBean == null || idOrBean == JSONObject.NULL)
		{
			// Clearing writes JSON null, so the key stays present with an explicit empty value.
			put(fieldName, JSONObject.NULL);
			return;
		}
		if(idOrBean instanceof JSONObject)
		{
			put(fieldName, idOrBean);
			return;
		}
		// setRef("status", 4L) stores {"id": "4"} as a bean of the field's referred entity, or as
		// a plain bean when the field is unknown; text that is not a number leaves an empty bean
		// with no id.
		Long refId = toLong(idOrBean);
		Field field = entity != null ? entity.getFieldByName(fieldName) : null;
		EntityBeanObject ref = getNewBeanObject(field != null ? field.getRefEntity() : null);
		ref.setId(refId);
		put(fieldName, ref);
	}

	/**
	 * Sets a date field from epoch millis, a date object or null.
	 */
	protected void setDate(String fieldName, Object value)
	{
		if(value == null || value == JSONObject.NULL)
		{
			put(fieldName, JSONObject.NULL);
		}
		else if(value instanceof JSONObject)
		{
			put(fieldName, value);
		}
		else
		{
			Long millis = toLong(value);
			// Only the millis are written, as text, with no display value: 1700000000000L gives
			// {"value": "1700000000000"}, and unreadable input gives JSON null.
			put(fieldName, millis == null ? JSONObject.NULL : new JSONObject().put("value", millis.toString()));
		}
	}

	/**
	 * The object of a group field, created when absent.
	 */
	protected JSONObject getOrCreateGroup(String groupName)
	{
		// A missing key and a value that is not an object both lead to a new empty object being
		// put in its place.
		JSONObject group = optJSONObject(groupName);
		if(group == null)
		{
			group = new JSONObject();
			put(groupName, group);
		}
		return group;
	}

	protected Object putValue(String fieldName, Object value)
	{
		// Null becomes JSON null so the key stays present; this bean is returned for chaining.
		put(fieldName, value == null ? JSONObject.NULL : value);
		return this;
	}
}
