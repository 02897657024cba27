package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns request history rows into JSON diff entries for display, localised through the
 * SDResourceBundle passed in.
 */
public class RequestHistoryUtils {

    private static Logger logger = Logger.getLogger(RequestHistoryUtils.class.getName());

    /**
     * Builds the display diff for one request history row: one JSON object per line, with keys
     * field, current_value, previous_value and usually filter_entity. itr1 yields the row's
     * column-level diff rows, and the operation decides how DESCRIPTION adds further entries.
     */
    protected JSONArray getHistoryDiff(Iterator itr1, Row historyRow, SDResourceBundle bnd, String requestId, Set templateFieldSet, DataObject udfDO, Row woRow) throws Exception {
        String operation = (String)historyRow.get("OPERATION");
        String sdUserType = ServiceDeskUtil.getInstance().getUserType();
        JSONArray diffArray = new JSONArray();
        // Maps a column name to the name looked up in templateFieldSet.
        HashMap tempNameToDBName = WorkOrderUtil.getInstance().getTempNameToDBName();
        // One diff entry per changed column; non-technicians only see fields present in the template
        while (itr1.hasNext()) {
            Row row = (Row)itr1.next();
            // Rows without COLUMNNAME produce no entry.
            if(row.get("COLUMNNAME") != null) {
                String columnName = (String)row.get("COLUMNNAME");
                // ONHOLDSCHEDULE drops every column row, and so does REQUESTING_REVOKE_CANCEL
                // below; their entries come from DESCRIPTION alone. The three named columns and
                // RESPONSE_TIMESPENT are never shown. A column for which
                // checkMSPBillingContractViewPermission returns false is also dropped.
                if (!columnName.equals("LASTUPDATEDTIME") && !columnName.equals("EDITING_STATUS") && !columnName.equals("ISAFTEROVERDUE") && !operation.equals("ONHOLDSCHEDULE") && this.checkMSPBillingContractViewPermission(columnName)) {
                    if (columnName.equals("RESPONSE_TIMESPENT") || "REQUESTING_REVOKE_CANCEL".equals(operation)) {
                        continue;
                    }
                    // The entry is built first; the checks below set it to null to drop it, and
                    // only a non-null diffobj is added.
                    JSONObject diffobj = this.createDiffObject(bnd, row, historyRow);
                    if (!sdUserType.equals("Technician")) {
                        if (!columnName.equals("CLOSURECODEID") && !columnName.equals("CLOSURECOMMENTS") && !columnName.equals("NOTE") && !columnName.equals("FCR") && !columnName.equals("ISFCR")) {
                            // A column in the template-name map is checked against the template
                            // under its mapped name. It is hidden only when that name is absent
                            // from templateFieldSet and checkSystemDefaultFieldNames returns true
                            // for it. Columns outside the map are handled as UDFs below.
                            if (WorkOrderUtil.getInstance().getTempNameToDBName().containsKey(row.get("COLUMNNAME"))) {
                                String toBeChecked = columnName;
                                if (tempNameToDBName.containsKey(columnName)) {
                                    toBeChecked = (String)tempNameToDBName.get(columnName);
                                }

                                if (!templateFieldSet.contains(toBeChecked) && ServiceCatalogUtil.getInstance().checkSystemDefaultFieldNames(toBeChecked)) {
                                    diffobj = null;
                                }
                            } else {
                                // This searches only the ColumnAliases rows already held in udfDO,
                                // limited to the tables from getUDFTableList, for this column's
                                // alias. A UDF with no alias row or no API_NAME stays visible. One
                                // whose API_NAME is not in the template is hidden.
                                Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), RequestUDFUtil.getInstance().getUDFTableList(Boolean.valueOf(true), Boolean.valueOf(false), true, false).toArray(), 8);
                                Row udfRow = udfDO.getRow("ColumnAliases", criteria.and(new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), row.get("COLUMNNAME"), 0)));
                                if (udfRow != null && udfRow.get("API_NAME") != null) {
                                    String apiName = (String)udfRow.get("API_NAME");
                                    if (apiName != null && !templateFieldSet.contains(apiName)) {
                                        diffobj = null;
                                    }
                                }
                            }
                        } else {
                            diffobj = null;
                        }
                    }

