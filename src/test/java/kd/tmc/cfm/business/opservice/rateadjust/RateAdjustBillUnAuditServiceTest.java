/*
 * Tests that unauditing a rate adjustment bill undoes what its audit wrote onto the loan contract
 * and loan bill. Most tests first audit an adjustment from the rateadjust data and then unaudit
 * it. They check that the former rate, float elements or interest type are back. Bill 8005 is
 * unaudited straight from the loaded data.
 */
package kd.tmc.cfm.business.opservice.rateadjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.business.opservice.interestbill.InterestTestSupport;

class RateAdjustBillUnAuditServiceTest extends InterestTestSupport {

    @BeforeEach
    void data() {
        load("rateadjust");
    }

    @Test
    void unauditPutsTheFormerRatesBackAndDropsOnlyItsOwnHistoryRow() {
        run("cfm_rateadjustbill", "audit", 8001);
        assertTrue(run("cfm_rateadjustbill", "unaudit", 8001).isSuccess());
        // Unaudit returns the adjustment bill itself to status A.
        assertEquals("A", bill("cfm_rateadjustbill", 8001).getString("billstatus"));
        assertAmount("3.65", bill("cfm_loancontractbill", 1001).getBigDecimal("interestrate"));
        DynamicObject loanBill = bill("cfm_loanbill", 2001);
        assertAmount("3.65", loanBill.getBigDecimal("loanrate"));
        // Only the RA-0001 row added by the audit is dropped; the older RA-OLD row stays.
        List<DynamicObject> history = loanBill.getDynamicObjectCollection("ratehistory_entry");
        assertEquals(1, history.size());
        assertEquals("RA-OLD", history.get(0).getString("rh_rateadjno"));
    }

    @Test
    void unauditOfAFloatAdjustmentPutsTheFormerFloatElementsBack() {
        run("cfm_rateadjustbill", "audit", 8002);
        run("cfm_rateadjustbill", "unaudit", 8002);
        for (DynamicObject adjusted : new DynamicObject[]{bill("cfm_loancontractbill", 1002), bill("cfm_loanbill", 2002)}) {
            // Id 1 and float point 50 are the values before the audit moved them to 2 and 80.
            assertEquals(1L, adjusted.getDynamicObject("referencerate").getLong("id"));
            assertAmount("50", adjusted.getBigDecimal("ratefloatpoint"));
            assertEquals("float", adjusted.getString("interesttype"));
        }
    }

    @Test
    void unauditOfAnAdjustmentToFloatRestoresTheFormerTypeAndClearsTheFloatElements() {
        change("cfm_rateadjustbill", 8003, "billstatus", "B");
        run("cfm_rateadjustbill", "audit", 8003);
        run("cfm_rateadjustbill", "unaudit", 8003);
        // Going back to fixed clears each float term to null instead of leaving the audited values
        // behind.
        for (DynamicObject adjusted : new DynamicObject[]{bill("cfm_loancontractbill", 1001), bill("cfm_loanbill", 2001)}) {
            assertEquals("fixed", adjusted.getString("interesttype"));
            assertNull(adjusted.get("rateadjuststyle"));
            assertNull(adjusted.get("rateadjustdate"));
            assertNull(adjusted.get("referencerate"));
            assertNull(adjusted.get("ratesign"));
        }
        // Only the loan bill carries the israteadjustbyhand flag checked here, and unaudit leaves
        // it false.
        assertEquals(Boolean.FALSE, bill("cfm_loanbill", 2001).get("israteadjustbyhand"));
    }

    @Test
    void unauditOfAContractOnlyAdjustmentPutsTheContractRateBack() {
        // No audit runs first, so 8005 is already audited in the loaded data; it adjusts contract
        // 1003 alone, whose rate returns to 4.0.
        assertTrue(run("cfm_rateadjustbill", "unaudit", 8005).isSuccess());
        assertAmount("4.0", bill("cfm_loancontractbill", 1003).getBigDecimal("interestrate"));
    }
}
