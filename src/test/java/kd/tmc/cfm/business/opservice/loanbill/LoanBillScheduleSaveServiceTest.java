/*
 * Tests for the schedulesave and scheduleratereset operations. Schedulesave is expected to number
 * the repayment plan rows by date while keeping their stored order, and to warn when they were out
 * of order. It also spreads confirmed repayments over the plans in date order and updates each
 * plan's status and the bill's unpaid principal. Rate reset on a bond without a plan builds one
 * unpaid repayment for the full amount, due at expiry.
 */
package kd.tmc.cfm.business.opservice.loanbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.business.BizTestSupport;
import kd.tmc.fbp.common.util.DateUtils;

class LoanBillScheduleSaveServiceTest extends BizTestSupport {

    @Test
    void scheduleSaveNumbersPlanByDateWarnsAndSpreadsConfirmedRepayments() {
        load("loan");
        // A confirmed, audited repayment of 120000.00 against loan 2003 is stored, so that
        // schedule save has a repayment to spread.
        DynamicObject repayment = BusinessDataServiceHelper.newDynamicObject("cfm_repaymentbill");
        repayment.set("billno", "RP-0001");
        repayment.set("billstatus", "C");
        repayment.set("confirmstatus", "yetconfirm");
        repayment.set("bizdate", DateUtils.stringToDate("2026-06-01", "yyyy-MM-dd"));
        DynamicObject loan = repayment.getDynamicObjectCollection("loans").addNew();
        loan.set("e_loanbill", bill("cfm_loanbill", 2003L));
        loan.set("e_repayamount", new BigDecimal("120000.00"));
        SaveServiceHelper.save(new DynamicObject[]{repayment});

        OperationResult result = run("cfm_loanbill", "schedulesave", 2003L);
        assertTrue(result.isSuccess());
        // The reorder warning comes back as the result message while the operation still succeeds.
        assertEquals("还款计划的还款日期顺序不正确，已按还款日期重新排序。", result.getMessage());
        DynamicObject loanBill = bill("cfm_loanbill", 2003L);
        DynamicObjectCollection plans = loanBill.getDynamicObjectCollection("repayplan_entry");
        // stored order is kept; seq follows the dates: 2027-01-01 is 2nd, 2026-07-01 is 1st
        assertEquals(2, plans.get(0).getInt("seq"));
        assertEquals(1, plans.get(1).getInt("seq"));
        // The 120000.00 first fills the 2026-07-01 plan of 100000.00, which becomes payed, and the
        // remaining 20000.00 goes to the 2027-01-01 plan.
        assertEquals(0, new BigDecimal("100000.00").compareTo(plans.get(1).getBigDecimal("erepayamount")));
        assertEquals("payed", plans.get(1).getString("repaystate"));
        // 365000 − 120000 leaves 245000 unpaid, shown on the later plan, which is partpay, and on
        // the bill.
        assertEquals(0, new BigDecimal("245000.00").compareTo(plans.get(0).getBigDecimal("enotrepayamount")));
        assertEquals("partpay", plans.get(0).getString("repaystate"));
        assertEquals(0, new BigDecimal("245000.00").compareTo(loanBill.getBigDecimal("notrepayamount")));
    }

    @Test
    void orderedPlanSavesWithoutWarning() {
        load("loan");
        DynamicObject loanBill = bill("cfm_loanbill", 2003L);
        // Removing row 0, the 2027-01-01 row, leaves the plan rows in date order.
        loanBill.getDynamicObjectCollection("repayplan_entry").remove(0);
        SaveServiceHelper.save(new DynamicObject[]{loanBill});
        OperationResult result = run("cfm_loanbill", "schedulesave", 2003L);
        assertTrue(result.isSuccess());
        // With no reordering needed, the result carries no message.
        assertNull(result.getMessage());
    }

    @Test
    void rateResetBuildsOneRepaymentAtExpiryForBillsWithoutPlan() {
        load("loan");
        assertTrue(run("cfm_loanbill_bond", "scheduleratereset", 2101L).isSuccess());
        DynamicObjectCollection plans = bill("cfm_loanbill_bond", 2101L).getDynamicObjectCollection("repayplan_entry");
        assertEquals(1, plans.size());
        // The single plan row is due on the bond's expiry date, for the whole 500000.00, with
        // status unpay.
        assertEquals(bill("cfm_loanbill_bond", 2101L).getDate("expiredate"), plans.get(0).getDate("exrepaymentdate"));
        assertEquals(0, new BigDecimal("500000.00").compareTo(plans.get(0).getBigDecimal("enotrepayamount")));
        assertEquals("unpay", plans.get(0).getString("repaystate"));
    }
}
