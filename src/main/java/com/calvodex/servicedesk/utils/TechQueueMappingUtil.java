/*
 * Reads technician-to-group links from Queue_Technician, always joined to QueueDefinition so that
 * groups with ISDELETED set are left out. Every lookup goes through getMappings with an optional
 * extra criterion. column and getGroupVsTechs then turn the rows into lists without repeats, in
 * the order the rows come back. getGroupTechModel packs the group lists, plus every technician,
 * into a JSON object.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Which technicians belong to which support groups (Queue_Technician, groups in QueueDefinition
 * that are not deleted).
 */
public class TechQueueMappingUtil {

    private static TechQueueMappingUtil techQueueMappingUtil = null;

    private TechQueueMappingUtil() {
    }

    public static synchronized TechQueueMappingUtil getInstance() {
        if (techQueueMappingUtil == null) {
            techQueueMappingUtil = new TechQueueMappingUtil();
        }
        return techQueueMappingUtil;
    }

    /**
     * The Queue_Technician rows of groups that are not deleted, narrowed by the criteria.
     */
    private DataObject getMappings(Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Queue_Technician"));
        // The inner join also drops Queue_Technician rows whose QUEUEID has no QueueDefinition
        // row.
        query.addJoin(new Join("Queue_Technician", "QueueDefinition", new String[]{"QUEUEID"}, new String[]{"QUEUEID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Queue_Technician", "QUEUEID"));
        query.addSelectColumn(Column.getColumn("Queue_Technician", "TECHNICIANID"));
        Criteria notDeleted = new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.FALSE, 0);
        // A null criteria returns all links to groups that are not deleted; getGroupVsTechs relies
        // on this.
        query.setCriteria(criteria == null ? notDeleted : notDeleted.and(criteria));
        return DataAccessUtil.getInstance().get(query);
    }

    private ArrayList<Long> column(DataObject mappings, String column) {
        ArrayList<Long> values = new ArrayList<Long>();
        Iterator rows = mappings.isEmpty() ? null : mappings.getRows("Queue_Technician");
        while (rows != null && rows.hasNext()) {
            Long value = ((Row) rows.next()).getLong(column);
            // Null values are skipped and repeats dropped, keeping the order of first appearance.
            if (value != null && !values.contains(value)) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * The technicians of the group.
     */
    public ArrayList getGroupAssociatedTechs(Long groupId) throws Exception {
        // Example: rows (3,10), (3,12), (3,10) for group 3 give [10, 12]. An unknown or deleted
        // group gives an empty list.
        return column(getMappings(new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), groupId, 0)), "TECHNICIANID");
    }

    /**
     * The groups of the technician.
     */
    public ArrayList getGroupsForTechnician(Long techId) throws Exception {
        return column(getMappings(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), techId, 0)), "QUEUEID");
    }

    /**
     * The groups of the technician.
     */
    public ArrayList<Long> getTechAssociatedGroups(Long techId) throws Exception {
        // Same list as getGroupsForTechnician, returned with the element type declared.
        return getGroupsForTechnician(techId);
    }

    /**
     * Each group that has technicians, with its technicians.
     */
    public HashMap<Long, ArrayList<Long>> getGroupVsTechs() throws Exception {
        HashMap<Long, ArrayList<Long>> groups = new HashMap<Long, ArrayList<Long>>();
        DataObject mappings = getMappings(null);
        Iterator rows = mappings.isEmpty() ? null : mappings.getRows("Queue_Technician");
        while (rows != null && rows.hasNext()) {
            Row row = (Row) rows.next();
            Long groupId = row.getLong("QUEUEID");
            // A group enters the map only through one of its rows, so a group with no technicians
            // is absent rather than mapped to an empty list.
            ArrayList<Long> techs = groups.get(groupId);
            if (techs == null) {
                techs = new ArrayList<Long>();
                groups.put(groupId, techs);
            }
            Long techId = row.getLong("TECHNICIANID");
            if (!techs.contains(techId)) {
                techs.add(techId);
            }
        }
        return groups;
    }

    /**
     * {"0": every technician, "&lt;group id&gt;": the group's technicians, ...}.
     */
    public JSONObject getGroupTechModel() throws Exception {
        JSONObject model = new JSONObject();
        // Key "0" holds the keys of getAllTechnicianAsTree. Group ids are added as string keys,
        // the form JSON keys take.
        model.put("0", ServiceDeskUtil.getInstance().getAllTechnicianAsTree().keySet());
        for (Map.Entry<Long, ArrayList<Long>> entry : getGroupVsTechs().entrySet()) {
            model.put(entry.getKey().toString(), entry.getValue());
        }
        return model;
    }
}
