/*
 * Rate adjustment style of floating-rate bills (field "rateadjuststyle"): CYCLE adjusts the rate
 * by a fixed cycle.
 */
package kd.tmc.cfm.common.enums;

public enum RateAdjustStyleEnum {
    CYCLE("cycle");

    private final String value;

    RateAdjustStyleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
