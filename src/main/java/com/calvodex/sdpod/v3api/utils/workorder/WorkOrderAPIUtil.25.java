package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.IntStream;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class WorkOrderAPIUtil {

	public JSONObject getDueByTimeHistoryLog(Long logId) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(new Table("DueByTimeLog","DueByTimeLog"));
		Column col = Column.getColumn("DueByTimeLog", "*");
		selectQuery.addSelectColumn(col);
		Column logIdCol = Column.getColumn("DueByTimeLog", "LOGID");
		Criteria crit = new Criteria(logIdCol, logId, 0);
		selectQuery.setCriteria(crit);
		DataObject dueByTimeLogDo = DataAccessUtil.getInstance().get(selectQuery);
		JSONObject response = new JSONObject();
		Row row = dueByTimeLogDo.getRow("DueByTimeLog");
		Long woId = (Long) row.getLong("WORKORDERID");
		boolean isTechnician = HdServiceDeskUtil.getInstance().isTechnicianInAPIContext();
		// Non-technicians get isAuthorized false, while a technician without access gets an empty
		// object.
		if(isTechnician) {
			boolean isAuthorized = WorkOrderUtil.getInstance().checkUserAccessPersmission(woId);
			if(isAuthorized) {
				JSONObject logData = new JSONObject(row.getString("LOGJSON"));
				String type = (String) row.getString("TYPE");
				String operation = (String) row.getString("OPERATION");
				// logData is reformatted by this call before it is placed in the response, so the
				// returned log holds readable times.
				String timeZoneCode = transformDueByTimeLog(logData,operation,type);
				Long versionId = (Long) row.getLong("VERSIONID");
				Long dueByTime = (Long) row.getLong("DUEBYTIME");
				response.put("operation", operation);
				response.put("type", type);
				response.put("log", logData);
				TimeZone calculationTimeZone = null;
				if(timeZoneCode!=null)
				{
					calculationTimeZone = TimeZone.getTimeZone(timeZoneCode);
					String due_time_calculationTimeZone = ServiceDeskUtil.getTimeAsString(dueByTime,"-",calculationTimeZone);
					response.put("duebytime_cal", due_time_calculationTimeZone);
				}
				TimeZone userTimeZone = ServiceDeskUtil.getUserTimeZoneFromCache(ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
				// duebytime_user is added only when haveSameCurrentOffset returns false, so the
				// response may hold one or both due-by strings.
				if(!haveSameCurrentOffset(userTimeZone,calculationTimeZone)){
					String due_time_user_based_TimeZone = ServiceDeskUtil.getTimeAsString(dueByTime,"-");
					response.put("duebytime_user", due_time_user_based_TimeZone);
				}
				// Override logs carry no operational-hour versions, so version data is fetched
				// only for calculated logs.
				if(versionId!=null && !logData.has("Override")) {
					response.put("versionid", getVersionOperationalData(versionId, logData));
				}
			}
		}else {
			response.put("isAuthorized", false);
		}
		return response;
	}



	/**
	 * Rewrites logData in place into display strings and returns the calculation time zone id.
	 * Override logs are left untouched and return null, so no calculation-zone time is produced
	 * for them.
	 */
	public String transformDueByTimeLog(JSONObject logData, String operation, String type) throws Exception {
		if(logData.has("Override")){
			return null;
		}
		JSONObject site_details = logData.getJSONObject("site_details");
		// The zone id is read and resolved before time_zone is overwritten with its display name.
		// Reading it afterwards would give a name, not an id.
		String timeZoneCode = site_details.getString("time_zone");
		TimeZone timeZone = TimeZone.getTimeZone(timeZoneCode);
		site_details.put("time_zone",getTimeZoneDisplayName(timeZoneCode));
		site_details.put("id",site_details.getLong("id"));
		if(operation.equals("unhold")){
			String key = null;
			// Only SLA and FR_SLA unhold logs carry an old due-by value; other types leave the log
			// unchanged here.
			if(type.equalsIgnoreCase("SLA"))
			{
				key = "old_duebyTime";
			}
			else if(type.equalsIgnoreCase("FR_SLA"))
			{
				key = "old_fr_duebyTime";
			}
			if(key!=null)
			{
				Long oldDueByTime = logData.getLong(key);
				String oldDueTimeInStr = ServiceDeskUtil.getTimeAsString(oldDueByTime,"-",timeZone);
				logData.put(key,oldDueTimeInStr);
			}
		}
		else {
			Long createdTime = logData.getLong("created_time");
			String dateTime = ServiceDeskUtil.getTimeAsString(createdTime,"-",timeZone);
			logData.put("created_time",dateTime);
			if("update".equals(operation)){
				Long sla_updated_time = logData.getLong("sla_updated_time");
				logData.put("sla_updated_time",ServiceDeskUtil.getTimeAsString(sla_updated_time,"-",timeZone));
			}
		}
		JSONArray day_data = logData.getJSONArray("day_wise_calculations");
		// Only update logs carrying new on-hold data need the remaining hours recomputed; all
		// others just get their dates formatted.
		if(operation.equals("update") && logData.has("new_onhold_daywise")){
			JSONObject newOnholdDayWise = logData.getJSONObject("new_onhold_daywise");
			Long slaTimeWithoutOnhold = logData.getLong("sla_time_without_onhold");
			transformLogForSLAUpdateWithOnHold(newOnholdDayWise, day_data, slaTimeWithoutOnhold, timeZone);
		}else {
			transformDateFields(day_data, timeZone);
		}
		return timeZoneCode;
	}

	public JSONObject getRequestMandatoryFields(WorkOrder woBean, Long woID, Long statusID) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		JSONObject statusMandatoryFields = new JSONObject();
		JSONArray mandatoryTaskIds = new JSONArray();
		JSONArray mandatoryChecklistIds = new JSONArray();
		JSONArray depends_on_requests = new JSONArray();
		JSONArray unClosedChildRequests =new JSONArray();
		JSONArray mandatoryFields = new JSONArray();
		JSONArray optionalFields = new JSONArray();
		JSONArray fieldsNotFilled = new JSONArray();
		JSONObject statusBean = null;
		Long templateID =null;
		if(statusID!=null){
			APIRequest forStatusAPIRequest  = SDPAPIUtil.invokeAPICall("status", statusID, EntityOperation.GET, null, null, null, true, apiRequest.userId, true, null);
			// A null status call leaves statusBean null, which falls through to the full closure
			// checks below.
			if(forStatusAPIRequest!=null) {
				if (!SDPAPIUtil.isAPICallSuccessfull(forStatusAPIRequest)) {
					// A failed status lookup is reported as error 4001 against status_id.
					throw new SDPAPIException(4001, "status_id");
				}
				statusBean = (JSONObject) forStatusAPIRequest.er.getData();
			}
		}
		if(woBean!=null){
			templateID = woBean.getTemplateID();
		}
		else{
			// Without a bean the template id must be present in the input JSON; getLong throws
			// when it is absent.
			templateID = APIContext.getAPIRequest().inputData.getInputJSON().getLong("template_id");
		}
		JSONObject templateJSON = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateID,HdServiceDeskUtil.getInstance().getUserIdFromAPIContext(),"edit");

		/**
		 * Check if mandatory fields, child requests and depends_on_requests are to be filled when the status is neither in progress nor cancelled
		 **/
		if(statusBean==null || (!statusBean.getBoolean("in_progress") && !"Cancelled".equals(statusBean.getString("internal_name")))){
			ArrayList closeMandatoryFields = getInstance().getCloseMandatoryFields();
			if(closeMandatoryFields!=null && !closeMandatoryFields.isEmpty())
			{
				for(int i =0;i<closeMandatoryFields.size();i++)
				{
					String mandField = (String)closeMandatoryFields.get(i);
					// These names are always listed. Any other field is listed only if the edit
					// template contains it.
					if(mandField.equalsIgnoreCase("resolution") || mandField.equalsIgnoreCase("tasks") || mandField.equalsIgnoreCase("worklog") || mandField.equalsIgnoreCase("depends_on_requests") || mandField.equalsIgnoreCase("checklists")){
						mandatoryFields.put(mandField);
					}else {
						if(mandField.startsWith("udf_fields")) {
							// replaceFirst takes a regex, so "udf_fields.udf_sline_1" becomes
							// "udf_sline_1".
							mandField = mandField.replaceFirst("udf_fields.", "");
						}
						if(templateJSON.has(mandField)){
							mandatoryFields.put(mandField);
						}
					}
				}
			}

			if(woBean!=null) {
				ArrayList fieldsToBeFilled = new ArrayList();
				WorkOrderValidationUtil.getInstance().checkClosability(woBean, fieldsToBeFilled, EventType.UPDATE);
				for(int i =0;i<fieldsToBeFilled.size();i++)
				{
					if(fieldsToBeFilled.get(i).equals("tasks"))
					{
						WorkOrderTransientObject woTransObject = getInstance().getWOTransientObjFromAPIRequest(apiRequest);
						ArrayList taskIds = woTransObject.getMandatoryTaskIds();
						mandatoryTaskIds = getInstance().getJSONArrayFromList(taskIds);
						fieldsNotFilled.put("tasks");
					}
					else if (fieldsToBeFilled.get(i).equals("checklists"))
					{
						WorkOrderTransientObject woTransObject = getInstance().getWOTransientObjFromAPIRequest(apiRequest);
						ArrayList checklistIds = woTransObject.getMandatoryChecklistIds();
						mandatoryChecklistIds = getInstance().getJSONArrayFromList(checklistIds);
						fieldsNotFilled.put("checklists");
					}
					else {
						fieldsNotFilled.put(fieldsToBeFilled.get(i));
					}

				}

				String closeDependentRequests = GlobalConfigUtil.getInstance().getGlobalConfigValue("CloseDependentRequests","RequestFeatures");
				if("true".equalsIgnoreCase(closeDependentRequests))
				{
					Boolean hasDepedencyRequests = woBean.getHasDependency();
					if(hasDepedencyRequests)
					{
						ArrayList<Long> dependsOnRequests = RequestDependencyUtil.getInstance().getDependsOnRequestIds(APIContext.getAPIRequest().entityId);
						Boolean isDependencyRequestsClosed	= getInstance().checkDependencyRequestStatus(dependsOnRequests,depends_on_requests);
						if(!isDependencyRequestsClosed)
						{
							fieldsNotFilled.put("depends_on_requests");
						}
					}
					// depends_on_requests is listed as mandatory whenever the setting is on, even
					// when the request has no dependencies.
					mandatoryFields.put("depends_on_requests");
				}

				String restrictParentClosureIfChildPending = GlobalConfigUtil.getInstance().getGlobalConfigValue("RestrictParentClosureIfChildPending","RequestFeatures");
				if("true".equalsIgnoreCase(restrictParentClosureIfChildPending))
				{
					unClosedChildRequests = getUnclosedChildRequests(woID);
					if(!unClosedChildRequests.isEmpty())
					{
						fieldsNotFilled.put("child_requests");
					}
					// child_requests is likewise listed whenever the setting is on; it is added to
					// to_be_filled only if a child is still pending.
					mandatoryFields.put("child_requests");
				}
			}

		}
		statusMandatoryFields.put("to_be_filled",fieldsNotFilled);
		statusMandatoryFields.put("tasks",mandatoryTaskIds);
		statusMandatoryFields.put("checklists",mandatoryChecklistIds);
		statusMandatoryFields.put("depends_on_requests",depends_on_requests);
		statusMandatoryFields.put("fields",mandatoryFields);
		statusMandatoryFields.put("optional_fields",optionalFields);
		statusMandatoryFields.put("child_requests",unClosedChildRequests);
		return statusMandatoryFields;
	}

	/** Returns true when parent closure is not restricted or no child request is pending */
	public boolean isChildRequestsCompleted(Long woId) throws Exception {
		String restrictParentClosureIfChildPending = GlobalConfigUtil.getInstance().getGlobalConfigValue("RestrictParentClosureIfChildPending","RequestFeatures");
		if(!"true".equalsIgnoreCase(restrictParentClosureIfChildPending))
		{
			return true;
		}
		JSONArray unclosedChildRequestList = getUnclosedChildRequests(woId);
		return unclosedChildRequestList.isEmpty();
	}

	/** Utility to fetch child requests that are still in a pending state */
	public JSONArray getUnclosedChildRequests(Long woId) throws Exception {
		JSONArray unclosedChildRequestList = new JSONArray();
		// A null id yields an empty array, which isChildRequestsCompleted treats as completed.
		if(woId==null){
			return unclosedChildRequestList;
		}
		JSONObject associationData = AssociationUtil.getInstance().getAssociationData(Entity.getByName("request"), woId, "associate_child_requests");
		JSONArray requestsAssociationData = associationData.getJSONArray("associate_child_requests");

		for (int i = 0; i < requestsAssociationData.length(); i++) {

			JSONObject associationObj = requestsAssociationData.getJSONObject(i);
			// Entries lacking a destination, id or status are skipped rather than counted as
			// pending.
			if(associationObj.has("destination")){
				JSONObject requestObj = associationObj.getJSONObject("destination");
				if(requestObj.has("id") && requestObj.has("status")){
					Long requestId =requestObj.getLong("id");
					JSONObject statusObj = requestObj.getJSONObject("status");
					Long statusID = statusObj.getLong("id");
					// The helpdesk and skip-validation thread-locals are switched to the child's
					// portal for the pending check. The finally block restores the caller's values
					// even when the lookup throws.
					Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
					Boolean skipUserValidation = MDHThreadLocal.skipUserValidation();
					try {
						Long entityPortalId = MDHSettings.getInstance().getHelpdeskId(requestId);
						MDHThreadLocal.setHelpdeskId(entityPortalId);
						MDHThreadLocal.setUserSkipValidation(true);
						if(HdServiceDeskUtil.getInstance().getIsPending(statusID)){
							unclosedChildRequestList.put(new JSONObject().put("id", requestId));
						}
					} finally {
						MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
						MDHThreadLocal.setUserSkipValidation(skipUserValidation);
					}
				}
			}
		}
		return unclosedChildRequestList;
	}

	/** Utility to transform epochtime to readable date format */
	public void transformDateFields(JSONArray day_data, TimeZone timeZone) throws Exception
	{
		// Current_day is replaced by its date string, so the original epoch is kept under
		// current_day_epoch.
		for(int i=0;i<day_data.length();i++){
			JSONObject currentDayData = day_data.getJSONObject(i);
			Long currentDayEpoch = currentDayData.getLong("Current_day");
			String dateCurrentDay = ServiceDeskUtil.getDateAsString(currentDayEpoch,"-",timeZone);
			currentDayData.put("Current_day",dateCurrentDay);
			currentDayData.put("current_day_epoch",currentDayEpoch);

		}
	}

	/** To fetch operational hour details for the saved version id **/
	public JSONObject getVersionOperationalData(Long versionId, JSONObject logData) throws Exception
	{
		JSONObject opData = new JSONObject();
		JSONArray soh = new JSONArray();
		JSONArray versionIds = logData.getJSONArray("special_operational_hour_versionIds");
		versionIds.put(versionId);
		// The array is built after the saved version id is appended, so the query fetches the
		// special versions plus the saved version in one pass.
		long[] criteriaArray = IntStream.range(0, versionIds.length()).mapToLong(versionIds::getLong).toArray();
		versionIds.put(versionId);
		SelectQuery versionQuery = new SelectQueryImpl(new Table("OperationalHourVersions","OperationalHourVersions"));
		Column versionIdCol = Column.getColumn("OperationalHourVersions", "*");
		versionQuery.addSelectColumn(versionIdCol);
		Column col = Column.getColumn("OperationalHourVersions", "VERSIONID");
		Criteria oHIdCriteria = new Criteria(col,criteriaArray, 8);
		versionQuery.setCriteria(oHIdCriteria);
		DataObject versionDo = DataAccessUtil.getInstance().get(versionQuery);
		if(versionDo.containsTable("OperationalHourVersions"))
		{
			Iterator itr = versionDo.getRows("OperationalHourVersions");
			while(itr.hasNext()){
				Row row = (Row) itr.next();
				JSONObject oh = new JSONObject();
				// The current version is read live through an internal GET as the system user with
				// authorization skipped. Older versions are read from the VERSION_JSON snapshot
				// stored with the row.
				if(row.getBoolean("IS_CURRENT_VERSION"))
				{
					Long opHourId = (Long) row.getLong("OPERATIONALHOURSDEFID");
					InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("operational_hour"),opHourId)
							.setUserId(ServiceDeskUtil.getInstance().getSystemUser())
							.setSkipAuthorization(true)
							.setSkipBasicValidation(true)
							.setFromClient(false)
							.setTransientObj(null)
							.buildAndInvoke();
					if(result.isAPICallSuccessfull())
					{
						oh = (EntityBeanObject) result.getOutputData();
					}
				}
				else
				{
					oh = new JSONObject(row.getString("VERSION_JSON")) ;
				}

				oh = transformOperationalHours(oh);
				// Only one regular operational hour is kept; if several rows are non-special, the
				// last one read wins.
				if(!oh.getBoolean("is_special")){
					opData.put("operational_hour",oh);
				}else {
					soh.put(oh);
				}
			}
		}
		opData.put("special_operational_hour",soh);
		return opData;
	}

	/**
	 * Rebuilds the remaining-hours chain for an SLA update that added on-hold time. Non-working
	 * days only get their dates formatted and never change the running totals. Example: with
	 * 10:00:00 left, a first working day of 08:00:00 with 02:00:00 on hold ends with 06:00:00
	 * available, so the next working day shows 04:00:00 remaining.
	 */
	public void transformLogForSLAUpdateWithOnHold(JSONObject newOnholdDaywise, JSONArray dayWiseCalculations, long firstRemainingHoursInMilliSeconds, TimeZone timeZone) throws Exception
	{
		// On-hold entries are keyed by their formatted date in the calculation zone, so a day
		// entry matches by calendar day, not by exact epoch. If two epoch keys fall on the same
		// date, the later one in key order overwrites the earlier.
		Map<String, String> onHoldDates = new HashMap<String, String>();
		for (String epochKey : newOnholdDaywise.keySet()) {
			String date = ServiceDeskUtil.getDateAsString(Long.valueOf(epochKey), "-",timeZone);
			onHoldDates.put(date, newOnholdDaywise.getString(epochKey));
		}
		Duration prevRemainingHours = null;
		Duration prevAvailableHours = null;
		boolean isFirstRemainingHourSet = false;
		for (int i = 0; i < dayWiseCalculations.length(); i++) {
			JSONObject currentDayData = dayWiseCalculations.getJSONObject(i);
			// The key's presence alone marks a non-working day, whatever its value.
			boolean is_non_working = currentDayData.has("is_non_working");
			Long currentDayEpoch = currentDayData.getLong("Current_day");
			String dateCurrentDay = ServiceDeskUtil.getDateAsString(currentDayEpoch,"-",timeZone);
			currentDayData.put("Current_day",dateCurrentDay);
			currentDayData.put("current_day_epoch",currentDayEpoch);
			if(!is_non_working)
			{
				Duration availableHours = null;
				Duration remainingHours;
				// Only the first working day starts from the SLA time without on-hold. Every later
				// day subtracts the previous working day's available hours after its stop time was
				// taken off.
				if(!isFirstRemainingHourSet)
				{
					remainingHours = convertLongToDuration(firstRemainingHoursInMilliSeconds);
					isFirstRemainingHourSet = true;
				}
				else
				{
					if(prevAvailableHours!=null)
					{
						remainingHours = prevRemainingHours.minus(prevAvailableHours);
					}
					else
					{
						// A previous day with no parsed available hours passes its remaining hours
						// on unchanged.
						remainingHours = prevRemainingHours;
					}
				}
				currentDayData.put("Remaining_hours", formatDuration(remainingHours));
				prevRemainingHours = remainingHours;
				availableHours = parseDuration(currentDayData.getString("Available_hours"));
				String currentDate = ServiceDeskUtil.getDateAsString(currentDayEpoch,"-",timeZone);
				if(onHoldDates.containsKey(currentDate)){
					Duration stopTime = parseDuration(onHoldDates.get(currentDate));
					currentDayData.put("stop_time", formatDuration(stopTime));
					if(availableHours!=null)
					{
						availableHours = availableHours.minus(stopTime);
					}
				}
				if(availableHours!=null)
				{
					prevAvailableHours = availableHours;
					currentDayData.put("Available_hours",formatDuration(availableHours));
				}
			}
		}

	}
	/**
	 * Hours are not wrapped at 24, so 26 hours formats as "26:00:00".
	 */
	public String formatDuration(Duration duration) {
		long hours = duration.toHours();
		long minutes = duration.toMinutes() % 60;
		long seconds = duration.getSeconds() % 60;

		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}

	/**
	 * Expects exactly three colon-separated numbers, e.g. "08:30:00" becomes 8h30m. Fewer parts
	 * throw an index error, and non-numeric parts throw NumberFormatException.
	 */
	public Duration parseDuration(String timeString) {
		String[] timeParts = timeString.split(":");
		int hours = Integer.parseInt(timeParts[0]);
		int minutes = Integer.parseInt(timeParts[1]);
		int seconds = Integer.parseInt(timeParts[2]);
		return Duration.ofHours(hours).plusMinutes(minutes).plusSeconds(seconds);
	}

	/**
	 * The value is taken as a length in milliseconds, so 36000000 gives 10 hours.
	 */
	public Duration convertLongToDuration(long epochMillis) {
		return Duration.ofMillis(epochMillis);
	}

	/** To transform operational hour data to remove the array of days and have it into object based on the day name **/
	public JSONObject transformOperationalHours(JSONObject operationalHourData){
		JSONObject transformedDaysOfOperation = new JSONObject();
		JSONArray daysOfOperationArray = operationalHourData.getJSONArray("days");
		for (int i = 0; i < daysOfOperationArray.length(); i++) {
			JSONObject dayEntry = daysOfOperationArray.getJSONObject(i);
			String weekDay = dayEntry.getString("week_day");
			transformedDaysOfOperation.put(weekDay, new JSONObject()
							.put("hours", dayEntry.optJSONObject("hours") != null ? dayEntry.getJSONObject("hours") : new JSONObject())
							.put("is_working", dayEntry.getBoolean("is_working"))
			);
		}
		operationalHourData.put("transformed_days_of_operation", transformedDaysOfOperation);
		operationalHourData.remove("days");
		return operationalHourData;
	}
}
