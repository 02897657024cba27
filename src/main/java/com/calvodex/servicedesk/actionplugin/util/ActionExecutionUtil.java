/*
 * Finds the enabled menu actions of a module and creates their executors. getAllowedMenus reads
 * ActionMenu and filters it by template ties in ActionMenu_Template. getActionInterface turns a
 * class name into a fresh executor instance. Both go through the single instance returned by
 * getInstance.
 */
package com.calvodex.servicedesk.actionplugin.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;

/**
 * Finds the menu actions of a module and the executor classes that run them.
 */
public class ActionExecutionUtil {
    private static Logger logger = Logger.getLogger(ActionExecutionUtil.class.getName());

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static ActionExecutionUtil util = new ActionExecutionUtil();

    private ActionExecutionUtil() {
    }

    public static ActionExecutionUtil getInstance() {
        return util;
    }

    /** A new instance of the executor class, which must implement ActionInterface. */
    public ActionInterface getActionInterface(String className) throws Exception {
        // An unknown class name throws ClassNotFoundException to the caller; loading also runs the
        // class's static initialisers.
        Class<?> executorClass = Class.forName(className);
        // Checked before construction, so a class that is not an executor is never instantiated.
        if (!ActionInterface.class.isAssignableFrom(executorClass)) {
            throw new IllegalArgumentException(className + " is not a menu action executor");
        }
        // Needs an accessible no-argument constructor, otherwise an exception reaches the caller.
        // Every call returns a new executor.
        return (ActionInterface) executorClass.getDeclaredConstructor().newInstance();
    }

    /**
     * The enabled menus of a module, keyed by menu id: {id: {"NAME", "INTERNAL_NAME"}}. A menu tied
     * to templates (ActionMenu_Template) is listed only for those (additionalProps TEMPLATEID).
     */
    public JSONObject getAllowedMenus(String module, HashMap additionalProps) {
        JSONObject menus = new JSONObject();
        try {
            Criteria crit = new Criteria(Column.getColumn("ActionMenu", "MODULE"), module, 0, false);
            crit = crit.and(new Criteria(Column.getColumn("ActionMenu", "IS_ENABLED"), true, 0));
            // Only enabled menus of the module are read; a module with no such menu returns the
            // empty object at once.
            DataObject menuDO = DataAccessUtil.getInstance().get("ActionMenu", crit);
            if (!menuDO.containsTable("ActionMenu")) {
                return menus;
            }
            Object templateId = additionalProps == null ? null : additionalProps.get("TEMPLATEID");
            // Every template tie is read, because a menu tied to any template is hidden from
            // requests outside those templates.
            DataObject templateDO = DataAccessUtil.getInstance().get("ActionMenu_Template", (Criteria) null);
            Set<Object> restricted = new HashSet<>();
            Set<Object> forTemplate = new HashSet<>();
            if (templateDO.containsTable("ActionMenu_Template")) {
                for (Iterator it = templateDO.getRows("ActionMenu_Template"); it.hasNext();) {
                    Row row = (Row) it.next();
                    // Any menu listed here is restricted, whichever template it is tied to.
                    restricted.add(row.get("MENUID"));
                    // A tie counts for this request only when its TEMPLATEID equals the given one;
                    // with no TEMPLATEID, no restricted menu is allowed.
                    if (templateId != null && templateId.equals(row.get("TEMPLATEID"))) {
                        forTemplate.add(row.get("MENUID"));
                    }
                }
            }
            for (Iterator it = menuDO.getRows("ActionMenu"); it.hasNext();) {
                Row row = (Row) it.next();
                Object menuId = row.get("MENUID");
                // For example, a menu tied to templates 1 and 2 is listed for TEMPLATEID 1 but not
                // for 3 or for no template. A menu with no tie is always listed.
                if (restricted.contains(menuId) && !forTemplate.contains(menuId)) {
                    continue;
                }
                JSONObject menu = new JSONObject();
                menu.put("NAME", row.get("NAME"));
                menu.put("INTERNAL_NAME", row.get("INTERNAL_NAME"));
                // Keyed by the menu id's text, so duplicate ids keep the last row.
                menus.put(String.valueOf(menuId), menu);
            }
        } catch (Exception e) {
            // On failure the menus gathered so far are still returned, so the result may be
            // partial.
            logger.log(Level.SEVERE, "Menus of module " + module + " could not be read", e);
        }
        return menus;
    }
}
