/*
 * Answers site questions for the admin pages: which sites refer to another site's group settings,
 * as a JSON map, and whether a site id names an existing site that is not deleted. Lookups go
 * through ServiceDeskUtil and DBUtilities, and a failed read is logged and answered as false. It
 * also gathers the ids and names of JSON site objects into sets the caller owns.
 */
package com.adventnet.servicedesk.setup.util;

import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Sites (SiteDefinition, named in SDOrganization) and the sites whose group settings refer to
 * another site.
 */
public class SiteUtil {

    private static Logger logger = Logger.getLogger(SiteUtil.class.getName());

    private static SiteUtil siteUtil = null;

    public static synchronized SiteUtil getInstance() {
        if (siteUtil == null) {
            siteUtil = new SiteUtil();
        }
        return siteUtil;
    }

    /**
     * Site id (text) to the site whose groups it uses, for the sites referring to another
     * site's groups (SiteConfigSettings CONFIGID 4).
     */
    public JSONObject getSiteReferModel() {
        // Keys become text because JSON object keys are strings, and entries with no referred site
        // are dropped. For example, a map of {5=2, 6=null} gives {"5":2}.
        JSONObject model = new JSONObject();
        Map referring = ServiceDeskUtil.getInstance().getPureReferedSites(4);
        for (Object entryObj : referring.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObj;
            if (entry.getValue() != null) {
                model.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        return model;
    }

    /**
     * True for a site that exists and is not deleted.
     */
    public boolean isActiveSite(Long siteId) {
        // Null is answered false without a query.
        if (siteId == null) {
            return false;
        }
        try {
            // Both SITEID and ISDELETED false must match, so a deleted site reads as inactive, the
            // same as an unknown id.
            Criteria criteria = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, 0).and(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.FALSE, 0));
            return DBUtilities.getInstance().getResultObject("SiteDefinition", criteria, "SITEID") != null;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading site " + siteId, e);
            return false;
        }
    }

    /**
     * Gives the same answer as isActiveSite.
     */
    public boolean isValidSite(Long siteId) {
        return isActiveSite(siteId);
    }

    /**
     * Collects the id and the name of a site object ({"id": .., "name": ..}).
     */
    public Object updateNameAndIDFromSiteObject(HashSet<Long> ids, HashSet<String> names, JSONObject siteObject) {
        // The id and the name are each added only when present and not JSON null. The id goes
        // through toString, so a number and numeric text both parse, while other text throws
        // NumberFormatException. The sets are changed in place, and the return value is always
        // null.
        if (siteObject.has("id") && !siteObject.isNull("id")) {
            ids.add(Long.valueOf(siteObject.get("id").toString()));
        }
        if (siteObject.has("name") && !siteObject.isNull("name")) {
            names.add(siteObject.get("name").toString());
        }
        return null;
    }
}
