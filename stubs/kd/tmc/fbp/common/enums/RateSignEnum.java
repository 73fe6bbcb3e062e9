/*
 * Replacement of the shared treasury base library: sign of a floating-rate spread (added to or
 * subtracted from the reference rate).
 */
package kd.tmc.fbp.common.enums;

public enum RateSignEnum {
    ADD("add"),
    SUBTRACT("subtract");

    private final String value;

    RateSignEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
