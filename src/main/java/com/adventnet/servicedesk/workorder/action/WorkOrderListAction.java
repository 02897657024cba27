/*
 * Decides which request list view and which global view the current user sees, stores those
 * choices, and forwards to the list page with request attributes for rendering. A GET that carries
 * the form token parameter is turned away first. Then the view names come from the form or from
 * saved user preferences, and a requester arriving from the dashboard has the name rewritten by
 * manager role. Each name is checked against the default view maps, and a technician list is
 * loaded according to the license type. Names that fail the check fall back to a default for the
 * user type before the form and request are filled in.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderListForm;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.zoho.authentication.AuthenticationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Struts-style action whose result is always the "success" forward, except for the early
 * "AuthError" forward on a rejected GET.
 */
public class WorkOrderListAction extends CommonAction {

    private Logger logger = Logger.getLogger(WorkOrderListAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        String requestMethod = request.getMethod();
		// Only non-POST requests are checked: if one carries sdpcsrfparam, it goes to "AuthError"
		// before any session or preference is touched.
		if (!requestMethod.equalsIgnoreCase("POST")) {
			String isCsrf = request.getParameter("sdpcsrfparam");
			if (isCsrf != null) {
				return (mapping.findForward("AuthError"));
			}
		}

        SDResourceBundle bnd = new SDResourceBundle(request);
        // A failure in the shared setup is printed and ignored, so the list page still renders.
        try {
            super.execute(mapping, form, request, response);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 1 for anyone who is not a requester, 2 for requesters; only value 2 enables the TRASH
        // replacement and the dashboard remapping below.
        int currentUser = 1;
        String userType = HdServiceDeskUtil.getInstance().getUserType();
        if (userType != null && "Requester".equalsIgnoreCase(userType)) {
            currentUser = 2;
        }

        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests"));
        request.setAttribute("showNavigator", "yes");

        WorkOrderListForm woListForm = (WorkOrderListForm) form;
        boolean isSerReq = false;
        String errorMessage = null;
        String viewName = woListForm.getViewName();
        String gViewName = woListForm.getGlobalViewName();
        Long accountID = HdServiceDeskUtil.getInstance().getAccountId();
        String requestViewChanged = request.getParameter("requestViewChanged");

        //user preference for views
        String helpdeskID = "";
        // Empty for the default helpdesk, otherwise "-" plus the helpdesk id, so each helpdesk
        // keeps its own REQUEST_VIEWNAME and REQUEST_GLOBALVIEWNAME session keys.
        if(!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
            helpdeskID = "-"+MDHThreadLocal.getHelpdesk();
        }
        // SearchNWorkOrder is a search result, not a stored view, so it falls back to the saved
        // preference just like a missing name.
        if (viewName == null || viewName.equalsIgnoreCase("SearchNWorkOrder")) {
            viewName = HdServiceDeskUtil.getInstance().getUserPreference(accountID, "REQUEST_VIEWNAME");
            request.getSession().setAttribute("REQUEST_VIEWNAME"+helpdeskID, viewName);
        }

        if (gViewName == null) {
            gViewName = HdServiceDeskUtil.getInstance().getUserPreference(accountID, "REQUEST_GLOBALVIEWNAME");
            request.getSession().setAttribute("REQUEST_GLOBALVIEWNAME"+helpdeskID, gViewName);
        }

        // Requesters are never left on TRASH; they get All_Requests, which may be remapped again
        // by the dashboard block.
        if (viewName != null && viewName.equals("TRASH") && currentUser == 2) {
            viewName = "All_Requests";
        }
        if(viewName!=null && currentUser==2){
            String fromModule = request.getParameter("fromModule");
            if(fromModule!=null && "Dashboard".equals(fromModule)){

                Long userID = ServiceDeskUtil.getInstance().getUserId();
                // The whole UserManager table is cached under USER_MANAGER and registered with the
                // UserManager and AaaUser tables; the same cache entry is read again near the end
                // of execute.
                DataObject deptDO = (DataObject) CacheUtil.getFromCache("USER_MANAGER");
                if (deptDO == null) {
                    deptDO = DataAccessUtil.getInstance().get("UserManager", (Criteria) null);
                    ArrayList tablesList = new ArrayList();
                    tablesList.add("UserManager");
                    tablesList.add("AaaUser");
                    CacheUtil.addToCache("USER_MANAGER", deptDO, tablesList);
                }

                Criteria crDept = new Criteria(Column.getColumn("UserManager", "USERID"), userID, 0);
                Integer managerRole = 0;
                if(deptDO!=null && !deptDO.isEmpty()){
                    // A user with no UserManager row, or a null MANAGERROLE, is treated as role 0.
                    managerRole = (Integer) deptDO.getValue("UserManager", "MANAGERROLE", crDept);
                    if(managerRole==null)
                        managerRole = 0;
                }
                
                // view name suffix indexed by manager role
                String[] requesterScopeBasedSuffix = new String[]{"_Requester","_Department","_site","","_All",""};
                // Example: role 0 gives "All_Pending_Requester", role 2 gives "Pending_site"; the
                // overdueToday attribute tells the page to narrow the pending list.
                if("Overdue_System_Today".equals(viewName)){
                    request.setAttribute("overdueToday", true);
                    viewName = "Pending";
                    if(managerRole==0){
                        viewName = "All_" + viewName;
                    }
                    viewName += requesterScopeBasedSuffix[managerRole];
                }else if("All_Completed".equals(viewName)){
                    String prefix = "Completed";
                    if(managerRole==0){
                        prefix = "All_" + prefix;
                    }
                    viewName = prefix + requesterScopeBasedSuffix[managerRole];
                }else if("All_Requests".equals(viewName) && managerRole==4){
                    viewName = "Requests_All";
                }else if("Unassigned_System".equals(viewName)){
                    viewName = "Open";
                    if("Onhold".equals(request.getParameter("redirectTo"))) {
                        viewName = "Onhold";
                    }
                    viewName += requesterScopeBasedSuffix[managerRole];
                    request.setAttribute("column","OWNERID");
                    request.setAttribute("table","wos");
                }
                else{
                    // The text before the first underscore picks the family, e.g. "Open_System"
                    // gives "Open", which role 0 turns into "Open_Requester"; names outside the
                    // six listed families are left as they are.
                    String viewFilter = viewName.split("_")[0];
                    ArrayList<String> viewFilterPossibilities = new ArrayList<String>(3);
                    viewFilterPossibilities.add("Open");
                    viewFilterPossibilities.add("Onhold");
                    viewFilterPossibilities.add("Overdue");
                    viewFilterPossibilities.add("OverdueOpen");
                    viewFilterPossibilities.add("Pending");
                    viewFilterPossibilities.add("All");
                    boolean containsViewFilter = viewFilterPossibilities.contains(viewFilter);
                    if(containsViewFilter){
                        // "All" with role 2 uses "All_Site" instead of the generic "All_site".
                        if("All".equals(viewFilter) && managerRole==2){
                            viewName = "All_Site";
                        }else{
                            viewName = viewFilter + requesterScopeBasedSuffix[managerRole];
                        }
                    }
                }
            }
        }
        // Preferences and session values are saved only when requestViewChanged is present and not
        // "false", and they take the names as remapped above, before the checks below.
        if(requestViewChanged!=null && !requestViewChanged.equals("false"))
        {
            HdServiceDeskUtil.getInstance().setUserPreference(accountID, "REQUEST_VIEWNAME", viewName);
            HdServiceDeskUtil.getInstance().setUserPreference(accountID, "REQUEST_GLOBALVIEWNAME", gViewName);  
            request.getSession().setAttribute("REQUEST_VIEWNAME"+helpdeskID, viewName);
            request.getSession().setAttribute("REQUEST_GLOBALVIEWNAME"+helpdeskID, gViewName);  
        }

        //auto refresh time
        String rfsTime = (String) request.getSession().getAttribute("refresh_"+MDHThreadLocal.getHelpdesk());
        // A refresh time already in the session for this helpdesk wins; otherwise the REFRESH-TIME
        // preference is used, and "0" when neither exists.
        if (rfsTime != null) {
            woListForm.setRefreshTime(rfsTime);
        } else {
           
            String fromPref = HdServiceDeskUtil.getInstance().getUserPreference(AuthenticationUtil.getAccountID(), "REFRESH-TIME");
            if(fromPref!=null)
                woListForm.setRefreshTime(fromPref);
            else
                woListForm.setRefreshTime("0");
        }

        request.setAttribute("searchModule", "Request");

        String fromConflictPickUp = request.getParameter("fromConflictPickUp");
        String fromConflictAssign = request.getParameter("fromConflictAssign");

        logger.log(Level.FINE, "fromConflictPickUp : {0} ::: fromConflictAssign :{1}", new Object[]{fromConflictPickUp, fromConflictAssign});

        Long userID = HdServiceDeskUtil.getInstance().getUserId();
        try {
          long viewStartTime = System.currentTimeMillis();
          // Both view maps are built here for the check and also reused as the page's view lists;
          // the time to build them is logged.
          TreeMap queues = WorkOrderUtil.getInstance().getDefaultViews(request);
          TreeMap gSelect = getDefaultGlobalViews(request);
          logger.log(Level.INFO, "Time taken for generating views for workorderlistview is {0}ms",(System.currentTimeMillis()-viewStartTime));
          // The global view name survives only if it is a key of the global map, and its label
          // becomes gViewHeader; with an empty map (e.g. service catalog off) gViewName stays
          // unchecked.
          if (!gSelect.isEmpty()) {
              request.setAttribute("defaultGlobalViews", gSelect);
              TreeMap viewList = (TreeMap) gSelect.clone();
              Set set = viewList.entrySet();
              Iterator it = set.iterator();
              String trStr = null;
              while (it.hasNext()) {
                  Map.Entry entry = (Map.Entry) it.next();
                  Object eVn = entry.getKey();
                  if (eVn != null && eVn.toString().equals(gViewName)) {
                      trStr = (String) entry.getValue();
                      request.setAttribute("gViewHeader", trStr);
                      break;
                  }
              }
              if (trStr == null) {
                  logger.log(Level.FINE, "does not contain key");
                  gViewName = null;
              }
          }
          if (!queues.isEmpty()) {
              request.setAttribute("defaultViews", queues);
              logger.log(Level.FINE, "queues {0}\n viewName {1}", new Object[]{queues, viewName});
              // Only for the lookup, "OverdueOpen_System" is looked up as "Overdue_System" and the
              // OLA open-overdue view as "OLA_Overdue_System"; viewName itself keeps the original
              // name when a match is found.
              String tempViewName = viewName;
              if (tempViewName != null && tempViewName.startsWith("OverdueOpen")) {
                  tempViewName = "Overdue_" + tempViewName.split("_")[1];
              } else if (tempViewName != null && tempViewName.equalsIgnoreCase("OLA_Overdue_Open_System")) {
                  tempViewName = "OLA_Overdue_System";
              }
              TreeMap viewList = (TreeMap) queues.clone();
              Set set = viewList.entrySet();
              Iterator it = set.iterator();
              String trStr = null;
              // GROUPOPT keys are group headings, so a name starting with GROUPOPT skips the
              // lookup, never matches, and is cleared.
              if (tempViewName != null && tempViewName.startsWith("GROUPOPT") == false) {
                  while (it.hasNext()) {
                      Map.Entry entry = (Map.Entry) it.next();
                      Object eVn = entry.getKey();
                      if (eVn != null && eVn.toString().equals(tempViewName)) {
                          trStr = (String) entry.getValue();
                          request.setAttribute("viewHeader", trStr);
                          break;
                      }
                  }
              }
              // A view not found in the map is cleared here and replaced by the user-type default
              // further down.
              if (trStr == null) {
                  logger.log(Level.FINE, "does not contain key");
                  viewName = null;
              }
          }
          
          String fromModuleCheck=request.getParameter("from");

          // SCP licenses list all technicians. Other non-MSP licenses list technicians mapped to
          // the user's sites, or all technicians when the user has no sites, sorted by name. MSP
          // loads account technicians only for dashboard requests, using account 0 when no account
          // is set.
          if (ServiceDeskUtil.isSCPLicense()) {
              Map technicianArrayList = HdServiceDeskUtil.getInstance().getAllTechnician();
              HdServiceDeskUtil.getAsArrayList(technicianArrayList, request, "technicianArrayList");
          } else if (!ServiceDeskUtil.getInstance().isMSPLicense()) {
              Map sites = HdServiceDeskUtil.getInstance().getUserSites(userID);
              Map technicianArrayList = null;
              if (sites != null) {
                  request.setAttribute("userSites", sites);
                  technicianArrayList = TechSiteMappingUtil.getInstance().getAssociatedTechNames(new ArrayList(sites.keySet()), AIUtil.isZiaAgentEnabled());
              } else {
                  technicianArrayList = TechSiteMappingUtil.getInstance().getAllTechniciansWithName(AIUtil.isZiaAgentEnabled());
              }
              if (technicianArrayList != null) {
                  technicianArrayList = sortByTechName(technicianArrayList);
                  request.setAttribute("technicianArrayList", technicianArrayList);
              }
          } else if (ServiceDeskUtil.getInstance().isMSPLicense() && fromModuleCheck != null && fromModuleCheck.equals("dashboard")) {
              Long accId = MSPThreadLocal.getAccountId();
              if (accId == null) {
                  accId = 0l;
              }
              Map techs = MSPFactory.getAccountUtil().getAccountTechs(accId, ServiceDeskUtil.getInstance().getUserId());
              HdServiceDeskUtil.getAsArrayList(techs, request, "technicianArrayList");
          }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Excepiton while fetching technicians. {0}", e);
        }

        String forwardedFrom = (String) request.getAttribute("forwardedFrom");
        logger.log(Level.FINE, "forwardedFrom :: {0}", forwardedFrom);

        String deletFrom = request.getParameter("deletFrom");
        logger.log(Level.FINE, "deletFrom :: {0}", deletFrom);
        // A forwardedFrom attribute set by an earlier action marks a search result: the page gets
        // SearchNWorkOrder as its view and the resolved viewName is not published.
        if (forwardedFrom == null) {
            logger.log(Level.FINE, "\nAssign : {0}\ntechnician : {1}", new Object[]{woListForm.getTechnician(), woListForm.getTechnician()});

            String technician = woListForm.getTechnician();

            if (viewName!=null && viewName.equalsIgnoreCase("SearchNWorkOrder")) {
                viewName = null;
                woListForm.setViewName(null);
            }
            // Defaults by user type: technicians get Open_System and requesters
            // All_Pending_Requester. The MSP/SCP sales-rep check runs last and overrides either;
            // for any other user type, viewName stays null.
            if (viewName == null) {
                if (userType != null && userType.equals("Technician")) {
                    viewName = "Open_System";
                    request.setAttribute("viewHeader", bnd.getString("sdp.requests.viewrequest.openrequests"));
                }
                if (userType != null && userType.equals("Requester")) {
                    viewName = "All_Pending_Requester";
                    request.setAttribute("viewHeader", bnd.getString("sdp.requests.viewrequest.allmypendingrequests"));
                }
                if (ServiceDeskUtil.getInstance().isMSPOrSCP() && ServiceDeskUtil.getInstance().isSalesRepSDUserType()) {
                    viewName = "Open_Account";
                    request.setAttribute("viewHeader", bnd.getString("sdp.msp.requests.viewrequest.requester.accountopenrequests"));
                }
                request.getSession().setAttribute("REQUEST_VIEWNAME"+helpdeskID, viewName);
            } else {
                // The header is the view's label from the default views map, or the raw view name
                // when the map has no such key.
                TreeMap defaultViews = WorkOrderUtil.getInstance().getDefaultViews(request);
                Set set = defaultViews.entrySet();
                Iterator it = set.iterator();

                String name = viewName;
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    Object eVn = entry.getKey();

                    if (eVn != null && eVn.toString().equals(viewName)) {
                            name = (String) entry.getValue();
                    }
                }
                request.setAttribute("viewHeader", name);
            }
            logger.log(Level.INFO, "--->>> viewName : {0}", viewName);
            request.setAttribute("viewName", viewName);

            woListForm.setReqOperation(null);
        } else {
            request.setAttribute("forwardedFrom", forwardedFrom);
            request.setAttribute("viewName", "SearchNWorkOrder");
            logger.log(Level.FINE, "--->>> search viewName : {0}", viewName);
            woListForm.setReqOperation(null);
        }

        // The technician filter is reset to "0" on every listing, and the resolved names are
        // written back so the form matches what the page shows.
        woListForm.setTechnician("0");
        woListForm.setViewName(viewName);
        woListForm.setGlobalViewName(gViewName);
        request.setAttribute("globalViewName", gViewName);

        // The manager role is published as a string for the page; the attribute is absent when the
        // table is empty or the user has no row.
        Criteria crDept = new Criteria(Column.getColumn("UserManager", "USERID"), userID, 0);
        DataObject deptDO = (DataObject) CacheUtil.getFromCache("USER_MANAGER");
        if (deptDO == null) {
            deptDO = DataAccessUtil.getInstance().get("UserManager", (Criteria) null);
            ArrayList tablesList = new ArrayList();
            tablesList.add("UserManager");
            tablesList.add("AaaUser");
            CacheUtil.addToCache("USER_MANAGER", deptDO, tablesList);
        }
        if (!deptDO.isEmpty()) {
            Row r = deptDO.getRow("UserManager", crDept);
            if (r != null) {
                request.setAttribute("ManagerRole", "" + r.get("MANAGERROLE"));
            }
            logger.log(Level.FINE, "setting CanSeeDepartmentRequests to true");
        }

        logger.log(Level.FINE, "Find forward to WOListView");
        request.setAttribute("forwardTo", "/WOListView.do");

        String woID = request.getParameter("woID");
        String woMode = request.getParameter("woMode");
        // deleteWO marks the last operation as a success. A real woID with siterestrictMode also
        // marks it as viewRequest, or as closeRequest when it came from addResolution.
        if (woMode != null && "deleteWO".equals(woMode)) {
            request.setAttribute("operationState", "success");
        } else if (woID != null && !"null".equals(woID) && "siterestrictMode".equalsIgnoreCase(request.getParameter("woMode"))) {
            request.setAttribute("operationState", "success");
            request.setAttribute("operationName", "viewRequest");
            Object fromModule = request.getParameter("fromModule");
            if (fromModule != null && "addResolution".equals(fromModule.toString())) {
                request.setAttribute("operationName", "closeRequest");
            }
        }

        if (isSerReq && "merge".equals(woListForm.getReqOperation())) {
            HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString(errorMessage), false);
        }

