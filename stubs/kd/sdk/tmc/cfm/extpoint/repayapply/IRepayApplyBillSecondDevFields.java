/*
 * SDK stand-in: the extension point that gives extra field values (a field map) for the repayment
 * bills pushed from a repayment application.
 */
package kd.sdk.tmc.cfm.extpoint.repayapply;

import kd.bos.dataentity.entity.DynamicObject;

public interface IRepayApplyBillSecondDevFields {

    Object repayApplyBillSecondDevFields(DynamicObject repayApplyBill);
}
