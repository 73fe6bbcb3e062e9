/*
 * Unauditing interest bills from the interest fixture, and cancelling their confirmation, is
 * checked by auditing first. The tests then read back the interest bill, loan 2001 and accrual
 * 4001. They show that what the audit or business confirmation wrote is taken back, so the bill
 * can be audited or unaudited again.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class InterestBillUnAuditServiceTest extends InterestTestSupport {

    @BeforeEach
    void data() {
        load("interest");
    }

    @Test
    void unauditClearsTheConfirmationAndTakesThePaidInterestOffTheLoan() {
        run("cfm_interestbill", "audit", 3002);
        assertTrue(run("cfm_interestbill", "unaudit", 3002).isSuccess());
        DynamicObject interestBill = bill("cfm_interestbill", 3002);
        // Unaudit returns the bill to status A and waitconfirm with no confirmer. It takes the
        // 3100 off the loan and clears the two dates the audit copied.
        assertEquals("A", interestBill.getString("billstatus"));
        assertEquals("waitconfirm", interestBill.getString("confirmstatus"));
        assertNull(interestBill.get("confirmer"));
        DynamicObject loanBill = bill("cfm_loanbill", 2001);
        assertAmount("0", loanBill.getBigDecimal("payedintamount"));
        assertNull(loanBill.getDate("endinstdate"));
        assertNull(loanBill.getDate("lastpayinstdate"));
        assertEquals("0", loanBill.getDynamicObjectCollection("interest_entry").get(0).getString("intstate"));
    }

    @Test
    void unauditOpensTheWrittenOffAccrualAgainSoAuditingAgainWritesItOffOnce() {
        change("cfm_preinterestbill", 4001, "nowriteoffamt", new BigDecimal("5000"));
        run("cfm_interestbill", "audit", 3002);
        // With 5000 open, the audit writes off only the bill's 3100.
        assertAmount("3100", bill("cfm_preinterestbill", 4001).getBigDecimal("writeoffamt"));
        assertTrue(run("cfm_interestbill", "unaudit", 3002).isSuccess());
        DynamicObject accrual = bill("cfm_preinterestbill", 4001);
        assertEquals("nowriteoff", accrual.getString("writeoffstatus"));
        // Unaudit restores the accrual to 0 written off and 5000 open.
        assertAmount("0", accrual.getBigDecimal("writeoffamt"));
        assertAmount("5000", accrual.getBigDecimal("nowriteoffamt"));
        assertEquals("nowriteoff", bill("cfm_interestbill", 3002).getString("writeoffstatus"));
        // The bill is submitted again before the second audit, which writes off 3100 once more.
        // 5000 − 3100 = 1900 stays open, so the status is partwriteoff and not a doubled 6200.
        run("cfm_interestbill", "submit", 3002);
        assertTrue(run("cfm_interestbill", "audit", 3002).isSuccess());
        accrual = bill("cfm_preinterestbill", 4001);
        assertEquals("partwriteoff", accrual.getString("writeoffstatus"));
        assertAmount("3100", accrual.getBigDecimal("writeoffamt"));
        assertAmount("1900", accrual.getBigDecimal("nowriteoffamt"));
    }

    @Test
    void cancelConfirmTakesTheConfirmedBillOffTheLoanAndAccrualSoThatItCanBeUnaudited() {
        run("cfm_interestbill", "audit", 3003);
        assertTrue(run("cfm_interestbill", "businessconfirm", 3003).isSuccess());
        // Business confirmation writes 2360 to both the loan and the accrual.
        assertAmount("2360", bill("cfm_loanbill", 2001).getBigDecimal("payedintamount"));
        assertAmount("2360", bill("cfm_preinterestbill", 4001).getBigDecimal("writeoffamt"));
        assertTrue(run("cfm_interestbill", "cancelconfirm", 3003).isSuccess());
        assertEquals("waitconfirm", bill("cfm_interestbill", 3003).getString("confirmstatus"));
        assertAmount("0", bill("cfm_loanbill", 2001).getBigDecimal("payedintamount"));
        assertEquals("nowriteoff", bill("cfm_preinterestbill", 4001).getString("writeoffstatus"));
        // Cancelling gives the accrual back its 3000 open and takes the 2360 off the loan. The
        // unaudit that follows then succeeds and returns the bill to status A.
        assertAmount("3000", bill("cfm_preinterestbill", 4001).getBigDecimal("nowriteoffamt"));
        assertTrue(run("cfm_interestbill", "unaudit", 3003).isSuccess());
        assertEquals("A", bill("cfm_interestbill", 3003).getString("billstatus"));
    }

    @Test
    void returnedBillIsMarkedReturned() {
        run("cfm_interestbill", "audit", 3002);
        // The back=true option turns the unaudit into a return, seen as confirm status yetreturn.
        run("cfm_interestbill", "unaudit", 3002, "back=true");
        assertEquals("yetreturn", bill("cfm_interestbill", 3002).getString("confirmstatus"));
    }

    @Test
    void settlementCenterBillLosesItsSettlementStatus() {
        run("cfm_interestbill", "audit", 3004);
        // bitbackinfo is filled before the unaudit so that its clearing can be seen.
        change("cfm_interestbill", 3004, "bitbackinfo", "returned once");
        run("cfm_interestbill", "unaudit", 3004);
        DynamicObject interestBill = bill("cfm_interestbill", 3004);
        assertEquals("", interestBill.getString("settlestatus"));
        assertNull(interestBill.get("bitbackinfo"));
    }
}
