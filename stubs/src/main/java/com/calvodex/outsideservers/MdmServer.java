// Stand-in for the mobile device management (MDM) server: its REST API below /api/v1/mdm/ (devices, groups, users, staged devices, profiles, apps, commands, locations, technicians, menus).
package com.calvodex.outsideservers;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.servicedesk.server.ServiceDeskServer;

/**
 * The calls the help desk makes to the MDM server (settings mdm.url, mdm.api.key): GET / answers
 * (connection test and console link), and below /api/v1/mdm/, with the key in the Authorization
 * header (mdm-standin-key when setting mdm.api.key is empty):
 * <ul>
 * <li>GET devices; PUT devices/{id} {"device_name"}; GET devices/{id}/groups;
 * GET devices/{id}/locations; GET|POST devices/{id}/{lock|alarm|erase|enterprise/erase|
 * passcode/clear|lostmode/enable|lostmode/disable}; POST devices/{id}/actions/deprovision</li>
 * <li>POST groups/{id}/members {"member_ids": [...]}; DELETE groups/{id}/members/{device id}</li>
 * <li>GET resource_search?search=&amp;type=device|group|user</li>
 * <li>GET staged_devices; PUT staged_devices/{id}/users {"user_id"} or {"user_name",
 * "email_address"}; GET users</li>
 * <li>GET profiles; POST profiles/{id}/devices {"device_ids"} or /groups {"group_ids"}</li>
 * <li>GET apps; POST apps/{id}/devices {"device_ids"} or /groups {"group_ids"}</li>
 * <li>GET reverseGeoCode?latitude=&amp;longitude= - the nearest known place</li>
 * <li>GET menus - the request menus the server offers; POST technicians, PUT technicians/{login}</li>
 * </ul>
 */
public class MdmServer extends StandInServer
{
	private static Logger logger = Logger.getLogger(MdmServer.class.getName());

	public static final String DEFAULT_API_KEY = "mdm-standin-key";
	private static final String[] SECURITY_COMMANDS = {"lock", "alarm", "erase", "enterprise/erase", "passcode/clear", "lostmode/enable", "lostmode/disable"};

	private final String apiKey;
	private final Map<String, JSONObject> devices = new LinkedHashMap<>();
	private final Map<String, JSONObject> deprovisioned = new LinkedHashMap<>();
	private final Map<String, JSONObject> groups = new LinkedHashMap<>();
	private final Map<String, Set<String>> groupMembers = new LinkedHashMap<>();
	private final Map<String, JSONObject> users = new LinkedHashMap<>();
	private final Map<String, JSONObject> stagedDevices = new LinkedHashMap<>();
	private final Map<String, JSONObject> profiles = new LinkedHashMap<>();
	private final Map<String, JSONObject> apps = new LinkedHashMap<>();
	private final Map<String, JSONArray> locations = new LinkedHashMap<>();
	private final Map<String, JSONArray> commands = new LinkedHashMap<>();
	private final Map<String, JSONObject> technicians = new LinkedHashMap<>();
	private final JSONArray places = new JSONArray();
	private long nextCommandId = 9001;

	public MdmServer()
	{
		super("MDM");
		String key = ServiceDeskServer.getSetting("mdm.api.key", "");
		this.apiKey = key == null || key.trim().isEmpty() ? DEFAULT_API_KEY : key.trim();
		seed();
	}

