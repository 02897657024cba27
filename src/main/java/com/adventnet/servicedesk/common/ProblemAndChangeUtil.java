/*
 * Helpers shared by the problem and change modules: building unsaved history and history-diff
 * rows, the group criteria that limit a technician's lists, and cleaning HTML descriptions before
 * they are stored. The module name picks the table: a history row goes to the module name plus
 * History, and its diffs go to the module name plus HistoryDiff. Diffs are linked to their history
 * row by HISTORYID, so each diff needs the history row's id. No state is kept beyond the shared
 * instance.
 */
package com.adventnet.servicedesk.common;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Helpers shared by problems and changes: their history rows (ProblemHistory, ChangeHistory
 * and the Diff tables), the group scope of a technician and the stored form of descriptions.
 */
public class ProblemAndChangeUtil {

    private static ProblemAndChangeUtil problemAndChangeUtil = null;

    public static synchronized ProblemAndChangeUtil getInstance() {
        if (problemAndChangeUtil == null) {
            problemAndChangeUtil = new ProblemAndChangeUtil();
        }
        return problemAndChangeUtil;
    }

    /**
     * A new history row of the problem or change ("Problem" or "Change"), made now by the user.
     */
    public Row createHistoryRow(Long entityId, Long ownerId, String operation, String module) {
        Row row = new Row(module + "History");
        // Only the exact text "Change" selects CHANGEID; any other module, such as "Problem", sets
        // PROBLEMID.
        row.set("Change".equals(module) ? "CHANGEID" : "PROBLEMID", entityId);
        row.set("OPERATIONOWNERID", ownerId);
        row.set("OPERATION", operation);
        // Epoch millis at the moment the row is made, not when it is saved.
        row.set("OPERATIONTIME", System.currentTimeMillis());
        return row;
    }

    /**
     * A row of the changed column's old and new value for the history row.
     */
    public Row createHistoryDiffRow(Object historyId, String columnName, String previousValue, String currentValue, String module) {
        Row row = new Row(module + "HistoryDiff");
        row.set("HISTORYID", historyId);
        row.set("COLUMNNAME", columnName);
        row.set("PREV_VALUE", previousValue);
        row.set("CURRENT_VALUE", currentValue);
        return row;
    }

    /**
     * The entities of the technician's groups; null for an SDAdmin, who sees all.
     */
    public Criteria getGroupRestrictionCriteria(String tableAlias) {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        if (sdUtil.isUserContainsRole("SDAdmin")) {
            // Null means no group filter, so callers must handle a null criteria.
            return null;
        }
        return HdSelectQueryUtil.getInstance().getQueueCriteria(sdUtil.getUserId(), tableAlias, "QUEUEID");
    }

    /**
     * The description as it is stored: without scripts and without script event attributes.
     */
    public String getModifiedDescription(String description) {
        if (description == null || description.isEmpty()) {
            return description;
        }
        Document document = Jsoup.parseBodyFragment(description);
        // Whole script elements are removed first, then event attributes on the elements that
        // remain.
        document.select("script").remove();
        for (Element element : document.getAllElements()) {
            for (org.jsoup.nodes.Attribute attribute : element.attributes().asList()) {
                // Lower-casing catches mixed case such as onClick and ONLOAD.
                if (attribute.getKey().toLowerCase().startsWith("on")) {
                    element.removeAttr(attribute.getKey());
                }
            }
        }
        // With pretty printing off, the author's whitespace and line breaks are kept. Only the
        // body's inner HTML is returned, so no html or body tags are added.
        document.outputSettings().prettyPrint(false);
        return document.body().html();
    }
}
