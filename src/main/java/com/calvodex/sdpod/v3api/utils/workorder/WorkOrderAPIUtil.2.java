package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {

    private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());
    private static WorkOrderUtil woUtil = null;

    private HdServiceDeskUtil hdSdUtil = null;

    /**
     * These numeric values are compared with the EDITING_STATUS column, so renumbering them
     * changes which editors count as active.
     */
    public enum EDITOR_EDITING_STATUS {
        NOT_CONFIGURED(0), ACTIVE(1), COMPLETED(2);
        private int edtiting_status_id;

        EDITOR_EDITING_STATUS(int edtiting_status_id) {
            this.edtiting_status_id = edtiting_status_id;
        }

        public int val() {
            return edtiting_status_id;
        }
    }

    public void processStatusRelatedNotifications(WorkOrder woBean, EntityEvent event) throws Exception {
        logger.log(Level.FINE, "Inside processStatusRelatedNotifications method");
        Long newStatusID = woBean.getStatusID();
        Long oldStatusID = null;
        Boolean closeWithoutNotif = isCloseWithoutNotifEnabled(woBean);
        // For ADD, oldStatusID stays null. For UPDATE, the previous status comes from the old bean
        // held by the transient object.
        WorkOrderTransientObject woTransObj = getWOTransientObjFromEntityEvent(event);
        EntityOperation currentOperationType = event.request.operation;
        if (currentOperationType == EntityOperation.UPDATE) {
            oldStatusID = woTransObj.getOldWOBean().getStatusID();
        }

        // This has to be set before the branches below, which read isBccMail() to decide whether
        // CC users are mailed.
        woTransObj.setBccMail(MailAPI.getInstance().isBccMail(woBean.getId()));

        // Notifications fire only when a status is present and either the request is being added
        // or an update really changed the status. An update with no previous status, or the same
        // status, sends nothing.
        if (newStatusID != null && (currentOperationType == EntityOperation.ADD || (oldStatusID != null && !oldStatusID.equals(newStatusID)))) {
            // Resolved is tested first, so a resolved request never also gets the closing
            // notifications of the else branch.
            if (hdSdUtil.getStatusID("Resolved").equals(newStatusID)) {

                sendNotificationUsingAPI(null, null, woBean.getId(), woBean.getRequesterID(), "RequestResolved", woBean);
                if (woBean.getReferEntityID("on_behalf_of") != null) {
                    sendNotificationUsingAPI(null, null, woBean.getId(), woBean.getReferEntityID("on_behalf_of"), "RequestResolved", woBean);
                }
                if (woTransObj.isBccMail() == false) {
                    sendNotificationUsingAPI(null, null, woBean.getId(), woBean.getRequesterID(), "EmailCCUsers_ReqResolved", woBean);
                }
                // Outside MSP/SCP the survey is always sent. In those editions it is sent only
                // when the Survey module is enabled and, under an SCP license,
                // close-without-notification is off.
                if (!ServiceDeskUtil.isMSPOrSCP() || (ServiceDeskUtil.getInstance().isModuleEnabled("Survey") && !(ServiceDeskUtil.isSCPLicense() && closeWithoutNotif))) {
                    String returnMessage = SurveyUtil.getInstance().sendTicketSurvey(woBean.getId(), woBean.getRequesterID(), false);
                    logger.log(Level.INFO, "Survey status message {0}", returnMessage);
                    if (woBean.getReferEntityID("on_behalf_of") != null) {
                        String returnMessageObo = SurveyUtil.getInstance().sendTicketSurvey(woBean.getId(), woBean.getReferEntityID("on_behalf_of"), false);
                        logger.log(Level.INFO, "Survey status message {0}", returnMessageObo);
                    }
                }
            } else {
                // Cancelled and pending statuses get no notification at all, not even the sales
                // rep notice.
                if (!newStatusID.equals(hdSdUtil.getStatusID("Cancelled")) && !hdSdUtil.getIsPending(newStatusID)) {
                    // Under an SCP license with close-without-notification set, the requester, CC
                    // and technician mails are skipped, but the sales rep notice and the callback
                    // below still run.
                    if (!(ServiceDeskUtil.isSCPLicense() && closeWithoutNotif)) {
                        sendNotificationUsingAPI(null, null, woBean.getId(), woBean.getRequesterID(), "RequesterInfo", woBean);
                        if (woBean.getReferEntityID("on_behalf_of") != null) {
                            sendNotificationUsingAPI(null, null, woBean.getId(), woBean.getReferEntityID("on_behalf_of"), "RequesterInfo", woBean);
                        }
                        if (woTransObj.isBccMail() == false) {
                            sendNotificationUsingAPI(null, null, woBean.getId(), woBean.getRequesterID(), "EmailCCUsers_ReqClosed", woBean);
                        }

                        sendNotificationUsingAPI(null, null, woBean.getId(), null, "RequestCloseTechNotify", woBean);
                    }
                    if (ServiceDeskUtil.isMSPOrSCP()) {
                        woUtil.notifySalesRep(woBean.getId(), "SalesRepInfo");	//NO I18N
                    }
                    // Only Closed triggers the survey and callback. Unlike Resolved, no survey
                    // goes to the on_behalf_of user here.
                    if (hdSdUtil.getStatusID("Closed").equals(newStatusID)) {

                        if (!ServiceDeskUtil.isMSPOrSCP() || (ServiceDeskUtil.getInstance().isModuleEnabled("Survey") && !(ServiceDeskUtil.isSCPLicense() && closeWithoutNotif))) {
                            String returnMessage = SurveyUtil.getInstance().sendTicketSurvey(woBean.getId(), woBean.getRequesterID(), false);
                            logger.log(Level.INFO, "Survey status message {0}", returnMessage);
                        }

                        if (woBean.getCallBackURL() != null) {
                            woUtil.invokeCallbackURL(woBean.getId().toString(), woBean.getCallBackURL());
                        }
                    }
                }
            }
        }
    }

    /**
     * ADD maps to "add" and UPDATE to "edit"; every other operation is reported as "view".
     */
    public String getOperationType() {
        String operationType = "view";
        if (EntityOperation.ADD == APIContext.getAPIRequest().operation) {
            operationType = "add";
        } else if (EntityOperation.UPDATE == APIContext.getAPIRequest().operation) {
            operationType = "edit";
        }
        return operationType;
    }

    /*
    Sets the 1st value of 'assets' (if present) as primary CI,
    otherwise clears the primary CI
     */
    public void setPrimaryCIForRequest(WorkOrder woNewBean) throws Exception {
        JSONArray assets = woNewBean.getAssets();
        // A null or empty array clears the primary asset. A first element that is not a JSON
        // object leaves it unchanged.
        if (assets != null && assets.length() > 0) {
            JSONObject firstAssetJSON = assets.optJSONObject(0);
            if (firstAssetJSON != null) {
                woNewBean.setPrimaryAsset(firstAssetJSON);
            }
        } else if (woNewBean.getPrimaryAsset() != null) {
            woNewBean.setPrimaryAsset(null);
        }
    }

    /**
     * Records ATT_ADD and ATT_DELETE history for request attachments on every event, and for
     * resolution attachments on UPDATE. All rows collect in one DataObject that is written once at
     * the end.
     */
    protected void handleAttachments(Long woID, EntityEvent event, WorkOrderTransientObject woTransObj) throws Exception {
        EventType eventType = event.getType();
        WorkOrder newBean = (WorkOrder) event.new_beanobj;
        WorkOrder oldBean = (WorkOrder) event.old_ro_beanobj;
        JSONArray oldAttachments = null;
        JSONArray newAttachments = null;
        if (oldBean != null && oldBean.has("attachments")) {
            oldAttachments = oldBean.getAttachments();
        }
        if (newBean != null && newBean.has("attachments")) {
            newAttachments = newBean.getAttachments();
        }
        DataObject historyObj = DataAccessUtil.getInstance().constructDataObject();

        JSONArray addedAttachments = null;
        JSONArray deletedAttachments = null;

        // When only one side has attachments, the whole list counts as deleted or added. Otherwise
        // the two lists are compared by their "id" values.
        if (oldAttachments != null && newAttachments == null) {
            deletedAttachments = oldAttachments;
        } else if (oldAttachments == null && newAttachments != null) {
            addedAttachments = newAttachments;
        } else {
            HashMap diffAttachments = getAddedAndDeletedAttachmentsForHistory(oldAttachments, newAttachments, "id");
            deletedAttachments = (JSONArray) diffAttachments.get("deleted");
            addedAttachments = (JSONArray) diffAttachments.get("added");

        }
        Long userID = HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        if (addedAttachments != null && addedAttachments.length() > 0) {
            addAttachmentHistory(historyObj, addedAttachments, userID, woID, "ATT_ADD", "ATTACHMENT", woTransObj);
        }

        if (deletedAttachments != null && deletedAttachments.length() > 0) {
            addAttachmentHistory(historyObj, deletedAttachments, userID, woID, "ATT_DELETE", "ATTACHMENT", woTransObj);
        }

        // Resolution attachments are compared only on UPDATE. The arrays are reset first so
        // request attachment results are not recorded again under the resolution module.
        if (EventType.UPDATE.equals(eventType)) {
            addedAttachments = null;
            deletedAttachments = null;

            JSONArray oldResolutionAttachment = null;
            JSONArray newResolutionAttachment = null;

            JSONObject resolObjOld = oldBean.optJSONObject("resolution");
            if (resolObjOld != null && resolObjOld.has("resolution_attachments")) {
                oldResolutionAttachment = oldBean.getResolutionAttachments();
            }

            newBean.optJSONObject("resolution");
            newResolutionAttachment = newBean.getResolutionAttachments();

            if (oldResolutionAttachment != null && newResolutionAttachment == null) {
                deletedAttachments = oldResolutionAttachment;
            } else if (oldResolutionAttachment == null && newResolutionAttachment != null) {
                addedAttachments = newResolutionAttachment;
            } else {

                HashMap diffAttachments = getAddedAndDeletedAttachmentsForHistory(oldResolutionAttachment, newResolutionAttachment, "id");
                deletedAttachments = (JSONArray) diffAttachments.get("deleted");
                addedAttachments = (JSONArray) diffAttachments.get("added");
            }
            if (addedAttachments != null && addedAttachments.length() > 0) {
                addAttachmentHistory(historyObj, addedAttachments, userID, woID, "ATT_ADD", "WORESOLUTIONATTACHMENT", woTransObj);
            }

            if (deletedAttachments != null && deletedAttachments.length() > 0) {
                addAttachmentHistory(historyObj, deletedAttachments, userID, woID, "ATT_DELETE", "WORESOLUTIONATTACHMENT", woTransObj);

            }

        }

        // Clear the attachment flag when the request has no attachments left
        if (newBean.getAttachments() == null || newBean.getAttachments().length() <= 0) {
            // This only ever clears HASATTACHMENT. Nothing in this method sets it to true.
            UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("WorkOrderStates");
            updtQueryImpl.setCriteria(new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, 0));
            updtQueryImpl.setUpdateColumn("HASATTACHMENT", false);
            ResourcesUtil.getInstance().update(updtQueryImpl);
        }

        // The write is skipped when nothing was recorded, for example when attachment history is
        // suppressed on the transient object.
        if (!historyObj.isEmpty()) {
            ResourcesUtil.getInstance().add(historyObj);
        }
    }

    public HashMap getAddedAndDeletedAttachmentsForHistory(JSONArray oldAttachments, JSONArray newAttachments, String comparisonKey) throws Exception {
        HashMap<String, JSONArray> diffObjects = JSONUtil.getInstance().findDiffJSONArray(oldAttachments, newAttachments, comparisonKey, true);
        return diffObjects;
    }

    /**
     * Writes one history row plus one diff row for each attachment that has a "name"; entries
     * without a name are skipped. Exceptions are logged, and rows added before the failure stay in
     * historyObj.
     */
    public void addAttachmentHistory(DataObject historyObj, JSONArray attachments, Long userID, Long workOrderID, String operation, String module, WorkOrderTransientObject woTransObj) {

        if (woTransObj.getSkipAttachmentHistory()) {
            return;
        }
        try {
            for (int i = 0; i < attachments.length(); i++) {
                JSONObject attchObj = attachments.optJSONObject(i);
                if (attchObj != null && attchObj.has("name")) {
                    String attachmentName = attchObj.optString("name");
                    Row historyRow = WorkOrderUtil.getInstance().createHistoryRow(workOrderID, userID, operation);
                    historyObj.addRow(historyRow);

                    // The diff row is tied to the history row just created through its HISTORYID.
                    // The previous value is empty and the current value is the attachment name,
                    // for both adds and deletes.
                    historyObj.addRow(WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), module, "", attachmentName));
                }

            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding request attachment history{0}", e);
        }
    }

    /**
     * True only when the given user is the editor and the status is ACTIVE (1). NOT_CONFIGURED and
     * COMPLETED give false.
     */
    public boolean isActiveEditor(Long editorID, int editingStatus, Long loggedInUserID) throws Exception {
        if (editorID != null && editorID.equals(loggedInUserID) && editingStatus == EDITOR_EDITING_STATUS.ACTIVE.val()) {
            return true;
        }
        return false;
    }

    /**
     * False when the DataObject has no WorkOrderStates table.
     */
    public boolean isActiveEditor(DataObject woDO, Long loggedInUserID) throws Exception {
        Boolean isActiveEditor = false;
        if (woDO.containsTable("WorkOrderStates")) {
            Row woStatesRow = woDO.getRow("WorkOrderStates");
            Long editorID = (Long) woStatesRow.get("EDITORID");
            int editingStatus = (Integer) woStatesRow.get("EDITING_STATUS");
            isActiveEditor = isActiveEditor(editorID, editingStatus, loggedInUserID);
        }
        return isActiveEditor;
    }

    protected Row createWOHistoryRow(Object woID, Long userId, String operation, Long operationTime, String description) throws Exception {
        Row historyRow = new Row("WorkOrderHistory");
        historyRow.set("WORKORDERID", woID);
        historyRow.set("OPERATIONOWNERID", userId);
        historyRow.set("OPERATIONTIME", operationTime);
        historyRow.set("OPERATION", operation);
        historyRow.set("DESCRIPTION", description);
        return historyRow;
    }

    protected Row createWOHistoryDiffRow(Object historyId, String columnName, String prevValue, String currentValue) throws Exception {
        Row historyDiffRow = new Row("WorkOrderHistoryDiff");
        historyDiffRow.set("HISTORYID", historyId);
        historyDiffRow.set("COLUMNNAME", columnName);
        historyDiffRow.set("PREV_VALUE", prevValue);
        historyDiffRow.set("CURRENT_VALUE", currentValue);
        return historyDiffRow;
    }

    /*
    * Method to get Site ID of the request Template
     */
    public Long getTemplateSite(Long templateId) throws Exception {
        // The default site is the fallback. Any exception is printed and this value returned, so a
        // template with no row here yields the default site.
        Long returnSiteId = ServiceDeskUtil.getInstance().getDefaultSiteId();
        try {
            DataObject tempDO = null;
            ArrayList requestTemplateDefaultValuesTables = new ArrayList();
            requestTemplateDefaultValuesTables.add("RequestTemplate_Fields");
            String cacheName = "REQUEST_TEMPLATE_DEFAULT_VALUES_DETAILS";
            // The TEMPLATEID/SITEID pairs for all templates are cached under one name and filtered
            // in memory. They are reloaded from the database and re-cached on a miss, or when the
            // cached object lacks the table.
            tempDO = (DataObject) CacheManager.getCacheRepository().getFromCache(cacheName, requestTemplateDefaultValuesTables, true);
            if ((tempDO == null) || (tempDO.isEmpty()) || !tempDO.containsTable("RequestTemplate_Fields")) {
                SelectQuery reqTempSql = new SelectQueryImpl(Table.getTable("RequestTemplate_Fields"));
                reqTempSql.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "TEMPLATEID"));
                reqTempSql.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "SITEID"));
                tempDO = DataAccessUtil.getInstance().get(reqTempSql);
                CacheManager.getCacheRepository().addToCache(cacheName, tempDO, requestTemplateDefaultValuesTables);
            }
            Row rtfRow = tempDO.getRow("RequestTemplate_Fields", new Criteria(Column.getColumn("RequestTemplate_Fields", "TEMPLATEID"), templateId, 0));
            returnSiteId = (Long) rtfRow.get("SITEID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnSiteId;
    }

    /**
     * Returns an empty map when the template has no row. Values may be null when the template
     * leaves a field unset.
     */
    public Map getTemplateSiteGroupTech(Long templateId) throws Exception {
        Map<String, Long> templateSGMap = new HashMap<String, Long>();
        SelectQuery rtSQL = new SelectQueryImpl(Table.getTable("RequestTemplate_Fields"));
        rtSQL.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "TEMPLATEID"));
        rtSQL.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "SITEID"));
        rtSQL.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "GROUPID"));
        rtSQL.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "TECHNICIANID"));

        rtSQL.setCriteria(new Criteria(Column.getColumn("RequestTemplate_Fields", "TEMPLATEID"), templateId, 0));

        DataObject rtDO = DataAccessUtil.getInstance().get(rtSQL);
        if (rtDO.containsTable("RequestTemplate_Fields")) {
            Row rtfRow = rtDO.getRow("RequestTemplate_Fields");
            templateSGMap.put("site", (Long) rtfRow.get("SITEID"));
            templateSGMap.put("group", (Long) rtfRow.get("GROUPID"));
            templateSGMap.put("technician", (Long) rtfRow.get("TECHNICIANID"));
        }
        return templateSGMap;
    }

    public HashMap<String, JSONArray> getRecipientDetails(Long woID) throws Exception {

        DataObject recipientDo = woUtil.getRecipientDetailsDO(woID);
        return getRecipientDetails(recipientDo);
    }

    public HashMap<String, JSONArray> getRecipientDetails(DataObject recipientDo) throws Exception {
        HashMap<String, JSONArray> recipientMap = new HashMap<String, JSONArray>();
        JSONArray ccAddress = new JSONArray();
        JSONArray toAddress = new JSONArray();
        JSONArray bccAddress = new JSONArray();
        if (recipientDo.containsTable("WorkOrder_Recipients")) {
            Iterator recipIterator = recipientDo.getRows("WorkOrder_Recipients");
            while (recipIterator.hasNext()) {
                Row recipientRow = (Row) recipIterator.next();
                String recipientType = (String) recipientRow.get("TO_CC_BCC");
                String recipientmailID = (String) recipientRow.get("RECIPIENT_EMAIL");
                // Rows whose type is null or not TO/CC/BCC are ignored.
                if (recipientType != null && recipientType.equals("TO")) {
                    toAddress.put(recipientmailID);
                } else if (recipientType != null && recipientType.equals("CC")) {
                    ccAddress.put(recipientmailID);
                } else if (recipientType != null && recipientType.equals("BCC")) {
                    bccAddress.put(recipientmailID);
                }
            }
        }
        recipientMap.put("CCADDRESS", ccAddress);
        // BCC addresses are included only when there are some and the caller is a technician. CC
        // and TO entries are always present, possibly as empty arrays.
        if (bccAddress.length() > 0 && hdSdUtil.isTechnicianInAPIContext()) {
            recipientMap.put("BCCADDRESS", bccAddress);
        }
        recipientMap.put("TOADDRESS", toAddress);
        return recipientMap;
    }

    /**
     * Rewrites alias-qualified references in the criteria text to table names. With alias "wo" for
     * table "WorkOrder", "wo.X" becomes "WorkOrder.X". Returns null when the query has no
     * criteria.
     */
    public Criteria reConstructCriteriaForList(SelectQuery sql) {
        Criteria crit = sql.getCriteria();
        HashMap<String, String> tableAliasMap = getTableNameAliasMap(sql);
        if (crit != null) {
            String criteriaString = crit.toString();
            for (String alias : tableAliasMap.keySet()) {
                criteriaString = criteriaString.replaceAll(alias + ".", tableAliasMap.get(alias) + ".");
            }
            return new Criteria(criteriaString, crit.isCaseSensitive());
        }
        return null;
    }

    public HashMap<String, String> getTableNameAliasMap(SelectQuery sql) {
        HashMap<String, String> tableAliasMap = new HashMap<String, String>();
        List<Table> tables = sql.getTableList();
        for (int i = 0; i < tables.size(); i++) {
            String tableName = tables.get(i).getTableName();
            String tableAlias = tables.get(i).getTableAlias();
            // Tables without an alias are skipped. If two tables share an alias, the later one
            // wins.
            if (tableAlias != null && tableName != null) {
                tableAliasMap.put(tableAlias, tableName);
            }
        }
        return tableAliasMap;
    }

    /**
     * Returns null when there is no delete-history row or on any error. DELETEDBY is converted to
     * Long through its string form.
     */
    public HashMap<String, Long> getRequestTrashDetailsMap(Long woId) {
        try {
            DataObject delObject = DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY", new Criteria(Column.getColumn("WORKORDERDELETEHISTORY", "WORKORDERID"), String.valueOf(woId), 0));
            if (delObject == null) {
                return null;
            }
            Row row = delObject.getRow("WORKORDERDELETEHISTORY");
            if (row == null) {
                return null;
            }
            HashMap<String, Long> deletionDetails = new HashMap<String, Long>();
            Long deletedDate = (Long) row.get("DELETEDDATE");
            String deletedBy = String.valueOf(row.get("DELETEDBY"));
            deletionDetails.put("deleted_on", deletedDate);
            deletionDetails.put("deleted_by", Long.valueOf(deletedBy));
            return deletionDetails;
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while fetching trashed requests details");
            e.printStackTrace();
            return null;
        }
    }
    
    public void getHistoryForDeleteWorkLog(JSONObject worklogJson, Long userId) throws Exception{
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        JSONObject historyJSON = new JSONObject();
        historyJSON.put("message", "REQ_WORKTIMER_STOPPED");
        JSONObject dataJSON = new JSONObject();
        dataJSON.put("USER", hdSdUtil.getUserName(userId));
        // FROM is the worklog's start time value and TO is the current time.
        dataJSON.put("FROM", worklogJson.getJSONObject("start_time").getLong("value"));
        dataJSON.put("TO", System.currentTimeMillis());
        historyJSON.put("data", dataJSON);

        Long woID = worklogJson.getJSONObject("request").getLong("id");
        Row historyRow = createWOHistoryRow(woID,userId, "TECHNICIANMARKING",System.currentTimeMillis(),historyJSON.toString());
        historyDO.addRow(historyRow);
        ResourcesUtil.getInstance().add(historyDO);
        // The diff is written after the history row is persisted and refers to it by HISTORYID.
        WorkOrderUtil.getInstance().addWOHistoryDiff((Long)historyRow.get("HISTORYID"), "DESCRIPTION", historyJSON.toString());
    }
    
    /**
     * Returns an unsaved DataObject, which the caller must add. COMMENT and WORKORDERID are read
     * from the first TECHNICIANMARKING row.
     */
    public DataObject getHistoryForAddWorkLog(DataObject worklogDO,Long userId) throws Exception{
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        JSONObject historyJSON = new JSONObject();
        historyJSON.put("message", "REQ_WORKTIMER_STARTED");
        String comment = (String) worklogDO.getFirstValue("TECHNICIANMARKING", "COMMENT");
        historyJSON.put("content", comment);
        Long woID = (Long)worklogDO.getFirstValue("TECHNICIANMARKING", "WORKORDERID");
        Row historyRow = createWOHistoryRow(woID, userId, "TECHNICIANMARKING", System.currentTimeMillis(), historyJSON.toString());
        historyDO.addRow(historyRow);
        return historyDO;
    }
    
}
