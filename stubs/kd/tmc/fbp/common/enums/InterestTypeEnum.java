/*
 * Replacement of the shared treasury base library: interest rate types (field "interesttype"):
 * fixed, agreed and floating rate.
 */
package kd.tmc.fbp.common.enums;

public enum InterestTypeEnum {
    FIXED("fixed"),
    AGREE("agree"),
    FLOAT("float");

    private final String value;

    InterestTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isFixed(Object value) {
        return FIXED.value.equals(value);
    }

    public static boolean isFloat(Object value) {
        return FLOAT.value.equals(value);
    }
}
