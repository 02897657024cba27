/*
 * Looks up a user's call in progress, taken as a TelephonyCall row of that user with no end time,
 * and answers its id, caller and start time as JSON. The single instance is created eagerly when
 * the class loads.
 */
package com.calvodex.servicedesk.telephony;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The calls of the phone system as the help desk records them (TelephonyCall).
 */
public class TelephonyListenerImpl {
    private static Logger logger = Logger.getLogger(TelephonyListenerImpl.class.getName());

    private static TelephonyListenerImpl listener = new TelephonyListenerImpl();

    private TelephonyListenerImpl() {
    }

    public static TelephonyListenerImpl getInstance() {
        return listener;
    }

    /** The user's call in progress: {"call_id", "caller", "start_time"}; null when none. */
    public JSONObject getCallDetails(Long userId) {
        try {
            Criteria crit = new Criteria(Column.getColumn("TelephonyCall", "USERID"), userId, 0)
                    .and(new Criteria(Column.getColumn("TelephonyCall", "ENDTIME"), null, 0));
            DataObject dobj = DataAccessUtil.getInstance().get("TelephonyCall", crit);
            if (!dobj.containsTable("TelephonyCall")) {
                return null;
            }
            Row row = dobj.getFirstRow("TelephonyCall");
            // A null column value leaves its key out, since org.json's put drops keys whose value
            // is null.
            return new JSONObject().put("call_id", row.get("CALLID")).put("caller", row.get("CALLER")).put("start_time", row.get("STARTTIME"));
        } catch (Exception e) {
            // A read failure returns null, the same as having no call.
            logger.log(Level.SEVERE, "Calls of user " + userId + " could not be read", e);
            return null;
        }
    }
}
