/*
 * Items of the auto-confirm parameter (cfm001 / cim001, a multi-select combo): PREINTEREST means
 * accrual bills are confirmed on audit.
 */
package kd.tmc.cfm.common.enums;

public enum AutoConfirmParamEnum {
    PREINTEREST("preinterest");

    private final String value;

    AutoConfirmParamEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
