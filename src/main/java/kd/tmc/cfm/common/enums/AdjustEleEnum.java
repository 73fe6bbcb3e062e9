/*
 * What a rate adjustment bill adjusts (field "adjustele"): ADJUSTCONTRACT adjusts the rate of loan
 * contracts; any other value adjusts the draw (loan) bills directly.
 */
package kd.tmc.cfm.common.enums;

public enum AdjustEleEnum {
    ADJUSTCONTRACT("adjustcontract");

    private final String value;

    AdjustEleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
