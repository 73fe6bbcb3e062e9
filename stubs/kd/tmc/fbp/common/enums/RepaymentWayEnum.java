/*
 * Replacement of the shared treasury base library: repayment ways (field "repaymentway"): equal
 * instalments (debx), equal principal (debj), equal principal and interest (dbdx), principal by a
 * stage plan or at maturity with interest paid with the principal (bqhblsbq, dqhblsbq) or at fixed
 * intervals (bqhbdqhx, dqhbdqhx), and a custom plan (zdyhk).
 */
package kd.tmc.fbp.common.enums;

public enum RepaymentWayEnum {
    debx("debx"),
    debj("debj"),
    dbdx("dbdx"),
    bqhblsbq("bqhblsbq"),
    dqhblsbq("dqhblsbq"),
    bqhbdqhx("bqhbdqhx"),
    dqhbdqhx("dqhbdqhx"),
    zdyhk("zdyhk");

    private final String value;

    RepaymentWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static RepaymentWayEnum getByValue(String value) {
        for (RepaymentWayEnum way : values()) {
            if (way.value.equals(value)) {
                return way;
            }
        }
        return null;
    }

    /** Ways whose instalments carry principal and interest together. */
    public static boolean isHbfx(Object value) {
        return debx.value.equals(value) || debj.value.equals(value) || dbdx.value.equals(value);
    }

    /** Ways whose interest is paid with the principal (settled with mode lsbq). */
    public static boolean isBulletPay(Object value) {
        return bqhblsbq.value.equals(value) || dqhblsbq.value.equals(value);
    }

    /** Ways whose interest is paid at fixed intervals (settled with mode gdpljx). */
    public static boolean isRegularPayInterest(Object value) {
        return bqhbdqhx.value.equals(value) || dqhbdqhx.value.equals(value);
    }

    /** Ways that repay the principal by a stage plan. */
    public static boolean isScheduledPay(Object value) {
        return bqhblsbq.value.equals(value) || bqhbdqhx.value.equals(value);
    }

    public static boolean isZdyhk(Object value) {
        return zdyhk.value.equals(value);
    }
}
