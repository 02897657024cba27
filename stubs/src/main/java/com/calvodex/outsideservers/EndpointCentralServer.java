// Stand-in for the endpoint management (UEM / Endpoint Central) server: API key check, computers, configuration templates and their deployment.
package com.calvodex.outsideservers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.servicedesk.server.ServiceDeskServer;

/**
 * The calls the help desk makes to the UEM server (settings uem.url, uem.api.key):
 * <ul>
 * <li>GET / - the server answers (connection test).</li>
 * <li>GET /DCRequestServlet?action=validateAPIkey, key in the Authorization header -
 * {"valid": true|false}.</li>
 * <li>GET|POST /api/{1.3|1.4}/som/computers?domainfilter=&amp;resourcenamefilter= - the computers
 * whose domain (NetBIOS name) is the domain filter (any domain when empty) and whose name contains
 * the name filter or whose full name is the name filter.</li>
 * <li>GET /api/{version}/configuration/template?OPERATION_NAME=gettemplate - the configuration
 * templates, keyed by template id.</li>
 * <li>POST /api/{version}/configuration/deploytemplate/1/ (form: templateid, targets, os,
 * config_name, config_desc, callbackurl) - deploys a template to the computer or the user of the
 * targets and answers its collection id and status.</li>
 * <li>GET /api/{version}/desktop/serverproperties - the server's build number.</li>
 * <li>GET /webclient - the console page the help desk links to (lists the templates).</li>
 * </ul>
 * The /api calls need the key of setting uem.api.key (uem-standin-key when the setting is empty).
 */
public class EndpointCentralServer extends StandInServer
{
	private static Logger logger = Logger.getLogger(EndpointCentralServer.class.getName());

	public static final String DEFAULT_API_KEY = "uem-standin-key";
	/**
	 * The server properties always report this fixed build number, whereas a real server reports
	 * the build it is actually running.
	 */
	public static final int BUILD_NUMBER = 110420;

	/** Installation status of the agent on a computer. */
	static final int AGENT_INSTALLED = 22;
	static final int AGENT_NOT_INSTALLED = 21;
	static final int AGENT_UNINSTALLED = 23;

	private final String apiKey;
	private final List<JSONObject> computers = new ArrayList<>();
	private final Map<String, JSONObject> templates = new LinkedHashMap<>();
	private final Map<Long, JSONObject> deployments = new LinkedHashMap<>();
	private long nextResourceId = 301;
	private long nextCollectionId = 5001;

	public EndpointCentralServer()
	{
		super("Endpoint Central");
		String key = ServiceDeskServer.getSetting("uem.api.key", "");
		this.apiKey = key == null || key.trim().isEmpty() ? DEFAULT_API_KEY : key.trim();
		seed();
	}

	private void seed()
	{
		long now = System.currentTimeMillis();
		addComputer("pc-ws01", "CORP", "corp.local", "Windows 10 Professional Edition (x64)", 1, "192.168.10.21", AGENT_INSTALLED, now - 600000L);
		addComputer("pc-ws02", "CORP", "corp.local", "Windows 11 Enterprise Edition (x64)", 1, "192.168.10.22", AGENT_INSTALLED, now - 3600000L);
		addComputer("mac-design01", "CORP", "corp.local", "macOS Sonoma 14.4", 2, "192.168.10.31", AGENT_INSTALLED, now - 7200000L);
		addComputer("lab-pc07", "CORP", "corp.local", "Windows 10 Professional Edition (x64)", 1, "192.168.20.7", AGENT_NOT_INSTALLED, 0L);
		addComputer("old-pc03", "CORP", "corp.local", "Windows 7 Professional Edition", 1, "192.168.10.93", AGENT_UNINSTALLED, now - 90L * 86400000L);
		addComputer("srv-web01", "DMZ", "dmz.corp.local", "Ubuntu 22.04 LTS", 3, "10.0.5.11", AGENT_INSTALLED, now - 300000L);

		addTemplate("101", "Map Network Drive", "User", "Maps the department share \\\\files01\\dept as drive S:", "Windows");
		addTemplate("102", "Install 7-Zip", "Computer", "Installs 7-Zip 23.01 (x64) silently", "Windows");
		addTemplate("103", "Corporate Wallpaper", "User", "Sets the company's wallpaper on the user's desktop", "Windows");
		addTemplate("104", "Disable USB Storage", "Computer", "Blocks USB mass storage devices", "Windows");
		addTemplate("105", "Dock Settings", "User", "Pins the standard applications to the Dock", "Mac");
		addTemplate("106", "Restart nginx", "Computer", "Runs 'systemctl restart nginx'", "Linux");
	}

