/*
 * Saves init bill INIT of the "init" set and checks what save derives. That covers totals and
 * dates of paid plans, accrual ranges of interest plans, plans built from repaid principal, credit
 * held for imported bills, syndicated bank shares and float rates. Each test changes the bill
 * through edit or editRow before save and reads it back through init and loanRow, so the
 * assertions see the stored result.
 */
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
        // Save sums the paid plans into repayamount 400,000 with a last repaydate of 2025-06-30,
        // and sums paid interest to 7,900. The interest plan accrues from 2025-01-01 to
        // 2025-03-20, and that end also becomes endinstdate. Org 1 becomes the registering org and
        // its name "Org One" becomes the debtor text. The second repay plan's actintamt is 0.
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
        // There are three interest plans: the existing one moved to 2025-06-30, a 10,100
        // principal-and-interest row on the same date, and a 7,900 row on 2025-03-21. Save sorts
        // them by date and puts payprinandinte before payinterst on the same date. Both 2025-06-30
        // rows accrue from 2025-03-21 to 2025-06-29, and paid interest totals 7,900 + 10,100 +
        // 7,900 = 25,900.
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
        // With the repay plan cleared, 400,000 repaid by 2025-06-30 yields a paid plan for that
        // amount and an unpaid plan for the remaining 600,000 on 2026-01-01.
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
        // The imported row on limit 301 gets one credit use. It is keyed by the row's loanbillid
        // with type cfm_loanbill, has status "A" and holds the full 1,000,000, which takes
        // availamt from 5,000,000 to 4,000,000.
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
    void importedSyndicatedBillOccupiesItsBankCreditLimitsOnceWhateverTheNumberOfLoanRows() {
        load("init");
        // The loan is made syndicated ("sl"), with lead bank 101 holding 600,000 on limit 301 and
        // participant 102 holding 400,000 with no limit. It is then split into loan rows of
        // 600,000 and 400,000, each shared 60/40 between the two banks.
        edit(bill -> {
            bill.set("isimport", true);
            bill.set("loantype", "sl");
            DynamicObject lead = bill.getDynamicObjectCollection("banksyndicate_entry").addNew();
            lead.set("e_bank", bill("bd_finorginfo", 101));
            lead.set("e_bankrole", "MB");
            lead.set("e_shareamount", new BigDecimal("600000"));
            lead.set("e_creditlimit", bill("cfm_creditlimit", 301));
            DynamicObject participant = bill.getDynamicObjectCollection("banksyndicate_entry").addNew();
            participant.set("e_bank", bill("bd_finorginfo", 102));
            participant.set("e_bankrole", "PB");
            participant.set("e_shareamount", new BigDecimal("400000"));
            DynamicObject second = bill.getDynamicObjectCollection("loanentry").addNew();
            second.set("seq", 2);
            second.set("drawamount", new BigDecimal("400000"));
            second.set("loaddate", date("2025-02-01"));
            second.set("startinstdate", date("2025-02-01"));
            second.set("expiredate", date("2026-01-01"));
            second.set("loanrate", new BigDecimal("3.65"));
            second.set("loadacctbank", bill("bd_accountbanks", 201));
            second.set("loan_repaymentway", "dqhblsbq");
            second.set("loan_settleintmode", "lsbq");
            second.set("loanintcalmethod", "onecallint");
            second.set("loan_basis", "act_365");
            shares(second, "240000", "160000");
        }, row -> {
            row.set("drawamount", new BigDecimal("600000"));
            shares(row, "360000", "240000");
            // The second repay plan of the first row is cut to 200,000 to follow the row's lower
            // draw of 600,000.
            row.getDynamicObjectCollection("repaysubentry").get(1).set("exdrawamount", new BigDecimal("200000"));
        });
        ok(run(INIT_ENTITY, "save", INIT));
        // Exactly one use is expected. It sits on the contract rather than on a loan row and
        // covers the lead bank's 600,000, so availamt of 301 falls to 4,400,000 even though there
        // are two loan rows.
        DynamicObject use = one("cfm_credituse");
        assertEquals(init().getLong("loancontractid"), use.getLong("sourcebillid"));
        assertEquals("cfm_loancontractbill", use.getString("sourcetype"));
        assertAmount("600000", use.getBigDecimal("useamt"));
        assertAmount("4400000", bill("cfm_creditlimit", 301).getBigDecimal("availamt"));
    }

    @Test
    void leadBankThatAlsoParticipatesKeepsBothItsShareRows() {
        load("init");
        edit(bill -> {
            bill.set("loantype", "sl");
            // Bank 101 appears twice, as MB for 600,000 and PB for 400,000, on both the contract
            // and the loan row. Save must keep the two share rows apart, with the PB row second.
            Object[][] roles = {{"MB", "600000"}, {"PB", "400000"}};
            for (Object[] role : roles) {
                DynamicObject contractRow = bill.getDynamicObjectCollection("banksyndicate_entry").addNew();
                contractRow.set("e_bank", bill("bd_finorginfo", 101));
                contractRow.set("e_bankrole", role[0]);
                contractRow.set("e_shareamount", new BigDecimal((String) role[1]));
                DynamicObject loanRow = bill.getDynamicObjectCollection("loanentry").get(0)
                        .getDynamicObjectCollection("bankroleentry").addNew();
                loanRow.set("bank", bill("bd_finorginfo", 101));
                loanRow.set("bankrole", role[0]);
                loanRow.set("shareamount", new BigDecimal((String) role[1]));
            }
        }, row -> { });
        ok(run(INIT_ENTITY, "save", INIT));
        List<DynamicObject> shares = loanRow().getDynamicObjectCollection("bankroleentry");
        assertEquals(2, shares.size());
        assertEquals("PB", shares.get(1).getString("bankrole"));
        assertAmount("400000", shares.get(1).getBigDecimal("shareamount"));
    }

    @Test
    void floatRateBillTakesContractAndLoanRatesFromTheReferenceRatePlusSpread() {
        load("init");
        // The expected rate of 3.65 must reach both the bill's interestrate and the loan row's
        // loanrate.
        toFloatRate();
        ok(run(INIT_ENTITY, "save", INIT));
        assertAmount("3.65", init().getBigDecimal("interestrate"));
        assertAmount("3.65", loanRow().getBigDecimal("loanrate"));
    }

    /** Gives the loan row the lead bank's (101) and the participant's (102) shares. */
    private static void shares(DynamicObject row, String lead, String participant) {
        // Each pair gives a bank id from bd_finorginfo, its role and its share as a string. New
        // bankroleentry rows are appended, so any rows already on the loan row stay.
        Object[][] banks = {{101L, "MB", lead}, {102L, "PB", participant}};
        for (Object[] share : banks) {
            DynamicObject bank = row.getDynamicObjectCollection("bankroleentry").addNew();
            bank.set("bank", bill("bd_finorginfo", (Long) share[0]));
            bank.set("bankrole", share[1]);
            bank.set("shareamount", new BigDecimal((String) share[2]));
        }
    }

    /**
     * Joins the category, interest date, accrual start and accrual end into one string, such as
     * "payinterst 2025-03-21 2025-01-01 2025-03-20", so that a whole plan is checked in one
     * assertEquals.
     */
    private static String describe(DynamicObject plan) {
        return plan.getString("instctg") + " " + day(plan.getDate("instdate")) + " " + day(plan.getDate("inststartdate"))
                + " " + day(plan.getDate("instenddate"));
    }
}
