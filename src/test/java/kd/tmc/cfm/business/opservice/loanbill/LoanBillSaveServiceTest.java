/*
 * Tests for the save operation on loan and bond bills. Saving fills derived fields such as unpaid
 * principal, term and confirm status, and it keeps or clears the rate fields according to the
 * interest type and the adjust style. A bond save sets each investor's available amount, floored
 * at zero. Underwriter rows are checked in a fixed order, and the first broken rule gives the
 * save's only message. Only a save with op_from_isc=Y writes drawn amounts to the contract. A
 * finance lease bill saved without a loan type gets finlease.
 */
package kd.tmc.cfm.business.opservice.loanbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.business.BizTestSupport;

class LoanBillSaveServiceTest extends BizTestSupport {

    @Test
    void saveFillsUnpaidPrincipalTermAndClearsRateFieldsOfFixedRateBill() {
        load("loan");
        // With 50000.00 repaid, the unpaid principal is the loan amount less that repayment,
        // 250000.00 here.
        change("cfm_loanbill", 2001L, "repayamount", new BigDecimal("50000.00"));
        assertTrue(run("cfm_loanbill", "save", 2001L).isSuccess());
        DynamicObject loanBill = bill("cfm_loanbill", 2001L);
        assertAmount("250000.00", loanBill.get("notrepayamount"));
        // The term is written as years, months and days, for example 1y0m0d.
        assertEquals("1y0m0d", loanBill.getString("term"));
        assertEquals("waitconfirm", loanBill.getString("confirmstatus"));
        // A fixed-rate bill has its adjust style, reference rate and rate sign cleared, and its
        // cycle set to 0.
        assertNull(loanBill.get("rateadjuststyle"));
        assertNull(loanBill.get("referencerate"));
        assertNull(loanBill.get("ratesign"));
        assertEquals(0, loanBill.getInt("rateadjustcycle"));
    }

    @Test
    void floatRateKeepsReferenceRateAndDropsCycleFieldsOnlyOutsideCycleStyle() {
        load("loan");
        // A float-rate bill in the fixture's cycle style keeps both its cycle of 3 and its LPR1Y
        // reference rate.
        change("cfm_loanbill", 2001L, "interesttype", "float");
        run("cfm_loanbill", "save", 2001L);
        DynamicObject cycle = bill("cfm_loanbill", 2001L);
        assertEquals(3, cycle.getInt("rateadjustcycle"));
        assertEquals("LPR1Y", cycle.getString("referencerate"));

        // The fixedday style drops the cycle to 0 but keeps the reference rate and the rate sign.
        change("cfm_loanbill", 2001L, "rateadjuststyle", "fixedday");
        run("cfm_loanbill", "save", 2001L);
        DynamicObject fixedDay = bill("cfm_loanbill", 2001L);
        assertEquals(0, fixedDay.getInt("rateadjustcycle"));
        assertEquals("LPR1Y", fixedDay.getString("referencerate"));
        assertEquals("+", fixedDay.getString("ratesign"));
    }

    @Test
    void bondSaveSetsInvestorAvailableAmountNeverBelowZero() {
        load("loan");
        assertTrue(run("cfm_loanbill_bond", "save", 2101L).isSuccess());
        DynamicObjectCollection investors = bill("cfm_loanbill_bond", 2101L).getDynamicObjectCollection("investor_entry");
        assertAmount("240000.00", investors.get(0).get("e_avalinvestamt"));
        // The second investor's available amount would be negative and is floored to 0.
        assertAmount("0", investors.get(1).get("e_avalinvestamt"));
    }

    @Test
    void bondUnderwritersMayNotExceedTheBondContractAmount() {
        load("loan");
        DynamicObject bond = bill("cfm_loanbill_bond", 2101L);
        DynamicObject underwriter = bond.getDynamicObjectCollection("underwriter_entry").addNew();
        underwriter.set("e_underwriter", bill("bd_finorginfo", 31L));
        // An underwriting amount of 500000.01 is over the bond's contract amount.
        underwriter.set("e_underwriteamount", new BigDecimal("500000.01"));
        underwriter.set("e_underwriteratio", new BigDecimal("100"));
        // The rows are stored first, and the save operation is then run on the stored bond.
        SaveServiceHelper.save(new DynamicObject[]{bond});
        assertEquals(Collections.singletonList("承销总金额不能大于合同金额。"), messages(run("cfm_loanbill_bond", "save", 2101L)));
    }

