/*
 * Reads the migration's cloud credential id from the GlobalConfig store on every getCoreConfig
 * call and wraps it in an immutable CoreConfig.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Settings of the migration of this installation's data to the cloud edition.
 */
public class EntityMetaDataHandler {
    private static Logger logger = Logger.getLogger(EntityMetaDataHandler.class.getName());

    private EntityMetaDataHandler() {
    }

    /** The core settings of the migration (GlobalConfig category OpOdMigration). */
    public static class CoreConfig {
        private final String credentialID;

        CoreConfig(String credentialID) {
            this.credentialID = credentialID;
        }

        /** The OAuth credential the migration signs in to the cloud with; null when none is set. */
        public String getCredentialID() {
            return credentialID;
        }
    }

    public static CoreConfig getCoreConfig() {
        String credentialId = null;
        try {
            credentialId = GlobalConfigUtil.getInstance().getGlobalConfigValue("CREDENTIAL_ID", "OpOdMigration");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Migration settings could not be read", e);
        }
        return new CoreConfig(credentialId);
    }
}
