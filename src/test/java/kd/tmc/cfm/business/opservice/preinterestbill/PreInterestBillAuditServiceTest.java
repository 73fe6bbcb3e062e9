/*
 * Audits and business-confirms accrual bills from the "preinterest" data and checks the
 * confirmation and write-off state that follows. Audit confirms 4000000001 at once. It leaves
 * 4000000002 at waitconfirm unless that bill's creditorg is changed to 2. 4000000003 is already
 * confirmed, so the businessconfirm validator refuses it unless its creditor type is settlecenter.
 */
package kd.tmc.cfm.business.opservice.preinterestbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.business.opservice.interestbill.InterestTestSupport;

/** Audit (PreInterestBillAuditService) and confirm (PreInstConfirmService with ConfirmValidator). */
class PreInterestBillAuditServiceTest extends InterestTestSupport {

    @BeforeEach
    void data() {
        load("preinterest");
    }

    @Test
    void bankLoanAccrualIsConfirmedOnAudit() {
        assertTrue(run("cfm_preinterestbill", "audit", 4000000001L).isSuccess());
        DynamicObject accrual = bill("cfm_preinterestbill", 4000000001L);
        assertEquals("C", accrual.getString("billstatus"));
        assertEquals("yetconfirm", accrual.getString("confirmstatus"));
        // confirmer is filled with id 1.
        assertEquals(1L, accrual.getLong("confirmer"));
    }

    @Test
    void accrualAlreadyCoveredBySettledInterestRedWritesItselfOff() {
        // With loan 2001's endinstdate moved to 2026-01-31 and 3000 open, audit red writes off the
        // whole open amount.
        change("cfm_loanbill", 2001, "endinstdate", date("2026-01-31"));
        change("cfm_preinterestbill", 4000000001L, "nowriteoffamt", new java.math.BigDecimal("3000"));
        run("cfm_preinterestbill", "audit", 4000000001L);
        DynamicObject accrual = bill("cfm_preinterestbill", 4000000001L);
        assertEquals("redwriteoff", accrual.getString("writeoffstatus"));
        assertAmount("3000", accrual.getBigDecimal("writeoffamt"));
        assertAmount("0", accrual.getBigDecimal("nowriteoffamt"));
    }

    @Test
    void entrustedLoanAccrualWaitsForTheCreditorsConfirmation() {
        run("cfm_preinterestbill", "audit", 4000000002L);
        assertEquals("waitconfirm", bill("cfm_preinterestbill", 4000000002L).getString("confirmstatus"));
    }

    @Test
    void entrustedLoanAccrualIsConfirmedWhenTheCreditorAutoConfirmsAccruals() {
        // With creditorg 2, audit confirms 4000000002 directly instead of leaving it at
        // waitconfirm.
        change("cfm_preinterestbill", 4000000002L, "creditorg", 2L);
        run("cfm_preinterestbill", "audit", 4000000002L);
        assertEquals("yetconfirm", bill("cfm_preinterestbill", 4000000002L).getString("confirmstatus"));
    }

    @Test
    void waitingAccrualIsConfirmedByTheConfirmOperation() {
        run("cfm_preinterestbill", "audit", 4000000002L);
        // businessconfirm then moves the waiting bill to yetconfirm and sets writeoffstatus to
        // nowriteoff.
        assertTrue(run("cfm_preinterestbill", "businessconfirm", 4000000002L).isSuccess());
        DynamicObject accrual = bill("cfm_preinterestbill", 4000000002L);
        assertEquals("yetconfirm", accrual.getString("confirmstatus"));
        assertEquals("nowriteoff", accrual.getString("writeoffstatus"));
    }

    @Test
    void confirmedAccrualCannotBeConfirmedAgain() {
        // The exact validator message is expected as the only message.
        assertEquals(java.util.Collections.singletonList("确认状态为待确认的单据才能确认。"),
                messages(run("cfm_preinterestbill", "businessconfirm", 4000000003L)));
    }

    @Test
    void settlementCenterAccrualIsConfirmedWithoutTheStatusCheck() {
        // A settlecenter creditor type lets businessconfirm succeed on the same already confirmed
        // bill.
        change("cfm_preinterestbill", 4000000003L, "creditortype", "settlecenter");
        assertTrue(run("cfm_preinterestbill", "businessconfirm", 4000000003L).isSuccess());
    }
}