	private void seed()
	{
		long now = System.currentTimeMillis();
		addUser("3001", "alice.sales", "alice.sales@servicedesk.local", "CORP");
		addUser("3002", "bob.field", "bob.field@servicedesk.local", "CORP");
		addUser("3003", "carol.hr", "carol.hr@servicedesk.local", "CORP");

		addDevice("1001", "iPhone-Sales-01", "ios", "iPhone 14", "17.4.1", "F17XK2ABCD01", "Corporate", "3001", now - 900000L);
		addDevice("1002", "Galaxy-Field-07", "android", "Samsung Galaxy S23", "14", "R58T20ABC7", "Corporate", "3002", now - 3600000L);
		addDevice("1003", "iPad-Reception", "ios", "iPad (9th generation)", "16.7.5", "DMPXK9ZZQ1", "Corporate", null, now - 86400000L);
		addDevice("1004", "Surface-Go-HR", "windows", "Surface Go 3", "11 23H2", "0F33A1B2C3", "Corporate", "3003", now - 7200000L);

		addGroup("2001", "Sales Team Devices", "1001");
		addGroup("2002", "Field Engineers", "1002");
		addGroup("2003", "Kiosk Devices", "1003");

		stagedDevices.put("4001", new JSONObject().put("staged_device_id", "4001").put("serial_number", "DMPYL3KQ2X").put("model", "iPad Air (5th generation)").put("platform_type", "ios").put("imei", "356789104321987").put("user", JSONObject.NULL).put("status", "Awaiting user assignment"));
		stagedDevices.put("4002", new JSONObject().put("staged_device_id", "4002").put("serial_number", "3A281FDH2001X").put("model", "Google Pixel 8").put("platform_type", "android").put("imei", "353490123456781").put("user", JSONObject.NULL).put("status", "Awaiting user assignment"));

		addProfile("5001", "Corporate Wi-Fi", "ios", "Wi-Fi CORP-SECURE with certificate authentication");
		addProfile("5002", "Passcode Policy", "android", "Six digit passcode, locks after 5 minutes");
		addProfile("5003", "VPN - Head Office", "windows", "Always-on VPN to the head office");

		addApp("6001", "Microsoft Teams", "6.12.1", "ios", "android");
		addApp("6002", "Microsoft Outlook", "4.2414.0", "ios", "android");
		addApp("6003", "Company Portal", "5.0.6087", "windows", "android");

		addPlace("Head Office, 12 Harbour Street, Sydney NSW 2000, Australia", -33.8661, 151.2040);
		addPlace("Warehouse, 40 Industrial Drive, Mayfield West NSW 2304, Australia", -32.8877, 151.7296);
		addPlace("Branch Office, 200 Collins Street, Melbourne VIC 3000, Australia", -37.8150, 144.9666);

		// The location history is only these seeded points, and no later call adds to it. GET
		// devices/{id}/locations therefore returns the same fixes on every call, while a real
		// server records new positions reported by the devices.
		addLocation("1001", -33.8665, 151.2037, now - 1200000L);
		addLocation("1002", -32.8880, 151.7290, now - 3700000L);
		addLocation("1002", -32.9290, 151.7800, now - 9000000L);
		addLocation("1003", -33.8661, 151.2041, now - 86400000L);
	}

	private void addUser(String id, String name, String email, String domain)
	{
		users.put(id, new JSONObject().put("user_id", id).put("user_name", name).put("user_email", email).put("domain_name", domain));
	}

	private void addDevice(String id, String name, String platform, String model, String osVersion, String serial, String ownedBy, String userId, long lastContact)
	{
		JSONObject device = new JSONObject();
		device.put("device_id", id);
		device.put("device_name", name);
		device.put("platform_type", platform);
		device.put("model", model);
		device.put("os_version", osVersion);
		device.put("serial_number", serial);
		device.put("owned_by", ownedBy);
		device.put("user", userId == null ? JSONObject.NULL : users.get(userId));
		device.put("managed_status", "Managed");
		device.put("is_lost_mode_enabled", false);
		device.put("last_contact_time", lastContact);
		devices.put(id, device);
	}

	private void addGroup(String id, String name, String... members)
	{
		groups.put(id, new JSONObject().put("group_id", id).put("name", name).put("group_type", "Device"));
		groupMembers.put(id, new LinkedHashSet<>(java.util.Arrays.asList(members)));
	}

	private void addProfile(String id, String name, String platform, String description)
	{
		profiles.put(id, new JSONObject().put("profile_id", id).put("profile_name", name).put("platform_type", platform).put("description", description)
				.put("associated_devices", new JSONArray()).put("associated_groups", new JSONArray()));
	}

