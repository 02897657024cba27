package com.calvodex.servicedesk.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

public class ServiceDeskServerTest
{
	@Test
	public void startAnswersOnItsPort() throws Exception
	{
		System.setProperty("server.port", "0");
		System.setProperty("db.url", "jdbc:h2:mem:starttest;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE");
		Server server = ServiceDeskServer.start();
		try
		{
			HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + server.getURI().getPort() + "/nothing").openConnection();
			assertEquals(404, con.getResponseCode());
		}
		finally
		{
			server.stop();
		}
	}
}
