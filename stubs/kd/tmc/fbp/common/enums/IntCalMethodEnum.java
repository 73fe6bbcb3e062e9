/*
 * Replacement of the shared treasury base library: interest calculation methods (field
 * "intcalmethod"): total (product) method, compound balance method, one-by-one by day, one-by-one
 * by period.
 */
package kd.tmc.fbp.common.enums;

public enum IntCalMethodEnum {
    TOTALCALLINT("totalcallint"),
    COMPCALLINT("compcallint"),
    ONECALLINT("onecallint"),
    PERIODCALLINT("periodcallint");

    private final String value;

    IntCalMethodEnum(String value) {
        this.value = value;
    }

    public static boolean isTotalcallint(Object value) {
        return TOTALCALLINT.value.equals(value);
    }

    public static boolean isCompcallint(Object value) {
        return COMPCALLINT.value.equals(value);
    }

    public static boolean isOnecallint(Object value) {
        return ONECALLINT.value.equals(value);
    }

    public static boolean isPeriodcallint(Object value) {
        return PERIODCALLINT.value.equals(value);
    }
}
