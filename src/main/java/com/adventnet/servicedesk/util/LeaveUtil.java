/*
 * Reads every technician leave in one query, joining TechUnavailability to DateUnAvailability on
 * LEAVEID. There is no filter by technician or by date, so the result holds every leave on record.
 */
package com.adventnet.servicedesk.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * Leaves of technicians: the days (DateUnAvailability) and who is away with his backup
 * (TechUnavailability), joined by LEAVEID.
 */
public class LeaveUtil {

    private static Logger logger = Logger.getLogger(LeaveUtil.class.getName());

    private static LeaveUtil leaveUtil = null;

    /**
     * Created on the first call; synchronized so that concurrent first calls share one instance.
     */
    public static synchronized LeaveUtil getInstance() {
        if (leaveUtil == null) {
            leaveUtil = new LeaveUtil();
        }
        return leaveUtil;
    }

    public DataObject getDOForTechUnavailability() {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("TechUnavailability"));
            // Inner join: a leave without a DateUnAvailability row, or days without a
            // TechUnavailability row, are left out.
            query.addJoin(new Join("TechUnavailability", "DateUnAvailability", new String[]{"LEAVEID"}, new String[]{"LEAVEID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("TechUnavailability", "*"));
            query.addSelectColumn(Column.getColumn("DateUnAvailability", "*"));
            return DataAccess.get(query);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the leaves of technicians", e);
            return null;
        }
    }
}
