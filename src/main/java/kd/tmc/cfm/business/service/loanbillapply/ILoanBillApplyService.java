/*
 * Two operations over an array of loan business-handling apply bills: apply the handling to the
 * loan bill, or write the loan bill back to its state before the handling.
 */
package kd.tmc.cfm.business.service.loanbillapply;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 放款申请（业务办理）
 */
public interface ILoanBillApplyService {

    void updateLoanBill(DynamicObject[] dataEntities);

    void writeBackLoanBill(DynamicObject[] dataEntities);

}
