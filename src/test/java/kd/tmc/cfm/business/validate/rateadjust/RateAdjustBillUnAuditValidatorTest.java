/*
 * Checks the unaudit and submit refusals for the rate adjustment bills of the "rateadjust" data;
 * before each test adjustment 8001 is set audited (C). The tests change loan 2001, interest bill
 * 3001, extension bill 11001 or other adjustments so that one check fires at a time, then assert a
 * single message or a success. Operation variables such as RATEADJUSTBILL_FORMID are passed to run
 * as name=value text.
 */
package kd.tmc.cfm.business.validate.rateadjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.cfm.business.opservice.interestbill.InterestTestSupport;
import kd.tmc.cfm.common.resource.CfmBizResource;

/** Unaudit checks (RateAdjustBillUnAuditValidator) and the submit check (RateAdjustBillExtSubmitValidator). */
class RateAdjustBillUnAuditValidatorTest extends InterestTestSupport {

    @BeforeEach
    void data() {
        load("rateadjust");
        change("cfm_rateadjustbill", 8001, "billstatus", "C");
    }

    @Test
    void adjustmentFollowedByALaterAuditedAdjustmentOfTheLoanIsRefused() {
        // With 8003 audited as well, its unaudit is refused once with a message naming loan
        // LB-0001, while 8001 still unaudits.
        change("cfm_rateadjustbill", 8003, "billstatus", "C");
        List<String> messages = messages(run("cfm_rateadjustbill", "unaudit", 8003));
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).contains("LB-0001"), messages.toString());
        assertTrue(run("cfm_rateadjustbill", "unaudit", 8001).isSuccess());
    }

    @Test
    void adjustmentBeforeInterestAlreadySettledIsRefused() {
        // An end interest date of 2026-03-01 refuses the unaudit and 2026-02-28 allows it, so the
        // boundary lies between these two days.
        change("cfm_loanbill", 2001, "endinstdate", date("2026-03-01"));
        assertEquals(1, messages(run("cfm_rateadjustbill", "unaudit", 8001)).size());
        change("cfm_loanbill", 2001, "endinstdate", date("2026-02-28"));
        assertTrue(run("cfm_rateadjustbill", "unaudit", 8001).isSuccess());
    }

    @Test
    void adjustmentBeforeARateChangingExtensionIsRefused() {
        // An audited extension bill 11001 blocks the unaudit, and the message names loan LB-0001.
        change("cfm_contractextendbill", 11001, "billstatus", "C");
        List<String> messages = messages(run("cfm_rateadjustbill", "unaudit", 8001));
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).contains("LB-0001"), messages.toString());
    }

    @Test
    void loanWithInterestStillInProgressIsRefused() {
        // An interest bill of the loan in status B is enough to refuse, and the exact resource
        // message is expected.
        change("cfm_interestbill", 3001, "billstatus", "B");
        assertEquals(Collections.singletonList(new CfmBizResource().checkExtLoanBillHasUnauditInt()),
                messages(run("cfm_rateadjustbill", "unaudit", 8001)));
    }

    @Test
    void settlementCenterAdjustmentWithAPendingDealBillIsRefused() {
        // Both changes are needed: with the creditor type set back to bank, the pending interest
        // bill no longer blocks the unaudit.
        change("cfm_rateadjustbill", 8001, "creditortype", "settlecenter");
        change("cfm_interestbill", 3001, "confirmstatus", "waitconfirm");
        assertEquals(1, messages(run("cfm_rateadjustbill", "unaudit", 8001)).size());
        change("cfm_rateadjustbill", 8001, "creditortype", "bank");
        assertTrue(run("cfm_rateadjustbill", "unaudit", 8001).isSuccess());
    }

    @Test
    void adjustmentIsUnauditedOnlyFromItsOwnApplicationsForm() {
        // The form id variable decides the result: ifm_rateadjustbill gives one refusal and
        // cfm_rateadjustbill succeeds.
        assertEquals(1, messages(run("cfm_rateadjustbill", "unaudit", 8001, "RATEADJUSTBILL_FORMID=ifm_rateadjustbill")).size());
        assertTrue(run("cfm_rateadjustbill", "unaudit", 8001, "RATEADJUSTBILL_FORMID=cfm_rateadjustbill").isSuccess());
    }

    @Test
    void onlyTheLatestContractOnlyAdjustmentCanBeUnaudited() {
        // 8004 is refused as not the latest audited adjustment.
        assertEquals(Collections.singletonList("只能从最后一笔审核后利率调整单开始反审核。"),
                messages(run("cfm_rateadjustbill", "unaudit", 8004)));
    }

    @Test
    void submitIsRefusedWhileTheContractHasAnAdjustmentEffectiveOnOrAfterIt() {
        // The submit of 8003 names both contract HT-0001 and adjustment RA-0001. Once 8001 is back
        // in A, submitting 8001 succeeds.
        List<String> messages = messages(run("cfm_rateadjustbill", "submit", 8003));
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).contains("HT-0001") && messages.get(0).contains("RA-0001"), messages.toString());
        change("cfm_rateadjustbill", 8001, "billstatus", "A");
        assertTrue(run("cfm_rateadjustbill", "submit", 8001).isSuccess());
    }
}
