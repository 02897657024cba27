/*
 * Decides whether a technician may serve a site or a group, and builds id-to-name maps and site
 * lists from the same data. Site membership always goes through getSiteTechnicians, which first
 * resolves, with getReferedSiteID, the site that supplies technicians and then asks
 * ServiceDeskUtil for that site's technicians. Most methods take an isZiaAgentEnabled flag; when
 * it is true, the user from getZiaBotUser passes every check and joins the name maps. The class
 * keeps no state beyond its single instance.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Which technicians work for which sites. A technician works for a site when one of the site's
 * groups has him or when it is his own site; a site that refers to another site's technicians
 * (site settings) uses that site's technicians. Where the virtual agent (Zia) works as a
 * technician, it may be assigned anywhere.
 */
public class TechSiteMappingUtil {

    private static Logger logger = Logger.getLogger(TechSiteMappingUtil.class.getName());

    /** Site settings kinds: technicians and groups. */
    private static final int TECHNICIAN_CONFIG = 2;
    /**
     * Technicians and groups are resolved with separate kinds, so the site that supplies a site's
     * groups can differ from the one supplying its technicians.
     */
    private static final int GROUP_CONFIG = 4;

    private static TechSiteMappingUtil techSiteMappingUtil = null;

    private TechSiteMappingUtil() {
    }

    public static synchronized TechSiteMappingUtil getInstance() {
        if (techSiteMappingUtil == null) {
            techSiteMappingUtil = new TechSiteMappingUtil();
        }
        return techSiteMappingUtil;
    }

    private boolean isZiaAgent(Long techId, Object isZiaAgentEnabled) {
        // The flag may be a Boolean or a String. String.valueOf followed by parseBoolean accepts
        // both, and null becomes "null", hence false.
        return Boolean.parseBoolean(String.valueOf(isZiaAgentEnabled)) && techId != null && techId.longValue() == ServiceDeskUtil.getInstance().getZiaBotUser();
    }

    private Hashtable getSiteTechnicians(Long siteId) {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // Example: site 7 referring to site 2 for technicians returns site 2's technicians.
        return sdUtil.getAllTechnician(sdUtil.getReferedSiteID(siteId, TECHNICIAN_CONFIG));
    }

    /**
     * True when the technician works for the site. A request without a site (null or 0) takes any
     * technician.
     */
    public boolean validateSiteTech(Long siteId, Long techId) {
        return validateSiteTech(siteId, techId, Boolean.FALSE);
    }

    public boolean validateSiteTech(Long siteId, Long techId, Object isZiaAgentEnabled) {
        if (techId == null) {
            return false;
        }
        // A null technician is rejected before the bot test, so it never passes. A site of 0 is
        // treated like no site.
        if (siteId == null || siteId.longValue() == 0L || isZiaAgent(techId, isZiaAgentEnabled)) {
            return true;
        }
        // Membership is tested on the table's keys, the technician ids.
        return getSiteTechnicians(siteId).containsKey(techId);
    }

    /**
     * True when the technician is in the group.
     */
    public Boolean validateGroupTech(Long groupId, Long techId) {
        // Boxed form of the three-argument check, with the bot rule off.
        return Boolean.valueOf(validateGroupTech(groupId, techId, Boolean.FALSE));
    }

