/*
 * Bank roles in a syndicated loan (field "e_bankrole"): MB is the main (lead) bank.
 */
package kd.tmc.cfm.common.enums;

public enum SlBankRoleEnum {
    MB("MB");

    private final String value;

    SlBankRoleEnum(String value) {
        this.value = value;
    }

    public static boolean isMb(Object value) {
        return MB.value.equals(value);
    }
}