	private void addApp(String id, String name, String version, String... platforms)
	{
		apps.put(id, new JSONObject().put("app_id", id).put("app_name", name).put("version", version).put("platforms", new JSONArray(platforms))
				.put("distributed_devices", new JSONArray()).put("distributed_groups", new JSONArray()));
	}

	private void addPlace(String address, double latitude, double longitude)
	{
		places.put(new JSONObject().put("address", address).put("latitude", latitude).put("longitude", longitude));
	}

	private void addLocation(String deviceId, double latitude, double longitude, long time)
	{
		JSONObject location = new JSONObject().put("latitude", latitude).put("longitude", longitude).put("located_time", time);
		JSONObject place = nearestPlace(latitude, longitude);
		if(place != null && place.getDouble("distance_km") < 5)
		{
			location.put("address", place.getString("address"));
		}
		locations.computeIfAbsent(deviceId, k -> new JSONArray()).put(location);
	}

	@Override
	protected Reply serve(Call call) throws Exception
	{
		if(call.segments.isEmpty())
		{
			return consolePage(call);
		}
		if(call.segments.size() < 4 || !"api".equals(call.segment(0)) || !"v1".equals(call.segment(1)) || !"mdm".equals(call.segment(2)))
		{
			return null;
		}
		String key = call.header("Authorization");
		if(key == null || !key.trim().equals(apiKey))
		{
			return error(401, "COM0013", "Invalid API key");
		}
		String resource = call.segment(3);
		String id = call.segment(4);
		String rest = call.segments.size() > 5 ? String.join("/", call.segments.subList(5, call.segments.size())) : "";
		switch(resource)
		{
			case "devices":
				return devices(call, id, rest);
			case "groups":
				return groups(call, id, rest);
			case "resource_search":
				return "GET".equals(call.method) && id == null ? resourceSearch(call) : null;
			case "staged_devices":
				return stagedDevices(call, id, rest);
			case "users":
				return "GET".equals(call.method) && id == null ? list("users", users) : null;
			case "profiles":
				return associate(call, id, rest, profiles, "profile", "platform_type");
			case "apps":
				return associate(call, id, rest, apps, "app", "platforms");
			case "reverseGeoCode":
				return reverseGeoCode(call);
			case "menus":
				return "GET".equals(call.method) ? menus() : null;
			case "technicians":
				return technicians(call, id);
			default:
				return null;
		}
	}

	private Reply devices(Call call, String id, String rest)
	{
		if(id == null)
		{
			return "GET".equals(call.method) ? list("devices", devices) : null;
		}
		JSONObject device = devices.get(id);
		if(device == null)
		{
			return error(404, "COM0008", deprovisioned.containsKey(id) ? "Device " + id + " is deprovisioned" : "Device " + id + " is not found");
		}
		if(rest.isEmpty())
		{
			if(!"PUT".equals(call.method))
			{
				return null;
			}
			JSONObject input = call.json();
			String name = input.optString("device_name", input.optString("name", "")).trim();
			if(name.isEmpty())
			{
				return error(400, "COM0005", "device_name is required");
			}
			device.put("device_name", name);
			return Reply.json(200, device);
		}
		if("groups".equals(rest) && "GET".equals(call.method))
		{
			JSONArray deviceGroups = new JSONArray();
			for(Map.Entry<String, Set<String>> entry : groupMembers.entrySet())
			{
				if(entry.getValue().contains(id))
				{
					deviceGroups.put(groups.get(entry.getKey()));
				}
			}
			return Reply.json(200, new JSONObject().put("groups", deviceGroups));
		}
		if("locations".equals(rest) && "GET".equals(call.method))
		{
			JSONArray history = locations.getOrDefault(id, new JSONArray());
			JSONArray latestFirst = new JSONArray();
			for(int i = history.length() - 1; i >= 0; i--)
			{
				latestFirst.put(history.get(i));
			}
			return Reply.json(200, new JSONObject().put("device_id", id).put("locations", latestFirst));
		}
		if("actions/deprovision".equals(rest) && "POST".equals(call.method))
		{
			JSONObject input = call.json();
			devices.remove(id);
			for(Set<String> members : groupMembers.values())
			{
				members.remove(id);
			}
			device.put("managed_status", "Deprovisioned");
			device.put("deprovision_reason", input.optString("reason", input.optString("comment", "")));
			deprovisioned.put(id, device);
			return Reply.json(200, new JSONObject().put("device_id", id).put("status", "Deprovisioned"));
		}
		for(String command : SECURITY_COMMANDS)
		{
			if(command.equals(rest) && ("POST".equals(call.method) || "GET".equals(call.method)))
			{
				return securityCommand(call, device, command);
			}
		}
		return null;
	}

