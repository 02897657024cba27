package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAddAPIUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import org.json.JSONObject;

/**
 * Entity handler for requests. It narrows the allowed values of fields that refer to other
 * entities, and it acts as the workflow instance handler.
 */
public class WorkOrderHandler extends DefaultEntityHandler implements WorkFlowInstanceHandler{
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long referringEntityId,
                                                              Field referringField, JSONObject referEntJSON,  ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        // Builds the criteria that limits which referred records a request field may take. The
        // result depends on the field, the optional "for" input parameter, the caller's role and
        // the operation.
        Criteria returnCrit = baseCrit;
        String refname = referringField.getName();
        InputData inputData = apiRequest.inputData;
        //checks for special/custom criteria to be added depending on the "for" param
        if (inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")){
            String forParam = inputData.getInputJSON().optString("for");

            if(forParam != null && !"".equals(forParam)){
                //initial level of check for the specified context param if supported or not
                ArrayList allowedForAttributes = WorkOrderAPIUtil.getInstance().getSupportedForParamForAllowedValues();				// NO I18N
                // A supported "for" value whose role list is empty, or whose special-field list
                // lacks this field, falls through to the generic handling below. Unsupported
                // values are checked only against the migration and share cases.
                if (allowedForAttributes != null && allowedForAttributes.contains(forParam)){
                    ArrayList<String> typeSpecificRoles = WorkOrderAPIUtil.getInstance().getRolesBasedOnTypeForAllowedValues(forParam);
                    //further level of authorization depending on the permissions set for specific context params
                    if(typeSpecificRoles != null && typeSpecificRoles.size() > 0) {
                        Boolean isRoleAuthorizedForType = WorkOrderAPIUtil.getInstance().authorizeRoleForType(typeSpecificRoles, forParam, apiRequest.userId);
                        if(!isRoleAuthorizedForType) {
                            WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User doesn't have permission for the specified context param");
                            // Raised when the caller's roles do not allow the requested "for"
                            // context.
                            throw new SDPAPIException(4001, "for"); //No I18N
                        }
                        //separate method for allowed values of specific field
                        ArrayList splFieldsForAllowedValues = WorkOrderAPIUtil.getInstance().getFieldsForSeparateAllowedValuesHandling(forParam);
                        if (splFieldsForAllowedValues != null && splFieldsForAllowedValues.contains(refname)){
                            // The field-name checks run before the forParam check at the next
                            // branch. So on_behalf_of and template take their own paths even when
                            // forParam is request_business_rule_unique_group.
                            if ("on_behalf_of".equals(refname)){
                                returnCrit = returnCrit.and(WorkOrderAPIUtil.getInstance().getCritfrReqstrOnly());
                            }
                            else if ("template".equals(refname)) {
                                return  WorkOrderAPIUtil.getInstance().getTemplateAllowedValuesCriteriaForRules();
                            }
                            else if("request_business_rule_unique_group".equals(forParam)) {
                                // Groups may share a name, so this subquery keeps only the
                                // smallest QUEUEID for each QUEUENAME. For example, if groups 5
                                // and 9 are both named "Network", only 5 is offered. The incoming
                                // criteria and the helpdesk criteria filter the rows inside the
                                // subquery, and the returned IN criteria replaces returnCrit
                                // rather than adding to it.
                                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("QueueDefinition"));
                                subQuery.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID").minimum());
                                subQuery.setCriteria(returnCrit);
                                subQuery.setGroupByClause(new GroupByClause(Collections.singletonList(Column.getColumn("QueueDefinition", "QUEUENAME"))));
                                MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
                                DerivedColumn derivedColumn = new DerivedColumn("QUEUEID", subQuery);
                                return new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), derivedColumn, Criteria.IN);
                            }else if("approval_status".equals(referringField.getName()) && "field_update".equals(forParam)){
                                // Only the approved, denied and pending approval statuses are
                                // offered for field updates.
                                Criteria apprAndRejectCrit = new Criteria(Column.getColumn("ApprovalStatusDefinition","STATUSID"), new Long[] {MultiLevelApprovalUtil.approved,MultiLevelApprovalUtil.denied,MultiLevelApprovalUtil.pending}, Criteria.IN);
                                returnCrit  = returnCrit!=null?returnCrit.and(apprAndRejectCrit):apprAndRejectCrit;

                            }
                            // Every field in the special-handling list returns here and skips all
                            // the field-specific filtering below. Fields that match none of the
                            // branches above get the incoming criteria unchanged.
                            return returnCrit;
                        }
                    }
                }else if ("request_custom_filter_migration".equals(forParam) && HdServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId) && !apiRequest.requestPolicy.fromClient)
					 {
                    if ("template".equals(refname)) {
                        Criteria cri = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Service Item", 1);
                        return cri;
                    }
					else {
						return null;
					}
                }else if ("request_share".equals(forParam) && "group".equals(refname)){						// NO I18N
					// Replaces the incoming criteria entirely with a not-deleted filter on groups,
					// and the method returns at once.
					return new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, Criteria.EQUAL, false); 
				}
            }
        }
        if ("requester".equals(refname) || "on_behalf_of".equals(refname) || "editor".equals(refname)) { //No I18N
            Criteria onlyRequesterCriteria = WorkOrderAPIUtil.getInstance().getCritfrReqstrOnly();
            Criteria moduleCriteriaForUser=null;
            if(refname.equals("on_behalf_of")) { //No I18N
                // Technicians may pick any requester on behalf of someone. Other users are further
                // limited by their own on-behalf-of configuration.
                if("technician".equalsIgnoreCase(HdServiceDeskUtil.getInstance().getUserType(apiRequest.userId))){
                    moduleCriteriaForUser = onlyRequesterCriteria;
                }
                else {
                	//filter users based on the on-behalf-of configuration of the logged in user
                    moduleCriteriaForUser = onlyRequesterCriteria.and(getCriteriaforOBOConfig(apiRequest.userId)); 
                }
            }
            else if (refname.equals("requester")) { //No I18N
                Criteria siteCriteria = null;
                String requesterSearchConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "RequesterFeatures"); //No I18N
                //technicians may be allowed as requesters through the transient object
                Boolean canIncludeTechAsRequester = Boolean.FALSE;
                WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
                if(woTransObj != null) {
                    canIncludeTechAsRequester = woTransObj.getCanIncludeTechnicianAsRequester();
                    // An internal call that sets the system user as requester returns null here,
                    // before any config is read.
                    if (woTransObj.getIsInternalAPICall() && woTransObj.getIsSystemUserAsRequester())  {
                    	return null;
                    }
                }
                // A missing RequesterSearch config counts like "All". Technicians are then allowed
                // as requesters, and the criteria is returned without the requester-only filter.
                boolean showTechniciansAsRequester = (requesterSearchConfig == null || requesterSearchConfig.equals("All") || canIncludeTechAsRequester);    //No I18N
                if (showTechniciansAsRequester) {
                    return returnCrit;
                }
                String forParam = null;
                if (inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")) {
                    forParam = inputData.getInputJSON().optString("for");
                }
                // For sdp_action the list holds requesters only. Otherwise the logged-in user is
                // OR'ed in, so the caller can always pick themself even when the caller is a
                // technician.
                if ("sdp_action".equals(forParam)) {
                    moduleCriteriaForUser = onlyRequesterCriteria;
                }
                else {
                    moduleCriteriaForUser = onlyRequesterCriteria.or(new Criteria(Column.getColumn("SDUser", "USERID"), APIContext.getLoggedInUserId(), 0)); //No I18N
                }
            }
            else if("editor".equals(refname)) { //No I18N
                // Technicians and the system user are limited to requesters only when
                // RequesterSearch is "RequesterOnly". Otherwise moduleCriteriaForUser stays null.
                if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) || HdServiceDeskUtil.getInstance().isSystemUserInAPI()){

                    String searchReqConfig= GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "RequesterFeatures");
                    if ("RequesterOnly".equals(searchReqConfig)) {
                        moduleCriteriaForUser = onlyRequesterCriteria;
                    }
                }
                else
                {
                    // Non-technicians get the ShowRequesters scope for their user id. An
                    // EditorFeature value of "All" uses that scope alone, and any other value also
                    // requires requester-only users. EditorFeature must be non-null, because
                    // equalsIgnoreCase is called on it.
                    String editorConfig= GlobalConfigUtil.getInstance().getGlobalConfigValue("ShowRequesters", "RequestFeatures");
                    Criteria editorCrit = WorkOrderAPIUtil.getInstance().getRequesterCriteriaForConfig(editorConfig,apiRequest.userId);
                    String editorConfigForRequesters= GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "EditorFeature");
                    if(editorConfigForRequesters.equalsIgnoreCase("All")) {
                        moduleCriteriaForUser = editorCrit;
                    }else{
                        moduleCriteriaForUser = onlyRequesterCriteria.and(editorCrit);
                    }
                }
            }

            // At this point returnCrit is still baseCrit, because every path that changed it
            // inside the "for" block has already returned. For these three fields baseCrit must be
            // non-null, since and() is called on it directly.
            returnCrit = returnCrit.and(moduleCriteriaForUser);
        }
        else if ("change_to_status".equals(refname)) {
            //only pending statuses that do not stop the clock
            Criteria scheduleCrit = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0);
            scheduleCrit = scheduleCrit.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), Boolean.FALSE, 0));
            // Stands alone when there is no incoming criteria, instead of calling and() on null.
            returnCrit = returnCrit == null ? scheduleCrit : returnCrit.and(scheduleCrit);
        }
        else if ("submitted_by".equals(refname) || "created_by".equals(refname)) {
            // Only write operations are checked. If the given user, looked up by id first and then
            // by name, is the system user, the method returns null at once.
            if (!EntityOperation.GET.equals(apiRequest.operation)) {
                Long userId = null;
                if (referEntJSON.has("id")) {
                    if (referEntJSON.get("id") instanceof Long) {
                        userId = (Long) referEntJSON.get("id");
                    } else {
                        // Accepts an id sent as a string or as another number type. A non-numeric
                        // value throws NumberFormatException.
                        userId = new Long(referEntJSON.get("id").toString());
                    }
                } else if (referEntJSON.has("name")) {
                    String name = referEntJSON.optString("name");
                    if (name != null) {
                        userId = ServiceDeskUtil.getInstance().getUserID(name);
                    }
                }
                //no restriction when the system user is given
                if (userId != null && userId.equals(ServiceDeskUtil.getInstance().getSystemUser())) {
                    return null;
                }
            }
        }
        else if (refname.equalsIgnoreCase("status")) {
            Long currValInDB = null;
            // Only the first stored value is taken as the current status. A null or empty list
            // passes null.
            if (currentValueInDB != null && currentValueInDB.size() > 0) {
                currValInDB = currentValueInDB.get(0);
            }
            returnCrit = WorkOrderValidationUtil.getInstance().getCriteriaForStatusField(referringField, referringEntityId, referEntJSON, currValInDB, apiRequest, returnCrit);
        }
        else if ("submitted_by".equals(refname) || "created_by".equals(refname)) {
            if (!EntityOperation.GET.equals(apiRequest.operation)) {
                Long userId = null;
                if (referEntJSON.has("id")) {
                    if (referEntJSON.get("id") instanceof Long) {
                        userId = (Long) referEntJSON.get("id");
                    } else {
                        userId = new Long(referEntJSON.get("id").toString());
                    }
                } else if (referEntJSON.has("name")) {
                    String name = referEntJSON.optString("name");
                    if (name != null) {
                        userId = ServiceDeskUtil.getInstance().getUserID(name);
                    }
                }
                if (userId != null && userId.equals(ServiceDeskUtil.getInstance().getSystemUser())) {
                    returnCrit = null;
                }
            }
        }
        else if (refname.equalsIgnoreCase("assets")) {
            Criteria userCriteria = null;
            //requesters are limited to the assets owned by themselves or by the on-behalf-of user
            if (!ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId) && "Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(APIContext.getLoggedInUserId()))) {
                boolean defaultConfigVal = (Boolean) HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS");
                if (defaultConfigVal) {
                    Long oboId = null;
                    // For add and update, the on-behalf-of user is read from the request input in
                    // this order: id, then a non-empty email_id, then name. This path expects the
                    // input to hold a "request" object.
                    if (apiRequest.operation.equals(EntityOperation.ADD) || apiRequest.operation.equals(EntityOperation.UPDATE)) {
                        JSONObject input = apiRequest.inputData.getInputJSON();
                        JSONObject reqInput = input.optJSONObject("request");
                        if (reqInput.has("on_behalf_of")) {
                            JSONObject oboJSON = reqInput.optJSONObject("on_behalf_of");
                            if (oboJSON != null) {
                                if (oboJSON.has("id")) {
                                    // optLong yields 0 for a non-numeric id, so the asset owner
                                    // criteria then matches user 0.
                                    oboId = oboJSON.optLong("id");
                                } else if (oboJSON.opt("email_id") != null && !oboJSON.opt("email_id").equals("")) {
                                    oboId = ServiceDeskUtil.getInstance().getUserIdForMail(oboJSON.optString("email_id"));
                                } else if (oboJSON.has("name")) {
                                    String name = oboJSON.optString("name");
                                    if (name != null) {
                                        oboId = ServiceDeskUtil.getInstance().getUserID(name);
                                    }
                                }
                            }
                        } else if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
                            // An update that omits on_behalf_of keeps the on-behalf-of user
                            // already stored on the request.
                            WorkOrder oldBean = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).getOldWOBeanForValidation();
                            if (oldBean != null) {
                                oboId = oldBean.getOBOUserId();
                            }
                        }
                    } else if (apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.listInfoObj != null) {
                        oboId = WorkOrderValidationUtil.getInstance().validateInputForAssetAllowedValues(apiRequest.inputData.listInfoObj.getListInfo(), apiRequest.userId);
                    }
                    if (oboId != null) {
                        userCriteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), oboId, 0);
                    } else {
                        userCriteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), apiRequest.userId, 0);
                    }
                }
            }
            if (returnCrit != null) {
                // The owner filter is added only when one was built, and it stands alone if there
                // was no earlier criteria.
                returnCrit = userCriteria == null ? returnCrit : returnCrit.and(userCriteria);
            } else if (userCriteria != null) {
                returnCrit = userCriteria;
            }
        }
        //for any specific filtering on group based on  user's role restrictions
        if("group".equals(referringField.getName())) {
            if (apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.listInfoObj != null) {
                //Site to be considered for group allowed values.
                WorkOrderAPIUtil.getInstance().modifySiteCriteriaForGroupAllowedValues(apiRequest, referEnt);
            }
            // The template's default group is OR'ed in, so it stays selectable even outside the
            // technician's restricted scope. Any exception here is printed and ignored, and
            // returnCrit keeps its earlier value.
            try{
                //Template and its site, group, tech values to be considered
                if (ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") && apiRequest.operation == EntityOperation.GET && inputData !=null && inputData.getInputJSON()!=null && inputData.getInputJSON().has("template")) {
                    // optLong returns 0 when the template has no numeric id, and the zero check
                    // below then skips the template lookup.
                    Long templateId= inputData.getInputJSON().getJSONObject("template").optLong("id");
                    if ( templateId != 0) {
                        if (ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateId)) {
                            Map<String, Long> templateSGT = WorkOrderAPIUtil.getInstance().getTemplateSiteGroupTech(templateId);
                            // The template must have a group set. A key that is present but holds
                            // null is ignored.
                            if (templateSGT.containsKey("group") && templateSGT.get("group") != null) {
                                Criteria templateGroupCriteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), templateSGT.get("group"), Criteria.EQUAL);
                                if (returnCrit != null) {
                                    returnCrit = returnCrit.or(templateGroupCriteria);
                                } else {
                                    returnCrit = templateGroupCriteria;
                                }
                            }
                        }
                    }
                }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        }

        //for any specific filtering on site based on  user's role restrictions
        if ("site".equals(referringField.getName())) {
            WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
            if (ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)) {
                if (ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")) { //site-level restriction
                    Criteria siteCrit = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("SDOrganization", "ORG_ID"); //No I18N
                    Long templateSiteId = (Long) apiRequest.getTransientValue("requestTemplateSite"); //No I18N
                    Boolean isTemplateChanged = apiRequest.getTransientValue("isRequestTemplateChanged") != null ? (Boolean) apiRequest.getTransientValue("isRequestTemplateChanged") : false;
                    // The template's site is added only on add, or on update when the template
                    // changed. A missing isRequestTemplateChanged value counts as false.
                    if (templateSiteId != null && (apiRequest.operation == EntityOperation.ADD || (apiRequest.operation == EntityOperation.UPDATE && isTemplateChanged))) {
                        siteCrit = SDPAPIUtil.mergeCriteria(siteCrit, new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), templateSiteId, 0), false);
                    }
                    // The site restriction is combined with the criteria built so far, not
                    // substituted for it.
                    returnCrit = siteCrit.and(returnCrit);
                }
            } else if (!woTransObj.getIsFromMail() && !woTransObj.getIsFromPMTask() && !ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
                String forParam = "";
                if (inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")) {        //No I18N
                    forParam = inputData.getInputJSON().optString("for");            //No I18N
                }
                Long templateIdFromSdpAction = (Long) apiRequest.getTransientValue("sdp_action_template_id");
                boolean defaultConfigVal = (Boolean) HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS");
                if (templateIdFromSdpAction != null || (!"assetpopup".equals(forParam)) || defaultConfigVal) {       // site restriction is skipped for the asset popup unless configured
                    ArrayList<Long> allowedSiteIDS = new ArrayList<>();
                    // The allowed sites are the user's own sites plus the site of the template.
                    // The sdp_action template id is preferred over the template in the request
                    // bean.
                    allowedSiteIDS = getUsersAllowedSiteIDS(allowedSiteIDS, apiRequest);
                    if (templateIdFromSdpAction != null) {
                        allowedSiteIDS.add(WorkOrderAddAPIUtil.getInstance().getTemplateSite(templateIdFromSdpAction));
                    } else if ((apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE)
                            && inputData.getInputJSON() != null && inputData.getInputJSON().has("request")) {
                        WorkOrder woBean = (WorkOrder) apiRequest.inputData.getBeanObjectInInput();
                        if (woBean.getTemplateID() != null) {
                            allowedSiteIDS.add(WorkOrderAddAPIUtil.getInstance().getTemplateSite(woBean.getTemplateID()));
                        }
                    }
                    // Restricts the field to exactly the collected site ids.
                    Criteria siteCrit = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), allowedSiteIDS.toArray(), Criteria.IN);
                    if (returnCrit != null) {        //No I18N
                        returnCrit = returnCrit.and(siteCrit);
                    } else {
                        returnCrit = siteCrit;
                    }
                }

            }

            // Runs after the restriction above, so an active template site is OR'ed back in even
            // when the restriction excluded it.
            try{
                //Template and its site, group, tech values to be considered
                if (ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") && apiRequest.operation == EntityOperation.GET && inputData !=null && inputData.getInputJSON()!=null && inputData.getInputJSON().has("template")) {
                    Long templateId= inputData.getInputJSON().getJSONObject("template").optLong("id");
                    if ( templateId != 0) {
                        if (ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateId)) {
                            Map<String, Long> templateSGT = WorkOrderAPIUtil.getInstance().getTemplateSiteGroupTech(templateId);
                            //template site is added only if it is active
                            if (templateSGT.containsKey("site") && templateSGT.get("site") != null) {
                                if (SiteUtil.getInstance().isActiveSite(templateSGT.get("site"))) {
                                    Criteria templateSiteCriteria = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), templateSGT.get("site"), Criteria.EQUAL);
                                    if (returnCrit != null) {
                                        returnCrit = returnCrit.or(templateSiteCriteria);
                                    } else {
                                        returnCrit = templateSiteCriteria;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        //for any specific filtering on sla based on  user's role restrictions
        else if ("sla".equals(referringField.getName())) {
            Criteria slaCriteria = null;
            if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)){
                if (ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST",apiRequest.userId)){
                    // Restricted technicians get service SLAs together with incident SLAs limited
                    // to their sites. An unrestricted technician merges a null slaCriteria, and
                    // other users keep returnCrit as it is.
                    Criteria incidentSLACriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("SLADefinition", "SITEID");
                    slaCriteria = new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), true, Criteria.EQUAL);
                    incidentSLACriteria = SDPAPIUtil.mergeCriteria(incidentSLACriteria,new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), false, Criteria.EQUAL));
                    slaCriteria = SDPAPIUtil.mergeCriteria(slaCriteria,incidentSLACriteria, false);
                }
                returnCrit=SDPAPIUtil.mergeCriteria(returnCrit,slaCriteria);
            }
        }
        if("technician".equals(referringField.getName())) { //No I18N
            //Template Tech value to be considered
            if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")) {
                Long templateTechId  = (Long) apiRequest.getTransientValue("requestTemplateTech"); //No I18N
                Boolean isTemplateChanged = apiRequest.getTransientValue("isRequestTemplateChanged") != null ? (Boolean) apiRequest.getTransientValue("isRequestTemplateChanged") : false; //No I18N
                // The template's technician is OR'ed in only if that technician is still active,
                // and only on add or on an update that changed the template. returnCrit must be
                // non-null here, because or() is called on it directly.
                if(templateTechId != null && (apiRequest.operation == EntityOperation.ADD || (apiRequest.operation == EntityOperation.UPDATE && isTemplateChanged))){
                    Criteria techCrit = new Criteria(Column.getColumn("PortalUsers","USERID"),templateTechId, Criteria.EQUAL);
                    techCrit = techCrit.and(new Criteria(Column.getColumn("PortalUsers","STATUS"), "ACTIVE", Criteria.EQUAL));
                    returnCrit = returnCrit.or(techCrit);
                }
            }
            try{
                //Template and its site, group, tech values to be considered
                if (ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") && apiRequest.operation == EntityOperation.GET && inputData !=null && inputData.getInputJSON()!=null && inputData.getInputJSON().has("template")) {
                    Long templateId= inputData.getInputJSON().getJSONObject("template").optLong("id");
                    if ( templateId != 0) {
                        if (ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateId)) {
                            Map<String, Long> templateSGT = WorkOrderAPIUtil.getInstance().getTemplateSiteGroupTech(templateId);
                            if (templateSGT.containsKey("technician") && templateSGT.get("technician") != null) {
                                Criteria templateTechCriteria = new Criteria(Column.getColumn("PortalUsers","USERID"), templateSGT.get("technician"), Criteria.EQUAL);
                                if (returnCrit != null) {
                                    returnCrit = returnCrit.or(templateTechCriteria);
                                } else {
                                    returnCrit = templateTechCriteria;
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if("technician".equals(referringField.getName())) { //No I18N
            //Template Tech value to be considered
            if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")) {
                Long templateTechId  = (Long) apiRequest.getTransientValue("requestTemplateTech"); //No I18N
                Boolean isTemplateChanged = apiRequest.getTransientValue("isRequestTemplateChanged") != null ? (Boolean) apiRequest.getTransientValue("isRequestTemplateChanged") : false; //No I18N
                if(templateTechId != null && (apiRequest.operation == EntityOperation.ADD || (apiRequest.operation == EntityOperation.UPDATE && isTemplateChanged))){
                    Criteria techCrit = new Criteria(Column.getColumn("PortalUsers", "USERID"), templateTechId, Criteria.EQUAL);
                    techCrit = techCrit.and(new Criteria(Column.getColumn("PortalUsers","STATUS"), "ACTIVE", Criteria.EQUAL));
                    returnCrit = returnCrit.or(techCrit);
                }

            }
            String forParam = null;
            if (inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")) {
                forParam = inputData.getInputJSON().optString("for");
            }
            // The transient flag tells later processing on this request whether AI agents are
            // listed. Passing for=exclude_ai_agents leaves the flag unset.
            if (!"exclude_ai_agents".equals(forParam)) {
                apiRequest.setTransientValue("INCLUDE_AI_AGENTS", AIUtil.isZiaAgentEnabled());
            }
        }
        if(refname.equalsIgnoreCase("workflow")){
            // Workflows are limited to those built for the request module.
            Criteria workFlowCriteria = new Criteria(new Column("Flow_Builder", "MODULEID"), WorkFlowRuleUtil.getModuleId("request"), Criteria.EQUAL);
            if(returnCrit != null){
                returnCrit = returnCrit.and(workFlowCriteria);
            }else{
                returnCrit = workFlowCriteria;
            }
        }
        if("sla_violated_technician".equals(referringField.getName()) || "fr_sla_violated_technician".equals(referringField.getName())){ //NO I18N
            String forParam = null;
            if (inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")) {
                forParam = inputData.getInputJSON().optString("for");
            }
            // Same AI-agent flag as for the technician field, applied to the two SLA-violation
            // technician fields.
            if (!"exclude_ai_agents".equals(forParam)) {
                apiRequest.setTransientValue("INCLUDE_AI_AGENTS", AIUtil.isZiaAgentEnabled());
            }
        }
        // May be null, either when baseCrit was null and no branch added criteria, or when a
        // system-user case above cleared it.
        return returnCrit;
    }

}
