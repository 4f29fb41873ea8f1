package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the host platform's entity type (a bill, a base data or an entry).
 */
public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }
}