	private Reply securityCommand(Call call, JSONObject device, String command)
	{
		String platform = device.getString("platform_type");
		if(command.startsWith("lostmode") && "windows".equals(platform))
		{
			return error(400, "COM0014", "Lost mode is not supported on " + platform + " devices");
		}
		if("passcode/clear".equals(command) && "windows".equals(platform))
		{
			return error(400, "COM0014", "Clear passcode is not supported on " + platform + " devices");
		}
		if("lostmode/enable".equals(command))
		{
			if(device.getBoolean("is_lost_mode_enabled"))
			{
				return error(409, "COM0015", "Lost mode is already enabled on " + device.getString("device_name"));
			}
			// Lost mode changes here the moment the command is issued. No device is contacted, so
			// the flag never waits for a device to confirm it.
			device.put("is_lost_mode_enabled", true);
		}
		else if("lostmode/disable".equals(command))
		{
			if(!device.getBoolean("is_lost_mode_enabled"))
			{
				return error(409, "COM0015", "Lost mode is not enabled on " + device.getString("device_name"));
			}
			device.put("is_lost_mode_enabled", false);
		}
		else if("erase".equals(command))
		{
			// Erase only relabels the stored device record and logs a command. The device stays in
			// the device list, and nothing is sent to any handset.
			device.put("managed_status", "Wipe pending");
		}
		else if("enterprise/erase".equals(command))
		{
			device.put("managed_status", "Corporate wipe pending");
		}
		JSONObject input = "POST".equals(call.method) ? call.json() : new JSONObject(call.params);
		JSONObject issued = new JSONObject().put("command_id", nextCommandId++).put("command", command).put("device_id", device.getString("device_id"))
				.put("status", "Initiated").put("issued_time", System.currentTimeMillis());
		if(!input.isEmpty())
		{
			issued.put("params", input);
		}
		commands.computeIfAbsent(device.getString("device_id"), k -> new JSONArray()).put(issued);
		logger.info("Command " + command + " issued to device " + device.getString("device_name"));
		return Reply.json(200, issued);
	}

	private Reply groups(Call call, String id, String rest)
	{
		if(id == null)
		{
			return "GET".equals(call.method) ? list("groups", groups) : null;
		}
		JSONObject group = groups.get(id);
		if(group == null)
		{
			return error(404, "COM0008", "Group " + id + " is not found");
		}
		Set<String> members = groupMembers.get(id);
		if("members".equals(rest) && "POST".equals(call.method))
		{
			JSONArray ids = ids(call.json(), "member_ids", "device_ids", "resource_ids");
			if(ids == null || ids.isEmpty())
			{
				return error(400, "COM0005", "member_ids is required");
			}
			for(int i = 0; i < ids.length(); i++)
			{
				if(!devices.containsKey(String.valueOf(ids.get(i))))
				{
					return error(400, "COM0008", "Device " + ids.get(i) + " is not found");
				}
			}
			for(int i = 0; i < ids.length(); i++)
			{
				members.add(String.valueOf(ids.get(i)));
			}
			return Reply.json(200, groupWithMembers(group, members));
		}
		if(rest.startsWith("members/") && "DELETE".equals(call.method))
		{
			String member = rest.substring("members/".length());
			if(!members.remove(member))
			{
				return error(404, "COM0008", "Device " + member + " is not a member of group " + group.getString("name"));
			}
			return Reply.json(200, groupWithMembers(group, members));
		}
		return null;
	}

