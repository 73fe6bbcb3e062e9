/*
 * Replacement of the shared treasury base library: bill status values: saved "A", submitted "B",
 * audited "C" (the host's submit/audit/unsubmit/unaudit effects write the same values).
 */
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
    SAVE("A"),
    SUBMIT("B"),
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isSave(Object value) {
        return SAVE.value.equals(value);
    }

    public static boolean isSubmit(Object value) {
        return SUBMIT.value.equals(value);
    }

    public static boolean isAudit(Object value) {
        return AUDIT.value.equals(value);
    }
}
