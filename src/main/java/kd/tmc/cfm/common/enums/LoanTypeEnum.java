/*
 * Loan types of financing bills (field "loantype"): bank loan "loan", syndicated loan "sl",
 * entrusted loan "entrust", inter-company lending "linklend", bond "bond", finance lease
 * "finlease".
 */
package kd.tmc.cfm.common.enums;

public enum LoanTypeEnum {
    BANKLOAN("loan"),
    BANKSLOAN("sl"),
    ENTRUSTLOAN("entrust"),
    LINKLEND("linklend"),
    BOND("bond"),
    FINLEASE("finlease");

    private final String value;

    LoanTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isBankLoan(Object value) {
        return BANKLOAN.value.equals(value);
    }

    public static boolean isBanksLoan(Object value) {
        return BANKSLOAN.value.equals(value);
    }

    public static boolean isEntrustLoan(Object value) {
        return ENTRUSTLOAN.value.equals(value);
    }

    public static boolean isLinklend(Object value) {
        return LINKLEND.value.equals(value);
    }

    public static boolean isBond(Object value) {
        return BOND.value.equals(value);
    }

    public static boolean isFinLease(Object value) {
        return FINLEASE.value.equals(value);
    }

    /** A bank loan or a syndicated loan. */
    public static boolean isLoanOrSloan(Object value) {
        return BANKLOAN.value.equals(value) || BANKSLOAN.value.equals(value);
    }
}
