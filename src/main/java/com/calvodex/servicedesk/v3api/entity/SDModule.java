/*
 * Holds one module's row values as an immutable object and reaches the module's fields through the
 * v3 Entity with the same name as the module. Every field lookup goes through getEntity, which
 * fails when no such entity exists. A module whose name has no entity can therefore still be built
 * and read, but asking it for fields throws.
 */
package com.calvodex.servicedesk.v3api.entity;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * A module of the help desk (request, change, a custom module...) as the SDModules table describes
 * it: its id, name, display name, API plural name, entity type ("Module", "Association"...),
 * primary field and whether it is a custom module. Its fields are those of the v3 entity of the
 * same name.
 */
public class SDModule {

    private final Long id;
    private final String name;
    private final String displayValue;
    private final String apiPluralName;
    private final String moduleEntityType;
    private final String primaryField;
    private final boolean customModule;

    public SDModule(Long id, String name, String displayValue, String apiPluralName, String moduleEntityType, String primaryField, boolean customModule) {
        this.id = id;
        this.name = name;
        this.displayValue = displayValue;
        this.apiPluralName = apiPluralName;
        this.moduleEntityType = moduleEntityType;
        this.primaryField = primaryField;
        this.customModule = customModule;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public String getApiPluralName() {
        return apiPluralName;
    }

    public String getModuleEntityType() {
        return moduleEntityType;
    }

    /**
     * The name of the field that names a record of the module (e.g. "subject").
     */
    public String getPrimaryField() {
        return primaryField;
    }

    public boolean isCustomModule() {
        return customModule;
    }

    private Entity getEntity() {
        // The entity is looked up again on every call rather than kept. An unknown name raises
        // IllegalStateException, which reaches callers of both field methods.
        Entity entity = Entity.getByName(name);
        if (entity == null) {
            throw new IllegalStateException("No entity for module " + name);
        }
        return entity;
    }

    public Field getIdentifierField() {
        return getEntity().getIdentifierField();
    }

    public Field getFieldByName(Object fieldName) {
        // A null name gives null without touching the entity, so it never throws for a module
        // without an entity. Any other value is matched by its text, so a StringBuilder holding
        // "subject" works like the string.
        return fieldName == null ? null : getEntity().getFieldByName(fieldName.toString());
    }
}