	private JSONObject groupWithMembers(JSONObject group, Set<String> members)
	{
		JSONObject answer = new JSONObject(group.toString());
		answer.put("member_ids", new JSONArray(members));
		answer.put("member_count", members.size());
		return answer;
	}

	/** Devices, groups and users whose name contains the search text (all when it is empty). */
	private Reply resourceSearch(Call call)
	{
		String text = call.param("search", call.param("name", "")).trim().toLowerCase();
		String type = call.param("type", "").trim().toLowerCase();
		JSONArray found = new JSONArray();
		if(type.isEmpty() || "device".equals(type))
		{
			for(JSONObject device : devices.values())
			{
				if(device.getString("device_name").toLowerCase().contains(text))
				{
					found.put(resource(device.getString("device_id"), device.getString("device_name"), "device").put("platform_type", device.getString("platform_type")));
				}
			}
		}
		if(type.isEmpty() || "group".equals(type))
		{
			for(JSONObject group : groups.values())
			{
				if(group.getString("name").toLowerCase().contains(text))
				{
					found.put(resource(group.getString("group_id"), group.getString("name"), "group"));
				}
			}
		}
		if(type.isEmpty() || "user".equals(type))
		{
			for(JSONObject user : users.values())
			{
				if(user.getString("user_name").toLowerCase().contains(text) || user.getString("user_email").toLowerCase().contains(text))
				{
					found.put(resource(user.getString("user_id"), user.getString("user_name"), "user"));
				}
			}
		}
		return Reply.json(200, new JSONObject().put("resources", found).put("total_record_count", found.length()));
	}

	private static JSONObject resource(String id, String name, String type)
	{
		return new JSONObject().put("resource_id", id).put("name", name).put("resource_type", type);
	}

	private Reply stagedDevices(Call call, String id, String rest)
	{
		if(id == null)
		{
			return "GET".equals(call.method) ? list("staged_devices", stagedDevices) : null;
		}
		JSONObject staged = stagedDevices.get(id);
		if(staged == null)
		{
			return error(404, "COM0008", "Staged device " + id + " is not found");
		}
		if(!"users".equals(rest) || !"PUT".equals(call.method))
		{
			return null;
		}
		JSONObject input = call.json();
		JSONObject user = null;
		if(input.has("user_id"))
		{
			user = users.get(String.valueOf(input.get("user_id")));
			if(user == null)
			{
				return error(400, "COM0008", "User " + input.get("user_id") + " is not found");
			}
		}
		else if(!input.optString("user_name").isEmpty() && !input.optString("email_address").isEmpty())
		{
			for(JSONObject known : users.values())
			{
				if(known.getString("user_email").equalsIgnoreCase(input.getString("email_address")))
				{
					user = known;
				}
			}
			if(user == null)
			{
				String userId = String.valueOf(3001 + users.size());
				addUser(userId, input.getString("user_name"), input.getString("email_address"), input.optString("domain_name", "CORP"));
				user = users.get(userId);
			}
		}
		else
		{
			return error(400, "COM0005", "user_id, or user_name and email_address, are required");
		}
		staged.put("user", user);
		staged.put("status", "User assigned, awaiting enrollment");
		return Reply.json(200, staged);
	}

