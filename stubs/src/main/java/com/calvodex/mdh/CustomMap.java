// Stand-in for the multi-helpdesk framework's map of helpdesk details.
package com.calvodex.mdh;

import java.util.LinkedHashMap;

/**
 * A map from helpdesk id to helpdesk name, in portal order.
 */
public class CustomMap<K, V> extends LinkedHashMap<K, V>
{
}
