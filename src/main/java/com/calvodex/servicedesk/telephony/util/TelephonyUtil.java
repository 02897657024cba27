/*
 * Connects the help desk to the phone system. registerService posts the help desk's event callback
 * address to the phone system's listener endpoint. Extension registration and removal go through
 * the TelephonyServer singleton. isTelephonyEnabled combines the integration switch with a lookup
 * of the user's extension. That lookup, extensionOf, is shared by deregisterExtension and
 * isTelephonyEnabled, so a user without a TelephonyExtension row is neither deregistered nor
 * treated as enabled. The class keeps no state beyond its eagerly built singleton.
 */
package com.calvodex.servicedesk.telephony.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.integrations.OutsideServerCall;
import com.calvodex.servicedesk.telephony.TelephonyServer;

/**
 * The telephony integration: the help desk listens to the phone system for the technicians'
 * extensions (TelephonyExtension: USERID, EXTENSION).
 */
public class TelephonyUtil {
    private static Logger logger = Logger.getLogger(TelephonyUtil.class.getName());

    private static TelephonyUtil util = new TelephonyUtil();

    private TelephonyUtil() {
    }

    public static TelephonyUtil getInstance() {
        return util;
    }

    /** Tells the phone system where to send call events (the help desk's telephony URL). */
    public void registerService() throws Exception {
        // The callback address is the help desk's own web address with /telephony/events appended,
        // so call events come back to that path.
        JSONObject body = new JSONObject().put("callback_url", ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol() + "/telephony/events");
        OutsideServerCall.Response response = OutsideServerCall.call("POST", TelephonyServer.getURL() + "/listeners", null, "application/json", body.toString());
        // Any unsuccessful status aborts with the status in the message, and the success line
        // below is then never logged.
        if (!response.isSuccess()) {
            throw new Exception("Phone system refused the help desk: " + response.status);
        }
        logger.log(Level.INFO, "Help desk registered with the phone system");
    }

    public void registerExtension(String sipUser) throws Exception {
        // Unlike deregisterExtension, this takes the SIP user name directly and passes true as the
        // registration flag.
        TelephonyServer.getInstance().setExtensionRegistration(sipUser, true);
    }

    /** Stops listening to the user's extension (when the user is removed). */
    public void deregisterExtension(Long userId) throws Exception {
        String extension = extensionOf(userId);
        // A user without an extension row is skipped without raising.
        if (extension != null) {
            TelephonyServer.getInstance().deRegisterExtension(extension);
        }
    }

    /** The telephony service is on and the user has an extension. */
    public boolean isTelephonyEnabled(Long userId) throws Exception {
        // The service switch is checked first, so the extension query only runs when the Telephony
        // service is on.
        return IntegrationUtil.getInstance().isServiceEnabled("Telephony") && extensionOf(userId) != null;
    }

    private String extensionOf(Long userId) throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().get("TelephonyExtension", new Criteria(Column.getColumn("TelephonyExtension", "USERID"), userId, 0));
        // Only the first TelephonyExtension row is used; no row gives null.
        return dobj.containsTable("TelephonyExtension") ? (String) dobj.getFirstValue("TelephonyExtension", "EXTENSION") : null;
    }
}
