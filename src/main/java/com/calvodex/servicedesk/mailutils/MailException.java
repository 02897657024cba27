package com.calvodex.servicedesk.mailutils;

/**
 * The mailbox could not be read or changed.
 */
public class MailException extends Exception {

    public MailException(String message) {
        super(message);
    }

    public MailException(String message, Throwable cause) {
        super(message, cause);
    }
}
