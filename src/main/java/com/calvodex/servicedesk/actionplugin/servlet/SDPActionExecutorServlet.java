/*
 * Runs a configured request menu action from the "data" parameter and relays an outbound HTTP call
 * from the "requestData" parameter, adding both outcomes to one shared result JSON. For "data",
 * the request ID is read from the payload (or the REQID parameter) and cross-checked across every
 * ID key present. Template, user, menu and trash checks then pass before the executor class is
 * loaded and run. For "requestData", the URL must pass the allow-list before a connection is made.
 * The combined JSON is then written once as an attachment, except when an ID mismatch ends the
 * call early.
 */
package com.calvodex.servicedesk.actionplugin.servlet;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.actionplugin.util.HSKeyGenerator;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SDPActionExecutorServlet extends ActionExecutorServlet {

	static private Logger logger = Logger.getLogger(SDPActionExecutorServlet.class.getName());
	/**
	 * Order matters: getSDPRequestIdFromDataPayload takes the first key present in this order,
	 * while isRequestIdKeysConsistent checks every key that is present.
	 */
	private static final String[] SDP_REQUEST_ID_KEYS = {
		"reqId",
		"requestId",
		"ticket_id",
		"REQUEST_ID",
		"WORKORDERID"
	};
	
	/**
	 * GET and POST both delegate to processRequest, so the two methods behave the same.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	/**
	 * The two parameters are handled independently in sequence. If both are present, the
	 * "requestData" fields are added to whatever object the action path left in resultJson.
	 */
	private void processRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		JSONObject resultJson = new JSONObject();
		if(request.getParameter("data") != null) {
			String data = (String) request.getParameter("data");
			try {
				JSONObject dataJson = new JSONObject(data);
				JSONObject entityJson = new JSONObject();
				Long requestID = null;

				// Payload keys win over the REQID request parameter, which is only a fallback when
				// none of the known keys is present.
				String SDP_REQUESTID = getSDPRequestIdFromDataPayload(dataJson);
				
				if (SDP_REQUESTID == null) {
					SDP_REQUESTID = request.getParameter("REQID");
				}
				
				if(dataJson.has("props")) {
					// "props" holds a JSON string, not an object. It becomes the entity JSON and
					// is removed, so the dataJson handed to the executor no longer carries it.
					entityJson = new JSONObject(dataJson.getString("props"));
					dataJson.remove("props");
				}
				if(dataJson.has("MENUID")) {
					Long menuId = dataJson.getLong("MENUID");
					boolean isADMPMenuClickedFromSubHeader = false;
					// The ADManager Plus lookup runs only when no request ID was supplied, which
					// lets such menus run from the sub-header without a request.
					if(SDP_REQUESTID == null) {
						isADMPMenuClickedFromSubHeader = isADMPMenu(menuId);
					}
					
					//Get and validate for requestID from the user sent data
					if (SDP_REQUESTID != null) {
						// A non-numeric ID throws NumberFormatException, which the outer catch
						// turns into an authorization failure.
						requestID = Long.parseLong(SDP_REQUESTID);
					}
					// Validate all request-identifying fields present in the payload form a
					// consistent set. Only those keys that are present will be considered.
					if (requestID != null && !isRequestIdKeysConsistent(dataJson, requestID)) {
						setAuthorizationFailureResponse(resultJson, request);
						writeJsonResponse(response, resultJson);
						return;
					}

					logger.log(Level.INFO,"Inside ActionExecutorServlet, menuId {0}",menuId);
					
					// Outside the ADManager Plus case, both menuId and requestID must be positive.
					// For example, MENUID 0 or requestId -5 fails here. In the ADManager Plus case
					// requestID is null, and that branch never uses it.
					if(isADMPMenuClickedFromSubHeader!=true && (!(menuId>0) || SDP_REQUESTID == null || !(requestID>0))) {
						setAuthorizationFailureResponse(resultJson, request);
					}
					else {
						try {
							// Menu details are fetched once and reused both for the isAllowedMenu
							// check and for choosing the executor.
							JSONObject requestMenuJson = RequestActionExecutionUtil.getInstance().getMenuDetails(menuId);
							boolean isMenuAccessible = false;
							if (isADMPMenuClickedFromSubHeader) {
								isMenuAccessible = RequestActionExecutionUtil.getInstance().isADMPMenuAllowedFromSubHeader(request, menuId);
							} else {
								Long templateId = WOTemplateUtil.getInstance().getTemplateForWorkOrder(requestID.toString());
								HashMap additionalProps = new HashMap();
								additionalProps.put("TEMPLATEID", templateId);
								JSONObject allowedMenusJSON = ActionExecutionUtil.getInstance().getAllowedMenus("Request", additionalProps);
								// The && chain short-circuits: permission, menu and trash checks
								// run only if the menu is in the template's allowed list.
								isMenuAccessible = allowedMenusJSON.has(menuId.toString())
										&& WorkOrderUtil.getInstance().checkUserAccessPersmission(requestID)
										&& RequestActionExecutionUtil.getInstance().isAllowedMenu(requestMenuJson, requestID.toString())
										&& WorkOrderUtil.getInstance().checkTrash(requestID);
							}
							
							if (isMenuAccessible) {
									String executor = requestMenuJson.getString("EXECUTOR");
									String executortype = requestMenuJson.getString("EXECUTORTYPE");
									String invokeClass = executor;
									HashMap additionalProps = new HashMap();
									additionalProps.put("MENUID",dataJson.get("MENUID"));
									// Script menus all run through the one script executor class,
									// with the menu's EXECUTOR value passed as the script name.
									if("script".equals(executortype)) {
										invokeClass = "com.calvodex.servicedesk.actionplugin.SDPScriptExecutor"; // No I18n
										additionalProps.put("scriptName",executor);
									}
									additionalProps.put("executorClass",requestMenuJson.get("EXECUTOR"));
									additionalProps.put("EXECUTORTYPE",requestMenuJson.get("EXECUTORTYPE"));
									// MENUNAME, HTML_LOAD, the handshake key, entity JSON, user ID
									// and account ID are added only when the menu record has a
									// NAME.
									if (requestMenuJson.has("NAME")) {
										String menuName = requestMenuJson.getString("NAME");
										additionalProps.put("MENUNAME", menuName);
										if (requestMenuJson.has("HTML_LOAD")) {
											String htmlLoad = requestMenuJson.getString("HTML_LOAD");
											additionalProps.put("HTML_LOAD", htmlLoad);
										}
										HSKeyGenerator.getInstance();
										additionalProps.put("HANDSHAKE_KEY", HSKeyGenerator.getKey());
										additionalProps.put("ENTITY_JSON", entityJson);
										Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
										additionalProps.put("USERID", userId);

										ServiceDeskUtil.getInstance();
										// accountId is forwarded only under an MSP license and
										// only when it is present and non-empty.
										if (ServiceDeskUtil.isMSPLicense() && dataJson.has("accountId") && dataJson.get("accountId") != null && !"".equals(dataJson.get("accountId"))) {
											additionalProps.put("accountId", dataJson.get("accountId"));
										}
									}
	
									ExecutorData executordata = new ExecutorData(additionalProps, entityJson, new JSONObject(), dataJson);
									ActionInterface actionInfClass = ActionExecutionUtil.getInstance().getActionInterface(invokeClass);
									// The executor's result replaces resultJson entirely rather
									// than being merged into it.
									resultJson = actionInfClass.execute(executordata);
							}
							else {
								setAuthorizationFailureResponse(resultJson, request);
							}
						} catch (Exception e) {
							logger.log(Level.WARNING, "Authorization check failed while executing external action", e);
							setAuthorizationFailureResponse(resultJson, request);
						}
					}
				}
				else {
					setAuthorizationFailureResponse(resultJson, request);
				}
			} catch(Exception e) {
				logger.log(Level.WARNING, "Invalid action execution payload", e);
				setAuthorizationFailureResponse(resultJson, request);
			}
		}
		if(request.getParameter("requestData") != null) {
			String requestDataString = (String)request.getParameter("requestData");
			try {
				HashMap connectionDetails = new HashMap();
				JSONObject requestData = new JSONObject(requestDataString);
				String url = requestData.getString("url");
				// Blocked URLs get a localized message and a "401" code in the body, and no
				// connection is opened.
				boolean isAllowedUrl = ServiceDeskUtil.getInstance().isURLAllowed(url);
				if(!isAllowedUrl){
					SDResourceBundle bnd = new SDResourceBundle(request);					
					resultJson.put("response_message", bnd.getString("common.blocked.url", new String[]{url})); //No I18N
					resultJson.put("response_code", "401");
				}
				else{
					boolean isHttps = false;
					if(url.toLowerCase().startsWith("https:")){
						isHttps = true;
					}
					String methodType = requestData.getString("method_type");
					// A body is set only for POST with post_content. Other methods send no content
					// even if post_content is given.
					if(methodType.equalsIgnoreCase("post") && requestData.has("post_content")){
						String postData = requestData.getString("post_content");
						connectionDetails.put("content",postData);
						if(requestData.has("post_content_type")){
							String postDataType = requestData.getString("post_content_type");
							connectionDetails.put("Content-Type",postDataType);
						}
					}

					if(requestData.has("url_parameters")){
						JSONObject urlParameters = requestData.getJSONObject("url_parameters");
						Iterator<String> urlParamItr = urlParameters.keys();
						int i = 0;
						while(urlParamItr.hasNext()){
							String key = urlParamItr.next();
							String value = URLEncoder.encode(urlParameters.getString(key), StandardCharsets.UTF_8);
							if(i==0 && url.indexOf('?') < 0){url = url+"?"+URLEncoder.encode(key, StandardCharsets.UTF_8)+"="+value;}
							else{url = url+"&"+URLEncoder.encode(key, StandardCharsets.UTF_8)+"="+value;}
							i++;
						}
					}
					connectionDetails.put("url", url);
					connectionDetails.put("requestType", methodType);
					if (requestData.has("headers")){
						connectionDetails.put("headers", requestData.getJSONObject("headers"));
					}
					HttpURLConnection connection = CommonUtil.getInstance().getResponseAsConnection(connectionDetails,isHttps);
					// The body is read before the status line is queried, and all three values go
					// into the result.
					String responseData = CommonUtil.getInstance().getResponseFromConnection(connection);					
					String responseMessage = connection.getResponseMessage();
					int responseCode = connection.getResponseCode();			
					resultJson.put("response_data",responseData);
					resultJson.put("response_message", responseMessage);
					resultJson.put("response_code", responseCode);
				}	
			}
			catch(SSLHandshakeException e){
				resultJson.put("response_message", e.getMessage());
			}
			catch(Exception e){
				e.printStackTrace();
				// Other errors add a message only when PKIXPathUtil classifies them as an SSL
				// handshake error. Otherwise this part contributes nothing to the result.
				if(PKIXPathUtil.getInstance().detectSSLHandshakeErrorFIPS(PKIXPathUtil.ErrorCode.UNKNOWN_ERROR, false, e)){
					resultJson.put("response_message", e.getMessage());
				}
			}
		}
		// When neither parameter is sent, the response is an empty JSON object.
		writeJsonResponse(response, resultJson);
	}

	/**
	 * Sends the JSON as a UTF-8 attachment named response.json and closes the writer, so nothing
	 * more can be written afterwards.
	 */
	private void writeJsonResponse(HttpServletResponse response, JSONObject resultJson) throws IOException {
		response.setContentType("application/json"); // No I18N
		String fileName = "response.json";
		response.setHeader("Content-Disposition", "attachment; filename=" + fileName); // No I18N
		response.setCharacterEncoding("UTF-8"); // No I18N
		response.getWriter().print(resultJson.toString());
		response.getWriter().close();
	}

	/**
	 * Mutates the caller's object. If the resource lookup throws, the error is only logged, and
	 * "result" may be left unset.
	 */
	private void setAuthorizationFailureResponse(JSONObject resultJson, HttpServletRequest request) {
		try {
			resultJson.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.operation.autherror"));
			resultJson.put("result", "failure"); // No I18N
		} catch (Exception e) {
			logger.log(Level.WARNING, "Error while setting authorization failure response", e);
		}
	}

	/**
	 * Returns true only when the menu's SERVICEID equals the ADManager Plus integration service
	 * ID. A missing SERVICEID, a null integration ID or any error gives false.
	 */
	private boolean isADMPMenu(Long menuId) {
		try {
			JSONObject requestMenuJson = RequestActionExecutionUtil.getInstance().getMenuDetails(menuId);
			if (requestMenuJson.has("SERVICEID")) {
				Long serviceId = requestMenuJson.getLong("SERVICEID");
				Long admpServiceId = IntegrationUtil.getInstance().getIntegrationServiceID("ADManager Plus");
				if (serviceId.equals(admpServiceId)) {
					return true; //it is ADMP MENU
				}
			}

		} catch (Exception e) {
			logger.log(Level.WARNING, "Error while checking menu accessibility", e);
		}
		return false;
	}

	/**
	 * String.valueOf accepts both numeric and string values. Example:
	 * {"requestId":"7","WORKORDERID":7} returns "7" from requestId, the first matching key in
	 * array order.
	 */
	private String getSDPRequestIdFromDataPayload(final JSONObject dataJson) {
		for (final String key : SDP_REQUEST_ID_KEYS) {
			if (dataJson.has(key)) {
				return String.valueOf(dataJson.get(key));
			}
		}
		return null;
	}

	/**
	 * Absent keys are ignored, but each present key must parse as a long equal to requestID.
	 * Example: {"reqId":5,"ticket_id":"abc"} with requestID 5 fails on ticket_id.
	 */
	private boolean isRequestIdKeysConsistent(final JSONObject dataJson, final Long requestID) {
		for (final String key : SDP_REQUEST_ID_KEYS) {
			if (dataJson.has(key)) {
				final Long valueFromData;
				try {
					valueFromData = Long.parseLong(String.valueOf(dataJson.get(key)));
				} catch (final NumberFormatException e) {
					logger.log(Level.WARNING, "Non-numeric value found for request identity key ''{0}'' in data JSON", key);
					return false;
				}
				if (!valueFromData.equals(requestID)) {
					logger.log(Level.WARNING,
						"Mismatch between ''{0}'' in data JSON and authorized request ID. {0}: {1}, authorized requestID: {2}",
						new Object[] { key, valueFromData, requestID });
					return false;
				}
			}
		}
		return true;
	}
}
