/*
 * Write-off status of accrual bills (field "writeoffstatus"): not, partly, fully written off, and
 * red written off (reversed).
 */
package kd.tmc.cfm.common.enums;

public enum WriteOffStatusEnum {
    NO_WRITEOFF("nowriteoff"),
    PART_WRITEOFF("partwriteoff"),
    WRITEOFF("writeoff"),
    RED_WRITEOFF("redwriteoff");

    private final String value;

    WriteOffStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
