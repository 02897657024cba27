/*
 * Implementations receive an EntityEvent whose getType tells add, update or delete, along with the
 * request and both beans.
 */
package com.calvodex.sdpod.v3api.listener;

/**
 * Told of the records of an entity being added, updated or deleted: before the database is
 * written (the new bean may still be changed) and after. The listeners of an entity are named in
 * the metadata file ("listeners"); an exception thrown fails the call.
 */
public interface EntityListener
{
	void beforeDBOperation(EntityEvent event) throws Exception;

	void afterDBOperation(EntityEvent event) throws Exception;
}