                    if (diffobj != null) {
                        diffArray.put(diffobj);
                    }
                }
            }
        }

        JSONObject diffObject = new JSONObject();
        String fieldName = "null";
        String prev_value = "null";
        String curr_value = "null";
        String filter_entity = "null";
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        // Java binds && tighter than ||, so this reads A || B || (C && D && E). The
        // solution-association branch at the bottom runs only when three things hold: no column
        // diff survived, DESCRIPTION is non-null, and the operation is one of the three solution
        // operations. When column diffs are present, those operations fall through to the generic
        // branch instead, and their DESCRIPTION is not rendered.
        if (diffArray.length() > 0 || historyRow.get("DESCRIPTION") == null || !operation.equals("SOLUTIONASSOCIATION") && !operation.equals("SOLUTIONDISSOCIATION") && !operation.equals("UPDATE_SOLUTIONASSOCIATION")) {
            if (operation.equals("ONHOLDSCHEDULE")) {
                // DESCRIPTION must be non-null JSON here. It is stored with &quot; entities, which
                // are turned back into quotes before parsing. A null or malformed value throws out
                // of the method.
                JSONObject jsonObject = new JSONObject(historyRow.get("DESCRIPTION").toString().replaceAll("&quot;", "\""));
                // SCHEDULECANCEL normally holds a bundle key; if the lookup throws, the raw value
                // is shown. This text survives only when NOSCHEDULE is absent and the schedule
                // keys are incomplete. Otherwise the steps below overwrite it.
                if (!jsonObject.isNull("SCHEDULECANCEL")) {
                    try {
                        curr_value = bnd.getString((String)jsonObject.get("SCHEDULECANCEL"));
                    } catch (Exception ex) {
                        curr_value = (String)jsonObject.get("SCHEDULECANCEL");
                    }
                }

                if (jsonObject.isNull("NOSCHEDULE")) {
                    // All three keys must be present for the schedule message, though USER does
                    // not enter it. If any is missing, curr_value keeps the SCHEDULECANCEL text or
                    // the "null" sentinel.
                    if (!jsonObject.isNull("STATUS") && !jsonObject.isNull("USER") && !jsonObject.isNull("SCHEDULEDTIME")) {
                        // Values are HTML-encoded because curr_value is HTML, as the <br> joins
                        // below show.
                        String statusName = IAMEncoder.encodeHTML((String)jsonObject.get("STATUS"));
                        // The cast requires org.json to have parsed SCHEDULEDTIME as a Long. It
                        // does that only for values outside the int range; a smaller number
                        // arrives as Integer and the cast throws.
                        String scheduledTime = SDUtil.getTimeAsString(userId, (Long)jsonObject.get("SCHEDULEDTIME"), "N/A");
                        curr_value = bnd.getString("request.onholdschedulemessage", new Object[]{statusName, scheduledTime});
                    }
                } else {
                    curr_value = jsonObject.get("NOSCHEDULE").toString();
                }

                if (!jsonObject.isNull("SCHEDULEFAILUREREASON")) {
                    // The stored reason is either JSON {"key": bundle key, "detail": text} or
                    // plain text. With a key, only detail is HTML-encoded before it fills the
                    // bundle message. Plain text, unparsable text, and JSON without a key are
                    // encoded whole.
                    String rawFailureReason = jsonObject.get("SCHEDULEFAILUREREASON").toString();
                    String failureReason;
                    try {
                        JSONObject reasonJson = new JSONObject(rawFailureReason);
                        String i18nKey = reasonJson.optString("key");
                        String detail = reasonJson.optString("detail");
                        if (i18nKey != null && !i18nKey.isEmpty()) {
                            failureReason = bnd.getString(i18nKey, new Object[]{IAMEncoder.encodeHTML(detail)});
                        } else {
                            failureReason = IAMEncoder.encodeHTML(rawFailureReason);
                        }
                    } catch (JSONException e) {
                        failureReason = IAMEncoder.encodeHTML(rawFailureReason);
                    }
                    // A reason that is empty after trimming adds nothing.
                    if (failureReason != null && !failureReason.trim().isEmpty()) {
                        // The reason is appended after a line break in parentheses, as
                        // "message<br>(reason)". When no message was set, curr_value still holds
                        // the "null" sentinel and the reason stands alone.
                        if (curr_value != null && !"null".equals(curr_value)) {
                            curr_value = curr_value + "<br>(" + failureReason + ")";
                        } else {
                            curr_value = failureReason;
                        }
                    }
                }

                diffObject.put("field", fieldName);
                diffObject.put("current_value", curr_value);
                diffObject.put("previous_value", prev_value);
                diffObject.put("filter_entity", filter_entity);
                diffArray.put(diffObject);
            } else if (!operation.startsWith("WORKFLOW_") && !WorkFlowRuleUtil.isWorkFlowHistoryDescription(historyRow.get("DESCRIPTION"))) {
                if (!operation.equals("ACTION") && !operation.equals("ACTION RESULT")) {
                    if (!"SMS_NOTIFICATION_RESULT".equals(operation) && !"EMAIL_NOTIFICATION_RESULT".equals(operation) && !"NOTIFICATION_ACTION_RESULT".equals(operation)) {
                        // DESCRIPTION is JSON with optional Added, Removed, technician_comments
                        // and user_comments parts. Each part adds its own entries under the share
                        // filter label.
                        if (operation.equals("ShareRequest")) {
                            StringBuffer buffer = new StringBuffer();
                            JSONObject shareHistoryJson = new JSONObject(historyRow.get("DESCRIPTION").toString());

                            if (shareHistoryJson.optJSONObject("Added") != null) {
                                JSONObject addedJson = shareHistoryJson.getJSONObject("Added");
                                boolean allTech = false;
                                boolean allUser = false;
                                // user_scope is a list of scope names. "technician" and
                                // "requester" are not shown on their own; they are folded into the
                                // technicians and users entries as the "$"-prefixed all-label.
                                if (addedJson.has("user_scope")) {
                                    JSONArray user_scope = addedJson.optJSONArray("user_scope");

                                    for(int i = 0; i < user_scope.length(); ++i) {
                                        if (user_scope.get(i).equals("technician")) {
                                            allTech = true;
                                        } else if (user_scope.get(i).equals("requester")) {
                                            allUser = true;
                                        }
                                    }
                                }

                                Iterator addKeys = addedJson.keys();

                                while(addKeys.hasNext()) {
                                    String key = (String)addKeys.next();
                                    if (!key.equals("user_scope")) {
                                        JSONObject tempDiff = new JSONObject();
                                        if (key.equals("technicians") && allTech) {
                                            // Clearing the flag records that the all-technicians
                                            // label is already inside the technicians entry, so
                                            // the standalone entry after the loop is not added a
                                            // second time.
                                            allTech = false;
                                            JSONArray techArray = addedJson.optJSONArray("technicians");
                                            techArray.put("$" + bnd.getString("sdp.request.share.alltechs"));
                                            String value = techArray.toString();
                                            fieldName = bnd.getString("request.requestsharewith", new Object[]{WorkOrderUtil.getInstance().resolveColumnName(bnd, key, null)});
                                            // The array is serialised as JSON text and its outer
                                            // brackets are cut off, so quotes and commas stay.
                                            // ["Ann","Bob"] becomes "Ann","Bob". The "$"-prefixed
                                            // label added just before ends up as the last quoted
                                            // item: "Ann","Bob","$<all-technicians label>".
                                            curr_value = value.substring(1, value.length() - 1);
                                        } else if (key.equals("users") && allUser) {
                                            allUser = false;
                                            JSONArray userArray = addedJson.optJSONArray("users");
                                            userArray.put("$" + bnd.getString("sdp.request.share.allrequester"));
                                            String value = userArray.toString();
                                            fieldName = bnd.getString("request.requestsharewith", new Object[]{WorkOrderUtil.getInstance().resolveColumnName(bnd, key, null)});
                                            curr_value = value.substring(1, value.length() - 1);
                                        } else {
                                            // Every key in Added other than user_scope must hold a
                                            // JSON array. optJSONArray gives null for anything
                                            // else, and toString then throws.
                                            String value = addedJson.optJSONArray(key).toString();
                                            fieldName = bnd.getString("request.requestsharewith", new Object[]{WorkOrderUtil.getInstance().resolveColumnName(bnd, key, null)});
                                            curr_value = value.substring(1, value.length() - 1);
                                        }

                                        tempDiff.put("field", fieldName);
                                        tempDiff.put("current_value", curr_value);
                                        tempDiff.put("previous_value", prev_value);
                                        tempDiff.put("filter_entity", bnd.getString("sdp.request.share.title"));
                                        diffArray.put(tempDiff);
                                    }
                                }

                                // user_scope named "technician" but Added had no "technicians"
                                // key. The entry holds only the "$"-prefixed label, quoted by hand
                                // to match the form the substring step gives for arrays.
                                if (allTech) {
                                    fieldName = "null";
                                    prev_value = "null";
                                    curr_value = "null";
                                    JSONObject tempDiff = new JSONObject();
                                    String value = "\"$" + bnd.getString("sdp.request.share.alltechs") + "\"";
                                    fieldName = bnd.getString("request.requestsharewith", new Object[]{WorkOrderUtil.getInstance().resolveColumnName(bnd, "technicians", null)});
                                    curr_value = value;
                                    tempDiff.put("field", fieldName);
                                    tempDiff.put("current_value", curr_value);
                                    tempDiff.put("previous_value", prev_value);
                                    tempDiff.put("filter_entity", bnd.getString("sdp.request.share.title"));
                                    diffArray.put(tempDiff);
                                }

                                if (allUser) {
                                    fieldName = "null";
                                    prev_value = "null";
                                    curr_value = "null";
                                    JSONObject tempDiff = new JSONObject();
                                    String value = "\"$" + bnd.getString("sdp.request.share.allrequester") + "\"";
                                    fieldName = bnd.getString("request.requestsharewith", new Object[]{WorkOrderUtil.getInstance().resolveColumnName(bnd, "users", null)});
                                    curr_value = value;
                                    tempDiff.put("field", fieldName);
                                    tempDiff.put("current_value", curr_value);
                                    tempDiff.put("previous_value", prev_value);
                                    tempDiff.put("filter_entity", bnd.getString("sdp.request.share.title"));
                                    diffArray.put(tempDiff);
                                }
                            }

                            // Removed mirrors Added key for key, using the
                            // "request.requestshareremove" label in place of
                            // "request.requestsharewith". The same array rule applies to its keys.
                            if (shareHistoryJson.optJSONObject("Removed") != null) {
                                JSONObject removedJson = shareHistoryJson.getJSONObject("Removed");
                                boolean allTech = false;
                                boolean allUser = false;
                                if (removedJson.has("user_scope")) {
                                    JSONArray user_scope = removedJson.optJSONArray("user_scope");

                                    for(int i = 0; i < user_scope.length(); ++i) {
                                        if (user_scope.get(i).equals("technician")) {
                                            allTech = true;
                                        } else if (user_scope.get(i).equals("requester")) {
                                            allUser = true;
                                        }
                                    }
                                }

                                Iterator removeKeys = removedJson.keys();

                                while(removeKeys.hasNext()) {
                                    String key = (String)removeKeys.next();
                                    if (!key.equals("user_scope")) {
                                        fieldName = "null";
                                        prev_value = "null";
                                        curr_value = "null";
                                        JSONObject tempDiff = new JSONObject();
                                        if (key.equals("technicians") && allTech) {
                                            allTech = false;
                                            JSONArray techArray = removedJson.optJSONArray("technicians");
                                            techArray.put("$" + bnd.getString("sdp.request.share.alltechs"));
                                            String value = techArray.toString();
                                            fieldName = bnd.getString("request.requestshareremove", new Object[]{WorkOrderUtil.getInstance().resolveColumnName(bnd, key, null)});
                                            curr_value = value.substring(1, value.length() - 1);
                                        } else if (key.equals("users") && allUser) {
                                            allUser = false;
                                            JSONArray userArray = removedJson.optJSONArray("users");
                                            userArray.put("$" + bnd.getString("sdp.request.share.allrequester"));
                                            String value = userArray.toString();
                                            fieldName = bnd.getString("request.requestshareremove", new Object[]{WorkOrderUtil.getInstance().resolveColumnName(bnd, key, null)});
                                            curr_value = value.substring(1, value.length() - 1);
                                        } else {
                                            String value = removedJson.optJSONArray(key).toString();
                                            fieldName = bnd.getString("request.requestshareremove", new Object[]{WorkOrderUtil.getInstance().resolveColumnName(bnd, key, null)});
                                            curr_value = value.substring(1, value.length() - 1);
                                        }

                                        tempDiff.put("field", fieldName);
                                        tempDiff.put("current_value", curr_value);
                                        tempDiff.put("previous_value", prev_value);
                                        tempDiff.put("filter_entity", bnd.getString("sdp.request.share.title"));
                                        diffArray.put(tempDiff);
                                    }
                                }

                                if (allTech) {
                                    fieldName = "null";
                                    prev_value = "null";
                                    curr_value = "null";
                                    JSONObject tempDiff = new JSONObject();
                                    String value = "\"$" + bnd.getString("sdp.request.share.alltechs") + "\"";
                                    fieldName = bnd.getString("request.requestshareremove", new Object[]{WorkOrderUtil.getInstance().resolveColumnName(bnd, "technicians", null)});
                                    curr_value = value;
                                    tempDiff.put("field", fieldName);
                                    tempDiff.put("current_value", curr_value);
                                    tempDiff.put("previous_value", prev_value);
                                    tempDiff.put("filter_entity", bnd.getString("sdp.request.share.title"));
                                    diffArray.put(tempDiff);
                                }

                                if (allUser) {
                                    fieldName = "null";
                                    prev_value = "null";
                                    curr_value = "null";
                                    JSONObject tempDiff = new JSONObject();
                                    String value = "\"$" + bnd.getString("sdp.request.share.allrequester") + "\"";
                                    fieldName = bnd.getString("request.requestshareremove", new Object[]{WorkOrderUtil.getInstance().resolveColumnName(bnd, "users", null)});
                                    curr_value = value;
                                    tempDiff.put("field", fieldName);
                                    tempDiff.put("current_value", curr_value);
                                    tempDiff.put("previous_value", prev_value);
                                    tempDiff.put("filter_entity", bnd.getString("sdp.request.share.title"));
                                    diffArray.put(tempDiff);
                                }
                            }

                            // A comment change comes as {oldComment, newComment}, and both keys
                            // must exist because get throws on a missing key. Values that
                            // StringUtil.EqualsNULL accepts are replaced by the bundle's "none"
                            // label.
                            if (shareHistoryJson.has("technician_comments")) {
                                fieldName = "null";
                                prev_value = "null";
                                curr_value = "null";
                                JSONObject tempDiff = new JSONObject();
                                JSONObject tech_comments = shareHistoryJson.getJSONObject("technician_comments");
                                String oldComment = tech_comments.get("oldComment").toString();
                                String newComment = tech_comments.get("newComment").toString();
                                if (StringUtil.getInstance().EqualsNULL(oldComment)) {
                                    oldComment = bnd.getString("sdp.admin.requesterDef.none");
                                }

                                if (StringUtil.getInstance().EqualsNULL(newComment)) {
                                    newComment = bnd.getString("sdp.admin.requesterDef.none");
                                }

                                fieldName = WorkOrderUtil.getInstance().resolveColumnName(bnd, "technician_comments", null);
                                curr_value = newComment;
                                prev_value = oldComment;
                                tempDiff.put("field", fieldName);
                                tempDiff.put("current_value", curr_value);
                                tempDiff.put("previous_value", prev_value);
                                tempDiff.put("filter_entity", bnd.getString("sdp.request.share.title"));
                                diffArray.put(tempDiff);
                            }

                            if (shareHistoryJson.has("user_comments")) {
                                fieldName = "null";
                                prev_value = "null";
                                curr_value = "null";
                                JSONObject tempDiff = new JSONObject();
                                JSONObject user_comments = shareHistoryJson.getJSONObject("user_comments");
                                String oldComment = user_comments.get("oldComment").toString();
                                String newComment = user_comments.get("newComment").toString();
                                if (StringUtil.getInstance().EqualsNULL(oldComment)) {
                                    oldComment = bnd.getString("sdp.admin.requesterDef.none");
                                }

                                if (StringUtil.getInstance().EqualsNULL(newComment)) {
                                    newComment = bnd.getString("sdp.admin.requesterDef.none");
                                }

                                fieldName = WorkOrderUtil.getInstance().resolveColumnName(bnd, "user_comments", null);
                                curr_value = newComment;
                                prev_value = oldComment;
                                tempDiff.put("field", fieldName);
                                tempDiff.put("current_value", curr_value);
                                tempDiff.put("previous_value", prev_value);
                                tempDiff.put("filter_entity", bnd.getString("sdp.request.share.title"));
                                diffArray.put(tempDiff);
                            }

                            diffArray.put(diffObject);
                        } else if (operation.equals("SCRIPT") || operation.equals("custom_function")) {
                            // Without valid JSON in DESCRIPTION, no entry is added for SCRIPT or
                            // custom_function.
                            if (this.isJSONValid((String)historyRow.get("DESCRIPTION"))) {
                                JSONObject scriptHistoryJSON = new JSONObject((String)historyRow.get("DESCRIPTION"));
                                String result = scriptHistoryJSON.optString("RESULT");
                                // Only RESULT values equal to "success" or "failure", ignoring
                                // case, are localised. Anything else, including an absent RESULT
                                // (empty string), is shown as stored.
                                if (result.toLowerCase().equals("success")) {
                                    result = bnd.getString("sdp.admin.scriptaction.success");
                                } else if (result.toLowerCase().equals("failure")) {
                                    result = bnd.getString("sdp.admin.scriptaction.failure");
                                }
                                String executionDetails = result;
                                String customFunctionName = "";
                                if (operation.equals("custom_function")) {
                                    customFunctionName = scriptHistoryJSON.optString("NAME") + " - ";
                                }
                                if ("BUSINESS_RULE_WORKFLOW".equals(scriptHistoryJSON.optString("OPERATION_INVOKE"))) {
                                    // The value reads "<NAME> - <executed-by text> Result :
                                    // <result>"; the name prefix appears only for custom_function.
                                    // Other OPERATION_INVOKE values leave just the result.
                                    executionDetails = customFunctionName + bnd.getString("sdp.admin.scriptaction.executed.businessruleid", new Object[]{scriptHistoryJSON.optString("ACTION_ID")}) + " " + bnd.getString("common.result") + " : " + result;
                                } else if ("life_cycle".equals(scriptHistoryJSON.optString("OPERATION_INVOKE"))) {
                                    String lifeCycleName = scriptHistoryJSON.optString("actionName");
                                    String transitionName = scriptHistoryJSON.optString("EXECUTED_TRANSITION_NAME");
                                    String ruleName = scriptHistoryJSON.optString("subActionName");
                                    executionDetails = customFunctionName + bnd.getString("request.history.executedfrom.rule", new Object[]{lifeCycleName, transitionName, ruleName}) + " " + bnd.getString("common.result") + " : " + result;
                                }
                                // custom_function entries get no filter_entity key, while SCRIPT
                                // entries do. A non-null MESSAGE is appended as " Message :
                                // <text>".
                                if (operation.equals("custom_function")) {
                                    diffObject.put("field", bnd.getString("sdp.requests.runscript.name"));
                                    if (!scriptHistoryJSON.isNull("MESSAGE")) {
                                        executionDetails = executionDetails + " " + bnd.getString("common.message") + " : " + scriptHistoryJSON.optString("MESSAGE");
                                    }
                                } else {
                                    diffObject.put("field", bnd.getString("sdp.admin.scriptaction"));
                                    diffObject.put("filter_entity", bnd.getString("sdp.admin.scriptaction"));
                                }
                                diffObject.put("current_value", executionDetails);
                                diffObject.put("previous_value", "");
                                diffArray.put(diffObject);
                            }
                        } else if (operation.equals("LIFE_CYCLE_FAILURE")) {
                            // DESCRIPTION must be non-null here, as toString is called on it.
                            // Invalid JSON adds nothing.
                            if (this.isJSONValid(historyRow.get("DESCRIPTION").toString())) {
                                JSONObject lifeCycleFailurejson = new JSONObject(historyRow.get("DESCRIPTION").toString());
                                diffObject.put("field", bnd.getString("sdp.requests.history.operation"));
                                filter_entity = bnd.getString("request.history.operationdenied");
                                // "-" stays when no failure source is given or its key is missing
                                // from the bundle.
                                String currentValue = "-";
                                if (lifeCycleFailurejson.has("LIFE_CYCLE_FAILURE_SOURCE")) {
                                    JSONObject sourceJson = new JSONObject();
                                    sourceJson.put("field", bnd.getString("sdp.requests.history.operation"));
                                    String sourceOfFailure = lifeCycleFailurejson.getString("LIFE_CYCLE_FAILURE_SOURCE");

                                    try {
                                        currentValue = bnd.getString(sourceOfFailure);
                                    } catch (MissingResourceException e) {
                                        logger.log(Level.SEVERE, "Given key is not a resource property key");
                                    }
                                }

                                diffObject.put("current_value", currentValue);
                                diffObject.put("previous_value", "");
                                diffObject.put("filter_entity", filter_entity);
                                diffArray.put(diffObject);
                                if (lifeCycleFailurejson.has("ACTION_INFO_JSON")) {
                                    JSONObject messageJSON = new JSONObject();
                                    messageJSON.put("field", bnd.getString("common.message"));
                                    JSONObject actionInfo = lifeCycleFailurejson.getJSONObject("ACTION_INFO_JSON");
                                    String sourceStatusName = actionInfo.optString("source_node");
                                    String targetStatusName = actionInfo.optString("target_node");
                                    String message = null;
                                    // A named transition yields the transition-failed message.
                                    // Without one, a status-change message is used only when the
                                    // source and target names differ.
                                    if (actionInfo.has("EXECUTED_TRANSITION_NAME") && !actionInfo.isNull("EXECUTED_TRANSITION_NAME")) {
                                        message = bnd.getString("request.history.transition.failed", new Object[]{sourceStatusName, targetStatusName});
                                    } else if (sourceStatusName != null && !sourceStatusName.equals(targetStatusName)) {
                                        message = bnd.getString("request.history.status.change.failed", new Object[]{sourceStatusName, targetStatusName});
                                    }
                                    if (message != null) {
                                        messageJSON.put("current_value", message);
                                        messageJSON.put("previous_value", "");
                                        messageJSON.put("filter_entity", filter_entity);
                                    }
                                    diffArray.put(messageJSON);
                                }
                                if (lifeCycleFailurejson.has("LIFE_CYCLE_FAILURE_REASON")) {
                                    JSONObject reasonJson = new JSONObject();
                                    reasonJson.put("field", bnd.getString("sdp.admin.rule.addrule.action.negate.message"));
                                    String reasonForFailure = lifeCycleFailurejson.get("LIFE_CYCLE_FAILURE_REASON").toString();
                                    // reasonParams stays null when no params are given. Otherwise
                                    // it holds each param's string form, in order, for the bundle
                                    // placeholders.
                                    String[] reasonParams = null;
                                    if (lifeCycleFailurejson.has("LIFE_CYCLE_FAILURE_REASON_PARAMS")) {
                                        JSONArray reasonParamsJSONArr = lifeCycleFailurejson.getJSONArray("LIFE_CYCLE_FAILURE_REASON_PARAMS");
                                        reasonParams = new String[reasonParamsJSONArr.length()];

                                        for(int i = 0; i < reasonParamsJSONArr.length(); ++i) {
                                            reasonParams[i] = reasonParamsJSONArr.get(i).toString();
                                        }
                                    }
                                    try {
                                        // A reason that is not a bundle key is logged and shown as
                                        // stored.
                                        reasonForFailure = bnd.getString(reasonForFailure, reasonParams);
                                    } catch (MissingResourceException e) {
                                        logger.log(Level.SEVERE, "Given key is not a resource property key");
                                    }
                                    reasonJson.put("current_value", reasonForFailure);
                                    reasonJson.put("previous_value", "");
                                    reasonJson.put("filter_entity", filter_entity);
                                    diffArray.put(reasonJson);
                                }
                            }
                        } else if (operation.equals("REQ_CONVER")) {
                            if (historyRow.get("DESCRIPTION") != null) {
                                try {
                                    // DESCRIPTION must be a decimal number. Otherwise the failure
                                    // is logged and no entry is added.
                                    Long desc = Long.valueOf(historyRow.getString("DESCRIPTION"));
                                    fieldName = bnd.getString("sdp.request.conversation.history.message", new Object[]{desc});
                                    curr_value = requestId;
                                    diffObject.put("field", fieldName);
                                    diffObject.put("current_value", curr_value);
                                    diffObject.put("previous_value", prev_value);
                                    diffObject.put("filter_entity", filter_entity);
                                    if (diffArray.length() > 0) {
                                        // JSONArray.put(index, value) replaces the element at that
                                        // index, so the current first entry is copied to the end
                                        // before being overwritten. For [A, B] this gives [A, B,
                                        // A] and then [conv, B, A]: the new entry leads and A
                                        // moves to the end.
                                        diffArray.put(diffArray.get(0));
                                    }

                                    diffArray.put(0, diffObject);
                                } catch (Exception ex) {
                                    logger.log(Level.SEVERE, "Exception while trying to convert description to long");
                                }
                            }
                        } else if (operation.contains("_FAILED") && RequestNotificationAPIUtil.getInstance().getTypeForNotificationHistory().containsValue(operation.split("_FAILED")[0])) {
                            if (historyRow.get("DESCRIPTION") != null) {
                                fieldName = bnd.getString("sdp.inventory.asset.failedwslistview.errormessage");
                                curr_value = historyRow.getString("DESCRIPTION");
                                diffObject.put("field", fieldName);
                                diffObject.put("current_value", curr_value);
                                diffObject.put("previous_value", prev_value);
                                diffObject.put("filter_entity", filter_entity);
                                // This writes at index 0 without the copy used for REQ_CONVER, so
                                // a column diff already at the head is replaced by the error
                                // entry. On an empty array it becomes the only entry.
                                diffArray.put(0, diffObject);
                            }
                        } else if ("RECOMMEND_TEMPLATE".equals(operation)) {
                            fieldName = bnd.getString("sdp.admin.requesttemplate.name");

                            try {
                                // DESCRIPTION holds a template id. Any exception while parsing or
                                // looking it up leaves an empty name.
                                curr_value = WOTemplateUtil.getInstance().getTemplateName(Long.parseLong((String)historyRow.get("DESCRIPTION")));
                            } catch (Exception ex) {
                                curr_value = "";
                            }

                            diffObject.put("field", fieldName);
                            diffObject.put("current_value", curr_value);
                            diffObject.put("previous_value", prev_value);
                            diffObject.put("filter_entity", filter_entity);
                            // This is the same head insert as REQ_CONVER: the old first entry
                            // moves to the end and the template entry leads.
                            if (diffArray.length() > 0) {
                                diffArray.put(diffArray.get(0));
                            }

                            diffArray.put(0, diffObject);
                        } else if (diffArray.length() > 0 || historyRow.get("DESCRIPTION") == null || operation.equals("TECHNICIANMARKING") || operation.equals("REPLY") || operation.equals("RESEND") || operation.equals("FORWARD") || operation.equals("CHAT_CONVERSATION") || operation.equals("CHAT_CREATE") || operation.equals("CREATE") || operation.equals("CREATED_BY_PARSER")) {
                            if ((operation.equals("Approve") || operation.equals("Reject")) && historyRow.get("DESCRIPTION") != null) {
                                String desc = (String)historyRow.get("DESCRIPTION");
                                if (operation.equals("Approve")) {
                                    fieldName = bnd.getString("sdp.purchase.printpreview.approvedby");
                                } else if (operation.equals("Reject")) {
                                    fieldName = bnd.getString("sdp.puchase.POStatusChange.title6");
                                }

                                curr_value = desc;
                                filter_entity = bnd.getString("sdp.change.changedetails.approval");
                                diffObject.put("field", fieldName);
                                diffObject.put("current_value", curr_value);
                                diffObject.put("previous_value", prev_value);
                                diffObject.put("filter_entity", filter_entity);
                                if (diffObject != null) {
                                    diffArray.put(diffObject);
                                }
                            } else if (!operation.equals("ASSET_SET_TO_NULL") && !operation.equals("CI_SET_TO_NULL")) {
                                if (operation.equals("CONF_ITEM_SET_TO_NULL")) {
                                    diffObject.put("field", fieldName);
                                    diffObject.put("current_value", curr_value);
                                    diffObject.put("previous_value", prev_value);
                                    diffObject.put("filter_entity", bnd.getString("ae.cmdb.quicllicks.createnew.ci"));
                                    diffArray.put(diffObject);
                                } else if (operation.equals("SPACE_SET_TO_NULL")) {
                                    diffObject.put("field", fieldName);
                                    diffObject.put("current_value", curr_value);
                                    diffObject.put("previous_value", prev_value);
                                    diffObject.put("filter_entity", bnd.getString("space.field"));
                                    diffArray.put(diffObject);
                                } else if (operation.equals("NOTES_ATT_ADD") || operation.equals("NOTES_ATT_DELETE")) {
                                    fieldName = bnd.getString("notes.id");
                                    // NOTES_ATT operations need a non-null DESCRIPTION here; its
                                    // text is shown as the note id.
                                    curr_value = historyRow.get("DESCRIPTION").toString();
                                    diffObject.put("field", fieldName);
                                    diffObject.put("current_value", curr_value);
                                    diffObject.put("previous_value", "null");
                                    diffObject.put("filter_entity", bnd.getString("sdp.common.note"));
                                    diffArray.put(diffObject);
                                }
                            } else {
                                diffObject.put("field", fieldName);
                                diffObject.put("current_value", curr_value);
                                diffObject.put("previous_value", prev_value);
                                diffObject.put("filter_entity", bnd.getString("sdp.header.newasset"));
                                diffArray.put(diffObject);
                            }
                        } else {
                            // Reaching this branch means the condition above was false. So
                            // DESCRIPTION is non-null, no column diff was collected, and the
                            // operation is none of the listed message operations. Every case below
                            // uses desc on that basis.
                            String desc = (String)historyRow.get("DESCRIPTION");
                            if (operation.equals("FCR")) {
                                // Any description other than the localised "marked" text reads as
                                // unmarked, so this relies on the stored text matching the current
                                // bundle text.
                                if (desc.equals(bnd.getString("sdp.requests.viewrequest.fcrmarked"))) {
                                    curr_value = bnd.getString("sdp.requests.viewrequest.fcrmarksuccessmsg");
                                } else {
                                    curr_value = bnd.getString("sdp.requests.viewrequest.fcrunmarksuccessmsg");
                                }
                            } else if (operation.equals("REQAPPROVAL")) {
                                fieldName = bnd.getString("sdp.purchase.defconfig.poapp");
                                curr_value = desc;
                                filter_entity = bnd.getString("sdp.change.changedetails.approval");
                            } else if (operation.equals("REQAPPROVALERROR")) {
                                fieldName = bnd.getString("sdp.approvalRestriction.invalidEmail");
                                curr_value = desc;
                                filter_entity = bnd.getString("sdp.change.changedetails.approval");
                            } else if (operation.equals("ApprovalReminder")) {
                                fieldName = bnd.getString("sdp.approval.reminder.request.history.sent");
                                curr_value = desc;
                                filter_entity = bnd.getString("sdp.change.changedetails.approval");
                            } else if (operation.equals("ApprovalClarificationReminder")) {
                                fieldName = bnd.getString("sdp.approval.clarification.reminder.request.history.sent");
                                curr_value = desc;
                                filter_entity = bnd.getString("sdp.change.changedetails.approval");
                            } else if (operation.equals("Approve")) {
                                fieldName = bnd.getString("sdp.purchase.printpreview.approvedby");
                                curr_value = desc;
                                filter_entity = bnd.getString("sdp.change.changedetails.approval");
                            } else if (operation.equals("Reject")) {
                                fieldName = bnd.getString("sdp.puchase.POStatusChange.title6");
                                curr_value = desc;
                                filter_entity = bnd.getString("sdp.change.changedetails.approval");
                            } else if (operation.equals("RESENDAPPROVAL")) {
                                fieldName = bnd.getString("sdp.purchase.defconfig.poapp");
                                curr_value = desc;
                                filter_entity = bnd.getString("sdp.change.changedetails.approval");
                            } else if (operation.equals("DELETEAPPROVAL")) {
                                fieldName = bnd.getString("sdp.request.approval.submission") + " " + bnd.getString("sdp.project.history.to");
                                curr_value = XSSEncoder.getInstance().decodeHTML(desc);
                                filter_entity = bnd.getString("sdp.change.changedetails.approval");
                            } else if (operation.equals("SKIP_APPROVAL_STAGE")) {
                                fieldName = bnd.getString("request.approve.level");
                                // desc must be a numeric stage id; Long.valueOf throws otherwise.
                                curr_value = ApprovalUtil.getInstance().getStageName(Long.valueOf(desc));
                                filter_entity = bnd.getString("sdp.change.changedetails.approval");
                            } else if (operation.equals("SKIP_APPROVAL_LEVEL")) {
                                fieldName = bnd.getString("request.approve.level");
                                curr_value = desc;
                                filter_entity = bnd.getString("sdp.change.changedetails.approval");
                            } else if (operation.equals("REQ_CONV_DEL")) {
                                fieldName = bnd.getString("notification.history.deleted.message", new Object[]{desc});
                                curr_value = requestId;
                            } else if (!operation.startsWith("ZIA_REOPEN")) {
                                if (!operation.equals("ZIA_SUGGESTION_APPLIED") && !operation.equals("ZIA_SUGGESTION_APPLIED_BOT")) {
                                    if (operation.equals("ZIA_SUGGESTION_APPLIED_BOT_GPT")) {
                                        fieldName = bnd.getString("ziasuggested.template.applied") + " (" + bnd.getString("zia.gpt.history") + ")";
                                    } else if (operation.equals("ZIA_SUGGESTION_REJECTED")) {
                                        fieldName = bnd.getString("ziasuggested.template.rejected");
                                        curr_value = WorkOrderUtil.getInstance().resolveColumnValue(bnd, "TEMPLATEID", desc, null);
                                    } else if (!operation.equals("MERGEWITH") && !operation.equals("DELETEREQUESTDEPENDENCY") && !operation.equals("ADDREQUESTDEPENDENCY") && !operation.equals("EDITORCHANGED")) {
                                        if (!operation.equals("SPLIT") && !operation.equals("SPLITTEDFROM")) {
                                            if (operation.equals("STOPTIMER")) {
                                                // The comma-separated desc supplies the timer
                                                // message arguments, in order.
                                                String[] values = StringUtil.getInstance().makeStringArray(StringUtil.getInstance().makeVector(desc, ","));
                                                curr_value = bnd.getString("sdp.request.approval.timer.stop", values);
                                            } else if (operation.equals("STARTTIMER")) {
                                                String[] values = StringUtil.getInstance().makeStringArray(StringUtil.getInstance().makeVector(desc, ","));
                                                curr_value = bnd.getString("sdp.request.approval.timer.start", values);
                                            } else if ("ONBEHALFOF".equals(operation)) {
                                                fieldName = bnd.getString("sdp.requests.history.reqcreatedonbehalfof");
                                                curr_value = WorkOrderUtil.getInstance().resolveColumnValue(bnd, "OPERATIONOWNERID", historyRow.get("OPERATIONOWNERID").toString(), null);
                                            } else if (ServiceDeskUtil.isMSPOrSCP() && "FR_SLA".equals(operation)) {
                                                // FR_SLA and SLA are handled here only when
                                                // isMSPOrSCP is true; otherwise they reach the
                                                // getFieldName case. DESCRIPTION is &quot;-escaped
                                                // JSON, and both LEVEL and MAILUSER are required.
                                                JSONObject frSLAJSON = new JSONObject(desc.replaceAll("&quot;", "\""));
                                                curr_value = bnd.getString("sdp.request.firstresponseElapsed", new Object[]{frSLAJSON.get("LEVEL").toString()});
                                                curr_value = curr_value + "<br><br>";
                                                curr_value = curr_value + bnd.getString("sdp.request.escation.mailsentto", new Object[]{frSLAJSON.getString("MAILUSER")});
                                            } else if (ServiceDeskUtil.isMSPOrSCP() && "SLA".equals(operation)) {
                                                JSONObject frSLAJSON = new JSONObject(desc.replaceAll("&quot;", "\""));
                                                curr_value = bnd.getString("sdp.request.resolutionElapsed", new Object[]{frSLAJSON.get("LEVEL").toString()});
                                                curr_value = curr_value + "<br><br>";
                                                curr_value = curr_value + bnd.getString("sdp.request.escation.mailsentto", new Object[]{frSLAJSON.getString("MAILUSER")});
                                            } else if ("REQUESTING_REVOKE_CANCEL".equals(operation)) {
                                                fieldName = bnd.getString("sdp.viewrequest.onhold.statuscomments");
                                                curr_value = desc;
                                                filter_entity = bnd.getString("sdp.revoke.cancel");
                                            } else if ("UPDATE".equals(operation)) {
                                                Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"), (Object)(new Long((Long)historyRow.get("HISTORYID"))), 0);
                                                DataObject dob = DBUtilities.getInstance().getRows("WorkOrderHistoryDiff", c);
                                                Iterator itr = dob.getRows("WorkOrderHistoryDiff", c);

                                                while(itr.hasNext()) {
                                                    Row row = (Row)itr.next();
                                                    if (row.get("COLUMNNAME").equals("ASSIGNEDTIME")) {
                                                        diffObject = null;
                                                    }
                                                }
                                            } else if ("UPDATE_OVER_MISSED_FILE".equals(operation)) {
                                                fieldName = bnd.getString("request.incompletecontent.update");
                                                String historyDesc = historyRow.getString("DESCRIPTION");
                                                historyDesc = historyDesc.replaceAll("DESCRIPTION", bnd.getString("sdp.common.description")).replaceAll("RESOLUTION", bnd.getString("sdp.change.resolution"));
                                                // Tokens in the description are replaced by their
                                                // labels, and underscores become ", ".
                                                // "DESCRIPTION_RESOLUTION" renders as "<description
                                                // label>, <resolution label>". A label that itself
                                                // contains "_" would also be split.
                                                String[] fields = historyDesc.split("_");
                                                curr_value = String.join(", ", fields);
                                            } else {
                                                fieldName = this.getFieldName(bnd, operation, (Long)null);
                                                curr_value = desc;
                                            }
                                        } else {
                                            // Only the last space-separated token is shown; for "a
                                            // b c" the value is "c".
                                            String[] val = StringUtil.getInstance().makeStringArray(StringUtil.getInstance().makeVector(desc, " "));
                                            curr_value = val[val.length - 1];
                                        }
                                    } else {
                                        curr_value = desc;
                                    }
                                } else {
                                    fieldName = bnd.getString("ziasuggested.template.applied");
                                }
                            } else {
                                // ZIA_REOPEN operations are matched by prefix, so suffixed
                                // variants share these four messages. The vendor fills the
                                // placeholder, and the powered-by text is appended.
                                String performedBy = PlatformAIUtil.getVendorForHistory(operation, bnd);
                                if (operation.startsWith("ZIA_REOPEN_VALID")) {
                                    fieldName = bnd.getString("zia.reopen.valid.mail.message", new Object[]{performedBy});
                                } else if (operation.startsWith("ZIA_REOPEN_NOISE")) {
                                    fieldName = bnd.getString("zia.reopen.noise.mail.message", new Object[]{performedBy});
                                } else if (operation.startsWith("ZIA_REOPEN_UNKNOWN")) {
                                    fieldName = bnd.getString("zia.reopen.unknown.mail.message", new Object[]{performedBy});
                                } else if (operation.startsWith("ZIA_REOPEN_NONEWTICKET")) {
                                    fieldName = bnd.getString("zia.reopen.nonewticket.mail.message", new Object[]{performedBy});
                                }

                                fieldName = fieldName + PlatformAIUtil.getPoweredByForHistory(operation, bnd);
                            }

                            if (diffObject != null) {
                                diffObject.put("field", fieldName);
                                diffObject.put("current_value", curr_value);
                                diffObject.put("previous_value", prev_value);
                                diffObject.put("filter_entity", filter_entity);
                                diffArray.put(diffObject);
                            }
                        }
                    } else if (this.isJSONValid(historyRow.get("DESCRIPTION").toString())) {
                        filter_entity = bnd.getString("notification.action");
                        if ("SMS_NOTIFICATION_RESULT".equals(operation)) {
                            filter_entity = bnd.getString("notification.sms.action");
                        } else if ("EMAIL_NOTIFICATION_RESULT".equals(operation)) {
                            filter_entity = bnd.getString("sdp.admin.security.settings.email.notification");
                        }

                        JSONObject action_json = new JSONObject(historyRow.get("DESCRIPTION").toString());
                        diffObject.put("field", bnd.getString("sdp.request.externalaction.autoaction.actionname"));
                        String currentValue = (String)action_json.get("action_name");
                        if (action_json.has("ACTION_INFO_JSON")) {
                            JSONObject actionInfo = action_json.getJSONObject("ACTION_INFO_JSON");
                            if ("life_cycle".equals(actionInfo.optString("OPERATION_INVOKE"))) {
                                String lifeCycleName = actionInfo.optString("actionName");
                                String transitionName = actionInfo.optString("EXECUTED_TRANSITION_NAME");
                                String ruleName = actionInfo.optString("subActionName");
                                currentValue = bnd.getString("request.history.executedfrom.rule", new Object[]{lifeCycleName, transitionName, ruleName});
                            }
                        }
                        diffObject.put("current_value", currentValue);
                        diffObject.put("previous_value", prev_value);
                        diffObject.put("filter_entity", filter_entity);
                        diffArray.put(diffObject);
                        String message = action_json.optString("message");
                        if (!"".equals(message)) {
                            JSONObject messageJson = new JSONObject();
                            messageJson.put("field", bnd.getString("common.message"));
                            String notification_template = action_json.optString("notification_template");
                            String toAddress = action_json.optString("to_address");
                            // "Success" matches ignoring case, but "Failure" must be a
                            // case-sensitive prefix. Any other message keeps curr_value from
                            // earlier, normally the "null" sentinel.
                            if (message.equalsIgnoreCase("Success")) {
                                curr_value = bnd.getString("notification.template.mail.success", new Object[]{notification_template, toAddress});
                            } else if (message.startsWith("Failure")) {
                                // The failure text names both template and address when both are
                                // present, the template alone when there is no address, and
                                // neither when there is no template.
                                if (!"".equals(notification_template)) {
                                    if (!"".equals(toAddress)) {
                                        curr_value = bnd.getString("notification.template.mail.failure", new Object[]{notification_template, toAddress});
                                    } else {
                                        curr_value = bnd.getString("notification.template.mail.failure.no.address", new Object[]{notification_template});
                                    }
                                } else {
                                    curr_value = bnd.getString("sdp.common.sendemail.failuremsg");
                                }
                            }

                            messageJson.put("current_value", curr_value);
                            messageJson.put("previous_value", prev_value);
                            messageJson.put("filter_entity", filter_entity);
                            diffArray.put(messageJson);
                        }
                    }
                } else if (this.isJSONValid(historyRow.get("DESCRIPTION").toString())) {
                    JSONObject action_json = new JSONObject(historyRow.get("DESCRIPTION").toString());
                    diffObject.put("field", action_json.get("OPERATION_INVOKE"));
                    String currentValue = (String)action_json.get("NAME");
                    if (action_json.has("ACTION_INFO_JSON")) {
                        JSONObject actionInfo = action_json.getJSONObject("ACTION_INFO_JSON");
                        // get is used here, so ACTION_INFO_JSON must contain OPERATION_INVOKE, or
                        // this throws.
                        if ("life_cycle".equals(actionInfo.get("OPERATION_INVOKE"))) {
                            String lifeCycleName = actionInfo.optString("actionName");
                            String transitionName = actionInfo.optString("EXECUTED_TRANSITION_NAME");
                            String ruleName = actionInfo.optString("subActionName");
                            currentValue = bnd.getString("request.history.executedfrom.rule", new Object[]{lifeCycleName, transitionName, ruleName});
                        }
                    }
                    diffObject.put("current_value", currentValue);
                    diffObject.put("previous_value", prev_value);
                    diffObject.put("filter_entity", filter_entity);
                    diffArray.put(diffObject);
                    if (action_json.has("MESSAGE")) {
                        JSONObject msg_json = new JSONObject();
                        msg_json.put("field", bnd.getString("common.message"));
                        String msg = (String)action_json.get("MESSAGE");

                        try {
                            // MESSAGE is tried as a bundle key and is shown as stored when it is
                            // not one.
                            msg = bnd.getString(msg);
                        } catch (MissingResourceException e) {
                            logger.log(Level.SEVERE, "Given description is not a resource property key");
                        }

                        msg_json.put("current_value", msg);
                        msg_json.put("previous_value", prev_value);
                        msg_json.put("filter_entity", filter_entity);
                        diffArray.put(msg_json);
                    }
                } else {
                    // A non-JSON ACTION description is shown as stored, under the
                    // sdp.header.newasset label, with fieldName left as "null".
                    curr_value = historyRow.get("DESCRIPTION").toString();
                    diffObject.put("field", fieldName);
                    diffObject.put("current_value", curr_value);
                    diffObject.put("previous_value", prev_value);
                    diffObject.put("filter_entity", bnd.getString("sdp.header.newasset"));
                    diffArray.put(diffObject);
                }
            } else {
                // WORKFLOW_ operations, and descriptions that WorkFlowRuleUtil recognises, are
                // rendered by populateWorkFlowHistory, which receives diffArray.
                this.populateWorkFlowHistory(operation, historyRow.get("DESCRIPTION"), bnd, diffArray);
            }
        } else {
            // DESCRIPTION is JSON in which "message" and "solutionID" are both required. An
            // unrecognised message leaves the field as "null", and the solution id is the value.
            JSONObject solutionAssocJson = new JSONObject((String)historyRow.get("DESCRIPTION"));
            String solutionAssocMsg = (String)solutionAssocJson.get("message");
            if ("SOLUTIONTRIED_AND_COMMENTSADDED".equals(solutionAssocMsg)) {
                fieldName = bnd.getString("sdp.requests.history.association.commentsadded");
            } else if ("SOLUTIONTRIED".equals(solutionAssocMsg)) {
                fieldName = bnd.getString("common.triedsolution");
            } else if ("SOLUTIONAPPLIED".equals(solutionAssocMsg)) {
                fieldName = bnd.getString("common.solutionapplied");
            } else if ("REMOVEAPPLIEDSOLUTION".equals(solutionAssocMsg)) {
                fieldName = bnd.getString("common.removesolutionapplied");
            } else if ("REMOVETRIEDSOLUTION".equals(solutionAssocMsg)) {
                fieldName = bnd.getString("common.removetriedsolution");
            } else if ("UPDATECOMMENTS".equals(solutionAssocMsg)) {
                fieldName = bnd.getString("common.commentsupdated");
            }

            diffObject.put("field", fieldName);
            diffObject.put("current_value", solutionAssocJson.get("solutionID").toString());
            diffObject.put("previous_value", prev_value);
            diffObject.put("filter_entity", bnd.getString("sdp.header.newsolution"));
            diffArray.put(diffObject);
        }

        // Only an UPDATE with no entries returns null. Every other operation returns the array,
        // even when it is empty.
        if (diffArray.length() <= 0 && operation.equals("UPDATE")) {
            return null;
        } else {
            return diffArray;
        }
    }
}
