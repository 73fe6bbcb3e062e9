/*
 * Business type of batch interest bills (field "biztype"): "loan" for batch interest payment
 * bills, "preint" for batch accrual bills.
 */
package kd.tmc.cfm.common.enums;

public enum BillTypeEnum {
    LOAN("loan"),
    PREINT("preint");

    private final String value;

    BillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
