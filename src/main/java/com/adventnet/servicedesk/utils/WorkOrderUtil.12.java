package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Request helpers: SLA due-by recomputation on update, keeping group and technician consistent,
 * and system log entries for deletion.
 */
public class WorkOrderUtil {

	private HdServiceDeskUtil sdUtil = null;
	private static Logger logger = Logger.getLogger(WorkOrderUtil.class
			.getName());
	
	/**
	 * Recomputes the resolution and first response due-by times of a request on update,
	 * honouring manual overrides from the form, and updates the overdue flags accordingly.
	 *
	 * @return true when the resolution due-by time moved outside the day of the old due-by time.
	 */
	public Boolean handleSLACalculations(DataObject woDO, Row woRow, Row wosRow, WorkOrderForm updateForm, Long dueByTime_Old, Long frDueByTime_Old, Boolean isSiteChanged, Long oldSiteID, Long requestSite, Long oldGroupId, Long newGroupId, Boolean isBulkEdit,Boolean templateTypeChanged) throws Exception {
	Boolean isDueByTimeChanged = false;
    Long dueByTimeStr_long = 0L;
    Long frDueByTimeStr_long = 0L;
    String dueByTimeStr = updateForm.getDueByDate();
    String frDueByTimeStr = updateForm.getFrDueByDate();
    Long slaID_Old = (Long)woRow.get("SLAID");
    Long OhID_Old = (Long)woRow.get("APPLIED_OPERATIONAL_HOURS");
    // getSLAID works on a copy so that woDO is only changed through the selective writes below.
    // The new SLA values are read from the copy.
    DataObject woDOCloned = (DataObject) woDO.clone();
    boolean canCalculateDueByTime = isSiteChanged || canRecalculateSLA(oldSiteID,requestSite,oldGroupId,newGroupId,OhID_Old) || templateTypeChanged;
    woDOCloned = getSLAID(woDOCloned, canCalculateDueByTime, "update");
    Row woCRowNew = woDOCloned.getFirstRow("WorkOrder");
    Long dueByTime_New = (Long)woCRowNew.get("DUEBYTIME");
    Long frDueByTime_New = (Long)woCRowNew.get("FR_DUETIME");
    Long slaID_New = (Long)woCRowNew.get("SLAID");
    Long slaTime_New = (Long)woCRowNew.get("ACTUAL_SLA_RESOLUTION_TIME");
    Long slaResTime_New = (Long)woCRowNew.get("ACTUAL_SLA_RESPONSE_TIME");
    Long ohId_New = (Long)woCRowNew.get("APPLIED_OPERATIONAL_HOURS");
    boolean isOHIdChanged=false;
    // Null-aware comparison: a change to or from no operational hours also counts as changed.
    if((OhID_Old == null && ohId_New != null)||(OhID_Old != null && ohId_New == null)||(OhID_Old != null && ohId_New != null && OhID_Old.intValue() != ohId_New.intValue())){
        isOHIdChanged=true;
    }
    
        
    if (!isBulkEdit) {
                    if (dueByTimeStr != null && !dueByTimeStr.equals("")) {
                        dueByTimeStr_long = new Long(DateTime.dateInLong(dueByTimeStr));
                    }
                    if (frDueByTimeStr != null && !frDueByTimeStr.equals("")) {
                        frDueByTimeStr_long = new Long(DateTime.dateInLong(frDueByTimeStr));
                    }
                }
    Long dueByTime =null;

                Calendar cal = Calendar.getInstance();
                // dueByTime_Old must not be null, since it is unboxed here and compared again
                // below. The day window uses the server's default time zone.
                cal.setTimeInMillis(dueByTime_Old);
                int date = cal.get(Calendar.DATE);
                int month = cal.get(Calendar.MONTH);
                int year = cal.get(Calendar.YEAR);
                
                // Builds the calendar day of the old resolution due-by. For example, an old value
                // of 10 Mar 14:30 gives dayStart 10 Mar 00:00:00 and dayEnd 10 Mar 23:59:59. The
                // millisecond field is not cleared, so every later comparison divides by 1000 to
                // compare whole seconds.
                GregorianCalendar gcal = new GregorianCalendar();
                gcal.set(year, month, date, 0, 0, 0);
                Long dayStart = new Long (gcal.getTimeInMillis());
                gcal.set(year, month, date, 23, 59, 59);
                Long dayEnd = new Long (gcal.getTimeInMillis());

                // Form values are compared at minute precision. When getDueByDate and
                // getDueByDateChanged render to the same minute, checkDueBytime turns false and
                // the typed value is not applied as an override.
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, HH:mm");
		boolean checkDueBytime = true;
		boolean checkFrDueBytime = true;

		// Both values must be plain millisecond strings, otherwise parseLong throws out of this
		// method. If either value is missing, checkDueBytime stays true.
		if (updateForm.getDueByDate() != null && !("").equals(updateForm.getDueByDate()) && updateForm.getDueByDateChanged() != null && !("").equals(updateForm.getDueByDateChanged())) {
			Long dueByTimeForm = Long.parseLong(updateForm.getDueByDate());
			Long dueByTime_Changed = Long.parseLong(updateForm.getDueByDateChanged());
			
			String dueByTimeForm_Date = sdf.format(dueByTimeForm);
			String dueByTime_Changed_Date = sdf.format(dueByTime_Changed);
			
			if(!(dueByTimeForm_Date).equals(dueByTime_Changed_Date))
			{
				checkDueBytime =  true;
			}
			else {
				checkDueBytime = false;
			}
		}
		if (updateForm.getFrDueByDate() != null && !("").equals(updateForm.getFrDueByDate()) && updateForm.getFrDueByDateChanged() != null && !("").equals(updateForm.getFrDueByDateChanged())) {
			Long frDueByTimeForm = Long.parseLong(updateForm.getFrDueByDate());			
			Long frDueByTime_Changed = Long.parseLong(updateForm.getFrDueByDateChanged());
			
			String frDueByTimeForm_Date = sdf.format(frDueByTimeForm);
			String frDueByTime_Changed_Date = sdf.format(frDueByTime_Changed);
			
			if(!(frDueByTimeForm_Date).equals(frDueByTime_Changed_Date))
			{
				checkFrDueBytime = true;
			}
			else {
				checkFrDueBytime = false;
			}
		}

                Long frDueByTime = null;
                if (!isBulkEdit) {
                    // Resolution due-by is chosen in this priority order: a manual form value,
                    // then an SLA change, then a recalculation trigger, then the old value. A form
                    // value that matches the old one to the second is not treated as an override.
                    if ((dueByTimeStr_long != 0L) && ((dueByTimeStr_long/1000L) != (dueByTime_Old/1000L)) && checkDueBytime) {
                        dueByTime = dueByTimeStr_long;
                        // Records the override in the due-by log carried by the current API
                        // request. A failure here is only logged, and the override still applies.
                        addDataForOverride(dueByTime,"SLA");
                        // A new value on or before the first second of the old day, or on or after
                        // its last second, counts as a day change. Exactly midnight of the old day
                        // therefore reports true.
                        if ((dueByTimeStr_long / 1000L) <= (dayStart / 1000L) || (dueByTimeStr_long / 1000L) >= (dayEnd / 1000L)) {
                            isDueByTimeChanged = true;
                        }
                    }
                    else if ((slaID_Old == null && slaID_New != null) || (slaID_Old != null && slaID_New == null) || (slaID_Old != null && slaID_New != null && slaID_Old.intValue() != slaID_New.intValue())){
                        dueByTime = dueByTime_New;
                        if ((dueByTime_New / 1000L) <= (dayStart / 1000L) || (dueByTime_New / 1000L) >= (dayEnd / 1000L)) {
                            isDueByTimeChanged = true;
                        }
                    }
                    else if(isSiteChanged || canRecalculateSLA(oldSiteID,requestSite,oldGroupId,newGroupId,OhID_Old) || templateTypeChanged){
                         dueByTime = dueByTime_New;
                    }    
                    else{
                        dueByTime = dueByTime_Old;
                    }
                    // First response follows the same priority, but an SLA change and a
                    // recalculation trigger share one branch. It never sets isDueByTimeChanged.
                    if (frDueByTimeStr_long != 0L && ((frDueByTimeStr_long / 1000L) != (frDueByTime_Old / 1000L)) && checkFrDueBytime) {
                        frDueByTime = frDueByTimeStr_long;
                        addDataForOverride(frDueByTime,"FR_SLA");
                    }
                    else if (isSiteChanged || canRecalculateSLA(oldSiteID,requestSite,oldGroupId,newGroupId,OhID_Old) || templateTypeChanged || ((slaID_Old == null && slaID_New != null) || (slaID_Old != null && slaID_New == null) || (slaID_Old != null && slaID_New != null && slaID_Old.intValue() != slaID_New.intValue()))) {
                        frDueByTime = frDueByTime_New;
                    } else {
                        frDueByTime = frDueByTime_Old;
                    }
                } else {
                    // In bulk edit, form values are ignored. An SLA or operational hours change
                    // takes the new values and always reports a changed due-by, without the
                    // day-window test.
                    if ((slaID_Old == null && slaID_New != null) || (slaID_Old != null && slaID_New == null) || (slaID_Old != null && slaID_New != null && slaID_Old.intValue() != slaID_New.intValue()) || isOHIdChanged) {
                        dueByTime = dueByTime_New;
                        frDueByTime = frDueByTime_New;
                        isDueByTimeChanged = true;
                    }else if(isSiteChanged || canRecalculateSLA(oldSiteID,requestSite,oldGroupId,newGroupId,OhID_Old) || templateTypeChanged){
                        dueByTime = dueByTime_New;
                        frDueByTime = frDueByTime_New;
                    }   
                    else {
                        dueByTime = dueByTime_Old;
                        frDueByTime = frDueByTime_Old;
                    }
                }
                // Overdue flags are recomputed only when the resolution due-by actually differs
                // from the old value.
                if (  (dueByTime !=null) && (dueByTime.longValue()!= dueByTime_Old.longValue())) {
                    woRow.set("DUEBYTIME", dueByTime);
                    boolean isOverdue = false;
                    Long resolvedTime = (Long)woRow.get("RESOLVEDTIME");
                    // Overdue only applies when the due time is positive and already past. A
                    // resolution time after or equal to the due time counts as a violation. Zero,
                    // negative or future due times clear the overdue, escalation and violator
                    // fields.
                    if(dueByTime <= System.currentTimeMillis() && dueByTime > 0L ) {
                        if (resolvedTime != null && resolvedTime != 0) {
                            if (dueByTime > resolvedTime) {
                                wosRow.set("ISOVERDUE", Boolean.FALSE);
                                wosRow.set("SLAVIOLATEDTECHNICIAN", null);
                                wosRow.set("SLAVIOLATEDGROUP", null);
                            } else {
                                if(dueByTime>0) {
                                    wosRow.set("ISOVERDUE", Boolean.TRUE);
                                    Long ownerid = (Long)wosRow.get("OWNERID");
                                    wosRow.set("SLAVIOLATEDTECHNICIAN", ownerid);
                                    Row row = woDO.getRow("WorkOrder_Queue");
                                    Long queueid = null;
                                    if (row != null) {
                                        queueid = (Long) row.get("QUEUEID");
                                    }
                                    wosRow.set("SLAVIOLATEDGROUP", queueid);
                                    // Each violation writes a history entry as the system user.
                                    addWOHistory(ServiceDeskUtil.getInstance().getSystemUser(), (Long)wosRow.get("WORKORDERID"), "SLA_VIOLATION");
                                    isOverdue = true;
                                }
                            }
                        } else {
                            if(dueByTime>0) {
                                wosRow.set("ISOVERDUE", Boolean.TRUE);
                                Long ownerid = (Long)wosRow.get("OWNERID");
                                wosRow.set("SLAVIOLATEDTECHNICIAN", ownerid);
                                Row row = woDO.getRow("WorkOrder_Queue");
                                Long queueid = null;
                                if (row != null) {
                                    queueid = (Long) row.get("QUEUEID");
                                }
                                wosRow.set("SLAVIOLATEDGROUP", queueid);
                                addWOHistory(ServiceDeskUtil.getInstance().getSystemUser(), (Long)wosRow.get("WORKORDERID"), "SLA_VIOLATION");
                                isOverdue = true;
                            }
                        }
                    } else {
                        wosRow.set("ISOVERDUE", Boolean.FALSE);
                        wosRow.set("ISESCALATED", Boolean.FALSE);
                        wosRow.set("SLAVIOLATEDTECHNICIAN", null);
                        wosRow.set("SLAVIOLATEDGROUP", null);
                    }

                    woDO.updateRow(wosRow);
                    woDO.updateRow(woRow);
                    // Uses the status held before this update. On-hold time is adjusted only when
                    // that status both stops the clock and is pending.
                    Long old_status_id = (Long)wosRow.getOriginalValue("STATUSID");
                    if (sdUtil.getStatusStopClock(old_status_id) && sdUtil.getIsPending(old_status_id)) {
                        handleOnHoldTimeForSlaChange((Long)woRow.get("WORKORDERID"), isOverdue);
                    }
                }
                if ((frDueByTime!=null) && (frDueByTime.longValue() != frDueByTime_Old.longValue())) {
                    woRow.set("FR_DUETIME", frDueByTime);
                    // Writes back the resolution due-by chosen above, even when only the first
                    // response due-by changed.
                    woRow.set("DUEBYTIME", dueByTime);
                    Long respondedTime = (Long)woRow.get("RESPONDEDTIME");
                    Long resolvedTime = (Long)woRow.get("RESOLVEDTIME");
                    // respondedTime and resolvedTime are unboxed here and must not be null. First
                    // response is overdue when the response came after it, or when nothing is
                    // responded or resolved and it has passed, or when the request was resolved
                    // without a response after it. A non-positive first response due-by is never
                    // overdue.
                    if (frDueByTime > 0L && (frDueByTime < respondedTime 
                            || (respondedTime <= 0L && resolvedTime <= 0L && (frDueByTime < System.currentTimeMillis())) 
                            || ((respondedTime <= 0L) && frDueByTime < resolvedTime) )) {
                        wosRow.set("IS_FR_OVERDUE", Boolean.TRUE);
                        Long ownerid = (Long)wosRow.get("OWNERID");
                        wosRow.set("FRSLAVIOLATEDTECHNICIAN", ownerid);
                        Row row = woDO.getRow("WorkOrder_Queue");
                        Long queueid = null;
                        if (row != null) {
                            queueid = (Long) row.get("QUEUEID");
                        }
                        wosRow.set("FRSLAVIOLATEDGROUP", queueid);
                        addWOHistory(ServiceDeskUtil.getInstance().getSystemUser(), (Long)wosRow.get("WORKORDERID"), "FR_SLA_VIOLATION");
                    } else {
                        wosRow.set("IS_FR_OVERDUE", Boolean.FALSE);
                        wosRow.set("FRSLAVIOLATEDTECHNICIAN", null);
                        wosRow.set("FRSLAVIOLATEDGROUP", null);
                    }
                    woDO.updateRow(wosRow);
                    woDO.updateRow(woRow);
                }

                // The SLA id and its actual resolution and response times are copied only when the
                // SLA itself changed.
                if ((slaID_Old == null && slaID_New != null) || (slaID_Old != null && slaID_New == null) || (slaID_Old != null && slaID_New != null && slaID_Old.intValue() != slaID_New.intValue())) {
                    woRow.set("SLAID", slaID_New);
                    woRow.set("ACTUAL_SLA_RESOLUTION_TIME", slaTime_New);
                    woRow.set("ACTUAL_SLA_RESPONSE_TIME", slaResTime_New);
                    woDO.updateRow(woRow);
                }
                if(isOHIdChanged){
                    woRow.set("APPLIED_OPERATIONAL_HOURS", ohId_New);
                    woDO.updateRow(woRow);
                    // Marks the operational hours change on the transient object of the API
                    // request currently in context.
                    APIRequest apiRequest = APIContext.getAPIRequest();
                    WorkOrderTransientObject woTrans = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
                    woTrans.setIsOhIdChanged(true);
                }
                return isDueByTimeChanged;
        }
	
