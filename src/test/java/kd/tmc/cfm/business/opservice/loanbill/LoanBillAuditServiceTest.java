/*
 * Tests for auditing loan bills. A plain audit is expected to leave bill 2001 waiting for confirm
 * and to leave the contract's drawn amount untouched. With the issyncdraw option, audit instead
 * confirms the bill at once, records the confirmer, rewrites the contract's drawn and undrawn
 * amounts, and moves the draw application to status 4. A bill whose creditor is a settle center
 * stays unconfirmed and gets a settle status that depends on the entity: submit for a loan bill,
 * accept for a bond.
 */
package kd.tmc.cfm.business.opservice.loanbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.business.BizTestSupport;

class LoanBillAuditServiceTest extends BizTestSupport {

    @Test
    void auditLeavesBillWaitingForConfirmAndContractUndrawn() {
        load("loan");
        // The bill is submitted first, and audit then runs on the submitted bill.
        assertTrue(run("cfm_loanbill", "submit", 2001L).isSuccess());
        assertTrue(run("cfm_loanbill", "audit", 2001L).isSuccess());
        DynamicObject loanBill = bill("cfm_loanbill", 2001L);
        assertEquals("C", loanBill.getString("billstatus"));
        assertEquals("waitconfirm", loanBill.getString("confirmstatus"));
        assertEquals("", loanBill.getString("drawtype"));
        assertEquals(0, BigDecimal.ZERO.compareTo(bill("cfm_loancontractbill", 1001L).getBigDecimal("drawamount")));
        // The draw application stays at "3" here and moves to "4" once the loan is confirmed.
        assertEquals("3", bill("cfm_draw_apply", 6001L).getString("businessstatus"));
    }

    @Test
    void syncDrawAuditConfirmsAndWritesAllConfirmedDrawsToContract() {
        load("loan");
        assertTrue(run("cfm_loanbill", "submit", 2001L).isSuccess());
        assertTrue(run("cfm_loanbill", "audit", 2001L, "issyncdraw=true").isSuccess());
        DynamicObject loanBill = bill("cfm_loanbill", 2001L);
        assertEquals("yetconfirm", loanBill.getString("confirmstatus"));
        assertEquals("drawed", loanBill.getString("drawtype"));
        assertEquals(1L, loanBill.getLong("confirmer"));
        DynamicObject contract = bill("cfm_loancontractbill", 1001L);
        // LB-0001 300000 and the confirmed LB-0003 365000; the unconfirmed LB-0002 does not count
        assertEquals(0, new BigDecimal("665000.00").compareTo(contract.getBigDecimal("drawamount")));
        // The undrawn amount is the rest of the contract: 1000000 − 665000 = 335000.
        assertEquals(0, new BigDecimal("335000.00").compareTo(contract.getBigDecimal("notdrawamount")));
        assertEquals("executing", contract.getString("contractstatus"));
        assertEquals("4", bill("cfm_draw_apply", 6001L).getString("businessstatus"));
    }

    @Test
    void settleCenterBillIsNotConfirmedButGetsSettleStatusByEntity() {
        load("loan");
        change("cfm_loanbill", 2001L, "creditortype", "settlecenter");
        assertTrue(run("cfm_loanbill", "submit", 2001L).isSuccess());
        // The audit result is not asserted; only the stored fields are checked.
        run("cfm_loanbill", "audit", 2001L, "issyncdraw=true");
        DynamicObject loanBill = bill("cfm_loanbill", 2001L);
        assertEquals("waitconfirm", loanBill.getString("confirmstatus"));
        assertEquals("submit", loanBill.getString("settlestatus"));
        // The contract's drawn amount stays zero because the settle-center bill was not confirmed.
        assertEquals(0, BigDecimal.ZERO.compareTo(bill("cfm_loancontractbill", 1001L).getBigDecimal("drawamount")));

        // For a bond, a settle-center creditor with isabs set is expected to give the accept
        // status and an absdate equal to the business date.
        change("cfm_loanbill_bond", 2101L, "creditortype", "settlecenter", "isabs", true);
        run("cfm_loanbill_bond", "audit", 2101L);
        DynamicObject bond = bill("cfm_loanbill_bond", 2101L);
        assertEquals("accept", bond.getString("settlestatus"));
        assertEquals(bond.getDate("bizdate"), bond.getDate("absdate"));
    }
}
