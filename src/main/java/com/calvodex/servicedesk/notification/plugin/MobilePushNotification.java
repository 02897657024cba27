/*
 * Holds the single HTTP/2 client used for APNs pushes. apnsClient stays null until initApnsClient
 * runs, and each call swaps in a new client with a 30-second connect timeout, optionally routed
 * through a fixed proxy.
 */
package com.calvodex.servicedesk.notification.plugin;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Push notifications to the mobile app on Apple devices (APNs).
 */
public class MobilePushNotification {
    private static Logger logger = Logger.getLogger(MobilePushNotification.class.getName());

    private static MobilePushNotification pushNotification = new MobilePushNotification();

    private HttpClient apnsClient = null;

    private MobilePushNotification() {
    }

    public static MobilePushNotification getInstance() {
        return pushNotification;
    }

    /**
     * (Re)creates the HTTP/2 client that talks to APNs, through the proxy when proxyDetails
     * names one ("host" and "port"); a null or empty map means a direct connection.
     */
    public synchronized void initApnsClient(HashMap proxyDetails) {
        HttpClient.Builder builder = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).connectTimeout(Duration.ofSeconds(30));
        // A proxy is used only when both host and port are present; a non-numeric port makes
        // parseInt throw, and the previous client stays in place.
        if (proxyDetails != null && proxyDetails.get("host") != null && proxyDetails.get("port") != null) {
            String host = proxyDetails.get("host").toString();
            int port = Integer.parseInt(proxyDetails.get("port").toString());
            builder.proxy(ProxySelector.of(new InetSocketAddress(host, port)));
            logger.log(Level.INFO, "APNs client uses the proxy {0}:{1}", new Object[]{host, port});
        }
        // Assigned only after build succeeds, while holding the method's lock.
        apnsClient = builder.build();
    }
}
