/*
 * Replacement of the shared treasury base library: guarantee ways. The value is the code a
 * guarantee contract stores ("guaranteeway"); the number value is the code bills store in their
 * "guarantee" field (comma-separated).
 */
package kd.tmc.fbp.common.enums;

public enum GuaranteeWayEnum {
    NONE("none", "0"),
    ENSURE("ensure", "1"),
    MORTGAGE("mortgage", "2"),
    PLEDGE("pledge", "3");

    private final String value;
    private final String numberValue;

    GuaranteeWayEnum(String value, String numberValue) {
        this.value = value;
        this.numberValue = numberValue;
    }

    public String getNumberValue() {
        return numberValue;
    }

    /** The number value of the way with this value; null for an unknown value. */
    public static String exchangeValueToNumberValue(String value) {
        for (GuaranteeWayEnum way : values()) {
            if (way.value.equals(value)) {
                return way.numberValue;
            }
        }
        return null;
    }
}
