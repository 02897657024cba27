-- Base rows of a fresh install: the users, the pick lists of requests, the group, the default
-- request template, the SLA, the portal and the request defaults. Runs after the schema and
-- before the other seed files, which refer to these rows (seed-adventnet.sql gives the roles
-- SDAdmin, ViewRequests... to the logins administrator, technician and requester).
-- Rows carry explicit ids so that rows of other tables can name them; each such table's
-- identity is moved past them at the end of its group.

-- Users (AaaUser): the system user (ServiceDeskUtil.getSystemUser, login "system"), the Zia bot
-- user (getZiaBotUser, login "zia"), the administrator, a second technician and a requester
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (1, 'System');
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (2, 'Zia');
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (3, 'Administrator');
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (4, 'Alex Morgan');
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (5, 'Priya Nair');
ALTER TABLE AaaUser ALTER COLUMN USER_ID RESTART WITH 6;

-- Logins (the sign-in looks the login name up here) and their accounts (roles hang on
-- accounts); DOMAINNAME "-" is a local login
INSERT INTO AaaLogin (LOGIN_ID, NAME, DOMAINNAME, USER_ID) VALUES (1, 'system', '-', 1);
INSERT INTO AaaLogin (LOGIN_ID, NAME, DOMAINNAME, USER_ID) VALUES (2, 'zia', '-', 2);
INSERT INTO AaaLogin (LOGIN_ID, NAME, DOMAINNAME, USER_ID) VALUES (3, 'administrator', '-', 3);
INSERT INTO AaaLogin (LOGIN_ID, NAME, DOMAINNAME, USER_ID) VALUES (4, 'technician', '-', 4);
INSERT INTO AaaLogin (LOGIN_ID, NAME, DOMAINNAME, USER_ID) VALUES (5, 'requester', '-', 5);
ALTER TABLE AaaLogin ALTER COLUMN LOGIN_ID RESTART WITH 6;

INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (1, 1);
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (2, 2);
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (3, 3);
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (4, 4);
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (5, 5);
ALTER TABLE AaaAccount ALTER COLUMN ACCOUNT_ID RESTART WITH 6;

-- Mail addresses of the people (AaaContactInfo through AaaUserContactInfo)
INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (1, 'administrator@servicedesk.local');
INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (2, 'alex.morgan@servicedesk.local');
INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (3, 'priya.nair@servicedesk.local');
ALTER TABLE AaaContactInfo ALTER COLUMN CONTACTINFO_ID RESTART WITH 4;

INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (3, 1);
INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (4, 2);
INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (5, 3);

-- Help desk users, all active; no site (requests, groups and the SLA belong to the base site)
INSERT INTO SDUser (USERID, STATUS, ISVIPUSER) VALUES (1, 'ACTIVE', FALSE);
INSERT INTO SDUser (USERID, STATUS, ISVIPUSER) VALUES (2, 'ACTIVE', FALSE);
INSERT INTO SDUser (USERID, STATUS, ISVIPUSER, SITEID) VALUES (3, 'ACTIVE', FALSE, 1);
INSERT INTO SDUser (USERID, STATUS, ISVIPUSER, SITEID) VALUES (4, 'ACTIVE', FALSE, 1);
INSERT INTO SDUser (USERID, STATUS, ISVIPUSER, SITEID) VALUES (5, 'ACTIVE', FALSE, 1);

-- People of the portal (PortalUsers); the two technicians also in PortalTechnicians, whose ID is
-- the PortalUsers ID (isTechnicianCheck joins on it) and whose USERID is the user (the technician
-- entity joins on it). The system and Zia users are not technicians.
INSERT INTO PortalUsers (ID, USERID, STATUS) VALUES (1, 3, 'ACTIVE');
INSERT INTO PortalUsers (ID, USERID, STATUS) VALUES (2, 4, 'ACTIVE');
INSERT INTO PortalUsers (ID, USERID, STATUS) VALUES (3, 5, 'ACTIVE');
ALTER TABLE PortalUsers ALTER COLUMN ID RESTART WITH 4;

INSERT INTO PortalTechnicians (ID, USERID) VALUES (1, 3);
INSERT INTO PortalTechnicians (ID, USERID) VALUES (2, 4);
ALTER TABLE PortalTechnicians ALTER COLUMN ID RESTART WITH 3;

-- Roles that seed-adventnet.sql does not make: the note roles RequestNotesHandler checks by name
-- (for the two technicians) and the requester role SDGuest (HDAdminOperationalUtil gives it to
-- technicians made requesters)
INSERT INTO AaaRole (NAME) VALUES ('EditDeleteOwnNotes');
INSERT INTO AaaRole (NAME) VALUES ('DeletingOthersNotes');
INSERT INTO AaaRole (NAME) VALUES ('SDGuest');

INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID)
    SELECT acc.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount acc JOIN AaaLogin lgn ON acc.LOGIN_ID = lgn.LOGIN_ID CROSS JOIN AaaRole r
    WHERE lgn.NAME IN ('administrator', 'technician') AND r.NAME IN ('EditDeleteOwnNotes', 'DeletingOthersNotes');
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID)
    SELECT acc.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount acc JOIN AaaLogin lgn ON acc.LOGIN_ID = lgn.LOGIN_ID CROSS JOIN AaaRole r
    WHERE lgn.NAME = 'requester' AND r.NAME = 'SDGuest';

-- Request statuses. INTERNALNAME is what the code compares ("Open", "On Hold", "Resolved",
-- "Closed", "Cancelled"; getStatusID("Onhold") finds "On Hold"); ISPENDING is "in progress",
-- STATUSSTOPCLOCK stops the SLA timer of a pending status
INSERT INTO StatusDefinition (STATUSID, STATUSNAME, INTERNALNAME, ISPENDING, STATUSSTOPCLOCK, ISDELETED, STATUSCOLOR) VALUES (1, 'Open', 'Open', TRUE, FALSE, FALSE, '#0066ff');
INSERT INTO StatusDefinition (STATUSID, STATUSNAME, INTERNALNAME, ISPENDING, STATUSSTOPCLOCK, ISDELETED, STATUSCOLOR) VALUES (2, 'On Hold', 'On Hold', TRUE, TRUE, FALSE, '#ff9900');
INSERT INTO StatusDefinition (STATUSID, STATUSNAME, INTERNALNAME, ISPENDING, STATUSSTOPCLOCK, ISDELETED, STATUSCOLOR) VALUES (3, 'Resolved', 'Resolved', FALSE, FALSE, FALSE, '#33cc33');
INSERT INTO StatusDefinition (STATUSID, STATUSNAME, INTERNALNAME, ISPENDING, STATUSSTOPCLOCK, ISDELETED, STATUSCOLOR) VALUES (4, 'Closed', 'Closed', FALSE, FALSE, FALSE, '#666666');
INSERT INTO StatusDefinition (STATUSID, STATUSNAME, INTERNALNAME, ISPENDING, STATUSSTOPCLOCK, ISDELETED, STATUSCOLOR) VALUES (5, 'Cancelled', 'Cancelled', FALSE, FALSE, FALSE, '#999999');
ALTER TABLE StatusDefinition ALTER COLUMN STATUSID RESTART WITH 6;

