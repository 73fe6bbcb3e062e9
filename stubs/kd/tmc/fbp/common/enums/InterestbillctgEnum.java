/*
 * Replacement of the shared treasury base library: interest bill categories (field "instbillctg"):
 * principal with interest (from a repayment), interest payment, prepaid interest.
 */
package kd.tmc.fbp.common.enums;

public enum InterestbillctgEnum {
    PAYPRINANDINTE("payprinandinte"),
    PAYINTERST("payinterst"),
    PREPAYINT("prepayint");

    private final String value;

    InterestbillctgEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isPayprinandinte(Object value) {
        return PAYPRINANDINTE.value.equals(value);
    }

    public static boolean isPayinterst(Object value) {
        return PAYINTERST.value.equals(value);
    }

    public static boolean isPrePayint(Object value) {
        return PREPAYINT.value.equals(value);
    }
}
