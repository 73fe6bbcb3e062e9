/*
 * Host platform stand-in: one row of a DataSet, read by field name or alias.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.host.Store;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public String getString(String field) {
        Object value = values.get(field);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String field) {
        return Store.toDecimal(values.get(field));
    }

    public Long getLong(String field) {
        return values.get(field) == null ? null : Store.toDecimal(values.get(field)).longValue();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
