/*
 * Runs the correct operation on accrual bill ACCRUAL, whose open amount is 3100 in the
 * "preinterest" data. It checks the open amount, the write-off status and the correction record
 * the operation adds. The confirmtype parameter chooses a supplementary accrual (supint) or a
 * write-off (writeoffint). The param_preintbillids parameter maps the accrual id to an amount in
 * the form {id:amount}. The correction record is found by its writeoffpreintbillid, which points
 * back at ACCRUAL.
 */
package kd.tmc.cfm.business.opservice.preinterestbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.cfm.business.opservice.interestbill.InterestTestSupport;

class PreInstBillCorrectServiceTest extends InterestTestSupport {

    private static final long ACCRUAL = 4000000003L;

    @BeforeEach
    void data() {
        load("preinterest");
    }

    @Test
    void supplementaryAccrualRaisesTheOpenAmountAndRecordsALinkedConfirmedBill() {
        assertTrue(run("cfm_preinterestbill", "correct", ACCRUAL, "confirmtype=supint",
                "param_preintbillids={" + ACCRUAL + ":100}").isSuccess());
        // The open 3100 plus the supplementary 100 gives 3200.
        assertAmount("3200", bill("cfm_preinterestbill", ACCRUAL).getBigDecimal("nowriteoffamt"));
        DynamicObject record = correction();
        assertEquals("supint", record.getString("operatetype"));
        assertAmount("100", record.getBigDecimal("supintamt"));
        assertEquals("C", record.getString("billstatus"));
        assertEquals("yetconfirm", record.getString("confirmstatus"));
        // The tracker lists exactly one target bill of type cfm_preinterestbill for ACCRUAL.
        Map<String, ? extends Set<Long>> targets = BFTrackerServiceHelper.findTargetBills("cfm_preinterestbill", new Long[]{ACCRUAL});
        assertEquals(1, targets.get("cfm_preinterestbill").size());
        // The correction record's id is also entered on fbp_voucherwhitelist.
        assertTrue(QueryServiceHelper.exists("fbp_voucherwhitelist", new QFilter("billid", "=", record.getLong("id")).toArray()));
    }

    @Test
    void partialWriteOffLowersTheOpenAmount() {
        run("cfm_preinterestbill", "correct", ACCRUAL, "confirmtype=writeoffint", "param_preintbillids={" + ACCRUAL + ":1000}");
        DynamicObject accrual = bill("cfm_preinterestbill", ACCRUAL);
        // 3100 less the 1000 written off leaves 2100. The accrual is only partly written off,
        // while the record itself is marked writeoff.
        assertAmount("2100", accrual.getBigDecimal("nowriteoffamt"));
        assertEquals("partwriteoff", accrual.getString("writeoffstatus"));
        DynamicObject record = correction();
        assertEquals("writeoffint", record.getString("operatetype"));
        assertAmount("1000", record.getBigDecimal("writeoffamt"));
        assertEquals("writeoff", record.getString("writeoffstatus"));
    }

    @Test
    void writingOffTheWholeOpenAmountClosesTheAccrual() {
        // 3100 is the whole open amount, so the accrual's status becomes writeoff.
        run("cfm_preinterestbill", "correct", ACCRUAL, "confirmtype=writeoffint", "param_preintbillids={" + ACCRUAL + ":3100}");
        assertEquals("writeoff", bill("cfm_preinterestbill", ACCRUAL).getString("writeoffstatus"));
    }

    @Test
    void correctionWithoutAmountsChangesNothing() {
        // Without param_preintbillids, the open amount stays at 3100 and no correction record is
        // created.
        assertTrue(run("cfm_preinterestbill", "correct", ACCRUAL, "confirmtype=supint").isSuccess());
        assertAmount("3100", bill("cfm_preinterestbill", ACCRUAL).getBigDecimal("nowriteoffamt"));
        assertEquals(null, QueryServiceHelper.queryOne("cfm_preinterestbill", "id",
                new QFilter("writeoffpreintbillid", "=", ACCRUAL).toArray()));
    }

    /**
     * Loads the full correction record. queryOne gives null when no record exists, as the last
     * test shows, so call this only after a correction that carried an amount.
     */
    private static DynamicObject correction() {
        DynamicObject row = QueryServiceHelper.queryOne("cfm_preinterestbill", "id",
                new QFilter("writeoffpreintbillid", "=", ACCRUAL).toArray());
        return bill("cfm_preinterestbill", row.getLong("id"));
    }
}
