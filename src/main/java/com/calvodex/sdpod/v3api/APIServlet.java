/*
 * Turns each HTTP request into an APIRequest, runs it through APIDispatcher and writes the
 * answer's JSON with a matching HTTP status. service maps the method to an operation, checks the
 * signed-in user, parses the path with EntityLocator, folds the ids parameter, input and
 * parameters into the request, and then dispatches. Errors found before dispatch are answered at
 * once with a failure JSON built the same way as a normal answer, so the body always carries a
 * response_status.
 */
package com.calvodex.sdpod.v3api;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.message.EntityMessages;

/**
 * The v3 API over HTTP, mapped at /api/v3/*:
 * /api/v3/{entity}[/{id}[/{child}[/{id}...]]][/{operation}[/{param}]] (see EntityLocator). The
 * HTTP method is the operation (GET, POST add, PUT update, DELETE); the input is the input_data
 * parameter (or a JSON request body); ids=1,2,3 names several records. The call runs as the
 * signed-in user (AuthUtil's credential) and is answered with the JSON of its result,
 * {"<entity>": ..., "response_status": {"status_code": 2000, "status": "success"}}.
 */
public class APIServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(APIServlet.class.getName());

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		// An unknown method gives null here; it is reported inside the try below, so it becomes a
		// 4000 failure and an HTTP 400.
		EntityOperation operation = EntityOperation.forHttpMethod(req.getMethod());
		String path = req.getPathInfo();
		APIRequest request = new APIRequest();
		request.operation = operation;
		// Marks the call as coming from an outside client rather than from other server code.
		request.isInternalReq = false;
		request.requestPolicy.fromClient = true;
		try
		{
			if(operation == null)
			{
				throw new SDPAPIException("sdp.api.error.invalid.method", 4000);
			}
			request.userId = APIContext.getLoggedInUserId();
			// With no signed-in user the answer is HTTP 401, set directly, although the body
			// carries code 4002, which httpStatus alone would map to 403.
			if(request.userId == null)
			{
				write(resp, HttpServletResponse.SC_UNAUTHORIZED, failure(new SDPAPIException("sdp.api.error.4002", 4002)));
				return;
			}
			URIParseResult parsed = EntityLocator.parse(path);
			request.uriParseResult = parsed;
			request.entity = parsed.entity;
			request.entityId = parsed.entityId;
			request.navigationInfo = parsed.navigationInfo;
			request.convenienceOperationName = parsed.convenienceOperationName;
			request.convenienceOperationParam = parsed.convenienceOperationParam;
			request.firstTokenInPath = parsed.firstTokenInPath;
			request.reqPath = parsed.path;
			String ids = req.getParameter("ids");
			// ids is read only when the path names no record. A list of one collapses into
			// entityId, so "ids=7" acts like /entity/7; "ids=1,x" throws NumberFormatException and
			// is answered with 400.
			if(ids != null && !ids.trim().isEmpty() && request.entityId == null)
			{
				List<Long> idList = new ArrayList<>();
				for(String id : ids.split(","))
				{
					idList.add(Long.valueOf(id.trim()));
				}
				request.entityIds = idList.toArray(new Long[0]);
				if(request.entityIds.length == 1)
				{
					request.entityId = request.entityIds[0];
					request.entityIds = null;
				}
			}
			JSONObject input = readInput(req);
			// The third argument is true only when neither a path id nor an ids list was given.
			request.inputData = APIDispatcher.toInputData(parsed.entity, operation, request.entityId == null && request.entityIds == null, input);
			request.inputData.setEntityId(request.entityId);
			Map<String, String> params = new HashMap<>();
			// Only the first value of a repeated parameter is kept; a parameter with no values
			// maps to null.
			for(Map.Entry<String, String[]> entry : req.getParameterMap().entrySet())
			{
				params.put(entry.getKey(), entry.getValue().length > 0 ? entry.getValue()[0] : null);
			}
			request.inputData.setParams(params);
			request.setClientType(req.getHeader("X-Client-Type"));
			request.setTransientValue("accept", req.getHeader("Accept"));
		}
		catch(SDPAPIException e)
		{
			write(resp, httpStatus(e.getErrorCode()), failure(e));
			return;
		}
		catch(JSONException | NumberFormatException e)
		{
			// Bad JSON in input_data or the body, or a non-numeric id, all give the same 400 input
			// error.
			write(resp, HttpServletResponse.SC_BAD_REQUEST, failure(new SDPAPIException("sdp.api.error.inputdata.invalid", 4000)));
			return;
		}
		APIDispatcher.invoke(request);
		// Internal fields are stripped before the JSON is built, and this also clears any JSON
		// already cached in the answer.
		request.er.removeInternalFields(request.entity);
		int code = request.er.getStatusCode();
		// Success gives 201 for a plain add and 200 otherwise, including an add that names a
		// convenience operation; a failure code goes through httpStatus, so 4007 gives 404.
		int status = code == EntityMessages.SUCCESS_CODE ? (operation == EntityOperation.ADD && request.convenienceOperationName == null ? HttpServletResponse.SC_CREATED : HttpServletResponse.SC_OK) : httpStatus(code);
		JSONObject result;
		try
		{
			// Rendering can fail on the answer's data; that case is logged and answered as 4004,
			// which is HTTP 500.
			result = request.er.getResultJSON(operation);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Answer of " + request + " cannot be made", e);
			write(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, failure(new SDPAPIException("sdp.api.error.4004", 4004)));
			return;
		}
		write(resp, status, result);
	}

	/**
	 * The input_data parameter, else a JSON request body, else nothing.
	 */
	private static JSONObject readInput(HttpServletRequest req) throws IOException
	{
		String inputData = req.getParameter("input_data");
		// The body is read only when input_data is absent and the content type starts with
		// application/json in any letter case.
		if(inputData == null && req.getContentType() != null && req.getContentType().toLowerCase().startsWith("application/json"))
		{
			byte[] body = req.getInputStream().readAllBytes();
			inputData = new String(body, StandardCharsets.UTF_8);
		}
		// Blank input counts as none, so toInputData receives null.
		if(inputData == null || inputData.trim().isEmpty())
		{
			return null;
		}
		return new JSONObject(inputData);
	}

	private static JSONObject failure(Exception e)
	{
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse();
		er.addMessages(new EntityMessages().addFailure(e));
		// Null is passed as the operation because the failure answer holds no record.
		return er.getResultJSON(null);
	}

	/**
	 * The HTTP status of an API status code: 403 unauthorised, 404 unknown URL or record, 500
	 * internal error, 400 otherwise.
	 */
	static int httpStatus(int code)
	{
		switch(code)
		{
			case 2000:
				return HttpServletResponse.SC_OK;
			case 4002:
				return HttpServletResponse.SC_FORBIDDEN;
			case 4007:
				return HttpServletResponse.SC_NOT_FOUND;
			case 4004:
				return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			default:
				return HttpServletResponse.SC_BAD_REQUEST;
		}
	}

	private static void write(HttpServletResponse resp, int status, JSONObject json) throws IOException
	{
		resp.setStatus(status);
		// The content type declares UTF-8 to match the bytes written next.
		resp.setContentType("application/json;charset=UTF-8");
		resp.getOutputStream().write(json.toString().getBytes(StandardCharsets.UTF_8));
	}
}
