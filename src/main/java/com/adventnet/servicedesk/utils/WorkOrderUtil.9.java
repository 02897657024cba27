package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.util.PMTaskUtil;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil
{
   private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
   

   /**
    * A null criteria matches everything. Leaf nodes are tested against rows of the data object,
    * and branches are combined with AND or OR.
    */
   public boolean matchesRule(DataObject dataObject, Criteria criteria) throws Exception {
      if (criteria == null) {
         return true;
      }
      Criteria lc = criteria.getLeftCriteria();
      Criteria rc = criteria.getRightCriteria();
      if (lc == null && rc == null) { //it is a leaf node
         // A queue test with comparator 0 and a null value matches only when the data object has
         // no WorkOrder_Queue rows. With a non-null value it falls through to the checks below.
         if (criteria.getColumn().getTableAlias().equals("WorkOrder_Queue") && criteria.getColumn().getColumnName().equals("QUEUEID") && (criteria.getComparator() == 0)) { 
            if (criteria.getValue() == null) {
               return !dataObject.containsTable(criteria.getColumn().getTableAlias());
            }
         } else if (criteria.getColumn().getTableAlias().equals("DepartmentDefinition") && criteria.getColumn().getColumnName().equals("DEPTNAME") && criteria.getValue() ==null) {
				// For a null department value, comparator 0 matches a department named "None" in
				// any case, and comparator 1 matches any other name. Other comparators fall
				// through to the generic lookup.
				Row deptRow = dataObject.getRow("DepartmentDefinition");
				String deptName = (String) deptRow.get("DEPTNAME");
				if(criteria.getComparator() == 0){
					return "None".equalsIgnoreCase(deptName);
				}
                if(criteria.getComparator() == 1){
					return !"None".equalsIgnoreCase(deptName);
				}
		 }
          if ((criteria.getColumn().getTableAlias().equals("WorkOrder_Queue") && criteria.getColumn().getColumnName().equals("QUEUEID"))
              || (criteria.getColumn().getTableAlias().equals("WorkOrder") && 
                        criteria.getColumn().getColumnName().equals("REQUESTERID")
                 )) { 
             Object value = criteria.getValue();
             if (value != null && value instanceof DerivedColumn) {
                DerivedColumn queueDefDerivedCol = (DerivedColumn) value;
                SelectQueryImpl subQuery = (SelectQueryImpl) queueDefDerivedCol.getSubQuery();
                if (subQuery != null) {
                   // From here on, criteria is the subquery's criteria and not the outer one. A
                   // subquery leaf that is not a null QUEUEID/QUEUENAME test falls through to the
                   // row lookup below, using the subquery's own column and table alias.
                   criteria = subQuery.getCriteria();
                   if (criteria == null) {
                      return true;
                   }
                   Criteria lcSubQuery = criteria.getLeftCriteria();
                   Criteria rcSubQuery = criteria.getRightCriteria();
                   if (lcSubQuery != null || rcSubQuery != null) {
                      return matches(dataObject, criteria);
                   }
                   if (criteria.getValue() == null && (
                        	criteria.getColumn().getColumnName().equals("QUEUEID") || 
                        	criteria.getColumn().getColumnName().equals("QUEUENAME"))) {
                      if (criteria.getComparator() == 0) {
                         return !dataObject.containsTable(criteria.getColumn().getTableAlias());
                      }
                      if (criteria.getComparator() == 1) {
                         return dataObject.containsTable(criteria.getColumn().getTableAlias());
                      }
                   }
                }
             }
          }
          String columnName = criteria.getColumn().getColumnName(); 
          // This check runs after the subquery unwrapping, so it also applies to a subquery leaf
          // on TO_CC_BCC.
          if(columnName.equals("TO_CC_BCC")) //$NON-NLS-1$
          {
        	  return true;   //a condition on to_cc_bcc alone always counts as a match
          }
          logger.log(Level.FINE, "  columnName: {0}", columnName);
          String tableName = criteria.getColumn().getTableAlias();
          // If the first lookup fails with DataAccessException, it is tried once more. A criteria
          // with a non-null value is rebuilt from its string form, without table qualification. A
          // null-valued criteria is retried unchanged. A second failure propagates to the caller.
          try {
			return isTableRowPresentForCriteria(dataObject, criteria, tableName);
		} catch(DataAccessException ignore) {
			if(criteria.getValue() != null) {
				criteria = new Criteria(criteria.toString(), false); // Second argument is to not make table name qualified
		    }
			return isTableRowPresentForCriteria(dataObject, criteria, tableName);
		}         
      }
      else {       		
	      String oper = criteria.getOperator();
	      // The operator must equal " AND " exactly, spaces included. Any other operator is
	      // treated as OR.
	      if (oper.equals(" AND ")) {
               if((lc != null && rc != null) && (lc.getColumn() != null && rc.getColumn() != null))
               {
               	String lcColumnName = lc.getColumn().getColumnName();
               	String rcColumnName = rc.getColumn().getColumnName();
               	// The TO_CC_BCC and RECIPIENT_EMAIL pair is checked as one joined criteria in a
               	// single row lookup, so both conditions must hold on the same row. Two separate
               	// checks could each be met by different rows.
               	if(lcColumnName.equals("TO_CC_BCC") && rcColumnName.equals("RECIPIENT_EMAIL") //$NON-NLS-1$ //$NON-NLS-2$
               			|| (lcColumnName.equals("RECIPIENT_EMAIL") && rcColumnName.equals("TO_CC_BCC")) ){ //$NON-NLS-1$ //$NON-NLS-2$
               		//for a negated recipient email condition joined with to_cc_bcc, the positive form is checked and the result inverted
               		boolean negate = false;
               		if(ServiceDeskUtil.isMSPOrSCP())
               		{
               			// In MSP/SCP, a comparator 3 on the email side is flipped to its negation
               			// and the lookup result is inverted afterwards. Only one side is flipped,
               			// and the left side is checked first.
               			if(lcColumnName.equals("RECIPIENT_EMAIL") && lc.getComparator() == 3){
               				lc = lc.negate();
               				negate = true;
               			}
               			else if(rcColumnName.equals("RECIPIENT_EMAIL") && rc.getComparator() == 3){
               				rc = rc.negate();
               				negate = true;
               			}
               		}
               		Criteria joinedCrit = lc.and(rc);
               		// The lookup table is taken from the left criteria's alias, whichever column
               		// it holds.
               		String tableName = lc.getColumn().getTableAlias();
               		if(ServiceDeskUtil.isMSPOrSCP() && negate)
                       return !isTableRowPresentForCriteria(dataObject,joinedCrit, tableName);
                    else
                       return isTableRowPresentForCriteria(dataObject,joinedCrit, tableName);
               	}
               	else
	              return matches(dataObject, lc) && matches(dataObject, rc);
               }
               else
                   return matches(dataObject, lc) && matches(dataObject, rc);
	      }
	      else {
	         return matches(dataObject, lc) || matches(dataObject, rc);
	      }
      }
      
   }

	protected boolean isTableRowPresentForCriteria(DataObject dataObject, Criteria criteria, String tableName) throws Exception {
		logger.log(Level.FINE, "  tableName: {0}", tableName);
	    logger.log(Level.FINE, "  dataObject {0}", dataObject);
	    logger.log(Level.FINE, "  criteria {0}", criteria);
	    logger.log(Level.FINE, "  getRow {0}", dataObject.getRow(tableName, criteria));
		return (dataObject.getRow(tableName, criteria) != null);
	}
	
	public static String formatDigit(String value, int fraction_digits)
	{
		if (value == null)
			value = "0";

		
		// A null value is formatted as zero. Non-numeric text throws NumberFormatException. The
		// digit count is both the minimum and the maximum, and grouping follows the default
		// locale. For example, "1234.5" with 2 gives "1,234.50" in a US locale.
		double d = Double.parseDouble(value);
		NumberFormat fmt = NumberFormat.getInstance();
		fmt.setMaximumFractionDigits(fraction_digits);
		fmt.setMinimumFractionDigits(fraction_digits);
		return fmt.format(d);
	}
    	
	/* function name: setFields
	 * purpose: sets the mandatory, non editable and non viewable fields of the request form in the request
	 */	
	public void setFields(HttpServletRequest request)
	{
		Hashtable hs =new  Hashtable();
		TreeSet mandatorySet= new TreeSet();
		TreeSet editableSet= new TreeSet();		
		TreeSet viewableSet= new TreeSet();	
		 com.adventnet.ds.query.Criteria formCriteria = new com.adventnet.ds.query.Criteria(Column.getColumn("Form_Customizer","FORM_NAME"),"WorkOrder",0);
         com.adventnet.ds.query.Criteria mandatory= new com.adventnet.ds.query.Criteria(Column.getColumn("Form_Customizer","MANDATORY"),Boolean.valueOf(true),0);
         // Rows with EDIT false are selected, so editableSet holds the non-editable fields. The
         // same holds for VIEWABLE and viewableSet.
         com.adventnet.ds.query.Criteria editable= new com.adventnet.ds.query.Criteria(Column.getColumn("Form_Customizer","EDIT"),Boolean.valueOf(false),0);                
         com.adventnet.ds.query.Criteria viewable= new com.adventnet.ds.query.Criteria(Column.getColumn("Form_Customizer","VIEWABLE"),Boolean.valueOf(false),0);

		try{
			logger.log(Level.FINE,"in setFields try block: ##############");
			// All three sets are filtered from one fetch of the WorkOrder form rows. The TreeSets
			// keep field names sorted and drop duplicates.
			DataObject dobj1 = DataAccessUtil.getInstance().get("Form_Customizer",formCriteria);
			Iterator list1 = dobj1.getRows("Form_Customizer",mandatory);			
				while(list1.hasNext())
				{
					Row r=(Row)list1.next();
					String s=(String)r.get("FIELD_NAME");
					mandatorySet.add(s);
				}
			Iterator list2 = dobj1.getRows("Form_Customizer",editable);			
				while(list2.hasNext())
				{
					Row r=(Row)list2.next();
					String s=(String)r.get("FIELD_NAME");
					editableSet.add(s);
				}
			Iterator list3 = dobj1.getRows("Form_Customizer",viewable);			
				while(list3.hasNext())
				{
					Row r=(Row)list3.next();
					String s=(String)r.get("FIELD_NAME");
					viewableSet.add(s);
				}
			request.setAttribute("mandatoryFields",mandatorySet);
			request.setAttribute("nonEditableFields",editableSet);
			request.setAttribute("nonViewableFields",viewableSet);
		}
		catch(Exception ex)
		{
			// On any failure no attribute is set, so the page sees none of the three sets.
			logger.log(Level.SEVERE,"in setFields ",ex);
		}
	}

    public Long createReqFromSReq(Long sReqID,HttpServletRequest request) throws Exception{
    	 Long woID = PMTaskUtil.getInstance().createReqFromSReq(sReqID);
    	 return woID;
     }
    
    public String getMaintenanceErrorLogMessage(Long sReqID,int errorCode,String msg){
    	try{
    		return PMTaskUtil.getInstance().getErrorLogMessage(sReqID,errorCode,msg);
    	}catch(Exception e){
    		logger.log(Level.SEVERE,"Exception while trying to get error message for Scheduled Request:",e);
    		// On failure the caller's own message is returned unchanged.
    		return msg;
    	}
    	
    }
    
    public List getApproversForScheduleRequest(Long sReqID) throws Exception{
    	List<String> approversForRequest = null;
    	
    	SelectQuery sql = new SelectQueryImpl(Table.getTable("SApprovalDetails"));
    	sql.setCriteria(new Criteria(Column.getColumn("SApprovalDetails", "WOID"), sReqID, 0));
    	sql.addSelectColumn(Column.getColumn("SApprovalDetails", "*"));
    	DataObject apprDO = DataAccessUtil.getInstance().get(sql);
    	// The result is null, not an empty list, when there are no approval rows. Role approvers
    	// get the suffix "_orgRoleId" so they can be told apart from user ids.
    	if(apprDO.containsTable("SApprovalDetails")){
    		approversForRequest = new ArrayList<String>();
    		Iterator iter = apprDO.getRows("SApprovalDetails");
    		while(iter.hasNext()){
    			Row row = (Row)iter.next();
    			if(row.get("USERID") != null ){
    				approversForRequest.add(row.get("USERID").toString());
    			}
    			else{
    				approversForRequest.add(row.get("ORGROLEID").toString()+"_orgRoleId");
    			}
    		}
    	}
    	return approversForRequest;
    }

    public void notifySystemError(String title,String content)
	{
      notifySystemError(title,content,"System Error Notification");
    }
/**
 * Method to notify system error to the users configured in the system.
 * @param errorTitle
 * @param message_content
 * @param header_content
  */
  public void notifySystemError(String errorTitle, String message_content, String header_content)
    {
        // All failures are logged at FINE and swallowed, so the caller never learns whether mail
        // was sent. Mail goes out only when EmailSystemError is "on", in any case.
        logger.log(Level.FINE, "notifySystemError called");

        String toAddress = null;
        String messageID = null;
        String title = "SDP Notification: " + errorTitle;
        if (ServiceDeskUtil.isMSPLicense()) {
           title = "SDP MSP Notification: " + errorTitle;
        }
        else if (ServiceDeskUtil.isSCPLicense()) {
           title = "SCP Notification: " + errorTitle;
        }

        String header = "Product Name : "+SDDataManager.getInstance().getProductName();
        header+="<br>Build No. : "+SDDataManager.getInstance().getBuildNumber();
        header+="<br><p>            "+header_content+"\t\t\t\t\t</p><hr><br>";
        String footer = "<br><br><hr><br>";
        if (ServiceDeskUtil.isMSPLicense()) {
           footer +="Mail your Queries at msp-support@vendor.example<br>";
        }
        else if (ServiceDeskUtil.isSCPLicense()) {
            footer +="Mail your Queries at scp-support@vendor.example<br>";
        }
        else {
            footer +="Mail your Queries at support@vendor.example<br>";
        }
        String content = header + message_content + footer;
      
      try {
        Criteria cr = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"SystemErrorNotification",0);
        Criteria crEscID = cr.and(Column.getColumn("GlobalConfig", "PARAMETER"),"ESCALATETOID",0);
        Criteria crEmail = cr.and(Column.getColumn("GlobalConfig", "PARAMETER"),"EmailSystemError",0);

        DataObject globalconfDO = DataAccessUtil.getInstance().get("GlobalConfig",cr);
        if(globalconfDO.isEmpty()){
          logger.log(Level.FINE, "System is not configured to notify anyone on system errors.");
          return;
        }
        Row emailRow = globalconfDO.getRow("GlobalConfig",crEmail);
        String toNotify = (String)emailRow.get("PARAMVALUE");
        if(toNotify != null && toNotify.equalsIgnoreCase("on")){
          Row gcrow = globalconfDO.getRow("GlobalConfig",crEscID);
          // The escalation id is stored as text and parsed here.
          Long escToID = new Long((String)gcrow.get("PARAMVALUE"));
          logger.log(Level.FINE, "calling escalation ID {0}", escToID);
          Hashtable hash = NotificationFactory.getInstance().getUsersToNofity(escToID, "E-Mail");
          Enumeration en=hash.keys();
          logger.log(Level.FINE, " hash {0}", hash);
          // Addresses are joined with commas, so users a and b give "a,b". If the map is empty,
          // the address stays null.
          for(;en.hasMoreElements();)
          {
            Long temp = (Long)en.nextElement();
            if(toAddress != null)
            {
              toAddress+=","+(String)hash.get(temp);
            }
            else
            {
              toAddress=(String)hash.get(temp);
            }
          }
          messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(toAddress, title, content,null);
          NotificationFactory.getInstance().populateNotificationTable(new Long(1), null,title,content,"",messageID,toAddress,null,null,null, "Request");
        }
        else{
          logger.log(Level.FINE, "toNotify is off. No Notification send");
          return;
        }        
      } catch(Exception nsee){
        logger.log(Level.FINE, "Exception while notifuing system error {0}", nsee);
      }
   }

    public SelectQuery getSelectQuery(String viewName,Long userID,HashMap hash) throws Exception
    {
      return getSelectQuery(null,viewName,userID,hash); 
    }
   
    public SelectQuery getSelectQuery(String globalViewName, String viewName,Long userID,HashMap hash) throws Exception
    {
      return getSelectQuery(globalViewName,viewName,null,userID,hash, null); 
    }      
   
   
    public SelectQuery getSelectQuery(String globalViewName, String viewName,String fromModule,Long userID,HashMap hash, HttpServletRequest request) throws Exception
    {
  // Returns null for a null view name. Each view fills the placeholder values its query expects,
  // and most views need only USER_ID.
  if(viewName == null)
   return null;
    
  HashMap values=new HashMap();
  logger.log(Level.FINE, "UserID : {0}", userID);

  if(viewName.equals("Open_User") || viewName.equals("MyOpen_Or_Unassigned"))
   {
     values.put("USER_ID",userID);
   }    
  else if(viewName.equals("Onhold_User"))
   {
     values.put("USER_ID",userID);
   }
  else if(viewName.equals("Closed_User"))
   {
     values.put("USER_ID",userID);
   }
  else if(viewName.equals("All_User"))
   {
     values.put("USER_ID",userID);
   }
  else if(viewName.equals("Open_Requester"))
   {
     values.put("USER_ID",userID);
   }
  else if(viewName.equals("Waiting_Update"))
   {
     values.put("USER_ID",userID);
   } 
   else if(viewName.equals("Updated_By_Me"))
   {
     values.put("USER_ID",userID);
   } 
  else if(viewName.equals("Onhold_Requester"))
   {
     values.put("USER_ID",userID);
   }
  else if(viewName.equals("Overdue_Requester") || viewName.equals("OverdueOpen_Requester"))
   {
     values.put("USER_ID",userID);
   }
  else if(viewName.equals("Closed_Requester"))
   {
     values.put("USER_ID",userID);
   }
  else if(viewName.equals("All_Requester"))
   {
     values.put("USER_ID",userID);
   }
  else if(viewName.equals("Overdue_System") || viewName.equals("OverdueOpen_System") || viewName.equals("OLA_Overdue_System") || viewName.equals("OLA_Overdue_Open_System"))
   {
      // TIMEFACTOR is the current time in epoch milliseconds.
      long timeMillis=new java.util.Date().getTime() ;
      values.put("TIMEFACTOR",new Long(timeMillis));
   }
  else if(viewName.equals("Group_OLA_Overdue"))
   {
     values.put("USER_ID",userID);
   }
  else if(viewName.equals("Overdue_System_Today") || viewName.equals("OLA_Overdue_System_Today"))
   {
	Calendar cal =new GregorianCalendar(Locale.US);
	int day=cal.get(Calendar.DATE);
	int month=cal.get(Calendar.MONTH);
      	int year=cal.get(Calendar.YEAR);
	Calendar cal1 =new GregorianCalendar(Locale.US);
	Calendar cal2 =new GregorianCalendar(Locale.US);
	// Dashboard branch: when a "min" attribute is present, the end time is now plus that many
	// minutes. Because Calendar is lenient, minutes past 59 roll into the next hour, so 10:50 plus
	// 30 gives 11:20. Seconds and milliseconds keep the current values. The start time stays at
	// the current instant, not midnight. Without "min", both times are the current instant. A
	// non-null request is required here.
	if(fromModule != null && "Dashboard".equals(fromModule))
	{
		int min=cal.get(Calendar.MINUTE);
		int hour=cal.get(Calendar.HOUR_OF_DAY);
		String minutes = (String)request.getAttribute("min");
		if(minutes != null)
		{
			min += Integer.parseInt(minutes);
			cal1.set(year,month,day,hour,min);
		}
	}
	else
	{
		// The day spans 00:00:00 to 23:59:59 in the default time zone. Milliseconds are not reset,
		// so both ends carry the creation millisecond.
		cal1.set(year,month,day,23,59,59);
		cal2.set(year,month,day,0,0,0);
	}
	java.util.Date dt1=cal1.getTime();
	long timeMillis= dt1.getTime();
      values.put("ENDTIME",new Long(timeMillis));
	java.util.Date dt2=cal2.getTime();
	long timeMillis1= dt2.getTime();
      values.put("CURRENTTIME",new Long(timeMillis1));
   }
  else if(viewName.equals("Overdue_User"))
   {
      long timeMillis=new java.util.Date().getTime() ;
      values.put("TIMEFACTOR",new Long(timeMillis));
      values.put("USER_ID",userID);

   }
  else if(viewName.equals("Due_Today_User"))
   {
	Calendar cal =new GregorianCalendar(Locale.US);
        int day=cal.get(Calendar.DATE);
        int month=cal.get(Calendar.MONTH);
	int year=cal.get(Calendar.YEAR);
	Calendar cal1 =new GregorianCalendar(Locale.US);
	cal1.set(year,month,day,23,59,59);
     	java.util.Date dt1=cal1.getTime();
	long timeMillis= dt1.getTime();
      	values.put("ENDTIME",new Long(timeMillis));
      	Calendar cal2 =new GregorianCalendar(Locale.US);
	cal2.set(year,month,day,0,0,0);
     	java.util.Date dt2=cal2.getTime();
	long timeMillis1= dt2.getTime();
      	values.put("CURRENTTIME",new Long(timeMillis1));
        values.put("USER_ID",userID);
   }
   else if("All_Requests".equals(viewName) || "All_Completed".equals(viewName))
   {
	// In MSP/SCP, the date range is added only when a "day" attribute is present.
	if(fromModule != null && "Dashboard".equals(fromModule) && (!ServiceDeskUtil.isMSPOrSCP() || request.getAttribute("day") != null))
	{
            addDateRangeBasedOnDay(request, values);
	}
    }

   else if(viewName.equals("SearchNWorkOrder"))
   {
      // The caller's map is passed through as is and may be null.
      values = hash;
   }
   else if(viewName.equals("All_Pending_User") || viewName.equals("All_Completed_User") || viewName.equals("All_Pending_Requester") || viewName.equals("All_Completed_Requester") || viewName.equals("All_Pending_Requests_Tasks_User"))
   {
     values.put("USER_ID",userID);
   }
   else if(viewName.endsWith("_QUEUE"))
   {
	// The caller's map is reused and filled in place, so the caller sees these keys. The queue
	// name is the text before the last "_QUEUE", so "Network_QUEUE" gives "Network". ALL_QUEUE
	// gets no QUEUENAME.
	values = hash;
	if(values == null)
	 values = new HashMap();

	if(!viewName.equals("ALL_QUEUE"))
	{
             values.put("QUEUENAME",viewName.substring(0,viewName.lastIndexOf("_QUEUE")));
	}
     	values.put("USER_ID",userID);

   }
   else if(viewName.endsWith("_Department"))
   {
	Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userID);

     	values.put("USER_ID",userID);
     	values.put("DEPT_ID",deptID);
   }
   else if(viewName.endsWith("_site") || viewName.equals("All_Site"))
   {
	Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userID);
	Long siteID = DBUtilities.getInstance().getSiteOfDepartment(deptID);

     	values.put("USER_ID",userID);
     	values.put("SITE_ID",siteID);
   }
	else if(ServiceDeskUtil.isMSPOrSCP() && viewName.endsWith("_Account"))
	{
		// The _Account suffix is handled only in MSP/SCP. Elsewhere such views get no placeholders
		// from this chain.
		updateValuesForAccountFilterInRequest(userID, values);
	}
	else if((!ServiceDeskUtil.isMSPOrSCP() || shareRequestToRequester()) && (viewName.indexOf("Share_") == 0))
	{
		values.put("USER_ID",userID);
	}

	// These additions run after the chain above and add to whatever values it set.
	if(("Requests_All".equals(viewName) || "All_Site".equals(viewName) || "All_Department".equals(viewName) || "All_Requester".equals(viewName) || "All_Completed_Requester".equals(viewName) || "Completed_site".equals(viewName) || "Completed_Department".equals(viewName) || "Completed_All".equals(viewName)) && (fromModule != null && "Dashboard".equals(fromModule)))  //No I18N
	{
		addDateRangeBasedOnDay(request, values);
 	} 	
	
	if(("Pending_site".equals(viewName) || "Pending_Department".equals(viewName) || "Pending_All".equals(viewName) || "All_Pending_Requester".equals(viewName)) && request != null)
	{
		Object overdueToday = request.getAttribute("overdueToday");
		if(overdueToday != null && (Boolean)overdueToday)
		{
			addDateRangeBasedOnMin(request, values);
		}
	}

	if(ServiceDeskUtil.isMSPOrSCP() && ("All_Pending".equals(viewName) || "All_Completed".equals(viewName)) && (fromModule != null && "Dashboard".equals(fromModule)) && request.getAttribute("isBD") != null) //No I18N
	{
		// With isBD set, both times come from request attributes as strings. They must be numeric,
		// or the Long constructor throws.
		values.put("ENDTIME",new Long((String)request.getAttribute("ENDTIME")));
		values.put("CURRENTTIME",new Long((String)request.getAttribute("CURRENTTIME")));
	}

     SelectQuery sq = HdSelectQueryUtil.getInstance().getSelectQuery(globalViewName,viewName,fromModule,values, request);
  String[] joinColumnName = {"WORKORDERID"};
  logger.log(Level.FINE, "SelectQuery framed for fetching Request view : {0} is {1}", new Object[]{viewName,sq});


  // The modified query is what is returned. The SQL string is built only for the log line.
  SelectQuery qry = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sq);
  String sql = RelationalAPI.getInstance().getSelectSQL(qry);

  logger.log(Level.FINE, "SELECT QUERY IS >>> {0}", sql);
	return qry;
  
  }

	/**
	 * The same as the Dashboard branch for the "today" views. The end time is now plus the "min"
	 * minutes, and the start time is the current instant. If "min" is absent, both are the current
	 * instant.
	 */
	private void addDateRangeBasedOnMin(HttpServletRequest request, HashMap values) {
		Calendar cal =new GregorianCalendar(Locale.US);
		int day=cal.get(Calendar.DATE);
		int month=cal.get(Calendar.MONTH);
		int year=cal.get(Calendar.YEAR);
		Calendar cal1 =new GregorianCalendar(Locale.US);

		Calendar cal2 =new GregorianCalendar(Locale.US);

		int min=cal.get(Calendar.MINUTE);
		int hour=cal.get(Calendar.HOUR_OF_DAY);
		String minutes = (String)request.getAttribute("min");
		if(minutes != null) 
		{
			min += Integer.parseInt(minutes);
			cal1.set(year,month,day,hour,min);
		}

		java.util.Date dt1=cal1.getTime();
		long timeMillis= dt1.getTime();
		values.put("ENDTIME",new Long(timeMillis));

		java.util.Date dt2=cal2.getTime();
		long timeMillis1= dt2.getTime();
		values.put("CURRENTTIME",new Long(timeMillis1));
	}
}
