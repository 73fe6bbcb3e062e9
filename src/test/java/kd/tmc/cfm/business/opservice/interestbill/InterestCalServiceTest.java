/*
 * Interest calculation is checked on bills from the interest fixture. interestcal fills the
 * expected, actual and converted amounts and the detail rows, and each test reads the stored bill
 * back.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class InterestCalServiceTest extends InterestTestSupport {

    @BeforeEach
    void data() {
        load("interest");
    }

    @Test
    void thirtyDaysOfAMillionAtFixedRateOnActual365() {
        // One million for 30 days at 3.65 % on actual/365 gives 1 000 000 × 0.0365 / 365 = 100 a
        // day. Over 30 days that is 3000, in one detail row.
        assertTrue(run("cfm_interestbill", "interestcal", 3001).isSuccess());
        DynamicObject interestBill = bill("cfm_interestbill", 3001);
        assertAmount("3000.00", interestBill.getBigDecimal("predictinstamt"));
        assertAmount("3000.00", interestBill.getBigDecimal("actualinstamt"));
        assertAmount("3000.00", interestBill.getBigDecimal("convertintamt"));
        assertEquals(1, interestBill.getDynamicObjectCollection("entrys").size());
        DynamicObject detail = interestBill.getDynamicObjectCollection("entrys").get(0);
        assertEquals(30, detail.getInt("instdays"));
        assertAmount("1000000", detail.getBigDecimal("instprincipalamt"));
        assertAmount("3000.00", detail.getBigDecimal("curtotalint"));
    }

    @Test
    void recalculationReplacesThePreviousDetails() {
        run("cfm_interestbill", "interestcal", 3001);
        // Moving bizdate to 2026-02-15 stretches the period to 45 days, and 45 × 100 = 4500. The
        // single detail row shows the earlier one was replaced, not added to.
        change("cfm_interestbill", 3001, "bizdate", date("2026-02-15"));
        run("cfm_interestbill", "interestcal", 3001);
        DynamicObject interestBill = bill("cfm_interestbill", 3001);
        assertAmount("4500.00", interestBill.getBigDecimal("predictinstamt"));
        assertEquals(1, interestBill.getDynamicObjectCollection("entrys").size());
        assertEquals(45, interestBill.getDynamicObjectCollection("entrys").get(0).getInt("instdays"));
    }

    @Test
    void enteredActualAmountIsKeptAndOnlyThePredictionIsRecalculated() {
        // An entered actual amount of 2999 survives the calculation and only the prediction is
        // worked out again. The converted amount comes out 0, not 2999 × 7.1.
        change("cfm_interestbill", 3001, "actualinstamt", new BigDecimal("2999.00"), "convertrate", new BigDecimal("7.1"));
        run("cfm_interestbill", "interestcal", 3001);
        DynamicObject interestBill = bill("cfm_interestbill", 3001);
        assertAmount("3000.00", interestBill.getBigDecimal("predictinstamt"));
        assertAmount("2999.00", interestBill.getBigDecimal("actualinstamt"));
        assertAmount("0", interestBill.getBigDecimal("convertintamt"));
    }

    @Test
    void emptyActualAmountIsConvertedAtTheBillsRate() {
        change("cfm_interestbill", 3001, "convertrate", new BigDecimal("7.1"));
        run("cfm_interestbill", "interestcal", 3001);
        // With no actual amount entered, the calculated 3000 is used, and 3000 × 7.1 = 21 300
        // converted.
        assertAmount("21300", bill("cfm_interestbill", 3001).getBigDecimal("convertintamt"));
    }

    @Test
    void payPrincipalAndInterestBillCalculatesOnlyOnTheAmountRepaidForThisLoan() {
        run("cfm_interestbill", "interestcal", 3003);
        DynamicObject interestBill = bill("cfm_interestbill", 3003);
        // 400 000 repaid on 2026-03-01: 59 days at 3.65 % on actual/365
        assertAmount("2360.00", interestBill.getBigDecimal("predictinstamt"));
        assertAmount("2360.00", interestBill.getBigDecimal("actualinstamt"));
        // The detail's principal is the 400 000 repaid, which earns 40 a day instead of the whole
        // million's 100.
        assertAmount("400000", interestBill.getDynamicObjectCollection("entrys").get(0).getBigDecimal("instprincipalamt"));
    }

    @Test
    void periodEndingBeforeItStartsLeavesTheBillUntouched() {
        // bizdate is set to the start date, so the period has no days. The run still succeeds but
        // leaves a prediction of 0 and no detail rows.
        change("cfm_interestbill", 3001, "bizdate", bill("cfm_interestbill", 3001).getDate("startinstdate"));
        assertTrue(run("cfm_interestbill", "interestcal", 3001).isSuccess());
        DynamicObject interestBill = bill("cfm_interestbill", 3001);
        assertAmount("0", interestBill.getBigDecimal("predictinstamt"));
        assertTrue(interestBill.getDynamicObjectCollection("entrys").isEmpty());
    }
}
