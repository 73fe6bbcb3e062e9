/*
 * Host platform stand-in: a schema-less entity or entry type. Its properties are the names set on
 * its objects so far; a property holding an amount is an AmountProp, an entry a
 * DynamicCollectionProperty with the row type.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.AmountProp;

public class DynamicObjectType {

    private final String name;

    private String extendName;

    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The table alias: the entity name in this stand-in. */
    public String getAlias() {
        return name;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    public synchronized DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    /**
     * Registers the property on first use and returns the entity it refers to, if any: a property
     * once given a referenced object keeps referring to that object's entity.
     */
    public synchronized String registerProperty(String name, Object value) {
        IDataEntityProperty property = properties.get(name);
        if (property == null) {
            property = value instanceof BigDecimal ? new AmountProp(name) : new DynamicProperty(name);
            properties.add(property);
        }
        if (value instanceof String && property instanceof DynamicProperty) {
            ((DynamicProperty) property).setText(true);
        }
        if (value instanceof DynamicObject && property instanceof DynamicProperty) {
            ((DynamicProperty) property).setRefEntity(((DynamicObject) value).getDataEntityType().getName());
        }
        return property instanceof DynamicProperty ? ((DynamicProperty) property).getRefEntity() : null;
    }

    public synchronized void registerCollection(String name, DynamicObjectType rowType) {
        if (!(properties.get(name) instanceof DynamicCollectionProperty)) {
            properties.remove(properties.get(name));
            properties.add(new DynamicCollectionProperty(name, rowType));
        }
    }

    /** The row type of an entry of this type, made when the entry is first used. */
    public synchronized DynamicObjectType getOrCreateEntryType(String entryName) {
        IDataEntityProperty property = properties.get(entryName);
        if (property instanceof DynamicCollectionProperty) {
            return ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
        }
        DynamicObjectType rowType = new DynamicObjectType(entryName);
        registerCollection(entryName, rowType);
        return rowType;
    }

    @Override
    public String toString() {
        return name;
    }
}
