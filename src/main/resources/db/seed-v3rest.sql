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

-- Microsoft Teams integration (J21/J22). appID, appKey, tenantID and appPassword must be the ones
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
        ('isSupportGroupEnabled', 'false', FALSE),
        ('isAIEnabled', 'false', FALSE)
    ) AS v(N, V, E) WHERE NAME = 'msTeams';
INSERT INTO IntegrationServiceAction (SERVICEID, NAME, REQUEST_CONFIGS)
    SELECT SERVICEID, a.N, a.C FROM IntegrationService, (VALUES
        ('sendActivity', '{"request_params":{"url":"${serviceUrl}/v3/conversations/${convID}/activities","http_method":"POST","content_type":"application/json"},"headers":{"Authorization":"Bearer ${access_token}"}}'),
        ('deleteActivity', '{"request_params":{"url":"${serviceUrl}/v3/conversations/${convID}/activities/${activityID}","http_method":"DELETE"},"headers":{"Authorization":"Bearer ${access_token}"}}'),
        ('fetchChannels', '{"request_params":{"url":"${serviceUrl}/v3/teams/${teamID}/conversations","http_method":"GET"},"headers":{"Authorization":"Bearer ${access_token}"}}'),
        ('getAuthToken', '{"request_params":{"url":"https://login.microsoftonline.com/botframework.com/oauth2/v2.0/token","http_method":"POST","content_type":"application/x-www-form-urlencoded","body":{"grant_type":"client_credentials","client_id":"${appID}","client_secret":"${appPassword}","scope":"https://api.botframework.com/.default"}}}'),
        ('getGraphAuthToken', '{"request_params":{"url":"https://login.microsoftonline.com/${tenantID}/oauth2/v2.0/token","http_method":"POST","content_type":"application/x-www-form-urlencoded","body":{"grant_type":"client_credentials","client_id":"${appID}","client_secret":"${appPassword}","scope":"https://graph.microsoft.com/.default"}}}'),
        ('getGraphUserDetails', '{"request_params":{"url":"https://graph.microsoft.com/v1.0/users/${objectID}","http_method":"GET"},"headers":{"Authorization":"Bearer ${graph_access_token}"}}')
    ) AS a(N, C) WHERE NAME = 'msTeams';

-- Endpoint Central (UEM) for the menu actions of J17; its server is the setting
-- integration.UEM_Products.url.
INSERT INTO IntegrationService (NAME, DISPLAYNAME, HANDLERCLASS, ISENABLED) VALUES ('UEM Products', 'Endpoint Central', NULL, TRUE);
