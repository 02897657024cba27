package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.servlet.util.RequestSummaryUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.ChecklistUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.sdpapi.v3.util.links.LinksAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Assembles the detail JSON for one request. It makes an internal GET for the request, then adds
 * one top-level key for each entry in "includes". Which includes are honoured depends on whether
 * the caller is the system user, a technician or an approval flow.
 */
public class WorkOrderAPIUtil {

    private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());
    private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkOrderAPIUtil.class.getSimpleName());

    /**
     * Builds the detail response for a request: fetches the request and then fills in the optional
     * sections named in the "includes" input, such as templates, conversations, associations,
     * navigation details and timers.
     */
    public JSONObject getRequestDetailsJSON(HttpServletRequest request,Long woId,DataObject woDO,SDPAPIForm form,boolean fromApproval) {
        JSONObject responseObj= new JSONObject();
        JSONObject input= form.getAPIInputData();
        String entityName="request";
        logger.log(Level.FINE, "RequestAPI::getRequestDetails :Input "+input);

        boolean isTech=false;
        boolean isSystemUser=false;
        try{
            Long userId= ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
            boolean skipValidation=false;
            // When the API context has no user, the call runs as the system user with validation
            // skipped. The system user skips the whole non-system-user block, and because isTech
            // stays false, the technician-only includes are skipped too.
            if(userId==null){
                userId = HdServiceDeskUtil.getInstance().getSystemUser();
                isSystemUser=true;
                skipValidation=true;
            }else {
                isTech= HdServiceDeskUtil.getInstance().isTechnicianInAPIContext();
            }

            //Mark as Recently Used Module
            Long templateId = (Long) woDO.getFirstValue("WorkOrder", "TEMPLATEID");            
            
            WorkOrderTransientObject woTransientObj = new WorkOrderTransientObject();
            woTransientObj.setRequestTemplateId(templateId);
            woTransientObj.setIsAddRecentItemsEnabled(true);
            if(request != null) {
            	// An approval key or the fromApproval argument wins over nmi_preview, so at most
            	// one of the two flags is set on the transient object.
            	if(request.getParameter("APPROVAL_KEY") != null || fromApproval) {
            		woTransientObj.setFromApproval(true);
            	} else if(request.getParameter("nmi_preview") != null) {
            		woTransientObj.setNMIPreview(true);
            	}
            }
            // This map is passed to the main GET and reused for every include call below. Entries
            // added later, such as the resource bundle and approvalKey, therefore reach only the
            // calls made after them.
            HashMap transientMap=new HashMap<>();
            transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransientObj);
            EntityLocator.getEntityHandler(Entity.getByName("request"));
            APIRequest apiRequest = SDPAPIUtil.invokeAPICall(entityName,woId,EntityOperation.GET,null,null,null,null,Boolean.TRUE,skipValidation,Boolean.FALSE,userId,false,transientMap,false);
            responseObj= apiRequest.er.getResultJSON(EntityOperation.GET);
            // A failed main GET returns its response at once, with no includes and no
            // current_time.
            if ( responseObj.has("response_status")) {
                JSONObject output = responseObj.getJSONObject("response_status");
                String status = output.getString("status");
                if ("failed".equals(status)) {
                    logger.log(Level.SEVERE,"RequestAPI::getRequestDetails :Error Occured {0}",responseObj);
                    return responseObj;
                }
            }

			// bcc_request goes to mobile clients only, and it is a string, "true" or "false", not
			// a JSON boolean.
			if (form.isMobileClient()) {
				JSONObject reqResObj = responseObj.getJSONObject("request");
				reqResObj.put("bcc_request", String.valueOf(MailAPI.getInstance().isBccMail(woId)));
			}
            // The bean from the main GET is stored only after the call, so only the include calls
            // that share the transient object can see it.
            woTransientObj.setOldWOBean((WorkOrder) apiRequest.er.getData());
			SDResourceBundle bnd = new SDResourceBundle(request);
			transientMap.put("SDResourceBundle", bnd);
			// The same bundle is also placed in the thread-local info, for code that reads it from
			// there instead of from the transient map.
			MDHThreadLocal.setAdditionalInfo("SDResourceBundle", bnd);
            JSONObject requestGet=responseObj.getJSONObject("request");
            if(requestGet.has("status")){
                JSONObject statusObjRes=requestGet.getJSONObject("status");
                EntityBeanObject statusObj=EntityBeanObject.getNewBeanObject(Entity.getByName("status"),statusObjRes);
                Long statusId=statusObj.getLong("id");
                DataObject statDO= HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
                // The status object is rebuilt with its clock, pending, internal name and deleted
                // flags only when the status definitions are available. Otherwise the plain status
                // from the GET stays in place.
                if (statDO != null && statDO.containsTable("StatusDefinition")) {
                    Row row=statDO.getRow("StatusDefinition",new Criteria(Column.getColumn("StatusDefinition","STATUSID"),statusId,0));
                    statusObj.put("stop_timer", (Boolean)row.get("STATUSSTOPCLOCK"));
                    statusObj.put("in_progress", (Boolean)row.get("ISPENDING"));
                    statusObj.put("internal_name", (String)row.get("INTERNALNAME"));
                    statusObj.put("deleted", (Boolean)row.get("ISDELETED"));
                    requestGet.put("status",statusObj);
                }
            }

            // Includes in the input body take precedence over the "includes" query parameter. The
            // parameter must hold a JSON array string. With neither, the array is empty and no
            // include is processed.
            JSONArray inputArr = new JSONArray() ;
            if(input.has("includes")) {
                inputArr = input.getJSONArray("includes");
            }else if (request != null) {
                String include = request.getParameter("includes");
                if(include !=null) {
                    inputArr = new JSONArray(include);
                }
            }
            logger.log(Level.FINE,"RequestAPI::getRequestDetails :InputArr {0}",inputArr);

            // The MSP template adjustment runs before any include is added.
            if (ServiceDeskUtil.isMSPLicense()){
                handleTemplateResponseForMSP(responseObj);
            }

			if( inputArr != null ){
                for(int i=0;i<inputArr.length();i++){
                    String key= inputArr.get(i).toString();
                    // Each include is tried on its own. A failure is logged, and the loop
                    // continues with the next key, so one bad include never drops the others.
                    try{
                        if("metainfo".equals(key)){
                            JSONObject forAttr = new JSONObject();
                            forAttr.put("for", "details_page");
                            apiRequest=SDPAPIUtil.invokeAPICall(entityName,woId,EntityOperation.GET,forAttr,null,"metainfo",null,Boolean.TRUE,Boolean.TRUE,false,userId,false,transientMap,false);
                            JSONObject data= (JSONObject) apiRequest.er.getData();
                            if(data.has("fields")){
                                responseObj.put("metainfo",data.get("fields"));
                            }
                        }else if("request_template".equals(key)){
                            HashMap parent = new HashMap();
                            parent.put("entity","request_template_request");
                            parent.put("id",woId);
                            LinkedList inputLinkedList = new LinkedList();
                            inputLinkedList.add(parent);
                            JSONObject inputForTemplate = new JSONObject();
                            if(fromApproval) {
                            	inputForTemplate.put("fromApproval", true);
                            }
                            // Only the first template in the response is kept.
                            JSONObject templateDetails = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET",inputLinkedList, inputForTemplate);
                            if(templateDetails.has("request_templates")){
                                JSONArray tempArray =templateDetails.getJSONArray("request_templates");
                                responseObj.put("request_template",tempArray.get(0));
                            }
                        }else if("priority_matrices".equals(key)){
                        	NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/priority_matrices");
                            JSONObject listInfo = new JSONObject();
                            int start_index = 1;
                            JSONArray priorityJsonArr = new JSONArray();
                            JSONObject priorityMatrixJSONReq = null;
                            Boolean hasMore = null;
                            // Page through all priority matrices, 100 rows at a time
                            do {
                                listInfo.put("list_info",new JSONObject().put("row_count",100).put("start_index",start_index));
                                APIRequest priorityMatrixAPIReq = SDPAPIUtil.invokeAPICall("priority_matrix",null,EntityOperation.GET,listInfo,navInfo,null,Boolean.TRUE,userId,Boolean.FALSE,null);
                                priorityMatrixJSONReq = priorityMatrixAPIReq.result.getResultJSON(EntityOperation.GET);
                                JSONObject priorityJSON = priorityMatrixJSONReq;
                                hasMore = priorityJSON.optJSONObject("list_info").optBoolean("has_more_rows");
                                start_index = start_index + 100;
                                if (priorityJSON.has("priority_matrices")) {
                                	priorityJsonArr.putAll(priorityJSON.getJSONArray("priority_matrices"));
                                }
                            } while (hasMore);
                            if(priorityJsonArr.isEmpty() == false){
                                responseObj.put("priority_matrices",priorityJsonArr);
                            }
                        }else if ("csi_model".equals(key)) {
                            APIRequest csiJSONReq = SDPAPIUtil.invokeAPICall("category",null,EntityOperation.GET,null,null,"get_csi_model",Boolean.TRUE,userId,Boolean.FALSE,null);
                            JSONObject csiJSON = csiJSONReq.result.getResultJSON(EntityOperation.GET);
                            if (csiJSON.has("csi_model")) {
                                responseObj.put("csi_model", csiJSON.getJSONObject("csi_model"));
                            }
                        }else if("requester_detail".equals(key)){
                            Long requesterId=(Long)woDO.getFirstValue("WorkOrder","REQUESTERID");
                            // Two calls are made, the user and then the user's metainfo.
                            // requester_detail is set only if the first call returned a "user".
                            apiRequest=SDPAPIUtil.invokeAPICall("user",requesterId,EntityOperation.GET,null,null,null,null,Boolean.TRUE,true,Boolean.TRUE,userId,false,transientMap,false);
                            JSONObject userData=apiRequest.er.getResultJSON(EntityOperation.GET);
                            if(userData.has("user")){
                                JSONObject reqstrData=new JSONObject();
                                apiRequest=SDPAPIUtil.invokeAPICall("user",requesterId,EntityOperation.GET,null,null,"metainfo",null,Boolean.TRUE,true,Boolean.TRUE,userId,false,transientMap,false);
                                JSONObject metainfoData= (JSONObject) apiRequest.result.er.getData();
                                reqstrData.put("metainfo",metainfoData);
                                reqstrData.put("requester",userData.get("user"));
                                responseObj.put("requester_detail",reqstrData);
                            }
                        }else if("checklists".equals(key)) {
                            try {
                                // Checklists are written into the request_template object already
                                // in the response. "request_template" must therefore come earlier
                                // in the same includes list, or the lookup throws and is logged.
                                // Only technicians get checklists, and only when the request has a
                                // template.
                                if(templateId != null && "Technician".equals(ServiceDeskUtil.getInstance().getUserType(userId))) {
                                    JSONObject templateObj = responseObj.getJSONObject("request_template");
                                    templateObj.put("checklists",ChecklistUtil.getInstance().getTemplateChecklists(templateId));
                                }
                            }catch (Exception e){
                                logger.log(Level.SEVERE,"Exception in setting checklists",e);
                            }
                        }

                        // For the system user or an approval flow, conversations are limited to
                        // public ones. continue skips every later branch for this key. No other
                        // branch here handles "conversations".
                        if((isSystemUser || fromApproval) && "conversations".equals(key)) {
                        	transientMap.put("approvalKey", input.optString("approvalKey"));
                            transientMap.put("fromApproval", fromApproval);
                            JSONArray publicAllConvArray = getAllRequestPublicConversations(woId, true, userId, transientMap, false);
                            responseObj.put("conversations", publicAllConvArray);
                            continue;
                        }

                      // Links, associations, navigation, summary, portal settings and allowed
                      // statuses are never added for the system user.
                      if(!isSystemUser){
                          if("_links".equals(key)) {
                              //Adding _links value for successfull JSON Response
                              JSONArray requestLinks = LinksAPIUtil.getInstance().getRequestLinksDetails(woId, isTech, userId, woDO, (WorkOrder) requestGet);
                              responseObj.put("_links", requestLinks);
                          } else if ("request_associations".equals(key)) {
                              // Adding request_associations value for successfull JSON response
                              JSONObject reqAssoJson = new JSONObject();
                              JSONArray reqAssociation = new JSONArray();
                              Row woRow = woDO.getRow("WorkOrder");
                              // Each HAS* flag adds one entry, always in this order: initiated
                              // change, caused-by change, problem, project. With no flag set, an
                              // empty array is still returned.
                              if ((Boolean) woRow.get("HASCHANGE")) {
                                  reqAssoJson = getReqAssoDetails("request_initiated_change", "request_initiated_change", woId, userId, transientMap);
                                  reqAssociation.put(reqAssoJson);
                              }
                              if ((Boolean) woRow.get("HASCAUSEDBYCHANGE")) {
                                  reqAssoJson = getReqAssoDetails("request_caused_by_change", "request_caused_by_change", woId, userId, transientMap);
                                  reqAssociation.put(reqAssoJson);
                              }
                              if ((Boolean) woRow.get("HASPROBLEM")) {
                                  reqAssoJson = getReqAssoDetails("problem", "request_problem_association", woId, userId, transientMap);
                                  reqAssociation.put(reqAssoJson);
                              }
                              if ((Boolean) woRow.get("HASPROJECT")) {
                                  reqAssoJson = getReqAssoDetails("projects", "project_request_association", woId, userId, transientMap);
                                  reqAssociation.put(reqAssoJson);
                              }
                              responseObj.put("request_associations", reqAssociation);
                          } else if ("nav_details".equals(key)) {
                              //Previous Page Next Page
                              HashMap navDetailsMap = new HashMap();
                              // This reads the request-id list kept in the HTTP session under a
                              // key per helpdesk, so it needs a servlet request with a session.
                              ArrayList list = (ArrayList) request.getSession().getAttribute("WOID_LIST_" + MDHThreadLocal.getHelpdesk());
                              String navURL = "/WorkOrder.do?woMode=viewWO";
                              navDetailsMap.put("LIST", list);
                              navDetailsMap.put("URL", navURL);
                              navDetailsMap.put("PARAM", "woID");
                              navDetailsMap.put("ID", woId);
                              responseObj.put("nav_details", navDetailsMap);
                          } else if ("summary".equals(key)) {
                              //Adding Summary JSON to responseObj
                              JSONObject responseJSON = getDetailJSON("summary", "requests", woId, userId);
                              responseObj.put("summary", responseJSON.get("request_summary"));
                        } else if ("self_service_portal".equals(key)) {
                            HashMap parent = new HashMap();
                            parent.put("entity", "self_service_portal_settings");
                            LinkedList inputLinkedList = new LinkedList();
                            inputLinkedList.add(parent);
                            JSONObject output = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET_ALL", inputLinkedList, null);
                            if (output.has("self_service_portal_settings")) {
                              JSONArray portalArray = output.getJSONArray("self_service_portal_settings");
                              // Only the first portal settings entry is returned.
                              responseObj.put("self_service_portal", portalArray.get(0));
                            }
                        } else if ("status".equals(key)) {
						  /* For duplicate_request, the allowed status values are fetched without the request's context. */
							if (input.has("for") && input.getString("for").equals("duplicate_request")) {
								NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/requests/status");
								responseObj.put("status", getStatusAllowedValues(navInfo, null, null));
							} else {
								NavigationInfo navInfo = APIFrameworkUtil
										.getNavigationInfo("/requests/" + woId + "/status");
								responseObj.put("status", getStatusAllowedValues(navInfo, transientMap, null));
							}
                        }
                      }
                        // Custom menus, assets, dependency, timers, transitions, technicians on
                        // leave and workflow info are added only for technicians.
                        if(isTech){
                            if("custom_menus".equals(key)){
                                JSONArray menus=LinksAPIUtil.getInstance().getRequestMenuDetails(woId,isTech,userId,woDO);
                                responseObj.put("custom_menus",menus);
                            }else if("asset_list".equals(key)){
                                JSONObject assetDetails= RequestSummaryUtil.getInstance().getAssetDetails(request,woId);
                                if(assetDetails.has("asset_list")){
                                    responseObj.put("asset_list",assetDetails.get("asset_list"));
                                }
                                if(assetDetails.has("toolsAllowed")){
                                    responseObj.put("toolsAllowed",assetDetails.get("toolsAllowed"));
                                }
                            }else if("dependency".equals(key)){
                                JSONObject baseReq= responseObj.getJSONObject("request");
                                Boolean hasDependency=baseReq.getBoolean("has_dependency");
                            // Checking whether the parent - 'Request' has pending dependency or not
                                if(HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ModifyRequests") && hasDependency && RequestDependencyUtil.getInstance().hasPendingDependencyRequests(woId)){
                                    responseObj.put("has_pending_dependency",true);
                                }else{
                                    responseObj.put("has_pending_dependency",false);
                                }
                            }else if("timer_getall".equals(key)){
                                // Timers are fetched only when the current status is a pending
                                // one. Otherwise timer_getall is left out.
                                if(woDO.containsTable("WorkOrderStates")){
                                    Row wosRow = woDO.getRow("WorkOrderStates");
                                    Long statusID=(Long)wosRow.get("STATUSID");
                                    Boolean isPending=HdServiceDeskUtil.getInstance().getIsPending(statusID);
                                    if(isPending){
                                        JSONObject responseJSON = getDetailJSON("worklog_timers", "requests", woId, userId);
                                        if(responseJSON.has("worklog_timers")) {
                                            JSONArray timerArr = responseJSON.getJSONArray("worklog_timers");
                                            responseObj.put("timer_getall", timerArr);
                                        }
                                    }
                                }
                            } else if ( WOConvenienceOperations.GET_TRANSITIONS.getURLString().equals(key)) { //No I18N
                                // Transitions need a linked flow instance and either a non-SCP
                                // license or the AutomationBundle module enabled.
                                if(woDO.containsTable("WorkOrderToFlowInstance") && (!ServiceDeskUtil.isSCPLicense() || ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")) ) { //No I18N
                                    Row woRow = woDO.getRow("WorkOrderToFlowInstance"); //No I18N
                                    Long flowInstanceID = (Long)woRow.get("FLOW_INSTANCE_ID"); //No I18N
                                    if( flowInstanceID != null ) {
                                        // apiRequest here is whichever call in this method
                                        // assigned it last, for example the metainfo or requester
                                        // call, and its user id is the one used.
                                        APIRequest newRequest = SDPAPIUtil.invokeAPICall("request", woId,EntityOperation.GET, null,null, WOConvenienceOperations.GET_TRANSITIONS.getURLString(),true,apiRequest.userId, true,transientMap);
                                        JSONObject[] getTransitionsOutput = (JSONObject[]) newRequest.er.getData();
                                        responseObj.put(WOConvenienceOperations.GET_TRANSITIONS.getURLString(), getTransitionsOutput);
                                    }
                                }
                            } else if ( "techs_on_leave".equals(key)) {
								JSONObject techsOnLeaveResponse = getTechniciansOnLeave();
								responseObj.put("techs_on_leave", techsOnLeaveResponse);
							} else if ("workflow_execution_info".equals(key)
									&& woDO.containsTable("WorkOrderToFlowInstance")) {
								try {
									Row row = woDO.getFirstRow("WorkOrderToFlowInstance");
									long flow_instance_id = row.getLong("FLOW_INSTANCE_ID");
									JSONObject inputData = new JSONObject().put("flow_instance_id", flow_instance_id);
									InternalAPICallDetail.InternalAPICallResult wfExecutionInfoResult = InternalAPICallDetail.InternalAPICallBuilder
											.getCRUDAPIBuilder(
													"/requests/" + woId + "/workflow_execution_info",
													EntityOperation.GET, inputData)
											.buildAndInvoke();
									// Output is added only when the internal call succeeds.
									// Failures are logged through the workflow logger and the key
									// is left out.
									if (wfExecutionInfoResult.isAPICallSuccessfull()) {
										responseObj.put("workflow_execution_info",
												wfExecutionInfoResult.getOutputData());
									}
								} catch (Exception e) {
									WF_LOGGER.logSevere("Error while fetching workflow_execution_info summary.", e,
											true);
								}
							}
                        
                        }
                        if("udf_mapping_names".equals(key)){
                            // This include runs for every caller, the system user included.
                            // IS_CATALOG_TEMPLATE is unboxed to a primitive boolean.
                            responseObj.put("udf_mapping_names", RequestUDFUtil.getInstance().getUDFNameMappingJson(true, (boolean)woDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE"), templateId));
                        }
                    }catch(Exception ex){
                        logger.log(Level.SEVERE,"Error while fetching details for request {0}",key);
                        ex.printStackTrace();
                    }
                }
            }
            // current_time is added on every path that gets past the failed-status check, even
            // when some includes failed.
            responseObj.put("current_time",System.currentTimeMillis());
            logger.log(Level.FINE,"RequestAPI::getRequestDetails : {0}",responseObj);
        }catch(Exception e){
            logger.log(Level.SEVERE,"Error occurred while fetching RequestAPI::getRequestDetails");
            e.printStackTrace();
        }

        return responseObj;
    }

    /**
     * Fetches the first associated record under /requests/{woId}/{urlName} and wraps it as
     * {entity: record}. urlName is both the path segment and the key read from the result. With no
     * records the value is an empty object, and on any error the whole returned object is empty.
     */
    private JSONObject getReqAssoDetails(String urlName, String entity, Long woId, Long userId, HashMap transientMap) {
    JSONObject reqAssoJson = new JSONObject();
    try {
        NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/requests/" + woId + "/" + urlName);
        APIRequest apiRequest = SDPAPIUtil.invokeAPICall(entity, null, EntityOperation.GET, null, navInfo, null, null, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, userId, Boolean.FALSE, transientMap, false);
        JSONObject reqAssoEntityJson = apiRequest.result.getResultJSON(EntityOperation.GET);
        JSONArray resultArray = reqAssoEntityJson.optJSONArray(urlName);
        JSONObject result = new JSONObject();
        if (resultArray != null && resultArray.length() > 0) {
            result = resultArray.getJSONObject(0);
        }
        reqAssoJson.put(entity, result);
    } catch (Exception e) {
        logger.log(Level.SEVERE, "Error occurred while fetching associated request details: {0}", urlName);
        Thread.dumpStack();
        e.printStackTrace();
    }
    return reqAssoJson;
}
}
