/*
 * Evaluates search criteria JSON against one record's bean, and maps condition words to numeric
 * query comparators and back. eval takes the bean from an EntityDOHolder and hands it to
 * evalCriteria. evalCriteria walks an array of nodes, each node's own condition and its children,
 * folding the results left to right with each node's logical_operator. A condition reads the value
 * at a dotted path of the bean, then either matches it as text against any expected value (equal,
 * like, starts with, ends with) or compares it as a number. The criteria and validator are fixed
 * at construction, and the static helpers share no state.
 */
package com.calvodex.sdpod.v3api.rule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

/**
 * Search or filter criteria (see RuleParser for the JSON). A rule is turned into query criteria
 * by the entity's handler (DefaultEntityHandler.getCriteria), or evaluated against one record's
 * bean with eval.
 */
public class Rule
{
	private final Object criteria;
	private final EntityRuleValidator validator;

	public Rule(Object criteria, EntityRuleValidator validator)
	{
		this.criteria = criteria;
		this.validator = validator;
	}

	/**
	 * The criteria JSON: an object or an array of objects.
	 */
	public Object getCriteriaJSON()
	{
		return criteria;
	}

	public EntityRuleValidator getValidator()
	{
		return validator;
	}

	/**
	 * The query comparator of a condition, and whether its value is to be wrapped for a like
	 * search ("contains" gives like with *value*). Returns {comparator, wrap} where wrap is 0 none,
	 * 1 both sides, 2 trailing (starts with), 3 leading (ends with).
	 */
	public static int[] getComparatorForCondition(String condition, boolean multiValued)
	{
		// A null condition counts as "is", and the text is trimmed and lower-cased so "Contains "
		// matches "contains". multiValued turns plain equal and not equal into in and not in, so
		// "is" with two values gives {8, 0}.
		String cond = condition == null ? "is" : condition.trim().toLowerCase();
		switch(cond)
		{
			case "is":
			case "=":
			case "eq":
			case "equals":
				return new int[]{multiValued ? 8 : 0, 0};
			case "is not":
			case "!=":
			case "not equals":
				return new int[]{multiValued ? 9 : 1, 0};
			case "in":
			case "is in":
				return new int[]{8, 0};
			case "not in":
			case "is not in":
				return new int[]{9, 0};
			case "like":
			case "contains":
				return new int[]{2, 1};
			case "not like":
			case "not contains":
				return new int[]{3, 1};
			case "starts with":
				return new int[]{2, 2};
			case "ends with":
				return new int[]{2, 3};
			case "greater than":
			case "gt":
			case "after":
				return new int[]{5, 0};
			case "greater or equal":
			case "greater than or equal":
			case "gte":
				return new int[]{4, 0};
			case "lesser than":
			case "less than":
			case "lt":
			case "before":
				return new int[]{7, 0};
			case "lesser or equal":
			case "less than or equal":
			case "lesser than or equal":
			case "lte":
				return new int[]{6, 0};
			default:
				// An unknown word throws rather than falling back, so a misspelled condition in
				// stored criteria makes the whole eval call throw.
				throw new IllegalArgumentException("Unknown search condition: " + condition);
		}
	}

	/**
	 * Inverse of getComparatorForCondition for comparators 0 to 9, giving the first spelling of
	 * each; any other number falls back to "is". The wrap is not carried back: "starts with" gives
	 * {2, 2}, and 2 returns as "like".
	 */
	public static String getConditionForComparator(int comparator)
	{
		switch(comparator)
		{
			case 0:
				return "is";
			case 1:
				return "is not";
			case 2:
				return "like";
			case 3:
				return "not like";
			case 4:
				return "greater or equal";
			case 5:
				return "greater than";
			case 6:
				return "lesser or equal";
			case 7:
				return "lesser than";
			case 8:
				return "in";
			case 9:
				return "not in";
			default:
				return "is";
		}
	}

