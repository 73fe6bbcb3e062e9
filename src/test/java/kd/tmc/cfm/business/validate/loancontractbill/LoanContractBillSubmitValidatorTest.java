/*
 * Runs submit on loan contract 1001 from the "sample" data and checks which changes make it
 * refuse. Before each test the contract is loaded and saved. Each test changes the contract, then
 * refusedSubmit runs submit, asserts that it failed and returns the messages, which the test
 * matches by text or by count.
 */
package kd.tmc.cfm.business.validate.loancontractbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.business.LoanContractTestSupport;

class LoanContractBillSubmitValidatorTest extends LoanContractTestSupport {

    @BeforeEach
    void data() {
        load("sample");
        // The save result is not checked here, so a test that needs a passing save asserts it
        // itself.
        run("cfm_loancontractbill", "save", 1001);
    }

    private static List<String> refusedSubmit() {
        OperationResult result = run("cfm_loancontractbill", "submit", 1001);
        assertFalse(result.isSuccess());
        return messages(result);
    }

    @Test
    void aCreditorNameThatIsNotTheBanksIsRefused() {
        change("cfm_loancontractbill", 1001, "textcreditor", "First Bank Ltd");
        assertTrue(refusedSubmit().contains("债权人数据有误，请重新填写债权人。"));
    }

    @Test
    void submitAsksForMoreThanSaveDoes() {
        DynamicObject contract = bill("cfm_loancontractbill", 1001);
        contract.getDynamicObjectCollection("drawdownplan_entry").clear();
        contract.set("enddate", date("2026-01-02"));
        contract.set("bizdate", date("2026-01-05"));
        contract.set("islimitclause", true);
        contract.set("interesttype", "float");
        // The changes are stored directly, and then a save operation must still pass. So the five
        // messages below are refusals that save does not make for these changes: no drawdown plan,
        // an end date before the business date, a limit clause and float interest.
        SaveServiceHelper.save(new DynamicObject[]{contract});
        assertTrue(run("cfm_loancontractbill", "save", 1001).isSuccess());
        List<String> messages = refusedSubmit();
        assertEquals(5, messages.size(), messages.toString());
    }

    @Test
    void anInstalmentRepaymentNeedsAStagePlan() {
        // Repayment way debx together with settlement mode lsbq is expected to give exactly one
        // refusal.
        change("cfm_loancontractbill", 1001, "repaymentway", "debx", "settleintmode", "lsbq");
        assertEquals(1, refusedSubmit().size());
    }
}
