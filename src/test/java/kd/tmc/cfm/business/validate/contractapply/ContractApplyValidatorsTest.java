/*
 * Tests the save, submit and unaudit checks of contract change applications against contract 1002
 * in the "sample" fixture. Each test bends one fact and reads the first message from `refused`,
 * which also asserts that the operation failed. The facts include the contract's status and
 * repayment way, the drawn amount, open draws, credit, plans, loan type and later draws. `audited`
 * takes an application through save, submit and audit in that order, because the unaudit checks
 * need an audited change. The unaudit tests also depend on creation and modify times lying in the
 * future.
 */
package kd.tmc.cfm.business.validate.contractapply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.business.LoanContractTestSupport;

/** Save (consistency), submit and unaudit checks of contract change applications. */
class ContractApplyValidatorsTest extends LoanContractTestSupport {

    @BeforeEach
    void data() {
        load("sample");
    }

    private static List<String> refused(String operation, long id) {
        OperationResult result = run("cfm_contract_apply", operation, id);
        // Failing here stops a test early when an operation unexpectedly succeeds, instead of the
        // test comparing an empty message list.
        assertFalse(result.isSuccess());
        return messages(result);
    }

    private static void audited(long id) {
        OperationResult save = run("cfm_contract_apply", "save", id);
        // The save messages are attached to the assertion, so a failed save shows why.
        assertTrue(save.isSuccess(), messages(save).toString());
        assertTrue(run("cfm_contract_apply", "submit", id).isSuccess());
        assertTrue(run("cfm_contract_apply", "audit", id).isSuccess());
    }

    @Test
    void onlyOnePendingApplicationPerAuditedContract() {
        assertTrue(run("cfm_contract_apply", "save", 4001).isSuccess());
        assertTrue(run("cfm_contract_apply", "save", 4001).isSuccess(), "the pending application itself is saved again");
        DynamicObject second = BusinessDataServiceHelper.newDynamicObject("cfm_contract_apply");
        second.set("loancontractbill", bill("cfm_loancontractbill", 1002));
        second.set("amount", dec("2000000"));
        OperationResult result = OperationServiceHelper.executeOperate("save", "cfm_contract_apply", new Object[]{second}, OperateOption.create());
        // Contract 1002 already has application 4001 pending, so a second application on it is
        // refused.
        assertEquals("“合同单据编号”需满足：不存在变更申请单。", messages(result).get(0));
        second.set("loancontractbill", bill("cfm_loancontractbill", 1001));
        result = OperationServiceHelper.executeOperate("save", "cfm_contract_apply", new Object[]{second}, OperateOption.create());
        // Contract 1001 is not audited, and that is the condition reported once the
        // pending-application rule no longer applies.
        assertEquals("“合同单据编号”需满足：“单据状态”等于“已审核”。", messages(result).get(0));
    }

    @Test
    void anInstalmentRepaymentWayIsNotChanged() {
        change("cfm_loancontractbill", 1002, "repaymentway", "debx");
        // Only the number of messages is asserted, which is exactly one, not their text.
        assertEquals(1, refused("save", 4001).size());
    }

    @Test
    void theNewAmountMayNotFallBelowWhatIsDrawn() {
        change("cfm_loancontractbill", 1002, "drawamount", dec("500000"));
        // The new amount of 400000 falls below the 500000 already drawn.
        change("cfm_contract_apply", 4001, "amount", dec("400000"));
        assertEquals("借款金额应大于已提款金额。", refused("submit", 4001).get(0));
    }

    @Test
    void aDrawNotYetAuditedBlocksTheChange() {
        drawBill(8001, 1002, "100000", "billstatus", "B");
        assertEquals("LC-2合同有在途提款/还款，请完成后再变更。", refused("submit", 4001).get(0));
    }

    @Test
    void aNewAmountMustFitTheCreditAndMayNotChangeWhilePlansArePending() {
        change("cfm_contract_apply", 4001, "amount", dec("4000000"));
        // 4000000 fails to take credit. 2500000 fits the credit but is then refused because the
        // contract still has pending plan rows.
        assertEquals("授信占用失败，请检查可用额度后重新提交。", refused("submit", 4001).get(0));
        change("cfm_contract_apply", 4001, "amount", dec("2500000"));
        assertEquals("合同提款计划不为空，不允许修改借款金额。", refused("submit", 4001).get(0));
    }

    @Test
    void aSyndicatedChangeMustShareOutTheWholeAmount() {
        change("cfm_loancontractbill", 1002, "loantype", "sl");
        bill("cfm_contract_apply", 4001);
        change("cfm_contract_apply", 4001, "loantype", "sl");
        assertEquals("银团份额总金额不等于合同金额。", refused("submit", 4001).get(0));
    }

    @Test
    void aDrawMadeAfterTheChangeBlocksItsUnaudit() {
        audited(4001);
        // A creation time one second ahead places the draw after the audited change, so the change
        // may no longer be unaudited.
        drawBill(8001, 1002, "100000", "createtime", new Date(System.currentTimeMillis() + 1000));
        assertEquals("变更后已发生了新的提款业务“LB-8001”，不允许反审核。", refused("unaudit", 4001).get(0));
    }

    @Test
    void anAmountChangeOrAnOlderApplicationIsNotUnaudited() {
        DynamicObject contract = bill("cfm_loancontractbill", 1002);
        // Marking the plan row drawn stops pending plans from blocking the amount change at
        // submit, as they do at 2500000 above.
        contract.getDynamicObjectCollection("drawdownplan_entry").get(0).set("e_drawstate", "1");
        SaveServiceHelper.save(new DynamicObject[]{contract});
        change("cfm_contract_apply", 4001, "amount", dec("1900000"));
        audited(4001);
        assertEquals("合同变更金额后不支持反审核，请重新变更。", refused("unaudit", 4001).get(0));
        newBill("cfm_contract_apply", "id", 4002L, "billno", "CA-2", "billstatus", "A", "loancontractbill", bill("cfm_loancontractbill", 1002),
                "amount", dec("1900000"));
        audited(4002);
        // A later modify time makes 4002 the newer application, so unauditing the older 4001 first
        // is refused.
        change("cfm_contract_apply", 4002, "modifytime", new Date(System.currentTimeMillis() + 1000));
        assertEquals("LC-2存在多张申请单，必须按倒序顺序依次反审核。", refused("unaudit", 4001).get(0));
    }
}
