/*
 * The bond step of the loan bill save (cfm_loanbill_bond). doProcess sets each investor row's
 * available amount: invested less repaid, redeemed and bought back, never below zero. The
 * repayment, redemption and buy-back write-backs keep that amount in step afterwards, but only for
 * the rows they touch, so a row entered or changed on the bill gets its value here. The handler
 * acts when the batch holds bond loan bills (read from the first bill, as the chain passes one
 * bill type) and the save does not come from initialization, whose handler builds the investor
 * rows with their own amounts.
 */
package kd.tmc.cfm.business.opservice.loanbill.save;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.business.opservice.common.chain.AbstractBusinessBatchHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 债券借款单保存处理器
 */
public class LoanBillSaveByBondHandler extends AbstractBusinessBatchHandler {

    @Override
    public void doProcess(DynamicObject[] bizBills, BusinessHandleParam param) {
        for (DynamicObject bondBill : bizBills) {
            for (DynamicObject investorEntry : bondBill.getDynamicObjectCollection("investor_entry")) {
                // 可投金额 = 投资金额 - 已兑付 - 已赎回 - 已回购
                BigDecimal avalInvestAmt = investorEntry.getBigDecimal("e_investamount")
                        .subtract(investorEntry.getBigDecimal("e_yetrepayamt"))
                        .subtract(investorEntry.getBigDecimal("e_yetredeemamt"))
                        .subtract(investorEntry.getBigDecimal("e_buybackedamt"));
                investorEntry.set("e_avalinvestamt", avalInvestAmt.signum() < 0 ? BigDecimal.ZERO : avalInvestAmt);
            }
        }
    }

    @Override
    public boolean doFilter(DynamicObject[] loanBills, BusinessHandleParam param) {
        return !EmptyUtil.isEmpty(loanBills)
                && "cfm_loanbill_bond".equals(loanBills[0].getDynamicObjectType().getName())
                && !((LoanBillSaveParam) param.getInParam()).isByInit();
    }
}
