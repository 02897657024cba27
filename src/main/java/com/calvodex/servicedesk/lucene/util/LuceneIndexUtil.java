/*
 * Keeps a per-record text document in the SearchIndex table and searches it. handleIndexRecord
 * always drops a record's old row and, unless deleting, asks getDocumentText to build fresh text
 * through SearchUtil, chosen by the module's name. search ANDs one pattern per word over that
 * text. Module ids are looked up in LuceneModule by name or index name, and settings are read from
 * GlobalConfig on every call, so the singleton holds no other state.
 */
package com.calvodex.servicedesk.lucene.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.utils.SearchUtil;

/**
 * The search index of the help desk's records. Each indexed module is a LuceneModule row
 * (MODULEID, MODULENAME, INDEXNAME) whose indexed columns are LuceneModuleColumns rows (MODULEID,
 * COLUMNNAME). A record's document (built by SearchUtil from those columns) is kept as the text
 * of a SearchIndex row (MODULEID, RECORDID, CONTENT, INDEXEDTIME); a search finds the records
 * whose text holds every word searched for.
 *
 * Settings: GlobalConfig rows of category "LuceneSettings" (IS_ENABLED: "true" turns the index
 * search on; Resultrowsize: the most ids a search answers, 100 by default).
 */
public class LuceneIndexUtil {

    private static Logger logger = Logger.getLogger(LuceneIndexUtil.class.getName());

    /**
     * Operation codes for handleIndexRecord, which accepts any object whose text parses as a long.
     */
    public static final Long OPERATION_ADD = 1L;
    public static final Long OPERATION_UPDATE = 2L;
    public static final Long OPERATION_DELETE = 3L;

    private static final String SETTINGS_CATEGORY = "LuceneSettings";
    private static final String DEFAULT_RESULT_ROW_SIZE = "100";

    private static LuceneIndexUtil luceneIndexUtil = null;

    private LuceneIndexUtil() {
    }

    /**
     * Created lazily; synchronized so that two first callers cannot make two instances.
     */
    public static synchronized LuceneIndexUtil getInstance() {
        if (luceneIndexUtil == null) {
            luceneIndexUtil = new LuceneIndexUtil();
        }
        return luceneIndexUtil;
    }

    /** True when the index search is turned on (LuceneSettings / IS_ENABLED is "true"). */
    public boolean isLuceneSearchEnabled() {
        // A missing setting reads as null and therefore as false.
        return "true".equalsIgnoreCase(getLuceneSettingValue("IS_ENABLED"));
    }

