package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAddAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderHandler extends DefaultEntityHandler implements WorkFlowInstanceHandler {
	
	private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());
	
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		logger.log(Level.FINE, "Checking authorization");
		if(apiRequest.entity.getName().equals("checklist") || apiRequest.entity.getName().equals("checklist_item")){
            // The id comes from the bean when it has one, otherwise from the URL entity id. If
            // both are null the checklist checks are skipped and the general checks below apply.
            Long reqId = (eob!=null && eob.getId() != null)?eob.getId():apiRequest.entityId;
            if(reqId!=null){
                if(!WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(reqId, false)){
                	WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Operation is unauthorized");
                	throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
                }
                // Changes to a closed request return false unless the caller has
                // EditClosedRequest. The work order access check runs first, so an inaccessible
                // request throws instead of returning false.
                if(WorkOrderAPIUtil.getInstance().isRequestClosed(reqId) && !apiRequest.operation.equals(EntityOperation.GET)  && !apiRequest.isUserInRole("EditClosedRequest")){
	                return false;
	            }
                // A checklist GET that passes the checks above is authorized here. All other
                // operations fall through to the general checks.
                if(apiRequest.operation.equals(EntityOperation.GET)){
                	return true;
                } 
            }
        }
		// If the request policy skips authorization, or the call runs as the system user, every
		// check below is bypassed and the method returns true.
		if(!apiRequest.requestPolicy.skipAuthorization && !HdServiceDeskUtil.getInstance().isSystemUserInAPI()) {
			// The parent's role check runs first, and a false result ends the method before any
			// work order checks.
			Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
			if(!isAuthorized) return false;

			Pair<String, String> opTypeAndKey=getOperationTypeAndKeyForAuthorization(apiRequest, info);
			String operationType=opTypeAndKey.getLeft();
			String operationKey=opTypeAndKey.getRight();
			EntityOperation operation=info.originalEntityOperation;
			Long woID= (eob!=null && eob.getId() != null)?eob.getId():null;


			if(woID == null && apiRequest.entity.getName().equals("request") && apiRequest.entityId != null) {
				woID = apiRequest.entityId;

			}
			if(apiRequest.navigationInfo != null) {
					boolean isFromAssociation = AssociationUtil.getInstance().isAssociationRequest(apiRequest);
					//Association request made during update: the request id is only available in the old bean
					if (isFromAssociation && info.originalEntityOperation.equals(EntityOperation.UPDATE) && woID == null && info.oldBean != null && info.oldBean.getId() != null) {
						woID = info.oldBean.getId();
					}
			}

			// Branches that have done their own complete check set this to false, which skips the
			// generic ADD, list, GET, UPDATE and DELETE checks at the end. Branches that leave it
			// true still go through those checks.
			Boolean authorizeCRUDOp = true;//true by default so that the CRUD checks below run
			
			
			// Trashed requests are only taken into account for GET and DELETE by a technician. The
			// flag is passed to authorizeWorkOrder and validateAndGetWorkorderDO.
			boolean checkTrashRequests = (EntityOperation.GET == operation || EntityOperation.DELETE == operation) && ServiceDeskUtil.getInstance().isTechnicianInAPIContext();
			
			ArrayList<String> ruleConfigRoles = new ArrayList<String>();
		    ruleConfigRoles.add("RLCConfig");
		    ruleConfigRoles.add("CommonRequestConfig");
		    ruleConfigRoles.add("IncidentBusinessRuleConfig");
		    ruleConfigRoles.add("ServiceRequestConfig");
		    ruleConfigRoles.add("ServiceLevelAgreementConfig");
			
						
			//Allowed Values handling
			if(PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES.name().equals(operationType)) {
                if(!MDHUsers.getInstance().isPortalUser(apiRequest.userId)){
                	WorkOrderAPIUtil.getInstance().logWarningMessage(this, "operation is unauthorized");
                    throw new SDPAPIException("api.validation.request.association.unauthorised", 4002);
                }
				String referingField = info.referringField.getName();
				String parentEntityName="";
				if(info.parentInfo !=null){
					parentEntityName = info.parentInfo.getParentEntity().getName();
				}
				// This is cleared before the call so that authorizeAllowedValues receives false.
				// It is set back to true only for a user-field lookup that is tied to a request.
				authorizeCRUDOp = false;
				String[] ruleConfigRolesArr = ruleConfigRoles.toArray(new String[ruleConfigRoles.size()]);
				// Holders of any rule configuration role skip authorizeAllowedValues unless they
				// are SD site admin technicians.
				if(!HdServiceDeskUtil.getInstance().isUserContainsRole(ruleConfigRolesArr, apiRequest.userId, false) || WorkOrderAPIUtil.getInstance().isSDSiteAdminTech()){
					WorkOrderAuthorizationUtil.getInstance().authorizeAllowedValues(referingField,operationKey,apiRequest, woID,HdServiceDeskUtil.getInstance().getUserType(apiRequest.userId),authorizeCRUDOp);
				}
				ArrayList<String> requestAssociatedUserEntities=new ArrayList<String>();
				requestAssociatedUserEntities.add("technician");
                requestAssociatedUserEntities.add("submitted_by");
				requestAssociatedUserEntities.add("on_behalf_of");
				// For technician, submitted_by and on_behalf_of lookups on an existing request,
				// the URL is validated against the user id in the convenience parameter, and the
				// CRUD checks are turned back on.
				if(woID!=null && requestAssociatedUserEntities.contains(referingField) && apiRequest.convenienceOperationParam!=null){
                    Long userID=Long.valueOf(apiRequest.convenienceOperationParam);
					APIFrameworkUtil.validateURL(apiRequest.navigationInfo, apiRequest.navigationInfo.getParentEntity(), new Long[]{userID});
					authorizeCRUDOp=true;
				}
				// A request lookup is allowed only under the listed problem, change and project
				// association parents. Any other parent throws, and so does having no parent,
				// which leaves the name empty.
				if("request".equals(referingField) && !(parentEntityName.equals("problem_request_association") || parentEntityName.equals("problem_arcrequest_association") || parentEntityName.equals("request_initiated_change") || parentEntityName.equals("request_caused_by_change") || parentEntityName.equals("project_request_association"))){
                    WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET operation is unauthorized");
                    throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
                }
				InputData inputData = apiRequest.inputData;
				
				if(inputData != null && inputData.getInputJSON() != null) {
					String forParam = inputData.getInputJSON().optString("for", null);
					
					if(forParam != null && "request_share".equals(forParam) && !ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ShareRequest")) {
						WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User doesn't have permission for the specified context param - request_share");
                        throw new SDPAPIException("api.validation.request.association.unauthorised", 4002);
					}
				}
				// When a dynamic field is queried with a convenience parameter, it may only refer
				// to these entities. Any other referenced entity returns false.
				List<String> allowedEntities = Arrays.asList("request_option","product","software");
				if(apiRequest.convenienceOperationParam != null && info.referringField instanceof DynamicField && info.referringField.getRefEntityName() != null && !allowedEntities.contains(info.referringField.getRefEntityName())) {
					return false;
				}
			}
				
				
			//Handling Allowed Values for Fields
			else if(PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS.name().equals(operationType)) {
                if(!MDHUsers.getInstance().isPortalUser(apiRequest.userId)){
                	WorkOrderAPIUtil.getInstance().logWarningMessage(this, "operation is unauthorized");
                    throw new SDPAPIException("api.validation.request.association.unauthorised", 4002);
                }
				// Holders of a rule configuration role skip the per-field check and the CRUD
				// checks entirely.
				if(HdServiceDeskUtil.getInstance().isUserContainsRole(ruleConfigRoles.toArray(new String[ruleConfigRoles.size()]), apiRequest.userId, false)){
					authorizeCRUDOp = false;
				} else {
					WorkOrderAuthorizationUtil.getInstance().authorizeAllowedValuesForFields(apiRequest, woID, operation);
				}

			} else if("convenience_operation".equals(operationType)) {

				PreDefaultEntityHandler.DefaultOperations convenienceOp =  PreDefaultEntityHandler.DefaultOperations.getOperation(info.operationName);
				String convOp = info.operationName;
				// Removes one leading underscore, for example "_move" becomes "move".
				convOp = convOp.startsWith("_" ) ? convOp.replaceFirst("_", "") : convOp;
				if(convenienceOp == PreDefaultEntityHandler.DefaultOperations.RESTORE_FROM_TRASH) {
					authorizeCRUDOp = false;
					if(!WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(woID, true)){
                    	WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                        throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
                    }

				} else if(convenienceOp == PreDefaultEntityHandler.DefaultOperations.METAINFO) {
					authorizeCRUDOp = false;
                    if(!WorkOrderAuthorizationUtil.getInstance().authorizeRequestMetaInfo(apiRequest, info)){
                    	WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET operation is unauthorized");
                        throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
                    }
                } else if("move".equals(info.operationName)) {
					authorizeCRUDOp = true;

				} else if("upload".equals(info.operationName)) {
					// An upload that is not tied to a request needs only ViewRequests and skips
					// the CRUD checks. An upload tied to a request goes through those checks.
					if(woID == null) {
						if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
							WorkOrderAPIUtil.getInstance().logWarningMessage(this, "upload operation is unauthorized");
							throw new SDPAPIException("sdp.common.noprivilege",4002); 
						}
						authorizeCRUDOp = false;
					} else if(woID != null) {
						authorizeCRUDOp = true;
					}
				} else if("associate_checklists".equals(info.operationName)) {
					authorizeCRUDOp = false;
					if(!WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(woID, false)){
                    	WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                        throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
                    }
					if(WorkOrderAPIUtil.getInstance().isRequestClosed(woID) && !ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest", apiRequest.userId)){
                    	WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                        throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
                    }
				} else if(("get_approval_notification_content".equals(info.operationName) || "submit_for_approval".equals(info.operationName)) && !RequestMLAUtil.getInstance().authorizeApprNotificationActions(woID)) {
					return false;
				} else if ("get_portal_child_request".equals(info.operationName) && !ServiceDeskUtil.getInstance().isTechnicianInAPIContext()) { //users should not get the associated requests via the convenience operations
					return false;
				} else if(PreDefaultEntityHandler.DefaultOperations.HISTORY.name().equals(convenienceOp != null ? convenienceOp.name() : null)) {
					authorizeCRUDOp = false;
					boolean isHistoryAuthorized = ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", apiRequest.userId) && WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(woID, checkTrashRequests) && (!ServiceDeskUtil.isMSPOrSCP() || WorkOrderUtil.getInstance().checkUserCanViewRequestHistory());
					if(!isHistoryAuthorized) {
						WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET history operation is unauthorized");
						throw new SDPAPIException(4002);
					}
				}
			}

			//sub_entity handling
			else if("sub_entity".equals(operationType)) {
				if("attachments".equals(operationKey)) {
					authorizeCRUDOp = true;

				} else if ("resolution_attachments".equals(operationKey)) {
					authorizeCRUDOp = true;
					// Resolution attachments cannot be deleted through this path. This throws 4007
					// rather than 4002.
					if(EntityOperation.DELETE.equals(apiRequest.operation)) {
						WorkOrderAPIUtil.getInstance().logWarningMessage(this, "DELETE operation for Resolution attachment is unauthorized");
                        throw new SDPAPIException(4007);
					}

					if("sub_entity".equals(operationType)) {
						Entity subEntity = apiRequest.entity;
						if("request_note".equals(subEntity.getName())) {
							authorizeCRUDOp = true;
							checkTrashRequests = apiRequest.operation == EntityOperation.GET ? true : false;
							
						}
					}
				}
				
			}
			//Image access for media fields referred by user, technician or request template
			if(apiRequest.operation == EntityOperation.GET && info.referringField != null && "media".equals(info.referringField.getRefEntityName()) && ("user".equals(info.referringField.getEntity().getName()) || "technician".equals(info.referringField.getEntity().getName()) || "request_template".equals(info.referringField.getEntity().getName()))) {
				return WorkOrderAPIUtil.getInstance().checkReferEntityImageAccess(apiRequest, woID);
			}
			
			if(authorizeCRUDOp) {
				logger.log(Level.INFO,"Checking authorization of user : {0} for woID : {1}", new Object[]{apiRequest.userId, woID});
				// The checks run in the order ADD, then list GET, then single-request operations.
				// A call that is neither ADD nor a list and has a null woID passes this block with
				// no role check.
				if(EntityOperation.ADD == operation) {
			   		if(!ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests", apiRequest.userId)) {
			   			WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Add operation is unauthorized");
			   			throw new SDPAPIException("api.validation.request.operation.add.unauthorised", 4002);
			   		}
			   	} 		    	
			   	else if(info.isGetList) {
			    	if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", apiRequest.userId)) {
			    		WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET ALL operation/alowed values operation is unauthorized");
			    		throw new SDPAPIException("api.validation.request.operation.get.unauthorised",4002); 
			    	}
			   	}
			   	else if(woID != null) {	
					if(EntityOperation.GET == operation) {
						if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", apiRequest.userId)) {
							WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET operation is unauthorized");
							throw new SDPAPIException("api.validation.request.operation.get.unauthorised",4002);
						}
						if(!WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(woID, checkTrashRequests)) {
							WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET operation is unauthorized");
							throw new SDPAPIException("api.validation.request.operation.get.unauthorised",4002);
						}
					}
					else if(EntityOperation.UPDATE == operation) {
						// A null DataObject means the work order cannot be accessed. Otherwise the
						// update is checked against the stored work order.
						DataObject personalityDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID, checkTrashRequests);
                        if(personalityDO == null){
                        	WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                            throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
                        }
                        WorkOrderAuthorizationUtil.getInstance().checkAuthorizationForUpdate(eob, apiRequest, personalityDO);
						
					}
					else if(EntityOperation.DELETE == operation) {
				   		if(!ServiceDeskUtil.getInstance().isUserContainsRole("DeleteRequests", apiRequest.userId)) {
				   			WorkOrderAPIUtil.getInstance().logWarningMessage(this, "DELETE operation is unauthorized");
				   			throw new SDPAPIException("api.validation.request.operation.delete.unauthorised", 4002);
				   		}
				   		if(!WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(woID, checkTrashRequests)) {
				   			WorkOrderAPIUtil.getInstance().logWarningMessage(this, "DELETE operation is unauthorized");
				   			throw new SDPAPIException("api.validation.request.operation.delete.unauthorised", 4002);
				   		}
					} 
			   	}
			}
			
			// Every failing path above either returns false or throws, so this is true when
			// reached.
			return isAuthorized;
		}
		
		return true;
	}
	
	/**
	 * When the parent rejects a single id that was merged into another request, this throws 4007
	 * with a message and the parent request id instead of returning false. Several ids, or an
	 * unmerged id, give false.
	 */
	public boolean isValidEntity(Long[] ids) throws Exception{
		boolean isValid = super.isValidEntity(ids);
		 if(isValid) {
			 return true;
		 }
		 else {
			 if(ids.length ==1) {
				 JSONObject mergedObject = new JSONObject();
				 Long parentWoId=ConversationUtil.getInstance().getParentWoId(new Long(ids[0]));
				 if(parentWoId!=null){
					 String message = ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.notification.request.merge", new String[]{ids[0].toString(),parentWoId.toString()});
					 mergedObject.put("message", message);

					 JSONObject parent_request = new JSONObject();
					 parent_request.put("id", parentWoId);
					 mergedObject.put("parent_request", parent_request);
					 throw new SDPAPIException(4007, mergedObject);
				 }
			 }
	    	 return false;
		 }
	}
	
	protected boolean isNewUDFFlow() {
		return true;
	}
	
	protected DataObject convertToDO (APIRequest apiRequest) throws Exception {
		
		WorkOrder woBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();
		DataObject woDO = super.convertToDO(apiRequest);
		woDO.getRow("WorkOrder");
		woDO.getRow("WorkOrderStates");
		Row queueRow = woDO.getRow("WorkOrder_Queue");
		// A queue row without a QUEUEID is removed so that no empty queue link is written.
		if(queueRow != null) {
		    Long queueID = (Long) queueRow.get("QUEUEID");
		    if(queueID == null) {
		        woDO.deleteRow(queueRow);
		    }
		}
		Row resolutionRow = woDO.getRow("RequestResolution");
		if(resolutionRow != null) {
			String resolutionContent = (String) resolutionRow.get("RESOLUTION");
			// The resolution counts as empty when it is null, "" or HTML with no content. In that
			// case the RequestResolver rows are deleted along with it.
			if(resolutionContent == null || resolutionContent.equals("") || StringUtil.getInstance().isHtmlAreaEmpty(resolutionContent)) {
			    woDO.deleteRow(resolutionRow);
			    woDO.deleteRows("RequestResolver", (Criteria) null);
			}
		}
		// LINKEDWORKORDERID is always cleared on add, whatever the input carried.
		woDO.set("WorkOrderStates", "LINKEDWORKORDERID", null);
		WorkOrderAddAPIUtil.getInstance().invokeAddRequestDOHandling(apiRequest,woBean,woDO);
		logger.log(Level.FINE, "WODO after changes : {0}", woDO);
		return woDO;
	}

   protected void updateDOForEdit(APIRequest apiRequest, DataObject woDO) throws Exception{
	   	WorkOrder woNewBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();
	   	WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
	   	// The clone is taken before super.updateDOForEdit changes woDO, so the transient object
	   	// keeps the state from before the edit.
	   	woTransObj.setOldDataObject((DataObject) woDO.clone());
		super.updateDOForEdit(apiRequest, woDO);
		WorkOrderUpdateAPIUtil.getInstance().invokeUpdateRequestDOHandling(apiRequest,woNewBean,woDO);
	}
}
