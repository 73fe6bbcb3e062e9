/*
 * Host platform stand-in: a plain property of a schema-less entity type; its display name is its
 * name.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;

    private String refEntity;

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The entity this property refers to, once a referenced object has been set on it. */
    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }
}
