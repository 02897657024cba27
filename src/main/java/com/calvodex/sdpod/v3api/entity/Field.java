/*
 * Holds one field as read from the metadata; fromJSON builds a plain field, and load is the shared
 * reader that DynamicField also calls. load sets the type before the defaults that depend on it,
 * so display type, searchability and sortability follow from type, column and collection flag
 * unless the metadata says otherwise. The type predicates all test fieldType, and referred
 * entities are kept by name and resolved through Entity.getByName on each call.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One field of an entity, read from the metadata file: its name, the table and column that store
 * it, its type, the entity it refers to and its flags.
 */
public class Field
{
	protected Long id;
	protected String name;
	protected Entity entity;
	protected String tableName;
	protected String columnName;
	/**
	 * These starting values only matter before load runs, since load overwrites every one of them.
	 */
	protected FieldType fieldType = FieldType.STRING;
	protected String refEntityName;
	protected String displayKey;
	protected String displayType;
	protected boolean collection;
	protected boolean identifier;
	protected boolean readOnly;
	protected boolean mandatory;
	protected boolean encrypted;
	protected boolean defaultInListView;
	protected boolean searchable = true;
	protected boolean sortable = true;
	protected boolean internal;
	protected Integer maxLength;
	protected Field groupHolder;
	protected final List<Field> subFields = new ArrayList<>();
	protected JSONArray dynamicFieldsMeta;

	protected Field()
	{
	}

	/**
	 * Entity passes a null groupHolder for top-level fields and the group field for its
	 * sub-fields.
	 */
	static Field fromJSON(Entity entity, JSONObject json, long id, Field groupHolder)
	{
		Field field = new Field();
		field.load(entity, json, id, groupHolder);
		return field;
	}

	protected void load(Entity entity, JSONObject json, long id, Field groupHolder)
	{
		this.id = id;
		this.entity = entity;
		this.groupHolder = groupHolder;
		this.name = json.getString("name");
		// The type is set first because defaultDisplayType and the searchable default below read
		// it.
		this.fieldType = FieldType.getType(json.optString("type", null));
		// An explicit table wins; otherwise a sub-field inherits its group's table and a top-level
		// field the entity's base table.
		this.tableName = json.optString("table", groupHolder != null ? groupHolder.tableName : entity.getTableName());
		this.columnName = json.optString("column", null);
		this.refEntityName = json.optString("ref", null);
		this.displayKey = json.optString("display_key", null);
		this.displayType = json.optString("display_type", defaultDisplayType());
		this.collection = json.optBoolean("collection", false);
		this.identifier = json.optBoolean("identifier", false);
		// Identifier fields default to read-only; an explicit read_only false still leaves them
		// not editable, since isEditable also checks identifier.
		this.readOnly = json.optBoolean("read_only", identifier);
		this.mandatory = json.optBoolean("mandatory", false);
		this.encrypted = json.optBoolean("encrypted", false);
		this.defaultInListView = json.optBoolean("default_in_list", false);
		// Child links, group fields and UDF holders default to not searchable; every other type
		// defaults to searchable.
		this.searchable = json.optBoolean("searchable", fieldType != FieldType.CHILD && fieldType != FieldType.GROUP && fieldType != FieldType.UDF);
		// Sortable by default only when stored in a column and not a collection, so this relies on
		// columnName and collection being set above.
		this.sortable = json.optBoolean("sortable", columnName != null && !collection);
		this.internal = json.optBoolean("internal", false);
		// Null, not zero, when no max_length is given.
		this.maxLength = json.has("max_length") ? json.getInt("max_length") : null;
		this.dynamicFieldsMeta = json.optJSONArray("dynamic_fields");
	}

	private String defaultDisplayType()
	{
		// E.g. a DATE field gives "Date/Time Field" and a STRING field "Single Line"; an explicit
		// display_type overrides this.
		switch(fieldType)
		{
			case ENTITY:
				return "Pick List";
			case DATE:
			case DATETIME:
				return "Date/Time Field";
			case BOOLEAN:
				return "Checkbox";
			case HTML:
				return "HTML";
			case LONG:
			case INTEGER:
			case DOUBLE:
				return "Numeric Field";
			default:
				return "Single Line";
		}
	}

	public Long getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public Entity getEntity()
	{
		return entity;
	}

	public String getTableName()
	{
		return tableName;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public FieldType getFieldType()
	{
		return fieldType;
	}

	public String getDisplayKey()
	{
		return displayKey;
	}

	public String getDisplayType()
	{
		return displayType;
	}

	/**
	 * The entity this field refers to: the referred entity of a reference, the sub-entity of a
	 * child link; null for plain values.
	 */
	public Entity getRefEntity()
	{
		// Resolved on each call, so a name or alias works and an unknown name gives null.
		return refEntityName == null ? null : Entity.getByName(refEntityName);
	}

	public String getRefEntityName()
	{
		return refEntityName;
	}

	public boolean isCollection()
	{
		return collection;
	}

	public boolean isDefaultFieldInListView()
	{
		return defaultInListView;
	}

	public boolean isDynamicField()
	{
		return false;
	}

	public boolean isEditable()
	{
		return !readOnly && !identifier;
	}

	public boolean isEncrypted()
	{
		return encrypted;
	}

	public boolean isGroupHolder()
	{
		return fieldType == FieldType.GROUP;
	}

	public boolean isIdentifier()
	{
		return identifier;
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	/**
	 * A field whose value is picked from a list: a reference to another entity.
	 */
	public boolean isSelectable()
	{
		// Same test as isReference: true exactly for ENTITY fields.
		return fieldType == FieldType.ENTITY;
	}

	public boolean isUDFFieldHolder()
	{
		return fieldType == FieldType.UDF;
	}

	public boolean isChildLink()
	{
		return fieldType == FieldType.CHILD;
	}

	public boolean isReference()
	{
		return fieldType == FieldType.ENTITY;
	}

	public boolean isMandatory()
	{
		return mandatory;
	}

	public boolean isSearchable()
	{
		return searchable;
	}

	public boolean isSortable()
	{
		return sortable;
	}

	/**
	 * Internal fields are stored but never sent to clients.
	 */
	public boolean isInternal()
	{
		return internal;
	}

	public Integer getMaxLength()
	{
		return maxLength;
	}

	/**
	 * The group field holding this one, or null for a top-level field.
	 */
	public Field getGroupHolder()
	{
		return groupHolder;
	}

	public List<Field> getSubFields()
	{
		return subFields;
	}

	JSONArray getDynamicFieldsMeta()
	{
		return dynamicFieldsMeta;
	}

	@Override
	public String toString()
	{
		// Gives "entity.field", with "?" when no entity is set.
		return (entity != null ? entity.getName() : "?") + "." + name;
	}
}