-- Priorities, with the colour the request list shows
INSERT INTO PriorityDefinition (PRIORITYID, PRIORITYNAME, PRIORITYCOLOR, ISDELETED) VALUES (1, 'Low', '#00cc00', FALSE);
INSERT INTO PriorityDefinition (PRIORITYID, PRIORITYNAME, PRIORITYCOLOR, ISDELETED) VALUES (2, 'Medium', '#ffcc00', FALSE);
INSERT INTO PriorityDefinition (PRIORITYID, PRIORITYNAME, PRIORITYCOLOR, ISDELETED) VALUES (3, 'High', '#ff6600', FALSE);
INSERT INTO PriorityDefinition (PRIORITYID, PRIORITYNAME, PRIORITYCOLOR, ISDELETED) VALUES (4, 'Urgent', '#ff0000', FALSE);
ALTER TABLE PriorityDefinition ALTER COLUMN PRIORITYID RESTART WITH 5;

-- Modes (how a request came in); ChatUtil looks up the mode of internal name "Chat"
INSERT INTO ModeDefinition (MODEID, MODENAME, INTERNALNAME, ISDELETED) VALUES (1, 'E-Mail', 'E-Mail', FALSE);
INSERT INTO ModeDefinition (MODEID, MODENAME, INTERNALNAME, ISDELETED) VALUES (2, 'Web Form', 'Web Form', FALSE);
INSERT INTO ModeDefinition (MODEID, MODENAME, INTERNALNAME, ISDELETED) VALUES (3, 'Phone Call', 'Phone Call', FALSE);
INSERT INTO ModeDefinition (MODEID, MODENAME, INTERNALNAME, ISDELETED) VALUES (4, 'Chat', 'Chat', FALSE);
ALTER TABLE ModeDefinition ALTER COLUMN MODEID RESTART WITH 5;

-- Levels
INSERT INTO LevelDefinition (LEVELID, LEVELNAME, ISDELETED) VALUES (1, 'Tier 1', FALSE);
INSERT INTO LevelDefinition (LEVELID, LEVELNAME, ISDELETED) VALUES (2, 'Tier 2', FALSE);
INSERT INTO LevelDefinition (LEVELID, LEVELNAME, ISDELETED) VALUES (3, 'Tier 3', FALSE);
INSERT INTO LevelDefinition (LEVELID, LEVELNAME, ISDELETED) VALUES (4, 'Tier 4', FALSE);
ALTER TABLE LevelDefinition ALTER COLUMN LEVELID RESTART WITH 5;

-- Impacts, urgencies and request types
INSERT INTO ImpactDefinition (IMPACTID, NAME) VALUES (1, 'High');
INSERT INTO ImpactDefinition (IMPACTID, NAME) VALUES (2, 'Medium');
INSERT INTO ImpactDefinition (IMPACTID, NAME) VALUES (3, 'Low');
ALTER TABLE ImpactDefinition ALTER COLUMN IMPACTID RESTART WITH 4;

INSERT INTO UrgencyDefinition (URGENCYID, NAME) VALUES (1, 'High');
INSERT INTO UrgencyDefinition (URGENCYID, NAME) VALUES (2, 'Medium');
INSERT INTO UrgencyDefinition (URGENCYID, NAME) VALUES (3, 'Low');
ALTER TABLE UrgencyDefinition ALTER COLUMN URGENCYID RESTART WITH 4;

INSERT INTO RequestTypeDefinition (REQUESTTYPEID, NAME) VALUES (1, 'Incident');
INSERT INTO RequestTypeDefinition (REQUESTTYPEID, NAME) VALUES (2, 'Service Request');
ALTER TABLE RequestTypeDefinition ALTER COLUMN REQUESTTYPEID RESTART WITH 3;

-- Categories
INSERT INTO CategoryDefinition (CATEGORYID, CATEGORYNAME, ISDELETED) VALUES (1, 'Hardware', FALSE);
INSERT INTO CategoryDefinition (CATEGORYID, CATEGORYNAME, ISDELETED) VALUES (2, 'Software', FALSE);
INSERT INTO CategoryDefinition (CATEGORYID, CATEGORYNAME, ISDELETED) VALUES (3, 'Network', FALSE);
ALTER TABLE CategoryDefinition ALTER COLUMN CATEGORYID RESTART WITH 4;

-- A group of the base site with both technicians as members
INSERT INTO QueueDefinition (QUEUEID, QUEUENAME, SITEID, ISDELETED) VALUES (1, 'Hardware Problems', 1, FALSE);
ALTER TABLE QueueDefinition ALTER COLUMN QUEUEID RESTART WITH 2;

INSERT INTO Queue_Technician (QUEUEID, TECHNICIANID) VALUES (1, 3);
INSERT INTO Queue_Technician (QUEUEID, TECHNICIANID) VALUES (1, 4);

-- Approval statuses (ApprovalUtil.getApprStatusId looks them up by name; seed-cs1.sql adds the
-- same names only when missing)
INSERT INTO ApprovalStatusDefinition (STATUSID, STATUSNAME) VALUES (1, 'To Be Sent');
INSERT INTO ApprovalStatusDefinition (STATUSID, STATUSNAME) VALUES (2, 'Pending Approval');
INSERT INTO ApprovalStatusDefinition (STATUSID, STATUSNAME) VALUES (3, 'Approved');
INSERT INTO ApprovalStatusDefinition (STATUSID, STATUSNAME) VALUES (4, 'Denied');
INSERT INTO ApprovalStatusDefinition (STATUSID, STATUSNAME) VALUES (5, 'Pending Clarification');
ALTER TABLE ApprovalStatusDefinition ALTER COLUMN STATUSID RESTART WITH 6;

-- Chat statuses (ChatUtil.getChatStatusID: ongoing = Running, unpicked = New, missed = Dropped...)
INSERT INTO ChatStates (ID, STATUS) VALUES (1, 'Running');
INSERT INTO ChatStates (ID, STATUS) VALUES (2, 'New');
INSERT INTO ChatStates (ID, STATUS) VALUES (3, 'Dropped');
INSERT INTO ChatStates (ID, STATUS) VALUES (4, 'Completed');
INSERT INTO ChatStates (ID, STATUS) VALUES (5, 'Archived');
INSERT INTO ChatStates (ID, STATUS) VALUES (6, 'Trashed');
ALTER TABLE ChatStates ALTER COLUMN ID RESTART WITH 7;