	private void addComputer(String name, String domain, String dnsDomain, String osName, int osPlatform, String ip, int status, long lastContact)
	{
		JSONObject computer = new JSONObject();
		computer.put("resource_id", nextResourceId++);
		computer.put("resource_name", name);
		computer.put("fqdn_name", name + "." + dnsDomain);
		computer.put("domain_netbios_name", domain);
		computer.put("os_name", osName);
		computer.put("os_platform", osPlatform);
		computer.put("os_platform_name", osPlatform == 1 ? "Windows" : osPlatform == 2 ? "Mac" : "Linux");
		computer.put("ip_address", ip);
		computer.put("installation_status", status);
		computer.put("computer_live_status", status == AGENT_INSTALLED ? 1 : 2);
		computer.put("agent_version", status == AGENT_NOT_INSTALLED ? "--" : "11.3.2400.12");
		computer.put("agent_last_contact_time", lastContact);
		computers.add(computer);
	}

	private void addTemplate(String id, String name, String type, String desc, String osType)
	{
		templates.put(id, new JSONObject().put("Name", name).put("type", type).put("Desc", desc).put("ostype", osType));
	}

	@Override
	protected Reply serve(Call call) throws Exception
	{
		if(call.segments.isEmpty())
		{
			return Reply.json(200, new JSONObject().put("server", "Endpoint Central stand-in").put("build_number", BUILD_NUMBER));
		}
		String first = call.segment(0);
		if("DCRequestServlet".equals(first))
		{
			if(!"validateAPIkey".equals(call.param("action")))
			{
				return error(400, "10001", "Unknown action " + call.param("action"));
			}
			return Reply.json(200, new JSONObject().put("valid", isKeyValid(call)));
		}
		if("webclient".equals(first))
		{
			return consolePage();
		}
		if(!"api".equals(first) || call.segments.size() < 3 || !call.segment(1).matches("1\\.[0-9]+"))
		{
			return null;
		}
		if(!isKeyValid(call))
		{
			return error(401, "10002", "Invalid or expired API key");
		}
		String version = call.segment(1);
		String resource = String.join("/", call.segments.subList(2, call.segments.size()));
		if("som/computers".equals(resource) && ("GET".equals(call.method) || "POST".equals(call.method)))
		{
			return computers(call, version);
		}
		if("configuration/template".equals(resource) && "GET".equals(call.method))
		{
			return templates(version);
		}
		if(resource.startsWith("configuration/deploytemplate") && "POST".equals(call.method))
		{
			return deployTemplate(call, version);
		}
		if("desktop/serverproperties".equals(resource) && "GET".equals(call.method))
		{
			JSONObject properties = new JSONObject().put("build_number", BUILD_NUMBER).put("server_name", "uem-standin").put("api_version", version);
			return success("serverproperties", version, new JSONObject().put("serverproperties", properties));
		}
		return null;
	}

	private boolean isKeyValid(Call call)
	{
		String key = call.header("Authorization");
		return key != null && key.trim().equals(apiKey);
	}

