/*
 * Stores the two display names as plain fields; the no-argument constructor leaves them absent.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * Bean of a relationship between two modules, with the display names of its two ends.
 */
public class ModuleRelationship extends EntityBeanObject
{
	public ModuleRelationship()
	{
	}

	public ModuleRelationship(String sourceDisplayName, String destinationDisplayName)
	{
		// A null name is stored as JSON null, and its getter then returns null.
		putValue("source_display_name", sourceDisplayName);
		putValue("destination_display_name", destinationDisplayName);
	}

	public String getSourceDisplayName()
	{
		return getStringValue("source_display_name");
	}

	public String getDestinationDisplayName()
	{
		return getStringValue("destination_display_name");
	}
}
