/*
 * Renders the request list-view table. Header and cell values become HTML fragments (icons,
 * tooltips, links, inline-edit wrappers), written into each context's rendered-attribute map under
 * keys such as VALUE, LINK, LINK_ATTR and CSSCLASS. checkIfColumnRendererable runs init and
 * initCellRendering, which fill the approval-status map, the UDF alias map and the user type that
 * later calls read. renderHeader collects the page's WOIDs once per HTTP request and bulk-loads
 * per-column maps for tasks, dependencies, descriptions, link comments and on-hold schedules;
 * renderCell looks these maps up by WOID, and only renderHeader fills them. getDueByTime,
 * constructTimeDiff, isNearByDueByTime and getOverDueMessage turn SLA timestamps into due-in or
 * delayed-by text for the SLA and status columns.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Instances carry per-table state in the fields below. Each time renderHeader renders one of the
 * matching column headers, it replaces that column's WOID-keyed map, so cells read the data loaded
 * by the most recent header for their column.
 */
public class WorkOrderColumnTransformer extends SDDefaultTransformer
{

    private static Logger logger =Logger.getLogger(WorkOrderColumnTransformer.class.getName());
    /**
     * Maps UDF column aliases to display names. It stays null until init() succeeds, and
     * renderHeader and checkIfColumnRendererable both read it.
     */
    private HashMap udfAliases;
    /**
     * Maps an approval status id to its stored label. renderCell compares that label with fixed
     * English words to pick a localized tooltip.
     */
    private HashMap apprStMap;
    /**
     * Set in initCellRendering and compared case-insensitively with "technician" and "Requester"
     * to hide columns and to gate technician-only icons.
     */
    private String userType = null;
    /**
     * Collects the WOIDs of catalog-template rows while Title cells render, and is republished as
     * the request attribute "serviceReqIds" after each one. Nothing in this class clears it.
     */
    private ArrayList<Long> serviceReqIds = new ArrayList<Long>();
    /**
     * WOIDs of the table rows in row order. It is shared between headers of the same HTTP request
     * through the request attribute ACC_IDS.
     */
    private ArrayList requestIds = new ArrayList();
    /**
     * WOID to a Long[] of task counts from getTasksForRequests, read by TASKS cells. The meaning
     * of each array index is shown where renderCell unpacks it.
     */
    private HashMap requestIdHash = new HashMap();
    /**
     * WOID to a Boolean. A present key means the request has dependencies, and true means some of
     * them are still pending.
     */
    private HashMap depRequestHash = new HashMap();
    /**
     * WOID to description text, used only in the Title cell tooltip. Rows missing from the map
     * show an empty description.
     */
    private HashMap<Long,String> requestDescHash = new HashMap();
    /**
     * WOID to a map whose "link_comments" entry feeds the linked-to tooltip in HASLINKEDREQUEST
     * cells.
     */
    private HashMap<Long, HashMap> linkCommentsHash = new HashMap<>();
    /**
     * WOID to a JSON object whose CHANGESTATUSID, SCHEDULEDTIMEINFORMAT and USERID fields build
     * the on-hold schedule tooltip in Status cells.
     */
    private HashMap<Long,JSONObject> onHoldSchedulerHash=new HashMap<>();
    private static XSSEncoder xssEncoder = XSSEncoder.getInstance();
    
    /**
     * Ignores the context and always points the inherited themeDir at one fixed theme path.
     */
    public void setThemeDir(TransformerContext context) throws Exception
    {
       themeDir="/themes/sd";
    }
    
    /**
     * Synchronized so concurrent calls do not interleave the two assignments. Any exception is
     * logged at INFO and swallowed, which leaves both maps as they were, and that is null if the
     * first call fails.
     */
    private synchronized void init(){
        try{
            apprStMap = ApprovalUtil.getApprStatusMap();
            udfAliases=WorkOrderUtil.getInstance().getUDFAliasesMap(false);
        }catch(Exception udfexp){
            logger.log(Level.INFO,"Exception occured while getting an instance of workorderutil"+udfexp);
        }
    }
    
    /**
     * Runs the parent setup first, then caches the user type. checkIfColumnRendererable calls this
     * before its checks so userType is already set when they compare it.
     */
    public void initCellRendering(TransformerContext context) throws Exception
    {
        super.initCellRendering(context);
        userType = HdServiceDeskUtil.getInstance().getUserType();
    }
    
    public void renderHeader(TransformerContext tableContext)
    {
        super.renderHeader(tableContext);
        
        try{
            String propName = tableContext.getPropertyName();
            HttpServletRequest request = tableContext.getViewContext().getRequest();
            SDResourceBundle bnd=new SDResourceBundle(request);
            // When the context has no property name, the column alias from the
            // ACColumnConfiguration row serves as the key for every check below.
            if (propName == null) 
            {
                propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
            }
            String dispName = tableContext.getDisplayName();

            // Any alias containing "UDF" takes its header text from the alias map, HTML-encoded.
            // When no alias exists, the default display name stays.
            if (propName.indexOf("UDF") >= 0)
            {
                dispName = (String)udfAliases.get(propName);
                if(dispName!=null)
                    ((DefaultTransformerContext) tableContext).setDisplayName( xssEncoder.encodeHTML(dispName));
            }
            else
            {
                // For other columns the display name is treated as a resource key. A missing key
                // is logged at FINE and the header keeps the unlocalized name.
                try {
                    ((DefaultTransformerContext) tableContext).setDisplayName(bnd.getString(dispName));
                }
                catch(Exception ex){
                   logger.log(Level.FINE, "Error !!!. Table header value not found for key - " + dispName);
                }
            }

            // VALUE starts as the resolved display name. The checks below overwrite it for
            // icon-only columns and append to it for TOTAL_COST.
            tableContext.getRenderedAttributes().put("VALUE", tableContext.getDisplayName());

            // Icon-only columns get a 16-pixel spacer image instead of text, so their header stays
            // blank but keeps its width.
            if ("SHOWNOTESTOTECH".equals(propName) || "NOTIFICATIONSTATUS".equals(propName) || "EditWorkOrder".equals(propName) || "APPR_STATUSID".equals(propName)) 
            {
                    tableContext.getRenderedAttributes().put("VALUE", "<img src=\"/images/spacer.gif\" width=\"16\" height=\"1\" alt=\"spacer\">");
            }
            // These are the columns whose cells need bulk lookups. The WOID list is built here
            // first, then exactly one map is loaded, depending on which header this is.
            if ("TASKS".equals(propName) || "TITLE".equalsIgnoreCase(propName) || "HASLINKEDREQUEST".equalsIgnoreCase(propName) || "Status".equalsIgnoreCase(propName) || "STATUSNAME".equalsIgnoreCase(propName) || "DEPENDENCY".equals(propName)) 
            {
                if ("TASKS".equals(propName)) 
                {
                    tableContext.getRenderedAttributes().put("VALUE", "<img src=\"/images/spacer.gif\" width=\"16\" height=\"1\" alt=\"spacer\">");
                }

                CVTableModelImpl tableImpl = (CVTableModelImpl) ((TableViewModel) tableContext.getViewContext().getViewModel()).getTableModel();
                
                int rowCount = tableImpl.getRowCount();
                int colCount = tableImpl.getColumnCount();
                // The first such header in an HTTP request scans the table and stores the list.
                // Later headers of the same request reuse that stored list, so the scan runs once
                // per request.
                if (request.getAttribute("ACC_IDS") == null) 
                {
                    requestIds = new ArrayList();
                    // Index 4 is used when no column is named WOID. When a match is found, the
                    // loop stops at the first one.
                    int woidPosition = 4;
                    for (int i = 0; i < colCount; i++) 
                    {
                        String colName = tableImpl.getColumnName(i);
                        if ("WOID".equals(colName)) 
                        {
                            woidPosition = i;
                            break;
                        }
                    }
                    logger.log(Level.FINE, "Row count is : {0}", rowCount);
                    if(rowCount>0){
                        for (int i = 0; i < rowCount; i++) 
                        {
                            tableImpl.getRow(i);
                            Object obj1 = tableImpl.getValueAt(i, woidPosition);
                            logger.log(Level.FINE, " workorder at row  {0} is {1}", new Object[]{i, obj1});
                            requestIds.add(obj1);
                        }
                    }
                    request.setAttribute("ACC_IDS", requestIds);
                }
                else
                {
                    requestIds = (ArrayList) request.getAttribute("ACC_IDS");
                }
               // With zero rows no lookup runs, and the maps keep whatever an earlier header left
               // in them.
               if(rowCount>0){
                    if ("TASKS".equals(propName) ) 
                    {
                        requestIdHash = WorkOrderUtil.getInstance().getTasksForRequests(requestIds);
                    } 
                    else if("DEPENDENCY".equals(propName))
                    {
                        depRequestHash = RequestDependencyUtil.getInstance().getDependencyReqDetails(requestIds);
                    }
                    else if("TITLE".equalsIgnoreCase(propName))
                    {
                        requestDescHash=getDescriptionForRequestIDs(requestIds);
                    }
                    else if("HASLINKEDREQUEST".equalsIgnoreCase(propName))
                    {
                    	linkCommentsHash=WorkOrderUtil.getInstance().getLinkCommentsForListView(requestIds);
                    }
                    else if(propName.equalsIgnoreCase("Status") || propName.equalsIgnoreCase("STATUSNAME")){
                        onHoldSchedulerHash=WorkOrderUtil.getInstance().getOnHoldSchedule(requestIds);
                    }
               }
                 
            }
            // This runs after the display-name step, so the HASLINKEDREQUEST header always ends as
            // a spacer carrying the associatedlink-search class.
            if ("HASLINKEDREQUEST".equalsIgnoreCase(propName) ) {
                tableContext.getRenderedAttributes().put("VALUE", "<img src=\"/images/spacer.gif\" class=\"associatedlink-search\" width=\"16\" height=\"1\">");
        	}
            // Appends the encoded default currency in parentheses to the header already in VALUE.
            // For example, "Cost" becomes "Cost (" + currency + ")".
            if("TOTAL_COST".equalsIgnoreCase(propName)) {
                String displayStr = String.valueOf(tableContext.getRenderedAttributes().get("VALUE")) +" ("+ XSSEncoder.getInstance().encodeHTML(ServiceDeskUtil.getInstance().getDefaultCurrency())+")";
                tableContext.getRenderedAttributes().put("VALUE",displayStr);
            }
        }
        catch(Exception ex){
            logger.log(Level.INFO, " Exception occurs while rendering headers of listview : {0}" , ex.getMessage());
        }
    }

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        HashMap columnProperties = tableContext.getRenderedAttributes();
        String propName = tableContext.getPropertyName();
        SDResourceBundle bnd = new SDResourceBundle(request);
        String apprTitle ="";
       
