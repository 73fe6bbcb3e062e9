/*
 * Entity keys of the financing module and tests on them.
 */
package kd.tmc.cfm.common.constant;

public class CfmEntityConst {

    public static final String FL_LEASECONTRACTBILL = "fl_leasecontractbill";
    public static final String FL_LEASECONTRACTBILL_INIT = "fl_leasecontractbill_init";

    /** Whether the entity is a finance-lease contract (the contract itself or its opening version). */
    public static boolean isLeaseContractBill(String entityName) {
        return FL_LEASECONTRACTBILL.equals(entityName) || FL_LEASECONTRACTBILL_INIT.equals(entityName);
    }
}
