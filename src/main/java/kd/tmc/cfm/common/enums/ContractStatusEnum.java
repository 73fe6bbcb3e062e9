/*
 * Loan contract status (field "contractstatus") as contract change applications set it. Same
 * values as LoanContractStatusEnum: DONE is the closed status.
 */
package kd.tmc.cfm.common.enums;

public enum ContractStatusEnum {
    REGISTERED("registered"),
    EXECUTING("executing"),
    DONE("closed"),
    UPDATING("updating");

    private final String value;

    ContractStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
