/*
 * Tests two save checks on the initial bill: the repayment ways a settlement-centre creditor may
 * not use, and the interest basis that per-period interest calculation requires. Each test edits
 * the "init" fixture header, leaves the rows unchanged, and expects save to be refused with the
 * given message.
 */
package kd.tmc.cfm.business.validate.consistence;

import org.junit.jupiter.api.Test;

import kd.tmc.cfm.business.opservice.initbill.InitBillTestSupport;

class InitBillConsistenceSaveValidatorTest extends InitBillTestSupport {

    @Test
    void settleCenterCreditorCannotRepayInEqualInstalments() {
        load("init");
        edit(bill -> {
            bill.set("creditortype", "settlecenter");
            bill.set("repaymentway", "debx");
        }, row -> { });
        // The message lists three instalment ways, and `debx` is one of the ways it excludes.
        refused(run(INIT_ENTITY, "save", INIT), "“债权人类型”为结算中心时，“还款方式”不能选择“等额本息”、“等额本金”、“等本等息”。");
    }

    @Test
    void periodInterestMethodNeedsAThirtyBy360Basis() {
        load("init");
        edit(bill -> bill.set("intcalmethod", "periodcallint"), row -> { });
        // Only the start of the message is given; `refused` is expected to match it even though
        // the required basis follows in the full text.
        refused(run(INIT_ENTITY, "save", INIT), "“利息计算方法”为“逐笔计息法（按期）”，计息基准应为");
    }
}
