/*
 * Replacement of the shared treasury base library: creditor/debtor types (fields "creditortype",
 * "debtortype"). FINORG is "bd_finorginfo", the value the loan-bill submit check compares with.
 * getFormIdByValue gives the base-data entity that holds a creditor of the type (null for OTHER,
 * whose creditor is free text).
 */
package kd.tmc.fbp.common.enums;

public enum CreditorTypeEnum {
    SETTLECENTER("settlecenter", "bd_finorginfo"),
    INNERUNIT("innerunit", "bos_org"),
    BANK("bank", "bd_finorginfo"),
    FINORG("bd_finorginfo", "bd_finorginfo"),
    CUSTOM("custom", "bd_customer"),
    OTHER("other", "");

    private final String value;
    private final String formId;

    CreditorTypeEnum(String value, String formId) {
        this.value = value;
        this.formId = formId;
    }

    public String getValue() {
        return value;
    }

    public static String getFormIdByValue(String value) {
        for (CreditorTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type.formId.isEmpty() ? null : type.formId;
            }
        }
        return null;
    }

    public static boolean isSettleCenter(Object value) {
        return SETTLECENTER.value.equals(value);
    }

    public static boolean isInnerUnit(Object value) {
        return INNERUNIT.value.equals(value);
    }
}