	/**
	 * POST profiles|apps/{id}/devices {"device_ids"} or /groups {"group_ids"}: associates the
	 * profile or distributes the app; every device must run a platform the profile or app is made
	 * for.
	 */
	private Reply associate(Call call, String id, String rest, Map<String, JSONObject> items, String kind, String platformKey)
	{
		String plural = kind + "s";
		if(id == null)
		{
			return "GET".equals(call.method) ? list(plural, items) : null;
		}
		JSONObject item = items.get(id);
		if(item == null)
		{
			return error(404, "COM0008", kind + " " + id + " is not found");
		}
		if(!"POST".equals(call.method) || !("devices".equals(rest) || "groups".equals(rest)))
		{
			return null;
		}
		String targetKey = "devices".equals(rest) ? "device_ids" : "group_ids";
		JSONArray targetIds = ids(call.json(), targetKey, "resource_ids");
		if(targetIds == null || targetIds.isEmpty())
		{
			return error(400, "COM0005", targetKey + " is required");
		}
		Set<String> deviceIds = new LinkedHashSet<>();
		for(int i = 0; i < targetIds.length(); i++)
		{
			String targetId = String.valueOf(targetIds.get(i));
			if("devices".equals(rest))
			{
				if(!devices.containsKey(targetId))
				{
					return error(400, "COM0008", "Device " + targetId + " is not found");
				}
				deviceIds.add(targetId);
			}
			else
			{
				if(!groups.containsKey(targetId))
				{
					return error(400, "COM0008", "Group " + targetId + " is not found");
				}
				deviceIds.addAll(groupMembers.get(targetId));
			}
		}
		Object platforms = item.get(platformKey);
		for(String deviceId : deviceIds)
		{
			String platform = devices.get(deviceId).getString("platform_type");
			boolean supported = platforms instanceof JSONArray ? ((JSONArray) platforms).toList().contains(platform) : platform.equals(platforms);
			if(!supported)
			{
				return error(400, "COM0016", item.optString(kind + "_name") + " is not made for " + platform + " device " + devices.get(deviceId).getString("device_name"));
			}
		}
		String listKey = ("profile".equals(kind) ? "associated_" : "distributed_") + rest;
		JSONArray assigned = item.getJSONArray(listKey);
		for(int i = 0; i < targetIds.length(); i++)
		{
			String targetId = String.valueOf(targetIds.get(i));
			if(!assigned.toList().contains(targetId))
			{
				assigned.put(targetId);
			}
		}
		return Reply.json(200, new JSONObject(item.toString()).put("status", "profile".equals(kind) ? "Associated" : "Distributed").put("affected_devices", new JSONArray(deviceIds)));
	}

	/** The nearest known place to latitude/longitude, with its distance. */
	private Reply reverseGeoCode(Call call)
	{
		JSONObject input = "POST".equals(call.method) ? call.json() : new JSONObject(call.params);
		double latitude;
		double longitude;
		try
		{
			latitude = Double.parseDouble(String.valueOf(input.opt("latitude") != null ? input.get("latitude") : input.get("lat")));
			longitude = Double.parseDouble(String.valueOf(input.opt("longitude") != null ? input.get("longitude") : input.get("lng")));
		}
		catch(Exception e)
		{
			return error(400, "COM0005", "latitude and longitude are required numbers");
		}
		// Reverse geocoding can only name the three seeded places. A point more than 50 km from
		// all of them gets its own coordinates back as text, for example "-35.2809, 149.1300",
		// instead of a street address.
		JSONObject place = nearestPlace(latitude, longitude);
		if(place == null || place.getDouble("distance_km") > 50)
		{
			return Reply.json(200, new JSONObject().put("latitude", latitude).put("longitude", longitude).put("address", String.format("%.4f, %.4f", latitude, longitude)));
		}
		return Reply.json(200, place.put("latitude", latitude).put("longitude", longitude));
	}

	private JSONObject nearestPlace(double latitude, double longitude)
	{
		JSONObject nearest = null;
		double best = Double.MAX_VALUE;
		for(int i = 0; i < places.length(); i++)
		{
			JSONObject place = places.getJSONObject(i);
			double distance = distanceKm(latitude, longitude, place.getDouble("latitude"), place.getDouble("longitude"));
			if(distance < best)
			{
				best = distance;
				nearest = place;
			}
		}
		return nearest == null ? null : new JSONObject().put("address", nearest.getString("address")).put("distance_km", Math.round(best * 100) / 100.0);
	}

