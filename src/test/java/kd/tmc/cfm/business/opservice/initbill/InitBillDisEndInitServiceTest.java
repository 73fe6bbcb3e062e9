/*
 * Runs endinit on init bill INIT and then disendinit. The tests check that the reversal deletes
 * what endinit generated, reopens the bill to "initing" and "A", and removes the credit uses and
 * extension bill it made. The first test also runs endinit again, so each GENERATED entity must
 * come back exactly once.
 */
package kd.tmc.cfm.business.opservice.initbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class InitBillDisEndInitServiceTest extends InitBillTestSupport {

    private static final String[] GENERATED = {"cfm_loancontractbill", "cfm_loanbill", "cfm_repaymentbill",
            "cfm_interestbill", "cfm_preinterestbill"};

    @Test
    void reversalRemovesEveryGeneratedBillAndReopensTheInitBill() {
        ended();
        ok(run(INIT_ENTITY, "disendinit", INIT));
        assertEquals("initing", init().getString("initstatus"));
        assertEquals("A", init().getString("billstatus"));
        for (String entity : GENERATED) {
            assertEquals(0, all(entity).size(), entity);
        }
        ok(run(INIT_ENTITY, "endinit", INIT));
        for (String entity : GENERATED) {
            assertEquals(1, all(entity).size(), entity);
        }
    }

    @Test
    void reversalTakesBackReturnedCreditAndFreesTheLimit() {
        load("init");
        // The bill is imported with credit limit 301 on the loan row, so endinit occupies the
        // limit. The reversal must delete every credit use and leave availamt at 5,000,000.
        edit(bill -> bill.set("isimport", true), row -> row.set("creditlimit", bill("cfm_creditlimit", 301)));
        ok(run(INIT_ENTITY, "save", INIT));
        ok(run(INIT_ENTITY, "endinit", INIT));
        ok(run(INIT_ENTITY, "disendinit", INIT));
        assertEquals(0, all("cfm_credituse").size());
        assertAmount("5000000", bill("cfm_creditlimit", 301).getBigDecimal("availamt"));
    }

    @Test
    void reversalAlsoRemovesTheExtensionBill() {
        load("init");
        // Turning on isextend with renewal dates and a fixed interest type makes endinit create
        // one cfm_contractextendbill, which the reversal must delete.
        edit(bill -> {
            bill.set("isextend", true);
            bill.set("renewaldate", date("2025-12-01"));
            bill.set("renewalexpiredate", date("2026-07-01"));
            bill.set("renewalinteresttype", "fixed");
        }, row -> { });
        ok(run(INIT_ENTITY, "save", INIT));
        ok(run(INIT_ENTITY, "endinit", INIT));
        assertEquals(1, all("cfm_contractextendbill").size());
        ok(run(INIT_ENTITY, "disendinit", INIT));
        assertEquals(0, all("cfm_contractextendbill").size());
    }
}
