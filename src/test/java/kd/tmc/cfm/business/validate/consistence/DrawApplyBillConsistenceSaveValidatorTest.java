/*
 * Tests the consistency check on saving a draw application against its loan contract, using the
 * "sample" fixture. The check allows only one open application per contract, while saving the open
 * one again still passes. The contract must also be confirmed and have an undrawn amount above
 * zero. Each refusal is read as the first message of the operation result.
 */
package kd.tmc.cfm.business.validate.consistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cfm.business.LoanContractTestSupport;

class DrawApplyBillConsistenceSaveValidatorTest extends LoanContractTestSupport {

    @BeforeEach
    void data() {
        load("sample");
    }

    @Test
    void anApplicationIsSavedAgainButASecondOpenOneIsRefused() {
        // Saving application 5001 again must pass, so the check excludes the application being
        // saved from the open applications it counts.
        assertTrue(run("cfm_draw_apply", "save", 5001).isSuccess());
        DynamicObject second = BusinessDataServiceHelper.newDynamicObject("cfm_draw_apply");
        second.set("loancontractbill", bill("cfm_loancontractbill", 1002));
        // The new application names contract 1002, which 5001 already keeps open, so it is
        // refused.
        OperationResult result = OperationServiceHelper.executeOperate("save", "cfm_draw_apply", new Object[]{second}, OperateOption.create());
        assertEquals("“合同单据编号”不满足：不存在在途申请单。", messages(result).get(0));
    }

    @Test
    void theContractMustBeAuditedConfirmedAndHaveSomethingLeftToDraw() {
        // The two faults are set together, and the expected message names both conditions in one
        // line.
        change("cfm_loancontractbill", 1002, "confirmstatus", "waitconfirm", "notdrawamount", dec("0"));
        OperationResult result = run("cfm_draw_apply", "save", 5001);
        assertEquals("“合同单据编号”不满足：“确认状态”为“已确认”、“未提款金额”大于0。", messages(result).get(0));
    }
}
