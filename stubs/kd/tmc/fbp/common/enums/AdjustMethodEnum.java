/*
 * Replacement of the shared treasury base library: adjustment rules for dates that fall on
 * non-working days (fields "payintadjustrule", "rateresetadjustrule"); no_adjust keeps the date.
 */
package kd.tmc.fbp.common.enums;

public enum AdjustMethodEnum {
    no_adjust("no_adjust");

    private final String value;

    AdjustMethodEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
