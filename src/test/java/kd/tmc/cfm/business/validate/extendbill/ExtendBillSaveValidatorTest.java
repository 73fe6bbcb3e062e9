/*
 * Checks the save validation of contract extension bills against the fixture set named extend.
 * Each test edits stored bills with change or changeRow, runs save on extension bill 11001 and
 * compares the exact, ordered list of refusal messages. Rules covered are the financing model's
 * extension permission and maximum count, an extension still in progress, head and row expiry
 * dates, the first rate reset date, unfinished applications on the loan and the range of the
 * extension date.
 */
package kd.tmc.cfm.business.validate.extendbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.cfm.business.opservice.interestbill.InterestTestSupport;

class ExtendBillSaveValidatorTest extends InterestTestSupport {

    /**
     * Runs before each test, so every test starts from the extend fixture before making its own
     * edits to stored bills.
     */
    @BeforeEach
    void data() {
        load("extend");
    }

    @Test
    void validExtensionIsSavedAndAnOpeningOneIsNotChecked() {
        // The unchanged fixture saves. Model 11 makes a plain save fail, as the next test shows,
        // yet with byInit=true the same bill still saves, so opening extensions skip that check.
        assertTrue(run("cfm_contractextendbill", "save", 11001).isSuccess());
        change("cfm_contractextendbill", 11001, "productfactory", bill("cfm_productfactory", 11));
        assertTrue(run("cfm_contractextendbill", "save", 11001, "byInit=true").isSuccess());
    }

    @Test
    void modelThatForbidsExtensionRefusesItAlone() {
        change("cfm_contractextendbill", 11001, "productfactory", bill("cfm_productfactory", 11), "renewalexpiredate", date("2026-06-01"));
        // The message says the contract may not be extended, and it is the only one returned.
        assertEquals(Collections.singletonList("该合同不允许展期。"), messages(run("cfm_contractextendbill", "save", 11001)));
    }

    @Test
    void extensionWaitsForTheOneInProgressAndStopsAtTheModelsMaximum() {
        // Setting extension 11002 to wait for confirmation puts another extension of the contract
        // in progress, which is reported alone.
        change("cfm_contractextendbill", 11002, "confirmstatus", "waitconfirm");
        assertEquals(Collections.singletonList("已经存在在途展期单，请先完成在途展期。"), messages(run("cfm_contractextendbill", "save", 11001)));
        // Once 11002 is confirmed it no longer blocks, and model 12 is then reported as having
        // reached its maximum extension count.
        change("cfm_contractextendbill", 11002, "confirmstatus", "yetconfirm");
        change("cfm_contractextendbill", 11001, "productfactory", bill("cfm_productfactory", 12));
        assertEquals(Collections.singletonList("该合同的展期次数已达到融资模型的展期最大次数。"),
                messages(run("cfm_contractextendbill", "save", 11001)));
    }

    @Test
    void newExpiryMayNeitherOverrunTheTermNorPrecedeThePreviousExpiry() {
        // Model 13 forbids an extension term longer than the loan term. Setting the head and the
        // LB-0001 row both to 2028-01-02 gives the head message first and the row message second.
        change("cfm_contractextendbill", 11001, "productfactory", bill("cfm_productfactory", 13), "renewalexpiredate", date("2028-01-02"));
        changeRow("cfm_contractextendbill", 11001, "loanbilllist", "lrenewalexpiredate", date("2028-01-02"));
        assertEquals(Arrays.asList("合同所选融资模型不允许展期期限超过借款期限，请修改展期后到期日期。",
                        "合同所选融资模型不允许展期期限超过借款期限, 提款单LB-0001展期期限超过借款期限，请修改展期后到期日期。"),
                messages(run("cfm_contractextendbill", "save", 11001)));
        // 2026-12-31 is before the previous expiry of 2027-01-01, the date the last test's range
        // message shows, so the head and the row each get the not-earlier message.
        change("cfm_contractextendbill", 11001, "renewalexpiredate", date("2026-12-31"));
        changeRow("cfm_contractextendbill", 11001, "loanbilllist", "lrenewalexpiredate", date("2026-12-31"));
        assertEquals(Arrays.asList("展期后到期日必须大于等于展期前到期日。", "展期分录中[LB-0001]展期后到期日期必须大于等于展期前到期日期。"),
                messages(run("cfm_contractextendbill", "save", 11001)));
    }

    @Test
    void renewedLoanNeedsANewExpiryAndARateResetDateInsideTheExtension() {
        // With no new expiry and a reset date of 2026-11-01, which is before the previous expiry,
        // the reset-date message comes first and the empty-expiry message second.
        changeRow("cfm_contractextendbill", 11001, "loanbilllist", "lrenewalexpiredate", null, "exrateadjustdate", date("2026-11-01"));
        assertEquals(Arrays.asList("单据“LB-0001”的“首次利率重置日”应晚于或等于展期前“到期日期”。", "展期分录中[LB-0001]展期后到期日期不能为空。"),
                messages(run("cfm_contractextendbill", "save", 11001)));
        // With a new expiry of 2027-06-01, a reset date of 2027-07-01 falls after it, and that is
        // the only message left.
        changeRow("cfm_contractextendbill", 11001, "loanbilllist", "lrenewalexpiredate", date("2027-06-01"),
                "exrateadjustdate", date("2027-07-01"));
        assertEquals(Collections.singletonList("单据“LB-0001”的“首次利率重置日”应早于或等于展期后的“到期日期”。"),
                messages(run("cfm_contractextendbill", "save", 11001)));
    }

    @Test
    void loanWithAnApplicationInProgressCannotBeExtended() {
        // Business status 3 on application 13001 (AP-0001) makes it an unfinished change bill for
        // the loan.
        change("cfm_apply_loanbill", 13001, "bizstatus", "3");
        assertEquals(Collections.singletonList("存在未审核或非已办理的变更单据AP-0001，请先处理。"),
                messages(run("cfm_contractextendbill", "save", 11001)));
    }

    @Test
    void extensionDateMustFallBetweenContractStartAndPreviousExpiry() {
        // 2027-01-03 is after the previous expiry of 2027-01-01, so it is outside the range that
        // starts at 2026-01-01.
        change("cfm_contractextendbill", 11001, "bizdate", date("2027-01-03"));
        assertEquals(Collections.singletonList("展期日期必须在2026-01-01至2027-01-01之间。"),
                messages(run("cfm_contractextendbill", "save", 11001)));
    }
}
