/*
 * Runs contract change application 4001 against loan contract 1002 and checks the statuses and
 * amounts each step leaves on both bills. The steps are save, submit, audit, unaudit and delete,
 * plus the ContractApplyService microservice. Every test reloads the "sample" set. Save puts the
 * contract into "updating". Audit copies the application's fields onto the contract and returns it
 * to "registered". Unaudit or revertContract restores the earlier contract values, credit use and
 * guarantee use, while unaudit with the back option only marks the application returned. Most
 * tests need save, submit and audit to run in that order before the step under test.
 */
package kd.tmc.cfm.business.opservice.contractapply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.business.LoanContractTestSupport;

class ContractApplyJobsTest extends LoanContractTestSupport {

    @BeforeEach
    void data() {
        load("sample");
    }

    /**
     * Fails the test with the operation's messages as the assertion text, so a refused step shows
     * why it was refused.
     */
    private static void ok(OperationResult result) {
        assertTrue(result.isSuccess(), messages(result).toString());
    }

    @Test
    void saveMarksTheContractAsUpdatingAndTheApplicationAsApplying() {
        ok(run("cfm_contract_apply", "save", 4001));
        assertEquals("updating", bill("cfm_loancontractbill", 1002).getString("contractstatus"));
        assertEquals("applying", bill("cfm_contract_apply", 4001).getString("bizstatus"));
    }

    @Test
    void switchingTheContractGivesTheFormerOneItsStatusBack() {
        // After the first save, contract 1002 is already "updating". The application is then
        // pointed at 1003 and submitted directly through OperationServiceHelper, which must hand
        // 1002 its "registered" status back, put 1003 into "updating" and leave the application at
        // "B".
        ok(run("cfm_contract_apply", "save", 4001));
        change("cfm_loancontractbill", 1003, "drawamount", dec("100000"));
        DynamicObject apply = bill("cfm_contract_apply", 4001);
        apply.set("loancontractbill", bill("cfm_loancontractbill", 1003));
        ok(OperationServiceHelper.executeOperate("submit", "cfm_contract_apply", new Object[]{apply}, OperateOption.create()));
        assertEquals("registered", bill("cfm_loancontractbill", 1002).getString("contractstatus"));
        assertEquals("updating", bill("cfm_loancontractbill", 1003).getString("contractstatus"));
        assertEquals("B", bill("cfm_contract_apply", 4001).getString("billstatus"));
    }

    @Test
    void auditWritesTheChangeOntoTheContract() {
        ok(run("cfm_contract_apply", "save", 4001));
        ok(run("cfm_contract_apply", "submit", 4001));
        ok(run("cfm_contract_apply", "audit", 4001));
        // After audit, the contract carries the application's name and guarantee "1", and the
        // application's bizstatus reads "done".
        DynamicObject contract = bill("cfm_loancontractbill", 1002);
        assertEquals("Working capital (renamed)", contract.getString("contractname"));
        assertEquals("1", contract.getString("guarantee"));
        assertEquals("registered", contract.getString("contractstatus"));
        assertEquals("done", bill("cfm_contract_apply", 4001).getString("bizstatus"));
    }

    @Test
    void anAmountChangeMovesTheUndrawnAmountAndTheCreditHeld() {
        // The first drawdown plan row of 1002 gets e_drawstate "1" before the change. Raising the
        // application amount from the contract's 2,000,000 to 2,500,000 must then give
        // notdrawamount 2,500,000 and credit use 7002 of 2,500,000. Limit 31's usedamt becomes
        // 4,000,000, which is the sample's 3,500,000 plus the 500,000 increase.
        DynamicObject contract = bill("cfm_loancontractbill", 1002);
        contract.getDynamicObjectCollection("drawdownplan_entry").get(0).set("e_drawstate", "1");
        SaveServiceHelper.save(new DynamicObject[]{contract});
        change("cfm_contract_apply", 4001, "amount", dec("2500000"));
        ok(run("cfm_contract_apply", "save", 4001));
        ok(run("cfm_contract_apply", "submit", 4001));
        ok(run("cfm_contract_apply", "audit", 4001));
        assertEquals(dec("2500000"), amount(bill("cfm_loancontractbill", 1002), "notdrawamount"));
        assertEquals(dec("2500000"), amount(bill("cfm_credituse", 7002), "useamt"));
        assertEquals(dec("4000000"), amount(bill("cfm_creditlimit", 31), "usedamt"));
    }