-- The default request template (WOTemplateUtil.getDefaultTemplateID: the first active incident
-- template), with no default site, group or technician
INSERT INTO RequestTemplate_List (TEMPLATEID, TEMPLATENAME, STATUS, ISDELETED, IS_CATALOG_TEMPLATE, SHOW_TO_REQUESTER) VALUES (1, 'Default Request', 'ACTIVE', FALSE, FALSE, TRUE);
ALTER TABLE RequestTemplate_List ALTER COLUMN TEMPLATEID RESTART WITH 2;

INSERT INTO RequestTemplate_Fields (TEMPLATEID, SITEID, GROUPID, TECHNICIANID) VALUES (1, NULL, NULL, NULL);

-- Defaults of a new request (WorkOrderUtil.getDefaultStatus/Priority/Level/Mode...): Open,
-- Medium, Tier 1, Web Form, no category, no group; and which mails go out (same values as the
-- row seed-adventnet.sql would add)
INSERT INTO DefaultConfigValue (REQSTATUS, REQPRIORITY, REQLEVEL, REQMODE, REQCATEGORY, REQGROUP,
        EMAILADMINFORNEWREQ, EMAILREQONCLOSE, EMAILREQONCREATE, EMAILREQONUPDATE, EMAILTECHONASSIGN, ENABLESLAESC,
        SMSADMINFORNEWREQ, SMSREQONCLOSE, SMSREQONCREATE, SMSTECHONASSIGN, SHOWWSOFREQINSS)
    VALUES (1, 2, 1, 2, NULL, NULL,
        FALSE, TRUE, TRUE, FALSE, TRUE, TRUE,
        FALSE, FALSE, FALSE, FALSE, FALSE);

-- The SLA: requests of any priority of the base site are to get a first response within 2 hours
-- and be resolved within 8 hours of operational time. It is matched by its saved query
-- (SLA_SelectQuery -> SelectQuery criteria text, read by WorkOrderUtil.getSLAID).
INSERT INTO SLADefinition (SLAID, SLANAME, SITEID, ORDERID, ISDELETED, ISSERVICESLA,
        RESPONSEDAYS, RESPONSEHOURS, RESPONSEMINUTES, RESOLUTIONDAYS, RESOLUTIONHOURS, RESOLUTIONMINUTES,
        IS_FR_ENABLED, IS24HOURSLA, ISHOLIDAYENABLE, ISWEEKENDENABLE)
    VALUES (1, 'Standard SLA', NULL, 1, FALSE, FALSE, 0, 2, 0, 0, 8, 0, TRUE, FALSE, FALSE, FALSE);
ALTER TABLE SLADefinition ALTER COLUMN SLAID RESTART WITH 2;

INSERT INTO SelectQuery (QUERYID, TABLENAME, CRITERIA) VALUES (1, 'WorkOrder', 'WorkOrderStates.PRIORITYID IN (1, 2, 3, 4)');
ALTER TABLE SelectQuery ALTER COLUMN QUERYID RESTART WITH 2;

INSERT INTO SLA_SelectQuery (SLAID, QUERYID) VALUES (1, 1);

-- Escalation of the SLA (an SLA is loaded only with its escalations): when a request is overdue
-- the administrator is told (level 1, right at the due time). Escalations 2 and 3 are the group's
-- unpicked-request and new-request rules below.
INSERT INTO EscalateToMediator (ESCALATETOID) VALUES (1);
INSERT INTO EscalateToMediator (ESCALATETOID) VALUES (2);
INSERT INTO EscalateToMediator (ESCALATETOID) VALUES (3);
ALTER TABLE EscalateToMediator ALTER COLUMN ESCALATETOID RESTART WITH 4;

INSERT INTO EscalateToN (ESCALATETONID, ESCALATETOID, USERID, ORGROLEID) VALUES (1, 1, 3, NULL);
INSERT INTO EscalateToN (ESCALATETONID, ESCALATETOID, USERID, ORGROLEID) VALUES (2, 2, 3, NULL);
INSERT INTO EscalateToN (ESCALATETONID, ESCALATETOID, USERID, ORGROLEID) VALUES (3, 3, 3, NULL);
INSERT INTO EscalateToN (ESCALATETONID, ESCALATETOID, USERID, ORGROLEID) VALUES (4, 3, 4, NULL);
ALTER TABLE EscalateToN ALTER COLUMN ESCALATETONID RESTART WITH 5;

INSERT INTO SLAEscalation (ESCALATIONID, SLAID, LEVEL, ESCALATION_TYPE, ESCAFTERDAYS, ESCAFTERHOURS, ESCAFTERMINUTES, ESCALATETOID, STATUS)
    VALUES (1, 1, 1, 'SLA', 0, 0, 0, 1, TRUE);
ALTER TABLE SLAEscalation ALTER COLUMN ESCALATIONID RESTART WITH 2;

-- A request added to the group is mailed to the group's technicians (QueueReqTechNotify), which also
-- brings its card to the group's Teams channel
INSERT INTO QueueEscalation (QUEUEID, CATEGORY, ESCALATETOID) VALUES (1, 'NOTIFY_REQ_ADD_IN_QUEUE', 3);

-- The OLA of the group under the SLA (matched by group name): its part of a request is to be
-- done within 4 hours of operational time
INSERT INTO OLADefinition (OLAID, GROUPNAME, SLAID, DAYS, HOURS, MINUTES) VALUES (1, 'Hardware Problems', 1, 0, 4, 0);
ALTER TABLE OLADefinition ALTER COLUMN OLAID RESTART WITH 2;

-- The group's unpicked-request rule: the administrator is told as soon as a request waits in the
-- group with no technician (read by the SLA escalation task)
INSERT INTO QueueEscalation (QUEUEID, CATEGORY, ESCAFTERDAYS, ESCAFTERHOURS, ESCAFTERMINUTES, ESCALATETOID)
    VALUES (1, 'NOTIFY_UNPICK_REQ_IN_QUEUE', 0, 0, 0, 2);

-- The portal (helpdesk 1, status 1 = Active; MDHSettings)
INSERT INTO HelpDeskDetails (ID, STATUSID) VALUES (1, 1);
ALTER TABLE HelpDeskDetails ALTER COLUMN ID RESTART WITH 2;

-- The base site (a site with no region; WorkOrderUtil/ServiceDeskUtil.getDefaultSiteId): its name is
-- the organisation of the same id. The technicians, the requester and the group are in it.
INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (1, 'Base Site');
ALTER TABLE SDOrganization ALTER COLUMN ORG_ID RESTART WITH 2;
INSERT INTO SiteDefinition (SITEID, ISDELETED, REGIONID) VALUES (1, FALSE, NULL);
ALTER TABLE SiteDefinition ALTER COLUMN SITEID RESTART WITH 2;

-- Settings kept in GlobalConfig that no other seed file adds and whose absence changes a job:
-- the request additional fields need no migration on a fresh install (SLAAuditService.start
-- schedules one unless this is true), and the editor search of requesters (WorkOrderHandler
-- reads it without a null check)
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('RequestUDFMigration', 'IS_COMPLETED', 'true');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('EditorFeature', 'RequesterSearch', 'All');

