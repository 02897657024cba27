/*
 * Mutable holder of one outgoing mail. OutgoingMailBuilder fills its package-private fields, and
 * other code reads them through the getters. description, messageId and moduleId are public and
 * can be changed after build.
 */
package com.calvodex.servicedesk.mailutils;

import java.util.List;

/**
 * A mail the help desk sends, built with OutgoingMailBuilder and handed to the notification
 * sender. messageId is the mail's Message-ID (given before sending, or set by sending) and
 * moduleId the record it was sent for.
 */
public class OutgoingMail {
    public String description;
    public String messageId;
    public Long moduleId;

    String sender;
    String toAddress;
    String ccAddress;
    String bccAddress;
    Long recipientId;
    String contentType;
    String title;
    String notificationType;
    String module;
    /**
     * Raw List, so the element type of the ids is not checked.
     */
    List attachmentIds;
    /**
     * True unless changed, because the builder's constructor sets it.
     */
    boolean systemNotification;
    String inReplyTo;

    /**
     * Package-private, so outside this package instances come only from OutgoingMailBuilder.
     */
    OutgoingMail() {
    }

    /** The sender address; null means the help desk's own address. */
    public String getSender() {
        return sender;
    }

    /** Comma separated addresses. */
    public String getToAddress() {
        return toAddress;
    }

    public String getCcAddress() {
        return ccAddress;
    }

    public String getBccAddress() {
        return bccAddress;
    }

    public Long getRecipientId() {
        return recipientId;
    }

    /** text/html or text/plain. */
    public String getContentType() {
        return contentType;
    }

    /** The subject. */
    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public String getModule() {
        return module;
    }

    public List getAttachmentIds() {
        return attachmentIds;
    }

    public boolean isSystemNotification() {
        return systemNotification;
    }

    /** The Message-ID of the mail this one answers (mail header In-Reply-To); null for none. */
    public String getInReplyTo() {
        return inReplyTo;
    }
}
