/*
 * Runs the server's start-up work: one-time data fixes, time zone table sync, clearing of state
 * left by the previous run, and registration of periodic tasks with the task engine. start()
 * drives all of it in a fixed order. Almost every step sits in its own try, so a failure is
 * logged, often also through populateErrorLog, and the next step still runs. The scheduling
 * helpers share one pattern: checkTaskExists looks for a TaskEngine_Task row joined to a
 * Task_Input row, and only when none is found is a blank Task_Input handed to the Scheduler.
 * Several migrations are gated by GlobalConfig flags and run again on each start until a flag
 * reads completed. create() runs a separate license check that can trigger shutdown.
 */
package com.adventnet.servicedesk.helpdesk.sla.internal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.helpdesk.sla.util.SLAEscalation;
import com.adventnet.servicedesk.task.LicenseExpire;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.mdh.LongSequenceGenerator;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.loadbalancer.util.LoadbalancerUtil;
import com.calvodex.servicedesk.mail.core.util.ErrorMailUtil;
import com.calvodex.servicedesk.notification.realtimenotification.ExpiredMessagesDeleteThread;
import com.calvodex.servicedesk.notification.realtimenotification.NotificationConfig;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import com.calvodex.servicedesk.telephony.util.TelephonyUtil;
import com.calvodex.servicedesk.utils.AdmpIntegUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.TechnicianAvailabilityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.ziabot.util.ZiaBotUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class SLAAuditService implements SLAAuditServiceMBean {
    private static Logger logger = Logger.getLogger(SLAAuditService.class.getName());
    /**
     * Used only when scheduling the workflow task fails, so those failures go to the workflow log
     * and not to logger.
     */
    private static final WFLogger WF_LOGGER = WFLogger.getLogger(SLAAuditService.class.getSimpleName());

    /**
     * Set by ErrorHandler on the first OutOfMemoryError so the crash marker prints once per
     * instance; nothing resets it.
     */
    private boolean crashed = false;

    public SLAAuditService() {
        logger.log(Level.INFO, "Inside SLAAuditService constructor ");
    }

    /**
     * Makes three list-view columns visible: Site in the request view, Account in CABList and Site
     * in WorkstationView. Each view's config id comes from ACColumnConfigurationList by NAME. The
     * three (config, alias) pairs are OR-ed into one criteria, and every matching
     * ACColumnConfiguration row gets VISIBLE true in a single update. If no row matches, the
     * update has nothing to change. start() calls this only under an MSP license.
     */
    private void updateDB() throws Exception {
        //show Site column in request list for MSP
        Long id = ServiceDeskUtil.getInstance().getIDFromParentTable("ACColumnConfigurationList", "NAME", "NAME_NO", MDHSettings.getInstance().getPortalViewName("RequestsView"));
        // The request view name goes through getPortalViewName and is not used literally. Each
        // pair fixes both the config and the column alias, so other columns of the same view keep
        // their visibility.
        Criteria crit = new Criteria(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"), id, 0);
        crit = crit.and(new Criteria(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"), "Site", 0));

        //show Account column in CAB List for MSP
        id = ServiceDeskUtil.getInstance().getIDFromParentTable("ACColumnConfigurationList", "NAME", "NAME_NO", "CABList");
        Criteria crit1 = new Criteria(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"), id, 0);
        crit1 = crit1.and(new Criteria(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"), "Account", 0));

        //show Site column in Workstations for MSP
        id = ServiceDeskUtil.getInstance().getIDFromParentTable("ACColumnConfigurationList", "NAME", "NAME_NO", "WorkstationView");
        Criteria crit3 = new Criteria(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"), id, 0);
        crit3 = crit3.and(new Criteria(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"), "Site", 0));

        // Joining the three criteria with or lets one fetch and one update cover all three views.
        crit = crit.or(crit1);
        crit = crit.or(crit3);
        DataObject dobj = DataAccessUtil.getInstance().get("ACColumnConfiguration", crit);

        // Rows are changed only inside the DataObject and marked with updateRow; nothing reaches
        // the database until the update call after the loop.
        Iterator dbrows = dobj.getRows("ACColumnConfiguration");
        while (dbrows.hasNext()) {
            Row row = (Row) dbrows.next();
            row.set("VISIBLE", true);
            dobj.updateRow(row);
        }
        DataAccessUtil.getInstance().update(dobj);
    }

    /**
     * Runs the startup checks and migrations and schedules the periodic tasks.
     */
    public void start() {
        logger.log(Level.INFO, "Inside startService");
        try {
            //Populate CREATEDTIME once for the auto-populated date tables
            Criteria cri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "isCreatedTimeUpdated", 0);
            cri = cri.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "CREATEDTIME_UPDATE", 0));
            DataObject dObj = DataAccessUtil.getInstance().get("GlobalConfig", cri);
            Boolean isCreatedTimeUpdated = null;
            if (dObj.containsTable("GlobalConfig")) {
                // Boolean.valueOf gives true only for the text true, in any case. Any other text,
                // or no row at all (leaving null), makes the block below run.
                isCreatedTimeUpdated = Boolean.valueOf((String) dObj.getFirstRow("GlobalConfig").get("PARAMVALUE"));
            }
            if (!Boolean.TRUE.equals(isCreatedTimeUpdated)) {
                // Each table key from getAutoPopulateDateColumnDetails is fetched with a null
                // criteria and merged into dObj. Each fetched row's CREATEDTIME is set to the
                // current time, read afresh per row, so existing rows all get roughly the start-up
                // time. Only the map's keys are used.
                Map<String, String> tableNames = MDHSettings.getInstance().getAutoPopulateDateColumnDetails();
                Row rowObj = null;
                for (String tablename : tableNames.keySet()) {
                    dObj.merge(DataAccessUtil.getInstance().get(tablename, (Criteria) null));
                    Iterator it = dObj.getRows(tablename);
                    while (it.hasNext()) {
                        rowObj = (Row) it.next();
                        rowObj.set("CREATEDTIME", (Long) System.currentTimeMillis());
                        dObj.updateRow(rowObj);
                    }
                }
                // The old flag rows are deleted at once, and a new row holding true is added to
                // dObj. The flag and all CREATEDTIME changes are then written by the single update
                // below, so the next start skips this block.
                DataAccessUtil.getInstance().delete(cri);
                rowObj = new Row("GlobalConfig");
                rowObj.set("CATEGORY", "CREATEDTIME_UPDATE");
                rowObj.set("PARAMETER", "isCreatedTimeUpdated");
                rowObj.set("PARAMVALUE", true);
                dObj.addRow(rowObj);
                DataAccessUtil.getInstance().update(dObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // checkTimeZoneEntry catches its own exceptions, so it is called here without a try.
        checkTimeZoneEntry();

        //update Account column to isVisible in List view
        try {
            if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                updateDB();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying setting account to visible in RequestsView");
        }

        try {
            logger.log(Level.INFO, "Going to check if default request UDF columns handling are done");
            // The UDF column API-name update repeats on every start until
            // Request_UDF_Default_Column_Handling/IS_COMPLETED reads true. Nothing in this class
            // sets that flag.
            if (!HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Request_UDF_Default_Column_Handling", "IS_COMPLETED")) {
                logger.log(Level.INFO, "Going to populate columns");
                WorkOrderAPIUtil.getInstance().updateAPINameForDefaultUDFColumns();
            }
            logger.log(Level.INFO, "Default columns API name updated");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to populate api name for default columns for request UDF", e);
        }

        // The caller's helpdesk id is saved because the loop switches the thread-local helpdesk.
        // The finally block restores it even when the loop fails.
        Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
        try {

            ArrayList<String> requestMultiSelectTables = new ArrayList<>();
            Map helpdeskMap = MDHSettings.getInstance().getAllHelpdeskNames();
            JSONArray multiSelectTablesFromConfig = (JSONArray) AdditionalFieldUtil.getConfig("request", "current_multi_select_tables");
            for (Object object : helpdeskMap.keySet()) {
                Long helpdeskID = (Long) object;
                MDHThreadLocal.setHelpdeskId(helpdeskID);
                // With the thread-local set, getDynamicTableName yields each configured
                // multi-select table's name for that helpdesk, and .ID is appended. Example: two
                // helpdesks and three configured tables give six entries. The ArrayList keeps
                // duplicates if names coincide.
                multiSelectTablesFromConfig.forEach(tableName -> requestMultiSelectTables.add(MDHSettings.getInstance().getDynamicTableName((String) tableName) + ".ID"));
            }
            // The sequence-enabled table list is reloaded once, with the full list. An exception
            // earlier, such as a config lookup failing, skips the reload.
            LongSequenceGenerator.reloadSequenceEnabledTableList(requestMultiSelectTables);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while adding the Request Additional Fields for the sequence enabled table list with exception {0}", new Object[]{e.getMessage()});
        } finally {
            MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
        }

        // scheduleTask turns any failure into a ServiceDeskException. Each schedule therefore has
        // its own try that logs the failure, records it in the error log, and lets start continue
        // with the next schedule.
        try {
            scheduleTask("SLAEscalationTemplate", "SLAEscalationSchedule", "ServiceDeskCommon");
        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "Exception while trying to schedule task SLAEscalationTask ");
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }
        try {
            // Failures to schedule the workflow task go to WF_LOGGER with the exception attached,
            // not to logger.
            scheduleTask("WorkFlowTemplate", "WorkFlowSchedule", "CommonActivities");
        } catch (ServiceDeskException sde) {
            WF_LOGGER.logSevere("Exception while trying to schedule task WorkFlowTask.", sde, true);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "");
            } catch (Exception e) {
                WF_LOGGER.logSevere("Exception while trying to populateErrorLog", e, true);
            }
        }
        try {
            scheduleTask("AntisamyTemplate", "AntisamySchedule", "ServiceDeskCommon");
        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "Exception while trying to schedule task  AntisamyTask ");
            try {

                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }
        //*****************************************************************************************
        try {
            scheduleTask("ChangeListViewPersonalizationMigrationTemplate", "ChangeListViewPersonalizationMigrationTask", "ServiceDeskCommon");
        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "Exception while trying to schedule task  Change Listview Personalisation task");
            try {

                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }
        //*****************************************************************************************
        try {
            scheduleTask("PendingApprovalsTemplate", "PendingApprovalsSchedule", "Helpdesk");
        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "Exception while trying to schedule task ---> Pending Approvals task");
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }

        //*****************************************************************************************
        try {
            logger.log(Level.INFO, "Setting mail checker ");
            scheduleTask("MailFetchCheckerTemplate", "MailFetchCheckerSchedule", "ServiceDeskCommon");
        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "Exception while trying to mail checker task ");
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }
        //*****************************************************************************************
        try {
            logger.log(Level.FINE, "Setting recurring holidays");
            scheduleTask("RecurringHolidaysUpdaterTemplate", "RecurringHolidaysUpdaterSchedule", "CommonActivities");

        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "Exception while trying to recurring holidays task " + sde);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }
        // Starts the optional memory-watch thread and installs the JVM-wide uncaught exception
        // handler. Both stay in effect for the rest of the JVM's life.
        scheduleRecoveryMechanism();

        registerErrorHandling();

        try {
            // Stored through HdServiceDeskUtil; a failure here is only logged.
            setServerStartTime(new Long(System.currentTimeMillis()));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding server start up time in GlobalConfig table.", e);
        }

        logger.log(Level.INFO, "Going to resume all the stopped but enabled schedules");

        try {
            logger.log(Level.INFO, "Setting Cleanup schedule");
            // Schedules CleanupTemplate in the CommonActivities pool if no task exists yet.
            // setCleanupSchedule catches its own exceptions.
            setCleanupSchedule(); // Note: Dont Comment
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while trying cleanup  task ", ex);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", ex.getMessage(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }
        try {
            logger.log(Level.INFO, "SLAAuditService : Site24x7 Cleanup schedule");
            // Unlike most blocks here, this one catches any Exception, not only
            // ServiceDeskException, and also prints the stack trace.
            scheduleTask("Site24x7CleanUpScheduleTemplate", "Site24x7CleanUpSchedule", "IntegrationActivities");
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, "SLAAuditService : Exception while executing Site24x7 Cleanup  task " + ex);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", ex.getMessage(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "SLAAuditService : Site24x7 Cleanup schedule : Exception while trying to populateErrorLog");
            }
        }
        try {
            logger.log(Level.INFO, "Setting StatisticsCollection thread");

            scheduleTask("StatisticsCollectionTemplate", "StatisticsCollectionSchedule", "CommonActivities");

        } catch (ServiceDeskException tsce) {
            logger.log(Level.SEVERE, "Exception while starting Template Statistics Collection task " + tsce);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", tsce.getMessage(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }

        //*****************************************************************************************
        try {
            logger.log(Level.FINE, "Setting Change SLA escalation ");

            scheduleTask("ChangeSLAEscalationTemplate", "ChangeSLAEscalationSchedule", "ServiceDeskCommon");

        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "Exception while trying to schedule Change SLA escalation task ");
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }

        //*****************************************************************************************
        try {
            logger.log(Level.INFO, "Setting task escalation ");

            scheduleTask("TaskEscalationTemplate", "TaskEscalationSchedule", "ServiceDeskCommon");

        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "Exception while trying to task escalation task ");
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }

        try {
            logger.log(Level.INFO, "Setting solution escalation ");

            scheduleTask("SolutionEscalationTemplate", "SolutionEscalationSchedule", "ServiceDeskCommon");

        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "Exception while trying to solution escalation task ");
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog in solution escalation task ");
            }
        }

        //*****************************************************************************************
        try {
            logger.log(Level.INFO, "starting SurveySchedule");

            // startSendingMail runs only if scheduling succeeded, since a ServiceDeskException
            // jumps to the first catch. Other exceptions from it reach the second catch, which
            // logs without an error-log entry.
            scheduleTask("SurveyTemplate", "SurveySchedule", "ServiceDeskCommon");
            SurveyUtil.getInstance().startSendingMail();
        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "Exception while trying to SurveySchedule task ");
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unknown Exception while trying to SurveySchedule task ");
        }

        //*****************************************************************************************

        try {
            logger.log(Level.INFO, "Setting timeout for schedules");
            // If the earlier scheduleTask for SLAEscalationTemplate succeeded, setScheduleTimeOut
            // finds that task and only adjusts its Scheduled_Task transaction time.
            setScheduleTimeOut();
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to set time out " + ex);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", ex.getMessage(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }

        //*****************************************************************************************
        try {
            logger.log(Level.INFO, "Setting ACTIVE sessions in AaaAccSession to CLOSED state to show the logged in technicians count");
            // Only a node that LoadbalancerUtil reports as primary closes the stored sessions.
            if (LoadbalancerUtil.getInstance().isPrimary()) {
                closeSessionStatus();
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to close session status " + e);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", "Exception when closing session status - " + e.getMessage(), "");
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog - " + ex.getMessage());
            }
        }

        try {
            checkAndEnableTelephony();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to register telephony - " + e.getMessage());
        }

        try {

            // Queues a one-time EXTERNAL_ACTION_JOB with action initPlugin for service plugin. The
            // job runs later through JobQueue, so this catch only covers queueing.
            JSONObject jobInputJson = new JSONObject();
            jobInputJson.put("EXECUTORTYPE", "external_integration");
            jobInputJson.put("action", "initPlugin");
            jobInputJson.put("service", "plugin");
            JobQueue.addOneTimeJobToQueue(new JobInput(jobInputJson), new JobInputObjectStore(), JobExecutorEnum.EXTERNAL_ACTION_JOB);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to invoke plugin action - " + e.getMessage());
        }

        try {

            // Same as the plugin job, with action initPdf and service pdf. Each job has its own
            // try, so one queueing failure does not block the other.
            JSONObject initpdf = new JSONObject();
            initpdf.put("EXECUTORTYPE", "external_integration");
            initpdf.put("action", "initPdf");
            initpdf.put("service", "pdf");
            JobQueue.addOneTimeJobToQueue(new JobInput(initpdf), new JobInputObjectStore(), JobExecutorEnum.EXTERNAL_ACTION_JOB);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while initalizing " + e.getMessage());
        }

        //Deleting the technician status availability table's data
        try {
            // This primary check uses AELoadbalancerUtil, not the LoadbalancerUtil used for
            // sessions above. deleteTechAvailabilityStatus is given 0.
            if (AELoadbalancerUtil.getInstance().isPrimary()) {
                TechnicianAvailabilityUtil.getInstance().deleteTechAvailabilityStatus(new Long(0));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to delete technicianstatustable.");
        }

        /*******************************************/
        //Notification Realtime
        NotificationConfig.getInstance();
        // A single-thread scheduler runs ExpiredMessagesDeleteThread at once and then at a fixed
        // rate of getExpiryDelMesgThread seconds. The executor is held only in this local
        // variable.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        scheduler.scheduleAtFixedRate(new ExpiredMessagesDeleteThread(), 0, NotificationConfig.getInstance().getExpiryDelMesgThread(), TimeUnit.SECONDS);

        /*******************************************/
        //Dropping the staged chats and abandoned transfer chats
        try {
            // Clears chat state left from the previous run: unpicked and transferred chats are
            // dropped and collaborator chats are finished. An exception stops the remaining calls
            // in this block.
            ChatUtil.getInstance().dropUnpickedChats();
            ChatUtil.getInstance().dropTransferedChats();
            ChatUtil.getInstance().finishCollaboratorsChats();
        } catch (Exception e) {
            e.printStackTrace();
        }
        /*******************************************/

        try {
            // replaceUdfValuesForForm runs only when the Server_StartUp value ISFIRSTLOGIN is
            // exactly true. A null or differently cased value skips it.
            String isFirsLoginFromGC = GlobalConfigUtil.getInstance().getGlobalConfigValue("ISFIRSTLOGIN", "Server_StartUp");
            logger.log(Level.INFO, "isFirsLoginFromGC :::  " + isFirsLoginFromGC);
            if ("true".equals(isFirsLoginFromGC)) {
                replaceUdfValuesForForm();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while replacing  udf names with ids for customization on product startup: {0}", e.getMessage());
            e.printStackTrace();
        }

        //Updating the project dashboard personalized view
        try {
            // All ServerStatus rows are read, but only the first is checked. The dashboard fix
            // runs only when its STATUS is 7.
            SelectQuery sql = new SelectQueryImpl(new Table("ServerStatus"));
            sql.addSelectColumn(Column.getColumn("ServerStatus", "*"));
            DataObject dob = DataAccessUtil.getInstance().get(sql);
            if (dob.containsTable("ServerStatus")) {
                Row row = dob.getFirstRow("ServerStatus");
                int status = (Integer) row.get("STATUS");
                if (status == 7) {
                    updateProjectDashboardPersonalizedView();
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occured while updating project dashboard personalized view");
            e.printStackTrace();
        }

        //error mail password population
        try {
            ErrorMailUtil.getInstance().populateErrorMailPassword();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            logger.log(Level.INFO, "Going to check migration status for RequestConversationMigration");
            // The conversation migration is checked twice in start. This first check acts only
            // while Request_Conversation_Migration/IS_COMPLETED is not true.
            if (!HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Request_Conversation_Migration", "IS_COMPLETED")) {
                logger.log(Level.INFO, "Request Conversation/Notification description Migration started");
                scheduleRequestConversationMigration("RequestConversationMigrationTemplate", "RequestConversationMigration");
            }
        } catch (Exception sde) {
            logger.log(Level.SEVERE, "Exception while trying to migrate data from ConversationDesc to NotificationDesc");
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("RequestConversationMigration", sde.getMessage(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }

        try {
            logger.log(Level.INFO, "Going to check schedule status for ArcApprovalMigration");
            if (!HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("ArcApprovalMigration", "IS_COMPLETED")) {
                //Triggering the ArcApprovalMigration Task
                logger.log(Level.INFO, "ArcApprovalMigration Migration started");
                ResourcesUtil rUtil = ResourcesUtil.getInstance();
                Scheduler sc = ((Scheduler) rUtil.getTaskEngine());
                // forceExecuteTask is called on every start until
                // ArcApprovalMigration/IS_COMPLETED reads true. Failures here are logged at INFO
                // only.
                sc.forceExecuteTask(rUtil.getTaskClassName("ArcApprovalMigrationTemplate"), 10, null, null,  new Integer(-1), null,null);
            } 
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in ArcApprovalMigrationTask", e);
        } 
        try {
            // The build number refresh runs only when getAdmpURL returns a non-null URL.
            String admpURL = AdmpIntegUtil.getInstance().getAdmpURL();
            if (admpURL != null) {
                IntegrationUtil.getInstance().updateADMPBuildNumber();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while updating ADMP build number", e);
        } 
        try {
        	logger.log(Level.INFO, "Going to check migration status for RequestConversationMigration");
            // This second check also fires when RequestUDFMigration is incomplete. If the first
            // block already scheduled the task, checkTaskExists now finds it, and
            // scheduleRequestConversationMigration takes its resume branch instead of scheduling
            // again.
            if(!HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Request_Conversation_Migration", "IS_COMPLETED") || !HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequestUDFMigration", "IS_COMPLETED")){
                logger.log(Level.INFO, "Request Conversation/Notification description Migration started");
                scheduleRequestConversationMigration("RequestConversationMigrationTemplate","RequestConversationMigration");
            }
    	}
    	catch(Exception sde){
        	logger.log(Level.SEVERE, "Exception while trying to migrate data from ConversationDesc to NotificationDesc");
    		try {
    			HdServiceDeskUtil.getInstance().populateErrorLog("RequestConversationMigration", sde.getMessage(), "");
    		} catch (Exception e) {
    			logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
    		}
    	}

        try {
            // The orphan URL-encryption cleanup is started asynchronously on each start until
            // ORPHAN_DELETION_COMPLETED reads true.
            boolean isCompleted = HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequestEncryptionDetails", "ORPHAN_DELETION_COMPLETED");
            logger.log(Level.INFO, "URLEncryptionDetails orphan entries deletion completed ::: {0}", isCompleted);
            if (!isCompleted) {
                logger.log(Level.INFO, "URLEncryptionDetails orphan entries deletion schedule started");
                ResourcesUtil rUtil = ResourcesUtil.getInstance();
                Scheduler sc = ((Scheduler) rUtil.getTaskEngine());
                sc.executeAsynchronously(rUtil.getTaskClassName("RequestOrphanUrlEncryptionEntriesDeletionTemplate"), 10, null, null, -1, null);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while trying to delete orphan entries from URLEncryptionDetails", e);
        }

        /*******************************************/
        try {
            // Worklog history and picklist migrations are scheduled only on a migrated setup. Each
            // method catches its own exceptions, so a failure in the first does not skip the
            // second.
            if (ServiceDeskUtil.getInstance().isMigratedSetup()) {
                migrateWorklogHistory();
                migrateWorklogPickList();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to schedule task Worklog History and Pick-List Migration {0}", e);
        }
        /*******************************************/

        /*******************************************/
        try {
            // updateWorklogShortDescription checks the migrated-setup condition itself and
            // swallows its own exceptions.
            updateWorklogShortDescription();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to schedule task WorklogShortDescUnicodeUpdate", e);
        }
        /*******************************************/

        //Migration Started
        try {
            // The DESC_IMG_MIGRATION/comment value is parsed as a JSON object whose
            // active_completed and archive_completed booleans choose which migrations to schedule.
            // getBoolean throws if a key is absent. Both calls share this try, so an exception in
            // the first skips the second.
            JSONObject descImgMigration = new JSONObject(GlobalConfigUtil.getInstance().getGlobalConfigValue("DESC_IMG_MIGRATION", "comment"));
            if(!descImgMigration.getBoolean("active_completed")) {
                migrateCommentDescImages("CommentDescImgMigration", "CommentDescImgMigrationTemplate");
            }
            if(!descImgMigration.getBoolean("archive_completed")) {
                migrateCommentDescImages("ArcCommentDescImgMigration", "ArcCommentDescImgMigrationTemplate");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to schedule task for comment description image Migration {0}", e);
        }
        //Migration End

        try { 
            // Both calls share one try, so an exception from checkAndHandleZiaAgents skips
            // correctModelUseCaseMapping.
            ZiaBotUtil.checkAndHandleZiaAgents(null, null); 
            PlatformAIUtil.correctModelUseCaseMapping();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while checking and handling Zia agents", ex);
        }
        
        // Note inline image migration
        try {
            ResourcesUtil rUtil = ResourcesUtil.getInstance();
            Scheduler sc = ((Scheduler) rUtil.getTaskEngine());
            // The note inline image migration is force-executed on every start; no completion flag
            // is checked here.
            sc.forceExecuteTask(rUtil.getTaskClassName("NoteInlineImageMigrationTemplate"), 10, null, null,  new Integer(-1), null,null);
        }  catch (Exception e) {
                logger.log(Level.INFO, "Exception while invoking NotesInlineImageMigration Task", e);
            }
        }

    /**
     * Registers the telephony service when it is enabled and loadable. Separately, it queues a
     * startDMS external job when the default telephony service name matches. Exceptions are
     * printed and not rethrown.
     */
    private void checkAndEnableTelephony() throws Exception {
        try {
            Boolean isAvayaJarPresent = IntegrationUtil.getInstance().isAvayaJarPresent();
            String service = IntegrationUtil.getInstance().getTelephonyServiceName();
            // loadTelephony is false only when the configured service is the one named here and
            // its jar is missing. Any other service loads without the jar check.
            Boolean loadTelephony = !("Avaya".equals(service)) || isAvayaJarPresent;
            if (IntegrationUtil.getInstance().isServiceEnabled("Telephony") && (loadTelephony)) {
                TelephonyUtil.getInstance().registerService();
            }
            // This check reads getDefaultTelephonyServiceName, not the configured name above, and
            // does not depend on whether registration happened.
            if ("ZohoTelephony".equals(IntegrationUtil.getInstance().getDefaultTelephonyServiceName())) {
                logger.log(Level.INFO, "Starting DMS from SLA Services in Job");
                JSONObject dmsjob = new JSONObject();
                dmsjob.put("EXECUTORTYPE", "external_integration");
                dmsjob.put("service", "zohotelephony");
                dmsjob.put("action", "startDMS");
                JobQueue.addOneTimeJobToQueue(new JobInput(dmsjob), new JobInputObjectStore(), JobExecutorEnum.EXTERNAL_ACTION_JOB);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * One bulk update marks every ACTIVE AaaAccSession row as CLOSED, so sessions from before the
     * restart stop counting as logged in. No rows are read first.
     */
    private void closeSessionStatus() throws Exception {
        Criteria cr = new Criteria(Column.getColumn("AaaAccSession", "STATUS"), "ACTIVE", 0, false);
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("AaaAccSession");
        updateQuery.setCriteria(cr);
        updateQuery.setUpdateColumn("STATUS", "CLOSED");
        logger.log(Level.INFO, "Update query to close session info " + updateQuery);
        DataAccessUtil.getInstance().update(updateQuery);
    }

    /**
     * Only logs. Nothing that start() began is undone here: the notification executor, the
     * memory-watch thread and the default handler all stay in place.
     */
    public void stop() {
        logger.log(Level.INFO, "Inside stopService");
    }

    /**
     * Shuts the server down when the license does not fit the AWS
     * Pay-as-you-go instance type.
     *
     * @param d : unused
     */
    public void create(DataObject d) throws Exception {
        logger.log(Level.INFO, "Inside createService");
        // licenseMsg is set by either mismatch: a license carrying HostedType on an instance that
        // is not pay-as-you-go, or a pay-as-you-go instance whose license lacks HostedType. An
        // empty message means the license fits.
        try {
        	 String licenseMsg="";
             if(!ServiceDeskUtil.getInstance().isAwsPAYGInstance() && ServiceDeskUtil.getInstance().getLicenseProperties().containsKey("HostedType")) {
             	licenseMsg="AWS Pay-as-you-go license applicable only for AWS PAYG Instance.";
             	}
              if(ServiceDeskUtil.getInstance().isAwsPAYGInstance() && !ServiceDeskUtil.getInstance().getLicenseProperties().containsKey("HostedType")) {
              	licenseMsg="AWS Pay-as-you-go license is required, hence server cannot be started.";
              }
            if (!"".equals(licenseMsg)) {
            	try {
    		        ServiceDeskUtil.getInstance().populateStartupFailure("SERVER SHUTDOWN - "+licenseMsg);
    		        }catch(Exception e) {
    		        	logger.log(Level.INFO, "Error while writing startupfailure file");
    		        }
            	// Shutdown is invoked after the failure is recorded. The IllegalStateException
            	// thrown next is caught by the catch below, so create returns normally and only
            	// logs it.
            	LicenseExpire.getInstance().invokeShutDown();
                 throw new java.lang.IllegalStateException();
            }
        }
        catch(Exception err) {
        	logger.log(Level.SEVERE, "Exception is getting while checking the AWS-PAYG");
        	err.printStackTrace();
        }
    }

    public void destroy() {
        logger.log(Level.INFO, "Inside destoryService");
    }

    /**
     * For scheduling the various scheduled actions
     *
     * @param templateName TaskTemplate name
     */
    private void scheduleTask(String templateName, String scheduleName, String threadPool) throws ServiceDeskException {
        try {

            // Existence is checked by template name only. An already scheduled template is left
            // alone and its schedule is not reapplied, which keeps repeated starts from adding
            // duplicate tasks.
            boolean taskExists = checkTaskExists(templateName);

            if (!taskExists) {
                logger.log(Level.INFO, "Going to schedule template : {0} with schedule name : {1}", new Object[]{templateName, scheduleName});

                // A blank Task_Input row, with no values set, is passed as the task input.
                DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
                Row taskInputRow = new Row("Task_Input");
                spTaskInput.addRow(taskInputRow);

                logger.log(Level.FINE, "Task Input added : " + spTaskInput);

                // A null pool falls back to Helpdesk; every caller in this class passes a non-null
                // pool.
                threadPool = threadPool != null ? threadPool : "Helpdesk";
                Scheduler weSC = (Scheduler) ResourcesUtil.getInstance().getTaskEngine();
                logger.log(Level.INFO, "Going to invoke schedule task : ");
                // updatePeriodicSchedule runs first, so if it throws, no task is scheduled.
                ServiceDeskUtil.getInstance().updatePeriodicSchedule(scheduleName);
                spTaskInput = weSC.scheduleTask(scheduleName, templateName, spTaskInput, 2, 500, -1, threadPool);

                logger.log(Level.FINE, "Task added : " + spTaskInput);
            }
        } catch (Exception dae) {
            logger.log(Level.SEVERE, "Exception while trying to schedule " + scheduleName);
            // Every failure, including one from checkTaskExists, becomes a ServiceDeskException
            // with error code 18005 and the original exception as its cause. That is the type
            // start() catches for most schedules.
            ServiceDeskException sde = new ServiceDeskException("Exception while trying to schedule " + scheduleName + ". " + templateName + " will not happen in the system.", dae);
            sde.setErrorCode(18005);
            throw sde;
        }
    }

    /**
     * Returns true only when TaskEngine_Task has a row named taskName that joins to a Task_Input
     * row with a non-null TASK_ID. A registered template with no Task_Input row gives false, so
     * callers schedule it. Only the first joined value is examined.
     */
    private boolean checkTaskExists(String taskName) throws Exception {
        boolean exists = false;
        Criteria c = null;
        logger.log(Level.INFO, "Checking Task " + taskName);
        try {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TaskEngine_Task"));
            sq.addSelectColumn(Column.getColumn("TaskEngine_Task", "*"));
            sq.addSelectColumn(Column.getColumn("Task_Input", "*"));
            c = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName,
                    0);
            sq.setCriteria(c);
            String[] column1 = {"TASK_ID"};
            String[] column2 = {"TASK_ID"};
            Join j1 = new Join("TaskEngine_Task", "Task_Input",
                    column1,
                    column2,
                    2);
            sq.addJoin(j1);

            DataObject doObject = DataAccessUtil.getInstance().get(sq);
            if (!doObject.isEmpty()) {
                Long wfID = (Long) doObject.getFirstValue("Task_Input", "TASK_ID");
                if (wfID != null) {
                    exists = true;
                    logger.log(Level.INFO, "Task for " + taskName + " exists already ");
                }
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while trying to check whether task " + taskName + " has been scheduled already.", e);
            // On a query failure, the error is recorded and a delete is tried with the TASK_NAME
            // criteria c, to remove the entry for that template. A failure of that cleanup is
            // ignored, and the original exception is rethrown.
            try {
                logger.log(Level.INFO, "Going to remove the TASKENGINE_TASK entry");
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e.getMessage(), "");
                ResourcesUtil.getInstance().delete(c);
            } catch (Exception se) {
                logger.log(Level.FINE, "Exception while trying to delete the task scheduled for " + taskName, se);
            }
            throw e;
        }
        return exists;
    }

    /**
     * Keeps the timezone entity in step with the JVM's zone list, then fills NAME for
     * TimeZoneDefinition rows that lack one. Each id from TimeZone.getAvailableIDs is looked up by
     * timezone_code through the API. A single match is updated only when its display name or raw
     * offset differs or its name is null; any other result count leads to an add. Each zone has
     * its own try, so a failure is logged and the loop continues.
     */
    private void checkTimeZoneEntry() {
        TimeZone defaultZone = TimeZone.getDefault();
        String zoneId = defaultZone.getID();
        logger.log(Level.INFO, "**************************************************");
        logger.log(Level.INFO, "Default Time Zone : " + zoneId);
        try {
            String[] timeZoneIds = TimeZone.getAvailableIDs();
            for (int i = 0; i < timeZoneIds.length; i++) {
                String tzId = timeZoneIds[i];
                TimeZone tz = TimeZone.getTimeZone(tzId);
                JSONObject list_info = new JSONObject();
                JSONObject search_criteria = new JSONObject();
                search_criteria.put("field", "timezone_code");
                search_criteria.put("value", tzId);
                search_criteria.put("condition", "is");
                list_info.put("search_criteria", search_criteria);
                JSONArray result = SDPAPIUtil.getJSONArrayForEntity("timezone", list_info, null, true, true);
                // The add case starts from an empty JSONObject, so the fields put below make up
                // the whole new record.
                JSONObject timeZone = result.length() == 1 ? result.getJSONObject(0) : new JSONObject();
                APIRequest apiRequest = null;
                try {
                    Long systemUserID = ServiceDeskUtil.getInstance().getSystemUser();
                    // Zones that use daylight saving get a trailing asterisk, so the stored
                    // display name changes if a zone's daylight-saving use changes.
                    String displayName = tz.useDaylightTime() ? tz.getDisplayName() + "*" : tz.getDisplayName();
                    if (result.length() == 1) {
                        boolean isDiff = false;
                        if (!timeZone.getString("display_name").equals(displayName)) {
                        timeZone.put("display_name", displayName);
                        isDiff = true;
                    }
                        // gmt_offset is compared with the raw offset in milliseconds, which leaves
                        // out daylight saving.
                        if (timeZone.getInt("gmt_offset") != tz.getRawOffset()) {
                        timeZone.put("gmt_offset", tz.getRawOffset());
                    	isDiff = true;
                    }
                        if (isDiff || timeZone.isNull("name")) {
                    // id is removed from the payload before the update and passed separately as
                    // the record id.
                    Long id = timeZone.getLong("id");
                            timeZone.remove("id");
                    int offset = tz.getRawOffset();
                            // The offset is formatted as hours and minutes from absolute values,
                            // with the sign added after. Example: 19800000 ms gives
                            // 19800000/3600000 = 5 and (19800000/60000) % 60 = 330 % 60 = 30, so
                            // (GMT+05:30). For -12600000 ms, the hour is -3 and -210 % 60 = -30,
                            // and the absolute values give (GMT-03:30).
                            String gmtString = String.format("%02d:%02d", Math.abs(offset / (60 * 60 * 1000)), Math.abs((offset / (60 * 1000)) % 60));
                        gmtString = "(GMT" + ((offset >= 0) ? "+" : "-") + gmtString + ") ";
                        // The stored name has the form (GMT sign hh:mm), then the display name,
                        // then the zone id in parentheses.
                        timeZone.put("name", gmtString + displayName + " (" + tzId + ")");
                            apiRequest = SDPAPIUtil.invokeAPICall("timezone", id, EntityOperation.UPDATE, timeZone, null, null, false, systemUserID, false, null);
                }
                    } else {
                int offset = tz.getRawOffset();
                        String gmtString = String.format("%02d:%02d", Math.abs(offset / (60 * 60 * 1000)), Math.abs((offset / (60 * 1000)) % 60));
                        gmtString = "(GMT" + ((offset >= 0) ? "+" : "-") + gmtString + ") ";
                        timeZone.put("name", gmtString + displayName + " (" + tzId + ")");
                        timeZone.put("display_name", displayName);
                        timeZone.put("gmt_offset", offset);
                        timeZone.put("timezone_code", tzId);
                        apiRequest = SDPAPIUtil.invokeAPICall("timezone", null, EntityOperation.ADD, timeZone, null, null, true, systemUserID, false, null);
            }
                } catch (Exception e) {
                    try {
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "TimeZone", "TimeZone add/update population Exception: " + e.getMessage(), "", 1, 1);
                    } catch (Exception ee) {
                        logger.log(Level.SEVERE, "Exception in TimeZone update");
                        ee.printStackTrace();
                    }
                    e.printStackTrace();
                    logger.log(Level.INFO, "Exception in checkingTimeZoneEntry : " + e.getMessage());
                } finally {
                    // This runs in finally, so response messages are checked even after a later
                    // exception, as long as the API call returned. Each message whose final status
                    // is not SUCCESS writes a system log entry naming the zone id.
                    if (apiRequest != null) {
                        List<EntityMessages> responseMsgs = apiRequest.er.getMessages();
                        for (EntityMessages msg : responseMsgs) {
                            if (MessageType.SUCCESS != msg.getFinalStatus()) {
                                String exception = "Exception in internalAPI call:, tzId: " + tzId;
                                logger.log(Level.SEVERE, exception);
                                try {
                                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "TimeZone", exception, "", 1, 1);
                                } catch (Exception ee) {
                                    logger.log(Level.SEVERE, "Exception in TimeZone update");
                                    ee.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }

          //Update name in Timezonedefine table if its null
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TimeZoneDefinition"));
            sql.addSelectColumn(Column.getColumn("TimeZoneDefinition", "*"));
            // Rows with a null NAME are selected and given the same GMT-prefixed name, built from
            // TIMEZONECODE, in one update. An unknown code makes TimeZone.getTimeZone return GMT,
            // which gives (GMT+00:00).
            sql.setCriteria(new Criteria(Column.getColumn("TimeZoneDefinition", "NAME"), null, 0));
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            if (!dataObject.isEmpty()) {
                logger.log(Level.INFO, "Going to update the name column in TIMEZONEDEFINITION table for all the entries where name is null.");
                Iterator<Row> rows = dataObject.getRows("TimeZoneDefinition");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    String tzId = (String) row.get("TIMEZONECODE");
                    TimeZone tz = TimeZone.getTimeZone(tzId);
                    int offset = tz.getRawOffset();
                    String gmtString = String.format("%02d:%02d", Math.abs(offset / (60 * 60 * 1000)), Math.abs((offset / (60 * 1000)) % 60));
                    gmtString = "(GMT" + ((offset >= 0) ? "+" : "-") + gmtString + ") ";
                    String displayName = tz.useDaylightTime() ? tz.getDisplayName() + "*" : tz.getDisplayName();
                    String name = gmtString + displayName + " (" + tzId + ")";
                    row.set("NAME", name);
                    dataObject.updateRow(row);
                }

                DataAccessUtil.getInstance().update(dataObject);
                logger.log(Level.INFO, "Updated the name column in TIMEZONEDEFINITION table for all the entries where name is null.");
            }
        } catch (Exception ex) {
            // Failures outside the per-zone try, such as in the NAME fill, go to the system log
            // and the console, and the method still returns normally.
            try {
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "TimeZone", "TimeZone add/update population Exception: " + ex.getMessage(), "", 1, 1);
            } catch (Exception ee) {
                logger.log(Level.SEVERE, "Exception in TimeZone update");
                ee.printStackTrace();
            }
            ex.printStackTrace();
            logger.log(Level.INFO, "Exception in checkingTimeZoneEntry : " + ex.getMessage());
        }
        logger.log(Level.INFO, "**************************************************");
    }

    /**
     * Starts a memory-watch thread only when the system property sdp.java.gc equals true, ignoring
     * case. Every 300000 ms (five minutes) it logs memory in MB, dividing bytes by 1,000,000. It
     * calls System.gc() when free memory is below a limit while memory in use exceeds it, or when
     * max and total differ by less than 250 MB. The loop ends only on an exception, such as an
     * interrupt during sleep.
     */
    private void scheduleRecoveryMechanism() {

        String toDoGC = System.getProperty("sdp.java.gc");
        if (toDoGC != null && toDoGC.equalsIgnoreCase("true")) {

            //Periodic GC operation Starts
            Thread cleanThem = new Thread() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            double total = Runtime.getRuntime().totalMemory() / (1000 * 1000.0);
                            double free = Runtime.getRuntime().freeMemory() / (1000 * 1000.0);
                            double inUse = total - free;
                            double max = Runtime.getRuntime().maxMemory() / (1000 * 1000.0);
                            logger.log(Level.INFO, "Total Memory - Currently Acquired --> " + total + "MB");
                            logger.log(Level.INFO, "Free Memory Available - Based on Currently Acquired --> " + free + "MB");
                            logger.log(Level.INFO, "The JVM - Memory Consumption Details ::::: \n Total Memory In Use --> ( Total - Free ) " + inUse + "MB");
                            logger.log(Level.INFO, "Max Memory To Attempt --> " + max + "MB");

                            double limit;
                            // The limit is 1000 MB when max exceeds 2000 MB, otherwise 500.
                            // Example: max 4000, total 3000 and free 800 give inUse 2200; free <
                            // 1000 and inUse > 1000, so GC runs. With max 4000 and total 3800, max
                            // - total = 200 < 250 triggers GC whatever free is.
                            if (max > 2000) {
                                limit = 1000;
                            } else {
                                limit = 500;
                            }
                            if ((free < limit && inUse > limit) || (max - total < 250)) {
                                System.gc();
                                logger.log(Level.SEVERE, "GC Done <> <> <> <> <> <> <> <> <> <>  ");
                            }
                            Thread.sleep(300000);
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while GC operation " + e.getMessage());
                    }
                }
            };
            // Priority 10 equals Thread.MAX_PRIORITY.
            cleanThem.setPriority(10);
            cleanThem.start();
            //Periodic GC operation Ends
        }
    }

    /**
     * Replaces the JVM-wide default handler, so it applies to every thread that has no handler of
     * its own.
     */
    private void registerErrorHandling() {
        ErrorHandler errHandler = new ErrorHandler();
        Thread.setDefaultUncaughtExceptionHandler(errHandler);
    }

    private void setServerStartTime(Long startTime) throws Exception {
        HdServiceDeskUtil.getInstance().setServerStartTime(startTime);
    }

    /**
     * Reports threads that die from an uncaught throwable. The first OutOfMemoryError also prints
     * a low-memory line and the SDPCrash-OutOfMemoryError marker through ConsoleOut, then sets
     * crashed. Later ones print only the generic exit line, which every throwable gets.
     */
    class ErrorHandler implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(final Thread th, final Throwable err) {
            if ((err instanceof java.lang.OutOfMemoryError) && (!crashed)) {
                System.err.println("Low Memory detected: Thread: " + th + " Exception:: " + err);
                ConsoleOut.println("SDPCrash-OutOfMemoryError");
                crashed = true;
            }

            System.err.println("Thread " + th + " exited unexpectedly." + err);
        }

    }

    /**
     * Re-arms the conversation migration unless it is reported complete. The Task_Input rows tied
     * to ConversationMigrationSchedule are deleted by its SCHEDULE_ID, which taskId holds, and
     * setConversationSchedule then resumes the template. If no Schedule row exists, nothing is
     * deleted and the resume still runs.
     */
    public void enableConversationMigrationSchedule() throws Exception {
        if (ConversationUtil.getInstance().isConversationMigrationCompleted()) {
            logger.log(Level.INFO, "Conversation migration is already completed hence not enabling the schedule again..");
            return;
        }
        logger.log(Level.INFO, "Going to schedule the conversation migration task");

        Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "ConversationMigrationSchedule", 0);
        Long taskId = (Long) DBUtilities.getInstance().getResultObject("Schedule", c, "SCHEDULE_ID");
        if (taskId != null) {
            c = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), taskId, 0);
            ResourcesUtil.getInstance().delete(c);
        }
        setConversationSchedule("ConversationMigrationTemplate");
    }

    private void setConversationSchedule(String template) throws Exception {
        // The interval defaults to 12 and is replaced by the cached GlobalConfig value
        // CONVERSATION_MIGRATION/WE_MIGRATION_SLEEP_TIME when present. Example: a value of 6
        // resumes the template with 6 and Hours. Non-numeric text makes Long.parseLong throw, and
        // nothing is resumed.
        Long scheduleTime = new Long(12);

        DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria migCategoryCiteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "CONVERSATION_MIGRATION", 0);
        Criteria migParameterCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "WE_MIGRATION_SLEEP_TIME", 0);
        if (!globalConfigDO.isEmpty()) {
            Row globalConfigRow = ((DataObject) globalConfigDO).getRow("GlobalConfig", migCategoryCiteria.and(migParameterCriteria));
            if (globalConfigRow != null) {
                scheduleTime = Long.parseLong((String) globalConfigRow.get("PARAMVALUE"));
            }
        }
        AdminUtil.getInstance().resumeTask(template, scheduleTime, "Hours");
    }

    /**
     * Works like scheduleTask with fixed names and the CommonActivities pool, but without the
     * updatePeriodicSchedule step. Any exception, including one from checkTaskExists, is printed
     * and logged and not rethrown.
     */
    private void setCleanupSchedule() {
        Scheduler weSC = null;
        try {

            boolean taskExists = checkTaskExists("CleanupTemplate");

            if (!taskExists) {
                logger.log(Level.INFO, "----->>>>> Going to schedule cleanup task");

                DataObject spTaskInput = ((ResourcesUtil) ResourcesUtil.getInstance()).constructDataObject();
                Row taskInputRow = new Row("Task_Input");
                spTaskInput.addRow(taskInputRow);

                logger.log(Level.INFO, "----->>>>> Task Input added : {0}", spTaskInput);

                new InitialContext();
                weSC = (Scheduler) ResourcesUtil.getInstance().getTaskEngine();
                logger.log(Level.INFO, "----->>>>> Going to schedule cleanup schedule task : ");

                spTaskInput = weSC.scheduleTask("CleanupSchedule", "CleanupTemplate", spTaskInput, 2, 500, -1, "CommonActivities");

                logger.log(Level.INFO, "----->>>>> Task added : {0}", spTaskInput);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to schedule cleanuptask!!!");
        }
    }

    /**
     * For four templates, makes sure a task exists, then sets the TRANSACTION_TIME of its
     * Scheduled_Task row, but only while that row still holds -1. Missing SLA escalation and
     * request aging tasks are scheduled here, and CleanupAudit goes to the AssetNotification pool.
     * WoToCITemplate has no schedule call, so only an existing task is adjusted. The whole loop
     * shares one try, so an exception stops the remaining templates.
     */
    private void setScheduleTimeOut() {
        Scheduler weSC = null;
        try {
            // The initial capacity of 3 is only a hint; the list grows to hold all four names.
            ArrayList tmplArray = new ArrayList(3);
            tmplArray.add("SLAEscalationTemplate");
            tmplArray.add("RequestAgingTemplate");
            tmplArray.add("CleanupAudit");
            tmplArray.add("WoToCITemplate");

            for (int i = 0; i < tmplArray.size(); i++) {

                String tmplName = (String) tmplArray.get(i);

                boolean taskExists = checkTaskExists(tmplName);

                Long sid = null;

                if (!taskExists) {
                    logger.log(Level.INFO, "----->>>>> Going to add {0}", tmplName);

                    DataObject spTaskInput = ((ResourcesUtil) ResourcesUtil.getInstance()).constructDataObject();
                    Row taskInputRow = new Row("Task_Input");
                    spTaskInput.addRow(taskInputRow);

                    logger.log(Level.INFO, "----->>>>> Task Input added : {0}", spTaskInput);

                    new InitialContext();
                    weSC = (Scheduler) ResourcesUtil.getInstance().getTaskEngine();
                    if (tmplName != null && ("SLAEscalationTemplate".equals(tmplName) || "RequestAgingTemplate".equals(tmplName))) {
                        String threadPool = "SLAEscalationTemplate".equals(tmplName) ? "ServiceDeskCommon" : "CommonActivities";
                        logger.log(Level.INFO, "----->>>>> Going to schedule {0} task", tmplName);
                        if ("SLAEscalationTemplate".equals(tmplName)) {
                            // A missing SLAEscalationSchedule row is only recorded in the error
                            // log; scheduling is still tried.
                            if (!SLAEscalation.getInstance().checkIfScheduleExists("SLAEscalationSchedule")) {
                                ServiceDeskUtil.getInstance().populateErrorLog("SLA Escalation", "Entry in Schedule table is missing. Kindly contact support.", "Entry in Schedule table is missing for SLAEscalationSchedule");
                            }
                            // If TaskEngine_Task has no row for the template, one is added with an
                            // id from getGenValueFromUVHTable and the task class name, so the
                            // scheduleTask call below has a task row to use.
                            if (!SLAEscalation.getInstance().checkIfTaskExistsInTaskEngine_Task(tmplName)) {
                                Long taskID = SLAEscalation.getInstance().getGenValueFromUVHTable("TaskEngine_Task:task_id:SLAEscalationTemplate");
                                SLAEscalation.getInstance().addTaskEngine_TaskRow(taskID, tmplName, "com.adventnet.servicedesk.helpdesk.sla.task.SLAEscalationTask");
                            }
                            // SLA escalation passes 3600 where the other calls pass -1 and uses
                            // the ServiceDeskCommon pool. Request aging uses CommonActivities.
                            weSC.scheduleTask("SLAEscalationSchedule", "SLAEscalationTemplate", spTaskInput, 2, 500, 3600, threadPool);
                        } else {
                            weSC.scheduleTask("RequestAgingSchedule", "RequestAgingTemplate", spTaskInput, 2, 500, -1, threadPool);
                        }
                    } else if (tmplName != null && "CleanupAudit".equals(tmplName)) {
                        logger.log(Level.INFO, "----->>>>> Going to schedule {0} task", tmplName);
                        weSC.scheduleTask("CleanupAuditSchedule", "CleanupAudit", spTaskInput, 2, 500, -1, "AssetNotification");
                    }

                    logger.log(Level.INFO, "----->>>>> Task added : {0}", spTaskInput);

                    // For a newly built input, the schedule id is read from the returned
                    // Task_Input row. For an existing task, getScheduleId looks it up and returns
                    // null on any error.
                    sid = (Long) spTaskInput.getFirstRow("Task_Input").get("SCHEDULE_ID");
                } else {
                    sid = getScheduleId(tmplName);
                }

                if (sid != null) {
                    // Matching on TRANSACTION_TIME -1 makes the change one-off: once a row is set
                    // to 3600 or 7200, later starts no longer find it. Example: an existing
                    // WoToCITemplate row holding -1 becomes 7200. RequestAging and CleanupAudit
                    // get -1 written back, so they stay as they were.
                    Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), sid, 0);
                    c = c.and(new Criteria(Column.getColumn("Scheduled_Task", "TRANSACTION_TIME"), new Integer(-1), 0));
                    DataObject dobj = DataAccessUtil.getInstance().get("Scheduled_Task", c);
                    logger.log(Level.INFO, " Scheduled task is = {0}", dobj);
                    if (!dobj.isEmpty()) {
                        // getRow returns the first matching row; if several Scheduled_Task rows
                        // match, only that one is changed.
                        Row row = dobj.getRow("Scheduled_Task");
                        if (tmplName != null && "SLAEscalationTemplate".equals(tmplName)) {
                            row.set("TRANSACTION_TIME", new Integer(3600));
                        } else if (tmplName != null && "RequestAgingTemplate".equals(tmplName)) {
                            row.set("TRANSACTION_TIME", -1);
                        } else if (tmplName != null && "WoToCITemplate".equals(tmplName)) {
                            row.set("TRANSACTION_TIME", new Integer(7200));
                        } else if (tmplName != null && "CleanupAudit".equals(tmplName)) {
                            row.set("TRANSACTION_TIME", -1);
                        } else {
                            row.set("TRANSACTION_TIME", new Integer(1800));
                        }

                        dobj.updateRow(row);
                        ResourcesUtil.getInstance().update(dobj);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to set timout!!!");
        }
    }

    /**
     * Uses the same TaskEngine_Task to Task_Input join as checkTaskExists and returns the first
     * SCHEDULE_ID. It returns null for no rows, for a null id, and for any exception; unlike
     * checkTaskExists, it does not clean up or rethrow.
     */
    private Long getScheduleId(String taskName) throws Exception {
        Criteria c = null;
        logger.log(Level.INFO, "Checking Task {0}", taskName);
        try {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TaskEngine_Task"));
            sq.addSelectColumn(Column.getColumn("TaskEngine_Task", "*"));
            sq.addSelectColumn(Column.getColumn("Task_Input", "*"));
            c = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName,
                    0);
            sq.setCriteria(c);
            String[] column1 = {"TASK_ID"};
            String[] column2 = {"TASK_ID"};
            Join j1 = new Join("TaskEngine_Task", "Task_Input",
                    column1,
                    column2,
                    2);
            sq.addJoin(j1);

            DataObject doObject = DataAccessUtil.getInstance().get(sq);
            if (doObject.isEmpty()) {
                return null;
            }
            Long scID = (Long) doObject.getFirstValue("Task_Input", "SCHEDULE_ID");
            if (scID == null) {
                return null;
            } else {
                logger.log(Level.INFO, "Schedule id is: {0}", scID);
                return scID;
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "Exception while getting the task's schedule id.", e);
            return null;
        }
    }
    
    /**
     * Rewrites udf_ field references in form customizations to dynamic field names. The
     * ColumnAliases rows selected by TABLENAME with Request_ are loaded once and used as a lookup
     * table. Each matched Form_Customizer row gets a new FIELD_NAME when the lookup returns a name
     * containing udf_, and its template name is collected. The CUSTOM_JSON of those templates is
     * then rewritten through replaceUDF.
     */
    private void replaceUdfValuesForForm() throws Exception {
        logger.log(Level.INFO, "Inside replaceUdfValuesForForm");
        Criteria crit = new Criteria( new Column("ColumnAliases", "TABLENAME" ), "Request_", 20);
        DataObject udfDO = DataAccessUtil.getInstance().get("ColumnAliases", crit);
        logger.log(Level.FINE, "udfDO :::::::: {0}", udfDO);
        crit = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), "udf_", 10);
        crit = crit.and(new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), "WorkOrder_", 10));
        DataObject fcDO = DataAccessUtil.getInstance().get("Form_Customizer", crit);
        ArrayList arr = new ArrayList();
        if(!fcDO.isEmpty()) {
            Iterator it = fcDO.getRows("Form_Customizer");
            while(it.hasNext()) {
                Row r = (Row)it.next();
                String field_name = (String)r.get("FIELD_NAME");
                // substring(4) drops the four-character udf_ prefix, so udf_Location looks up the
                // alias Location. A null result leaves the row untouched.
                field_name = getUDFIDAsString(udfDO, field_name.substring(4));
                if(field_name != null && field_name.indexOf("udf_") >= 0) {
                logger.log(Level.INFO, "updated field_name :::::::: {0}", field_name);
                r.set("FIELD_NAME", field_name);
                fcDO.updateRow(r);
                String form_name = (String)r.get("FORM_NAME");
                    // substring(10) drops the first ten characters, the length of WorkOrder_.
                    // Example: WorkOrder_Default gives Default, matched later against
                    // TEMPLATENAME.
                    form_name = form_name.substring(10);
                if(!arr.contains(form_name)) {
                    arr.add(form_name);
                }
            }
            }
            DataAccessUtil.getInstance().update(fcDO);
        }
        logger.log(Level.INFO, "Template names arr to be changed :::::::: {0}", arr);
        // Only templates whose forms had a field renamed are revisited. All of them are fetched in
        // one query joined with Template_Customization.
        if(arr.size() > 0) {
            SelectQueryImpl sq = new SelectQueryImpl(new Table("RequestTemplate_List"));
            crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), arr.toArray(), 8);
            sq.setCriteria(crit);
            Join j1 = new Join("RequestTemplate_List", "Template_Customization",
                    new String[]{"TEMPLATEID"},
                    new String[]{"TEMPLATEID"},
                    1);
            sq.addJoin(j1);
            sq.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
            sq.addSelectColumn(Column.getColumn("Template_Customization", "*"));
            DataObject rtlDO = DataAccessUtil.getInstance().get(sq);
            if(!rtlDO.isEmpty()) {
                Iterator it = rtlDO.getRows("Template_Customization");
                while(it.hasNext()) {
                    Row r = (Row)it.next();
                    String json = (String)r.get("CUSTOM_JSON");
                    r.set("CUSTOM_JSON", replaceUDF(json, udfDO));
                    rtlDO.updateRow(r);
                }
                DataAccessUtil.getInstance().update(rtlDO);
            }
        }
    }
    
    /**
     * Looks up field_name by ALIASNAME in the preloaded ColumnAliases rows, with no database call.
     * It builds the dynamic name from that row's FIELD_TYPE and COLUMNALIASESID through
     * WOTemplateUtil, and returns null when no alias matches.
     */
    private String getUDFIDAsString(DataObject udfDO, String field_name) throws Exception {
        logger.log(Level.INFO, "field_name in  getUDFIDAsString :::::::: {0}", field_name);
        Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), field_name, 0, false);
        Row r = udfDO.getRow("ColumnAliases", crit);
        if(r != null)
        {
            String fname = WOTemplateUtil.getInstance().getDynamicFieldName((String)r.get("FIELD_TYPE"), (Long)r.get("COLUMNALIASESID"));
            return fname;
        }
        return null;
    }
    
    /**
     * Scans the unchanged copy json2 for each udf_ token up to the next double quote. In json it
     * replaces the token plus quote with the resolved name plus quote, so every occurrence of that
     * token is rewritten at once. Scanning json2 keeps the indexes stable while json changes.
     * Unresolved tokens stay as they are. Each udf_ must be followed somewhere by a quote, or
     * substring receives -1 and throws.
     */
    private String replaceUDF(String json, DataObject udfDO) throws Exception {
        String json2 = json;
        int i = json2.indexOf("udf_");
        while(i >= 0) {
            String str = json2.substring(i, json2.indexOf("\"", i));//Getting only the udf_
            String udfId = getUDFIDAsString(udfDO, str.substring(4));//removing udf_ then passing the value to replace it
            if(udfId != null) {
                json = json.replace(str + "\"", udfId + "\"");
            }
            // The search resumes four characters past the current hit, just after the udf_ prefix.
            i = json2.indexOf("udf_", i+4);
        }
        return json;
    }
    
    //Removes the Project Dashboard view from the personalized dashboard of users who don't have access to the project tab
    private void updateProjectDashboardPersonalizedView() throws Exception
    {
        // Both maps are keyed by account id and filled only for accounts whose view list contains
        // ProjectHome: the first holds the editable view list, the second the saved query id.
        Map<Long,List> userSelectViewsMap = new HashMap<Long,List>(); //<accountID,USER-SELECTED-VIEWS>

        Map<Long,Long> userQueryMap = new HashMap<Long,Long>();  //<accountID,queryID>

        //fetching USER-SELECTED-VIEWS from ACUserPreference
        SelectQueryImpl userPrefQuery = new SelectQueryImpl(new Table("ACUserPreference"));
        userPrefQuery.addSelectColumn(Column.getColumn("ACUserPreference", "*"));
        userPrefQuery.setCriteria(new Criteria(Column.getColumn("ACUserPreference", "PREFNAME"), "DASHBOARD-USER-SELECTEDVIEWS", 2));
        DataObject dob = DataAccessUtil.getInstance().get(userPrefQuery);
        Iterator itr = dob.getRows("ACUserPreference");

        while(itr.hasNext()){
            Row row = (Row) itr.next();
            Long accountID = (Long)row.get("ACCOUNT_ID");
            // VALUE holds a query id as text. Long.valueOf throws NumberFormatException on
            // non-numeric text, which ends the whole method. It never returns null, so the null
            // check matters only for accountID.
            Long queryID = Long.valueOf((String)row.get("VALUE"));
            if(queryID!=null && accountID!=null)
            {
                List userSelectedViews = Collections.EMPTY_LIST;
                SelectQuery select=QueryUtil.getSelectQuery(queryID);                        
                Criteria crit = select.getCriteria();
                // The view list is recovered only from a saved query whose criteria is a single
                // condition, with no left or right parts, comparator 8 and an array value. Any
                // other shape leaves the list empty, and the account is skipped.
                if(crit != null && crit.getLeftCriteria() == null && crit.getRightCriteria() == null && crit.getComparator() == 8){
                    Object valObj = crit.getValue();
                    if(valObj instanceof Object[]){
                        // Copied into an ArrayList because Arrays.asList is fixed-size and remove
                        // is called on the list later.
                        userSelectedViews = new ArrayList<>(Arrays.asList((Object[])valObj));
                    }
                }
                if(!userSelectedViews.isEmpty()&& userSelectedViews.contains("ProjectHome"))
                {
                    userSelectViewsMap.put(accountID, userSelectedViews);
                    userQueryMap.put(accountID, queryID);
                }
            }
        }

        if(!userSelectViewsMap.isEmpty() && !userQueryMap.isEmpty())
        {
            Set<Long> accountIDs = userSelectViewsMap.keySet();
            SelectQueryImpl userQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
            Join join = new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" },new String[] { "LOGIN_ID" }, 1);
            userQuery.addJoin(join);
            userQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            userQuery.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
            userQuery.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
            userQuery.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
            // All kept accounts are fetched in one query joined with AaaLogin. Each user id is
            // then found inside that DataObject by LOGIN_ID.
            Criteria criteria = new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), accountIDs.toArray(new Long[accountIDs.size()]), 8);
            userQuery.setCriteria(criteria);
            DataObject userAccDO = DataAccessUtil.getInstance().get(userQuery);
            Iterator itr1 = userAccDO.getRows("AaaAccount");
            while(itr1.hasNext())
            {
                Row row = (Row) itr1.next();
                Long accountID = (Long)row.get("ACCOUNT_ID");
                Long loginID = (Long)row.get("LOGIN_ID");
                Long userId = (Long)userAccDO.getValue("AaaLogin", "USER_ID", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginID, 0));
                if(!ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab(userId))
                {
                    //removing project dashboard personalized view for the users who don't have access to project tab
                    List userSelectedViews = userSelectViewsMap.get(accountID);
                    Long queryID = userQueryMap.get(accountID);
                    // For a user without Projects tab access, ProjectHome is removed from the list
                    // and the old saved query is deleted. A new DashboardViewDefinition query over
                    // the remaining view names is then built. Example: views A, ProjectHome, B
                    // give a query on A and B.
                    userSelectedViews.remove("ProjectHome"); //removing Project Dashboard view
                    ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryID, 0));
                    SelectQuery dashboardDefSql = new SelectQueryImpl(Table.getTable("DashboardViewDefinition"));
                    dashboardDefSql.setCriteria(new Criteria(Column.getColumn("DashboardViewDefinition", "VIEWNAME"), userSelectedViews.toArray(new String[userSelectedViews.size()]), 8, false));
                    DataObject selectQueryDO = ResourcesUtil.getInstance().constructDataObject();
                    Row selectQueryRow = QueryUtil.addSelectQueryIntoDO(dashboardDefSql, selectQueryDO);
                    logger.log(Level.INFO, "selectQueryDO in updateProjectDashboardPersonalizedView==>" + selectQueryDO);
                    if (selectQueryRow != null) {
                        // The new query is added only when addSelectQueryIntoDO returned a row,
                        // and the preference changes only if that row has a QUERYID. Otherwise the
                        // old query is already deleted while the preference still holds its id.
                        ResourcesUtil.getInstance().add(selectQueryDO);
                        Long newQueryId = (Long) selectQueryRow.get("QUERYID");
                        if(newQueryId != null)
                        {
                            ServiceDeskUtil.getInstance().setUserPreference(accountID.longValue(), "DASHBOARD-USER-SELECTEDVIEWS", newQueryId);
                            logger.log(Level.INFO, "updated DASHBOARD-USER-SELECTEDVIEWS userpreference with queryid {0}",newQueryId);
                        }
                    }
                }
                
            }
        }
    }

 /**
  * The first time, schedules a migration template on its named schedule and sets the schedule's
  * Periodic START_DATE. The date is today at the end of the default helpdesk's standard
  * operational hours, or today at midnight if no base hours are found. If the task already exists,
  * resumeSchedule reactivates it instead. All errors are logged, not rethrown.
  */
 public void scheduleRequestConversationMigration( String templateName, String scheduleName) {
        Scheduler weSC = null;
        try {
            boolean taskExists = checkTaskExists(templateName);
            if (!taskExists) {
            	Long scheduleId = (Long) (DataAccessUtil.getInstance().get("Schedule", new Criteria( Column.getColumn("Schedule","SCHEDULE_NAME"), scheduleName, 0)).getFirstRow("Schedule").get("SCHEDULE_ID"));
                DataObject dObject = (DataObject)(DataAccessUtil.getInstance().get("Periodic", new Criteria( Column.getColumn("Periodic","SCHEDULE_ID"), scheduleId, 0)));

                // The calendar starts at today 00:00:00.000 in the JVM default time zone;
                // Locale.US only sets the calendar conventions.
                GregorianCalendar calendar = new GregorianCalendar(Locale.US);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                
                if(dObject.containsTable("Periodic"))	{
                	SelectQuery sql = (SelectQuery)new SelectQueryImpl(Table.getTable("OperationalHoursDef"));
                	sql.addJoin(new Join("OperationalHoursDef","HoursOfOperation", new String[] {"OPERATIONALHOURSDEFID"},new String[] {"OPERATIONALHOURSDEFID"},2));
                	sql.addSelectColumn(Column.getColumn("OperationalHoursDef","OPERATIONALHOURSDEFID"));
                	sql.addSelectColumn(Column.getColumn("OperationalHoursDef","HELPDESKID"));
                	sql.addSelectColumn(Column.getColumn("OperationalHoursDef","ISBASE"));
                	sql.addSelectColumn(Column.getColumn("HoursOfOperation","OPERATIONALHOURSDEFID"));
                	sql.addSelectColumn(Column.getColumn("HoursOfOperation","ISSTANDARD"));
                	sql.addSelectColumn(Column.getColumn("HoursOfOperation","ENDTIME"));
                	
                	Criteria crit = new Criteria(Column.getColumn("OperationalHoursDef", "ISBASE"), true, 0);
                	crit = crit.and(new Criteria(Column.getColumn("OperationalHoursDef", "HELPDESKID"), MDHSettings.getInstance().getDefaultHelpdeskId(), 0));
                	sql.setCriteria(crit);
                	DataObject dataObject = DataAccess.get(sql);
                	// ENDTIME is read from the standard-hours row as text and split on colons into
                	// hour, minute and second. Example: 18:30:00 sets today 18:30:00. Text with
                	// fewer than three parts throws, which the catch below logs, and no task is
                	// scheduled.
                	if(dataObject.containsTable("OperationalHoursDef")) {
                		Criteria standardHrsCrit = new Criteria(Column.getColumn("HoursOfOperation", "ISSTANDARD"), true, 0);
                		String time = dataObject.getRow("HoursOfOperation",standardHrsCrit).getString("ENDTIME");
                		String[] timeComponents = time.split(":");
                		int hour = Integer.parseInt(timeComponents[0]);
                        int minute = Integer.parseInt(timeComponents[1]);
                        int second = Integer.parseInt(timeComponents[2]);
                        
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        calendar.set(Calendar.SECOND, second);	
                	}
                	
                    Row periodicRow = dObject.getFirstRow("Periodic");
                    periodicRow.set("START_DATE", new Timestamp(calendar.getTimeInMillis()));
                    dObject.updateRow(periodicRow);
                    ResourcesUtil.getInstance().update(dObject);
                }

                logger.log(Level.INFO, "Going to schedule template : {0}", new Object[]{templateName});

                DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
                Row taskInputRow = new Row("Task_Input");
                spTaskInput.addRow(taskInputRow);
                
                weSC = (Scheduler) ResourcesUtil.getInstance().getTaskEngine();
                logger.log(Level.INFO, "Going to invoke schedule task : ");
                // This call passes 1 where the other scheduling calls in this class pass 2, in the
                // ServiceDeskCommon pool.
                spTaskInput = weSC.scheduleTask(scheduleName, templateName, spTaskInput, 1, 500, -1, "ServiceDeskCommon");
                logger.log(Level.FINE, "Task added : " + spTaskInput);
            }
            else	{
            	// The schedule id is looked up by name again and passed to resumeSchedule.
            	Long scheduleId = (Long) (DataAccessUtil.getInstance().get("Schedule", new Criteria( Column.getColumn("Schedule","SCHEDULE_NAME"), scheduleName, 0)).getFirstRow("Schedule").get("SCHEDULE_ID"));
            	resumeSchedule(scheduleId);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to schedule Request notification/conversation schedule", e);
        }
    }
 /**
  * Finds Task_Input rows for the schedule whose ADMIN_STATUS is 4. If there are any, the first
  * row's task gets admin status 3 through the Scheduler bean looked up by name. With no such row,
  * nothing changes.
  */
 private void resumeSchedule (Long scheduleID) throws Exception{
	 	DataObject taskInputDO = null;
	 	Criteria criteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleID, 0);
		criteria = criteria.and(new Criteria( Column.getColumn("Task_Input","ADMIN_STATUS"),Integer.valueOf(4),0));
		taskInputDO = (DataObject)ResourcesUtil.getInstance().get("Task_Input", criteria);
		if(taskInputDO != null && !taskInputDO.isEmpty()){
			Long taskID = (Long)taskInputDO.getFirstValue("Task_Input", "TASK_ID");
			Scheduler scheduleObject = (Scheduler)BeanUtil.lookup("Scheduler");
			scheduleObject.setScheduledTaskAdminStatus(scheduleID.longValue(),taskID.longValue(), 3);
		}
	 }
	 
	 /**
	  * Schedules WorklogShortDescUnicodeUpdate only on a migrated setup with no existing task and
	  * the worklog flag shortDescMigrationCompleted not reading true. Boolean.parseBoolean treats
	  * a missing value as false, so the task is scheduled.
	  */
	 private void updateWorklogShortDescription(){
	 	try {
            boolean taskExists = checkTaskExists("WorklogShortDescUnicodeUpdateTemplate");
            logger.log(Level.INFO, "----->>>>> into WorklogShortDescUnicodeUpdate schedule -->> taskExists "+taskExists);
            if (ServiceDeskUtil.getInstance().isMigratedSetup() && !taskExists) {
                boolean shortDescMigrationCompleted = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("shortDescMigrationCompleted", "worklog"));
				if (!shortDescMigrationCompleted){
	                // Parsing 00:00 with pattern hh:mm gives midnight on 1 January 1970 in the
	                // default time zone, because the pattern sets no date fields. That instant
	                // becomes both the Periodic START_DATE and the Task_Input SCHEDULE_TIME, so
	                // the start lies in the past.
	                SimpleDateFormat df = new SimpleDateFormat("hh:mm");
	                Date date = df.parse("00:00");
	                GregorianCalendar cal = new GregorianCalendar(Locale.US);
	                cal.setTime(date);
	                // The Schedule row's id selects the Periodic row. That row is updated only if
	                // present, but the task is scheduled either way.
	                Long scheduleId = (Long) (DataAccessUtil.getInstance().get("Schedule", new Criteria( Column.getColumn("Schedule","SCHEDULE_NAME"), "WorklogShortDescUnicodeUpdate", 0)).getFirstRow("Schedule").get("SCHEDULE_ID"));
	                DataObject dObject = (DataObject)(DataAccessUtil.getInstance().get("Periodic", new Criteria( Column.getColumn("Periodic","SCHEDULE_ID"), scheduleId, 0)));
	                if(dObject.containsTable("Periodic"))	{
	                    Row periodicRow = dObject.getFirstRow("Periodic");
	                    periodicRow.set("START_DATE", new Timestamp(cal.getTimeInMillis()));
	                    dObject.updateRow(periodicRow);
	                    ResourcesUtil.getInstance().update(dObject);
	                }

                    DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
                    Row taskInputRow = new Row("Task_Input");
                    taskInputRow.set("SCHEDULE_TIME", new Timestamp(cal.getTimeInMillis()));
                    spTaskInput.addRow(taskInputRow);
                    Scheduler scheduler = (Scheduler) ResourcesUtil.getInstance().getTaskEngine();
                    logger.log(Level.INFO, "----->>>>> Going to schedule task : ");
                    scheduler.scheduleTask("WorklogShortDescUnicodeUpdate", "WorklogShortDescUnicodeUpdateTemplate", spTaskInput, 2, 500, -1, "ServiceDeskCommon");
                    logger.log(Level.INFO, "----->>>>> Task added : "+spTaskInput);
				}
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to schedule WorklogShortDescUnicodeUpdate", e);
        }
	 }

     /**
      * Same steps as updateWorklogShortDescription for WorklogHistoryMigration, without a setup or
      * flag check of its own; start() calls it only on a migrated setup. Errors are logged and
      * swallowed.
      */
     public void migrateWorklogHistory(){
	 	try {
            boolean taskExists = checkTaskExists("WorklogHistoryMigrationTemplate");
            logger.log(Level.INFO, "----->>>>> into WorklogHistoryMigration schedule -->> taskExists {0}",taskExists);
            if (!taskExists) {
                SimpleDateFormat df = new SimpleDateFormat("hh:mm");
                Date date = df.parse("00:00");
                GregorianCalendar cal = new GregorianCalendar(Locale.US);
                cal.setTime(date);
                Long scheduleId = (Long) (DataAccessUtil.getInstance().get("Schedule", new Criteria( Column.getColumn("Schedule","SCHEDULE_NAME"), "WorklogHistoryMigration", 0)).getFirstRow("Schedule").get("SCHEDULE_ID"));
                DataObject dObject = (DataObject)(DataAccessUtil.getInstance().get("Periodic", new Criteria( Column.getColumn("Periodic","SCHEDULE_ID"), scheduleId, 0)));
                if(dObject.containsTable("Periodic"))	{
                    Row periodicRow = dObject.getFirstRow("Periodic");
                    periodicRow.set("START_DATE", new Timestamp(cal.getTimeInMillis()));
                    dObject.updateRow(periodicRow);
                    ResourcesUtil.getInstance().update(dObject);
                }
                DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
                Row taskInputRow = new Row("Task_Input");
                taskInputRow.set("SCHEDULE_TIME", new Timestamp(cal.getTimeInMillis()));
                spTaskInput.addRow(taskInputRow);
                Scheduler scheduler = (Scheduler) ResourcesUtil.getInstance().getTaskEngine();
                logger.log(Level.INFO, "----->>>>> Going to schedule task : ");
                scheduler.scheduleTask("WorklogHistoryMigration", "WorklogHistoryMigrationTemplate", spTaskInput, 2, 500, -1, "ServiceDeskCommon");
                logger.log(Level.INFO, "----->>>>> Task added : {0}",spTaskInput);

            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to schedule WorklogHistoryMigration {0}", e);
        }
	 }

    /**
     * Same steps as migrateWorklogHistory, for the WorklogPickListMigration schedule and template.
     */
    public void migrateWorklogPickList(){
        try {
            boolean taskExists = checkTaskExists("WorklogPickListMigrationTemplate");
            logger.log(Level.INFO, "----->>>>> into WorklogPickListMigration schedule -->> taskExists {0}",taskExists);
            if (!taskExists) {
                SimpleDateFormat df = new SimpleDateFormat("hh:mm");
                Date date = df.parse("00:00");
                GregorianCalendar cal = new GregorianCalendar(Locale.US);
                cal.setTime(date);
                Long scheduleId = (Long) (DataAccessUtil.getInstance().get("Schedule", new Criteria( Column.getColumn("Schedule","SCHEDULE_NAME"), "WorklogPickListMigration", 0)).getFirstRow("Schedule").get("SCHEDULE_ID"));
                DataObject dObject = (DataObject)(DataAccessUtil.getInstance().get("Periodic", new Criteria( Column.getColumn("Periodic","SCHEDULE_ID"), scheduleId, 0)));
                if(dObject.containsTable("Periodic"))	{
                    Row periodicRow = dObject.getFirstRow("Periodic");
                    periodicRow.set("START_DATE", new Timestamp(cal.getTimeInMillis()));
                    dObject.updateRow(periodicRow);
                    ResourcesUtil.getInstance().update(dObject);
                }
                DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
                Row taskInputRow = new Row("Task_Input");
                taskInputRow.set("SCHEDULE_TIME", new Timestamp(cal.getTimeInMillis()));
                spTaskInput.addRow(taskInputRow);
                Scheduler scheduler = (Scheduler) ResourcesUtil.getInstance().getTaskEngine();
                logger.log(Level.INFO, "----->>>>> Going to schedule task : ");
                scheduler.scheduleTask("WorklogPickListMigration", "WorklogPickListMigrationTemplate", spTaskInput, 2, 500, -1, "ServiceDeskCommon");
                logger.log(Level.INFO, "----->>>>> Task added : {0}",spTaskInput);

            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to schedule WorklogPickListMigration {0}", e);
        }
    }
    
    /**
     * General form of the worklog migrations, taking the schedule and template names; start() uses
     * it for the active and archived comment image migrations. Unlike the others, it lets
     * exceptions reach the caller.
     */
    public void migrateCommentDescImages(String scheduleName, String templateName) throws Exception{
        boolean taskExists = checkTaskExists(templateName);
        logger.log(Level.INFO, "----->>>>> into {0} schedule -->> taskExists {1}",new Object [] { scheduleName , taskExists });

        if (!taskExists) {
            // As in the worklog migrations, the start instant is midnight of 1 January 1970 in the
            // default time zone.
            SimpleDateFormat df = new SimpleDateFormat("hh:mm");
            Date date = df.parse("00:00");
            GregorianCalendar cal = new GregorianCalendar(Locale.US);
            cal.setTime(date);
            Long scheduleId = (Long) (DataAccessUtil.getInstance().get("Schedule", new Criteria( Column.getColumn("Schedule","SCHEDULE_NAME"), scheduleName, 0)).getFirstRow("Schedule").get("SCHEDULE_ID"));
            DataObject dObject = (DataObject)(DataAccessUtil.getInstance().get("Periodic", new Criteria( Column.getColumn("Periodic","SCHEDULE_ID"), scheduleId, 0)));
            if(dObject.containsTable("Periodic"))	{
                Row periodicRow = dObject.getFirstRow("Periodic");
                periodicRow.set("START_DATE", new Timestamp(cal.getTimeInMillis()));
                dObject.updateRow(periodicRow);
                ResourcesUtil.getInstance().update(dObject);
            }
            DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
            Row taskInputRow = new Row("Task_Input");
            taskInputRow.set("SCHEDULE_TIME", new Timestamp(cal.getTimeInMillis()));
            spTaskInput.addRow(taskInputRow);
            Scheduler scheduler = (Scheduler) ResourcesUtil.getInstance().getTaskEngine();
            logger.log(Level.INFO, "----->>>>> Going to schedule task : ");
            scheduler.scheduleTask(scheduleName, templateName, spTaskInput, 2, 500, -1, "ServiceDeskCommon");
            logger.log(Level.INFO, "----->>>>> Task added : {0}",spTaskInput);
        }
    }
}
