/*
 * Tells whether an address belongs to the help desk itself by comparing it with the mail.address
 * setting and then with each outgoing alias row. It also turns an exception into the trace of its
 * deepest cause. Alias reads go through getOutgoingMailAliases, which returns null on failure, so
 * the address check then falls through to false.
 */
package com.adventnet.servicedesk.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.server.ServiceDeskServer;

/**
 * The help desk's own mail addresses: its address (setting mail.address) and the outgoing
 * mail aliases (OutgoingMailAliases: ALIASID, EMAILID, DISPLAYNAME).
 */
public class MailUtilities {

    private static Logger logger = Logger.getLogger(MailUtilities.class.getName());

    private static MailUtilities mailUtilities = null;

    public static synchronized MailUtilities getInstance() {
        if (mailUtilities == null) {
            mailUtilities = new MailUtilities();
        }
        return mailUtilities;
    }

    /**
     * Passes no criteria; a read error is logged and gives null.
     */
    public DataObject getOutgoingMailAliases() {
        try {
            return DataAccessUtil.getInstance().get("OutgoingMailAliases", null);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the outgoing mail aliases", e);
            return null;
        }
    }

    /**
     * True for the help desk's address or one of its outgoing aliases (case ignored).
     */
    public boolean checkIfSystemMailId(String emailId) {
        if (emailId == null) {
            return false;
        }
        String address = emailId.trim();
        // The configured address is checked first, so the main address needs no database read.
        // Only the input is trimmed, and the comparison ignores case.
        if (address.equalsIgnoreCase(ServiceDeskServer.getSetting("mail.address", "helpdesk@servicedesk.local"))) {
            return true;
        }
        try {
            DataObject aliases = getOutgoingMailAliases();
            // A null object or a missing table leaves rows as null, so the loop is skipped and the
            // result is false.
            Iterator rows = aliases == null || !aliases.containsTable("OutgoingMailAliases") ? null : aliases.getRows("OutgoingMailAliases");
            while (rows != null && rows.hasNext()) {
                Object alias = ((Row) rows.next()).get("EMAILID");
                if (alias != null && address.equalsIgnoreCase(alias.toString().trim())) {
                    return true;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checking mail address " + emailId, e);
        }
        return false;
    }

    /**
     * Message and stack trace of the deepest cause of the exception.
     */
    public String getRootCauseAsString(Exception exception) {
        Throwable root = exception;
        // Stops at a cause that is the throwable itself; e.g. a ServiceDeskException wrapping an
        // SQLException yields the SQLException's trace.
        while (root != null && root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        // Only a null argument reaches this branch, and it gives an empty text.
        if (root == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        root.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
