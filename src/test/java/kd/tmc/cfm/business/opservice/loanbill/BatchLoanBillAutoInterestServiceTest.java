/*
 * Tests for the autointerest operation on loan bill 2003. It is expected to pay the earliest open
 * interest plan through one cfm_intbill_batch_loan bill of biztype loan, in the status named by
 * interestbillstatus. setPlanRow edits one interest plan row and saves the loan before the
 * operation runs, which lets the tests mark plans as paid, change the actual amount, or switch a
 * plan to principal-with-interest. Further cases cover an invest loan run through
 * cim_invest_loanbill that pays from the lender account, and a syndicated loan whose interest is
 * split by bank share.
 */
package kd.tmc.cfm.business.opservice.loanbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.business.BizTestSupport;
import kd.tmc.fbp.common.util.DateUtils;

class BatchLoanBillAutoInterestServiceTest extends BizTestSupport {

    private static DynamicObject[] batchBills() {
        // Returns every stored batch bill of biztype loan. Comparing the count before and after a
        // run shows whether the run built a bill.
        return BusinessDataServiceHelper.load("cfm_intbill_batch_loan", "id", new QFilter[]{new QFilter("biztype", "=", "loan")});
    }

    private static void setPlanRow(int row, String field, Object value) {
        // Each call reloads loan 2003 and saves it straight away, so successive calls build on one
        // another's edits.
        DynamicObject loanBill = bill("cfm_loanbill", 2003L);
        loanBill.getDynamicObjectCollection("interest_entry").get(row).set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{loanBill});
    }

    @Test
    void autoInterestPaysEarliestOpenPlanThroughAnAuditedBatchBill() {
        load("loan");
        // Asking for the audit status should make the batch bill audited, status C.
        assertTrue(run("cfm_loanbill", "autointerest", 2003L, "interestbillstatus=audit").isSuccess());
        DynamicObject[] batchBills = batchBills();
        assertEquals(1, batchBills.length);
        assertEquals("C", batchBills[0].getString("billstatus"));
        DynamicObject entry = batchBills[0].getDynamicObjectCollection("entry").get(0);
        assertEquals(DateUtils.stringToDate("2026-01-01", "yyyy-MM-dd"), entry.getDate("startdate"));
        // The plan covers 2026-01-01 through 2026-03-31, which is 90 days counted inclusively (31
        // + 28 + 31).
        assertEquals(DateUtils.stringToDate("2026-03-31", "yyyy-MM-dd"), entry.getDate("payintdate"));
        // interest of the plan details, actual amount of the plan row
        assertEquals(0, new BigDecimal("3240.00").compareTo(entry.getBigDecimal("interestamt")));
        // 3240.00 over 90 days is 36.00 a day. With no edits to the plan row, the actual amount
        // equals the computed interest.
        assertEquals(0, new BigDecimal("3240.00").compareTo(entry.getBigDecimal("actualinstamt")));
        assertEquals(90, entry.getInt("intdays"));
        assertEquals(12L, entry.getLong("accountbank"));
        assertEquals("jx", entry.getString("inttype"));
    }

    @Test
    void investLoanGetsOneBatchBillPayingFromTheLenderAccount() {
        load("loan");
        // Lender account 11 is set on an invest loan, so the entry is expected to pay from account
        // 11 rather than the 12 used by the cfm loan above.
        change("cfm_loanbill", 2003L, "datasource", "invest", "loaneracctbank", bill("bd_accountbanks", 11L));
        // The invest loan runs the same id through the cim_invest_loanbill entity, and no status
        // option is passed.
        assertTrue(run("cim_invest_loanbill", "autointerest", 2003L).isSuccess());
        DynamicObject[] batchBills = batchBills();
        assertEquals(1, batchBills.length);
        assertEquals("invest", batchBills[0].getString("datasource"));
        DynamicObject entry = batchBills[0].getDynamicObjectCollection("entry").get(0);
        assertEquals(2003L, entry.getLong("loanbillid"));
        assertEquals(11L, entry.getLong("accountbank"));
    }

    @Test
    void paidPlansAreSkippedAndPrincipalWithInterestPlansGetNoBill() {
        load("loan");
        // Setting intstate "1" on row 1 marks that plan as paid, so the run skips it and takes row
        // 0.
        setPlanRow(1, "intstate", "1");
        setPlanRow(0, "interestcalamount", new BigDecimal("3300.00"));
        run("cfm_loanbill", "autointerest", 2003L, "interestbillstatus=submit");
        DynamicObject[] batchBills = batchBills();
        // Asking for the submit status gives billstatus B.
        assertEquals("B", batchBills[0].getString("billstatus"));
        DynamicObject entry = batchBills[0].getDynamicObjectCollection("entry").get(0);
        // interestamt stays the computed plan interest of 3276.00, which is 91 × 36.00.
        // actualinstamt takes the 3300.00 that was set on row 0.
        assertEquals(0, new BigDecimal("3276.00").compareTo(entry.getBigDecimal("interestamt")));
        assertEquals(0, new BigDecimal("3300.00").compareTo(entry.getBigDecimal("actualinstamt")));

        // Reloading the fixture undoes the edits above before the next case.
        load("loan");
        // With row 1 switched to principal-with-interest, the run must not add a batch bill, which
        // is checked by comparing counts.
        setPlanRow(1, "intway", "payprinandinte");
        DynamicObject[] before = batchBills();
        run("cfm_loanbill", "autointerest", 2003L);
        assertEquals(before.length, batchBills().length);
    }

    @Test
    void syndicateLoanSplitsInterestOverBankShares() {
        load("loan");
        change("cfm_loanbill", 2003L, "loantype", "sl");
        DynamicObject loanBill = bill("cfm_loanbill", 2003L);
        DynamicObjectCollection shares = loanBill.getDynamicObjectCollection("banksyndicate_entry");
        // Shares of 219000.00 and 146000.00 sum to 365000.00, so banks 31 and 32 hold 60% and 40%
        // of the loan.
        for (Object[] share : new Object[][]{{31L, "219000.00"}, {32L, "146000.00"}}) {
            DynamicObject row = shares.addNew();
            row.set("e_bank", bill("bd_finorginfo", (Long) share[0]));
            row.set("e_shareamount", new BigDecimal((String) share[1]));
        }
        SaveServiceHelper.save(new DynamicObject[]{loanBill});
        run("cfm_loanbill", "autointerest", 2003L);
        DynamicObjectCollection rows = batchBills()[0].getDynamicObjectCollection("slentryentity");
        assertEquals(2, rows.size());
        // The 3240.00 of interest splits as 3240 × 0.6 = 1944.00 for the first bank and 3240 × 0.4
        // = 1296.00 for the second.
        assertEquals(0, new BigDecimal("1944.00").compareTo(rows.get(0).getBigDecimal("s_repayinst")));
        assertEquals(0, new BigDecimal("1296.00").compareTo(rows.get(1).getBigDecimal("s_repayinst")));
    }
}
