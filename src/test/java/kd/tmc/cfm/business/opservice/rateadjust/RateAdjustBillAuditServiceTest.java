/*
 * Tests that auditing a rate adjustment bill pushes its new rate terms onto the linked loan
 * contract and loan bill. Each test audits one adjustment bill from the rateadjust data and reads
 * the contract and loan bills back. It then checks their rate fields, the loan's rate history rows
 * and, in one case, the interest calculated afterwards. Bill 8001 raises the rate of fixed-rate
 * loan 2001, 8002 changes the float terms of floating loan 2002, and 8003 turns loan 2001
 * floating.
 */
package kd.tmc.cfm.business.opservice.rateadjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.business.opservice.interestbill.InterestTestSupport;

class RateAdjustBillAuditServiceTest extends InterestTestSupport {

    @BeforeEach
    void data() {
        load("rateadjust");
    }

    @Test
    void fixedRateAdjustmentRaisesContractAndLoanRatesAndIsRecordedInTheRateHistory() {
        assertTrue(run("cfm_rateadjustbill", "audit", 8001).isSuccess());
        assertAmount("4.35", bill("cfm_loancontractbill", 1001).getBigDecimal("interestrate"));
        DynamicObject loanBill = bill("cfm_loanbill", 2001);
        assertAmount("4.35", loanBill.getBigDecimal("loanrate"));
        List<DynamicObject> history = loanBill.getDynamicObjectCollection("ratehistory_entry");
        // Loan 2001 already holds one history row (RA-OLD, as the unaudit tests show), so the
        // audit appends its own row at index 1 and leaves the old one in place.
        assertEquals(2, history.size());
        assertEquals("RA-0001", history.get(1).getString("rh_rateadjno"));
        // The new row carries the adjustment's effect date and the rate on either side of it, 3.65
        // before and 4.35 after.
        assertEquals("2026-03-01", day(history.get(1).getDate("rh_effectdate")));
        assertAmount("3.65", history.get(1).getBigDecimal("rh_beforerate"));
        assertAmount("4.35", history.get(1).getBigDecimal("rh_afterrate"));
        // the repayment plan of the adjusted loan is refreshed: one instalment at expiry
        assertEquals(1, loanBill.getDynamicObjectCollection("repayplan_entry").size());
    }

    @Test
    void interestIsCalculatedAtTheNewRateFromTheEffectDate() {
        run("cfm_rateadjustbill", "audit", 8001);
        run("cfm_interestbill", "interestcal", 3001);
        List<DynamicObject> details = bill("cfm_interestbill", 3001).getDynamicObjectCollection("entrys");
        // Interest bill 3001 is split at the effect date into two detail rows: the old 3.65 up to
        // it and 4.35 from 2026-03-01 on.
        assertEquals(2, details.size());
        assertAmount("3.65", details.get(0).getBigDecimal("rate"));
        assertAmount("2800.00", details.get(0).getBigDecimal("instamt"));
        assertEquals("2026-03-01", day(details.get(1).getDate("inststartdate")));
        assertAmount("4.35", details.get(1).getBigDecimal("rate"));
        // The predicted total is the sum of both segments, so the second segment accounts for
        // 6494.52 - 2800.00 = 3694.52.
        assertAmount("6494.52", bill("cfm_interestbill", 3001).getBigDecimal("predictinstamt"));
    }

    @Test
    void floatRateAdjustmentChangesOnlyTheChangedElements() {
        run("cfm_rateadjustbill", "audit", 8002);
        for (DynamicObject adjusted : new DynamicObject[]{bill("cfm_loancontractbill", 1002), bill("cfm_loanbill", 2002)}) {
            // Reference rate id 1 and float point 50 before the audit (see the unaudit test)
            // become id 2 and 80, while the interest type stays float.
            assertEquals(2L, adjusted.getDynamicObject("referencerate").getLong("id"));
            assertAmount("80", adjusted.getBigDecimal("ratefloatpoint"));
            assertAmount("12", adjusted.getBigDecimal("rateadjustcycle"));
            assertEquals("float", adjusted.getString("interesttype"));
        }
        // Here the adjustment's history row sits at index 0, unlike loan 2001 where an older row
        // comes first.
        assertEquals("RA-0002", bill("cfm_loanbill", 2002).getDynamicObjectCollection("ratehistory_entry").get(0).getString("rh_rateadjno"));
    }

    @Test
    void adjustmentToFloatTurnsContractAndLoanFloatingAndKeepsTheFormerType() {
        // Bill 8003 is moved to status B before audit, whereas 8001 and 8002 are audited as
        // loaded.
        change("cfm_rateadjustbill", 8003, "billstatus", "B");
        run("cfm_rateadjustbill", "audit", 8003);
        // The adjustment bill records the type the loan had before, which the unaudit test relies
        // on to restore fixed.
        assertEquals("fixed", bill("cfm_rateadjustbill", 8003).getString("beforeinteresttype"));
        for (DynamicObject adjusted : new DynamicObject[]{bill("cfm_loancontractbill", 1001), bill("cfm_loanbill", 2001)}) {
            assertEquals("float", adjusted.getString("interesttype"));
            assertEquals("cycle", adjusted.getString("rateadjuststyle"));
            assertEquals("2026-08-01", day(adjusted.getDate("rateadjustdate")));
            assertEquals(1L, adjusted.getDynamicObject("referencerate").getLong("id"));
            assertAmount("60", adjusted.getBigDecimal("ratefloatpoint"));
            assertAmount("6", adjusted.getBigDecimal("rateadjustcycle"));
        }
    }
}
