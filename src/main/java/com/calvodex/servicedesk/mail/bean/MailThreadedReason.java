package com.calvodex.servicedesk.mail.bean;

/**
 * Why an incoming mail was added to an existing request instead of opening a new one.
 */
public enum MailThreadedReason {
    /** The mail answers (In-Reply-To / References) a mail the help desk sent for the request. */
    IRT_NOTIFY;
}
