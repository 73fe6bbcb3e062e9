/*
 * Tests for unaudit of loan bills. Unauditing loan 2002 is expected to return it to status A,
 * clear its interest end date and delete interest bill 3001. Other loans, and loan 2002 once its
 * settleintmode is gdpljx, only step back in status and leave the interest bill audited.
 */
package kd.tmc.cfm.business.opservice.loanbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.business.BizTestSupport;

class LoanBillUnAuditByYkxServiceTest extends BizTestSupport {

    @Test
    void unauditOfPrepaidInterestLoanDeletesItsPrepaidInterestBill() {
        load("loan");
        assertTrue(run("cfm_loanbill", "unaudit", 2002L).isSuccess());
        DynamicObject loanBill = bill("cfm_loanbill", 2002L);
        assertEquals("A", loanBill.getString("billstatus"));
        assertNull(loanBill.getDate("endinstdate"));
        assertNull(bill("cfm_interestbill", 3001L));
    }

    @Test
    void unauditOfOtherLoansOnlyStepsBackTheStatus() {
        load("loan");
        assertTrue(run("cfm_loanbill", "submit", 2001L).isSuccess());
        run("cfm_loanbill", "audit", 2001L);
        // Interest bill 3001 is pointed at loan 2001 to show that unauditing 2001 leaves it in
        // place.
        change("cfm_interestbill", 3001L, "sourcebillid", 2001L);
        assertTrue(run("cfm_loanbill", "unaudit", 2001L).isSuccess());
        assertEquals("A", bill("cfm_loanbill", 2001L).getString("billstatus"));
        assertEquals("C", bill("cfm_interestbill", 3001L).getString("billstatus"));

        change("cfm_interestbill", 3001L, "sourcebillid", 2002L);
        // With settleintmode gdpljx, unauditing 2002 keeps interest bill 3001 even though the bill
        // points at 2002.
        change("cfm_loanbill", 2002L, "settleintmode", "gdpljx");
        assertTrue(run("cfm_loanbill", "unaudit", 2002L).isSuccess());
        assertEquals("C", bill("cfm_interestbill", 3001L).getString("billstatus"));
    }
}
