package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.servicedesk.mailutils.MailAPI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers for work order email CC lists, notification switches, notes and history rows.
 */
public class WorkOrderUtil {

  private HdServiceDeskUtil sdUtil=null;
  private StringUtil strUtil = new StringUtil();
  private static Logger logger=Logger.getLogger(WorkOrderUtil.class.getName());
  private static final Boolean INCLUDE_CC;
  private static Integer syncInt;
  /**
   * Returns Boolean value to include cc from the email
   * @throws java.lang.Exception
   */
  public static Boolean isCCListEnabled() throws Exception {
       // Defaults to including CC. Only a PARAMVALUE equal to "false" in any case turns it off; a
       // missing row or any other value keeps it on.
       Boolean include = true;
        logger.log(Level.INFO, "Going to check the Include_CC_From_Email param in GlobalConfig");
        DataObject gcdobj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Request_CC_Notification", 2, false);
        Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Include_CC_From_Email", 2, false);
        c1 = c1.and(c2);
        Row r1 = gcdobj.getRow("GlobalConfig", c1);
        if (r1 != null) {
            String str = (String) r1.get("PARAMVALUE");
            if ("false".equalsIgnoreCase(str)) {
                include = false;
            }
        }
        logger.log(Level.FINE, "The Include_CC_From_Email  param in GlobalConfig is : {0}", include);
    return include;
  }
   
   
   /**
    * Returns the cc list related to the workorder
    * @param woId
    */
    private DataObject getCCList(Long woId) throws Exception
    {
         logger.log(Level.FINE,"Going to check email cc in the recipients table");
         // For a request created from a BCC mail an empty DataObject is returned, not null.
         // Callers can then test isEmpty() without a null check.
         if(MailAPI.getInstance().isBccMail(woId)){
             logger.log(Level.FINE,"Since the request is created through a Bcc Mail, notifications shouldn't be sent to Cc users. So, not querying the cc users.");
             return new WritableDataObject();
         }
         // Matches both TO and CC recipients of the work order, so getEmailCC adds TO addresses as
         // well. BCC entries are never returned.
         Criteria crit1 = new Criteria(Column.getColumn("WorkOrder_Recipients","WORKORDERID"),woId, 0);
         Criteria crit2 = new Criteria(Column.getColumn("WorkOrder_Recipients","TO_CC_BCC"),"CC", 2,false);
         Criteria crit3 = new Criteria(Column.getColumn("WorkOrder_Recipients","TO_CC_BCC"),"TO", 2,false);
         crit2 = crit2.or(crit3);
         crit1 = crit1.and(crit2);
         DataObject dobj = DataAccessUtil.getInstance().get("WorkOrder_Recipients", crit1);
         return dobj;
    }
  /**
   * Returns the outgoing mail aliases
  */
  
  public DataObject getOutgoingMailAlias() throws Exception{
        return MailUtilities.getInstance().getOutgoingMailAliases();
  }

  /**
   * Returns the group mail aliases from Queue_Email, cached under GROUP_MAIL_ALIASES
  */
  
  public DataObject getGroupMailAlias() throws Exception{
      
        String cacheName="GROUP_MAIL_ALIASES";
        DataObject dobj=(DataObject)CacheUtil.getFromCache(cacheName);
        if(dobj==null)
        {
          // Double-checked load: the cache is read once without the lock and again inside it, so
          // threads that miss together run the Queue_Email query only once. The second read at the
          // next step is what stops a waiting thread from querying again after another thread has
          // filled the cache.
          synchronized(syncInt)
          {
              dobj=(DataObject)CacheUtil.getFromCache(cacheName);
              if(dobj==null)
              {
        	  Criteria crit=null;
                  // A null criteria fetches every Queue_Email row.
                  dobj = DataAccessUtil.getInstance().get("Queue_Email",crit);
                  ArrayList list2=new ArrayList(1);String tableName="Queue_Email";list2.add(tableName);
                  // Registers Queue_Email as the table this cache entry depends on.
                  CacheUtil.addToCache(cacheName,dobj,list2);
              }
          }
        }

        return dobj;
  }

  
  
