/*
 * Reads and changes the Zia state. Module on/off goes through ZIA_PredictionModule rows and
 * AIModuleDAO, properties are read with fallbacks from DEFAULT_PROPERTIES, and approval and reopen
 * predictions are stored and counted. Switching a module on also sets ENABLED_ONCE, which
 * isZiaActionNotYetEnabled reads, and the disable methods push a websocket message to signed-in
 * technicians after changing the rows. Database errors are logged and turned into an "off", null
 * or zero answer instead of being thrown. Category prediction sends a new request's text and the
 * live category names to the AI service.
 */
package com.calvodex.servicedesk.sdpai.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.jsoup.Jsoup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.aiservice.AIService;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;

/**
 * Zia (AI) features: the prediction modules (ZIA_PredictionModule), the predictions made
 * (ZIA_ApprovalPrediction, ZIA_ReopenPrediction) and the AI properties (GlobalConfig category
 * ZiaProperties). Everything answers "off" while the AI service is off (setting ai.enabled).
 */
public class AIUtil {
    private static Logger logger = Logger.getLogger(AIUtil.class.getName());

    public static final String PROPERTY_CATEGORY = "ZiaProperties";

    /**
     * Fallback values passed with each property read and returned directly when the read fails; a
     * name not listed here has a null fallback.
     */
    private static final Map<String, String> DEFAULT_PROPERTIES = new HashMap<>();

    static {
        DEFAULT_PROPERTIES.put("max_approval_unknown_prediction", "3");
        DEFAULT_PROPERTIES.put("show_unverified_notifications", "true");
        DEFAULT_PROPERTIES.put("approval_prediction", "disable");
        DEFAULT_PROPERTIES.put("is_zia_agent_enabled", "false");
    }

    private AIUtil() {
    }

    /** The AI service stand-in answers (setting ai.enabled). */
    public static boolean isAIServiceEnabled() {
        return AIService.getInstance().isEnabled();
    }

