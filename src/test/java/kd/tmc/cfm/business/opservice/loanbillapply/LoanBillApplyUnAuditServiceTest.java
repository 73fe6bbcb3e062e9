/*
 * Checks the unaudit operation on loan application 5001 and its effect on loan bill 2003. In the
 * first test, the application has already applied its change to the loan bill through the
 * updateLoanBill business service. Unaudit must then set the bill's expiry back to 2027-01-01, and
 * return the application to bizstatus "1" and billstatus "A".
 */
package kd.tmc.cfm.business.opservice.loanbillapply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.cfm.business.BizTestSupport;
import kd.tmc.fbp.common.util.DateUtils;

class LoanBillApplyUnAuditServiceTest extends BizTestSupport {

    @Test
    void unauditOfHandlingBillRestoresLoanBillFromItsSnapshot() {
        load("loan");
        // The cast to Object passes the array as a single argument instead of spreading it over
        // the varargs.
        DispatchServiceHelper.invokeBizService("tmc", "cfm", "LoanBillApplyService", "updateLoanBill",
                (Object) new DynamicObject[]{bill("cfm_apply_loanbill", 5001L)});
        assertTrue(run("cfm_apply_loanbill", "unaudit", 5001L).isSuccess());
        assertEquals("1", bill("cfm_apply_loanbill", 5001L).getString("bizstatus"));
        assertEquals("A", bill("cfm_apply_loanbill", 5001L).getString("billstatus"));
        assertEquals(DateUtils.stringToDate("2027-01-01", "yyyy-MM-dd"), bill("cfm_loanbill", 2003L).getDate("expiredate"));
    }

    @Test
    void unconfirmedSettleCenterHandlingOnlyStepsBackItsStatuses() {
        load("loan");
        // Here there is a settlecenter creditor and no updateLoanBill call. Unaudit only moves
        // bizstatus to "3" and settlestatus to submit, and the loan bill's expiry stays at
        // 2027-01-01.
        change("cfm_apply_loanbill", 5001L, "creditortype", "settlecenter");
        assertTrue(run("cfm_apply_loanbill", "unaudit", 5001L).isSuccess());
        assertEquals("3", bill("cfm_apply_loanbill", 5001L).getString("bizstatus"));
        assertEquals("submit", bill("cfm_apply_loanbill", 5001L).getString("settlestatus"));
        assertEquals(DateUtils.stringToDate("2027-01-01", "yyyy-MM-dd"), bill("cfm_loanbill", 2003L).getDate("expiredate"));
    }
}
