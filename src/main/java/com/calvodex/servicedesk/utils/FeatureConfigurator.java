/*
 * Both flags are computed once, when the class is first initialized. Boolean.parseBoolean makes
 * any value other than "true", in any letter case, give false.
 */
package com.calvodex.servicedesk.utils;

import com.calvodex.servicedesk.server.ServiceDeskServer;

/**
 * Feature switches read once from the settings file (a system property of the same name wins).
 * Both features belong to MSP/SCP setups and are off unless the settings turn them on.
 */
public class FeatureConfigurator {

    public static boolean IS_SALESREP_ENABLED = Boolean.parseBoolean(ServiceDeskServer.getSetting("feature.salesrep.enabled", "false"));

    public static boolean IS_SLA_BELL_AND_MOBILE_NOTIFICATION_FEATURE_ENABLED = Boolean.parseBoolean(ServiceDeskServer.getSetting("feature.sla.bell.mobile.notification.enabled", "false"));
}
