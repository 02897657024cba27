-- Rows the product classes of com.adventnet.servicedesk.* (area adventnet) read on a fresh
-- install. Each row is added only when it is not there yet.

-- Settings kept in GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE)
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) SELECT 'Request_GETALL_fields_required', 'request_max_limit', '50' WHERE NOT EXISTS (SELECT 1 FROM GlobalConfig WHERE CATEGORY = 'Request_GETALL_fields_required' AND PARAMETER = 'request_max_limit');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) SELECT 'Request_GETALL_Client_fields_required', 'request_max_limit', '25' WHERE NOT EXISTS (SELECT 1 FROM GlobalConfig WHERE CATEGORY = 'Request_GETALL_Client_fields_required' AND PARAMETER = 'request_max_limit');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) SELECT 'Request_GETALL_Search_fields', 'request_max_limit', '25' WHERE NOT EXISTS (SELECT 1 FROM GlobalConfig WHERE CATEGORY = 'Request_GETALL_Search_fields' AND PARAMETER = 'request_max_limit');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) SELECT 'Multi_Select_Additional_Field', 'MAX_OPTIONS_SELECTED', '10' WHERE NOT EXISTS (SELECT 1 FROM GlobalConfig WHERE CATEGORY = 'Multi_Select_Additional_Field' AND PARAMETER = 'MAX_OPTIONS_SELECTED');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) SELECT 'CheckBox_Additional_Field', 'MAX_OPTIONS_SELECTED', '10' WHERE NOT EXISTS (SELECT 1 FROM GlobalConfig WHERE CATEGORY = 'CheckBox_Additional_Field' AND PARAMETER = 'MAX_OPTIONS_SELECTED');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) SELECT 'RequestFeatures', 'ShowApprovalTab', 'true' WHERE NOT EXISTS (SELECT 1 FROM GlobalConfig WHERE CATEGORY = 'RequestFeatures' AND PARAMETER = 'ShowApprovalTab');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) SELECT 'ApprovalAction', 'ActionNameForMandateComments', 'reject' WHERE NOT EXISTS (SELECT 1 FROM GlobalConfig WHERE CATEGORY = 'ApprovalAction' AND PARAMETER = 'ActionNameForMandateComments');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) SELECT 'ApprovalAction', 'MandateComments', 'false' WHERE NOT EXISTS (SELECT 1 FROM GlobalConfig WHERE CATEGORY = 'ApprovalAction' AND PARAMETER = 'MandateComments');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) SELECT 'ApprovalAction', 'RequiresLogin', 'false' WHERE NOT EXISTS (SELECT 1 FROM GlobalConfig WHERE CATEGORY = 'ApprovalAction' AND PARAMETER = 'RequiresLogin');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) SELECT 'AutoApprovalAction', 'ApproveIfAlreadyApproved', 'false' WHERE NOT EXISTS (SELECT 1 FROM GlobalConfig WHERE CATEGORY = 'AutoApprovalAction' AND PARAMETER = 'ApproveIfAlreadyApproved');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) SELECT 'AutoApprovalAction', 'ApproveIfRequesterIsAppr', 'false' WHERE NOT EXISTS (SELECT 1 FROM GlobalConfig WHERE CATEGORY = 'AutoApprovalAction' AND PARAMETER = 'ApproveIfRequesterIsAppr');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) SELECT 'AutoApprovalAction', 'ApproveIfAlreadyApprovedMsg', 'Approved automatically: the approver approved this request at an earlier level.' WHERE NOT EXISTS (SELECT 1 FROM GlobalConfig WHERE CATEGORY = 'AutoApprovalAction' AND PARAMETER = 'ApproveIfAlreadyApprovedMsg');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) SELECT 'AutoApprovalAction', 'ApproveIfRequesterIsApprMsg', 'Approved automatically: the requester is the approver.' WHERE NOT EXISTS (SELECT 1 FROM GlobalConfig WHERE CATEGORY = 'AutoApprovalAction' AND PARAMETER = 'ApproveIfRequesterIsApprMsg');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) SELECT 'CLOSE_REQUEST_ON_DENIAL', 'CLOSE_DELAY_DAYS', '0' WHERE NOT EXISTS (SELECT 1 FROM GlobalConfig WHERE CATEGORY = 'CLOSE_REQUEST_ON_DENIAL' AND PARAMETER = 'CLOSE_DELAY_DAYS');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) SELECT 'CLOSE_REQUEST_ON_DENIAL', 'CLOSE_DELAY_HOURS', '0' WHERE NOT EXISTS (SELECT 1 FROM GlobalConfig WHERE CATEGORY = 'CLOSE_REQUEST_ON_DENIAL' AND PARAMETER = 'CLOSE_DELAY_HOURS');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) SELECT 'ShowSuggestionsToRequesters', 'IsEnabled', 'false' WHERE NOT EXISTS (SELECT 1 FROM GlobalConfig WHERE CATEGORY = 'ShowSuggestionsToRequesters' AND PARAMETER = 'IsEnabled');

