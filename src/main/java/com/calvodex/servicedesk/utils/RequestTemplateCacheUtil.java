/*
 * Serves the ColumnAliases rows of the request additional-field tables from a shared cache. A miss
 * loads them from the database and stores them under one cache key tied to the ColumnAliases
 * table. getUDFDetails then looks up a single field inside that cached DataObject, so lookups
 * after the first skip the query until the entry is dropped.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;

/**
 * Cached definitions of the request's additional fields (ColumnAliases rows of the request UDF
 * tables).
 */
public class RequestTemplateCacheUtil {

    private static Logger logger = Logger.getLogger(RequestTemplateCacheUtil.class.getName());

    private static final String CACHE_NAME = "Request_UDF_ColumnAliases";

    private static RequestTemplateCacheUtil requestTemplateCacheUtil = null;

    private RequestTemplateCacheUtil() {
    }

    public static synchronized RequestTemplateCacheUtil getInstance() {
        if (requestTemplateCacheUtil == null) {
            requestTemplateCacheUtil = new RequestTemplateCacheUtil();
        }
        return requestTemplateCacheUtil;
    }

    /**
     * The ColumnAliases rows of all request additional fields, from the cache when it holds them
     * (the entry is dropped when ColumnAliases changes).
     */
    public DataObject getAllRequestUDFDOFromCache() throws Exception {
        DataObject udfDO = null;
        try {
            udfDO = (DataObject) CacheUtil.getFromCache(CACHE_NAME);
        } catch (Exception e) {
            // A failed cache read is logged at FINE and treated like a miss, so the rows are then
            // read from the database.
            logger.log(Level.FINE, "UDF cache not available", e);
        }
        if (udfDO == null) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            query.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
            // Only aliases of the tables in RequestUDFUtil.getUDFTableList are loaded; the four
            // flags are passed to it unchanged and decide which tables that list holds.
            query.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), RequestUDFUtil.getInstance().getUDFTableList(true, false, true, true).toArray(), 8));
            udfDO = DataAccessUtil.getInstance().get(query);
            try {
                List<String> tables = new ArrayList<String>();
                tables.add("ColumnAliases");
                // Registering ColumnAliases as the dependent table is what lets a change to that
                // table drop the entry; if caching fails, the freshly read rows are still
                // returned.
                CacheUtil.addToCache(CACHE_NAME, udfDO, tables);
            } catch (Exception e) {
                logger.log(Level.FINE, "UDF definitions not cached", e);
            }
        }
        return udfDO;
    }

    /**
     * {"table_name", "column_name", "alias_name"} of the additional field with the given
     * ColumnAliases id, or null when there is none.
     */
    public JSONObject getUDFDetails(Long columnAliasId) throws Exception {
        DataObject udfDO = getAllRequestUDFDOFromCache();
        // Searches within the cached rows rather than querying, so a field added since the entry
        // was cached is found only once the entry has been dropped.
        Row row = udfDO.getRow("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasId, 0));
        if (row == null) {
            return null;
        }
        return new JSONObject().put("table_name", row.get("TABLENAME")).put("column_name", row.get("COLUMNNAME")).put("alias_name", row.get("ALIASNAME"));
    }
}
