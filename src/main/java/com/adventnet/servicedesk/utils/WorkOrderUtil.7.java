package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Work order utilities: date validation, time formatting, technician and
 * requester name lookup, and history differences for updated work order data.
 */
public class WorkOrderUtil {

    private ResourcesUtil rUtil = null;

    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());


    /*
     * This method tells if any day passed can be
     * refered as a valid date or it must be rejected returns true if the given
     * day is an invalid day
     */
    public static boolean checkDay(int day, int month, int year) {
        // Returns true only for the day one past the end of its month, e.g. April 31, or February
        // 29 in a non-leap year. Any other day, including larger ones such as 33, returns false.
        GregorianCalendar grC = new GregorianCalendar(day, month - 1, year);
        if (month == 1 && day == 32) {
            return true;
        } else if (month == 2 && day == 29 && !grC.isLeapYear(year)) {
            return true;
        } else if (month == 2 && day == 30 && grC.isLeapYear(year)) {
            return true;
        } else if (month == 3 && day == 32) {
            return true;
        } else if (month == 4 && day == 31) {
            return true;
        } else if (month == 5 && day == 32) {
            return true;
        } else if (month == 6 && day == 31) {
            return true;
        } else if (month == 7 && day == 32) {
            return true;
        } else if (month == 8 && day == 32) {
            return true;
        } else if (month == 9 && day == 31) {
            return true;
        } else if (month == 10 && day == 32) {
            return true;
        } else if (month == 11 && day == 31) {
            return true;
        } else if (month == 12 && day == 32) {
            return true;
        }
        return false;
    }

    public boolean checkOperationalTime(long givenTime, Long siteId, Long groupId) throws Exception {
        return OperationalHourUtil.getInstance().checkOperationalTime(givenTime, siteId, groupId, false);
    }


    /**
     * To check if a day is a previous day.
     *
     * @param day
     * @param month
     * @param year
     * @return If previous day returns true If upcoming return false
     */
    public static boolean check4PreviousDay(int day, int month, int year) {
        // Returns true only for the listed days: January 1, February 1, the last day of February
        // for that year, and the last day of April to December. Other days, such as January 31 or
        // March 1, return false.
        GregorianCalendar grC = new GregorianCalendar(day, month - 1, year);

        if (month == 1 && day == 1) {
            return true;
        } else if (month == 2 && day == 1) {
            return true;
        } else if (month == 2 && day == 28 && !grC.isLeapYear(year)) {
            return true;
        } else if (month == 2 && day == 29 && grC.isLeapYear(year)) {
            return true;
        } else if (month == 4 && day == 30) {
            return true;
        } else if (month == 5 && day == 31) {
            return true;
        } else if (month == 6 && day == 30) {
            return true;
        } else if (month == 7 && day == 31) {
            return true;
        } else if (month == 8 && day == 31) {
            return true;
        } else if (month == 9 && day == 30) {
            return true;
        } else if (month == 10 && day == 31) {
            return true;
        } else if (month == 11 && day == 30) {
            return true;
        } else if (month == 12 && day == 31) {
            return true;
        }
        return false;
    }


    /*
     * This method returns the time as string(hr min)(eg. 2hrs 10min) for a
     * given time
     */
    public static String getDisplayTime(long time) {
        logger.log(Level.FINE, " getDisplayTime : time {0} ", time);
        long millifactor = 1000;
        long minfactor = 60;
        // Remainders below one second and one minute are dropped, e.g. 7,830,000 ms is 7830 sec,
        // 130 min, then "2hrs 10min".
        long sec = time / millifactor;
        long min = sec / minfactor;
        logger.log(Level.FINE, " time : {0} sec : {1}  min : {2}", new Object[]{time, sec, min});
        long hrTime = 0;
        // Hours are not rolled into days, so 25 hours prints as "25hrs 0min". A negative time
        // skips the loop and prints a negative minute count.
        while (min >= 60) {
            logger.log(Level.FINE, " inside min");
            hrTime = hrTime + 1;
            min = min - 60;
            logger.log(Level.FINE, " hrTime :  {0} min : {1}", new Object[]{hrTime, min});
        }
        String timeStr = hrTime + "hrs " + min + "min";
        logger.log(Level.FINE, " getDisplayTime : {0} ", timeStr);
        return timeStr;
    }

    /*
     * This method computes the time spent by technician(completedTime-CreatedTime)
     */
    public long getTimeSpentOnReq(long createdTime, long completedTime, Long woID, Long siteId, Long groupId, Long slaID) throws Exception {
        return WorkOrderTimerUtil.getInstance().getTimeSpentOnReq(createdTime, completedTime, woID, siteId, groupId, slaID);
    }

    /*
     * This method is to cache the TechName and RequesterName which are common to all Requests.
     * getTechAndReqNames : method for getting Technician And RequesterNames
     */

    public Hashtable getTechAndReqNames() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("AaaUser");
        // The map is cached against the AaaUser table, so it is looked up under that table list
        // and rebuilt only when the cache returns null.
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("TECH_REQ_NAMES", tableNames, true);
        if (hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaUser"));
            sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            sql.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 2));
            // Only active users matching the user criteria for AaaUser are loaded. The map goes
            // from USER_ID to FIRST_NAME.
            Criteria cri = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
            cri = cri.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));
            sql.setCriteria(cri);
            DataObject dataObject = rUtil.get(sql);

            Iterator iter = dataObject.getRows("AaaUser");
            hash = new Hashtable();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                hash.put(row.get("USER_ID"), row.get("FIRST_NAME"));
            }
            CacheManager.getCacheRepository().addToCache("TECH_REQ_NAMES", hash, tableNames);
        }
        logger.log(Level.FINE, " getTechAndReqNames : {0}", hash);
        return hash;
    }

   
    /*
     * This method creates Rows which gives the difference between modified data and the workorder data(eg. Parameter,Current and Previous Values).
     * From DataObject inputDO to find out the data which is being updated(value and old value) and creates a row with the columnName,CurrentValue,PreviousValue
     */
    public void getUpdatedData(DataObject input, DataObject output) throws Exception {
        // Without extra details, a deleted queue falls back to the history lookup below, and no
        // SLA comment or missing-file marker is handled.
        getUpdatedData(input, output, (Map) null);
    }

    /**
     * @param qID set this as queueID in addtion of normal data processed. Can be <b>null</b>
     */
    public void getUpdatedData(DataObject input, DataObject output, Long qID) throws Exception {
        // The key is set even when qID is null, and a null value leads to the history lookup
        // below.
        Map<String, Object> details = new HashMap<>(1);
        details.put("group", qID);
        getUpdatedData(input, output, details);
    }

    /**
     * Gets the updated data in row and columnName
     * @param input
     * @param output
     * @param extraDetails Can be null
     * @throws Exception
     */
    public void getUpdatedData(DataObject input, DataObject output, Map<String, Object> extraDetails) throws Exception {
        logger.log(Level.FINE, "Input DO : {0}", input);
        List actionList = input.getOperations();
        int length = actionList.size();
        /*
         * logic for getting the previous and current queue id
         */
        boolean check = false;
        // check is overwritten on each pass, so it is true only because the loop stops at the
        // first delete of a WorkOrder_Queue row.
        for (int i = 0; i < length; i++) {
            String listvalue = actionList.get(i).toString();
            check = listvalue.startsWith("<DELETE><WorkOrder_Queue_PK");
            if (check) {
                break;
            }
        }
        if (check) {
            // A removed queue is written as one QUEUEID diff with the old queue as PREV_VALUE and
            // a null CURRENT_VALUE.
            Long qID = null;
            if (extraDetails != null) {
                qID = (Long) extraDetails.get("group");/* No I18N */
            }

            if (qID != null) {
                Row updatedRow = new Row("WorkOrderHistoryDiff");
                updatedRow.set("COLUMNNAME", "QUEUEID");
                updatedRow.set("PREV_VALUE", qID.toString());
                updatedRow.set("CURRENT_VALUE", null);
                output.addRow(updatedRow);
            } else {
                // output must already hold a WorkOrderHistory row with WORKORDERID set, or this
                // lookup cannot run.
                Row row = output.getRow("WorkOrderHistory");/* No I18N */
                Long woID = (Long) row.get("WORKORDERID");/* No I18N */
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderHistory"));/* No I18N */
                Join joinn = new Join("WorkOrderHistory", "WorkOrderHistoryDiff", new String[]{"HISTORYID"}, new String[]{"HISTORYID"}, 2);/* No I18N */
                sql.addJoin(joinn);
                Column col1 = Column.getColumn("WorkOrderHistoryDiff", "HISTORYDIFFID");/* No I18N */
                // The highest HISTORYDIFFID among this work order's QUEUEID diffs is its latest
                // queue change. That row's CURRENT_VALUE is the queue that was just removed.
                col1 = col1.maximum();
                col1.setColumnName("HISTORYDIFFID");/* No I18N */
                col1.setColumnAlias("HISTORYDIFFID");/* No I18N */
                col1.setTableAlias("WORKORDERHISTORYDIFF");/* No I18N */
                sql.addSelectColumn(col1);
                sql.setCriteria(new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), woID, 0).and(new Criteria(Column.getColumn("WorkOrderHistoryDiff", "COLUMNNAME"), "QUEUEID", 0)));
                RelationalAPI relapi = RelationalAPI.getInstance();
                Connection conn = null;
                Statement stmt = null;
                ResultSet rs = null;
                String tmp = null;
                try {
                    conn = DBUtilities.getInstance().getConnection("Update Workorder");/* No I18N */
                    MDHSettings.getInstance().updateHelpdeskCriteria(sql);
                    stmt = conn.createStatement();
                    String query = relapi.getSelectSQL(sql);
                    rs = stmt.executeQuery(query);
                    // The query gives one aggregate row, so tmp ends as the maximum id, or null if
                    // there is none.
                    while (rs.next()) {
                        tmp = rs.getString(1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    DBUtilities.closeQuietly(rs);
                    DBUtilities.closeQuietly(stmt);
                    DBUtilities.closeQuietly(conn);
                }
                String currentV = (String) DBUtilities.getInstance().getResultObject("WorkOrderHistoryDiff", new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYDIFFID"), tmp, 0), "CURRENT_VALUE");/* No I18N */
                Row updatedRow = new Row("WorkOrderHistoryDiff");/* No I18N */
                updatedRow.set("COLUMNNAME", "QUEUEID");/* No I18N */
                updatedRow.set("PREV_VALUE", currentV);/* No I18N */
                updatedRow.set("CURRENT_VALUE", null);/* No I18N */
                output.addRow(updatedRow);
            }
        }
        Boolean resUpdated, descUpdated;
        resUpdated = descUpdated = Boolean.FALSE;
        for (int i = 0; i < length; i++) {
            ActionInfo ai = (ActionInfo) actionList.get(i);
            Row modifiedRow = (Row) ai.getValue();
            List changedIndices = modifiedRow.getChangedColumnIndices();
            List columnList = modifiedRow.getColumns();
            // operation 3 is a delete
            if (3 == ai.getOperation() && modifiedRow.getTableName().equals("WorkOrder_Queue")) {
                continue;
            }
            // A row with no changed columns adds nothing to the history.
            if (changedIndices == null) {
                continue;
            }
            int length1 = changedIndices.size();
            for (int j = 0; j < length1; j++) {
                Integer changedColumn = (Integer) changedIndices.get(j);
                Object currentValue = modifiedRow.get(changedColumn.intValue());
                Object oldValue = modifiedRow.getOriginalValue(changedColumn.intValue());
                Row updatedRow = new Row("WorkOrderHistoryDiff");/* No I18N */
                // Changed column indices start at 1 and the column list at 0, hence the minus one.
                String colName = (String) columnList.get(changedColumn.intValue() - 1);
                if (modifiedRow.getTableName().equals("WorkOrder") && colName.equals("DESCRIPTION")) {
                    continue;
                }
                if (modifiedRow.getTableName().equals("WorkOrder_Queue") && colName.equals("CREATEDTIME")) {
                    continue;
                }
                if (modifiedRow.getTableName().equals("WorkOrder_Queue") && colName.equals("UNPICKED_STATUS")) {//to exclude UNPICKED_STATUS from WorkOrderHistoryDiff
                    continue;
                }
                if (modifiedRow.getTableName().equals("WorkOrderStates") && colName.equals("LAST_TECH_UPDATE")) {
                    continue;
                }
                // for prevent unwanted update in workorderhistorydiff table -Special Table
                if(modifiedRow.getTableName().equals("ONHOLDSCHEDULER")){
                    continue;
                }
                if (colName.equals("WORKORDERID")) {
                    continue;
                }
                if(colName.equals("CANCEL_REQUESTED_BY"))
                    {
                        continue;
                    }
                if(colName.equals("CANCEL_REQUESTED_TIME"))
                    {
                        continue;
                    }
                if (colName.equals("APPLIED_OPERATIONAL_HOURS")) {
                    continue;
                }
                if (modifiedRow.getTableName().equals("WorkOrderToDescription") && colName.equals("FULLDESCRIPTION")) {
                    // The description text is read from its attachment files, so the real old and
                    // new texts are compared. If a file is missing, the column value is kept.
                    Long newAttachmentId = (Long) modifiedRow.getLong("ATTACHMENTID");
                    Long oldAttachmentId = (Long) modifiedRow.getOriginalValue("ATTACHMENTID");
                    if (oldAttachmentId != null) {
                        try {
                            oldValue = AttachmentUtil.getInstance().readDescriptionAsAttachment(oldAttachmentId);
                        } catch (IOException e) {
                            logger.log(Level.SEVERE, "Old Description file not found");
                        }
                    }

                    if (newAttachmentId != null) {
                        try {
                            currentValue = AttachmentUtil.getInstance().readDescriptionAsAttachment(newAttachmentId);
                        } catch (IOException e) {
                            logger.log(Level.SEVERE, "New Description file not found");
                        }
                    }
                    // String.valueOf turns null into "null", so a null on both sides counts as
                    // unchanged.
                    if (String.valueOf(oldValue).equals(String.valueOf(currentValue))) {
                        continue;
                    }
                    else {
                        // The text itself is not stored in the diff. A placeholder marks that the
                        // history is kept in a file, and the flag feeds the missing-file marker at
                        // the end.
                        descUpdated = Boolean.TRUE; //Description is updated
                        currentValue = "#History_In_File#";
                        oldValue = "#History_In_File#";
                    }
                }
                if (modifiedRow.getTableName().equals("RequestResolution") && colName.equals("RESOLUTION")) {
                    // Nulls become empty strings so the toString comparison below cannot fail.
                    // Both empty means no diff.
                    if (oldValue == null) {
                        oldValue = "";
                    }
                    if (currentValue == null) {
                        currentValue = "";
                    }
                    Long newAttachmentId = (Long) modifiedRow.getLong("ATTACHMENTID");
                    Long oldAttachmentId = (Long) modifiedRow.getOriginalValue("ATTACHMENTID");
                    if (oldAttachmentId != null) {
                        try {
                            oldValue = AttachmentUtil.getInstance().readDescriptionAsAttachment(oldAttachmentId);
                        } catch (IOException e) {
                            logger.log(Level.SEVERE, "Old Resolution file not found");
                        }
                    }

                    if (newAttachmentId != null) {
                        try {
                            currentValue = AttachmentUtil.getInstance().readDescriptionAsAttachment(newAttachmentId);
                        }catch (Exception e) {
                            logger.log(Level.SEVERE, "New Resolution file not found");
                        }
                    }
                    if (oldValue.toString().equals(currentValue.toString())) {
                        continue;
                    }
                    else {
                        resUpdated = Boolean.TRUE; //Resolution is updated
                        currentValue = "#History_In_File#";
                        oldValue = "#History_In_File#";
                    }
                }
                // Attachment ids only point at description or resolution text. That change is
                // shown by the placeholder diff above.
                if (modifiedRow.getTableName().equals("WorkOrderToDescription") && colName.equals("ATTACHMENTID")) {
                    continue;
                }
                if (modifiedRow.getTableName().equals("RequestResolution")
                        && (colName.equals("ATTACHMENTID") || colName.equals("LASTUPDATEDTIME"))) {
                    continue;
                }
                if (modifiedRow.getTableName().equals("WorkOrderToAsset")) {
                    continue;
                }
                if (modifiedRow.getTableName().equals("WorkOrder") && colName.equals("ASSETID")) {
                    continue;
                }
                if (modifiedRow.getTableName().equals("WorkOrderToCI") && colName.equals("CIID")) {
                    continue;
                }
                if (modifiedRow.getTableName().equals("SpaceToWorkOrderMapping")) {
                    continue;
                }
                if (modifiedRow.getTableName().equals("WorkOrder") && colName.equals("SPACEID")) {
                    continue;
                }
                if (modifiedRow.getTableName().equals("WO_MarkTechnician") && colName.equals("TECHID")) {
                    continue;
                }
                if (modifiedRow.getTableName().equals("RequestResolver") && (colName.equals("TECHNICIANID") || "REQUESTID".equals(colName))) {
                    continue;
                }

                if (modifiedRow.getTableName().equals("RequestResolution")
                        && (colName.equals("LASTUPDATEDTIME") || "REQUESTID".equals(colName) || colName.equals("ATTACHMENTID"))) {
                    continue;
                }
                if (modifiedRow.getTableName().equals("WorkOrder") && (colName.equals("COMPLETEDTIME") || colName.equals("RESOLVEDTIME") || colName.equals("TIMESPENTONREQ"))) {
                    continue;
                }
                if ((modifiedRow.getTableName().equals("WorkOrderStates") && colName.equals("CLOSEACCEPTED"))) {
                    continue;
                }
                /*
                 * Changes of the SLA violated technician or group are not
                 * recorded in the history diff.
                 */
                if ((modifiedRow.getTableName().equals("WorkOrderStates") && (colName.equals("SLAVIOLATEDTECHNICIAN") || colName.equals("SLAVIOLATEDGROUP")))) {
                    continue;
                }
                if ((modifiedRow.getTableName().equals("WorkOrderStates") && (colName.equals("FRSLAVIOLATEDTECHNICIAN") || colName.equals("FRSLAVIOLATEDGROUP")))) {
                    continue;
                }
                if ((modifiedRow.getTableName().equals("WorkOrderStates") && (colName.equals("CLOSE_COMMENTS")))) {
                    continue;
                }
                // if the workorder AUTOCLOSETIME changes then it should not enter in workorder history
                if (modifiedRow.getTableName().equals("WorkOrder") && colName.equals("AUTOCLOSETIME")) {
                    continue;
                }
                if(modifiedRow.getTableName().equals("WorkOrderToFlowInstance"))
                    {
                        continue;
                    }
                // When the same update sets the status to Resolved, changes to the on-hold row are
                // left out of the history.
                if (modifiedRow.getTableName().equals("RequestOnHold") &&
                		input.containsTable("WorkOrderStates")) {
                	Long statusID = (Long) input.getFirstValue("WorkOrderStates", "STATUSID");
                	if (HdServiceDeskUtil.getInstance().getStatusID("Resolved").equals(statusID)){
                		continue; // to skip Onhold table update on request resolution
                	}
                }
                if(modifiedRow.getTableName().equals("WorkOrder") && colName.equals("HASRESOLUTIONATTACHMENT")) {
                    continue;
                }
                if(modifiedRow.getTableName().equals("WorkOrderStates") && colName.equals("EDITORID")) {
                    continue;
                }
                if(modifiedRow.getTableName().equals("WorkOrder") && colName.equals("RECOMMEND_TEMPLATEID")) {
                    continue;
                }
                if (colName.equals("SERVICESLA_ASSOCIATION")) {
                    continue;
                }
                if(modifiedRow.getTableName().equals("WO_Group_OLA_Info")) {
                    continue;
                }
                if(modifiedRow.getTableName().equals("Request_UDF_Attributes")) {
                    continue;
                }
                
                if(modifiedRow.getTableName().equals("WorkOrder") && ( colName.equals("OLAID") || colName.equals("REOPENEDTIME")
                        || colName.equals("ACTUAL_SLA_RESOLUTION_TIME") || colName.equals("ACTUAL_SLA_RESPONSE_TIME") || colName.equals("TOTALUNASSIGNEDTIME") 
                        ||colName.equals("AGEAFTERVIOLATION") || colName.equals("ONHOLDTIME") || colName.equals("AGEAFTERSLARESPONSEVIOLATION"))){
                    continue;
                }
                //Logic to get the Name of the field if it is a UDF field
                boolean isEncrypted = false;
                // For user-defined fields the stored value is turned into a readable one, and the
                // column name is replaced by its alias. The ISFCR, APPR_STATUSID and EMAIL_CC
                // checks below then compare the alias.
                if (colName.indexOf("UDF") >= 0) { /* No I18N */
                    String tableName = modifiedRow.getOriginalTableName();

                    DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);

                    Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), colName, 0); //No I18N
                    String fieldType = (String) udfDO.getValue("ColumnAliases", "FIELD_TYPE", crit); /* No I18N */
                    Long referEntityID = (Long) udfDO.getValue("ColumnAliases", "REFERENCE_ENTITY_ID", crit); /* No I18N */

                    if (fieldType.equals("Date/Time")) { /* No I18N */
                        if (oldValue != null) {
                            // Date/Time values are stored as epoch milliseconds in text form and
                            // are written as formatted dates.
                            oldValue = ServiceDeskUtil.getTimeAsString(null, new Long(oldValue.toString()), "-", "EEE, MMM d HH:mm:ss z yyyy"); /* No I18N */
                        }
                        if (currentValue != null) {
                            currentValue = ServiceDeskUtil.getTimeAsString(null, new Long(currentValue.toString()), "-", "EEE, MMM d HH:mm:ss z yyyy"); /* No I18N */
                        }
                    } else if (fieldType.equals("Pick List") || fieldType.equals("Radio")) { /* No I18N */
                        // Pick list and radio values are option ids. Without a referenced entity,
                        // the default request option entity gives the display value.
                        Entity referEntity = referEntityID == null ? Entity.getByName("request_option") : Entity.getById(referEntityID);
                        if (oldValue != null) {
                            oldValue = RequestUDFUtil.getInstance().getDisplayValueForOption(referEntity, (Long) oldValue);
                        }
                        if (currentValue != null) {
                            currentValue = RequestUDFUtil.getInstance().getDisplayValueForOption(referEntity, (Long) currentValue);
                        }
                    } else if (fieldType.equals("MultiSelect") || fieldType.equals("CheckBox")) { /* No I18N */
                        // Multi-select and checkbox fields are never written to the diff.
                        continue;
                    }

                    colName = (String) udfDO.getValue("ColumnAliases", "ALIASNAME", crit); /* No I18N */
                    // This cast needs IS_ENCRYPTED to be set for the field. A null value would
                    // fail unboxing.
                    isEncrypted = (boolean)udfDO.getValue("ColumnAliases", "IS_ENCRYPTED", crit);
                }
                APIRequest apiRequest = APIContext.getAPIRequest();
                WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
                // An FCR flag change made while replying to a request is not recorded.
                if(modifiedRow.getTableName().equals("WorkOrderStates") && colName.equals("ISFCR") && woTransObj.getIsFromReqReply()) {
                    continue;
                }
                
                if(colName.equals("APPR_STATUSID")) {
                    continue;
                }
                //do not add to the row when old value and current value both are empty or null
                if((oldValue!=null && !oldValue.equals("")) || (currentValue!=null && !currentValue.equals(""))){
                    updatedRow.set("COLUMNNAME", colName); /* No I18N */
                    // Encrypted fields and EMAIL_CC go to the encrypted value columns and leave
                    // PREV_VALUE and CURRENT_VALUE unset.
                    if(!isEncrypted && !colName.equals("EMAIL_CC")) {
                        updatedRow.set("PREV_VALUE", (oldValue == null) ? null : oldValue.toString()); /* No I18N */
                        updatedRow.set("CURRENT_VALUE", (currentValue == null) ? null : currentValue.toString()); /* No I18N */
                    }
                    else {
                        updatedRow.set("PREV_ENCRYPTED_VALUE", (oldValue == null) ? null : oldValue.toString()); /* No I18N */
                        updatedRow.set("CURRENT_ENCRYPTED_VALUE", (currentValue == null) ? null : currentValue.toString()); /* No I18N */
                    }
                    output.addRow(updatedRow);
                    // The SLA comment row is added only after an SLAID diff row, so it never
                    // appears without an SLA change.
                    if (colName.equals("SLAID") && extraDetails != null && extraDetails.containsKey("sla_update_comments")) {
                        String slaUpdateComments = (String) extraDetails.get("sla_update_comments");
                        Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
                        woHistoryDiffRow.set("COLUMNNAME", "sla_update_comments");
                        woHistoryDiffRow.set("CURRENT_VALUE",slaUpdateComments);
                        output.addRow(woHistoryDiffRow);
                    }
                }
            }
        }
        // On entry this key holds a set of field names. It is replaced by a string naming which
        // updated text lost its file. If no case matches, the set is left as it was.
        if (extraDetails != null && extraDetails.containsKey("DESC_HTML_FILE_MISSING")) {
            if (descUpdated || resUpdated) {
                HashSet<String> fields = (HashSet) extraDetails.get("DESC_HTML_FILE_MISSING");
                Boolean isDescFileMissed = fields.contains("description");
                Boolean isResFileMissed = fields.contains("content");
                if (descUpdated && resUpdated && isDescFileMissed && isResFileMissed) {
                    extraDetails.put("DESC_HTML_FILE_MISSING", "DESCRIPTION_RESOLUTION");
                } else if (descUpdated && isDescFileMissed) {
                    extraDetails.put("DESC_HTML_FILE_MISSING", "DESCRIPTION");
                } else if (resUpdated && isResFileMissed) {
                    extraDetails.put("DESC_HTML_FILE_MISSING", "RESOLUTION");
                }
            }
        }
    }

}
