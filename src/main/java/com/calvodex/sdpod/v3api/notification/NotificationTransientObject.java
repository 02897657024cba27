/*
 * Mutable holder of the notification state for one API request. NotificationV3APIUtil stores it on
 * the request on first use, and whatever adds or sends the notification reads and changes it from
 * there. There is no logic beyond normalizing in the setters: the threaded reason is never null,
 * and every Boolean flag setter stores only TRUE or FALSE, so those getters never return null.
 * Defaults: module history and triggers on, every skip flag off, nothing else set.
 */
package com.calvodex.sdpod.v3api.notification;

import java.util.HashMap;

/**
 * State of one notification being added or sent (transient value
 * "notification_transient_object" of its API request): who sends it, for which record, what the
 * handler should skip and what it found out.
 */
public class NotificationTransientObject {

    private String module;
    private Long moduleId;
    private Long fromUserId;
    /**
     * Typed Object, so any value the caller passes for the group is kept unchanged.
     */
    private Object queueId;
    private String inReplyTo;
    private String dbDescription;
    private String originalNotificationType;
    /**
     * Starts as "" and the setter maps null to "", so getThreaded_reason never returns null.
     */
    private String threadedReason = "";
    /**
     * Typed Object; stored and returned unchanged.
     */
    private Object sentimentAnalysisMode;
    private boolean forMoveRequest = false;
    private boolean isInBoundedMail = false;
    private boolean isSystemUserForSender = false;
    /**
     * These flags are Boolean wrappers, but their setters reduce any input to TRUE or FALSE.
     */
    private Boolean canSkipNotifyBaseValidation = Boolean.FALSE;
    /**
     * Defaults to TRUE, but passing null to its setter turns it off instead of restoring that
     * default; the same holds for isTriggerCanBeInvoked.
     */
    private Boolean isModuleHistoryNeeded = Boolean.TRUE;
    private Boolean isTriggerCanBeInvoked = Boolean.TRUE;
    private Boolean skipAddRecipientDetails = Boolean.FALSE;
    private Boolean skipReplaceNotificationTypes = Boolean.FALSE;
    private Boolean skipSendNotification = Boolean.FALSE;
    /**
     * The setter takes a raw HashMap, so the String-to-Object typing of the getter is not checked
     * when the map is set.
     */
    private HashMap<String, Object> incomingMailProperties;
    private HashMap inlineAttachments;

    /** Module of the record the notification belongs to, e.g. "Request". */
    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    /**
     * Declared as Object although the field is a Long; callers receive a Long or null.
     */
    public Object getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    /** The user the notification comes from (the sender of an incoming mail). */
    public Object getFromUserId() {
        // Same as getModuleId: a Long or null behind an Object return type.
        return fromUserId;
    }

    public void setFromUserId(Long fromUserId) {
        this.fromUserId = fromUserId;
    }

    /** The group of the request. */
    public Object getQueueId() {
        return queueId;
    }

    public void setQueueId(Object queueId) {
        this.queueId = queueId;
    }

    /** Message id the outgoing mail answers (mail header In-Reply-To). */
    public String getInReplyTo() {
        return inReplyTo;
    }

    public void setInReplyTo(String inReplyTo) {
        this.inReplyTo = inReplyTo;
    }

    /** Description to store instead of the one mailed (e.g. without approval links). */
    public String getDbDescription() {
        return dbDescription;
    }

    public void setDbDescription(String dbDescription) {
        this.dbDescription = dbDescription;
    }

    /** The product's own notification type of a system notification, e.g. "RequesterAck". */
    public String getOriginalNotificationType() {
        return originalNotificationType;
    }

    public void setOriginalNotificationType(String originalNotificationType) {
        this.originalNotificationType = originalNotificationType;
    }

    /** Why an incoming mail was added to the request; "" when not given. */
    public String getThreaded_reason() {
        return threadedReason;
    }

