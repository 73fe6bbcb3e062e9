/*
 * Tests the life of bank loan repayment bill 4001 from the repay data. Submit fills totals and
 * creates its interest bill, and audit leaves it waiting. Business confirm writes principal and
 * interest back to loan 2001 and its plan and returns credit and guarantee, and cancel confirm and
 * unaudit undo those steps. The confirmed helper runs submit, audit and confirm in that order, and
 * interestBills finds the interest bills tied to a repayment. Further cases cover
 * settlement-centre and invest variants, a save from isc, and resubmission.
 */
package kd.tmc.cfm.business.opservice.repaymentbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cfm.business.BizTestSupport;

class RepaymentBillOperationTest extends BizTestSupport {

    private static final String REPAY = "cfm_repaymentbill";

    /**
     * Matches on repaymentid, so it returns every interest bill the repayment made, letting tests
     * assert exactly one or none.
     */
    static DynamicObject[] interestBills(long repayId) {
        return BusinessDataServiceHelper.load("cfm_interestbill", "id", new QFilter[]{new QFilter("repaymentid", "=", repayId)});
    }

    /**
     * Asserts each step so that a failure points at the step that broke rather than at a later
     * value check.
     */
    private static void confirmed() {
        assertTrue(run(REPAY, "submit", 4001).isSuccess());
        assertTrue(run(REPAY, "audit", 4001).isSuccess());
        assertTrue(run(REPAY, "businessconfirm", 4001).isSuccess());
    }

    @Test
    void submitFillsTotalsAndCreatesSubmittedInterestBillForThePayInterestRow() {
        load("repay");
        assertTrue(run(REPAY, "submit", 4001).isSuccess());
        DynamicObject repay = bill(REPAY, 4001);
        assertEquals("B", repay.getString("billstatus"));
        // Needed and total amounts are principal plus interest: 500000 + 6000 = 506000.
        assertAmount("506000", repay.getBigDecimal("needpayamt"));
        assertAmount("506000", repay.getBigDecimal("totalamt"));
        DynamicObject[] interests = interestBills(4001);
        assertEquals(1, interests.length);
        assertEquals("B", interests[0].getString("billstatus"));
        // The interest bill points back at loan 2001 as its source and is already submitted.
        assertEquals(2001L, interests[0].getLong("sourcebillid"));
        assertAmount("6000", interests[0].getBigDecimal("actualinstamt"));
    }

    @ParameterizedTest
    @CsvSource({"ifm_repaymentbill, ifm, settlecenter", "cim_invest_repaybill, invest, innerunit"})
    void settlementCentreAndInvestRepaymentsRunToConfirmThroughTheirInterestBill(String entity, String dataSource, String creditorType) {
        load("repay");
        change(REPAY, 4001, "datasource", dataSource, "creditortype", creditorType);
        assertTrue(run(entity, "submit", 4001).isSuccess());
        assertAmount("506000", bill(entity, 4001).getBigDecimal("totalamt"));
        assertTrue(run(entity, "audit", 4001).isSuccess());
        OperationResult confirm = run(entity, "businessconfirm", 4001);
        assertTrue(confirm.isSuccess(), () -> messages(confirm).toString());
        assertEquals("yetconfirm", bill(entity, 4001).getString("confirmstatus"));
        DynamicObject[] interests = interestBills(4001);
        assertEquals(1, interests.length);
        assertEquals("C", interests[0].getString("billstatus"));
        assertEquals("yetconfirm", interests[0].getString("confirmstatus"));
        assertAmount("6000", interests[0].getBigDecimal("actualinstamt"));
    }

    @Test
    void submitOfRowWithoutInterestCreatesNoInterestBill() {
        load("repay");
        DynamicObject repay = bill(REPAY, 4001);
        // The interest flag is cleared on the loan row, and submit is told not to require
        // interest. Totals fall to the 500000 principal and no interest bill is made.
        repay.getDynamicObjectCollection("loans").get(0).set("e_ispayinst", false);
        change(REPAY, 4001, "loans", repay.getDynamicObjectCollection("loans"));
        assertTrue(run(REPAY, "submit", 4001, "flag_ismustpayinst=false").isSuccess());
        assertEquals(0, interestBills(4001).length);
        assertAmount("500000", bill(REPAY, 4001).getBigDecimal("needpayamt"));
        assertAmount("500000", bill(REPAY, 4001).getBigDecimal("totalamt"));
    }

    @Test
    void auditLeavesBankRepaymentWaitingForConfirmAndTouchesNoLoanCreditOrGuarantee() {
        load("repay");
        assertTrue(run(REPAY, "submit", 4001).isSuccess());
        assertTrue(run(REPAY, "audit", 4001).isSuccess());
        DynamicObject repay = bill(REPAY, 4001);
        assertEquals("C", repay.getString("billstatus"));
        assertEquals("waitconfirm", repay.getString("confirmstatus"));
        DynamicObject interest = interestBills(4001)[0];
        assertEquals("C", interest.getString("billstatus"));
        assertEquals("waitconfirm", interest.getString("confirmstatus"));
        // Nothing is written to loan 2001, credit use 31 or guarantee use 62 until confirm.
        assertAmount("0", bill("cfm_loanbill", 2001).getBigDecimal("repayamount"));
        assertAmount("0", bill("cfm_credituse", 31).getBigDecimal("returnamt"));
        assertAmount("0", bill("gm_guaranteeuse", 62).getBigDecimal("returnamount"));
    }