	/**
	 * Builds a DueByTimeLog row marked as an override, with operation "update". Exceptions are
	 * logged and swallowed.
	 */
	private void addDataForOverride(Long dueByTime, String type){
            try {
                DataObject logDueByTimeObj = DataAccessUtil.getInstance().constructDataObject();
                Row dueRow=new Row("DueByTimeLog");
                JSONObject dueByTimeLog = new JSONObject();
                dueByTimeLog.put("Override",true);
                dueRow.set("LOGJSON",dueByTimeLog);
                dueRow.set("DUEBYTIME",dueByTime);
                dueRow.set("TYPE",type);
                dueRow.set("OPERATION","update");
                logDueByTimeObj.addRow(dueRow);
                WorkOrderAPIUtil.getInstance().setDueByTimeLogToTrans(logDueByTimeObj);
            } catch (Exception e) {
                logger.log(Level.SEVERE,"Error in addDataForOverride", e);
                e.printStackTrace();
            }
        }
        /**
         * Keys are the changed column names, each mapped to the constant "PREV_VALUE", so repeated
         * columns collapse to one entry. An empty history gives empty properties, and an error
         * returns whatever was collected so far.
         */
        private Properties getModifiedProperties(DataObject historyDO) {
		Properties modProps = new Properties();
		try {
			if ( historyDO.isEmpty() ) {
				return modProps;
			}
			Iterator histItr = historyDO.getRows("WorkOrderHistoryDiff");
			while ( histItr.hasNext() ) {
				Row histDiffRow = (Row) histItr.next();
				modProps.put(histDiffRow.get("COLUMNNAME"), "PREV_VALUE");
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception when getting modified properties from history object");
		}
		return modProps;
	}

	
	/**
	 * Returns null rather than an empty list when the technician has no QueueDefinition rows or
	 * the lookup fails. Callers treat null as belonging to no group.
	 */
	public ArrayList getGroupListForTechnician(Long technicianID) {

		try {
			ArrayList groupList = new ArrayList();
			DataObject techQ = QueueUtil.getInstance().getTechnicianQueueDO(
					technicianID);
			Iterator rows = null;
			if (techQ.containsTable("QueueDefinition")) {
				rows = techQ.getRows("QueueDefinition");
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					groupList.add((Long) row.get("QUEUEID"));
				}
				logger.log(Level.FINE,"---->>>>> Technician belongs to {0}",groupList);
			} else {
				logger.log(Level.FINE,
						"---->>>>> Technician does not belong to any group. groupList is NULL");
				groupList = null;
			}
			return groupList;
		} catch (Exception gglft) {
			logger
					.log(
							Level.SEVERE,
							"Exception occured while getting the group list for technician",
							gglft);
		}
		return null;
	}
/**
	 * Checks whether the UserName exists for the UserID given if no adds a new user with that name
	 *
	 * 
	 * @param userID  - The User ID of the user
	 * @param userName  - The Name of the User
	 * @return Returns User ID.
	 *
	 */
	public String checkForUser(Long userID, String userName) {
		String userIDStr = null;
		try {
			String name = sdUtil.getUserName(userID);
			// An id whose name matches is kept. Otherwise the name is looked up, and a new user of
			// type "request" is created if none exists. Returns null when creation or lookup
			// fails.
			if (name != null && name.equals(userName)) {
				userIDStr = userID.toString();
			} else {
				Long id = sdUtil.getUserID(userName);
				if (id == null) {
					id = sdUtil.addNewUser(userName, "request");
					if (id != null) {
						userIDStr = id.toString();
					}
				} else {
					userIDStr = id.toString();
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while checkForUser ", e);
		}
		return userIDStr;
	}
	/**
	 * The technician string must parse as a Long, otherwise the exception is logged and rethrown.
	 * The request's group is removed when the technician is not a member. Because a failed group
	 * lookup also yields null, such a failure removes the group too.
	 */
	public boolean checkGroupOnTechChange(DataObject woDO, String technician)
			throws Exception {
		logger.log(Level.FINE, "checking group for Technician change");
		Row gRow = null;
		boolean queueDeleted = false;
		try {
			ArrayList techGroups = getGroupListForTechnician(new Long(
					technician));

			Long groupID = null;
			if (woDO.containsTable("WorkOrder_Queue")) {
				// Only the first WorkOrder_Queue row is checked.
				gRow = woDO.getFirstRow("WorkOrder_Queue");
				groupID = (Long) gRow.get("QUEUEID");
			}
			logger.log(Level.FINE,
					"---->>>>> qroupID is {0}", groupID);
			if (groupID != null) {
				logger.log(Level.FINE,
						"---->>>>> Technician groupList is {0}", techGroups);
				if (techGroups != null) {
					if (techGroups.contains(groupID)) {
						logger.log(Level.FINE,
								"---->>>>> workorder group matches with technician group ");
					} else {
						woDO.deleteRow(gRow);
						queueDeleted = true;
						logger
								.log(
										Level.INFO,
										"checkGroupOnTechChange >>> did not find a match with workorder group. removing workorder group");
					}
				} else {
					woDO.deleteRow(gRow);
					queueDeleted = true;
					logger
							.log(
									Level.INFO,
									"checkGroupOnTechChange >>>  removing workorder group. technician does not belong to any group");
				}
			} else {
				logger.log(Level.FINE,
						"---->>>>> Workorder group is already null");
			}
			return queueDeleted;
		} catch (Exception cgotc) {
			logger.log(Level.SEVERE,
					"Exception occured while checking group on tech change.",
					cgotc);
			throw cgotc;
		}
	}
	
	/**
	 * When the old technician is not in the new group, the owner is cleared and ASSIGNEDTIME is
	 * reset to 0. The row is updated even when nothing changed. Nothing happens without an old
	 * technician.
	 */
	public DataObject checkTechOnGroupChange(DataObject woDO, Long oldTechID,
			String group) throws Exception {
		logger.log(Level.FINE,
				"Checking technician for group change");
		try {
			if (oldTechID != null) {
				ArrayList groupTech = getGroupListForTechnician(oldTechID);
				Row wosRow = woDO.getRow("WorkOrderStates");
				if (groupTech != null) {
					if ( groupTech.contains(new Long(group))) {
						logger.log(Level.FINE,
								"The technician belongs to the assigned group");
					} else {
						logger.log(Level.INFO,
								"checkTechOnGroupChange >> The technician does not belongs to the assigned group. Setting TECHNICIAN to NONE");
						wosRow.set("OWNERID", null);
						wosRow.set("ASSIGNEDTIME",new Long(0));
					}
				} else {
					logger.log(Level.INFO,
							"checkTechOnGroupChange >> The Technician does not belongs to any group. Setting TECHNICIAN to NONE");
					wosRow.set("OWNERID", null);
					wosRow.set("ASSIGNEDTIME",new Long(0));
				}
				woDO.updateRow(wosRow);
			}
			return woDO;
		} catch (Exception ctogc) {
			logger
					.log(
							Level.SEVERE,
							"Exception occurred while checking tech on group change",
							ctogc);
			throw ctogc;
		}
	}
	/**
	 * Logs the WOs that have been marked for deletion in the system log
	 *
	 * 
	 * @param woIDs  - Contains an array of the WO IDs
	 * @param userName  - The Name of the User
	 *
	 */
	public void logDelete(Long[] woIDs, String userName) {
		// Defaults the operation to "delete".
		logDelete(woIDs, userName, "delete");
	}

	public void logDelete(Long[] woIDs, String userName, String operation) {
		try {
			// Only id and title are fetched. Ids not found in WorkOrder are left out of the log
			// text.
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
			selectQuery.addSelectColumn(Column.getColumn("WorkOrder",
					"WORKORDERID"));
			selectQuery.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
			Criteria c = new Criteria(Column.getColumn("WorkOrder",
					"WORKORDERID"), woIDs, 8);
			selectQuery.setCriteria(c);

			DataObject dataObject = DataAccessUtil.getInstance().get(
					selectQuery);
			Iterator iter = dataObject.getRows("WorkOrder");

			StringBuilder delBuf = new StringBuilder();
			// Only "toTrash" gets the trash wording, and any other value is logged as a delete. A
			// null operation fails here and is only logged.
			if ( operation.equals("toTrash") ) {
				delBuf.append("User:").append(userName).append(" moving the following request(s) to Trash\n");
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					delBuf.append("ReqID:").append(row.get("WORKORDERID")).append(
							"  Title:").append(row.get("TITLE"))
							.append("\n");
				}
				sdUtil.populateSystemLog("Request", "", delBuf.toString(), "", 2, 3);
			}
			else {
				delBuf.append("User:").append(userName).append(" trying to Delete the following request(s):\n");
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					delBuf.append("ReqID:").append(row.get("WORKORDERID")).append(
							"  Title:").append(row.get("TITLE"))
							.append("\n");
				}
				sdUtil.populateSystemLog("Request", "", delBuf.toString(), "", 2, 3);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,	"Exception occurred while retrieving the WO from table in logDelete function. {0}",e );
		}
	}
}
