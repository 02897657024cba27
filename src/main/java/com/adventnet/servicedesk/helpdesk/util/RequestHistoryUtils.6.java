package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.project.util.ProjectHistoryUtils;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpai.utils.RequestZiaParser;
import com.calvodex.servicedesk.sdpai.utils.ZiaParser;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.translation.TranslationUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;

public class RequestHistoryUtils {
	
    private static Logger logger = Logger.getLogger(RequestHistoryUtils.class.getName());
	/**
	 * Builds the JSON diff (field, current_value, previous_value, filter_entity) shown for one
	 * changed column of a request history entry. Returns null when the change is hidden from this
	 * user or has nothing to show. For note and attachment rows it also rewrites OPERATION on the
	 * passed historyRow.
	 */
	protected JSONObject createDiffObject(SDResourceBundle bnd, Row row, Row historyRow) throws Exception{
        JSONObject diffObject = new JSONObject();
        // Read once, so the later historyRow.set calls do not change it: later checks in this
        // method still see the stored operation, such as "CREATE".
        String operation = (String) historyRow.get("OPERATION");

        //                                ----PARSE THE HISTORY ROW HERE----                                //
        String columnName = row.get("COLUMNNAME") != null ? (String) row.get("COLUMNNAME") : "null";
        // The literal string "null" stands for "no field label". Branches set it to stop a label
        // from showing, and the final check tests for it.
        String fieldName = columnName;
        Long workOrderId = (Long)historyRow.get("WORKORDERID");
        String curr_value = "";
        String prev_value = "";
        String filter_entity = "null";
        // Used both to format times in this user's zone and to decide whether cost columns are
        // visible.
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        String sdUserType = ServiceDeskUtil.getInstance().getUserType();
        // Columns whose values are epoch milliseconds. They are shown as formatted times unless an
        // earlier branch in the chain catches them first.
        List time_operations = Arrays.asList("Ts_starttime", "Ts_endtime", "COMPLETEDTIME", "LAST_TECH_UPDATE",
                "UDF_DATE", "GUDF_DATE", "RESPONDEDTIME",
                "RESOLVEDTIME", "DUEBYTIME", "FR_DUETIME", "OPERATIONTIME", "ASSIGNEDTIME", "CREATEDTIME", "STARTTIME",
                "RequestRespondedTime", "OLA_DUETIME", "SCHEDULEDSTARTTIME", "SCHEDULEDENDTIME");
        // For these long-text columns, current_value carries the HISTORYDIFFID rather than the
        // text itself.
        if (columnName.equals("RESOLUTION") || columnName.equals("FULLDESCRIPTION") || columnName.equals("Description")) {
            curr_value = row.get("HISTORYDIFFID").toString();
            if(columnName.equals("RESOLUTION")){
                filter_entity = bnd.getString("common.resolution");
            }
        } else if(columnName.equals("APPROVAL_MAIL_CONTENT")) {
            fieldName = bnd.getString("zia.approval.mailcontent");
            curr_value = XSSEncoder.getInstance().decodeHTML(row.getString("CURRENT_VALUE"));
        } else if(columnName.equals("OPM_APM_COMMENTS")) {
            curr_value = bnd.getString("opm.apm.integ.text");
        } else if(columnName.equals("THREADED_REASON")){
            fieldName = bnd.getString("sdp.request.resolution.comments");
            String threadedReason = (String) row.get("CURRENT_VALUE");
            curr_value = NotificationV3APIUtil.getInstance("request").getThreadedReasonDescription(threadedReason, bnd.getString("sdp.request.requesttab"), userId);
        } else if (columnName.equals("ZIA_PREDICTED_AS")) {
            fieldName = bnd.getString("zia.approval.predictedas");
            curr_value = (String) row.get("CURRENT_VALUE");
        } else if (columnName.equals("SENTIMENTID")) {
            // Sentiment changes are only shown to technicians. Returning null drops the row for
            // everyone else.
            if(!sdUserType.equals("Technician")) {
                return null;
            } else {
                // Operations starting with "sentiment" refer to a conversation. DESCRIPTION holds
                // the conversation id, and the vendor label goes into the field name.
                if (operation.startsWith("sentiment")) {
                    String vendor = PlatformAIUtil.getVendorForHistory(operation, bnd);
                    long sentimentId = Long.valueOf(row.getString("CURRENT_VALUE"));
                    String conversationId = historyRow.getString("DESCRIPTION");
                    fieldName = bnd.getString("zia.sentiment.conversation.history", new Object[]{vendor, conversationId});
                    curr_value =bnd.getString(AIUtil.getSentimentDisplayNameforGivenID(Long.valueOf(sentimentId)));
                } else {
                    fieldName = bnd.getString("zia.sentiment.entity.history", new Object[]{"Request"});
                    String currentVal = row.getString("CURRENT_VALUE");
                    if(currentVal != null && !currentVal.isEmpty()) {
                        curr_value = bnd.getString(AIUtil.getSentimentDisplayNameforGivenID(Long.valueOf(currentVal)));
                    } else {
                        curr_value = bnd.getString("common.none");
                    }
                    String previousValue = row.getString("PREV_VALUE");
                    if (previousValue != null && !previousValue.isEmpty()) {
                        prev_value =bnd.getString(AIUtil.getSentimentDisplayNameforGivenID(Long.valueOf(previousValue)));
                    }
                }
            }
        } else if(columnName.equals("USER_VERIFIED_AS")){
            fieldName  =  bnd.getString("zia.approval.verifiedas");
            curr_value =  (String)row.get("CURRENT_VALUE");
        }else if( columnName.equals("VERIFIED_PROPS")){
            fieldName = bnd.getString("zia.parser.verified.props");
            curr_value= (String)row.get("CURRENT_VALUE");
            try {
                String[] vProps = curr_value.split(",");
                StringBuilder propsb = new StringBuilder();
                HashMap<String,String> supportedFields = RequestZiaParser.getInstance().supportedFields(true);
                for(String prop:vProps){
                    if(!prop.isEmpty()) {
                        String keyOrValue = supportedFields.get(prop);
                        // Props missing from the map are shown as stored. udf_ props map straight
                        // to a display label, and all others map to a bundle key.
                        String i18nValue = keyOrValue == null ? prop : (prop.startsWith("udf_") ? keyOrValue : bnd.getString(keyOrValue));
                        propsb.append(",").append(i18nValue);
                    }
                }
                // Drops the leading comma. For example, ",Subject,Priority" becomes
                // "Subject,Priority". If nothing was appended, the raw stored string is kept.
                curr_value=propsb.length()>0? propsb.substring(1): curr_value;
            }catch (Exception ex){
                logger.log(Level.SEVERE,"Exception in getting history details for VERIFIED_PROPS - {0}",ex);
            }
        }
        else if(columnName.equals("VERIFIED_ACTIONS")){
            fieldName = bnd.getString("zia.parser.verified.actions");
            curr_value=(String) row.get("CURRENT_VALUE");
            try {
                String[] acts = curr_value.split(",");
                StringBuilder actionsb = new StringBuilder();
                for (String action : acts) {
                    if (!action.isEmpty()) {
                        // Unlike verified props, actions missing from supportedActions are left
                        // out of the output entirely.
                        Map<String, Object> actionMap = (Map) ZiaParser.getInstance("request").supportedActions().get(action);
                        if (actionMap != null) {
                            actionsb.append(",").append(bnd.getString((String) actionMap.get("ACTION_DISPLAY_KEY")));
                        }
                    }
                }
                curr_value = actionsb.length() > 0 ? actionsb.substring(1) : curr_value;
            }catch (Exception ex){
                logger.log(Level.SEVERE,"Exception in getting history details for VERIFIED_ACTIONS - {0}",ex);
            }
        }
        else if(columnName.equals("USER_VERIFIED_ACTION")){
            fieldName  =  bnd.getString("zia.approval.verifiedaction");
            curr_value =  (String)row.get("CURRENT_VALUE");
        }else if (columnName.equals("NOTE")) {
            curr_value = row.get("HISTORYDIFFID").toString();
            // Rewrites the caller's row so note changes get their own operation names. The local
            // operation variable is not updated.
            if (operation.equals("CREATE")) {
                historyRow.set("OPERATION", "NOTESCREATED");
            } else if (operation.equals("DELETE")) {
                historyRow.set("OPERATION", "NOTESDELETED");
            } else if (operation.equals("UPDATE")) {
                historyRow.set("OPERATION", "NOTESUPDATE");
            }
            filter_entity = bnd.getString("sdp.common.note");
        } else if("IS_CANCEL_REQUESTED".equals(columnName)){
            return null;
        } else if ((!UserAPIUtil.getInstance().isTechAllowedToViewCost(userId)) && ("Total_charge".equals(columnName) || "Tech_charge".equals(columnName))){
            return null;
        } else if("CANCEL_REQUESTED_REASON".equals(columnName)) {
            // The cancel reason is only shown on the REQUESTING_CANCEL entry itself.
            if (!"REQUESTING_CANCEL".equals(operation)) {return null;}
            fieldName = bnd.getString("sdp.viewrequest.onhold.statuscomments");
            if (row.get("CURRENT_VALUE")!=null){
                curr_value = (String)row.get("CURRENT_VALUE");
            }
            filter_entity = bnd.getString("sdp.requesting.cancel");

        }
        else if(operation.equals("LINKREQUESTFROM") || operation.equals("LINKREQUESTTO")
                || operation.equals("DELINKREQUESTTO") || operation.equals("DELINKREQUESTFROM")) {
            fieldName = "null";
            if(row.get("PREV_VALUE") == null){
                prev_value = "";
            } else {
                prev_value = (String) row.get("PREV_VALUE");
            }
            if(row.get("CURRENT_VALUE") == null){
                curr_value = "";
            } else {
                curr_value = (String) row.get("CURRENT_VALUE");
            }
        } else if (operation.equals("UPDATE_CONVTYPE") || operation.equals("UPDATE_NOTIFYTYPE")) {
            if(!sdUserType.equals("Technician")) {
                return null;
            }
            fieldName = "";
            if(operation.equals("UPDATE_CONVTYPE")) {
                fieldName = bnd.getString("request.conversationid");
            } else {
                fieldName = bnd.getString("request.notificationid");
            }
            Long historyId = (Long)row.get("HISTORYID");

            // PREV_VALUE "0" means the entry was private and became public. Any other value is
            // read as public becoming private.
            String isPublic  = row.get("PREV_VALUE").toString();
    	    if (isPublic.equals("0")) {
                prev_value = bnd.getString("sdp.dashboard.common.private");
                curr_value = bnd.getString("sdp.dashboard.common.public");
            } else {
                prev_value = bnd.getString("sdp.dashboard.common.public");
                curr_value = bnd.getString("sdp.dashboard.common.private");
            }
        } else if (operation.equals("ASSIGN")) {
            fieldName = "null";
            curr_value = WorkOrderUtil.getInstance().resolveColumnValue(bnd, columnName, row.get("CURRENT_VALUE"), null);
            prev_value = WorkOrderUtil.getInstance().resolveColumnValue(bnd, columnName, row.get("PREV_VALUE"), null);
        } else if (columnName.equals("TIMESPENTONREQ")) {
            if (row.get("PREV_VALUE") != null)
                prev_value = WorkOrderUtil.getDisplayTime(new Long(row.get("PREV_VALUE").toString()));
            if (row.get("CURRENT_VALUE") != null)
                curr_value = WorkOrderUtil.getDisplayTime(new Long(row.get("CURRENT_VALUE").toString()));
        } else if (columnName.equals("ASSIGNEDTIME") && (row.get("PREV_VALUE") == null || Long.parseLong(row.get("PREV_VALUE").toString()) == 0 || row.get("CURRENT_VALUE") == null || Long.parseLong(row.get("CURRENT_VALUE").toString()) == 0)) {
            // Assignment times where either side is missing or 0 are dropped. This must stay above
            // the time_operations branch, which also lists ASSIGNEDTIME.
            return null;
        } else if (time_operations.contains(columnName)) {
            // Requesters never see OLA due times or scheduled start and end times.
            if ("Requester".equalsIgnoreCase(sdUserType) && ("OLA_DUETIME".equalsIgnoreCase(columnName) || "SCHEDULEDSTARTTIME".equalsIgnoreCase(columnName) || "SCHEDULEDENDTIME".equalsIgnoreCase(columnName)) ){
                return null;
            }
            // On hold, the start time gets no label and no values. The final check then decides on
            // the field name alone.
            if (operation.equals("REQHOLD") && columnName.equals("STARTTIME")){
                fieldName = "null";
            } else {
                // "null", "-" and empty are stored placeholders for "no time", so the value is
                // left empty instead of being parsed.
                if (row.get("PREV_VALUE") != null && !row.get("PREV_VALUE").toString().equals("null") && !row.get("PREV_VALUE").toString().equals("-") && !row.get("PREV_VALUE").toString().isEmpty())
                    prev_value = ServiceDeskUtil.getTimeAsString(userId, Long.parseLong(row.get("PREV_VALUE").toString()), "");
                if (row.get("CURRENT_VALUE") != null && !row.get("CURRENT_VALUE").toString().equals("null") && !row.get("CURRENT_VALUE").toString().equals("-") && !row.get("CURRENT_VALUE").toString().isEmpty())
                    curr_value = ServiceDeskUtil.getTimeAsString(userId, Long.parseLong(row.get("CURRENT_VALUE").toString()), "");
            }
        } else if (operation.equals("TECHNICIANMARKING")) {
            fieldName = "null";
            try {
                // DESCRIPTION holds JSON with HTML-escaped quotes. "data" may be an object or an
                // array, and for an array only the first element is read.
                JSONObject jsonObject = new JSONObject(historyRow.get("DESCRIPTION").toString().replaceAll("&quot;","\""));
                if(jsonObject.has("data") && jsonObject.get("data") != null) {
                    JSONObject json = new JSONObject();
                    if(jsonObject.optJSONObject("data") != null)     {
                        json = new JSONObject(jsonObject.get("data").toString());
                    } else if(jsonObject.optJSONArray("data") != null){
                        json = jsonObject.getJSONArray("data").getJSONObject(0);
                    }
                    fieldName = String.valueOf(json.get("USER"));
                    // FROM and TO are cast to Long, so they must be stored as whole numbers. Any
                    // failure is logged and leaves the defaults.
                    prev_value = SDUtil.getTimeAsString(userId,(Long)json.get("FROM"),"N/A");
                    curr_value = SDUtil.getTimeAsString(userId,(Long)json.get("TO"),"N/A");
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while getting Technician marking details{0}", e);
            }
        } else if (columnName.equals("ZIA_RECOMMENDED")) {
            fieldName = bnd.getString("sdp.common.comments");
            curr_value = bnd.getString("zia.prediction.comments");
        } else if(columnName.equals("MEDIAID")) {
            return null;
        } else if (columnName.contains("ID") || columnName.contains("ZIA")) {
            if (row.get("CURRENT_VALUE") != null)
                curr_value = WorkOrderUtil.getInstance().resolveColumnValue(bnd, fieldName, row.get("CURRENT_VALUE"), null);
            if (row.get("PREV_VALUE") != null)
                prev_value = WorkOrderUtil.getInstance().resolveColumnValue(bnd, fieldName, row.get("PREV_VALUE"), null);
        } else if("TOTAL_COST".equals(columnName)){
		    // Cost visibility is checked per work order here, not per technician.
		    if(!ServiceTemplateUtil.getInstance().isUserAllowedToViewCost(workOrderId)) return null;
            String currencySymbol = new CurrencyUtil().getBaseCurrencySymbol();
            // Both values are parsed without a null check, so TOTAL_COST rows must hold numeric
            // strings on both sides.
            curr_value = currencySymbol + " " + CommonUtil.getDoubleAsStringBasedOnGlobalConfig(Double.parseDouble((String) row.get("CURRENT_VALUE")));
            prev_value = currencySymbol + " " + CommonUtil.getDoubleAsStringBasedOnGlobalConfig(Double.parseDouble((String) row.get("PREV_VALUE")));
            fieldName = bnd.getString("sdp.common.totalcost");
        }else if("SERVICE_COST".equals(columnName)){
            if(!ServiceTemplateUtil.getInstance().isUserAllowedToViewCost(workOrderId)) return null;
            String currencySymbol = new CurrencyUtil().getBaseCurrencySymbol();
            if(row.get("CURRENT_VALUE") != null)
            curr_value = currencySymbol + " " + CommonUtil.getDoubleAsStringBasedOnGlobalConfig(Double.parseDouble((String) row.get("CURRENT_VALUE")));
            if(row.get("PREV_VALUE") != null)
            prev_value = currencySymbol + " " + CommonUtil.getDoubleAsStringBasedOnGlobalConfig(Double.parseDouble((String) row.get("PREV_VALUE")));
            fieldName = bnd.getString("sdp.scatalog.servicecost");
        } else if ("OLA_STATUS".equals(columnName)) {
            if(!"Technician".equals(sdUserType)){
                return null;
            }
            curr_value = row.get("CURRENT_VALUE").toString();
            prev_value = row.get("PREV_VALUE").toString();

            if ("OLA_STATUS".equals(columnName)) {
                curr_value = WorkOrderUtil.getInstance().resolveColumnValue(bnd, fieldName, curr_value, null);
                prev_value = WorkOrderUtil.getInstance().resolveColumnValue(bnd, fieldName, prev_value, null);
            }
        }
        else if (operation.contains("worklog")) {
            fieldName = ProjectHistoryUtils.getInstance().getHistoryAttributeI18N(operation, fieldName, null, bnd);
            filter_entity = bnd.getString("sdp.requests.common.worklog");
            // Vector index 0 holds the data types and index 1 the column names. The two lists are
            // parallel, so the same index links a column to its type.
            Vector worklogUDF = ServiceDeskUtil.getInstance().getUserDefinedFields(MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields"));
            String worklogDataType = null;
            if (!worklogUDF.isEmpty()) {
                Vector columnNameVector = (Vector) worklogUDF.get(1);
                Vector dataTypevector = (Vector) worklogUDF.get(0);
                int index = columnNameVector.indexOf(columnName);
                if (index >= 0)
                    worklogDataType = dataTypevector.get(index).toString();
            }
            prev_value = (String) row.get("PREV_VALUE");
            // Missing worklog values are shown as "-". Non-null values are formatted by type:
            // decimals first, then dates, technician ids and contract ids.
            if (prev_value != null) {
                if (worklogDataType != null && worklogDataType.contains("Decimal")) {
                    prev_value = CommonUtil.getDoubleAsString(Double.parseDouble(prev_value));
                } else if (WorklogUtil.getInstance().getDateTimeAttributes().contains(columnName)) {
                    prev_value = com.calvodex.servicedesk.common.util.CommonUtil.getInstance().getDispTimeFromLong(new Long(prev_value));
                } else if (columnName.equals("Technicianid") && NumberUtils.isNumber(prev_value)) {
                    prev_value = com.calvodex.servicedesk.common.util.CommonUtil.getInstance().getDispUserName(Long.valueOf(prev_value));
                } else if (ServiceDeskUtil.isMSPOrSCP() && columnName.equals("Contractid") && NumberUtils.isNumber(prev_value)) {
                    prev_value = MSPFactory.getMSPBillingUtil().getContractNameFromContractId(Long.valueOf(prev_value));
                }
            } else {
                prev_value = "-";
            }
            curr_value = (String) row.get("CURRENT_VALUE");
            if (curr_value != null) {
                if (worklogDataType != null && worklogDataType.contains("Decimal")) {
                    curr_value = CommonUtil.getDoubleAsString(Double.parseDouble(curr_value));
                } else if (WorklogUtil.getInstance().getDateTimeAttributes().contains(columnName)) {
                    curr_value = com.calvodex.servicedesk.common.util.CommonUtil.getInstance().getDispTimeFromLong(new Long(curr_value));
                } else if (columnName.equals("Technicianid") && NumberUtils.isNumber(curr_value)) {
                    curr_value = com.calvodex.servicedesk.common.util.CommonUtil.getInstance().getDispUserName(Long.valueOf(curr_value));
                } else if (ServiceDeskUtil.isMSPOrSCP() && columnName.equals("Contractid") && NumberUtils.isNumber(curr_value)) {
                    curr_value = MSPFactory.getMSPBillingUtil().getContractNameFromContractId(Long.valueOf(curr_value));
                }
            } else {
                curr_value = "-";
            }
        }
        else{
            if(row.get("CURRENT_VALUE") != null)
                curr_value = row.get("CURRENT_VALUE").toString();
            else if (row.get("CURRENT_ENCRYPTED_VALUE") != null) {
            	curr_value = row.get("CURRENT_ENCRYPTED_VALUE").toString();
            }
            if(row.get("PREV_VALUE") != null)
                prev_value = row.get("PREV_VALUE").toString();
            else if (row.get("PREV_ENCRYPTED_VALUE") != null) {
            	prev_value = row.get("PREV_ENCRYPTED_VALUE").toString();
            }
            // Looks for a request UDF whose display key equals the changed column. Only such
            // fields can have their pick list values translated.
            final Field finalUdfField = ((DefaultEntityHandler)Entity.getByName("request").getHandlerInstance()).getDynamicFields((Field) EntityFields.getUDFHolderFields(Entity.getByName("request")).get(0)).values().stream().filter(x -> x.getDisplayKey() != null && x.getDisplayKey().equals(columnName)).findFirst().orElse(null);
            // Thread-local flag set around the translation lookups. It is removed again at the end
            // of this branch.
            APIContext.getThreadLocal().put("ignore_operation", true);
            if(finalUdfField != null && finalUdfField.getRefEntityName() != null && TranslationUtil.getInstance().canPerformTranslation("request", finalUdfField.getRefEntityName())){
                List<String> values = new ArrayList<>();
                // Multi-select values are stored joined by ";". Both sides are collected so one
                // query fetches every needed pick list row.
                values.addAll(Arrays.asList(curr_value.split(";")));
                values.addAll(Arrays.asList(prev_value.split(";")));
                SelectQuery sq = new SelectQueryImpl(Table.getTable("Request_UDF_PickListValues"));
                final Entity finalEntity = Entity.getByName(finalUdfField.getRefEntityName());
                if(finalEntity.getName().equals("request_option")) {
                    Column translatedColumn = TranslationUtil.getInstance().getTranslatedColumn("request", finalEntity, EntityFields.getFieldByName(Entity.getByName("request_option"), "name"));
                    sq.addSelectColumn(translatedColumn);
                    sq.addSelectColumn(Column.getColumn("Request_UDF_PickListValues", "PickListID"));
                    sq.addSelectColumn(Column.getColumn("Request_UDF_PickListValues", "VALUE"));
                    sq.setCriteria(new Criteria(new Column("Request_UDF_PickListValues", "FIELD_ID"), finalUdfField.getId(), 0));
                    sq.setCriteria(sq.getCriteria().and(new Criteria(new Column("Request_UDF_PickListValues", "VALUE"), values.toArray(), 8)));
                    DataObject obj = DataAccessUtil.getInstance().get(sq);
                String[] currvalues = curr_value.split(";");
                // Each stored value is replaced by the translated name of every matching pick list
                // row, and the results are re-joined with ";". For example, "Low;High" can become
                // "Bas;Haut". Values with no matching row are dropped.
                if(!curr_value.isEmpty() && currvalues.length>0) {
                    curr_value = "";
                    for (String currVal : currvalues) {
                        String nextValue;
                        final Iterator<Row> itr = obj.getRows("Request_UDF_PickListValues", new Criteria(new Column("Request_UDF_PickListValues", "VALUE"), currVal, 0));
                        while (itr.hasNext()) {
                            nextValue = itr.next().getString(translatedColumn.getColumnName());
                            if (!curr_value.isEmpty()) {
                                curr_value = curr_value + ";" + nextValue;
                            } else {
                                curr_value = nextValue;
                            }
                        }
                    }
                }
                // Same mapping as for current_value, applied to the previous value using the same
                // query result.
                String[] prevValues = prev_value.split(";");
                if(!prev_value.isEmpty() && prevValues.length>0) {
                    prev_value = "";
                    for (String prevValue : prevValues) {
                        String nextValue;
                        final Iterator<Row> itr = obj.getRows("Request_UDF_PickListValues", new Criteria(new Column("Request_UDF_PickListValues", "VALUE"), prevValue, 0));
                        while (itr.hasNext()) {
                            nextValue = itr.next().getString(translatedColumn.getColumnName());
                            if (!prev_value.isEmpty()) {
                                prev_value = prev_value + ";" + nextValue;
                            } else {
                                prev_value = nextValue;
                            }
                        }
                    }
                }
                }else{
                    String[] currvalues = curr_value.split(";");
                    if(!curr_value.isEmpty() && currvalues.length>0) {
                        curr_value = "";
                        for (String curValue : currvalues) {
                            String nextValue;
                            try {
                                // Values that cannot be translated are kept as stored, so the
                                // output has one entry per input value.
                                nextValue = ((DefaultEntityHandler) Entity.getByName("request").getHandlerInstance()).getTranslatedValueForHistory(finalUdfField, curValue).toString();
                            } catch (Exception e) {
                                nextValue = curValue;
                            }
                            if (!curr_value.isEmpty()) {
                                curr_value = curr_value + ";" + nextValue;
                            } else {
                                curr_value = nextValue;
                            }
                        }
                    }
                    String[] prevValues = prev_value.split(";");
                    if(!prev_value.isEmpty() && prevValues.length>0) {
                        prev_value = "";
                        for (String prevValue : prevValues) {
                            String nextValue;
                            try {
                                nextValue = ((DefaultEntityHandler) Entity.getByName("request").getHandlerInstance()).getTranslatedValueForHistory(finalUdfField, prevValue).toString();
                            } catch (Exception e) {
                                nextValue = prevValue;
                            }
                            if (!prev_value.isEmpty()) {
                                prev_value = prev_value + ";" + nextValue;
                            } else {
                                prev_value = nextValue;
                            }
                        }
                    }
                }
            }
            APIContext.getThreadLocal().remove("ignore_operation");
        }

        // Second pass keyed mainly on operation. It sets the filter entity and label after the
        // values are resolved, and only the first matching condition applies.
        if(operation.equals("ASSOCIATE_SR")){
            fieldName = bnd.getString("common.purchase.request" );
        }
        else if (operation.contains("worklog"))
        {
            fieldName = ProjectHistoryUtils.getInstance().getHistoryAttributeI18N(operation, fieldName, null, bnd);
            filter_entity = bnd.getString("sdp.requests.common.worklog");
        }
        else if (operation.contains("task"))
            filter_entity = bnd.getString("sdp.header.newtask");
        else if (operation.contains("checklist"))
            filter_entity = bnd.getString("sdp.header.checklist");
        else if (operation.equals("CI_ASSOCIATED") || operation.equals("CI_DETACHED") || operation.equals("CI_SET_TO_NULL") || operation.equals("ASSET_ASSOCIATED") || operation.equals("ASSET_DETACHED") || operation.equals("ASSET_SET_TO_NULL"))
            filter_entity = bnd.getString("sdp.header.newasset");
        else if (operation.equals("CONF_ITEM_ASSOCIATED") || operation.equals("CONF_ITEM_DETACHED") || operation.equals("CONF_ITEM_SET_TO_NULL"))
            filter_entity = bnd.getString("ae.cmdb.quicllicks.createnew.ci");
        else if (operation.equals("SPACE_ASSOCIATED") || operation.equals("SPACE_DETACHED") || operation.equals("SPACE_SET_TO_NULL"))
            filter_entity = bnd.getString("space.field");
        else if(columnName.equals("APPROVED_BY_EMAIL") && curr_value.startsWith("zia")){
            String currentValue = bnd.getString("admin.zia");
            currentValue = currentValue +PlatformAIUtil.getPoweredByForHistory(curr_value,bnd);
            curr_value =currentValue;
        }else if(columnName.equals("APPROVED_BY_EMAIL") && curr_value.startsWith("platform_ai")) {
            curr_value = PlatformAIUtil.getVendorForHistory(curr_value, bnd);
        }
        else if (operation.equals("REQAPPROVAL") || operation.equals("RESENDAPPROVAL") || operation.equals("ADDREQAPPROVAL") || "ADD_CLARIFICATION".equals(operation) || "UPDATE_CLARIFICATION".equals(operation) || "ADD_REPLY".equals(operation) || "UPDATE_REPLY".equals(operation) || "mark_as_pending".equals(operation) || "mark_as_resolved".equals(operation)) {
            filter_entity = bnd.getString("sdp.change.changedetails.approval");
        } else if(operation.equals("NOTES_ATT_ADD") || operation.equals("NOTES_ATT_DELETE")){
            filter_entity = bnd.getString("sdp.common.note");
        }
        else if(columnName.equals("SLA_LIMIT_REACHED_INFO")){
            curr_value = bnd.getString("sla.limit.reached.info");
        }

        // Runs after both chains and overrides any value set there. "true" means the request
        // became a service request, and anything else means it became an incident.
        if ("IS_CATALOG_TEMPLATE".equals(columnName)) {
            curr_value = (String) row.get("CURRENT_VALUE");
            if ("true".equalsIgnoreCase(curr_value)) {
                curr_value = bnd.getString("sdp.home.ssp.templates.tooltip.servicerequest");
                prev_value = bnd.getString("sdp.requests.view.incidentrequest");
            } else {
                curr_value = bnd.getString("sdp.requests.view.incidentrequest");
                prev_value = bnd.getString("sdp.home.ssp.templates.tooltip.servicerequest");
            }
        }

        // Compares against the stored operation, since the local operation variable is never
        // updated.
        if (operation.equals("CREATE") && columnName.equals("ATTACHMENT")) {
            historyRow.set("OPERATION", "ATT_ADD");
        }
        
        if((operation.equals("REQUESTING_CANCEL") || "ADDREQAPPROVAL".equals(operation) || "REQAPPROVAL".equals(operation) || "RESENDAPPROVAL".equals(operation)) && ("APPR_TO".equals(columnName) || "APPR_MAILFAILEDTO".equals(columnName) || "CANCEL_REQUESTED_REASON".equals(columnName) || "APPR_LEVEL".equals(columnName)) && curr_value != null){
            // Approval and cancel values are stored HTML-encoded and are decoded for display.
            curr_value = XSSEncoder.getInstance().decodeHTML(curr_value);
        }

        if(columnName.equals("MOVED")){
        	// PREV_VALUE holds JSON with encoded quotes. Swapping them for single quotes is enough
        	// for JSONObject to parse it.
        	String temp = prev_value.replaceAll("&quot;", "'");//No I18N
           	JSONObject moveHistory = new JSONObject(temp);
           	if(moveHistory.has("created_time")){
           		Long time = moveHistory.getLong("created_time");
           		// Replaces the epoch value with a formatted time, or "-" when none can be
           		// formatted, before the JSON is returned as the previous value.
           		String displayValue = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), time, "-");
           		moveHistory.put("created_time", displayValue);
           	}
           	prev_value = moveHistory.toString();
        }
        if("Timespent".equals(columnName)){
            prev_value = WorklogUtil.getInstance().translateTimeSpent(row.getString("PREV_VALUE"));
            prev_value = prev_value == null ? "-" : prev_value;
            curr_value = WorklogUtil.getInstance().translateTimeSpent(row.getString("CURRENT_VALUE"));
            curr_value = curr_value == null ? "-" : curr_value;
        }
        if(("DESTINATION_INSTANCE_ID".equals(columnName) || "SOURCE_INSTANCE_ID".equals(columnName) || "INSTANCE_ID".equals(columnName)) && operation.contains("_")) {
            // The module name is everything before the last underscore. For example,
            // "asset_link_add" gives "asset_link".
            String entityName = operation.substring(0,operation.lastIndexOf("_"));
            SDModule moduleDetail = SDModuleUtil.getModuleDetails(entityName);
            if (moduleDetail != null && "Association".equals(moduleDetail.getModuleEntityType())) {
                ModuleRelationship moduleRelationshipBean = AssociationUtil.getInstance().getModuleRelationshipBean(moduleDetail.getId());
                // Each side is labelled with the display name of the opposite end of the
                // relationship.
                if (columnName.equals("SOURCE_INSTANCE_ID")){
                    fieldName = moduleRelationshipBean.getDestinationDisplayName();
                }else if(columnName.equals("DESTINATION_INSTANCE_ID")){
                    fieldName = moduleRelationshipBean.getSourceDisplayName();
                }else{
                    //Other than sources instance id and destination instance id,the operation is not supported
                    return null;
                }
                filter_entity = bnd.getString("association.action");
            }
        }

        /*if a field name is available or at least one value is available then append this row*/
        if (getFieldName(bnd, fieldName, null) != "null" || !curr_value.isEmpty() || !prev_value.isEmpty()) {

            if(curr_value==null){
                curr_value =  bnd.getString("sdp.history.removed");
            }
            if(prev_value==null){
                prev_value =  bnd.getString("sdp.history.removed");
            }
            // Empty values are sent as the literal string "null", not omitted.
            diffObject.put("field", getFieldName(bnd, fieldName, null));
            diffObject.put("current_value", !curr_value.isEmpty() ? curr_value : "null");
            diffObject.put("previous_value", !prev_value.isEmpty() ? prev_value : "null");
            diffObject.put("filter_entity", filter_entity);
        } else {
            return null;
        }

        return diffObject;
    }
}
