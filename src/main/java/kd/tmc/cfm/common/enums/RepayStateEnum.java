/*
 * Payment state of repayment and interest plan rows of initialization bills (fields "repaystate",
 * "inststate"): PAYED marks a row already paid.
 */
package kd.tmc.cfm.common.enums;

public enum RepayStateEnum {
    PAYED("payed");

    private final String value;

    RepayStateEnum(String value) {
        this.value = value;
    }

    public static boolean isPayed(Object value) {
        return PAYED.value.equals(value);
    }
}
