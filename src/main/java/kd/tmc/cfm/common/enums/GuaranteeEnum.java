/*
 * Guarantee ways as bills store them in their "guarantee" field (comma-separated codes, the number
 * values of the base library's GuaranteeWayEnum): ensure, mortgage, pledge.
 */
package kd.tmc.cfm.common.enums;

public enum GuaranteeEnum {
    ENSURE("1"),
    MORTGAGE("2"),
    PLEDGE("3");

    private final String value;

    GuaranteeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
