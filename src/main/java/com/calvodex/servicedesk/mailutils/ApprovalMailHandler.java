/*
 * Handles e-mail replies to approval notifications. getApprovalId matches a reply to an approval
 * through its In-Reply-To or References header and builds the approval map that handleMailObject
 * later reads from incomingMail.approvalMap. handleMailObject adds the reply as a conversation on
 * the entity and runs module-specific validation. It then predicts the approver's intent with Zia
 * and/or Platform AI, enforces per-approval limits on inconclusive and clarification predictions,
 * and either applies the action through processApproval or sends an acknowledgement. Every
 * acknowledgement is queued as a mail notification job when the job scheduler runs, otherwise it
 * is sent at once, and its $-placeholders are filled by getReplacedString from the same approval
 * map.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ApprovalReminderUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.approval.util.ApprovalSDModuleUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.helpdesk.form.ApprovalBean;
import com.calvodex.servicedesk.mail.bean.MailThreadedReason;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpai.utils.ZiaOperationHandler;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ApprovalMailHandler {
    private static Logger logger = Logger.getLogger(ApprovalMailHandler.class.getName());

    /**
     * Eagerly created singleton. The private constructor leaves getInstance as the only way to get
     * a handler, so every caller shares this one instance, which holds no per-call state of its
     * own.
     */
    private static ApprovalMailHandler aprHandler = new ApprovalMailHandler();
    /**
     * Fallback for every mail this class does not act on: bounced replies, replies whose module is
     * disabled, and replies with no matched approval or no usable approver. On each of those paths
     * the approval link is stripped from the mail before it is handed over.
     */
    private static final DefaultMailHandler  DEFAULT_HANDLER = DefaultMailHandler.getInstance();
    private ApprovalMailHandler() {
    }
    public static ApprovalMailHandler getInstance() {
        return aprHandler;
    }

    /**
     * Entry point for a reply that was already matched to an approval, with approvalMap normally
     * filled by getApprovalId. Every exception, including the FetcherException that
     * addConversation throws, is caught at the end and only logged. A failure therefore stops
     * processing without reaching the caller and without falling back to the default handler.
     */
    public void handleMailObject(IncomingMail incomingMail) throws FetcherException
    {
        logger.log(Level.INFO, "ApprovalMailHandler handlemailobject called");
        HashMap approvalMap = incomingMail.approvalMap;
        String module = (String)approvalMap.get("module");
        try {
            Boolean isBouncedMail = incomingMail.isBouncedMail;
            if(isBouncedMail)
            {
                logger.log(Level.INFO, "The reply mail received for approval process is a Bounced/Auto-generated one, so Approval Prediction using ZIA will not take place!");
                MailAPI.getInstance().removeApprovalLink(incomingMail, module);
                DEFAULT_HANDLER.handleMailObject(incomingMail);
                return;
            }

            // validationResult stays empty unless one of the module checks below replaces it. An
            // empty map, or one without an errorcode key, lets processing continue to prediction.
            HashMap validationResult = new HashMap();
            HashMap poApprovalMap = new HashMap();
            Boolean isApproverExists = true;
            // An empty map means getApprovalId found no approval for the reply. A resigned
            // approver also counts as absent, and both cases reach the default handler in the
            // final else branch.
            if(approvalMap.size()==0) {
                isApproverExists = false;
            }
            if (UserAdminUtil.getInstance().checkSDUserStatus((Long) approvalMap.get("approverId"), "RESIGNED")) {
                isApproverExists = false;
            }
            logger.log(Level.FINE, "isapprover available::{0}", isApproverExists);
            Long approverId = null;
            String fromAddress = incomingMail.getFromAddress();
            // All three conditions must hold: a non-empty map, a resolved approval id and a usable
            // approver. addConversation runs before the module and validation checks, so the reply
            // is kept on the entity even when no action follows. If it throws, the outer catch
            // ends processing.
            if (approvalMap.size() > 0 && approvalMap.get("approvalid") != null &&isApproverExists) {
                addConversation(incomingMail, approvalMap);

                // Module gate. request needs Requests, change needs ChangeModule, release needs
                // the release module, both purchase modules need Purchase, and any other module
                // must be a custom module with a valid custom_module license. A module that fails
                // this gate goes to the default handler through the matching else branch.
                if(("request".equalsIgnoreCase(module) && ServiceDeskUtil.getInstance().isModuleEnabled("Requests")) || ("change".equalsIgnoreCase(module) && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) || ("release".equalsIgnoreCase(module) && ServiceDeskUtil.getInstance().isModuleEnabled(ServiceDeskUtil.RELEASE_MODULE)) || (("purchase_order".equalsIgnoreCase(module)||"purchase_request".equalsIgnoreCase(module)) && ServiceDeskUtil.getInstance().isModuleEnabled("Purchase")) || (SDModuleUtil.getModuleDetails(module) != null && SDModuleUtil.getModuleDetails(module).isCustomModule() && SDPAPIUtil.validateLicenseForEntity("custom_module")))
                {
                    Long approvalId = (Long) approvalMap.get("approvalid");
                    String content = incomingMail.htmlContent;

                    // Requests are validated through ApprovalUtil with the approval id, the entity
                    // id and the approval key. getApprovalId stores that key for the request
                    // module only.
                    if (module != null && "request".equalsIgnoreCase(module)) {
                        ApprovalBean approvalForm = new ApprovalBean();
                        approvalForm.setApprovalId(String.valueOf(approvalId));
                        approvalForm.setModule(module);
                        approvalForm.setEntityId(String.valueOf(approvalMap.get("entityId")));
                        approverId = approvalForm.getApproverId();
                        approvalForm.setApprovalKey(String.valueOf(approvalMap.get("approvalKey")));
                        validationResult = ApprovalUtil.getInstance().validateApprovalDetails(approvalForm);
                    }

                    if(module != null && ("change".equalsIgnoreCase(module) || "release".equalsIgnoreCase(module) || (SDModuleUtil.getModuleDetails(module) != null && SDModuleUtil.getModuleDetails(module).isCustomModule())))
                    {
                        ApprovalBean approvalForm = new ApprovalBean();
                        approvalForm.setApprovalId(String.valueOf(approvalId));
                        // Maps any case of change or release to the lower-case name and passes
                        // custom module names through unchanged. For example, Release becomes
                        // release, while a custom module keeps its stored spelling.
                        String approval_module = module.equalsIgnoreCase("change") ? "change" : (module.equalsIgnoreCase("release") ? "release" : module);
                        validationResult = ApprovalUtil.getInstance().validateChangeReleaseApproval(approvalId, (Long) approvalMap.get("entityId"), approvalForm.getApproverId(), null, approval_module);
                    }

                    // Purchase orders reload the approval from its id. The level, PO id, approver
                    // and on-behalf approver it returns drive validatePOApproval, and the approver
                    // replaces approverId. When no details are found, validationResult stays empty
                    // and the flow goes on to prediction.
                    if (module != null && "purchase_order".equalsIgnoreCase(module)) {
                        poApprovalMap = POUtil.getInstance().getPOApprovalDetailsMap(approvalId);
                        if (poApprovalMap.size() > 0) {
                            Long approvalLevelId = (Long) poApprovalMap.get("ApprovalLevel");
                            Long associatedEntityId = (Long) poApprovalMap.get("EntityId");
                            approverId = (Long) poApprovalMap.get("ApproverId");
                            Long oboApproverId = (Long) poApprovalMap.get("oboApprId");

                            validationResult = POUtil.getInstance().validatePOApproval(approvalLevelId, associatedEntityId, approverId, oboApproverId);
                        }
                    }

                    // Purchase requests follow the same pattern through the purchase request
                    // repository. Messages use the default-locale bundle, and no on-behalf
                    // approver is passed to the check.
                    if (module != null && "purchase_request".equalsIgnoreCase(module)) {
                        poApprovalMap = POUtil.getInstance().getPurchaseApprovalDetailsMap(approvalId);
                        if (poApprovalMap.size() > 0) {
                            Long approvalLevelId = (Long) poApprovalMap.get("ApprovalLevel");
                            Long associatedEntityId = (Long) poApprovalMap.get("EntityId");
                            approverId = (Long) poApprovalMap.get("ApproverId");
                            Long oboApproverId = (Long) poApprovalMap.get("oboApprId");
                            PurchaseRequestRepository prRepository = new PurchaseRequestRepository();
                            SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
                            validationResult = prRepository.validatePRApproval(associatedEntityId, approvalLevelId, approverId, null, bnd);

                        }
                    }

                    // Any errorcode ends processing with an acknowledgement. current_action is set
                    // first so that getReplacedString fills $ApprovalActionStatus from the
                    // validation status message. ApprovalAction is never written on this path.
                    if (!validationResult.isEmpty() && validationResult.containsKey("errorcode")) {
                        approvalMap.put("current_action", "actiontaken");
                        handleValidationErrors(validationResult,fromAddress,approverId,approvalMap);
                        return;
                    }

                    // mode defaults to zia and changes only when Platform AI supplies the
                    // prediction; it is later passed with the action as its mode.
                    // sentencePredicted is stored as the prediction's content, and mailcontent
                    // becomes the approval comments.
                    String approvalActionInfo = null;
                    boolean isZiaActionEnabled = incomingMail.isApprovalViaZiaEnabled;
                    boolean isPlatformAIEnabled=incomingMail.isApprovalViaPlatformAIEnabled;
                    String sentencePredicted = null;
                    String mailcontent = null;
                    boolean isPlatformAIPredicted=false;
                    String mode="zia";

						// Zia receives the raw HTML body and returns three strings: the
						// prediction, the sentence it was based on, and the extracted mail
						// content. getString throws when any of these keys is missing, which ends
						// processing through the outer catch.
						if (isZiaActionEnabled) {
								logger.log(Level.INFO, "Approval action is not yet taken. Approval by Zia starts");
								QueryParameter  qrParameter= new QueryParameter();
								qrParameter.setActionName("approvalprediction").setQueryString(content).setHtmlContentFlag(true);
								JSONObject ziaResultObj = ZiaOperationHandler.getInstance().queryData(qrParameter);

								approvalActionInfo = ziaResultObj.getString("prediction");
								sentencePredicted = ziaResultObj.getString("predicted_content");
								mailcontent=ziaResultObj.getString("mail_content");
						}
						// Platform AI is asked only when it is enabled, and only when Zia is off
						// or Zia answered Unable to predict. When neither engine is enabled,
						// approvalActionInfo stays null and nothing happens after the conversation
						// was added.
						if(!isZiaActionEnabled || "Unable to predict".equalsIgnoreCase(approvalActionInfo)) {
								if(isPlatformAIEnabled) {
										logger.log(Level.INFO,"Going to get approval prediction using PlatformAI. isZiaEnabled :: {0}, approvalActionInfo::{1}",new Object[]{isZiaActionEnabled,approvalActionInfo});

										// Only the reply text outside quoted blockquotes is sent.
										// approvalActionInfo is reset before the call, so an empty
										// body, a failed API call or an answer outside the allowed
										// list all end as Unable to predict, even when Zia was
										// never asked.
										mailcontent=MailAPI.getInstance().getCurrentMailContentFromBlockquote(content);
										approvalActionInfo="Unable to predict";

										if (mailcontent!=null && !mailcontent.trim().isEmpty()) {
					JSONObject inputData = new JSONObject();
					JSONObject platformAIObject = new JSONObject().put("query",mailcontent);
					inputData.put("platform_ai",platformAIObject);

										// Invokes the platform_ai approval_prediction operation as
										// the current user with the extracted text as its query.
										// Only a SUCCESS final status leads to reading
										// query_response.
										APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("platform_ai",null,null,EntityOperation.GET,inputData,SDPAPIUtil.getCurrentUser(),"approval_prediction",null,false,false,false,false,null,false);
										if(MessageType.SUCCESS.equals(apiRequest.er.getFinalStatus())) {
						JSONObject platformAIAPIResponse = (JSONObject)apiRequest.result.er.getData();
												String platformAIResponse = platformAIAPIResponse.getString("query_response");
												// contains uses exact, case-sensitive matches
												// against these four answers. Only an accepted
												// answer replaces the prediction, the sentence, the
												// Platform AI flag and the mode.
												List<String> allowedApprovalStatus = Arrays.asList("Approve", "Reject", "Need Clarification", "Unable to predict");
												if (allowedApprovalStatus.contains(platformAIResponse)) {
														approvalActionInfo = platformAIResponse;
														sentencePredicted = mailcontent;
														isPlatformAIPredicted=true;
														mode = PlatformAIUtil.getModeNameForHistory("approval_prediction",isZiaActionEnabled);
														logger.log(Level.INFO, "PlatformAI Response for approval prediction is ::{0}", platformAIResponse);
												} else {
														logger.log(Level.INFO, "The platformai response ::{0} is not in the allowed list of approval predictions. Hence not performing the approval action", new Object[]{platformAIResponse});
												}
										}
										}
										else {
												logger.log(Level.INFO, "The mail content is null/empty while getting the current mail content, hence not performing platformai call and retaining the zia prediction");
										}
								}

						}


                    // Everything below needs a prediction. Module, approval id and entity id are
                    // read again from the map, so values assigned to them in the branches above do
                    // not carry over.
                    if (approvalActionInfo != null) {
                        module = (String) approvalMap.get("module");
                            approvalId = (Long) approvalMap.get("approvalid");
                            Long entityId = (Long) approvalMap.get("entityId");
												// isUnknownPrediction needs the exact text.
												// isUnSupportedModule is true for Need Clarification
												// on any module other than request, because only
												// requests accept clarifications.
												boolean isUnknownPrediction = approvalActionInfo.equals("Unable to predict");
												boolean isUnSupportedModule = ( !module.equalsIgnoreCase("request") && approvalActionInfo.equalsIgnoreCase("Need Clarification"));
												// The limit check runs when Zia is on and the
												// prediction is unknown or unsupported, and also for
												// every Need Clarification whether or not Zia is on.
												// For example, Platform AI alone answering Unable to
												// predict skips this block and is acknowledged by
												// the unknown check further down.
												if (isZiaActionEnabled && (isUnknownPrediction || isUnSupportedModule) || (approvalActionInfo.equals("Need Clarification"))) {
														int maxCount, predictionCount;
														// A request clarification is limited by the
														// configured maximum for clarifications and their
														// replies on the current approval level. Every other
														// case counts stored predictions for this approval
														// id: only Unable to predict rows for requests, and
														// both Unable to predict and Need Clarification rows
														// for other modules.
														if(!isUnknownPrediction && module.equalsIgnoreCase("request")) {
																maxCount = MLAModuleValidator.getInstance().getMaxAllowedApprovalClarification();
																predictionCount = MultiLevelApprovalUtil.getInstance().getClarificationsAndRepliesCountForLevel("request", entityId, (Long) approvalMap.get("approvalLevelId"),null);
														} else {
																// Example: with max_approval_unknown_prediction set
																// to 3 and two matching rows, 2 < 3, so the
																// prediction is saved below and then acknowledged.
																// With three rows, the check below acknowledges and
																// returns before anything is saved. A non-numeric
																// property makes parseInt throw, which ends
																// processing through the outer catch.
																maxCount = Integer.parseInt(AIUtil.getAIProperty("max_approval_unknown_prediction"));
														Criteria approvalCriteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "APPROVALID"), approvalId, 0);
														Criteria predictionCriteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "PREDICTION"), "Unable to predict", 0);
														if(!module.equalsIgnoreCase("request")) {
																predictionCriteria = predictionCriteria.or(new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "PREDICTION"), "Need Clarification", 0));
														}
														predictionCriteria = approvalCriteria.and(predictionCriteria);
														predictionCount = DataAccessUtil.getInstance().get("ZIA_ApprovalPrediction", predictionCriteria).size("ZIA_ApprovalPrediction");
												}

														// At the limit the prediction is not stored. Unknown
														// gets the inconclusive acknowledgement, a
														// non-request module gets the unsupported-module
														// one, and a request clarification gets the
														// limitation one. Each returns, so no action is
														// taken.
														if (predictionCount >= maxCount) {
																logger.log(Level.INFO, "Zia has predicted \"" + approvalActionInfo + "\" more than " + maxCount + " times for the same approval (ID- " + approvalId + ") in " + module + " module. Hence not saving the prediction");
																if (isUnknownPrediction) {
																		sendUnknownAcknowledgement(fromAddress, approverId, approvalMap);
																		return;
                        }
																if (!module.equalsIgnoreCase("request")) {
																		sendUnsupportedModuleAcknowledgement(fromAddress, approvalMap);
																		return;
																}
                                sendNeedClarificationLimitationAcknowledgement(fromAddress, approvalMap);
                                return;
                            }
                    }

                    // Predictions are stored only when Zia is enabled, even when Platform AI
                    // produced the answer. The returned record id links the Platform AI prediction
                    // to that record. Rows stored here are what the limit count above reads for
                    // later replies to the same approval.
                    if (isZiaActionEnabled) {
                        //maintain Zia histories
												Properties appProperties = new Properties();
                        appProperties.put("module", module);
                        appProperties.put("entityId", entityId);
                        appProperties.put("approvalId", approvalId);
                        appProperties.put("content", sentencePredicted);
                        appProperties.put("prediction", approvalActionInfo);
												Long zapID = AIUtil.setApprovalPrediction(appProperties);

                        logger.log(Level.INFO, "Zia predict the approval action as {0}", new Object[]{approvalActionInfo});
												if (isPlatformAIPredicted && zapID != null) {
														AIUtil.setPlatformAIPrediction("approvalprediction",zapID);
												}
                        // The logged-in technician is notified of the prediction for every stored
                        // case except Need Clarification on a non-request module.
                        if (!isUnSupportedModule) {
                            //send message to loggedin TECH
                            JSONObject messageJson = new JSONObject();
                            messageJson.put("entityid", (Long) approvalMap.get("entityId"));
                            messageJson.put("module", module);
                            messageJson.put("action", "approvalprediction");
                            AIUtil.sendNotificationToLoggedInTech(messageJson, "zia_action_performed");
                        }
                    }

												// Unknown and unsupported predictions end here with
												// an acknowledgement. processApproval therefore only
												// sees Approve, Reject, or Need Clarification on a
												// request.
												if (isUnknownPrediction) {
														sendUnknownAcknowledgement(fromAddress, approverId, approvalMap);
														return;
                        }

												if (isUnSupportedModule) {
														sendUnsupportedModuleAcknowledgement(fromAddress, approvalMap);
														return;
                        }
                        // fromAddress goes into the map because processApproval reads the
                        // acknowledgement address from there. The extracted mail content is passed
                        // as the approval comments.
                        approvalMap.put("fromAddress", incomingMail.getFromAddress());
													processApproval(approvalActionInfo, mailcontent, approvalMap,mode);
                            }
                        } else {
                    logger.log(Level.INFO, "Seems like module is not enabled in the application. Hence forwarded to default handler to proceed ");
                    MailAPI.getInstance().removeApprovalLink(incomingMail, module);
                    DEFAULT_HANDLER.handleMailObject(incomingMail);
                            }
                        } else {
                // Reached for an empty map, a missing approval id or an unusable approver. Only
                // the unusable-approver case clears isApproverReply before the mail goes to the
                // default handler.
                if(!isApproverExists){

                    logger.log(Level.INFO, "Seems that the approver is not available in the application. Hence forwarded to default handler to proceed ");
                    incomingMail.isApproverReply=false;
                }
                else {
                    logger.log(Level.INFO, "Unable to get approval details from the mail. Hence forwarded to default handler to proceed ");
                }
                MailAPI.getInstance().removeApprovalLink(incomingMail, module);
                DEFAULT_HANDLER.handleMailObject(incomingMail);
                        }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurs while processing approvaL from mail. Trace: ", e);
            return;
        }
    }

		/**
		 * Applies a predicted action. ApprovalAction is written into the map first so that
		 * acknowledgements can show it as $ApprovalActionStatus. Any exception is logged at the
		 * end, and no acknowledgement is sent for it.
		 */
		private void processApproval(String approvalAction, String comments, HashMap approvalMap, String mode) {
        try {
            String fromAddress = (String) approvalMap.get("fromAddress");
            if (approvalMap.size() > 0 && approvalMap.get("approvalid") != null) {
                approvalMap.put("ApprovalAction",approvalAction);
                String module = (String) approvalMap.get("module");
                Long approvalId = (Long) approvalMap.get("approvalid");
                if("request".equalsIgnoreCase(module) || "change".equals(module) || "release".equals(module) || (SDModuleUtil.getModuleDetails(module) != null && SDModuleUtil.getModuleDetails(module).isCustomModule()))
                {
                    // Request, change, release and custom modules go through the v3 approval API.
                    // The change thread-local is reset right after the call, before the response
                    // is examined.
                    JSONObject apiResponse = takeApprovalAction(approvalId,(Long)approvalMap.get("approvalLevelId"),(Long)approvalMap.get("entityId"),approvalAction,comments,(Long)approvalMap.get("approverId"),(Long)approvalMap.get("requesterId"),module,mode);
                    if("change".equals(module)) {
                        ChangeManagementUtil.getInstance().resetThreadLocal();
					}
                    try{
                        // For a failed status, only the first message's status_code is inspected,
                        // and only 4301 produces the inconclusive acknowledgement; any other
                        // failed code sends nothing. Any other status sends the success
                        // acknowledgement. Parse errors are logged here and do not reach the outer
                        // catch.
                        apiResponse = (JSONObject) apiResponse.getJSONObject("response_status");
                        if (apiResponse.getString("status").equalsIgnoreCase("failed")) {
                            apiResponse = (JSONObject) apiResponse.getJSONArray("messages").getJSONObject(0);
                            int statusCode = apiResponse.getInt("status_code");
                            switch (statusCode) {
                                case 4301:
                                    sendApprovalAcknowledgement("", fromAddress, approvalMap, "ZiaAcknowledgement_InconclusiveAction");
                                    break;
                            }
                        } else {
                            sendSuccessAcknowledgement(fromAddress, approvalId, approvalMap);
                        }

                    }catch (Exception e){
                        logger.log(Level.SEVERE,"Exception while handling Approval API responses",e);
                    }
				} else if("purchase_order".equalsIgnoreCase(module) || "purchase_request".equalsIgnoreCase(module)){
                    //Need to take action for PO and PR
                    POUtil poUtil = POUtil.getInstance();
                    // Any action other than Approve is treated as a rejection. The subject comes
                    // from the approved or rejected PO notification template, and its $Link is
                    // replaced with the PO view URL.
                    if ("purchase_order".equalsIgnoreCase(module)) {
                        HashMap poApprovalMap = poUtil.getPOApprovalDetailsMap(approvalId);
                        if (poApprovalMap.size() > 0) {
                            Long approvalLevelId = (Long) poApprovalMap.get("ApprovalLevel");
                            Long associatedEntityId = (Long) poApprovalMap.get("EntityId");
                            Long approverId = (Long) poApprovalMap.get("ApproverId");
                            String approvalStatus = null;
                            String mailSubject = null;
                            if ("Approve".equals(approvalAction)) {
                                approvalStatus = "Approved";
                                mailSubject = NotificationFactory.getInstance().getNotificationContent("POApprovedNotification", poUtil.getPurchaseOrderDetails(associatedEntityId))[0];
                            } else {
                                approvalStatus = "Rejected";
                                mailSubject = NotificationFactory.getInstance().getNotificationContent("PORejectedNotification", poUtil.getPurchaseOrderDetails(associatedEntityId))[0];
                            }

                            if (mailSubject != null) {
                                mailSubject = mailSubject.replaceAll("\\$Link", ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/PurchaseOrder.do?module=view&poID=" + associatedEntityId);
                            }
                            // The first and last characters of the collection's text form are
                            // dropped, so [A, B] becomes A, B. The owner's address is appended
                            // after a comma only when it is non-blank and not already contained in
                            // that text.
                            String notifyEmailIds = poUtil.getPOApproverMailIDs(associatedEntityId, approvalLevelId).toString();
                            notifyEmailIds = notifyEmailIds.substring(1, notifyEmailIds.length() - 1);
                            String ownerMailId = poUtil.getPOOwnerMailID(associatedEntityId.toString());
                            if (ownerMailId != null && !ownerMailId.trim().equals("") && !notifyEmailIds.contains(ownerMailId))
                                notifyEmailIds = notifyEmailIds + "," + ownerMailId;

                            // Updates the PO status and lets that call mail the recipients. The
                            // success acknowledgement then uses the PO approver's id to choose the
                            // bundle locale.
                            poUtil.updatePOStatus(associatedEntityId, approvalStatus, null, approverId, comments, notifyEmailIds, mailSubject, ServiceDeskUtil.getInstance().getScheme(), true, approvalLevelId, null, mode);
                            sendSuccessAcknowledgement(fromAddress, approverId, approvalMap);

                        }
                    } else if ("purchase_request".equalsIgnoreCase(module)) {
                        // Purchase requests build a PurchaseApprovalForm instead of calling a
                        // status utility. The subject comes from the default-locale bundle with
                        // the PR id and the approver's name, again treating anything but Approve
                        // as a rejection.
                        HashMap poApprovalMap = poUtil.getPurchaseApprovalDetailsMap(approvalId);
                        if (poApprovalMap.size() > 0) {
                            Long approvalLevelId = (Long) poApprovalMap.get("ApprovalLevel");
                            Long associatedEntityId = (Long) poApprovalMap.get("EntityId");
                            Long approverId = (Long) poApprovalMap.get("ApproverId");
                            SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
                            PurchaseRequestRepository prRepository = new PurchaseRequestRepository();
                            String approvalStatus = null;
                            String approverName = ServiceDeskUtil.getInstance().getUserName(approverId);
                            PurchaseApprovalForm formObj = new PurchaseApprovalForm();
                            formObj.setRequestId(associatedEntityId);
                            formObj.setApproverId(approverId);
                            formObj.setApprovalLevel(approvalLevelId);
                            formObj.setDescription(comments);

                            if ("Approve".equals(approvalAction)) {
                                approvalStatus = "Approved";
                                formObj.setSubject(bnd.getString("sdp.purchase.request.changestatus.approvedby.subject",new String[]{associatedEntityId.toString(),approverName}));
                            } else {
                                approvalStatus = "Rejected";
                                formObj.setSubject(bnd.getString("sdp.purchase.request.changestatus.rejectedby.subject",new String[]{associatedEntityId.toString(),approverName}));
                            }

                            // The same bracket stripping applies as for purchase orders. Here the
                            // owner is appended when not null and not already present, without the
                            // blank check that purchase orders use.
                            String notifyEmailIds = new PurchaseRepository().getUnApprovedApproverMailIds(associatedEntityId, approvalLevelId).toString();
                            notifyEmailIds = notifyEmailIds.substring(1, notifyEmailIds.length() - 1);
                            String ownerMailId = prRepository.getPROwnerMailID(associatedEntityId);
                            if (ownerMailId != null && notifyEmailIds.indexOf(ownerMailId) == -1) {
                                notifyEmailIds += "," + ownerMailId;
                            }
                            formObj.setMailIds(notifyEmailIds);
                            formObj.setEnableMailNotify(true);
                            formObj.setApprovalActionMode(mode);
                            // The form carries the recipients, enables mail notification and
                            // records mode, and the purchase factory applies the Approved or
                            // Rejected status.
                            new PurchaseFactory("PurchaseRequest").updatePRStatus(formObj, approvalStatus);
                            sendSuccessAcknowledgement(fromAddress, approverId, approvalMap);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception occurs while updating approvaL action mail", ex);
        }

    }

    /**
     * Builds the link an approver follows to act on an approval, using the ApprovalDetails row of
     * the query result. It returns an empty string for a module that matches no branch.
     */
    public String getApprovalLink(DataObject daob,String module, Long entityId) {
        String url = "";
        try {
            Row approvalDetailsRow = daob.getRow("ApprovalDetails");
            StringBuilder link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme()).append("://").append(HdServiceDeskUtil.getInstance().getSDWebUrl());
            // request links open the approval JSP, release links open the release detail page and
            // change links open the change take-action page. Each of these three paths already
            // carries a query string, so the parameters added below start with &.
            if (module.equalsIgnoreCase("request") || module.equalsIgnoreCase("change") || module.equalsIgnoreCase("release")) {
                String key = (String) approvalDetailsRow.get("APPROVAL_KEY");
                String email = (String) approvalDetailsRow.get("EMAIL");
                Long userid = (Long) approvalDetailsRow.get("APPROVERID");
                Long approvalId = (Long) approvalDetailsRow.get("APPROVALID");
                if (module.equalsIgnoreCase("request")) {
                    // Under an MSP license the request link uses the web URL resolved for the
                    // approver's user id instead of the default one.
                    if (ServiceDeskUtil.isMSPLicense())
                        link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme()).append("://").append(HdServiceDeskUtil.getInstance().getSDWebUrl(userid, "Approval"));
                    link.append("/approval/Approve.jsp?ITEMID=").append(entityId).append("&woID=").append(entityId).append("&MODULE=").append(module);
                } else if(module.equalsIgnoreCase("release")){
                    link.append("/ui/releases?entity_id=").append(entityId).append("&mode=detail");
                }
                else {
                    link.append("/sd/ChangeDetails.sd?mode=takeAction");
                }
                // PORTALID is added only when a helpdesk is set on the current thread.
                if (MDHThreadLocal.getHelpdesk() != null)
                    link.append("&PORTALID=" + MDHThreadLocal.getHelpdesk());
                // KEY is added for request and change but never for release. approval_id and
                // USERID are added for request only; for example, a request link ends with
                // &KEY=k&approval_id=7&USERID=3.
                if(!module.equalsIgnoreCase("release")){
                    link.append("&KEY=" + key);
                    if(!module.equalsIgnoreCase("change")) {
                        link.append("&approval_id=" + approvalId);
                        link.append("&USERID=" + userid);
                    }
                }
                url = link.toString();
            }
            // Purchase links append KEY after the optional PORTALID. For example, a PR with id 12
            // and approval 7 gives /PRApproval?id=12&approval_id=7&operation=get, then PORTALID,
            // then &KEY=.
            if (module.equalsIgnoreCase("purchase_request")) {
                String key = (String) approvalDetailsRow.get("APPROVAL_KEY");
                Long approvalId = (Long) approvalDetailsRow.get("APPROVALID");
                link.append("/PRApproval?id=").append(entityId).append("&approval_id=" + approvalId).append("&operation=get");

                if (MDHThreadLocal.getHelpdesk() != null)
                    link.append("&PORTALID=" + MDHThreadLocal.getHelpdesk());
                url = link.toString() + "&KEY=" + key;
            } else if (module.equalsIgnoreCase("purchase_order")) {
                String key = (String) approvalDetailsRow.get("APPROVAL_KEY");
                Long approvalId = (Long) approvalDetailsRow.get("APPROVALID");
                link.append("/POApproval?id=").append(entityId).append("&approval_id=" + approvalId).append("&module=get");

                if (MDHThreadLocal.getHelpdesk() != null)
                    link.append("&PORTALID=" + MDHThreadLocal.getHelpdesk());
                url = link.toString() + "&KEY=" + key;
            } else if(SDModuleUtil.getModuleDetails(module) != null && SDModuleUtil.getModuleDetails(module).isCustomModule())
            {
                String apiPluralName = SDModuleUtil.getModuleDetails(module).getApiPluralName();
                link.append("/ui/modules/").append(apiPluralName).append("/").append(entityId);
                if (MDHThreadLocal.getHelpdesk() != null) link.append("?PORTALID=" + MDHThreadLocal.getHelpdesk());
                url = link.toString();
            }
        } catch (Exception e) {
            // Returns whatever url held when the exception occurred, which is empty unless a
            // branch had already assigned it.
            return url;
        }
        return url;
    }

    /**
     * Get the approvalId by Inreplyto
     */
    public HashMap getApprovalId(IncomingMail incomingMail) {
        // The map stays empty when neither header is present, when no row matches, or when the
        // lookup fails, and handleMailObject treats an empty map as an unmatched reply.
        HashMap approvalMap = new HashMap();
        String inreplyTo = incomingMail.getInReplyTo();
        //If the in-reply-to header value is not present, the references header is used for matching the approval.
        String referencesHeader = incomingMail.getReferencesHeader();
        String replyId = inreplyTo !=null ? inreplyTo: referencesHeader;
        if (replyId != null) {
            try {
                SelectQueryImpl sql = getSelectQuery(replyId);
                DataObject daob = DataAccessUtil.getInstance().get(sql);
                // The first mapping table present in the result decides the module, checked in the
                // order request, change, release, purchase order, purchase request and then custom
                // modules. A message id therefore resolves to one module only.
                if(!daob.isEmpty() && daob.containsTable("Approval_Messageid")) {
                    // Only the request entry stores approvalKey and requesterId. approvalKey is
                    // needed for request validation, and requesterId is needed by the request
                    // clarification call.
                    if (daob.containsTable("Request_ApprovalLevel")) {
                        Long entityId = (Long) daob.getRow("Request_ApprovalLevel").get("EntityID");
                        approvalMap.put("module", "request");
                        approvalMap.put("approvalid", (Long) daob.getRow("Approval_Messageid").get("APPROVALID"));
                        approvalMap.put("entityId", entityId);
                        approvalMap.put("approvalLevelId", daob.getRow("Request_ApprovalLevel").get("LevelID"));
                        approvalMap.put("approverId", daob.getRow("ApprovalDetails").get("APPROVERID"));
                        approvalMap.put("approverEmail", daob.getRow("ApprovalDetails").get("EMAIL"));
                        approvalMap.put("approvalKey", daob.getRow("ApprovalDetails").get("APPROVAL_KEY"));
                        approvalMap.put("approvalLink", (String) getApprovalLink(daob, "request", entityId));
                        approvalMap.put("requesterId", WorkOrderUtil.getInstance().getWorkOrderRequesterID(entityId));
                        approvalMap.put("helpdeskUrl",(String) HdServiceDeskUtil.getInstance().getScheme() + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl() + "/WorkOrder.do?woMode=viewWO&woID="+entityId);
                    } else if (daob.containsTable("Change_ApprovalLevel")) {
                        Long entityId = (Long) daob.getRow("Change_ApprovalLevel").get("EntityID");
                        approvalMap.put("module", "change");
                        approvalMap.put("approvalid", (Long) daob.getRow("Approval_Messageid").get("APPROVALID"));
                        approvalMap.put("entityId", entityId);
                        approvalMap.put("approvalLevelId", daob.getRow("Change_ApprovalLevel").get("LevelID"));
                        approvalMap.put("approverId", daob.getRow("ApprovalDetails").get("APPROVERID"));
                        approvalMap.put("approverEmail", daob.getRow("ApprovalDetails").get("EMAIL"));
                        approvalMap.put("approvalLink", (String) getApprovalLink(daob, "change", entityId));
                        approvalMap.put("helpdeskUrl",(String)HdServiceDeskUtil.getInstance().getScheme() + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl() + "/ui/changes?entity_id=" + entityId + "&mode=detail");
                    } else if (daob.containsTable("ReleaseApprovalLevel")) {
                        Long entityId = (Long) daob.getRow("ReleaseApprovalLevel").get("EntityID");
                        approvalMap.put("module", "release");
                        approvalMap.put("approvalid", (Long) daob.getRow("Approval_Messageid").get("APPROVALID"));
                        approvalMap.put("entityId", entityId);
                        approvalMap.put("approvalLevelId", daob.getRow("ReleaseApprovalLevel").get("LevelID"));
                        approvalMap.put("approverId", daob.getRow("ApprovalDetails").get("APPROVERID"));
                        approvalMap.put("approverEmail", daob.getRow("ApprovalDetails").get("EMAIL"));
                        approvalMap.put("approvalLink", (String) getApprovalLink(daob, "release", entityId));
                        approvalMap.put("helpdeskUrl",(String)HdServiceDeskUtil.getInstance().getScheme() + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl() + "/ui/releases?entity_id=" + entityId + "&mode=detail");
                    } else if (daob.containsTable("Purchase_ApprovalLevel")) {
                        // Purchase entries store the level number as approvalLevel rather than
                        // approvalLevelId. Purchase orders also store their custom id parsed as a
                        // number. A null or non-numeric custom id throws, and the catch below
                        // leaves the entries already put in the map.
                        Long entityId = (Long) daob.getRow("Purchase_ApprovalLevel").get("EntityID");
                        String customID=(String)daob.getRow("PurchaseOrder").get("POCUSTOMID");
                        approvalMap.put("module", "purchase_order");
                        approvalMap.put("approvalid", (Long) daob.getRow("Approval_Messageid").get("APPROVALID"));
                        approvalMap.put("entityId", entityId);
                        approvalMap.put("customId", new Long(customID));
                        approvalMap.put("approvalLevel", new Long(((Integer) daob.getRow("ApprovalLevel").get("level")).intValue()));
                        approvalMap.put("approvalLink", (String) getApprovalLink(daob, "purchase_order", entityId));
                        approvalMap.put("approverId", daob.getRow("ApprovalDetails").get("APPROVERID"));
                        approvalMap.put("approverEmail", daob.getRow("ApprovalDetails").get("EMAIL"));
                        approvalMap.put("helpdeskUrl",(String)HdServiceDeskUtil.getInstance().getScheme() + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl() + "/PurchaseOrder.do?module=view&poID=" + entityId);
                    } else if (daob.containsTable("PR_ApprovalLevel")) {
                        Long entityId = (Long) daob.getRow("PR_ApprovalLevel").get("EntityID");
                        approvalMap.put("module", "purchase_request");
                        approvalMap.put("approvalid", (Long) daob.getRow("Approval_Messageid").get("APPROVALID"));
                        approvalMap.put("entityId", entityId);
                        approvalMap.put("approvalLevel", new Long(((Integer) daob.getRow("ApprovalLevel").get("level")).intValue()));
                        approvalMap.put("approvalLink", (String) getApprovalLink(daob, "purchase_request", entityId));
                        approvalMap.put("approverId", daob.getRow("ApprovalDetails").get("APPROVERID"));
                        approvalMap.put("approverEmail", daob.getRow("ApprovalDetails").get("EMAIL"));
                        approvalMap.put("helpdeskUrl",(String)HdServiceDeskUtil.getInstance().getScheme() + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl() + "/PurchaseRequest.do?task=viewPR&requestId=" + entityId+"&sectionLoad=false");
                    } else {
                        // Each custom module with approvals is tried in turn. The mapping table
                        // and its referring columns are resolved with the same calls
                        // getSelectQuery used for its joins, and that match is what makes these
                        // tables and columns present in the result.
                        List<SDModule> cm_modules = ApprovalSDModuleUtil.getModulesWithApprovals();
                        if(cm_modules.size()>0) {
                            for(SDModule cm_module : cm_modules) {
                                Long cm_module_id = cm_module.getId();
                                String module = cm_module.getName();


                                String mappingTable = ApprovalSDModuleUtil.getApprovalMappingTable(cm_module_id);
                                String referringEntityColumn = SDPMetaDataUtil.getReferringColumnName(cm_module.getIdentifierField().getTableName(), mappingTable);
                                String referringLevelColumn = SDPMetaDataUtil.getReferringColumnName("ApprovalLevel", mappingTable);

                                if(daob.containsTable(mappingTable)) {

                                    Long entityId = (Long) daob.getRow(mappingTable).get(referringEntityColumn);
                                    approvalMap.put("module", module);
                                    approvalMap.put("approvalid", (Long) daob.getRow("Approval_Messageid").get("APPROVALID"));
                                    approvalMap.put("entityId", entityId);
                                    approvalMap.put("approvalLevelId", daob.getRow(mappingTable).get(referringLevelColumn));
                                    approvalMap.put("approverId", daob.getRow("ApprovalDetails").get("APPROVERID"));
                                    approvalMap.put("approverEmail", daob.getRow("ApprovalDetails").get("EMAIL"));
                                    approvalMap.put("approvalLink", (String) getApprovalLink(daob, module, entityId));
                                    approvalMap.put("helpdeskUrl",(String)HdServiceDeskUtil.getInstance().getScheme() + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl() + "/ui/modules/" + cm_module.getApiPluralName() + "/" + entityId);
                                    // Stops at the first custom module whose mapping table is in
                                    // the result.
                                    break;
                                }
                            }
                        }
                    }
                }
                } catch(Exception e){
                    // Logs the header value together with the exception. The map returned may be
                    // empty or partly filled.
                    logger.log(Level.INFO," Exception occurs while getting approvaId from Inreplyto - {0} .   ###   {1}",new Object[]{replyId,e});
                }
            }
        return approvalMap;
    }

    /**
     * Framing Query to get Approval Details based on Inreplyto
    */
            private SelectQueryImpl getSelectQuery(String replyId) throws Exception{

                // Starts from the message-id table and reaches each module's approval-level
                // mapping through ApprovalDetails and ApprovalLevel. getApprovalId then checks
                // which of these joined tables have rows in the result to decide the module.
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Approval_Messageid"));
                sql.addSelectColumn(Column.getColumn("Approval_Messageid","*"));
                Join join = new Join("Approval_Messageid","ApprovalDetails",new String[]{"APPROVALID"},new String[]{"APPROVALID"},1);
                sql.addJoin(join);
                Join join2 = new Join("ApprovalDetails","ApprovalStageMapping",new String[]{"APPROVAL_STAGEID"},new String[]{"APPROVAL_STAGEID"},1);
                sql.addJoin(join2);
                Join join3 = new Join("ApprovalDetails","ApprovalLevel",new String[]{"approval_level_id"},new String[]{"id"},1);
                sql.addJoin(join3);
                Join join7 = new Join("ApprovalLevel","Request_ApprovalLevel",new String[]{"id"},new String[]{"LevelID"},1);
                sql.addJoin(join7);
                Join join4 = new Join("ApprovalLevel","Change_ApprovalLevel",new String[]{"id"},new String[]{"LevelID"},1);
                sql.addJoin(join4);
                Join join5 = new Join("ApprovalLevel","Purchase_ApprovalLevel",new String[]{"id"},new String[]{"LevelID"},1);
                sql.addJoin(join5);
                Join join6 = new Join("ApprovalLevel", "PR_ApprovalLevel", new String[]{"id"}, new String[]{"LevelID"}, 1);
                sql.addJoin(join6);

                // Joins the purchase order itself only to supply POCUSTOMID for the purchase order
                // entry.
                Join pucustomInfo = new Join("Purchase_ApprovalLevel", "PurchaseOrder", new String[]{"EntityID"}, new String[]{"PURCHASEORDERID"}, 1);
                sql.addJoin(pucustomInfo);

                Join releaseJoin = new Join("ApprovalLevel","ReleaseApprovalLevel",new String[]{"id"},new String[]{"LevelID"},1);
                sql.addJoin(releaseJoin);

                // Filters on the stored message id that equals the reply header value passed in.
                Criteria crit = new Criteria(Column.getColumn("Approval_Messageid", "MESSAGEID"), replyId, 0);
                sql.setCriteria(crit);

                // Every column that getApprovalId or getApprovalLink reads must be selected here.
                // Examples are APPROVAL_KEY for the links, level for the purchase approvalLevel,
                // and POCUSTOMID for the purchase order custom id.
                sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
                sql.addSelectColumn(Column.getColumn("ApprovalDetails", "STAGEID"));
                sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_STAGEID"));
                sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"));
                sql.addSelectColumn(Column.getColumn("ApprovalDetails", "EMAIL"));
                sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
                sql.addSelectColumn(Column.getColumn("ApprovalLevel", "id"));
			    sql.addSelectColumn(Column.getColumn("ApprovalLevel", "level"));
                sql.addSelectColumn(Column.getColumn("ApprovalLevel", "name"));
                sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "ID"));
                sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "EntityID"));
                sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "LevelID"));
                sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "StageID"));
                sql.addSelectColumn(Column.getColumn("ReleaseApprovalLevel", "EntityID"));
                sql.addSelectColumn(Column.getColumn("ReleaseApprovalLevel", "LevelID"));
                sql.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel", "ID"));
                sql.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel", "EntityID"));
                sql.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel", "LevelID"));
                sql.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "ID"));
                sql.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "EntityID"));
                sql.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "LevelID"));
                sql.addSelectColumn(Column.getColumn("PR_ApprovalLevel","ID"));
                sql.addSelectColumn(Column.getColumn("PR_ApprovalLevel","EntityID"));
                sql.addSelectColumn(Column.getColumn("PR_ApprovalLevel","LevelID"));
                sql.addSelectColumn(Column.getColumn("PurchaseOrder","PURCHASEORDERID"));
                sql.addSelectColumn(Column.getColumn("PurchaseOrder","POCUSTOMID"));

                // For each custom module with approvals, this adds a join from ApprovalLevel to
                // its mapping table and from the mapping table to the module's base table, and
                // selects the referring columns that getApprovalId reads back.
                List<SDModule> cm_modules = ApprovalSDModuleUtil.getModulesWithApprovals();
                if(cm_modules.size()>0) {
                    for(SDModule cm_module : cm_modules)
                    {
                        Long cm_module_id = cm_module.getId();
                        String mappingTable = ApprovalSDModuleUtil.getApprovalMappingTable(cm_module_id);
                        String baseTable = cm_module.getIdentifierField().getTableName();
						String baseColumn = cm_module.getIdentifierField().getColumnName();

                        String referringEntityColumn = SDPMetaDataUtil.getReferringColumnName(baseTable, mappingTable);
                        String referringLevelColumn = SDPMetaDataUtil.getReferringColumnName("ApprovalLevel", mappingTable);

                        sql.addJoin(new Join("ApprovalLevel", mappingTable, new String[]{"id"}, new String[]{referringLevelColumn}, 1));

                        sql.addJoin(new Join(mappingTable, baseTable, new String[]{referringEntityColumn}, new String[]{baseColumn}, 1));

                        sql.addSelectColumn(Column.getColumn(mappingTable, referringLevelColumn));
                        sql.addSelectColumn(Column.getColumn(mappingTable, referringEntityColumn));
                        sql.addSelectColumn(Column.getColumn(baseTable, baseColumn));
                    }
                }
                return sql;
            }

    /**
     * Builds the success text in the approver's locale, passing Approval as the message argument,
     * and sends it with the approval-action template.
     */
    public void sendSuccessAcknowledgement(String email, Long approverId, HashMap approvalMap) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(approverId);
        String message = bnd.getString("api.updated.success", new String[]{"Approval"});
        sendApprovalAcknowledgement(message, email, approvalMap, "ZiaAcknowledgement_ApprovalAction");
    }

    /**
     * Uses a fixed English message with the inconclusive-action template.
     */
    public void sendUnknownAcknowledgement(String email, Long approverId, HashMap approvalMap) throws Exception {
        String message = "Approval action could not be predicted by Zia";
        sendApprovalAcknowledgement(message, email, approvalMap, "ZiaAcknowledgement_InconclusiveAction");
    }

    /**
     * The message is empty because the unsupported-module mail body is built from resource strings
     * when the acknowledgement is sent.
     */
    private void sendUnsupportedModuleAcknowledgement(String email, HashMap approvalMap) {
        sendApprovalAcknowledgement("", email, approvalMap, "ZiaAcknowledgement_UnsupportedModule");
    }

    /**
     * The message is empty because the limitation mail body is built from resource strings when
     * the acknowledgement is sent.
     */
    private void sendNeedClarificationLimitationAcknowledgement(String email, HashMap approvalMap) {
        sendApprovalAcknowledgement("", email, approvalMap, "ZiaAcknowledgement_NeedClarificationLimitation");
    }

    /**
     * Every validation error uses the already-approved template, with the validator's status text
     * as the message. Failures are logged, not thrown.
     */
    public void handleValidationErrors(HashMap validationResult, String email, Long approverID, HashMap approvalMap){
        try
        {
            String message = (String) validationResult.get("status");
            sendApprovalAcknowledgement(message, email, approvalMap, "ZiaAcknowledgement_AlreadyApproved");
        }
        catch (Exception ex)
        {
            logger.log(Level.INFO, "Exception while sending approval reminder for pending approvals :", ex);
        }
    }
    /**
     * Packs everything the public overload reads (appAction, approvalMap, message, email) into one
     * JSON object. When the job scheduler runs, it is queued as a one-time mail notification job
     * and the result reports only whether queuing succeeded. Otherwise the acknowledgement is sent
     * synchronously.
     */
    private boolean sendApprovalAcknowledgement(String message, String email, HashMap approvalMap,String appAction)
    {
        JSONObject jobInputJson = new JSONObject();
        jobInputJson.put("NOTIFY_FROM", "ZIA");
        jobInputJson.put("NOTIFY_TYPE", "APPROVAL_ACKNOWLEDGEMENT");
        jobInputJson.put("message", message);
        jobInputJson.put("email", email);
        jobInputJson.put("approvalMap", new JSONObject(approvalMap));
        jobInputJson.put("appAction",appAction);
        JobInput jobInput = new JobInput(jobInputJson);
        if (JobScheduler.isJobSchedulerRunning()) {
            try {
                JobQueue.addOneTimeJobToQueue(jobInput, null, JobExecutorEnum.MAIL_NOTIFICATION_JOB);
                return true;
            }
            catch (Exception e)
            {
                logger.log(Level.INFO, "Exception while sending approval Action taken acknowledgement", e);
                return false;
            }
        } else {
            return sendApprovalAcknowledgement(jobInputJson);
        }
    }
    /**
     * Sends one acknowledgement from the job JSON and returns true only when the mail was handed
     * to the request API, or when a message id came back for a direct mail.
     */
    public boolean sendApprovalAcknowledgement(JSONObject jobInputJSONObject)
    {
        boolean ismailSent = false;
        Boolean isAckNotificationenabled = true;

        try {
            // Boolean.valueOf returns true only for the text true, ignoring case, so a missing or
            // different config value disables all acknowledgements.
            isAckNotificationenabled = (Boolean) Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("EnableAcknowledgeMentNotification","ApprovalEmailReplyAction"));

            if (isAckNotificationenabled) {
                String appAction=jobInputJSONObject.getString("appAction");
                JSONObject approvalMap = jobInputJSONObject.getJSONObject("approvalMap");
                String module = approvalMap.getString("module");
                logger.log(Level.INFO, "Going to send Approval Acknowledgement for {0}", approvalMap.opt("approverId"));
                HashMap<String, Object> inputData = new HashMap<>();
                // approvalDetails copies the whole approval map and adds an approver object, a
                // status named after the acknowledgement type, the message and approveAction.
                // These are the keys getReplacedString reads.
                JSONObject approvalDetails = new JSONObject(approvalMap.toMap());
                approvalDetails.put("approvalLevelId",approvalMap.opt("approvalLevelId"));
                JSONObject approver = new JSONObject();
                approver.put("email_id",approvalMap.opt("approverEmail"));
                approver.put("id",approvalMap.opt("approverId"));
                approvalDetails.put("approver",approver);
                JSONObject approvalStatus = new JSONObject();
                approvalStatus.put("name",appAction);
                approvalDetails.put("status",approvalStatus);
                approvalDetails.put("message",jobInputJSONObject.optString("message"));
                approvalDetails.put("approveAction",appAction);
                inputData.put("approval_details",approvalDetails);
                //Request acknowledgements (except the clarification limit) go through the request notification API; the rest are mailed directly
                if (module.equalsIgnoreCase("request") && !appAction.equalsIgnoreCase("ZiaAcknowledgement_NeedClarificationLimitation")){
                    // The request notification API receives the entity id, the acknowledgement
                    // type and the approval details, acting as the user taken from the current API
                    // context.
                    WorkOrderAPIUtil.getInstance().notifyOnRequestSynchronousUsingAPI(approvalMap.getLong("entityId"),null,appAction,null,inputData,HdServiceDeskUtil.getInstance().getUserIdFromAPIContext(),MDHThreadLocal.getHelpdesk(),null,null);
                    ismailSent = true;
                }
                else{
                    String contenttype = "text/html";
                    String subject = null;
                    String desc = null;
                    //Limitation and unsupported module mails are built from resource strings, others from the notification template
                    if(appAction.equalsIgnoreCase("ZiaAcknowledgement_NeedClarificationLimitation")){
                        SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
                        // Both resource-based mails reuse the limitation subject. $EntityID,
                        // $FullName and $ApprovalLink are left as placeholders and filled by
                        // getReplacedString below.
                        subject = bnd.getString("zia.need.clarification.limitation.subject", new String[]{"$EntityID"});
                        desc = bnd.getString("common.hi", new String[]{"$FullName"}) + ",<br/> <br/>" +
                                bnd.getString("zia.need.clarification.limitation.description") + "<br/><br/>" +
                                bnd.getString("reports.schedule.automatedmail");
                    }
                    else if (appAction.equals("ZiaAcknowledgement_UnsupportedModule")){
                        SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
                        subject = bnd.getString("zia.need.clarification.limitation.subject", new String[]{"$EntityID"});
                        desc = bnd.getString("common.hi", new String[]{"$FullName"}) + ",<br/> <br/>" +
                                bnd.getString("zia.needclarification.not.supported") + "<br/><br/>" +
                                bnd.getString("approval.action.email.link", new String[]{"<br/><br/>$ApprovalLink"});
                    }
                    else{
                        // Every other type reads the subject and content from the notification
                        // template stored under the acknowledgement type's name.
                        DataObject dob = NotificationUtil.getInstance().getNotificationDetails(appAction);
                        Row nRow = dob.getRow("NotificationContent");
                        subject = (String) nRow.get("SUBJECT");
                        desc = (String) nRow.get("CONTENT");
                    }
                    // Subject and body are filled from the same approval details, so placeholders
                    // in either one resolve identically.
                    subject = getReplacedString(subject, approvalDetails);
                    desc = getReplacedString(desc, approvalDetails);
                    if (!ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                        contenttype = "text/plain";
                    }
                    // The mail goes to the approver's email and id taken from the approval map.
                    // getString and getLong throw when either is missing, which lands in the catch
                    // below.
                    OutgoingMail notificationMail = new OutgoingMailBuilder()
                            .setToAddress(approver.getString("email_id"))
                            .setRecipientId(approver.getLong("id"))
                            .setContentType(contenttype)
                            .setTitle(subject)
                            .setDescription(desc)
                            .setNotificationType(appAction)
                            .setModule(module)
                            .build();

                    String messageId = NotificationFactory.getInstance().sendMail(notificationMail);
                    // After a successful send, the stored copy of the notification has the
                    // approval link removed from its body and is tied to the entity id.
                    if(messageId != null)
                    {
                        notificationMail.messageId = messageId;
                        desc = MailAPI.getInstance().removeApprovalLink(desc, module);
                        notificationMail.description = desc;
                        notificationMail.moduleId = approvalMap.getLong("entityId");

                        NotificationFactory.getInstance().populateNotificationWithModule(notificationMail);
                        ismailSent = true;
                    }

                }
            }

        } catch (Exception ex) {
            // Failures are written to the system log under MAIL_FETCHING and also logged. A
            // failure while writing the system log is logged on its own and not rethrown.
            try {
                ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "Approval",
                        "Exception while sending approval Action taken acknowledgement to : " + jobInputJSONObject.getString("email"),
                        MailUtilities.getInstance().getRootCauseAsString(ex), 1, 1);
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while populating systemlog :", ex);
            }
            logger.log(Level.INFO, "Exception while sending approval acknowledgement :", ex);
        }
        return ismailSent;
    }


    /**
     * Calls the v3 approval endpoint for one approval. Example: module request, entity 100, level
     * 5, approval 7 and Approve give /<plural>/100/approval_levels/5/approvals/7/approve. It
     * returns the API's result JSON, which holds response_status.
     */
    private JSONObject takeApprovalAction(Long approvalId,Long approvalLevelId,Long moduleId, String approvalAction, String comments,Long userId,Long requesterId, String module,String mode) throws Exception {


        String url =  "/"+MultiLevelApprovalUtil.getInstance().getEntityPluralName(module.toLowerCase())+"/" +moduleId+ "/approval_levels/" + approvalLevelId + "/approvals/" + approvalId + "/";
        JSONObject inputData = new JSONObject();
        JSONObject json = new JSONObject();
        // Need Clarification is sent only for requests. The mail content becomes the clarification
        // and the requester is its recipient. For any other module, json stays an empty object.
        if (approvalAction.equalsIgnoreCase("Need Clarification")) {
            if("request".equalsIgnoreCase(module)) {
                inputData.put("content", comments);
                inputData.put("users", new JSONArray().put(new JSONObject().put("id", requesterId)));
                inputData.put("mode",mode);
                url=url+"clarifications";
                APIRequest  apiRequest = SDPAPIUtil.invokeAddAPI("approval_clarification", url, inputData, userId, false, false, false, true, null, false,false);
                json=apiRequest.er.getResultJSON(EntityOperation.ADD);
            }
								} else {

                // Approve and Reject become the lower-cased path suffix and the operation name.
                // The comments and mode go inside an approval object.
                JSONObject actionJSON=new JSONObject();
                actionJSON.put("comments", comments);
                actionJSON.put("mode",mode);
                inputData.put("approval", actionJSON);
                url=url+approvalAction.toLowerCase();

                APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation(MultiLevelApprovalUtil.getInstance().getApprovalEntityName(module.toLowerCase()),approvalId,url,EntityOperation.UPDATE,inputData,userId,approvalAction.toLowerCase(),null,false,false,false,false,null,false);
                // The success result is read from the nested result on success and from the
                // request itself on failure, so processApproval always finds response_status in
                // the same place.
                json=SDPAPIUtil.isAPICallSuccessfull(apiRequest) ? apiRequest.result.er.getResultJSON(EntityOperation.UPDATE) : apiRequest.er.getResultJSON(EntityOperation.UPDATE);
            }

        logger.log(Level.INFO,"API response for takeApprovalAction ::{0}",json.optJSONObject("response_status"));
						return json;

    }

    /**
     * Adds the approver's reply to the entity it belongs to, after first removing the approval
     * link from the mail. Any failure, a null module included, is rethrown as FetcherException,
     * which makes handleMailObject stop before any prediction.
     */
    private void addConversation(IncomingMail incomingMail, HashMap approvalMap) throws Exception {
        logger.log(Level.INFO, "Going to add conversation for Approver Replies");
        String module=(String)approvalMap.get("module");
        Long entityId=(Long)approvalMap.get("entityId");
        MailAPI.getInstance().removeApprovalLink(incomingMail,module);
        try {
            switch (module){
                // Requests get a RequestMail threaded to the entity with IRT_NOTIFY, added through
                // the conversation API.
                case "request":
                    RequestMail requestMail = new RequestMail(incomingMail);
                    incomingMail.moduleBean = requestMail;
                    requestMail.parentId = entityId;
                    requestMail.isThreaded = true;
                    requestMail.threadedReason = MailThreadedReason.IRT_NOTIFY;
                    RequestMailUtil.getInstance().addConversationViaAPI(incomingMail);
                    break;

								// Change and release store the reply as an approver_reply
								// notification on the entity rather than as a conversation mail.
								case "change":
								case "release":
										NotificationFactory.getInstance().persistMailNotificationJSON(incomingMail.getJSONObject(), "approver_reply", module, entityId);
                    break;

                default:
                    // A custom module gets its module name set on the mail and is handled by that
                    // module's mail handler. Any other module is only logged and adds nothing.
                    if(SDModuleUtil.getModuleDetails(module) != null && SDModuleUtil.getModuleDetails(module).isCustomModule()) {
                        incomingMail.module = module;
                        CustomModuleMailHandler.getInstance(module).handleMailObject(incomingMail);
                    } else {
                        logger.log(Level.SEVERE, "Unsupported Module Specified: {0}", module);
                    }
            }
        }
        catch (Exception e) {
            throw new FetcherException("Exception while adding Approver's reply as conversation. Module: "+module, null);
        }
    }

    /**
     * Replaces each $-placeholder that occurs in content with a value from the approval JSON. A
     * missing key or failed lookup is logged, and the content replaced up to that point is
     * returned.
     */
    public String getReplacedString(String content, JSONObject approval) {
        try {
            if (content.contains("$SentOn")) {
                JSONObject sentOn = (JSONObject)approval.get("sent_on");
                Object value = sentOn.get("display_value");
                content = StringUtil.getInstance().replaceNotificationVariable(content, value, "SentOn");
            }

            // Approver placeholders need an approver object. When email_id is null its name is
            // used instead, both for $ApprovalSentTo and for loading the user whose name rows fill
            // the name placeholders.
            JSONObject approver = approval.isNull("approver") ? null :(JSONObject)approval.get("approver");
            if (approver != null) {
                Object email = !approver.isNull("email_id") ? approver.get("email_id") : (approver.get("name"));
                DataObject userDO = ApprovalReminderUtil.getInstance().getUserDO((String) email);
                if (content.contains("$ApprovalSentTo")) {
                    content = StringUtil.getInstance().replaceNotificationVariable(content, email, "ApprovalSentTo");
                }
                if (content.contains("$FullName")) {
                    content = StringUtil.getInstance().replaceNotificationVariable(content, ApprovalReminderUtil.getInstance().getFullName(userDO.getRow("AaaUser")), "FullName");
                }

                if (content.contains("$FirstName")) {
                    content = StringUtil.getInstance().replaceNotificationVariable(content, ApprovalReminderUtil.getInstance().getFirstName(userDO.getRow("SDUser")), "FirstName");
                }
                if (content.contains("$MiddleName")) {
                    content = StringUtil.getInstance().replaceNotificationVariable(content, ApprovalReminderUtil.getInstance().getMiddleName(userDO.getRow("SDUser")), "MiddleName");
                }
                if (content.contains("$LastName")) {
                    content = StringUtil.getInstance().replaceNotificationVariable(content, ApprovalReminderUtil.getInstance().getLastName(userDO.getRow("SDUser")), "LastName");
                }

                if(content.contains("$ApproverName")) {
                    Long approverId = approver.getLong("id");
                    String approverName =ServiceDeskUtil.getInstance().getUserName(approverId);
                    content = RegExUtils.replaceAll(content, "\\$ApproverName", approverName);
                }

            }

            if (content.contains("$Module")) {
                Object value = approval.isNull("module") ? null : approval.get("module");
                content = StringUtil.getInstance().replaceNotificationVariable(content, value, "Module");
            }
            // $EntityID uses the delimited custom id only when the module equals PurchaseOrder,
            // ignoring case. Every other module gets the raw entityId.
            if (content.contains("$EntityID")) {
                String module = approval.isNull("module") ? null : (String) approval.get("module");
                Object value;
                if (("PurchaseOrder").equalsIgnoreCase(module)) {
                    value = DelimiterUtil.getInstance().getModifiedModuleID(module, approval.optLong("customId"));
                } else {
                    value = approval.isNull("entityId") ? null : approval.get("entityId");
                }
                content = StringUtil.getInstance().replaceNotificationVariable(content, value, "EntityID");
            }

            if (content.contains("$ApprovalLevel")) {
                Object value = approval.get("approvalLevel");
                content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ApprovalLevel");
            }

            if (content.contains("$HelpdeskUrl")) {
                Object value = approval.isNull("helpdeskUrl") ? null : approval.get("helpdeskUrl");
                content = StringUtil.getInstance().replaceNotificationVariable(content, value, "HelpdeskUrl");
            }

            if (content.contains("$ApprovalLink")) {
                Object value = approval.isNull("approvalLink") ? null : approval.get("approvalLink");
                content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ApprovalLink");
            }
            if (content.contains("$ActedOn")) {
                JSONObject actedOn = (JSONObject)approval.get("action_taken_on");
                Object value = actedOn.isNull("display_value") ? null : actedOn.get("display_value");
                content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ActedOn");
            }
            if (content.contains("$ApproveStatus")) {
                JSONObject approvalStatus = (JSONObject)approval.get("status");
                Object value = approvalStatus.isNull("name") ? null : approvalStatus.get("name");
                content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ApproveStatus");
            }
            if (content.contains("$ApproveComments")) {
                Object value = approval.isNull("comments") ? null : approval.get("comments");
                content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ApproveComments");
            }

            // current_action is set only on the validation-error path, so that path shows the
            // validator's message. Otherwise the ApprovalAction written by processApproval is
            // shown, for example Approve.
            if (content.contains("$ApprovalActionStatus")) {
                Object value=!approval.isNull("current_action")?approval.get("message") : approval.get("ApprovalAction");
                content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ApprovalActionStatus");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in replacing the Mail content Parameters", e);
        }
        return content;
    }

		/**
		 * Checks whether the given notification type is one of the approval acknowledgement types.
		 */
		public Boolean isApprovalNotificationType(String type)
				{
						// Only these three types count, compared ignoring case. The
						// unsupported-module and clarification-limitation acknowledgements are
						// excluded, and a null type returns false.
						final String approvalNotificationTypes[]={"ZiaAcknowledgement_ApprovalAction","ZiaAcknowledgement_AlreadyApproved","ZiaAcknowledgement_InconclusiveAction"};
						for(String str:approvalNotificationTypes)
						{
								if(str.equalsIgnoreCase(type))
								{
										return true;
								}
				}
						return false;
				}
}
