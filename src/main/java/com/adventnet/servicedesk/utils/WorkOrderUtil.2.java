package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.translation.TranslationUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds id-to-name Hashtables for request lookups: reply, request, resolution and task templates,
 * levels, categories, subcategories, items and modes. Most results are kept in CacheManager under
 * a key, with the list of tables they were read from.
 */
public class WorkOrderUtil {

    private static DBUtilities dbUtils = null;

    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    public Hashtable replyTemplateDefinition() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("ReplyTemplate");
        DataObject dobj = (DataObject) CacheManager.getCacheRepository().getFromCache("REPLYTEMPLATE", tableNames, true);
        if (dobj == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReplyTemplate"));
            sql.addSelectColumn(Column.getColumn("ReplyTemplate", "TEMPLATEID"));
            sql.addSelectColumn(Column.getColumn("ReplyTemplate", "TEMPLATENAME"));
            sql.addSelectColumn(Column.getColumn("ReplyTemplate", "CREATEDBY"));
            sql.addSelectColumn(Column.getColumn("ReplyTemplate", "ISPUBLIC"));
            sql.addSelectColumn(Column.getColumn("ReplyTemplate", "INACTIVE"));
            Criteria crit = new Criteria(Column.getColumn("ReplyTemplate", "INACTIVE"), Boolean.FALSE, 0);
            sql.setCriteria(crit);
            dobj = ResourcesUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("REPLYTEMPLATE", dobj, tableNames);
        }
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        Criteria crit = new Criteria(Column.getColumn("ReplyTemplate", "ISPUBLIC"), Boolean.TRUE, 0);
        crit = crit.or(new Criteria(Column.getColumn("ReplyTemplate", "CREATEDBY"), userId, 0));
        // The cache holds every active template of every user. The visibility filter (public, or
        // created by the current user) is applied on each call, so one cached entry serves all
        // users.
        Iterator iter = dobj.getRows("ReplyTemplate", crit);
        Hashtable hash = new Hashtable();
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            hash.put(row.get("TEMPLATEID"), row.get("TEMPLATENAME"));
        }
        return hash;
    }

    public Hashtable templateDefinition() throws Exception {
        return templateDefinition(null);
    }

    public Hashtable templateDefinition(Long tmplId) throws Exception {
        // A catalog template id returns an empty map before any service templates are read.
        if (tmplId != null && ServiceCatalogUtil.getInstance().isCatalogTemplate(tmplId)) {
            return new Hashtable();
        }
        Hashtable hash = new Hashtable();
        JSONObject userTemplates = ServiceCatalogUtil.getInstance().getUserServiceTemplates("incident");
        // getJSONArray throws JSONException when the key is absent, so an empty response is
        // skipped here. A non-empty one must contain "service_categories", and each entry in it
        // must contain "request_templates".
        if (userTemplates.length() > 0) {
            JSONArray servicesArray = userTemplates.getJSONArray("service_categories");
            for (int i = 0; i < servicesArray.length(); i++) {
                JSONObject serviceJSON = servicesArray.getJSONObject(i);
                JSONArray templatesArray = serviceJSON.getJSONArray("request_templates");
                for (int j = 0; j < templatesArray.length(); j++) {
                    JSONObject templateJSON = templatesArray.getJSONObject(j);
                    // Only templates named exactly "Default Request" are left out; the comparison
                    // is case-sensitive.
                    if (!"Default Request".equals(templateJSON.get("name"))) {
                        hash.put(templateJSON.get("id"), templateJSON.get("name"));
                    }
                }
            }
        }
        HdServiceDeskUtil.getInstance().getSortedHash(hash);
        if (tmplId != null && hash.get(tmplId) == null) {
            hash = this.getDeletedDefinition(hash, "RequestTemplate_List", "TEMPLATEID", "TEMPLATENAME", tmplId);
        }
        logger.log(Level.FINE, " templatedefinition : {0}", hash);
        return hash;
    }

    public Hashtable resolutionTemplateDefinition() throws Exception {

        // Only active resolution templates are cached and returned. Unlike the other lookups, this
        // one takes no id and has no fallback for an inactive template.
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("ResolutionTemplate");
        if (hash == null) {
            Criteria cr = new Criteria(Column.getColumn("ResolutionTemplate", "INACTIVE"), false, 0);
            hash = dbUtils.getKeyValueListAsHashtable("ResolutionTemplate", cr, "TEMPLATEID", "TEMPLATENAME");
            HdServiceDeskUtil.getInstance().getSortedHash(hash);
            List tableNames = new ArrayList();
            tableNames.add("ResolutionTemplate");
            CacheManager.getCacheRepository().addToCache("ResolutionTemplate", hash, tableNames);
            logger.log(Level.FINE, " Resolutiontemplate Definition : {0}", hash);
        }
        return hash;
    }

    public Hashtable levelDefinition() throws Exception {
        return this.levelDefinition(null);
    }

    public Hashtable levelDefinition(Long levelID) throws Exception {
        return this.levelDefinition(levelID, false);
    }

    public Hashtable levelDefinition(Long levelID, Boolean inActive) throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("LevelDefinition");
        // The cache key carries the inActive flag, so "LEVEL_NAMES_false" (active rows only) and
        // "LEVEL_NAMES_true" (all rows) are separate entries. inActive must not be null, because
        // it is unboxed at the ISDELETED check on a cache miss.
        DataObject dataObject = (DataObject) CacheManager.getCacheRepository().getFromCache("LEVEL_NAMES_" + inActive, tableNames, true);
        Entity level = Entity.getByName("level");

        if (dataObject == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("LevelDefinition"));
            sql.addSelectColumn(Column.getColumn("LevelDefinition", "LEVELNAME"));
            sql.addSelectColumn(Column.getColumn("LevelDefinition", "LEVELID"));
            sql.addSelectColumns(TranslationUtil.getInstance().getTranslationColumns(level));
            if (!inActive) {
                sql.setCriteria(new Criteria(Column.getColumn("LevelDefinition", "ISDELETED"), Boolean.FALSE, 0));
            }
            dataObject = DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("LEVEL_NAMES_" + inActive, dataObject, tableNames);
        }
        // Raw rows are cached, not the finished map, because the name column is chosen on each
        // call. The translated column depends on the "isFromRequestForm" flag read from the
        // current thread's APIContext.
        Iterator iter = dataObject.getRows("LevelDefinition");
        Hashtable hash = new Hashtable();
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            String baseEntityName = APIContext.getThreadLocal().get("isFromRequestForm") != null ? "request" : null;
            String value = row.getString(TranslationUtil.getInstance().getTranslatedColumn(baseEntityName, level, EntityFields.getFieldByName(level, "name")).getColumnName());
            // Hashtable rejects null keys and values, so a row with no LEVELID, or no value in the
            // chosen name column, throws NullPointerException here.
            hash.put(row.get("LEVELID"), value);
        }
        // This fallback runs only when a specific id was asked for and is missing from the map
        // built above, such as an id excluded by the ISDELETED filter. Its result replaces the map
        // that is returned.
        if (levelID != null && hash.get(levelID) == null) {
            hash = this.getDeletedDefinition(hash, "LevelDefinition", "LEVELID", "LEVELNAME", levelID);
        }
        logger.log(Level.FINE, " LevelDefinition : {0}", hash);
        return hash;

    }

    public Hashtable categoryDefinition() throws Exception {
        return this.categoryDefinition(null);
    }

    public Hashtable categoryDefinition(Long catID) throws Exception {
        return this.categoryDefinition(catID, false);
    }

    /*
    * When selectAll is true, deleted categories are included as well.
     */
    public Hashtable categoryDefinition(Long catID, boolean selectAll) throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("CategoryDefinition");
        // Under the MSP license, the hook may add tables to tableNames. It must run before
        // getFromCache, because the same list is passed to both the lookup and the store.
        if (ServiceDeskUtil.isMSPLicense()) {
            modifyCategoryCacheTables(tableNames);
        }
        DataObject dataObject = (DataObject) CacheManager.getCacheRepository().getFromCache("CATEGORY_NAMES_" + selectAll, tableNames, true);
        Entity category = Entity.getByName("category");
        if (dataObject == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
            sql.addSelectColumns(TranslationUtil.getInstance().getTranslationColumns(category));
            if (!selectAll) {
                sql.setCriteria(new Criteria(Column.getColumn("CategoryDefinition", "ISDELETED"), Boolean.FALSE, 0));
            }
            dataObject = DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("CATEGORY_NAMES_" + selectAll, dataObject, tableNames);
        }
        Iterator iter = dataObject.getRows("CategoryDefinition");
        Hashtable hash = new Hashtable();
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            String baseEntityName = APIContext.getThreadLocal().get("isFromRequestForm") != null ? "request" : null;
            String value = row.getString(TranslationUtil.getInstance().getTranslatedColumn(baseEntityName, category, EntityFields.getFieldByName(category, "name")).getColumnName());
            hash.put(row.get("CATEGORYID"), value);
        }
        if (catID != null && hash.get(catID) == null) {
            hash = this.getDeletedDefinition(hash, "CategoryDefinition", "CATEGORYID", "CATEGORYNAME", catID);
        }
        logger.log(Level.FINE, " CategoryDefinition : {0}", hash);
        return hash;
    }

    /**
     * Empty here. Overriding classes can extend the table list used for the category cache entry.
     */
    protected void modifyCategoryCacheTables(List tableNames) {
    }

    public Hashtable taskTemplateDefinition(String module) throws Exception {
        Hashtable hash = null;
        if (hash == null) {
            Criteria cr = new Criteria(Column.getColumn("TaskTemplateDetails", "ENTITY"), "general", 0);
            // Templates with ENTITY "general" are always included. "request" adds request
            // templates. "project" or "milestone" add project templates only for SDAdmin users or
            // users allowed to AddProject. Any other module gets general templates only.
            if ("request".equalsIgnoreCase(module)) {
                cr = cr.or(new Criteria(Column.getColumn("TaskTemplateDetails", "ENTITY"), "request", 0));
            } else if ("project".equalsIgnoreCase(module) || "milestone".equalsIgnoreCase(module)) {
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProject", null, null, null)) {
                    cr = cr.or(new Criteria(Column.getColumn("TaskTemplateDetails", "ENTITY"), "project", 0));
                }
            }
            // and() wraps the whole OR built above, so the INACTIVE and TEMPLATENAME conditions
            // apply to every entity branch.
            cr = cr.and(new Criteria(Column.getColumn("TaskTemplateDetails", "INACTIVE"), false, 0));
            cr = cr.and(new Criteria(Column.getColumn("TaskTemplateDetails", "TEMPLATENAME"), null, 1));
            // Unlike the other lookups, this one queries on every call, because the criteria
            // depend on the current user's role and permissions.
            hash = dbUtils.getKeyValueListAsHashtable("TaskTemplateDetails", cr, "TEMPLATEID", "TEMPLATENAME");
            HdServiceDeskUtil.getInstance().getSortedHash(hash);
            logger.log(Level.FINE, " Tasktemplate Definition : {0}", hash);
        }
        return hash;
    }

    public Hashtable subCategoryDefinition() throws Exception {
        return this.subCategoryDefinition(null);
    }

    public Hashtable subCategoryDefinition(Long subCatID) throws Exception {
        return this.subCategoryDefinition(subCatID, false);
    }

    public Hashtable subCategoryDefinition(Long subCatID, boolean selectAll) throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("SubCategoryDefinition");
        // Unlike the level and category lookups, the finished map is cached here. Names come
        // straight from the NAME column, with no translation.
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("SUB_CATEGORY_NAMES_" + selectAll, tableNames, true);
        if (hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "NAME"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
            if (!selectAll) {
                sql.setCriteria(new Criteria(Column.getColumn("SubCategoryDefinition", "ISDELETED"), Boolean.FALSE, 0));
            }
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("SubCategoryDefinition");
            hash = new Hashtable();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                hash.put(row.get("SUBCATEGORYID"), row.get("NAME"));
            }
            CacheManager.getCacheRepository().addToCache("SUB_CATEGORY_NAMES_" + selectAll, hash, tableNames);
        }
        if (subCatID != null && hash.get(subCatID) == null) {
            hash = this.getDeletedDefinition(hash, "SubCategoryDefinition", "SUBCATEGORYID", "NAME", subCatID);
        }
        logger.log(Level.FINE, " SubCategoryDefinition : {0}", hash);
        return hash;

    }

    public Hashtable itemDefinition() throws Exception {
        return this.itemDefinition(null);
    }

    public Hashtable itemDefinition(Long itemID) throws Exception {
        return this.itemDefinition(itemID, false);
    }

    public Hashtable itemDefinition(Long itemID, boolean selectAll) throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("ItemDefinition");
        // The "ITEM_CATEGORY_NAMES_" + selectAll keys are distinct from the unsuffixed
        // "ITEM_CATEGORY_NAMES" key used by popupItemDefinition, which holds path strings instead.
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("ITEM_CATEGORY_NAMES_" + selectAll, tableNames, true);
        if (hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ItemDefinition"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "NAME"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
            if (!selectAll) {
                sql.setCriteria(new Criteria(Column.getColumn("ItemDefinition", "ISDELETED"), Boolean.FALSE, 0));
            }
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("ItemDefinition");
            hash = new Hashtable();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                hash.put(row.get("ITEMID"), row.get("NAME"));
            }
            CacheManager.getCacheRepository().addToCache("ITEM_CATEGORY_NAMES_" + selectAll, hash, tableNames);
        }
        if (itemID != null && hash.get(itemID) == null) {
            hash = this.getDeletedDefinition(hash, "ItemDefinition", "ITEMID", "NAME", itemID);
        }
        logger.log(Level.FINE, " ItemCategoryDefinition : {0}", hash);
        return hash;
    }

    public Hashtable popupItemDefinition() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("ItemDefinition");
        // This key has no selectAll suffix. Its values are "item>>subcategory>>category" paths, so
        // it must stay apart from the itemDefinition keys.
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("ITEM_CATEGORY_NAMES", tableNames, true);
        if (hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ItemDefinition"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "NAME"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "SUBCATEGORYID"));
            // Only items are filtered on ISDELETED. The joined subcategory and category rows are
            // read without that filter.
            sql.setCriteria(new Criteria(Column.getColumn("ItemDefinition", "ISDELETED"), Boolean.FALSE, 0));
            Join join = new Join("ItemDefinition", "SubCategoryDefinition", new String[]{"SUBCATEGORYID"}, new String[]{
                        "SUBCATEGORYID"},
                    2);
            Join join1 = new Join("SubCategoryDefinition", "CategoryDefinition", new String[]{"CATEGORYID"}, new String[]{
                        "CATEGORYID"},
                    2);
            sql.addJoin(join);
            sql.addJoin(join1);
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "CATEGORYID"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "NAME"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("ItemDefinition");
            dataObject.getRows("SubCategoryDefinition");
            dataObject.getRows("CategoryDefinition");
            hash = new Hashtable();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                Object subCategoryid = row.get("SUBCATEGORYID");
                Criteria criteria1 = new Criteria(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"), subCategoryid, 0);
                String subCategory = (String) dataObject.getRow("SubCategoryDefinition", criteria1).get("NAME");
                Object Categoryid = dataObject.getRow("SubCategoryDefinition", criteria1).get("CATEGORYID");
                Criteria criteria2 = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), Categoryid, 0);
                Object Category = dataObject.getRow("CategoryDefinition", criteria2).get("CATEGORYNAME");
                // The value is "item>>subcategory>>category". For example, item "Laptop" under
                // subcategory "Hardware" in category "Desktop" gives "Laptop>>Hardware>>Desktop".
                // A null CATEGORYNAME is concatenated as the text "null".
                hash.put(row.get("ITEMID"), row.get("NAME") + ">>" + subCategory + ">>" + Category);
            }
            CacheManager.getCacheRepository().addToCache("ITEM_CATEGORY_NAMES", hash, tableNames);
        }
        logger.log(Level.FINE, " ItemCategoryDefinition : " + hash);
        return hash;
    }

    public Hashtable popupSubCategoryDefinition() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("SubCategoryDefinition");
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("SUB_CATEGORY_NAMES", tableNames, true);
        if (hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "NAME"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "CATEGORYID"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));
            Join join1 = new Join("SubCategoryDefinition", "CategoryDefinition", new String[]{"CATEGORYID"}, new String[]{
                        "CATEGORYID"},
                    2);
            sql.addJoin(join1);
            sql.setCriteria(new Criteria(Column.getColumn("SubCategoryDefinition", "ISDELETED"), Boolean.FALSE, 0));
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("SubCategoryDefinition");
            dataObject.getRows("CategoryDefinition");
            hash = new Hashtable();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                Object Categoryid = row.get("CATEGORYID");
                Criteria criteria1 = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), Categoryid, 0);
                String category = (String) dataObject.getRow("CategoryDefinition", criteria1).get("CATEGORYNAME");
                // The value is "subcategory>>category". For example, "Hardware" under "Desktop"
                // gives "Hardware>>Desktop".
                hash.put(row.get("SUBCATEGORYID"), row.get("NAME") + ">>" + category);
            }
            CacheManager.getCacheRepository().addToCache("SUB_CATEGORY_NAMES", hash, tableNames);
        }
        logger.log(Level.FINE, " SubCategoryDefinition : {0}", hash);
        return hash;
    }

    public Hashtable modeDefinition() throws Exception {
        return this.modeDefinition(null);
    }

    public Hashtable modeDefinition(Long modeID) throws Exception {
        return this.modeDefinition(modeID, false, "display_name");
    }

    /*
    * When selectAll is true, deleted modes are included as well.
    * fieldName - "display_name" for the display name, anything else for the internal name
     */
    public Hashtable modeDefinition(Long modeID, boolean selectAll, String fieldName) throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("ModeDefinition");
        // Display and internal names are cached under separate keys. For example, fieldName
        // "display_name" with selectAll false uses "MODE_DISPLAY_NAMES_false" and the MODENAME
        // column. Any other fieldName, null included, uses "MODE_INTERNAL_NAMES_false" and
        // INTERNALNAME.
        String cacheKey = "display_name".equals(fieldName) ? "MODE_DISPLAY_NAMES_" : "MODE_INTERNAL_NAMES_";
        DataObject dataObject = (DataObject) CacheManager.getCacheRepository().getFromCache(cacheKey + selectAll, tableNames, true);
        String columnName = "display_name".equals(fieldName) ? "MODENAME" : "INTERNALNAME";
        Entity mode = Entity.getByName("mode");
        if (dataObject == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ModeDefinition"));
            sql.addSelectColumn(Column.getColumn("ModeDefinition", "MODENAME"));
            sql.addSelectColumn(Column.getColumn("ModeDefinition", "INTERNALNAME"));
            sql.addSelectColumn(Column.getColumn("ModeDefinition", "MODEID"));
            sql.addSelectColumns(TranslationUtil.getInstance().getTranslationColumns(mode));
            if (!selectAll) {
                sql.setCriteria(new Criteria(Column.getColumn("ModeDefinition", "ISDELETED"), Boolean.FALSE, 0));
            }
            dataObject = DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache(cacheKey + selectAll, dataObject, tableNames);
        }
        Iterator iter = dataObject.getRows("ModeDefinition");
        Hashtable hash = new Hashtable();
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            String baseEntityName = APIContext.getThreadLocal().get("isFromRequestForm") != null ? "request" : null;
            // The translated column is looked up from the column chosen by fieldName, so display
            // and internal names each use their own translation.
            String value = row.getString(TranslationUtil.getInstance().getTranslatedColumn(baseEntityName, mode, EntityFields.getFieldByColumnName(mode, columnName)).getColumnName());
            hash.put(row.get("MODEID"), value);
        }
        if (modeID != null && hash.get(modeID) == null) {
            // The fallback reads the same column chosen by fieldName, so a missing mode id is
            // named the same way as the rest of the map.
            hash = this.getDeletedDefinition(hash, "ModeDefinition", "MODEID", columnName, modeID);
        }
        logger.log(Level.FINE, " ModeDefinition : {0}", hash);
        return hash;
    }

}
