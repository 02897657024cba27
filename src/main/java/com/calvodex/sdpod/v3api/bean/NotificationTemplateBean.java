/*
 * Reads the template's content and subject as text; absent or JSON null values give null.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * Bean of a notification template (entity "notification_template").
 */
public class NotificationTemplateBean extends EntityBeanObject
{
	public String getContent()
	{
		return getStringValue("content");
	}

	public String getSubject()
	{
		return getStringValue("subject");
	}
}
