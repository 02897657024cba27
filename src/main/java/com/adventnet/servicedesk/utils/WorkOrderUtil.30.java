package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.archive.util.SDArchiveUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderUtil {

    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    public boolean validateAssociatedAssetsForRequester(Long userid) throws Exception{
        Long loggedInUserID = HdServiceDeskUtil.getInstance().getUserId();
        String userType = ServiceDeskUtil.getInstance().getUserType();
        boolean isRequester = "Requester".equals(userType);
        if(isRequester && loggedInUserID.equals(userid)){
            return true; //If the user is same as the requester, then the logged in user will be allowed as requester
        }
        else{
            String isOboEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD", "RequesterFeatures");
            // On-behalf-of access is considered only for requesters, and only when the global flag
            // is exactly "true".
            if("true".equals(isOboEnabled)&&isRequester){
                APIRequest  oboAllowedValuesRequest = SDPAPIUtil.invokeConvenienceOperation("user", userid, "/requests/on_behalf_of", EntityOperation.GET, null, userid, "allowed_values", null, false, false, false, false, null, false);
                JSONObject oboAllowedValues = ((AllowedValues) (Object) oboAllowedValuesRequest.result.er).getAllowedValuesAsJSON();
                // JSONObject.NULL.equals also returns true for a Java null, so this guards against
                // both a null result and JSON null.
                if(!JSONObject.NULL.equals(oboAllowedValues) && oboAllowedValues.has("on_behalf_of")){
                    JSONArray oboArr = oboAllowedValues.optJSONArray("on_behalf_of");
                    // Any non-empty on_behalf_of list is enough. The specific entries are not
                    // checked against the logged-in user.
                    if(oboArr != null && oboArr.length() > 0){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public int getTimeLimitForDeletingTrashedRequests(){
        try {
            int deletionTimeLimit = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("DELETION_TIME_LIMIT", "TRASHED_REQUEST"));
            // Only 1 to 10 is accepted. Any other parsed value, such as 0 or 15, falls back to 1.
            if(deletionTimeLimit < 1 || deletionTimeLimit > 10){
                deletionTimeLimit = 1;
            }
            return deletionTimeLimit;
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception while fetching time limit for deleting trashed request So default value 1 is returned. : {0}",e);
            e.printStackTrace();
            return 1;
        }
    }


    public boolean validateAllowedRequesterForUser(Long requesterID) throws Exception{
        Long loggedInUserID = HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        if(loggedInUserID.equals(requesterID)){
            return true; //If the user is same as the requester, then the logged in user will be allowed as requester
        }
        else{
            APIRequest  requesterAllowedValues=SDPAPIUtil.invokeAPICall("user", requesterID, EntityOperation.GET,null,null,false,null);
            // Non-null data from the user GET is taken as permission to use this requester.
            if(requesterAllowedValues.er.getData() != null){
                return true;
            }
        }
        return false;
    }

    public String SendAttachmentsToThirdParty(String auth, String attachments_url, Long reqId) throws Exception{
        // This prefix is always returned. With no attachments the result is just this text, with
        // neither list appended.
        String filesSentMessage = "Jira Attachments Status: ";
        String filesSent = "";
        String filesNotSent = "";
        // The credentials are UTF-8 encoded and then Base64 encoded to form the value after "Basic
        // " in the authorization header.
        byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(StandardCharsets.UTF_8));

        APIRequest request = SDPAPIUtil.invokeGetAPI("request",reqId,null,null,false,false,false,null);
        JSONObject requestJSON = request.result.getResultJSON(EntityOperation.GET).getJSONObject("request");
        JSONArray attachments = requestJSON.getJSONArray("attachments");
        int noOfAttachments = attachments.length();

        // A failure on one attachment does not stop the rest; each file lands in exactly one of
        // the two lists.
        for (int var = 0; var < noOfAttachments; var++) {
            boolean fileSent = false;
            String fileName = attachments.getJSONObject(var).getString("name");
            File filePath = AttachmentAPIUtil.getInstance().getUploadedTmpFile(attachments.getJSONObject(var).getLong("id"));
            try{
                fileSent = CommonUtil.getInstance().sendPostMultiPartData(attachments_url, filePath.toString(),"Basic "+new String(encodedAuth), true);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            finally{
                // The temporary copy is deleted whether the upload succeeded or threw. A thrown
                // send leaves fileSent false, so that file is reported as failed.
                AttachmentAPIUtil.getInstance().deleteTmpFile(filePath);
            }
            if(fileSent){
                filesSent = filesSent + fileName +", ";
            }
            else{
                filesNotSent = filesNotSent + fileName +", ";
            }
        }
        if(filesSent.length()>0){
            // Drops the trailing ", " left by the loop, so "a.txt, b.txt, " becomes "a.txt,
            // b.txt".
            filesSent = filesSent.substring(0, filesSent.length()-2);
            filesSentMessage += "Attachments has been sent to JIRA : ("+filesSent+")";
        }
        if(filesNotSent.length()>0){
            // Same trimming as above, applied to the failed names.
            filesNotSent = filesNotSent.substring(0,filesNotSent.length()-2);
            filesSentMessage += "Failed Attachments : "+filesNotSent;
        }
        logger.log(Level.INFO,"filesSentMessage: {0}", filesSentMessage);
        return filesSentMessage;
    }

    public boolean checkIfTechnicianFieldIsPresent(String woId) throws Exception{
        Long templateId = WOTemplateUtil.getInstance().getTemplateForWorkOrder(woId.toString());
        // Requests without their own template are checked against the default template.
        if (templateId == null) {
            templateId = WOTemplateUtil.getInstance().getDefaultTemplateID();
        }
        ArrayList<FieldDetail> fdList = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(null,templateId,   HdServiceDeskUtil.getInstance().getUserTypeFromCache(), woId,  "view", null);
        if(fdList!=null){
            Iterator<FieldDetail> fdIter = fdList.iterator();
            while(fdIter.hasNext()){
                FieldDetail fd = fdIter.next();
                // A position of -1 means the field is not placed on the template. The technician
                // field counts only when it is placed.
                if(fd.getPosition() != -1 && "OWNERID".equals(fd.getName())){
                    return true;
                }
            }
        }
        return false;
    }

    public boolean getAssignTechIfApprovedValue(Long requestId, Long templateId, Long requesterID, Row templateRow) throws Exception{
        // Only the template row is read. The other parameters do not affect the result.
        boolean assignTechIfApproved = (boolean) templateRow.getBoolean("ASSIGNTECHIFAPPROVED");
        return assignTechIfApproved;
    }

    public void validateLinkRequestsForMSP(Long parentId, ArrayList<Long> linkedRequestIDs) throws Exception{

    }

    public DataObject getWODataForMerge(Long parentRequestID, Object[] woIDs)throws Exception{
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));

        // The parent is OR-ed in so its row comes back in the same DataObject even when it is not
        // among woIDs.
        Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woIDs, 8);
        criteria = criteria.or(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), parentRequestID, 0));

        sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "CREATEDTIME"));

        sql.addSelectColumn(Column.getColumn("WorkOrder_Recipients",  "*"));
        sql.addJoin(new Join("WorkOrder", "WorkOrder_Recipients", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));

        sql.addSelectColumn(Column.getColumn("WorkOrderAttachment",  "*"));
        sql.addJoin(new Join("WorkOrder", "WorkOrderAttachment", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));

        sql.addSelectColumn(Column.getColumn("WorkOrderStates",  "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates",  "OWNERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates",  "STATUSID"));
        sql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));

        sql.setCriteria(criteria);
        return DataAccessUtil.getInstance().get(sql);
    }

    public void handleOldNotificationDesc(Long woId){
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("Notify_WorkOrder"));
            sql.addSelectColumn(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"));
            sql.addJoin(new Join("Notify_WorkOrder","RequestNotification",new String[]{"NOTIFICATIONID"},new String[]{"NOTIFICATIONID"},2));
            sql.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONID"));
            sql.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONTYPE"));
            sql.addSelectColumn(Column.getColumn("RequestNotification", "OLD_CONV_ID"));

            Criteria criteria = new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), woId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("RequestNotification", "OLD_CONV_ID"), null, 1));
            sql.setCriteria(criteria);

            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            ArrayList<Long> oldNotificationIds = new ArrayList<>();
            ArrayList<Long> oldConversationId = new ArrayList<>();

            Iterator itr = dataObject.getRows("RequestNotification");
            while(itr.hasNext()){
                Row row = (Row) itr.next();
                String notificationType = (String) row.getString("NOTIFICATIONTYPE");
                // Conversation rows contribute their OLD_CONV_ID, and every other type contributes
                // its NOTIFICATIONID.
                if(notificationType.equalsIgnoreCase("conversation")){
                    oldConversationId.add((Long) row.getLong("OLD_CONV_ID"));
                }
                else{
                    oldNotificationIds.add((Long) row.getLong("NOTIFICATIONID"));
                }
            }
            // Once IS_COMPLETED is true, the old IDs are collected but nothing is queued or
            // marked. A missing value defaults to "false".
            boolean isDeletionDone = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED", "Request_Conversation_Data_Deletion", "false"));
            if(!isDeletionDone){
                if(!oldNotificationIds.isEmpty()){
                    String insertQuery = SDArchiveUtil.getInstance().queryBuilder(oldNotificationIds);  //Adds the old notification ids to the temp table
                    SDQueryExecutor.execUpdate(insertQuery);
                    AttachmentAPIUtil.getInstance().setAttachmentAsDelete(oldNotificationIds,"NotificationToDesc", "ATTACHMENTID","NOTIFICATIONID");
                }
                if(!oldConversationId.isEmpty()){
                    AttachmentAPIUtil.getInstance().setAttachmentAsDelete(oldConversationId,"ConversationDescription", "ATTACHMENTID","CONVERSATIONID");
                }
            }
        } catch (Exception e){
            logger.log(Level.INFO, "Issue while adding the old notification id to temp table");
        }
    }

    public ArrayList getAllPendingStatus() throws Exception   {
        DataObject statusDefDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
        ArrayList pendingStates = new ArrayList();
        // The pending condition is ISPENDING true and STATUSSTOPCLOCK false. Keep it identical to
        // the subquery in getPendingStatusCriteriaWithGC.
        Criteria criteria = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0);
        Criteria criteria1 = new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), Boolean.FALSE, 0);
        criteria = criteria.and(criteria1);
        Iterator itr = statusDefDO.getRows("StatusDefinition", criteria);
        while(itr.hasNext()){
            Row row = (Row) itr.next();
            pendingStates.add(row.get("STATUSID"));
        }
        return pendingStates;
    }

    public Criteria getPendingStatusCriteriaWithGC() throws Exception  {
        // The flag chooses between a database subquery and an in-memory ID list. A missing value
        // makes Boolean.valueOf return false, so the list path is used.
        if(Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("IN_Subquery","QueryPerformance"))){
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("StatusDefinition"));
            subQuery.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
            Criteria statusCrit = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0);
            statusCrit = statusCrit.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), Boolean.FALSE, 0));
            subQuery.setCriteria(statusCrit);
            // Only this path applies the helpdesk criteria; the list path reads the cached status
            // definitions as they are.
            MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
            DerivedColumn statusColumn = new DerivedColumn("STATUSID",subQuery);
            return new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"),statusColumn , 8);
        }
        else{
            ArrayList statusArray = getAllPendingStatus();
            // If no status is pending, the array passed here is empty.
            return new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), statusArray.toArray(), 8);
        }
    }

    public void setUnpickedStatus(Long woId, String unpickedStatus) {
        try{
            UpdateQueryImpl upSQL1 = new UpdateQueryImpl("WorkOrder_Queue");
            upSQL1.setUpdateColumn("UNPICKED_STATUS", getUnpickedStatus(unpickedStatus));
            Criteria c1 = new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), woId, 0);
            upSQL1.setCriteria(c1);
            DataAccessUtil.getInstance().update(upSQL1);
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"Exception in setUnpickedStatus for workorderID {0}",woId);
            e.printStackTrace();
        }
    }
}