	private Reply computers(Call call, String version)
	{
		String domain = call.param("domainfilter", "").trim();
		String name = call.param("resourcenamefilter", "").trim().toLowerCase();
		JSONArray matching = new JSONArray();
		for(JSONObject computer : computers)
		{
			if(!domain.isEmpty() && !domain.equalsIgnoreCase(computer.getString("domain_netbios_name")))
			{
				continue;
			}
			if(!name.isEmpty() && !computer.getString("resource_name").toLowerCase().contains(name) && !computer.getString("fqdn_name").equalsIgnoreCase(name))
			{
				continue;
			}
			matching.put(new JSONObject(computer.toString()));
		}
		JSONObject response = new JSONObject().put("computers", matching).put("total", matching.length()).put("limit", 25).put("page", 1);
		return success("computers", version, response);
	}

	private Reply templates(String version)
	{
		JSONObject list = new JSONObject();
		for(Map.Entry<String, JSONObject> template : templates.entrySet())
		{
			list.put(template.getKey(), new JSONObject(template.getValue().toString()));
		}
		list.put("count", templates.size());
		return success("template", version, new JSONObject().put("template", list));
	}

	/**
	 * A computer target must be a known computer of the domain with the agent installed, and the
	 * template must be a computer template for its OS; a user target needs a known domain and a
	 * user template.
	 */
	private Reply deployTemplate(Call call, String version)
	{
		String templateId = call.param("templateid");
		JSONObject template = templateId == null ? null : templates.get(templateId.trim());
		if(template == null)
		{
			return deployError("Configuration template " + templateId + " does not exist");
		}
		JSONArray targets;
		try
		{
			targets = new JSONArray(call.param("targets", ""));
		}
		catch(Exception e)
		{
			return deployError("Targets are not valid: " + e.getMessage());
		}
		if(targets.isEmpty())
		{
			return deployError("No target is given");
		}
		JSONArray resolved = new JSONArray();
		for(int i = 0; i < targets.length(); i++)
		{
			JSONObject filter = targets.getJSONObject(i).optJSONObject("filter");
			if(filter == null)
			{
				return deployError("A target has no filter");
			}
			String type = filter.optString("type");
			JSONArray values = filter.optJSONArray("values");
			if(values == null || values.isEmpty())
			{
				return deployError("A target names no " + type);
			}
			for(int j = 0; j < values.length(); j++)
			{
				JSONObject value = values.getJSONObject(j);
				String targetName = value.optString("value");
				String domain = value.optString("domain");
				if("computer".equals(type))
				{
					if(!"Computer".equals(template.getString("type")))
					{
						return deployError(template.getString("Name") + " is a user configuration and cannot be deployed to a computer");
					}
					JSONObject computer = findComputer(domain, targetName);
					if(computer == null)
					{
						return deployError("Computer " + targetName + " is not found in domain " + domain);
					}
					if(computer.getInt("installation_status") != AGENT_INSTALLED)
					{
						return deployError("The agent is not installed on " + targetName);
					}
					String os = call.param("os", computer.getString("os_name"));
					if(!osMatches(template.getString("ostype"), os) || !osMatches(template.getString("ostype"), computer.getString("os_name")))
					{
						return deployError(template.getString("Name") + " is a " + template.getString("ostype") + " configuration and cannot be deployed to " + os);
					}
					resolved.put(new JSONObject().put("type", "computer").put("resource_id", computer.get("resource_id")).put("name", computer.get("resource_name")).put("domain", computer.get("domain_netbios_name")));
				}
				else if("user".equals(type))
				{
					if(!"User".equals(template.getString("type")))
					{
						return deployError(template.getString("Name") + " is a computer configuration and cannot be deployed to a user");
					}
					if(!isKnownDomain(domain))
					{
						return deployError("Domain " + domain + " is not found");
					}
					resolved.put(new JSONObject().put("type", "user").put("name", targetName).put("domain", domain));
				}
				else
				{
					return deployError("Unknown target type " + type);
				}
			}
		}
		long collectionId = nextCollectionId++;
		JSONObject deployment = new JSONObject();
		deployment.put("colln_id", collectionId);
		// Every deployment is stored as In Progress, and nothing in this stub ever changes that
		// status. A caller that waits for a deployment to finish will never see it complete,
		// unlike on a real server, where the status changes as the targets apply the
		// configuration.
		deployment.put("config_status", "In Progress");
		deployment.put("templateid", templateId);
		deployment.put("template_name", template.getString("Name"));
		deployment.put("config_name", call.param("config_name", template.getString("Name")));
		deployment.put("config_desc", call.param("config_desc", ""));
		deployment.put("targets", resolved);
		deployment.put("callbackurl", call.param("callbackurl", ""));
		deployment.put("created_time", System.currentTimeMillis());
		deployments.put(collectionId, deployment);
		logger.info("Template " + template.getString("Name") + " deployed as collection " + collectionId + " to " + resolved);
		JSONObject answer = new JSONObject().put("colln_id", collectionId).put("config_status", "In Progress").put("config_name", deployment.get("config_name"));
		return success("deploytemplate", version, new JSONObject().put("deploytemplate", answer));
	}