    public boolean validateGroupTech(Long groupId, Long techId, Object isZiaAgentEnabled) {
        if (groupId == null || techId == null) {
            return false;
        }
        if (isZiaAgent(techId, isZiaAgentEnabled)) {
            return true;
        }
        try {
            // A read failure is logged and reported as not in the group, so the caller cannot tell
            // an error from a non-member.
            return TechQueueMappingUtil.getInstance().getGroupAssociatedTechs(groupId).contains(techId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Technicians of group " + groupId + " could not be read", e);
            return false;
        }
    }

    /**
     * The site whose groups a site uses (itself unless it refers to another site).
     */
    public Long getParentSiteID(Long siteId) {
        return ServiceDeskUtil.getInstance().getReferedSiteID(siteId, GROUP_CONFIG);
    }

    /**
     * Technicians by name, id to name; with the virtual agent when it works as a technician.
     */
    public Map getAllTechniciansWithName(Object isZiaAgentEnabled) {
        // Copied into a LinkedHashMap so that adding the bot user leaves the map from
        // ServiceDeskUtil unchanged and keeps its iteration order.
        Map technicians = new LinkedHashMap(ServiceDeskUtil.getInstance().getAllTechnician());
        addZiaAgent(technicians, isZiaAgentEnabled);
        return technicians;
    }

    /**
     * The technicians who work for any of the sites, id to name.
     */
    public Map getAssociatedTechNames(ArrayList siteIds, Object isZiaAgentEnabled) {
        Map technicians = new LinkedHashMap();
        if (siteIds != null) {
            for (Object siteId : siteIds) {
                if (siteId != null) {
                    // Site ids may be Long or String and are parsed from their string form. putAll
                    // merges the sites, so a technician of several sites appears once.
                    technicians.putAll(getSiteTechnicians(Long.valueOf(siteId.toString())));
                }
            }
        }
        addZiaAgent(technicians, isZiaAgentEnabled);
        return technicians;
    }

    private void addZiaAgent(Map technicians, Object isZiaAgentEnabled) {
        if (Boolean.parseBoolean(String.valueOf(isZiaAgentEnabled))) {
            long ziaUser = ServiceDeskUtil.getInstance().getZiaBotUser();
            // Only a positive bot user id is added.
            if (ziaUser > 0) {
                technicians.put(ziaUser, ServiceDeskUtil.getInstance().getUserName(ziaUser));
            }
        }
    }

    /**
     * The sites the user may work in: every site for a user without restricted access, otherwise
     * the sites the technician works for.
     */
    public ArrayList<?> getAccessibleSites(Long userId, Object module, Object isZiaAgentEnabled) {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Map allSites = sdUtil.getAllSite();
        ArrayList<Long> sites = new ArrayList<Long>();
        // With no module given, the SDP_REQUEST restriction applies.
        String moduleName = module == null ? "SDP_REQUEST" : module.toString();
        // With the flag on, the bot user is never restricted.
        boolean restricted = sdUtil.isRestrictedAccess(moduleName, userId) && !isZiaAgent(userId, isZiaAgentEnabled);
        for (Object siteId : allSites.keySet()) {
            Long site = Long.valueOf(siteId.toString());
            // Unrestricted users get every site; restricted ones get only sites whose technicians
            // include them. Example: a technician of site 2 alone, with site 7 referring to site 2
            // for technicians, gets both 2 and 7.
            if (!restricted || getSiteTechnicians(site).containsKey(userId)) {
                sites.add(site);
            }
        }
        return sites;
    }

    /**
     * Criteria on the given site column: the sites the current user may work in.
     */
    public Criteria getSiteRestrictedCriteria(String tableName, String columnName) {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        // The current user is checked with no module, so the SDP_REQUEST restriction applies, and
        // with the bot rule off.
        ArrayList<?> sites = getAccessibleSites(userId, null, Boolean.FALSE);
        if (sites.isEmpty()) {
            // no site at all: nothing matches
            return new Criteria(Column.getColumn(tableName, columnName), Long.valueOf(-1L), 0);
        }
        // Matches the accessible site ids on the given column.
        return new Criteria(Column.getColumn(tableName, columnName), sites.toArray(new Object[0]), 8);
    }

    /**
     * {"0": every technician, "&lt;site id&gt;": the site's technicians, ...}.
     */
    public JSONObject getSiteTechModel() {
        JSONObject model = new JSONObject();
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // Built like getGroupTechModel: key "0" holds all technicians, and each site's string key
        // holds the ids of the technicians it uses after referral.
        model.put("0", sdUtil.getAllTechnicianAsTree().keySet());
        for (Object siteId : sdUtil.getAllSite().keySet()) {
            model.put(siteId.toString(), getSiteTechnicians(Long.valueOf(siteId.toString())).keySet());
        }
        return model;
    }
}
