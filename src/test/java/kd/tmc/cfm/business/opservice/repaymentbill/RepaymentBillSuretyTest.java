/*
 * Tests how a repayment offset against a surety deposit is checked and how it settles the
 * deposit's debt. Each test loads the "repay" fixture and sets an offset on a repayment with
 * `suretyRepay`. It then runs bill operations in order and reads back two things: the deposit's
 * first debt-row status through `debtStatus`, and the release bills tied to repayment 4001 through
 * `releases`. A settlement-centre creditor settles the debt at audit, while a bank creditor
 * settles it only at business confirm. Save and submit refuse offsets beyond what the deposit
 * still has free.
 */
package kd.tmc.cfm.business.opservice.repaymentbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.business.BizTestSupport;

class RepaymentBillSuretyTest extends BizTestSupport {

    private static final String REPAY = "cfm_repaymentbill";

    /** Repayment 4001 offsets the amount against deposit 91. */
    private static void suretyRepay(long repayId, String amount) {
        // Clearing the surety rows first makes each call replace the offset rather than add to it,
        // so a test can call this twice on one bill and check only the second amount.
        DynamicObject repay = bill(REPAY, repayId);
        DynamicObjectCollection sureties = repay.getDynamicObjectCollection("entry_surety");
        sureties.clear();
        DynamicObject row = sureties.addNew();
        row.set("suretybill", bill("fbd_suretybill", 91));
        row.set("suretyrepayamt", new BigDecimal(amount));
        // The offset flag is set together with the rows, so the bill is marked as a surety
        // repayment whenever it carries an offset.
        change(REPAY, repayId, "issuretyrepay", true, "entry_surety", sureties);
    }

    private static String debtStatus() {
        // Reads only the first debt row of deposit 91, so the assertions assume the deposit has a
        // single debt to follow.
        return bill("fbd_suretybill", 91).getDynamicObjectCollection("debt_entry").get(0).getString("e_debtstatus");
    }

    private static int releases() {
        // The filter is fixed to repayment 4001, so this counts releases for that bill only,
        // whatever id was passed to `suretyRepay`.
        return QueryServiceHelper.query("fbd_suretyreleasebill", "id", new QFilter("repaybillid", "=", 4001L).toArray()).size();
    }

    private static boolean refused(List<String> messages, String text) {
        // Matches on a substring, so a test can pass the distinctive part of a message and ignore
        // any prefix or field names around it.
        return messages.stream().anyMatch(m -> m.contains(text));
    }

    @Test
    void settlementCentreAuditMarksTheClosedContractsDepositDebtDoneAndUnauditReopensIt() {
        load("repay");
        change("cfm_loancontractbill", 1001, "contractstatus", "closed");
        // Setting the creditor to the settlement centre is what moves the debt settlement to
        // audit, which the bank-creditor test below contrasts.
        change(REPAY, 4001, "creditortype", "settlecenter");
        suretyRepay(4001, "20000");
        assertTrue(run(REPAY, "submit", 4001).isSuccess());
        assertEquals(0, new BigDecimal("486000").compareTo(bill(REPAY, 4001).getBigDecimal("needpayamt")));
        assertTrue(run(REPAY, "audit", 4001).isSuccess());
        assertEquals("closed", debtStatus());
        assertEquals(1, releases());
        // Unaudit has to undo both effects: the debt goes back to executing and the release bill
        // is removed, leaving a count of 0.
        assertTrue(run(REPAY, "unaudit", 4001).isSuccess());
        assertEquals("executing", debtStatus());
        assertEquals(0, releases());
    }

    @Test
    void bankRepaymentMarksTheDepositDebtOnConfirmAndCancelConfirmReopensIt() {
        load("repay");
        change("cfm_loancontractbill", 1001, "contractstatus", "closed");
        suretyRepay(4001, "20000");
        run(REPAY, "submit", 4001);
        // With no settlement-centre creditor, audit leaves the debt executing and creates no
        // release, and the next two asserts prove it.
        run(REPAY, "audit", 4001);
        assertEquals("executing", debtStatus());
        assertEquals(0, releases());
        assertTrue(run(REPAY, "businessconfirm", 4001).isSuccess());
        assertEquals("closed", debtStatus());
        assertEquals(1, releases());
        assertTrue(run(REPAY, "cancelconfirm", 4001).isSuccess());
        assertEquals("executing", debtStatus());
        assertEquals(0, releases());
    }

    @Test
    void saveRefusesOffsetsAboveTheDepositsSurplusOrFromAnUndepositedDeposit() {
        load("repay");
        // The refusal at 60000 and the acceptance at 20000 together bound the deposit's free
        // surplus: at least 20000 and below 60000.
        suretyRepay(4001, "60000");
        assertTrue(refused(messages(run(REPAY, "save", 4001)), "必须小于等于保证金剩余金额"));
        suretyRepay(4001, "20000");
        assertTrue(run(REPAY, "save", 4001).isSuccess());
        // Moving the deposit back to a saved-only status must refuse the offset even at the 20000
        // that was accepted a line earlier.
        change("fbd_suretybill", 91, "bizstatus", "surety_saved");
        assertTrue(refused(messages(run(REPAY, "save", 4001)), "非“已存入”、“部分存出”状态"));
    }

    @Test
    void submitRefusesAnOffsetThatOtherSubmittedRepaymentsAlreadyClaim() {
        load("repay");
        DynamicObject other = bill(REPAY, 4001);
        // The repayment is reused under id 4002 with status B, so it is saved as a second bill
        // that has already been submitted.
        other.set("id", 4002L);
        other.set("billstatus", "B");
        // The copy keeps no loan rows, so 4002 contributes only its surety claim.
        other.getDynamicObjectCollection("loans").clear();
        SaveServiceHelper.save(new DynamicObject[]{other});
        suretyRepay(4002, "40000");
        // Putting 4002 back to status B after setting its offset keeps its 40000 claim in the set
        // of submitted repayments.
        change(REPAY, 4002, "billstatus", "B");
        suretyRepay(4001, "20000");
        List<String> messages = messages(run(REPAY, "submit", 4001));
        // After 4002 claims 40000, 4001 is refused at 20000 but accepted at 10000. The deposit's
        // free amount minus 40000 therefore lies between 10000 and just under 20000.
        assertTrue(refused(messages, "本次可抵扣金额不足"), messages::toString);
        suretyRepay(4001, "10000");
        assertTrue(run(REPAY, "submit", 4001).isSuccess());
        // Only the absence of the claim message is asserted here, not that the audit succeeds.
        assertFalse(refused(messages(run(REPAY, "audit", 4001)), "本次可抵扣金额不足"));
    }
}
