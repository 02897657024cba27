/*
 * Carries the facts of a call to authorisation checks as public fields that whoever builds it
 * fills in. The three-argument constructor sets only the entity, the operation and the parent
 * path, so the operation name, list flag, referring field and old bean stay null or false until
 * set.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * What a handler's isAuthorized is asked to allow: the entity and operation of the call, the
 * convenience operation (null for plain CRUD), whether a list is read, where the record sits
 * below other records, the field whose allowed values are read, and the stored record before an
 * update.
 */
public class AuthInfo
{
	public Entity originalEntity;
	public EntityOperation originalEntityOperation;
	public String operationName;
	public boolean isGetList;
	public NavigationInfo parentInfo;
	public Field referringField;
	public EntityBeanObject oldBean;

	public AuthInfo()
	{
	}

	public AuthInfo(Entity originalEntity, EntityOperation originalEntityOperation, NavigationInfo parentInfo)
	{
		this.originalEntity = originalEntity;
		this.originalEntityOperation = originalEntityOperation;
		this.parentInfo = parentInfo;
	}
}