	/**
	 * True when the record held by the holder meets the criteria.
	 */
	public boolean eval(EntityDOHolder holder)
	{
		// A null holder gives a null bean, so valueAtPath yields null for every field and equality
		// conditions hold only for empty expected values.
		EntityBeanObject bean = holder == null ? null : holder.getBeanObject();
		return evalCriteria(criteria, bean);
	}

	private static boolean evalCriteria(Object crit, JSONObject bean)
	{
		if(crit instanceof JSONArray)
		{
			JSONArray arr = (JSONArray) crit;
			// result stays null until the first object node, and non-object entries are skipped,
			// so an array with no object nodes evaluates to true.
			Boolean result = null;
			for(int i = 0; i < arr.length(); i++)
			{
				JSONObject node = arr.optJSONObject(i);
				if(node == null)
				{
					continue;
				}
				boolean value = evalNode(node, bean);
				// Folding is strictly left to right with no precedence: [A, OR B, AND C] is (A or
				// B) and C. The first node's own logical_operator is never used.
				result = result == null ? value : join(result, value, node.optString("logical_operator", "AND"));
			}
			return result == null || result;
		}
		if(crit instanceof JSONObject)
		{
			return evalNode((JSONObject) crit, bean);
		}
		return true;
	}

	private static boolean join(boolean left, boolean right, String operator)
	{
		// Any operator text other than OR, ignoring case and spaces, acts as AND, including
		// unknown words.
		return "OR".equalsIgnoreCase(operator.trim()) ? left || right : left && right;
	}

	private static boolean evalNode(JSONObject node, JSONObject bean)
	{
		// A node without a field starts as true, so a group node is the fold of its children. With
		// children [A, OR B] it gives (true and A) or B. If the first child is marked OR, the
		// running result becomes true.
		boolean result = true;
		String field = node.optString("field", null);
		if(field != null && !field.isEmpty())
		{
			result = evalCondition(field, node, bean);
		}
		JSONArray children = node.optJSONArray("children");
		// A single child object is accepted as well as an array, and is wrapped into a one-element
		// array.
		if(children == null && node.optJSONObject("children") != null)
		{
			children = new JSONArray().put(node.getJSONObject("children"));
		}
		if(children != null)
		{
			for(int i = 0; i < children.length(); i++)
			{
				JSONObject child = children.optJSONObject(i);
				if(child != null)
				{
					// Each child joins the running result with its own logical_operator, after the
					// node's own condition: field F with children [OR G] gives F or G.
					result = join(result, evalNode(child, bean), child.optString("logical_operator", "AND"));
				}
			}
		}
		return result;
	}

	private static boolean evalCondition(String fieldPath, JSONObject node, JSONObject bean)
	{
		// actual is null for a missing path, a scalar, or a nested JSONObject such as a lookup
		// with id and name.
		Object actual = valueAtPath(bean, fieldPath);
		List<Object> expected = new ArrayList<>();
		// "values" wins over "value" when both exist. An array is spread into the expected list;
		// any other value, including null when neither key exists, becomes a single element.
		Object given = node.has("values") ? node.opt("values") : node.opt("value");
		if(given instanceof JSONArray)
		{
			for(int i = 0; i < ((JSONArray) given).length(); i++)
			{
				expected.add(((JSONArray) given).opt(i));
			}
		}
		else
		{
			expected.add(given);
		}
		// More than one expected value turns is and is not into in and not in; the switch below
		// treats both alike, as an any-match.
		int[] comparator = getComparatorForCondition(node.optString("condition", "is"), expected.size() > 1);
		switch(comparator[0])
		{
			case 0:
			case 8:
				return matchesAny(actual, expected, 0);
			case 1:
			case 9:
				return !matchesAny(actual, expected, 0);
			case 2:
				return matchesAny(actual, expected, comparator[1]);
			case 3:
				return !matchesAny(actual, expected, comparator[1]);
			default:
				// Comparators 4 to 7 compare only the first expected value; any further values are
				// ignored.
				return compareNumbers(actual, expected.isEmpty() ? null : expected.get(0), comparator[0]);
		}
	}

