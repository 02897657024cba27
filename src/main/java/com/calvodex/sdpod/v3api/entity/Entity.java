/*
 * Turns one entity entry of the metadata into an object holding its naming, tables, fields and the
 * class names of its handler, validator and bean. The constructor reads scalar settings first,
 * then the joined tables, then the fields. It numbers each field and files it in three maps:
 * top-level fields, all fields including group sub-fields, and dynamic fields per UDF holder.
 * Lookups by field name go through those maps. Parent, referred entities and the handler are
 * resolved on demand through EntityMetaData, and the handler is made once and cached.
 */
package com.calvodex.sdpod.v3api.entity;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.APIHandler;

/**
 * An entity of the v3 API (request, request note, status, user...), as described in the metadata
 * file v3api-entities.json: the tables that store it, its fields, the URL name it is served
 * under, and the classes of its handler, validator and bean.
 */
public class Entity
{
	private static Logger logger = Logger.getLogger(Entity.class.getName());

	private Long id;
	private String name;
	private String pluralName;
	private String responseName;
	private JSONObject fixedValues;
	private JSONObject activeCriteria;
	private JSONObject historyConfig;
	private JSONObject filters;
	private String displayKey;
	private String tableName;
	private String idColumn;
	private String parentName;
	private String handlerClassName;
	private String validatorClassName;
	private String beanClassName;
	private String primaryFieldName;
	private String listviewPersonalityName;
	private boolean topLevel;
	private String parentLinkEntity;
	private String parentLinkField;
	private JSONObject roles;
	/**
	 * Aliases, partial fields and listener class names as listed in the metadata, empty when the
	 * key is absent; the getters hand out these lists themselves, not copies.
	 */
	private final List<String> aliases = new ArrayList<>();
	private final List<String> partialFields = new ArrayList<>();
	private final List<String> listeners = new ArrayList<>();
	private final List<EntityTable> tables = new ArrayList<>();
	/**
	 * Top-level fields by name in metadata order; a later field with the same name replaces an
	 * earlier one.
	 */
	private final Map<String, Field> fields = new LinkedHashMap<>();
	/**
	 * Top-level fields plus group sub-fields; a sub-field never replaces a name already present,
	 * but a later top-level field replaces a sub-field of the same name.
	 */
	private final Map<String, Field> allFields = new LinkedHashMap<>();
	/**
	 * Dynamic fields keyed by the name of their UDF holder field, each inner map in metadata
	 * order.
	 */
	private final Map<String, Map<String, Field>> dynamicFields = new LinkedHashMap<>();

	/**
	 * Volatile so the double-checked creation in getHandlerInstance can skip the lock once the
	 * handler is set, and other threads see it fully built.
	 */
	private volatile APIHandler handlerInstance;

	/**
	 * A table of the entity besides its base table and how it joins: the columns of the table it
	 * joins from (the base table unless named) to its own columns.
	 */
	public static class EntityTable
	{
		private final String tableName;
		private final String fromTable;
		private final String[] fromColumns;
		private final String[] columns;
		private final int joinType;
		private final boolean alwaysRow;

		/**
		 * Reads one "tables" entry: "table", "from_columns" and "columns" are required, while
		 * "from" defaults to the entity's base table, so the entity's table name must already be
		 * set when this runs.
		 */
		EntityTable(Entity entity, JSONObject json)
		{
			tableName = json.getString("table");
			fromTable = json.optString("from", entity.getTableName());
			fromColumns = toArray(json.getJSONArray("from_columns"));
			columns = toArray(json.getJSONArray("columns"));
			// Only "inner" gives 2; "left", any other text or a missing key gives 1.
			joinType = "inner".equals(json.optString("join", "left")) ? 2 : 1;
			// Only the exact text "always" sets the flag; the default "when_set" and any other
			// value leave it false.
			alwaysRow = "always".equals(json.optString("row", "when_set"));
		}

		private static String[] toArray(JSONArray arr)
		{
			String[] result = new String[arr.length()];
			for(int i = 0; i < arr.length(); i++)
			{
				result[i] = arr.getString(i);
			}
			return result;
		}

		public String getTableName()
		{
			return tableName;
		}

		public String getFromTable()
		{
			return fromTable;
		}

		public String[] getFromColumns()
		{
			return fromColumns;
		}

		public String[] getColumns()
		{
			return columns;
		}

