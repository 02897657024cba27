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

-- Menu actions of the integrated products on requests (J17): endpoint management templates and
-- the MDM actions (the Site24x7 automations are added when Site24x7 is synchronised).
INSERT INTO ActionMenu (MODULE, NAME, INTERNAL_NAME, EXECUTOR, EXECUTORTYPE, IS_ENABLED) VALUES ('Request', 'Deploy configuration template', 'dc_resolve_requests', 'com.calvodex.servicedesk.integrations.DCIntegration', 'class', TRUE);
INSERT INTO ActionMenu (MODULE, NAME, INTERNAL_NAME, EXECUTOR, EXECUTORTYPE, IS_ENABLED) VALUES ('Request', 'Assign device groups', 'mdmp_assign_groups', 'com.calvodex.servicedesk.integrations.mdmp.MDMPIntegration', 'class', TRUE);
INSERT INTO ActionMenu (MODULE, NAME, INTERNAL_NAME, EXECUTOR, EXECUTORTYPE, IS_ENABLED) VALUES ('Request', 'Assign devices', 'mdmp_assign_devices', 'com.calvodex.servicedesk.integrations.mdmp.MDMPIntegration', 'class', TRUE);
INSERT INTO ActionMenu (MODULE, NAME, INTERNAL_NAME, EXECUTOR, EXECUTORTYPE, IS_ENABLED) VALUES ('Request', 'Associate profiles', 'mdmp_associate_profiles', 'com.calvodex.servicedesk.integrations.mdmp.MDMPIntegration', 'class', TRUE);
INSERT INTO ActionMenu (MODULE, NAME, INTERNAL_NAME, EXECUTOR, EXECUTORTYPE, IS_ENABLED) VALUES ('Request', 'Distribute apps', 'mdmp_distribute_apps', 'com.calvodex.servicedesk.integrations.mdmp.MDMPIntegration', 'class', TRUE);
INSERT INTO ActionMenu (MODULE, NAME, INTERNAL_NAME, EXECUTOR, EXECUTORTYPE, IS_ENABLED) VALUES ('Request', 'Deprovision devices', 'mdmp_deprovision_devices', 'com.calvodex.servicedesk.integrations.mdmp.MDMPIntegration', 'class', TRUE);
INSERT INTO ActionMenu (MODULE, NAME, INTERNAL_NAME, EXECUTOR, EXECUTORTYPE, IS_ENABLED) VALUES ('Request', 'Locate devices', 'mdmp_locate_devices', 'com.calvodex.servicedesk.integrations.mdmp.MDMPIntegration', 'class', TRUE);

-- The stages and statuses other modules' closed-record filters look up
INSERT INTO Change_StageDefinition (STAGEID, NAME, DISPLAYNAME) VALUES (1, 'Close', 'Close');
INSERT INTO Change_StatusDefinition (STATUSID, STAGEID, NAME) VALUES (1, 1, 'Completed');
INSERT INTO Change_StatusDefinition (STATUSID, STAGEID, NAME) VALUES (2, 1, 'Canceled');
INSERT INTO ReleaseStageDefinition (STAGEID, NAME, INTERNALNAME) VALUES (1, 'Close', 'close');
INSERT INTO ReleaseStageBasedStatus (STATUSID, STAGEID, NAME, INTERNALNAME, STATUSTYPE) VALUES (1, 1, 'Completed', 'completed', 'Success');
INSERT INTO ReleaseStageBasedStatus (STATUSID, STAGEID, NAME, INTERNALNAME, STATUSTYPE) VALUES (2, 1, 'Failed', 'failed', 'Failed');
INSERT INTO ReleaseStageBasedStatus (STATUSID, STAGEID, NAME, INTERNALNAME, STATUSTYPE) VALUES (3, 1, 'Cancelled', 'cancelled', 'Cancelled');
INSERT INTO ReleaseRoles (INTERNALNAME, NAME) VALUES ('release_engineer', 'Release Engineer');
