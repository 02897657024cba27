/*
 * Checked exception the mail handlers throw when an incoming mail cannot be processed, optionally
 * with its cause.
 */
package com.calvodex.servicedesk.mailutils;

/**
 * An incoming mail could not be processed.
 */
public class FetcherException extends Exception {

    public FetcherException(String message) {
        super(message);
    }

    public FetcherException(String message, Throwable cause) {
        super(message, cause);
    }
}
