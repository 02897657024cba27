-- The SLA escalation task (J19) and its schedule: every 5 minutes.
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('SLAEscalationTemplate', 'com.adventnet.servicedesk.helpdesk.sla.task.SLAEscalationTask');
INSERT INTO Schedule (SCHEDULE_NAME) VALUES ('SLAEscalationSchedule');
INSERT INTO Periodic (SCHEDULE_ID, TIME_PERIOD, UNIT_OF_TIME, START_DATE)
    SELECT SCHEDULE_ID, 5, 'Minutes', NULL FROM Schedule WHERE SCHEDULE_NAME = 'SLAEscalationSchedule';
