/*
 * Holds one field's metadata for form and detail rendering as a plain bean, filled through the
 * constructors and setters. The seven-argument constructor builds on the five-argument one and
 * sets type and majorType to the same value; setMajorType can later change majorType alone. Name,
 * editable, type, allowed values, position, UDF flag and column alias can change after
 * construction. Label, value and display value are set only by the constructors.
 */
package com.adventnet.servicedesk.common;

import java.util.List;

/**
 * One field of a request form or detail view: name, label, value, display value, whether it
 * can be edited, its type, its allowed values and its place in the template.
 */
public class FieldDetail {

    private String name;
    private Object label;
    private Object value;
    private Object displayValue;
    private boolean editable;
    private String type;
    private String majorType;
    private List allowedValues;
    /**
     * Stays -1 until setPosition is called.
     */
    private Integer position = -1;
    /**
     * Starts as FALSE, and only setIsUDF changes it.
     */
    private Boolean isUDF = Boolean.FALSE;
    private Object columnAliasId;

    public FieldDetail() {
    }

    public FieldDetail(String name, Object label, Object value, Object displayValue, boolean editable) {
        this.name = name;
        this.label = label;
        this.value = value;
        this.displayValue = displayValue;
        this.editable = editable;
    }

    public FieldDetail(String name, Object label, String value, Object displayValue, boolean editable, String type, Object allowedValues) {
        this(name, label, value, displayValue, editable);
        this.type = type;
        this.majorType = type;
        setAllowedValues(allowedValues);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getLabel() {
        return label;
    }

    public Object getValue() {
        return value;
    }

    public Object getDisplayValue() {
        return displayValue;
    }

    public boolean getEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMajorType() {
        return majorType;
    }

    public void setMajorType(String majorType) {
        this.majorType = majorType;
    }

    public List getAllowedValues() {
        return allowedValues;
    }

    public void setAllowedValues(Object allowedValues) {
        // Stores the given list itself. A non-List argument throws ClassCastException, and null is
        // kept as null.
        this.allowedValues = (List) allowedValues;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Boolean getIsUDF() {
        return isUDF;
    }

    public void setIsUDF(Boolean isUDF) {
        this.isUDF = isUDF;
    }

    public Object getColumnAliasId() {
        return columnAliasId;
    }

    public void setColumnAliasId(Object columnAliasId) {
        this.columnAliasId = columnAliasId;
    }
}
