/*
 * Adapts request list filtering: it decides who sees the whole request list and builds the
 * created-time limit for everyone else. It also rewrites criteria trees before they run. The date
 * rewrite resolves each node's field against the entity and replaces a relative value such as
 * "last_week" with the millisecond bounds from getRange. The workflow rewrite replaces a condition
 * on the workflow with one on request ids looked up in WorkOrderToFlowInstance. Both rewrites work
 * on copies, handle "children" first and then change the node itself.
 */
package com.calvodex.servicedesk.customfilter.module;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.servicedesk.server.ServiceDeskServer;

/**
 * Request-specific parts of the request list filters and searches: who may list every request,
 * the created-time window of the other users' "all requests" list, relative date values
 * ("today", "last_week", "last_30_days"...) and criteria on the request's workflow.
 */
public class RequestFilterImpl {

    private static Logger logger = Logger.getLogger(RequestFilterImpl.class.getName());

    /** Days back from now that a non-privileged user's unfiltered request list covers. */
    private static final String CREATED_DAYS_SETTING = "request.list.created.days";

    /**
     * Must match the whole normalized token: group 1 gives the direction and group 2 the day
     * count, so "last_30_days" gives "last" and 30.
     */
    private static final Pattern LAST_NEXT_DAYS = Pattern.compile("(last|next)_(\\d+)_days");

