/*
 * Delegates loan-bill apply handling to LoanBillApplyHelper and always passes true as the flag.
 * Each operation first changes the loan bills and then runs loanWriteBack over the same bills.
 * writeBackLoanBill also deletes attachments, as its last step.
 */
package kd.tmc.cfm.business.service.loanbillapply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.business.helper.LoanBillApplyHelper;

/**
 * 放款申请
 */
public class LoanBillApplyService implements ILoanBillApplyService {

    @Override
    public void updateLoanBill(DynamicObject[] dataEntities) {
        // 修改支用单和合同
        LoanBillApplyHelper.updateLoanBill(dataEntities, true);
        LoanBillApplyHelper.loanWriteBack(dataEntities, true);
    }

    @Override
    public void writeBackLoanBill(DynamicObject[] dataEntities) {
        // 删除支用单
        LoanBillApplyHelper.writeBackLoanBill(dataEntities, true);
        LoanBillApplyHelper.loanWriteBack(dataEntities, true);
        LoanBillApplyHelper.deleteAttachmentHelper(dataEntities);
    }
}
