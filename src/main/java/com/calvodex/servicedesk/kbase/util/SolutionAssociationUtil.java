/*
 * Removes associations between requests and solutions in two shapes: all of a request's
 * associations, optionally of one type, or a single mapping. Both public methods build a Criteria
 * and hand it to dissociate. dissociate reads the matching SolutionToRequest rows, builds one
 * WorkOrderHistory row per mapping, deletes the mappings by id and then adds the history. The
 * singleton from getInstance holds no state.
 */
package com.calvodex.servicedesk.kbase.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.kbase.form.SolutionAssociationForm;

/**
 * Removes associations between requests and solutions (SolutionToRequest rows) and writes the
 * request history of each removal (operation SOLUTIONDISSOCIATION, description
 * {"solutionID", "message": REMOVEAPPLIEDSOLUTION / REMOVETRIEDSOLUTION}).
 */
public class SolutionAssociationUtil {

    private static Logger logger = Logger.getLogger(SolutionAssociationUtil.class.getName());

    private static SolutionAssociationUtil solutionAssociationUtil = null;

    private SolutionAssociationUtil() {
    }

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized SolutionAssociationUtil getInstance() {
        if (solutionAssociationUtil == null) {
            solutionAssociationUtil = new SolutionAssociationUtil();
        }
        return solutionAssociationUtil;
    }

    /**
     * Removes every association of the form's type ("applied" / "tried"; any type when none) from
     * the form's request. userId names who removes them (a user id, or null for the current
     * user). Answers the number removed.
     */
    public Object dissociateAllSolutionsFromRequest(Object userId, SolutionAssociationForm assocForm) throws Exception {
        // Without a form or a request id nothing is read and 0 is answered, so leaving the request
        // out never removes associations across requests.
        if (assocForm == null || assocForm.getRequestID() == null) {
            return 0;
        }
        Criteria criteria = new Criteria(Column.getColumn("SolutionToRequest", "REQUESTID"), assocForm.getRequestID(), 0);
        if (assocForm.getAssociationType() != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("SolutionToRequest", "ASSOCIATIONTYPE"), assocForm.getAssociationType(), 0, false));
        }
        return dissociate(userId, criteria);
    }

    /**
     * Removes the association of the form's mapping id (of the form's request, when given).
     * Answers the number removed (0 or 1).
     */
    public Object dissociateSolutionFromRequest(Object userId, SolutionAssociationForm assocForm) throws Exception {
        if (assocForm == null || assocForm.getMappingID() == null) {
            return 0;
        }
        Criteria criteria = new Criteria(Column.getColumn("SolutionToRequest", "MAPPINGID"), assocForm.getMappingID(), 0);
        // When a request id is given it must also match, so a mapping id that belongs to another
        // request removes nothing.
        if (assocForm.getRequestID() != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("SolutionToRequest", "REQUESTID"), assocForm.getRequestID(), 0));
        }
        return dissociate(userId, criteria);
    }

    private int dissociate(Object userId, Criteria criteria) throws Exception {
        DataObject mappingDO = DataAccessUtil.getInstance().get("SolutionToRequest", criteria);
        // No matching rows means no delete and no history, and 0 is answered.
        if (!mappingDO.containsTable("SolutionToRequest")) {
            return 0;
        }
        // The owner is the given user id when it converts to a number, e.g. " 42 " gives 42.
        // Anything else, such as "abc" or null, falls back to the current user.
        Long operationOwner = toLong(userId);
        if (operationOwner == null) {
            operationOwner = ServiceDeskUtil.getInstance().getUserId();
        }
        DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
        List<Long> mappingIds = new ArrayList<Long>();
        Iterator rows = mappingDO.getRows("SolutionToRequest");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            mappingIds.add((Long) row.get("MAPPINGID"));
            JSONObject historyJson = new JSONObject();
            historyJson.put("solutionID", row.get("SOLUTIONID"));
            // Only a "tried" type, in any letter case, logs REMOVETRIEDSOLUTION; every other type,
            // null included, logs REMOVEAPPLIEDSOLUTION.
            historyJson.put("message", "tried".equalsIgnoreCase((String) row.get("ASSOCIATIONTYPE")) ? "REMOVETRIEDSOLUTION" : "REMOVEAPPLIEDSOLUTION");
            Row historyRow = new Row("WorkOrderHistory");
            // Each history row goes to the request read from its own mapping row, not to the
            // form's request.
            historyRow.set("WORKORDERID", row.get("REQUESTID"));
            historyRow.set("OPERATIONOWNERID", operationOwner);
            historyRow.set("OPERATION", "SOLUTIONDISSOCIATION");
            historyRow.set("DESCRIPTION", historyJson.toString());
            historyRow.set("OPERATIONTIME", System.currentTimeMillis());
            historyDO.addRow(historyRow);
        }
        // Mappings are deleted before the history is added, so a failing delete writes no history,
        // while the history add runs only after the mappings are gone.
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SolutionToRequest", "MAPPINGID"), mappingIds.toArray(new Long[0]), 8));
        ResourcesUtil.getInstance().add(historyDO);
        logger.log(Level.INFO, "Solution associations removed: {0}", mappingIds);
        return mappingIds.size();
    }

    /**
     * Longs pass through and other numbers are truncated (7.9 gives 7). Strings are trimmed and
     * parsed, and anything unparsable or of another type gives null.
     */
    private static Long toLong(Object value) {
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
