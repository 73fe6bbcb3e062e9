/*
 * Checks further save rules of init bill INIT: an inited bill cannot be saved again, repayment
 * plans must add up to the draw and fall within its dates, total draws must stay within the
 * contract amount, and a renewal expiry may not precede the bill's original expiry.
 */
package kd.tmc.cfm.business.validate.initbill;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.tmc.cfm.business.opservice.initbill.InitBillTestSupport;

class InitBillSaveValidatorTest extends InitBillTestSupport {

    @Test
    void anInitedBillCannotBeSavedAgain() {
        ended();
        refused(run(INIT_ENTITY, "save", INIT), "已初始化的单据不能保存。");
    }

    @Test
    void repayPlanMustAddUpToTheDrawnAmount() {
        load("init");
        // Setting the second repayment row to 500000 makes the plan total differ from the drawn
        // amount.
        editRow(row -> row.getDynamicObjectCollection("repaysubentry").get(1).set("exdrawamount", new BigDecimal("500000")));
        refused(run(INIT_ENTITY, "save", INIT), "第1行还款计划的还款金额合计必须等于提款金额。");
    }

    @Test
    void repayPlanDateMustLieAfterTheDrawAndNotPastExpiry() {
        load("init");
        // 2026-01-02 is one day after the 2026-01-01 expiry, so the check on row 2 refuses it.
        editRow(row -> row.getDynamicObjectCollection("repaysubentry").get(1).set("exrepaymentdate", date("2026-01-02")));
        refused(run(INIT_ENTITY, "save", INIT), "第1行还款计划第2行的还款日期应晚于起息日2025-01-01，且早于或等于到期日2026-01-01。");
    }

    @Test
    void drawsAboveTheContractAmountAreRefused() {
        load("init");
        // The fixture's total draws exceed a contract amount of 900000.
        edit(bill -> bill.set("amount", new BigDecimal("900000")), row -> { });
        refused(run(INIT_ENTITY, "save", INIT), "提款金额合计不能大于合同金额。");
    }

    @Test
    void renewalExpiryIsCheckedAgainstTheBillEndEvenWhenACycleAdjustedDrawEndsEarlier() {
        load("init");
        toFloatRate();
        // The renewal expiry of 2025-12-15 is after the row's adjusted expiry of 2025-12-01 but
        // before the bill's original expiry of 2026-01-01. The refusal therefore shows the check
        // uses the bill end, not the shorter row.
        edit(bill -> {
            bill.set("isextend", true);
            bill.set("renewaldate", date("2025-12-01"));
            bill.set("renewalexpiredate", date("2025-12-15"));
            bill.set("renewalinteresttype", "fixed");
            bill.set("renewalinterestrate", new BigDecimal("4.0"));
        }, row -> {
            row.set("expiredate", date("2025-12-01"));
            row.getDynamicObjectCollection("repaysubentry").get(1).set("exrepaymentdate", date("2025-12-01"));
            // A six-month cycle of rate adjustment starting 2025-07-01 needs the float rate that
            // toFloatRate sets.
            row.set("loanrateadjuststyle", "cycle");
            row.set("loanrateadjustdate", date("2025-07-01"));
            row.set("loanrateadjusttype", "m");
            row.set("loanrateadjustcycle", 6);
        });
        refused(run(INIT_ENTITY, "save", INIT), "展期后到期日不能早于原到期日2026-01-01。");
    }
}
