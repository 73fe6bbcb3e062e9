/*
 * Checks the end-initialization operation, endinit, on init bill INIT after it has been saved or
 * ended. Each test expects one refusal message.
 */
package kd.tmc.cfm.business.validate.initbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.tmc.cfm.business.opservice.initbill.InitBillTestSupport;

class InitBillEndInitValidatorTest extends InitBillTestSupport {

    @Test
    void anInitedBillCannotBeEndedTwice() {
        ended();
        refused(run(INIT_ENTITY, "endinit", INIT), "初始化状态为初始化中的单据才能结束初始化。");
        // A second ending creates no further contract, so there is still exactly one.
        assertEquals(1, all("cfm_loancontractbill").size());
    }

    @Test
    void paidInterestMustEqualThePaidInterestPlans() {
        saved();
        // 8000 does not match the total of the paid interest plans, so ending is refused and no
        // contract is created.
        editRow(row -> row.set("payinterestamount", new BigDecimal("8000")));
        refused(run(INIT_ENTITY, "endinit", INIT), "第1行的已付利息必须等于已付款结息计划的利息金额合计。");
        assertEquals(0, all("cfm_loancontractbill").size());
    }

    @Test
    void loanRowWithARateNeedsASettleMode() {
        saved();
        // The first loan row keeps its rate but loses its settle mode.
        editRow(row -> row.set("loan_settleintmode", null));
        refused(run(INIT_ENTITY, "endinit", INIT), "第1行请填写：结息方式。");
    }

    @Test
    void equalInstalmentRepaymentCannotBeEnded() {
        saved();
        // dbdx is one of the refused repayment ways. The empty row edit leaves the loan row as it
        // is.
        edit(bill -> bill.set("repaymentway", "dbdx"), row -> { });
        refused(run(INIT_ENTITY, "endinit", INIT), "还款/本金收回方式不能为空，且不能为等额本息、等额本金、等本等息。");
    }
}
