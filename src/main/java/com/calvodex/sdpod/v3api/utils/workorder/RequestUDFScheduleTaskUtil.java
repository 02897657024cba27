/*
 * Marks a request as migrated in RequestUDFMigration, updating its row when one exists and adding
 * one otherwise; either way IS_MIGRATED ends true and IS_ERROR_OCCURRED false.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Migration of requests to the current storage of their additional fields (RequestUDFMigration:
 * WORKORDERID, IS_MIGRATED, IS_ERROR_OCCURRED). This program stores the additional fields of
 * every request in the current form, so migrating a request marks it migrated.
 */
public class RequestUDFScheduleTaskUtil {

    private static RequestUDFScheduleTaskUtil instance = null;

    private RequestUDFScheduleTaskUtil() {
    }

    public static synchronized RequestUDFScheduleTaskUtil getInstance() {
        if (instance == null) {
            instance = new RequestUDFScheduleTaskUtil();
        }
        return instance;
    }

    public void migrateRequest(Long woId) throws Exception {
        DataObject migrationDO = DataAccessUtil.getInstance().get("RequestUDFMigration", new Criteria(Column.getColumn("RequestUDFMigration", "WORKORDERID"), woId, 0));
        if (migrationDO.containsTable("RequestUDFMigration")) {
            // If the request has several rows, only the first is changed.
            Row row = migrationDO.getFirstRow("RequestUDFMigration");
            row.set("IS_MIGRATED", Boolean.TRUE);
            row.set("IS_ERROR_OCCURRED", Boolean.FALSE);
            migrationDO.updateRow(row);
            // The row change stays in the DataObject until this update writes it.
            DataAccessUtil.getInstance().update(migrationDO);
        } else {
            // With no row yet, a new one is built with the request id and added, so a later call
            // takes the update path instead.
            DataObject newDO = DataAccessUtil.getInstance().constructDataObject();
            Row row = new Row("RequestUDFMigration");
            row.set("WORKORDERID", woId);
            row.set("IS_MIGRATED", Boolean.TRUE);
            row.set("IS_ERROR_OCCURRED", Boolean.FALSE);
            newDO.addRow(row);
            DataAccessUtil.getInstance().add(newDO);
        }
    }
}
