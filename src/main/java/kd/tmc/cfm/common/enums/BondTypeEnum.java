/*
 * Bond types of bond initialization bills (field "bondtype"): fixed-rate and floating-rate bonds.
 */
package kd.tmc.cfm.common.enums;

public enum BondTypeEnum {
    FIXEDRATEBOND("fixedrate"),
    FLOATRATEBOND("floatrate");

    private final String value;

    BondTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
