/*
 * Replacement of the shared treasury base library: interest head/tail rules: whether the first and
 * the last day of a period bear interest. "No head" rules leave the first day out.
 */
package kd.tmc.fbp.common.enums;

public enum IntHTRuleEnum {
    HEAD_NOTAIL("headnotail"),
    NOHEAD_TAIL("noheadtail"),
    HEAD_TAIL("headtail");

    private final String value;

    IntHTRuleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isNoHead(Object value) {
        return NOHEAD_TAIL.value.equals(value);
    }
}
