/*
 * Status of initialization bills (field "initstatus"): initializing until the end-initialization
 * operation, initialized after it.
 */
package kd.tmc.cfm.common.enums;

public enum InitStatusEnum {
    INITING("initing"),
    INITED("inited");

    private final String value;

    InitStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
