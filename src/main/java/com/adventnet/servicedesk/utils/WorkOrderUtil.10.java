package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.sdpod.v3api.utils.ChecklistUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class WorkOrderUtil {
    private HdServiceDeskUtil sdUtil = null;
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    // Puts the start time and end time of the requested day range into values
    private void addDateRangeBasedOnDay (HttpServletRequest request, HashMap values) {
        Calendar cal = new GregorianCalendar(Locale.US);
        // "day" must be a numeric string. A missing or non-numeric attribute makes parseInt throw
        // NumberFormatException. "year" and "dayCnt" have the same rule.
        int i = Integer.parseInt((String) request.getAttribute("day"));
        String dayCount = (String)request.getAttribute("dayCnt");
        Calendar cal1 = new GregorianCalendar(Locale.US); //For End Time
        Calendar cal2 = new GregorianCalendar(Locale.US); //For Current Time
        if (dayCount != null) {
            int dayCnt = Integer.parseInt(dayCount);
            int year = Integer.parseInt((String) request.getAttribute("year"));
            cal.set (Calendar.DAY_OF_YEAR, i);
            cal.set(Calendar.YEAR, year);
            int day = cal.get (Calendar.DAY_OF_MONTH);
            int month = cal.get (Calendar.MONTH);
            year = cal.get (Calendar.YEAR);
            // Despite the "CURRENTTIME" key used below, this value is the start of the range at
            // 00:00:00 of the first day.
            cal2.set(year, month, day, 0, 0, 0);
            // The first day already counts as one, so only dayCnt-1 days are added. Starting on
            // day 10 with dayCnt 3 gives an end on day 12 at 23:59:59.
            cal.add(Calendar.DAY_OF_YEAR,dayCnt-1); //subracting 1 for not counting the second day onwards.
            day = cal.get (Calendar.DAY_OF_MONTH);
            month = cal.get (Calendar.MONTH);
            year = cal.get (Calendar.YEAR);
            cal1.set(year, month, day, 23, 59, 59);
        }
        else {
            // Without dayCnt, "day" means days back from today, and the range covers that single
            // day from 00:00:00 to 23:59:59.
            cal.add(Calendar.DAY_OF_YEAR,- i);
            int day = cal.get (Calendar.DAY_OF_MONTH);
            int month = cal.get (Calendar.MONTH);
            int year = cal.get (Calendar.YEAR);
            cal1.set(year, month, day, 23, 59, 59);
            cal2.set(year, month, day, 0, 0, 0);
        }
        Date dt1 = cal1.getTime();
        long timeMillis = dt1.getTime();
        // Calendar.set with explicit fields leaves MILLISECOND at the current clock value, so both
        // bounds are truncated to whole seconds here. For example, 1718000123456 becomes
        // 1718000123000.
        timeMillis = (timeMillis/1000)*1000;
        values.put("ENDTIME", new Long(timeMillis));
        Date dt2 = cal2.getTime();
        long timeMillis1 = dt2.getTime();
        timeMillis1 = (timeMillis1/1000)*1000;
        values.put("CURRENTTIME", new Long(timeMillis1));
    }

    //Generates a HashMap with display names as keys and column names as values or vice versa, based on input order.
    public HashMap getUDFAliasesMap(Boolean order)
    {
        DataObject daob=null;
        HashMap udfAliases=null;
        // A null order returns null without querying.
        if(order == null)
        {
            return null;
        }
        List tableNames = new ArrayList();
        tableNames.add("ColumnAliases");

        if(!order){
             // Only the column-to-alias map (order false) is read from and stored in the cache.
             // The alias-to-column map is rebuilt from the database on every call.
             udfAliases =  (HashMap)CacheManager.getCacheRepository().getFromCache("WorkOrder_ColumnAliases", tableNames,true);
        }

        if(udfAliases == null) {
            logger.log(Level.FINE, "Cache does not have udfAliases MAP");
            try{
                SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("ColumnAliases"));
                sql.addSelectColumn(Column.getColumn("ColumnAliases","*"));
                // Limits the rows to the tables that hold UDF columns.
                Criteria c = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),RequestUDFUtil.getInstance().getUDFTableList(true ,false, true, true).toArray(),8);
                sql.setCriteria(c);
                daob = DataAccessUtil.getInstance().get(sql);
            }catch(Exception daobExp)
            {
                 logger.log(Level.SEVERE, "---->>>>> exception in initializing daob Data object", daobExp);
            }
            try{
                udfAliases = new HashMap();
                Iterator additional_fields;
                additional_fields = daob.getRows("ColumnAliases");
                while (additional_fields.hasNext()) {
                    Row UDFRow = (Row) additional_fields.next();
                    // If two rows share a key, the later row overwrites the earlier one.
                    if(order){
                        //Generating a map in which keys will be display names and values will be column names.
                        udfAliases.put(UDFRow.get("ALIASNAME"),UDFRow.get("COLUMNNAME"));
                    }else if(!order){
                        //Generating a map in which keys will be column names and values will be display names.
                        udfAliases.put(UDFRow.get("COLUMNNAME"),UDFRow.get("ALIASNAME"));
                    }
                }
                logger.log(Level.FINE, "Order "+order+" udfAliases is {0} ",udfAliases);
            }
            catch(Exception initudfexp){
                 logger.log(Level.SEVERE, "---->>>>> Exception occurced while creating hashmap {0}", initudfexp);
            }

            // The cache entry is tied to the ColumnAliases table.
            if(!order){
                logger.log(Level.FINE, "Going to add the column aliases cache : {0}", udfAliases);
                CacheManager.getCacheRepository().addToCache("WorkOrder_ColumnAliases", udfAliases, tableNames);
            }
        }
    return udfAliases;
}

