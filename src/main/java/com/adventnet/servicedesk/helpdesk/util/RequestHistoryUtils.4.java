package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.util.HashMap;
import org.json.JSONObject;

/**
 * Turns request history rows into display hints: a CSS icon class per operation and a localized
 * label per changed column. The class keeps no fields, so one instance can serve any number of
 * rows.
 */
public class RequestHistoryUtils {

    /**
     * Returns the css class for history operation icon
     */
    public String getClassName(Row row) throws Exception {
        String className = null;
        // The OPERATION value must be present, or toString throws a NullPointerException. All the
        // operation names below are compared case-sensitively.
        String operationName = row.get("OPERATION").toString();
        // This default is the icon for every operation not listed below, so the method never
        // returns null. The UPDATE_checklist and UPDATE_checklist_item branches set this same
        // value.
        className = "sdp-glyph sdp-glyph-edit2";
        if(operationName.equals("CREATE")){
            // 0 is the equality comparator
            Criteria c = new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), new Long(((Long) row.get("WORKORDERID")).longValue()), 0);
            // Only CREATE needs a database lookup: the icon depends on whether the work order came
            // from a catalog template. The if below unboxes the result, so the WorkOrder row must
            // have a non-null IS_CATALOG_TEMPLATE, or a NullPointerException is thrown.
            Boolean IS_CATALOG_TEMPLATE = (Boolean) DBUtilities.getInstance().getResultObject("WorkOrder", c, "IS_CATALOG_TEMPLATE");
            if (IS_CATALOG_TEMPLATE){
                className = "req-sprite service-req-icon";
            }
            else{
                className = "list-sprite icon-sm notes-icon2";
            }
        }
        else if (operationName.equals("NOTESCREATED")) {
            className = "list-sprite icon-sm notes-icon2";
        } 
        else if (operationName.equals("LINKREQUESTFROM") || operationName.equals("LINKREQUESTTO") || operationName.equals("DELINKREQUESTFROM") || operationName.equals("DELINKREQUESTTO")) {
            className = "sdp-glyph sdp-glyph-link";
        } else if (operationName.equals("ADDREQUESTDEPENDENCY") || operationName.equals("DELETEREQUESTDEPENDENCY")) {
            className = "sdp-glyph sdp-glyph-relationship";
        } else if(operationName.equals("SLA_VIOLATION") || operationName.equals("FR_SLA_VIOLATION")) {
            className = "list-sprite icon-sm flag-warning-icon";
        }
        else if (operationName.contains("REQ_CONVER") || operationName.equals("REQ_CONV_DEL") || operationName.equals("REQAPPROVAL") || operationName.equals("RESENDAPPROVAL")) {
            className = "list-sprite icon-sm outgoing-conv-icon-off";
        }
        else if(operationName.equals("ShareRequest")){
            className = "sdp-glyph sdp-glyph-share";
        }
        else if(operationName.equals("TECHNICIANMARKING")) {
                // The DESCRIPTION of a timer entry is JSON stored with its quotes escaped as
                // &quot;, so they are turned back into quote characters before parsing. If the
                // text is still not valid JSON, or has no "message" key, a JSONException
                // propagates to the caller.
                JSONObject jsonObject = new JSONObject(row.get("DESCRIPTION").toString().replaceAll("&quot;", "\""));
                // The message is matched case-insensitively, unlike the operation names. Any
                // message other than start or stop keeps the default edit icon.
                if (jsonObject.get("message").toString().equalsIgnoreCase("REQ_WORKTIMER_STARTED")) {
                        className = "list-sprite icon-sm wlt-start-icon";
                }
                else if (jsonObject.get("message").toString().equalsIgnoreCase("REQ_WORKTIMER_STOPPED")) {
                     className = "list-sprite icon-sm wlt-stop-icon";
                }
        }
        else if(operationName.equals("ADD_requesttask")||operationName.equals("RESULT_taskcustomaction")||operationName.equals("TRIGGER_taskcustomaction"))
        {
                className = "list-sprite icon-sm task-icon";
        }
        else if(operationName.equals("DELETE_checklist"))
        {
                className = "list-sprite icon-sm task-icon";
        }
        else if(operationName.equals("ADD_checklist")){
                className = "list-sprite icon-sm task-icon";
        }
      else if(operationName.equals("UPDATE_checklist")){
                className = "sdp-glyph sdp-glyph-edit2";
        }
      else if(operationName.equals("DELETE_checklist_item")){
                className = "list-sprite icon-sm task-icon";
        }
      else if(operationName.equals("UPDATE_checklist_item")){
                className = "sdp-glyph sdp-glyph-edit2";
        }
        else if(operationName.equals("DELETE_requesttask"))
        {
            className = "list-sprite icon-sm task-icon";
        }
        else if(operationName.equals("Approve"))
        {
        	className = "sdp-glyph sdp-glyph-ok text-success";
        }
        else if (operationName.equals("ATT_DELETE") || operationName.equals("ATT_ADD") ||
        		 operationName.equals("NOTES_ATT_ADD") || operationName.equals("NOTES_ATT_DELETE")) {
        	className = "sdp-glyph sdp-glyph-paperclip";
        }
        else if(operationName.equals("CLOSE"))
        {
        	className = "sdp-glyph sdp-glyph-ok text-success";
        }
        else if(operationName.equals("Reject"))
        {
        	className = "sdp-glyph sdp-glyph-close text-danger";
        }
        else if(operationName.equals("FCR"))
        {
                className = "list-sprite icon-sm first-response-icon2";
        }
        else if (operationName.equals("CHAT_CREATE") || operationName.equals("CHAT_CONVERSATION")) {
                className = "sdp-glyph sdp-glyph-wechat icon-sm";
        }
        else if (operationName.equals("TAG_ADDED") || operationName.equals("TAG_REMOVED")) {
                className = "cspr icon-sm tag-icon1";
        }
        else if(operationName.equals("MOVED")){
        	className = "cspr move-req icon-sm opac5 top3";
        }
        else if(operationName.equals("WORKFLOW_SMS_NOTIFICATION") || operationName.equals("WORKFLOW_E_MAIL_NOTIFICATION")){
            className = "cspr icon-md mail-icon";
        }
        else if(operationName.equals("WORKFLOW_TIMER_ACTION")){
            className = "cspr icon-sm timer1 top0";
        }
        return className;

    }
    /**
     * To get the proper field name from the respective column names
     */
    public String getFieldName(SDResourceBundle bundle,String columnName,Long serviceTemplateId) throws Exception {
        // A null column gives null, not the empty string.
        if (columnName == null) {
            return null;
        }
        // Every branch below assigns resultStr, so the empty default is never what gets returned.
        String resultStr="";
        if (columnName.equals("OWNERID")) {
            resultStr = bundle.getString("sdp.common.technician"); //NO I18N
        } else if(columnName.equals("APPLIED_BUSINESS_RULE")){
            resultStr = bundle.getString("sdp.requests.fieldFormRules.listview.rules"); //NO I18N
        } else if(columnName.equals("custom_function")){
            resultStr = bundle.getString("sdp.requests.runscript.name"); //NO I18N
        } else if(columnName.equals("UPDATE")){
            resultStr = bundle.getString("sdp.common.update"); //NO I18N
        } else if (columnName.equals("DEPTID")) {
            resultStr = bundle.getString("sdp.common.dept.is"); //NO I18N
        } else if (columnName.equals("CATEGORYID")) {
            resultStr = bundle.getString("sdp.requests.common.category"); //NO I18N
        } else if (columnName.equals("SUBCATEGORYID")) {
            resultStr = bundle.getString("sdp.common.subcategory"); //NO I18N
        } else if (columnName.equals("ITEMID")) {
            resultStr = bundle.getString("sdp.common.item"); //NO I18N
        } else if (columnName.equals("LEVELID")) {
            resultStr = bundle.getString("sdp.requests.common.level"); //NO I18N
        } else if (columnName.equals("STATUSID")) {
            resultStr = bundle.getString("sdp.requests.common.status"); //NO I18N
        } else if (columnName.equals("PRIORITYID")) {
            resultStr = bundle.getString("sdp.requests.common.priority"); //NO I18N
        } else if (columnName.equals("URGENCYID")) {
            resultStr = bundle.getString("sdp.itil.common.urgency"); //NO I18N
        } else if (columnName.equals("REQUESTTYPEID")) {
            resultStr = bundle.getString("sdp.requests.common.requesttype"); //NO I18N
        } else if (columnName.equals("CLOSURECODEID")) {
            resultStr = bundle.getString("sdp.request.closurecode"); //NO I18N
        } else if (columnName.equals("CLOSURECOMMENTS")) {
            resultStr = bundle.getString("sdp.request.closurecomments"); //NO I18N
        } else if(columnName.equals("IMPACTID")){
            resultStr = bundle.getString("sdp.problem.impact"); //NO I18N
        } else if (columnName.equals("IMPACTDETAILS")) {
            resultStr = bundle.getString("sdp.problem.impactdetails"); //NO I18N
        } else if (columnName.equals("QUEUEID")) {
            resultStr = bundle.getString("sdp.requests.common.queue"); //NO I18N
        } else if (columnName.equals("ASSETID") || columnName.equals("CIID")) {
            resultStr = bundle.getString("sdp.admin.sla.addsla.criteria.ciname"); //NO I18N
        } else if (columnName.equals("CONF_ITEMID")) {
            resultStr = bundle.getString("ae.cmdb.asset.addrelationship.search.columnCIName"); //NO I18N
        } else if (columnName.equals("MODEID")) {
            resultStr = bundle.getString("sdp.requests.common.mode"); //NO I18N
        } else if (columnName.equals("OBOID")) {
            resultStr = bundle.getString("sdp.common.obouser"); //NO I18N
        } else if (columnName.equals("EDITORID")) {
            resultStr = bundle.getString("sdp.common.editor"); //NO I18N
        } else if(columnName.equals("SITEID")){
            resultStr = bundle.getString("sdp.requests.common.site"); //NO I18N
        } else if(columnName.equals("DUEBYTIME")){
            resultStr = bundle.getString("sdp.requests.newrequest.duebydate"); //NO I18N
        } else if (columnName.equals("LAST_TECH_UPDATE")) {
            resultStr = bundle.getString("sdp.requests.common.lastUpdateTime"); //NO I18N
        } else if (columnName.equals("FR_DUETIME")) {
            resultStr = bundle.getString("sdp.request.details.responsetime"); //NO I18N
        } else if(columnName.equals("OPERATIONOWNERID")){
            resultStr = bundle.getString("sdp.requests.history.performedby"); //NO I18N
        } else if(columnName.equals("OPERATIONTIME")){
            resultStr = bundle.getString("sdp.requests.history.performedat"); //NO I18N
        } else if(columnName.equals("DESCRIPTION") || columnName.equals("FULLDESCRIPTION")){
            resultStr = bundle.getString("sdp.common.desc");      //NO I18N
        } else if(columnName.equals("TaskID")){
             resultStr =  bundle.getString("sdp.task.taskid"); //NO I18N 
        } else if(columnName.equals("Checklist")){
            resultStr =  bundle.getString("sdp.header.checklist"); //NO I18N 
        } else if(columnName.equals("Checklistitem")){
            resultStr =  bundle.getString("sdp.header.checklist_item"); //NO I18N 
        } else if(columnName.equals("ChecklistItemValue")){
            resultStr =  bundle.getString("sdp.report.common.value.message"); //NO I18N
        } else if(columnName.equals("ChecklistStatus")){
            resultStr =  bundle.getString("sdp.itil.common.service.item.status"); //NO I18N
        } else if(columnName.equals("TITLE")){
            resultStr =  bundle.getString("sdp.common.title"); //NO I18N 
        }
        else if(columnName.equals("ASSIGNEDTIME")){
            resultStr =  bundle.getString("sdp.requests.history.assigntechtime"); //NO I18N
        }
        else if(columnName.equals("WORKORDERID")){
            resultStr =  bundle.getString("sdp.requests.common.requestid"); //NO I18N
        }
        else if(columnName.equals("STARTTIME")){
             resultStr =  bundle.getString("sdp.requests.history.stoptime"); //NO I18N
        }
        else if(columnName.equals("TEMPLATEID")){
             resultStr =  bundle.getString("sdp.admin.requesttemplate.template"); //NO I18N
        }
        else if(columnName.equals("APPROVED_BY_EMAIL")){
             resultStr =  bundle.getString("approvalemail.action.byemail"); //NO I18N
        }
        else if(columnName.equals("COMPLETEDTIME")){
             resultStr =  bundle.getString("sdp.change.completedtime"); //NO I18N
        }
        else if(columnName.equals("RESOLVEDTIME")){
            resultStr =  bundle.getString("sdp.requests.viewrequest.resolvedtime"); //NO I18N
        }
        else if(columnName.equals("TIMESPENTONREQ")){
            resultStr =  bundle.getString("sdp.requests.viewrequest.timespent"); //NO I18N
        }
        else if(columnName.equals("SLAID")){
            resultStr =  bundle.getString("sdp.admin.sla.title");    //NO I18N
        }
        else if(columnName.equals("IS_FR_OVERDUE")){
            resultStr =  bundle.getString("sdp.reportcols.mod1.froverduestatus");    //NO I18N
        }
        else if(columnName.equals("SERVICEID")){
            resultStr =  bundle.getString("sdp.request.serviceaffected");
        }
        else if(columnName.equals("IPADDRESS")){
            resultStr =  bundle.getString("sdp.request.history.ipaddress");
        }
        else if(columnName.equals("ATTACHMENT") || columnName.equals("NOTES_ATTACHMENT")){
            resultStr =  bundle.getString("sdp.common.attachments");
        }
        else if(columnName.equals("REQUESTERID")){
            resultStr =  bundle.getString("common.newrequester");
        }
        else if(columnName.equals("Chargeid")){
            resultStr = bundle.getString("sdp.requests.respondedtime.worklog.worklogid");
        }
        else if(columnName.equals("RequestRespondedTime")){
            resultStr = bundle.getString("sdp.requests.newrequest.respondeddate");
        }
        else if(columnName.equals("ISFCR")){
            resultStr = bundle.getString("request.fcr");
        }
        else if(columnName.equals("POID")){
            resultStr = bundle.getString("sdp.header.newpo");
         }
        else if(columnName.equals("PRID")){
            resultStr = bundle.getString("common.purchase.request");
         }
        else if(columnName.equals("REOPENED")){
            resultStr = bundle.getString("sdp.reports.request.reopenstatus");
         }
        else if(columnName.equals("IS_CATALOG_TEMPLATE")){
            resultStr = bundle.getString("sdp.requests.view.templatetype");
        }
        else if(columnName.equals("NOTE")){
            resultStr = bundle.getString("sdp.common.note");
        }
        else if(columnName.equals("ISOVERDUE")){
            resultStr = bundle.getString("it360.troubleshoot.hdtickets.overdue.txt");
        }
        else if(columnName.equals("TECHAUTOASSIGN")){
            resultStr = bundle.getString("sdp.admin.techautoassign");
        }
        else if(columnName.equals("RESPONDEDTIME")){
            resultStr = bundle.getString("common.respondedtime");
        }
       
        else if (columnName.equals("NOTE_TYPE")) {
            resultStr = bundle.getString("note.type");
        } else if (columnName.equals("RESOLUTION")) {
            resultStr = bundle.getString("common.resolution");
        } else if (columnName.equals("WORESOLUTIONATTACHMENT")) {
            resultStr = bundle.getString("sdp.requests.history.woresolution");
        } else if (columnName.equals("CREATEDTIME")) {
            resultStr = bundle.getString("sdp.change.createdtime");
        } else if (columnName.equals("EMAIL_CC")) {
            resultStr = bundle.getString("ae.contract.multiNotification.mailsToNotify");
        } else if(columnName.equals("SCRIPT")){
        	resultStr =  bundle.getString("sdp.admin.scriptaction");
        } else if(columnName.equals("LIFECYCLEID")){
            resultStr =  bundle.getString("admin.rlc");
        } else if(columnName.equals("FLOW_ID")){
        	 resultStr =  bundle.getString("sdp.admin.changetemplate.workflow");
        } else if(columnName.equals("INTERMEDIATE_UPDATE")){
            resultStr = bundle.getString("sdp.request.edit.reason");
        }
        else if (columnName.equals("APPR_STAGE") || columnName.equals("APPR_LEVEL")) {
        	resultStr = bundle.getString("request.approve.level");
        }
        else if ("comment".equals(columnName)) {
            resultStr = bundle.getString("sdp.common.comment");
        }
        else if (columnName.equals("APPR_TO")) {
            resultStr = bundle.getString("sdp.purchase.defconfig.poapp");
        } 
        else if (columnName.equals("APPR_MAILFAILEDTO")) {
            resultStr = bundle.getString("sdp.common.failed.notification");
        } 	else if (columnName.equals("Action")) {
            resultStr = bundle.getString("common.action");
        } else if(columnName.equals("Result")) {
            resultStr = bundle.getString("common.result");
        } else if(columnName.equals("Return operations result")) {
            resultStr = bundle.getString("sdp.task.history.trigger.returnoperation.status");
        } else if(columnName.equals("APPR_STATUSID")) {
            resultStr = bundle.getString("sdp.approve.apprstatus");
        } else if(columnName.equals("Tags")) {
            resultStr = bundle.getString("sdp.header.tags");
        } else if(columnName.equals("COPY")) {
            resultStr = bundle.getString("request.copied");
        } else if(columnName.equals("PM_CREATE")) {
            resultStr = bundle.getString("request.created.from.maintenance");
        } else if(columnName.equals("OPM_APM_COMMENTS")) {
            resultStr = bundle.getString("opm.apm.comments");
        } else if(columnName.equals("sla_update_comments")) {
            resultStr = bundle.getString("srequest.sla.update.comments");
        } else if(columnName.equals("MOVED")) {
            resultStr = bundle.getString("request.move.moved");
        }else if(columnName.equals("OLA_DUETIME")) {
            resultStr = bundle.getString("ola.duetime");
        }else if(columnName.equals("OLA_STATUS")) {
            resultStr = bundle.getString("ola.status");
        }
         else if (columnName.equals("SCHEDULEDSTARTTIME")) {
            resultStr = bundle.getString("sdp.common.scheduledstarttime"); //No I18N
        } else if (columnName.equals("SCHEDULEDENDTIME")) {
            resultStr = bundle.getString("sdp.change.scheduledendtime"); //No I18N
        } else if (columnName.equals("AI_CATEGORYID")) {
            resultStr = bundle.getString("zia.updated.category");
        } else if (columnName.equals("USER_APPLIED_ZIA_CATEGORY")) {
            resultStr = bundle.getString("zia.userapplied.category");
        } else if (columnName.equals("USER_APPLIED_ZIA_TEMPLATE")) {
            resultStr = bundle.getString("zia.userapplied.template");
        } else if (columnName.equals("USER_DISCARDED_ZIA_CATEGORY")) {
            resultStr = bundle.getString("zia.userrejected.category");
        } else if (columnName.equals("USER_DISCARDED_ZIA_TEMPLATE")) {
            resultStr = bundle.getString("zia.userrejected.template");
        } else if(columnName.equals("SERVICE_COST")) {
            resultStr = bundle.getString("sdp.scatalog.servicecost");
        } else if(columnName.equals("TOTAL_COST")) {
            resultStr = bundle.getString("sdp.common.totalcost");
        }else if(columnName.equals("SPACEID")) {
            resultStr = bundle.getString("space.name");
        }else if(columnName.equals("SLA_LIMIT_REACHED_INFO")) {
            // This label joins two bundle strings with a single space. For example, "Due By" and
            // "Warning" give "Due By Warning".
            resultStr = bundle.getString("sdp.requests.common.duedate") + " "+bundle.getString("ae.cmdb.customWarningMSG.title");
        }  else if (columnName.equals("CHANGEID")||columnName.equals("CAUSED_BY_CHANGE_ID")) {
            resultStr = columnName;
        }
        
        else {
			// This branch handles any column not mapped above, which includes user-defined fields.
			// When a service template id is given, the raw column name is returned and the UDF
			// alias map is not read.
			if (serviceTemplateId != null) {
				resultStr = columnName;
			} else {
				// The alias map is fetched on each call that reaches this point. The false
				// argument is passed as it stands.
				HashMap udfmap = WorkOrderUtil.getInstance().getUDFAliasesMap(false);
				if (udfmap != null) {
					// The map is keyed by column name. A missing map or a missing alias both fall
					// back to the raw column name, so an unknown column is shown as its own name.
					String aliasName = (String) udfmap.get(columnName);
					if (aliasName != null) {
						resultStr = aliasName;
					} else {
						resultStr = columnName;
					}
				} else {
					resultStr = columnName;
				}
			}
        }
        // The result is the first matching label in branch order. A bundle key lookup happens only
        // for the matched column.
        return resultStr;
    }
    
    public Boolean checkMSPBillingContractViewPermission(String columnName) throws Exception
    {
        return true;
    }
}
