/*
 * Loads the metadata resource once, on the first getInstance call, into entity maps by name, alias
 * and id plus a list of foreign key objects. Lookups go through those maps; only top-level
 * entities and referring columns are found by linear scan. getInstance is synchronized, so one
 * thread builds the instance, and a failed load leaves it null so the next call tries again.
 */
package com.calvodex.sdpod.v3api.entity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the entities of the metadata file v3api-entities.json (read once from the class path),
 * and the foreign keys it declares between tables.
 */
public class EntityMetaData
{
	private static Logger logger = Logger.getLogger(EntityMetaData.class.getName());

	public static final String METADATA_FILE = "/v3api-entities.json";

	private static EntityMetaData instance = null;

	/**
	 * Insertion order follows the file; a later entity or alias with the same key replaces the
	 * earlier one.
	 */
	private final Map<String, Entity> byName = new LinkedHashMap<>();
	private final Map<String, Entity> byAlias = new LinkedHashMap<>();
	private final Map<Long, Entity> byId = new LinkedHashMap<>();
	private final List<JSONObject> foreignKeys = new ArrayList<>();

	public static synchronized EntityMetaData getInstance()
	{
		if(instance == null)
		{
			instance = new EntityMetaData();
		}
		return instance;
	}

	private EntityMetaData()
	{
		JSONObject metadata;
		try(InputStream in = EntityMetaData.class.getResourceAsStream(METADATA_FILE))
		{
			if(in == null)
			{
				// Thrown inside the try and passed on unchanged by the first catch, so it is not
				// rewrapped as a read failure.
				throw new IllegalStateException(METADATA_FILE + " is not on the class path");
			}
			metadata = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		catch(IllegalStateException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new IllegalStateException(METADATA_FILE + " cannot be read", e);
		}
		JSONArray entities = metadata.getJSONArray("entities");
		for(int i = 0; i < entities.length(); i++)
		{
			Entity entity = new Entity(entities.getJSONObject(i));
			byName.put(entity.getName(), entity);
			byId.put(entity.getId(), entity);
			for(String alias : entity.getAliases())
			{
				byAlias.put(alias, entity);
			}
		}
		JSONArray fks = metadata.optJSONArray("foreign_keys");
		if(fks != null)
		{
			for(int i = 0; i < fks.length(); i++)
			{
				foreignKeys.add(fks.getJSONObject(i));
			}
		}
		logger.info("Loaded " + byName.size() + " v3 API entities");
	}

	public Entity getEntity(String name)
	{
		Entity entity = byName.get(name);
		// Names take precedence over aliases.
		return entity != null ? entity : byAlias.get(name);
	}

	public Entity getEntityById(Long id)
	{
		return byId.get(id);
	}

	public Collection<Entity> getEntities()
	{
		return byName.values();
	}

	/**
	 * The top-level entity served under this URL segment (its plural name).
	 */
	public Entity getTopLevelEntity(String pluralName)
	{
		// Linear scan in file order; the first top-level entity whose plural matches exactly,
		// case-sensitive, wins.
		for(Entity entity : byName.values())
		{
			if(entity.isTopLevel() && entity.getPluralName().equals(pluralName))
			{
				return entity;
			}
		}
		return null;
	}

	/**
	 * The column of referringTable that refers to referredTable: from the declared foreign keys,
	 * else from the entities' table joins.
	 */
	public String getReferringColumn(String referredTable, String referringTable)
	{
		// Declared foreign keys are checked first, with case-insensitive table names; the join
		// fallback returns the first of the joined table's own columns, e.g. a table joined from
		// the referred table on columns [X] gives X.
		for(JSONObject fk : foreignKeys)
		{
			if(fk.getString("table").equalsIgnoreCase(referringTable) && fk.getString("ref_table").equalsIgnoreCase(referredTable))
			{
				return fk.getString("column");
			}
		}
		for(Entity entity : byName.values())
		{
			for(Entity.EntityTable table : entity.getTables())
			{
				if(table.getTableName().equalsIgnoreCase(referringTable) && table.getFromTable().equalsIgnoreCase(referredTable))
				{
					return table.getColumns()[0];
				}
			}
		}
		return null;
	}
}