-- The SLA escalation task and its schedule: every 5 minutes.
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('SLAEscalationTemplate', 'com.adventnet.servicedesk.helpdesk.sla.task.SLAEscalationTask');
INSERT INTO Schedule (SCHEDULE_NAME) VALUES ('SLAEscalationSchedule');
INSERT INTO Periodic (SCHEDULE_ID, TIME_PERIOD, UNIT_OF_TIME, START_DATE)
    SELECT SCHEDULE_ID, 5, 'Minutes', NULL FROM Schedule WHERE SCHEDULE_NAME = 'SLAEscalationSchedule';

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


-- OLA statuses
INSERT INTO OLAStatusDefinition (DISPLAY_NAME) SELECT 'Not Configured' WHERE NOT EXISTS (SELECT 1 FROM OLAStatusDefinition WHERE DISPLAY_NAME = 'Not Configured');
INSERT INTO OLAStatusDefinition (DISPLAY_NAME) SELECT 'Not Violated' WHERE NOT EXISTS (SELECT 1 FROM OLAStatusDefinition WHERE DISPLAY_NAME = 'Not Violated');
INSERT INTO OLAStatusDefinition (DISPLAY_NAME) SELECT 'Violated' WHERE NOT EXISTS (SELECT 1 FROM OLAStatusDefinition WHERE DISPLAY_NAME = 'Violated');

-- Notification switches and templates (NotificationContent: NOTIFICATIONNAME, ISENABLED, SUBJECT, CONTENT;
-- MODULE is the template's module, which the notification_template API searches by)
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
INSERT INTO NotificationContent (NOTIFICATIONNAME, ISENABLED, SUBJECT, CONTENT) SELECT 'Approval_Request_Level2', TRUE, 'Your approval is needed for a request', 'Dear approver,<br><br>A request needs your approval. Open it here to approve or reject it:<br>$ApprovalLink<br><br>You can also reply to this mail with Approve or Reject and your comments.' WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONNAME = 'Approval_Request_Level2');
INSERT INTO NotificationContent (NOTIFICATIONNAME, ISENABLED, SUBJECT, CONTENT) SELECT 'Approval_Request_Level3', TRUE, 'Your approval is needed for a request', 'Dear approver,<br><br>A request needs your approval. Open it here to approve or reject it:<br>$ApprovalLink<br><br>You can also reply to this mail with Approve or Reject and your comments.' WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONNAME = 'Approval_Request_Level3');
INSERT INTO NotificationContent (NOTIFICATIONNAME, ISENABLED, SUBJECT, CONTENT) SELECT 'Approval_Request_Level4', TRUE, 'Your approval is needed for a request', 'Dear approver,<br><br>A request needs your approval. Open it here to approve or reject it:<br>$ApprovalLink<br><br>You can also reply to this mail with Approve or Reject and your comments.' WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONNAME = 'Approval_Request_Level4');
INSERT INTO NotificationContent (NOTIFICATIONNAME, ISENABLED, SUBJECT, CONTENT) SELECT 'Approval_Request_Level5', TRUE, 'Your approval is needed for a request', 'Dear approver,<br><br>A request needs your approval. Open it here to approve or reject it:<br>$ApprovalLink<br><br>You can also reply to this mail with Approve or Reject and your comments.' WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONNAME = 'Approval_Request_Level5');
INSERT INTO NotificationContent (NOTIFICATIONNAME, MODULE, ISENABLED, SUBJECT, CONTENT) SELECT 'ZiaAcknowledgement_ApprovalAction', 'Zia_Approval', TRUE, 'Your reply on $Module $EntityID was recorded', 'Hi $FullName,<br><br>Your reply was taken as: $ApprovalActionStatus.<br><br>$HelpdeskUrl' WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONNAME = 'ZiaAcknowledgement_ApprovalAction');
INSERT INTO NotificationContent (NOTIFICATIONNAME, MODULE, ISENABLED, SUBJECT, CONTENT) SELECT 'ZiaAcknowledgement_AlreadyApproved', 'Zia_Approval', TRUE, 'No action taken on $Module $EntityID', 'Hi $FullName,<br><br>This approval was already acted on ($ApprovalActionStatus), so your reply was not applied.<br><br>$HelpdeskUrl' WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONNAME = 'ZiaAcknowledgement_AlreadyApproved');
INSERT INTO NotificationContent (NOTIFICATIONNAME, MODULE, ISENABLED, SUBJECT, CONTENT) SELECT 'ZiaAcknowledgement_InconclusiveAction', 'Zia_Approval', TRUE, 'Your reply on $Module $EntityID could not be understood', 'Hi $FullName,<br><br>We could not tell whether you approve or reject. Please reply with Approve or Reject, or use this link:<br>$ApprovalLink' WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONNAME = 'ZiaAcknowledgement_InconclusiveAction');
INSERT INTO NotificationContent (NOTIFICATIONNAME, MODULE, ISENABLED, SUBJECT, CONTENT) SELECT 'NotifyNewReqOnPendingClarification', 'request', TRUE, 'Clarification needed on request ${id}: ${subject}', 'Hello,<br><br>The approver of request ${id} (${subject}) needs a clarification from you before deciding. Please reply to this mail with the details.' WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONNAME = 'NotifyNewReqOnPendingClarification');
INSERT INTO NotificationContent (NOTIFICATIONNAME, MODULE, ISENABLED, SUBJECT, CONTENT) SELECT 'QueueReqTechNotify_E-Mail', 'request', TRUE, 'New request ${id} in your group: ${subject}', 'Hello,<br><br>Request ${id} (${subject}) has been added to your group.' WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONNAME = 'QueueReqTechNotify_E-Mail');
-- The mails of the SLA escalation task: an SLA or first response escalation to the escalation's
-- people, and a request waiting unpicked in its group to the group's unpicked-request escalation
INSERT INTO NotificationContent (NOTIFICATIONNAME, MODULE, ISENABLED, SUBJECT, CONTENT) SELECT 'TechSLAEscalation_E-Mail', 'request', TRUE, 'Request ${id} is overdue: ${subject}', 'Hello,<br><br>Request ${id} (${subject}) has passed its due time and is escalated to you.' WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONNAME = 'TechSLAEscalation_E-Mail');
INSERT INTO NotificationContent (NOTIFICATIONNAME, MODULE, ISENABLED, SUBJECT, CONTENT) SELECT 'TechFRSLAEscalation_E-Mail', 'request', TRUE, 'Request ${id} has no first response: ${subject}', 'Hello,<br><br>Request ${id} (${subject}) has passed its first response due time and is escalated to you.' WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONNAME = 'TechFRSLAEscalation_E-Mail');
INSERT INTO NotificationContent (NOTIFICATIONNAME, MODULE, ISENABLED, SUBJECT, CONTENT) SELECT 'UnpickedQueueReqTechNotify_E-Mail', 'request', TRUE, 'Request ${id} is waiting to be picked up: ${subject}', 'Hello,<br><br>Request ${id} (${subject}) is in your group and nobody has picked it up yet.' WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONNAME = 'UnpickedQueueReqTechNotify_E-Mail');