		public int getJoinType()
		{
			return joinType;
		}

		/**
		 * True when a record always has a row in this table (it is written on add even with no
		 * value for it).
		 */
		public boolean isAlwaysPresent()
		{
			return alwaysRow;
		}
	}

	/**
	 * "id", "name", "table", "id_column" and "fields" are required and everything else has a
	 * default; the base table is read before tables and fields because both fall back to it.
	 */
	Entity(JSONObject json)
	{
		id = json.getLong("id");
		name = json.getString("name");
		// E.g. name "request" with no "plural" key gives "requests"; the response key defaults to
		// the name itself.
		pluralName = json.optString("plural", name + "s");
		responseName = json.optString("json_name", name);
		fixedValues = json.optJSONObject("fixed_values");
		activeCriteria = json.optJSONObject("active_criteria");
		historyConfig = json.optJSONObject("history");
		filters = json.optJSONObject("filters");
		displayKey = json.optString("display_key", null);
		tableName = json.getString("table");
		idColumn = json.getString("id_column");
		parentName = json.optString("parent", null);
		handlerClassName = json.optString("handler", "com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler");
		validatorClassName = json.optString("validator", "com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator");
		beanClassName = json.optString("bean", EntityBeanObject.class.getName());
		primaryFieldName = json.optString("primary_field", null);
		listviewPersonalityName = json.optString("listview_personality", null);
		topLevel = json.optBoolean("top_level", false);
		roles = json.optJSONObject("roles");
		// When present, parent_link must hold both "entity" and "field"; only the names are kept
		// and the field is looked up on demand.
		JSONObject parentLink = json.optJSONObject("parent_link");
		if(parentLink != null)
		{
			parentLinkEntity = parentLink.getString("entity");
			parentLinkField = parentLink.getString("field");
		}
		addStrings(json.optJSONArray("aliases"), aliases);
		addStrings(json.optJSONArray("partial_fields"), partialFields);
		addStrings(json.optJSONArray("listeners"), listeners);
		JSONArray tableArr = json.optJSONArray("tables");
		if(tableArr != null)
		{
			for(int i = 0; i < tableArr.length(); i++)
			{
				tables.add(new EntityTable(this, tableArr.getJSONObject(i)));
			}
		}
		// Field ids are the entity id times 1000 plus a running count shared by top-level, sub-
		// and dynamic fields in reading order: for entity id 3 the first field gets 3001, its two
		// sub-fields 3002 and 3003, and the next top-level field 3004.
		long fieldId = id * 1000;
		JSONArray fieldArr = json.getJSONArray("fields");
		for(int i = 0; i < fieldArr.length(); i++)
		{
			JSONObject fieldJSON = fieldArr.getJSONObject(i);
			Field field = Field.fromJSON(this, fieldJSON, ++fieldId, null);
			fields.put(field.getName(), field);
			allFields.put(field.getName(), field);
			JSONArray subArr = fieldJSON.optJSONArray("fields");
			// Sub-fields are read only for group fields; a "fields" array on any other type is
			// ignored.
			if(field.isGroupHolder() && subArr != null)
			{
				for(int j = 0; j < subArr.length(); j++)
				{
					Field sub = Field.fromJSON(this, subArr.getJSONObject(j), ++fieldId, field);
					field.getSubFields().add(sub);
					// putIfAbsent keeps a top-level field or earlier sub-field already under this
					// name; the sub-field stays reachable through its holder's own list.
					allFields.putIfAbsent(sub.getName(), sub);
				}
			}
			// Every UDF holder gets an entry, an empty map when it has no dynamic_fields array.
			if(field.isUDFFieldHolder())
			{
				Map<String, Field> dynamic = new LinkedHashMap<>();
				JSONArray dynArr = field.getDynamicFieldsMeta();
				if(dynArr != null)
				{
					for(int j = 0; j < dynArr.length(); j++)
					{
						DynamicField dyn = new DynamicField(this, dynArr.getJSONObject(j), ++fieldId, field);
						dynamic.put(dyn.getName(), dyn);
					}
				}
				dynamicFields.put(field.getName(), dynamic);
			}
		}
	}

	private static void addStrings(JSONArray arr, List<String> list)
	{
		if(arr != null)
		{
			for(int i = 0; i < arr.length(); i++)
			{
				list.add(arr.getString(i));
			}
		}
	}

