/*
 * Entity keys that the module names through this enum.
 */
package kd.tmc.cfm.common.enums;

public enum CfmEntityEnum {
    REPAYMENTBILL("cfm_repaymentbill"),
    PREINTERESTBILL("cfm_preinterestbill"),
    CIM_PREINTERESTBILL("cim_preinterestbill"),
    CAS_PAYBILL("cas_paybill");

    private final String value;

    CfmEntityEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
