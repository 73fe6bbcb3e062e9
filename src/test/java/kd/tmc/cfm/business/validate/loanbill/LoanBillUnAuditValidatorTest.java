/*
 * Checks unaudit on loan bills of the loan fixture and on a bond loan bill. unaudit returns the
 * messages of one run. billWithRow saves a new bill whose single entry row points at the loan
 * under test. Tests move through the checks by clearing each cause before the next, and delete
 * added bills by number once their message has been seen.
 */
package kd.tmc.cfm.business.validate.loanbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.business.BizTestSupport;
import kd.tmc.fbp.common.util.DateUtils;

class LoanBillUnAuditValidatorTest extends BizTestSupport {

    private static List<String> unaudit(long id) {
        return messages(run("cfm_loanbill", "unaudit", id));
    }

    /** A new bill of the entity with one row in the entry, row field set to value. */
    private static void billWithRow(String entity, String billNo, String entry, String field, Object value) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", billNo);
        // Every bill made here is saved in status B, whatever its entity.
        bill.set("billstatus", "B");
        bill.getDynamicObjectCollection(entry).addNew().set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    @Test
    void headChecksRefuseInitConfirmedAdjustedExtendedAndHandEndedBills() {
        load("loan");
        // Each step replaces the previous cause: isinit is cleared in the same change that sets
        // the confirm status.
        change("cfm_loanbill", 2002L, "isinit", true);
        assertEquals(Collections.singletonList("初始化生成的提款单不能进行此操作，请在初始化单中反初始化。"), unaudit(2002L));
        change("cfm_loanbill", 2002L, "isinit", false, "confirmstatus", "yetconfirm");
        assertEquals(Collections.singletonList("确认状态不是待确认，不能反审核。"), unaudit(2002L));
        // A renewal expiry on the bill marks it as extended.
        change("cfm_loanbill", 2002L, "confirmstatus", "waitconfirm", "renewalexpiredate", DateUtils.getCurrentDate());
        assertEquals(Collections.singletonList("提款单已展期，不能反审核。"), unaudit(2002L));
        // With isnofixedterm set, the extension check is no longer reported although the renewal
        // expiry remains, so the rate history row is reported next.
        change("cfm_loanbill", 2002L, "isnofixedterm", true);
        DynamicObject loanBill = bill("cfm_loanbill", 2002L);
        loanBill.getDynamicObjectCollection("ratehistory_entry").addNew().set("rh_rateadjno", "RA-0001");
        SaveServiceHelper.save(new DynamicObject[]{loanBill});
        assertEquals(Collections.singletonList("提款单已进行利率调整，不能反审核。"), unaudit(2002L));
        // The hand-ended contract is reported even though the rate history row is still on the
        // bill.
        change("cfm_loancontractbill", 1001L, "contractstatus", "closed", "ishandend", true);
        assertEquals(Collections.singletonList("合同HT-0001已手工终结，不能进行此操作。"), unaudit(2002L));
    }

    @Test
    void unifiedLoanEntriesAndRateAdjustmentsReferringToTheBillBlockUnaudit() {
        load("loan");
        // A unified loan row with e_loanbillid 2002 links bill LB-U1 to the loan.
        billWithRow("cfm_loanbill", "LB-U1", "unifyloanfrom_entry", "e_loanbillid", 2002L);
        assertEquals(Collections.singletonList("已被放款单【LB-U1】的统借统还分录关联，不能反审核。"), unaudit(2002L));
        // LB-U1 is deleted so that the rate adjustment row referring to 2002 is what gets
        // reported.
        DeleteServiceHelper.delete("cfm_loanbill", new QFilter[]{new QFilter("billno", "=", "LB-U1")});
        billWithRow("cfm_rateadjustbill", "RA-0002", "entry", "ldrawbill", bill("cfm_loanbill", 2002L));
        assertEquals(Collections.singletonList("提款单存在利率调整单RA-0002，不能反审核。"), unaudit(2002L));
    }

    @Test
    void outsideGroupLoanMustBeDrawnAndFreeOfDownstreamBills() {
        load("loan");
        // For the outside group loan 2003, a cleared draw type does not count as drawn.
        change("cfm_loanbill", 2003L, "confirmstatus", "waitconfirm", "drawtype", null);
        assertEquals(Collections.singletonList("关联贷款的提款类型不是已提款，不能反审核。"), unaudit(2003L));
        change("cfm_loanbill", 2003L, "drawtype", "drawed");
        // Fixture application 5001 (AP-0001) refers to 2003 until its loanbill is cleared.
        assertEquals(Collections.singletonList("提款单存在业务办理单AP-0001，不能进行此操作。"), unaudit(2003L));
        change("cfm_apply_loanbill", 5001L, "loanbill", null);
        billWithRow("cfm_repayapplybill", "RA-AP1", "loans", "e_loanbill", bill("cfm_loanbill", 2003L));
        assertEquals(Collections.singletonList("提款单存在还款申请单RA-AP1，不能进行此操作。"), unaudit(2003L));
        DeleteServiceHelper.delete("cfm_repayapplybill", new QFilter[]{new QFilter("billno", "=", "RA-AP1")});
        billWithRow("cfm_repaymentbill", "RP-0001", "loans", "e_loanbill", bill("cfm_loanbill", 2003L));
        List<String> messages = unaudit(2003L);
        assertEquals(1, messages.size());
        // Only the repayment number is required to appear in its message.
        assertTrue(messages.get(0).contains("RP-0001"), messages.get(0));
        DeleteServiceHelper.delete("cfm_repaymentbill", new QFilter[]{new QFilter("billno", "=", "RP-0001")});
        // Once every referring bill is removed, 2003 unaudits.
        assertTrue(unaudit(2003L).isEmpty());
    }

    @Test
    void bondLoanIsBlockedByBondRepaymentApplication() {
        load("loan");
        // Bond loan 2101 is made audited, waiting for confirmation and drawn.
        change("cfm_loanbill_bond", 2101L, "billstatus", "C", "confirmstatus", "waitconfirm", "drawtype", "drawed");
        billWithRow("cfm_repayapplybill", "RA-AP1", "loans", "e_loanbill", bill("cfm_loanbill_bond", 2101L));
        // A plain repayment application does not block the bond loan. The bill is then set back to
        // C before the next run.
        assertTrue(messages(run("cfm_loanbill_bond", "unaudit", 2101L)).isEmpty());
        change("cfm_loanbill_bond", 2101L, "billstatus", "C");
        billWithRow("cfm_repayapplybill_bond", "RB-AP1", "loans", "e_loanbill", bill("cfm_loanbill_bond", 2101L));
        // A bond repayment application does block it.
        assertEquals(Collections.singletonList("提款单存在还款申请单RB-AP1，不能进行此操作。"), messages(run("cfm_loanbill_bond", "unaudit", 2101L)));
    }

    @Test
    void settleCenterLoanFromSettlementIsUnauditedThere() {
        load("loan");
        // A settle-centre loan from source ifm must be unaudited in settlement, while the same
        // loan from source cfm passes.
        change("cfm_loanbill", 2001L, "billstatus", "C", "creditortype", "settlecenter", "datasource", "ifm");
        assertEquals(Collections.singletonList("该提款单由结算中心放款生成，不能反审核，请在结算中心操作。"), unaudit(2001L));
        change("cfm_loanbill", 2001L, "datasource", "cfm");
        assertTrue(unaudit(2001L).isEmpty());
    }
}