/**
 * Returns a DataObject holding only the listed TaskTable columns for taskId. It may be empty when
 * no task matches.
 */
public DataObject getTaskDetails(Long taskId) throws Exception{
    SelectQuery sq=new SelectQueryImpl(Table.getTable("TaskTable"));
    sq.addSelectColumn(Column.getColumn("TaskTable","TASKID"));
    sq.addSelectColumn(Column.getColumn("TaskTable","STATUSID"));
    sq.addSelectColumn(Column.getColumn("TaskTable","USERID"));
    sq.addSelectColumn(Column.getColumn("TaskTable","MODULEID"));
    sq.addSelectColumn(Column.getColumn("TaskTable","TASKDATE"));
    sq.addSelectColumn(Column.getColumn("TaskTable","TASKTEXT"));
    sq.addSelectColumn(Column.getColumn("TaskTable","REMINDBEFORE"));
    sq.addSelectColumn(Column.getColumn("TaskTable","ISTRASHED"));
    sq.setCriteria(new Criteria(Column.getColumn("TaskTable","TASKID"),taskId,0));
    DataObject dObj=DataAccessUtil.getInstance().get(sq);
    return dObj;
}

@Deprecated
public Boolean checkClosability(String requestID,ArrayList fields,DataObject woDO)
    {
        // Runs the full check, including tasks, checklists and worklog.
        return checkClosability(requestID, fields, woDO,Boolean.FALSE);
    }

//Maps each default closing-rule field to its column name and table name.
    public HashMap getFieldMap(){
    // Each value is {column name, table name}. Keys are the closing-rule field names looked up in
    // checkClosability.
    HashMap field_table = new HashMap();
                field_table.put("mode",new String[] {"MODEID","WorkOrder"});
                field_table.put("site",new String[] {"SITEID","WorkOrder"});
                field_table.put("level",new String[] {"LEVELID","WorkOrderStates"});
                field_table.put("technician",new String[] {"OWNERID","WorkOrderStates"});
                // "group" and "resolution" point at a key column, so these fields count as filled
                // when a row exists in that table.
                field_table.put("group",new String[] {"WORKORDERID","WorkOrder_Queue"});
                field_table.put("category",new String[] {"CATEGORYID","WorkOrderStates"});
                field_table.put("subcategory",new String[] {"SUBCATEGORYID","WorkOrderStates"});
                field_table.put("item",new String[] {"ITEMID","WorkOrderStates"});
                field_table.put("priority",new String[] {"PRIORITYID","WorkOrderStates"});
                field_table.put("description",new String[] {"FULLDESCRIPTION","WorkOrderToDescription"});
                field_table.put("resolution",new String[] {"REQUESTID","RequestResolution"});
                field_table.put("urgency",new String[] {"URGENCYID","WorkOrderStates"});
                field_table.put("impact",new String[] {"IMPACTID","WorkOrderStates"});
                field_table.put("requestType",new String[] {"REQUESTTYPEID","WorkOrderStates"});
                field_table.put("service",new String[] {"SERVICEID","WorkOrder"});
                return field_table;
    }