	private JSONObject findComputer(String domain, String name)
	{
		for(JSONObject computer : computers)
		{
			boolean domainMatches = domain == null || domain.isEmpty() || domain.equalsIgnoreCase(computer.getString("domain_netbios_name"));
			if(domainMatches && (name.equalsIgnoreCase(computer.getString("resource_name")) || name.equalsIgnoreCase(computer.getString("fqdn_name"))))
			{
				return computer;
			}
		}
		return null;
	}

	private boolean isKnownDomain(String domain)
	{
		for(JSONObject computer : computers)
		{
			if(computer.getString("domain_netbios_name").equalsIgnoreCase(domain))
			{
				return true;
			}
		}
		return false;
	}

	private static boolean osMatches(String osType, String osName)
	{
		String os = osName == null ? "" : osName.toLowerCase();
		switch(osType)
		{
			case "Windows": return os.contains("windows");
			case "Mac": return os.contains("mac");
			default: return !os.contains("windows") && !os.contains("mac");
		}
	}

	private Reply consolePage()
	{
		StringBuilder html = new StringBuilder("<html><head><title>Endpoint Central stand-in</title></head><body><h1>Configuration templates</h1><table border=\"1\"><tr><th>Id</th><th>Name</th><th>Type</th><th>OS</th><th>Description</th></tr>");
		for(Map.Entry<String, JSONObject> entry : templates.entrySet())
		{
			JSONObject t = entry.getValue();
			html.append("<tr><td>").append(escapeHTML(entry.getKey())).append("</td><td>").append(escapeHTML(t.get("Name"))).append("</td><td>").append(escapeHTML(t.get("type")))
					.append("</td><td>").append(escapeHTML(t.get("ostype"))).append("</td><td>").append(escapeHTML(t.get("Desc"))).append("</td></tr>");
		}
		html.append("</table><h2>Deployments</h2><ul>");
		for(JSONObject d : deployments.values())
		{
			html.append("<li>").append(escapeHTML(d.get("colln_id"))).append(": ").append(escapeHTML(d.get("template_name"))).append(" - ").append(escapeHTML(d.get("config_status"))).append("</li>");
		}
		html.append("</ul></body></html>");
		return Reply.html(200, html.toString());
	}

	private static Reply success(String messageType, String version, JSONObject response)
	{
		return Reply.json(200, new JSONObject().put("message_type", messageType).put("message_response", response).put("message_version", version).put("status", "success"));
	}

	private static Reply error(int status, String code, String description)
	{
		return Reply.json(status, new JSONObject().put("error_code", code).put("error_description", description).put("status", "error"));
	}

	private static Reply deployError(String message)
	{
		return Reply.json(400, new JSONObject().put("error_code", "10003").put("errorMsg", message).put("status", "error").put("message_type", "deploytemplate"));
	}
}
