/*
 * Settlement-center processing status (field "settlestatus") of bills whose creditor is a
 * settlement center: new, submitted to the center, accepted by it.
 */
package kd.tmc.cfm.common.enums;

public enum SettleCenterStatusEnum {
    ADDNEW("addnew"),
    SUBMIT("submit"),
    ACCEPT("accept");

    private final String value;

    SettleCenterStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
