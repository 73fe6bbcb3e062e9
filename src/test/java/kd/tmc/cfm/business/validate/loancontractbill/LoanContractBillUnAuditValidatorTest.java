/*
 * Checks the refusals of unaudit on loan contracts 1002 and 1003 of the "sample" data; contract
 * apply 4001 is deleted before each test. refusedUnaudit asserts that the operation failed and
 * that the contract's billstatus is still C, so a refused unaudit leaves the bill audited, and
 * then returns the messages. The tests delete draw apply 5001, push it, or change contract fields
 * so that each check is the one that refuses.
 */
package kd.tmc.cfm.business.validate.loancontractbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.cfm.business.LoanContractTestSupport;
import kd.tmc.cfm.common.resource.CfmBizResource;

class LoanContractBillUnAuditValidatorTest extends LoanContractTestSupport {

    @BeforeEach
    void data() {
        load("sample");
        DeleteServiceHelper.delete("cfm_contract_apply", new Object[]{4001L});
    }

    private static List<String> refusedUnaudit(long id) {
        OperationResult result = run("cfm_loancontractbill", "unaudit", id);
        assertFalse(result.isSuccess());
        assertEquals("C", bill("cfm_loancontractbill", id).getString("billstatus"));
        return messages(result);
    }

    @Test
    void aDrawApplicationOnTheContractBlocksTheUnaudit() {
        // The first message names the draw application by its bill number DA-1.
        assertTrue(refusedUnaudit(1002).get(0).contains("DA-1"));
    }

    @Test
    void aDrawPushedFromTheContractBlocksTheUnaudit() {
        assertTrue(run("cfm_draw_apply", "push2loanbill", 5001).isSuccess());
        // After the push a single refusal remains and it no longer names DA-1, so the block now
        // comes from the pushed draw and not from the application.
        List<String> messages = refusedUnaudit(1002);
        assertEquals(1, messages.size());
        assertFalse(messages.get(0).contains("DA-1"), messages.toString());
    }

    @Test
    void anOutOfGroupContractMustStillBeRegistered() {
        // Draw apply 5001 is deleted first, so the draw check cannot fire and the contract-status
        // check gives the only message.
        DeleteServiceHelper.delete("cfm_draw_apply", new Object[]{5001L});
        change("cfm_loancontractbill", 1002, "contractstatus", "executing");
        assertEquals(Collections.singletonList(new CfmBizResource().getCbUnauditContractStatus()), refusedUnaudit(1002));
    }

    @Test
    void anInGroupContractMustNotBeConfirmedYet() {
        assertEquals(Collections.singletonList(new CfmBizResource().getUnauditConfirmStatus()), refusedUnaudit(1003));
        // The same unaudit succeeds once confirmstatus is waitconfirm, so the sample's confirm
        // status is what refused 1003 above.
        change("cfm_loancontractbill", 1003, "confirmstatus", "waitconfirm");
        assertTrue(run("cfm_loancontractbill", "unaudit", 1003).isSuccess());
    }

    @Test
    void anOpeningContractOrOneWithTheSettlementCentreIsNotUnaudited() {
        change("cfm_loancontractbill", 1003, "isinit", true);
        assertEquals(1, refusedUnaudit(1003).size());
        // isinit is reset in the same change so that only the settlement-centre creditor check
        // refuses.
        change("cfm_loancontractbill", 1003, "isinit", false, "creditortype", "settlecenter");
        assertEquals("债权人为结算中心的合同不支持反审核。", refusedUnaudit(1003).get(0));
    }
}