    @Test
    void confirmWritesRepaymentBackToLoanBillAndPlanAndReturnsCreditAndGuaranteeOnce() {
        load("repay");
        confirmed();
        assertEquals("yetconfirm", bill(REPAY, 4001).getString("confirmstatus"));
        DynamicObject loan = bill("cfm_loanbill", 2001);
        assertAmount("500000", loan.getBigDecimal("repayamount"));
        // Repaying 500000 of 1000000 leaves 500000 outstanding and the loan at partpayment.
        assertAmount("500000", loan.getBigDecimal("notrepayamount"));
        assertEquals("partpayment", loan.getString("drawtype"));
        DynamicObjectCollection plans = loan.getDynamicObjectCollection("repayplan_entry");
        // The first plan row is fully paid, and the second is partly paid with 500000 still open.
        assertEquals("payed", plans.get(0).getString("repaystate"));
        assertEquals("partpay", plans.get(1).getString("repaystate"));
        assertAmount("500000", plans.get(1).getBigDecimal("enotrepayamount"));
        assertAmount("500000", bill("cfm_credituse", 31).getBigDecimal("returnamt"));
        // Credit limit 21 gains the 500000 returned, from 4000000 to 4500000, matching the figure
        // seen after cancel confirm below.
        assertAmount("4500000", bill("cfm_creditlimit", 21).getBigDecimal("availamt"));
        assertAmount("500000", bill("gm_guaranteeuse", 62).getBigDecimal("returnamount"));
    }

    @Test
    void confirmOfTheLastPrincipalConfirmsItsInterestBillAndClosesTheLoan() {
        load("repay");
        DynamicObjectCollection loans = bill(REPAY, 4001).getDynamicObjectCollection("loans");
        // Raising both the row and the bill amount to the full 1000000 repays the whole loan.
        loans.get(0).set("e_repayamount", new BigDecimal("1000000"));
        change(REPAY, 4001, "amount", new BigDecimal("1000000"), "loans", loans);
        confirmed();
        assertEquals("yetconfirm", bill("cfm_interestbill", interestBills(4001)[0].getLong("id")).getString("confirmstatus"));
        DynamicObject loan = bill("cfm_loanbill", 2001);
        // The 6000 interest is recorded as paid, and the loan becomes closeout.
        assertAmount("6000", loan.getBigDecimal("payedintamount"));
        assertEquals("closeout", loan.getString("drawtype"));
    }

    @Test
    void confirmedBankRepaymentCanNeitherBeConfirmedAgainNorUnaudited() {
        load("repay");
        confirmed();
        // After confirm, both a second confirm and unaudit fail, and the loan keeps its 500000.
        assertFalse(run(REPAY, "businessconfirm", 4001).isSuccess());
        assertFalse(run(REPAY, "unaudit", 4001).isSuccess());
        assertEquals("C", bill(REPAY, 4001).getString("billstatus"));
        assertAmount("500000", bill("cfm_loanbill", 2001).getBigDecimal("repayamount"));
    }

    @Test
    void unauditOfWaitingRepaymentReturnsItToSavedAndDeletesItsInterestBill() {
        load("repay");
        assertTrue(run(REPAY, "submit", 4001).isSuccess());
        assertTrue(run(REPAY, "audit", 4001).isSuccess());
        assertTrue(run(REPAY, "unaudit", 4001).isSuccess());
        DynamicObject repay = bill(REPAY, 4001);
        assertEquals("A", repay.getString("billstatus"));
        // Unaudit goes back to A but keeps waitconfirm, and the interest bill is deleted rather
        // than reset.
        assertEquals("waitconfirm", repay.getString("confirmstatus"));
        assertEquals(0, interestBills(4001).length);
    }

    @Test
    void unauditOfConfirmedSettlementCentreRepaymentTakesItOffTheLoanBill() {
        load("repay");
        // With a settlement-centre creditor, confirm sets settlestatus to submit and unaudit is
        // allowed even after confirm. Unaudit takes the 500000 back and clears settlestatus.
        change(REPAY, 4001, "creditortype", "settlecenter");
        confirmed();
        assertEquals("submit", bill(REPAY, 4001).getString("settlestatus"));
        assertAmount("500000", bill("cfm_loanbill", 2001).getBigDecimal("repayamount"));
        assertTrue(run(REPAY, "unaudit", 4001).isSuccess());
        DynamicObject loan = bill("cfm_loanbill", 2001);
        assertAmount("0", loan.getBigDecimal("repayamount"));
        // Outstanding is back to the full 1000000, and the first plan row is unpay again.
        assertAmount("1000000", loan.getBigDecimal("notrepayamount"));
        assertEquals("drawed", loan.getString("drawtype"));
        assertEquals("unpay", loan.getDynamicObjectCollection("repayplan_entry").get(0).getString("repaystate"));
        assertEquals("", bill(REPAY, 4001).getString("settlestatus"));
    }

