/*
 * Bundles one record change for listeners, with the bean and request fields public while the kind
 * of change goes through getType and setType.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;

/**
 * A record being added, updated or deleted through the v3 API: the call, the record's new bean
 * and its stored bean before the change (read only).
 */
public class EntityEvent
{
	public Object new_beanobj;
	public Object old_ro_beanobj;
	public APIRequest request;
	private EventType type;

	/**
	 * Leaves every field, type included, null.
	 */
	public EntityEvent()
	{
	}

	/**
	 * The new bean comes before the old one here.
	 */
	public EntityEvent(EventType type, APIRequest request, Object newBean, Object oldBean)
	{
		this.type = type;
		this.request = request;
		this.new_beanobj = newBean;
		this.old_ro_beanobj = oldBean;
	}

	public EventType getType()
	{
		return type;
	}

	public void setType(EventType type)
	{
		this.type = type;
	}
}
