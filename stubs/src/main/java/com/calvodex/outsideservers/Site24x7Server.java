// Stand-in for the Site24x7 monitoring service: its monitors and IT automations, and the runs of those automations.
package com.calvodex.outsideservers;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.servicedesk.server.ServiceDeskServer;

/**
 * The calls the help desk makes to Site24x7 (settings site24x7.url, site24x7.api.key), with
 * "Authorization: Bearer &lt;key&gt;" (site24x7-standin-key when setting site24x7.api.key is
 * empty):
 * <ul>
 * <li>GET /api/monitors - the monitors: {"data": [{"monitor_id", "display_name", "type", "ip"}]}
 * (a server monitor may have no ip).</li>
 * <li>GET /api/it_automation - the IT automations; GET /api/it_automation/{id} - one of them.</li>
 * <li>POST /api/it_automation/{id}/execute {"action_id", "action_name", "destination_monitors",
 * "thirdparty_details"} - records a run of the automation and answers its status and
 * "test_action_time"; a run of the same automation on one of the same monitors that is still in
 * progress refuses it with "... already in progress".</li>
 * <li>GET /api/it_automation/{id}/runs - the runs of the automation with their status.</li>
 * </ul>
 * A run is in progress for {@link #RUN_SECONDS} seconds and then succeeds.
 */
public class Site24x7Server extends StandInServer
{
	private static Logger logger = Logger.getLogger(Site24x7Server.class.getName());

	public static final String DEFAULT_API_KEY = "site24x7-standin-key";
	static final int RUN_SECONDS = 30;

	private final String apiKey;
	private final Map<String, JSONObject> monitors = new LinkedHashMap<>();
	private final Map<String, JSONObject> automations = new LinkedHashMap<>();
	private final List<JSONObject> runs = new ArrayList<>();
	private long nextRunId = 4150000000090001L;

	public Site24x7Server()
	{
		super("Site24x7");
		String key = ServiceDeskServer.getSetting("site24x7.api.key", "");
		this.apiKey = key == null || key.trim().isEmpty() ? DEFAULT_API_KEY : key.trim();
		seed();
	}

	private void seed()
	{
		addMonitor("415000000001001", "srv-web01", "SERVER", "10.0.5.11", "Linux");
		addMonitor("415000000001002", "srv-db01", "SERVER", "10.0.5.12", "Linux");
		addMonitor("415000000001003", "srv-files01", "SERVER", "192.168.10.5", "Windows");
		addMonitor("415000000001004", "srv-backup01", "SERVER", null, "Windows");
		addMonitor("415000000001005", "Help desk portal", "URL", null, null);

		addAutomation("415000000002001", "Restart IIS", "SERVER_SCRIPT", "iisreset /restart");
		addAutomation("415000000002002", "Clear temporary files", "SERVER_SCRIPT", "rm -rf /tmp/* || del /q %TEMP%\\*");
		addAutomation("415000000002003", "Restart nginx", "SERVER_SCRIPT", "systemctl restart nginx");
		addAutomation("415000000002004", "Notify on-call engineer", "URL_ACTION", "POST https://oncall.example.com/hooks/page");
	}

	private void addMonitor(String id, String name, String type, String ip, String os)
	{
		JSONObject monitor = new JSONObject().put("monitor_id", id).put("display_name", name).put("type", type).put("state", 0).put("status", 1);
		if(ip != null)
		{
			monitor.put("ip", ip);
		}
		if(os != null)
		{
			monitor.put("os", os);
		}
		monitors.put(id, monitor);
	}

	private void addAutomation(String id, String name, String type, String script)
	{
		automations.put(id, new JSONObject().put("action_id", id).put("display_name", name).put("action_name", name).put("type", type).put("script", script).put("timeout", RUN_SECONDS));
	}