        // trashCheck defaults to "notrash" and becomes the viewName state parameter when present.
        // Later code only compares it with "TRASH" and "UNAPPROVED".
        String trashCheck = "notrash";
        if (tableContext.getViewContext().getStateParameter("viewName") != null) {
            trashCheck = tableContext.getViewContext().getStateParameter("viewName").toString();
        }
        
        boolean isUnknownRequestView = false;
        
        // When isMSPOrSCP and unapproved requesters are both enabled, the "UNAPPROVED" view is
        // treated as "TRASH", which suppresses links and editing icons below. isUnknownRequestView
        // records this so the Title tooltip can skip the deletion-history lookup.
        if ( ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled() && "UNAPPROVED".equals(trashCheck) ) {
            isUnknownRequestView = true;
            trashCheck = "TRASH";
        }
        
        if (propName == null) 
        {
            propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        logger.log(Level.FINE, "renderCell >>> propName is "+propName);
        // A positive approval status id produces an image with class APPR_<id> (an id of 3 gives
        // APPR_3) plus a localized tooltip. A null or non-positive id gives "&nbsp;" without
        // calling the parent renderer.
        if("APPR_STATUSID".equals(propName)){

            Long apprStatusId = (Long)tableContext.getAssociatedPropertyValue("APPR_STATUSID");

            if(apprStatusId != null && apprStatusId >0){
                String appmsg=(String) apprStMap.get(apprStatusId);
                // Pending clarification is matched by status id, and the other three states are
                // matched by stored label. Any other label is used as the raw tooltip text, and a
                // null label means no title attribute is written.
                if("Pending Approval".equalsIgnoreCase(appmsg)){
                    appmsg=bnd.getString("sdp.request.listview.help.pending");
                }else if(MultiLevelApprovalUtil.pending_clarification.equals(apprStatusId)){
                    appmsg=bnd.getString("sdp.request.listview.help.pendingclarification");
                }else if("Approved".equalsIgnoreCase(appmsg)){
                    appmsg=bnd.getString("sdp.request.listview.help.approved");
                }else if("Denied".equalsIgnoreCase(appmsg)){
                    appmsg=bnd.getString("sdp.request.listview.help.rejected");
                }
                if(appmsg!= null){
                    apprTitle="title='"+appmsg+"'";
                }
                super.renderCell(tableContext);
                columnProperties.put("VALUE","<img class='APPR_"+apprStatusId+"' src='/images/spacer.gif' rel='uitip' "+apprTitle+">");
            }else{
                columnProperties.put("VALUE", "&nbsp;");
            }
        }
        else if("NOTIFICATIONSTATUS".equals(propName))
        {

            // "TECH_REPLY" shows a conversation icon whose element id is view_conversation_<WOID>;
            // any other value, including null, shows the no-conversation icon. VALUE is left empty
            // because the icon comes from the CSS class in LINK_ATTR.
            String hasReply = (String) tableContext.getAssociatedPropertyValue("NOTIFICATIONSTATUS");
            String woId = tableContext.getAssociatedPropertyValue("WOID").toString();

            if (hasReply != null &&  hasReply.equals("TECH_REPLY")) {
                super.renderCell(tableContext);
                String convTitle = bnd.getString("sdp.requests.listview.notifications.viewconv.title");
                // Double quotes and apostrophes in the localized text are replaced, because the
                // text is placed inside a single-quoted title attribute.
                convTitle = convTitle.replaceAll("\"","&quot;");
                convTitle = convTitle.replaceAll("'","&rsquo;");
                columnProperties.put("LINK_ATTR", "title='"+convTitle+"' rel='uitip' class='tc-out-conv' id='view_conversation_"+woId+"'");
                columnProperties.put("VALUE", "");
            } else {
                String noReplyIconTitle = bnd.getString("sdp.requests.listview.notifications.noconv.title");
                noReplyIconTitle = noReplyIconTitle.replaceAll("\"","&quot;");
                noReplyIconTitle = noReplyIconTitle.replaceAll("'","&rsquo;");
                columnProperties.put("LINK_ATTR", "title='"+noReplyIconTitle+"' rel='uitip' class='tc-out-noconv'");
                columnProperties.put("VALUE", "");
            }
            
        } 
        else if ("TASKS".equalsIgnoreCase(propName) ) 
            {
            
                // Reads the task counts that the TASKS header loaded. A WOID with no entry shows
                // the "no task" icon, or an empty span in trash views.
                Long woId = (Long) tableContext.getAssociatedPropertyValue("WOID");
                Long[] tasks = (Long[]) requestIdHash.get(woId);
            
                if (tasks != null) 
                {
                    String title = "";
                    // Index 0 holds pending tasks, 1 closed, 2 pendingOwner and 3 closedOwner, and
                    // total is pending plus closed. For example, {2,3,1,0} gives total 5 with
                    // total, pending, completed and pendingowner lines, and zero counts add no
                    // line.
                    Long pending = tasks[0];
                    Long closed = tasks[1];
                    Long total = pending + closed;
                    if (total > 0) 
                    {
                        title += bnd.getString("sdp.request.listview.tasks.total", new Object[] {total}) + "<br>";
                    }

                    if (pending > 0) 
                    {
                        title += bnd.getString("sdp.request.listview.tasks.pending", new Object[] {pending}) + "<br>";
                    }

                    if (closed > 0) 
                    {
                        title += bnd.getString("sdp.request.listview.tasks.completed", new Object[] {closed}) + "<br>";
                    }

                    Long pendingOwner = tasks[2];
                    if (pendingOwner > 0) 
                    {
                        title += bnd.getString("sdp.request.listview.tasks.pendingowner", new Object[] {pendingOwner}) + "<br>";
                    }

                    Long closedOwner = tasks[3];
                    if (closedOwner > 0) 
                    {
                        title += bnd.getString("sdp.request.listview.tasks.completedowner", new Object[] {closedOwner});
                    }

                    // Icon priority is pendingOwner, then pending, then completed. The initial
                    // "tc-task" is always replaced, so {2,3,1,0} gives tc-task-p-t and {0,3,0,0}
                    // gives tc-task-c.
                    String iconClass = "tc-task";
                    if (pendingOwner > 0) {
                        iconClass = "tc-task-p-t";
                    }else if (pending > 0) {
                        iconClass = "tc-task-p";
                    } else {
                        iconClass = "tc-task-c";
                    }

                    // In trash views this branch writes nothing to the map, so the cell shows no
                    // task link.
                    if (!trashCheck.equals("TRASH")) 
                    {
                        int height = 450;
                        if (total == 1) {
                            height = 350;
                        }

                        columnProperties.put("VALUE", "");
                        columnProperties.put("LINK", "/");
                        columnProperties.put("LINK_ATTR", "title ='" + title + "' rel='uitip' mode_html='true' class='" + iconClass + "'");
                    }
                }  else
                {
                    String title = bnd.getString("sdp.request.listview.tasks.notask");
                    if (!trashCheck.equals("TRASH")) 
                    {
                        columnProperties.put("VALUE", "<span title ='" + title + "' rel='uitip' class='tc-task'></span>");
                    } 
                    else 
                    {
                        columnProperties.put("VALUE", "<span ></span>");
                    }
                }
            } 
            else if ("DEPENDENCY".equalsIgnoreCase(propName)) 
            {
                 Long woId = (Long) tableContext.getAssociatedPropertyValue("WOID");
                 String title = "";
                 // A present WOID key means the request has dependencies. The link carries the
                 // ShowRequestDependencies action with the WOID, and a true value switches to the
                 // pending icon and title.
                 if(depRequestHash.containsKey(woId) && !trashCheck.equals("TRASH"))
                 {
                    String iconClass = "dependency-completed";
                    title = bnd.getString("sdp.requests.listview.dependency.completed");
                    Boolean hasPendingDepRequests = (Boolean)depRequestHash.get(woId);
                    if(hasPendingDepRequests)
                    {
                        iconClass = "dependency-pending";
                        title = bnd.getString("sdp.requests.listview.dependency.pending");
                    }
                    
                    columnProperties.put("VALUE","<span rel='uitip' title ='"+title+"' class='"+iconClass+"'></span>");
                    columnProperties.put("LINK_ATTR", "data-action-name='ShowRequestDependencies' class='' data-entity-id="+tableContext.getAssociatedPropertyValue("WOID")+" ");
                    columnProperties.put("LINK","/");
                 }
                 else
                 {
                     // Requests with no dependencies get a faded icon. In trash views every
                     // request gets an empty span, even one that has dependencies.
                     title = bnd.getString("sdp.requests.listview.dependency.nodependents");
                     if (!trashCheck.equals("TRASH")) {
                         columnProperties.put("VALUE","<span rel='uitip' title ='"+title+"' class='reqdependency opac5'></span>");
                     } else {
                         columnProperties.put("VALUE","<span></span>");
                     }
                     
                 }
            }
        	else if ("SHOWNOTESTOTECH".equals(propName)) {
        		// The icon class depends only on whether notes exist. The tooltip becomes the
        		// fixed "View Notes " text in trash views and when the ISARCHIVE state parameter
        		// is "true".
        		Boolean hasNotes = (Boolean) tableContext.getAssociatedPropertyValue("SHOWNOTESTOTECH");
                String addNotesTitle = bnd.getString("sdp.requests.note.viewaddnote");
            	if (trashCheck.equals("TRASH") || "true".equals(tableContext.getViewContext().getStateParameter("ISARCHIVE"))) {
            		addNotesTitle = "View Notes ";
            	}
            	addNotesTitle = addNotesTitle.replaceAll("\"","&quot;");
                addNotesTitle = addNotesTitle.replaceAll("'","&rsquo;");
                String isNotesEditable = "yes";
                if (trashCheck.equals("TRASH")) {
                    isNotesEditable = "no";
                }
                if (hasNotes) {
                	super.renderCell(tableContext);
                	columnProperties.put("VALUE", "");
                    columnProperties.put("LINK_ATTR", "title ='" + addNotesTitle + "'  rel='uitip' class='tc-notes'");
                } else {
                	super.renderCell(tableContext);
                	columnProperties.put("VALUE", "");
                    columnProperties.put("LINK_ATTR", "title ='" + addNotesTitle + "'  rel='uitip' class='tc-nonotes'");
                }
            } else if(propName.indexOf("UDF_DOUBLE") >= 0) {
                Double value=(Double)tableContext.getAssociatedPropertyValue(propName);
                if(value != null) {
                	super.renderCell(tableContext);
                    String data = value.toString();
                    columnProperties.put("VALUE", data);
                }
            }
            else if("PROJECTID".equals(propName)){
                Long projectId = (Long) tableContext.getAssociatedPropertyValue("PROJECTID");
                if(projectId != null ){
                    if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(tableContext.getRequest(),"ViewRequests") && ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewProject", projectId, null, null) && projectId!=null && !trashCheck.equals("TRASH")){
                           columnProperties.put("VALUE", constructProjectTitle(tableContext, projectId));
                    }
                }else{
                       columnProperties.put("VALUE", "-");
                }
            }
            else {
        	
        	// Every column not handled above gets default rendering first. The per-column steps
        	// below may then overwrite VALUE, LINK_ATTR or CSSCLASS.
        	super.renderCell(tableContext);
        	Boolean isRead = (Boolean) tableContext.getAssociatedPropertyValue("ISREAD");
        	// Unread rows owned by the current user, or with no owner, get the "sb" class appended
        	// to the existing CSS class, so "x" becomes "x  sb". An empty class becomes just "sb".
        	if(isRead != null && !isRead)
        	{
        		Long ownerId = (Long) tableContext.getAssociatedPropertyValue("OWNERID");
                                        
        		Long currentUserId = HdServiceDeskUtil.getInstance().getUserId();
        		if ((currentUserId != null && currentUserId.equals(ownerId)) || ownerId == null) {
                    String cssClass = (String) columnProperties.get("CSSCLASS");
                    if(cssClass != null && !cssClass.trim().equals("")) {
                        cssClass += "  sb";
                    } else {
                        cssClass = "sb";
                    }
                    columnProperties.put("CSSCLASS",cssClass);
        		}
            }
        if(propName.equals("EditWorkOrder"))
        {
            String editWOTitle = bnd.getString("sdp.requests.newrequest.editrequest");
            editWOTitle = editWOTitle.replaceAll("\"","&quot;");
            editWOTitle = editWOTitle.replaceAll("'","&rsquo;");
            // Trash views clear the link attributes, so the edit icon is not drawn.
            if (!trashCheck.equals("TRASH")) {
            	columnProperties.put("LINK_ATTR", "title='"+editWOTitle+"' noheader='false'  rel='uitip' class='tc-edit'");
            	} else {
                	columnProperties.put("LINK_ATTR", "");
            }
        }
        else if(propName.equals("TemplateType"))
        {
            String templateTypeTitle;
            String templateTypeClass;

            // The Boolean selects the service-request icon when true and the incident icon when
            // false.
            Boolean isCatalogTemplate = (Boolean) tableContext.getAssociatedPropertyValue("TemplateType");

            if (isCatalogTemplate) {
                templateTypeTitle = bnd.getString("sdp.home.ssp.templates.tooltip.servicerequest");
                templateTypeClass = "req-sprite service-req-icon";
            } else {
                templateTypeTitle = bnd.getString("sdp.requests.view.incidentrequest");
                templateTypeClass = "req-sprite incident-req-icon";
            }
           columnProperties.put("VALUE", "<span title='" + templateTypeTitle + "' rel='uitip' class='" + templateTypeClass + "'></span>"); 
        }
        else if ("HASLINKEDREQUEST".equalsIgnoreCase(propName)) {
            Long workordid = (Long) tableContext.getAssociatedPropertyValue("WOID");
            HashMap ticketInfo = linkCommentsHash.get(workordid);
            String linkComment = (String) ticketInfo.get("link_comments");
            String linkTitle = bnd.getString("sdp.request.listview.linkrequest.haslink.tooltip");
            Boolean hasLinkedRequest = (Boolean) tableContext.getAssociatedPropertyValue("HASLINKEDREQUEST");
            if (hasLinkedRequest) {
                String popupTitle = bnd.getString("sdp.requests.view.linkedfrom.linked");
                String yesString = bnd.getString("sdp.request.listview.linkrequest.linkedfrom.yes");
                Long woId = (Long) tableContext.getAssociatedPropertyValue("WOID");
                if (!trashCheck.equals("TRASH")) {
                    columnProperties.put("VALUE", "<a href='/' class='' data-action-name='getLinkedRequests' data-popup-title="+popupTitle+" data-wo-id="+woId+" title='"+linkTitle+"' rel='uitip'>"+yesString+"</a>");
                } else {
                    columnProperties.put("VALUE", "<strong title='"+linkTitle+"' rel='uitip'>"+yesString+"</strong>");
                }
            } else {
                Long linkedId = (Long) tableContext.getAssociatedPropertyValue("LINKEDWORKORDERID");
                // The linked-to link needs a non-trash view, a LINKEDWORKORDERID value and a true
                // result from checkLinkInfo. The link comment is encoded and appended to the
                // tooltip after a newline.
                if(!trashCheck.equalsIgnoreCase("TRASH") && linkedId != null && WorkOrderUtil.getInstance().checkLinkInfo(linkedId)){ 
                    linkTitle = bnd.getString("sdp.request.listview.linkrequest.linkedto.tooltip",new Object[]{linkedId+ (linkComment != null ? "\n" + xssEncoder.encodeHTML(linkComment) : "") });
                    columnProperties.put("VALUE", "<a class='' href='/WorkOrder.do?woMode=viewWO&woID="+linkedId+"' title='"+xssEncoder.encodeHTMLAttribute(linkTitle)+"' rel='uitip'>"+linkedId+"</a>"); 
                }else{
                    StringBuilder sb=new StringBuilder();
                    linkTitle = bnd.getString("sdp.request.listview.linkrequest.nolinkedfrom.tooltip");
                    String noString = bnd.getString("sdp.request.listview.linkrequest.linkedwith.no");
                    // The "no" cell copies the column's current CSSCLASS so that unread styling
                    // set above still applies.
                    sb.append("<table border='0' cellspacing='0' cellpadding='0'><tr><td rel='uitip' title=\"")
                    .append(linkTitle).append("\" class=\"").append(columnProperties.get("CSSCLASS"))
                    .append("\">"+noString+"</td></tr></table>");
                    columnProperties.put("VALUE", sb.toString());  
                }
            }
        }

        // "Title" matches case-insensitively and runs after the branches above, so it always
        // replaces VALUE with icon-prefixed, HTML-encoded title text.
        if(propName.equalsIgnoreCase("Title"))
        {
            String woid = tableContext.getAssociatedPropertyValue("WOID").toString();
            String desc=requestDescHash.get(Long.valueOf(woid)); 
            Boolean hasAttachment = (Boolean) tableContext.getAssociatedPropertyValue("HASATTACHMENT");
            
            if (desc == null) 
            {
                desc = "";
            }
            String cat  = getCategoryValue(tableContext);
            if (cat == null) 
            {
                cat = "-";
            }

            String origTitle = (String) tableContext.getAssociatedPropertyValue(propName);
            String encodedTitle = origTitle != null ? xssEncoder.encodeHTML(origTitle) : origTitle;
            String title = encodedTitle;
            // Cancel-requested holds only when IS_CANCEL_REQUESTED and ISPENDING are both non-null
            // and true. With an attachment as well, the paperclip goes first, then the cancel
            // icon, then the title.
            boolean isCancelRequested = (tableContext.getAssociatedPropertyValue("IS_CANCEL_REQUESTED") != null && tableContext.getAssociatedPropertyValue("ISPENDING") != null) && ((Boolean) tableContext.getAssociatedPropertyValue("IS_CANCEL_REQUESTED") && (Boolean) tableContext.getAssociatedPropertyValue("ISPENDING"));
            if (hasAttachment != null && hasAttachment) {
            	if(isCancelRequested) {
            		title = "<span class='cspr cancel-req-lv icon-sm'></span>"+title;
            	}
                title = "<span class='vsub icon-sm opac7 cspr paperclip' data-entity='request' data-entity_id='"+woid+"' custom-class='attachPopup' align='absmiddle'  data-target-id='#attach_popup_"+woid+"'></span><div id='attach_popup_"+woid+"' class='hide'></div>"+title;
            } else if(isCancelRequested) {
            	title = "<span class='cspr cancel-req-lv icon-sm'></span>"+title;
            } else {
                title = "<span class='tc-noattach'></span>"+title;
            }
            columnProperties.put("VALUE", title);
            Long templateId = (Long) tableContext.getAssociatedPropertyValue("TemplateId");
            if(templateId == null){
                templateId = (Long) tableContext.getAssociatedPropertyValue("TEMPLATEID");
            }
            // The flag is read through toString, so the string "true" and Boolean.TRUE are treated
            // the same. Catalog rows add their WOID to the accumulating list on every render.
            boolean isCatalogTemplate = Boolean.valueOf(tableContext.getAssociatedPropertyValue("IS_CATALOG_TEMPLATE").toString());
            if(isCatalogTemplate){
                serviceReqIds.add((Long) tableContext.getAssociatedPropertyValue("WOID"));
            }
            request.setAttribute("serviceReqIds", serviceReqIds);
            
            // Builds the tooltip as HTML with id, category, title and description lines. The whole
            // string is attribute-encoded once when it is placed in LINK_ATTR below.
            String dispTitle = "<strong>"+bnd.getString("sdp.requests.common.requestid")+" : </strong>";
            dispTitle+=tableContext.getAssociatedPropertyValue("WOID").toString()+"<br>";
            dispTitle+="<strong>"+bnd.getString("sdp.requests.common.category")+" :</strong> "+xssEncoder.encodeHTML(cat)+" <br>";
            dispTitle+="<strong>"+bnd.getString("sdp.requests.common.title")+" :</strong> ";
            dispTitle+=encodedTitle;
            dispTitle+=" <br>";
            dispTitle+="<strong>"+bnd.getString("sdp.requests.common.desc")+" :</strong> ";
            dispTitle+=xssEncoder.encodeHTML(desc);
            dispTitle+=" <br>";
            // Adds deletion info only in trash views that did not come from the unapproved-view
            // remap. The time uses the current user's formatting with "N/A" as the fallback, and
            // the deleter's name is encoded.
            if (trashCheck.equals("TRASH") && (!ServiceDeskUtil.isMSPOrSCP() || !ServiceDeskUtil.isUnapprovedRequesterEnabled() || (!isUnknownRequestView))) {
                Criteria crit = new Criteria(Column.getColumn("WORKORDERDELETEHISTORY","WORKORDERID"), Long.valueOf(Long.parseLong(woid)), 0);
                DataObject dobj = DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY",crit);
                if (dobj != null) {
                    Row drow = dobj.getRow("WORKORDERDELETEHISTORY");
                    if (drow != null) {
                        dispTitle+="<strong>";
                        dispTitle+=bnd.getString("sdp.requests.common.deletedon");
                        dispTitle+=": </strong>";
                        dispTitle+= SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(),(Long) drow.get("DELETEDDATE"),"N/A");
                        dispTitle+=" <br><strong>";
                        dispTitle+=bnd.getString("sdp.requests.common.deletedby");
                        dispTitle+=": </strong>";
                        dispTitle+= xssEncoder.encodeHTML(ServiceDeskUtil.getInstance().getUserName(Long.valueOf(Long.parseLong(drow.get("DELETEDBY").toString()))));
                    }
                }
            }
            String spa_params="";
            // Single-page navigation attributes are added only when the view context's string
            // starts with the portal's RequestsView name.
            if(tableContext.getViewContext() != null && tableContext.getViewContext().toString().startsWith(MDHSettings.getInstance().getPortalViewName("RequestsView"))){
                  spa_params="data-spa-module='requests' data-spa-page='requests-details' data-spa='true'";
            }
            columnProperties.put("LINK_ATTR", spa_params+" rel='uitip' mode_html='true' title='"+XSSEncoder.getInstance().encodeHTMLAttribute(dispTitle)+"'");
        }
        