    @Test
    void saveFromIscWritesAuditedRepaymentBackAndReturnsGuarantee() {
        load("repay");
        // The bill is set straight to audited with a settlement-centre creditor, so the
        // op_from_isc save alone writes the repayment and guarantee return.
        change(REPAY, 4001, "billstatus", "C", "creditortype", "settlecenter");
        assertTrue(run(REPAY, "save", 4001, "op_from_isc=Y").isSuccess());
        DynamicObject loan = bill("cfm_loanbill", 2001);
        assertAmount("500000", loan.getBigDecimal("repayamount"));
        assertAmount("500000", loan.getBigDecimal("notrepayamount"));
        assertAmount("500000", bill("gm_guaranteeuse", 62).getBigDecimal("returnamount"));
        // Guarantee contract 61 rises from 1000000 to 1500000 available with the 500000 returned.
        assertAmount("1500000", bill("gm_guaranteecontract", 61).getBigDecimal("availamt"));
    }

    @Test
    void cancelConfirmTakesTheRepaymentBackSoThatItCanBeUnaudited() {
        load("repay");
        // Linking application 5001 lets the test see confirm move it to status 4 and cancel
        // confirm return it to 3.
        change(REPAY, 4001, "repayapplyf7", 5001L);
        confirmed();
        assertEquals("4", bill("cfm_repayapplybill", 5001).getString("businessstatus"));
        assertTrue(run(REPAY, "cancelconfirm", 4001).isSuccess());
        assertEquals("waitconfirm", bill(REPAY, 4001).getString("confirmstatus"));
        assertEquals("3", bill("cfm_repayapplybill", 5001).getString("businessstatus"));
        assertEquals("waitconfirm", bill("cfm_interestbill", interestBills(4001)[0].getLong("id")).getString("confirmstatus"));
        DynamicObject loan = bill("cfm_loanbill", 2001);
        assertAmount("0", loan.getBigDecimal("repayamount"));
        assertAmount("0", loan.getBigDecimal("payedintamount"));
        assertEquals("drawed", loan.getString("drawtype"));
        assertAmount("0", bill("cfm_credituse", 31).getBigDecimal("returnamt"));
        // Credit limit 21 is back at 4000000 without the 500000 return.
        assertAmount("4000000", bill("cfm_creditlimit", 21).getBigDecimal("availamt"));
        assertAmount("0", bill("gm_guaranteeuse", 62).getBigDecimal("returnamount"));
        // After cancel confirm the bill can be unaudited, and no guarantee is returned, so
        // contract 61 stays at 1000000.
        assertTrue(run(REPAY, "unaudit", 4001).isSuccess());
        assertEquals("A", bill(REPAY, 4001).getString("billstatus"));
        assertAmount("0", bill("gm_guaranteeuse", 62).getBigDecimal("returnamount"));
        assertAmount("1000000", bill("gm_guaranteecontract", 61).getBigDecimal("availamt"));
    }

    @Test
    void confirmAndCancelConfirmRunForALoanWithItsOwnCreditButNoAuditedCreditUse() {
        load("repay");
        // Credit use 31 is moved to A so the loan has no audited credit use, yet confirm and
        // cancel confirm still succeed.
        change("cfm_credituse", 31, "billstatus", "A");
        confirmed();
        assertEquals("yetconfirm", bill(REPAY, 4001).getString("confirmstatus"));
        assertAmount("500000", bill("cfm_loanbill", 2001).getBigDecimal("repayamount"));
        OperationResult cancel = run(REPAY, "cancelconfirm", 4001);
        assertTrue(cancel.isSuccess(), () -> messages(cancel).toString());
        assertEquals("waitconfirm", bill(REPAY, 4001).getString("confirmstatus"));
        assertAmount("0", bill("cfm_loanbill", 2001).getBigDecimal("repayamount"));
    }

    @Test
    void resubmitKeepsOneInterestBillAndAuditTakesOverTheChangedInterest() {
        load("repay");
        run(REPAY, "submit", 4001);
        // Unsubmit, then resubmit with interest 5800 instead of 6000.
        run(REPAY, "unsubmit", 4001);
        DynamicObjectCollection loans = bill(REPAY, 4001).getDynamicObjectCollection("loans");
        loans.get(0).set("e_actintamt", new BigDecimal("5800"));
        change(REPAY, 4001, "loans", loans);
        assertTrue(run(REPAY, "submit", 4001).isSuccess());
        // Resubmit keeps a single interest bill, and audit carries the new 5800 onto it.
        assertEquals(1, interestBills(4001).length);
        assertTrue(run(REPAY, "audit", 4001).isSuccess());
        assertAmount("5800", interestBills(4001)[0].getBigDecimal("actualinstamt"));
    }
}
