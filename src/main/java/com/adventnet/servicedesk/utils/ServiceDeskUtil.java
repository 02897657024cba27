/*
 * Gathers help desk helpers on one lazily created singleton that extends HdServiceDeskUtil. It
 * relies on the inherited query, queryValue, update, getGlobalConfig, getUserId and role helpers.
 * Most database reads run parameterized SQL, and on any exception they log at SEVERE and return
 * null, an empty collection or a default, so callers must handle those results. Site-aware lookups
 * chain together: getRequesterSite gives a user's site, getTimeZone gives that site's zone, and
 * the time formatters render in that zone. The static feature flags are read from server settings
 * once, when the class loads, so a changed setting is not seen by the running class.
 */
package com.adventnet.servicedesk.utils;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.licenseserver.LicenseServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.server.ServiceDeskServer;

/**
 * The help desk's general utility: besides the lookups of HdServiceDeskUtil it answers the
 * licence questions (from the licence server, which holds no licence), site, time and
 * formatting helpers, and hands out the registered implementation of the other utilities.
 */
public class ServiceDeskUtil extends HdServiceDeskUtil {

    private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());

    /**
     * Set on the first getInstance call; the static helpers that need instance methods reach them
     * through getInstance.
     */
    private static ServiceDeskUtil sdUtil = null;

    /** Setting request.history.hide.for.requester: requesters of MSP/SCP editions without the history role see no history. */
    public static boolean IS_HIDE_REQ_HISTORY_FOR_REQUESTER_ENABLED = Boolean.parseBoolean(ServiceDeskServer.getSetting("request.history.hide.for.requester", "false"));

    /** Setting request.history.sort.enabled: the request history order can be reversed. */
    public static boolean IS_WOHISTORY_SORT_ENABLED = Boolean.parseBoolean(ServiceDeskServer.getSetting("request.history.sort.enabled", "false"));

    /** Licence module name of the release module. */
    public static String RELEASE_MODULE = "ReleaseModule";

    /** Setting request.share.to.requester: requests may be shared to requesters. */
    public static boolean SHARE_REQUEST_TO_REQUESTER = Boolean.parseBoolean(ServiceDeskServer.getSetting("request.share.to.requester", "true"));

    /**
     * format() applies these patterns with Locale.ENGLISH, so month names and the AM/PM marker are
     * English whatever the user's language. hh is the 12-hour clock, so a quarter past three in
     * the afternoon shows as 03:15 PM.
     */
    private static final String DATE_TIME_FORMAT = "MMM d, yyyy hh:mm a";
    private static final String DATE_FORMAT = "MMM d, yyyy";
    private static final String TIME_FORMAT = "hh:mm a";

    /**
     * Because the constructor is protected, classes outside the package and outside subclasses
     * cannot create instances, so getInstance hands out the shared one.
     */
    protected ServiceDeskUtil() {
    }

    /**
     * The null check and the assignment both run under the class lock, so two threads calling at
     * first use cannot create two instances.
     */
    public static synchronized ServiceDeskUtil getInstance() {
        if (sdUtil == null) {
            sdUtil = new ServiceDeskUtil();
        }
        return sdUtil;
    }

    /**
     * The implementation registered for a utility in the settings (util.class.&lt;NAME&gt; =
     * class name), else the given default.
     */
    public static Object getUtilClassInstance(String utilName, Object defaultInstance) {
        // The key is "util.class." plus the name, so utilName "Foo" reads util.class.Foo. A
        // missing or blank value returns the default without loading any class.
        String className = ServiceDeskServer.getSetting("util.class." + utilName, null);
        if (className == null || className.trim().isEmpty()) {
            return defaultInstance;
        }
        try {
            // The class needs a no-argument constructor, and setAccessible lets a private or
            // protected one be used. The object is returned uncast, so a class of the wrong type
            // shows up only when the caller casts it.
            Constructor constructor = Class.forName(className.trim()).getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            // A missing class, a missing constructor or a constructor that throws is logged and
            // falls back to the default, so a bad setting does not stop the caller.
            logger.log(Level.SEVERE, "The class " + className + " registered for " + utilName + " cannot be created", e);
            return defaultInstance;
        }
    }

    public static SDAuthorizationUtil getSDAuthorizationUtil() {
        return SDAuthorizationUtil.getInstance();
    }

    // ------------------------------------------------------------------ licence

    /**
     * The licence properties; empty when the licence server holds no licence.
     */
    public Properties getLicenseProperties() {
        Properties properties = LicenseServer.getLicenseProperties();
        // LicenseServer may return null, and an empty Properties takes its place so callers can
        // call getProperty without a null check.
        return properties != null ? properties : new Properties();
    }

    public String getLicenseType() {
        return LicenseServer.getLicenseType();
    }

    public static boolean isSCPLicense() {
        return LicenseServer.isSCP();
    }

    public static boolean isMSPOrSCP() {
        // isMSPLicense is inherited. This combined check gates sales representatives and
        // unapproved requesters further down.
        return isMSPLicense() || isSCPLicense();
    }

    public boolean isAwsPAYGInstance() {
        return LicenseServer.isAwsPAYGInstance();
    }

    // ------------------------------------------------------------------ users

    /**
     * Active technicians of the portal, id to name.
     */
    public Hashtable getAllTechnician() {
        // The inherited result is cast, so it must really be a Hashtable, or a ClassCastException
        // is thrown here.
        return (Hashtable) super.getAllTechnician();
    }

    /**
     * Active technicians working in a site: those in one of the site's groups and those whose
     * own site it is. A null site gives every technician.
     */
    public Hashtable getAllTechnician(Long siteId) {
        // The full active list also acts as a filter: ids that the site query finds but that are
        // not active technicians are dropped.
        Hashtable all = getAllTechnician();
        if (siteId == null) {
            return all;
        }
        Hashtable technicians = new Hashtable();
        try {
            // The UNION merges technicians of the site's groups with users whose own SITEID is the
            // site, and removes duplicates. The same siteId is bound to both placeholders.
            List<Object[]> rows = query("SELECT qt.TECHNICIANID FROM Queue_Technician qt JOIN QueueDefinition qd ON qt.QUEUEID = qd.QUEUEID WHERE qd.SITEID = ? UNION SELECT USERID FROM SDUser WHERE SITEID = ?", siteId, siteId);
            for (Object[] row : rows) {
                Long techId = toLong(row[0]);
                // Example: site 5 has group technician 3 and local user 7, and 7 is a requester.
                // Only 3 is in the active list, so the result holds 3 alone.
                if (all.containsKey(techId)) {
                    technicians.put(techId, all.get(techId));
                }
            }
        } catch (Exception e) {
            // If the query fails, the map filled so far is returned, not the full technician list.
            logger.log(Level.SEVERE, "Exception while reading the technicians of site " + siteId, e);
        }
        return technicians;
    }

    /**
     * Active technicians, id to name, ordered by id.
     */
    public Map getAllTechnicianAsTree() {
        // TreeMap orders by the keys' natural order, so the keys must be mutually comparable, as
        // Long ids are.
        return new TreeMap(getAllTechnician());
    }

    /**
     * Technicians that have a login, id to name, ordered by name.
     */
    public LinkedHashMap getLoginExistsTechnicians() {
        LinkedHashMap technicians = new LinkedHashMap();
        try {
            // The join to AaaLogin leaves out users without a login row, and DISTINCT keeps a user
            // with several login rows from appearing twice. The LinkedHashMap preserves the name
            // order of the ORDER BY.
            List<Object[]> rows = query("SELECT DISTINCT au.USER_ID, au.FIRST_NAME FROM AaaUser au JOIN PortalUsers pu ON au.USER_ID = pu.USERID JOIN PortalTechnicians pt ON pu.ID = pt.ID JOIN AaaLogin lgn ON au.USER_ID = lgn.USER_ID WHERE pu.STATUS = ? ORDER BY au.FIRST_NAME", "ACTIVE");
            for (Object[] row : rows) {
                technicians.put(toLong(row[0]), row[1]);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the technicians with login", e);
        }
        return technicians;
    }

    public Object getLoginNameFor(Long userId) {
        // A null id short-circuits to null without reaching the inherited lookup.
        return userId == null ? null : getLoginNameOf(userId);
    }

    /**
     * The AaaLogin row of the user, null when the user has no login.
     */
    public Row hasLogin(Long userId) {
        return HdSDAuthorizationUtil.getInstance().hasLogin(userId);
    }

    /**
     * The signed-in user of a web request (set by the sign-in filter).
     */
    public Long getLoggedInUserID(HttpServletRequest request) {
        return getUserId();
    }

    /**
     * Makes the given technician the signed-in user of this thread.
     */
    public Object loadTechCredentials(Long userId, String loginName) {
        Long accountId = null;
        try {
            // accountId stays null when the lookup fails or finds nothing, and the credential is
            // still set with it.
            accountId = toLong(queryValue("SELECT acc.ACCOUNT_ID FROM AaaAccount acc JOIN AaaLogin lgn ON acc.LOGIN_ID = lgn.LOGIN_ID WHERE lgn.USER_ID = ? ORDER BY acc.ACCOUNT_ID", userId));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the account of user " + userId, e);
        }
        // Both the auth credential and the MDH thread-local user are set, so code reading either
        // one on this thread sees this technician. Nothing here clears them again.
        AuthUtil.setUserCredential(new Credential(userId, loginName, accountId));
        MDHThreadLocal.setUserId(userId);
        return null;
    }

    public boolean isTechnician() {
        return isTechnicianCheck(getUserId());
    }

    public boolean isLoggedInUserRequester() {
        // The literal comes first, so a null user type gives false rather than an exception.
        return "Requester".equals(getUserType());
    }

    public String getUserTypeFromAPIContext() {
        return getUserType(getUserIdFromAPIContext());
    }

    public boolean isUserContainsRole(String roleName, Object userId) {
        // The single role is wrapped in an array for hasRoles, and the user id may be in any form
        // toLong accepts.
        return hasRoles(new String[]{roleName}, toLong(userId), true);
    }

    /**
     * Sales representatives exist only in the MSP and SCP editions.
     */
    public boolean isSalesRepSDUserType() {
        // The && short-circuits, so outside the MSP and SCP editions the role is never checked.
        return isMSPOrSCP() && isUserContainsRole("SalesRep");
    }

    public Long getUserSite(Object userId) {
        return getRequesterSite(toLong(userId));
    }

    public String getDepartmentNameFromCache(Long deptId) {
        return getDeptName(deptId);
    }

    /**
     * User with this display name.
     */
    public Long getUserIdForName(String name) {
        try {
            // Several users can share a display name; the rows are ordered by id so the same name
            // yields a stable match.
            return toLong(queryValue("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = ? ORDER BY USER_ID", name));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while looking up user " + name, e);
            return null;
        }
    }

    /**
     * User with this mail address (case ignored).
     */
    public Long getUserIdForMail(String emailId) {
        if (emailId == null) {
            return null;
        }
        try {
            return toLong(queryValue("SELECT uci.USER_ID FROM AaaUserContactInfo uci JOIN AaaContactInfo ci ON uci.CONTACTINFO_ID = ci.CONTACTINFO_ID WHERE LOWER(ci.EMAILID) = ? ORDER BY uci.USER_ID", emailId.trim().toLowerCase()));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while looking up mail " + emailId, e);
            return null;
        }
    }

    /**
     * The users of the given mail addresses, user id to address.
     */
    public HashMap getUserIDforEmailIDList(Set emailIds) {
        HashMap users = new HashMap();
        if (emailIds == null) {
            return users;
        }
        for (Object emailId : emailIds) {
            if (emailId == null) {
                continue;
            }
            // Each address is a separate lookup, and addresses without a user are left out. Since
            // the map is keyed by user id, two addresses of one user keep only the last one
            // iterated.
            Long userId = getUserIdForMail(emailId.toString());
            if (userId != null) {
                users.put(userId, emailId.toString());
            }
        }
        return users;
    }

    /**
     * The user's mail signature, kept as the SIGNATURE preference of the user's account.
     */
    public static Object getUserSignature(String userId) {
        try {
            // Long.valueOf throws NumberFormatException for a non-numeric userId, and the catch
            // turns that into an empty signature, the same as an unset preference.
            Object accountId = queryValue("SELECT acc.ACCOUNT_ID FROM AaaAccount acc JOIN AaaLogin lgn ON acc.LOGIN_ID = lgn.LOGIN_ID WHERE lgn.USER_ID = ? ORDER BY acc.ACCOUNT_ID", Long.valueOf(userId));
            String signature = getInstance().getUserPreference(accountId, "SIGNATURE");
            // The result is never null: it is an empty string both when the preference is unset
            // and after an error.
            return signature == null ? "" : signature;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the signature of user " + userId, e);
            return "";
        }
    }

    /**
     * The Zia bot user (login "zia"); -1 when there is none.
     */
    public long getZiaBotUser() {
        try {
            Long userId = toLong(queryValue("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "zia"));
            // -1 stands in for "none" because the primitive long return cannot be null; an error
            // also gives -1.
            return userId == null ? -1L : userId;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the Zia bot user", e);
            return -1L;
        }
    }

    public Object setUserPreference(long accountId, String prefName, Long value) {
        // Passes the account id as a Long and the value as text to the inherited String overload;
        // a null value is passed on as null.
        return setUserPreference(Long.valueOf(accountId), prefName, value == null ? null : value.toString());
    }

    /**
     * A deleted item leaves everyone's recent items.
     */
    public Object deleteRecentItems(Long itemId, Object userId, String module) {
        try {
            // The delete is keyed only by item and module, so the matching rows of every user are
            // removed.
            update("DELETE FROM RecentItems WHERE ITEMID = ? AND MODULE = ?", itemId, module);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while deleting recent item " + itemId, e);
        }
        return null;
    }

    // ------------------------------------------------------------------ sites and groups

    /**
     * Scheme, host and port of the help desk, e.g. http://localhost:8080.
     */
    public String getSDWebUrlWithProtocol() {
        // getScheme and getSDWebUrl are inherited; the latter supplies host and port after the
        // "://".
        return getScheme() + "://" + getSDWebUrl();
    }

    public DataObject getAllQueuesDOFromCache() {
        try {
            return getAllRows("QueueDefinition");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the groups", e);
            // This method returns null on error, unlike the map-returning lookups, so callers must
            // check for it.
            return null;
        }
    }

    /**
     * The base site: the first site made (lowest id) that is not deleted.
     */
    public Long getDefaultSiteId() {
        try {
            // MIN over the non-deleted sites gives the oldest one; it is null when every site is
            // deleted or the query fails.
            return toLong(queryValue("SELECT MIN(SITEID) FROM SiteDefinition WHERE ISDELETED = ?", Boolean.FALSE));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the base site", e);
            return null;
        }
    }

    public String getDefaultSiteName() {
        Long siteId = getDefaultSiteId();
        String name = siteId == null ? null : getSiteName(siteId);
        // The name falls back in steps: the base site's name, then the text of key
        // sdp.admin.site.basesite in the signed-in user's locale, and the bundle returns the key
        // itself if that text is missing.
        return name != null ? name : new SDResourceBundle(getUserId()).getString("sdp.admin.site.basesite");
    }

    /**
     * Every site that is not deleted, id to name, the base site included.
     */
    public Map getAllSite() {
        return getAllSite(true);
    }

    /**
     * Every site that is not deleted, id to name, ordered by name; without the base site when
     * includeBaseSite is false.
     */
    public Map getAllSite(boolean includeBaseSite) {
        Map sites = new LinkedHashMap();
        try {
            // When the base site is included, baseSiteId is null and siteId.equals(null) is false,
            // so nothing is skipped. When it is excluded, only the base site's id is filtered out.
            Long baseSiteId = includeBaseSite ? null : getDefaultSiteId();
            // The inner join matches ORG_ID to SITEID, so a site without an SDOrganization row is
            // not listed.
            List<Object[]> rows = query("SELECT sd.SITEID, org.NAME FROM SiteDefinition sd JOIN SDOrganization org ON sd.SITEID = org.ORG_ID WHERE sd.ISDELETED = ? ORDER BY org.NAME", Boolean.FALSE);
            for (Object[] row : rows) {
                Long siteId = toLong(row[0]);
                if (!siteId.equals(baseSiteId)) {
                    sites.put(siteId, row[1]);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the sites", e);
        }
        return sites;
    }

    public boolean isSiteEnabled() {
        // Sites count as enabled only when some site other than the base site exists; a lone base
        // site gives false.
        return !getAllSite(false).isEmpty();
    }

    public String getSiteName(Long siteId) {
        if (siteId == null) {
            return null;
        }
        try {
            // There is no ISDELETED filter, so deleted sites still resolve to a name, unlike
            // getSiteId, which skips them.
            return (String) queryValue("SELECT NAME FROM SDOrganization WHERE ORG_ID = ?", siteId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the name of site " + siteId, e);
            return null;
        }
    }

    public Long getSiteId(String siteName) {
        if (siteName == null) {
            return null;
        }
        try {
            return toLong(queryValue("SELECT sd.SITEID FROM SiteDefinition sd JOIN SDOrganization org ON sd.SITEID = org.ORG_ID WHERE org.NAME = ? AND sd.ISDELETED = ?", siteName, Boolean.FALSE));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading site " + siteName, e);
            return null;
        }
    }

    /**
     * SiteDefinition and SDOrganization rows of the site.
     */
    public DataObject getSiteDetails(Object siteId) {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("SiteDefinition"));
            // The join pairs SiteDefinition.SITEID with SDOrganization.ORG_ID, and siteId may be
            // in any form toLong accepts.
            sq.addJoin(new Join("SiteDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
            sq.addSelectColumn(Column.getColumn("SDOrganization", "*"));
            sq.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), toLong(siteId), 0));
            return DataAccess.get(sq);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading site " + siteId, e);
            return null;
        }
    }

    /**
     * The site whose settings of the given kind a site uses (SiteConfigSettings, CONFIGID
     * 2 technicians, 4 groups, 6 SLAs, 7 group assignment...): for a site set to "refer" the
     * referred site (null meaning the base settings), else the site itself.
     */
    public Long getReferedSiteID(Long siteId, int configId) {
        if (siteId == null) {
            return null;
        }
        try {
            List<Object[]> rows = query("SELECT SETTINGDETAIL, REFER_TO_SITE_ID FROM SiteConfigSettings WHERE SITEID = ? AND CONFIGID = ?", siteId, configId);
            // Only the first row is examined, and "refer" must match exactly, case included.
            // Example: for site 4 and config 6, a row ("refer", 2) gives 2; ("refer", null) gives
            // null, meaning the base settings; no row or another detail gives 4.
            if (!rows.isEmpty() && "refer".equals(rows.get(0)[0])) {
                return toLong(rows.get(0)[1]);
            }
        } catch (Exception e) {
            // On a failed query the site's own id is returned, as if it referred nowhere.
            logger.log(Level.SEVERE, "Exception while reading the site settings of site " + siteId, e);
        }
        return siteId;
    }

    /**
     * Sites that refer to another site's settings of this kind, site id to referred site id.
     */
    public Map getPureReferedSites(int configId) {
        Map sites = new HashMap();
        try {
            for (Object[] row : query("SELECT SITEID, REFER_TO_SITE_ID FROM SiteConfigSettings WHERE CONFIGID = ? AND SETTINGDETAIL = ?", configId, "refer")) {
                // Keyed by the referring site; the referred id may be null, which HashMap accepts,
                // and it stands for the base settings.
                sites.put(toLong(row[0]), toLong(row[1]));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the referring sites", e);
        }
        return sites;
    }

    /**
     * Groups by site: site id ("0" for groups without a site) to [site name, {group id: group
     * name}].
     */
    public JSONObject getSiteGroupModel() {
        JSONObject model = new JSONObject();
        try {
            Map sites = getAllSite();
            for (Object[] row : query("SELECT QUEUEID, QUEUENAME, SITEID FROM QueueDefinition WHERE ISDELETED = ? ORDER BY QUEUENAME", Boolean.FALSE)) {
                Long siteId = toLong(row[2]);
                String key = siteId == null ? "0" : siteId.toString();
                // A site's first group creates its entry [name, {}], and later groups of that site
                // are added to the same inner object.
                if (!model.has(key)) {
                    JSONArray siteEntry = new JSONArray();
                    // A group without a site is labelled with the base site name. A site id
                    // missing from getAllSite, such as a deleted site, is labelled "null" by
                    // String.valueOf. Example: group 12 "Network" at site 3 "Berlin" gives {"3":
                    // ["Berlin", {"12": "Network"}]}.
                    siteEntry.put(siteId == null ? getDefaultSiteName() : String.valueOf(sites.get(siteId)));
                    siteEntry.put(new JSONObject());
                    model.put(key, siteEntry);
                }
                model.getJSONArray(key).getJSONObject(1).put(String.valueOf(toLong(row[0])), row[1]);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while building the site group model", e);
        }
        return model;
    }

    /**
     * Restricted access keeps a technician to the data of his sites. It is set per module in
     * GlobalConfig (category RestrictedAccess) and never applies to SDAdmin users.
     */
    public boolean isRestrictedAccess(String module) {
        return isRestrictedAccess(module, getUserId());
    }

    public boolean isRestrictedAccess(String module, Object userId) {
        Long id = toLong(userId);
        // A null user or an SDAdmin returns false before the configuration is read, so neither is
        // ever restricted.
        if (id == null || hasRoles(new String[]{"SDAdmin"}, id, true)) {
            return false;
        }
        // The module name is used as the parameter name under category RestrictedAccess.
        return getGlobalConfigParamValueAsBooleanLiteral("RestrictedAccess", module);
    }

    // ------------------------------------------------------------------ settings

    public Object getGlobalConfigParamValue(String category, String parameter) {
        // Arguments go to getGlobalConfig in category-then-parameter order.
        return getGlobalConfig(category, parameter);
    }

    /**
     * What a reply to a closed request does: "Always" reopens, "New" makes a new request,
     * "TimePeriod" reopens within getReOpenAgingConf() days.
     */
    public String getGlobalReqReOpenOption() {
        String value = getGlobalConfig("ReOpenRequest", "ReOpenOption");
        // A missing configuration falls back to "Always" here and to "0" days below.
        return value == null ? "Always" : value;
    }

    public String getReOpenAgingConf() {
        String value = getGlobalConfig("ReOpenRequest", "ReOpenDays");
        return value == null ? "0" : value;
    }

    /**
     * "true" when the timer of a request stops while its approval is pending.
     */
    public String getStopTimer() {
        // Returned as text, not a boolean; a missing value is "false".
        String value = getGlobalConfig("ApprovalStopTimer", "IsEnabled");
        return value == null ? "false" : value;
    }

    public Long getStopTimerStatus() {
        return toLong(getGlobalConfig("ApprovalStopTimer", "StatusId"));
    }

    public Object setStopTimerStatus(Long statusId) {
        // The argument order is parameter name, then category, the reverse of getGlobalConfig. A
        // null status is stored as a null value.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("StatusId", "ApprovalStopTimer", statusId == null ? null : statusId.toString());
        return null;
    }

    public boolean isMandateApprovalComments() {
        return getGlobalConfigParamValueAsBooleanLiteral("ApprovalAction", "MandateComments");
    }

    public boolean isSignoffEnabled() {
        return getGlobalConfigParamValueAsBooleanLiteral("RequestFeatures", "SignOff");
    }

    /**
     * True for a help desk migrated from an earlier version.
     */
    public boolean isMigratedSetup() {
        return getGlobalConfigParamValueAsBooleanLiteral("Server_StartUp", "IS_MIGRATED_SETUP");
    }

    /**
     * Unapproved requesters exist only in the MSP and SCP editions.
     */
    public static boolean isUnapprovedRequesterEnabled() {
        // Static, so the configuration lookup goes through getInstance.
        // showUnapprovedRequesterInfo also requires this to be true before it reads ShowInfo.
        return isMSPOrSCP() && getInstance().getGlobalConfigParamValueAsBooleanLiteral("UnapprovedRequester", "IsEnabled");
    }

    public boolean showUnapprovedRequesterInfo() {
        return isUnapprovedRequesterEnabled() && getGlobalConfigParamValueAsBooleanLiteral("UnapprovedRequester", "ShowInfo");
    }

    public boolean isServiceDeskBuild() {
        return true;
    }

    /**
     * Outgoing mail is configured when the mail outbox folder is set.
     */
    public boolean isOutgoingMailConfigured() {
        String outbox = ServiceDeskServer.getSetting("mail.outbox.dir", null);
        // A blank or whitespace-only folder counts as not configured.
        return outbox != null && !outbox.trim().isEmpty();
    }

    /**
     * URLs of integrations may be called unless their host is in the setting url.blocked.hosts;
     * only http and https URLs are allowed.
     */
    public boolean isURLAllowed(String url) {
        if (url == null) {
            return false;
        }
        try {
            // A malformed URL makes the URI constructor throw, which the catch below turns into
            // false.
            URI uri = new URI(url.trim());
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme == null || host == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
                return false;
            }
            String blocked = ServiceDeskServer.getSetting("url.blocked.hosts", "");
            // The setting is a comma-separated list whose entries are trimmed, with empty entries
            // skipped; the empty default gives one empty entry and blocks nothing. The host must
            // match exactly, ignoring case, so "a.example.com" is not blocked by "example.com".
            for (String blockedHost : blocked.split(",")) {
                if (!blockedHost.trim().isEmpty() && blockedHost.trim().equalsIgnoreCase(host)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "Not a valid URL: {0}", url);
            return false;
        }
    }

    /**
     * Longest description kept in the request row; longer ones live in the attachment.
     */
    public int getDescriptionSize() {
        String value = getGlobalConfig("Request", "DescriptionSize");
        try {
            // A missing or non-numeric value gives 10000, and " 5000 " is trimmed and parses as
            // 5000.
            return value == null ? 10000 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 10000;
        }
    }

    public String getDefaultCurrency() {
        return new CurrencyUtil().getBaseCurrencySymbol();
    }

    public String getUIConfigurationPropertyValue(String propertyName) {
        return ServiceDeskServer.getSetting(propertyName, null);
    }

    /**
     * Folder under which attachments and history files are kept (setting attachment.dir).
     */
    public String getAttachmentPath() {
        // The root dir plus "data" is used only when attachment.dir is unset.
        return ServiceDeskServer.getSetting("attachment.dir", SDDataManager.getInstance().getRootDir() + "data");
    }

    /**
     * Folder part of the portal in file paths; the one portal has none.
     */
    public String getPortalBasedPath() {
        return "";
    }

    /**
     * Sets the start of the periodic schedule to now, so the schedule runs from this start on.
     */
    public Object updatePeriodicSchedule(String scheduleName) {
        try {
            Long scheduleId = toLong(queryValue("SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = ?", scheduleName));
            // An unknown schedule name finds no id, and nothing is updated or logged.
            if (scheduleId != null) {
                UpdateQuery query = new UpdateQueryImpl("Periodic");
                // Only the Periodic rows of that schedule get the current server time as their
                // START_DATE.
                query.setUpdateColumn("START_DATE", new Timestamp(System.currentTimeMillis()));
                query.setCriteria(new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, 0));
                DataAccessUtil.getInstance().update(query);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating schedule " + scheduleName, e);
        }
        return null;
    }

    /**
     * Writes the reason the server did not start to startupfailure.txt in the server folder.
     */
    public Object populateStartupFailure(String message) {
        File file = new File(SDDataManager.getInstance().getRootDir(), "startupfailure.txt");
        // The file is opened in append mode, so earlier failures are kept, and each line starts
        // with Date.toString. The message is logged below even if the file cannot be written.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(new Date() + " " + message + System.lineSeparator());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "startupfailure.txt cannot be written", e);
        }
        logger.log(Level.SEVERE, message);
        return null;
    }

    public Object populateSystemLog(String module, String subModule, String message, Object detail, int type, int severity, Long userId) {
        // The user id is folded into the message text before the six-argument overload is called;
        // a null user shows as "(user null)".
        return populateSystemLog(module, subModule, message + " (user " + userId + ")", detail, type, severity);
    }

    // ------------------------------------------------------------------ custom fields

    /**
     * ColumnAliases rows (the additional fields) of a table, of every table when null.
     */
    public DataObject getUDFDO(Object tableName) {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            sq.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
            // Without a table name no criteria is set, so the rows of every table come back.
            if (tableName != null) {
                sq.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, 0));
            }
            return DataAccess.get(sq);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the additional fields of " + tableName, e);
            return null;
        }
    }

    /**
     * Additional fields of a table: element 0 the field types, element 1 the column names, in
     * the same order; empty when the table has none.
     */
    public Vector getUserDefinedFields(Object tableName) {
        Vector result = new Vector();
        try {
            Vector types = new Vector();
            Vector columns = new Vector();
            // String.valueOf turns a null table into "null". The rows are ordered by id so types
            // and columns line up, with entry i of each describing the same field.
            for (Object[] row : query("SELECT FIELD_TYPE, COLUMNNAME FROM ColumnAliases WHERE TABLENAME = ? ORDER BY COLUMNALIASESID", String.valueOf(tableName))) {
                types.add(row[0]);
                columns.add(row[1]);
            }
            // The result is either empty or exactly the two vectors; two empty vectors are never
            // returned.
            if (!columns.isEmpty()) {
                result.add(types);
                result.add(columns);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the additional fields of " + tableName, e);
        }
        return result;
    }

    /**
     * Id of the row of a table whose name column holds the value.
     */
    public Long getIDFromParentTable(String tableName, String nameColumn, String idColumn, Object value) {
        try {
            Criteria criteria = new Criteria(Column.getColumn(tableName, nameColumn), value, 0);
            // The table and column names are placed into the query as identifiers, and the value
            // is the criterion; a missing row or an error gives null.
            return toLong(DBUtilities.getInstance().getResultObject(tableName, criteria, idColumn));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading " + tableName + " " + value, e);
            return null;
        }
    }

    // ------------------------------------------------------------------ time

    /**
     * Time zone of a site (SiteDefinition.TIMEZONEID), else the server's.
     */
    public TimeZone getTimeZone(Long siteId) {
        if (siteId != null) {
            try {
                String code = (String) queryValue("SELECT tz.TIMEZONECODE FROM TimeZoneDefinition tz JOIN SiteDefinition sd ON tz.TIMEZONEID = sd.TIMEZONEID WHERE sd.SITEID = ?", siteId);
                if (code != null) {
                    // TimeZone.getTimeZone returns GMT for an ID it does not know, so an
                    // unrecognised code yields GMT rather than the server zone.
                    return TimeZone.getTimeZone(code);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while reading the time zone of site " + siteId, e);
            }
        }
        // A null site, a site without a zone row or a failed query falls back to the server's
        // zone.
        return TimeZone.getDefault();
    }

    public Long getTimeZoneId(String timeZoneCode) {
        try {
            return toLong(queryValue("SELECT TIMEZONEID FROM TimeZoneDefinition WHERE TIMEZONECODE = ?", timeZoneCode));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading time zone " + timeZoneCode, e);
            return null;
        }
    }

    /**
     * The user's time zone: that of the user's site, else the server's.
     */
    public static TimeZone getUserTimeZoneFromCache(Object userId) {
        Long id = toLong(userId);
        // A null user skips the site lookup, and a null site from getRequesterSite also ends in
        // the server zone through getTimeZone(null).
        return getInstance().getTimeZone(id == null ? null : getInstance().getRequesterSite(id));
    }

    /**
     * Every time formatter below goes through here, and only the pattern and the zone differ
     * between them.
     */
    private static String format(Object time, String pattern, TimeZone timeZone, Object defaultValue) {
        Long millis = null;
        try {
            // toLong may throw NumberFormatException for text that is not a number; that is
            // treated like no time.
            millis = toLong(time);
        } catch (NumberFormatException e) {
            millis = null;
        }
        // Zero and negative values count as no time, so 0 and -1 both return the default as text,
        // and a null default stays null.
        if (millis == null || millis <= 0) {
            return defaultValue == null ? null : defaultValue.toString();
        }
        // A fresh SimpleDateFormat is built on every call because instances of that class are not
        // thread-safe and these static methods can run concurrently.
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
        dateFormat.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
        return dateFormat.format(new Date(millis));
    }

    /**
     * Date and time in the signed-in user's time zone; the default for no time (null, 0, -1).
     */
    public static String getTimeAsString(Long time, String defaultValue) {
        // The zone comes from the user of the API context, not from a user passed in.
        return format(time, DATE_TIME_FORMAT, getUserTimeZoneFromCache(getInstance().getUserIdFromAPIContext()), defaultValue);
    }

    public static String getTimeAsString(Long time, String defaultValue, TimeZone timeZone) {
        return format(time, DATE_TIME_FORMAT, timeZone, defaultValue);
    }

    /**
     * Date and time in the given user's time zone.
     */
    public static String getTimeAsString(Object userId, Object time, Object defaultValue) {
        return format(time, DATE_TIME_FORMAT, getUserTimeZoneFromCache(userId), defaultValue);
    }

    /**
     * Date and time in the given pattern, in the given user's time zone (the server's for no
     * user).
     */
    public static String getTimeAsString(Object userId, Long time, String defaultValue, String pattern) {
        return format(time, pattern, getUserTimeZoneFromCache(userId), defaultValue);
    }

    /**
     * The date alone (dateOnly) or date and time, in the user's time zone.
     */
    public static String getDateAsString(Long userId, Long time, String defaultValue, boolean dateOnly) {
        return format(time, dateOnly ? DATE_FORMAT : DATE_TIME_FORMAT, getUserTimeZoneFromCache(userId), defaultValue);
    }

    public static String getDateAsString(Long time, String defaultValue, TimeZone timeZone) {
        return format(time, DATE_FORMAT, timeZone, defaultValue);
    }

    public static String getTimeOnlyAsString(Long userId, Long time, String defaultValue) {
        return format(time, TIME_FORMAT, getUserTimeZoneFromCache(userId), defaultValue);
    }

    /**
     * Date and time with seconds, in the user's time zone.
     */
    public String getFormattedTimeValue(Long userId, Long time) {
        // The pattern uses the 24-hour clock with seconds, and no time gives "-". Three seconds
        // past 14:05 renders as 14:05:03, not 02:05 PM.
        return format(time, "dd MMM yyyy, HH:mm:ss", getUserTimeZoneFromCache(userId), "-");
    }

    /**
     * Millis of a date text in the given pattern, read in the user's time zone; null when the
     * text does not match.
     */
    public Long getDateStringAsLong(Object userId, String value, String pattern) {
        if (value == null) {
            return null;
        }
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
            // The text is read as wall time in the user's zone, so the same text parsed for two
            // zones an hour apart gives millis an hour apart.
            dateFormat.setTimeZone(getUserTimeZoneFromCache(userId));
            // DateFormat.parse need not consume the whole text, so trailing characters after a
            // matching date are ignored rather than rejected.
            return dateFormat.parse(value).getTime();
        } catch (Exception e) {
            logger.log(Level.INFO, "Date {0} does not match {1}", new Object[]{value, pattern});
            return null;
        }
    }

    // ------------------------------------------------------------------ text helpers

    public String getHTMLStrippedValue(String html) {
        // Jsoup drops the tags and collapses whitespace, so "<p>a</p> <b>b</b>" becomes "a b", and
        // null gives "".
        return html == null ? "" : Jsoup.parse(html).text();
    }

    public static String getDouble2DecStr(Double value) {
        // Locale.ENGLISH keeps a point as the separator: 3.14159 gives "3.14" and null gives
        // "0.00".
        return String.format(Locale.ENGLISH, "%.2f", value == null ? 0.0d : value);
    }

    public static Vector getValuesVector(Hashtable table) {
        // The vector holds the values in the Hashtable's iteration order, and a null table gives
        // an empty vector.
        return table == null ? new Vector() : new Vector(table.values());
    }

    public Map reverseMap(Map<String, String> map) {
        Map reversed = new HashMap();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // Duplicate values collapse into one key: for {a: 1, b: 1}, whichever entry
                // HashMap iterates last supplies the key stored for 1.
                reversed.put(entry.getValue(), entry.getKey());
            }
        }
        return reversed;
    }
}
