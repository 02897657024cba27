package com.calvodex.servicedesk.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.utils.DBUtilities;

public class ServiceDeskServerTest
{
	@Test
	public void startSeedsTheDatabaseAndAnswersOnItsPort() throws Exception
	{
		System.setProperty("server.port", "0");
		System.setProperty("db.url", "jdbc:h2:mem:starttest;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE");
		Server server = ServiceDeskServer.start();
		try
		{
			HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + server.getURI().getPort() + "/nothing").openConnection();
			assertEquals(404, con.getResponseCode());
			try(Connection db = DBUtilities.getInstance().getConnection("test");
				ResultSet rs = db.createStatement().executeQuery("SELECT CLASS_NAME FROM TaskEngine_Task WHERE TASK_NAME = 'SLAEscalationTemplate'"))
			{
				assertEquals(true, rs.next());
			}
		}
		finally
		{
			server.stop();
		}
	}
}