    public void setThreaded_reason(String threadedReason) {
        this.threadedReason = threadedReason == null ? "" : threadedReason;
    }

    /** Who set the sentiment of the notification ("zia" or an AI provider); null otherwise. */
    public Object getSentimentAnalysisMode() {
        return sentimentAnalysisMode;
    }

    public void setSentimentAnalysisMode(Object sentimentAnalysisMode) {
        this.sentimentAnalysisMode = sentimentAnalysisMode;
    }

    /** True while the notifications of a request are copied to its new portal on a move. */
    public boolean getForMoveRequest() {
        return forMoveRequest;
    }

    public void setForMoveRequest(boolean forMoveRequest) {
        this.forMoveRequest = forMoveRequest;
    }

    /** True for an incoming mail (reply or forward to the help desk). */
    public boolean getIsInBoundedMail() {
        return isInBoundedMail;
    }

    public void setIsInBoundedMail(boolean isInBoundedMail) {
        this.isInBoundedMail = isInBoundedMail;
    }

    public boolean getIsSystemUserForSender() {
        return isSystemUserForSender;
    }

    public void setIsSystemUserForSender(boolean isSystemUserForSender) {
        this.isSystemUserForSender = isSystemUserForSender;
    }

    public Boolean getCanSkipNotifyBaseValidation() {
        return canSkipNotifyBaseValidation;
    }

    public void setCanSkipNotifyBaseValidation(Boolean canSkipNotifyBaseValidation) {
        // Boolean.TRUE.equals maps both null and FALSE to FALSE.
        this.canSkipNotifyBaseValidation = Boolean.TRUE.equals(canSkipNotifyBaseValidation);
    }

    public Boolean getIsModuleHistoryNeeded() {
        return isModuleHistoryNeeded;
    }

    public void setIsModuleHistoryNeeded(Boolean isModuleHistoryNeeded) {
        // Null gives FALSE here, not the constructor default TRUE.
        this.isModuleHistoryNeeded = Boolean.TRUE.equals(isModuleHistoryNeeded);
    }

    public Boolean getIsTriggerCanBeInvoked() {
        return isTriggerCanBeInvoked;
    }

    public void setIsTriggerCanBeInvoked(Boolean isTriggerCanBeInvoked) {
        // Null gives FALSE, switching triggers off.
        this.isTriggerCanBeInvoked = Boolean.TRUE.equals(isTriggerCanBeInvoked);
    }

    public Boolean getSkipAddRecipientDetails() {
        return skipAddRecipientDetails;
    }

    public void setSkipAddRecipientDetails(Boolean skipAddRecipientDetails) {
        this.skipAddRecipientDetails = Boolean.TRUE.equals(skipAddRecipientDetails);
    }

    public Boolean getSkipReplaceNotificationTypes() {
        return skipReplaceNotificationTypes;
    }

    public void setSkipReplaceNotificationTypes(Boolean skipReplaceNotificationTypes) {
        this.skipReplaceNotificationTypes = Boolean.TRUE.equals(skipReplaceNotificationTypes);
    }

    public Boolean getSkipSendNotification() {
        return skipSendNotification;
    }

    public void setSkipSendNotification(Boolean skipSendNotification) {
        this.skipSendNotification = Boolean.TRUE.equals(skipSendNotification);
    }

    /** Properties of the incoming mail or of the operation that sends the notification. */
    public HashMap<String, Object> getIncomingMailProperties() {
        return incomingMailProperties;
    }

    public void setIncomingMailProperties(HashMap incomingMailProperties) {
        // The map is kept by reference, so later changes to it are seen through the getter.
        this.incomingMailProperties = incomingMailProperties;
    }

    /** Images to attach inline: content id -> file path. */
    public HashMap getInlineAttachments() {
        return inlineAttachments;
    }

    public void setInlineAttachments(HashMap inlineAttachments) {
        // Kept by reference, like the incoming mail properties.
        this.inlineAttachments = inlineAttachments;
    }
}
