/*
 * Builds the JSON that the request details page uses for the assets linked to a request.
 * getAssetDetails reads the linked Resources rows through WorkOrderToAsset and adds a flag telling
 * whether the current user may use the remote tools. The class keeps only its logger and its
 * lazily created single instance.
 */
package com.adventnet.servicedesk.servlet.util;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Summary parts of the request details page.
 */
public class RequestSummaryUtil {

    private static Logger logger = Logger.getLogger(RequestSummaryUtil.class.getName());

    private static RequestSummaryUtil summaryUtil = null;

    public static synchronized RequestSummaryUtil getInstance() {
        if (summaryUtil == null) {
            summaryUtil = new RequestSummaryUtil();
        }
        return summaryUtil;
    }

    /**
     * The assets of the request ({"asset_list": [{"id", "name"}], "toolsAllowed"}); the remote
     * tools are offered to technicians with the ViewInventoryWS role.
     */
    public JSONObject getAssetDetails(HttpServletRequest request, Long workOrderId) {
        JSONObject details = new JSONObject();
        JSONArray assets = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrderToAsset"));
            // WorkOrderToAsset.ASSETID is joined to Resources.RESOURCEID and only Resources
            // columns are selected, so the rows are read from the Resources table.
            query.addJoin(new Join("WorkOrderToAsset", "Resources", new String[]{"ASSETID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("Resources", "*"));
            query.setCriteria(new Criteria(Column.getColumn("WorkOrderToAsset", "WORKORDERID"), workOrderId, 0));
            DataObject assetDO = DataAccess.get(query);
            Iterator rows = assetDO.getRows("Resources");
            while (rows != null && rows.hasNext()) {
                Row row = (Row) rows.next();
                assets.put(new JSONObject().put("id", row.get("RESOURCEID")).put("name", row.get("RESOURCENAME")));
            }
        } catch (Exception e) {
            // A failure is logged and the assets added so far are kept, so asset_list is always
            // present, possibly empty.
            logger.log(Level.SEVERE, "Exception while reading the assets of request " + workOrderId, e);
        }
        details.put("asset_list", assets);
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // The flag is worked out for the current user apart from the query, so it is set even when
        // reading the assets failed; it needs both the technician check and the ViewInventoryWS
        // role.
        details.put("toolsAllowed", sdUtil.isTechnician() && sdUtil.isUserContainsRole("ViewInventoryWS"));
        return details;
    }
}
