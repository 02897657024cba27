/*
 * Reads the CredentialProtocol table through the shared DataAccessUtil with no criteria and hands
 * the resulting DataObject to the admin pages.
 */
package com.adventnet.servicedesk.setup.action;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The credentials library of the admin pages.
 */
public class CredentialsLibraryAction {

    private static Logger logger = Logger.getLogger(CredentialsLibraryAction.class.getName());

    /**
     * The protocols a credential can be kept for (CredentialProtocol: PROTOCOLID, NAME).
     */
    public DataObject getProtocolsDO() {
        // Any exception is logged at SEVERE and turned into a null result, so callers must check
        // for null instead of catching anything.
        try {
            return DataAccessUtil.getInstance().get("CredentialProtocol", null);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the credential protocols", e);
            return null;
        }
    }
}
