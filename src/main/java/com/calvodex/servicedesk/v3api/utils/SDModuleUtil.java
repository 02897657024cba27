/*
 * Finds a module by name or id in SDModules and keeps each built SDModule in a static map for the
 * life of the class. The lookup key is the argument's text. A module fetched once by name and once
 * by id is therefore read twice and stored under both keys. Empty and failed lookups are not
 * cached.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;

/**
 * Looks modules up in SDModules (MODULEID, NAME, DISPLAYNAME, API_PLURAL_NAME, ENTITY_TYPE,
 * PRIMARY_FIELD, IS_CUSTOM) by name or id; found modules are kept.
 */
public class SDModuleUtil {

    private static Logger logger = Logger.getLogger(SDModuleUtil.class.getName());

    /**
     * Shared by all threads; the shown code only adds entries and never removes them.
     */
    private static final Map<String, SDModule> MODULES = new ConcurrentHashMap<String, SDModule>();

    /**
     * The module with the name (or, for a number, the id); null when there is none.
     */
    public static SDModule getModuleDetails(Object nameOrId) {
        if (nameOrId == null) {
            return null;
        }
        String key = nameOrId.toString();
        SDModule module = MODULES.get(key);
        if (module != null) {
            return module;
        }
        try {
            Criteria crit;
            // A Number or an all-digit string is taken as MODULEID, so a module whose name is only
            // digits cannot be found by name.
            if (nameOrId instanceof Number || key.matches("\\d+")) {
                crit = new Criteria(Column.getColumn("SDModules", "MODULEID"), Long.valueOf(key), 0);
            } else {
                crit = new Criteria(Column.getColumn("SDModules", "NAME"), key, 0, false);
            }
            DataObject moduleDO = DataAccessUtil.getInstance().get("SDModules", crit);
            // When nothing is found, null is returned without caching, so later calls query again.
            if (moduleDO.isEmpty()) {
                return null;
            }
            module = toModule(moduleDO.getFirstRow("SDModules"));
            MODULES.put(key, module);
            return module;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Module " + key + " could not be read", e);
            return null;
        }
    }

    static SDModule toModule(Row row) {
        // A null IS_CUSTOM counts as not custom.
        return new SDModule(row.getLong("MODULEID"), (String) row.get("NAME"), (String) row.get("DISPLAYNAME"), (String) row.get("API_PLURAL_NAME"),
                (String) row.get("ENTITY_TYPE"), (String) row.get("PRIMARY_FIELD"), Boolean.TRUE.equals(row.getBoolean("IS_CUSTOM")));
    }
}
