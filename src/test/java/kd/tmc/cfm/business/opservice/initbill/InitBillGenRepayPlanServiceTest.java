/*
 * Checks that genrepayplan rebuilds the repay plan only for the loan row whose seq is named by the
 * chooseParentEntrySeq option.
 */
package kd.tmc.cfm.business.opservice.initbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class InitBillGenRepayPlanServiceTest extends InitBillTestSupport {

    @Test
    void onlyTheChosenLoanRowsGetTheirPlanRebuiltFromRepaidPrincipalAndExpiry() {
        saved();
        // With seq 2 chosen, the only loan row keeps its plan, so its first entry still reads
        // "first".
        ok(run(INIT_ENTITY, "genrepayplan", INIT, "chooseParentEntrySeq=2"));
        assertEquals("first", loanRow().getDynamicObjectCollection("repaysubentry").get(0).getString("repaymentdesc"));

        editRow(row -> row.set("loanexpiredate", date("2026-03-01")));
        // Choosing row 1 after moving its expiry to 2026-03-01 rebuilds two plans. The first is
        // the 400,000 already repaid, marked paid on 2025-06-30 with an empty description; the
        // second is the remaining 600,000, due on the new expiry.
        ok(run(INIT_ENTITY, "genrepayplan", INIT, "chooseParentEntrySeq=1"));
        List<DynamicObject> plans = loanRow().getDynamicObjectCollection("repaysubentry");
        assertEquals(2, plans.size());
        assertEquals("", plans.get(0).getString("repaymentdesc"));
        assertEquals("payed", plans.get(0).getString("repaystate"));
        assertEquals("2025-06-30", day(plans.get(0).getDate("exrepaymentdate")));
        assertAmount("400000", plans.get(0).getBigDecimal("exdrawamount"));
        assertEquals("2026-03-01", day(plans.get(1).getDate("exrepaymentdate")));
        assertAmount("600000", plans.get(1).getBigDecimal("exdrawamount"));
    }
}
