package com.calvodex.sdpod.v3api.bean;

/**
 * Bean of a workflow notification action (who is notified: notify_to, notify_cc).
 */
public class WFNotificationBean extends EntityBeanObject
{
}
