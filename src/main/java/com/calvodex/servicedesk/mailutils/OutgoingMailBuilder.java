/*
 * Fills one OutgoingMail created with the builder, one field per setter. Each setter returns the
 * builder for chaining, and build returns that same instance without copying or checking any
 * field.
 */
package com.calvodex.servicedesk.mailutils;

import java.util.List;

/**
 * Builds an OutgoingMail step by step.
 */
public class OutgoingMailBuilder {
    private final OutgoingMail mail = new OutgoingMail();

    /**
     * Defaults are text/html and a system notification; every other field stays null until set.
     */
    public OutgoingMailBuilder() {
        mail.contentType = "text/html";
        mail.systemNotification = true;
    }

    public OutgoingMailBuilder setSender(String sender) {
        mail.sender = sender;
        return this;
    }

    public OutgoingMailBuilder setToAddress(String toAddress) {
        mail.toAddress = toAddress;
        return this;
    }

    public OutgoingMailBuilder setCcAddress(String ccAddress) {
        mail.ccAddress = ccAddress;
        return this;
    }

    public OutgoingMailBuilder setBccAddress(String bccAddress) {
        mail.bccAddress = bccAddress;
        return this;
    }

    public OutgoingMailBuilder setRecipientId(Long recipientId) {
        mail.recipientId = recipientId;
        return this;
    }

    /**
     * Passing null leaves the content type null, which MailAPI's help-text appending treats as
     * HTML.
     */
    public OutgoingMailBuilder setContentType(String contentType) {
        mail.contentType = contentType;
        return this;
    }

    public OutgoingMailBuilder setTitle(String title) {
        mail.title = title;
        return this;
    }

    public OutgoingMailBuilder setDescription(String description) {
        mail.description = description;
        return this;
    }

    public OutgoingMailBuilder setNotificationType(String notificationType) {
        mail.notificationType = notificationType;
        return this;
    }

    public OutgoingMailBuilder setModule(String module) {
        mail.module = module;
        return this;
    }

    public OutgoingMailBuilder setAttachmentIds(List attachmentIds) {
        mail.attachmentIds = attachmentIds;
        return this;
    }

    public OutgoingMailBuilder setSystemNotification(boolean systemNotification) {
        mail.systemNotification = systemNotification;
        return this;
    }

    public OutgoingMailBuilder setInReplyTo(String inReplyTo) {
        mail.inReplyTo = inReplyTo;
        return this;
    }

    /**
     * Each call returns the same object, so setters used after build change a mail already handed
     * out, and one builder cannot make two separate mails.
     */
    public OutgoingMail build() {
        return mail;
    }
}
