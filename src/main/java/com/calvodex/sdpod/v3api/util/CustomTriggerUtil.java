/*
 * Runs custom triggers after an entity operation. invokeCustomTrigger reads the enabled
 * CustomTrigger rows for the entity and operation and evaluates each row's stored criteria with
 * Rule against the new bean. For each match it builds an event JSON from the bean, the field
 * differences and the meta data, and posts it to the row's URL. Each trigger runs in its own try
 * block, so a failing trigger is logged and the rest still run. The only shared state is the
 * lazily created singleton and the logger.
 */
package com.calvodex.sdpod.v3api.util;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

/**
 * Custom triggers: configured in the table CustomTrigger (entity, operation, criteria on the
 * record, and the URL of the action). A trigger whose criteria the record meets has its action
 * called with the event (entity, operation, record, changed fields) as a JSON POST.
 */
public class CustomTriggerUtil
{
	private static Logger logger = Logger.getLogger(CustomTriggerUtil.class.getName());
	private static CustomTriggerUtil instance = null;

	private CustomTriggerUtil()
	{
	}

	/**
	 * synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized CustomTriggerUtil getInstance()
	{
		if(instance == null)
		{
			instance = new CustomTriggerUtil();
		}
		return instance;
	}

	/**
	 * Runs the enabled triggers of the entity and operation that the new record meets; returns
	 * how many ran.
	 */
	public Object invokeCustomTrigger(String entityName, String operation, Object oldBean, EntityBeanObject newBean, Map<String, FieldDiff> differingValues, String associatedEntityName, JSONObject metaJSON)
	{
		int fired = 0;
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("CustomTrigger"));
			query.addSelectColumn(Column.getColumn("CustomTrigger", "*"));
			// One query loads only the rows matching both the entity and the operation that are
			// flagged enabled.
			Criteria crit = new Criteria(Column.getColumn("CustomTrigger", "ENTITY"), entityName, 0, false);
			crit = crit.and(new Criteria(Column.getColumn("CustomTrigger", "OPERATION"), operation, 0, false));
			crit = crit.and(new Criteria(Column.getColumn("CustomTrigger", "ISENABLED"), Boolean.TRUE, 0));
			query.setCriteria(crit);
			DataObject triggers = DataAccessUtil.getInstance().get(query);
			Iterator rows = triggers.getRows("CustomTrigger");
			while(rows != null && rows.hasNext())
			{
				Row trigger = (Row) rows.next();
				try
				{
					String criteria = trigger.getString("CRITERIA");
					// A row with empty criteria fires for every record. Text starting with "[" is
					// parsed as an array of nodes and anything else as one object; bad JSON throws
					// into the per-trigger catch and skips that trigger.
					if(criteria != null && !criteria.trim().isEmpty())
					{
						Object criteriaJSON = criteria.trim().startsWith("[") ? new org.json.JSONArray(criteria) : new JSONObject(criteria);
						// The holder carries only the new bean, so conditions see the record as it
						// is after the operation.
						if(!new Rule(criteriaJSON, null).eval(new EntityDOHolder(Entity.getByName(entityName), null, newBean)))
						{
							continue;
						}
					}
					JSONObject event = new JSONObject();
					event.put("entity", entityName);
					event.put("operation", operation);
					event.put("associated_entity", associatedEntityName == null ? JSONObject.NULL : associatedEntityName);
					event.put("record", newBean == null ? JSONObject.NULL : newBean);
					JSONObject changes = new JSONObject();
					if(differingValues != null)
					{
						for(FieldDiff diff : differingValues.values())
						{
							// Each changed field becomes a previous_value and new_value pair, with
							// nulls written as JSON null so both keys are always present. With no
							// differences, "changes" is an empty object.
							changes.put(diff.getFieldName(), new JSONObject().put("previous_value", diff.getOldValue() == null ? JSONObject.NULL : diff.getOldValue()).put("new_value", diff.getNewValue() == null ? JSONObject.NULL : diff.getNewValue()));
						}
					}
					event.put("changes", changes);
					if(metaJSON != null)
					{
						event.put("meta", metaJSON);
					}
					// The POST runs on the caller's thread and can wait up to 10 s to connect and
					// 30 s to read, per trigger. fired counts every trigger whose POST returned,
					// whatever status it answered.
					post(trigger.getString("URL"), event);
					fired++;
				}
				catch(Exception e)
				{
					logger.log(Level.SEVERE, "A custom trigger of " + entityName + " " + operation + " failed", e);
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Custom triggers of " + entityName + " " + operation + " failed", e);
		}
		// Returns 0 when the query itself fails; exceptions are logged here, not thrown to the
		// caller.
		return fired;
	}

	private static void post(String url, JSONObject body) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
		try(OutputStream out = connection.getOutputStream())
		{
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// Reading the response code completes the request. Answers of 300 and above are only
		// logged as warnings and still count as fired.
		int status = connection.getResponseCode();
		if(status >= 300)
		{
			logger.log(Level.WARNING, "Custom trigger action {0} answered {1}", new Object[]{url, status});
		}
		connection.disconnect();
	}
}
