/*
 * Runs redwriteoff on accrual bills from the "preinterest" data and checks three things. These are
 * the reversed accrual, the reversing bill linked to it by writeoffpreintbillid, and loan 2001's
 * last accrual date. The redwriteoffbatch parameter is stored as batchnoid on both bills.
 */
package kd.tmc.cfm.business.opservice.preinterestbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.business.opservice.interestbill.InterestTestSupport;

class PreInterestBillRedWriteOffServiceTest extends InterestTestSupport {

    @BeforeEach
    void data() {
        load("preinterest");
    }

    @Test
    void redWriteOffReversesTheAccrualWithAnAuditedReversingBill() {
        // Batch 77 is passed so that its copy can be checked on both the accrual and the reversing
        // bill.
        assertTrue(run("cfm_preinterestbill", "redwriteoff", 4000000003L, "redwriteoffbatch=77").isSuccess());
        DynamicObject accrual = bill("cfm_preinterestbill", 4000000003L);
        assertEquals("redwriteoff", accrual.getString("writeoffstatus"));
        // The whole open 3100 is written off, leaving 0 open.
        assertAmount("3100", accrual.getBigDecimal("writeoffamt"));
        assertAmount("0", accrual.getBigDecimal("nowriteoffamt"));
        assertEquals(77L, accrual.getLong("batchnoid"));

        DynamicObject row = QueryServiceHelper.queryOne("cfm_preinterestbill", "id",
                new QFilter("writeoffpreintbillid", "=", 4000000003L).toArray());
        DynamicObject reversal = bill("cfm_preinterestbill", row.getLong("id"));
        assertEquals("reverseint", reversal.getString("operatetype"));
        assertEquals("C", reversal.getString("billstatus"));
        assertEquals("yetconfirm", reversal.getString("confirmstatus"));
        assertEquals("redwriteoff", reversal.getString("writeoffstatus"));
        // The reversing bill carries the accrual amount negated, -3100, and records 3100 as
        // written off.
        assertAmount("-3100", reversal.getBigDecimal("actpreinstamt"));
        assertAmount("3100", reversal.getBigDecimal("writeoffamt"));
        assertEquals(77L, reversal.getLong("batchnoid"));
        // no audited accrual of the loan stands any more
        assertEquals("2025-12-31", day(bill("cfm_loanbill", 2001).getDate("endpreinstdate")));
    }

    @Test
    void loansLastAccrualDateFallsBackToTheLastAccrualStillStanding() {
        // 4000000001 is audited first, so one accrual is still standing. After 4000000003 is
        // reversed, endpreinstdate falls back to 2026-01-31 instead of 2025-12-31.
        run("cfm_preinterestbill", "audit", 4000000001L);
        run("cfm_preinterestbill", "redwriteoff", 4000000003L);
        assertEquals("2026-01-31", day(bill("cfm_loanbill", 2001).getDate("endpreinstdate")));
    }

    @Test
    void reversalOfAnEntrustedLoanAccrualIsConfirmedWithoutTheCreditorsParameter() {
        // 4000000002 is audited and confirmed before it is reversed, and its reversing bill still
        // comes out yetconfirm.
        run("cfm_preinterestbill", "audit", 4000000002L);
        run("cfm_preinterestbill", "businessconfirm", 4000000002L);
        run("cfm_preinterestbill", "redwriteoff", 4000000002L);
        DynamicObject row = QueryServiceHelper.queryOne("cfm_preinterestbill", "id",
                new QFilter("writeoffpreintbillid", "=", 4000000002L).toArray());
        assertEquals("yetconfirm", bill("cfm_preinterestbill", row.getLong("id")).getString("confirmstatus"));
    }
}
