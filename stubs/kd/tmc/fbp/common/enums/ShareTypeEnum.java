/*
 * Replacement of the shared treasury base library: fee-share types (field "freesharetype" of
 * fee-share bills, copied from the init bill's "sharetype"); INTEREST marks fees shared as
 * interest.
 */
package kd.tmc.fbp.common.enums;

public enum ShareTypeEnum {
    INTEREST("interest");

    private final String value;

    ShareTypeEnum(String value) {
        this.value = value;
    }

    public static boolean isInterest(Object value) {
        return INTEREST.value.equals(value);
    }
}
