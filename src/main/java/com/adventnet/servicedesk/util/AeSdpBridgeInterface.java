/*
 * Declares the help desk operations offered through a bridge object: module and license checks,
 * reads of the default template and of purchase requests, access control, bot commands and
 * connection tests. Callers hold only this type, so any change to a signature has to be made in
 * the implementation class named in the type's comment as well.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.accesscontrol.SDAccessControlManager;

/**
 * Calls that other modules make into the help desk without a compile-time dependency; the
 * implementation (com.adventnet.servicedesk.utils.AeSdpBridgeImpl) is loaded by class name.
 */
public interface AeSdpBridgeInterface {

    String appendZiaParserContent(String mailContent, String contentType);

    Long getDefaultTemplateID() throws Exception;

    DataObject getPurchaseRequestDetails(Long requestId) throws Exception;

    SDAccessControlManager getSDAccessControlManager();

    void initBotCommands(Long serviceId);

    boolean isMDMPKeyValid(String appUrl, String apiKey);

    Boolean isSMSGatewayConfigured() throws Exception;

    boolean isValidEntity(String module, Long moduleId, String operation) throws Exception;

    String testPamConnection(String appName, String appProtocol, String appServerName, Long appServerPort, String apiKey) throws Exception;

    Boolean toAccessChangeModule() throws Exception;

    Boolean toAccessReleaseModule() throws Exception;
}