	/**
	 * A null id gives null without touching the metadata; an unknown id also gives null.
	 */
	public static Entity getById(Long id)
	{
		return id == null ? null : EntityMetaData.getInstance().getEntityById(id);
	}

	/**
	 * The entity of this name or alias; an Entity passed in is returned as it is.
	 */
	public static Entity getByName(Object name)
	{
		if(name instanceof Entity)
		{
			return (Entity) name;
		}
		// Any other object is looked up by its toString, first as a name, then as an alias.
		return name == null ? null : EntityMetaData.getInstance().getEntity(name.toString());
	}

	public Long getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The plural name: the URL segment of the entity and the key of its lists in responses.
	 */
	public String getPluralName()
	{
		return pluralName;
	}

	/**
	 * The key of one record in requests and answers ({"request": {...}}).
	 */
	public String getResponseName()
	{
		return responseName;
	}

	/**
	 * Column values every record of the entity has ({"Table.COLUMN": value}): written on add and
	 * required when reading (e.g. drafts are the notifications with IS_DRAFT true).
	 */
	public JSONObject getFixedValues()
	{
		return fixedValues;
	}

	/**
	 * The condition a record must meet to be offered as an allowed value ({"field": name,
	 * "value": v}), e.g. not deleted; null when every record is.
	 */
	public JSONObject getActiveCriteria()
	{
		return activeCriteria;
	}

	/**
	 * Where the history of the entity's records is written ({"table", "id_column",
	 * "diff_table"}), or null when no history is kept.
	 */
	public JSONObject getHistoryConfig()
	{
		return historyConfig;
	}

	/**
	 * The list views of the entity (filter_by names) and their criteria; a null criteria lists
	 * everything.
	 */
	public JSONObject getFilters()
	{
		return filters;
	}

	public List<String> getAliases()
	{
		return aliases;
	}

	public String getDisplayKey()
	{
		return displayKey;
	}

	public String getTableName()
	{
		return tableName;
	}

	public String getIdColumn()
	{
		return idColumn;
	}

	/**
	 * The base table followed by the other tables of the entity.
	 */
	public List getAllTables()
	{
		// Builds a new list on each call, so callers may change it; the base table always comes
		// first.
		List<String> all = new ArrayList<>();
		all.add(tableName);
		for(EntityTable table : tables)
		{
			all.add(table.getTableName());
		}
		return all;
	}

	public List<EntityTable> getTables()
	{
		// Read-only view of the list; the EntityTable objects themselves are shared.
		return Collections.unmodifiableList(tables);
	}

	/**
	 * Case-insensitive match on the joined tables only, so the base table's name gives null.
	 */
	public EntityTable getTable(String table)
	{
		for(EntityTable entityTable : tables)
		{
			if(entityTable.getTableName().equalsIgnoreCase(table))
			{
				return entityTable;
			}
		}
		return null;
	}

	/**
	 * A field of the entity by name: a top-level field, a sub-field of a group field or a dynamic
	 * field of its UDF holder.
	 */
	public Field getFieldByName(String fieldName)
	{
		if(fieldName == null)
		{
			return null;
		}
		// allFields answers top-level fields and group sub-fields; only on a miss are the dynamic
		// maps scanned, holder by holder in metadata order, and the first match wins.
		Field field = allFields.get(fieldName);
		if(field == null)
		{
			for(Map<String, Field> dynamic : dynamicFields.values())
			{
				field = dynamic.get(fieldName);
				if(field != null)
				{
					break;
				}
			}
		}
		return field;
	}

	/**
	 * The top-level fields, in the order of the metadata file.
	 */
	public List<Field> getFields()
	{
		// A copy, so callers' changes do not reach the entity.
		return new ArrayList<>(fields.values());
	}

	public Map<String, Field> getDynamicFields(Field holder)
	{
		// A null or unknown holder gives a new empty map that is not kept; otherwise the entity's
		// own map is returned.
		Map<String, Field> dynamic = holder == null ? null : dynamicFields.get(holder.getName());
		return dynamic == null ? new LinkedHashMap<>() : dynamic;
	}

	public Field getIdentifierField()
	{
		// First top-level field flagged identifier; sub-fields and dynamic fields are not checked,
		// and null means none is flagged.
		for(Field field : fields.values())
		{
			if(field.isIdentifier())
			{
				return field;
			}
		}
		return null;
	}