  /**
   * checkIfSystemMailId
   * @param emailid
   * @return true if email id is a configured Outgoing mail alias or Group email id
   *          else false
   * @throws java.lang.Exception
   */
  public boolean checkIfSystemMailId(String emailid)throws Exception{
       // The outgoing-alias check runs first, but a group email match returns true whatever it
       // found.
       boolean systemId = MailUtilities.getInstance().checkIfSystemMailId(emailid);
       Criteria crit=null;
       
       DataObject groupList = getGroupMailAlias();
       // Group addresses are checked only when the cached Queue_Email data holds rows.
       if(groupList != null && !groupList.isEmpty())
       {
           crit = new Criteria(Column.getColumn("Queue_Email", "EMAIL"), emailid, 2,false);
           Row row = groupList.getRow("Queue_Email",crit);
           if(row != null)
           {
              logger.log(Level.FINE, "Email id : {0} is configured as Group email id.", emailid);
              return true;
           }
       }
       return systemId;
    }
    
  public String getEmailCC(DataObject woDO){
      // Builds a comma-separated list from the WorkOrderStates EMAIL_CC value, then the recipient
      // rows. Outgoing and group aliases are dropped, and an address already in the list is
      // appended again.
      String emailcc_ids = "" ;
      try{
        if(woDO.containsTable("WorkOrderStates"))
        {
          String emailcc_ids_from_woStates = (String) woDO.getFirstValue("WorkOrderStates", "EMAIL_CC");
       
          if (emailcc_ids_from_woStates != null)
          {
              String[] email_Ids_To_Notify = emailcc_ids_from_woStates.split(",");
              for (int i = 0; i < email_Ids_To_Notify.length; i++)
              {
                 String ccFromArray = email_Ids_To_Notify[i];
                 emailcc_ids = checkAndIncludeInEmailCCStr(ccFromArray, emailcc_ids);
              }
          }
        }
        
        // INCLUDE_CC is unboxed here. Recipient rows are read only when it is true and the
        // WorkOrder table is present.
        if(woDO.containsTable("WorkOrder")&&INCLUDE_CC){
            // Uses the first WorkOrder row's id.
            Long woId =(Long)woDO.getFirstValue("WorkOrder", "WORKORDERID");
            DataObject dobj = getCCList(woId);
            if(!dobj.isEmpty()){
                Iterator iter = dobj.getRows("WorkOrder_Recipients");
                while(iter.hasNext()){
                    Row row1 = (Row) iter.next();
                    String cc=(String)row1.get("RECIPIENT_EMAIL");
                    emailcc_ids = checkAndIncludeInEmailCCStr(cc, emailcc_ids);
                }
            }
        }
      }
      catch(Exception ex){
          // Any failure is logged and the ids gathered so far are returned. The caller gets a
          // partial or empty string, never an exception.
          logger.log(Level.INFO,"Exception while geting the EMailCC ids from the Dataobject for workorder id ", ex); 
      }
      return emailcc_ids;
  } 
  /**
   * Appends the id unless it is a system or group address. ("b@y", "a@x") gives "a@x,b@y", ("b@y",
   * "") gives "b@y", and a system id returns the list unchanged.
   */
  public String checkAndIncludeInEmailCCStr(String mailCCToValidate, String emailcc_ids) throws Exception {
      boolean systemId = checkIfSystemMailId(mailCCToValidate);
      if(!systemId) {
          if(emailcc_ids != null && !"".equals(emailcc_ids)) {
              emailcc_ids = emailcc_ids + "," + mailCCToValidate;
          }
          else{
              emailcc_ids = mailCCToValidate;
          }
      }
      return emailcc_ids;
  }
  
