/*
 * Caches one validator per entity name, built from the metadata's validator class on first
 * request.
 */
package com.calvodex.sdpod.v3api.interfaces;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;

/**
 * Gives the validator of an entity: an instance of the validator class named in the metadata,
 * one per entity.
 */
public class EntityValidatorUtil
{
	private static final Map<String, DefaultEntityValidator> VALIDATORS = new ConcurrentHashMap<>();

	private EntityValidatorUtil()
	{
	}

	public static DefaultEntityValidator getEntityValidatorInstance(Object entity)
	{
		Entity ent = Entity.getByName(entity);
		// Unknown entities get null.
		if(ent == null)
		{
			return null;
		}
		// Keyed on the resolved name, so later calls share the same instance, and a null result is
		// not stored.
		return VALIDATORS.computeIfAbsent(ent.getName(), name -> (DefaultEntityValidator) ent.newInstance(ent.getValidatorClassName()));
	}
}
