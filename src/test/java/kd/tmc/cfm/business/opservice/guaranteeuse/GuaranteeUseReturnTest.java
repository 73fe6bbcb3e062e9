/*
 * Confirms and unaudits repayments from the "repayifm" and "repay" sets. The tests check how much
 * guarantee use 62 returns, the availamt left on guarantee contract 61, and the credit and loan
 * amounts that move with them. The parameterized test repeats one scenario for three combinations
 * of entity, data source and creditor type. In each case two repayments on one loan must return
 * 500,000 in total over exactly two return_entry rows.
 */
package kd.tmc.cfm.business.opservice.guaranteeuse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.business.BizTestSupport;

class GuaranteeUseReturnTest extends BizTestSupport {

    @Test
    void settlementCentreConfirmReturnsTheGuaranteedShareOfTheRepaidPrincipal() {
        load("repayifm");
        // two repayments of the loan in one call: 400,000 and 200,000
        assertTrue(OperationServiceHelper.executeOperate("businessconfirm", "ifm_repaymentbill", new Object[]{4301L, 4302L}, null).isSuccess());
        // Half of the 600,000 repaid, 300,000, comes back on use 62 and raises availamt of
        // contract 61 to 1,800,000. Credit use 31 returns the full 600,000, and loan 2301 is left
        // with 400,000 unpaid.
        assertAmount("300000", bill("gm_guaranteeuse", 62).getBigDecimal("returnamount"));
        assertAmount("1800000", bill("gm_guaranteecontract", 61).getBigDecimal("availamt"));
        assertAmount("600000", bill("cfm_credituse", 31).getBigDecimal("returnamt"));
        assertAmount("400000", bill("ifm_loanbill", 2301).getBigDecimal("notrepayamount"));
    }

    /** Repayments 4001 of 300,000 and 4002 of 200,000 on loan 2001, whose guarantee use 62 holds 1,000,000. */
    @ParameterizedTest
    @CsvSource({"cfm_repaymentbill, cfm, bank", "cfm_repaymentbill, cfm, settlecenter",
            "cim_invest_repaybill, invest, innerunit"})
    void confirmOfTwoRepaymentsOnOneLoanReturnsEachGuaranteedAmountOnce(String entity, String dataSource, String creditorType) {
        load("repay");
        DynamicObject repay = bill("cfm_repaymentbill", 4001);
        // The object loaded from bill 4001 is rewritten and saved twice: once as 4001 for 300,000
        // and once as 4002 for 200,000. On each pass its first loan row gets id 0, the same repay
        // amount and e_ispayinst false.
        for (Object[] amount : new Object[][]{{4001L, "300000"}, {4002L, "200000"}}) {
            repay.set("id", amount[0]);
            repay.set("billno", "RB-" + amount[0]);
            repay.set("billstatus", "C");
            repay.set("confirmstatus", "waitconfirm");
            repay.set("datasource", dataSource);
            repay.set("creditortype", creditorType);
            repay.set("amount", new BigDecimal((String) amount[1]));
            DynamicObject row = repay.getDynamicObjectCollection("loans").get(0);
            row.set("id", 0L);
            row.set("e_repayamount", new BigDecimal((String) amount[1]));
            row.set("e_ispayinst", false);
            SaveServiceHelper.save(new DynamicObject[]{repay});
        }
        // Each repayment is confirmed in its own call. 300,000 plus 200,000 gives returnamount
        // 500,000 in two return_entry rows and takes availamt from 2,000,000 to 1,500,000.
        assertTrue(run(entity, "businessconfirm", 4001).isSuccess());
        assertTrue(run(entity, "businessconfirm", 4002).isSuccess());
        DynamicObject use = bill("gm_guaranteeuse", 62);
        assertAmount("500000", use.getBigDecimal("returnamount"));
        assertEquals(2, use.getDynamicObjectCollection("return_entry").size());
        assertAmount("1500000", bill("gm_guaranteecontract", 61).getBigDecimal("availamt"));
    }

    @Test
    void unauditOfASettlementCentreRepaymentTakesBackItsGuaranteeReturn() {
        load("repay");
        change("cfm_repaymentbill", 4001, "billstatus", "C", "creditortype", "settlecenter");
        // Saving with "op_from_isc=Y" after setting the bill to "C" and settlecenter must already
        // return 500,000 on use 62. Unaudit must then take all of it back, leaving 0 and no return
        // rows.
        run("cfm_repaymentbill", "save", 4001, "op_from_isc=Y");
        assertAmount("500000", bill("gm_guaranteeuse", 62).getBigDecimal("returnamount"));
        assertTrue(run("cfm_repaymentbill", "unaudit", 4001).isSuccess());
        assertAmount("0", bill("gm_guaranteeuse", 62).getBigDecimal("returnamount"));
        assertEquals(0, bill("gm_guaranteeuse", 62).getDynamicObjectCollection("return_entry").size());
    }
}