  /**
   * <p> Notify is usually the name of the notification. Mode refers to E-Mail or SMS. The configuration values for these notifications are read
   * from the DefaultConfigValue Table, the GlobalConfig cache or the notification settings. If there is any new notification that has to be supported, then we have to add it individually here.<p>
   * @param notify
   * @param mode
   * @return true if that notification is enabled for the mode
   * @throws java.lang.Exception
   */
  public boolean checkNotifyEnabled(String notify, String mode) throws Exception
  {
    logger.log(Level.FINE,"in checkNotifyEnabled >>> notify={0}  mode={1}" , new Object[]{notify,mode});
    DataObject defaultConfigDO=null;
    // This cache load sits outside the try below, so a failing DefaultConfigValue query reaches
    // the caller as an exception. No lock is taken, so threads that miss together may each run the
    // query and add the result.
    defaultConfigDO = (DataObject)CacheUtil.getFromCache("DEFAULT_CONFIG");
    if(defaultConfigDO==null)
    {
      SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("DefaultConfigValue"));
      sqlImpl.addSelectColumn(Column.getColumn("DefaultConfigValue","*"));
      defaultConfigDO =DataAccessUtil.getInstance().get(sqlImpl);
      ArrayList tableNames=new ArrayList();
      tableNames.add("DefaultConfigValue");
      CacheUtil.addToCache("DEFAULT_CONFIG",defaultConfigDO,tableNames);
    }
    // Takes the first DefaultConfigValue row, so that table is treated as a single row of
    // settings.
    Row defaultConfigRow = defaultConfigDO.getRow("DefaultConfigValue");
    // Any mode a branch does not handle leaves this false.
    boolean value = false;
    try
    {
      if(notify.equals("RequestCloseTechNotify")){
        if(mode.equals("E-Mail")){
            value = NotificationUtil.getInstance().isNotificationEnabled("RequestCloseTechNotify_E-Mail");
       }
      }
      else if("E-Mail".equals(mode) && ("ReqOnRequestingCancel".equals(notify) || "ReqOnRevertCancel".equals(notify) || "ReqOnCancelled".equals(notify) || "TechOnRequestingCancel".equals(notify) || "TechOnRevokeCancel".equals(notify) || "TechOnCancelled".equals(notify) || "RequestingForCancelAll".equals(notify) || "RevertCancelRequestAll".equals(notify) || "TechsOnRequestCancelled".equals(notify))){ 
        // The setting key is the notification name plus the mode, for example
        // "ReqOnCancelled_E-Mail".
        value = NotificationUtil.getInstance().isNotificationEnabled(notify+"_"+mode); 
      }
      else if(notify.equals("RequestResolved")){
        if(mode.equals("E-Mail")){
            value = NotificationUtil.getInstance().isNotificationEnabled("RequestResolved_E-Mail");
       }
      }
      else if(notify.equals("RequestReOpened")){
        if(mode.equals("E-Mail")){
            value = NotificationUtil.getInstance().isNotificationEnabled("RequestReOpened_E-Mail");
       }
      }
      else if(notify.equals("RequesterInfo"))
      {
        // The column value is unboxed into a boolean. A null value throws, the outer catch logs
        // it, and false is returned.
        if(mode.equals("E-Mail"))
          value = (Boolean)defaultConfigRow.get("EMAILREQONCLOSE");
        else if(mode.equals("SMS"))
           value = (Boolean)defaultConfigRow.get("SMSREQONCLOSE");
      }
      else if(notify.equals("RequesterAck"))
      {
        if(mode.equals("E-Mail"))
            value = (Boolean)defaultConfigRow.get("EMAILREQONCREATE");
        else if(mode.equals("SMS"))
          value = (Boolean)defaultConfigRow.get("SMSREQONCREATE");
      }
      else if(notify.equals("RequesterAck_Thread")){
            // Only "E-Mail" and "SMS" build a criteria. Any other mode leaves it null, the and()
            // call throws, and the result is false through the outer catch. The Technician_Thread
            // branch behaves the same way.
            Criteria criteria = null;
            if(mode.equals("E-Mail"))
                criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"RequesterAck_Thread_E-Mail",0);
            else if(mode.equals("SMS"))
                criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"RequesterAck_Thread_SMS",0);                
            criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"EMailNotification",0));
            DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            Row row = globalConfigDO.getRow("GlobalConfig", criteria);
            String strValue = null;
            if(row != null){
                strValue = (String)row.get("PARAMVALUE");
            }
            // Only the exact lowercase string "true" enables this. A missing row, a null value or
            // "TRUE" all give false.
            if(strValue != null && strValue.equals("true")){
                value = true; 
            }
            else{
                value = false;
            }
      }  
      else if(notify.equals("RequesterUpdate"))
      {
        if(mode.equals("E-Mail"))
            value = (Boolean)defaultConfigRow.get("EMAILREQONUPDATE");
        else if(mode.equals("SMS"))
            value = false;

      }
      else if(notify.equals("Technician"))
      {
        if(mode.equals("E-Mail"))
            value = (Boolean)defaultConfigRow.get("EMAILTECHONASSIGN");
        else if(mode.equals("SMS"))
          value = (Boolean)defaultConfigRow.get("SMSTECHONASSIGN");

      }
      else if(notify.equals("Technician_Thread")){
            Criteria criteria = null;
            if(mode.equals("E-Mail"))
                criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"Technician_Thread_E-Mail",0);
            else if(mode.equals("SMS"))
                criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"Technician_Thread_SMS",0);                
            criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"EMailNotification",0));
            DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            Row row = globalConfigDO.getRow("GlobalConfig", criteria);
            String strValue = null;
            if(row != null){
                strValue = (String)row.get("PARAMVALUE");
            }
            if(strValue != null && strValue.equals("true")){
               value = true; 
            }
            else{
               value = false;
            }
      }  
      else if(notify.equals("TechIntimation"))
      {
        if(mode.equals("E-Mail"))
            value = (Boolean)defaultConfigRow.get("EMAILADMINFORNEWREQ");
        else if(mode.equals("SMS"))
          value = (Boolean)defaultConfigRow.get("SMSADMINFORNEWREQ");

      }
       else if(notify.equals("EmailCCUsers_NewRequest"))
      {
        if(mode.equals("E-Mail"))
          value = NotificationUtil.getInstance().isNotificationEnabled("EmailCCUsers_NewRequest_E-Mail");
      }
      else if(notify.equals("EmailCCUsers_ReqResolved"))
      {
        if(mode.equals("E-Mail"))
          value =  NotificationUtil.getInstance().isNotificationEnabled("EmailCCUsers_ReqResolved_E-Mail");
      }
      else if(notify.equals("EmailCCUsers_ReqClosed"))
      {
        if(mode.equals("E-Mail"))
          value =  NotificationUtil.getInstance().isNotificationEnabled("EmailCCUsers_ReqClosed_E-Mail");
      }
    else if(notify.equals("RequestAssignReqrNotify"))
      {
        if(mode.equals("E-Mail"))
          value = NotificationUtil.getInstance().isNotificationEnabled("RequestAssignReqrNotify_E-Mail");
          else if(mode.equals("SMS"))
              value = false;
      }
      else if(notify.equals("Notify_Req_On_Tech_Thread")){
            if(mode.equals("E-Mail"))
                value =  NotificationUtil.getInstance().isNotificationEnabled("Notify_Req_On_Tech_Thread_E-Mail");
      }
      else if(notify.equals("Technician_RequesterEdit")){
            if(mode.equals("E-Mail"))
                if(HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("EMailNotification","Technician_RequesterEdit_E-Mail"))
                    value = true;
      }
      else if(notify.equals("Share_Tech")){
            if(mode.equals("E-Mail"))
                value = NotificationUtil.getInstance().isNotificationEnabled("Share_Tech_E-Mail");
      }
      else if(notify.equals("Share_User")){
            if(mode.equals("E-Mail"))
                value = NotificationUtil.getInstance().isNotificationEnabled("Share_User_E-Mail");
      }
      else if("ServiceSLAUpdate_Requester".equals(notify) || "ServiceSLAUpdate_Technician".equals(notify)){
            // Any mode is passed through, so SMS is looked up as "ServiceSLAUpdate_Requester_SMS".
            value = NotificationUtil.getInstance().isNotificationEnabled(notify+"_"+mode);
      }
      else if(notify.equals("QueueReqTechNotify"))
      {
       if(mode.equals("E-Mail"))
          value = NotificationStringParser.getInstance().isNotificationEnabled("EMail_Tech_On_ReqAddToQ");
      }
      else if(notify.equals("EditQueueReqTechNotify"))
      {
       if(mode.equals("E-Mail"))
          value = NotificationStringParser.getInstance().isNotificationEnabled("EMail_Tech_On_ReqEditToQ");
      }
      else if(notify.equals("UnpickedQueueReqTechNotify"))
      {
          if(mode.equals("E-Mail")){
              // Always enabled for E-Mail, with no configuration lookup. The next two branches do
              // the same.
              value = true;
          }
      }
      else if(notify.equals("AddedNotes") || notify.equals("Request_Notes_Mention")){
          if(mode.equals("E-Mail")){
            value = true;
          }
      }
      else if(notify.equals("TechSLAEscalation") || notify.equals("TechFRSLAEscalation"))
      {
          if(mode.equals("E-Mail")){
            value = true;
          }
      }
      else if(notify.equals("NotifyOnOrgRoleUnResolved"))
      {
       if(mode.equals("E-Mail"))
          value = NotificationUtil.getInstance().isNotificationEnabled("NotifyOnOrgRoleUnResolved_Email");
      }
      else if(notify.equals("notifyReqOnRequestMove")){
          if(mode.equals("E-Mail")){
              // Looked up under the bare name, without a mode suffix.
              value=NotificationUtil.getInstance().isNotificationEnabled("notifyReqOnRequestMove");
          }
      }
        else { // Any other notification is looked up by its own name
            // Fallback for any other name, E-Mail only and keyed by the bare name. Failures here
            // are swallowed and give false.
            try {
                if (mode.equals("E-Mail")) {
                value = NotificationUtil.getInstance().isNotificationEnabled(notify);
                }
            }
            catch (Exception e) {
            }
        }
    }
    catch(Exception e)
    {
      // A failure in any branch is logged and yields false, so the notification is treated as
      // disabled rather than raising an error.
      e.printStackTrace();
      String msg = "Exception while trying to check whether to send notification for request closure to the requester.";
      logger.log(Level.SEVERE,msg,e);
    }
    return value;
  }
  
  /**
   * returns a treemap with key as the note id and value being the props
   * @param woID
   * @param getAll false to return only the public notes
   * @throws java.lang.Exception
   */
  public TreeMap getWONotes(Long woID, boolean getAll)throws Exception{
    // Map order comes from CompareImpl over the note ids. The UPDATEDTIME sort below only sets the
    // order in which rows are read, not the order the caller iterates.
    TreeMap treeMap = new TreeMap(new CompareImpl());
    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Notes"));
    Join workorderNotesJoin= new Join("Notes", "WorkOrderNotes", new String[]{"NOTESID"}, new String[]{"NOTESID"}, 2);
    sq.addJoin(workorderNotesJoin);
    Criteria criteria = new Criteria(Column.getColumn("WorkOrderNotes","WORKORDERID"), woID, 0);
    // With getAll false, only notes flagged ISPUBLIC are returned.
    if(getAll == false)
    {
        Criteria publicCriteria = new Criteria(Column.getColumn("WorkOrderNotes","ISPUBLIC"), Boolean.TRUE, 0);
        criteria = criteria.and(publicCriteria);
    }
    sq.setCriteria(criteria);
    SortColumn sc = new SortColumn(Column.getColumn("Notes", "UPDATEDTIME"), false);
    sq.addSelectColumn(Column.getColumn("Notes", "UPDATEDBY"));
    sq.addSelectColumn(Column.getColumn("Notes", "NOTESID"));
    sq.addSelectColumn(Column.getColumn("Notes", "UPDATEDTIME"));
    sq.addSelectColumn(Column.getColumn("Notes", "CREATEDBY"));
    sq.addSelectColumn(Column.getColumn("Notes", "CREATEDTIME"));
    sq.addSelectColumn(Column.getColumn("Notes", "NOTESTEXT"));
    sq.addSelectColumn(Column.getColumn("WorkOrderNotes", "*"));
    sq.addSortColumn(sc);
    DataObject noteDO = DataAccessUtil.getInstance().get(sq);
    Iterator it = noteDO.getRows("Notes");
    
    while(it.hasNext()){
      Row row = (Row)it.next();
      logger.log(Level.FINE," row {0}",row);
      Properties prop = new Properties();
      // A note that was never edited has no updater, so the creator is used. The same applies to
      // the time below.
      Long userID = (Long)row.get("UPDATEDBY");
      if(userID == null){
          userID = (Long)row.get("CREATEDBY");
      }
      Long time = (Long)row.get("UPDATEDTIME");
      if(time == null){
          time = (Long)row.get("CREATEDTIME");
      }
      String notesText = (String)row.get("NOTESTEXT");
      Criteria noteIdCrit = new Criteria(Column.getColumn("WorkOrderNotes","NOTESID"), row.get("NOTESID"), 0);
      // ISPUBLIC comes from the joined WorkOrderNotes row that has this note's id.
      String isPublic = noteDO.getValue("WorkOrderNotes", "ISPUBLIC", noteIdCrit).toString();
      String userName = sdUtil.getUserName(userID);
      prop.put("NOTESUSERID",userID.toString());
      prop.put("USERNAME",userName);
      // Stored as epoch milliseconds in text form.
      prop.put("NOTESDATE", time.longValue()+"");
      // Newlines become <br> so the text can be shown as HTML.
      prop.put("NOTESTEXT",strUtil.replaceSomeString(notesText,"\n","<br>"));
      prop.put("ISPUBLIC", isPublic);
      treeMap.put(row.get("NOTESID"), prop);
    }
    logger.log(Level.FINE," treeMap {0}", treeMap);
    return treeMap;
  }
 
  /**
   * create a row in the WOHistory table
   * Provides historyID
   * @param woID
   * @throws java.lang.Exception
   */
  public DataObject addWOHistory(HttpServletRequest request, Long woID, String operation) throws Exception
  {
    Long userID = HdServiceDeskUtil.getInstance().getUserId();
    return addWOHistory(userID,woID,operation);
  }
  public DataObject addWOHistory(Long loggedUserID,Long woID, String operation)throws Exception{
      return addWOHistory(loggedUserID, woID, operation, null);
  }
  
    /**
   * create a row in the WOHistory table
   * Provides historyID
   * @param loggedUserID
   * @throws java.lang.Exception
   */
  public DataObject addWOHistory(Long loggedUserID,Long woID, String operation, String desc)throws Exception{
    // OPERATIONTIME is the call time in epoch milliseconds.
    Long createdTime = new Long(System.currentTimeMillis());
    Long userID = loggedUserID;
    DataObject historyDO =  DataAccessUtil.getInstance().constructDataObject();
    Row historyRow = new Row("WorkOrderHistory");            
    historyRow.set("WORKORDERID", woID);
    historyRow.set("OPERATIONOWNERID", userID);
    historyRow.set("OPERATION", operation);
    historyRow.set("OPERATIONTIME", createdTime);
    // DESCRIPTION is left unset when no description is given.
    if(desc != null){
        historyRow.set("DESCRIPTION", desc);
    }
    historyDO.addRow(historyRow);
    DataObject addedHistory = ResourcesUtil.getInstance().add(historyDO);
    return addedHistory;
  }

  public DataObject addWOHistoryWithDiff(HttpServletRequest request,DataObject toBeUpdatedDO, Long requestID,String operation)throws Exception{
	  Long userID = HdServiceDeskUtil.getInstance().getUserId();
	  return addWOHistoryWithDiff(userID,toBeUpdatedDO,requestID,operation);
  }

  /**
   * Adds a history row together with one history diff row for the given column
   */
  public void addWOHistoryAndDiff(Long userID, Long workorderID, String operation, String columnName,
          String previousValue, String currentValue, String description) throws Exception{
    DataObject historyDO =  DataAccessUtil.getInstance().constructDataObject();
    Row historyRow = createHistoryRow(workorderID, userID, operation, description);
    historyDO.addRow(historyRow);
    // The diff row takes HISTORYID from the history row before either row is stored. Both rows go
    // into one DataObject and one add call so that they stay linked.
    historyDO.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"), columnName, previousValue, currentValue));
    ResourcesUtil.getInstance().add(historyDO);
  }
