/*
 * Contract for handlers that build the API path of a bean for an update or metainfo operation,
 * given the parent entity's plural name.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * A handler whose records workflows act on: it gives the API path of a record for an operation
 * (its update path, or its metainfo path).
 */
public interface WorkFlowInstanceHandler
{
	String getAPIURLPath(ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean, String parentEntityPluralName);

	public enum ENTITY_OPERATION_TYPE
	{
		UPDATE, METAINFO;
	}
}
