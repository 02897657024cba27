// Stand-in for the outside servers the integrations call (UEM, MDM, Site24x7, Microsoft Teams): starts them all on localhost.
package com.calvodex.outsideservers;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import com.calvodex.servicedesk.server.ServiceDeskServer;

/**
 * Starts every stand-in on the port of the setting the help desk reads for that server:
 * uem.url (8383), mdm.url (9383), site24x7.url (8484) and teams.standin.port (8585). Runs until
 * the process is stopped.
 */
public class OutsideServers
{
	private static Logger logger = Logger.getLogger(OutsideServers.class.getName());

	public static List<StandInServer> start() throws Exception
	{
		List<StandInServer> servers = new ArrayList<>();
		try
		{
			start(servers, new EndpointCentralServer(), StandInServer.portOf(ServiceDeskServer.getSetting("uem.url", "http://localhost:8383")));
			start(servers, new MdmServer(), StandInServer.portOf(ServiceDeskServer.getSetting("mdm.url", "http://localhost:9383")));
			start(servers, new Site24x7Server(), StandInServer.portOf(ServiceDeskServer.getSetting("site24x7.url", "http://localhost:8484")));
			start(servers, new TeamsServer(), Integer.parseInt(ServiceDeskServer.getSetting("teams.standin.port", "8585").trim()));
		}
		catch(Exception e)
		{
			for(StandInServer server : servers)
			{
				server.stop();
			}
			throw e;
		}
		return servers;
	}

	private static void start(List<StandInServer> servers, StandInServer server, int port) throws Exception
	{
		server.start(port);
		servers.add(server);
	}

	public static void main(String[] args) throws Exception
	{
		List<StandInServer> servers = start();
		StringBuilder summary = new StringBuilder("Outside-server stand-ins running:");
		for(StandInServer server : servers)
		{
			summary.append("\n  ").append(server.getName()).append(": http://localhost:").append(server.getPort()).append("/");
		}
		logger.info(summary.toString());
		Thread.currentThread().join();
	}
}
