/*
 * Drives operations on loan application 6001 of the "sample" data set through run and checks what
 * each one leaves on the application and on the bills linked to it. Every test reloads the set
 * first, so edits made with change or newBill in one test never reach another. The save tests
 * check that a creditor is found by name and that a save can be refused. The unaudit tests check
 * that credit is released and schemes are reopened. Two further tests show that a downstream bill
 * whose sourcebillid points back at 6001 blocks the operation.
 */
package kd.tmc.cfm.business.opservice.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.business.LoanContractTestSupport;

class LoanApplyJobsTest extends LoanContractTestSupport {

    @BeforeEach
    void data() {
        load("sample");
    }

    @Test
    void saveOfADraftFindsTheCreditorByNameAndResetsTheBusinessStatus() {
        // The bill goes back to draft "A" with creditor 0 and only the text name "Second Bank"
        // set, so save has to resolve the name; the test expects that to land on creditor 12.
        change("cfm_loan_apply", 6001, "billstatus", "A", "creditor", 0L, "textcreditor", "Second Bank");
        OperationResult result = run("cfm_loan_apply", "save", 6001);
        assertTrue(result.isSuccess(), messages(result).toString());
        DynamicObject apply = bill("cfm_loan_apply", 6001);
        assertEquals(12L, apply.getLong("creditor"));
        assertEquals("1", apply.getString("businessstatus"));
    }

    @Test
    void saveRefusesAnInstalmentRepaymentWithoutARate() {
        change("cfm_loan_apply", 6001, "billstatus", "A", "repaymentway", "debx", "interestrate", null);
        OperationResult result = run("cfm_loan_apply", "save", 6001);
        assertFalse(result.isSuccess());
        // The refused save must carry exactly this one message, since the messages are compared as
        // a single-element list, and the application's business status stays "3".
        assertEquals(Collections.singletonList("“债权人类型”为结算中心时，“还款方式”不能选择“等额本息”、“等额本金”、“等本等息”。"),
                messages(result));
        assertEquals("3", bill("cfm_loan_apply", 6001).getString("businessstatus"));
    }

    @Test
    void unauditGivesTheCreditBackAndReopensTheSchemes() {
        // Scheme 6101 starts at status "C" and is linked through a new entry row with isneedscheme
        // on, which gives unaudit a scheme to reopen to "A".
        newBill("cfm_financingscheme", "id", 6101L, "status", "C");
        DynamicObject apply = bill("cfm_loan_apply", 6001);
        apply.set("isneedscheme", true);
        apply.getDynamicObjectCollection("entrys").addNew().set("e_scheme", bill("cfm_financingscheme", 6101));
        SaveServiceHelper.save(new DynamicObject[]{apply});
        OperationResult result = run("cfm_loan_apply", "unaudit", 6001);
        assertTrue(result.isSuccess(), messages(result).toString());
        apply = bill("cfm_loan_apply", 6001);
        assertEquals("A", apply.getString("billstatus"));
        assertEquals("1", apply.getString("businessstatus"));
        // Unaudit clears the credit limit reference and deletes credit use 7001. It lowers usedamt
        // of limit 31 from the sample's 3,500,000 to 2,000,000, a release of 1,500,000.
        assertNull(apply.getDynamicObject("creditlimit"));
        assertNull(bill("cfm_credituse", 7001));
        assertEquals(dec("2000000"), amount(bill("cfm_creditlimit", 31), "usedamt"));
        assertEquals("A", bill("cfm_financingscheme", 6101).getString("status"));
    }

    @Test
    void unauditIsRefusedWhileAnInvestmentContractComesFromTheApplication() {
        // Pointing investment contract 1003 at the application is enough to refuse unaudit, and
        // the first message must name "LC-3".
        change("cim_invest_contract", 1003, "sourcebillid", 6001L);
        OperationResult result = run("cfm_loan_apply", "unaudit", 6001);
        assertFalse(result.isSuccess());
        assertTrue(messages(result).get(0).contains("LC-3"), messages(result).toString());
    }

    @Test
    void generateContractIsRefusedOnceTheApplicationHasAContract() {
        // The same check applies to generatecontract: once contract 1001 names 6001 as its source,
        // the first message must name "LC-1".
        change("cfm_loancontractbill", 1001, "sourcebillid", 6001L);
        OperationResult result = run("cfm_loan_apply", "generatecontract", 6001);
        assertFalse(result.isSuccess());
        assertTrue(messages(result).get(0).contains("LC-1"), messages(result).toString());
    }
}
