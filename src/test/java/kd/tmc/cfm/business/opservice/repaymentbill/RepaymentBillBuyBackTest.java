/*
 * Tests buy-back repayments on a bond loan. Confirm, not audit, writes the bought-back amount onto
 * bond 2101, its investor row and contract 1101, and cancel confirm takes it off again. Other
 * tests cover buy-and-resell, submit limits on buy-back rows, and unaudit refused while a resale
 * bond is submitted. They also cover a loop bond limit that audit frees and unaudit takes back
 * only when enough is available, built by loopLimitOnTheBond.
 */
package kd.tmc.cfm.business.opservice.repaymentbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cfm.business.BizTestSupport;

class RepaymentBillBuyBackTest extends BizTestSupport {

    private static final String REPAY = "cfm_repaymentbill";

    @Test
    void bankBondBuyBackIsWrittenToInvestorAndContractOnConfirmNotOnAudit() {
        load("repaybond");
        // Audit alone leaves the bond's buy-back total at 0.
        assertTrue(run(REPAY, "audit", 4101).isSuccess());
        assertAmount("0", bill("cfm_loanbill_bond", 2101).getBigDecimal("buybacktotalamt"));
        assertTrue(run(REPAY, "businessconfirm", 4101).isSuccess());
        DynamicObject bond = bill("cfm_loanbill_bond", 2101);
        assertAmount("100000", bond.getBigDecimal("buybacktotalamt"));
        assertAmount("100000", bond.getBigDecimal("canceltotalamt"));
        // The buy-back also counts as cancelled, and the bond becomes partpayment because
        // principal remains outstanding.
        assertAmount("800000", bond.getBigDecimal("notrepayamount"));
        assertEquals("partpayment", bond.getString("drawtype"));
        DynamicObject investor = bond.getDynamicObjectCollection("investor_entry").get(0);
        assertAmount("100000", investor.getBigDecimal("e_buybackedamt"));
        // The investor's remaining amount falls by the buy-back: 600000 - 100000 = 500000.
        assertAmount("500000", investor.getBigDecimal("e_avalinvestamt"));
        assertAmount("100000", bill("cfm_loancontract_bo", 1101).getBigDecimal("buybacktotalamt"));
    }

    @Test
    void cancelConfirmTakesTheBuyBackOffInvestorAndContract() {
        load("repaybond");
        run(REPAY, "audit", 4101);
        run(REPAY, "businessconfirm", 4101);
        assertTrue(run(REPAY, "cancelconfirm", 4101).isSuccess());
        DynamicObject bond = bill("cfm_loanbill_bond", 2101);
        assertAmount("0", bond.getBigDecimal("buybacktotalamt"));
        // Cancel confirm restores the investor's full 600000.
        assertAmount("600000", bond.getDynamicObjectCollection("investor_entry").get(0).getBigDecimal("e_avalinvestamt"));
        assertAmount("0", bill("cfm_loancontract_bo", 1101).getBigDecimal("canceltotalamt"));
    }

    @Test
    void buyBackAndResellKeepsTheAmountResellable() {
        load("repaybond");
        // With buy-and-resell the 100000 goes to resellableamt on bond and contract, and
        // canceltotalamt stays 0.
        change(REPAY, 4101, "isbuyandresell", true);
        run(REPAY, "audit", 4101);
        run(REPAY, "businessconfirm", 4101);
        assertAmount("100000", bill("cfm_loanbill_bond", 2101).getBigDecimal("resellableamt"));
        assertAmount("0", bill("cfm_loanbill_bond", 2101).getBigDecimal("canceltotalamt"));
        assertAmount("100000", bill("cfm_loancontract_bo", 1101).getBigDecimal("resellableamt"));
    }

    @Test
    void submitRefusesBuyBackAboveTheInvestorsRemainingOrTheRepayAmount() {
        load("repaybond");
        change(REPAY, 4101, "billstatus", "A");
        DynamicObjectCollection rows = bill(REPAY, 4101).getDynamicObjectCollection("buyback_entry");
        // A remaining investment of 50000 is below the row's buy-back amount, so submit reports
        // the remaining-investment limit.
        rows.get(0).set("e_avalinvestamt", new BigDecimal("50000"));
        change(REPAY, 4101, "buyback_entry", rows);
        assertTrue(messages(run(REPAY, "submit", 4101)).stream().anyMatch(m -> m.contains("应小于或等于“剩余投资金额”")));
        rows.get(0).set("e_avalinvestamt", new BigDecimal("600000"));
        // Remaining is back at 600000, but 150000 bought back exceeds the issue's repay amount.
        rows.get(0).set("e_buybackamt", new BigDecimal("150000"));
        change(REPAY, 4101, "buyback_entry", rows);
        assertTrue(messages(run(REPAY, "submit", 4101)).stream().anyMatch(m -> m.contains("总和应小于或等于发行信息的“还款金额”")));
        // Both refusals leave the bill saved at A.
        assertEquals("A", bill(REPAY, 4101).getString("billstatus"));
    }