//Validates the mandatory closing fields in the order of default fields, udf fields, tasks, checklists and worklog.
//Names of missing fields are added to fields.
@Deprecated
    public Boolean checkClosability(String requestID,ArrayList fields,DataObject woDO, Boolean skipFieldValidation)
    {
        logger.log(Level.FINE,"Entering WorkOrderUtil.checkClosability");
        Boolean closability = Boolean.TRUE;
        boolean reqChargePresent = false;
        HashMap field_table = getFieldMap();

        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            Locale locale = ResourcesUtil.getInstance().getLocale(userId);
            SDResourceBundle bnd = new SDResourceBundle(locale);
            if(woDO == null ) {
                return false;
            }
            // A work order attached to a flow is closable without any field, task, checklist or
            // worklog check.
            if(woDO.containsTable("WorkOrderToFlowInstance") && woDO.getFirstValue("WorkOrderToFlowInstance", "FLOW_ID") != null){
                return true;
            }
            // Charges are looked up only for numeric request IDs. A null or non-numeric ID counts
            // as having a worklog, so the timespent rule cannot fail.
            if(requestID!=null && requestID.matches("\\d+")){
            DataObject reqChargeDO = DataAccessUtil.getInstance().get("WorkOrderToCharge",new Criteria(Column.getColumn("WorkOrderToCharge","WORKORDERID"), requestID , 0));
            if (reqChargeDO != null && !reqChargeDO.isEmpty() && reqChargeDO.containsTable("WorkOrderToCharge")) {
                reqChargePresent = true;
                // The charge rows are appended into the caller's woDO, so the DataObject passed in
                // is changed by this check.
                woDO.append(reqChargeDO);
            }else if (ServiceDeskUtil.isMSPOrSCP()) {
                SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
                sq.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "*"));
                sq.addSelectColumn(Column.getColumn("TaskToCharge", "*"));
                String[] base = {"WORKORDERID"};
                String[] derived = {"WORKORDERID"};
                String[] base1 = {"TASKID"};
                String[] derived1 = {"TASKID"};
                Join j1 = new Join("WorkOrder", "WorkOrderToTaskDetails", base, derived, 2);
                Join j2 = new Join("WorkOrderToTaskDetails", "TaskToCharge", base1, derived1, 2);
                sq.addJoin(j1);
                sq.addJoin(j2);
                sq.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestID, 0));
                DataObject taskChargeDO = DataAccessUtil.getInstance().get(sq);
                if (taskChargeDO != null && !taskChargeDO.isEmpty() && taskChargeDO.containsTable("TaskToCharge")) {
                    reqChargePresent = true;
                    woDO.append(taskChargeDO);
                }
            }
            }else{
            reqChargePresent = true;
            }

            ArrayList associateFields = new ArrayList();
            Row woRow = woDO.getRow("WorkOrder");
            Long reqTemplateID = (Long) woRow.get("TEMPLATEID");
            String reqTemplateName = WOTemplateUtil.getInstance().getTemplateName(reqTemplateID);
            Set templateFieldSet = WOTemplateUtil.getInstance().getTemplateFieldSet(reqTemplateName);
            // resolution is always treated as part of the template, so it is checked whenever it
            // is in the mandatory list.
            templateFieldSet.add("resolution");
            logger.log(Level.FINE,"templateFieldSet {0}", templateFieldSet);
            ArrayList fieldListFromCache = WorkOrderOperationUtil.getInstance().getWOCloseMandatoryFields();
            Iterator<String> fieldListFromCacheIterator = fieldListFromCache.iterator();
            while(fieldListFromCacheIterator.hasNext())
            {
                String fieldName=null,tableName=null;
                Row testRow=null;
                Object value = null;
                String fName = fieldListFromCacheIterator.next();
                // A null here means fName is not a default field. It is either an associate rule
                // (tasks, timespent, checklists) or a UDF.
                String[] tempStr = (String[])field_table.get(fName);
                logger.log(Level.FINE,"tempStr : {0}", tempStr);
                logger.log(Level.FINE,"fname for check is  : {0}", fName);
                if(tempStr == null ) // not a default field
                {
                    if(fName.equals("tasks")) {
                        // The tasks rule is queued only when a request ID exists. It runs below
                        // only for numeric IDs.
                        if(requestID != null) {
                            associateFields.add("tasks");
                        }
                    } else if(fName.equals("timespent") ) {
                        associateFields.add("timespent");
                    } else if (fName.equals("checklists")) {
                    associateFields.add("checklists");
                    } else {
                        String [] arr = fName.split("_");
                        // A UDF entry must split on "_" into at least three parts, with a numeric
                        // third part. Otherwise the exception is caught below and the method
                        // returns the closability reached so far.
                        Long columnAliasId = new Long(arr[2]);
                        logger.log(Level.FINE,"Checking UDF field {0}", columnAliasId);

                        JSONObject udfObj = RequestTemplateCacheUtil.getInstance().getUDFDetails(columnAliasId);
                        if(udfObj != null) {
                            tableName = udfObj.get("table_name").toString();
                            fieldName = udfObj.get("column_name").toString();
                            String aliasName = udfObj.get("alias_name").toString();

                            // Template field names are matched both as given and in lower case.
                            if(templateFieldSet.contains(fName) || templateFieldSet.contains(fName.toLowerCase()))
                            {
                                if(woDO.containsTable(tableName)){
                                    testRow = woDO.getRow(tableName);
                                    logger.log(Level.FINE,"FIELDNAME : {0} TABLENAME : {1} FIELDVALUE : {2}", new Object[]{fieldName,tableName,testRow.get(fieldName)});
                                    value = testRow.get(fieldName);
                                    // For UDFs, a blank value or a lone "-" counts as not filled.
                                    if(value == null || value.toString().trim().equals("") || value.toString().equals("-")) {
                                        fields.add(aliasName);
                                        closability = Boolean.FALSE;
                                    }
                                }
                                else {
                                    logger.log(Level.FINE,"Table {0} not present", tableName);
                                    fields.add(aliasName);
                                    closability = Boolean.FALSE;
                                }
                            } else {
                                logger.log(Level.FINE,"Skipping field. {0} does not exists in template {1}", new Object[]{fName, reqTemplateName});
                            }
                        } else {
                            logger.log(Level.FINE,"{0}  Not a UDF field or obsolete one. Unknown aliasName", fName);
                        }
                    }// udf field ends
                }
                else
                {
                    fieldName = tempStr[0];
                    tableName = tempStr[1];
                    logger.log(Level.FINE,"checking default field {0}", fieldName);
                    if(templateFieldSet.contains(fName) || templateFieldSet.contains(fName.toLowerCase()))
                    {
                        if(woDO.containsTable(tableName)){
                            testRow = woDO.getRow(tableName);
                            logger.log(Level.FINE,"FIELDNAME : {0} TABLENAME : {1} FIELDVALUE : {2}", new Object[]{fieldName,tableName,testRow.get(fieldName)});
                            value = testRow.get(fieldName);
                            if("description".equals(fName)) {
                                logger.log(Level.FINE,"description value is {0}", value);
                                String desc = (String)value;
                                if (desc!=null){
                                    // Non-breaking spaces are removed before trimming, so a
                                    // description made only of them counts as empty.
                                    desc = desc.replaceAll("\u00A0","").trim();
                                }
                                // desc may be null here. "".equals(desc) is null-safe and checked
                                // first, and isHtmlAreaEmpty is reached only for non-null text.
                                if("".equals(desc) || desc==null || (StringUtil.getInstance().isHtmlAreaEmpty(desc))) {
                                    fields.add(fName);
                                    closability = Boolean.FALSE;
                                }
                            }else if(value == null || "".equals(value)) {
                                fields.add(fName);
                                closability = Boolean.FALSE;
                            }
                        }
                        else {
                            logger.log(Level.FINE,"Table {0} not present", tableName);
                            fields.add(fName);
                            closability = Boolean.FALSE;
                        }
                    } else {
                        logger.log(Level.FINE,"Skipping field. {0} does not exists in template ", new Object[]{fieldName, reqTemplateName});
                    }
                }// mandatory fields list, default field handling ends
            } //While fields from cache

            // skipFieldValidation skips only the tasks, checklists and worklog checks. Default and
            // UDF fields have already been validated above.
            if(!skipFieldValidation)
            {
            Iterator fieldsIter =  associateFields.iterator();
            while(fieldsIter.hasNext())
            {
                String FieldName = (String)fieldsIter.next();
                if(FieldName.equals("tasks")) //NO I18N
                {
                    // Non-numeric IDs skip the task query, so this rule passes for them.
                    if(requestID != null && requestID.matches("\\d+")){
                    ArrayList associatedTaskIds =  new ArrayList();
                    if(!checkClosureForAssociatedTasks(requestID, associatedTaskIds)){
                        fields.add(bnd.getString("sdp.admin.request.close.rule.completetasks")); //Do not add tasks. Add translatable string to differentiate with udf field.
                        closability = Boolean.FALSE;
                    }//assocTask
                    }
                }//tasks check
                else if(FieldName.equals("checklists"))
                {
                    ArrayList associatedChecklistIds = new ArrayList();
                    // requestID is passed on as given; unlike tasks, there is no numeric check
                    // first.
                    if(!checkClosureForAssociatedChecklists(requestID, associatedChecklistIds)){
                        fields.add(bnd.getString("closingrules.checklists.verified"));
                        closability = Boolean.FALSE;
                    }
                }//checklist check
                else if(FieldName.equals("timespent")){
                    logger.log(Level.FINE, "Inside time spent");
                    logger.log(Level.FINE, "requestID is {0}", requestID);

                       if(!reqChargePresent)//if time spend not available(noRows)
                       {
                           fields.add(bnd.getString("sdp.requests.common.worklog"));
                           closability = false;
                       }
                }//time spent check
            }//Fields for associates(tasks,checklists,worklog) loop
            }//not skip validation
        } // try ends
        catch (Exception cce)
        {
            logger.log(Level.SEVERE,"exception while checking closability ",cce);
        } // catch ends
        logger.log(Level.FINE,"notFilled : {0}", fields);
        logger.log(Level.FINE,"WorkOrder closability = {0}", closability);
        return closability;
    }//method ends

   public boolean checkClosureForAssociatedTasks(String requestID, ArrayList taskIdArray) throws Exception {
            boolean closability = true;
            String taskTableName = "WorkOrderToTaskDetails";
            SelectQueryImpl tsql = new SelectQueryImpl(Table.getTable("TaskDetails"));
            tsql.addSelectColumn(Column.getColumn("TaskDetails", "*"));
            tsql.addSelectColumn(Column.getColumn(taskTableName, "*"));
            Join jn = new Join("TaskDetails", taskTableName, new String[]{"TASKID"}, new String[]{"TASKID"}, 2);
            tsql.addJoin(jn);
            Criteria crit1 = new Criteria(Column.getColumn(taskTableName, "WORKORDERID"), requestID, 0);

            sdUtil.getStatusID("Closed");
            Criteria crit2 = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, true);

            tsql.setCriteria(crit1.and(crit2));

            DataObject tasksDO = DataAccessUtil.getInstance().get(tsql);

            // Matching task IDs are appended to the caller's taskIdArray, which must be non-null.
            if(tasksDO.containsTable("TaskDetails")) { //if there are rows fetched then there are non completed tasks
            Iterator tasksIter =  tasksDO.getRows("TaskDetails");
                while(tasksIter.hasNext()) {
                    Row taskRow = (Row)tasksIter.next();
                    taskIdArray.add((Long)taskRow.get("TASKID"));
                }
                closability = false;
            }
        return closability;
        }

   public boolean checkClosureForAssociatedChecklists(String requestID, ArrayList checklistIdArray) throws Exception {
            boolean closability = true;
            SelectQueryImpl tsql = new SelectQueryImpl(Table.getTable("ModuleChecklist"));
            tsql.addSelectColumn(Column.getColumn("ModuleChecklist", "*"));
            tsql.addSelectColumn(Column.getColumn("WorkOrderToChecklist", "*"));
            Join jn = new Join("ModuleChecklist", "WorkOrderToChecklist", new String[]{"CHECKLISTID"}, new String[]{"CHECKLISTID"}, 2);
            tsql.addJoin(jn);

            // Only checklists in the not-verified status block closure. Their IDs are appended to
            // checklistIdArray.
            Long notVerifiedStatusId = ChecklistUtil.getInstance().getNotVerifiedStatusId();
            Criteria crit1 = new Criteria(Column.getColumn("WorkOrderToChecklist", "WORKORDERID"), requestID, 0);
            Criteria crit2 = new Criteria(Column.getColumn("ModuleChecklist", "STATUSID"), notVerifiedStatusId, 0);

            tsql.setCriteria(crit1.and(crit2));

            DataObject checklistsDO = DataAccessUtil.getInstance().get(tsql);

            if(checklistsDO.containsTable("ModuleChecklist")) { //if there are rows fetched then there are non verified checklists
            Iterator checklistsIter =  checklistsDO.getRows("ModuleChecklist");
                while(checklistsIter.hasNext()) {
                    Row checklistRow = (Row)checklistsIter.next();
                    checklistIdArray.add((Long)checklistRow.get("CHECKLISTID"));
                }
                closability = false;
            }
        return closability;
        }

   public Boolean isStatusChangeCommentMandatory() throws Exception {
            logger.log(Level.FINE,"in isStatusChangeCommentMandatory method");
            Object val = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("StatusChangeReason", "mandatory");//NO I18N
            if(val == null){
                return false;
            }
            // Only the string "true", in any case, makes the comment mandatory. Any other value,
            // or an unset one, yields false.
            if("true".equalsIgnoreCase(val.toString())) {
                return true;
            }
            return false;
        }

   public Boolean isAgingEnabled() throws Exception {
              logger.log(Level.FINE,"in isAgingEnabled ");
              Object val = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("RequestAgingConfiguration", "AgingDays");//NO I18N
              // Aging counts as enabled when AgingDays is set to anything other than "0" or an
              // empty string.
              if(val != null && !val.toString().equals("0") && !val.toString().equals("")){
                  return true;
              }
              return false;
          }

     //This method will disable the aging by removing the entry from GlobalConfig
    public void disableAging() throws Exception {
       logger.log(Level.FINE,"in disableAging");
        Criteria cr =  new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestAgingConfiguration", 2); //NO I18N
        cr = cr.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "AgingDays", 2)); //NO I18N
        DataObject dob = DataAccessUtil.getInstance().get("GlobalConfig", cr);
        // Does nothing when no row matches. Otherwise only the first matching GlobalConfig row is
        // deleted.
        if(dob.containsTable("GlobalConfig")) {
            Row ragRow = dob.getRow("GlobalConfig");
            ResourcesUtil.getInstance().delete(ragRow);
            logger.log(Level.FINE,"Request Aging Disabled");
        }
    }
}