-- Data fixes of the start-up service that a fresh install does not need
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) SELECT 'Request_SLA_Escalation', 'Migration_Completed', 'true' WHERE NOT EXISTS (SELECT 1 FROM GlobalConfig WHERE CATEGORY = 'Request_SLA_Escalation' AND PARAMETER = 'Migration_Completed');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) SELECT 'Request_UDF_Default_Column_Handling', 'IS_COMPLETED', 'true' WHERE NOT EXISTS (SELECT 1 FROM GlobalConfig WHERE CATEGORY = 'Request_UDF_Default_Column_Handling' AND PARAMETER = 'IS_COMPLETED');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) SELECT 'Request_Conversation_Migration', 'IS_COMPLETED', 'true' WHERE NOT EXISTS (SELECT 1 FROM GlobalConfig WHERE CATEGORY = 'Request_Conversation_Migration' AND PARAMETER = 'IS_COMPLETED');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) SELECT 'ArcApprovalMigration', 'IS_COMPLETED', 'true' WHERE NOT EXISTS (SELECT 1 FROM GlobalConfig WHERE CATEGORY = 'ArcApprovalMigration' AND PARAMETER = 'IS_COMPLETED');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) SELECT 'RequestEncryptionDetails', 'ORPHAN_DELETION_COMPLETED', 'true' WHERE NOT EXISTS (SELECT 1 FROM GlobalConfig WHERE CATEGORY = 'RequestEncryptionDetails' AND PARAMETER = 'ORPHAN_DELETION_COMPLETED');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) SELECT 'comment', 'DESC_IMG_MIGRATION', '{"active_completed":true,"archive_completed":true}' WHERE NOT EXISTS (SELECT 1 FROM GlobalConfig WHERE CATEGORY = 'comment' AND PARAMETER = 'DESC_IMG_MIGRATION');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) SELECT 'worklog', 'shortDescMigrationCompleted', 'true' WHERE NOT EXISTS (SELECT 1 FROM GlobalConfig WHERE CATEGORY = 'worklog' AND PARAMETER = 'shortDescMigrationCompleted');

-- Settings of the classes of this area (the code uses the same values when a row is missing)
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) SELECT 'NotificationRules', 'HtmlEnabled', 'true' WHERE NOT EXISTS (SELECT 1 FROM GlobalConfig WHERE CATEGORY = 'NotificationRules' AND PARAMETER = 'HtmlEnabled');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) SELECT 'NotificationRules', 'IntelligentNotification', 'true' WHERE NOT EXISTS (SELECT 1 FROM GlobalConfig WHERE CATEGORY = 'NotificationRules' AND PARAMETER = 'IntelligentNotification');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) SELECT 'ReOpenRequest', 'ReOpenOption', 'Always' WHERE NOT EXISTS (SELECT 1 FROM GlobalConfig WHERE CATEGORY = 'ReOpenRequest' AND PARAMETER = 'ReOpenOption');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) SELECT 'ReOpenRequest', 'ReOpenDays', '0' WHERE NOT EXISTS (SELECT 1 FROM GlobalConfig WHERE CATEGORY = 'ReOpenRequest' AND PARAMETER = 'ReOpenDays');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) SELECT 'ApprovalStopTimer', 'IsEnabled', 'false' WHERE NOT EXISTS (SELECT 1 FROM GlobalConfig WHERE CATEGORY = 'ApprovalStopTimer' AND PARAMETER = 'IsEnabled');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) SELECT 'Currency', 'BaseCurrencySymbol', '$' WHERE NOT EXISTS (SELECT 1 FROM GlobalConfig WHERE CATEGORY = 'Currency' AND PARAMETER = 'BaseCurrencySymbol');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) SELECT 'Request', 'DescriptionSize', '10000' WHERE NOT EXISTS (SELECT 1 FROM GlobalConfig WHERE CATEGORY = 'Request' AND PARAMETER = 'DescriptionSize');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) SELECT 'RestrictedAccess', 'SDP_REQUEST', 'false' WHERE NOT EXISTS (SELECT 1 FROM GlobalConfig WHERE CATEGORY = 'RestrictedAccess' AND PARAMETER = 'SDP_REQUEST');

