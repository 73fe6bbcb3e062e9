/*
 * Interest type of batch interest entry rows (field "inttype"): JX is interest settlement.
 */
package kd.tmc.cfm.common.enums;

public enum SettleTypeEnum {
    JX("jx");

    private final String value;

    SettleTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
