/*
 * Checks MDMActionAuthorizer.isRequestAuthorized against the seeded ActionMenu rows. allowed looks
 * up the MENUID by internal name, puts it in the ExecutorData properties, and passes the action,
 * API type and identifier as the data JSON. One test lists calls that must pass and the other
 * calls that must be refused.
 */
package com.calvodex.servicedesk.integrations.mdmp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.server.TestServer;

/**
 * An MDM call passes only when the menu (the seeded ActionMenu rows) lists its action with that
 * API type and an identifier of that form; the connection check always passes.
 */
public class MDMActionAuthorizerTest
{
	private static boolean allowed(String menu, String action, Integer apiType, String identifier) throws Exception
	{
		// With a null menu no MENUID is put, which is how calls without a menu are tried.
		HashMap<String, Object> props = new HashMap<>();
		if(menu != null)
		{
			props.put("MENUID", menuId(menu));
		}
		// putOpt leaves out null values, so a null apiType or identifier means the key is absent,
		// not JSON null.
		JSONObject data = new JSONObject().put("mdmAction", action).putOpt("mdmAPIType", apiType).putOpt("mdmIdentifier", identifier);
		return MDMActionAuthorizer.isRequestAuthorized(new ExecutorData(props, new JSONObject(), new JSONObject(), data), data, action);
	}

	private static long menuId(String internalName) throws Exception
	{
		// Ensures the program, and with it the test database, is started before the query.
		TestServer.baseUrl();
		try(Connection db = DBUtilities.getInstance().getConnection("test"); PreparedStatement ps = db.prepareStatement("SELECT MENUID FROM ActionMenu WHERE INTERNAL_NAME = ?"))
		{
			ps.setString(1, internalName);
			try(ResultSet rs = ps.executeQuery())
			{
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	@Test
	public void callsTheMenuListsAreAllowed() throws Exception
	{
		assertTrue(allowed(null, "checkMDMPConnection", null, null));
		assertTrue(allowed("mdmp_assign_groups", "removePreGroup", 3, "groups/2001/members/1003"));
		assertTrue(allowed("mdmp_locate_devices", "securityCommand", 0, "devices/1001/lostmode/enable"));
		assertTrue(allowed("mdmp_locate_devices", "securityCommand", 1, "devices/1001/lock"));
		// The deprovision identifier passes both with and without a leading slash.
		assertTrue(allowed("mdmp_deprovision_devices", "deprovisionDevice", 1, "/devices/1004/actions/deprovision"));
		assertTrue(allowed("mdmp_deprovision_devices", "deprovisionDevice", 1, "devices/1004/actions/deprovision"));
	}

	@Test
	public void callsTheMenuDoesNotListAreRefused() throws Exception
	{
		// Without a menu only the connection check passes.
		assertFalse(allowed(null, "getManagedDevices", 0, "devices"));
		assertFalse(allowed("mdmp_assign_groups", "getApps", 0, "apps"));
		assertFalse(allowed("mdmp_assign_groups", "assignGroup", 2, "groups/2001/members"));
		// The listed action is still refused with a wrong or missing API type.
		assertFalse(allowed("mdmp_assign_groups", "assignGroup", null, "groups/2001/members"));
		assertFalse(allowed("mdmp_assign_groups", "getPreExistingGroups", 0, "devices/1001/x/groups"));
		assertFalse(allowed("mdmp_locate_devices", "securityCommand", 1, "devices/1001/wipe"));
		// A menu of another kind allows no MDM calls.
		assertFalse(allowed("dc_resolve_requests", "getManagedDevices", 0, "devices"));
	}
}
