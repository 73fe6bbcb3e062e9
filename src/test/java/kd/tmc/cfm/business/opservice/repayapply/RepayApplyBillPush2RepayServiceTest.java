/*
 * Tests the push2repay operation that turns a repayment application into a downstream repayment
 * bill, and how the application's business status follows that bill. The pushedRepayment helper
 * finds the bill through its repayapplyf7 link to application 5001. Later tests drive that bill
 * through submit, audit and confirm, or try to unaudit the application against it. One test covers
 * the same push for a rent pay application.
 */
package kd.tmc.cfm.business.opservice.repayapply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cfm.business.BizTestSupport;

class RepayApplyBillPush2RepayServiceTest extends BizTestSupport {

    private static final String APPLY = "cfm_repayapplybill";

    /**
     * Loads repayments whose repayapplyf7 points at application 5001 and insists on exactly one,
     * so a push that made none or two fails here.
     */
    private static DynamicObject pushedRepayment() {
        DynamicObject[] repays = BusinessDataServiceHelper.load("cfm_repaymentbill", "id",
                new QFilter[]{new QFilter("repayapplyf7", "=", 5001L)});
        assertEquals(1, repays.length);
        return repays[0];
    }

    @Test
    void pushMakesASavedRepaymentWithTheApplicationsAmountsAndMarksItHandling() {
        load("repay");
        assertTrue(run(APPLY, "push2repay", 5001).isSuccess());
        // Status 3 marks the application as being handled once its repayment exists; confirming
        // that repayment later moves it to 4.
        assertEquals("3", bill(APPLY, 5001).getString("businessstatus"));
        DynamicObject repay = pushedRepayment();
        assertEquals("A", repay.getString("billstatus"));
        assertEquals("2026-04-01", day(repay.getDate("bizdate")));
        assertAmount("300000", repay.getBigDecimal("amount"));
        // The total is principal plus interest: 300000 + 3000 = 303000.
        assertAmount("303000", repay.getBigDecimal("totalamt"));
        DynamicObject row = repay.getDynamicObjectCollection("loans").get(0);
        assertEquals(2001L, row.getLong("e_loanbill.id"));
        assertAmount("300000", row.getBigDecimal("e_repayamount"));
        assertAmount("3000", row.getBigDecimal("e_actintamt"));
        assertTrue(row.getBoolean("e_ispayinst"));
    }

    @Test
    void rentPayApplicationPushesARentPayBillWithItsReceiptRows() {
        load("repay");
        assertTrue(run("fl_rentpay_apply", "push2repay", 5101).isSuccess());
        DynamicObject[] rentPays = BusinessDataServiceHelper.load("fl_rentpaybill", "id",
                new QFilter[]{new QFilter("repayapplyf7", "=", 5101L)});
        assertEquals(1, rentPays.length);
        assertAmount("4000", rentPays[0].getBigDecimal("instamt"));
        DynamicObject row = rentPays[0].getDynamicObjectCollection("loans").get(0);
        assertEquals(2501L, row.getLong("e_loanbill.id"));
        assertAmount("100000", row.getBigDecimal("e_repayamount"));
        assertAmount("4000", row.getBigDecimal("e_actintamt"));
    }

    @Test
    void pushedRepaymentRunsThroughToConfirmAndHandsTheApplicationOver() {
        load("repay");
        run(APPLY, "push2repay", 5001);
        long repayId = pushedRepayment().getLong("id");
        assertTrue(run("cfm_repaymentbill", "submit", repayId).isSuccess());
        assertTrue(run("cfm_repaymentbill", "audit", repayId).isSuccess());
        assertTrue(run("cfm_repaymentbill", "businessconfirm", repayId).isSuccess());
        assertEquals("4", bill(APPLY, 5001).getString("businessstatus"));
        // Loan 2001 drops from 1000000 to 700000 outstanding once the 300000 principal is
        // confirmed.
        assertAmount("700000", bill("cfm_loanbill", 2001).getBigDecimal("notrepayamount"));
    }

    @Test
    void applicationCannotBeUnauditedOnceItsRepaymentIsSubmitted() {
        load("repay");
        run(APPLY, "push2repay", 5001);
        // Unaudit succeeds while the pushed repayment is only saved. The status is then set back
        // to C directly, so the second attempt is judged on the submitted repayment alone.
        assertTrue(run(APPLY, "unaudit", 5001).isSuccess());
        change(APPLY, 5001, "billstatus", "C");
        assertTrue(run("cfm_repaymentbill", "submit", pushedRepayment().getLong("id")).isSuccess());
        assertFalse(run(APPLY, "unaudit", 5001).isSuccess());
        // The refusal text says unaudit is allowed only when there is no downstream repayment or
        // that repayment is still saved.
        assertTrue(messages(run(APPLY, "unaudit", 5001)).get(0).contains("只能在下游没有还款单或者还款单是暂存状态下反审核"));
    }
}
