/*
 * Checks the save, submit and unaudit refusals of repayment bill 4001 against loan 2001 and
 * contract 1001 of the "repay" data, which each test loads. refused asserts a failed result with
 * at least one message containing the given text. changeLoanRow edits the first loans row and
 * writes the whole entry back, and otherRepayment stores a second repayment 4002 of the same loan.
 * Messages are matched by substring because some of them carry computed amounts or dates.
 */
package kd.tmc.cfm.business.validate.repaymentbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.business.BizTestSupport;
import kd.tmc.fbp.common.util.DateUtils;

class RepaymentBillValidatorTest extends BizTestSupport {

    private static final String REPAY = "cfm_repaymentbill";

    private static void refused(OperationResult result, String text) {
        assertFalse(result.isSuccess());
        // The supplier builds the failure text only when no message matches.
        List<String> messages = messages(result);
        assertTrue(messages.stream().anyMatch(m -> m.contains(text)), messages::toString);
    }

    private static void changeLoanRow(String field, Object value) {
        // Only row 0 is edited, and the whole collection from a fresh read is passed back through
        // change.
        DynamicObjectCollection loans = bill(REPAY, 4001).getDynamicObjectCollection("loans");
        loans.get(0).set(field, value);
        change(REPAY, 4001, "loans", loans);
    }

    /** A second repayment of the same loan, as a copy of 4001 with another id, status and amount. */
    private static void otherRepayment(String status, String amount, String date) {
        DynamicObject other = bill(REPAY, 4001);
        other.set("id", 4002L);
        other.set("billno", "RB-0002");
        other.set("billstatus", status);
        other.set("bizdate", DateUtils.stringToDate(date, "yyyy-MM-dd"));
        other.set("amount", new BigDecimal(amount));
        // The loan row's id is set to 0 so that it does not carry the row id of 4001.
        other.getDynamicObjectCollection("loans").get(0).set("id", 0L);
        // The entry amount equals the header amount, so the copy's own totals agree.
        other.getDynamicObjectCollection("loans").get(0).set("e_repayamount", new BigDecimal(amount));
        SaveServiceHelper.save(new DynamicObject[]{other});
    }

    @Test
    void saveRefusesRepaymentOnTheDrawDateOrOfAnUnconfirmedLoan() {
        load("repay");
        // A business date of 2026-01-01 is refused. 2026-03-02 passes the date check, so the
        // unconfirmed-loan check is reached next.
        change(REPAY, 4001, "bizdate", DateUtils.stringToDate("2026-01-01", "yyyy-MM-dd"));
        refused(run(REPAY, "save", 4001), "还款日期必须晚于提款单的放款日期");
        change(REPAY, 4001, "bizdate", DateUtils.stringToDate("2026-03-02", "yyyy-MM-dd"));
        change("cfm_loanbill", 2001, "confirmstatus", "waitconfirm");
        refused(run(REPAY, "save", 4001), "提款单必须为已审核且已确认状态");
    }

    @Test
    void saveRefusesRepaymentDatedBeforeTheLoansLastRepayment() {
        load("repay");
        // With the loan's last repayment date at 2026-04-01, the message quotes that date as
        // yyyy-MM-dd.
        change("cfm_loanbill", 2001, "lastrepaydate", DateUtils.stringToDate("2026-04-01", "yyyy-MM-dd"));
        refused(run(REPAY, "save", 4001), "还款日期应晚于或等于最近还款日：2026-04-01");
    }

    @Test
    void payInterestRowWithoutInterestIsRefusedUnlessPushedFromAnApplication() {
        load("repay");
        changeLoanRow("e_actintamt", BigDecimal.ZERO);
        refused(run(REPAY, "save", 4001), "支付利息时，实付利息必须大于0");
        // The same row saves once RepayApplyBillPush2Repay=true is passed.
        assertTrue(run(REPAY, "save", 4001, "RepayApplyBillPush2Repay=true").isSuccess());
    }

    @Test
    void saveRefusesLoansOfTwoContracts() {
        load("repay");
        // Contract 1001 and loan 2001 are stored again under ids 1002 and 2002, with loan 2002
        // pointing at the copy and its repay plan cleared. A second loans row of 100 then refers
        // to 2002, so 4001 spans two contracts.
        DynamicObject contract = bill("cfm_loancontractbill", 1001);
        contract.set("id", 1002L);
        DynamicObject loan = bill("cfm_loanbill", 2001);
        loan.set("id", 2002L);
        loan.set("loancontractbill", contract);
        loan.getDynamicObjectCollection("repayplan_entry").clear();
        SaveServiceHelper.save(new DynamicObject[]{contract, loan});
        DynamicObjectCollection loans = bill(REPAY, 4001).getDynamicObjectCollection("loans");
        DynamicObject row = loans.addNew();
        row.set("e_loanbill", bill("cfm_loanbill", 2002));
        row.set("e_repayamount", new BigDecimal("100"));
        change(REPAY, 4001, "loans", loans);
        refused(run(REPAY, "save", 4001), "只能选择同一个合同下的单据进行还款");
    }

