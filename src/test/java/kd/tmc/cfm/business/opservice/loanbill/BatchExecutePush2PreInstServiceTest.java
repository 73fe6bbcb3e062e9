/*
 * Tests for the batch interest accrual operation batchpush2preinst on loan bills. Each run gets a
 * cut-off date through the calIntEndate_unittest option and a target bill status through
 * preinstbillstatus. The tests then load every cfm_intbill_batch_pre bill of biztype preint. They
 * check the accrual period, day count and amount, and that accrual resumes the day after the
 * loan's last accrual date. They also check that a loan already on an unaudited batch bill gets no
 * second bill, that a cut-off before interest starts builds nothing, and that an ifm loan's bill
 * carries the ifm number prefix and its settle center.
 */
package kd.tmc.cfm.business.opservice.loanbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cfm.business.BizTestSupport;
import kd.tmc.fbp.common.util.DateUtils;

class BatchExecutePush2PreInstServiceTest extends BizTestSupport {

    private static DynamicObject[] batchBills() {
        // Returns every stored batch bill of biztype preint. The tests count these bills to tell
        // whether a run built a new one.
        return BusinessDataServiceHelper.load("cfm_intbill_batch_pre", "id", new QFilter[]{new QFilter("biztype", "=", "preint")});
    }

    @Test
    void batchAccrualCreatesAuditedBatchBillWithInterestToTheCutOff() {
        load("loan");
        // Interest runs from 2026-01-01 through the cut-off 2026-01-31, and the batch bill's
        // preintdate is the day after that, 2026-02-01.
        assertTrue(run("cfm_loanbill", "batchpush2preinst", 2003L, "preinstbillstatus=audit", "calIntEndate_unittest=2026-01-31").isSuccess());
        DynamicObject[] batchBills = batchBills();
        assertEquals(1, batchBills.length);
        DynamicObject batchBill = batchBills[0];
        assertEquals("C", batchBill.getString("billstatus"));
        assertEquals("cfm", batchBill.getString("datasource"));
        assertEquals(DateUtils.stringToDate("2026-02-01", "yyyy-MM-dd"), batchBill.getDate("preintdate"));
        DynamicObject entry = batchBill.getDynamicObjectCollection("entry").get(0);
        assertEquals(2003L, entry.getLong("loanbillid"));
        assertEquals(DateUtils.stringToDate("2026-01-01", "yyyy-MM-dd"), entry.getDate("startdate"));
        // 365000 * 3.65% * 31 / 365
        assertEquals(0, new BigDecimal("1131.50").compareTo(entry.getBigDecimal("interestamt")));
        // 31 is the count of days from 2026-01-01 through 2026-01-31, both ends included.
        assertEquals(31, entry.getInt("intdays"));
        assertEquals("HT-0001", entry.getString("loancontractbillno"));
        assertEquals("C-2026-1", entry.getString("contractnum"));
    }

    @Test
    void accrualResumesAfterLastAccrualAndSkipsLoansWithBatchInProgress() {
        load("loan");
        // Setting the last accrual date to 2026-01-15 moves the start of the next accrual to
        // 2026-01-16.
        change("cfm_loanbill", 2003L, "endpreinstdate", DateUtils.stringToDate("2026-01-15", "yyyy-MM-dd"));
        // Asking for the save status leaves the batch bill unaudited, status A, which the second
        // run below relies on.
        run("cfm_loanbill", "batchpush2preinst", 2003L, "preinstbillstatus=save", "calIntEndate_unittest=2026-01-31");
        DynamicObject[] batchBills = batchBills();
        assertEquals(1, batchBills.length);
        assertEquals("A", batchBills[0].getString("billstatus"));
        DynamicObject entry = batchBills[0].getDynamicObjectCollection("entry").get(0);
        assertEquals(DateUtils.stringToDate("2026-01-16", "yyyy-MM-dd"), entry.getDate("startdate"));
        // The 16 days from 2026-01-16 through 2026-01-31 at 36.50 a day (365000 × 3.65% / 365)
        // give 584.00.
        assertEquals(0, new BigDecimal("584.00").compareTo(entry.getBigDecimal("interestamt")));

        // A later cut-off builds no second bill, because the loan is still on the unaudited batch
        // bill from the first run.
        run("cfm_loanbill", "batchpush2preinst", 2003L, "preinstbillstatus=save", "calIntEndate_unittest=2026-02-28");
        assertEquals(1, batchBills().length);
    }

    @Test
    void cutOffBeforeInterestStartBuildsNoBatchBill() {
        load("loan");
        // A cut-off before the 2026-01-01 interest start still reports success but builds no batch
        // bill.
        assertTrue(run("cfm_loanbill", "batchpush2preinst", 2003L, "calIntEndate_unittest=2025-12-31").isSuccess());
        assertEquals(0, batchBills().length);
    }

    @Test
    void cfmLoanAfterAnIfmLoanGetsItsBatchBillInTheCfmEntity() {
        load("loan");
        // Loan 2002 is turned into an ifm loan with settle center org 1, so one call covers an ifm
        // loan followed by a cfm loan.
        change("cfm_loanbill", 2002L, "datasource", "ifm", "settlecenter", bill("bos_org", 1L));
        OperateOption option = OperateOption.create();
        option.setVariableValue("preinstbillstatus", "save");
        option.setVariableValue("calIntEndate_unittest", "2026-01-31");
        // Both loans go through a single operation call, ids 2002 and then 2003, with the options
        // set directly on the OperateOption.
        assertTrue(OperationServiceHelper.executeOperate("batchpush2preinst", "cfm_loanbill", new Object[]{2002L, 2003L}, option).isSuccess());
        DynamicObject[] batchBills = batchBills();
        assertEquals(2, batchBills.length);
        for (DynamicObject batchBill : batchBills) {
            // the bill number comes from the code rule of the entity the bill was built in
            if (batchBill.getDynamicObjectCollection("entry").get(0).getLong("loanbillid") == 2002L) {
                assertTrue(batchBill.getString("billno").startsWith("IFM_INTBILL_BATCH_PRE-"), batchBill.getString("billno"));
                assertEquals(1L, batchBill.getDynamicObject("settlecenter").getLong("id"));
            } else {
                assertTrue(batchBill.getString("billno").startsWith("CFM_INTBILL_BATCH_PRE-"), batchBill.getString("billno"));
                assertNull(batchBill.get("settlecenter"));
            }
        }
    }
}
