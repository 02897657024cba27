-- Rows a fresh install needs for the product's own utility classes (area cs1).

-- Approval statuses (ApprovalUtil.getApprStatusId / MultiLevelApprovalUtil look them up by name).
INSERT INTO ApprovalStatusDefinition (STATUSNAME) SELECT 'To Be Sent' WHERE NOT EXISTS (SELECT 1 FROM ApprovalStatusDefinition WHERE STATUSNAME = 'To Be Sent');
INSERT INTO ApprovalStatusDefinition (STATUSNAME) SELECT 'Pending Approval' WHERE NOT EXISTS (SELECT 1 FROM ApprovalStatusDefinition WHERE STATUSNAME = 'Pending Approval');
INSERT INTO ApprovalStatusDefinition (STATUSNAME) SELECT 'Approved' WHERE NOT EXISTS (SELECT 1 FROM ApprovalStatusDefinition WHERE STATUSNAME = 'Approved');
INSERT INTO ApprovalStatusDefinition (STATUSNAME) SELECT 'Denied' WHERE NOT EXISTS (SELECT 1 FROM ApprovalStatusDefinition WHERE STATUSNAME = 'Denied');
INSERT INTO ApprovalStatusDefinition (STATUSNAME) SELECT 'Pending Clarification' WHERE NOT EXISTS (SELECT 1 FROM ApprovalStatusDefinition WHERE STATUSNAME = 'Pending Clarification');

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

-- Plugin integrations (PluginHandler).
INSERT INTO PluginHandlers (NAME, HANDLER) VALUES ('msTeams', 'com.calvodex.servicedesk.integrations.MicrosoftTeamsHandler');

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
