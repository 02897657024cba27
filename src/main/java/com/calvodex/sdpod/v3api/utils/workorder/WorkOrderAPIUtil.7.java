package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.utils.JSONUtil;
import java.util.Iterator;
import org.json.JSONObject;

public class WorkOrderAPIUtil  {
	private static WorkOrderUtil woUtil	= null;

	public void handleTechOnLeave(EntityEvent event, WorkOrder woNewBean,
			WorkOrder woOldBean) throws Exception {
		Boolean isAdd = event.getType().equals(EventType.ADD) ? true : false;
		// On add, check only when a technician is set; on update, check only when the technician
		// or due-by time changed. String.valueOf makes two nulls compare equal.
		if((isAdd && woNewBean.getTechnicianID() != null) || 
				(!isAdd && (!String.valueOf(woOldBean.getTechnicianID()).equals(String.valueOf(woNewBean.getTechnicianID()))
				|| !String.valueOf(woOldBean.getDueByTime()).equals(String.valueOf(woNewBean.getDueByTime()))))){
			// Without a due-by time the leave check gets -1.
			Long crittime = woNewBean.getDueByTime() != null ? woNewBean.getDueByTime() : -1L;
			String backupTechBehav = woUtil.backupTechValue();
			// With the "CurrentTime" setting, leave is checked against now instead of the due-by
			// time, and the message text differs to match.
			if(backupTechBehav.equals("CurrentTime")) {
				crittime = System.currentTimeMillis();
			}
			if(woUtil.isTechOnLeave(woNewBean.getTechnicianID(), crittime)){
		        SDResourceBundle  resourceBundle =new SDResourceBundle(event.request.userId);
		        String msg = resourceBundle.getString("sdp.request.leave.pickup.infomsg");
		        if(backupTechBehav.equals("CurrentTime")) {
		        	msg =resourceBundle.getString("sdp.request.leave.pickup.infomsg.created");
		        }
				addWarningMessageToResponse( msg);
			}
		}
	}
	
	/**
	 * Returns true on the first changed or added UDF whose field group is "resources"; removed
	 * values on the old side are not considered.
	 */
	public Boolean isResourceModified(JSONObject woOldObj, JSONObject woNewObj) throws Exception{
		JSONObject oldValues = woOldObj.optJSONObject("udf_fields");
		JSONObject newValues = woNewObj.optJSONObject("udf_fields");
		JSONObject diffJSON = JSONUtil.getInstance().findDiffJSONObject(oldValues, newValues);
		if(diffJSON != null && diffJSON.has("new") && (diffJSON.getJSONObject("new") != JSONObject.NULL) && diffJSON.getJSONObject("new").length() > 0) {
			JSONObject newJSON = diffJSON.getJSONObject("new");
			Iterator resItr = newJSON.keys();
			while (resItr.hasNext()) {
				 String newKey = resItr.next().toString();
				 DynamicField fieldObj = (DynamicField)EntityFields.getFieldByName(APIContext.getAPIRequest().entity,newKey);
				 if("resources".equalsIgnoreCase(fieldObj.getFieldGroup())){
					 	return true;
				 }
			}
		}
		return false;
	}

	
	
	/**
	 * Nulls become empty strings, and only for tables the DataObject already contains.
	 */
	protected void handleNullValuesInDO(APIRequest apiRequest, DataObject woDO) throws Exception {
		if(woDO.containsTable("WorkOrderToDescription")) {
			String description = (String)woDO.getFirstValue("WorkOrderToDescription", "FULLDESCRIPTION");	
			if(description == null) {
				woDO.set("WorkOrderToDescription", "FULLDESCRIPTION", "");
			}
		}
		if(woDO.containsTable("RequestResolution")) {
			String resolution = (String)woDO.getFirstValue("RequestResolution", "RESOLUTION");	// No I18n
			if(resolution == null) {
				woDO.set("RequestResolution", "RESOLUTION", "");
			}
		}
		
		if(woDO.containsTable("WorkOrder")) {
			String short_description = (String)woDO.getFirstValue("WorkOrder", "DESCRIPTION");	
			if(short_description == null) {
				woDO.set("WorkOrder", "DESCRIPTION", "");
			}
		}
	}

}