        return mapping.findForward("success");
    }

    /**
     * Appends the localized error message and the given work order IDs to the message.
     */
    private String appendErrorMessageForCloseFailure(HttpServletRequest request, String messageStr, ArrayList woIDsList, String i18nKeyForErroMessage) throws Exception {
        // Builds "key text: id1, id2" and appends it after a "<br>" when messageStr already has
        // text. For example, a message "Done" with IDs ["12","15"] becomes "Done<br>" followed by
        // the resolved text, ": 12, 15". The substring drops the final ", ", and a null messageStr
        // counts as empty. With an empty list, a null request or a null key, messageStr is
        // returned unchanged and may be null.
        if (woIDsList.size() > 0 && request != null && i18nKeyForErroMessage != null) {
            String lifeCycleErrorList = "";

            for (int i = 0; i < woIDsList.size(); i++) {
                lifeCycleErrorList += ((String) woIDsList.get(i));
                lifeCycleErrorList += ", ";
            }

            messageStr = (messageStr == null) ? "" : messageStr;

            if (messageStr.length() > 0) {
                messageStr += "<br>";
            }

            messageStr += ResourcesUtil.getInstance().getResourceBundle(request).getString(i18nKeyForErroMessage) + ": " + lifeCycleErrorList.substring(0, lifeCycleErrorList.length() - 2);
        }
        return messageStr;
    }
    
    /**
     * Returns an empty map when the service catalog module is off, and also for users who are
     * neither technicians nor requesters. Otherwise it returns a group heading key plus the all,
     * service and incident request views, with localized labels, ordered by CompareImpl. The
     * requester heading is the literal "My Requests", not a bundle string.
     */
    private TreeMap getDefaultGlobalViews(HttpServletRequest request) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        TreeMap viewList = new TreeMap(new CompareImpl());
        if(!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()){
            return viewList;
        }
        String userType = HdServiceDeskUtil.getInstance().getUserType();
        Long userID = HdServiceDeskUtil.getInstance().getUserId();

        if (userType != null && userType.equals("Technician")) {
            viewList.put("GROUPOPT1", bnd.getString("sdp.header.requests"));
            viewList.put("All_Requests", bnd.getString("sdp.requests.common.allrequests"));
            viewList.put("Service_Requests", bnd.getString("sdp.requests.viewrequest.servicerequests"));
            viewList.put("Incident_Requests", bnd.getString("sdp.requests.viewrequest.incidentrequests"));
            logger.log(Level.FINE, "viewList before getFiltersAsTree {0}", viewList);
        }

        if (userType != null && userType.equals("Requester")) {
            viewList.put("GROUPOPT2", "My Requests");
            viewList.put("All_Requests", bnd.getString("sdp.requests.common.allrequests"));
            viewList.put("Service_Requests", bnd.getString("sdp.requests.viewrequest.servicerequests"));
            viewList.put("Incident_Requests", bnd.getString("sdp.requests.viewrequest.incidentrequests"));

        }
        return viewList;
    }
    
    /**
     * Streams the entries sorted by name ignoring case and collects them into a LinkedHashMap, so
     * iteration keeps that order: {1:"bob", 2:"Alice"} comes back as Alice then bob. The input map
     * is not changed.
     */
    public static HashMap<Long, String> sortByTechName(Map<Long, String> technicianMap) {
        HashMap<Long, String> sortedMap = new LinkedHashMap<>();
        technicianMap.entrySet().stream()
                .sorted(Map.Entry.comparingByValue(String.CASE_INSENSITIVE_ORDER))
                .forEachOrdered(entry -> sortedMap.put(entry.getKey(), entry.getValue()));
        return sortedMap;
    }

}
