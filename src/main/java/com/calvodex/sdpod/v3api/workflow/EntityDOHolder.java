/*
 * Carries one entity record to a rule evaluation as three values fixed at construction: the
 * entity, its stored rows and its bean. There are no setters, so a holder built with the empty
 * constructor returns null from every getter.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The data of one entity record that a rule is evaluated against: the entity, its stored rows
 * (may be null) and its bean.
 */
public class EntityDOHolder {

    private Entity entity;
    private DataObject dataObject;
    private EntityBeanObject beanObject;

    public EntityDOHolder() {
    }

    public EntityDOHolder(Entity entity, DataObject dataObject, EntityBeanObject beanObject) {
        this.entity = entity;
        this.dataObject = dataObject;
        this.beanObject = beanObject;
    }

    public Entity getEntity() {
        return entity;
    }

    public DataObject getDataObject() {
        return dataObject;
    }

    public EntityBeanObject getBeanObject() {
        return beanObject;
    }
}