-- The one row of defaults: which mails go out, SLA escalation on
INSERT INTO DefaultConfigValue (EMAILADMINFORNEWREQ, EMAILREQONCLOSE, EMAILREQONCREATE, EMAILREQONUPDATE, EMAILTECHONASSIGN, ENABLESLAESC, SMSADMINFORNEWREQ, SMSREQONCLOSE, SMSREQONCREATE, SMSTECHONASSIGN, SHOWWSOFREQINSS)
    SELECT FALSE, TRUE, TRUE, FALSE, TRUE, TRUE, FALSE, FALSE, FALSE, FALSE, FALSE WHERE NOT EXISTS (SELECT 1 FROM DefaultConfigValue);

-- OLA statuses
INSERT INTO OLAStatusDefinition (DISPLAY_NAME) SELECT 'Not Configured' WHERE NOT EXISTS (SELECT 1 FROM OLAStatusDefinition WHERE DISPLAY_NAME = 'Not Configured');
INSERT INTO OLAStatusDefinition (DISPLAY_NAME) SELECT 'Not Violated' WHERE NOT EXISTS (SELECT 1 FROM OLAStatusDefinition WHERE DISPLAY_NAME = 'Not Violated');
INSERT INTO OLAStatusDefinition (DISPLAY_NAME) SELECT 'Violated' WHERE NOT EXISTS (SELECT 1 FROM OLAStatusDefinition WHERE DISPLAY_NAME = 'Violated');

-- Notification switches and templates (NotificationContent: NOTIFICATIONNAME, ISENABLED, SUBJECT, CONTENT)
INSERT INTO NotificationContent (NOTIFICATIONNAME, ISENABLED) SELECT 'RequestResolved_E-Mail', TRUE WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONNAME = 'RequestResolved_E-Mail');
INSERT INTO NotificationContent (NOTIFICATIONNAME, ISENABLED) SELECT 'RequestReOpened_E-Mail', TRUE WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONNAME = 'RequestReOpened_E-Mail');
INSERT INTO NotificationContent (NOTIFICATIONNAME, ISENABLED) SELECT 'EmailCCUsers_NewRequest_E-Mail', TRUE WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONNAME = 'EmailCCUsers_NewRequest_E-Mail');
INSERT INTO NotificationContent (NOTIFICATIONNAME, ISENABLED) SELECT 'EmailCCUsers_ReqResolved_E-Mail', TRUE WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONNAME = 'EmailCCUsers_ReqResolved_E-Mail');
INSERT INTO NotificationContent (NOTIFICATIONNAME, ISENABLED) SELECT 'EmailCCUsers_ReqClosed_E-Mail', TRUE WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONNAME = 'EmailCCUsers_ReqClosed_E-Mail');
INSERT INTO NotificationContent (NOTIFICATIONNAME, ISENABLED) SELECT 'Notify_Req_On_Tech_Thread_E-Mail', TRUE WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONNAME = 'Notify_Req_On_Tech_Thread_E-Mail');
INSERT INTO NotificationContent (NOTIFICATIONNAME, ISENABLED) SELECT 'Share_Tech_E-Mail', TRUE WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONNAME = 'Share_Tech_E-Mail');
INSERT INTO NotificationContent (NOTIFICATIONNAME, ISENABLED) SELECT 'Share_User_E-Mail', TRUE WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONNAME = 'Share_User_E-Mail');
INSERT INTO NotificationContent (NOTIFICATIONNAME, ISENABLED) SELECT 'EMail_Tech_On_ReqAddToQ', TRUE WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONNAME = 'EMail_Tech_On_ReqAddToQ');
INSERT INTO NotificationContent (NOTIFICATIONNAME, ISENABLED) SELECT 'EMail_Tech_On_ReqEditToQ', TRUE WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONNAME = 'EMail_Tech_On_ReqEditToQ');
INSERT INTO NotificationContent (NOTIFICATIONNAME, ISENABLED) SELECT 'EMail_Tech_On_UnpickedReqInQ', TRUE WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONNAME = 'EMail_Tech_On_UnpickedReqInQ');
INSERT INTO NotificationContent (NOTIFICATIONNAME, ISENABLED) SELECT 'RequestCloseTechNotify_E-Mail', FALSE WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONNAME = 'RequestCloseTechNotify_E-Mail');
INSERT INTO NotificationContent (NOTIFICATIONNAME, ISENABLED) SELECT 'RequestAssignReqrNotify_E-Mail', FALSE WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONNAME = 'RequestAssignReqrNotify_E-Mail');
INSERT INTO NotificationContent (NOTIFICATIONNAME, ISENABLED) SELECT 'NotifyOnOrgRoleUnResolved_Email', FALSE WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONNAME = 'NotifyOnOrgRoleUnResolved_Email');
INSERT INTO NotificationContent (NOTIFICATIONNAME, ISENABLED) SELECT 'notifyReqOnRequestMove', FALSE WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONNAME = 'notifyReqOnRequestMove');
INSERT INTO NotificationContent (NOTIFICATIONNAME, ISENABLED, SUBJECT, CONTENT) SELECT 'Approval_Request_Level1', TRUE, 'Your approval is needed for a request', 'Dear approver,<br><br>A request needs your approval. Open it here to approve or reject it:<br>$ApprovalLink<br><br>You can also reply to this mail with Approve or Reject and your comments.' WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONNAME = 'Approval_Request_Level1');
INSERT INTO NotificationContent (NOTIFICATIONNAME, ISENABLED, SUBJECT, CONTENT) SELECT 'ZiaAcknowledgement_ApprovalAction', TRUE, 'Your reply on $Module $EntityID was recorded', 'Hi $FullName,<br><br>Your reply was taken as: $ApproveStatus.<br>Comments: $ApproveComments<br>Acted on: $ActedOn<br><br>$HelpdeskUrl' WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONNAME = 'ZiaAcknowledgement_ApprovalAction');
INSERT INTO NotificationContent (NOTIFICATIONNAME, ISENABLED, SUBJECT, CONTENT) SELECT 'ZiaAcknowledgement_AlreadyApproved', TRUE, 'No action taken on $Module $EntityID', 'Hi $FullName,<br><br>This approval was already acted on ($ApprovalActionStatus), so your reply was not applied.<br><br>$HelpdeskUrl' WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONNAME = 'ZiaAcknowledgement_AlreadyApproved');
INSERT INTO NotificationContent (NOTIFICATIONNAME, ISENABLED, SUBJECT, CONTENT) SELECT 'ZiaAcknowledgement_InconclusiveAction', TRUE, 'Your reply on $Module $EntityID could not be understood', 'Hi $FullName,<br><br>We could not tell whether you approve or reject. Please reply with Approve or Reject, or use this link:<br>$ApprovalLink' WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONNAME = 'ZiaAcknowledgement_InconclusiveAction');

