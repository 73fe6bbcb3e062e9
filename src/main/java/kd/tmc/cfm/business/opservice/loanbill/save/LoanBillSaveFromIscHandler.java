/*
 * The ISC step of the loan bill save. A loan bill saved from integration changes its draw without
 * going through this module's audit or confirm, which is where the draw is otherwise written back
 * to the contract. doBeforeCommit, once the bills are stored, therefore recomputes the drawn and
 * undrawn amounts and the status of the bills' contracts (write-back type UPDATECONTRACT, marked
 * as from ISC), as the interest and repayment ISC handlers write their amounts back to the loan
 * bills. doFilter admits only saves flagged op_from_isc.
 */
package kd.tmc.cfm.business.opservice.loanbill.save;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.fbp.business.opservice.common.chain.AbstractBusinessBatchHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;

/**
 * 借款单保存，集成来源处理器
 */
public class LoanBillSaveFromIscHandler extends AbstractBusinessBatchHandler {

    @Override
    public void doBeforeCommit(DynamicObject[] bizBills, BusinessHandleParam param) {
        List<Long> loanBillIds = new ArrayList<>(bizBills.length);
        for (DynamicObject loanBill : bizBills) {
            loanBillIds.add(loanBill.getLong("id"));
        }
        // 操作来源于集成时，回写合同的已提款、未提款金额及合同状态
        LoanWriteBackHelper.writeBack(LoanWriteParam.build(loanBillIds, LoanWBTypeEnum.UPDATECONTRACT).setFromIsc(true));
    }

    @Override
    public boolean doFilter(DynamicObject[] loanBills, BusinessHandleParam param) {
        return ((LoanBillSaveParam) param.getInParam()).isFromIsc();
    }
}
