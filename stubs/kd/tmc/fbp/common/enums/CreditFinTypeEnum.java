/*
 * Replacement of the shared treasury base library: kind of party a credit limit is granted by
 * (financial institution or organisation), as set on a credit-limit use.
 */
package kd.tmc.fbp.common.enums;

public enum CreditFinTypeEnum {
    FINORG("finorg"),
    ORG("org");

    private final String value;

    CreditFinTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