-- Roles the code checks (AaaRole.NAME)
INSERT INTO AaaRole (NAME) SELECT v.NAME FROM (VALUES ('SDAdmin'), ('SDSiteAdmin'), ('HelpdeskConfig'), ('ViewRequests'), ('CreateRequests'), ('ModifyRequests'), ('DeleteRequests'), ('AssigningTechnician'), ('ResolvingRequest'), ('ClosingRequest'), ('ReOpeningRequest'), ('CancelRequest'), ('DisablingStopTimer'), ('EditClosedRequest'), ('AddReqApproval'), ('ModifyResolution'), ('ShareRequest'), ('ViewRequestHistory'), ('ViewSolutions'), ('ViewAnnouncements')) AS v(NAME) WHERE NOT EXISTS (SELECT 1 FROM AaaRole r WHERE r.NAME = v.NAME);

-- Every role to the administrator technician (login "administrator"), all but the admin roles to
-- the technician (login "technician"), the requester roles to the requester (login "requester")
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT acc.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount acc JOIN AaaLogin lgn ON acc.LOGIN_ID = lgn.LOGIN_ID CROSS JOIN AaaRole r
    WHERE lgn.NAME = 'administrator' AND r.NAME <> 'SDGuest' AND NOT EXISTS (SELECT 1 FROM AaaAuthorizedRole ar WHERE ar.ACCOUNT_ID = acc.ACCOUNT_ID AND ar.ROLE_ID = r.ROLE_ID);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT acc.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount acc JOIN AaaLogin lgn ON acc.LOGIN_ID = lgn.LOGIN_ID CROSS JOIN AaaRole r
    WHERE lgn.NAME = 'technician' AND r.NAME NOT IN ('SDAdmin', 'SDSiteAdmin', 'HelpdeskConfig', 'SDGuest') AND NOT EXISTS (SELECT 1 FROM AaaAuthorizedRole ar WHERE ar.ACCOUNT_ID = acc.ACCOUNT_ID AND ar.ROLE_ID = r.ROLE_ID);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT acc.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount acc JOIN AaaLogin lgn ON acc.LOGIN_ID = lgn.LOGIN_ID CROSS JOIN AaaRole r
    WHERE lgn.NAME = 'requester' AND r.NAME IN ('ViewRequests', 'CreateRequests', 'ViewSolutions', 'ViewAnnouncements') AND NOT EXISTS (SELECT 1 FROM AaaAuthorizedRole ar WHERE ar.ACCOUNT_ID = acc.ACCOUNT_ID AND ar.ROLE_ID = r.ROLE_ID);

-- Rows a fresh install needs for the product's own utility classes (area cs1).


-- The help desk's own modules (SDModuleUtil); none is a custom module.
INSERT INTO SDModules (MODULEID, NAME, DISPLAYNAME, API_PLURAL_NAME, ENTITY_TYPE, PRIMARY_FIELD, IS_CUSTOM, HAS_APPROVALS, APPROVAL_MAPPING_TABLE)
    SELECT 1, 'request', 'Request', 'requests', 'Module', 'subject', FALSE, TRUE, 'Request_ApprovalLevel' WHERE NOT EXISTS (SELECT 1 FROM SDModules WHERE MODULEID = 1);
INSERT INTO SDModules (MODULEID, NAME, DISPLAYNAME, API_PLURAL_NAME, ENTITY_TYPE, PRIMARY_FIELD, IS_CUSTOM, HAS_APPROVALS, APPROVAL_MAPPING_TABLE)
    SELECT 2, 'change', 'Change', 'changes', 'Module', 'title', FALSE, TRUE, 'Change_ApprovalLevel' WHERE NOT EXISTS (SELECT 1 FROM SDModules WHERE MODULEID = 2);

-- List-view filters of requests by id (CustomFilterUtil), the views of the request entity.
INSERT INTO CustomFilter (FILTERID, MODULE, INTERNALNAME, NAME) VALUES (1, 'request', 'All_Requests', 'All Requests');
INSERT INTO CustomFilter (FILTERID, MODULE, INTERNALNAME, NAME) VALUES (2, 'request', 'Open_System', 'Open Requests');
INSERT INTO CustomFilter (FILTERID, MODULE, INTERNALNAME, NAME) VALUES (3, 'request', 'Onhold_System', 'Requests On Hold');
INSERT INTO CustomFilter (FILTERID, MODULE, INTERNALNAME, NAME) VALUES (4, 'request', 'Overdue_System', 'Overdue Requests');
INSERT INTO CustomFilter (FILTERID, MODULE, INTERNALNAME, NAME) VALUES (5, 'request', 'My_Open', 'My Open Requests');
INSERT INTO CustomFilter (FILTERID, MODULE, INTERNALNAME, NAME) VALUES (6, 'request', 'Unassigned_System', 'Unassigned Requests');
INSERT INTO CustomFilter (FILTERID, MODULE, INTERNALNAME, NAME) VALUES (7, 'request', 'Closed_System', 'Closed Requests');
INSERT INTO CustomFilter (FILTERID, MODULE, INTERNALNAME, NAME) VALUES (8, 'request', 'Requests_Raised_By_Me', 'Requests Raised By Me');
INSERT INTO CustomFilter (FILTERID, MODULE, INTERNALNAME, NAME) VALUES (9, 'request', 'TRASH', 'Trash');
ALTER TABLE CustomFilter ALTER COLUMN FILTERID RESTART WITH 100;

-- Configuration of additional fields: request additional fields kept in multi-select tables
-- (SLAAuditService reads it at start-up).
INSERT INTO ModuleConfiguration (MODULE, CONFIG_KEY, CONFIG_VALUE) VALUES ('request', 'current_multi_select_tables', '[]');

-- Plugin integrations (PluginHandler). Teams is an integration service: its chat messages go
-- through MicrosoftTeamsHandler, so it names no plugin handler (a handler class answers
-- sendPluginChatMessage, which the Teams handler has not).
INSERT INTO PluginHandlers (NAME, HANDLER) VALUES ('msTeams', NULL);

-- Availability statuses technicians can mark (TechnicianAvailabilityUtil).
INSERT INTO TechAvailabilityStatusDefinition (STATUSNAME, ISONLINE) VALUES ('Available', TRUE);
INSERT INTO TechAvailabilityStatusDefinition (STATUSNAME, ISONLINE) VALUES ('Busy', TRUE);
INSERT INTO TechAvailabilityStatusDefinition (STATUSNAME, ISONLINE) VALUES ('Away', FALSE);
INSERT INTO TechAvailabilityStatusDefinition (STATUSNAME, ISONLINE) VALUES ('Offline', FALSE);

