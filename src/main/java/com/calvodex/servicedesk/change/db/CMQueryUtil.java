/*
 * Reads the live (not deleted) rows of the change stage and change template tables and turns each
 * into a read-only id-to-name map. populateChangeUDFMappedValues then inverts those maps into
 * name-keyed lookups for imports. One eagerly made instance serves every caller, and each call
 * runs fresh queries because nothing is cached.
 */
package com.calvodex.servicedesk.change.db;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;

/**
 * Lookups of the change module's definitions.
 */
public class CMQueryUtil {

    /**
     * Made when the class loads, so getInstance needs no locking.
     */
    private static CMQueryUtil util = new CMQueryUtil();

    private CMQueryUtil() {
    }

    public static CMQueryUtil getInstance() {
        return util;
    }

    /**
     * Shared by both definition lookups: every row not flagged ISDELETED, keyed by the given id
     * column with NAME as the value. A table with no live rows gives an empty map, never null.
     */
    private ReadOnlyMap<Long, String> names(String table, String idColumn) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable(table));
        query.addSelectColumn(Column.getColumn(table, "*"));
        query.setCriteria(new Criteria(Column.getColumn(table, "ISDELETED"), false, 0));
        query.addSortColumn(new SortColumn(Column.getColumn(table, idColumn), true));
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        Map<Long, String> map = new LinkedHashMap<>();
        // The data object has no table at all when the query matched nothing, so getRows is asked
        // only when the table is there.
        if (dobj.containsTable(table)) {
            for (Iterator it = dobj.getRows(table); it.hasNext();) {
                Row row = (Row) it.next();
                map.put((Long) row.get(idColumn), (String) row.get("NAME"));
            }
        }
        // Wrapped so that callers can only read the answered map.
        return new ReadOnlyMap<>(map);
    }

    /** Stage id to stage name. */
    public ReadOnlyMap<Long, String> getAllStageDefinition() throws Exception {
        return names("Change_StageDefinition", "STAGEID");
    }

    /** Template id to template name. */
    public ReadOnlyMap<Long, String> getAllTemplates() throws Exception {
        return names("ChangeTemplate", "TEMPLATEID");
    }

    /**
     * Fills the maps used when change fields are mapped from imported values: template name to
     * [template ids] and stage name to stage id.
     */
    public void populateChangeUDFMappedValues(HashMap<String, JSONArray> templateMappedValues, HashMap<String, Long> stageMappedValues) throws Exception {
        // Template names need not be unique, so each name collects every id under it: two
        // templates called "Minor" with ids 3 and 9 give "Minor" -> [3, 9].
        for (Map.Entry<Long, String> template : getAllTemplates().entrySet()) {
            templateMappedValues.computeIfAbsent(template.getValue(), k -> new JSONArray()).put(template.getKey());
        }
        // A stage name maps to a single id, so when two stages share a name a later put overwrites
        // the earlier one.
        for (Map.Entry<Long, String> stage : getAllStageDefinition().entrySet()) {
            stageMappedValues.put(stage.getValue(), stage.getKey());
        }
    }
}
