/*
 * Holds the request-side state of one incoming mail, with its HTML taken from the IncomingMail
 * when built.
 */
package com.calvodex.servicedesk.mail.bean;

import com.calvodex.servicedesk.mail.core.IncomingMail;

/**
 * The request side of an incoming mail: the request it belongs to (when threaded) and the HTML
 * content that is stored for it.
 */
public class RequestMail {
    public Boolean isThreaded = Boolean.FALSE;
    public Long parentId;
    public MailThreadedReason threadedReason;

    private String htmlContent;

    public RequestMail() {
    }

    public RequestMail(IncomingMail incomingMail) {
        // Copies the reference once; reassigning incomingMail.htmlContent later does not change
        // this bean.
        this.htmlContent = incomingMail.htmlContent;
    }

    public String getHTMLContent() {
        return htmlContent;
    }

    public void setHTMLContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }
}