/**
 * Record the history of the Request or Problem Object being edited
 * @param userID
 * @param toBeUpdatedDO DataObject with update data for which name has to be
 * updated in the HistoryLog
 * @param requestID The Object to be updated
 * @param operation What has to be updated
 * @throws java.lang.Exception
 */
  public DataObject addWOHistoryWithDiff(Long userID,DataObject toBeUpdatedDO, Long requestID,String operation)throws Exception{
    Long createdTime = new Long(System.currentTimeMillis());

    // Unlike the other history methods, this one builds the rows but does not store them.
    DataObject historyDO =  DataAccessUtil.getInstance().constructDataObject();
    Row historyRow = new Row("WorkOrderHistory");            
    historyRow.set("WORKORDERID", requestID);
    historyRow.set("OPERATIONOWNERID", userID);
    historyRow.set("OPERATIONTIME", createdTime);
    historyRow.set("OPERATION", operation);
    historyDO.addRow(historyRow);
    getUpdatedData(toBeUpdatedDO,historyDO);
    // This must run after getUpdatedData has added the WorkOrderHistoryDiff rows, since it gives
    // them this history row's HISTORYID. Nothing is stored here; the caller must persist the
    // returned DataObject.
    historyDO.set("WorkOrderHistoryDiff", "HISTORYID", historyRow.get("HISTORYID"));
    logger.log(Level.FINE,"History of Request is going to be logged : {0}", historyDO);
    return historyDO;
  }
  
  /**
   * Returns a Dataobject containing historydifference details
   * @param historyID
   * @param columnName
   * @param currentValue
   * @throws java.lang.Exception
   */
  public DataObject addWOHistoryDiff(Long historyID,String columnName,String currentValue)throws Exception{
        // Stored immediately, with only the current value and no previous value.
        DataObject historyDiffDO =  DataAccessUtil.getInstance().constructDataObject();
        Row historyDiffRow = new Row("WorkOrderHistoryDiff");
        historyDiffRow.set("HISTORYID", historyID);
        historyDiffRow.set("COLUMNNAME",columnName);
        historyDiffRow.set("CURRENT_VALUE", currentValue);
        historyDiffDO.addRow(historyDiffRow);
        DataObject addedHistory = ResourcesUtil.getInstance().add(historyDiffDO);
        return addedHistory;
  }
}
