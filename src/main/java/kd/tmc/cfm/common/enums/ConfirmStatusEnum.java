/*
 * Receipt (confirmation) status of bills (field "confirmstatus"): registering before audit,
 * waiting for confirmation after audit, confirmed, returned.
 */
package kd.tmc.cfm.common.enums;

public enum ConfirmStatusEnum {
    REGISTRYING("registrying"),
    WAITCONFIRM("waitconfirm"),
    YETCONFIRM("yetconfirm"),
    YETRETURN("yetreturn");

    private final String value;

    ConfirmStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isWaitconfirm(Object value) {
        return WAITCONFIRM.value.equals(value);
    }

    public static boolean isYetconfirm(Object value) {
        return YETCONFIRM.value.equals(value);
    }
}
