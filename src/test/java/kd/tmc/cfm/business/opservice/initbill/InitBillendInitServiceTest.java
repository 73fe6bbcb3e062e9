/*
 * End-initialization of bill 5001 from the init fixture is checked by reading back what it stores.
 * ended() saves and end-initializes the bill, and the first test then reads the init bill, the one
 * loan contract and the one loan bill. The extension case edits the stored bill before its own
 * save and endinit, so both of those runs see the extension fields.
 */
package kd.tmc.cfm.business.opservice.initbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class InitBillendInitServiceTest extends InitBillTestSupport {

    @Test
    void endInitMarksTheBillInitedAndBuildsAConfirmedContractWithItsTotals() {
        ended();
        assertEquals("inited", init().getString("initstatus"));
        assertEquals("C", init().getString("billstatus"));
        DynamicObject contract = one("cfm_loancontractbill");
        assertEquals("C", contract.getString("billstatus"));
        assertEquals("yetconfirm", contract.getString("confirmstatus"));
        assertEquals("executing", contract.getString("contractstatus"));
        assertTrue(contract.getBoolean("isinit"));
        assertEquals(INIT, contract.getLong("initid"));
        assertEquals("HT-0001", contract.getString("contractno"));
        // The contract totals follow the loan row: all 1 000 000 drawn leaves 0 undrawn, and 400
        // 000 repaid leaves 1 000 000 − 400 000 = 600 000 owed.
        assertAmount("1000000", contract.getBigDecimal("drawamount"));
        assertAmount("0", contract.getBigDecimal("notdrawamount"));
        assertAmount("400000", contract.getBigDecimal("repayamount"));
        assertAmount("600000", contract.getBigDecimal("notrepayamount"));
        assertAmount("7900", contract.getBigDecimal("payinterestamount"));
        // The loan bill's source is this contract's id, which ties together the two rows that
        // one() found.
        assertEquals(contract.getLong("id"), one("cfm_loanbill").getLong("sourcebillid"));
    }

    @Test
    void extendedInitBillGetsAnAuditedExtensionBillOnItsContract() {
        load("init");
        // edit works on the stored bill, so load must come first, and the changes are stored
        // before save so that the save runs over them.
        edit(bill -> {
            bill.set("isextend", true);
            bill.set("protocolno", "EXT-1");
            bill.set("renewaldate", date("2025-12-01"));
            bill.set("renewalexpiredate", date("2026-07-01"));
            bill.set("renewalinteresttype", "fixed");
            bill.set("renewalinterestrate", new BigDecimal("4.0"));
        }, row -> {
            row.set("isloanextend", true);
            row.set("loanexpiredate", date("2026-07-01"));
        });
        ok(run(INIT_ENTITY, "save", INIT));
        ok(run(INIT_ENTITY, "endinit", INIT));
        DynamicObject contract = one("cfm_loancontractbill");
        assertEquals("audit", contract.getString("extendstatus"));
        assertEquals("2026-07-01", day(contract.getDate("renewalexpiredate")));
        DynamicObject extension = one("cfm_contractextendbill");
        assertEquals("C", extension.getString("billstatus"));
        assertEquals(contract.getLong("id"), extension.getLong("sourcebillid"));
        assertEquals("2026-07-01", day(one("cfm_loanbill").getDate("renewalexpiredate")));
    }
}
