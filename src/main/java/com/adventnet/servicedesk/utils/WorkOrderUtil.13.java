package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil {

    private HdServiceDeskUtil sdUtil = null;
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    /**
     * Fills the request attributes for the request view page: field details, the WOProp hash,
     * conversation details and status flags. Returns false when WorkOrder or WorkOrderStates is
     * missing or anything in the body throws. woID and viewMode are set in every case.
     */
    public boolean setRequestFormValues(Long woID, HttpServletRequest request, DataObject woDO) throws Exception{
        String converMode=request.getParameter("converMode");
        if(converMode == null){converMode="ReqReplies";}
        boolean reqReplies = true;
        boolean isConvAvl = false;
        String isConv="false";

        boolean result=true;
        try{

            Long reqID=null;
            Long oboID=null;
            Long siteID=null;
            String title=null;
            String description="";
            Long completedTime=new Long(0); 
            Long timeSpentOnReq=new Long(0);
            Long respondedTime=new Long(0);
            Long createdById=null;
            String closeAccepted = null;
            String closeComment = null;
            Boolean isOverDue = false;
            Boolean isFrOverDue = false;


            // Hashtable rejects null values with a NullPointerException, so every value put into
            // woHash must be non-null. That is why absent ids, names and priorities are replaced
            // by placeholders ("-1", "0", "NULL", "not assigned") or left out. Any unguarded null
            // ends up in the outer catch and the method returns false.
            Hashtable woHash=new Hashtable(); 
            Criteria c=null;

            boolean isTech=true;

            // Users who are not technicians always get requester replies, whatever converMode the
            // request carries.
            if("Technician".equals(HdServiceDeskUtil.getInstance().getUserType())){

            }
            else{
                isTech = false;
                converMode="ReqReplies";
            }
            Object templateId = woDO.getFirstValue("WorkOrder", "TEMPLATEID");
            request.setAttribute("RequestTemplate", templateId);
            String userType = null;
            // A failure reading the user type leaves userType null, and the field details are
            // still built with it.
            try
            {
                userType = HdServiceDeskUtil.getInstance().getUserType();
            }
            catch(Exception e){}
            ArrayList woFieldDetails = null;
            Boolean isCatalogTemplate = (Boolean)woDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");
            
            // The parent service id goes into SDPThreadLocal under "SERVICEID" before the catalog
            // field details are fetched, so that call already runs with it set.
            if(isCatalogTemplate)
            {
                Long serviceID = ServiceTemplateUtil.getInstance().getParentService(templateId);
                HashMap locals = new HashMap();
                locals.put("SERVICEID", serviceID);
                SDPThreadLocal.set(locals);
                woFieldDetails = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(request, templateId, userType, woID.toString(), "view", woDO);
                request.setAttribute("isCatalogTemplate", "true");
            }
            else
            {
                woFieldDetails = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(request, templateId, userType, woID.toString(), "view", woDO);
            }
            request.setAttribute("woFieldDetails", woFieldDetails);

            // The description stays "" when there is no WorkOrderToDescription row.
            // FULLDESCRIPTION itself may be null, which is checked before the MS HTML comments are
            // stripped.
            if(woDO.containsTable("WorkOrderToDescription")){
                Row woDesc = woDO.getRow("WorkOrderToDescription");
                logger.log(Level.FINE, "description from WorkOrderToDescription");
                description = (String)woDesc.get("FULLDESCRIPTION");

            }


            // Both tables are required. Without them WOProp is not set and the result is false.
            if(woDO.containsTable("WorkOrder") && woDO.containsTable("WorkOrderStates"))
            {
                Row woRow=woDO.getRow("WorkOrder");
                reqID=(Long)woRow.get("REQUESTERID");
                oboID=(Long)woRow.get("OBOID");
                siteID=(Long)woRow.get("SITEID");
                title=(String)woRow.get("TITLE");

                completedTime=(Long)woRow.get("COMPLETEDTIME");
                timeSpentOnReq=(Long)woRow.get("TIMESPENTONREQ");
                respondedTime=(Long)woRow.get("RESPONDEDTIME");

                woHash.put("HASPROJECT",  woRow.get("HASPROJECT"));
                Boolean hasChange=(Boolean)woRow.get("HASCHANGE");
                Boolean hasCausedByChange=(Boolean)woRow.get("HASCAUSEDBYCHANGE");
                woHash.put("HASCHANGE",  hasChange);
                woHash.put("HASCAUSEDBYCHANGE",  hasCausedByChange);
                // Change permissions are looked up only when the request has a change or was
                // caused by one.
                if(hasChange || hasCausedByChange){
                    getChangeModulePerm(woHash, woID, hasChange, hasCausedByChange, false);
                }
                woHash.put("HASPROBLEM",  woRow.get("HASPROBLEM"));
                woHash.put("SURVEYSTATUS",  woRow.get("SURVEYSTATUS"));

                woHash.put("HASDRAFT",  woRow.get("HASDRAFT"));
                woHash.put("HASDEPENDENCY",  woRow.get("HASDEPENDENCY"));
                Row wosRow=woDO.getRow("WorkOrderStates");
                createdById=(Long)woRow.get("CREATEDBYID");

                closeAccepted = (String)wosRow.get("CLOSEACCEPTED");
                closeComment = (String)wosRow.get("CLOSE_COMMENTS");
                isOverDue = (Boolean)wosRow.get("ISOVERDUE");
                isFrOverDue = (Boolean)wosRow.get("IS_FR_OVERDUE");
                Long statusID = (Long)wosRow.get("STATUSID");
                woHash.put("WOSTATUSID", statusID);
                
                Integer editingStatus=(Integer)wosRow.get("EDITING_STATUS");
                // A null editing status is stored as 0, since Hashtable cannot hold null.
                if(editingStatus==null){
                    editingStatus=0;
                }
                woHash.put("EDITING_STATUS", editingStatus);

                Long editorId = (Long)wosRow.get("EDITORID");
                if(editorId!=null){
                    woHash.put("EDITORID", editorId);
                    String editorName=ServiceDeskUtil.getInstance().getUserName(editorId);
                    woHash.put("EDITORNAME", editorName);
                }
                
                Boolean notesAdded=(Boolean)wosRow.get("SHOWNOTESTOTECH");
                woHash.put("NOTES_ADDED", notesAdded);
                
                // The approval flag depends only on whether an approval status id is present, not
                // on its value.
                Boolean isRequestSentForApproval = (wosRow.get("APPR_STATUSID") != null );
                woHash.put("REQUEST_SENT_FOR_APPROVAL", isRequestSentForApproval);

                woHash.put("ISOVERDUE", isOverDue);
                woHash.put("IS_FR_OVERDUE", isFrOverDue);
                woHash.put("REQUESTERID", reqID);
                if(oboID != null) {
                    woHash.put("OBOID", oboID);
                    woHash.put("OBOUSERNAME", sdUtil.getUserName(oboID));
                }

                // put category if available
                if(wosRow.get("CATEGORYID") != null){
                    // When no category is set, the placeholder is the String "-1", while a set
                    // category keeps the column's own value.
                    woHash.put("CATEGORYID",  wosRow.get("CATEGORYID"));
                }
                else{
                    woHash.put("CATEGORYID",  "-1");
                }

                if(wosRow.get("OWNERID") != null)
                {
                    woHash.put("OWNERID", wosRow.get("OWNERID"));
                    woHash.put("OWNERNAME", sdUtil.getUserName((Long) wosRow.get("OWNERID")));
                }
                woHash.put("REQUESTERNAME", sdUtil.getUserName(reqID));

                String requesterPhone = "";
                // Only under an MSP license: the mobile number is preferred, and a null or empty
                // one falls back to the contact number. requester_status is set only when the
                // cached user carries AaaContactInfo.
                if(HdServiceDeskUtil.isMSPLicense()){
                    requesterPhone = sdUtil.getUserMobileNo(reqID);
                    if(requesterPhone != null && !requesterPhone.equals("")){
                        woHash.put("REQUESTERPHONE",  requesterPhone);
                    }else{
                        woHash.put("REQUESTERPHONE",   sdUtil.getUserContactNumber(reqID));
                    }
                    DataObject requesterDO = sdUtil.getUserFromLRUCache(reqID);
                    if(requesterDO != null && requesterDO.containsTable("AaaContactInfo")){
                        String requesterStatus = (String) requesterDO.getFirstValue("SDUser", "STATUS");
                        request.setAttribute("requester_status", requesterStatus);

                    }
                }
                checkAndAddIsVip(woHash,"ISVIPUSER",reqID);

                checkAndAddIsVip(woHash, "OBUSERISVIP", oboID);


                // A priority without a name is shown as "not assigned", with the string "NULL" in
                // place of its id.
                String priority = SDUtil.getPriorityName((Long)wosRow.get("PRIORITYID"),null);
                if(priority!=null){
                    woHash.put("PRIORITY",  priority );
                    woHash.put("PRIORITYID", (Long)wosRow.get("PRIORITYID"));
                }
                else{
                    woHash.put("PRIORITY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.notassigned"));
                    woHash.put("PRIORITYID","NULL");
                }
                // DUEBYTIME holds the time as a string only when it is above zero, otherwise "-".
                // For example 0 gives "-". DUEBYTIME_LONG always holds the raw value.
                String dueByTimeStr = "-";
                if((Long)woRow.get("DUEBYTIME") > 0){
                    dueByTimeStr = "" + (Long)woRow.get("DUEBYTIME");
                }
                woHash.put("DUEBYTIME",  dueByTimeStr);
                woHash.put("DUEBYTIME_LONG",  ((Long)woRow.get("DUEBYTIME")).longValue());

                // Completion and response details are only published when their times are above
                // zero, and TIMESPENTONREQ is formatted only for completed requests.
                if(completedTime > 0){
                    String completedTimeStr = completedTime.toString();
                    request.setAttribute("completed", "true");
                    woHash.put("COMPLETEDTIME",  completedTimeStr);
                    woHash.put("TIMESPENTONREQ",getDisplayTime(timeSpentOnReq));
                }
                if(respondedTime > 0){
                    String respondedTimeStr = respondedTime.toString();
                    request.setAttribute("responded", "true");
                    woHash.put("RESPONDEDTIME",  respondedTimeStr);
                }

                String site=null;
                String status=null;
                String workstationName=null;


                // A failed site lookup is only logged. site stays null, and the request is shown
                // with the "not assigned" site.
                try{
                    site=SDUtil.getSiteName(siteID,null);
                }catch(Exception e){
                    logger.log(Level.SEVERE,  " Exception while trying to get workorder properties ",e);
                }
                woHash.put("WORKORDERID",  woID.toString());
                if(description != null) {
                    description = StringUtil.getInstance().removeMSHtmlComment(description);
                }
                woHash.put("TITLE",  title);
                woHash.put("DESCRIPTION",  description );

                if(site != null) {
                    woHash.put("SITE",  site);
                    woHash.put("SITEID",  siteID);
                }
                else{
                    woHash.put("SITE",  ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.notassigned"));
                    woHash.put("SITEID",  "NULL");
                }

                status=SDUtil.getStatusInternalName(statusID,null);
                woHash.put("STATUS",  status);
                request.setAttribute("WOStatusID",statusID);  
                // A pending status reports "Open", with reqHold set from the status's stop-clock
                // flag. An internal name of "Resolved" reports "Resolved", and every other status
                // reports "Closed". reqHold is only set for pending statuses.
                if(status!=null){
                    Long statID = statusID;
                    if(sdUtil.getIsPending(statID)){
                        request.setAttribute("reqStatus", "Open");

                        if(sdUtil.getStatusStopClock(statID)){
                            request.setAttribute("reqHold", "hold");
                        }else{
                            request.setAttribute("reqHold", "unhold");
                        }

                    }else if("Resolved".equalsIgnoreCase(SDUtil.getStatusInternalName(statusID,null))){
                        request.setAttribute("reqStatus", "Resolved");

                    }else{
                        request.setAttribute("reqStatus", "Closed");
                    }


                    if("closed".equalsIgnoreCase(status)){

                        // The literal text "null" counts as missing, the same as a null or empty
                        // value.
                        if(closeAccepted == null || closeAccepted.equals("null") || closeAccepted.equals("")){
                            closeAccepted = "No";
                        }
                        if(closeComment == null || closeComment.equals("null") || closeComment.equals("")){
                            closeComment = "N/A";
                        }
                        woHash.put("CLOSE_COMMENTS_ENABLED", isCloseConfirmationEnabled());
                        // The defaulting just above leaves closeAccepted non-empty, so
                        // substring(0,1) cannot fail here. The value is shown with a leading
                        // capital and the rest in lower case, so "YES" becomes "Yes" and "no"
                        // becomes "No".
                        woHash.put("CLOSEACCEPTED",closeAccepted.substring(0,1).toUpperCase().concat(closeAccepted.substring(1).toLowerCase()));
                        woHash.put("CLOSE_COMMENTS",closeComment);

                    }

                }
                Long apprStatusID = (Long) wosRow.get("APPR_STATUSID");
                if(apprStatusID != null){
                    woHash.put("APPRSTATUSID", apprStatusID);
                    String apprStatusName = MultiLevelApprovalUtil.getApprStatusName(apprStatusID, "None");//No I18N
                    woHash.put("APPRSTATUSNAME", apprStatusName);
                }

                // Only "AllReplies" switches to all replies. Any other value, or none, shows
                // requester replies.
                if(converMode != null && converMode.equals("AllReplies"))
                {
                    reqReplies = false;
                    request.setAttribute("converMode","AllReplies");
                }
                else
                {
                    request.setAttribute("converMode","ReqReplies");
                }
                TreeMap converDetails = getConversationDetails(woID,reqReplies,isTech);
                // CONDETAILS is only set when there are conversations, so its absence means none.
                // ISCONV is always "false" here.
                if(converDetails.size() >0)
                {
                    request.setAttribute("CONDETAILS",converDetails);
                }
                request.setAttribute("ISCONV",isConv);


                //Linked request details
                Boolean hasLinkedRequests=(Boolean)wosRow.get("HASLINKEDREQUEST");
                woHash.put("HASLINKEDREQUEST", hasLinkedRequests);
                Long linkedToRequest=(Long)wosRow.get("LINKEDWORKORDERID");
                String linkComments=(String)wosRow.get("LINKCOMMENTS");
                // Link comments are kept only together with a linked work order id.
                if(linkedToRequest!=null){
                    woHash.put("LINKEDWORKORDERID", linkedToRequest);
                    if(linkComments!=null) {
                        woHash.put("LINKCOMMENTS", linkComments);
                    }
                }
                woHash.put("IS_CATALOG_TEMPLATE", woRow.get("IS_CATALOG_TEMPLATE"));
                woHash.put("TEMPLATEID", woRow.get("TEMPLATEID"));
                if(woRow.get("RECOMMEND_TEMPLATEID")!= null){
                    woHash.put("RECOMMEND_TEMPLATEID", woRow.get("RECOMMEND_TEMPLATEID"));
                }
                
                // The recommended-template option needs all three conditions: the ModifyRequests
                // role, a requester modify check that returns 1, and catalog templates available
                // for this request.
                if(HdServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests") && HdServiceDeskUtil.getInstance().allowedToModifyRequest(reqID, "Requester", woDO, false).equals(1L) && ServiceCatalogUtil.getInstance().hasTemplatesForUser(woDO)) // No I18N
                {
                    woHash.put("SHOW_RECOMMEND_TEMPLATE", "true");
                }
                Boolean enableInstall = WOTemplateUtil.getInstance().isSwInstallEnabled((Long) woRow.get("TEMPLATEID"));
                // The install and script flags come from the template only for catalog templates.
                // Every other request gets FALSE, even though both lookups still run.
                if(((Boolean) woRow.get("IS_CATALOG_TEMPLATE")).booleanValue())
                {
                    woHash.put("ENABLE_INSTALL", enableInstall);
                }
                else
                {
                    woHash.put("ENABLE_INSTALL", Boolean.FALSE);
                }
                Boolean runScript = WOTemplateUtil.getInstance().isRunScriptEnabled((Long) woRow.get("TEMPLATEID"));
                if(((Boolean) woRow.get("IS_CATALOG_TEMPLATE")).booleanValue())
                {
                    woHash.put("ENABLE_SCRIPT", runScript);
                }
                else
                {
                    woHash.put("ENABLE_SCRIPT", Boolean.FALSE);
                }
                
                Boolean isFCR = (Boolean)wosRow.get("ISFCR");
                woHash.put("ISFCR", isFCR);
            
                woHash=getQueueDetails(woDO, woHash,request);
                
                woHash = getRecipientDetails(woHash, woID);
                // Sign-off details are added only for MSP or SCP setups with sign-off enabled.
                if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.getInstance().isSignoffEnabled())
                {
                    getSignoffDetails(woHash, woID,false);
                }

                request.setAttribute("WOProp", woHash);
            }else{
                logger.log(Level.FINE,"no entry in tables WORKORDER and WORKORDERSTATES for WORKORDERID:{0} Returning false",woID);
                result=false;
            }

        }
        catch(Exception e)
        {
            result=false;
            logger.log(Level.SEVERE, " Exception while trying to get WorkOrder "+woID+" for view operation",e);
        }
        request.setAttribute("woID",woID );
        request.setAttribute("viewMode","viewMode" );

        return(result);
    }
    /**
     * Populates the WorkOrder Resolution fields depending on the values stored in the corresponding persistent bean.
     * @param request an http request object.
     * @return boolean value
     */
    public boolean setReqResolutionForm(Long woID, HttpServletRequest request) throws Exception{
        // Always returns true. canEditRequest is set to "false" only when the request may not be
        // edited. resolutionProps is set only when at least one of resolution, update time or
        // resolver exists.
        boolean retval = true;
        Hashtable resolutionHash = new Hashtable();
        HashMap<String, List<String>> reqTablesList = new HashMap<String, List<String>>();
        reqTablesList.put("WorkOrderStates", Arrays.asList("STATUSID"));
        reqTablesList.put("RequestResolution", Arrays.asList("ATTACHMENTID", "LASTUPDATEDTIME", "RESOLUTION"));
        reqTablesList.put("RequestResolver", Arrays.asList("TECHNICIANID"));
        DataObject woDO = getWorkOrderDO(woID, reqTablesList);

        if(!isEditableIfClosed(woDO)){
            request.setAttribute("canEditRequest", "false");
        }
        if(woDO.containsTable("RequestResolution"))
        {
            String resolution=(String)woDO.getFirstValue("RequestResolution","RESOLUTION");
            Long updatedTime=(Long)woDO.getFirstValue("RequestResolution","LASTUPDATEDTIME");
            if(resolution!=null)
            {
                resolutionHash.put("RESOLUTION",resolution);
            }
            if(updatedTime!=null)
            {
                resolutionHash.put("LASTUPDATEDTIME",updatedTime);
            }
        }
        if(woDO.containsTable("RequestResolver"))
        {
            Long resolver=(Long)woDO.getFirstValue("RequestResolver","TECHNICIANID");
            if(resolver!=null)
            {
                resolutionHash.put("RESOLVER",resolver);
            }
        }
        if(!resolutionHash.isEmpty())
        {
            logger.log(Level.FINE, " Resolution Hashtable : {0}", resolutionHash);
            request.setAttribute("resolutionProps",resolutionHash);
        }
        return retval;
    }
    
    /**
     * Loads the request's history rows joined to their diff rows on HISTORYID. A failed fetch
     * returns false and leaves requestHistory unset.
     */
    public boolean setReqHistory(Long woID,HttpServletRequest request) throws Exception
    {
        String tableName="WorkOrderHistory";
        String idColumn= "HISTORYID";
        String diffTableName="WorkOrderHistoryDiff";
        SelectQueryImpl sqImpl=new SelectQueryImpl(Table.getTable(tableName));
        sqImpl.addSelectColumn(Column.getColumn(tableName, "*"));
        sqImpl.addSelectColumn(Column.getColumn(diffTableName, "*"));
        Criteria cHis=new Criteria(Column.getColumn(tableName, "WORKORDERID"), woID,0);
        sqImpl.setCriteria(cHis);
        SortColumn historyOrder = new SortColumn(Column.getColumn(tableName, "OPERATIONTIME"), true);
        // When sorting is enabled, isReverse "1" gives ascending order and any other value gives
        // descending. With no parameter, the stored preference decides. With sorting disabled the
        // order is always ascending and isReverse is not set.
        if(ServiceDeskUtil.IS_WOHISTORY_SORT_ENABLED){
        	boolean isAscending=false;
        	if(request.getParameter("isReverse")!=null){
        		if(request.getParameter("isReverse").equals("1")){
        			isAscending=true;
        		}else{
        			isAscending=false;
        		}
        	}else{
        		isAscending=historyIsAscending();
        	}
        	request.setAttribute("isReverse", isAscending);
        	historyOrder= new SortColumn(Column.getColumn(tableName, "OPERATIONTIME"), isAscending);
        }
        sqImpl.addSortColumn(historyOrder);
        String[] baseColumns = {idColumn};
        Join j=new Join(tableName, diffTableName, baseColumns, baseColumns, 1);
        sqImpl.addJoin(j);
        // This is added after the OPERATIONTIME sort, so it only orders history entries that share
        // the same operation time, always by ascending HISTORYID.
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("WorkOrderHistory", "HISTORYID"), true));
        DataObject woHisDO = null;
    	try {
			woHisDO = DataAccessUtil.getInstance().get(sqImpl);
		} catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occuered fetching history for {0}", woID);
            e.printStackTrace();
            return false;
		}
            logger.log(Level.FINE, "History Data obtained for the Request Id {0} is : {1}", new Object[] {woID, woHisDO});

		request.setAttribute("requestHistory",woHisDO);

        return true;
    }

    /*
     * Puts the group (queue) id and name of the request into woHash, or the
     * "not assigned" values when the request has no group.
     */
    private Hashtable getQueueDetails(DataObject woDO, Hashtable woHash, HttpServletRequest request)  throws Exception{

        // Without a queue row, GROUPID is the String "0" and GROUPNAME is the localized "not
        // assigned" text.
        if(woDO.containsTable("WorkOrder_Queue")){

            Long groupID = (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
            String name = (String)DBUtilities.getInstance().getResultObject("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupID, 0), "QUEUENAME");
            woHash.put("GROUPID", groupID);
            woHash.put("GROUPNAME", name);

        }else{
            woHash.put("GROUPID", "0");
            woHash.put("GROUPNAME", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.notassigned"));
        }

        return woHash;
    }

    /**
     * Gets the conversation details of the request through ConversationUtil.
     * @param woID workorder id
     * @param reqReplies boolean
     * @return TreeMap returns TreeMap object with conversation details
     */
    public  TreeMap getConversationDetails(Long woID, boolean reqReplies)  throws Exception{
        // This overload always fetches the conversation as a non-technician.
        return getConversationDetails(woID, reqReplies, false);
    }
    
    public  TreeMap getConversationDetails(Long woID, boolean reqReplies, boolean isTech)  throws Exception{ 
    	return ConversationUtil.getInstance().getConversationDetails(woID, reqReplies, isTech);
    }

    public String replaceCloseKeyForTech(String urlString, Long woID){
        return replaceCloseKeyForTech(urlString, woID, false);
    }
    
    /**
     * Only technicians, or a system user, viewing a request they did not raise get a changed URL.
     * Without an ENCRYPTEDURLID the KEY value is replaced; with one, the dcID parameter is
     * prefixed. Any exception, or a missing WorkOrder row, leaves the URL as it stood.
     */
    public String replaceCloseKeyForTech(String urlString, Long woID, boolean isSystemUser)
    {
        try{
            Long loggedInUserId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
            if(isSystemUser || HdServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserId)){
                Row woRow = getRequestRow("WorkOrder", woID);//No I18N
                if(woRow != null)
                {
                    Long requesterId = (Long)woRow.get("REQUESTERID");//No I18N
                    if(!requesterId.equals(loggedInUserId))
                    {
                        Long authKey = (Long)woRow.get("CLOSEAUTHKEY");//No I18N
                        Long urlID = (Long)woRow.get("ENCRYPTEDURLID");//No I18N
                        if(urlID == null)
                        {
                            // replaceAll treats the first argument as a regular expression. The
                            // key is a Long, so its digits match literally.
                            urlString = urlString.replaceAll("KEY="+authKey, "KEY=123456789");//No I18N
                        }
                        else
                        {
                            urlString = urlString.replaceAll("dcID=", "dcID=acnkrt");
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return urlString;

    }
    
    public DataObject getWorkOrderDOforID(Long woID)  throws Exception{
        return getWorkOrderPersonality(woID);
    }

}
