/*
 * Gives the v3 API a lazily created singleton for running queries; get passes each select query
 * straight to the help desk's own DataAccessUtil singleton and returns its data object, letting
 * any DataAccessException through to the caller.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/**
 * Reads of the v3 API code; they go to the help desk's data access.
 */
public class DataAccessUtil {

    private static DataAccessUtil instance = null;

    private DataAccessUtil() {
    }

    public static synchronized DataAccessUtil getInstance() {
        if (instance == null) {
            instance = new DataAccessUtil();
        }
        return instance;
    }

    public DataObject get(SelectQueryImpl query) throws DataAccessException {
        return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(query);
    }
}
