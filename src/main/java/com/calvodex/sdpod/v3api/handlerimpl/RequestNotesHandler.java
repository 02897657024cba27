/*
 * Controls access to and listing of notes attached to requests, on top of the general notes
 * handler. Authorization runs shortcuts first: skip policy, sub-request and move request. It then
 * runs the parent check and finally per-operation rules using ownership, roles and
 * show_to_requester. Non-technician list queries are narrowed to public notes, sorting defaults to
 * added_time, and URLs are prefixed with the request path. The input_data context param picks
 * which fields appear in metadata for note business-rule and custom-trigger screens, and that
 * context is carried into the user lookup links.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.NotesTransientObject;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpapi.v3.util.links.LinksAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestNotesHandler extends NotesHandler {

	private static Logger logger = Logger.getLogger(RequestNotesHandler.class.getName());

	public RequestNotesHandler(Entity ent) {
		super(ent);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		if (apiRequest.requestPolicy.skipAuthorization) {
			logger.log(Level.FINE, "skipping authorization");
			return true;
		}
		if (apiRequest.isSubRequest()) {
			return true;
		}
		// The transient object is taken from the request held in APIContext, not from the
		// apiRequest parameter.
		NotesTransientObject transientObj = NotesAPIUtil.getNotesTransientObjFromAPIRequest(APIContext.getAPIRequest());
		Boolean forMoveRequest = transientObj.getForMoveRequest();
		// A move request returns before both the parent authorization and the role checks.
		if (forMoveRequest) {
			return true;
		}
		if (!super.isAuthorized(info, definedRoles, eob, apiRequest)) {

			return false;
		}
		try {
			EntityOperation oper = info.originalEntityOperation;
			boolean isRequester = !(ServiceDeskUtil.getInstance()).isTechnicianInAPIContext();
			// On update, the stored old bean holds the note's original owner and flags, so it is
			// preferred over the incoming bean.
			EntityBeanObject notesBean = oper == EntityOperation.UPDATE && info.oldBean != null ? info.oldBean : eob;

			// Requesters may never update or delete. Technicians need EditDeleteOwnNotes for their
			// own notes and DeletingOthersNotes for other users' notes.
			if (oper == EntityOperation.UPDATE || oper == EntityOperation.DELETE) {
				if (isRequester) {
					return false;
				}
				// If added_by is absent, opt returns null, the optLong call throws, and the catch
				// below denies access.
				Long notesOwner = ((JSONObject) notesBean.opt("added_by")).optLong("id");
				// Ownership compares against the user in the API context, while the role at the
				// next step is checked for apiRequest.userId.
				boolean isOwnNotes = notesOwner.equals(ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
				String requiredRole = isOwnNotes ? "EditDeleteOwnNotes" : "DeletingOthersNotes";
				if (!ServiceDeskUtil.getInstance().isUserContainsRole(requiredRole, apiRequest.userId)) {
					return false;
				}
				else {
					return true;
				}
			}
			else if (oper.equals(EntityOperation.GET)) {
				// Requesters may read a note only when show_to_requester is true or when there is
				// no bean to inspect.
				if (isRequester) {
					return isGetAllowedForRequester(apiRequest, info, notesBean);
				}
				return true;
			}
		}
		catch (Exception e) {
			// Any failure while checking ownership, roles or flags denies access.
			return false;
		}
		// Operations other than update, delete and get, such as add, are allowed once the parent
		// check has passed.
		return true;
	}

	/**
	 * A missing show_to_requester reads as false, which hides the note from requesters.
	 */
	private boolean isGetAllowedForRequester(APIRequest request, AuthInfo info, EntityBeanObject notesBean) {
		return info.originalEntityOperation.equals(EntityOperation.GET) &&
			    (notesBean == null ||
			     notesBean.optBoolean("show_to_requester"));
	}
	
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long referringEntityId, Field referringField, JSONObject apiField, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		String refname = referringField.getName();
		// For the user reference fields, a system user gets null back without the parent being
		// called. In the note rule and trigger criteria contexts, INCLUDE_AI_AGENTS is set from
		// the AI agent setting before the parent builds the criteria.
		if("added_by".equals(refname) || "last_updated_by".equals(refname)) {
			Boolean isSystemUserInAPI = ServiceDeskUtil.getInstance().isSystemUserInAPI();
			if(isSystemUserInAPI) {
				return null;
			}
			else {
				String forStr =	apiRequest!=null&&apiRequest.inputData!=null?apiRequest.inputData.getContextParam():null;
				if(forStr!=null&&(forStr.equals("note_business_rule.criteria")||forStr.equals("note_custom_trigger.criteria"))) {
					apiRequest.setTransientValue("INCLUDE_AI_AGENTS",AIUtil.isZiaAgentEnabled());
				}
			}
		}
		return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, referringEntityId, referringField, apiField, currentValueInDB, apiRequest);
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception{
		// For non-technicians, ISPUBLIC = true is ANDed onto any existing criteria, or used alone
		// when there is none.
		if(query != null && !(ServiceDeskUtil.getInstance()).isTechnicianInAPIContext()) {
		Criteria queryCriteria = query.getCriteria();
		Criteria requesterCriteria = new Criteria(Column.getColumn("WorkOrderNotes", "ISPUBLIC"),true,0);
		if(queryCriteria != null) {
			queryCriteria = queryCriteria.and(requesterCriteria);
		} else {
			queryCriteria = requesterCriteria;
		}
		query.setCriteria(queryCriteria);
		}
	}
	public JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {
		// The parent id in the navigation info is the request id, and the links depend on whether
		// the caller is a technician.
		Long woID= apiRequest.navigationInfo.getParentId();
		return LinksAPIUtil.getInstance().getNotesLinksDetails(woID, eid,HdServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId),apiRequest.userId);
	}
	
	@Override
	protected void handleSortField(ListInfo input,SelectQuery query) throws Exception 
	{
		// Only an unset sort field is replaced, so an explicit client sort is kept.
		if(input.getSortField()==null)
		{
			input.setSortField("added_time");
		}
		super.handleSortField(input, query);
	}
	
	@Override
	public String getAPIURLPath(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean, String parentEntityPluralName) {
		String url = super.getAPIURLPath(operationType, bean, parentEntityPluralName);
		// For example, if the parent returns "/notes/5" and the bean's request id is 10, the
		// result is "/requests/10/notes/5". With no bean, the result is "/requests/notes/5".
		if(bean != null) {
			WorkOrder woBean = (WorkOrder)bean.getEntityBeanObject("request");
			if(woBean != null) {
				url = "/requests/" + woBean.getId() + url;
			}
		} else {
			url = "/requests" + url;
		}
		return url;
	}
	public String getLink(Long id) {
		return null;
	}
	/**
	 * Fields offered in metadata when the context is a note business-rule or custom-trigger
	 * criteria screen.
	 */
	private static final Set VALID_FIELDS_FOR_CRITERIA = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[] {
																															"add_to_linked_requests",
																															"added_by",
																															"added_time",
																															"has_attachments",
																															"last_updated_by",
																															"last_updated_time",
																															"mark_first_response",
																															"description",
																															"show_to_requester",
																															"request" })))	;
	/**
	 * Fields offered when the context is a note business-rule field update.
	 */
	private static final Set VALID_FIELDS_FOR_FIELD_UPDATE = Collections.unmodifiableSet(new HashSet(Arrays
			.asList(new String[] {"add_to_linked_requests","mark_first_response", "show_to_requester"	})));

	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		String forStr = inputData.getContextParam();
		// A null or unrecognized context falls through to the parent's default selection.
		if (forStr != null) {
			if (forStr.equals("note_business_rule.field_update")) {
				return VALID_FIELDS_FOR_FIELD_UPDATE.contains(field.getName());
			}
			if (forStr.equals("note_business_rule.criteria")||forStr.equals("note_custom_trigger.criteria")) {
				return VALID_FIELDS_FOR_CRITERIA.contains(field.getName());
			}
			
		}
		return super.includeFieldInMetainfo(field, inputData, parentInfo);
	}
	/**
	 * Always grants access, whatever the parent info or bean.
	 */
	public boolean isAuthorizedForNonLoginAttachment(AuthInfo parentInfo, EntityBeanObject parentBean, APIRequest apiRequest) {
		return true;
	}

	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
		String forStr =	apiRequest!=null&&apiRequest.inputData!=null?apiRequest.inputData.getContextParam():null;
		// In the criteria contexts, the added_by and last_updated_by hrefs are rebuilt so that
		// their input_data carries the same "for" value. Any existing input_data parameters are
		// kept, and a new object is started when there are none.
		if(forStr!=null&&(forStr.equals("note_business_rule.criteria")||forStr.equals("note_custom_trigger.criteria"))) {
			List<String> fieldsList = Arrays.asList(new String[]{"added_by","last_updated_by"});
			for (String key: fieldsList) {
				JSONObject fieldObject = metaInfo.optJSONObject("fields").optJSONObject(key);
				// JSONObject.NULL.equals also returns true for a plain null, so fields missing
				// from the metadata are skipped.
				if(!JSONObject.NULL.equals(fieldObject)) {
					String href = fieldObject.optString("href");
					if(href != null && !href.isEmpty()) {
						HashMap<String, Object>  paramsMap= WorkOrderAPIUtil.getInstance().getParamsMap(href);
						JSONObject inputData = paramsMap!=null&&paramsMap.containsKey("input_data")?(JSONObject)paramsMap.get("input_data"):new JSONObject();
						inputData.put("for", forStr);
						String urlWithoutInputData = WorkOrderAPIUtil.getInstance().getPathInfo(href);
						href = urlWithoutInputData+"?input_data="+inputData;
						fieldObject.put("href", href);
					}
				}
			}
		}
		return metaInfo;
	}
}