            // The cell shows the shortened due text, with the full text as a tooltip. The
            // calculation is skipped when the status both stops the clock and is pending, which
            // leaves "-".
            if("SLA".equals(propName))
            {
                String woId=tableContext.getAssociatedPropertyValue("WOID").toString();
                String dueByString= "";
                String cssClass = "";
                String dueByTimeTrimmed = "-";
                
                Long woStatusId = (Long) tableContext.getAssociatedPropertyValue("STATUSID");
                if (woStatusId == null || (!HdServiceDeskUtil.getInstance().getStatusStopClock(woStatusId) || !HdServiceDeskUtil.getInstance().getIsPending(woStatusId))){
                        
                    Long dueByTime = (Long) tableContext.getAssociatedPropertyValue("DueBy");
                    
                    // Both 0 and -1 mean no due time, like null, and all leave "-".
                    if (dueByTime != null && dueByTime.longValue() != 0 && dueByTime.longValue() != -1) 
                    {
                        HashMap SLATimeInfo = getDueByTime(dueByTime,woId,tableContext, bnd);
                        dueByString=(String)SLATimeInfo.get("dueByTime");
                        dueByTimeTrimmed = (String)SLATimeInfo.get("dueByTimeTrimmed");
                        boolean isNearBy = (Boolean)SLATimeInfo.get("isNearBy");
                        boolean isCompleted=(Boolean)SLATimeInfo.get("isCompleted");
                        boolean isOverDue = (tableContext.getAssociatedPropertyValue("ISOVERDUE") != null && (Boolean) tableContext.getAssociatedPropertyValue("ISOVERDUE") );

                        // Overdue rows turn red. So do rows whose full difference text is empty,
                        // which happens when constructTimeDiff sees less than one whole minute
                        // between the times.
                        if(isOverDue || dueByString.isEmpty() || dueByString.equals(""))
                        {
                            cssClass = "text-danger";
                        }

                        // If either text comes back empty, for example a completed request that is
                        // not overdue, both revert to "-" with no tooltip.
                        dueByString=getOverDueMessage(dueByString,isCompleted,isNearBy,isOverDue,bnd);
                        dueByTimeTrimmed=getOverDueMessage(dueByTimeTrimmed,isCompleted,isNearBy,isOverDue,bnd);    
                        if(dueByString.isEmpty() || dueByTimeTrimmed.isEmpty())
                        {
                            dueByString="";
                            dueByTimeTrimmed = "-";
                        }
                    }
                }
                if(dueByString.isEmpty())
                {
                    dueByString="<span rel='uitip' class='"+cssClass+"'>"+dueByTimeTrimmed+"</span>";
                }
                else
                {
                    dueByString="<span rel='uitip' mode_html='true' title='"+dueByString+"' class='"+cssClass+"'>"+dueByTimeTrimmed+"</span>";
                }
                
                columnProperties.put("VALUE", dueByString);
            }
            // An empty or missing on-behalf-of user shows "-". Otherwise the default rendering
            // stands.
            if("OnBehalfOf".equals(propName)){
                String oboUser = (String) tableContext.getAssociatedPropertyValue("OnBehalfOf");
                if(oboUser == null || oboUser.equals(""))
                {
                    columnProperties.put("VALUE", "-");
                }
            }
            if("OWNER_NAME".equals(propName)){
                String owner_name = (String) tableContext.getAssociatedPropertyValue("OWNER_NAME");
                if(owner_name == null || owner_name.equals(""))
                {
                    columnProperties.put("VALUE", bnd.getString("sdp.requests.common.unAssign"));
                }
            }
            // Owners the user may reassign, outside trash and inside the portal requests view,
            // become an encoded combobox. Removing ACTUAL_VALUE here stops it from being copied to
            // TRIMMED_VALUE below.
            if ("Owner".equals(propName)) 
            {
                String owner = (String) tableContext.getAssociatedPropertyValue("Owner");
                String ownerActualValue = "";
                String woID = tableContext.getAssociatedPropertyValue("WOID").toString();

                if (owner == null || owner.equals("")) 
                {
                    owner = bnd.getString("sdp.requests.common.unAssign");
                }

                if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"AssigningTechnician") && !trashCheck.equals("TRASH") && tableContext.getViewContext() != null && tableContext.getViewContext().toString().startsWith(MDHSettings.getInstance().getPortalViewName("RequestsView"))) 
                {
                    if(columnProperties.get("ACTUAL_VALUE") != null){
                        owner =(String)columnProperties.remove("ACTUAL_VALUE");
                    }
                    owner = "<div class='no-bord-back text-combobox' title='" + xssEncoder.encodeHTMLAttribute(owner)+"'><em></em>" + xssEncoder.encodeHTML(owner) + "</div>";
                    columnProperties.put("VALUE", owner);
                }else if (owner.equals(bnd.getString("sdp.requests.common.unAssign"))){
                    columnProperties.put("VALUE", owner);
                }
            } 
            if ("TemplateName".equals(propName)) {
                Long templateId = (Long) tableContext.getAssociatedPropertyValue("TemplateId");
                // The template name is looked up from TemplateId. A null or empty name shows the
                // unassigned label, and any other name is HTML-encoded.
                String templateName = WOTemplateUtil.getInstance().getTemplateName(templateId);
                logger.log(Level.FINE, "templateId : "+templateId);

                if (templateName != null && !"".equals(templateName)) 
                {
                    columnProperties.put("VALUE", xssEncoder.encodeHTML(templateName));
                }else {
                    columnProperties.put("VALUE", bnd.getString("sdp.requests.common.unAssign"));
                }
            }
           
            // Writes a timer placeholder whose element id and requestid attribute both carry the
            // WOID.
            if(propName.equals("Technician timer")) 
            {
                String woid = tableContext.getAssociatedPropertyValue("WOID").toString();
                columnProperties.put("VALUE", "<div id='timericon-request"+woid+"' requestid='"+woid+"' class='wlt-div' groupid='req-timerIcon' ><img src='images/spacer.gif' width='16' height='19' title='Start Timer' class='wlt-icon wlt-start'> <span class='wlt-tech-count'></span></div>");
            }
          
            // Builds a two-cell table: a colored arrow, then the priority name. ACTUAL_VALUE is
            // preferred over VALUE and removed; a missing name becomes "-", and a missing name or
            // color draws the arrow without a border.
            if(propName.equals("Priority") || propName.equals("PRIORITYNAME"))
            {
        	
                String priName = (String)columnProperties.get("VALUE");
                if(columnProperties.get("ACTUAL_VALUE") != null) {
                    priName =(String)columnProperties.remove("ACTUAL_VALUE");
                    columnProperties.remove("ACTUAL_VALUE");
                }
                String priColor = (String) tableContext.getAssociatedPropertyValue("PriorityColor");
                 
                String pri_col="<span class='arrowBG' style='background:"+priColor+"'></span>";
                if(priName == null || priName.equals("-")){
                    priName = "-";
                    pri_col="<span class='arrowBG' style='background:"+priColor+";border:none;'></span>";
                }
                if(priColor == null || priColor.equals("")){
                    pri_col="<span class='arrowBG' style='background:"+priColor+";border:none;'></span>";
                }
                StringBuilder tableFix = new StringBuilder("<table border='0' cellspacing='0' cellpadding='0' id='statusfixtable'><tr><td nowrap width='12'>");
                tableFix.append(pri_col);
                tableFix.append("</td><td nowrap class='").append(columnProperties.get("CSSCLASS")).append("'>&nbsp;").append(priName);
                tableFix.append("</td></tr></table>");
                columnProperties.put("VALUE", tableFix);
        }
            // In the unapproved view, under both unapproved-requester flags, requester cells get
            // the unapproved marker. All other views get the VIP icon treatment.
            if(propName.equals("Requester") || propName.equals("REQUESTER_NAME") || "OnBehalfOf".equals(propName) ||  "OBOUSER_NAME".equals(propName) ){

                if ( ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled() && tableContext.getViewContext().getStateParameter("viewName") != null && "UNAPPROVED".equals(tableContext.getViewContext().getStateParameter("viewName").toString())) {
                     setUnapprovedUserIconWithName(tableContext,propName);
                }else{
                     UserAdminUtil.getInstance().setVIPIconWithName(tableContext,propName);
                }
            }

            if(propName.equals("Status") || propName.equals("STATUSNAME"))
            {
        	
                // Status text comes from ACTUAL_VALUE when present, which is then removed. It is
                // wrapped with overdue icons, a tooltip, an editing marker, and optional FCR and
                // schedule icons.
                String statusName = (String)columnProperties.get("VALUE");
                if(columnProperties.get("ACTUAL_VALUE") != null) {
                    statusName =(String)columnProperties.remove("ACTUAL_VALUE");
                    columnProperties.remove("ACTUAL_VALUE");
                }
                boolean isFCR=Boolean.FALSE;
                if(tableContext.getAssociatedPropertyValue("ISFCR")!= null){
                     isFCR= (Boolean)tableContext.getAssociatedPropertyValue("ISFCR") ;
                }
                // EDITING_STATUS equal to "1" marks an unfinished edit. Its asterisk is appended
                // to the status text and its editor message is added to the tooltip.
                boolean incompleteEditing =  (tableContext.getAssociatedPropertyValue("EDITING_STATUS") != null &&  tableContext.getAssociatedPropertyValue("EDITING_STATUS").toString().equals("1"));
                
                String appendOverDueIcon="",incomplete="<span class='mandatory'>&nbsp; *</span>";
                String SLADueByToolTip ="-";
                String FRDueByToolTip = "-";
                String statusToolTip = "";
                
                Long dueByTime = (Long) tableContext.getAssociatedPropertyValue("DueBy");
                Long frDueTime = (Long) tableContext.getAssociatedPropertyValue("FR_DUETIME");
                String workOrderID=tableContext.getAssociatedPropertyValue("WOID").toString();
                boolean isOverDue = tableContext.getAssociatedPropertyValue("ISOVERDUE") != null && (Boolean) tableContext.getAssociatedPropertyValue("ISOVERDUE");
                boolean isFrOverDue = tableContext.getAssociatedPropertyValue("IS_FR_OVERDUE") != null && (Boolean) tableContext.getAssociatedPropertyValue("IS_FR_OVERDUE");
                boolean isNearBy = false;
                Long woStatusId = (Long) tableContext.getAssociatedPropertyValue("STATUSID");
                // As in the SLA column, both tooltips keep "-" when the status both stops the
                // clock and is pending.
                if(woStatusId == null || (!HdServiceDeskUtil.getInstance().getStatusStopClock(woStatusId) || !HdServiceDeskUtil.getInstance().getIsPending(woStatusId))){
                        HashMap timeInfo=getDueByTime(dueByTime,workOrderID,tableContext,bnd);
                        boolean isCompleted=(Boolean)timeInfo.get("isCompleted");
                        boolean isResponded=(Boolean)timeInfo.get("isResponded");
                        isNearBy = (Boolean)timeInfo.get("isNearBy");

                        String dueByString="";
                        String frDueString="";
                        
                        if (dueByTime != null && dueByTime.longValue() != 0 && dueByTime.longValue() != -1) 
                        {
                            dueByString=(String)timeInfo.get("dueByTime");
                            
                            SLADueByToolTip = getOverDueMessage(dueByString,isCompleted,isNearBy,isOverDue,bnd);
                            
                        }
                        if (frDueTime != null && frDueTime.longValue() != 0 && frDueTime.longValue() != -1) 
                        { 
                                frDueString = (String)timeInfo.get("frDueTime");
                                // FR text: completed without a response shows not-done. An empty
                                // difference while still open shows on-due. FR overdue shows
                                // delay-by while open and delayed-by otherwise, and an open,
                                // unresponded request that is not overdue shows due-in.
                                if(isCompleted && !isResponded) {
                                    FRDueByToolTip =bnd.getString("sdp.admin.response.not.done");
                                } else if(frDueString.equals("") && (!isCompleted && !isResponded)) {
                                    FRDueByToolTip = bnd.getString("sdp.requests.view.ondue");
                                } else if(!frDueString.equals("")) {
                                    if (isFrOverDue) {
                                        if(!isCompleted && !isResponded) {
                                            FRDueByToolTip = bnd.getString("sdp.requests.view.delayby")+" "+frDueString;
                                        } else {
                                            FRDueByToolTip = bnd.getString("sdp.requests.view.delayedby")+" "+frDueString;
                                        }
                                    } else if(!isResponded && !isCompleted) {
                                        FRDueByToolTip = bnd.getString("sdp.requests.view.duein") +" "+frDueString;
                                    }
                                }

                        }
                }
                // The response part comes first and the resolution part second, joined with
                // "<br>". Parts that stayed "-" or empty are left out, and both missing gives an
                // empty title.
                if(!FRDueByToolTip.equals("-") && !FRDueByToolTip.isEmpty()){
                    statusToolTip=bnd.getString("sdp.request.listview.tooltip.responsestatus")+" : "+FRDueByToolTip;
                }
                if(!SLADueByToolTip.equals("-") && !SLADueByToolTip.isEmpty()){
                    if(!statusToolTip.equals("")){
                        statusToolTip=statusToolTip+"<br>";
                    }
                    statusToolTip=statusToolTip+bnd.getString("sdp.request.listview.tooltip.resolutionstatus")+" : "+SLADueByToolTip;
                }

                // The first icon slot shows FR-overdue (tc-fr-due) or a blank. The second shows
                // tc-flag-w when overdue or tc-flag-i when near due. For example, FR overdue alone
                // gives tc-fr-due followed by a blank.
                if(isOverDue && isFrOverDue){
                    appendOverDueIcon = "<span class='tc-fr-due'></span><span class='tc-flag-w'></span>";
                }else if(isOverDue)
                {
                    appendOverDueIcon="<span class='icon-sm'></span><span class='tc-flag-w'></span>";
                }
                else if(isFrOverDue && isNearBy){
                    appendOverDueIcon="<span class='tc-fr-due'></span><span class='tc-flag-i'></span>";
                }
                else if(isNearBy)
                {
                    appendOverDueIcon="<span class='icon-sm'></span><span class='tc-flag-i'></span>";
                }else if(isFrOverDue){
                    appendOverDueIcon="<span class='tc-fr-due'></span><span class='icon-sm'></span>";
                }else{ 
                    appendOverDueIcon="<span class='icon-sm'></span><span class='icon-sm'></span>"; 
                }   

                StringBuilder tableFix = null;
             
                tableFix = new StringBuilder("<div class='disp-ib' style='min-width: 150px'>");

                if(incompleteEditing)
                {
                    Long edId= (Long)tableContext.getAssociatedPropertyValue("EDITORID");
                    String editorName = ServiceDeskUtil.getInstance().getUserName(edId);
                    Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();

                    String showInfo=null;
                    // Technician viewers, and anyone who is not the editor, see the editor's name.
                    // A non-technician who is the editor sees the needs-update message instead.
                    if((userType.equalsIgnoreCase("technician")) || (!edId.equals(loggedInUserId))){
                        showInfo = MessageFormat.format(bnd.getString("sdp.requests.viewrequest.technician"),xssEncoder.encodeHTML(editorName));
                        showInfo = xssEncoder.encodeHTMLAttribute(showInfo);
                    }else{
                        showInfo =bnd.getString("sdp.requests.viewrequest.needsupdate");
                    }
                    tableFix.append("<span class='icons-cell fl' rel='uitip' title='"+showInfo+"<br>"+statusToolTip+"'>");
                }else{
                    tableFix.append("<span class='icons-cell fl' rel='uitip' title='"+statusToolTip+"'>");
                } 
                tableFix.append(appendOverDueIcon);
                tableFix.append("</span>");
                String statusHTML = statusName;
                if(incompleteEditing)
                {
                    statusHTML += incomplete;
                }
                // The FCR icon is shown only when the row is flagged and the viewer is a
                // technician.
                boolean dispFCRIcon=isFCR && userType.equalsIgnoreCase("technician");
                if(dispFCRIcon)
                {
                    tableFix.append("<span class='tc-fcr fr' rel='uitip' title='"+bnd.getString("sdp.requests.viewrequest.fcrmarked")+"'></span>");
                }
                Long woId = (Long) tableContext.getAssociatedPropertyValue("WOID");
                JSONObject onHoldScheduleJSON=onHoldSchedulerHash.get(woId);
                boolean isActiveRequest = tableContext.getAssociatedPropertyValue("ISPARENT") != null  && (Boolean) tableContext.getAssociatedPropertyValue("ISPARENT");
                
                // The schedule icon needs ISPARENT true, all three schedule fields non-null, and a
                // technician viewer. Its encoded tooltip is formatted from the three JSON values.
                if(isActiveRequest && onHoldScheduleJSON!=null && !onHoldScheduleJSON.isNull("SCHEDULEDTIMEINFORMAT")  && !onHoldScheduleJSON.isNull("CHANGESTATUSID") && !onHoldScheduleJSON.isNull("USERID") && userType.equalsIgnoreCase("technician")){
                    String onHoldSchedule = bnd.getString("sdp.workorder.onholdschedule.operation",new Object[]{onHoldScheduleJSON.get("CHANGESTATUSID").toString(),onHoldScheduleJSON.get("SCHEDULEDTIMEINFORMAT").toString(),onHoldScheduleJSON.get("USERID").toString()});
                    tableFix.append("<span rel='uitip' data-action-name='onholdschedule' data-wo-id=" + woId +" class='tc-schd-i ml5 top3 fr' title='"+XSSEncoder.getInstance().encodeHTMLAttribute(onHoldSchedule)+"'></span>");
                }
                // The status becomes an inline-edit combobox only with ModifyRequests, outside
                // trash, inside the portal requests view. The hidden div after it is the container
                // for inline editing.
                if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"ModifyRequests") && !trashCheck.equals("TRASH") && tableContext.getViewContext() != null && tableContext.getViewContext().toString().startsWith(MDHSettings.getInstance().getPortalViewName("RequestsView"))) {
                    tableFix.append("<div class='text-combobox no-bord-back mr20'><em></em>"+statusHTML+"</div>");
                }else{
                    tableFix.append("<div class='no-bord-back mr20'><em></em>"+statusHTML+"</div>");
                }  
                tableFix.append("<div class='inline-edit inplace-edit boxsetpanel mt-4 hide' style='width:150px;'></div>");
                tableFix.append("</div>");
                columnProperties.put("VALUE", tableFix.toString());
             } 
            if("Group".equals(propName)) {
                String group=(String) columnProperties.get("VALUE");
                String groupActualValue = "";
                String woID = tableContext.getAssociatedPropertyValue("WOID").toString();
                // The group becomes a combobox using ACTUAL_VALUE (removed) under the same
                // conditions as Owner. VALUE is written back even when no combobox is built.
                if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"AssigningTechnician") && !trashCheck.equals("TRASH") && tableContext.getViewContext() != null && tableContext.getViewContext().toString().startsWith(MDHSettings.getInstance().getPortalViewName("RequestsView"))) {
                    if(columnProperties.get("ACTUAL_VALUE") != null){
                        group =(String)columnProperties.remove("ACTUAL_VALUE");
                    }
                    group = "<div class='no-bord-back text-combobox' title='" + xssEncoder.encodeHTMLAttribute(group)+"' ><em></em>" + group + "</div>";
                }
                columnProperties.put("VALUE", group);
            }else if("TOTAL_COST".equals(propName) ){
                // TOTAL_COST is formatted by the global numeric configuration rather than the
                // default rendering.
                Double cost=(Double) tableContext.getAssociatedPropertyValue("TOTAL_COST");
                columnProperties.put("VALUE", CommonUtil.getDoubleAsStringBasedOnGlobalConfig(cost));
            }
            
        }

        // Runs for every column: any ACTUAL_VALUE still present is copied to TRIMMED_VALUE.
        // Branches that removed it above therefore get no trimmed value.
        if (columnProperties.containsKey("ACTUAL_VALUE")) {
            columnProperties.put("TRIMMED_VALUE", (String) columnProperties.get("ACTUAL_VALUE"));
        }
            
        
        // For AssociatedProjectView
        if(tableContext.getViewContext() != null && tableContext.getViewContext().toString().startsWith(MDHSettings.getInstance().getPortalViewName("AssociatedProjectRequests")) && "Requester".equalsIgnoreCase(userType)){
            // For Requester users in the associated-project view, the aliases Owner and "Sub
            // Category" are renamed to the template's field names. Columns the template does not
            // allow show "Not-Auth" and lose both alternate values.
            String templateID=tableContext.getAssociatedPropertyValue("TemplateId").toString();
            if(propName.equals("Owner")){
               propName="Technician"; 
            }
            if(propName.equals("Sub Category")){
               propName="SubCategory"; 
            }
            if(!WOTemplateUtil.getInstance().templateColRenderable(templateID, propName)){
               columnProperties.put("VALUE", "Not-Auth");
               columnProperties.remove("TRIMMED_VALUE");
               columnProperties.remove("ACTUAL_VALUE");
            }
        }

    }

    /**
     * Fetches descriptions from the "WorkOrder" table for the WOIDs gathered by renderHeader.
     */
    public HashMap<Long,String> getDescriptionForRequestIDs(ArrayList requestIds)throws Exception{
        return getDescriptionForRequests(requestIds,"WorkOrder");
    }

    
    /**
     * Returns the row's Category property. Title tooltips substitute "-" when it is null.
     */
    public String getCategoryValue(TransformerContext tableContext){
        return (String) tableContext.getAssociatedPropertyValue("Category");
    }

    /**
     * Runs init and initCellRendering on every call, so both maps and userType are reloaded for
     * each column checked. Returns false to hide the column.
     */
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        init();
        initCellRendering(tableContext);     
        String propName = (String) tableContext.getColumnConfigRow().get("COLUMNALIAS");
        String currentView = null;

        // currentView is read only when isMSPOrSCP is true and the column is one of four icon
        // columns. Everywhere else it stays null, so the "UNAPPROVED" comparisons below fail.
        if (ServiceDeskUtil.isMSPOrSCP() ) {

             if("EditWorkOrder".equalsIgnoreCase(propName) || "NOTIFICATIONSTATUS".equalsIgnoreCase(propName) || "SHOWNOTESTOTECH".equalsIgnoreCase(propName) || "TASKS".equalsIgnoreCase(propName) ) {

                currentView = (String) tableContext.getViewContext().getStateParameter("viewName");
             }

             if (currentView!=null) {
               currentView = currentView.trim();
            }
        }

        try
        {
            // TemplateType and TOTAL_COST are hidden when the service catalog module is disabled.
            // An exception during this check is logged and the remaining checks still run.
            if(!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled() && ("TemplateType".equalsIgnoreCase(propName) || "TOTAL_COST".equalsIgnoreCase(propName)))
               return false;
        }catch(Exception ex)
        {
            logger.log(Level.SEVERE, "Exception while checking if PROBLEM module is enabled .", ex); 
       } 
        // Technicians see the edit column only with ModifyRequests and outside the unapproved
        // view, and a permission lookup failure still shows it. Non-technicians fall through to
        // the final true.
        if("EditWorkOrder".equalsIgnoreCase(propName) && userType.equalsIgnoreCase("technician")) {
            try {
                if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(tableContext.getViewContext().getRequest(), "ModifyRequests")  || ( ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled() && "UNAPPROVED".equals(currentView)) ) {
                    return false;
                }
                return true;
            } catch(Exception e)  {
                logger.log(Level.SEVERE, "Exception while fetching permission for the user.", e); 
                return true;
            }
        } else if(propName.indexOf("UDF") >= 0) {
            if(udfAliases.containsKey(propName)){
                return true;
            } else{
                return false;
            }
        } else if(("NOTIFICATIONSTATUS".equalsIgnoreCase(propName) || "SHOWNOTESTOTECH".equalsIgnoreCase(propName)) && ( (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled() && "UNAPPROVED".equals(currentView)) || "Requester".equalsIgnoreCase(userType))){
            return false;
        }
        else if("TASKS".equalsIgnoreCase(propName))
        {
            if (  (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled() && "UNAPPROVED".equals(currentView)) || "Requester".equalsIgnoreCase(userType))
            {
                return false;
            }
            else if(!WorkOrderUtil.getInstance().canShowTaskCount())
            {
                return false;
            }
        }
        else if("DEPENDENCY".equalsIgnoreCase(propName))
        {
            if("Requester".equalsIgnoreCase(userType))
            {
                return false;
            }
        }
        else if("LINKEDWORKORDERID".equalsIgnoreCase(propName))
        {
        	return false;
        } 
        else if((!ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab() || !ServiceDeskUtil.getInstance().isModuleEnabled("Projects")) && "PROJECTID".equalsIgnoreCase(propName))
        {
        	return false;
        } 

        return true;
    }
    
    /**
     * Links to the project view by the given id. The link text is the cell's own property value,
     * and the tooltip is localized.
     */
    private String constructProjectTitle(TransformerContext tableContext,Long projectId) throws Exception{
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        SDResourceBundle bnd = new SDResourceBundle(request);
        String link    = "/ProjectAction.do?submitaction=ViewProject&projectid="+projectId;
        Long value = (Long) tableContext.getPropertyValue();
        String returnStr = "<a href='"+link+"' rel='uitip' title='"+bnd.getString("sdp.requests.projectdialog.associatedproject")+"'>"+value+"</a>";
        return returnStr;
    }
    
    /**
     * Formats the gap between two epoch-millisecond times as localized text: the full form uses
     * words with singular or plural, and the trimmed form uses short unit suffixes. The sign is
     * dropped through Math.abs, so a past due time gives the same text as a future one.
     */
    public String constructTimeDiff(Long dueByTime,Long endTime,SDResourceBundle bnd,Boolean isTrimmed) throws Exception
    {
        String diffString="";
        // Integer division truncates toward zero. A gap of 90,061,000 ms gives 1501 minutes, which
        // is days 1, hours 25%24=1 and minutes 1; -1501 gives -1 for each part before Math.abs.
        Long timeDiff = (dueByTime-endTime)/(1000*60);//converted to minutes.
        Long days = (Long) timeDiff/24/60;
        Long hours = (Long) timeDiff/60%24;
        Long minutes = (Long) timeDiff%60;
        if(timeDiff !=0)
        {
            // With a nonzero day count, only days and hours are shown, so 1501 minutes reads as 1
            // day 1 hour. Without days, hours and minutes are shown. A gap under one minute
            // returns "".
            if(days!=0)
            {
                if(isTrimmed)
                {
                    diffString+=Math.abs(days)+bnd.getString("sdp.requests.view.short.day");
                }
                else
                {
                    if(Math.abs(days) >1)
                    {
                        diffString+=Math.abs(days)+" "+bnd.getString("sdp.requests.view.days");
                    }
                    else
                    {
                        diffString+=Math.abs(days)+" "+bnd.getString("sdp.requests.view.day");
                    }
                }
                
                if(hours!=0)
                {
                    if(isTrimmed)
                    {
                        diffString+=" "+Math.abs(hours)+bnd.getString("sdp.requests.view.short.hour");
                    }
                    else
                    {
                        if(Math.abs(hours) >1)
                        {
                            diffString+=" "+Math.abs(hours)+" "+bnd.getString("sdp.requests.view.hours");
                        }
                        else
                        {
                            diffString+=" "+Math.abs(hours)+" "+bnd.getString("sdp.requests.view.hour");
                        }
                    }
                }
            }
            else{
                // With no days, each part starts with a space, so the result begins with one.
                if(hours!=0)
                {
                    if(isTrimmed)
                    {
                        diffString+=" "+Math.abs(hours)+bnd.getString("sdp.requests.view.short.hour");
                    }
                    else
                    {
                        if(Math.abs(hours) >1)
                        {
                            diffString+=" "+Math.abs(hours)+" "+bnd.getString("sdp.requests.view.hours");
                        }
                        else
                        {
                            diffString+=" "+Math.abs(hours)+" "+bnd.getString("sdp.requests.view.hour");
                        }
                    }
                }
                if(minutes!=0)
                {
                    if(isTrimmed)
                    {
                        diffString+=" "+Math.abs(minutes)+bnd.getString("sdp.requests.view.short.minute");
                    }
                    else
                    {
                        if(Math.abs(minutes) >1)
                        {
                            diffString+=" "+Math.abs(minutes)+" "+bnd.getString("sdp.requests.view.minutes");
                        }
                        else
                        {
                            diffString+=" "+Math.abs(minutes)+" "+bnd.getString("sdp.requests.view.minute");
                        }
                    }
                }
            }
        }
        return diffString;
    }
    
    /**
     * Returns a map with the due and FR-due texts in full and trimmed form, plus the isCompleted,
     * isResponded and isNearBy flags. Texts stay "-" when the time is unset or no branch below
     * applies.
     */
    public HashMap getDueByTime(Long dueByTime,String workOrderId,TransformerContext tableContext,SDResourceBundle bnd)throws Exception {
        HashMap timeInfo=new HashMap();
        timeInfo.put("WOID",workOrderId);
        String dueByString="-";
        String frDueString="-";
        String dueByStringTrimmed="-";
        String frDueStringTrimmed="-";

        Long frDueTime = (Long) tableContext.getAssociatedPropertyValue("FR_DUETIME");
        Long completedTime  = (Long) tableContext.getAssociatedPropertyValue("CompletedTime");
        Long respondedTime  = (Long) tableContext.getAssociatedPropertyValue("RespondedTime");
        Long resolvedTime  = (Long) tableContext.getAssociatedPropertyValue("ResolvedTime");
        long currentSystemTime;
        boolean isCompleted=false;
        boolean isResponded=false;
        boolean isNearBy=false;
        // The reference time is the resolved time, then the completed time, then now. Values of 0
        // or -1 count as unset, and either stored time marks the request completed.
        if (resolvedTime != null && resolvedTime.longValue() != 0 && resolvedTime.longValue() != -1)
        {
            currentSystemTime=resolvedTime;
            isCompleted=true;
        } else if (completedTime != null && completedTime.longValue() != 0 && completedTime.longValue() != -1) {
            currentSystemTime=completedTime;
            isCompleted=true;
        } else {
            currentSystemTime=System.currentTimeMillis();
            isCompleted=false;
        }

        if (dueByTime != null && dueByTime.longValue() != 0 && dueByTime.longValue() != -1) 
        {
            // A due time after the reference is measured only for open requests, and only these
            // can be near due. A completed request whose due time is after its resolved or
            // completed time keeps "-".
            if(dueByTime>currentSystemTime && !isCompleted) {
                Long createdTime  = (Long) tableContext.getAssociatedPropertyValue("CreatedDate");

                dueByString=constructTimeDiff(dueByTime,currentSystemTime,bnd,false);
                dueByStringTrimmed=constructTimeDiff(dueByTime,currentSystemTime,bnd,true);

                if(isNearByDueByTime(dueByTime,createdTime,currentSystemTime)) {
                    isNearBy=true;
                }
            } else if(dueByTime<=currentSystemTime) {

                dueByString=constructTimeDiff(dueByTime,currentSystemTime,bnd,false);
                dueByStringTrimmed=constructTimeDiff(dueByTime,currentSystemTime,bnd,true);
            }
        }

        // The FR texts use a second reference: the responded time if set, otherwise now, with the
        // same 0 and -1 handling.
        if (respondedTime != null && respondedTime.longValue() != 0 && respondedTime.longValue() != -1)
        {
            currentSystemTime=respondedTime;
            isResponded=true;
        } else {
            currentSystemTime=System.currentTimeMillis();
            isResponded=false;
        }

        if (frDueTime != null && frDueTime.longValue() != 0 && frDueTime.longValue() != -1) 
        {
            if(frDueTime>currentSystemTime && !isResponded) {
                frDueString=constructTimeDiff(frDueTime,currentSystemTime,bnd,false);
                frDueStringTrimmed=constructTimeDiff(frDueTime,currentSystemTime,bnd,true);
            } else if(frDueTime<=currentSystemTime){
                frDueString=constructTimeDiff(frDueTime,currentSystemTime,bnd,false);
                frDueStringTrimmed=constructTimeDiff(frDueTime,currentSystemTime,bnd,true);
            }
        }

        timeInfo.put("isCompleted",isCompleted);
        timeInfo.put("isResponded",isResponded);
        timeInfo.put("isNearBy",isNearBy);
        timeInfo.put("dueByTime",dueByString);
        timeInfo.put("frDueTime",frDueString);   
        timeInfo.put("dueByTimeTrimmed",dueByStringTrimmed);   
        timeInfo.put("frDueTimeTrimmed",frDueStringTrimmed);   
        
        return timeInfo;
    }
    
    /**
     * Near due means more than 70% of the span from creation to due has passed. For example,
     * created 0 and due 10,000,000 gives a threshold of 100,000*70=7,000,000, so 7,000,001 counts
     * as near.
     */
    public boolean isNearByDueByTime(Long dueByTime,Long createdTime,Long currentTime) {
        boolean isNearByTime=false;
        // near by once 70% of the span from creation to due by has passed
        Long nearByTime = (((dueByTime - createdTime)/100)*70) + createdTime;
        if(currentTime>nearByTime) {
            isNearByTime=true;
        }
        return isNearByTime;
    }
    
    /**
     * Empty text on an open request gives on-due. Non-empty text gives due-in when near due and
     * open, delay-by or delayed-by when overdue, and due-in when open. Completed requests that are
     * not overdue, including those with empty text, get "".
     */
    public String getOverDueMessage(String dueByString,Boolean isCompleted,Boolean isNearBy,Boolean isOverDue,SDResourceBundle bnd)throws Exception {

        String retString = "";
        if(dueByString.equals("") && !isCompleted)
        {
            retString = bnd.getString("sdp.requests.view.ondue");
        }
        else if(!dueByString.equals(""))
        {
            if(isNearBy && !isCompleted) {
                retString =bnd.getString("sdp.requests.view.duein")+" "+dueByString;                          

            } else if(isOverDue ) {
                if(isCompleted) {
                    retString = bnd.getString("sdp.requests.view.delayedby")+" "+dueByString;
                } else {
                    retString = bnd.getString("sdp.requests.view.delayby")+" "+dueByString;
                }
            } else if(!isCompleted) {
                retString = bnd.getString("sdp.requests.view.duein") +" "+dueByString;
            }
        }

        return retString;
    }
    
    /**
     * Selects WORKORDERID and DESCRIPTION from the given table, filtered on WORKORDERID against
     * the ID array. A null result gives an empty map, and rows with no description map to null.
     */
    public HashMap<Long,String> getDescriptionForRequests(ArrayList requestIds,String workorderTable)throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(workorderTable));
        sql.addSelectColumn(Column.getColumn(workorderTable, "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn(workorderTable, "DESCRIPTION"));
        Criteria woCriteria = new Criteria(Column.getColumn(workorderTable, "WORKORDERID"), requestIds.toArray(), 8);
        sql.setCriteria(woCriteria);
        HashMap<Long,String> requestDescHash = new HashMap();
        DataObject woDO = DataAccessUtil.getInstance().get(sql);
        if(woDO != null) {
            Iterator itr = woDO.getRows(workorderTable);
            while(itr.hasNext()) {
                Row woRow = (Row) itr.next();
                requestDescHash.put((Long) woRow.get("WORKORDERID"), (String) woRow.get("DESCRIPTION"));
            }
        }
        return requestDescHash;
    }

    /**
     * Acts only when isMSPOrSCP and unapproved requesters are both enabled, and only on the
     * "Requester" alias. It wraps the encoded requester name with requester and WOID data
     * attributes and a help icon.
     */
    public void setUnapprovedUserIconWithName( TransformerContext tableContext, String propName) throws Exception {
        if ( ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled()) {
            if(propName!= null && "Requester".equals(propName)) {
                HttpServletRequest request = tableContext.getViewContext().getRequest();
                SDResourceBundle bnd = new SDResourceBundle(request);
                String reqName = (String)tableContext.getRenderedAttributes().get("VALUE");
                Long woId = (Long) tableContext.getAssociatedPropertyValue("WOID");
                Long requesterID = (Long) tableContext.getAssociatedPropertyValue("RequesterID");
                String title = bnd.getString("sdp.unappoved.requesters");
                String requesterName = "<div class=\"cur-ptr\" data_requester_id='"+requesterID+"' data_wo_id=\""+woId+"\" title=\""+title+"\" rel=\"uitip\"><span>"+IAMEncoder.encodeHTML(reqName)+"</span><span class=\"ml5 cspr icon-sm help6\"></span></div>";
                tableContext.getRenderedAttributes().put("VALUE", requesterName );
            }
        }    
    }
}
