/*
 * Business status of a contract change application (field "bizstatus"): applying while saved or
 * submitted, handing once audited and handed to the contract side, returned when sent back, done
 * when the change has been carried out.
 */
package kd.tmc.cfm.common.enums;

public enum ApplyBizStatusEnum {
    APPLYING("applying"),
    HANDING("handing"),
    RETURNED("returned"),
    DONE("done");

    private final String value;

    ApplyBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
