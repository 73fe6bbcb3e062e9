package kd.tmc.cfm.business.opservice.guaranteeuse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cfm.business.BizTestSupport;

class GuaranteeUseReturnTest extends BizTestSupport {

    @Test
    void settlementCentreConfirmReturnsTheGuaranteedShareOfTheRepaidPrincipal() {
        load("repayifm");
        // two repayments of the loan in one call: 400,000 and 200,000
        assertTrue(OperationServiceHelper.executeOperate("businessconfirm", "ifm_repaymentbill", new Object[]{4301L, 4302L}, null).isSuccess());
        assertAmount("300000", bill("gm_guaranteeuse", 62).getBigDecimal("returnamount"));
        assertAmount("1800000", bill("gm_guaranteecontract", 61).getBigDecimal("availamt"));
        assertAmount("600000", bill("cfm_credituse", 31).getBigDecimal("returnamt"));
        assertAmount("400000", bill("ifm_loanbill", 2301).getBigDecimal("notrepayamount"));
    }

    @Test
    void unauditOfASettlementCentreRepaymentTakesBackItsGuaranteeReturn() {
        load("repay");
        change("cfm_repaymentbill", 4001, "billstatus", "C", "creditortype", "settlecenter");
        run("cfm_repaymentbill", "save", 4001, "op_from_isc=Y");
        assertAmount("500000", bill("gm_guaranteeuse", 62).getBigDecimal("returnamount"));
        assertTrue(run("cfm_repaymentbill", "unaudit", 4001).isSuccess());
        assertAmount("0", bill("gm_guaranteeuse", 62).getBigDecimal("returnamount"));
        assertEquals(0, bill("gm_guaranteeuse", 62).getDynamicObjectCollection("return_entry").size());
    }
}
