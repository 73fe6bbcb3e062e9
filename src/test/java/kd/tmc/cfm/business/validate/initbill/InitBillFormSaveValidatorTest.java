/*
 * Checks save on init bill INIT after loading the init fixture and making one edit to the bill
 * head or its first loan row. Each test expects its own refusal message.
 */
package kd.tmc.cfm.business.validate.initbill;

import org.junit.jupiter.api.Test;

import kd.tmc.cfm.business.opservice.initbill.InitBillTestSupport;

class InitBillFormSaveValidatorTest extends InitBillTestSupport {

    @Test
    void loanBasisMustSuitTheInterestCalculationMethod() {
        load("init");
        // isda_30_360 does not suit the row's interest calculation method.
        editRow(row -> row.set("loan_basis", "isda_30_360"));
        refused(run(INIT_ENTITY, "save", INIT), "第1行的计息基准与计息方式不匹配。");
    }

    @Test
    void everyInterestPlanMustBePaid() {
        load("init");
        // Clearing the first interest plan's state leaves that plan not marked as paid.
        editRow(row -> row.getDynamicObjectCollection("interestsubentry").get(0).set("inststate", null));
        refused(run(INIT_ENTITY, "save", INIT), "第1行结息计划的付息状态必须为已付款。");
    }

    @Test
    void bulletRepaymentNeedsInterestPaidWithPrincipal() {
        load("init");
        // gdpljx is not the interest-with-principal mode that a bullet repayment requires.
        editRow(row -> row.set("loan_settleintmode", "gdpljx"));
        refused(run(INIT_ENTITY, "save", INIT), "第1行的还款方式为到期还本、利随本清时，结息方式必须为利随本清。");
    }

    @Test
    void equalInstalmentRepaymentWaysAreRefused() {
        load("init");
        // debj is one of the refused equal instalment ways, checked here at save time.
        edit(bill -> bill.set("repaymentway", "debj"), row -> { });
        refused(run(INIT_ENTITY, "save", INIT), "还款方式不能为等额本息、等额本金或等本等息。");
    }
}
