/*
 * Tests for turning an opening loan bill into interest bills. After the init bill has ended, a
 * paid interest plan row is expected to appear as one audited, confirmed cfm_interestbill tied to
 * the loan. For a syndicated loan, the opening interest is expected to be spread over the banks in
 * proportion to their share amounts. Each test reads its results back from stored bills, so it
 * depends on the fixture that the support class loads.
 */
package kd.tmc.cfm.business.opservice.interestbill.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.business.opservice.initbill.InitBillTestSupport;

class InterestBillSaveInitHandlerTest extends InitBillTestSupport {

    @Test
    void paidInterestPlanBecomesAnAuditedConfirmedInterestBillOfTheLoan() {
        ended();
        DynamicObject interest = one("cfm_interestbill");
        // Status "C" is the audited state, and yetconfirm shows that no separate confirm step is
        // left for this bill.
        assertEquals("C", interest.getString("billstatus"));
        assertEquals("yetconfirm", interest.getString("confirmstatus"));
        assertTrue(interest.getBoolean("isinit"));
        assertTrue(interest.getString("billno").length() > 0);
        assertEquals(one("cfm_loanbill").getLong("id"), interest.getLong("sourcebillid"));
        assertEquals("payinterst", interest.getString("instbillctg"));
        assertEquals("2025-01-01", day(interest.getDate("startinstdate")));
        assertEquals("2025-03-20", day(interest.getDate("endinstdate")));
        // The business date is expected to be the day after the interest end date.
        assertEquals("2025-03-21", day(interest.getDate("bizdate")));
        assertAmount("7900", interest.getBigDecimal("actualinstamt"));
        assertEquals(201L, interest.getDynamicObject("instbankacct").getLong("id"));
        assertEquals("Q1", interest.getString("description"));
    }

    @Test
    void syndicatedOpeningInterestIsSplitOverTheBanksShares() {
        load("init");
        // Each row holds a bank id, a bank role and a share amount. The same rows fill both the
        // bill's syndicate entry and the plan row's bank role entry, so the two sides agree. The
        // shares total 1000000.00.
        Object[][] shares = {{101L, "MB", new BigDecimal("600000.00")}, {102L, "PB", new BigDecimal("400000.00")}};
        edit(bill -> {
            bill.set("loantype", "sl");
            for (Object[] share : shares) {
                DynamicObject bank = bill.getDynamicObjectCollection("banksyndicate_entry").addNew();
                bank.set("e_bank", bill("bd_finorginfo", (Long) share[0]));
                bank.set("e_bankrole", share[1]);
                bank.set("e_shareamount", share[2]);
            }
        }, row -> {
            for (Object[] share : shares) {
                DynamicObject bank = row.getDynamicObjectCollection("bankroleentry").addNew();
                bank.set("bank", bill("bd_finorginfo", (Long) share[0]));
                bank.set("bankrole", share[1]);
                bank.set("shareamount", share[2]);
            }
            // The 10125.00 on the first interest sub-row is split by share: 10125 × 600000 /
            // 1000000 = 6075 for bank 101, and 10125 × 400000 / 1000000 = 4050 for bank 102.
            row.getDynamicObjectCollection("interestsubentry").get(0).set("instamount", new BigDecimal("10125.00"));
        });
        // The bill is saved before endinit runs, and the interest bill is read only after both
        // operations have succeeded.
        ok(run(INIT_ENTITY, "save", INIT));
        ok(run(INIT_ENTITY, "endinit", INIT));
        DynamicObject interest = one("cfm_interestbill");
        assertEquals(one("cfm_loanbill").getString("billno"), interest.getString("loanbillno"));
        List<DynamicObject> split = interest.getDynamicObjectCollection("slentryentity");
        assertEquals(2, split.size());
        // The split rows keep the order of the shares, so index 0 is bank 101 and index 1 is bank
        // 102.
        assertEquals(101L, split.get(0).getLong("s_bank.id"));
        assertAmount("6075", split.get(0).getBigDecimal("s_repayinst"));
        assertEquals(102L, split.get(1).getLong("s_bank.id"));
        assertAmount("4050", split.get(1).getBigDecimal("s_repayinst"));
    }
}
