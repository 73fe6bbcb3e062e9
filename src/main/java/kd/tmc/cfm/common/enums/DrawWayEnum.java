/*
 * Draw way of a loan contract (field "drawway"): ONCE allows a single draw.
 */
package kd.tmc.cfm.common.enums;

public enum DrawWayEnum {
    ONCE("once");

    private final String value;

    DrawWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
