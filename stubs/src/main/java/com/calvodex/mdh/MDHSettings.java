// Stand-in for the multi-helpdesk framework's portal settings: a single portal.
package com.calvodex.mdh;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.server.ServiceDeskServer;

/**
 * Answers about the one portal (helpdesk) of this installation: its id comes from the setting
 * portal.id (default 1), its name from portal.name (default "IT Help Desk"). The portal is the
 * default, production, IT portal; it is active; every user belongs to it; its tables and views
 * carry their plain names. Maps returned are new on each call, so callers may change them.
 */
public class MDHSettings
{
    public static final String STATUS_ACTIVE = "Active";
    public static final String STATUS_RETIRED = "Retired";

    private static final Map<String, Long> PORTAL_STATUS_IDS = new LinkedHashMap<String, Long>();
    static {
        PORTAL_STATUS_IDS.put(STATUS_ACTIVE, 1L);
        PORTAL_STATUS_IDS.put(STATUS_RETIRED, 2L);
    }

    private static MDHSettings mdhSettings = null;

    private final Long portalId;
    private final String portalName;

    private MDHSettings()
    {
        portalId = Long.valueOf(ServiceDeskServer.getSetting("portal.id", "1").trim());
        portalName = ServiceDeskServer.getSetting("portal.name", "IT Help Desk");
    }

    public static synchronized MDHSettings getInstance()
    {
        if (mdhSettings == null) {
            mdhSettings = new MDHSettings();
        }
        return mdhSettings;
    }

    public Long getDefaultHelpdeskId()
    {
        return portalId;
    }

    public boolean isDefaultHelpdesk(Object helpdeskId)
    {
        return helpdeskId != null && portalId.toString().equals(helpdeskId.toString());
    }

    /**
     * False: one portal is not a multi-helpdesk setup.
     */
    public boolean isMDHSetup()
    {
        return false;
    }

    /**
     * The portal an entity (request, chat, service...) belongs to: there is only one.
     */
    public Long getHelpdeskId(Object entityId)
    {
        return portalId;
    }

    public String getHelpdeskName(Long helpdeskId)
    {
        return isDefaultHelpdesk(helpdeskId) ? portalName : null;
    }

    public String getHelpdeskStatus(Long helpdeskId)
    {
        return isDefaultHelpdesk(helpdeskId) ? STATUS_ACTIVE : null;
    }

    /**
     * The id of a portal status by name ("Active", "Retired"), or null for an unknown name.
     */
    public Long getPortalStatusId(String statusName)
    {
        return PORTAL_STATUS_IDS.get(statusName);
    }

    /**
     * The portal name in lower case with everything but letters and digits left out.
     */
    public String getPortalShortNameForHelpdesk(Long helpdeskId)
    {
        return isDefaultHelpdesk(helpdeskId) ? portalName.toLowerCase().replaceAll("[^a-z0-9]", "") : null;
    }

    public CustomMap<Long, String> getHelpdeskDetails()
    {
        CustomMap<Long, String> details = new CustomMap<Long, String>();
        details.put(portalId, portalName);
        return details;
    }

    public Map getAllHelpdeskNames()
    {
        return getHelpdeskDetails();
    }

    public Map getProductionPortals()
    {
        return getHelpdeskDetails();
    }

    public Map getITPortals()
    {
        return getHelpdeskDetails();
    }

    /**
     * The portals the current thread's user can reach.
     */
    public Map getAccessiblePortals()
    {
        return getAccessiblePortals(MDHThreadLocal.getUserId());
    }

    /**
     * The portal, when the user belongs to it; otherwise an empty map.
     */
    public Map getAccessiblePortals(Long userId)
    {
        if (MDHUsers.getInstance().isPortalUser(userId)) {
            return getHelpdeskDetails();
        }
        return new HashMap();
    }

    /**
     * One HelpDeskDetails row (ID, NAME, STATUSID) for the portal.
     */
    public DataObject getHelpDeskDetailsDOCache() throws DataAccessException
    {
        DataObject helpdeskDO = new WritableDataObject();
        Row row = new Row("HelpDeskDetails");
        row.set("ID", portalId);
        row.set("NAME", portalName);
        row.set("STATUSID", getPortalStatusId(STATUS_ACTIVE));
        helpdeskDO.addRow(row);
        return helpdeskDO;
    }

    /**
     * The portal's own copy of a template table or view carries the template's name.
     */
    public String getDynamicTableName(String templateTableName)
    {
        return templateTableName;
    }

    public String getPortalViewName(String templateViewName)
    {
        return templateViewName;
    }

    /**
     * Every user belongs to the portal: the criteria only asks for a user id.
     */
    public Criteria getUserCriteria(String tableName)
    {
        return new Criteria(Column.getColumn(tableName, "USER_ID"), null, QueryConstants.NOT_EQUAL);
    }

    /**
     * Leaves the query as it is: all data belongs to the one portal.
     */
    public void updateHelpdeskCriteria(SelectQuery query)
    {
    }

    /**
     * Runs the query over all portals' data, which here is simply all data.
     */
    public DataObject getAllHelpdeskData(SelectQuery query) throws DataAccessException
    {
        return DataAccessUtil.getInstance().get(query);
    }

    /**
     * Nothing to remove: with one portal a user has no default-portal choice.
     */
    public void removeUserDefaultPortal(Long userId)
    {
    }

    /**
     * No table has its created-time column filled in by this framework, so none needs a
     * one-time fill.
     */
    public Map<String, String> getAutoPopulateDateColumnDetails()
    {
        return new HashMap<String, String>();
    }
}
