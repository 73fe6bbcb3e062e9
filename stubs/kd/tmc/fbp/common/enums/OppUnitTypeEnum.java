/*
 * Replacement of the shared treasury base library: counterparty types of fee rows. Except OTHER
 * (free text), the value is the base-data entity that holds the counterparty.
 */
package kd.tmc.fbp.common.enums;

public enum OppUnitTypeEnum {
    CUSTOMER("bd_customer"),
    SUPPLIER("bd_supplier"),
    OTHER("other");

    private final String value;

    OppUnitTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
