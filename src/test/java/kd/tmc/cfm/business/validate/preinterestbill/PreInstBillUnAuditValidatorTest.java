/*
 * Checks the unaudit refusals for accrual bills of the "preinterest" data; before each test bill
 * 4000000001 is set audited (C) and confirmed. Each test runs operations on bills 4000000001 to
 * 4000000003 and compares the exact list of messages, so any change to a message's wording breaks
 * these tests.
 */
package kd.tmc.cfm.business.validate.preinterestbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.cfm.business.opservice.interestbill.InterestTestSupport;

class PreInstBillUnAuditValidatorTest extends InterestTestSupport {

    @BeforeEach
    void data() {
        load("preinterest");
        change("cfm_preinterestbill", 4000000001L, "billstatus", "C", "confirmstatus", "yetconfirm");
    }

    @Test
    void onlyTheLoansNewestOpenAccrualCanBeUnaudited() {
        // 4000000001 is refused as not the last accrual, while 4000000003 unaudits and goes back
        // to status A.
        assertEquals(Collections.singletonList("只能反审核最后一张预提单。"),
                messages(run("cfm_preinterestbill", "unaudit", 4000000001L)));
        assertTrue(run("cfm_preinterestbill", "unaudit", 4000000003L).isSuccess());
        assertEquals("A", bill("cfm_preinterestbill", 4000000003L).getString("billstatus"));
    }

    @Test
    void reversalAndCorrectedAccrualsCannotBeUnaudited() {
        change("cfm_preinterestbill", 4000000001L, "operatetype", "reverseint");
        assertEquals(Collections.singletonList("冲销预提利息不允许反审核。"),
                messages(run("cfm_preinterestbill", "unaudit", 4000000001L)));
        // The correct operation with confirmtype supint and the amount 100 for 4000000003 is
        // expected to leave a supplementary accrual, which is the case the second message names.
        run("cfm_preinterestbill", "correct", 4000000003L, "confirmtype=supint", "param_preintbillids={4000000003:100}");
        assertEquals(Collections.singletonList("存在补提预提利息或冲销预提利息，不允许反审核。"),
                messages(run("cfm_preinterestbill", "unaudit", 4000000003L)));
    }

    @Test
    void confirmedEntrustedAccrualAndVoucheredAccrualAreRefused() {
        run("cfm_preinterestbill", "audit", 4000000002L);
        run("cfm_preinterestbill", "businessconfirm", 4000000002L);
        change("cfm_preinterestbill", 4000000003L, "isifmvoucher", Boolean.TRUE);
        change("cfm_preinterestbill", 4000000002L, "prestartdate", date("2026-04-01"));
        // 4000000002 is audited and business-confirmed above. For 4000000003 two messages come
        // back in this order, not the last accrual and then voucher generated, so the checks go on
        // after the first failure.
        assertEquals(Collections.singletonList("确认状态为待确认或已退回才允许反审核。"),
                messages(run("cfm_preinterestbill", "unaudit", 4000000002L)));
        assertEquals(Arrays.asList("只能反审核最后一张预提单。", "贷款利息预提记账处理已生成凭证，不允许反审核。"),
                messages(run("cfm_preinterestbill", "unaudit", 4000000003L)));
    }
}
