/*
 * Reads and rewrites the conversations attached to requests: it lists a request's conversations
 * with their text, finds the request a merged request belongs to, loads a request's rows from
 * several tables, and merges requests into a parent. readTables is the shared loader: it queries
 * each named table by the request id and appends what it finds into one DataObject, and
 * getWorkOrderPersonality, getRequestDOForCMDBUpdate and the merge all rely on it. Every method
 * reads or writes through the DataAccessUtil and ResourcesUtil singletons, and the class keeps no
 * state besides its own singleton.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * Conversations of requests (Conversation, with its text in ConversationDescription): the replies
 * on a request and the requests merged into it. A merged request lives on as a conversation of its
 * parent (Conversation.MERGED_WORKORDERID names the merged request).
 */
public class ConversationUtil {

    private static Logger logger = Logger.getLogger(ConversationUtil.class.getName());

    /** The tables that make up a request, read together as its DataObject. */
    private static final List<String> PERSONALITY_TABLES = Arrays.asList("WorkOrder", "WorkOrderStates", "WorkOrder_Queue",
            "WorkOrderToDescription", "WorkOrder_Fields", "RequestResolution", "WorkOrderToCI", "WorkOrderToAsset",
            "WorkOrder_Tags", "WorkOrderToFlowInstance");

    private static ConversationUtil conversationUtil = null;

    private ConversationUtil() {
    }

    /**
     * Synchronized, so callers racing on the first call all get one instance.
     */
    public static synchronized ConversationUtil getInstance() {
        if (conversationUtil == null) {
            conversationUtil = new ConversationUtil();
        }
        return conversationUtil;
    }