	@Override
	protected Reply serve(Call call) throws Exception
	{
		if(call.segments.isEmpty())
		{
			return Reply.json(200, new JSONObject().put("server", "Site24x7 stand-in"));
		}
		if(!"api".equals(call.segment(0)) || call.segments.size() < 2)
		{
			return null;
		}
		String auth = call.header("Authorization");
		String token = auth == null ? "" : auth.replaceFirst("^(Bearer|Zoho-oauthtoken)\\s+", "").trim();
		// Any caller whose token equals the one fixed key gets in, and that key never expires. The
		// real Site24x7 service checks OAuth access tokens that its sign-in issued, and those
		// tokens expire.
		if(!token.equals(apiKey))
		{
			return error(401, 1103, "Invalid OAuth token");
		}
		String resource = call.segment(1);
		String id = call.segment(2);
		String action = call.segment(3);
		if("monitors".equals(resource) && id == null && "GET".equals(call.method))
		{
			return success(new JSONArray(monitors.values()));
		}
		if(!"it_automation".equals(resource))
		{
			return null;
		}
		if(id == null)
		{
			return "GET".equals(call.method) ? success(new JSONArray(automations.values())) : null;
		}
		JSONObject automation = automations.get(id);
		if(automation == null)
		{
			return error(404, 1101, "IT automation " + id + " does not exist");
		}
		if(action == null && "GET".equals(call.method))
		{
			return success(automation);
		}
		if("execute".equals(action) && "POST".equals(call.method))
		{
			return execute(call, automation);
		}
		if("runs".equals(action) && "GET".equals(call.method))
		{
			JSONArray list = new JSONArray();
			for(JSONObject run : runs)
			{
				if(run.getString("action_id").equals(id))
				{
					list.put(withStatus(run));
				}
			}
			return success(list);
		}
		return null;
	}

	/**
	 * A server script needs destination server monitors; another automation runs once, on no
	 * monitor.
	 */
	private Reply execute(Call call, JSONObject automation)
	{
		JSONObject input = call.json();
		String actionId = automation.getString("action_id");
		boolean onServers = "SERVER_SCRIPT".equals(automation.getString("type"));
		JSONArray destinations = input.optJSONArray("destination_monitors");
		List<String> monitorIds = new ArrayList<>();
		if(onServers)
		{
			if(destinations == null || destinations.isEmpty())
			{
				return error(400, 1102, "destination_monitors is required for a server script");
			}
			for(int i = 0; i < destinations.length(); i++)
			{
				String monitorId = String.valueOf(destinations.get(i));
				JSONObject monitor = monitors.get(monitorId);
				if(monitor == null || !"SERVER".equals(monitor.getString("type")))
				{
					return error(400, 1102, "Monitor " + monitorId + " is not a server monitor");
				}
				monitorIds.add(monitorId);
			}
		}
		for(JSONObject run : runs)
		{
			if(run.getString("action_id").equals(actionId) && "in_progress".equals(withStatus(run).getString("status")))
			{
				List<Object> running = run.getJSONArray("destination_monitors").toList();
				boolean overlaps = monitorIds.isEmpty() && running.isEmpty();
				for(String monitorId : monitorIds)
				{
					overlaps |= running.contains(monitorId);
				}
				if(overlaps)
				{
					return error(409, 1104, "The action " + automation.getString("display_name") + " is already in progress");
				}
			}
		}
		// No script is run and no monitor is touched: the run only records its start time.
		// Site24x7 itself executes the automation on the destination monitors.
		long now = System.currentTimeMillis();
		JSONObject run = new JSONObject();
		run.put("run_id", String.valueOf(nextRunId++));
		run.put("action_id", actionId);
		run.put("action_name", input.optString("action_name", automation.getString("display_name")));
		run.put("destination_monitors", new JSONArray(monitorIds));
		run.put("thirdparty_details", input.optJSONObject("thirdparty_details") == null ? new JSONObject() : input.getJSONObject("thirdparty_details"));
		run.put("started_time", now);
		runs.add(run);
		logger.info("IT automation " + automation.getString("display_name") + " started as run " + run.getString("run_id") + " on " + monitorIds);
		JSONObject data = withStatus(run);
		data.put("test_action_time", Instant.ofEpochMilli(now).toString());
		return success(data);
	}

	/** The run with its current status: in_progress for RUN_SECONDS, then success. */
	private static JSONObject withStatus(JSONObject run)
	{
		JSONObject copy = new JSONObject(run.toString());
		long finished = run.getLong("started_time") + RUN_SECONDS * 1000L;
		if(System.currentTimeMillis() < finished)
		{
			copy.put("status", "in_progress");
		}
		else
		{
			copy.put("status", "success");
			copy.put("finished_time", finished);
		}
		return copy;
	}

	private static Reply success(Object data)
	{
		return Reply.json(200, new JSONObject().put("code", 0).put("message", "success").put("data", data));
	}

	private static Reply error(int status, int code, String message)
	{
		return Reply.json(status, new JSONObject().put("code", code).put("message", message).put("error_code", code));
	}
}
