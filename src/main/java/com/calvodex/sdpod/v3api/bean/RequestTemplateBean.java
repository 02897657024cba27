/*
 * Reads the template name as text, giving null when it is absent or JSON null.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * Bean of a request template (entity "request_template").
 */
public class RequestTemplateBean extends EntityBeanObject
{
	public String getName()
	{
		return getStringValue("name");
	}
}