-- Roles the code checks (AaaRole.NAME)
INSERT INTO AaaRole (NAME) SELECT v.NAME FROM (VALUES ('SDAdmin'), ('SDSiteAdmin'), ('HelpdeskConfig'), ('ViewRequests'), ('CreateRequests'), ('ModifyRequests'), ('DeleteRequests'), ('AssigningTechnician'), ('ResolvingRequest'), ('ClosingRequest'), ('ReOpeningRequest'), ('CancelRequest'), ('DisablingStopTimer'), ('EditClosedRequest'), ('AddReqApproval'), ('ModifyResolution'), ('ShareRequest'), ('ViewRequestHistory'), ('ViewSolutions'), ('ViewAnnouncements')) AS v(NAME) WHERE NOT EXISTS (SELECT 1 FROM AaaRole r WHERE r.NAME = v.NAME);

-- Every role to the administrator technician (login "administrator"), all but the admin roles to
-- the technician (login "technician"), the requester roles to the requester (login "requester")
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT acc.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount acc JOIN AaaLogin lgn ON acc.LOGIN_ID = lgn.LOGIN_ID CROSS JOIN AaaRole r
    WHERE lgn.NAME = 'administrator' AND NOT EXISTS (SELECT 1 FROM AaaAuthorizedRole ar WHERE ar.ACCOUNT_ID = acc.ACCOUNT_ID AND ar.ROLE_ID = r.ROLE_ID);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT acc.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount acc JOIN AaaLogin lgn ON acc.LOGIN_ID = lgn.LOGIN_ID CROSS JOIN AaaRole r
    WHERE lgn.NAME = 'technician' AND r.NAME NOT IN ('SDAdmin', 'SDSiteAdmin', 'HelpdeskConfig') AND NOT EXISTS (SELECT 1 FROM AaaAuthorizedRole ar WHERE ar.ACCOUNT_ID = acc.ACCOUNT_ID AND ar.ROLE_ID = r.ROLE_ID);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT acc.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount acc JOIN AaaLogin lgn ON acc.LOGIN_ID = lgn.LOGIN_ID CROSS JOIN AaaRole r
    WHERE lgn.NAME = 'requester' AND r.NAME IN ('ViewRequests', 'CreateRequests', 'ViewSolutions', 'ViewAnnouncements') AND NOT EXISTS (SELECT 1 FROM AaaAuthorizedRole ar WHERE ar.ACCOUNT_ID = acc.ACCOUNT_ID AND ar.ROLE_ID = r.ROLE_ID);
