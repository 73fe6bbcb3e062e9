/*
 * Lender nature of a financing bill (field "lendernature"): INGROUP for lenders inside the group.
 */
package kd.tmc.cfm.common.enums;

public enum LenderNatureEnum {
    INGROUP("ingroup");

    private final String value;

    LenderNatureEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
