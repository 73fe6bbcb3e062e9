/*
 * Checks submit on loan bills of the loan fixture. submit returns the messages of one run, so an
 * empty list means the bill passed. Tests change one stored field at a time and restore it so the
 * bill can reach the next check. They cover contract state, prepaid interest, the receiving
 * account by loan type and source, the credit limit for financial creditors, later rate
 * adjustments and syndicate shares.
 */
package kd.tmc.cfm.business.validate.loanbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.business.BizTestSupport;

class LoanBillSubmitValidatorTest extends BizTestSupport {

    private static List<String> submit(long id) {
        return messages(run("cfm_loanbill", "submit", id));
    }

    @Test
    void submitStoresSubmittedBillWhenHeadCreditAndRateChecksPass() {
        load("loan");
        assertTrue(run("cfm_loanbill", "submit", 2001L).isSuccess());
        // A successful submit stores status B.
        assertEquals("B", bill("cfm_loanbill", 2001L).getString("billstatus"));
    }

    @Test
    void headChecksRefuseClosedContractPrepaidInterestAndMissingAccount() {
        load("loan");
        change("cfm_loancontractbill", 1001L, "contractstatus", "closed");
        assertEquals(Collections.singletonList("合同已结束，不能提交。"), submit(2001L));
        // Restoring the contract to executing lets the later checks run.
        change("cfm_loancontractbill", 1001L, "contractstatus", "executing");

        // With settle mode ykx, paid interest of 300000.00 is not below the draw amount, while
        // 299999.99 later gets past this check.
        change("cfm_loanbill", 2001L, "settleintmode", "ykx", "payedintamount", new BigDecimal("300000.00"));
        assertEquals(Collections.singletonList("结息方式为预扣息时，实付利息必须小于提款金额。"), submit(2001L));
        // A cleared paid interest is reported as empty under the same settle mode.
        change("cfm_loanbill", 2001L, "payedintamount", null);
        assertEquals(Collections.singletonList("结息方式为预扣息时，实付利息不能为空。"), submit(2001L));
        // Once the prepaid check passes, clearing the bank account brings up the missing-account
        // message.
        change("cfm_loanbill", 2001L, "payedintamount", new BigDecimal("299999.99"), "accountbank", null);
        assertEquals(Collections.singletonList("收款账号不能为空。"), submit(2001L));
        // The missing account is named differently for the bond loan type and for the ifm source.
        change("cfm_loanbill", 2001L, "loantype", "bond");
        assertEquals(Collections.singletonList("募集资金账号不能为空。"), submit(2001L));
        change("cfm_loanbill", 2001L, "loantype", "loan", "datasource", "ifm");
        assertEquals(Collections.singletonList("贷款账号不能为空。"), submit(2001L));
    }

    @Test
    void financialCreditorNeedsCreditLimitUnlessProductSaysOtherwise() {
        load("loan");
        // Creditor type bd_finorginfo marks a financial institution, which needs the contract's
        // credit limit.
        change("cfm_loanbill", 2001L, "creditortype", "bd_finorginfo");
        assertEquals(Collections.singletonList("债权人类型为金融机构时，合同的授信额度不能为空。"), submit(2001L));
        // Model 51 drops that need, so the submit passes.
        change("cfm_loanbill", 2001L, "productfactory", bill("cfm_productfactory", 51L));
        assertTrue(submit(2001L).isEmpty());
        // The passing submit left status B, so it is set back to A. With neither model nor
        // contract, no credit limit is asked.
        change("cfm_loanbill", 2001L, "billstatus", "A", "productfactory", null, "loancontractbill", null);
        assertTrue(submit(2001L).isEmpty(), "a bill without a contract is not asked for the contract's credit limit");
    }

    @Test
    void rateAdjustmentAuditedAfterBillCreationBlocksSubmit() {
        load("loan");
        // Dating the bill one hour back makes an adjustment audited now fall after the bill was
        // created.
        change("cfm_loanbill", 2001L, "createtime", new Date(System.currentTimeMillis() - 3_600_000L));
        DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("cfm_rateadjustbill");
        adjust.set("billno", "RA-0001");
        adjust.set("billstatus", "C");
        // adjustcontract ties the adjustment to contract 1001, which the bill belongs to.
        adjust.set("adjustele", "adjustcontract");
        adjust.set("loancontractbill", bill("cfm_loancontractbill", 1001L));
        adjust.set("auditdate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{adjust});
        assertEquals(Collections.singletonList("存在提款单创建后审核的利率调整单，请先进行利率调整处理。"), submit(2001L));
    }

    @Test
    void syndicateSharesMustAddUpToDrawAndStayWithinContractShare() {
        load("loan");
        // With LB-0005 back at status A, its 250000 no longer counts as drawn, so 2004's 200000
        // share fits within the bank's 400000.
        change("cfm_loanbill", 2005L, "billstatus", "A");
        assertTrue(submit(2004L).isEmpty());
        // Each passing submit leaves status B, so it is reset to A. A draw of 300000.01 no longer
        // equals the share total of 300000.00.
        change("cfm_loanbill", 2004L, "billstatus", "A", "drawamount", new BigDecimal("300000.01"));
        assertEquals(1, submit(2004L).size());
        assertTrue(submit(2004L).get(0).startsWith("银团信息分录的提款份额金额的总金额不等于"));
        change("cfm_loanbill", 2004L, "drawamount", new BigDecimal("300000.00"));
        assertTrue(submit(2004L).isEmpty());
        change("cfm_loanbill", 2004L, "billstatus", "A");
        DynamicObject loanBill = bill("cfm_loanbill", 2004L);
        // Row 2's contract share of 150000.00 is below its 200000 draw share.
        loanBill.getDynamicObjectCollection("banksyndicate_entry").get(1).set("e_contractamount", new BigDecimal("150000.00"));
        SaveServiceHelper.save(new DynamicObject[]{loanBill});
        assertEquals(Collections.singletonList("银团信息中的第2行，提款份额金额不能大于合同份额金额。"), submit(2004L));
    }

    @Test
    void syndicateShareAboveBankUndrawnAmountIsRefusedWithThatAmount() {
        load("loan");
        // bank 32 has 400000 on the contract, 250000 drawn by LB-0005: 200000 asked, 150000 left
        assertEquals(Arrays.asList("银团信息中的第2行，提款份额金额不能大于银团未提款份额金额150000.00。"), submit(2004L));
    }
}
