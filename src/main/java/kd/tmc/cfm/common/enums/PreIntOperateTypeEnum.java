/*
 * Operation type of accrual bills (field "operatetype"): accrual, supplementary accrual, write-off
 * and reversing (red write-off) accrual.
 */
package kd.tmc.cfm.common.enums;

public enum PreIntOperateTypeEnum {
    PREINT("preint"),
    SUPINT("supint"),
    WRITEOFFINT("writeoffint"),
    REVERSEINT("reverseint");

    /**
     * Each constant keeps the code that accrual bills store in their "operatetype" field, and
     * getValue returns that code.
     */
    private final String value;

    PreIntOperateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The is* tests call equals on the constant's own code, so a null or non-String field value
     * gives false instead of throwing.
     */
    public static boolean isPreInt(Object value) {
        return PREINT.value.equals(value);
    }

    public static boolean isSupInt(Object value) {
        return SUPINT.value.equals(value);
    }

    public static boolean isWriteOffInt(Object value) {
        return WRITEOFFINT.value.equals(value);
    }

    public static boolean isReverseInt(Object value) {
        return REVERSEINT.value.equals(value);
    }
}
