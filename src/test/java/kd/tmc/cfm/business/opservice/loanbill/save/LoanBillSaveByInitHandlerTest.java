/*
 * Pushes an initial bill to a loan bill when initialization ends, and checks the loan bill that
 * results: statuses, amounts, dates, repayment and interest plans, floating-rate fields and how
 * syndicate shares are rounded. Each test first gets an ended initial bill. It does this either
 * through ended(), or by loading the "init" data, editing its row, and running save and then
 * endinit on it. The syndicate tests then rewrite the stored contract through syndicatedContract
 * and run loanbillinitpushandsave on it with explicit parameters. That adds a further loan bill,
 * and its shares are read from the second bill in the list.
 */
package kd.tmc.cfm.business.opservice.loanbill.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.business.opservice.initbill.InitBillTestSupport;

class LoanBillSaveByInitHandlerTest extends InitBillTestSupport {

    @Test
    void endInitPushesAnAuditedConfirmedLoanBillWithPlansAndPaidTotals() {
        ended();
        DynamicObject loan = one("cfm_loanbill");
        assertEquals("C", loan.getString("billstatus"));
        assertEquals("yetconfirm", loan.getString("confirmstatus"));
        assertTrue(loan.getBoolean("isinit"));
        assertTrue(loan.getString("billno").length() > 0);
        assertAmount("1000000", loan.getBigDecimal("drawamount"));
        assertAmount("400000", loan.getBigDecimal("repayamount"));
        // The outstanding 600000 is the drawn 1000000 less the 400000 repaid.
        assertAmount("600000", loan.getBigDecimal("notrepayamount"));
        assertAmount("3.65", loan.getBigDecimal("loanrate"));
        assertEquals("2025-01-01", day(loan.getDate("startintdate")));
        assertEquals("2026-01-01", day(loan.getDate("expiredate")));
        assertEquals(201L, loan.getDynamicObject("accountbank").getLong("id"));
        // Interest is paid up to 2025-03-20, and the last payment date is the next day,
        // 2025-03-21.
        assertEquals("2025-03-20", day(loan.getDate("endinstdate")));
        assertEquals("2025-03-21", day(loan.getDate("lastpayinstdate")));
        assertEquals("partpayment", loan.getString("drawtype"));
        List<DynamicObject> plans = loan.getDynamicObjectCollection("repayplan_entry");
        // Of the two repayment plan rows, the first has nothing left to repay and the second
        // carries the whole 600000 still outstanding.
        assertEquals(2, plans.size());
        assertAmount("0", plans.get(0).getBigDecimal("enotrepayamount"));
        assertAmount("600000", plans.get(1).getBigDecimal("enotrepayamount"));
        DynamicObject interestPlan = loan.getDynamicObjectCollection("interest_entry").get(0);
        assertEquals("payinterst", interestPlan.getString("intway"));
        // The first interest plan row keeps its way of paying interest and its calculated 7900.
        assertAmount("7900", interestPlan.getBigDecimal("interestcalamount"));
    }

    @Test
    void prepaidInterestLoanIsPaidToTheDayBeforeExpiryAndGetsAPrepaidInterestBill() {
        load("init");
        // The row becomes a loan with interest paid in advance. It has one plan row of category
        // prepayint, dated on expiry (2026-01-01), for 36500, which is 3.65% of 1000000.
        editRow(row -> {
            row.set("loan_repaymentway", "zdyhk");
            row.set("loan_settleintmode", "ykx");
            // Zero accrued interest and no accrual end date, so the last assertion expects no
            // accrual bill at all.
            row.set("preinterestamount", BigDecimal.ZERO);
            row.set("endpreinstdate", null);
            DynamicObjectCollection plans = row.getDynamicObjectCollection("interestsubentry");
            plans.get(0).set("instctg", "prepayint");
            plans.get(0).set("instdate", date("2026-01-01"));
            plans.get(0).set("instamount", new BigDecimal("36500"));
        });
        // The edited row is saved before endinit runs on it.
        ok(run(INIT_ENTITY, "save", INIT));
        ok(run(INIT_ENTITY, "endinit", INIT));
        DynamicObject loan = one("cfm_loanbill");
        assertAmount("36500", loan.getBigDecimal("payedintamount"));
        // Interest is prepaid up to expiry, so the paid-to date stops at 2025-12-31, the day
        // before the 2026-01-01 plan date, while lastpayinstdate keeps the plan date itself.
        assertEquals("2025-12-31", day(loan.getDate("endinstdate")));
        assertEquals("2026-01-01", day(loan.getDate("lastpayinstdate")));
        // The prepaid plan row turns into one interest bill of category prepayint, dated on the
        // plan date.
        DynamicObject interest = one("cfm_interestbill");
        assertEquals("prepayint", interest.getString("instbillctg"));
        assertEquals("2026-01-01", day(interest.getDate("bizdate")));
        assertEquals(0, all("cfm_preinterestbill").size());
    }

    @Test
    void floatRateLoanBillKeepsTheSpreadAndStartsAtTheReferenceRatePlusSpread() {
        load("init");
        // The floating-rate fields asserted below must pass through the push unchanged: reference
        // rate 401, sign add and a spread of 55.
        toFloatRate();
        ok(run(INIT_ENTITY, "save", INIT));
        ok(run(INIT_ENTITY, "endinit", INIT));
        DynamicObject loan = one("cfm_loanbill");
        assertEquals("float", loan.getString("interesttype"));
        assertEquals(401L, loan.getDynamicObject("referencerate").getLong("id"));
        assertEquals("add", loan.getString("ratesign"));
        assertAmount("55", loan.getBigDecimal("ratefloatpoint"));
        // The starting rate and the current rate are both 3.65.
        assertAmount("3.65", loan.getBigDecimal("startloanrate"));
        assertAmount("3.65", loan.getBigDecimal("loanrate"));
    }

