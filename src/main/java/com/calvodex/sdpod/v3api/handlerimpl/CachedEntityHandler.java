/*
 * Keeps every row of the entity's tables in one in-memory DataObject that is built on first read
 * under a lock. Add, edit and delete through this handler clear it, so the next getFromCache call
 * reads the tables again.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Handler of a small configuration entity whose records are read often: all its rows are kept in
 * memory and read again after the entity's records are changed through the API.
 */
public class CachedEntityHandler extends DefaultEntityHandler
{
	private static Logger logger = Logger.getLogger(CachedEntityHandler.class.getName());

	/**
	 * A null value means not loaded. The field is volatile so a DataObject built under the lock is
	 * seen by threads that read it without the lock.
	 */
	private volatile DataObject cache;

	public CachedEntityHandler()
	{
	}

	public CachedEntityHandler(Entity entity)
	{
		super(entity);
	}

	/**
	 * Every row of every table of the entity; null when they cannot be read.
	 */
	public DataObject getFromCache()
	{
		// Working from a local copy means a clear by another thread between the check and the
		// return cannot turn the result into null.
		DataObject cached = cache;
		if(cached == null)
		{
			synchronized(this)
			{
				if(cache == null)
				{
					try
					{
						// The query selects every column of every table of the entity.
						SelectQuery query = buildBaseQuery(entity);
						for(Object table : entity.getAllTables())
						{
							query.addSelectColumn(Column.getColumn(table, "*"));
						}
						cache = DataAccessUtil.getInstance().get(query);
					}
					catch(Exception e)
					{
						logger.log(Level.SEVERE, "Records of " + entity.getName() + " cannot be read", e);
						// On failure the cache stays null, so the next call tries the read again.
						return null;
					}
				}
				cached = cache;
			}
		}
		return cached;
	}

	@Override
	public void add(APIRequest apiRequest)
	{
		super.add(apiRequest);
		// The cache is cleared only after the superclass add returns normally.
		cache = null;
	}

	@Override
	public void edit(APIRequest apiRequest)
	{
		super.edit(apiRequest);
		cache = null;
	}

	@Override
	public APIResult delete(APIRequest apiRequest)
	{
		APIResult result = super.delete(apiRequest);
		cache = null;
		return result;
	}
}
