/*
 * Auditing interest bills from the interest fixture is checked by reading back the interest bill,
 * loan 2001 and accrual 4001 after each run. Bill 3002 is confirmed at once. Bills 3001 and 3003
 * wait for confirmation unless their repayment auto-confirms, and 3004 goes to the settlement
 * center. Each case shows in confirmstatus and in what reaches the loan and the accrual.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class InterestBillAuditServiceTest extends InterestTestSupport {

    @BeforeEach
    void data() {
        load("interest");
    }

    @Test
    void prepaidInterestBillIsConfirmedOnAuditAndWrittenBackToTheLoan() {
        assertTrue(run("cfm_interestbill", "audit", 3002).isSuccess());
        DynamicObject interestBill = bill("cfm_interestbill", 3002);
        assertEquals("C", interestBill.getString("billstatus"));
        assertEquals("yetconfirm", interestBill.getString("confirmstatus"));
        assertEquals(1L, interestBill.getLong("confirmer"));
        DynamicObject loanBill = bill("cfm_loanbill", 2001);
        // A confirmed bill reaches the loan: its 3100 becomes paid interest and its end and next
        // pay dates are copied. Only the first interest plan row turns to state "1", and the
        // second stays "0".
        assertAmount("3100", loanBill.getBigDecimal("payedintamount"));
        assertEquals("2026-01-31", day(loanBill.getDate("endinstdate")));
        assertEquals("2026-02-01", day(loanBill.getDate("lastpayinstdate")));
        assertEquals("1", loanBill.getDynamicObjectCollection("interest_entry").get(0).getString("intstate"));
        assertEquals("0", loanBill.getDynamicObjectCollection("interest_entry").get(1).getString("intstate"));
    }

    @Test
    void autoConfirmedBillWritesOffTheLoansOpenAccrualUpToItsAmount() {
        run("cfm_interestbill", "audit", 3002);
        DynamicObject accrual = bill("cfm_preinterestbill", 4001);
        assertEquals("writeoff", accrual.getString("writeoffstatus"));
        // The accrual held 3000 open and the bill pays 3100, so the write-off is capped at 3000.
        // That leaves 0 open and status writeoff on both the accrual and the bill.
        assertAmount("3000", accrual.getBigDecimal("writeoffamt"));
        assertAmount("0", accrual.getBigDecimal("nowriteoffamt"));
        assertEquals("writeoff", bill("cfm_interestbill", 3002).getString("writeoffstatus"));
    }

    @Test
    void accrualStartingAfterTheInterestEndStaysOpen() {
        // The accrual now starts on 2026-02-01, after the bill's interest end of 2026-01-31, so it
        // is not matched and nothing is written off.
        change("cfm_preinterestbill", 4001, "prestartdate", date("2026-02-01"));
        run("cfm_interestbill", "audit", 3002);
        assertEquals("nowriteoff", bill("cfm_preinterestbill", 4001).getString("writeoffstatus"));
    }

    @Test
    void settledBillWritesOffTheWholeOpenAccrualWhateverItsDates() {
        change("cfm_preinterestbill", 4001, "prestartdate", date("2026-02-01"), "nowriteoffamt", new BigDecimal("5000"));
        // The settleinfo option marks IB-0002 as settled. The whole 5000 open is then written off,
        // although the accrual starts late and the bill pays only 3100.
        run("cfm_interestbill", "audit", 3002, "settleinfo={\"IB-0002\":true}");
        DynamicObject accrual = bill("cfm_preinterestbill", 4001);
        assertEquals("writeoff", accrual.getString("writeoffstatus"));
        assertAmount("5000", accrual.getBigDecimal("writeoffamt"));
    }

    @Test
    void payInterestBillWaitsForConfirmationWhileTheExtensionBlocksAutoConfirm() {
        run("cfm_interestbill", "audit", 3001);
        assertEquals("waitconfirm", bill("cfm_interestbill", 3001).getString("confirmstatus"));
        // A bill that waits reaches nothing on the loan, so paid interest stays 0.
        assertAmount("0", bill("cfm_loanbill", 2001).getBigDecimal("payedintamount"));
    }

    @Test
    void payPrincipalAndInterestBillWaitsWhenTheRepaymentDoesNotAutoConfirm() {
        run("cfm_interestbill", "audit", 3003, "repayAutoConfirm=false");
        assertEquals("waitconfirm", bill("cfm_interestbill", 3003).getString("confirmstatus"));
    }

    @Test
    void payPrincipalAndInterestBillIsConfirmedWithItsAutoConfirmingRepayment() {
        run("cfm_interestbill", "audit", 3003, "repayAutoConfirm=true");
        assertEquals("yetconfirm", bill("cfm_interestbill", 3003).getString("confirmstatus"));
        assertAmount("2360", bill("cfm_loanbill", 2001).getBigDecimal("payedintamount"));
        assertEquals("2026-02-28", day(bill("cfm_loanbill", 2001).getDate("endinstdate")));
    }

    @Test
    void settlementCenterBillIsSubmittedToTheCenterAndNotConfirmed() {
        run("cfm_interestbill", "audit", 3004);
        DynamicObject interestBill = bill("cfm_interestbill", 3004);
        assertEquals("submit", interestBill.getString("settlestatus"));
        assertEquals("waitconfirm", interestBill.getString("confirmstatus"));
        // The bill is submitted to the center but not confirmed, so the loan gets no interest end
        // date.
        assertNull(bill("cfm_loanbill", 2001).getDate("endinstdate"));
    }
}
