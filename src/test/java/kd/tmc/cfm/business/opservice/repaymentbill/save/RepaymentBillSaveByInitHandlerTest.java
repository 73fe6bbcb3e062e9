/*
 * Tests what ending an initial bill creates from a paid repayment plan. The expected result is an
 * audited, confirmed repayment bill that is linked to the generated loan. When the plan row pays
 * interest, an interest bill is also expected for the matching interest plan. When the bill is
 * imported and carries a credit limit, a credit-use record is expected that returns the repaid
 * principal. Each test edits the "init" fixture, runs save and then endinit on `INIT_ENTITY`, and
 * reads the generated bills back.
 */
package kd.tmc.cfm.business.opservice.repaymentbill.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.cfm.business.opservice.initbill.InitBillTestSupport;

class RepaymentBillSaveByInitHandlerTest extends InitBillTestSupport {

    @Test
    void paidRepaymentPlanBecomesAnAuditedConfirmedRepaymentOfTheLoan() {
        // `ended()` comes from the support class. The assertions below expect a repayment dated
        // 2025-06-30 for 400000, linked to the one loan bill.
        ended();
        DynamicObject repayment = one("cfm_repaymentbill");
        assertEquals("C", repayment.getString("billstatus"));
        assertEquals("yetconfirm", repayment.getString("confirmstatus"));
        assertTrue(repayment.getBoolean("isinit"));
        // Only checks that a bill number was assigned, not its format.
        assertTrue(repayment.getString("billno").length() > 0);
        assertEquals("2025-06-30", day(repayment.getDate("bizdate")));
        assertAmount("400000", repayment.getBigDecimal("amount"));
        assertAmount("400000", repayment.getBigDecimal("totalamt"));
        DynamicObject row = repayment.getDynamicObjectCollection("loans").get(0);
        assertEquals(one("cfm_loanbill").getLong("id"), row.getDynamicObject("e_loanbill").getLong("id"));
        assertAmount("400000", row.getBigDecimal("e_repayamount"));
    }

    @Test
    void repaymentPayingInterestGetsAPrincipalAndInterestBillOfItsPlan() {
        load("init");
        // Marks the first paid repayment row as also paying 10100 interest. It adds a matching
        // paid principal-and-interest plan row on the same date, so that ending the bill has an
        // interest plan to turn into an interest bill.
        editRow(row -> {
            DynamicObject paid = row.getDynamicObjectCollection("repaysubentry").get(0);
            paid.set("ispayinst", true);
            paid.set("actintamt", new BigDecimal("10100"));
            DynamicObjectCollection plans = row.getDynamicObjectCollection("interestsubentry");
            DynamicObject plan = plans.addNew();
            plan.set("instctg", "payprinandinte");
            plan.set("instdate", date("2025-06-30"));
            plan.set("instamount", new BigDecimal("10100"));
            plan.set("inststate", "payed");
            row.set("endpreinstdate", date("2025-09-30"));
            row.set("preinterestamount", new BigDecimal("5520"));
        });
        ok(run(INIT_ENTITY, "save", INIT));
        ok(run(INIT_ENTITY, "endinit", INIT));
        DynamicObject repayment = one("cfm_repaymentbill");
        // The total of 410100 is the 400000 principal plus the 10100 interest paid on the same
        // row.
        assertAmount("410100", repayment.getBigDecimal("totalamt"));
        assertTrue(repayment.getDynamicObjectCollection("loans").get(0).getBoolean("e_ispayinst"));
        assertAmount("10100", repayment.getDynamicObjectCollection("loans").get(0).getBigDecimal("e_convertactintamt"));
        // The interest bill is found by its category, because the search must pick it out of the
        // other interest bills that also exist.
        DynamicObject interest = all("cfm_interestbill").stream()
                .filter(bill -> "payprinandinte".equals(bill.getString("instbillctg"))).findFirst().get();
        assertEquals(repayment.getLong("id"), interest.getLong("repaymentid"));
        assertEquals("C", interest.getString("billstatus"));
        assertAmount("10100", interest.getBigDecimal("actualinstamt"));
        // The interest period runs from 2025-03-21 and ends on 2025-06-29, one day before the
        // plan's 2025-06-30 interest date.
        assertEquals("2025-03-21", day(interest.getDate("startinstdate")));
        assertEquals("2025-06-29", day(interest.getDate("endinstdate")));
        // Two interest bills are expected, so one more exists besides the principal-and-interest
        // bill found above.
        assertEquals(2, all("cfm_interestbill").size());
    }

    @Test
    void creditOfTheLoanIsConfirmedAndItsRepaidPrincipalGivenBack() {
        load("init");
        // The first lambda edits the bill header and the second edits its row. Both the import
        // flag and credit limit 301 are set, so that the loan occupies that credit.
        edit(bill -> bill.set("isimport", true), row -> row.set("creditlimit", bill("cfm_creditlimit", 301)));
        ok(run(INIT_ENTITY, "save", INIT));
        ok(run(INIT_ENTITY, "endinit", INIT));
        DynamicObject use = one("cfm_credituse");
        assertEquals(one("cfm_loanbill").getLong("id"), use.getLong("sourcebillid"));
        assertEquals("C", use.getString("billstatus"));
        // The return amount equals the full 400000 principal repaid, and the return row points at
        // the generated repayment bill.
        assertAmount("400000", use.getBigDecimal("returnamt"));
        assertEquals(one("cfm_repaymentbill").getLong("id"),
                use.getDynamicObjectCollection("return_entry").get(0).getLong("r_bizbillid"));
        // Available credit is checked after the 400000 return, so the figure depends on the
        // limit's fixture amounts.
        assertAmount("4400000", bill("cfm_creditlimit", 301).getBigDecimal("availamt"));
    }
}
