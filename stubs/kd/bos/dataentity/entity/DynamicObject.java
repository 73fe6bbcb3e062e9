/*
 * Host platform stand-in: a bill, base data record or entry row without a schema. It is an entity
 * type plus a map of values; a property exists on the type once it is set. Paths such as
 * "loancontractbill.id" read through references and, where the map holds the dotted key itself
 * (flat query rows), that key is read as it is. A reference loaded from the store is fetched from
 * the store when it is first read; a reference field set with an id refers to that bill. A bill
 * without "number" or "status" answers them with its billno and billstatus, as a bill selected
 * in a reference field (read as base data) does. A text property without a value reads as "".
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Store;

public class DynamicObject extends DataEntityBase {

    /** A bill read as base data (a bill selected in a reference field) answers these names. */
    private static final Map<String, String> BASEDATA_NAMES = new HashMap<>();

    static {
        BASEDATA_NAMES.put("number", "billno");
        BASEDATA_NAMES.put("status", "billstatus");
    }

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    /** The values as set, references unresolved; for the host's own copying and printing. */
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperties().containsKey(name);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            Object value = values.get(name);
            if (value instanceof Store.Ref) {
                value = Store.get().resolve((Store.Ref) value);
                values.put(name, value);
            }
            return value;
        }
        if (BASEDATA_NAMES.containsKey(name) && values.containsKey(BASEDATA_NAMES.get(name))) {
            return get(BASEDATA_NAMES.get(name));
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()) {
                return ((DynamicObjectCollection) head).get(0).get(rest);
            }
        }
        return null;
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            type.registerCollection(name, rows.getDynamicObjectType());
        } else {
            String refEntity = type.registerProperty(name, value);
            if (refEntity != null && (value instanceof Number || value instanceof String && !((String) value).isEmpty())) {
                // a reference field given the referenced bill's id refers to that bill
                value = Store.toDecimal(value).signum() == 0 ? null : new Store.Ref(refEntity, Store.toDecimal(value).longValue());
            }
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            IDataEntityProperty property = type.getProperty(name);
            return property instanceof DynamicProperty && ((DynamicProperty) property).isText() ? "" : null;
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : pk.toString();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        return Store.toDecimal(get(name));
    }

    public long getLong(String name) {
        return Store.toDecimal(get(name)).longValue();
    }

    public int getInt(String name) {
        return Store.toDecimal(get(name)).intValue();
    }

    public boolean getBoolean(String name) {
        return Store.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Store.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type.getOrCreateEntryType(name));
        values.put(name, rows);
        type.registerCollection(name, rows.getDynamicObjectType());
        return rows;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
