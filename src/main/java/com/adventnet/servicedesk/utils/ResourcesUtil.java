/*
 * Gives product code one object for data access, texts and scheduling. The data methods pass
 * straight to DataAccessUtil, adjusting the return values so that add and update hand back the
 * DataObject. The locale and bundle lookups resolve a locale from a Locale or a servlet request,
 * then load ServiceDeskResources with an empty fallback. The remaining methods read a task
 * template's class, the task engine scheduler and the time zone table.
 */
package com.adventnet.servicedesk.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;

/**
 * Data access entry of the product code (get, add, update, delete through the persistence
 * layer), the resource bundle and locales, and the task engine.
 */
public class ResourcesUtil {

    private static Logger logger = Logger.getLogger(ResourcesUtil.class.getName());

    private static final String BUNDLE_NAME = "ServiceDeskResources";

    private static ResourcesUtil resourcesUtil = null;

    public static synchronized ResourcesUtil getInstance() {
        if (resourcesUtil == null) {
            resourcesUtil = new ResourcesUtil();
        }
        return resourcesUtil;
    }

    public DataObject constructDataObject() {
        return DataAccessUtil.getInstance().constructDataObject();
    }

    public DataObject get(Object query) throws DataAccessException {
        // Only a SelectQuery is accepted; any other type throws ClassCastException.
        return DataAccessUtil.getInstance().get((SelectQuery) query);
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccessUtil.getInstance().get(tableName, criteria);
    }

    /**
     * Adds the rows of the DataObject; their generated ids are set in the rows.
     */
    public DataObject add(DataObject dataObject) throws DataAccessException {
        DataAccessUtil.getInstance().add(dataObject);
        // Returns the argument itself rather than what DataAccessUtil.add gives back.
        return dataObject;
    }

    /**
     * Saves a changed DataObject or runs an UpdateQuery.
     */
    public DataObject update(Object toUpdate) throws DataAccessException {
        DataAccessUtil.getInstance().update(toUpdate);
        // For an UpdateQuery, the count of changed rows is dropped and null is returned.
        return toUpdate instanceof DataObject ? (DataObject) toUpdate : null;
    }

    /**
     * Deletes the rows the Criteria selects.
     */
    public Object delete(Object criteria) throws DataAccessException {
        return DataAccessUtil.getInstance().delete((Criteria) criteria);
    }

    /**
     * The locale of a Locale, a web request or a user; users and requests without one get the
     * server's locale.
     */
    public Locale getLocale(Object localeHolder) {
        if (localeHolder instanceof Locale) {
            return (Locale) localeHolder;
        }
        if (localeHolder instanceof HttpServletRequest) {
            Locale locale = ((HttpServletRequest) localeHolder).getLocale();
            return locale != null ? locale : Locale.getDefault();
        }
        // Null and every other type, user ids among them, land here. No stored user preference is
        // read.
        return Locale.getDefault();
    }

    /**
     * The texts of the locale; without the bundle file an empty bundle, so that texts show
     * as their keys.
     */
    public ResourceBundle getResourceBundle(Object localeHolder) {
        try {
            // getBundle falls back from the exact locale to its language, then to the default
            // locale and the base bundle.
            return ResourceBundle.getBundle(BUNDLE_NAME, getLocale(localeHolder));
        } catch (MissingResourceException e) {
            logger.log(Level.SEVERE, "The resource bundle " + BUNDLE_NAME + " is missing", e);
            return new ListResourceBundle() {
                protected Object[][] getContents() {
                    return new Object[0][];
                }
            };
        }
    }

    public Object getLocalisedValue(Long userId, String key) {
        // Each call builds a new SDResourceBundle from the user id.
        return new SDResourceBundle(userId).getString(key);
    }

    /**
     * Class of the task of a task template (TaskEngine_Task).
     */
    public String getTaskClassName(String templateName) {
        try {
            // Gives the CLASS_NAME of the first matching template. A missing template and a read
            // error both give null.
            return (String) DBUtilities.getInstance().getResultObject("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), templateName, 0), "CLASS_NAME");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading task template " + templateName, e);
            return null;
        }
    }

    public Scheduler getTaskEngine() {
        return Scheduler.getInstance();
    }

    /**
     * TimeZoneDefinition rows by TIMEZONEID.
     */
    public HashMap<Long, Row> getTimeZoneDefinitions() {
        HashMap<Long, Row> timeZones = new HashMap<Long, Row>();
        try {
            // getAllRows loads the whole table, and the map is rebuilt on every call.
            DataObject timeZoneDO = HdServiceDeskUtil.getAllRows("TimeZoneDefinition");
            Iterator rows = timeZoneDO.getRows("TimeZoneDefinition");
            while (rows != null && rows.hasNext()) {
                Row row = (Row) rows.next();
                // Keys go through toLong, and when two rows share an id the later one is kept.
                timeZones.put(HdServiceDeskUtil.toLong(row.get("TIMEZONEID")), row);
            }
        } catch (Exception e) {
            // An error returns the rows mapped before it, possibly none.
            logger.log(Level.SEVERE, "Exception while reading the time zones", e);
        }
        return timeZones;
    }
}