    /** A user who can list all requests without restriction: a help-desk administrator. */
    public static boolean isPrivilegedUser(Object userId) {
        // Null never reaches the role lookup.
        if (userId == null) {
            return false;
        }
        // Only the SDAdmin role counts.
        return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId);
    }

    /**
     * The criteria that keeps an unfiltered list of a non-privileged user to the requests created
     * in the last days of setting request.list.created.days (default 365).
     */
    public static Object getCreatedTimeCriteria() {
        int days = 365;
        try {
            // The setting is trimmed, so " 90 " reads as 90.
            days = Integer.parseInt(ServiceDeskServer.getSetting(CREATED_DAYS_SETTING, "365").trim());
        } catch (NumberFormatException e) {
            // A value that is not a number keeps the 365-day default.
            logger.log(Level.WARNING, "Setting {0} is not a number of days", CREATED_DAYS_SETTING);
        }
        // 24L makes the product long, so large day counts do not overflow int. For example, 30
        // days gives now minus 2,592,000,000 ms.
        long from = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
        JSONObject criteria = new JSONObject();
        criteria.put("field", "created_time");
        criteria.put("condition", "greater or equal");
        criteria.put("value", from);
        return criteria;
    }

    /**
     * The criteria (object or array of nodes) with every relative date value on a date field of
     * the entity replaced by its time range ("greater or equal" start and "lesser or equal" end of
     * the range, or the negation for "is not"). Other nodes are kept as they are. A copy is
     * answered; the given criteria is not changed.
     */
    public static Object getModifiedDateFieldCriteria(Object criteria, Object entity, Boolean isSearch, Object filterBy) {
        // Without an entity to resolve fields against, the criteria is answered as given: the same
        // object, not a copy.
        if (criteria == null || !(entity instanceof Entity)) {
            return criteria;
        }
        if (criteria instanceof JSONArray) {
            JSONArray modified = new JSONArray();
            JSONArray nodes = (JSONArray) criteria;
            for (int i = 0; i < nodes.length(); i++) {
                // Entries of an array that are not objects are kept unchanged.
                Object node = nodes.opt(i);
                modified.put(node instanceof JSONObject ? modifyDateNode((JSONObject) node, (Entity) entity) : node);
            }
            return modified;
        }
        if (criteria instanceof JSONObject) {
            return modifyDateNode((JSONObject) criteria, (Entity) entity);
        }
        return criteria;
    }

    private static JSONObject modifyDateNode(JSONObject node, Entity entity) {
        // Copied through its JSON text, so the caller's node is never changed.
        JSONObject modified = new JSONObject(node.toString());
        JSONArray children = modified.optJSONArray("children");
        if (children != null) {
            // Children are rewritten on their own, before this node; the range child added below
            // goes into the already rewritten list.
            modified.put("children", getModifiedDateFieldCriteria(children, entity, Boolean.FALSE, null));
        }
        String fieldPath = modified.optString("field", "");
        // "values" takes precedence over "value". A one-element array is unwrapped, so ["today"]
        // is handled like "today"; longer arrays are left alone.
        Object value = modified.has("values") ? modified.opt("values") : modified.opt("value");
        if (value instanceof JSONArray && ((JSONArray) value).length() == 1) {
            value = ((JSONArray) value).opt(0);
        }
        // Only a text value on a field that resolves to a date type is rewritten; any other node
        // is returned as copied.
        if (fieldPath.isEmpty() || !(value instanceof String) || !isDateField(entity, fieldPath)) {
            return modified;
        }
        long[] range = getRange((String) value);
        // Text that is not a relative date, such as a literal date, leaves the node unchanged.
        if (range == null) {
            return modified;
        }
        String condition = modified.optString("condition", "is").trim().toLowerCase();
        // Negation is recognized in these four spellings only.
        boolean negate = condition.equals("is not") || condition.equals("not in") || condition.equals("!=") || condition.equals("not equals");
        modified.remove("values");
        if (negate) {
            // outside the range: before its start or after its end
            modified.put("condition", "lesser than");
            modified.put("value", range[0]);
            JSONObject after = new JSONObject().put("field", fieldPath).put("condition", "greater than").put("value", range[1]).put("logical_operator", "OR");
            addChild(modified, after, true);
        } else if (condition.equals("is") || condition.equals("in") || condition.equals("=") || condition.equals("equals")) {
            modified.put("condition", "greater or equal");
            modified.put("value", range[0]);
            JSONObject before = new JSONObject().put("field", fieldPath).put("condition", "lesser or equal").put("value", range[1]).put("logical_operator", "AND");
            addChild(modified, before, true);
        } else if (condition.equals("greater than") || condition.equals("after")) {
            modified.put("value", range[1]);
        } else if (condition.equals("lesser than") || condition.equals("less than") || condition.equals("before")) {
            modified.put("value", range[0]);
        } else if (condition.startsWith("greater")) {
            modified.put("value", range[0]);
        } else if (condition.startsWith("less")) {
            modified.put("value", range[1]);
        }
        return modified;
    }

    /**
     * Puts the range's second bound as the first child, so that it joins the node's own
     * condition before the node's other children.
     */
    private static void addChild(JSONObject node, JSONObject child, boolean first) {
        // The node's existing children are kept in their order, behind the new child when first is
        // true and ahead of it otherwise.
        JSONArray children = node.optJSONArray("children");
        JSONArray newChildren = new JSONArray();
        if (first) {
            newChildren.put(child);
        }
        if (children != null) {
            for (int i = 0; i < children.length(); i++) {
                newChildren.put(children.get(i));
            }
        }
        if (!first) {
            newChildren.put(child);
        }
        node.put("children", newChildren);
    }

    /**
     * Walks a dotted path through reference entities. A group holder or UDF holder field keeps the
     * lookup on the same entity for the next part of the path.
     */
    private static boolean isDateField(Entity entity, String fieldPath) {
        try {
            String[] parts = fieldPath.split("\\.");
            Entity current = entity;
            Field field = null;
            for (int i = 0; i < parts.length && current != null; i++) {
                field = current.getFieldByName(parts[i]);
                if (field == null) {
                    return false;
                }
                if (i + 1 < parts.length && !field.isGroupHolder() && !field.isUDFFieldHolder()) {
                    current = field.getRefEntity();
                    if (current == null) {
                        return false;
                    }
                }
            }
            // Only the last part's type decides, so a path that ends on a reference field is not a
            // date.
            return field != null && field.getFieldType() != null && FieldType.isDate(field.getFieldType());
        } catch (Exception e) {
            // Any failure while resolving is logged at fine level and treated as not a date, so
            // the node is left unchanged.
            logger.log(Level.FINE, "Unable to resolve the field " + fieldPath, e);
            return false;
        }
    }

    /** Start and end (inclusive, millis) of a relative date value, or null for other values. */
    private static long[] getRange(String value) {
        // Normalized so that "$Last Week", "last week" and "last_week" all name the same range.
        String token = value.trim().toLowerCase();
        if (token.startsWith("$")) {
            token = token.substring(1);
        }
        token = token.replace(' ', '_');
        // Starts at midnight today in the JVM's default time zone and locale. end is built as an
        // exclusive bound, and one millisecond is taken off when returning.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) start.clone();
        switch (token) {
            case "today":
                end.add(Calendar.DAY_OF_MONTH, 1);
                break;
            case "yesterday":
                // start moves back one day while end stays at today's midnight, so the range
                // covers all of yesterday.
                start.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case "tomorrow":
                start.add(Calendar.DAY_OF_MONTH, 1);
                end.add(Calendar.DAY_OF_MONTH, 2);
                break;
            case "this_week":
            case "last_week":
            case "next_week":
                // Moves to the first day of the week as the locale defines it. If that lands after
                // today the previous week's is taken, so this_week always contains today.
                start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
                if (start.after(end)) {
                    start.add(Calendar.WEEK_OF_YEAR, -1);
                }
                // Shifts one week back for "last" or forward for "next"; the range is then exactly
                // seven days.
                start.add(Calendar.WEEK_OF_YEAR, token.startsWith("last") ? -1 : (token.startsWith("next") ? 1 : 0));
                end = (Calendar) start.clone();
                end.add(Calendar.WEEK_OF_YEAR, 1);
                break;
            case "this_month":
            case "last_month":
            case "next_month":
                start.set(Calendar.DAY_OF_MONTH, 1);
                start.add(Calendar.MONTH, token.startsWith("last") ? -1 : (token.startsWith("next") ? 1 : 0));
                end = (Calendar) start.clone();
                end.add(Calendar.MONTH, 1);
                break;
            case "this_quarter":
            case "last_quarter":
            case "next_quarter":
                start.set(Calendar.DAY_OF_MONTH, 1);
                // Integer division picks the quarter's first month: May (month 4) gives 4 / 3 * 3
                // = 3, which is April.
                start.set(Calendar.MONTH, (start.get(Calendar.MONTH) / 3) * 3);
                start.add(Calendar.MONTH, token.startsWith("last") ? -3 : (token.startsWith("next") ? 3 : 0));
                end = (Calendar) start.clone();
                end.add(Calendar.MONTH, 3);
                break;
            case "this_year":
            case "last_year":
            case "next_year":
                start.set(Calendar.DAY_OF_YEAR, 1);
                start.add(Calendar.YEAR, token.startsWith("last") ? -1 : (token.startsWith("next") ? 1 : 0));
                end = (Calendar) start.clone();
                end.add(Calendar.YEAR, 1);
                break;
            default:
                Matcher matcher = LAST_NEXT_DAYS.matcher(token);
                if (!matcher.matches()) {
                    return null;
                }
                int days = Integer.parseInt(matcher.group(2));
                // last_N_days ends with today: last_7_days runs from six days ago at 00:00 to
                // today at 23:59:59.999.
                if ("last".equals(matcher.group(1))) {
                    end.add(Calendar.DAY_OF_MONTH, 1);
                    start.add(Calendar.DAY_OF_MONTH, 1 - days);
                } else {
                    // next_N_days starts tomorrow rather than today: next_3_days covers tomorrow
                    // and the two days after it.
                    start.add(Calendar.DAY_OF_MONTH, 1);
                    end.add(Calendar.DAY_OF_MONTH, 1 + days);
                }
                break;
        }
        // Taking one millisecond off makes the end inclusive, to match the "lesser or equal" used
        // with it.
        return new long[]{start.getTimeInMillis(), end.getTimeInMillis() - 1};
    }

    /**
     * The criteria node (and its children) with a condition on the request's workflow
     * ("flow_instance" / "flow_instance.id": the workflow instance, "flow_instance.flow" /
     * "flow_instance.flow.id": the workflow) replaced by a condition on the ids of the requests
     * mapped to it in WorkOrderToFlowInstance. A copy is answered.
     */
    public static Object getModifiedCriteriaForFlowInstance(JSONObject criteria) {
        if (criteria == null) {
            return null;
        }
        // Copied through JSON text, so the caller's criteria is left as it is.
        JSONObject modified = new JSONObject(criteria.toString());
        JSONArray children = modified.optJSONArray("children");
        if (children != null) {
            JSONArray newChildren = new JSONArray();
            for (int i = 0; i < children.length(); i++) {
                Object child = children.opt(i);
                // Object children are rewritten recursively; other children are kept as they are.
                newChildren.put(child instanceof JSONObject ? getModifiedCriteriaForFlowInstance((JSONObject) child) : child);
            }
            modified.put("children", newChildren);
        }
        String field = modified.optString("field", "");
        String column;
        if (field.equals("flow_instance") || field.equals("flow_instance.id")) {
            column = "FLOW_INSTANCE_ID";
        } else if (field.equals("flow_instance.flow") || field.equals("flow_instance.flow.id")) {
            column = "FLOW_ID";
        } else {
            // A node on any other field comes back as copied, with only its children rewritten.
            return modified;
        }
        try {
            Object value = modified.has("values") ? modified.opt("values") : modified.opt("value");
            // Holds ids of either workflow instances or workflows, depending on the column chosen
            // above.
            List<Long> flowIds = new ArrayList<Long>();
            if (value instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    addId(flowIds, ((JSONArray) value).opt(i));
                }
            } else {
                addId(flowIds, value);
            }
            String condition = modified.optString("condition", "is").trim().toLowerCase();
            boolean negate = condition.equals("is not") || condition.equals("not in") || condition.equals("!=") || condition.equals("not equals");
            // With no usable id, the mapping table is queried on the column with null instead of
            // with a list of ids.
            Criteria mapCriteria = flowIds.isEmpty() ? new Criteria(Column.getColumn("WorkOrderToFlowInstance", column), null, 1)
                    : new Criteria(Column.getColumn("WorkOrderToFlowInstance", column), flowIds.toArray(), 8);
            DataObject mapDO = DataAccessUtil.getInstance().get("WorkOrderToFlowInstance", mapCriteria);
            JSONArray requestIds = new JSONArray();
            Iterator rows = mapDO.getRows("WorkOrderToFlowInstance");
            while (rows.hasNext()) {
                Object entityId = ((Row) rows.next()).get("ENTITY_ID");
                // Only ENTITY_ID values that are set are kept.
                if (entityId != null) {
                    requestIds.put(entityId);
                }
            }
            // "is" with no workflow means requests without one
            if (flowIds.isEmpty()) {
                negate = !negate;
            }
            modified.remove("values");
            // The rewritten node filters requests by their own id. Example: "flow_instance.flow"
            // with {"id": 5}, where requests 11 and 12 are mapped to workflow 5, becomes id in
            // [11, 12].
            modified.put("field", "id");
            if (requestIds.length() == 0) {
                // no mapped request: "in" matches none, "not in" matches all
                modified.put("condition", negate ? "is not" : "is");
                modified.put("value", JSONObject.NULL);
            } else {
                modified.put("condition", negate ? "not in" : "in");
                modified.put("values", requestIds);
                modified.remove("value");
            }
        } catch (Exception e) {
            // A failed lookup only logs a warning; this node keeps its workflow condition, and its
            // children stay rewritten.
            logger.log(Level.WARNING, "Unable to rewrite the workflow criteria " + criteria, e);
        }
        return modified;
    }

    /**
     * A JSON object contributes its "id", and null and JSON null are skipped. Text is trimmed, so
     * " 7" gives 7.
     */
    private static void addId(List<Long> ids, Object value) {
        if (value instanceof JSONObject) {
            value = ((JSONObject) value).opt("id");
        }
        if (value == null || value == JSONObject.NULL) {
            return;
        }
        try {
            ids.add(Long.valueOf(value.toString().trim()));
        } catch (NumberFormatException e) {
            // A value that is not a number is dropped, so the node may end up with no ids and take
            // the no-workflow path.
            logger.log(Level.FINE, "Not a workflow id: {0}", value);
        }
    }
}
