/*
 * The general step of every loan bill save. doProcess gives each bill the unpaid principal it must
 * carry: the draw amount less the principal repaid so far. A bill pushed from a contract or a draw
 * application arrives with a draw amount but no unpaid amount, and the repayment write-back only
 * recomputes it once a repayment is confirmed, so without this step a new bill would show nothing
 * left to repay. The opening-balance handler later in the chain sets its own repaid amount and
 * recomputes the value the same way.
 */
package kd.tmc.cfm.business.opservice.loanbill.save;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.business.opservice.common.chain.AbstractBusinessBatchHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;

/**
 * @Description 借款单保存-通用处理器
 */
public class LoanBillSaveHandler extends AbstractBusinessBatchHandler {

    @Override
    public void doProcess(DynamicObject[] bizBills, BusinessHandleParam param) {
        for (DynamicObject loanBill : bizBills) {
            // 未还款金额 = 放款金额 - 已还款金额
            BigDecimal drawAmount = loanBill.getBigDecimal("drawamount");
            BigDecimal repayAmount = loanBill.getBigDecimal("repayamount");
            loanBill.set("notrepayamount", drawAmount.subtract(repayAmount));
        }
    }

    /**
     * Every loan bill save runs this handler.
     */
    @Override
    public boolean doFilter(DynamicObject[] loanBills, BusinessHandleParam param) {
        return true;
    }
}
