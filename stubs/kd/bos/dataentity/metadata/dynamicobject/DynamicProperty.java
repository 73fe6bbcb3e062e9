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

    private boolean text;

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

    /** Whether the property holds text (an empty text reads as ""). */
    public boolean isText() {
        return text;
    }

    public void setText(boolean text) {
        this.text = text;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }
}
