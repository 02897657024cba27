package com.calvodex.servicedesk.server;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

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
		return System.getProperty(key, settings.getProperty(key, defaultValue));
	}

	public static String getSetting(String key)
	{
		return getSetting(key, null);
	}

	public static Connection openDatabase() throws Exception
	{
		return DriverManager.getConnection(getSetting("db.url"), getSetting("db.user"), getSetting("db.password", ""));
	}

	/**
	 * Opens the database and starts Jetty on the configured port (0 picks a free one).
	 */
	public static Server start() throws Exception
	{
		try(Connection con = openDatabase())
		{
			logger.info("Database opened: " + con.getMetaData().getURL());
		}
		Server server = new Server(Integer.parseInt(getSetting("server.port", "8080")));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		server.setHandler(context);
		server.start();
		logger.info("Help desk listening on port " + server.getURI().getPort());
		return server;
	}

	public static void main(String[] args) throws Exception
	{
		start().join();
	}
}
