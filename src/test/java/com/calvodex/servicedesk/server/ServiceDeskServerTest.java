package com.calvodex.servicedesk.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.utils.DBUtilities;

public class ServiceDeskServerTest
{
	@Test
	public void startSeedsTheDatabaseAndAnswersOnItsPort() throws Exception
	{
		assertEquals(404, TestServer.call("GET", "/nothing", null).status);
		try(Connection db = DBUtilities.getInstance().getConnection("test");
			ResultSet rs = db.createStatement().executeQuery("SELECT CLASS_NAME FROM TaskEngine_Task WHERE TASK_NAME = 'SLAEscalationTemplate'"))
		{
			assertTrue(rs.next());
		}
	}
}
