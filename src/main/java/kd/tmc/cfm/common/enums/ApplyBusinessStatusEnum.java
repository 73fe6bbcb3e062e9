/*
 * Business status of loan, draw and repayment applications (fields "businessstatus" /
 * "bizstatus"): "1" applied (a saved application), "2" not yet handled, "3" being handled (its
 * loan or repayment bill exists but is not done), "4" handled. Code "5", which the loan
 * application un-audit check compares with directly, is not named here.
 */
package kd.tmc.cfm.common.enums;

public enum ApplyBusinessStatusEnum {
    APPLY("1"),
    NOTHAND("2"),
    HANDING("3"),
    HANDED("4");

    private final String value;

    ApplyBusinessStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