    /**
     * Appends an entry_gcontract row on guarantee contract 41 with the given amount to the bill
     * and saves it. Putting different amounts on the contract and on the application shows which
     * side the guarantee use follows.
     */
    private static void guaranteeRow(String entity, long id, String amount) {
        DynamicObject bill = bill(entity, id);
        DynamicObject row = bill.getDynamicObjectCollection("entry_gcontract").addNew();
        row.set("gcontract", bill("gm_guaranteecontract", 41));
        row.set("gamount", new BigDecimal(amount));
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    @Test
    void unauditRestoresTheContractAsItWasBeforeTheChange() {
        // The contract holds 800,000 on guarantee 41 and the application holds 1,000,000. Audit
        // therefore sets usedamt to 1,000,000, and unaudit takes it back to 800,000 together with
        // the old name and guarantee "4".
        guaranteeRow("cfm_loancontractbill", 1002, "800000");
        guaranteeRow("cfm_contract_apply", 4001, "1000000");
        ok(run("cfm_contract_apply", "save", 4001));
        ok(run("cfm_contract_apply", "submit", 4001));
        ok(run("cfm_contract_apply", "audit", 4001));
        assertEquals(dec("1000000"), amount(bill("gm_guaranteecontract", 41), "usedamt"));
        ok(run("cfm_contract_apply", "unaudit", 4001));
        assertEquals(dec("800000"), amount(bill("gm_guaranteecontract", 41), "usedamt"));
        DynamicObject contract = bill("cfm_loancontractbill", 1002);
        assertEquals("Working capital", contract.getString("contractname"));
        assertEquals("4", contract.getString("guarantee"));
        assertEquals("updating", contract.getString("contractstatus"));
        assertEquals("applying", bill("cfm_contract_apply", 4001).getString("bizstatus"));
    }

    @Test
    void unauditWithBackOnlyMarksTheApplicationReturned() {
        ok(run("cfm_contract_apply", "save", 4001));
        ok(run("cfm_contract_apply", "submit", 4001));
        ok(run("cfm_contract_apply", "audit", 4001));
        // With the "back=back" option, unaudit only marks the application "returned" and
        // "yetreturn"; the contract keeps the renamed value written by audit.
        ok(run("cfm_contract_apply", "unaudit", 4001, "back=back"));
        assertEquals("returned", bill("cfm_contract_apply", 4001).getString("bizstatus"));
        assertEquals("yetreturn", bill("cfm_contract_apply", 4001).getString("confirmstatus"));
        assertEquals("Working capital (renamed)", bill("cfm_loancontractbill", 1002).getString("contractname"));
    }

    @Test
    void deleteGivesTheContractItsStatusBack() {
        ok(run("cfm_contract_apply", "save", 4001));
        // With 500,000 drawn on the contract, deleting the application gives it back as
        // "executing", not the "registered" that the switching test expects for 1002 with nothing
        // drawn.
        change("cfm_loancontractbill", 1002, "drawamount", dec("500000"));
        ok(run("cfm_contract_apply", "delete", 4001));
        assertEquals("executing", bill("cfm_loancontractbill", 1002).getString("contractstatus"));
        assertNull(bill("cfm_contract_apply", 4001));
    }

    @Test
    void theMicroServiceUpdatesAndRevertsTheContract() {
        // The microservice takes the array of applications wrapped as one argument. updateContract
        // applies the change with no save or audit, and revertContract restores the name while the
        // contract stays "updating".
        DynamicObject[] applies = {bill("cfm_contract_apply", 4001)};
        DispatchServiceHelper.invokeBizService("tmc", "cfm", "ContractApplyService", "updateContract", new Object[]{applies});
        assertEquals("Working capital (renamed)", bill("cfm_loancontractbill", 1002).getString("contractname"));
        DispatchServiceHelper.invokeBizService("tmc", "cfm", "ContractApplyService", "revertContract", new Object[]{applies});
        assertEquals("Working capital", bill("cfm_loancontractbill", 1002).getString("contractname"));
        assertEquals("updating", bill("cfm_loancontractbill", 1002).getString("contractstatus"));
    }

    @Test
    void revertingAnAmountChangeThroughTheMicroServicePutsTheCreditHeldBack() {
        // Updating with an amount of 2,500,000 raises credit use 7002. Reverting puts the contract
        // amount and the use back to 2,000,000 and limit 31's usedamt back to 3,500,000, undoing
        // the 500,000 the update held.
        change("cfm_contract_apply", 4001, "amount", dec("2500000"));
        DynamicObject[] applies = {bill("cfm_contract_apply", 4001)};
        DispatchServiceHelper.invokeBizService("tmc", "cfm", "ContractApplyService", "updateContract", new Object[]{applies});
        assertEquals(dec("2500000"), amount(bill("cfm_credituse", 7002), "useamt"));
        DispatchServiceHelper.invokeBizService("tmc", "cfm", "ContractApplyService", "revertContract", new Object[]{applies});
        assertEquals(dec("2000000"), amount(bill("cfm_loancontractbill", 1002), "amount"));
        assertEquals(dec("2000000"), amount(bill("cfm_credituse", 7002), "useamt"));
        assertEquals(dec("3500000"), amount(bill("cfm_creditlimit", 31), "usedamt"));
    }
}
