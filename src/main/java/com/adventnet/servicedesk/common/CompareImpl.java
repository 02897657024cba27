/*
 * Comparator that sorts mixed values by their string form, ignoring case, with nulls after all
 * values; e.g. "b", null, "A" sorts to "A", "b", null.
 */
package com.adventnet.servicedesk.common;

import java.util.Comparator;

/**
 * Orders values by their text, case ignored; nulls last.
 */
public class CompareImpl implements Comparator<Object> {

    public int compare(Object first, Object second) {
        if (first == null) {
            return second == null ? 0 : 1;
        }
        if (second == null) {
            return -1;
        }
        return first.toString().compareToIgnoreCase(second.toString());
    }
}
