/*
 * Tests for business confirm and cancel confirm on loan bills. Confirming a bill marks it drawn,
 * adds its amount to the contract's drawn amount, and moves the draw application to status 4.
 * Cancel confirm reverses all three, so the bill can then be unaudited. Confirm is refused for a
 * bill that is not waiting for confirm, unless its creditor is a settle center. Cancel confirm is
 * refused for an ifm, in-group bill made by initialization.
 */
package kd.tmc.cfm.business.opservice.loanbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.cfm.business.BizTestSupport;

class LoanBillConfirmServiceTest extends BizTestSupport {

    @Test
    void businessConfirmMarksBillDrawnAndWritesDrawnAmountToContract() {
        load("loan");
        assertTrue(run("cfm_loanbill", "submit", 2001L).isSuccess());
        // Auditing without issyncdraw leaves the bill waiting, so the confirm step is what moves
        // it.
        run("cfm_loanbill", "audit", 2001L);
        assertTrue(run("cfm_loanbill", "businessconfirm", 2001L).isSuccess());
        DynamicObject loanBill = bill("cfm_loanbill", 2001L);
        assertEquals("yetconfirm", loanBill.getString("confirmstatus"));
        assertEquals("drawed", loanBill.getString("drawtype"));
        assertEquals("C", loanBill.getString("billstatus"));
        DynamicObject contract = bill("cfm_loancontractbill", 1001L);
        // This is bill 2001's 300000 plus the 365000 that already counted on the contract.
        assertEquals(0, new BigDecimal("665000.00").compareTo(contract.getBigDecimal("drawamount")));
        assertEquals("executing", contract.getString("contractstatus"));
        assertEquals("4", bill("cfm_draw_apply", 6001L).getString("businessstatus"));
    }

    @Test
    void onlyBillsWaitingForConfirmCanBeConfirmedExceptSettleCenterOnes() {
        load("loan");
        // Bill 2003 is not waiting for confirm, so confirming it fails with this single message.
        OperationResult again = run("cfm_loanbill", "businessconfirm", 2003L);
        assertFalse(again.isSuccess());
        assertEquals(Collections.singletonList("确认状态为待确认的单据才能确认。"), messages(again));

        change("cfm_loanbill", 2003L, "creditortype", "settlecenter");
        // The same bill passes once its creditor type is settlecenter.
        assertTrue(run("cfm_loanbill", "businessconfirm", 2003L).isSuccess());
    }

    @Test
    void cancelConfirmTakesTheDrawOffTheContractSoTheBillCanBeUnaudited() {
        load("loan");
        // Interest bill 3001 is moved onto bill 2001, so it is no longer attached to bill 2002.
        change("cfm_interestbill", 3001L, "sourcebillid", 2001L);
        // Bill 2002 becomes an ifm loan linked to draw application 6001, so its confirm and cancel
        // move that application's status.
        change("cfm_loanbill", 2002L, "datasource", "ifm", "drawapplybill", bill("cfm_draw_apply", 6001L));
        assertTrue(run("cfm_loanbill", "businessconfirm", 2002L).isSuccess());
        // 465000 − 365000 shows that confirming bill 2002 added 100000 to the contract.
        assertAmount("465000", bill("cfm_loancontractbill", 1001L).get("drawamount"));

        assertTrue(run("cfm_loanbill", "cancelconfirm", 2002L).isSuccess());
        DynamicObject loanBill = bill("cfm_loanbill", 2002L);
        assertEquals("waitconfirm", loanBill.getString("confirmstatus"));
        assertEquals("", loanBill.getString("drawtype"));
        // Cancel confirm takes the 100000 off again, back to 365000.
        assertAmount("365000", bill("cfm_loancontractbill", 1001L).get("drawamount"));
        assertEquals("3", bill("cfm_draw_apply", 6001L).getString("businessstatus"));
        assertTrue(run("cfm_loanbill", "unaudit", 2002L).isSuccess());

        // The ifm datasource, in-group lender and isinit set together make cancel confirm refuse.
        change("cfm_loanbill", 2003L, "datasource", "ifm", "lendernature", "ingroup", "isinit", true);
        OperationResult refused = run("cfm_loanbill", "cancelconfirm", 2003L);
        assertEquals(Collections.singletonList("初始化生成的提款单不能进行此操作，请在初始化单中反初始化。"), messages(refused));
        assertEquals("yetconfirm", bill("cfm_loanbill", 2003L).getString("confirmstatus"));
        // The refused run leaves both the bill's confirm status and the contract's drawn amount
        // unchanged.
        assertAmount("365000", bill("cfm_loancontractbill", 1001L).get("drawamount"));
    }
}