    @Test
    void saveFromIscWritesDrawnAmountOfAuditedBillsToContract() {
        load("loan");
        // op_from_isc=Y makes the save write the drawn amounts of audited bills to the contract:
        // 465000.00 drawn plus 535000.00 undrawn makes 1000000.00.
        assertTrue(run("cfm_loanbill", "save", 2003L, "op_from_isc=Y").isSuccess());
        DynamicObject contract = bill("cfm_loancontractbill", 1001L);
        assertAmount("465000.00", contract.get("drawamount"));
        assertAmount("535000.00", contract.get("notdrawamount"));
        assertEquals("executing", contract.getString("contractstatus"));
    }

    @Test
    void plainSaveLeavesContractAloneAndLeaseBillGetsFinanceLeaseType() {
        load("loan");
        // A bill from datasource fl with a null loan type should get finlease on save.
        change("cfm_loanbill", 2001L, "datasource", "fl", "loantype", null);
        run("cfm_loanbill", "save", 2001L);
        assertEquals("finlease", bill("cfm_loanbill", 2001L).getString("loantype"));
        assertAmount("0", bill("cfm_loancontractbill", 1001L).get("drawamount"));
    }

    @Test
    void underwriterRowsAreRefusedByTheFirstRuleTheyBreak() {
        load("loan");
        // The rules are checked in this order: underwriter present, amount not below 0, ratio not
        // below 0, a single bookrunner, total ratio up to 100, and total amount up to the contract
        // amount. Each call breaks one rule.
        assertEquals("承销商不能为空。", saveWithUnderwriters(new Object[]{null, "10", "10", false}));
        assertEquals("承销金额不能小于0。", saveWithUnderwriters(new Object[]{31L, "-1", "10", false}));
        assertEquals("承销比例不能小于0。", saveWithUnderwriters(new Object[]{31L, "1", "-10", false}));
        assertEquals("簿记管理人只能有一个。", saveWithUnderwriters(new Object[]{31L, "1", "10", true}, new Object[]{32L, "1", "10", true}));
        // 60 + 41 = 101%, which is over 100%.
        assertEquals("承销总比例不能大于100%。", saveWithUnderwriters(new Object[]{31L, "1", "60", true}, new Object[]{32L, "1", "41", false}));
        // 600000 + 400001 = 1000001 is one over the contract amount, while exactly 1000000 at 100%
        // passes with no message.
        assertEquals("承销总金额不能大于合同金额。", saveWithUnderwriters(new Object[]{31L, "600000", "60", true}, new Object[]{32L, "400001", "40", false}));
        assertNull(saveWithUnderwriters(new Object[]{31L, "600000", "60", true}, new Object[]{32L, "400000", "40", false}));
    }

    /** Rows of underwriter, amount, ratio, bookrunner; returns the save's only message or null. */
    private static String saveWithUnderwriters(Object[]... rows) {
        // The given rows replace bill 2001's underwriter entry, and clear() keeps rows from
        // earlier calls out.
        DynamicObject loanBill = bill("cfm_loanbill", 2001L);
        DynamicObjectCollection entry = loanBill.getDynamicObjectCollection("underwriter_entry");
        entry.clear();
        for (Object[] row : rows) {
            DynamicObject underwriter = entry.addNew();
            underwriter.set("e_underwriter", row[0] == null ? null : bill("bd_finorginfo", (Long) row[0]));
            underwriter.set("e_underwriteamount", new BigDecimal((String) row[1]));
            underwriter.set("e_underwriteratio", new BigDecimal((String) row[2]));
            underwriter.set("e_isbookrunner", row[3]);
        }
        SaveServiceHelper.save(new DynamicObject[]{loanBill});
        OperationResult result = run("cfm_loanbill", "save", 2001L);
        List<String> messages = messages(result);
        // A save fails exactly when it reports a message, and it never reports more than one.
        assertEquals(messages.isEmpty(), result.isSuccess());
        assertFalse(messages.size() > 1);
        return messages.isEmpty() ? null : messages.get(0);
    }
}
