/*
 * Static helpers that wrap criteria JSON into Rule objects and build or merge criteria nodes.
 * getRule with a validator rejects criteria that name a field the validator's entity lacks, before
 * any Rule is created. getCriteriaObject builds one node from a comparator through
 * Rule.getConditionForComparator. combine nests further criteria as children of a copy of a first
 * node, the shape that Rule's evaluator folds.
 */
package com.calvodex.sdpod.v3api.rule;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;

/**
 * Builds rules from search criteria JSON. A criteria node is {"field": "status.name",
 * "condition": "is", "value": "Open", "logical_operator": "AND", "children": [...]}; an array of
 * nodes is joined by each node's logical_operator.
 */
public class RuleParser
{
	private RuleParser()
	{
	}

	public static Rule getRule(JSONObject criteria)
	{
		// No field check is made, and the rule's getValidator returns null.
		return new Rule(criteria, null);
	}

	/**
	 * A rule from a criteria object or array; the validator, when given, names the entity whose
	 * fields the criteria use.
	 */
	public static Rule getRule(Object criteria, EntityRuleValidator validator)
	{
		if(validator != null)
		{
			// The check runs before construction, so criteria with an unknown field never become a
			// Rule; the exception names the first unknown path found.
			String unknown = validator.findUnknownField(criteria);
			if(unknown != null)
			{
				throw new IllegalArgumentException("Unknown field in search criteria: " + unknown);
			}
		}
		return new Rule(criteria, validator);
	}

	/**
	 * One criteria node for a field, value and query comparator (0 equal, 1 not equal, 2 like, 3
	 * not like, 4 greater or equal, 5 greater, 6 lesser or equal, 7 lesser, 8 in, 9 not in).
	 */
	public static JSONObject getCriteriaObject(String field, String value, int comparator)
	{
		JSONObject node = new JSONObject();
		node.put("field", field);
		// Only the comparator is stored, so 2 always becomes "like" and starts with or ends with
		// cannot be built here.
		node.put("condition", Rule.getConditionForComparator(comparator));
		node.put("value", value == null ? JSONObject.NULL : value);
		return node;
	}

	/**
	 * The first criteria with the second joined to it by the logical operator ("AND" / "OR"):
	 * the second becomes a child of a copy of the first.
	 */
	public static JSONObject combine(JSONObject first, Object second, String logicalOperator)
	{
		if(first == null)
		{
			if(second instanceof JSONArray && ((JSONArray) second).length() > 0)
			{
				// With no first node, the array is copied through its text so the caller's array
				// is left unchanged. Its head becomes the base and the rest are joined to it with
				// the second element's operator: [A, OR B, AND C] gives A with children B (OR) and
				// C (AND).
				JSONArray rest = new JSONArray(second.toString());
				JSONObject head = (JSONObject) rest.remove(0);
				return rest.length() == 0 ? head : combine(head, rest, rest.getJSONObject(0).optString("logical_operator", logicalOperator));
			}
			// A null, an empty array or any non-object value gives null; an object is returned as
			// it is, without a copy.
			return second instanceof JSONObject ? (JSONObject) second : null;
		}
		// first is copied through its text, so neither argument is changed and the children are
		// added to the copy.
		JSONObject combined = new JSONObject(first.toString());
		if(second == null)
		{
			return combined;
		}
		JSONArray children = combined.optJSONArray("children");
		if(children == null)
		{
			children = new JSONArray();
			combined.put("children", children);
		}
		if(second instanceof JSONArray)
		{
			JSONArray arr = (JSONArray) second;
			for(int i = 0; i < arr.length(); i++)
			{
				JSONObject child = new JSONObject(arr.getJSONObject(i).toString());
				// The first appended element always takes the given operator, overriding its own;
				// later elements keep their own and get the given one only when they have none.
				if(i == 0 || !child.has("logical_operator"))
				{
					child.put("logical_operator", logicalOperator.trim().toUpperCase());
				}
				children.put(child);
			}
		}
		else
		{
			JSONObject child = new JSONObject(second.toString());
			// A single object always takes the given operator, trimmed and upper-cased.
			child.put("logical_operator", logicalOperator.trim().toUpperCase());
			children.put(child);
		}
		return combined;
	}
}