    @Test
    void leadBankTakesTheSyndicateRoundingRemainder() {
        ended();
        // The MB row holds 666666.67 and the PB row 333333.33, and together they make 1000000. The
        // draw of 500000 halves each share.
        long contract = syndicatedContract(new String[][]{{"101", "PB", "333333.33"}, {"102", "MB", "666666.67"}});
        ok(run("cfm_loancontractbill", "loanbillinitpushandsave", contract, "byInit=true", "drawamount=500000",
                "loanrate=3.65", "loadacctbank=201", "preinterestamount=0", "repayamount=0", "payinterestamount=0"));
        List<DynamicObject> shares = all("cfm_loanbill").get(1).getDynamicObjectCollection("banksyndicate_entry");
        // Halving and rounding half up gives 166666.67 and 333333.34, which is 0.01 over 500000.
        // The PB row keeps its rounded share and the MB row absorbs the 0.01, ending at 333333.33.
        assertAmount("166666.67", shares.get(0).getBigDecimal("e_shareamount"));
        assertAmount("333333.33", shares.get(1).getBigDecimal("e_shareamount"));
    }

    @Test
    void participantsTakeARemainderTheLeadBankHasNoRoomForWithinTheirContractShares() {
        ended();
        long contract = syndicatedContract(new String[][]{{"102", "MB", "200000"}, {"101", "PB", "400000"}, {"103", "PB", "400000"}});
        // Scaled shares 199999.992, 399999.984 and 399999.984 round to a total 0.01 short; the lead
        // bank's room (200000 - 199999.99) is no more than that.
        ok(run("cfm_loancontractbill", "loanbillinitpushandsave", contract, "byInit=true", "drawamount=999999.96",
                "loanrate=3.65", "loadacctbank=201", "preinterestamount=0", "repayamount=0", "payinterestamount=0"));
        // The rows keep the contract's order: MB first, then the two PB rows.
        List<DynamicObject> shares = all("cfm_loanbill").get(1).getDynamicObjectCollection("banksyndicate_entry");
        // The MB row stays at its rounded 199999.99. The missing 0.01 lifts the first PB row from
        // 399999.98 to 399999.99, still within its 400000 share, and the second PB row keeps
        // 399999.98. The total is then 999999.96.
        assertAmount("199999.99", shares.get(0).getBigDecimal("e_shareamount"));
        assertAmount("399999.99", shares.get(1).getBigDecimal("e_shareamount"));
        assertAmount("399999.98", shares.get(2).getBigDecimal("e_shareamount"));
    }

    @Test
    void guaranteeOfACreditorOutsideTheSyndicateIsOnTheDrawAmount() {
        ended();
        long contract = syndicatedContract(new String[][]{{"101", "PB", "333333.33"}, {"102", "MB", "666666.67"}});
        // There are two guarantee rows on guarantee contract 41, each at 100%. One is for creditor
        // 102, the MB member of the syndicate. The other is for creditor 103, of type bank, which
        // has no syndicate row.
        String guarantees = "[{\"gcontract\": {\"$ref\": \"gm_guaranteecontract\", \"id\": 41}, \"gcreditortype\": \"MB\", "
                + "\"gcreditor\": 102, \"gratio\": 100}, {\"gcontract\": {\"$ref\": \"gm_guaranteecontract\", \"id\": 41}, "
                + "\"gcreditortype\": \"bank\", \"gcreditor\": 103, \"gratio\": 100}]";
        ok(run("cfm_loancontractbill", "loanbillinitpushandsave", contract, "byInit=true", "drawamount=500000",
                "loanrate=3.65", "loadacctbank=201", "preinterestamount=0", "repayamount=0", "payinterestamount=0",
                "gmSubEntrySeriStr=" + guarantees));
        // The member's guarantee covers only its share of this draw, 333333.33, the MB share after
        // rounding as in the 500000 case. The creditor with no syndicate row is guaranteed on the
        // whole 500000.
        assertAmount("333333.33", QueryServiceHelper.queryOne("gm_guaranteeuse", "gamount",
                new QFilter("gcreditortype", "=", "MB").toArray()).getBigDecimal("gamount"));
        assertAmount("500000", QueryServiceHelper.queryOne("gm_guaranteeuse", "gamount",
                new QFilter("gcreditortype", "=", "bank").toArray()).getBigDecimal("gamount"));
    }

    /** Makes the stored contract a syndicated one with rows of bank id, role and share amount. */
    private static long syndicatedContract(String[][] banks) {
        // Rows are appended in array order, and the tests rely on that order when they read shares
        // by index.
        DynamicObject contract = one("cfm_loancontractbill");
        contract.set("loantype", "sl");
        for (String[] bank : banks) {
            DynamicObject row = contract.getDynamicObjectCollection("banksyndicate_entry").addNew();
            row.set("e_bank", bill("bd_finorginfo", Long.parseLong(bank[0])));
            row.set("e_bankrole", bank[1]);
            row.set("e_shareamount", new BigDecimal(bank[2]));
        }
        // The contract is saved before its id is returned, so the operation run later on that id
        // finds the syndicated type and rows.
        SaveServiceHelper.save(new DynamicObject[]{contract});
        return contract.getLong("id");
    }
}