    @Test
    void saveOfAnAuditedRepaymentRefusesChangedTotals() {
        load("repay");
        // The totals are stored directly as 506000 while the bill is audited, and the copy read
        // below is changed in memory to 600000.
        change(REPAY, 4001, "billstatus", "C", "totalamt", new BigDecimal("506000"), "needpayamt", new BigDecimal("506000"));
        DynamicObject repay = bill(REPAY, 4001);
        repay.set("totalamt", new BigDecimal("600000"));
        // The save runs on the changed object itself rather than through run. The check afterwards
        // shows that the stored totalamt stayed at 506000.
        OperationResult result = OperationServiceHelper.executeOperate("save", REPAY, new Object[]{repay}, OperateOption.create());
        refused(result, "已审核单据不能修改合计金额");
        assertEquals(0, new BigDecimal("506000").compareTo(bill(REPAY, 4001).getBigDecimal("totalamt")));
    }

    @Test
    void submitRefusesMoreThanOtherSubmittedRepaymentsLeave() {
        load("repay");
        // A submitted repayment 4002 of 600000 leaves 400000 to repay, the figure quoted in the
        // message, and 4001 stays in A.
        otherRepayment("B", "600000", "2026-02-02");
        refused(run(REPAY, "submit", 4001), "还款金额必须小于等于可还款金额400000");
        assertEquals("A", bill(REPAY, 4001).getString("billstatus"));
    }

    @Test
    void submitRefusesEntriesNotAddingUpToTheAmount() {
        load("repay");
        // Only the header amount changes, so it no longer equals the total of the loans rows.
        change(REPAY, 4001, "amount", new BigDecimal("400000"));
        refused(run(REPAY, "submit", 4001), "还款明细的还款金额合计必须等于还款金额");
    }

    @Test
    void submitWarnsWhenTheLastPrincipalIsRepaidWithoutInterestUnlessTheFlagIsOff() {
        load("repay");
        change(REPAY, 4001, "amount", new BigDecimal("1000000"));
        changeLoanRow("e_repayamount", new BigDecimal("1000000"));
        changeLoanRow("e_ispayinst", false);
        // With flag_ismustpayinst=false there are no messages at all. After unsubmit, the same
        // submit without the flag gives the prompt to tick interest payment.
        assertTrue(messages(run(REPAY, "submit", 4001, "flag_ismustpayinst=false")).isEmpty());
        run(REPAY, "unsubmit", 4001);
        OperationResult result = run(REPAY, "submit", 4001);
        assertTrue(messages(result).stream().anyMatch(m -> m.contains("请勾选本期支付利息")), messages(result)::toString);
    }

    @Test
    void submitRefusesInterestDeviatingFromTheCalculationBeyondTheOrgParameter() {
        load("repay");
        // A tmc_parameter row for app cfm and org 1 sets cfm007 to true and cfm008 to 100, the
        // deviation amount the message quotes.
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("tmc_parameter");
        param.set("appid", "cfm");
        param.set("org", bill("bos_org", 1));
        param.set("cfm007", true);
        param.set("cfm008", new BigDecimal("100"));
        SaveServiceHelper.save(new DynamicObject[]{param});
        // 6100 passes and 6100.01 fails, so the allowed deviation of 100 is inclusive and the
        // calculated interest is 6000 to the cent.
        changeLoanRow("e_actintamt", new BigDecimal("6100"));
        assertTrue(run(REPAY, "submit", 4001).isSuccess());
        run(REPAY, "unsubmit", 4001);
        changeLoanRow("e_actintamt", new BigDecimal("6100.01"));
        refused(run(REPAY, "submit", 4001), "不能大于参数设置的允许偏差金额100");
    }

    @Test
    void unauditIsRefusedForAnEarlierRepaymentOrOneInsideSettledInterest() {
        load("repay");
        change(REPAY, 4001, "billstatus", "C", "confirmstatus", "waitconfirm");
        // Setting the loan's last repayment date to 2026-04-01 makes 4001 refused as not the last
        // repayment.
        change("cfm_loanbill", 2001, "lastrepaydate", DateUtils.stringToDate("2026-04-01", "yyyy-MM-dd"));
        refused(run(REPAY, "unaudit", 4001), "不是最后一笔还款单不允许反审核");
        // The last repayment date is cleared and the end interest date set to 2026-03-02. The
        // unaudit still fails, and billstatus stays C.
        change("cfm_loanbill", 2001, "lastrepaydate", null, "endinstdate", DateUtils.stringToDate("2026-03-02", "yyyy-MM-dd"));
        assertFalse(run(REPAY, "unaudit", 4001).isSuccess());
        assertEquals("C", bill(REPAY, 4001).getString("billstatus"));
    }
}