-- Search index (LuceneIndexUtil): indexed modules and the columns SearchUtil puts in their documents.
INSERT INTO LuceneModule (MODULEID, MODULENAME, INDEXNAME) VALUES (1, 'Request', 'request');
INSERT INTO LuceneModule (MODULEID, MODULENAME, INDEXNAME) VALUES (2, 'Conversation', 'conversation');
INSERT INTO LuceneModule (MODULEID, MODULENAME, INDEXNAME) VALUES (3, 'Asset', 'asset');
INSERT INTO LuceneModuleColumns (MODULEID, COLUMNNAME) VALUES
    (1, 'WORKORDERID'), (1, 'TITLE'), (1, 'MODEID'), (1, 'SITEID'), (1, 'DEPTID'), (1, 'REQUESTERID'), (1, 'SERVICEID'),
    (1, 'QUEUEID'), (1, 'SLAID'), (1, 'TEMPLATEID'), (1, 'EMAIL_CC'), (1, 'STATUSID'), (1, 'IMPACTID'), (1, 'LEVELID'),
    (1, 'URGENCYID'), (1, 'OWNERID'), (1, 'PRIORITYID'), (1, 'CATEGORYID'), (1, 'SUBCATEGORYID'), (1, 'ITEMID'),
    (1, 'REQUESTTYPEID'), (1, 'IMPACTDETAILS'), (1, 'FULLDESCRIPTION'), (1, 'TAGNAME'), (1, 'RESOLUTION'),
    (3, 'RESOURCEID'), (3, 'RESOURCENAME'), (3, 'SERIALNO'), (3, 'ASSETTAG'), (3, 'SCANSERIALNUMBER'), (3, 'COMPONENTID'),
    (3, 'RESOURCESTATEID'), (3, 'FIRST_NAME'), (3, 'DEPTNAME'), (3, 'SERVICETAG'), (3, 'LOGGEDUSER'), (3, 'LOGGEDONUSER'),
    (3, 'OSNAME'), (3, 'IMEI'), (3, 'MODEL'), (3, 'MODEMFIRMWAREVERSION'), (3, 'UDID'), (3, 'SERIALNUMBER'),
    (3, 'LOCATION'), (3, 'IPADDRESS');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('LuceneSettings', 'IS_ENABLED', 'false');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('LuceneSettings', 'Resultrowsize', '100');

-- Rows a fresh install needs for the mail, AI, integration and module classes (area cs2).

-- Settings read from GlobalConfig (PARAMETER within CATEGORY)
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ApprovalEmailReplyAction', 'EnableAcknowledgeMentNotification', 'true');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('MailFetching', 'MAIL_PROCESSING_ERROR', 'false');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ZiaProperties', 'max_approval_unknown_prediction', '3');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ZiaProperties', 'show_unverified_notifications', 'true');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ZiaProperties', 'approval_prediction', 'enable');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ZiaProperties', 'is_zia_agent_enabled', 'false');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ZiaParser', 'IS_ENABLED', 'false');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ZiaParser', 'SUBJECT_ID', '##ZiaParser##');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ZiaBot', 'is_enabled', 'false');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ZiaBot', 'zia_chat_requester_login_popup', 'false');

-- Zia predictions of requests: approval prediction is on (it runs only while the AI service is
-- on, setting ai.enabled); reopen and category prediction are off.
INSERT INTO ZIA_PredictionModule (MODULE, ACTION, IS_ENABLED, ENABLED_ONCE) VALUES ('request', 'approvalprediction', TRUE, TRUE);
INSERT INTO ZIA_PredictionModule (MODULE, ACTION, IS_ENABLED, ENABLED_ONCE) VALUES ('request', 'reopenprediction', FALSE, FALSE);
INSERT INTO ZIA_PredictionModule (MODULE, ACTION, IS_ENABLED, ENABLED_ONCE) VALUES ('request', 'categoryprediction', FALSE, FALSE);

INSERT INTO ZIA_PredictionType (PREDICTIONID, NAME, DISPLAYKEY) VALUES (1, 'approvalprediction', 'zia.prediction.approval');
INSERT INTO ZIA_PredictionType (PREDICTIONID, NAME, DISPLAYKEY) VALUES (2, 'reopenprediction', 'zia.prediction.reopen');
INSERT INTO ZIA_PredictionType (PREDICTIONID, NAME, DISPLAYKEY) VALUES (3, 'categoryprediction', 'zia.prediction.category');
INSERT INTO ZIA_PredictionType (PREDICTIONID, NAME, DISPLAYKEY) VALUES (4, 'sentimentanalysis', 'zia.prediction.sentiment');

INSERT INTO ZIA_Sentiment (SENTIMENTID, NAME, DISPLAYKEY) VALUES (1, 'positive', 'zia.sentiment.positive');
INSERT INTO ZIA_Sentiment (SENTIMENTID, NAME, DISPLAYKEY) VALUES (2, 'neutral', 'zia.sentiment.neutral');
INSERT INTO ZIA_Sentiment (SENTIMENTID, NAME, DISPLAYKEY) VALUES (3, 'negative', 'zia.sentiment.negative');

-- The platform AI vendor is the local AI service; its use cases start off (portal 1).
INSERT INTO PlatformAIVendor (VENDORID, NAME, PREFIX, IS_ENABLED) VALUES (1, 'Local AI service', 'local', TRUE);
INSERT INTO PlatformAIUseCase (HELPDESKID, INTERNALNAME, IS_ENABLED, VENDORID) VALUES (1, 'approval_prediction', FALSE, 1);
INSERT INTO PlatformAIUseCase (HELPDESKID, INTERNALNAME, IS_ENABLED, VENDORID) VALUES (1, 'summarization', FALSE, 1);
INSERT INTO PlatformAIUseCase (HELPDESKID, INTERNALNAME, IS_ENABLED, VENDORID) VALUES (1, 'solution_suggestion', FALSE, 1);
INSERT INTO PlatformAIUseCase (HELPDESKID, INTERNALNAME, IS_ENABLED, VENDORID) VALUES (1, 'ask_ai', FALSE, 1);
INSERT INTO PlatformAIUseCase (HELPDESKID, INTERNALNAME, IS_ENABLED, VENDORID) VALUES (1, 'chat_ask_ai', FALSE, 1);
INSERT INTO PlatformAIUseCase (HELPDESKID, INTERNALNAME, IS_ENABLED, VENDORID) VALUES (1, 'sentimentanalysis', FALSE, 1);
INSERT INTO PlatformAIUseCase (HELPDESKID, INTERNALNAME, IS_ENABLED, VENDORID) VALUES (1, 'ai_agent', FALSE, 1);