    @Test
    void unauditIsRefusedWhileAResaleOfTheBondIsSubmitted() {
        load("repaybond");
        // Audited and waiting for confirm, so the resale bond is what the refusal must rest on.
        change(REPAY, 4101, "billstatus", "C", "confirmstatus", "waitconfirm");
        DynamicObject resale = bill("cfm_loanbill_bond", 2101);
        // The resale is a copy of bond 2101 under id 2102 and billno BD-0002. It is submitted,
        // flagged as a resale and points back to 2101 through initbondnof7, with its investors
        // removed.
        resale.set("id", 2102L);
        resale.set("billno", "BD-0002");
        resale.set("billstatus", "B");
        resale.set("resellbond", true);
        resale.set("initbondnof7", bill("cfm_loanbill_bond", 2101));
        resale.getDynamicObjectCollection("investor_entry").clear();
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{resale});
        assertFalse(run(REPAY, "unaudit", 4101).isSuccess());
        // The refusal message names the resale by its billno.
        assertTrue(messages(run(REPAY, "unaudit", 4101)).stream().anyMatch(m -> m.contains("BD-0002")));
    }

    @Test
    void auditFreesALoopBondLimitAndUnauditTakesItAgainOnlyWhileAvailable() {
        load("repaybond");
        // Limit 51 starts with 900000 used and 100000 available.
        loopLimitOnTheBond("900000", "100000");
        assertTrue(run(REPAY, "audit", 4101).isSuccess());
        // Audit frees 100000: used goes from 900000 to 800000 and available from 100000 to 200000.
        assertAmount("800000", bill("bdim_bond_limit", 51).getBigDecimal("usedamt"));
        assertAmount("200000", bill("bdim_bond_limit", 51).getBigDecimal("availamt"));
        // With only 50000 available, unaudit cannot take the 100000 back and is refused. With
        // 200000 restored it succeeds, and used returns to 900000.
        change("bdim_bond_limit", 51, "availamt", new BigDecimal("50000"));
        assertTrue(messages(run(REPAY, "unaudit", 4101)).stream().anyMatch(m -> m.contains("可用额度不足")));
        change("bdim_bond_limit", 51, "availamt", new BigDecimal("200000"));
        assertTrue(run(REPAY, "unaudit", 4101).isSuccess());
        assertAmount("900000", bill("bdim_bond_limit", 51).getBigDecimal("usedamt"));
    }

    @Test
    void batchUnauditRefusesTheSecondBillWhenTheLoopLimitCannotTakeBackBoth() {
        load("repaybond");
        // Only 150000 is available, and the test expects the second bill of the batch to be
        // refused for lack of it.
        loopLimitOnTheBond("850000", "150000");
        change(REPAY, 4101, "billstatus", "C", "confirmstatus", "waitconfirm");
        change(REPAY, 4102, "creditortype", "bank", "confirmstatus", "waitconfirm");
        // Both ids go through one executeOperate call, so they are judged as one batch; on failure
        // the assertion prints every message.
        OperationResult result = OperationServiceHelper.executeOperate("unaudit", REPAY, new Object[]{4101L, 4102L}, OperateOption.create());
        assertTrue(messages(result).stream().anyMatch(m -> m.contains("可用额度不足")), messages(result)::toString);
        // The first bill is unaudited to A while the second stays audited at C.
        assertEquals("A", bill(REPAY, 4101).getString("billstatus"));
        assertEquals("C", bill(REPAY, 4102).getString("billstatus"));
    }

    /** Loop bond limit BL-01 (id 51) with the given used and available amounts, occupied by bond 2101. */
    private static void loopLimitOnTheBond(String usedAmt, String availAmt) {
        // Builds the limit directly with fixed id 51 so change and bill can address it, then links
        // bond 2101 to it through occupybondlimit.
        DynamicObject limit = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bdim_bond_limit");
        limit.set("id", 51L);
        limit.set("number", "BL-01");
        limit.set("limittype", "loop");
        limit.set("usedamt", new BigDecimal(usedAmt));
        limit.set("availamt", new BigDecimal(availAmt));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{limit});
        change("cfm_loanbill_bond", 2101, "occupybondlimit", 51L);
    }
}
