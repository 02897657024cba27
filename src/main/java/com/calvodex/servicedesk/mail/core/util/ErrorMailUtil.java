/*
 * Reports at start-up where mails that failed processing are kept. The single shared instance
 * comes from getInstance. populateErrorMailPassword only reads the incoming folder of the
 * MailServer singleton, resolves the error folder beneath it and logs that path, changing nothing.
 */
package com.calvodex.servicedesk.mail.core.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.calvodex.mailserver.MailServer;

/**
 * Settings of the error mailbox, where the fetcher puts the mails it could not process.
 */
public class ErrorMailUtil {
    private static Logger logger = Logger.getLogger(ErrorMailUtil.class.getName());

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static ErrorMailUtil errorMailUtil = new ErrorMailUtil();

    private ErrorMailUtil() {
    }

    public static ErrorMailUtil getInstance() {
        return errorMailUtil;
    }

    /**
     * Gives the error mailbox the sign-in of the incoming mailbox at start-up. The mailbox of
     * the mail server stand-in is a folder that takes no password, so there is none to copy:
     * this only reports where failed mails are kept.
     */
    public void populateErrorMailPassword() {
        logger.log(Level.INFO, "Error mails are kept in {0}; the mailbox takes no password", MailServer.getInstance().getIncomingDir().resolve(MailServer.ERROR_FOLDER));
    }
}
