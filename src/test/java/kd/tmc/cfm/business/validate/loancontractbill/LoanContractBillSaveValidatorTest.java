/*
 * Checks the save of loan contract 1001 from the sample fixture, which is reloaded before each
 * test. refusedSave runs save, asserts that it failed and returns the messages, so a test fails if
 * a save it expects refused goes through. Tests change the contract or a linked record, such as
 * the credit limit, model, application, parameter or letters of guarantee. Several validators
 * report on one save, so some tests match a message by content or by membership.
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

/** Save of a loan contract: the consistency, contract and draw plan validators. */
class LoanContractBillSaveValidatorTest extends LoanContractTestSupport {

    @BeforeEach
    void data() {
        load("sample");
    }

    private static List<String> refusedSave() {
        // The messages are returned only after the failure has been asserted.
        OperationResult result = run("cfm_loancontractbill", "save", 1001);
        assertFalse(result.isSuccess());
        return messages(result);
    }

    @Test
    void aLimitThatCannotTakeTheAmountRefusesTheSaveWithTheLimitsMessage() {
        // With no application and an amount of 2000000, limit CL-1 cannot take it, and its message
        // names 1500000. The refused save leaves the limit's used amount at 3500000.
        change("cfm_loancontractbill", 1001, "loanapply", null, "amount", dec("2000000"));
        List<String> messages = refusedSave();
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).contains("CL-1") && messages.get(0).contains("1500000"), messages.toString());
        assertEquals(dec("3500000"), amount(bill("cfm_creditlimit", 31), "usedamt"));
    }

    @Test
    void theLimitMayOnlyBeLinkedThroughAModelThatCommitsItAtAMatchingBank() {
        // Model 21 must commit the credit. Once it does, the limit's bank must match the
        // contract's bank class.
        change("cfm_productfactory", 21, "isloancommit", false);
        assertTrue(refusedSave().get(0).contains("合同占用授信"));
        change("cfm_productfactory", 21, "isloancommit", true);
        change("cfm_creditlimit", 31, "bank", bill("bd_finorginfo", 12));
        assertTrue(refusedSave().get(0).contains("银行类别不匹配"));
    }

    @Test
    void aBankLoanRefusesAnInnerUnitCreditorAndAnEntrustedLoanABank() {
        // An inner unit creditor is refused for an ordinary loan type, and a bank creditor is
        // refused for an entrusted loan.
        change("cfm_loancontractbill", 1001, "creditortype", "innerunit", "creditor", 2L, "creditlimit", null);
        assertTrue(refusedSave().contains("借款类型为普通贷款或银团贷款，债权人类型不能为内部单位、客商。"));
        change("cfm_loancontractbill", 1001, "loantype", "entrust", "creditortype", "bank", "creditor", 11L);
        assertTrue(refusedSave().contains("借款类型为委托贷款或企业往来，债权人类型不能为银行、非银行金融机构或结算中心。"));
    }

    @Test
    void anApplicationBacksOneContractUnlessParameterCfm010AllowsMore() {
        // Linking contract 1002 to application 6001 gives that application a second contract.
        change("cfm_loancontractbill", 1002, "loanapply", bill("cfm_loan_apply", 6001));
        assertTrue(refusedSave().contains("申请单已存在下游合同。"));
        // A tmc_parameter for app cfm and org 1 with cfm010 set allows the save.
        newBill("tmc_parameter", "appid", "cfm", "org", bill("bos_org", 1), "cfm010", true);
        OperationResult result = run("cfm_loancontractbill", "save", 1001);
        assertTrue(result.isSuccess(), messages(result).toString());
    }

    @Test
    void repaymentWayAndSettlementModeMustMatchAndAFixedRateTakesNoSofr() {
        // Settle mode lsbq does not match the repayment way, and SOFR is refused on a fixed rate.
        // Both messages are returned.
        change("cfm_loancontractbill", 1001, "settleintmode", "lsbq", "issofrrate", true);
        List<String> messages = refusedSave();
        assertTrue(messages.contains("“还款方式”与“结息方式”不匹配，请检查。"), messages.toString());
        assertTrue(messages.contains("当“利率类型”为“固定利率”时，“SOFR利率”和“复利计息”不能打开。"), messages.toString());
    }

    @Test
    void aOnceDrawTakesOnePlanAndPlansStayInsideTheContract() {
        // The once draw way with the fixture's several plans yields this as the first message.
        change("cfm_loancontractbill", 1001, "drawway", "once");
        assertEquals("提款/放款方式为一次性，只能有一笔计划。", refusedSave().get(0));
        DynamicObject contract = bill("cfm_loancontractbill", 1001);
        contract.set("drawway", "many");
        // Moving plan 1 to 2025-12-31 gives a first message that names 2026-01-02, and raising
        // plan 2 to 700000 gives the second.
        contract.getDynamicObjectCollection("drawdownplan_entry").get(0).set("e_plandrawdate", date("2025-12-31"));
        contract.getDynamicObjectCollection("drawdownplan_entry").get(1).set("e_plandrawamt", dec("700000"));
        SaveServiceHelper.save(new DynamicObject[]{contract});
        List<String> messages = refusedSave();
        assertEquals(2, messages.size(), messages.toString());
        assertTrue(messages.get(0).contains("2026-01-02"), messages.toString());
    }

    @Test
    void aLetterOfGuaranteeBacksOneRowOfOneContract() {
        newBill("gm_letterofguarantee", "id", 51L, "billno", "LG-1");
        DynamicObject contract = bill("cfm_loancontractbill", 1001);
        contract.getDynamicObjectCollection("entry_letterofgua").addNew().set("letterofguarantee", bill("gm_letterofguarantee", 51));
        // The same letter on rows 1 and 2 is reported as a duplicate.
        contract.getDynamicObjectCollection("entry_letterofgua").addNew().set("letterofguarantee", bill("gm_letterofguarantee", 51));
        SaveServiceHelper.save(new DynamicObject[]{contract});
        assertEquals("保函信息第2行与第1行的保函重复。", refusedSave().get(0));
        DynamicObject other = bill("cfm_loancontractbill", 1002);
        // Contract 1002 (LC-2) also takes letter 51. After row 2 is removed from 1001, only the
        // link to the other contract is reported.
        other.getDynamicObjectCollection("entry_letterofgua").addNew().set("letterofguarantee", bill("gm_letterofguarantee", 51));
        SaveServiceHelper.save(new DynamicObject[]{other});
        contract = bill("cfm_loancontractbill", 1001);
        contract.getDynamicObjectCollection("entry_letterofgua").remove(1);
        SaveServiceHelper.save(new DynamicObject[]{contract});
        assertEquals("保函信息第1行的保函已被其它合同“LC-2”关联。", refusedSave().get(0));
    }
}