	/**
	 * The field that names a record (shown with references to it), e.g. a status's name.
	 */
	public Field getPrimaryField()
	{
		// Without a primary_field setting the field called "name" is used; either way null when no
		// such field exists.
		if(primaryFieldName != null)
		{
			return getFieldByName(primaryFieldName);
		}
		return getFieldByName("name");
	}

	public List<String> getPartialFields()
	{
		return partialFields;
	}

	public List<String> getListenerClassNames()
	{
		return listeners;
	}

	public JSONObject getRoles()
	{
		return roles;
	}

	public String getListviewPersonalityName()
	{
		return listviewPersonalityName;
	}

	public String getValidatorClassName()
	{
		return validatorClassName;
	}

	/**
	 * True for an entity served at the top of the URL (/api/v3/{plural}).
	 */
	public boolean isTopLevel()
	{
		return topLevel;
	}

	/**
	 * For a sub-entity: the entity its records belong to, and the field holding the owner's id.
	 */
	public String getParentLinkEntityName()
	{
		return parentLinkEntity;
	}

	public Field getParentLinkField()
	{
		// Resolved by name on each call; null without a parent_link.
		return parentLinkField == null ? null : getFieldByName(parentLinkField);
	}

	/**
	 * The URL path of the entity's records, "/" followed by its plural name.
	 */
	public String getPath()
	{
		return "/" + pluralName;
	}

	public Entity getParent()
	{
		// The parent is kept as a name and resolved through getByName on each call, so an alias
		// also works.
		return parentName == null ? null : getByName(parentName);
	}

	/**
	 * True when the given entity is this one's parent, grand-parent..., as declared by "parent"
	 * in the metadata.
	 */
	public boolean isDescendantOf(Entity ancestor)
	{
		// Walks up the parent chain comparing instances; an entity is not its own descendant, and
		// a null ancestor gives false.
		if(ancestor == null)
		{
			return false;
		}
		Entity current = getParent();
		while(current != null)
		{
			if(current == ancestor)
			{
				return true;
			}
			current = current.getParent();
		}
		return false;
	}

	/**
	 * The handler of the entity, one instance per entity, made from the handler class named in
	 * the metadata (its constructor takes the entity).
	 */
	public APIHandler getHandlerInstance()
	{
		// Checked again inside the lock so two threads arriving together make only one handler; a
		// class that is not an APIHandler fails the cast with ClassCastException.
		if(handlerInstance == null)
		{
			synchronized(this)
			{
				if(handlerInstance == null)
				{
					handlerInstance = (APIHandler) newInstance(handlerClassName);
				}
			}
		}
		return handlerInstance;
	}

	/**
	 * A new, empty bean of the entity's bean class.
	 */
	public EntityBeanObject getNewBeanObject()
	{
		try
		{
			// Needs a no-argument constructor; any failure, including a failed cast, becomes
			// IllegalStateException naming the entity and class.
			EntityBeanObject bean = (EntityBeanObject) Class.forName(beanClassName).getDeclaredConstructor().newInstance();
			bean.setEntity(this);
			return bean;
		}
		catch(Exception e)
		{
			throw new IllegalStateException("Bean class of entity " + name + " cannot be made: " + beanClassName, e);
		}
	}

	/**
	 * An instance of a class whose constructor takes this entity (handlers and validators).
	 */
	public Object newInstance(String className)
	{
		try
		{
			// Tries a constructor taking the Entity first and falls back to a no-argument one;
			// setAccessible lets non-public constructors be used.
			Class<?> cls = Class.forName(className);
			try
			{
				Constructor<?> cons = cls.getDeclaredConstructor(Entity.class);
				cons.setAccessible(true);
				return cons.newInstance(this);
			}
			catch(NoSuchMethodException e)
			{
				Constructor<?> cons = cls.getDeclaredConstructor();
				cons.setAccessible(true);
				return cons.newInstance();
			}
		}
		catch(Exception e)
		{
			// Failures are logged at SEVERE and rethrown unchecked, so callers need no checked
			// handling.
			logger.log(Level.SEVERE, "Class " + className + " of entity " + name + " cannot be made", e);
			throw new IllegalStateException("Class " + className + " of entity " + name + " cannot be made", e);
		}
	}

	@Override
	public String toString()
	{
		return name;
	}
}
