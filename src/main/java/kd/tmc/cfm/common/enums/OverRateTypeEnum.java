/*
 * Overdue rate type of a loan contract (field "overratetype"): PERCENT gives the overdue rate as a
 * floating ratio on the loan rate; otherwise a rate is given directly.
 */
package kd.tmc.cfm.common.enums;

public enum OverRateTypeEnum {
    PERCENT("percent");

    private final String value;

    OverRateTypeEnum(String value) {
        this.value = value;
    }

    public static boolean isPercent(Object value) {
        return PERCENT.value.equals(value);
    }
}
