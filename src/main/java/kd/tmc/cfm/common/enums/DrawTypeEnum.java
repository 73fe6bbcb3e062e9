/*
 * Draw (loan) bill status (field "drawtype"): drawn, partly repaid, fully repaid, closed out.
 */
package kd.tmc.cfm.common.enums;

public enum DrawTypeEnum {
    DRAWED("drawed"),
    PARTPAYMENT("partpayment"),
    ALLPAYMENT("allpayment"),
    CLOSEOUT("closeout");

    private final String value;

    DrawTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isDrawed(Object value) {
        return DRAWED.value.equals(value);
    }

    public static boolean isCloseout(Object value) {
        return CLOSEOUT.value.equals(value);
    }
}
