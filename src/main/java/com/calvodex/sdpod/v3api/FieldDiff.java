/*
 * Holds one changed field as its name, old value and new value, all fixed at construction;
 * toString renders it as "name: old -> new".
 */
package com.calvodex.sdpod.v3api;

/**
 * One changed field of an entity: its name, the value before and the value after the change.
 */
public class FieldDiff
{
	private String fieldName;
	private Object oldValue;
	private Object newValue;

	public FieldDiff()
	{
	}

	public FieldDiff(String fieldName, Object oldValue, String newValue)
	{
		// The String new value is passed on as an Object, so both constructors fill the same
		// fields.
		this(fieldName, oldValue, (Object) newValue);
	}

	public FieldDiff(String fieldName, Object oldValue, Object newValue)
	{
		this.fieldName = fieldName;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public String getFieldName()
	{
		return fieldName;
	}

	public Object getOldValue()
	{
		return oldValue;
	}

	public Object getNewValue()
	{
		return newValue;
	}

	@Override
	public String toString()
	{
		return fieldName + ": " + oldValue + " -> " + newValue;
	}
}
