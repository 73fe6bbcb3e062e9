/*
 * Runs only for repayment bills saved with the ISC flag; doProcess does nothing, so all the work
 * happens before commit. That step first returns guarantee usage for the whole batch. It then
 * writes a repayment back to the loan bill of every loans entry, marking each write-back as coming
 * from ISC.
 */
package kd.tmc.cfm.business.opservice.repaymentbill.save;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.cfm.common.helper.RepaymentbillHelper;
import kd.tmc.fbp.business.opservice.common.chain.AbstractBusinessBatchHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;

public class RepaymentBillSaveFromIscHandler extends AbstractBusinessBatchHandler {


    @Override
    public void doProcess(DynamicObject[] dataEntities, BusinessHandleParam param) {
    }


    @Override
    public void doBeforeCommit(DynamicObject[] dataEntities, BusinessHandleParam param) {
        handleOpFromIsc(dataEntities);
    }

    /**
     * 从ISC还款
     * @param dataEntities
     */
    private void handleOpFromIsc(DynamicObject[] dataEntities) {
        RepaymentbillHelper.returnGuaranteeUse(dataEntities);
        for (DynamicObject bill : dataEntities) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("loans")) {
                DynamicObject loanBill = entry.getDynamicObject("e_loanbill");
                // Every loans entry must reference a loan bill, because loanBill is read without a
                // null check.
                long loadId = loanBill.getLong("id");
                // One write-back is made per entry, so a loan bill referenced by two entries is
                // written back twice.
                LoanWriteBackHelper.writeBack(LoanWriteParam.build(loadId, LoanWBTypeEnum.REPAYMENT).setFromIsc(true));
            }
        }
    }

    @Override
    public boolean doFilter(DynamicObject[] dynamicObjects, BusinessHandleParam param) {
        // The cast requires the chain's input param to be a RepaymentBillSaveParam; any other type
        // throws ClassCastException before the batch is handled.
        return ((RepaymentBillSaveParam)param.getInParam()).isFromIsc();
    }
}
