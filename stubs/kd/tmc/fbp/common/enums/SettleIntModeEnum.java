/*
 * Replacement of the shared treasury base library: interest settlement modes (field
 * "settleintmode"): at fixed intervals (gdpljx), with the principal (lsbq), withheld in advance
 * (ykx).
 */
package kd.tmc.fbp.common.enums;

public enum SettleIntModeEnum {
    gdpljx("gdpljx"),
    lsbq("lsbq"),
    ykx("ykx");

    private final String value;

    SettleIntModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isGdpljx(Object value) {
        return gdpljx.value.equals(value);
    }

    public static boolean isLsbq(Object value) {
        return lsbq.value.equals(value);
    }

    public static boolean isYkx(Object value) {
        return ykx.value.equals(value);
    }
}
