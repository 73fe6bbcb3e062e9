/*
 * Extension status of a loan contract (field "extendstatus"): AUDIT when an audited extension
 * exists, NOT when the contract has none.
 */
package kd.tmc.cfm.common.enums;

public enum ContractExtendStatusEnum {
    AUDIT("audit"),
    NOT("not");

    private final String value;

    ContractExtendStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
