/*
 * Batch interest bills from the intbatch fixture are unaudited and deleted. The tests read back
 * the interest bills the batch made, the batch itself, the accrual batch rows it marked, and the
 * links BFTrackerServiceHelper finds from loan bill 2001. Unaudit of batch 5002 is refused while
 * one of its interest bills has a payment bill.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/** Batch interest bills: unaudit (LoanIntBillBatchUnAuditService and its validator) and delete. */
class LoanIntBillBatchServiceTest extends InterestTestSupport {

    @BeforeEach
    void data() {
        load("intbatch");
    }

    @Test
    void unauditStepsBackAndDeletesTheInterestBillsItMadeAndClearsItsEntries() {
        assertTrue(run("cfm_intbill_batch_loan", "unaudit", 5001).isSuccess());
        // The three interest bills of batch 5001 are gone, so bill() returns null for each.
        assertNull(bill("cfm_interestbill", 3001));
        assertNull(bill("cfm_interestbill", 3002));
        assertNull(bill("cfm_interestbill", 3003));
        DynamicObject batch = bill("cfm_intbill_batch_loan", 5001);
        assertEquals("A", batch.getString("billstatus"));
        // Every batch row loses its interest bill id (0), its detail number and its status.
        for (DynamicObject entry : batch.getDynamicObjectCollection("entry")) {
            assertEquals(0L, entry.getLong("intbillid"));
            assertNull(entry.get("intdetailnum"));
            assertEquals("", entry.getString("status"));
        }
    }

    @Test
    void unauditReleasesOnlyTheAccrualBatchRowsItWrote() {
        run("cfm_intbill_batch_loan", "unaudit", 5001);
        DynamicObject preBatch = bill("ifm_intbill_batch_pre", 6001);
        DynamicObject own = preBatch.getDynamicObjectCollection("entry").get(0);
        DynamicObject other = preBatch.getDynamicObjectCollection("entry").get(1);
        // Row 0 was written by this batch and is released. Row 1 carries BIL-0009 from another
        // bill and keeps its interest mark.
        assertFalse(own.getBoolean("isinterest"));
        assertNull(own.get("intsetnum"));
        assertTrue(other.getBoolean("isinterest"));
        assertEquals("BIL-0009", other.getString("intsetnum"));
    }

    @Test
    void unauditIsRefusedWhileAnInterestBillHasAPaymentBill() {
        OperationResult result = run("cfm_intbill_batch_loan", "unaudit", 5002);
        assertFalse(result.isSuccess());
        // The refusal names payment bill PAY-0001, and both interest bill 3009 and the batch stay
        // in status C.
        assertTrue(messages(result).get(0).contains("PAY-0001"), messages(result).toString());
        assertEquals("C", bill("cfm_interestbill", 3009).getString("billstatus"));
        assertEquals("C", bill("cfm_intbill_batch_loan", 5002).getString("billstatus"));
    }

    @Test
    void deletingABatchBillRemovesTheLinkFromItsLoanBill() {
        // The batch is unaudited first so that it is back in status A before the delete.
        assertTrue(run("cfm_intbill_batch_loan", "unaudit", 5001).isSuccess());
        assertTrue(run("cfm_intbill_batch_loan", "delete", 5001).isSuccess());
        assertNull(bill("cfm_intbill_batch_loan", 5001));
        // Only the link to the batch loan bill is gone; the loan's link to the accrual batch
        // entity is kept.
        assertFalse(BFTrackerServiceHelper.findTargetBills("cfm_loanbill", new Long[]{2001L}).containsKey("cfm_intbill_batch_loan"));
        assertTrue(BFTrackerServiceHelper.findTargetBills("cfm_loanbill", new Long[]{2001L}).containsKey("cfm_intbill_batch_pre"));
    }

    @Test
    void deletingAnAccrualBatchBillRemovesItsLinkToo() {
        assertTrue(run("cfm_intbill_batch_pre", "delete", 5003).isSuccess());
        // After 5003 is deleted, the loan bill's only remaining target entity is the batch loan
        // bill, so the accrual batch link went with it.
        assertEquals(Collections.singleton("cfm_intbill_batch_loan"),
                BFTrackerServiceHelper.findTargetBills("cfm_loanbill", new Long[]{2001L}).keySet());
    }
}