    /** A setting of the index (LuceneSettings); Resultrowsize is "100" when not set. */
    public String getLuceneSettingValue(String parameter) {
        String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, SETTINGS_CATEGORY);
        // Only Resultrowsize has a default; other missing settings come back null.
        if (value == null && "Resultrowsize".equalsIgnoreCase(parameter)) {
            return DEFAULT_RESULT_ROW_SIZE;
        }
        return value;
    }

    /** The id of the indexed module of that name ("Request", "Conversation", "Asset"), or null. */
    public Long getModuleId(String moduleName) {
        return findModuleId("MODULENAME", moduleName);
    }

    /** The id of the indexed module whose index has that name (else whose module has it), or null. */
    public Long getSearchModuleID(String indexName) {
        Long moduleId = findModuleId("INDEXNAME", indexName);
        // The text is tried first as an index name, then as a module name; the result is null when
        // neither matches.
        return moduleId != null ? moduleId : findModuleId("MODULENAME", indexName);
    }

    private Long findModuleId(String column, String name) {
        if (name == null) {
            return null;
        }
        try {
            DataObject moduleDO = DataAccessUtil.getInstance().get("LuceneModule", new Criteria(Column.getColumn("LuceneModule", column), name, 0, false));
            // With several matching rows, the first row's id is taken; a null name skips the
            // query, and read errors are logged and give null.
            return moduleDO.containsTable("LuceneModule") ? (Long) moduleDO.getFirstValue("LuceneModule", "MODULEID") : null;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to read the indexed module " + name, e);
            return null;
        }
    }

    private String getModuleName(Long moduleId) throws Exception {
        // Null when the id has no LuceneModule row; unlike findModuleId, read errors are thrown to
        // the caller.
        DataObject moduleDO = DataAccessUtil.getInstance().get("LuceneModule", new Criteria(Column.getColumn("LuceneModule", "MODULEID"), moduleId, 0));
        return moduleDO.containsTable("LuceneModule") ? (String) moduleDO.getFirstValue("LuceneModule", "MODULENAME") : null;
    }

    /** The indexed columns of the module (upper-case column names); empty when none. */
    public ArrayList getModuleColumns(String moduleName) {
        ArrayList columns = new ArrayList();
        // An unknown module gives an empty list; if reading fails midway, the names collected so
        // far are returned.
        Long moduleId = getModuleId(moduleName);
        if (moduleId == null) {
            return columns;
        }
        try {
            DataObject columnDO = DataAccessUtil.getInstance().get("LuceneModuleColumns", new Criteria(Column.getColumn("LuceneModuleColumns", "MODULEID"), moduleId, 0));
            Iterator rows = columnDO.containsTable("LuceneModuleColumns") ? columnDO.getRows("LuceneModuleColumns") : null;
            while (rows != null && rows.hasNext()) {
                Object column = ((Row) rows.next()).get("COLUMNNAME");
                if (column != null) {
                    // Names are upper-cased, so a column stored as status comes back as STATUS.
                    columns.add(column.toString().toUpperCase());
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to read the indexed columns of " + moduleName, e);
        }
        return columns;
    }

    /**
     * Adds (operation 1), re-indexes (2) or removes (3) the record's document in the module's
     * index.
     */
    public Object handleIndexRecord(Long moduleId, Object recordId, Object operation) throws Exception {
        if (moduleId == null || recordId == null) {
            return null;
        }
        // The record id may be any object whose text is a number, e.g. the string 42 or the
        // Integer 42; other text throws NumberFormatException.
        Long id = Long.valueOf(recordId.toString());
        // No operation means update; the string 3 means delete.
        long op = operation == null ? OPERATION_UPDATE : Long.parseLong(operation.toString());
        // The old row is removed first for every operation, so add and update both replace it and
        // never leave two rows for one record.
        deleteDocument(moduleId, id);
        if (op == OPERATION_DELETE) {
            return Boolean.TRUE;
        }
        String content = getDocumentText(moduleId, id);
        if (content == null) {
            // No text could be built and the old row is already gone, so the record drops out of
            // search results.
            return Boolean.FALSE;
        }
        Row row = new Row("SearchIndex");
        row.set("MODULEID", moduleId);
        row.set("RECORDID", id);
        row.set("CONTENT", content);
        row.set("INDEXEDTIME", System.currentTimeMillis());
        DataObject indexDO = ResourcesUtil.getInstance().constructDataObject();
        indexDO.addRow(row);
        ResourcesUtil.getInstance().add(indexDO);
        return Boolean.TRUE;
    }

    /** Re-indexes the requests whose tags changed. */
    public Object updateTagIndexRecords(ArrayList woIds) throws Exception {
        Long moduleId = getModuleId("Request");
        if (moduleId == null || woIds == null) {
            return null;
        }
        // Ids are re-indexed one at a time; an exception stops the loop and leaves the later ids
        // untouched.
        for (Object woId : woIds) {
            handleIndexRecord(moduleId, woId, OPERATION_UPDATE);
        }
        return Boolean.TRUE;
    }

    /**
     * The ids of the module's records whose document holds every word of the text (any case),
     * newest first, at most Resultrowsize of them.
     */
    public ArrayList search(Long moduleId, String text) throws Exception {
        ArrayList ids = new ArrayList();
        // Null or blank text finds nothing rather than everything.
        if (moduleId == null || text == null || text.trim().isEmpty()) {
            return ids;
        }
        Criteria criteria = new Criteria(Column.getColumn("SearchIndex", "MODULEID"), moduleId, 0);
        // Each whitespace-separated word adds one more pattern on CONTENT, ANDed with the module,
        // so "printer down" needs both words in the text.
        for (String word : text.trim().split("\\s+")) {
            criteria = criteria.and(new Criteria(Column.getColumn("SearchIndex", "CONTENT"), "*" + word + "*", 2, false));
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("SearchIndex"));
        query.addSelectColumn(Column.getColumn("SearchIndex", "*"));
        query.setCriteria(criteria);
        // Highest record id first; the size limit is applied below, after all matching rows have
        // been read.
        query.addSortColumn(new SortColumn(Column.getColumn("SearchIndex", "RECORDID"), false));
        DataObject indexDO = DataAccessUtil.getInstance().get(query);
        // Resultrowsize must parse as an int; a non-numeric setting throws NumberFormatException
        // here.
        int max = Integer.parseInt(getLuceneSettingValue("Resultrowsize"));
        Iterator rows = indexDO.containsTable("SearchIndex") ? indexDO.getRows("SearchIndex") : null;
        while (rows != null && rows.hasNext() && ids.size() < max) {
            Object recordId = ((Row) rows.next()).get("RECORDID");
            // Repeated record ids are skipped, so with a limit of 100 and 250 matching rows, the
            // 100 highest distinct ids are returned.
            if (!ids.contains(recordId)) {
                ids.add(recordId);
            }
        }
        return ids;
    }

    /**
     * Removes every row of the record in the module, whether there are none, one or several.
     */
    private void deleteDocument(Long moduleId, Long recordId) throws Exception {
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SearchIndex", "MODULEID"), moduleId, 0)
                .and(new Criteria(Column.getColumn("SearchIndex", "RECORDID"), recordId, 0)));
    }

    /** The text of the record's document: its values joined by spaces; null when there is none. */
    private String getDocumentText(Long moduleId, Long recordId) throws Exception {
        String moduleName = getModuleName(moduleId);
        if (moduleName == null) {
            return null;
        }
        ArrayList idList = new ArrayList();
        idList.add(recordId);
        JSONArray documents;
        // The builder is chosen by module name, ignoring case; other modules get no document and
        // so are never indexed.
        if ("Request".equalsIgnoreCase(moduleName)) {
            documents = SearchUtil.getInstance().getWODataToIndex(idList);
        } else if ("Conversation".equalsIgnoreCase(moduleName)) {
            documents = SearchUtil.getInstance().getConversationDataToIndex(idList);
        } else if ("Asset".equalsIgnoreCase(moduleName)) {
            documents = SearchUtil.getInstance().getAssetDataToIndex(idList);
        } else {
            logger.log(Level.INFO, "No documents are built for module {0}", moduleName);
            return null;
        }
        if (documents == null || documents.length() == 0) {
            return null;
        }
        // The LinkedHashSet keeps first-seen order and drops repeats: the values Printer, Printer,
        // down give "Printer down".
        Set<String> values = new LinkedHashSet<String>();
        for (int i = 0; i < documents.length(); i++) {
            JSONObject document = documents.optJSONObject(i);
            if (document == null) {
                continue;
            }
            for (String key : document.keySet()) {
                Object value = document.opt(key);
                // Null, JSON null and blank values are left out; the others are trimmed, so
                // numbers and booleans enter as their text.
                if (value != null && value != JSONObject.NULL && !value.toString().trim().isEmpty()) {
                    values.add(value.toString().trim());
                }
            }
        }
        return String.join(" ", values);
    }
}