	private static boolean matchesAny(Object actual, List<Object> expected, int wrap)
	{
		for(Object exp : expected)
		{
			if(matches(actual, exp, wrap))
			{
				return true;
			}
		}
		return false;
	}

	private static boolean matches(Object actual, Object expected, int wrap)
	{
		// Null, JSON null and the empty string all count as an empty expected value, and an empty
		// actual matches only an empty expected. So a missing field with value "" is true for
		// "is".
		boolean expectedNull = expected == null || expected == JSONObject.NULL || (expected instanceof String && ((String) expected).isEmpty());
		if(actual == null || actual == JSONObject.NULL)
		{
			return expectedNull;
		}
		if(expectedNull)
		{
			return false;
		}
		if(actual instanceof JSONObject)
		{
			JSONObject obj = (JSONObject) actual;
			// Against a lookup object, an expected JSONObject is compared by its id. A plain
			// expected value is compared against the object's value if it has one, otherwise
			// against both its id and its name, so {"id": 5, "name": "Open"} matches "open"
			// through the name.
			Object expValue = expected instanceof JSONObject ? ((JSONObject) expected).opt("id") : expected;
			if(obj.has("value"))
			{
				return matches(obj.opt("value"), expValue, wrap);
			}
			return matches(obj.opt("id"), expValue, wrap) || matches(obj.opt("name"), expected instanceof JSONObject ? ((JSONObject) expected).opt("name") : expected, wrap);
		}
		// Comparison is case-insensitive on the toString text, and asterisks are stripped from the
		// expected text, so "*net*" with contains behaves as "net". Numbers compare as text too: 5
		// matches "5" but not "5.0".
		String act = actual.toString().toLowerCase();
		String exp = expected.toString().toLowerCase().replace("*", "");
		switch(wrap)
		{
			case 1:
				return act.contains(exp);
			case 2:
				return act.startsWith(exp);
			case 3:
				return act.endsWith(exp);
			default:
				return act.equals(exp);
		}
	}

	private static boolean compareNumbers(Object actual, Object expected, int comparator)
	{
		// If either side is missing or not numeric the result is false in every direction, so both
		// "greater than" and "less than" are false on a text field.
		Double act = toNumber(actual);
		Double exp = toNumber(expected);
		if(act == null || exp == null)
		{
			return false;
		}
		switch(comparator)
		{
			case 4:
				return act >= exp;
			case 5:
				return act > exp;
			case 6:
				return act <= exp;
			case 7:
				return act < exp;
			default:
				return false;
		}
	}

	private static Double toNumber(Object value)
	{
		if(value instanceof JSONObject)
		{
			// A lookup contributes its value, or else its id.
			value = ((JSONObject) value).has("value") ? ((JSONObject) value).opt("value") : ((JSONObject) value).opt("id");
		}
		if(value == null || value == JSONObject.NULL)
		{
			return null;
		}
		if(value instanceof Number)
		{
			return ((Number) value).doubleValue();
		}
		try
		{
			// Numeric text such as "1.5e3" parses; any other text yields null.
			return Double.valueOf(value.toString());
		}
		catch(NumberFormatException e)
		{
			return null;
		}
	}

	/**
	 * The value at a dotted path of the bean ("status.name"); the last object reached when the
	 * path goes no further.
	 */
	static Object valueAtPath(JSONObject bean, String path)
	{
		// A path part missing from an object yields null. Reaching a scalar before the path ends
		// returns that scalar, so "priority.name" on {"priority": "High"} gives "High". A null
		// path throws on split.
		if(bean == null)
		{
			return null;
		}
		Object current = bean;
		for(String part : path.split("\\."))
		{
			if(current instanceof JSONObject)
			{
				JSONObject obj = (JSONObject) current;
				if(!obj.has(part))
				{
					return null;
				}
				current = obj.opt(part);
			}
			else
			{
				return current;
			}
		}
		return current;
	}
}
