/*
 * A lazily created singleton whose only action logs a SEVERE message and ends the whole JVM with
 * exit status 1.
 */
package com.adventnet.servicedesk.task;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stops the server when its licence does not allow it to run.
 */
public class LicenseExpire {

    private static Logger logger = Logger.getLogger(LicenseExpire.class.getName());

    private static LicenseExpire licenseExpire = null;

    public static synchronized LicenseExpire getInstance() {
        if (licenseExpire == null) {
            licenseExpire = new LicenseExpire();
        }
        return licenseExpire;
    }

    public Object invokeShutDown() {
        logger.log(Level.SEVERE, "The licence does not allow this server to run. Shutting down.");
        // Runtime.exit begins JVM shutdown and never returns normally, so the return below is
        // never reached; registered shutdown hooks still run.
        Runtime.getRuntime().exit(1);
        return null;
    }
}