    /**
     * True when the conversation is public (visible to requesters).
     */
    public boolean getConversationType(Long conversationId) throws Exception {
        // An unknown id throws instead of returning false, so callers can tell a missing
        // conversation from a private one.
        DataObject convDO = DataAccessUtil.getInstance().get("Conversation", new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), conversationId, 0));
        if (convDO.isEmpty()) {
            throw new Exception("No conversation with id " + conversationId);
        }
        Object isPublic = convDO.getFirstValue("Conversation", "ISPUBLIC");
        // A null ISPUBLIC counts as public, and any text other than "true", in any letter case,
        // counts as private.
        return isPublic == null || Boolean.parseBoolean(isPublic.toString());
    }

    /**
     * The request's conversations in time order (key: created time, then id): each a map of
     * CONVERSATIONID, TITLE, FROMID, FROMNAME, CREATEDTIME, ISPUBLIC and DESCRIPTION. With
     * reqReplies only the requester's replies are listed; a non-technician sees public ones only.
     */
    public TreeMap getConversationDetails(Long woID, boolean reqReplies, boolean isTech) throws Exception {
        // The keys are text, so created time and id are zero-padded to 20 digits to make text
        // order match number order: 999 and 1000 become "…0999" and "…1000".
        TreeMap<String, HashMap> details = new TreeMap<String, HashMap>();
        DataObject convDO = DataAccessUtil.getInstance().get("Conversation", new Criteria(Column.getColumn("Conversation", "WORKORDERID"), woID, 0));
        // A request without conversations gives an empty map, never null.
        if (convDO.isEmpty()) {
            return details;
        }
        Long requesterId = null;
        // The requester is looked up only when replies are filtered by sender.
        if (reqReplies) {
            DataObject woDO = DataAccessUtil.getInstance().get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0));
            requesterId = woDO.isEmpty() ? null : (Long) woDO.getFirstValue("WorkOrder", "REQUESTERID");
        }
        Iterator rows = convDO.getRows("Conversation");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Long fromId = row.getLong("FROMID");
            Object publicValue = row.get("ISPUBLIC");
            boolean isPublic = publicValue == null || Boolean.parseBoolean(publicValue.toString());
            // Technicians see private conversations too; with reqReplies, a missing request or
            // requester drops every conversation.
            if ((!isTech && !isPublic) || (reqReplies && (requesterId == null || !requesterId.equals(fromId)))) {
                continue;
            }
            Long convId = row.getLong("CONVERSATIONID");
            Long created = row.getLong("CREATEDTIME");
            HashMap conv = new HashMap();
            conv.put("CONVERSATIONID", convId);
            conv.put("TITLE", row.get("TITLE"));
            conv.put("FROMID", fromId);
            // With no sender, no name lookup is made.
            conv.put("FROMNAME", fromId == null ? null : HdServiceDeskUtil.getInstance().getUserName(fromId));
            conv.put("CREATEDTIME", created);
            conv.put("ISPUBLIC", isPublic);
            // Each kept conversation costs one more query for its description.
            conv.put("DESCRIPTION", getDescription(convId));
            // A missing created time sorts as 0, first in the map, and the id keeps conversations
            // with equal times apart.
            details.put(String.format("%020d_%020d", created == null ? 0L : created, convId), conv);
        }
        return details;
    }

    private String getDescription(Long convId) throws Exception {
        DataObject descDO = DataAccessUtil.getInstance().get("ConversationDescription", new Criteria(Column.getColumn("ConversationDescription", "CONVERSATIONID"), convId, 0));
        return descDO.isEmpty() ? null : (String) descDO.getFirstValue("ConversationDescription", "DESCRIPTION");
    }

    /**
     * The request that the given (merged) request was merged into, or null when it was not merged.
     */
    public Long getParentWoId(Long requestId) throws Exception {
        // The first conversation naming the request as merged gives the parent's id.
        DataObject convDO = DataAccessUtil.getInstance().get("Conversation", new Criteria(Column.getColumn("Conversation", "MERGED_WORKORDERID"), requestId, 0));
        return convDO.isEmpty() ? null : (Long) convDO.getFirstValue("Conversation", "WORKORDERID");
    }

    /**
     * The request rows that the CI counters need: WorkOrder, WorkOrderStates and WorkOrderToCI.
     */
    public DataObject getRequestDOForCMDBUpdate(Long woID) throws Exception {
        return readTables(woID, Arrays.asList("WorkOrder", "WorkOrderStates", "WorkOrderToCI"));
    }

    /**
     * The request with the rows of its tables, leaving out the tables in escapeList. Throws when
     * there is no request with the id.
     */
    public DataObject getWorkOrderPersonality(Long woID, ArrayList escapeList) throws Exception {
        // A null escapeList keeps every table.
        ArrayList<String> tables = new ArrayList<String>();
        for (String table : PERSONALITY_TABLES) {
            if (escapeList == null || !escapeList.contains(table)) {
                tables.add(table);
            }
        }
        DataObject woDO = readTables(woID, tables);
        // Throws whenever no WorkOrder row was read, including when escapeList names "WorkOrder",
        // so that table must never be left out.
        if (!woDO.containsTable("WorkOrder")) {
            throw new Exception("NO WORKORDER WITH ID " + woID);
        }
        return woDO;
    }

    private DataObject readTables(Long woID, List<String> tables) throws Exception {
        // The result starts empty, and each table's rows are appended to it.
        DataObject woDO = ResourcesUtil.getInstance().constructDataObject();
        for (String table : tables) {
            // RequestResolution is keyed by REQUESTID; every other table by WORKORDERID.
            String column = "RequestResolution".equals(table) ? "REQUESTID" : "WORKORDERID";
            try {
                DataObject tableDO = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, column), woID, 0));
                // Empty results are not appended, so containsTable tells callers whether a table
                // had rows.
                if (!tableDO.isEmpty()) {
                    woDO.append(tableDO);
                }
            } catch (Exception e) {
                // Only a failed WorkOrder read is fatal; other tables are logged at FINE and
                // skipped, so the request still loads without them.
                if ("WorkOrder".equals(table)) {
                    throw e;
                }
                logger.log(Level.FINE, "Table " + table + " not read for request " + woID, e);
            }
        }
        return woDO;
    }

    /**
     * Turns each request of the list into a conversation of the parent: its subject, requester,
     * time and description become a public conversation that names the merged request, and the
     * conversations it had move to the parent.
     */
    public void mergeConversationToRequest(Long parentId, Long[] woIDList, Long userID) throws Exception {
        // A null parent or list does nothing.
        if (parentId == null || woIDList == null) {
            return;
        }
        for (Long woId : woIDList) {
            // Null entries and the parent itself are skipped, so a request is never merged into
            // itself.
            if (woId == null || woId.equals(parentId)) {
                continue;
            }
            DataObject childDO = readTables(woId, Arrays.asList("WorkOrder", "WorkOrderToDescription"));
            // A missing child is logged and skipped while the rest of the list carries on.
            if (!childDO.containsTable("WorkOrder")) {
                logger.log(Level.WARNING, "Request {0} to merge does not exist", woId);
                continue;
            }
            UpdateQuery moveConversations = new UpdateQueryImpl("Conversation");
            moveConversations.setUpdateColumn("WORKORDERID", parentId);
            moveConversations.setCriteria(new Criteria(Column.getColumn("Conversation", "WORKORDERID"), woId, 0));
            // Every conversation of the child moves, including ones from requests merged into it
            // before, so earlier merges end up under the new parent.
            ResourcesUtil.getInstance().update(moveConversations);

            // The merged request is a parent request no more: it lives on as a conversation of
            // the parent (and may then be deleted, as requests out of the trash may).
            UpdateQuery notParent = new UpdateQueryImpl("WorkOrder");
            notParent.setUpdateColumn("ISPARENT", Boolean.FALSE);
            notParent.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0));
            ResourcesUtil.getInstance().update(notParent);

            // The new conversation takes the child's title, requester and created time, so it
            // sorts at the moment the child was raised.
            Row woRow = childDO.getFirstRow("WorkOrder");
            DataObject convDO = ResourcesUtil.getInstance().constructDataObject();
            Row conv = new Row("Conversation");
            conv.set("WORKORDERID", parentId);
            conv.set("TITLE", woRow.get("TITLE"));
            conv.set("FROMID", woRow.get("REQUESTERID"));
            conv.set("CREATEDTIME", woRow.get("CREATEDTIME"));
            // Merged requests always show as public and record who merged them.
            conv.set("ISPUBLIC", Boolean.TRUE);
            conv.set("MERGED_WORKORDERID", woId);
            conv.set("MERGEDBY", userID);
            convDO.addRow(conv);
            Row desc = new Row("ConversationDescription");
            desc.set("CONVERSATIONID", conv.get("CONVERSATIONID"));
            // A child without a description row gives a null description.
            desc.set("DESCRIPTION", childDO.containsTable("WorkOrderToDescription") ? childDO.getFirstValue("WorkOrderToDescription", "FULLDESCRIPTION") : null);
            convDO.addRow(desc);
            // The conversation and its description are added in one call.
            ResourcesUtil.getInstance().add(convDO);
            logger.log(Level.INFO, "Request {0} merged into request {1}", new Object[]{woId, parentId});
        }
    }

    /**
     * True once the conversations have been moved into request notifications (GlobalConfig
     * "Request_Conversation_Migration" / "IS_COMPLETED").
     */
    public boolean isConversationMigrationCompleted() {
        // Reads the stored boolean; callers decide between conversations and notifications from
        // it.
        return HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Request_Conversation_Migration", "IS_COMPLETED");
    }
}
