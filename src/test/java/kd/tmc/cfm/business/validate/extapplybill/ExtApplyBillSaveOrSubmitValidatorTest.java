/*
 * Tests the save and submit checks of contract extension applications, using application 10001 and
 * contract extension 11001 from the "extend" fixture. Setup audits and confirms 11001, so no
 * extension is in progress unless a test reopens it. Each test changes the header, the product
 * factory or the single loan row with `changeRow`, and compares the whole message list. An
 * unchanged list therefore also proves that no other check fired.
 */
package kd.tmc.cfm.business.validate.extapplybill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.cfm.business.opservice.interestbill.InterestTestSupport;

class ExtApplyBillSaveOrSubmitValidatorTest extends InterestTestSupport {

    @BeforeEach
    void data() {
        load("extend");
        // Leaving 11001 confirmed is what lets the valid application pass. Setting it back to
        // waitconfirm later produces the in-progress refusal.
        change("cfm_contractextendbill", 11001, "billstatus", "C", "confirmstatus", "yetconfirm");
    }

    @Test
    void validApplicationIsSavedAndSubmitted() {
        assertTrue(run("cfm_extendapplybill", "save", 10001).isSuccess());
        assertTrue(run("cfm_extendapplybill", "submit", 10001).isSuccess());
        assertEquals("B", bill("cfm_extendapplybill", 10001).getString("billstatus"));
    }

    @Test
    void applicationWithoutContractGetsOnlyThatError() {
        change("cfm_extendapplybill", 10001, "loancontractbill", null);
        // With no contract, only one message is expected, so the checks that depend on the
        // contract do not run.
        assertEquals(Collections.singletonList("请选择合同单据编号。"), messages(run("cfm_extendapplybill", "save", 10001)));
    }

    @Test
    void extensionMustBeAllowedNotInProgressAndBelowTheMaximum() {
        // Product factory 11 forbids extension, 12 has already reached its maximum number of
        // extensions, and 13 below forbids running past the loan term.
        change("cfm_extendapplybill", 10001, "productfactory", bill("cfm_productfactory", 11));
        assertEquals(Collections.singletonList("该合同不允许展期。"), messages(run("cfm_extendapplybill", "save", 10001)));
        change("cfm_extendapplybill", 10001, "productfactory", bill("cfm_productfactory", 12));
        assertEquals(Collections.singletonList("该合同的展期次数已等于所选融资模型的展期最大次数。"),
                messages(run("cfm_extendapplybill", "save", 10001)));
        change("cfm_contractextendbill", 11001, "confirmstatus", "waitconfirm");
        assertEquals(Collections.singletonList("已经存在在途展期单,请先完成在途展期。"), messages(run("cfm_extendapplybill", "save", 10001)));
    }

    @Test
    void newExpiryMayNeitherOverrunTheContractTermNorPrecedeThePreviousExpiry() {
        // With factory 13, an expiry of 2028-01-02 overruns the contract term. 2026-12-31 then
        // falls before the previous expiry of 2027-01-01.
        change("cfm_extendapplybill", 10001, "productfactory", bill("cfm_productfactory", 13), "renewalexpiredate", date("2028-01-02"));
        assertEquals(Collections.singletonList("合同所选融资模型不允许展期期限超过借款期限，请修改展期后到期日期。"),
                messages(run("cfm_extendapplybill", "save", 10001)));
        change("cfm_extendapplybill", 10001, "renewalexpiredate", date("2026-12-31"));
        assertEquals(Collections.singletonList("展期后到期日必须大于等于展期前到期日。"), messages(run("cfm_extendapplybill", "save", 10001)));
    }

    @Test
    void loanExtendedBeyondItsOwnSpanIsRefusedWhenTheModelForbidsOverrunningTheTerm() {
        change("cfm_extendapplybill", 10001, "productfactory", bill("cfm_productfactory", 13));
        // LB-0001 runs 365 days (2026-01-01 to 2027-01-01); the row extends it by 366
        changeRow("cfm_extendapplybill", 10001, "loans", "e_lrenewalexpiredate", date("2028-01-02"));
        assertEquals(Collections.singletonList("合同所选融资模型不允许展期期限超过借款期限, 提款单LB-0001展期期限超过借款期限，请修改展期后到期日期。"),
                messages(run("cfm_extendapplybill", "save", 10001)));
    }

    @Test
    void rateAdjustmentOfAFloatingContractNeedsEveryRateElement() {
        // A cycle of zero fails the "greater than 0" rule. Floating rate with cycle adjustment
        // also requires a rate sign, a reference rate and a cycle type.
        change("cfm_extendapplybill", 10001, "isadjustinterestrate", Boolean.TRUE, "rateadjuststyle", "cycle",
                "rateadjustcycle", BigDecimal.ZERO);
        assertEquals(Arrays.asList("利率浮动符号不能为空。", "利率类型为浮动利率时，参考利率不能为空。",
                        "利率调整方式为按周期调整时，利率调整周期类型不能为空。", "利率调整方式为按周期调整时，利率调整周期不能为空且必须大于0。"),
                messages(run("cfm_extendapplybill", "save", 10001)));
        // Without an adjustment style, both cycle messages drop out and the missing-style message
        // comes first.
        change("cfm_extendapplybill", 10001, "rateadjuststyle", null);
        assertEquals(Arrays.asList("利率类型为浮动利率时，利率调整方式不能为空。", "利率浮动符号不能为空。", "利率类型为浮动利率时，参考利率不能为空。"),
                messages(run("cfm_extendapplybill", "save", 10001)));
    }

    @Test
    void renewedLoanNeedsANewExpiryNotBeforeThePreviousOneAndAResetDateInside() {
        changeRow("cfm_extendapplybill", 10001, "loans", "e_lrenewalexpiredate", date("2026-12-31"));
        assertEquals(Collections.singletonList("展期分录中[LB-0001]展期后到期日期必须大于等于展期前到期日期。"),
                messages(run("cfm_extendapplybill", "save", 10001)));
        changeRow("cfm_extendapplybill", 10001, "loans", "e_lrenewalexpiredate", null);
        assertEquals(Collections.singletonList("展期分录中[LB-0001]展期后到期日期不能为空。"), messages(run("cfm_extendapplybill", "save", 10001)));
        // Supplying the sign and reference rate with fixed-day adjustment clears the rate
        // messages, which leaves only the reset-date check under test.
        change("cfm_extendapplybill", 10001, "isadjustinterestrate", Boolean.TRUE, "rateadjuststyle", "fixedday", "ratesign", "add",
                "referencerate", bill("tbd_referrate", 1));
        // A reset on 2027-07-01 falls after the new expiry of 2027-06-01, so it lies outside the
        // allowed window from the previous expiry to the new one.
        changeRow("cfm_extendapplybill", 10001, "loans", "e_lrenewalexpiredate", date("2027-06-01"), "e_exrateadjustdate", date("2027-07-01"));
        assertEquals(Collections.singletonList("单据“LB-0001”的“首次利率重置日”应晚于或等于展期前“到期日期”，且早于或等于展期后“到期日期”。"),
                messages(run("cfm_extendapplybill", "save", 10001)));
    }

    @Test
    void extensionDateMustFallBetweenContractStartAndPreviousExpiry() {
        // 2025-12-31 is one day before the contract start of 2026-01-01. The range is checked on
        // submit.
        change("cfm_extendapplybill", 10001, "bizdate", date("2025-12-31"));
        assertEquals(Collections.singletonList("展期日期必须在2026-01-01至2027-01-01之间。"), messages(run("cfm_extendapplybill", "submit", 10001)));
    }
}
