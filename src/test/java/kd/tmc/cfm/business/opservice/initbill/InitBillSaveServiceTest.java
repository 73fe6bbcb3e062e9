package kd.tmc.cfm.business.opservice.initbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

class InitBillSaveServiceTest extends InitBillTestSupport {

    @Test
    void saveTotalsPaidPlansDerivesAccrualRangeAndTakesOrgAsRegistOrgAndDebtor() {
        saved();
        DynamicObject init = init();
        DynamicObject row = loanRow();
        assertAmount("400000", row.getBigDecimal("repayamount"));
        assertEquals("2025-06-30", day(row.getDate("repaydate")));
        assertAmount("7900", row.getBigDecimal("payinterestamount"));
        assertEquals("2025-03-20", day(row.getDate("endinstdate")));
        DynamicObject plan = row.getDynamicObjectCollection("interestsubentry").get(0);
        assertEquals("2025-01-01", day(plan.getDate("inststartdate")));
        assertEquals("2025-03-20", day(plan.getDate("instenddate")));
        assertEquals(1L, init.getDynamicObject("registorg").getLong("id"));
        assertEquals("Org One", init.getString("textdebtor"));
        assertAmount("0", row.getDynamicObjectCollection("repaysubentry").get(1).getBigDecimal("actintamt"));
    }

    @Test
    void interestPlansAreSortedByDateWithPrincipalAndInterestFirstAndDoNotMoveTheAccrualStart() {
        load("init");
        editRow(row -> {
            DynamicObjectCollection plans = row.getDynamicObjectCollection("interestsubentry");
            plans.get(0).set("instdate", date("2025-06-30"));
            DynamicObject principal = plans.addNew();
            principal.set("instctg", "payprinandinte");
            principal.set("instdate", date("2025-06-30"));
            principal.set("instamount", new BigDecimal("10100"));
            principal.set("inststate", "payed");
            DynamicObject first = plans.addNew();
            first.set("instctg", "payinterst");
            first.set("instdate", date("2025-03-21"));
            first.set("instamount", new BigDecimal("7900"));
            first.set("inststate", "payed");
        });
        ok(run(INIT_ENTITY, "save", INIT));
        List<DynamicObject> plans = loanRow().getDynamicObjectCollection("interestsubentry");
        assertEquals("payinterst 2025-03-21 2025-01-01 2025-03-20", describe(plans.get(0)));
        assertEquals("payprinandinte 2025-06-30 2025-03-21 2025-06-29", describe(plans.get(1)));
        assertEquals("payinterst 2025-06-30 2025-03-21 2025-06-29", describe(plans.get(2)));
        assertAmount("25900", loanRow().getBigDecimal("payinterestamount"));
    }

    @Test
    void loanRowWithoutRepayPlanGetsOneFromItsRepaidPrincipal() {
        load("init");
        editRow(row -> {
            row.getDynamicObjectCollection("repaysubentry").clear();
            row.set("repayamount", new BigDecimal("400000"));
            row.set("repaydate", date("2025-06-30"));
        });
        ok(run(INIT_ENTITY, "save", INIT));
        List<DynamicObject> plans = loanRow().getDynamicObjectCollection("repaysubentry");
        assertEquals(2, plans.size());
        assertEquals("2025-06-30", day(plans.get(0).getDate("exrepaymentdate")));
        assertAmount("400000", plans.get(0).getBigDecimal("exdrawamount"));
        assertEquals("payed", plans.get(0).getString("repaystate"));
        assertEquals("2026-01-01", day(plans.get(1).getDate("exrepaymentdate")));
        assertAmount("600000", plans.get(1).getBigDecimal("exdrawamount"));
        assertNotEquals("payed", plans.get(1).getString("repaystate"));
    }

    @Test
    void importedOutOfGroupLoanRowOccupiesItsCreditLimitInAdvance() {
        load("init");
        edit(bill -> bill.set("isimport", true), row -> row.set("creditlimit", bill("cfm_creditlimit", 301)));
        ok(run(INIT_ENTITY, "save", INIT));
        DynamicObject use = one("cfm_credituse");
        assertEquals(loanRow().getLong("loanbillid"), use.getLong("sourcebillid"));
        assertEquals("cfm_loanbill", use.getString("sourcetype"));
        assertEquals("A", use.getString("billstatus"));
        assertAmount("1000000", use.getBigDecimal("useamt"));
        assertAmount("4000000", bill("cfm_creditlimit", 301).getBigDecimal("availamt"));
    }

    @Test
    void floatRateBillTakesContractAndLoanRatesFromTheReferenceRatePlusSpread() {
        load("init");
        toFloatRate();
        ok(run(INIT_ENTITY, "save", INIT));
        assertAmount("3.65", init().getBigDecimal("interestrate"));
        assertAmount("3.65", loanRow().getBigDecimal("loanrate"));
    }

    private static String describe(DynamicObject plan) {
        return plan.getString("instctg") + " " + day(plan.getDate("instdate")) + " " + day(plan.getDate("inststartdate"))
                + " " + day(plan.getDate("instenddate"));
    }
}
