/*
 * Builds join-only select queries over a list of table names, joining the tables in list order.
 * Each join is looked up in the entity metadata: first among the entities' declared table joins,
 * in either direction, then through foreign-key columns between a table and an entity's main
 * table. Each table must therefore be reachable from the tables before it. Every lookup walks all
 * entities of the shared EntityMetaData instance.
 */
package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityMetaData;

/**
 * Queries and column names worked out from the entity metadata (the entities' table joins and
 * the declared foreign keys).
 */
public class SDPMetaDataUtil
{
	private SDPMetaDataUtil()
	{
	}

	/**
	 * The column of the mapping table that refers to the given table (e.g. the column of
	 * Request_ApprovalLevel referring to ApprovalLevel), or null.
	 */
	public static String getReferringColumnName(Object referredTable, String mappingTable)
	{
		// The table is passed as its text, so any object whose toString is the table name works.
		return referredTable == null ? null : EntityMetaData.getInstance().getReferringColumn(referredTable.toString(), mappingTable);
	}

	/**
	 * The entity's tables joined (the personality name picks nothing else here: the entity's
	 * tables are its list view), with no columns selected.
	 */
	public static SelectQuery getSelectQueryWithoutSelectColumns(Entity entity, String personalityName)
	{
		return getSelectQueryWithoutSelectColumns(entity.getAllTables());
	}

	/**
	 * The first table joined to each of the others, in order. Each table is joined (left join)
	 * from an earlier one through an entity table join or a declared foreign key; a table with
	 * no known join to the earlier ones gives IllegalArgumentException.
	 */
	public static SelectQuery getSelectQueryWithoutSelectColumns(List tables)
	{
		if(tables == null || tables.isEmpty())
		{
			throw new IllegalArgumentException("No table to query");
		}
		// The first table is the base of the query and is never joined; for [A, B, C], B must join
		// to A and C to A or B, or else the error lists the tables already joined.
		String first = tables.get(0).toString();
		SelectQuery query = new SelectQueryImpl(Table.getTable(first));
		List<String> joined = new ArrayList<>();
		joined.add(first);
		for(int i = 1; i < tables.size(); i++)
		{
			String table = tables.get(i).toString();
			Join join = findJoin(joined, table);
			if(join == null)
			{
				throw new IllegalArgumentException("No join known from " + joined + " to " + table);
			}
			query.addJoin(join);
			joined.add(table);
		}
		return query;
	}

	/**
	 * Returns the first match, so the order of the entities and their tables decides which join is
	 * used when several fit.
	 */
	private static Join findJoin(List<String> joined, String table)
	{
		for(Entity entity : EntityMetaData.getInstance().getEntities())
		{
			for(Entity.EntityTable entityTable : entity.getTables())
			{
				if(entityTable.getTableName().equalsIgnoreCase(table) && containsIgnoreCase(joined, entityTable.getFromTable()))
				{
					return new Join(entityTable.getFromTable(), table, entityTable.getFromColumns(), entityTable.getColumns(), 1);
				}
				if(entityTable.getFromTable().equalsIgnoreCase(table) && containsIgnoreCase(joined, entityTable.getTableName()))
				{
					// The declared join is used backwards here, so its two column lists swap sides
					// to stay in step with the join's from and to tables.
					return new Join(entityTable.getTableName(), table, entityTable.getColumns(), entityTable.getFromColumns(), 1);
				}
			}
		}
		for(String from : joined)
		{
			// A column of the new table that refers to an already joined entity table; the join
			// matches that entity's id column to it.
			String column = EntityMetaData.getInstance().getReferringColumn(from, table);
			Entity referred = entityOfTable(from);
			if(column != null && referred != null)
			{
				return new Join(from, table, new String[]{referred.getIdColumn()}, new String[]{column}, 1);
			}
			// Otherwise the other direction is tried: a column of the joined table that refers to
			// the new table's entity id.
			column = EntityMetaData.getInstance().getReferringColumn(table, from);
			Entity referredTable = entityOfTable(table);
			if(column != null && referredTable != null)
			{
				return new Join(from, table, new String[]{column}, new String[]{referredTable.getIdColumn()}, 1);
			}
		}
		return null;
	}

	private static Entity entityOfTable(String table)
	{
		for(Entity entity : EntityMetaData.getInstance().getEntities())
		{
			// The match ignores case, and the first entity using the table wins.
			if(entity.getTableName().equalsIgnoreCase(table))
			{
				return entity;
			}
		}
		return null;
	}

	private static boolean containsIgnoreCase(List<String> list, String value)
	{
		for(String item : list)
		{
			if(item.equalsIgnoreCase(value))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes every selected column of the query.
	 */
	public static SelectQuery removeSelectColumns(SelectQuery query)
	{
		List columns = query.getSelectColumns();
		if(columns != null)
		{
			// Walks a copy, so removing columns cannot disturb the loop even when the query hands
			// back its own list.
			for(Object column : new ArrayList<>(columns))
			{
				query.removeSelectColumn((Column) column);
			}
		}
		return query;
	}
}
