package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.mdh.MDHThreadLocal;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderUtil {

	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

	private static AccountUtilStub accountUtil = MSPFactory.getAccountUtil();

	/**
	 * Decides whether a requester may see work order woID. The checks run in order: editor, raised
	 * by the user, raised on the user's behalf, then the user's manager role.
	 */
	private boolean checkUserAccessPersmissionForRequester(Long woID, DataObject personalityDO, String mode, Long userId) throws Exception {
		logger.log(Level.FINE, "in checkUserAccessRestrictions for woID {0}", woID);
		Long u_id = userId;
		Long editorId = null;
		if (personalityDO.containsTable("WorkOrder") && personalityDO.containsTable("WorkOrderStates")) {
			Row wosRow = personalityDO.getFirstRow("WorkOrderStates");
			editorId = (Long) wosRow.get("EDITORID");
		} else {
			editorId = HdSDAuthorizationUtil.getInstance().getEditorId(woID);
		}
		// The editor of the request always gets access. A null woID skips that shortcut and falls
		// through to the requester checks. Callers whose user is not a "Requester", or whose
		// personalityDO lacks WorkOrder or WorkOrderStates, reach the final return false.
		if (woID == null || editorId == null || !editorId.equals(u_id)) {

			if (personalityDO.containsTable("WorkOrder") && personalityDO.containsTable("WorkOrderStates")) {
				Row woRow = null;
				if ("Requester".equals(HdServiceDeskUtil.getInstance().getUserType(userId))) {
					woRow = personalityDO.getFirstRow("WorkOrder");

					Long user_id = u_id;
					Long user_id_in_db = (Long) woRow.get("REQUESTERID");
					Long onBehalfOf_UserId = (Long) woRow.get("OBOID");
					if (!user_id.equals(user_id_in_db)) {
						// To Check the onbehalf of user
						if (onBehalfOf_UserId != null && !"0".equals(onBehalfOf_UserId) && !"-1".equals(onBehalfOf_UserId)) {
							if (user_id.equals(onBehalfOf_UserId)) {
								return true;
							}
						}
						Criteria userIsManager = new Criteria(Column.getColumn("UserManager", "USERID"), user_id, 0);
						userIsManager = userIsManager.and(Column.getColumn("UserManager", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0);
						DataObject chkManager = DataAccessUtil.getInstance().get("UserManager", userIsManager);
						if (chkManager.containsTable("UserManager")) {
							// Only the first UserManager row found for this user and helpdesk
							// decides the role.
							Integer mRole = (Integer) chkManager.getValue("UserManager", "MANAGERROLE", (Criteria) null);
							if (ServiceDeskUtil.isMSPOrSCP()) {
								logger.log(Level.FINE, "USERMANAGER role is {0}", mRole);
							}

							if (UserAdminUtil.MANAGERROLE_DEPT_REQUEST.equals(mRole)) {
								Long userDeptID = HdServiceDeskUtil.getInstance().getUserDeptID(user_id);
								Long woDeptID = (Long) woRow.get("DEPTID");
								logger.log(Level.FINE, "In checkUserAccessPersmission and userDeptID is {0} woDeptID is {1}", new Object[]{userDeptID, woDeptID});
								// Neither side has a department: allowed. Exactly one side has
								// one: denied. Both have one: they must match.
								if (userDeptID == null && woDeptID == null) {
									return true;
								} else {
									if (userDeptID == null && woDeptID != null || userDeptID != null && woDeptID == null) {
										return false;
									}
									if (!userDeptID.equals(woDeptID)) {
										// WorkOrderStates is the same row read for editorId above.
										// So an editor match here can only happen when woID was
										// null and the first shortcut was skipped.
										Row wosRow = personalityDO.getFirstRow("WorkOrderStates");
										Long editor = (Long) wosRow.get("EDITORID");
										if (editor != null && user_id.equals(editor)) {
											return true;
										}
										logger.log(Level.WARNING, "UNAUTHORISED ACCESS.  Requester with id : {0} tried to view request {1}, but the request does not belong to his Deprtment {2}, it belongs to Deprtment {3}.  Entry rejected.", new Object[]{user_id, woID, userDeptID, woDeptID});
										return false;
									}
									return true;
								}
							} else if (UserAdminUtil.MANAGERROLE_SITE_REQUEST.equals(mRole)) {
								Long userSiteID = HdServiceDeskUtil.getInstance().getRequesterSite(user_id);
								Long woSiteID = (Long) woRow.get("SITEID");
								// A requester site of -1 matches a request that has no site.
								if (userSiteID.equals(new Long(-1)) && woSiteID == null) {
									return true;
								} else if (!userSiteID.equals(woSiteID)) {
									logger.log(Level.WARNING, "UNAUTHORISED ACCESS.  Requester with id : {0} tried to view request {1}, but the request does not belong to his Site {2}, it belongs to Site {3}.  Entry rejected.", new Object[]{user_id, woID, userSiteID, woSiteID});
									return false;
								}
								return true;
							} else if (ServiceDeskUtil.isMSPOrSCP() && UserAdminUtil.MANAGERROLE_ACCOUNT_REQUEST.equals(mRole)) {
								Long userAccountID = accountUtil.getRequesterAccount(user_id);
								Row wamRow = personalityDO.getFirstRow("WorkOrderAccountMapping");
								Long woAccountID = (Long) wamRow.get("ACCOUNTID");
								if (!userAccountID.equals(woAccountID)) {
									logger.log(Level.WARNING, "UNAUTHORISED ACCESS.  Requester with id : {0} tried to view request {1}, but the request does not belong to his account {2}, it belongs to account {3}.  Entry rejected.", new Object[]{user_id, woID, userAccountID, woAccountID});
									return false;

								}
								return true;
							} else if (ServiceDeskUtil.isSCPLicense() && UserAdminUtil.MANAGERROLE_RESTRICTED_ACCOUNT_REQUEST.equals(mRole)) {
								return checkUserAccessPermissionForManagerRole(woID, personalityDO, user_id, mRole);

							} else if (!ServiceDeskUtil.isMSPOrSCP() && UserAdminUtil.MANAGERROLE_ALL_REQUEST.equals(mRole)) {
								return true;
							} else {
								logger.log(Level.WARNING, "UNAUTHORISED ACCESS.  Requester with id : {0} tried to view request {1}, but the MANAGERROLE {2} is not valid.  Entry rejected.", new Object[]{user_id, woID, mRole});
								return false;
							}
						} else {
							logger.log(Level.WARNING, "UNAUTHORISED ACCESS.  Requester with id : {0} tried to view request {1}, but the user has not raised the request and does not have any Managerial roles.  Entry rejected.", new Object[]{user_id, woID});
							return false;
						}
					} else {
						return true;
					}
				}
			}
		} else {
			return true;
		}
		return false;
	}
	

	public String getSLAName(Long slaID) throws Exception {
		String slaName = null;
		// The cached SLA data is tried first; the database is queried only when the ID is missing
		// there.
		DataObject slaDO = getSLADO(null);
		Criteria slaCrit = new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaID, 0);
		Row slaRow = slaDO.getRow("SLADefinition", slaCrit);
		if (slaRow != null) {
			slaName = (String) slaRow.get("SLANAME");
		} else {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("SLADefinition"));
			sql.addSelectColumn(Column.getColumn("SLADefinition", "SLAID"));
			sql.addSelectColumn(Column.getColumn("SLADefinition", "SLANAME"));
			sql.setCriteria(slaCrit);
			slaDO = DataAccessUtil.getInstance().get(sql);
			slaName = (String) slaDO.getValue("SLADefinition", "SLANAME", slaCrit);
		}
		logger.log(Level.FINE, "getSLAName  >> {0} : {1}", new Object[]{slaID, slaName});
		return slaName;
	}

   	@Deprecated
    public boolean checkSGTCompliance(DataObject woDO) throws Exception {
        boolean isCompatible = false;
        Long siteID = (Long) woDO.getValue("WorkOrder", "SITEID", (Criteria) null);
        Long groupID = (Long) woDO.getValue("WorkOrder_Queue", "QUEUEID", (Criteria) null);
        Long techID = (Long) woDO.getValue("WorkOrderStates", "OWNERID", (Criteria) null);
        Long woID = (Long) woDO.getValue("WorkOrder", "WORKORDERID", (Criteria) null);
        // s is always 4, so result is 4 to 7. For example, a group set and no owner gives 4|2|0 =
        // 6. A value of 4, meaning no group and no owner, hits default and returns false.
        int s = 4;
        int g = groupID != null ? 2 : 0;
        int t = techID != null ? 1 : 0;
        int result = s | g | t;
        logger.log(Level.FINE, "checkSGTCompliance DO test case is {0}", result);

        switch (result) {

            case 5://TS						
                isCompatible = checkSiteTechMap(woDO);
                break;
            case 6://GS						
                isCompatible = checkSiteGroupMap(woDO);
                break;
            case 7://GTS				
                isCompatible = checkSiteGroupTechMap(woDO);
                break;
            default:
                break;

        }
        return isCompatible;
    }

    //To get subcategory ID from subCategory Name
    public Long getSubcategoryIDForSubCategoryName(String subcategoryName) {
       return getSubcategoryIDForSubCategoryName(subcategoryName, null);
     }
    
    public Long getSubcategoryIDForSubCategoryName(String subcategoryName, Long categoryID) {
        // -1 means no match or a failed query. If several rows match, the last one read wins.
        Long subcategoryID = -1l;
        SelectQueryImpl sql = new SelectQueryImpl(new Table("SubCategoryDefinition"));
        sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
        sql.setCriteria(new Criteria(Column.getColumn("SubCategoryDefinition", "NAME"), subcategoryName, 0));
        // A categoryID of null or -1 searches the subcategory name across all categories.
        if(categoryID!=null && categoryID!=-1L){
            sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("SubCategoryDefinition", "CATEGORYID"), categoryID, 0)));
        }
        try {
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("SubCategoryDefinition");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                subcategoryID = (Long) row.get("SUBCATEGORYID");
            }
        } catch (Exception e) {
            System.err.println("Error when getting subcategory ID for subcategory name " + e);
            e.printStackTrace();
        }
        return subcategoryID;
    }

    //To get ItemID from ItemName
    public Long getItemIDForItemName(String itemName, Long subCategoryID) {
        // -1 means no match or a failed query. If several rows match, the last one read wins.
        Long itemID = -1l;
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ItemDefinition"));
        sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
        sql.setCriteria(new Criteria(Column.getColumn("ItemDefinition", "NAME"), itemName, 0));
        // A subCategoryID of null or -1 searches the item name across all subcategories.
        if (subCategoryID != null && subCategoryID != -1L) {
            sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"), subCategoryID, 0)));
        }
        try {
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("ItemDefinition");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                itemID = (Long) row.get("ITEMID");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error when getting subcategory ID for subcategory name {0}", e);
            e.printStackTrace();
        }
        return itemID;
    }
    
      public boolean canOverRidePriorityMatrix()
	{
		String canOverRide = "false";
		try{
			canOverRide = GlobalConfigUtil.getInstance().getGlobalConfigValue("TechOverride", "PriorityMatrix");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// Only a value equal to "true", ignoring case, gives true. A null value or a failed read
		// gives false.
		return Boolean.valueOf(canOverRide);
	}
      
            	//Check whether the group is compatible for the given technician

    public boolean checkGroupTechMap(String groupId, String techId) throws Exception {
        boolean isGroupCompatible = false;
        logger.log(Level.FINE, "Inside checkSiteGroupTechMap and getGroupTechModel is{0}", getGroupTechModel());
        JSONObject allGroupJSON = getGroupTechModel();
        if (allGroupJSON != null) {
            Iterator i1 = allGroupJSON.keys();
            while (i1.hasNext()) {
                String groupName = (String) i1.next();
                if (groupName.equals(groupId)) {
                    JSONArray arrGroups = allGroupJSON.getJSONArray(groupName);
                    for (int i = 0; i < arrGroups.length(); i++) {
                        Long tech = (Long) arrGroups.get(i);
                        if (tech.equals(new Long(techId))) {
                            isGroupCompatible = true;
                            break;
                        }
                    }
                }
            }
        }

        return isGroupCompatible;

    }

    /**
     * Returns true only when the request's site is in the site-technician model and its owner is
     * listed for that site. An empty woDO, or any exception, counts as not compatible.
     */
    public boolean checkSiteTechMap(DataObject woDO) {
        boolean isSiteCompatible = false;
        boolean isTechCompatible = false;
        if (woDO.isEmpty()) {
            return false;
        }
        try {
            // String.valueOf turns a missing value into the text "null". The site is resolved
            // through getReferedSiteID, and an unresolved site is looked up under key "0".
            String siteId = String.valueOf(woDO.getValue("WorkOrder", "SITEID", (Criteria) null));
            if (siteId != null && !siteId.equals("null") && !siteId.equals("")) {
                Long siteID = ServiceDeskUtil.getInstance().getReferedSiteID(new Long(siteId), 7);
                if (siteID == null) {
                    siteId = "0";
                } else {
                    siteId = siteID.toString();
                }
            }
            if (siteId == null || siteId.equals("null")) {
                siteId = "0";
            }

            String techId = String.valueOf(woDO.getValue("WorkOrderStates", "OWNERID", (Criteria) null));
            JSONObject allTechJSON = getSiteTechModel();
            if (allTechJSON != null) {
                Iterator i1 = allTechJSON.keys();
                while (i1.hasNext()) {
                    String siteName = (String) i1.next();
                    if (siteName.equals(siteId)) {
                        isSiteCompatible = true;
                        // Under MSP, an unassigned owner counts as compatible. Elsewhere, new
                        // Long("null") throws. The catch then leaves isTechCompatible false, so
                        // the owner fields are cleared below.
                        if (ServiceDeskUtil.getInstance().isMSPLicense() && techId.equals("null")) {
                            isTechCompatible = true;
                            break;
                        }
                        JSONArray arrSites = allTechJSON.getJSONArray(siteName);
                        for (int i = 0; i < arrSites.length(); i++) {

                            Long technicianId = (Long) arrSites.get(i);
                            if (technicianId.equals(new Long(techId))) {
                                isTechCompatible = true;
                                // A match returns at once and leaves woDO untouched. Every other
                                // path clears the owner when the technician does not fit.
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            Row woRow = null;
            Row wosRow = null;
            if (woDO.containsTable("WorkOrder")) {
                woRow = woDO.getRow("WorkOrder");
            }
            if (woDO.containsTable("WorkOrderStates")) {
                wosRow = woDO.getRow("WorkOrderStates");
            }
            if (!isTechCompatible && wosRow != null) {
                // These changes are made on the caller's DataObject; nothing is saved here.
                wosRow.set("OWNERID", null);
                wosRow.set("ASSIGNEDTIME", new Long(0));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        logger.log(Level.FINE, "Inside checkSiteTechMap and isSiteCompatible :{0} isTechCompatible:{1} return :{2}", new Object[]{isSiteCompatible, isTechCompatible, isSiteCompatible && isTechCompatible});
        return (isSiteCompatible && isTechCompatible);
    }

    //Check whether the site and group is compatible 
    private boolean checkSiteGroupMap(DataObject woDO) {
        boolean isSiteCompatible = false;
        boolean isGroupCompatible = false;
        if (woDO.isEmpty()) {
            return false;
        }
        try {
            String siteId = String.valueOf(woDO.getValue("WorkOrder", "SITEID", (Criteria) null));
            if (siteId != null && !siteId.equals("null") && !siteId.equals("")) {
                Long siteID = ServiceDeskUtil.getInstance().getReferedSiteID(new Long(siteId), 7);
                if (siteID == null) {
                    siteId = "0";
                } else {
                    siteId = siteID.toString();
                }
            }
            if (siteId == null || siteId.equals("null")) {
                siteId = "0";
            }
            String groupId = String.valueOf(woDO.getValue("WorkOrder_Queue", "QUEUEID", (Criteria) null));
            JSONObject allGroupJSON = ServiceDeskUtil.getInstance().getSiteGroupModel();
            if (allGroupJSON != null) {
                Iterator i1 = allGroupJSON.keys();
                while (i1.hasNext()) {
                    String siteName = (String) i1.next();
                    if (siteName.equals(siteId)) {
                        isSiteCompatible = true;
                        JSONArray arrSites = allGroupJSON.getJSONArray(siteName);
                        // Each site entry must hold, at index 1, a JSONObject keyed by group ID.
                        // Any other shape throws, and the exception is caught, so the queue row is
                        // deleted below.
                        JSONObject groupJsonObject = arrSites.getJSONObject(1);
                        Iterator i2 = groupJsonObject.keys();
                        while (i2.hasNext()) {
                            String group = (String) i2.next();
                            logger.log(Level.FINE, "Inside checkSiteGroupMap and group is{0}", group);
                            if (group.equals(groupId)) {
                                logger.log(Level.FINE, "Inside checkSiteGroupMap loop2 and group is{0}", group);
                                isGroupCompatible = true;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            Row woRow = null;
            Row qrow = null;
            if (woDO.containsTable("WorkOrder")) {
                woRow = woDO.getRow("WorkOrder");
            }
            if (woDO.containsTable("WorkOrder_Queue")) {
                qrow = woDO.getRow("WorkOrder_Queue");
            }
            if (!isGroupCompatible && qrow != null) {
                // The queue row is removed from the caller's DataObject whenever the group is not
                // mapped to the site, including after a caught exception.
                woDO.deleteRow(qrow);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        logger.log(Level.FINE, "Inside checkSiteGroupMap and isSiteCompatible: {0} isGroupCompatible:{1} return :{2}", new Object[]{isSiteCompatible, isGroupCompatible, isSiteCompatible && isGroupCompatible});
        return (isSiteCompatible && isGroupCompatible);
    }

    //Check whether the site,group and technician is compatible 
    private boolean checkSiteGroupTechMap(DataObject woDO) {
        boolean isSiteCompatible = true;
        boolean isGroupCompatible = false;
        boolean isTechCompatible = false;
        if (woDO.isEmpty()) {
            return false;
        }
		try {
			String siteId = String.valueOf(woDO.getValue("WorkOrder", "SITEID", (Criteria) null));
			if (siteId != null && !siteId.equals("null") && !siteId.equals("")) {
				Long siteID = ServiceDeskUtil.getInstance().getReferedSiteID(new Long(siteId), 7);
				if (siteID == null) {
					siteId = "0";
				} else {
					siteId = siteID.toString();
				}
			}
			if (siteId == null || siteId.equals("null")) {
				siteId = "0";
			}
			String groupId = String.valueOf(woDO.getValue("WorkOrder_Queue", "QUEUEID", (Criteria) null));
			String techId = String.valueOf(woDO.getValue("WorkOrderStates", "OWNERID", (Criteria) null));
			logger.log(Level.FINE, "Inside checkSiteGroupTechMap and siteId: {0} groupId :{1} techId:{2}  ", new Object[]{siteId, groupId, techId});
			//Check for site technician map
			if (checkSiteTechMap(woDO)) {
				isTechCompatible = true;
				//Check for site group map
				if (checkSiteGroupMap(woDO)) {
					//Check for group technician map
					logger.log(Level.FINE, "Inside checkSiteGroupTechMap and getGroupTechModel is{0}", getGroupTechModel());
					JSONObject allGroupJSON = getGroupTechModel();
					if (allGroupJSON != null) {
						Iterator i1 = allGroupJSON.keys();
						while (i1.hasNext()) {
							String groupName = (String) i1.next();
							if (groupName.equals(groupId)) {
								logger.log(Level.FINE, "Inside checkSiteGroupTechMap loop1 and groupId is{0}", groupId);
								JSONArray arrGroups = allGroupJSON.getJSONArray(groupName);
								for (int i = 0; i < arrGroups.length(); i++) {
									Long tech = (Long) arrGroups.get(i);
									logger.log(Level.FINE, "Inside checkSiteGroupTechMap and tech is{0}", tech);
									if (tech.equals(new Long(techId))) {
										logger.log(Level.FINE, "Inside checkSiteGroupTechMap loop2 and tech is{0}", techId);
										isGroupCompatible = true;
									}
								}
							}
						}
					}
				}
			} //Check for Site-Group mapping
			else if (checkSiteGroupMap(woDO)) {
				isSiteCompatible = true;
				isGroupCompatible = true;
			}
			//Check for site existence
			else if (SiteUtil.getInstance().isValidSite(Long.valueOf(siteId))) {
				isSiteCompatible = true;
			}
			try {
				Row woRow = null;
				Row wosRow = null;
				Row qrow = null;
				if (woDO.containsTable("WorkOrder")) {
					woRow = woDO.getRow("WorkOrder");
				}
				if (woDO.containsTable("WorkOrderStates")) {
					wosRow = woDO.getRow("WorkOrderStates");
				}
				if (woDO.containsTable("WorkOrder_Queue")) {
					qrow = woDO.getRow("WorkOrder_Queue");
				}
				if (!isSiteCompatible) {
					if (woRow != null) {
						woRow.set("SITEID", null);
					}
					if (wosRow != null) {
						wosRow.set("OWNERID", null);
						wosRow.set("ASSIGNEDTIME", new Long(0));
					}
					if (qrow != null) {
						woDO.deleteRow(qrow);
					}
				} else if (!isTechCompatible && !isGroupCompatible) {
					if (wosRow != null) {
						wosRow.set("OWNERID", null);
						wosRow.set("ASSIGNEDTIME", new Long(0));
					}
					if (qrow != null) {
						woDO.deleteRow(qrow);
					}
				} else if (!isTechCompatible && isGroupCompatible) {
					if (wosRow != null) {
						wosRow.set("OWNERID", null);
						wosRow.set("ASSIGNEDTIME", new Long(0));
					}
				} else if (!isGroupCompatible && qrow != null) {
					woDO.deleteRow(qrow);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			logger.log(Level.FINE, "Inside checkSiteGroupTechMap and isSiteCompatible: {0} isTechCompatible :{1} isGroupCompatible:{2}  return :{3}", new Object[]{isSiteCompatible, isTechCompatible, isGroupCompatible, isSiteCompatible && isGroupCompatible && isTechCompatible});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
        // All three must hold. For example, a technician valid for the site whose group has no
        // site mapping still returns false, and the queue row is gone by then.
        return (isSiteCompatible && isGroupCompatible && isTechCompatible);
    }
}