    public static String getAIProperty(String name) {
        try {
            return GlobalConfigUtil.getInstance().getGlobalConfigValue(name, PROPERTY_CATEGORY, DEFAULT_PROPERTIES.get(name));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "AI property " + name + " could not be read", e);
            // A failed read still gives the fallback, e.g. "3" for
            // max_approval_unknown_prediction, or null for a name not in DEFAULT_PROPERTIES.
            return DEFAULT_PROPERTIES.get(name);
        }
    }

    public static void setAIProperty(String name, String value) {
        try {
            // A failure is only logged, so the caller cannot tell that the value was not saved.
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(name, PROPERTY_CATEGORY, value);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "AI property " + name + " could not be stored", e);
        }
    }

    /** True when the prediction modules have been set up. */
    public static boolean isAIConfigurationsInitialized() {
        try {
            // No criteria are passed, so every module row is read; any row at all counts as set
            // up.
            return !DataAccessUtil.getInstance().get("ZIA_PredictionModule", (Criteria) null).isEmpty();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Zia modules could not be read", e);
            return false;
        }
    }

    /** The machine-learning platform (the AI service) is available. */
    public static boolean isMLAPInitialized() {
        return isAIServiceEnabled();
    }

    public static Boolean isZiaApprovalEnabled() {
        // Because it goes through AIModuleDAO, it is false while the AI service is off, the module
        // is missing, or IS_ENABLED is not true.
        return AIModuleDAO.getInstance().isZiaActionEnabled("request", "approvalprediction");
    }

    /** The AI agent answers in place of technicians (AI property is_zia_agent_enabled). */
    public static boolean isZiaAgentEnabled() {
        // Both must hold: the service is on, and the property is the text "true" in any case. The
        // fallback "false" keeps it off.
        return isAIServiceEnabled() && Boolean.parseBoolean(getAIProperty("is_zia_agent_enabled"));
    }

    /** The feature is on at the top (global) level of the platform AI settings. */
    public static boolean isFeatureActiveInParent(String internalName) {
        return PlatformAIUtil.isUseCaseEnabled(internalName, true);
    }

    /** True while the AI service is on and the action has never been enabled for any module. */
    public static boolean isZiaActionNotYetEnabled(String action) {
        if (!isAIServiceEnabled()) {
            return false;
        }
        try {
            Criteria crit = new Criteria(Column.getColumn("ZIA_PredictionModule", "ACTION"), action, 0, false);
            // setModuleEnabled sets ENABLED_ONCE whenever it switches a module on, and the disable
            // methods here do not clear it. One past enabling of the action in any module
            // therefore makes this query non-empty and the answer false from then on.
            crit = crit.and(new Criteria(Column.getColumn("ZIA_PredictionModule", "ENABLED_ONCE"), true, 0));
            return DataAccessUtil.getInstance().get("ZIA_PredictionModule", crit).isEmpty();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Zia modules could not be read", e);
            // A read error also gives false, the same answer as "already enabled".
            return false;
        }
    }

    /** "enable" or "disable": whether approvals are predicted from approvers' replies. */
    public static String getApprovalPrediction() {
        // An enabled module wins; otherwise the approval_prediction property is returned, with
        // "disable" as its fallback.
        return Boolean.TRUE.equals(isZiaApprovalEnabled()) ? "enable" : getAIProperty("approval_prediction");
    }

    /** Turns approval prediction on ("enable") or off (anything else). */
    public static void updateApprovalPrediction(String option) {
        // Example: "enable", "TRUE" or "true" switch it on; "disable", "yes" or null switch it
        // off.
        boolean enable = "enable".equalsIgnoreCase(option) || "true".equalsIgnoreCase(option);
        // Both the module row and the approval_prediction property are written, so
        // getApprovalPrediction gives the same answer whichever of them it reads.
        setModuleEnabled("request", "approvalprediction", enable);
        setAIProperty("approval_prediction", enable ? "enable" : "disable");
    }

    private static void setModuleEnabled(String module, String action, boolean enable) {
        try {
            // Every row matching module and action is changed, and all of them are saved in one
            // update.
            Criteria crit = new Criteria(Column.getColumn("ZIA_PredictionModule", "ACTION"), action, 0, false);
            crit = crit.and(new Criteria(Column.getColumn("ZIA_PredictionModule", "MODULE"), module, 0, false));
            DataObject dobj = DataAccessUtil.getInstance().get("ZIA_PredictionModule", crit);
            if (dobj.containsTable("ZIA_PredictionModule")) {
                for (Iterator it = dobj.getRows("ZIA_PredictionModule"); it.hasNext();) {
                    Row row = (Row) it.next();
                    row.set("IS_ENABLED", enable);
                    // ENABLED_ONCE is only ever set to true here, so disabling keeps the record
                    // that the action was once on.
                    if (enable) {
                        row.set("ENABLED_ONCE", true);
                    }
                    dobj.updateRow(row);
                }
                DataAccessUtil.getInstance().update(dobj);
            } else if (enable) {
                Row row = new Row("ZIA_PredictionModule");
                row.set("MODULE", module);
                row.set("ACTION", action);
                row.set("IS_ENABLED", true);
                row.set("ENABLED_ONCE", true);
                // The new row goes into the data object that the empty query returned and is saved
                // with add.
                dobj.addRow(row);
                DataAccessUtil.getInstance().add(dobj);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Zia module " + module + "/" + action + " could not be changed", e);
        }
    }

    /** Turns every prediction off and tells the signed-in technicians. */
    public static void disableAllPredictionsAndNotifyUsers() {
        // Only IS_ENABLED is cleared; ENABLED_ONCE stays as it was, so isZiaActionNotYetEnabled
        // still sees the past enabling.
        setModuleEnabledForAll(false);
        setAIProperty("approval_prediction", "disable");
        // The message carries action "all", where disableApprovalPredictionsAndNotifyUsers sends
        // "approvalprediction"; both use the type zia_disabled.
        sendNotificationToLoggedInTech(new JSONObject().put("action", "all"), "zia_disabled");
    }

    /** Turns approval prediction off and tells the signed-in technicians. */
    public static void disableApprovalPredictionsAndNotifyUsers() {
        updateApprovalPrediction("disable");
        sendNotificationToLoggedInTech(new JSONObject().put("action", "approvalprediction"), "zia_disabled");
    }

    private static void setModuleEnabledForAll(boolean enable) {
        try {
            // With no criteria, every module row of every module is changed and saved in one
            // update.
            DataObject dobj = DataAccessUtil.getInstance().get("ZIA_PredictionModule", (Criteria) null);
            if (dobj.containsTable("ZIA_PredictionModule")) {
                for (Iterator it = dobj.getRows("ZIA_PredictionModule"); it.hasNext();) {
                    Row row = (Row) it.next();
                    row.set("IS_ENABLED", enable);
                    dobj.updateRow(row);
                }
                DataAccessUtil.getInstance().update(dobj);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Zia modules could not be changed", e);
        }
    }

    /** Pushes a Zia event to every signed-in technician. */
    public static void sendNotificationToLoggedInTech(JSONObject messageJson, String type) {
        // The message body is the JSON text. The entity id comes from the optional "entityid" key;
        // when it is absent, as in both disable calls, String.valueOf gives "null".
        Message message = new Message(messageJson.toString(), 0L, "zia", "zia", type, String.valueOf(messageJson.opt("entityid")));
        NotificationServlet.sendUserMessage(NotificationUtil.getInstance().getLoggedInTechinicans(), message);
    }

    /** Keeps a Zia approval prediction (unverified) and returns its id. */
    public static Long setApprovalPrediction(Properties properties) {
        try {
            // The row is stored unverified and credited to "zia"; setPlatformAIPrediction can
            // later change PREDICTED_BY.
            Row row = new Row("ZIA_ApprovalPrediction");
            row.set("MODULE", properties.get("module"));
            row.set("ENTITYID", properties.get("entityId"));
            row.set("APPROVALID", properties.get("approvalId"));
            row.set("CONTENT", properties.get("content"));
            row.set("PREDICTION", properties.get("prediction"));
            row.set("PREDICTED_TIME", System.currentTimeMillis());
            row.set("PREDICTED_BY", "zia");
            row.set("IS_VERIFIED", false);
            DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
            dobj.addRow(row);
            DataAccessUtil.getInstance().add(dobj);
            // The id is read back from the row after the add; a failed add is logged and gives
            // null.
            return (Long) row.get("ID");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Approval prediction could not be stored", e);
            return null;
        }
    }

    /** Marks a stored prediction as made by the platform AI vendor rather than by Zia. */
    public static void setPlatformAIPrediction(String action, Long predictionId) {
        // Only approval and reopen predictions have tables, so any other action, or a null id,
        // leaves everything unchanged.
        String table = predictionTable(action);
        if (table == null || predictionId == null) {
            return;
        }
        try {
            DataObject dobj = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "ID"), predictionId, 0));
            if (dobj.containsTable(table)) {
                Row row = dobj.getFirstRow(table);
                row.set("PREDICTED_BY", "platform_ai");
                dobj.updateRow(row);
                DataAccessUtil.getInstance().update(dobj);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Prediction " + predictionId + " could not be changed", e);
        }
    }

    private static String predictionTable(String action) {
        if ("approvalprediction".equals(action)) {
            return "ZIA_ApprovalPrediction";
        }
        if ("reopenprediction".equals(action)) {
            return "ZIA_ReopenPrediction";
        }
        return null;
    }

    public static JSONObject getNotificationsCount(String module, Long entityId, String action) {
        return getNotificationsCount(module, entityId, action, null);
    }

    /**
     * Unverified predictions of an action: "global_count" over all records, "count" for the
     * record named by module and entityId (0 when none is named).
     */
    public static JSONObject getNotificationsCount(String module, Long entityId, String action, Long userId) {
        JSONObject counts = new JSONObject();
        counts.put("global_count", 0);
        // Both counts start at 0, so an unknown action such as categoryprediction, or a failed
        // read, still returns a complete object.
        counts.put("count", 0);
        String table = predictionTable(action);
        if (table == null) {
            return counts;
        }
        try {
            Criteria unverified = new Criteria(Column.getColumn(table, "IS_VERIFIED"), false, 0);
            DataObject all = DataAccessUtil.getInstance().get(table, unverified);
            // Counts the unverified rows across every module and record.
            counts.put("global_count", all.containsTable(table) ? all.size(table) : 0);
            // Example: ("request", 42L, "approvalprediction") sets count to the unverified
            // approval predictions of request 42. Without a module or an id, only global_count is
            // filled.
            if (module != null && entityId != null) {
                Criteria crit = unverified.and(new Criteria(Column.getColumn(table, "MODULE"), module, 0, false))
                        .and(new Criteria(Column.getColumn(table, "ENTITYID"), entityId, 0));
                DataObject one = DataAccessUtil.getInstance().get(table, crit);
                counts.put("count", one.containsTable(table) ? one.size(table) : 0);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Zia notifications could not be counted", e);
        }
        return counts;
    }

    /**
     * Deletes the predictions of the records in the data object (requests of WorkOrder rows,
     * approvals of ApprovalDetails rows).
     */
    public static void deleteZiaNotification(DataObject dataObject) {
        try {
            // Collects the ids from the WorkOrder and ApprovalDetails rows of the given object. A
            // null object or a missing table gives an empty list, and that delete step is skipped.
            List<Object> requestIds = values(dataObject, "WorkOrder", "WORKORDERID");
            List<Object> approvalIds = values(dataObject, "ApprovalDetails", "APPROVALID");
            // Request ids are removed from both prediction tables. The delete is limited to MODULE
            // "request", so the same number under another module is kept.
            for (String table : new String[]{"ZIA_ApprovalPrediction", "ZIA_ReopenPrediction"}) {
                if (!requestIds.isEmpty()) {
                    Criteria crit = new Criteria(Column.getColumn(table, "MODULE"), "request", 0, false)
                            .and(new Criteria(Column.getColumn(table, "ENTITYID"), requestIds.toArray(), 8));
                    DataAccessUtil.getInstance().delete(crit);
                }
            }
            if (!approvalIds.isEmpty()) {
                // Approval ids only touch ZIA_ApprovalPrediction, found by APPROVALID whatever the
                // module.
                DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "APPROVALID"), approvalIds.toArray(), 8));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Zia notifications could not be deleted", e);
        }
    }

    private static List<Object> values(DataObject dataObject, String table, String column) {
        List<Object> list = new ArrayList<>();
        if (dataObject != null && dataObject.containsTable(table)) {
            for (Iterator it = dataObject.getRows(table); it.hasNext();) {
                Object value = ((Row) it.next()).get(column);
                // Null column values are skipped so they never enter the id lists.
                if (value != null) {
                    list.add(value);
                }
            }
        }
        return list;
    }

    /** The resource key naming a prediction type (ZIA_PredictionType), or the name itself. */
    public static String getPredictionDisplayName(String predictionName) {
        Row row = typeRow("ZIA_PredictionType", "NAME", predictionName);
        // A missing type gives the name back unchanged, so callers always get some text to show.
        return row == null ? predictionName : (String) row.get("DISPLAYKEY");
    }

    public static Long getPredictionidforName(String predictionName) {
        Row row = typeRow("ZIA_PredictionType", "NAME", predictionName);
        return row == null ? null : (Long) row.get("PREDICTIONID");
    }

    /** The resource key naming a sentiment (ZIA_Sentiment). */
    public static String getSentimentDisplayNameforGivenID(Long sentimentId) {
        Row row = typeRow("ZIA_Sentiment", "SENTIMENTID", sentimentId);
        // A missing sentiment gives the key common.none.
        return row == null ? "common.none" : (String) row.get("DISPLAYKEY");
    }

    private static Row typeRow(String table, String column, Object value) {
        try {
            // Matches the column to the value and takes the first row; a read error is logged and
            // looks the same as no row.
            DataObject dobj = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, column), value, 0));
            return dobj.containsTable(table) ? dobj.getFirstRow(table) : null;
        } catch (Exception e) {
            logger.log(Level.SEVERE, table + " could not be read", e);
            return null;
        }
    }

    /** The training job of a prediction module. */
    public static Long getTrainingJobID(Object moduleId) {
        Row row = typeRow("ZIA_PredictionModule", "ID", moduleId);
        return row == null ? null : (Long) row.get("TRAINING_JOBID");
    }

    /**
     * Fills the category of a new request that has none with the category the AI service picks
     * from its subject and description (when category prediction is on).
     */
    public static void handleZiaCategoryPrediction(WorkOrder woBean) {
        // Returns early when there is no request, a category is already set, or the
        // categoryprediction module is not enabled, which includes the AI service being off.
        if (woBean == null || woBean.getCategoryID() != null || !AIModuleDAO.getInstance().isZiaActionEnabled("request", "categoryprediction")) {
            return;
        }
        try {
            // Only categories with ISDELETED false are offered to the service.
            Criteria crit = new Criteria(Column.getColumn("CategoryDefinition", "ISDELETED"), false, 0);
            DataObject dobj = DataAccessUtil.getInstance().get("CategoryDefinition", crit);
            Map<String, Long> categories = new LinkedHashMap<>();
            if (dobj.containsTable("CategoryDefinition")) {
                for (Iterator it = dobj.getRows("CategoryDefinition"); it.hasNext();) {
                    Row row = (Row) it.next();
                    // The map keeps the database row order; when two categories share a name, the
                    // later id replaces the earlier one.
                    categories.put((String) row.get("CATEGORYNAME"), (Long) row.get("CATEGORYID"));
                }
            }
            // The description is HTML, so Jsoup reduces it to its text before it is sent.
            String description = woBean.getDescription() == null ? "" : Jsoup.parse(woBean.getDescription()).text();
            // Example: subject "VPN down" and description "<p>Cannot connect</p>" give "VPN
            // down\nCannot connect".
            String text = (woBean.getSubject() == null ? "" : woBean.getSubject()) + "\n" + description;
            String category = AIService.getInstance().predictCategory(text, categories.keySet());
            // The returned name is looked up in the map, so a name that is not one of the offered
            // keys sets a null category id.
            if (category != null) {
                woBean.setCategoryID(categories.get(category));
                logger.log(Level.INFO, "Zia predicted the category {0} for the new request", category);
            }
        } catch (Exception e) {
            // Any failure leaves the request without a category and is only logged.
            logger.log(Level.SEVERE, "Category prediction failed", e);
        }
    }
}
