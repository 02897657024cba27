/*
 * Registers or removes the help desk as listener of a phone extension by calling the phone system
 * under the configured URL, then records the result on the extension's TelephonyExtension row. The
 * remote call runs first, so a refusal throws before anything is stored. The single instance is
 * created eagerly.
 */
package com.calvodex.servicedesk.telephony;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.integrations.OutsideServerCall;
import com.calvodex.servicedesk.server.ServiceDeskServer;

/**
 * The phone system (PBX) the help desk listens to, at the URL of setting telephony.url. The
 * technicians' extensions are kept in TelephonyExtension.
 */
public class TelephonyServer {
    private static Logger logger = Logger.getLogger(TelephonyServer.class.getName());

    private static TelephonyServer server = new TelephonyServer();

    private TelephonyServer() {
    }

    public static TelephonyServer getInstance() {
        return server;
    }

    public static String getURL() {
        // Falls back to the built-in default URL when the setting is absent.
        return ServiceDeskServer.getSetting("telephony.url", "http://localhost:8989");
    }

    /** Registers (or, with register false, removes) the help desk as listener of the extension. */
    public void setExtensionRegistration(String extension, boolean register) throws Exception {
        // POST registers and DELETE removes, both on the extension's listener path; the extension
        // text is placed in the path as given.
        OutsideServerCall.Response response = OutsideServerCall.call(register ? "POST" : "DELETE", getURL() + "/extensions/" + extension + "/listener", null, null, null);
        if (!response.isSuccess()) {
            // Any non-success response throws with the returned status, and the stored flag is
            // left unchanged.
            throw new Exception("Phone system refused extension " + extension + ": " + response.status);
        }
        DataObject dobj = DataAccessUtil.getInstance().get("TelephonyExtension", new Criteria(Column.getColumn("TelephonyExtension", "EXTENSION"), extension, 0));
        // Only an existing extension row is updated; an extension with no row is changed on the
        // phone system, but nothing is stored.
        if (dobj.containsTable("TelephonyExtension")) {
            Row row = dobj.getFirstRow("TelephonyExtension");
            row.set("IS_REGISTERED", register);
            dobj.updateRow(row);
            DataAccessUtil.getInstance().update(dobj);
        }
        logger.log(Level.INFO, "Extension {0} {1}", new Object[]{extension, register ? "registered" : "deregistered"});
    }

    public void deRegisterExtension(String extension) throws Exception {
        // Same as setExtensionRegistration with register false, including throwing when the phone
        // system refuses.
        setExtensionRegistration(extension, false);
    }
}
