/*
 * Serves the change module's asynchronous client calls. The command parameter is looked up in a
 * name-to-number map built in init, and doPost switches on that number to a single handler; doGet
 * passes only a fixed set of numbers on to doPost. doPost first checks that the change module is
 * licensed, then gets the response writer and closes it after the handler returns. Each handler
 * reads the session user or an approval key, calls the change-access singletons or the internal v3
 * API, and prints one JSON body, which is often hand-built from URL-encoded values.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class CmClientUtilServlet extends HttpServlet {

	private static Logger logger = Logger.getLogger(CmClientUtilServlet.class.getName());
	private XSSEncoder xssEncoder;

	/**
	 * Maps each accepted command name to the number that the two dispatch switches test; a command
	 * that is not in this map gets no handler from either doGet or doPost.
	 */
	private Map queries;
	private AccessTheChange cmAcc = null;
	private ChangeManagementUtil cmUtil = null;
	private ApprovalUtil apprUtil = null;

        /**
         * Obtains the shared helper singletons once per servlet instance, so every request handled
         * by this instance uses the same objects.
         */
        public CmClientUtilServlet()throws Exception{
            cmAcc = AccessTheChange.getInstance();
            cmUtil = ChangeManagementUtil.getInstance();
            apprUtil = ApprovalUtil.getInstance();
            xssEncoder = XSSEncoder.getInstance();
       }

	public void init () throws ServletException {
		super.init();
		// Values are stored as boxed Integers and later turned back into int through toString and
		// parseInt, so each value must be written as a plain integer literal.
		queries = new HashMap ();
		queries.put("recommendOrRejectChange", 11);
		queries.put("getInfoForCommonList", 12);
		queries.put("getDefaultStatus_TemplateInfo", 17);
		queries.put("associateIncidents", 40);
		queries.put("getChangeAttachments", 46);
	}

	/**
	 * Only some mapped commands are answered over GET. For example, getChangeAttachments maps to
	 * 46, which is listed below, so it reaches doPost. recommendOrRejectChange maps to 11, which
	 * is not listed, so a GET for it returns an empty response.
	 */
	public void doGet (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String commandStr = request.getParameter("command");
		logger.log(Level.INFO, "CmClientUtilServlet doGet command: {0}", commandStr);
		    Object test = queries.get (commandStr);
                if (test != null) {
                    int testCase = (Integer.parseInt(test.toString()));
                    logger.log(Level.FINE, "testCase is {0}", testCase);
                    switch (testCase) {
                case 7:
                case 12:
                case 13:
                case 15:
                case 17:
                case 26:
                case 36:
                case 43:
                case 44:
                case 45:
                case 46:
                    doPost (request, response);
                break;
            }
        }
    }


	/**
	 * Gets the writer before dispatching, so the handlers that call getWriter again keep writing
	 * to the body that the finally block closes.
	 */
	public void doPost (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PrintWriter out = null;
        ResourceBundle bnd = null;
        try {
            bnd = ResourcesUtil.getInstance().getResourceBundle(request);
            // Set before getWriter so that the writer encodes the whole reply as UTF-8.
            response.setCharacterEncoding("UTF-8");
            out = response.getWriter();

            // The license check runs before the command is read, so an unlicensed change module
            // answers every command with the same failure JSON.
            if (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
                String message = bnd.getString("sdp.change.license.error");
                out.print("{\"status\" : \"failure\", \"msg\": \"" + message + "\"}");
                return;
            }
		    String commandStr = request.getParameter("command");
                    logger.log(Level.INFO, "in CmClientUtilServlet doPost command: {0}", commandStr);
		    Object test = queries.get (commandStr);
                    if (test != null) {
                        int testCase = (Integer.parseInt(test.toString()));
                        logger.log(Level.FINE, "testCase is {0}", testCase);
                        // A number that is in the map but has no case here produces an empty reply
                        // with no error.
                        switch (testCase) {
                case 11:    recommendOrRejectChange (request, response);    break;
                case 12: getInfoForCommonList (request, response);
                break;
                case 17:    getDefaultStatus_TemplateInfo (request, response);  break;
                case 40:   	associateIncident (request, response);  break;
                case 46: getChangeAttachments(request, response);
            }
        }
        } catch (NumberFormatException e) {
            // The message is URL-encoded and each "+" is turned into "%20", so "Unexpected error"
            // becomes "Unexpected%20error". Quotes in the text are percent-encoded by this step,
            // so the result can sit inside the hand-built JSON string.
            String failureMsg = bnd.getString("sdp.common.unexpectederror");
            failureMsg = URLEncoder.encode(failureMsg, "UTF-8");
            try {
                failureMsg = StringUtil.getInstance().replaceSomeString(failureMsg, "+", "%20");
            } catch (Exception e1) {
                logger.log(Level.SEVERE, "Exception occured.", e);
            }
            logger.log(Level.SEVERE, "Exception occured.", e);
            out.print("{\"status\": \"failure\", \"message\": \"" + failureMsg + "\"}");
        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "Exception occurred. Error code: {0}", sde.getErrorCode());
            logger.log(Level.SEVERE, "", sde);
            // Error code 50008 forwards to the authorization error page. Any other
            // ServiceDeskException is only logged and leaves the body empty.
            if (sde.getErrorCode() == 50008) {
                request.getRequestDispatcher("/jsp/AuthError.jsp").forward(request, response);
                return;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred.", e);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
    /**
     * Reads the logged-in user's id from the session attribute "userID". It returns null when the
     * attribute is unset, and the attribute must hold a Long for the cast to succeed.
     */
    private Long getUserId(HttpServletRequest request) {
    
        Long userIDL = (Long) request.getSession().getAttribute("userID");

        return userIDL;
    }

    /**
     * Accepts a value only if it can be one segment of an API path. For example, "approve" passes,
     * while "..", "a/b", "x%2F" and "id;v" fail. Callers test the value before concatenating it
     * into a /changes/... URL.
     */
    private static boolean isSinglePathSegment(String value) {
        if (value == null || value.isEmpty() || ".".equals(value) || "..".equals(value)) {
            return false;
        }
        for (char c : value.toCharArray()) {
            if (c == '/' || c == '\\' || c == '?' || c == '#' || c == '%' || c == ';') {
                return false;
            }
        }
        return true;
    }

	//Request Parameters --> KEY, COMMENTS, Action
	public void recommendOrRejectChange(HttpServletRequest request, HttpServletResponse response)
		throws Exception {


	    // The writer is fetched before the try block because the result is printed after it, even
	    // when the approval call throws.
	    PrintWriter out = response.getWriter();
	    response.setContentType("application/json");
		// We are getting a String as a Value
		String nonLoginKey = request.getParameter("KEY");

	    JSONObject resultJSON = new JSONObject();
			// Starts as failed so that an exception anywhere below still prints a failure status.
			resultJSON.put("status", "failed");

		try {

			// Turns off user validation on this thread for the keyed, non-login approval. The
			// finally block turns it back on so that a pooled thread does not carry the flag into
			// its next request.
			MDHThreadLocal.setUserSkipValidation(true);

		// Validates the approval key. The result holds either "errorcode" or the ids of the
		// change, approval level, approval and approver.
		HashMap<String,Object> validationResult = apprUtil.validateChangeReleaseApproval(null, null, null, nonLoginKey, "change");
		Integer errorCode = validationResult.containsKey("errorcode") ? (Integer) validationResult.get("errorcode") : null;
		if(errorCode != null)
		{
			resultJSON.put("error_code",errorCode);
		}
		else 
			{ 
			Long changeId = (Long) validationResult.get("moduleId"); 
			Long approvalLevelId = (Long) validationResult.get("approvalLevelId"); 
			Long approvalId = (Long) validationResult.get("approvalId"); 
			Long userId = (Long) validationResult.get("approver");
			Long approvalIdL = approvalId != null && "null".equals(approvalId) ? null : Long.valueOf(approvalId.longValue());

			String action = request.getParameter("Action");
			if (!isSinglePathSegment(action)) {
				throw new IllegalArgumentException("Invalid Action");
			}
			// Lowercased so that the action becomes the last path segment. For example, change 5,
			// level 2 and Action "Approve" give "/changes/5/approval_levels/2/approvals/approve".
			action = action.toLowerCase();

			String url = "/changes/"+changeId+"/approval_levels/"+approvalLevelId+"/approvals/"+action;
        
			JSONObject inputJson = new JSONObject();
			JSONObject commentJson = new JSONObject();
			commentJson.put("comments",request.getParameter("COMMENTS"));
			inputJson.put("approval",commentJson);

			// Runs the approval update as the approver taken from the key, not as a session user,
			// and sends the comments wrapped as {"approval":{"comments":...}}.
			APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("approval", approvalId, url, EntityOperation.UPDATE, inputJson, userId,action,null,false,false,false,false,null,false);	
			JSONObject apiResultJson = apiRequest.er.getResultJSON(EntityOperation.UPDATE);
			
			if(apiResultJson.has("approval"))
			{
			
				JSONObject approvalJSON = apiResultJson.getJSONObject("approval");
				if(approvalJSON.has("workflow_update"))
				{
					// When the approval triggered a workflow update, that object replaces
					// resultJSON entirely, and the status, userId and key fields are then added to
					// it.
					resultJSON = apiResultJson.getJSONObject("approval").getJSONObject("workflow_update");
					resultJSON.put("auto_approved",true);
				}
				else
				{
					resultJSON.put("auto_approved",false);
				}
			}
                	SDResourceBundle bnd  = new SDResourceBundle(request);
   
			// The status is read from the API's response_status and overwrites the initial
			// "failed".
			String responseStatus = apiResultJson.getJSONObject("response_status").getString("status");;
			resultJSON.put("status",responseStatus);
			resultJSON.put("userId",userId);
			resultJSON.put("key",nonLoginKey);
			if(responseStatus.equals("failed"))
			{
				String responseMessage = ((JSONObject)apiResultJson.getJSONObject("response_status").getJSONArray("messages").get(0)).getString("message");
				// Maps the API failure message to a client error code by comparing its text with
				// the localized bundle strings: a stage or level mismatch gives 60004, and a
				// deleted approval or approval level gives 60001. Any other failure message leaves
				// no error_code.
				if(responseMessage.equals(bnd.getString("api.mla.common.current.stage.notmatched")) || responseMessage.equals(bnd.getString("api.mla.common.current.level.for.approval.notmatched")))
				{
					resultJSON.put("error_code" , 60004);
				}
				else if(responseMessage.equals(bnd.getString("api.mla.common.approval.deleted")) || responseMessage.equals(bnd.getString("api.mla.common.approval.level.deleted")))
				{
					resultJSON.put("error_code" , 60001);
				}

			}
			}
		}catch(Exception e)
		{
			// An exception here still leads to printing resultJSON, together with whatever fields
			// were set before the failure.
			e.printStackTrace();
		}
		finally
		{
			MDHThreadLocal.setUserSkipValidation(false);
		}
		out.print(resultJSON.toString());
	}

	private void getInfoForCommonList (HttpServletRequest request, HttpServletResponse response) throws Exception {
	    response.setContentType("application/json");
	    PrintWriter out = response.getWriter();
            SDResourceBundle bnd  = new SDResourceBundle(request);
	    try {
	        String id         = request.getParameter("commonid");
	        String tableName  = request.getParameter ( "tableName" );
	        // Loads one row by id from the table named in the request; the reply fields below are
	        // read from that row's columns.
	        Row row = cmAcc.getInfoForCommonList(id, tableName);

	        String nameVal = row.get("NAME").toString();
			// Roles and stage definitions show DISPLAYNAME instead of NAME. A null tableName
			// throws here and ends in the failure reply.
			if(tableName.equals("ChangeRoles") || tableName.equals("Change_StageDefinition")){
				nameVal = row.get("DISPLAYNAME").toString();
			}

	        // Percent-encodes the name, with "%20" for spaces, so that quotes and other special
	        // characters cannot break the JSON assembled by string concatenation below.
	        nameVal = URLEncoder.encode(nameVal, "UTF-8");
	        nameVal = StringUtil.getInstance().replaceSomeString(nameVal, "+", "%20");

	        String descVal ="";
	        // A null DESCRIPTION is sent as an empty string.
	        if(row.get("DESCRIPTION") != null){
	        	descVal = row.get("DESCRIPTION").toString();
	        }
	        descVal = URLEncoder.encode(descVal, "UTF-8");
	        descVal = StringUtil.getInstance().replaceSomeString(descVal, "+", "%20");

	        Boolean isDeleted = (Boolean) row.get("ISDELETED");
	        logger.log(Level.FINE, "getInfoForCommonList() For ChangeRoles: returning values: id: {0}, tableName: {1}", new Object[]{id, tableName});
	        if (tableName != null && tableName.equals("ChangeRoles")) {
	            String userType = row.get("USERTYPE").toString();

	            String internalName = row.get("NAME").toString();
	            internalName = URLEncoder.encode(internalName, "UTF-8");
	            internalName = StringUtil.getInstance().replaceSomeString(internalName, "+", "%20");

	            // The permission model is printed unquoted through its toString, so it arrives as
	            // a nested JSON object rather than a string.
	            JSONObject permissionModel = cmAcc.getPermissionEnabledForRoles(id);
	            userType = URLEncoder.encode(userType, "UTF-8");
	            userType = StringUtil.getInstance().replaceSomeString(userType, "+", "%20");
	            logger.log(Level.FINE, "getInfoForCommonList() For ChangeRoles: returning values: id: {0}, name: {1}, desc: {2}, isdeleted: {3},permissionmodel: {4}, usertype: {5}, internalName: {6}", new Object[]{id, nameVal, descVal, isDeleted, permissionModel, userType, internalName});
	            // Long.parseLong rejects a non-numeric id with an exception, which produces the
	            // failure reply.
	            out.print("{\"status\" : \"success\", " +
	                      "\"id\" : \"" + Long.parseLong(id) + "\", " +
	                      "\"name\" : \"" + nameVal + "\", " +
	                      "\"desc\" : \"" + descVal + "\", " +
	                      "\"permissionmodel\" : " + permissionModel + ", " +
	                      "\"isdeleted\" : \"" + isDeleted + "\", " +
	                      "\"usertype\" : \"" + userType + "\", " +
	                      "\"internalName\" : \"" + internalName + "\" }");
	        } else {
	            logger.log(Level.FINE, "getInfoForCommonList() For ChangeRoles: returning values: id: {0}, name: {1}, desc: {2}, isdeleted: {3}", new Object[]{id, nameVal, descVal, isDeleted});
	            out.print("{\"status\" : \"success\", " +
	                      "\"id\" : \"" + Long.parseLong(id) + "\", " +
	                      "\"name\": \"" + nameVal + "\", " +
	                      "\"desc\" : \"" + descVal + "\", " +
	                      "\"isdeleted\" : \"" + isDeleted + "\" }");
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
                    out.print("{\"status\" : \"failure\"}");
	    }
	}

// This method will get the Default Template Content
	private void getDefaultStatus_TemplateInfo (HttpServletRequest request, HttpServletResponse response) 
		throws Exception {
	    // The body is JSON even though the content type says text/html.
	    response.setContentType("text/html");
	    PrintWriter out = response.getWriter();
	    try {

	    // The default template's subject and message are each URL-encoded the same way as in
	    // getInfoForCommonList before they are embedded.
	    ReadOnlyMap<String, String> defaultTemplate = cmAcc.getDefaultTemplateContent();
						String subject = defaultTemplate.get("subject").toString();
						subject = URLEncoder.encode(subject, "UTF-8");
						subject = StringUtil.getInstance().replaceSomeString(subject, "+", "%20");

						String message = defaultTemplate.get("message").toString();
						message = URLEncoder.encode(message, "UTF-8");
						message = StringUtil.getInstance().replaceSomeString(message, "+", "%20");
			try {
					out.print("{\"status\": \"success\","+
									"\"subject\": \""+subject+"\","+
									"\"message\": \""+message+"\"}");
			} catch(Exception e) {
					throw e;
			}
		} catch(ServiceDeskException sde) {
			  throw sde;
		} catch(Exception e) {
			e.printStackTrace();
			out.print("{\"status\":\"failure\"}");
		}
	}
/**
 * Links incidents given as WORKORDERID values to, or unlinks them from, the change CHANGEID on
 * behalf of the session user. A request with neither DELETE nor ASSOCIATE set to "true" changes
 * nothing but still reports success.
 */
public void associateIncident(HttpServletRequest request, HttpServletResponse response)
    throws Exception 
        {
        response.setContentType ("application/json");
        response.setCharacterEncoding("UTF-8");

        String changeID = request.getParameter ( "CHANGEID" );
        Long userIDL = getUserId(request);

        String[] incidents = request.getParameterValues("WORKORDERID");
        String from = request.getParameter("TAB");
        JSONObject responseJson = new JSONObject();
        try
        {
            // DELETE is checked first, so a request that sets both flags only dissociates.
            if ("true".equals(request.getParameter("DELETE")))
            {
                // A REQUESTTYPE of "causedbychange" (compared case-insensitively) selects the
                // four-argument overloads, which handle the incidents caused by the change rather
                // than the plain association.
                if("causedbychange".equalsIgnoreCase(request.getParameter("REQUESTTYPE")))
                {
                    cmAcc.dissociateIncidentsFromChange(changeID, incidents, userIDL, "causedbychange");
                }
                else
                    {
                    cmAcc.dissociateIncidentsFromChange(changeID, incidents, userIDL );
                }
            }
            else if ("true".equals(request.getParameter("ASSOCIATE")))
            {
                if("causedbychange".equalsIgnoreCase(request.getParameter("REQUESTTYPE")))
                {
                    cmAcc.associateIncidentsToChange(changeID, incidents, userIDL, "causedbychange");
                }
                else
                {
                    cmAcc.associateIncidentsToChange(changeID, incidents, userIDL );
                }
            }
            responseJson.put("status", "success");

            // From the change tab, the reply also carries the total of active and archived
            // incidents for both link kinds; for example, 2 + 1 + 3 + 0 gives a count of 6. A
            // non-numeric CHANGEID throws here and yields "failed".
            if(from!=null && from.equals("change")) {
            Long count = cmAcc.getIncidentsCount(new Long(changeID))
                + cmAcc.getArcIncidentsCount(new Long(changeID))
                + cmAcc.getIncidentsCount(new Long(changeID),"causedbychange")
                + cmAcc.getArcIncidentsCount(new Long(changeID),"causedbychange");
                responseJson.put("count", count);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // Only API exceptions pass their message to the client; other failures send just the
            // failed status.
            if(e instanceof SDPAPIException)
            {
                responseJson.put("message", e.getMessage());
            }
         responseJson.put("status","failed");
        }
        response.getWriter().print(responseJson);
    }


    /**
     * Collects every attachment of a change: first the change's own attachments, then those under
     * each descriptive field and each attachment field, all merged into one list. Each list call
     * asks for at most 100 rows from index 1, and no further pages are fetched.
     */
    private void getChangeAttachments(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        // Sent as a download named response.json.
        response.setHeader("Content-disposition", "attachment; filename=response.json");

        String changeID = request.getParameter("CHANGEID");
        Long userIDL = getUserId(request);
        JSONObject responseJson = new JSONObject();
        // With the CABAttachments/AutoAttach setting off, the else branch replies with an empty
        // attachments array and a success response_status.
        if("true".equalsIgnoreCase(ChangeODAPIUtil.getInstance().getChangeConfigParamValue("CABAttachments", "AutoAttach")))
        {
        try {
            JSONObject listinfo = new JSONObject();
            listinfo.put("start_index", 1);
            listinfo.put("row_count", 100);
            if (!isSinglePathSegment(changeID)) {
                throw new IllegalArgumentException("Invalid CHANGEID");
            }
            String url = "/changes/" + changeID + "/attachments";
            APIRequest attachRequest = SDPAPIUtil.invokeListAPICall("attachment", new JSONObject().put("list_info", listinfo), null, url, null, userIDL, false, true, null, null, null, false);
            if (SDPAPIUtil.isAPICallSuccessfull(attachRequest)) {
                // The attachments array belongs to responseJson, so the attachments appended to it
                // below end up in the printed reply without being copied.
                responseJson = attachRequest.result.er.getResultJSON(EntityOperation.GET);
                JSONArray attachments = responseJson.optJSONArray("attachments");
                url = "/changes/" + changeID + "/descriptive_fields";
                // listinfo is shared by every list call, and each call resets row_count to 100
                // before use.
                listinfo.put("row_count", 100);
                APIRequest descRequest = SDPAPIUtil.invokeListAPICall("change_descriptive_field", new JSONObject().put("list_info", listinfo), null, url, null, userIDL, false, true, null, null, null, false);
                JSONArray descriptive_fields = descRequest.result.er.getResultJSON(EntityOperation.GET).optJSONArray("descriptive_fields");
                for (int i = 0; i < descriptive_fields.length(); i++) {
                    Long desc_field_id = descriptive_fields.getJSONObject(i).getLong("id");
                    url = "/changes/" + changeID + "/descriptive_fields/" + desc_field_id + "/attachments";
                    listinfo.put("row_count", 100);
                    attachRequest = SDPAPIUtil.invokeListAPICall("attachment", new JSONObject().put("list_info", listinfo), null, url, null, userIDL, false, true, null, null, null, false);
                    JSONArray attachments1 = attachRequest.er.getResultJSON(EntityOperation.GET).optJSONArray("attachments");
                    for (int j = 0; j < attachments1.length(); j++) {
                        attachments.put(attachments1.getJSONObject(j));
                    }
                }
                url = "/changes/" + changeID + "/attachment_fields";
                listinfo.put("row_count", 100);
                APIRequest attachmentFieldRequest = SDPAPIUtil.invokeListAPICall("change_attachment_field", new JSONObject().put("list_info", listinfo), null, url, null, userIDL, false, true, null, null, null, false);
                JSONArray attachmentFields = attachmentFieldRequest.result.er.getResultJSON(EntityOperation.GET).optJSONArray("attachment_fields");
                for (int i = 0; i < attachmentFields.length(); i++) {
                    url = "/changes/" + changeID + "/attachment_fields/" + attachmentFields.getJSONObject(i).getLong("id") + "/attachments";
                    listinfo.put("row_count", 100);
                    attachmentFieldRequest = SDPAPIUtil.invokeListAPICall("attachment", new JSONObject().put("list_info", listinfo), null, url, null, userIDL, false, true, null, null, null, false);
                    JSONArray attachmentstoAdd = attachmentFieldRequest.er.getResultJSON(EntityOperation.GET).optJSONArray("attachments");
                    for (int j = 0; j < attachmentstoAdd.length(); j++) {
                        attachments.put(attachmentstoAdd.getJSONObject(j));
                    }
                }
            } else {
                // If the first list call fails, the API's own error result is returned unchanged.
                responseJson = attachRequest.er.getResultJSON(EntityOperation.GET);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception discards the partially merged list and replies only with a failed
            // status.
            responseJson = new JSONObject();
            responseJson.put("status", "failed");
        }
    }
    else
    {
        // Shaped like a successful, empty list reply, with status_code 2000 inside a
        // response_status array.
        JSONObject response_status = new JSONObject().put("status_code", 2000).put("status", "success");
        responseJson.put("attachments", new JSONArray());
        responseJson.put("response_status", new JSONArray().put(response_status));
    }
        response.getWriter().print(responseJson);
    }
}
