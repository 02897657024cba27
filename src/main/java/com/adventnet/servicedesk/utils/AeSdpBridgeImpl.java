/*
 * Implements AeSdpBridgeInterface by forwarding almost every call to a singleton utility, reached
 * through getInstance() or a static method, and returning its result unchanged. The class holds no
 * fields, so its methods share no state of their own; any shared state lives in those utilities,
 * in caches, in the HTTP session, or in the thread-local context read through MDHThreadLocal. A
 * few methods do more than forward. The addUserDetails overloads funnel into one method that
 * builds a RequesterDefForm. The category, subcategory, item and group checks test membership in
 * lookup tables. getZiaClientInfo gathers bot popup, notification and icon flags into one JSON
 * object. Other methods parse a bot transcript into an approval entity, or keep the
 * approval-prediction partial-data cache in step with custom modules.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.UDFForm;
import com.adventnet.servicedesk.archive.util.SDArchiveWOUtil;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.MobileNotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.kbase.util.SuggestUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.action.CredentialsLibraryAction;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.util.HDAdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.bean.ZiaPredictionModule;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.transformer.WorkOrderTransformer;
import com.calvodex.sdpod.v3api.util.CustomTriggerUtil;
import com.calvodex.sdpod.v3api.utils.ActivitiesUtil;
import com.calvodex.sdpod.v3api.utils.CustomWidgetUtil;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.SmsConfigUtil;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.servicedesk.accesscontrol.SDAccessControlManager;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.event.util.EventNotificationUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.imports.ProjectImportForMS;
import com.calvodex.servicedesk.integrations.CalendarIntegrationUtil;
import com.calvodex.servicedesk.integrations.MicrosoftTeamsHandler;
import com.calvodex.servicedesk.integrations.PAMUtil;
import com.calvodex.servicedesk.integrations.WhatsAppHandler;
import com.calvodex.servicedesk.integrations.mdmp.MDMPMenuHandler;
import com.calvodex.servicedesk.integrations.mdmp.MDMPTechnicianHandler;
import com.calvodex.servicedesk.integrations.mdmp.MDMSDPUtil;
import com.calvodex.servicedesk.integrations.site24x7.Site24x7API;
import com.calvodex.servicedesk.loadbalancer.service.LoadbalancerWatchDirectory;
import com.calvodex.servicedesk.loadbalancer.util.LoadbalancerUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.mail.core.EmailCommandConfig;
import com.calvodex.servicedesk.mail.core.fetcher.MailFetcher;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mcp.util.MCPServiceUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.notification.plugin.MobilePushNotification;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.platformai.VendorConfig;
import com.calvodex.servicedesk.platformai.VendorConfigFactory;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.utils.AIConfigUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpai.utils.ZIAModuleMapper;
import com.calvodex.servicedesk.sdpai.utils.ZiaParser;
import com.calvodex.servicedesk.sdpai.utils.ZiaParserNotificationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.setup.action.ADMPMenuLoader;
import com.calvodex.servicedesk.setup.action.DCMenuLoader;
import com.calvodex.servicedesk.setup.util.DCTechnicianUtil;
import com.calvodex.servicedesk.setup.util.ServiceDefUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.setup.util.UserMergeServicedeskUtil;
import com.calvodex.servicedesk.ssl.util.ImportSSLUtil;
import com.calvodex.servicedesk.telephony.TelephonyListenerImpl;
import com.calvodex.servicedesk.telephony.TelephonyServer;
import com.calvodex.servicedesk.telephony.util.TelephonyUtil;
import com.calvodex.servicedesk.telephony.util.ZohoTelephonyUtil;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateAPIHandler;
import com.calvodex.servicedesk.utils.AdmpIntegUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.utils.ChannelUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.DCUtil;
import com.calvodex.servicedesk.utils.HeaderUtil;
import com.calvodex.servicedesk.utils.MSUtil;
import com.calvodex.servicedesk.utils.PluginHandler;
import com.calvodex.servicedesk.utils.SDPBotUtil;
import com.calvodex.servicedesk.utils.SDPSchedulerUtil;
import com.calvodex.servicedesk.utils.SearchUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.TechQueueMappingUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.utils.TechnicianAvailabilityUtil;
import com.calvodex.servicedesk.utils.TechnicianTimerUtil;
import com.calvodex.servicedesk.utils.TemplateToGroupUtil;
import com.calvodex.servicedesk.utils.TimesheetUtil;
import com.calvodex.servicedesk.utils.UnapprovedUserUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import com.calvodex.servicedesk.utils.WOAssessmentUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import com.calvodex.servicedesk.utils.WorkOrderToPurchaseOrderUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;
import com.calvodex.servicedesk.ziabot.util.ZiaBotUtil;
import com.calvodex.workflow.util.common.ChangeReleaseUtil;
import com.zlabs.ziabb.Bot;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Bridge that delegates calls to the SDP utility classes.
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface {
    
    /**
     * Asks the CustomWidgetUtil singleton whether custom widgets are switched on; the answer is
     * not stored here, so each call asks again.
     */
    public boolean isCustomWidgetEnabled() throws Exception{
        return CustomWidgetUtil.getInstance().isCustomWidgetEnabled();
    }
    
    /**
     * Resolves the custom app for the widget id first, then checks the user against it in the
     * fixed context "dashboard". Access for any other context is not checked by this method.
     */
    public boolean userHasWidgetAccess(Long wigetId) throws Exception{
        return CustomWidgetUtil.getInstance().isUserAllowed(CustomWidgetUtil.getInstance().getCustomApp(wigetId),"dashboard");
    }

    /**
     * First of a chain of overloads that fill the missing arguments and fall through to the
     * eight-argument form. Here the email is null, so the user is added with only a name, type and
     * module.
     */
    public DataObject addUserDetails(String fullName, String userType, String fromModule) throws Exception {
        return addUserDetails(fullName, userType, null, fromModule);
    }
    
    /**
     * Returns the URL kept by the integration API class's static accessor; no instance is created
     * and no checked exception is declared.
     */
    public String getSite24x7Url(){//No I18n
        return Site24x7API.getUrl();
    }

    /**
     * Reorders the arguments for the seven-argument form: email moves to the front, and login
     * name, password and domain name are all passed as null.
     */
    public DataObject addUserDetails(String fullName, String userType, String email, String fromModule) throws Exception {
        return addUserDetails(email, fullName, userType, null, null, null, fromModule);
    }
    
    /**
     * Same reordering as the overload above, with siteID passed through so the final method can
     * apply a site when the edition allows it.
     */
    public DataObject addUserDetails(String fullName, String userType, String email, String fromModule, Long siteID) throws Exception {
        return addUserDetails(email, fullName, userType, null, null, null, fromModule, siteID);
    }

    /**
     * Passes a null siteID, so the form's site is never set on this path whatever the edition.
     */
    public DataObject addUserDetails(String email, String fullName,String userType,String loginName,String password,String domainName, String fromModule) throws Exception {
        return addUserDetails(email, fullName, userType, loginName, password, domainName, fromModule,null);
    }

    /**
     * Common end point of the name-and-email overloads: it builds a form from plain values, since
     * HdUserAdminUtil works on forms rather than loose arguments.
     */
    public DataObject addUserDetails(String email, String fullName,String userType,String loginName,String password,String domainName, String fromModule, Long siteID) throws Exception {
        // A new form is made on each call, so nothing from an earlier request carries over into
        // the new user.
        RequesterDefForm reqForm = new RequesterDefForm();
        reqForm.setFromModule(fromModule);
        // Fills the form with the name, email and credentials. fromModule was set just before and
        // is not touched by this call's arguments.
        HdUserAdminUtil.getInstance().setRequesterDefForm(reqForm, fullName, email,loginName,password,domainName);
        // A site is applied only in MSP or SCP mode, and only for a real id; null and -1 both mean
        // no site. Example: siteID 42 in MSP mode sets "42", while siteID -1 leaves the site
        // unset.
        if(ServiceDeskUtil.isMSPOrSCP() && siteID != null && siteID != -1L){
            reqForm.setSite(siteID.toString());
        }
        // domainName is handed over a second time as its own argument, besides the copy already
        // placed in the form by setRequesterDefForm.
        DataObject dObj = HdUserAdminUtil.getInstance().addUserDetails(reqForm, userType,domainName);
        return dObj;
    }
    
    /**
     * The UDFForm must be a RequesterDefForm at runtime; any other subtype throws
     * ClassCastException at the cast. fromModule is written onto the caller's own form, so the
     * caller sees that change after the call.
     */
    public DataObject addUserDetails(UDFForm form, String userType, String fromModule) throws Exception {
        RequesterDefForm reqform = (RequesterDefForm) form;
        reqform.setFromModule(fromModule);
        DataObject dObj = HdUserAdminUtil.getInstance().addUserDetails(reqform,userType);
        return dObj;
    }

    /**
     * Same cast and fromModule stamping as the overload above, adding the domain name for
     * HdUserAdminUtil.
     */
    public DataObject addUserDetails(UDFForm form, String userType, String strDomainName, String fromModule) throws Exception{
        RequesterDefForm reqform = (RequesterDefForm) form;
        reqform.setFromModule(fromModule);
        return HdUserAdminUtil.getInstance().addUserDetails(reqform, userType, strDomainName);
    }

    /**
     * Adds the import/export flag to the domain-aware form; the flag is passed through unchanged
     * under its own spelling.
     */
    public DataObject addUserDetails(UDFForm form, String userType, String strDomainName, boolean isFromExporImort, String fromModule) throws Exception{
        RequesterDefForm reqform = (RequesterDefForm) form;
        reqform.setFromModule(fromModule);
        return HdUserAdminUtil.getInstance().addUserDetails(reqform, userType, strDomainName, isFromExporImort);
    }

    /**
     * Unlike the add paths, the save overloads do not set fromModule, so the form keeps whatever
     * module it already carries.
     */
    public DataObject saveUserDetails(UDFForm form, String userType) throws Exception {
        RequesterDefForm reqform = (RequesterDefForm) form;
        DataObject dObj = HdUserAdminUtil.getInstance().saveUserDetails(reqform, userType);
        return dObj;
    }

    /**
     * Same cast as the other save overloads, forwarding the domain name as well.
     */
    public DataObject saveUserDetails(UDFForm form, String userType, String strDomainName) throws Exception {
        RequesterDefForm reqform = (RequesterDefForm) form;
        DataObject dObj = HdUserAdminUtil.getInstance().saveUserDetails(reqform, userType,strDomainName);
        return dObj;
    }

    /**
     * Save variant that also passes the import/export flag through to HdUserAdminUtil.
     */
    public DataObject saveUserDetails(UDFForm form, String userType, String strDomainName,boolean isFromExporImort) throws Exception {
        RequesterDefForm reqform = (RequesterDefForm) form;
        DataObject dObj = HdUserAdminUtil.getInstance().saveUserDetails(reqform, userType,strDomainName,isFromExporImort);
        return dObj;
    }

    /**
     * To get the service Definition for an account
     * @return Hashtable of categories, sub categories and items
    */
    public Hashtable serviceDefinition() throws Exception {
        // Passes null to SDUtil.serviceDefinition; this bridge never narrows the result to a
        // particular account or filter.
        return SDUtil.serviceDefinition(null);
    }

    /**
     * To get the list of groups for the user
     * @param userid
     * @return List of groups of the user
     * @throws Exception
     */
    public ArrayList getUserGroupsForUser(long userid) throws Exception {
        // The primitive userid is boxed with the deprecated Long constructor before it reaches
        // UserGroupUtil.
        return UserGroupUtil.getInstance().getUserGroupsForUser(new Long(userid));
    }
    
    /**
     * To get the list of All User Groups
     * @return List of user groups
     * @throws Exception
     */
    public ArrayList getUserGroupList() throws Exception{
    	return UserGroupUtil.getInstance().getUserGroupList();
    }
    
    /**
     * To get the list of queue ID's for the user
     * @param userid
     * @return List of queue IDs
     * @throws Exception
     */
    public Object[] getUserQueueIDs(long userid) throws Exception {
        // The cast turns whatever getUserQueueIDs returns into Object[]; a result that is not an
        // array throws ClassCastException here.
        return (Object[])HdUserAdminUtil.getInstance().getUserQueueIDs(userid);
    }
    /**
     * To get the list of Org Roles for given user
     * @param userID
     * @param isPureGroupRole forgroup roles
     * @return 
     */
    public JSONObject getOrgRolesForUserId(long userID,boolean isPureGroupRole) throws Exception {
        // A fresh empty JSONObject is passed as the first argument on each call, so no roles from
        // an earlier call can leak into this one.
        return RoleUtils.getInstance().getOrgRolesForUserId(new JSONObject(),userID, isPureGroupRole);
    }

    public void addApproverDetails(Long userID, Double costLimit, Long costCenterID, boolean appStatus, String desc) throws Exception {
        // Forwards the approver's cost limit, cost center and approval status to
        // ServiceTemplateUtil as given; no range check is made here.
        ServiceTemplateUtil.getInstance().addApproverDetails(userID, costLimit, costCenterID, appStatus, desc);
    }
    
    public Long getUserDefaultProjectRole(Long userID) throws Exception {
        return HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userID);
    }
    
    public Boolean setUserDefaultProjectRole(ActionForm form, DataObject userDO) throws Exception {
        // The ActionForm is cast to RequesterDefForm, so only requester forms may be passed in.
        return HdUserAdminUtil.getInstance().setUserDefaultProjectRole((RequesterDefForm)form, userDO);
    }
    
    public String getUserDefaultProjectRoleString(Long userId) throws Exception {
        return HdUserAdminUtil.getInstance().getUserDefaultProjectRoleString(userId);
    }
    
    public Boolean updateProjectRoleForUsers(String[] ciIds , String projRoleID) throws Exception {
    	// Role and user ids arrive as strings and are passed on unparsed; any conversion happens
    	// inside HdUserAdminUtil.
    	return HdUserAdminUtil.getInstance().updateProjectRoleForUsers(ciIds, projRoleID);
    }
    
    public SDPBaseForm getAttachmentEntityForm(Long entityID, String entity) throws Exception{
    	// Returns the form built by CommonUtil for the attachment's entity id and entity name.
    	return CommonUtil.getInstance().getAttachmentEntityForm(entityID, entity);
    }
    
    public SelectQueryImpl getGroupsListToRequestQuery (Criteria crit,Boolean siteAddedForMSPview) throws Exception {
        // Returns the query built by TemplateToGroupUtil from the given criteria; the Boolean flag
        // about MSP site columns is passed through unchanged.
        return TemplateToGroupUtil.getInstance().getGroupsListToRequestQuery(crit,siteAddedForMSPview);
    }

    public Boolean isValidCategory(Long categoryID) throws Exception {
        // Looks up the full category definition table and tests whether the id is one of its keys.
        // The cast assumes categoryDefinition returns a Hashtable.
        Hashtable categoryMap = (Hashtable) WorkOrderUtil.getInstance().categoryDefinition();
        // A null id or an empty table returns FALSE before containsKey is reached, which matters
        // because Hashtable.containsKey throws on a null key. Example: id 5 with keys {5, 9} gives
        // TRUE, and id 7 gives FALSE.
        if (categoryID != null && !categoryMap.isEmpty()) {
            if (categoryMap.containsKey(categoryID)) {
                return Boolean.TRUE;
            }
            }
        return Boolean.FALSE;
    }

    public Boolean isCSAssociated(Long categoryID, Long subCategoryID) throws Exception {
        // Checks that the subcategory is among the active subcategories of the given category. A
        // subcategory that is inactive, or that belongs to a different category, gives FALSE.
        // Example: subcategory 7 under category 3 is TRUE only if 7 is in category 3's active set.
        HashSet subcategorySet = WorkOrderUtil.getInstance().getActiveSubCategoryForCategory(categoryID);
        if (subcategorySet.contains(subCategoryID)) {
            return Boolean.TRUE;
            }
        return Boolean.FALSE;
        }

    public Boolean isSIAssociated(Long subcategoryID, Long itemID) throws Exception {
        // Same test one level down: the item must be in the active item set of that subcategory,
        // compared by Long equality.
        HashSet itemSet = WorkOrderUtil.getInstance().getActiveItemForSubCategory(subcategoryID);
        if (itemSet.contains(itemID)) {
                return Boolean.TRUE;
            }
        return Boolean.FALSE;
    }

    public Boolean isSGRelated(Long siteId, Long groupID) throws Exception {
        // The site id first goes through getReferedSiteID with a fixed second argument, and the
        // queues of the site id it returns are loaded. The check therefore runs against that
        // returned site, not necessarily siteId as given.
        Hashtable groups = QueueUtil.getInstance().getAllQueues(ServiceDeskUtil.getInstance().getReferedSiteID(siteId, 4));
            // groupID must be a key of the queue table. An empty table gives FALSE through the
            // isEmpty test before the keys are examined.
            if(!groups.isEmpty() && groups.keySet().contains(groupID))
            {
                return Boolean.TRUE;
            }
        return Boolean.FALSE;
    }

    public Boolean isGTRelated(Long groupID, Long techID) throws Exception {
        // Lets TechSiteMappingUtil decide whether the technician belongs to the group; the Boolean
        // is returned as it comes back.
        return TechSiteMappingUtil.getInstance().validateGroupTech(groupID, techID);
    }

    public Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteID,String tableAlias) throws Exception {
        // Returns the site and group restriction for changes; siteID is a String and tableAlias
        // names the table the criteria refer to.
        return ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(siteID,tableAlias);
    }

    public DataObject getChgTpltConfiguration() throws Exception {
        return ChangeTemplateUtil.getInstance().getChgTpltConfiguration();
    }

    public void updateUDFFieldsInChgClosureRules(DataObject addFields) throws Exception {
        // Passes the DataObject of added fields to AccessTheChange so that the change closure
        // rules cover the new UDFs.
        AccessTheChange.getInstance().updateUDFFieldsInChgClosureRules(addFields);
    }

    public void workOrderAssessment(DataObject dObj) throws Exception{
        // Runs the work order assessment on the given DataObject; any result is kept by
        // WOAssessmentUtil, since nothing is returned.
        WOAssessmentUtil.getInstance().workOrderAssessment(dObj);
    }

    public void unmarkFCRStatus(DataObject dObj) throws Exception{
        // Clears the first-call-resolution mark for the work order held in the DataObject.
        WorkOrderUtil.getInstance().unmarkFCRStatus(dObj);
    }

    public void updateGroupInfoAssessment(Long woId) throws Exception{
        // Refreshes the group details of the assessment for one work order id.
        WOAssessmentUtil.getInstance().updateGroupInfoAssessment(woId);
    }

    public void stopTechMarkTimer(Long reqId, Long statusId) throws Exception{
        // Stops the technician timer of the request for the given status id.
        TechnicianTimerUtil.getInstance().stopTechMarkTimer(reqId, statusId);
    }

    public void deleteTimerEntriesForTechnicians(String[] techArray) throws Exception{
        // Removes timer rows for every technician id in the array; the ids stay strings.
        TechnicianTimerUtil.getInstance().deleteTimerEntriesForTechnicians(techArray);
    }
    
    public boolean isUserAllowedToViewEntity(String entity, Long entityID, boolean applyClosedRequestScope) throws Exception {
        // applyClosedRequestScope is passed as given, so the caller decides whether the
        // closed-request scope applies.
        return TaskScopeUtils.getInstance().userAllowedToViewEntity(entity, entityID, applyClosedRequestScope);
    }

    public boolean isUserAllowedToViewEntity(String entity, Long entityID, boolean applyClosedRequestScope, boolean isPublic) throws Exception {
        // Same check as above, adding the isPublic flag for entities that can be public.
        return TaskScopeUtils.getInstance().userAllowedToViewEntity(entity, entityID, applyClosedRequestScope,isPublic);
    }

    public boolean isUSerAllowedToViewAttachment(Long techId, Long entityID) throws Exception {
        // Forwards to USerAllowedToViewAttachment, whose capitalisation matches this method's.
        return TaskScopeUtils.getInstance().USerAllowedToViewAttachment(techId, entityID);
    }

    public boolean isUserAllowedToEditEntity(String entity, Long entityID, boolean isAttachment) throws Exception {
        // The third argument of userAllowedToEditEntity is fixed to false here; only the
        // attachment flag can be chosen by callers.
        return TaskScopeUtils.getInstance().userAllowedToEditEntity(entity, entityID, false, isAttachment);
    }
    
    public void updateRulesForRemovedFields(String module, Long serviceCategoryId, ArrayList fieldIds) throws Exception {
        // Forwards to deleteRuleDetailsForRemovedUDFFromAllTemplates, so the rules of the removed
        // UDFs are deleted across every template of the module and service category.
        WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedUDFFromAllTemplates(module, serviceCategoryId, fieldIds);
    }

    public void deleteRulesForRemovedFieldsInFWTemplates(String module, long templateId, Set<String> oldFieldSet, Set<String> newFieldSet) throws Exception {
        // Gives WOTemplateUtil both the old and the new field sets of one template so that rules
        // for fields present before but not after can be removed.
        WOTemplateUtil.getInstance().deleteRulesForRemovedFieldsInFWTemplates(module, templateId, oldFieldSet, newFieldSet);
    }
    
    public String getSuggestionsForNotification(DataObject dObject){
        // Returns the suggestions built by getSuggestionsForAckMail, so notification suggestions
        // are the same ones used for acknowledgement mail.
        return SuggestUtil.getInstance().getSuggestionsForAckMail(dObject);
    }
    
    public boolean matchesRule(DataObject dataObject, Criteria crit) throws Exception {
        // Tests the DataObject against the criteria through WorkOrderUtil and returns its boolean.
        return WorkOrderUtil.getInstance().matchesRule(dataObject, crit);
    }
    
    /**
     * Accepts a raw list of asset ids of mixed types and normalises it to Longs before
     * WorkOrderToAssetUtil sees it.
     */
    public void updateWOTablesOnAssetDeletion(ArrayList idList) throws Exception{
        // A null or empty list does nothing; handleDeleteAsset is not called at all.
        if(idList!=null && idList.size()>0){
            ArrayList<Long> assetIdList = new ArrayList<Long>();
            for(Object obj : idList){
                try{
                    // Each element is parsed from its toString form, so Long, Integer and numeric
                    // strings all work. Anything that throws, including a null element, is
                    // dropped. Example: [5, "6", "x"] becomes [5, 6].
                    Long assetId = Long.parseLong(obj.toString());
                    assetIdList.add(assetId);
                }catch(Exception e){
                    //Ignore
                }
            }
            // Runs even when every element was dropped, in which case it receives an empty list.
            WorkOrderToAssetUtil.getInstance().handleDeleteAsset(assetIdList);
        }
    }
    
    public JSONObject getSiteTechModel() throws Exception{
        // Converts the site-technician model to a map and wraps that map in a new org.json
        // JSONObject before returning it.
        return new JSONObject(WorkOrderUtil.getInstance().getSiteTechModel().toMap());
    }
    
    public JSONObject getGroupTechModel() throws Exception{
        // Same map-and-wrap step as getSiteTechModel, applied to the group-technician model from
        // TechQueueMappingUtil.
        return new JSONObject(TechQueueMappingUtil.getInstance().getGroupTechModel().toMap());
    }

    public Boolean isUserAllowedToViewProjectsTab() throws Exception {
        // Asks ProjectPermissionUtil whether the current user may see the projects tab; no user id
        // is passed.
        return ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab();
    }

    public Boolean isUserPermittedTo(String action) throws Exception {
        // All three extra arguments of isUserPermittedTo are null, so the action is checked with
        // no further context.
        return ProjectPermissionUtil.getInstance().isUserPermittedTo(action, null, null, null);
    }
    
    public Boolean canUserAddOrEditProject(Long projectId) throws Exception {
        // Asks whether the current user may add a project or edit the one with this id.
        return ProjectPermissionUtil.getInstance().canUserAddOrEditProject(projectId);
    }

    public void notifySystemError(String string, String str) throws Exception {
        // The two-string form of notifySystemError; the three-string overload below also passes
        // header content.
        WorkOrderUtil.getInstance().notifySystemError(string, str);
    }
    
    /**
     * @param title
     * @param description
     * @param header_content
     * @throws Exception 
     */
    public void notifySystemError(String title, String description, String header_content) throws Exception {
        // Adds header content to the error notification, in the order title, description, header.
        WorkOrderUtil.getInstance().notifySystemError(title, description, header_content);
    }

    /**
     * @param queueName
     * @throws Exception
     */
    public void deleteFromTemplateGroupMapping(String queueName) throws Exception {
        // Removes the group's template mappings by group name rather than by id.
        WOTemplateUtil.getInstance().deleteFromTemplateGroupMapping(queueName);
    }
    
    public Criteria getRestrictionRoleCriteria(String woAlias, String wosAlias, String queueAlias)  throws Exception {
        // The fourth argument of getRestrictionRoleCriteria is null; the work order, status and
        // queue aliases must match the aliases used in the caller's query.
        Criteria siteCriteria=HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria(woAlias, wosAlias, queueAlias,null);
        return siteCriteria;
    }

    public Boolean setTechAvailabilityStatus(Long techID, Long statusID,String comments) throws Exception {
        // Sets the availability status and optional comments for one technician.
        return TechnicianAvailabilityUtil.getInstance().setTechAvailabilityStatus(techID, statusID,comments);
    }

    public Boolean deleteTechAvailabilityStatus(Long techID) throws Exception {
        // Clears the technician's availability status row.
        return TechnicianAvailabilityUtil.getInstance().deleteTechAvailabilityStatus(techID);
    }

    public JSONObject getTechAvailabilityInfo(Long techID) throws Exception {
        // Availability details without a user type; the overload below adds one.
        return TechnicianAvailabilityUtil.getInstance().getTechAvailabilityInfo(techID);
    }
    
    /**
     * @param techID
     * @param userType
     * @return
     * @throws Exception
     */
    public JSONObject getTechAvailabilityInfo(Long techID, String userType) throws Exception {
        // Same lookup, narrowed by the user type string.
        return TechnicianAvailabilityUtil.getInstance().getTechAvailabilityInfo(techID,userType);
    }

    public JSONObject executeAction(Long actionID, JSONObject fieldValues, String module, Long moduleID, Long actionPerformedBy) throws Exception {
        // Runs the integration action with the field values against one module record;
        // actionPerformedBy records who triggered it.
        return IntegrationUtil.getInstance().executeAction(actionID, fieldValues, module, moduleID,actionPerformedBy);
    }
    
    public Long getServiceID(Long actionID) throws Exception {
        // Returns the id of the integration service that owns the action.
        return IntegrationUtil.getInstance().getServiceID(actionID);
    }
    
    public JSONObject getServiceDetails(Long serviceID) throws Exception {
        // Returns the stored details of one integration service.
        return IntegrationUtil.getInstance().getServiceDetails(serviceID);
    }
    
    public ArrayList getAllActionIDsInAService(Long serviceID) throws Exception {
        // Lists every action id under one integration service.
        return IntegrationUtil.getInstance().getAllActionIDsInAService(serviceID);
    }
    
    public HashMap checkSmsConfigDetails() throws Exception {
        // Returns the raw SMS configuration check result as a HashMap.
        return SmsConfigUtil.getInstance().checkSmsConfigDetails();
    }

    @Override
    public Boolean isSMSGatewayConfigured() throws Exception {
        // Tells whether an SMS gateway is set up, as a Boolean.
        return SmsConfigUtil.getInstance().isSMSGatewayConfigured();
    }
    /**
     * Given the action ID, returns the request configs from the full action details of the action
     * @param actionID
     * @return
     * @throws Exception
     * @see IntegrationUtil
     */
    public JSONObject getServiceActionReqConfigDetails(Long actionID) throws Exception {
    	// Fetches the full action details and picks out request_configs.
    	JSONObject actionDetails = IntegrationUtil.getInstance().getFullActionDetails(actionID);	
        // org.json's getJSONObject throws JSONException when request_configs is absent or not an
        // object; there is no empty fallback.
        return actionDetails.getJSONObject("request_configs"); //No I18N
    }

    public String getLogoURL(HttpServletRequest request) throws Exception {
        // Builds the logo URL from the incoming HTTP request.
        return HeaderUtil.getInstance().getLogoURL(request);
    }
    
    public void updateResolutionAttachmentDeleteHistory(Long woID, String filename) throws Exception {
        // Forwards to updateResolnAttachDeleteHistory, which records the deletion of a resolution
        // attachment by file name.
        WorkOrderUtil.getInstance().updateResolnAttachDeleteHistory(woID, filename);
    }
    
    /**
     * Checks whether chat is enabled for the user
     * @param userId
     * @param userType
     * @return
     * @throws Exception
     */
    public boolean isChatEnabledForTheUser(Long userId,String userType) throws Exception {

        // Chat availability depends on both the user id and the user type string.
        return ChatUtil.getInstance().isChatEnabled(userId,userType);
    }
    
    /**
     * Get the criteria for chat group conversation for the user.
     * @param userId
     * @return
     * @throws Exception
     */
    public Criteria getChatGroupCriteriaForUser(Long userId) throws Exception {
        // Returns the criteria that limit chat group conversations to those visible to the user.
        return ChatUtil.getInstance().getChatGroupCriteriaForUser(userId);
    }

    public Boolean isUserAssociatedToChange(Long changeID, Long userID) throws Exception {
        // Tests whether the user is linked to the change by one of its roles, through
        // AccessTheChange.
        return AccessTheChange.getInstance().isUserAssociatedToChange(changeID, userID);
    }   
    
    /**
     * Returns the UI permissions of the user for the change.
     * @param dObj
     * @param authKey
     * @param changeId
     * @param stagePosId
     * @param userId
     * @return
     * @throws Exception
     */
    public HashMap<String, Hashtable> getUIPermissionsForChange(DataObject dObj,String authKey, String changeId, Long stagePosId, Long userId) throws Exception {
        // Returns the UI permission tables for the change at the given stage position; changeId is
        // a String while stagePosId is a Long.
        return AccessTheChange.getInstance().getUIPermissionsForChange(dObj, authKey, changeId, stagePosId, userId);
    }
    /**
     * Get the stage id of the given stage name
     * @param stageName
     * @return long - stage posid
     * @throws Exception
     */
    public Long getChangeStageID(String stageName) throws Exception {
        // Maps a stage name to its position id through getStageId.
        return AccessTheChange.getInstance().getStageId(stageName);
    }
    
    /**
     * Get the map with stage posid and stage name
     * @return ReadOnlyMap<Long, String>
     * @throws Exception
     */
    public ReadOnlyMap<Long, String> getAllStageDefinition() throws Exception {
        // Returns a read-only map from stage position id to stage name, so callers cannot change
        // it in place.
        return CMQueryUtil.getInstance().getAllStageDefinition();
    }
    
    public void populateChangeUDFMappedValues(HashMap<String, JSONArray> templateMappedValues, HashMap<String, Long> stageMappedValues) throws Exception{
        // Both maps are handed to CMQueryUtil, which fills them with the template and stage values
        // mapped to change UDFs.
        CMQueryUtil.getInstance().populateChangeUDFMappedValues(templateMappedValues, stageMappedValues);
    }
    
    public boolean isSuperUserInChange(String userId, String changeId) throws Exception{
        // Both ids arrive as strings and go to isSuperUser unchanged.
        return AccessTheChange.getInstance().isSuperUser(userId, changeId);
    }
    
    /**
     * Returns criteria for the requesters shared requests option for the given userId.
     * @param userId
     * @return
     * @throws Exception
     */
    public Criteria getShareRequestCriteria(Long userId, String tableAlias) throws Exception {
        // tableAlias must match the alias of the requester table in the caller's query.
        return WorkOrderUtil.getInstance().getShareRequestCriteria(userId, tableAlias);
    }
    
    public boolean hasNotificationAuthorization(String operation,Long userId, String module, String nonLoginKey, Long moduleId) throws Exception {
        // Only the changes module is checked, compared ignoring case; every other module returns
        // true with no check at all. module must not be null, or equalsIgnoreCase throws.
        if(module.equalsIgnoreCase("changes")){
            // nonLoginKey lets a user who is not logged in be authorised by key for this change.
            return AccessTheChange.getInstance().hasNotificationAuthorization(operation, userId, nonLoginKey, moduleId);
        }
        else {
            return true;
        }
    }
    
    @Override
    public boolean isValidEntity(String module, Long moduleId,String operation) throws Exception {
        if(module.equalsIgnoreCase("changes")){
            JSONObject changeJson = ChangeODAPIUtil.getInstance().getFilteredChange(moduleId, true, Arrays.asList("id"));
            // A change that cannot be found is invalid for every operation.
            boolean isValid = changeJson != null;
            // For the add operation only, a change that has a non-null deleted_time is also
            // invalid. Example: add on such a change returns false, while update on it returns
            // true.
            if(isValid && operation.equals("add") && !changeJson.isNull("deleted_time")){
                isValid = false;
            }
            return isValid;
        }
        else{
            return true;
        }
    }
    
    /**
     * Handles all the reference relations of that group
     * @param queueId
     * @throws Exception
     */
    public void handleGroupDeletion(Long queueId) throws Exception {
        // Lets QueueUtil clear every reference to the group that is about to be deleted.
        QueueUtil.getInstance().handleGroupDeletion(queueId);
    }
    
    public Boolean checkTrash(Long requestId) throws Exception {
        // Returns whether the request is in the trash.
        return WorkOrderUtil.getInstance().checkTrash(requestId);
    }

   /**
     * deletes the memory for chats which aged more than the config'd agedays
     * @param agedays - Configured value
     * @throws Exception
     */
    public int removeExpiredChatMemoryMessages(Long agedays) throws Exception {
        // Returns the number of messages ChatUtil removed for being older than agedays.
        return ChatUtil.getInstance().removeExpiredChatMemoryMessages(agedays);
    }

    public boolean isAutoReqCreateEnabled() throws Exception{
        // Reports whether chats may create requests automatically.
        return ChatUtil.getInstance().getIsAutoReqCreateEnabled();
    }
    
    public Boolean showChangePW(HttpServletRequest request) throws Exception {
        // Decides, from the HTTP request, whether the change-password option is shown.
        return HeaderUtil.getInstance().showChangePW(request);
    }
    
     public Long addWorkOrderNotes(Long workorderID, String notesText, Long userID, String isPublic, String notifyTechnician,Boolean markFirstResponse) throws Exception {
        // isPublic and notifyTechnician are strings passed straight to RequestNotesAPIUtil;
        // markFirstResponse decides whether the note can count as the first response. Returns the
        // new note's id.
        return RequestNotesAPIUtil.getInstance().addNotes(workorderID, notesText, userID, isPublic, notifyTechnician,markFirstResponse);
    }
    
    public Boolean checkUserAccessPersmission(Long woID) throws Exception {
        // Access check for live requests; checkArcPersmission below asks the same for archived
        // requests.
        return WorkOrderUtil.getInstance().checkUserAccessPersmission(woID);
    }
    
    public Boolean checkArcPersmission(Long woID) throws Exception {
        // Uses SDArchiveWOUtil, so the request id must belong to an archived request.
        return SDArchiveWOUtil.getInstance().checkUserAccessPersmission(woID);
    }
    
    
    /**
     * 
     * @param woId
     * @return the ids of the assets associated with the request
     */
    public Long[] getAssociatedASSETIDs(Long woId){
        // Returns the ids of assets linked to the request; no checked exception is declared.
        return WorkOrderToAssetUtil.getInstance().getAssociatedASSETIDs(woId);
    }
    
    public Long getParentWOId(Long requestId) throws Exception {
        // Returns the parent work order id of a conversation's request through ConversationUtil.
        return ConversationUtil.getInstance().getParentWoId(requestId);
    }
    
    public void updateChatNotifCount(Long fromUserId, Long toUserId, Long chatId) throws Exception {
        // Updates the unread chat count between two users for one chat.
        ChatUtil.getInstance().updateChatNotifCount(fromUserId, toUserId, chatId);
    }

    public boolean isSDPChatEnabled() throws Exception {
        // Starts as false, so that remains the answer whenever the ESM directory check skips
        // ChatUtil.
        boolean isenabled = false; 
        // In an ESM directory context ChatUtil is not consulted at all.
        if(!MDHThreadLocal.isESMDirectory()){
            isenabled = ChatUtil.getInstance().getIsSDPChatEnabled();
        }
        return isenabled;
    }
    
    public ActionInterface getActionInterface(String className) throws Exception {
        // Returns the action implementation for a class name, as resolved by ActionExecutionUtil.
        return ActionExecutionUtil.getInstance().getActionInterface(className);
    }

    public Boolean validateRequestUserField(DataObject userDO, Field referringField, Long loggedInUserId) throws Exception {
        // Checks a user value from a request field against the field's rules for the logged-in
        // user.
        return WorkOrderValidationUtil.getInstance().validateRequestUserField(userDO, referringField, loggedInUserId);
    }

    public void resetReorderData() throws Exception {
        // Resets the stored ordering data of the service catalog.
        ServiceCatalogUtil.getInstance().resetReorderData();
    }
    
    public boolean isNewReqChatEnabled() throws Exception {
        // Reports whether chat is allowed for new requests.
        return ChatUtil.getInstance().getIsNewReqChatEnabled();
    }
    
    /**
     * To fetch udf field names and aliases as HashMap
     * @return HashMap fieldname and alias
     * @throws Exception
     */
    
    public  HashMap getUDFFieldsForRequest() throws Exception{
        // Passes false to getUDFAliasesMap, returning the name-to-alias map of request UDFs.
        return WorkOrderUtil.getInstance().getUDFAliasesMap(false);
    }
    
    public boolean checkChangeDefaultFieldNames(String udfName) throws Exception{
        // Tells whether the proposed UDF name clashes with a default change field name.
        return ChangeTemplateUtil.getInstance().checkChangeDefaultFieldNames(udfName);
        
    }
    
    /**
    * @param nonLoginKey
    * @param userId
    * @param changeId
    * @return Boolean value
    * @throws Exception
    */
    public Boolean hasChangeNonloginAuthorization(String nonLoginKey,Long userId,Long changeId) throws Exception 
    {
        // Both ids become strings before the key check, so a null userId or changeId throws
        // NullPointerException at toString.
        return AccessTheChange.getInstance().checkKeyWithUserid(nonLoginKey, userId.toString(), changeId.toString());
    }

    public Long getParentArchivedRequest(Long requestId) throws Exception {
        // Returns the parent request of an archived request.
        return SDArchiveWOUtil.getInstance().getParentArchivedRequest(requestId);
    }
    
    public Long getMergedArchivedRequest(Long requestId) throws Exception{
        // Returns the request that an archived request was merged into.
        return SDArchiveWOUtil.getInstance().getMergedArchivedRequest(requestId);
    }
        
    public Boolean isTechnicianOnline(Long userId) throws Exception {
        // Online check by user id alone; declares Exception.
        return TechnicianAvailabilityUtil.getInstance().isTechnicianOnline(userId);
    }
    
    public Boolean isTechnicianOnline(Long techId,String userType) {
        // Online check with a user type; this overload declares no checked exception.
        return TechnicianAvailabilityUtil.getInstance().isTechnicianOnline(techId,userType);
    }
    
    /**
     * To handle special cases for user merge to post user merge.
     * @param parentId
     * @param childId
     * @throws Exception
     */
    public void handleSpecialCasesForUserMerge(Long parentId,Long childId,ArrayList<Long> childPortalID) throws Exception{
        // Applies the special cases left after a merge of child into parent; childPortalID lists
        // the portals of the child user.
        UserMergeServicedeskUtil.getInstance().handleSpecialCasesForUserMerge(parentId,childId,childPortalID);
    }
    
    /**
     * To get columns to be excluded from the merge operation and handled explicitly
     * @param baseTalbe
     * @return
     * @throws Exception
     */
    public HashMap getExcludeColumns(String baseTalbe)throws Exception{
        // Names the columns of the base table that the generic merge skips because they are
        // handled on their own.
        return UserMergeServicedeskUtil.getInstance().getExcludeColumns(baseTalbe);
    }
    
    /**
     * To get columns which are to be appended during user merge
     * @param baseTalbe
     * @return
     * @throws Exception
     */
    public HashMap getAppendColumns(String baseTalbe) throws Exception{
        // Names the columns of the base table whose values are appended rather than replaced
        // during a merge.
        return UserMergeServicedeskUtil.getInstance().getAppendColumns(baseTalbe);
    }
    
    public void deleteOrphanEntriesForRequester(Long userId) throws Exception{
        // Removes leftover rows tied to a requester that no longer exists.
        UserMergeServicedeskUtil.getInstance().deleteOrphanEntriesForRequester(userId);
    }
    
    public void updateHasPRForWorkOrder(Long woId, boolean isDetach) throws Exception {
        // isDetach tells UtilWorkOrderToPurchaseOrderUtil whether a purchase request was attached
        // or detached, so the work order's flag can be updated.
        WorkOrderToPurchaseOrderUtil.getInstance().updateHasPRForWorkOrder(woId, isDetach);
    }
    
    public void updateHasPOForWorkOrder(Long woId, boolean isDetach) throws Exception {
        // Same update for a purchase order.
        WorkOrderToPurchaseOrderUtil.getInstance().updateHasPOForWorkOrder(woId, isDetach);
    }

    public boolean checkUserPermission(Long woId) throws Exception {
         // Both conditions must hold: the current user has the ViewRequests role, and
         // authorizeWorkOrder passes with its flag set to true. The && short-circuits, so
         // authorizeWorkOrder is not called when the role is missing.
         return ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests") && WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(woId,true);
    }

    public Long allowedToModifyRequest(Long woID) throws Exception {
        // Returns a Long from HdServiceDeskUtil rather than a boolean; its meaning is set by that
        // utility.
        return HdServiceDeskUtil.getInstance().allowedToModifyRequest(woID);
    }
    public boolean isEditor(Long woId) throws Exception {
        // Asks HdSDAuthorizationUtil whether the current user is an editor of the request.
        return HdSDAuthorizationUtil.getInstance().isEditor(woId);
    }
    
    public void deleteCustomNotificationActions(Long[] userIds) throws Exception {
        // Deletes custom notification actions owned by the given users.
        HDAdminOperationalUtil.getInstance().deleteCustomNotificationActions(userIds);
    }
    
    @Override
    public Boolean toAccessChangeModule() throws Exception
    {
        // Tells whether the current user may open the change module.
        return AccessTheChange.getInstance().toAccessChangeModule();
    }
    
    @Override
    public Boolean toAccessReleaseModule() throws Exception
    {
        // Forwards to canAccessReleaseTab for the release module.
        return ReleaseAuthUtil.getInstance().canAccessReleaseTab();
    }
    
    public Boolean renderReleaseTabCIAssoc(long ciId) throws Exception{
        // Decides whether releases are shown in the CMDB association view for a CI.
        return ReleaseUtil.getInstance().renderReleaseInCMDBAssoc(ciId);
    }
    
    public JSONArray getReleaseVariables(Long userId, String notificationType, boolean forSubject){
        // Returns the release variables for the notification type; forSubject selects the subject
        // variant.
        return ReleaseUtil.getInstance().getReleaseVariablesJSON(userId, notificationType, forSubject);
    }
    
    public Boolean canEditRelease(Long releaseID, Long userId, boolean includeTrashCriteria) throws Exception {
        // includeTrashCriteria controls whether trashed releases are considered in the edit check.
        return ReleaseAuthUtil.getInstance().canEditRelease(releaseID, userId, includeTrashCriteria);
    }
    
    public EntityBeanObject getReleaseRoleBeanFromCache(String fieldValue, String fieldName) throws Exception{
        // Looks up a release role's partial data in cache by any field name and value.
        return ReleaseAdminUtil.getInstance().getRolePartialDataFromCache(fieldValue, fieldName);
    }
    
    public JSONArray getAllReleaseStageDataFromCache() throws Exception{
        // Returns all release stages from cache as a JSON array.
        return ReleaseAdminUtil.getInstance().getAllReleaseStageDataFromCache();
    }
    
    public String getLicenseTypeInEnglish() throws Exception {
        // Returns the license type name in English, not localised.
        return EventNotificationUtil.getInstance().getLicenseTypeInEnglish();
    }

    public StringBuffer getDCJumpToURL(HttpServletRequest request, HttpServletResponse response, StringBuffer jumpUrl) throws Exception {
        // Static call that completes the given jump URL buffer using the request and response.
        return DCMenuLoader.getDCJumpToURL(request, response, jumpUrl);
    }

    public int fetchNumberofDaysToExpiry() throws Exception {
        // Days left before the SSL certificate expires.
        return ImportSSLUtil.getInstance().fetchNumberofDaysToExpiry();
    }
    
    public int getSSLRenewalThresholdInDays() throws Exception{
        // The threshold in days at which SSL renewal is due.
        return ImportSSLUtil.getInstance().getSSLRenewalThresholdInDays();
    }

    public String getDCPluginOption() throws Exception {
        // Static read of the DC plugin option.
        return DCUtil.getDCPluginOption();
    }

    public Boolean isWindows() throws Exception {
        // Asks DCUtil whether the host is Windows.
        return DCUtil.getInstance().isWindows();
    }
    
    public Boolean isServiceCatalogModuleEnabled() throws Exception {
        // Reports whether the service catalog module is enabled.
        return ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled();
    }
    
    public Boolean isIncidentTemplatesAvailable() throws Exception {
        // Tells whether any incident templates exist.
        return ServiceCatalogUtil.getInstance().isIncidentTemplatesAvailable();
    }
    
    public Boolean isServiceTemplatesAvailable() throws Exception {
        // Tells whether any service templates exist.
        return ServiceCatalogUtil.getInstance().isServiceTemplatesAvailable();
    }
    
    public Boolean isRedirectedToNewRequest() throws Exception {
        // Reports whether users are sent to the new request page.
        return ServiceCatalogUtil.getInstance().isRedirectedToNewRequest();
    }
    
    public Boolean isDefaultTemplateAssocToSCategory() throws Exception {
        // Tells whether the default template is associated with a service category.
        return ServiceCatalogUtil.getInstance().isDefaultTemplateAssocToSCategory();
    }
    
    public JSONObject getUserServiceTemplates(Long userId, Long serviceId, String module) throws Exception {
        // Returns the service templates this user may use under one service and module.
        return ServiceCatalogUtil.getInstance().getUserServiceTemplates(userId, serviceId, module);
    }
    
    public Boolean isTechAvailabilityMarkingEnabled() throws Exception {
        // Tells whether technicians may mark their availability.
        return TechnicianAvailabilityUtil.getInstance().isTechAvailabilityMarkingEnabled();
    }
    
    public Boolean showStandardFreeLicenseUrl() throws Exception {
        // Decides whether the free-license link is shown.
        return HdServiceDeskUtil.getInstance().showStandardFreeLicenseUrl();
    }

    public Boolean isIncidentAndServiceMerged() throws Exception {
        // Reports whether incident and service requests are merged.
        return HdServiceDeskUtil.getInstance().isIncidentAndServiceMerged();
    }

    public Boolean isDefaultRequestTemplateDisabled() throws Exception {
        // Reports whether the default request template is disabled.
        return HdServiceDeskUtil.getInstance().isDefaultRequestTemplateDisabled();
    }
    
    public String showTask() throws Exception{
        // Returns a String, not a Boolean, describing whether tasks are shown.
        return HdServiceDeskUtil.getInstance().showTask();
    }
    
    public Boolean isRecentItemsDisabled() throws Exception {
        // Reports whether recent items are turned off.
        return HdServiceDeskUtil.getInstance().isRecentItemsDisabled();
    }
   
   public Boolean isQuickCreateEnabled() throws Exception {
        // Reports whether quick create is on.
        return HdServiceDeskUtil.getInstance().isQuickCreateEnabled();
    }   

    public Vector getAllRecentItems(Long userID, HttpServletRequest request) throws Exception {
        // Returns the user's recent items as a Vector.
        return HdServiceDeskUtil.getInstance().getAllRecentItems(userID, request);
    }
    
    public JSONObject getMDMPMenuJson(HttpServletRequest request) throws Exception {
        // The menus come from getMenusFromMDM.
        return MDMPMenuHandler.getInstance().getMenusFromMDM();
    }
    
    public void setMDMPURLParams(HttpServletRequest request, HttpServletResponse response,StringBuffer mdmpBaseJumpUrl) throws Exception {
        // Fills the MDMP jump URL buffer with parameters taken from the request and response.
        MDMPMenuHandler.getInstance().setMDMPURLParams(request, response, mdmpBaseJumpUrl);
    }
    
    public Boolean isDCMDMPSame() throws Exception {
        // Tells whether DC and MDMP point to the same installation.
        return MDMSDPUtil.getInstance().isDCMDMPSame();
    }
    
    public Boolean isChatEnabled(Long userId,String usertype) throws Exception {
        // Same ChatUtil call as isChatEnabledForTheUser, returned boxed as a Boolean.
        return ChatUtil.getInstance().isChatEnabled(userId,usertype);
    }
    
    public JSONObject deleteServiceCategories(String[] ids, boolean basedOnCiid){
        // basedOnCiid decides whether the ids are read as CI ids; the result reports the outcome
        // per id as JSON.
        return ServiceDefUtil.getInstance().deleteServiceCategories(ids, basedOnCiid);
    }
    
    public JSONObject getAllowedAdmpMenus(HttpServletRequest request){
        // A new ADMPMenuLoader is created per call, because getAllowedAdmpMenus is an instance
        // method.
        ADMPMenuLoader admpMenuloader = new ADMPMenuLoader();
        return admpMenuloader.getAllowedAdmpMenus(request);
    }
    
    public Long getApprovalReminderTime(Long apprSentTime, Long siteId, Long groupId) throws Exception {
        // Reminder time derived from when the approval was sent, under the site and group
        // settings; the bridge uses getApprovalRemindTime.
        return ApprovalReminderUtil.getInstance().getApprovalRemindTime(apprSentTime, siteId, groupId);
    }
    
    public boolean isApprovalReminderEnabled() throws Exception {
        // Reports whether approval reminders are on.
        return ApprovalReminderUtil.getInstance().isApprovalReminderEnabled();
    }
    
    /**
     * To get the availability of 'Approval Clarification Reminder'.
     * 
     * @return
     * @throws Exception
     */
    public boolean isApprovalClarificationReminderEnabled() throws Exception {
        // Reports whether clarification reminders are on.
        return ApprovalReminderUtil.getInstance().isApprovalClarificationReminderEnabled();
    }
    
    /**
     * To get the time for 'Approval Clarification Reminder'.
     * 
     * @param apprSentTime
     * @param siteId
     * @param groupId
     * @return
     * @throws Exception
     */
    public Long getApprovalClarificationReminderTime(Long apprSentTime, Long siteId, Long groupId) throws Exception {
        // Clarification reminder time under the same site and group inputs as the approval
        // reminder.
        return ApprovalReminderUtil.getInstance().getApprovalClarificationRemindTime(apprSentTime, siteId, groupId);
    }

    public boolean checkNotifyEnabled(String notify, String mode) throws Exception {
        // Checks whether the notification type is enabled for the given mode.
        return WorkOrderUtil.getInstance().checkNotifyEnabled(notify, mode);
    }
    
    public void sendNotificationUsingAPI(Long woId, Long userId, String notify, String operationDetil) throws Exception {
        // The API utility works on a list of ids, so the single woId is wrapped in a one-element
        // list.
        ArrayList woIds = new ArrayList();
        woIds.add(woId);
        // The first, second and sixth slots are passed as null; only the ids, user, notification
        // type and operation detail are supplied.
        WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woIds, userId, notify, null, operationDetil);
    }
    
    public String getApprovalStatusDisplayName(String statusName, SDResourceBundle bnd) throws Exception {
        // Localises the approval status name with the caller's resource bundle.
        return ApprovalUtil.getInstance().getApprovalStatusDisplayName(statusName, bnd);
    }
    
    public DataObject getRequestersWO(Long[] requesterIds) throws Exception {
        // Returns the work orders raised by the given requesters.
        return WorkOrderUtil.getInstance().getRequestersWO(requesterIds);
    }
    
    public void deleteWOOnUnknownUserRejection(Long[] requesterIds) throws Exception {
        // Deletes the work orders of unknown users whose registration was rejected.
        UnapprovedUserUtil.getInstance().deleteWOOnUnknownUserRejection(requesterIds);
    }
    
    public void activateUnknownUsersWO(Long[] requesterIds, Long accountId, Long siteId, Long deptId) throws Exception {
        // Activates the work orders of approved unknown users and applies account, site and
        // department.
        UnapprovedUserUtil.getInstance().activateUnknownUsersWO(requesterIds , accountId , siteId , deptId);
    }
    
    public void activateUnknownUsersWO(DataObject dobj, Long accountId, Long siteId, Long deptId, Long parentUserId) throws Exception {
        // Activation overload driven by a DataObject, with the parent user id as well.
        UnapprovedUserUtil.getInstance().activateUnknownUsersWO(dobj, accountId, siteId, deptId, parentUserId);
    }

    public void addEmailToRejectedEmail(ArrayList userEmail) throws Exception {
        // Records the rejected users' emails.
        UnapprovedUserUtil.getInstance().addEmailToRejectedEmail(userEmail);
    }
    
    public boolean isSDPExtChatEnabled() throws Exception {
        // Forwards to getIsExtChatEnabled for external chat.
        return ChatUtil.getInstance().getIsExtChatEnabled();
    }
    
    public Long getApprovalIdForUser(Long woId) throws Exception {
        // Returns the approval id that belongs to the current user for the request.
        return ApprovalUtil.getInstance().getApprovalIdForUser(woId);
    }
    
    public String getDCAPIKey(){
        // Static read of the DC API key.
        return DCBundlingUtil.getDCAPIKey();
    }
    
    public Integer getMANAGERROLE_OWN_REQUEST() throws Exception{
        // Exposes HdUserAdminUtil's MANAGERROLE_OWN_REQUEST constant; the method is named after
        // the constant.
        return HdUserAdminUtil.MANAGERROLE_OWN_REQUEST;
    }
    
    public void registerExtension(String sipUser) throws Exception{
        // Registers a telephony extension for the SIP user.
        TelephonyUtil.getInstance().registerExtension(sipUser);
    }
    
    public Boolean isDCSeverAndPluginEnabled() throws Exception {
        // Tells whether the DC server and plugin are both enabled.
        return DCUtil.getInstance().isDCSeverAndPluginEnabled();
    }
    
    public JSONObject getDCLoginDetails(Long accID)throws Exception{
         // Returns DC login details for the account id.
         return DCTechnicianUtil.getInstance().getDCLoginDetails(accID);
    }
    
    public void moveTechniciansAsRequesters(String[] techIdArray, Long userId)throws Exception{
    	// Converts the listed technicians into requesters; userId is the user doing it.
    	HDAdminOperationalUtil.getInstance().moveTechniciansAsRequesters(techIdArray, userId);
    }
    
    public Criteria getQueueCriteria(Long loggedInUserId,String queueAlias,String column) throws Exception{
        // Builds queue criteria for the logged-in user on the given alias and column.
        return HdSelectQueryUtil.getInstance().getQueueCriteria(loggedInUserId, queueAlias, column);
    }

    public void deleteTechnicians(String[] techIDArray, Long userID, Boolean forOrgDel)throws Exception {
        // forOrgDel marks deletion as part of removing the organisation.
        HDAdminOperationalUtil.getInstance().deleteTechnicians(techIDArray, userID, forOrgDel);
    }
    public JSONObject setMDMPIntegrationDetails(Long accID) throws Exception {
        // Stores MDMP integration details for the account and returns the result as JSON.
        return MDMPTechnicianHandler.getInstance().setMDMPIntegrationDetails(accID);
    }
    
    public String addUserDetails(DataObject technicianObj,JSONObject inputJSON) throws Exception{
        // This addUserDetails overload goes to MDMPTechnicianHandler rather than HdUserAdminUtil,
        // and returns a String.
        return MDMPTechnicianHandler.getInstance().addUserDetails(technicianObj,inputJSON);
    }
    
    public String updateUserDetails(String oldDomainName, DataObject TechnicianObj,JSONObject inputJSON) throws Exception {
        // oldDomainName lets the handler find the user under the domain it had before the update.
        return MDMPTechnicianHandler.getInstance().updateUserDetails(oldDomainName,TechnicianObj,inputJSON);
    }
    
    public void deleteUserDetails(List<Row> userDetailsList) throws Exception {
        // Intentionally does nothing.
    }
    
    public void moveScheduledReportsOwnership(Long[] techArray,Long loggedInUserID)throws Exception{
    	// Moves scheduled reports off the listed technicians to the logged-in user.
    	HDAdminOperationalUtil.getInstance().moveScheduledReportsOwnership(techArray, loggedInUserID);
    }
    
    public void removeRegisteredDevices(String[] techIDs)throws Exception{
    	// Removes the registered devices of the listed technicians.
    	HDAdminOperationalUtil.getInstance().removeRegisteredDevices(techIDs);
    }
    
    public void updateProjectMembers(String[] userId) throws Exception{
    	// Updates project membership for the listed user ids.
    	HDAdminOperationalUtil.getInstance().updateProjectMembers(userId);
    }
    
    @Override
    public Long getDefaultTemplateID() throws Exception{
        // Returns the id of the default template.
        return WOTemplateUtil.getInstance().getDefaultTemplateID();
    }
    
    public Boolean canRequesterAccessSolution() throws Exception{
        // Reads whether requesters may access solutions.
        return SolutionUtil.getInstance().checkRequesterCanAccessSolution();
    }
    
    public void setSolutionToRequester(Boolean hideSolutionToRequester) throws Exception{
        // Writes the setting; the argument hides solutions when true.
        SolutionUtil.getInstance().setSolutionToRequester(hideSolutionToRequester);
    }

    public Boolean canRequesterAccessForward() throws Exception{
        // Reads whether requesters may forward solutions.
        return SolutionUtil.getInstance().checkRequesterCanAccessForward();
    }
    
    public void setForwardSolutionToRequester(Boolean hideForwardSolutionToRequester) throws Exception{
        // Writes the forward setting; true hides forwarding.
        SolutionUtil.getInstance().setForwardSolutionToRequester(hideForwardSolutionToRequester);
    }
    
    public ListResponse getActivityList(JSONObject inputJson, Boolean groupActivity) throws Exception{
        // groupActivity asks for group activities instead of the user's own.
        return ActivitiesUtil.getInstance().getActivityList(inputJson, groupActivity);
    }
    
    public Boolean isPMTaskAssociated(Long siteID) throws Exception{
    	// Tells whether any PM task uses the site.
    	return HDAdminOperationalUtil.getInstance().isPMTaskAssociated(siteID);
    }
    
    public JSONObject inActiveEntityUsedInPortalCriteria() throws Exception {
        // Lists inactive entities that are still used in portal criteria.
        return HDAdminOperationalUtil.getInstance().inActiveEntityUsedInPortalCriteria();
    }
    
    public Boolean siteUsedInPortalCriteria(Long siteID)throws Exception {
        // Tells whether the site appears in any portal criteria.
        return HDAdminOperationalUtil.getInstance().siteUsedInPortalCriteria(siteID);
    }
    
    public Boolean isRequestTemplateAssociated(Long siteID)throws Exception {
        // Tells whether a request template is tied to the site.
        return HDAdminOperationalUtil.getInstance().isRequestTemplateAssociated(siteID);
    }
    
    public Boolean isConfigurationReferenced(Long siteID) throws Exception {
        // Tells whether any configuration refers to the site.
        return HDAdminOperationalUtil.getInstance().isConfigurationReferenced(siteID);
    }
    
    public JSONObject siteReferringEntities(Long siteID) throws Exception {
        // Lists the entities that refer to the site.
        return HDAdminOperationalUtil.getInstance().siteReferringEntities(siteID);
    }
    
    public void moveEntityToAnotherSite(String entityName,Long fromSiteID,Long toSiteID) throws Exception {
        // Moves the named entity's records from one site to another.
        HDAdminOperationalUtil.getInstance().moveEntityToAnotherSite(entityName, fromSiteID, toSiteID);
    }
    
    public void updatePortalUserCriteria(JSONObject portalUserCriteriaInput) throws Exception {
        // Saves the portal user criteria from the JSON input.
        HDAdminOperationalUtil.getInstance().updatePortalUserCriteria(portalUserCriteriaInput);
    }
    
    public void validatePortalUserCriteria(JSONObject portalUserCriteria,HashMap<String, Object> convertedJSONInputToCriteria) throws Exception {
        // The converted criteria map is filled while the input is validated, so pass an empty map.
        HDAdminOperationalUtil.getInstance().validatePortalUserCriteria(portalUserCriteria,convertedJSONInputToCriteria);
    }
    
    public void fetchSiteReferringConfigsSiteForValidation(JSONObject referringConfigurationsInput,HashMap<String, Object> convertedJSONInputToCriteria,String inputSiteID) throws Exception {
        // Gathers the site-referring configurations to validate against inputSiteID.
        HDAdminOperationalUtil.getInstance().fetchSiteReferringConfigsSiteForValidation(referringConfigurationsInput, convertedJSONInputToCriteria, inputSiteID);
    }
    
    public JSONObject getValidSiteForConfigEntity(DataObject siteDO) throws Exception {
        // Picks a valid site for the configuration entity from the site DataObject.
        return HDAdminOperationalUtil.getInstance().getValidSiteForConfigEntity(siteDO);
    }
    
    /**
     * To add APM integration configurations
     * @param request
     */
    public void addAPMIntegrationConf (HttpServletRequest request) throws Exception {
    	// Same call as addOPMIntegrationConf, differing only in the fixed integration name passed.
    	HDAdminOperationalUtil.getInstance().addIntegrationConf(request, "Applications Manager");
    }
    
    /**
     * To add OPM integration configurations
     * @param request
     */
    public void addOPMIntegrationConf (HttpServletRequest request) throws Exception {
    	// Same call as addAPMIntegrationConf with its own fixed integration name.
    	HDAdminOperationalUtil.getInstance().addIntegrationConf(request, "OpManager");
    }

    public Boolean isSite24x7Integrated()  {
    	// Static check of whether that integration is configured.
    	return Site24x7API.isIntegrated();
    }
    
    /**
     * Renames the OLA entries of a renamed group
     *
     * @param oldGroupName
     */
    public void renameOLAName(String oldGroupName, String newGroupName, Long siteId) throws Exception {
        // The site id is needed because group names are looked up per site.
        SLAUtil.getInstance().renameOLAName(oldGroupName,newGroupName,siteId);
    }
    
    /**
     * Removes the group from the OLA entries
     *
     * @param groupName
     */
    public void deleteFromOLA(String groupName, Long siteId) throws Exception {
        // Removes the group from the OLA entries of that site.
        SLAUtil.getInstance().deleteFromOLA(groupName,siteId);
    }
    public HashMap getAllCompletedStatus(boolean includeInActive)throws Exception{
        // includeInActive also returns completed statuses that are inactive.
        return StatusUtil.getInstance().getAllCompletedStatus(includeInActive);
    }
    
    public Hashtable getAllActiveRequestClosureCodes() throws Exception {
        // Forwards to requestClosureCodes.
        return WorkOrderUtil.getInstance().requestClosureCodes();
    }
    
    public Long getStatusId(String statusName) throws Exception{
        // Maps a status name to its id.
        return HdServiceDeskUtil.getInstance().getStatusID(statusName);
    }

    public boolean isAIConfigurationsInitialized() {
        // Static check of whether the AI configurations have been loaded.
        return AIUtil.isAIConfigurationsInitialized();
    }
    
    public boolean isMLAPInitialized() {
        // Static check of whether MLAP has started.
        return AIUtil.isMLAPInitialized();
    }
    
    public void disableAllPredictionsAndNotifyUsers() {
        // Turns off every prediction and notifies users.
        AIUtil.disableAllPredictionsAndNotifyUsers();
    }
    
    public void addDefaultAITraining() throws Exception {
        // Adds the default AI training schedule.
        AIConfigUtil.addDefaultAITraining();
    }
    
    public void addApprovalPredictionTraining() throws Exception {
        // Adds the approval-prediction training.
        AIConfigUtil.addApprovalPredictionTraining();
    }

    public void addVectorSolutionSearchSchedule() {
    	// Adds the vector solution search schedule.
    	AIConfigUtil.addVectorSolutionSearchSchedule();
    }

    public void disableApprovalPredictionsAndNotifyUsers() {
        // Turns off approval predictions only and notifies users.
        AIUtil.disableApprovalPredictionsAndNotifyUsers();
    }

    public void disablePlatformAIUsecase(String usecaseName) {
        // Turns off one platform AI use case by name.
        PlatformAIUtil.disablePlatformAIUsecase(usecaseName);
    }

    public void updateOnnxJarEnabledProperty(boolean isMLAPInitialized) {
        try {
            // Stores the flag as the string "true" or "false" under is_onnx_jar_enabled. Any
            // Exception is printed and swallowed, so callers get no exception from here.
            AIUtil.setAIProperty("is_onnx_jar_enabled", String.valueOf(isMLAPInitialized));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public JSONObject getChatCustomizations(String chat_type) throws Exception {
        // chat_type picks which chat's customizations are read.
        JSONObject chatCustomizations = ChatUtil.getInstance().getChatCustomizations(chat_type);
        return chatCustomizations;
    }
    
    public JSONObject getZiaClientInfo(Long userId, HttpServletRequest request) throws Exception {
        // Collects the bot's client flags into one JSON object, section by section. Some keys are
        // written only when their section applies, so the client must treat an absent key as off.
        JSONObject ziaClientObj = new JSONObject();
        boolean isZiaNotificationsAvailable = false;
        boolean isZiaNotYetEnabled = false;
        boolean isBotEnabled = ZiaBotUtil.isZiaBotEnabled();
        // Kept as a boxed Boolean so it can stay null when the ESM branch is skipped. org.json
        // drops a key whose value is null, so IS_ZIA_CHAT_POPUP_ENABLED is then absent from the
        // result.
        Boolean isZiaChatPopupEnabled = null;
        Long botId = null;
        // The user type drives three later choices: the popup rules, the technician notification
        // block and the requester chat block.
        String userType = ServiceDeskUtil.getInstance().getUserType(userId);

//- Start - To check if Chat Popup is enabled for the user
        if (!MDHThreadLocal.isESMDirectory()){
            HttpSession session = request.getSession();
            // Customizations are read under zia_agent when isAskZia is true, otherwise under zia.
            String ziabotType = ZiaBotUtil.isAskZia() ? "zia_agent" : "zia";
    
            JSONObject chatCustomizations = ChatUtil.getInstance().getChatCustomizations(ziabotType);
    
            // Saved customizations take precedence: their auto_popup_chatbot block decides. When
            // there are none, a bot property combined with the Requester user type decides
            // instead.
            if(chatCustomizations != null && !chatCustomizations.isEmpty()){
                // settings must exist; getJSONObject throws when it is missing. A missing
                // auto_popup_chatbot block gives null from optJSONObject, and the popup flag stays
                // null.
                JSONObject botSettings = chatCustomizations.getJSONObject("settings");
                JSONObject autoPopupZiabotsettings = botSettings.optJSONObject("auto_popup_chatbot");
                
                if(autoPopupZiabotsettings != null){
                    // is_enabled must be present, since getBoolean throws without it.
                    isZiaChatPopupEnabled = autoPopupZiabotsettings.getBoolean("is_enabled");
                    String autopopupUserType = autoPopupZiabotsettings.optString("user_type");
                    // optString gives "" for a missing user_type, which matches neither ALL nor a
                    // non-empty user type, so the popup turns off. Example: user_type Technician
                    // for a Requester disables it, while ALL keeps it.
                    if (autopopupUserType != null && !autopopupUserType.equalsIgnoreCase("ALL") && !autopopupUserType.equalsIgnoreCase(userType)){// No I18N
                        isZiaChatPopupEnabled = false;
                    }
                    if (isZiaChatPopupEnabled) {
                        String url = request.getRequestURL().toString();
                        // The popup opens once per marker: zia_maximize_chat must be in the
                        // session, and it is removed when used. While the URL contains either
                        // excluded page name, the marker is kept for a later page.
                        if (session.getAttribute("zia_maximize_chat") != null && !(url.contains("ESM.jsp")) && !(url.contains("PendingApprovalForRequester.jsp"))) { //To not show the maximized chat window in ESM.jsp page
                            ziaClientObj.put("CAN_POPUP_ZIA_CHAT",true);
                            session.removeAttribute("zia_maximize_chat");
                        }
                    }
                    else{
                        // With the popup off, the marker is cleared so it cannot open the chat on
                        // a later page.
                        session.removeAttribute("zia_maximize_chat");
                    }
                }
            } else {
                // getBoolean throws when zia_chat_requester_login_popup is missing. The popup is
                // on only for the Requester type, compared ignoring case. This branch excludes
                // only one page name.
                isZiaChatPopupEnabled = ZiaBotUtil.getZiaBotProperties().getBoolean("zia_chat_requester_login_popup") && userType.equalsIgnoreCase("Requester");
                if (isZiaChatPopupEnabled) {
                    String url = request.getRequestURL().toString();
                    if (session.getAttribute("zia_maximize_chat") != null && !(url.contains("ESM.jsp"))) { //To not show the maximized chat window in ESM.jsp page
                        ziaClientObj.put("CAN_POPUP_ZIA_CHAT", true);
                        session.removeAttribute("zia_maximize_chat");
                    }
                } else {
                    session.removeAttribute("zia_maximize_chat");
                }
            }
            // botId is read only on this non-ESM path, so it stays null and is dropped from the
            // JSON otherwise.
            botId = ZiaBotUtil.getBotId();
        }
//- End

//- Start - To check Zia's notification only if technician has respective roles.
        String[] rolesToHave = new String[] { "ViewRequests" ,"ViewChanges" ,"ViewReleases", "ViewPurchaseOrder","ViewPR"};
        // Stays false for everyone except a requester whose active chat is confirmed below.
        boolean isRequesterChatActive = false;
        // The notification block runs only for a Technician who passes the role check against the
        // five view roles and also holds ZiaVerifier. Other users get none of these keys.
        if("Technician".equals(userType) && ServiceDeskUtil.getInstance().isUserContainsRole(rolesToHave,userId,false) && ServiceDeskUtil.getInstance().isUserContainsRole("ZiaVerifier",userId) ){
            Boolean canShowZiaIcon = canShowUnverifiedNotification();
            ziaClientObj.put("CAN_SHOW_UNVERIFIED_NOTIFICATION", canShowZiaIcon);
            int approval_count = 0;
            int reopen_count = 0;
            boolean isApprovalPredictionEnabled = AIModuleDAO.getInstance().isZiaActionEnabled("request", "approvalprediction");
            boolean isReopenPredictionEnabled = AIModuleDAO.getInstance().isZiaActionEnabled("request", "reopenprediction");
            // Counts are fetched only when unverified notifications may be shown and the matching
            // prediction is enabled; otherwise each stays 0. Example: approval 3 and reopen 0 give
            // TOTAL 3 and IS_NOTIFICATION_AVAILABLE true.
            if(canShowZiaIcon){
                if(isApprovalPredictionEnabled) {
                    approval_count = AIUtil.getNotificationsCount(null,null,"approvalprediction",userId).getInt("global_count");
                }

                if(isReopenPredictionEnabled) {
                    reopen_count = AIUtil.getNotificationsCount(null,null,"reopenprediction",userId).getInt("global_count");
                }
            }

            int ziaTotalCount = approval_count + reopen_count;

            isZiaNotificationsAvailable = ziaTotalCount > 0;

            ziaClientObj.put("TOTAL_NOTIFICATIONS_COUNT", ziaTotalCount);
            ziaClientObj.put("APPROVAL_NOTIFICATIONS_COUNT", approval_count);
            ziaClientObj.put("REOPEN_NOTIFICATIONS_COUNT", reopen_count);
            ziaClientObj.put("IS_NOTIFICATION_AVAILABLE",isZiaNotificationsAvailable);
            ziaClientObj.put("IS_APPROVAL_PREDICTION_ENABLED",isApprovalPredictionEnabled);
            ziaClientObj.put("IS_REOPEN_PREDICTION_ENABLED",isReopenPredictionEnabled);
            // Admin-only keys; this role check uses the one-argument isUserContainsRole, without
            // userId.
            if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){ //SDAdmin
                boolean isApprovalNotYetEnabled = AIUtil.isZiaActionNotYetEnabled("approvalprediction");
                boolean isReopenNotYetEnabled = AIUtil.isZiaActionNotYetEnabled("reopenprediction");
                ziaClientObj.put("IS_APPROVAL_NOT_YET_ENABLED", isApprovalNotYetEnabled);
                ziaClientObj.put("IS_REOPEN_NOT_YET_ENABLED", isReopenNotYetEnabled);
                ziaClientObj.put("IS_PARSER_ENABLED", EmailCommandConfig.getEmailCommandConfig().isZiaParserEnabled());
                // true when either prediction has not yet been enabled, which by itself is enough
                // to show the icon below.
                isZiaNotYetEnabled = isApprovalNotYetEnabled || isReopenNotYetEnabled;

                boolean isZiaAgentEnabled = AIUtil.isZiaAgentEnabled();
                // TRY_ASK_ZIA needs the agent on, the bot on, and the is_ask_zia_enabled_once key
                // present; only the key's presence is tested, not its value.
                ziaClientObj.put("TRY_ASK_ZIA", isZiaAgentEnabled && isBotEnabled && PlatformAIUtil.getPlatformAIProperties().has("is_ask_zia_enabled_once"));
                ziaClientObj.put("IS_ZIA_AGENT_ENABLED", isZiaAgentEnabled);
            }
        }

//- End

//- Start - Check for chatbot - ChatBot is enabled for the user Requester
        if("Requester".equals(userType)) {
            try {
                // A failure is printed and swallowed; isRequesterChatActive stays false and
                // IS_REQUESTER_CHAT_ACTIVE is not written.
                isRequesterChatActive = ZiaBotUtil.isRequesterChatActive(userId);
                ziaClientObj.put("IS_REQUESTER_CHAT_ACTIVE",isRequesterChatActive);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
//- End

        ziaClientObj.put("IS_BOT_ENABLED", isBotEnabled);
        // A null popup flag removes this key rather than writing null.
        ziaClientObj.put("IS_ZIA_CHAT_POPUP_ENABLED",isZiaChatPopupEnabled);
        // Embedded chat and ask mode are reported true only while the bot itself is enabled.
        ziaClientObj.put("EMBED_ZIA_ENABLED",isBotEnabled && ZiaBotUtil.isEmbedZiaEnabled());
        ziaClientObj.put("IS_ASK_ZIA_ENABLED", isBotEnabled && ZiaBotUtil.isAskZia());
        ziaClientObj.put("EMBED_ZIA_PORTALS",ZiaBotUtil.getEmbedZiaPortals());
        // When botId is null this put leaves BOT_ID out of the result.
        ziaClientObj.put("BOT_ID",botId);

//- Start - Showing the icon logic for various users.

        boolean canShowZiaIcon = isZiaNotYetEnabled || isZiaNotificationsAvailable || (isBotEnabled && !isRequesterChatActive);
        // The icon shows when an AI action is not yet enabled, when notifications are pending, or
        // when the bot is on and the requester has no active chat. Example: a requester with the
        // bot on and an active chat gets false; a technician with the bot on gets true.
        ziaClientObj.put("CAN_SHOW_ICON",canShowZiaIcon);
        // Full-screen is read per user and is written in every case.
        ziaClientObj.put("IS_FULL_SCREEN", ZiaBotUtil.isFullScreen(userId));
//- End
        return ziaClientObj;
    }

    public JSONObject getPlatformAIClientInfo() throws Exception {
        // Returns the platform AI client details as prepared by PlatformAIUtil.
        return PlatformAIUtil.getPlatformAIClientInfo();
    }

    public Boolean canShowUnverifiedNotification() throws Exception {
        // Boolean.valueOf is true only for "true" in any letter case; null or any other text gives
        // false.
        return Boolean.valueOf(AIUtil.getAIProperty("show_unverified_notifications"));
    }

    public String getApprovalPrediction() throws Exception {
        // Returns the approval prediction setting as a string.
        return AIUtil.getApprovalPrediction();
    }
    
    public void updateApprovalPrediction(String option) throws Exception {
        // Stores the chosen approval prediction option.
        AIUtil.updateApprovalPrediction(option);
    }

    public Boolean isZiaApprovalEnabled() throws Exception {
        // Reports whether approval prediction is enabled.
        return AIUtil.isZiaApprovalEnabled();
    }
    
    public JSONObject getNotificationsCount(String module, Long entityId, String action) throws Exception {
        // module and entityId narrow the count for one action; the getZiaClientInfo path passes
        // nulls for global counts.
        return AIUtil.getNotificationsCount(module,entityId,action);
    }
    
    public void updatePendingApprovalsCountCache(DataObject dataObject) throws Exception{
        // Forwards to dropPendingApprovalsCountCache, so the cached count is dropped rather than
        // recomputed here.
        ApprovalUtil.dropPendingApprovalsCountCache(dataObject);
    }

    public void deleteZiaNotification(DataObject dataObject){
        // Deletes the notifications tied to the records in the DataObject.
        AIUtil.deleteZiaNotification(dataObject);
    }

    /**
     * Loads the Zia bot during startup
     */
    public void loadZiaBotInStartup() throws Exception{
        // Static startup load of the bot.
        ZiaBotUtil.loadZiaBotInStartup();
    }

    /**
     * Loads the Zia bot for the given helpdesk
     * @param helpdeskID
     */
    public void loadZiaBot(Long helpdeskID) throws Exception{
        // Loads the bot for one helpdesk id.
        ZiaBotUtil.loadZiaBot(helpdeskID);
    }
    /**
     * Adds the training schedule for approval prediction
     */
    public void defaultTrainingForApprovalPrediction() throws Exception{
        // Each step is guarded: MLAP must be up, the module must exist, and it must have a
        // training job. If any step fails, nothing is scheduled and no error is raised.
        if (AIUtil.isMLAPInitialized()) {
            ZiaPredictionModule aiModule = AIModuleDAO.getInstance().getModule("request","approvalprediction");
            if (aiModule != null) {
                Long jobId = AIUtil.getTrainingJobID(aiModule.getId());
                if (jobId != null) {
                    // The schedule is registered under the fixed name AITrainingSchedule for the
                    // job found.
                    AIConfigUtil.addTrainingSchedule(jobId, "AITrainingSchedule");
                }
            }
        }
    }

    public JSONObject getCustomFunctionUsedInBot(long customFunctionId){
        // Reports the bot entries that use the custom function.
        return ZiaBotUtil.getCustomFunctionUsedInBot(customFunctionId);
    }
    public void deleteZiaBotAction(long customFunctionId) {
        // Deletes the bot action built on the custom function.
        ZiaBotUtil.deleteZiaBotAction(customFunctionId);
    }
    public void updateZiaBotAction(JSONObject customFunction) throws Exception{
        // Updates the bot action from the edited function.
        ZiaBotUtil.updateZiaBotAction(customFunction);
    }
    public Boolean isZiaBotActionButtonEntity(Entity entity){
        // Tells whether the entity is one whose action buttons the bot uses.
        return ZiaBotUtil.isZiaBotActionButtonEntity(entity);
    }

    public Criteria getAdditionalEntityCriteria(Entity entity, boolean addDefaultCriteria){
        // addDefaultCriteria adds the default criteria on top of the entity-specific ones.
        return ZiaBotUtil.getAdditionalEntityCriteria(entity, addDefaultCriteria);
    }

    public void initializeMCPServers() {
        // Delegates to MCPServiceUtil.scheduleForInitialization; there is no return value to
        // check.
        MCPServiceUtil.scheduleForInitialization();
    }

    /**
     * Correcting the folder structure of notes and attachments for platformai
     */
    public void doPlatformAIFolderCorrection(){
        // Static call that reorganises the notes and attachment folders.
        PlatformAIUtil.doPlatformAIFolderCorrection();
    }

    public DataObject validateAndGetUserDO(String mcpToken) {
        // Resolves the token to a user DataObject.
        return MCPServiceUtil.validateAndGetUserDO(mcpToken);
    }
    
    public Hashtable getQueueTechnicians(String queueID) throws Exception{
        // The queue id arrives as a String.
        return HdServiceDeskUtil.getInstance().getQueueTechnicians(queueID);
    }
    
    public void updateUsersForGroupChat(Long groupId, Long loginUserId, Hashtable oldUsersTable, Hashtable newUsersTable) throws Exception {
        // Old and new user tables let ChatUtil work out who joined or left the group chat.
        ChatUtil.getInstance().updateUsersForGroupChat(groupId, loginUserId, oldUsersTable, newUsersTable);
    }
    
    public void deleteSupportGroupChat(Long groupId, Long userId) throws Exception {
        // Deletes the chat entity of type support_group_chat for the group.
        ChatUtil.getInstance().deleteChatEntity(groupId, "support_group_chat", userId);
    }

    public void endCollaboratorsChat(Long workOrderId) throws Exception {
        // Ends the collaborators' chat for one work order.
        ChatUtil.getInstance().endCollaboratorsChat(workOrderId);
    }

    public boolean isSupportGroupMandate() throws Exception {
        // Tells whether a support group is required for chat.
        return ChatUtil.getInstance().isSupportGroupMandate();
    }

    public boolean isTechnicianChatEnabled() throws Exception {
        // Reports whether technician chat is on.
        return ChatUtil.getInstance().isTechnicianChatEnabled();
    }


    public boolean isClosedChatEnabled() throws Exception {
        // Reports whether chat is allowed on closed requests.
        return ChatUtil.getInstance().getIsClosedReqChatEnabled();
    }

    public boolean isChatDuringOpHoursEnabled() throws Exception {
        // Reports whether chat is restricted to operational hours.
        return ChatUtil.getInstance().getIsChatDuringOpHoursEnabled();
    }

    public boolean isRequeterChatEnabledForTech(Long userId) throws Exception {
        // Reports whether requester chat is allowed for this technician.
        return ChatUtil.getInstance().isRequeterChatEnabledForTech(userId);
    }

    public boolean isCollaboratorsChatEnabled() throws Exception {
        // Reports whether collaborators' chat is on.
        return ChatUtil.getInstance().isCollaboratorsChatEnabled();
    }

    public void addOrRemoveUserFromChats(JSONObject userBeanObj, APIRequest apiRequest, String entity_name) throws Exception {
        // entity_name tells ChatUtil which entity the user change came from.
        ChatUtil.getInstance().addOrRemoveUserFromChats(userBeanObj, apiRequest, entity_name);
    }

    public void handleUserChannels(String eventName, Long userId, EntityBeanObject oldBeanObject, EntityBeanObject newBeanObject) throws Exception {
        // Old and new beans let ChannelUtil compare the user before and after the event.
        ChannelUtil.getInstance().handleUserChannels(eventName, userId, oldBeanObject, newBeanObject);
    }

    public void checkUserParticipatedChannelsOnGroupEdit(Hashtable oldUsersTable, Hashtable newUsersTable) throws Exception {
        // Checks the channels of users who were moved by a group edit.
        ChannelUtil.getInstance().checkUserParticipatedChannelsOnGroupEdit(oldUsersTable, newUsersTable);
    }

    public void reloadChatCacheOnUsermerge(Long userId) throws Exception {
        // Reloads the chat cache after a user merge.
        ChannelUtil.getInstance().reloadChatCacheOnUsermerge(userId);
    }

    public Criteria getGroupRestrictionCriteria(String tablealias) throws Exception {
        // Builds the group restriction criteria on the given alias.
        return ProblemAndChangeUtil.getInstance().getGroupRestrictionCriteria(tablealias);
    }

    public String getQueueName(Long queueID) throws Exception {
        // Maps a queue id to its name.
        return QueueUtil.getInstance().getQueueName(queueID);
    }

    public Long getSiteIDForQueueID(Long queueId) throws Exception {
        // Maps a queue id to its site id.
        return QueueUtil.getInstance().getSiteIDForQueueID(queueId);
    }

    public void handleEntityDelete(String module, Long[] moduleIDs) throws Exception {
        // The try wraps the whole loop, so the first failure stops the remaining ids and is only
        // printed. Example: ids [1, 2, 3] with a failure on 2 leave 3 unhandled.
        try {
            for (Long moduleID: moduleIDs) {
                // Each id is passed as a String; a null element throws and ends the loop.
                IntegrationUtil.getInstance().handleEntityDelete(module, moduleID.toString());
            }
            } catch (Exception e) {
                e.printStackTrace();
            }
       }

    public void deleteUnresolvedOrgRoleApprovals(Long orgRoleId) throws Exception {
        ApprovalUtil.getInstance().deleteUnresolvedOrgRoleApprovals(orgRoleId);
    }
    
    public void checkAndHandleInactiveFieldForWF(String entityName, DataObject dOb, String tablename, String pkColumnName, String displayColumnName) {
        // Forwards to the capitalised CheckAndHandleInactiveFieldForWF on ChangeReleaseUtil.
        ChangeReleaseUtil.getInstance().CheckAndHandleInactiveFieldForWF(entityName, dOb, tablename, pkColumnName, displayColumnName);
    }

    public void checkAndHandleDeletedFieldForWF(String tableName, Row row) {
        // Forwards to the capitalised CheckAndHandleDeletedFieldForWF.
        ChangeReleaseUtil.getInstance().CheckAndHandleDeletedFieldForWF(tableName, row);
    }
    
    public void checkAndHandleUDFDeletedFieldForWF(String udfAlias,Long fieldId, String value) {
        try{
            // Uses the change module's workflow utility only.
            WorkflowUtil workflowUtil = WorkflowUtil.getInstance("change");
            // A non-null value goes to handleUDFValueDelete with that value; null goes to
            // handleUDFDelete for the field as a whole. Any failure is printed and swallowed.
            if (value != null) {
                workflowUtil.handleUDFValueDelete(fieldId, udfAlias, value);
            } else {
                workflowUtil.handleUDFDelete(fieldId, udfAlias);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    public void handleEntityForIntegration(String eventName, Long userId, EntityBeanObject oldBeanObject, EntityBeanObject newBeanObject) {
        try {
            // The entity type is fixed to user, and errors are printed and swallowed.
            IntegrationUtil.getInstance().handleEntityForIntegration("user", eventName, userId, oldBeanObject, newBeanObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean validateAssociatedAssetsForRequester(Long userid) throws Exception {
        // Checks the assets linked to the requester through WorkOrderUtil.
        return WorkOrderUtil.getInstance().validateAssociatedAssetsForRequester(userid);
    }
    
    public ReadOnlyMap<Long, String> getAllTemplates() throws Exception {
        // Returns a read-only map from template id to name.
        return CMQueryUtil.getInstance().getAllTemplates();
    }

    public void attachSReqAndTaskInput(Long parentID, DataObject resultDO) throws Exception {
        // Adds the scheduled request and task input to resultDO under the parent id.
        SDPSchedulerUtil.getInstance().attachSReqAndTaskInput(parentID, resultDO);
    }

    public JSONObject getIntegrationService(String serviceName) {
        // Starts from an empty JSONObject, so a failure returns {} instead of throwing; a null
        // from getIntegrationService is returned as null.
        JSONObject serviceDetails = new JSONObject();
        try {
            serviceDetails = IntegrationUtil.getInstance().getIntegrationService(serviceName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serviceDetails;
    }
    
    public SelectQuery getSelectQuery(String globalViewName, String viewName, String fromModule, HashMap values, HttpServletRequest request) throws Exception {
        // Builds the view query from the global and local view names, module, values map and
        // request.
        return HdSelectQueryUtil.getInstance().getSelectQuery(globalViewName, viewName, fromModule, values, request);
    }
    
    public void applyRequesterCriteria(SelectQuery solutionListQuery, Long userId) throws Exception {
        // Narrows the solution list query to what the requester may see.
        SolutionUtil.getInstance().applyRequesterCriteria(solutionListQuery, userId);
    }

    public Boolean checkRoleTOPermisson(Long roleId, String action) throws Exception {
        // Checks whether the role has the action permission.
        return PermissionUtil.getInstance().checkRoleTOPermisson(roleId, action);
    }
    
    public JSONObject getAnnouncementDetailsAsJSON(ArrayList<Long> announceids, boolean trimmed) {
        // trimmed asks for shortened announcement details.
        return SuggestUtil.getInstance().getAnnouncementDetailsAsJSON(announceids, trimmed);
    }
    
    public ArrayList<Long> getAnnouncementIds(String searchstr, int count, Long userId) {
        // count caps the number of ids found for the search string.
        return SuggestUtil.getInstance().getAnnouncementIds(searchstr, count, userId);
    }

    public SelectQuery getSolutionsSelectQuery() throws Exception{
        // Returns the base select query for solutions.
        return SolutionDetailsUtil.getInstance().getSolutionsSelectQuery(); 
    }
    
    public Long findTime(Long startTime,Long daysToAdd,Long hoursToAdd,Long minutesToAdd,Long siteId,Long groupId, Boolean considerOH, Boolean considerHoliday, Boolean considerWeekend) throws Exception{
        // Adds days, hours and minutes to startTime under the site and group calendar; the three
        // flags decide whether operational hours, holidays and weekends are taken into account.
        return SLAUtil.getInstance().findTime(startTime, daysToAdd, hoursToAdd, minutesToAdd, siteId, groupId, considerOH, considerHoliday, considerWeekend); 
    }
    
    public Long getTimeDuration(Long startTime,Long endTime,Long siteId,Long groupId, Boolean considerOH, Boolean considerHoliday, Boolean considerWeekend) throws Exception{
        // Measures from startTime to endTime under the same three calendar flags.
        return SLAUtil.getInstance().getTimeDuration(startTime, endTime, siteId, groupId, considerOH, considerHoliday, considerWeekend); 
    }
    
    public JSONObject getLocationObject(String spaceID) throws Exception {
        // The space id is a String here.
        return SpaceUtil.getLocationObject(spaceID); 
    }
    public void addHistoryForSpaceAssetAsso(Long oldSpaceID,Long newSpaceID,Object assetIdObj) {
        // assetIdObj is an Object, so its type is resolved by SpaceUtil.
        SpaceUtil.addHistoryForSpaceAssetAsso(oldSpaceID,newSpaceID,assetIdObj);
    }

    public void addHistoryForChildEntity(String moduleOperation,String optionString,DataObject spaceAssetDO) throws Exception {
        // Records history on the child entity for the given operation.
        SpaceUtil.addHistoryForChildEntity(moduleOperation, optionString, spaceAssetDO);
    }
    
    public String getNameForSpace(Long spaceBaseID) throws Exception {
        // Maps a space base id to its name.
        return SpaceUtil.getNameForSpace(spaceBaseID);
    }
    public JSONObject getAssociatedSpaceForAssetAsJSON(Long assetID) {
        // Returns the asset's space as JSON.
        return SpaceUtil.getAssociatedSpaceForAssetAsJSON(assetID);
    }
    
    public Long getSpaceIDForImport(JSONObject locationJSON,String fromModule) throws Exception {
        // fromModule tells SpaceUtil which import module the location came from.
        return SpaceUtil.getSpaceIDForImport(locationJSON,fromModule);
    }

    public String getOauthCredentialIDForOpOdMigration() throws Exception {
        // Reads the credential id from the core config of EntityMetaDataHandler.
        return EntityMetaDataHandler.getCoreConfig().getCredentialID();
    }
    
    public JSONArray getAssociatedASSETsAsJSON(Long woId) {
        // Returns the request's assets as a JSON array.
        return WorkOrderToAssetUtil.getInstance().getAssociatedASSETsAsJSON(woId);
    }
   
    public void initApnsClient(HashMap proxyDetails) throws Exception {
        // The proxy details map is passed as given to set up the push client.
        MobilePushNotification.getInstance().initApnsClient(proxyDetails);
    }
    
    public boolean isTelephonyEnabled(Long userID) throws Exception {
        // Reports whether telephony is on for the user.
        return TelephonyUtil.getInstance().isTelephonyEnabled(userID);
    }
    
    public boolean isCallActive(Long userID) {
        // true exactly when the listener holds call details for the user.
        return (TelephonyListenerImpl.getInstance().getCallDetails(userID) != null);
    }
    
    public void handleUserDeleteForTelephony(Long userId) throws Exception {
        // A deleted user is handled by deregistering the extension tied to the user id.
        TelephonyUtil.getInstance().deregisterExtension(userId);
    }
    
    public void deregisterExtension(String extension) throws Exception {
        // Deregisters by extension string directly on TelephonyServer, unlike the user-id path
        // above.
        TelephonyServer.getInstance().deRegisterExtension(extension);
    }
    
    public String getMSTeamsDynamicThrottleKey() throws Exception {
        // Returns the throttle key used for that handler's requests.
        return MicrosoftTeamsHandler.getInstance().getDynamicThrottleKey();
    }

    public String getWhatsAppDynamicThrottleKey() throws Exception {
        // Throttle key from the other messaging handler.
        return WhatsAppHandler.getInstance().getDynamicThrottleKey();
    }

    public JSONObject sendPluginNotification(JSONObject jsonObject,Long userID) throws Exception {
        // Sends the plugin notification for the user and returns the response.
        return  PluginHandler.getInstance().sendNotification(jsonObject, userID);
    }
    
    public boolean isTimesheetEnabled() throws Exception{
        // Only the exact lowercase string "true" enables; "TRUE" or null give false, and the
        // constant-first equals does not throw on null.
        return "true".equals(TimesheetUtil.getInstance().getTimesheetConfigValue("is_enabled"));
    }
    
    public JSONObject importProject(JSONObject inputData) throws Exception{
        // A new importer is created for each import.
        return new ProjectImportForMS().importProject(inputData);
    }
    
    public String getFullPath(String module, Long entityID) throws Exception {
        // Returns the full path of the entity inside its module.
        return TaskUtil.getInstance().getFullPath(module, entityID);
    }
    
    public void transformDateFields(JSONObject woJSON,Entity rentity) throws Exception{
        // The JSONObject must really be a WorkOrder bean, or the cast throws ClassCastException.
        // The method returns nothing; the caller keeps the same object it passed.
        WorkOrder woBean = (WorkOrder) woJSON;
        // The transformer is built for the given entity, then handles the date-time values as it
        // would for a get-all response.
        WorkOrderTransformer wtransformer = new WorkOrderTransformer(rentity);
        wtransformer.handleDateTimeValuesForGetAll(woBean);
    }
    
    public void invokeProjectCustomTrigger(String entity, String operation, EntityBeanObject oldEntityJSON, EntityBeanObject newEntityJson, Map<String, FieldDiff> differingValues, String associatedEntityName, JSONObject metaJSON) throws Exception{
        // Passes every argument to invokeCustomTrigger in the same order; differingValues maps
        // field names to their diffs.
        CustomTriggerUtil.getInstance().invokeCustomTrigger(entity, operation, oldEntityJSON, newEntityJson, differingValues, associatedEntityName, metaJSON);
    }
    
    public EntityBeanObject getReleaseBeanWithReqFields(Long relID, List<String> reqFields, boolean isTrashed, Long userId) throws Exception{
        // reqFields limits the fields loaded; isTrashed selects trashed releases.
        return ReleaseUtil.getInstance().getReleaseBeanWithReqFields(relID, reqFields, isTrashed, userId);
    }

    public String getMSOutlookDynamicThrottleKey(HttpServletRequest request) throws Exception {
        // The service key is fixed to outlookOffice.
        return MSUtil.getInstance().getDynamicThrottleKey("outlookOffice", request);
    }
    
    public String getMSCalendarDynamicThrottleKey(HttpServletRequest request) throws Exception {
        // Returns the calendar throttle key for the request.
        return CalendarIntegrationUtil.getInstance().getMSCalendarDynamicThrottleKey(request);
    }
    
    public Boolean msSubscriptionAction(String triggerType) throws Exception{
        // triggerType picks the subscription action to run.
        return CalendarIntegrationUtil.getInstance().subscriptionAction(triggerType);
    }
    
    public boolean isApproverOfRequest(Long woId, String approvalKey) throws Exception{
            // Checks the approval key against the request.
            return ApprovalUtil.getInstance().isApproverOfRequest(woId, approvalKey);
        }

    public String getMEAppURL(String appName) throws Exception {
        // Returns the base URL of the named app.
        return IntegrationUtil.getInstance().getMEAppURL(appName);
    }
    
    public boolean isMEAppIntegrated(String appName) throws Exception {
        // Reports whether the named app is integrated.
        return IntegrationUtil.getInstance().isMEAppIntegrated(appName);
    }
    
    public boolean isMEAppEnabled(String appName, String plugin) throws Exception {
        // plugin narrows the enabled check to one plugin of the app.
        return IntegrationUtil.getInstance().isMEAppEnabled(appName, plugin);
    }

    public JSONArray getIntegrationServicesDetails() throws Exception {
        // Lists the details of all integration services.
        return IntegrationUtil.getInstance().getIntegrationServicesDetails();
    }
    
    /**
     * driverKey is a full URL whose query contains apiKey=. It is split into protocol, host, port
     * and key, and DCBundlingUtil checks the key against a fixed servlet path.
     */
    public String validateDCAPIKey(String driverKey){//No I18n

        String verifyAPIKeyUrlStr = null;//No I18n
        URL conn_url = null;
        String apiVerificationUrlPath = "/DCRequestServlet?action=validateAPIkey"; //No I18n
        try {
            conn_url = new URL(driverKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String dcAPIkey = driverKey.split("apiKey=")[1];//No I18n
        // getPort returns -1 when the URL names no port, and that value is sent as the string
        // "-1".
        verifyAPIKeyUrlStr = DCBundlingUtil.getInstance().requestValidateAPIKey(conn_url.getProtocol(), conn_url.getHost(), conn_url.getPort() + "", apiVerificationUrlPath, dcAPIkey.trim());
        
        return verifyAPIKeyUrlStr;
    }
    
    @Override
    public boolean isMDMPKeyValid(String appUrl,String apiKey) {//No I18n
    	// Checks the key against the app URL.
    	return MDMSDPUtil.getInstance().isMDMPKeyValid(appUrl,apiKey);
    }

    public void testConnectionAndSyncMenus(Boolean deleteMenus, JSONObject jobj, JSONObject apiLogObj, List params, SDPAPIForm sdpapiform, MessageUtil messageUtil, Long configTime) {
        // Forwards all arguments to the nested Site24x7APIUtil helper.
        Site24x7API.Site24x7APIUtil.testConnectionAndSyncMenus(deleteMenus, jobj, apiLogObj, params, sdpapiform, messageUtil, configTime);
    }

    public void SDPMenuAPIGetResponse(Object value) {
        // Calls getResponse on the DELETE_ALL_MENUS member of SDPMenuAPI with the given value.
        Site24x7API.SDPMenuAPI.DELETE_ALL_MENUS.getResponse(value);
    }

    public void loadSite24x7Configuration() {
        // Static reload of that integration's configuration.
        Site24x7API.loadSite24x7Configuration();
    }
    
    public void updateDCMDMPSameParam() {
        // Refreshes the stored DC-MDMP same flag.
        MDMSDPUtil.getInstance().updateDCMDMPSameParam();
    }

    @Override
    public void initBotCommands(Long serviceID){
        try{
            // Failures are printed and swallowed, so the caller gets no error.
            SDPBotUtil.getInstance().initBotCommands(serviceID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public JSONArray getSupportGroupsMapping(String botName) throws Exception {
        // Returns the support group mappings of the named bot.
        return SDPBotUtil.getInstance().getSupportGroupsMapping(botName);
    }

    public void deleteSupportGroupMapping(Long mappingID) throws Exception {
        // Deletes one mapping by id.
        SDPBotUtil.getInstance().deleteSupportGroupMapping(mappingID);
    }
    
    public Criteria getCriteriaForModuleReports(String baseTable, String module) throws Exception {
        // Builds report criteria on the base table for the module.
        return TaskScopeUtils.getInstance().getCriteriaForModuleReports(baseTable, module);
    }
    
    public Hashtable getAllUserAssets()throws Exception{
        // Forwards to getAllUsetAssets, spelled as it stands.
        return WorkOrderToAssetUtil.getInstance().getAllUsetAssets();
    }
    
    public Object getDefaultConfigValue(String columnName) throws Exception{
        // Reads the default value of one config column.
        return HdServiceDeskUtil.getInstance().getDefaultConfigValue(columnName);
    }

    public void mapSupportGroups(String botName , JSONObject filterObject) throws Exception {
        // Maps support groups to the bot using the filter.
        SDPBotUtil.getInstance().mapSupportGroups(botName, filterObject);
    }

    public boolean validateProfilePicURLForReactedBy(String userType, Long reactedId, Long boardMilestoneID, Long projectID, Long taskID, String entityName) throws Exception {
        // Every id and the entity name go to ProjectUtil for the profile picture URL check.
        return ProjectUtil.getInstance().validateProfilePicURLForReactedBy(userType, reactedId, boardMilestoneID, projectID, taskID, entityName);
    }
    
    public String getIntegProdName(){
    	// Returns the product name of the integration.
    	return DCBundlingUtil.getInstance().getIntegProdName();
    }
    
    public HashMap<String, Integer> moveMailsToInbox() throws MailException {
        // Uses the default fetcher; getSampleMail below picks one by server and auth type.
        return MailFetcher.getFetcherClass().moveMailsToInbox();
    }
    
    public HashMap<String, String> getSampleMail(String mailServer, String authType) throws MailException {
        // The fetcher is chosen by mail server and auth type before the sample is read.
        return MailFetcher.getFetcherClass(mailServer, authType).getSampleMail();
    }
    
    public ArrayList<String> getImageSupportedNotifyTypeFromRules() {
        // Lists notify types whose rules allow images.
        return RequestNotificationAPIUtil.getInstance().getImageSupportedNotifyTypeFromRules();
    }
    
    public void assoDependentRequests(Long preceedingId, Long[] successorId, Long taskId) throws Exception {
        // Links the successor requests to the preceding one under the task.
        RequestDependencyUtil.getInstance().assoDependentRequests(preceedingId, successorId, taskId); 
    }

    public JSONObject getTemplateFieldsJSON(Long id,String module,String entitytype) throws Exception{
        // Returns the template's fields as JSON for the module and entity type.
        return WOTemplateUtil.getInstance().getTemplateFieldsJSON(id, module, entitytype);
    }
    
    public Long getTemplateID(String template) throws Exception {
        // Maps a template name to its id.
        return WOTemplateUtil.getInstance().getTemplateId(template);
    }

    public Integer getADMPBuildNumber() throws Exception {
        // Returns the product version as the build number.
        return AdmpIntegUtil.getInstance().getProductVersion();
    }
    
    public void clearMailProcessingErrorFlag(){
        // Clears the mail processing error flag.
        MailAPI.getInstance().clearMailProcessingErrorFlag();
    }

    public void handleBackwardCompatibilityForReqCF(ExternalActionExecutorData postBodyParams, JSONObject responseParams, JSONObject entityParams) throws Exception {
        // The action type is fixed to CUSTOM_FUNCTION.
        RequestWorkFlowRuleUtil.getInstance().handleBackwardCompatibility(postBodyParams, WorkFlowConfig.ActionType.CUSTOM_FUNCTION, responseParams, entityParams);
    }

    public JSONArray getWOSearchObject(ArrayList al, int searchType) throws Exception {
        // searchType is passed through to pick how the work order ids are searched.
        return SearchUtil.getInstance().getWOSearchObject(al, searchType);
    }
    
    public JSONArray getArcWOSearchObject(ArrayList al, int searchType) throws Exception {
        // Same search over archived work orders.
        return SearchUtil.getInstance().getArcWOSearchObject(al, searchType);
    }
    
    public JSONArray getSolutionSearchObject(ArrayList al, int searchType) throws Exception {
        // Same search over solutions.
        return SearchUtil.getInstance().getSolutionSearchObject(al, searchType);
    }
    
    public JSONArray getUserSearchObject(ArrayList al, int searchType) throws Exception {
        // Same search over users.
        return SearchUtil.getInstance().getUserSearchObject(al, searchType);
    }

    public JSONArray getAssetSearchObject(ArrayList al, int searchType) throws Exception {
        // Same search over assets.
        return SearchUtil.getInstance().getAssetSearchObject(al, searchType);
    }
    
    public ArrayList getSearchedIdsList(String indexName, String val) throws Exception{
        // Turns the index name into a module id first, then searches that module for val.
        Long moduleId = LuceneIndexUtil.getInstance().getSearchModuleID(indexName);
        return LuceneIndexUtil.getInstance().search(moduleId, val);
    }
    
    public JSONArray getWODataToIndex(ArrayList al) throws Exception{
        // Builds the work order data to index.
        return SearchUtil.getInstance().getWODataToIndex(al);
    }
    
    public JSONArray getAssetDataToIndex(ArrayList al) throws Exception{
        // Builds the asset data to index.
        return SearchUtil.getInstance().getAssetDataToIndex(al);
    }

    public JSONArray getConversationDataToIndex(ArrayList al) throws Exception {
        // Builds the conversation data to index.
        return SearchUtil.getInstance().getConversationDataToIndex(al);
    }
    
    public JSONArray getArcConversationDataToIndex(ArrayList al) throws Exception {
        // Builds the archived conversation data to index.
        return SearchUtil.getInstance().getArcConversationDataToIndex(al);
    }
    
    public ArrayList<String> getConversationIndexKeyId(ArrayList woIds) throws Exception {
        // Returns the conversation index key ids for the work orders.
        return SearchUtil.getInstance().getConversationIndexKeyId(woIds);
    }
    
    public JSONArray getAdditionalFieldsColumns(List columns, String indexType, String CRITERIA) throws Exception {
        // CRITERIA is passed through with the columns and index type.
        return SearchUtil.getInstance().getAdditionalFieldsColumns(columns, indexType, CRITERIA);
    }
    public HashMap ChannelDetailsOpsFromCache(Long id, String operation) {
        ChannelUtil channelUtil = ChannelUtil.getInstance();
        // With operation reset the channel's cache entry is reloaded before reading; any other
        // operation, null included, reads without a reload.
        if("reset".equals(operation)){
            channelUtil.reloadChannelCache(id);
        }
            return channelUtil.getChannelInfoFromCache(id);
    }
    public Object getApprovalStatusId(String status) throws Exception {
       // Static lookup of the approval status id.
       return MultiLevelApprovalUtil.getApprStatusId(status);
    }

    @Override
    public String testPamConnection(String appName, String appProtocol, String appServerName, Long appServerPort, String apiKey) throws Exception {
        // Tests the PAM connection with the given app, protocol, server, port and key.
        return PAMUtil.getInstance().testPamConnection(appName, appProtocol, appServerName, appServerPort, apiKey);
    }
    
    public String getDefaultTelephonyServiceName() {
        // Stays null when the lookup throws, so callers must accept null.
        String service = null;
        try {
			service = IntegrationUtil.getInstance().getDefaultTelephonyServiceName();
		} catch (Exception e) {
			e.printStackTrace();
		}
        return service;
    }
    
    public JSONObject getZTTokens(String currentuser, Long accountId) throws Exception {
        // Returns the token info for the user and account.
        return ZohoTelephonyUtil.getInstance().getZTInfo(currentuser, accountId); 
    }

    public Boolean isZohoTelephonyIntegrated() {
       try {
	   // Returns null, not false, when the lookup throws, so callers must handle a null Boolean.
	   return IntegrationUtil.getInstance().isZohoTelephonyIntegrated();
       } catch (Exception e) {
           e.printStackTrace();
           return null;
       }
    }

    public Boolean isDMSAlive() throws Exception {
        // Reports whether the DMS is alive.
        return ZohoTelephonyUtil.getInstance().isDMSAlive();
    }
    
    public Map<String, String> getActiveChangeRolesVariables() throws Exception {
        // Returns the change role variables that are active.
        return HdNotificationUtil.getInstance().getActiveChangeRolesVariables();
    }
    
    public Boolean checkIfINCLUDEEXCLUDESGConfigured() throws Exception{
        // Tells whether include or exclude support groups are configured.
        return ChatUtil.getInstance().checkIfINCLUDEEXCLUDESGConfigured();
    }
    
    public ArrayList getUsersWithRole(String role_name) throws Exception{
    	// Lists users who have the role.
    	return UserAdminUtil.getInstance().getUsersWithRole(role_name);
    }
    
    /**
     * To get any attribute value of Row 
     * @param tableName
     * @param selectCriteria
     * @param attribute
     * @return 
     * @throws Exception
     */
    public Object getResultObject(String tableName, Criteria selectCriteria , String attribute ) throws Exception {
        // Reads one attribute from the first matching row of the table.
        return DBUtilities.getInstance().getResultObject(tableName, selectCriteria, attribute);
    }

    public void addOrRemoveUsersForZohoTelephony(JSONObject userBeanObj, APIRequest apiRequest, String entity_name, EntityEvent entityEvent) throws Exception {
        // Adds or removes telephony users based on the entity event.
        ZohoTelephonyUtil.getInstance().addOrRemoveUsersForZohoTelephony(userBeanObj, apiRequest, entity_name, entityEvent);
    }

    public void removeUserFromZohoTelephony(Long userID, String entityName) throws Exception {
        // Forwards to removeUserFromPBonChangeasUser, spelled as it stands.
        ZohoTelephonyUtil.getInstance().removeUserFromPBonChangeasUser(userID, entityName);
    }

    public DataObject getCredProtocolsDO() throws Exception {
        // A new action object is created only to reach its getProtocolsDO.
        CredentialsLibraryAction cred = new CredentialsLibraryAction();
        DataObject protocolDO = cred.getProtocolsDO();
        return protocolDO;
    }
    
    @Override
    public SDAccessControlManager getSDAccessControlManager() {
        // Returns the access control singleton as it is.
        return SDAccessControlManager.getInstance();
    }
    
    public boolean solutionAuthorizationForNonLogin(Long solutionId) throws Exception {
        // Authorises a solution for a user who is not logged in.
        return SolutionUtil.getInstance().solutionAuthorizationForNonLogin(solutionId);
	}

    @Override
    public DataObject getPurchaseRequestDetails(Long requestID) throws Exception {
        // Loads the purchase request details by id.
        return PurchaseRepository.getInstance().getPurchaseRequestDetails(requestID);
    }

    public void modifySolutionResultForNonLoginUser(Long solutionId, URIParseResult uriParseResult, APIRequest apiRequest) throws Exception {
        // Adjusts the solution result for a non-login user using the parsed URI and API request.
        SolutionUtil.getInstance().modifySolutionResultForNonLoginUser(solutionId, uriParseResult, apiRequest);
    }
    
    public boolean getIsIntegrationServiceEnabled(String serviceName) throws Exception {

        // Reports whether the named integration service is enabled.
        return IntegrationUtil.getInstance().getIsIntegrationServiceEnabled(serviceName);
    }
    
    public void resetChangeThreadLocal() throws Exception {
        // Resets the change thread-local state held by ChangeManagementUtil.
        ChangeManagementUtil.getInstance().resetThreadLocal();
    }
    
    public Boolean isAvayaJarPresent() throws Exception{
        // Tells whether the Avaya jar is present.
        return IntegrationUtil.getInstance().isAvayaJarPresent();
    }
    
    public JSONObject notifyToOtherAppServer(String action, String scheme, String name, int port, JSONObject parameters, String token, boolean isReseponseNeeded, long fromServerID, long toServerID) 
    {      
        // Passes the target scheme, name and port, the token, and the source and target server ids
        // through unchanged.
        return LoadbalancerUtil.getInstance().notifyToOtherAppServer(action, scheme, name, port, parameters, token, isReseponseNeeded, fromServerID, toServerID);
    }

    public void notifyCacheSyncToOtherAppServer(String action,JSONObject parameterBean) {
        // Sends the cache sync action to the other app servers.
        LoadbalancerUtil.getInstance().notifyCacheSyncToOtherAppServer(action,parameterBean);
    }
    
    public void changeToStandaloneIfAttachPathDown()
    {
        // Switches to standalone when the attachment path is down.
        LoadbalancerUtil.getInstance().changeToStandaloneIfAttachPathDown();
    }
    
    public void registerAll(Path start)throws IOException
    {
        // Registers the directory tree under start for watching.
        LoadbalancerWatchDirectory.getInstance().registerAll(start);
    }
    
    public void addFileSyncEntryForAllSecondary(String filePath, String operation,boolean isMirrorConcept,boolean isOnlyForPrimary)
    {
        // Adds a file sync entry for every secondary server.
        LoadbalancerWatchDirectory.getInstance().addFileSyncEntryForAllSecondary(filePath, operation, isMirrorConcept, isOnlyForPrimary);
    }
    
    /**
     * Reads the Zia bot transcript from the request and returns the entity of the approval action
     * @param request
     * @return
     * @throws Exception
     */
	public HashMap getEntityMapForZiaApprovalAction(HttpServletRequest request) throws Exception {
		
		// The map stays empty unless the bot is enabled and the transcript carries an approve or
		// reject action, so callers must handle an empty result.
		HashMap<String, String> entityMap = new HashMap();
		
        if(ZiaBotUtil.isZiaBotEnabled()){
			// Joins the body lines with no separator, reading the request reader to its end.
			String body = request.getReader().lines().collect(Collectors.joining());
			JSONParser jsonParser = new JSONParser();
			// Parsed first with json-simple, then again by org.json from its string form; a
			// malformed body throws out of this method.
			Object messObj = jsonParser.parse(body);
			JSONObject transcriptObj = new JSONObject(messObj.toString());
			if (transcriptObj != null) {
				// transcript must be present as an object; getJSONObject throws without it.
				JSONObject transcript = transcriptObj.getJSONObject("transcript");
				if(transcript != null && transcript.has("option_id")) {
					String approval_action= "";
					String queryString =  transcript.getString("option_id");
					JSONObject optionObj =null;
					// Only an option_id starting with { is parsed. A parse failure is ignored and
					// leaves optionObj null, giving no action. Example: {"approval_action":"
					// approve "} gives approve after the trim.
					if(queryString.startsWith("{")) {
						try {
							optionObj = new JSONObject(queryString);
						}
						catch(Exception e) {
							
						}
					}
					if(optionObj != null && optionObj.has("approval_action")) {
						approval_action = optionObj.getString("approval_action").trim();
					}
					
					// Only the exact strings approve and reject go on; anything else leaves the
					// map empty.
					if("approve".equals(approval_action) || "reject".equals(approval_action)) {
	                    Bot bot = ZiaBotUtil.getBot();
	                    // Bot memory is loaded under the current thread's user id, and its
	                    // my_approval entry picks the module: "a" gives request, anything else
	                    // gives change.
	                    Map memMap = (Map) bot.getMemory().load(MDHThreadLocal.getUserId().toString());
	                    String moduleOpt = (String) memMap.get("my_approval");
	                    String module = moduleOpt.equals("a") ? "request" : "change";
	                    boolean isMultipleApproval = false;
	                    entityMap.put("entity", module);
	                    if("request".equals(module)) 
	                    {
	                    	// Only requests get an entityId, taken from pendingapproval_list;
	                    	// changes get only the entity key.
	                    	String entityId = (String) memMap.get("pendingapproval_list");
	                    	entityMap.put("entityId", entityId);
	                    }
					}
				
					
				}
				
			}
        }
      
        
		return entityMap;
    }
    
    public void getAdditionalFieldsFromMpp(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	// A new importer reads the extra fields from the uploaded project file in the request.
    	new ProjectImportForMS().getAdditionalFieldsFromMpp(request, response);
    }
    
    public String getModifiedMailContent(String mailContent, String moduleName, String approvalLevel, Long apprStageId, Long apprStatusId, Long approvalUserId, String URLWithNotificationId, String notify_type) throws Exception {
        // Rewrites the approval mail with stage, status, approver and notification URL details.
        return ApprovalUtil.getInstance().getModifiedMailContent(mailContent, moduleName, approvalLevel, apprStageId, apprStatusId, approvalUserId, URLWithNotificationId, notify_type);
    }
    
    public String addServiceCategoryEntries(String ci_name, String description, String image) throws Exception {
        // Adds a service category from name, description and image.
        return ServiceCatalogUtil.getInstance().addServiceCategoryEntries(ci_name, description, image);
    }
    
    public void updateCommentCount(Boolean increase, Long solutionID) throws Exception {
        // increase true adds one comment to the count; false removes one.
        SolutionUtil.getInstance().updateCommentCount(increase, solutionID);
    }

    public void addCustomModuleToZiaMapperCache(Long moduleId, String table) {
        // Registers the module with the mapper first, then mirrors it into the partial-data cache
        // of the current helpdesk.
        ZIAModuleMapper.getInstance().addCustomModule(moduleId, table);
        // Handling for adding custom module mapper partial data cache
        HashMap<String, HashMap<Long, HashMap<Long, Long>>> cache = CacheUtil.getFromCache("ZIA_APPROVALPREDICTION_PARTIALDATA", MDHThreadLocal.getHelpdesk());
        // When no cache exists for the helpdesk, none is created here; the mapper registration
        // still stands.
        if (cache != null) {
            try {
                // An empty row map is keyed by the module's name, replacing any entry of the same
                // name.
                HashMap<Long, HashMap<Long, Long>> row = new HashMap<>();
                cache.put(SDModuleUtil.getModuleDetails(moduleId).getName(), row);
                // The whole map is written back with HelpDeskAdditionalInfo as its single
                // dependency; failures in this block are swallowed.
                CacheUtil.addToCache("ZIA_APPROVALPREDICTION_PARTIALDATA", MDHThreadLocal.getHelpdesk(), cache, Collections.singletonList("HelpDeskAdditionalInfo"));
            } catch (Exception e) {
            }
        }
    }

    public void removeCustomModuleFromZiaMapperCache(Long moduleId) {
        // Removes the module from the mapper first, whether or not a cache exists.
        ZIAModuleMapper.getInstance().deleteCustomModule(moduleId);
        HashMap<String, HashMap<Long, HashMap<Long, Long>>> cache = CacheUtil.getFromCache("ZIA_APPROVALPREDICTION_PARTIALDATA", MDHThreadLocal.getHelpdesk());
        if (cache != null) {
            try {
                String module = SDModuleUtil.getModuleDetails(moduleId).getName();
                // Writes back only when the module name was present, so an unknown module leaves
                // the cache as it was.
                if (cache.containsKey(module)) {
                    cache.remove(module);
                    // Handling for removing custom module mapper partial data cache
                    CacheUtil.addToCache("ZIA_APPROVALPREDICTION_PARTIALDATA", MDHThreadLocal.getHelpdesk(), cache, Collections.singletonList("HelpDeskAdditionalInfo"));
                }
            } catch (Exception e) {
            }
        }
    }
    
    public Boolean isWorkFlowApproval(String module, Long requestId) {
        // getInstance returns an Optional and is called twice; isWorkFlowApproval runs only when
        // an instance exists, otherwise the result is false.
        return FlowBuilderUtil.getInstance(module).isPresent() && FlowBuilderUtil.getInstance(module).get().isWorkFlowApproval(requestId);
    }
    
    public Hashtable getQueuesOfTech(Long techID) throws Exception {
        // Returns the queues of the technician.
        return QueueUtil.getInstance().getQueuesOfTech(techID);
    }

    @Override
    public String appendZiaParserContent(String mailContent, String contentType) {
        // Appends the parser content to the mail for its content type.
        return MailAPI.getInstance().appendZiaParserContent(mailContent, contentType);
    }

    public String getZiaParserSubject() {
        // Returns the parser subject id.
        return EmailCommandConfig.getEmailCommandConfig().getZiaParserSubjectId();
    }

    public HashMap<String, String> getZiaParserSupportedFields(boolean fromCache) {
        // The parser is always the request one; fromCache picks cached fields.
        ZiaParser ziaParser = ZiaParser.getInstance("request");
        return ziaParser.supportedFields(fromCache);
    }

    public Map<String, Map<String, Object>> getZiaParserSupportedActionsMap() {
        ZiaParser ziaParser = ZiaParser.getInstance("request");
        // Returns the supported actions of the request parser.
        return ziaParser.supportedActions();
    }

    public void clearZiaParserNotificationCache() {
        // Clears the parser's notification module cache.
        ZiaParserNotificationUtil.getInstance().clearModuleCache();
    }

    public String getPerformedByForHistory(String operation, SDResourceBundle bnd) {
        // Forwards to getPoweredByForHistory.
        return PlatformAIUtil.getPoweredByForHistory(operation, bnd);
    }

    public String getVendorForHistory(String operation, SDResourceBundle bnd) {
        // Returns the vendor text for history, localised with the given bundle.
        return PlatformAIUtil.getVendorForHistory(operation, bnd);
    }

    public boolean isMessageSendable(String notificationType, boolean isLoggedIn) throws Exception {
        // Checks whether the notification type may be sent to a user in that login state.
        return MobileNotificationUtil.getInstance().isMessageSendable(notificationType, isLoggedIn);
    }

    public String getZiaParserInfoContentForDollarVariable(boolean getAsHtml) {
        // getAsHtml selects HTML or plain text.
        return EmailCommandConfig.getEmailCommandConfig().getZiaParserInfoContentForDollarVariable(getAsHtml);
    }
    
         public void sendUserNotifications(JSONObject notificationJson,Long userId) throws Exception{
        // Sends the notifications to the user through the bot.
        SDPBotUtil.getInstance().sendUserNotifications(notificationJson,userId);
    }
    
    
    
    
    public Boolean isUserTechinDefaultIT(Long techId) throws Exception {
        // Forwards to isTechinITPortal.
        return ZohoTelephonyUtil.getInstance().isTechinITPortal(techId);
    }
    
    public  boolean checkTemplateAvailability4User(Long templateID, Long userID) throws Exception {
        // Tells whether the template is available to the user.
        return ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateID, userID);
    }

    public ArrayList getRolesWithPermission(String action) throws Exception {
        // Lists roles that have the action.
        return PermissionUtil.getInstance().getRolesWithPermission(action);
    }

    public DataObject getRequestTemplateDO(Long id) throws Exception {
        // Loads the request template DataObject.
        return RequestTemplateAPIHandler.getInstance().getReqTemplateDO(id);
    }

    public boolean isZiaAgentEnabled() {
        // Reports whether the agent is on.
        return AIUtil.isZiaAgentEnabled();
    }
    public void checkAndHandleZiaAgents(Long helpdeskId,String hiddenVendorsPrefixList){
        // hiddenVendorsPrefixList is the prefix list of vendors to hide for the helpdesk.
        ZiaBotUtil.checkAndHandleZiaAgents(helpdeskId,hiddenVendorsPrefixList);
    }
       
    public void checkAndUpdateOPMUrl(HttpServletRequest httpServletRequest) throws Exception {
        // Checks and updates the OPM URL from the request.
        HDAdminOperationalUtil.getInstance().checkAndUpdateOPMUrl(httpServletRequest);
    }

    public void disableZiaParser(Long helpdeskId) {
        // Turns off the parser for the helpdesk.
        ZiaParser.disableZiaParser(helpdeskId);
    }

    public void copyPlatformAIConfForPortal(Long portalId) {
        // Copies the platform AI config to the portal.
        PlatformAIUtil.copyPlatformAIConfForPortal(portalId);
    }

    public void deletePlatformAIConfForPortal(Long portalId) {
        // Deletes the portal's platform AI config.
        PlatformAIUtil.deletePlatformAIConfForPortal(portalId);
    }

    public boolean isFeatureActiveInParent(String internalName) throws Exception {
        // Tells whether the feature is active in the parent.
        return AIUtil.isFeatureActiveInParent(internalName);
    }

    public boolean isUseCaseEnabled(String internalName, boolean isGlobalScopeApplied) throws Exception {
        // isGlobalScopeApplied selects the global scope for the use case check.
        return PlatformAIUtil.isUseCaseEnabled(internalName, isGlobalScopeApplied);
    }

    public JSONObject getPlatformAIProperties() throws Exception {
        // Returns the platform AI properties.
        return PlatformAIUtil.getPlatformAIProperties();
    }

    public String getFirstMailContentFromPlainText(String plainText) throws Exception {
        // Extracts the first mail's content from plain text.
        return MailAPI.getInstance().getFirstMailContentFromPlainText(plainText);
    }

    public JSONObject handleGenAISummaryOperation(APIRequest apiRequest, String summaryContent) throws Exception {
        // Applies the summary content to the API request's summary operation.
        return PlatformAIUtil.handleGenAISummaryOperation(apiRequest, summaryContent);
    }

    public void sendTechSpaceNotification(String operation,String entityKey, Long requestID,ArrayList<Long> currentMentions) throws Exception {
        // The notes utility is chosen by entityKey, which is passed again as an argument.
        NotesAPIUtil.getInstance(entityKey).sendTechSpaceNotification(operation, entityKey, requestID, currentMentions);
    }

    public void sendTechSpaceNotification(String operation,String entityKey, Long requestID,ArrayList<Long> currentMentions, JSONObject jobj) throws Exception {
        // Same as above with an extra JSON payload.
        NotesAPIUtil.getInstance(entityKey).sendTechSpaceNotification(operation, entityKey, requestID, currentMentions, jobj);
    }

    public void updateHasSupportGrp(String module, ArrayList solutionIDList) throws Exception {
        // Updates the support group flag on the listed solutions.
        SolutionUtil.getInstance().updateHasSupportGrp(module, solutionIDList);
    }

    public ArrayList getIDsforQueue(String module, Long queueID) throws Exception {
        // Lists the module ids tied to the queue.
        return SolutionUtil.getInstance().getIDsforQueue(module, queueID);
    }

    public String getVendorForHistory(String model) throws Exception {
        // Builds a resource bundle for the current user, then uses the two-argument overload with
        // model as the operation.
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        return getVendorForHistory(model, bnd);
    }

    public String getModeNameForHistory(String id, boolean isZiaFallback) throws Exception {
        // isZiaFallback selects the fallback mode name.
        return PlatformAIUtil.getModeNameForHistory(id, isZiaFallback);
    }

    public String getSentimentDisplayNameforGivenID(Long sentimentID) throws Exception {
        // Maps a sentiment id to its display name.
        return AIUtil.getSentimentDisplayNameforGivenID(sentimentID);
    }

    public Long getPredictionidforName(String predictionName) throws Exception {
        // Maps a prediction name to its id.
        return AIUtil.getPredictionidforName(predictionName); 
    }

    public String getPredictionDisplayName(String predTypeName) throws Exception {
        // Maps a prediction type name to its display name.
        return AIUtil.getPredictionDisplayName(predTypeName);
    }
    
    public void publishUserGroupMessageObj(EntityEvent event, Long userId, EntityOperation operation)throws Exception{
        // Publishes the group message for the event and operation.
        UserGroupUtil.getInstance().publishUserGroupMessageObj(event, userId, operation);
    }
    
    public ArrayList<Long> getGroupIdsForField(String fieldValue) throws Exception {
        // Static lookup of group ids for a field value.
        return UserGroupUtil.getGroupIdsForField(fieldValue);
    }
    
    public JSONObject getUserGroupNameList()throws Exception {
        // Returns group names as JSON.
        return UserGroupUtil.getInstance().getUserGroupNameList();
    }

    public void checkAndSetOnnxJarEnabled(Long helpdeskId) {
        // Sets the ONNX jar flag for the helpdesk.
        PlatformAIUtil.checkAndSetOnnxJarEnabled(helpdeskId);
    }

    public String getHideLLMIntegrationsList() throws Exception {
        // Returns the hidden LLM integration list as a String.
        return PlatformAIUtil.getHideLLMIntegrationsList();
    }

	public JSONArray getHideLLMIntegrationVendorOptions() throws Exception {
		// Returns the vendor options for hiding as JSON.
		return PlatformAIUtil.getHideLLMIntegrationVendorOptions();
	}

    public Map<String, String> getHideLLMIntegrationPrefixVendorMap() throws Exception {
        // A LinkedHashMap keeps the iteration order of the registered map, so vendors come out in
        // that same order. Only each config's registered vendor name is kept. Example: prefix p1
        // with a config named A gives {p1=A}.
        Map<String, String> vendorPrefixToNameMap = new LinkedHashMap<String, String>();
        Map<String, VendorConfig> vendorPrefixToConfigMap = VendorConfigFactory.getRegisteredVendorMapBasedOnPrefix();
        for(Map.Entry<String, VendorConfig> entry : vendorPrefixToConfigMap.entrySet()) {
            vendorPrefixToNameMap.put(entry.getKey(), entry.getValue().getRegisteredVendorName());
        }
        return vendorPrefixToNameMap;
    }

}