-- Menu actions of the integrated products on requests: endpoint management templates and
-- the MDM actions (the Site24x7 automations are added when Site24x7 is synchronised).
INSERT INTO ActionMenu (MODULE, NAME, INTERNAL_NAME, EXECUTOR, EXECUTORTYPE, IS_ENABLED) VALUES ('Request', 'Deploy configuration template', 'dc_resolve_requests', 'com.calvodex.servicedesk.integrations.DCIntegration', 'class', TRUE);
INSERT INTO ActionMenu (MODULE, NAME, INTERNAL_NAME, EXECUTOR, EXECUTORTYPE, IS_ENABLED) VALUES ('Request', 'Assign device groups', 'mdmp_assign_groups', 'com.calvodex.servicedesk.integrations.mdmp.MDMPIntegration', 'class', TRUE);
INSERT INTO ActionMenu (MODULE, NAME, INTERNAL_NAME, EXECUTOR, EXECUTORTYPE, IS_ENABLED) VALUES ('Request', 'Assign devices', 'mdmp_assign_devices', 'com.calvodex.servicedesk.integrations.mdmp.MDMPIntegration', 'class', TRUE);
INSERT INTO ActionMenu (MODULE, NAME, INTERNAL_NAME, EXECUTOR, EXECUTORTYPE, IS_ENABLED) VALUES ('Request', 'Associate profiles', 'mdmp_associate_profiles', 'com.calvodex.servicedesk.integrations.mdmp.MDMPIntegration', 'class', TRUE);
INSERT INTO ActionMenu (MODULE, NAME, INTERNAL_NAME, EXECUTOR, EXECUTORTYPE, IS_ENABLED) VALUES ('Request', 'Distribute apps', 'mdmp_distribute_apps', 'com.calvodex.servicedesk.integrations.mdmp.MDMPIntegration', 'class', TRUE);
INSERT INTO ActionMenu (MODULE, NAME, INTERNAL_NAME, EXECUTOR, EXECUTORTYPE, IS_ENABLED) VALUES ('Request', 'Deprovision devices', 'mdmp_deprovision_devices', 'com.calvodex.servicedesk.integrations.mdmp.MDMPIntegration', 'class', TRUE);
INSERT INTO ActionMenu (MODULE, NAME, INTERNAL_NAME, EXECUTOR, EXECUTORTYPE, IS_ENABLED) VALUES ('Request', 'Locate devices', 'mdmp_locate_devices', 'com.calvodex.servicedesk.integrations.mdmp.MDMPIntegration', 'class', TRUE);
-- The menus a Site24x7 synchronisation makes, one per IT automation of the configured Site24x7
-- server (setting site24x7.url): site24x7_action_<action id>.
INSERT INTO ActionMenu (MODULE, NAME, INTERNAL_NAME, EXECUTOR, EXECUTORTYPE, THIRDPARTY_APP_ID, IS_ENABLED) VALUES ('Request', 'Restart IIS', 'site24x7_action_415000000002001', 'com.calvodex.servicedesk.integrations.site24x7.Site24x7Integration', 'class', '415000000002001', TRUE);
INSERT INTO ActionMenu (MODULE, NAME, INTERNAL_NAME, EXECUTOR, EXECUTORTYPE, THIRDPARTY_APP_ID, IS_ENABLED) VALUES ('Request', 'Clear temporary files', 'site24x7_action_415000000002002', 'com.calvodex.servicedesk.integrations.site24x7.Site24x7Integration', 'class', '415000000002002', TRUE);
INSERT INTO ActionMenu (MODULE, NAME, INTERNAL_NAME, EXECUTOR, EXECUTORTYPE, THIRDPARTY_APP_ID, IS_ENABLED) VALUES ('Request', 'Restart nginx', 'site24x7_action_415000000002003', 'com.calvodex.servicedesk.integrations.site24x7.Site24x7Integration', 'class', '415000000002003', TRUE);
INSERT INTO ActionMenu (MODULE, NAME, INTERNAL_NAME, EXECUTOR, EXECUTORTYPE, THIRDPARTY_APP_ID, IS_ENABLED) VALUES ('Request', 'Notify on-call engineer', 'site24x7_action_415000000002004', 'com.calvodex.servicedesk.integrations.site24x7.Site24x7Integration', 'class', '415000000002004', TRUE);
-- A script menu: EXECUTOR names the script in the folder of setting action.scripts.dir.
INSERT INTO ActionMenu (MODULE, NAME, INTERNAL_NAME, EXECUTOR, EXECUTORTYPE, IS_ENABLED) VALUES ('Request', 'Say hello', 'script_hello', 'hello.sh', 'script', TRUE);

-- The stages and statuses other modules' closed-record filters look up
INSERT INTO Change_StageDefinition (STAGEID, NAME, DISPLAYNAME) VALUES (1, 'Close', 'Close');
INSERT INTO Change_StatusDefinition (STATUSID, STAGEID, NAME) VALUES (1, 1, 'Completed');
INSERT INTO Change_StatusDefinition (STATUSID, STAGEID, NAME) VALUES (2, 1, 'Canceled');
INSERT INTO ReleaseStageDefinition (STAGEID, NAME, INTERNALNAME) VALUES (1, 'Close', 'close');
INSERT INTO ReleaseStageBasedStatus (STATUSID, STAGEID, NAME, INTERNALNAME, STATUSTYPE) VALUES (1, 1, 'Completed', 'completed', 'Success');
INSERT INTO ReleaseStageBasedStatus (STATUSID, STAGEID, NAME, INTERNALNAME, STATUSTYPE) VALUES (2, 1, 'Failed', 'failed', 'Failed');
INSERT INTO ReleaseStageBasedStatus (STATUSID, STAGEID, NAME, INTERNALNAME, STATUSTYPE) VALUES (3, 1, 'Cancelled', 'cancelled', 'Cancelled');
INSERT INTO ReleaseRoles (INTERNALNAME, NAME) VALUES ('release_engineer', 'Release Engineer');

-- Rows a fresh install needs for the v3 API utilities and integrations.

-- Base operational hours of the help desk (helpdesk 1): Monday to Friday, 09:00 to 18:00.
INSERT INTO OperationalHoursDef (HELPDESKID, SITEID, QUEUEID, ISBASE, ROUNDTHECLOCK) VALUES (1, NULL, NULL, TRUE, FALSE);
INSERT INTO HoursOfOperation (OPERATIONALHOURSDEFID, DAYOFWEEK, ISSTANDARD, STARTTIME, ENDTIME)
    SELECT OPERATIONALHOURSDEFID, d.X, TRUE, '09:00:00', '18:00:00' FROM OperationalHoursDef, (VALUES 2, 3, 4, 5, 6) AS d(X) WHERE ISBASE = TRUE AND HELPDESKID = 1;

-- Checklist statuses.
INSERT INTO ChecklistStatus (NAME) VALUES ('Not Verified');
INSERT INTO ChecklistStatus (NAME) VALUES ('Verified');

