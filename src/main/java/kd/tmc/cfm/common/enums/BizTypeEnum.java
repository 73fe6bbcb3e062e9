/*
 * Business kinds of a financing bill as its loan type (field "loantype") names them; the values
 * are those of LoanTypeEnum: syndicated loan "sl", bond "bond", finance lease "finlease",
 * entrusted loan "entrust".
 */
package kd.tmc.cfm.common.enums;

public enum BizTypeEnum {
    SL("sl"),
    BOND("bond"),
    FINLEASE("finlease"),
    ENTRUST("entrust");

    private final String value;

    BizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isSL(Object value) {
        return SL.value.equals(value);
    }

    public static boolean isBond(Object value) {
        return BOND.value.equals(value);
    }

    public static boolean isFinLease(Object value) {
        return FINLEASE.value.equals(value);
    }
}