	private static double distanceKm(double lat1, double lon1, double lat2, double lon2)
	{
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** The request menus this server offers to the help desk (their INTERNAL_NAMEs are the help desk's menu names). */
	private Reply menus()
	{
		JSONArray menus = new JSONArray();
		menus.put(menu("Assign groups", "mdmp_assign_groups", "Add the requester's devices to groups or remove them"));
		menus.put(menu("Assign devices", "mdmp_assign_devices", "Assign a staged device to a user and name it"));
		menus.put(menu("Associate profiles", "mdmp_associate_profiles", "Associate configuration profiles to devices or groups"));
		menus.put(menu("Distribute apps", "mdmp_distribute_apps", "Distribute apps to devices or groups"));
		menus.put(menu("Deprovision devices", "mdmp_deprovision_devices", "Remove a device from management"));
		menus.put(menu("Locate devices", "mdmp_locate_devices", "Locate a device and send security commands"));
		return Reply.json(200, new JSONObject().put("menus", menus));
	}

	private static JSONObject menu(String name, String internalName, String description)
	{
		return new JSONObject().put("NAME", name).put("INTERNAL_NAME", internalName).put("DESCRIPTION", description).put("MODULE", "Request");
	}

	private Reply technicians(Call call, String login)
	{
		JSONObject input = call.json();
		if("POST".equals(call.method) && login == null)
		{
			String name = input.optString("login_name").trim();
			if(name.isEmpty())
			{
				return error(400, "COM0005", "login_name is required");
			}
			if(technicians.containsKey(name.toLowerCase()))
			{
				return error(409, "COM0017", "Technician " + name + " already exists");
			}
			technicians.put(name.toLowerCase(), input);
			return Reply.json(200, input);
		}
		if("PUT".equals(call.method) && login != null)
		{
			JSONObject technician = technicians.get(login.toLowerCase());
			if(technician == null)
			{
				return error(404, "COM0008", "Technician " + login + " is not found");
			}
			for(String key : input.keySet())
			{
				technician.put(key, input.get(key));
			}
			technician.remove("old_domain");
			return Reply.json(200, technician);
		}
		if("GET".equals(call.method) && login == null)
		{
			return list("technicians", technicians);
		}
		return null;
	}

	private Reply consolePage(Call call)
	{
		StringBuilder html = new StringBuilder("<html><head><title>MDM stand-in</title></head><body><h1>Managed devices</h1>");
		if(call.param("requestId") != null)
		{
			html.append("<p>Opened from help desk request ").append(escapeHTML(call.param("requestId"))).append(" by ").append(escapeHTML(call.param("user", "-"))).append("</p>");
		}
		html.append("<table border=\"1\"><tr><th>Id</th><th>Name</th><th>Platform</th><th>Model</th><th>Status</th><th>Lost mode</th></tr>");
		for(JSONObject d : devices.values())
		{
			html.append("<tr><td>").append(escapeHTML(d.get("device_id"))).append("</td><td>").append(escapeHTML(d.get("device_name"))).append("</td><td>").append(escapeHTML(d.get("platform_type")))
					.append("</td><td>").append(escapeHTML(d.get("model"))).append("</td><td>").append(escapeHTML(d.get("managed_status"))).append("</td><td>").append(d.getBoolean("is_lost_mode_enabled")).append("</td></tr>");
		}
		html.append("</table></body></html>");
		return Reply.html(200, html.toString());
	}

	private static JSONArray ids(JSONObject input, String... keys)
	{
		for(String key : keys)
		{
			if(input.optJSONArray(key) != null)
			{
				return input.getJSONArray(key);
			}
		}
		return null;
	}

	private static Reply list(String key, Map<String, JSONObject> items)
	{
		return Reply.json(200, new JSONObject().put(key, new JSONArray(items.values())).put("metadata", new JSONObject().put("total_record_count", items.size())));
	}

	private static Reply error(int status, String code, String description)
	{
		return Reply.json(status, new JSONObject().put("error_code", code).put("error_description", description));
	}
}
