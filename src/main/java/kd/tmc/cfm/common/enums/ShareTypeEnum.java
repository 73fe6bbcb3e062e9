/*
 * Fee-share type of initialization fee rows (field "sharetype"): NOTSHARE marks fees that are not
 * shared.
 */
package kd.tmc.cfm.common.enums;

public enum ShareTypeEnum {
    NOTSHARE("notshare");

    private final String value;

    ShareTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