-- Request additional fields are stored in the current form from the start (no migration runs).
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('RequestUDFMigration', 'IS_COMPLETED_FOR_PORTAL', 'true');

-- Microsoft Teams integration. appID, appKey, tenantID and appPassword must be the ones
-- the Teams stand-in uses; its connector URL arrives as serviceUrl in each activity, and the sign-in
-- hosts are reached through the settings host.login.microsoftonline.com, host.login.botframework.com
-- and host.graph.microsoft.com.
INSERT INTO IntegrationService (NAME, DISPLAYNAME, HANDLERCLASS, ISENABLED) VALUES ('msTeams', 'Microsoft Teams', 'com.calvodex.servicedesk.integrations.MicrosoftTeamsHandler', TRUE);
INSERT INTO IntegrationServiceVariable (SERVICEID, NAME, "value", TYPE, ISENCRYPTED)
    SELECT SERVICEID, v.N, v.V, 'String', v.E FROM IntegrationService, (VALUES
        ('appID', 'sdp-teams-bot', FALSE),
        ('appKey', 'sdp-teams-app-key', FALSE),
        ('tenantID', 'sdp-teams-tenant', FALSE),
        ('appPassword', 'sdp-teams-stand-in-secret', TRUE),
        ('hostedDomain', 'http://localhost:8080', FALSE),
        ('teams', '{}', FALSE),
        ('isSupportGroupEnabled', 'true', FALSE),
        ('serviceUrl', 'http://localhost:8585/', FALSE),
        ('isAIEnabled', 'false', FALSE)
    ) AS v(N, V, E) WHERE NAME = 'msTeams';
INSERT INTO IntegrationServiceAction (SERVICEID, NAME, REQUEST_CONFIGS)
    SELECT SERVICEID, a.N, a.C FROM IntegrationService, (VALUES
        ('sendActivity', '{"request_params":{"url":"${serviceUrl}/v3/conversations/${convID}/activities","http_method":"POST","content_type":"application/json"},"headers":{"Authorization":"Bearer ${access_token}"}}'),
        ('deleteActivity', '{"request_params":{"url":"${serviceUrl}/v3/conversations/${convID}/activities/${activityID}","http_method":"DELETE"},"headers":{"Authorization":"Bearer ${access_token}"}}'),
        ('replyActivity', '{"request_params":{"url":"${serviceUrl}/v3/conversations/${convID}/activities","http_method":"POST","content_type":"application/json"},"headers":{"Authorization":"Bearer ${access_token}"}}'),
        ('fetchChannels', '{"request_params":{"url":"${serviceUrl}/v3/teams/${teamID}/conversations","http_method":"GET"},"headers":{"Authorization":"Bearer ${access_token}"}}'),
        ('getAuthToken', '{"request_params":{"url":"https://login.microsoftonline.com/botframework.com/oauth2/v2.0/token","http_method":"POST","content_type":"application/x-www-form-urlencoded","body":{"grant_type":"client_credentials","client_id":"${appID}","client_secret":"${appPassword}","scope":"https://api.botframework.com/.default"}}}'),
        ('getGraphAuthToken', '{"request_params":{"url":"https://login.microsoftonline.com/${tenantID}/oauth2/v2.0/token","http_method":"POST","content_type":"application/x-www-form-urlencoded","body":{"grant_type":"client_credentials","client_id":"${appID}","client_secret":"${appPassword}","scope":"https://graph.microsoft.com/.default"}}}'),
        ('getGraphUserDetails', '{"request_params":{"url":"https://graph.microsoft.com/v1.0/users/${objectID}","http_method":"GET"},"headers":{"Authorization":"Bearer ${graph_access_token}"}}')
    ) AS a(N, C) WHERE NAME = 'msTeams';
-- The seeded users linked to their Teams users (the stand-in's directory ids), each with the id of
-- its personal chat with the bot and the portal chosen (helpdesk 1).
INSERT INTO IntegrationFieldsData (SERVICEID, FIELDKEY, FIELDID, "value")
    SELECT SERVICEID, 'user', u.ID, u.V FROM IntegrationService, (VALUES
        ('3', '{"objectID":"0e7c1d2a-6b3f-4c8e-9a1d-2f4b6c8e0a11","conversationID":"a:1WDxRae2sKeV7ZU0iwUCSolxBXIhFsgNg","selectedPortalID":1}'),
        ('4', '{"objectID":"3a9f5e7c-1d2b-4e6f-8a0c-4e6a8c0e2b22","conversationID":"a:1DvNVXaGi3H6Vxd73WIOz6gD-afUQX8_V","selectedPortalID":1}'),
        ('5', '{"objectID":"7c1e3a5f-9b2d-4f8a-a6c4-6b8d0f2a4c33","conversationID":"a:1uzEYyb6TZoaxBvJpkXlCkZWzZdZFD3gX","selectedPortalID":1}')
    ) AS u(ID, V) WHERE NAME = 'msTeams';
-- The group Hardware Problems is mapped to the channel Hardware of the stand-in's team IT Support.
INSERT INTO IntegrationFieldsData (SERVICEID, FIELDKEY, FIELDID, "value")
    SELECT SERVICEID, 'support_group', '1', '{"channelID":"19:2b4d6f8a0c1e3f5b7d9e1a3c5e7f9b0d@thread.tacv2","teamID":"19:5c0a7e1f3b2d4c6e8a9b0c1d2e3f4a5b@thread.tacv2","name":"Hardware"}' FROM IntegrationService WHERE NAME = 'msTeams';
-- Chat is on, with the time a new chat waits for a technician (seconds) and the welcome message
-- (ChatUtil reads Chat_Settings PARAMETER/value; the other settings take their defaults).
INSERT INTO Chat_Settings (PARAMETER, "value") SELECT 'IS_CHAT_ENABLED', 'true' WHERE NOT EXISTS (SELECT 1 FROM Chat_Settings WHERE PARAMETER = 'IS_CHAT_ENABLED');
INSERT INTO Chat_Settings (PARAMETER, "value") SELECT 'CHAT_WAIT_TIME', '300' WHERE NOT EXISTS (SELECT 1 FROM Chat_Settings WHERE PARAMETER = 'CHAT_WAIT_TIME');
INSERT INTO Chat_Settings (PARAMETER, "value") SELECT 'WELCOME_CHAT_MESSAGE', 'Thank you for contacting the help desk. A technician will be with you shortly.' WHERE NOT EXISTS (SELECT 1 FROM Chat_Settings WHERE PARAMETER = 'WELCOME_CHAT_MESSAGE');

-- Endpoint Central (UEM) for the menu actions; its server is the setting
-- integration.UEM_Products.url.
INSERT INTO IntegrationService (NAME, DISPLAYNAME, HANDLERCLASS, ISENABLED) VALUES ('UEM Products', 'Endpoint Central', NULL, TRUE);
