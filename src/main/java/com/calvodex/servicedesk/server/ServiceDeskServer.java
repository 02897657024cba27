/*
 * Starts the help desk process. Settings come from servicedesk.properties, and a system property
 * of the same name overrides them. openDatabase creates and seeds the schema when the database is
 * empty. start then brings up the SLA service, the schedulers and mail fetching, and only
 * afterwards binds Jetty with the login filter and the servlets, so no request arrives before
 * those services have started. main blocks on the running server.
 */
package com.calvodex.servicedesk.server;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.EnumSet;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.h2.tools.RunScript;

import com.adventnet.authentication.LoginNameFilter;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.helpdesk.sla.internal.SLAAuditService;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.APIServlet;
import com.calvodex.servicedesk.actionplugin.servlet.SDPActionExecutorServlet;
import com.calvodex.servicedesk.mail.core.fetcher.MailFetcher;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2Servlet;
import com.calvodex.servicedesk.servlet.CmClientUtilServlet;

/**
 * Starts the help desk: reads the settings file, opens the database and starts the embedded
 * servlet container with the entry points that are in the build.
 */
public class ServiceDeskServer
{
	private static Logger logger = Logger.getLogger(ServiceDeskServer.class.getName());
	private static Properties settings = null;

	/**
	 * The value of a setting: a system property of the same name wins over servicedesk.properties.
	 */
	public static synchronized String getSetting(String key, String defaultValue)
	{
		// The file is read once, on the first call, and the lock keeps two concurrent first calls
		// from loading it twice. A missing file leaves the settings empty, while an unreadable one
		// fails with IllegalStateException.
		if(settings == null)
		{
			Properties props = new Properties();
			try(InputStream in = ServiceDeskServer.class.getResourceAsStream("/servicedesk.properties"))
			{
				if(in != null)
				{
					props.load(in);
				}
			}
			catch(Exception e)
			{
				throw new IllegalStateException("servicedesk.properties cannot be read", e);
			}
			settings = props;
		}
		// Lookup order is system property, then the file, then defaultValue. For example, with
		// -Dserver.port=9090 the file's port is ignored.
		return System.getProperty(key, settings.getProperty(key, defaultValue));
	}

	public static String getSetting(String key)
	{
		return getSetting(key, null);
	}

	/**
	 * Opens the database; on the first run (no WorkOrder table yet) creates the schema and
	 * writes the rows a fresh install needs.
	 */
	public static void openDatabase() throws Exception
	{
		Connection con = DBUtilities.getInstance().getConnection("startup");
		try
		{
			boolean firstRun;
			try(ResultSet rs = con.getMetaData().getTables(null, null, null, null))
			{
				// The flag starts as true and turns false as soon as a table named workorder, in
				// any letter case, is listed. An empty catalog keeps it true.
				firstRun = true;
				while(firstRun && rs.next())
				{
					firstRun = !"workorder".equalsIgnoreCase(rs.getString("TABLE_NAME"));
				}
			}
			if(firstRun)
			{
				// The schema script runs before the seed script. Both run only on this first
				// start, so later edits to them do not reach an existing database.
				runScript(con, "/db/schema.sql");
				runScript(con, "/db/seed.sql");
				logger.info("Database created and seeded");
			}
			logger.info("Database opened: " + con.getMetaData().getURL());
		}
		finally
		{
			// The connection is closed even when a script fails, and the failure still propagates
			// to start.
			DBUtilities.closeQuietly(con);
		}
	}

	private static void runScript(Connection con, String resource) throws Exception
	{
		try(InputStream in = ServiceDeskServer.class.getResourceAsStream(resource))
		{
			// A resource that is not on the classpath leaves in null, and building the reader then
			// throws NullPointerException.
			RunScript.execute(con, new InputStreamReader(in, StandardCharsets.UTF_8));
		}
	}

	/**
	 * Opens the database, starts the SLA start-up service, the scheduler, the job queue and the
	 * mail fetcher, and starts Jetty on the configured port (0 picks a free one).
	 */
	public static Server start() throws Exception
	{
		openDatabase();
		SLAAuditService slaAuditService = new SLAAuditService();
		// The SLA service is created before the schedulers start, and is itself started after
		// them.
		slaAuditService.create(new WritableDataObject());
		Scheduler.getInstance().start();
		JobScheduler.getInstance().start();
		slaAuditService.start();
		MailFetcher.startFetching();
		// A port setting that is not a number throws NumberFormatException before anything is
		// bound.
		Server server = new Server(Integer.parseInt(getSetting("server.port", "8080")));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		// The login filter sees only direct requests, not forwards or includes.
		context.addFilter(LoginNameFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(APIServlet.class, "/api/v3/*");
		context.addServlet(SDPAPIV2Servlet.class, "/api/v2/*");
		context.addServlet(NotificationServlet.class, "/notifications/*");
		context.addServlet(CmClientUtilServlet.class, "/servlet/CmClientUtilServlet");
		context.addServlet(SDPActionExecutorServlet.class, "/servlet/SDPActionExecutorServlet");
		context.addServlet(com.calvodex.servicedesk.servlet.ApprovalActionServlet.class, "/approval/Approve.jsp");
		context.addServlet(com.calvodex.servicedesk.mvc.ActionServlet.class, "*.do");
		context.addServlet(com.calvodex.servicedesk.servlet.WOListViewServlet.class, "/views/WOListView");
		context.addServlet(com.calvodex.servicedesk.servlet.AuthErrorServlet.class, "/views/AuthError");
		context.addServlet(com.calvodex.servicedesk.servlet.AuthErrorServlet.class, "/jsp/AuthError.jsp");
		context.addServlet(com.calvodex.servicedesk.integrations.IntegrationServlet.class, "/integrations/*");
		server.setHandler(context);
		server.start();
		// The port is read back from the running server, so with port 0 the log shows the port
		// that was picked.
		logger.info("Help desk listening on port " + server.getURI().getPort());
		return server;
	}

	public static void main(String[] args) throws Exception
	{
		// join keeps main alive until the server stops.
		start().join();
	}
}
