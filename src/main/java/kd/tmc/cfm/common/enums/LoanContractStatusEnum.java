/*
 * Loan contract status (field "contractstatus"): registered (no draw yet), executing, closed.
 * REGISTER is the same registered status under the name the unaudit uses.
 */
package kd.tmc.cfm.common.enums;

public enum LoanContractStatusEnum {
    REGISTERED("registered"),
    REGISTER("registered"),
    EXECUTING("executing"),
    CLOSED("closed");

    private final String value;

    LoanContractStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isRegistered(Object value) {
        return REGISTERED.value.equals(value);
    }

    public static boolean isExecuting(Object value) {
        return EXECUTING.value.equals(value);
    }

    public static boolean isClosed(Object value) {
        return CLOSED.value.equals(value);
    }
}
