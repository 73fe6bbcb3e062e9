/*
 * Tests the save check for bond issue plans, using plan 1004 from the "sample" fixture. A
 * synchronous issue is checked against the bond total and its investors. A floating-rate
 * synchronous issue must carry its reference rate and cycle settings. With synchronous issue off,
 * none of these checks apply. `messages` returns every refusal in order, so each list fixes both
 * the set of messages and their order.
 */
package kd.tmc.cfm.business.validate.bondbillplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.cfm.business.LoanContractTestSupport;

class BondBillPlanValidatorTest extends LoanContractTestSupport {

    @BeforeEach
    void data() {
        load("sample");
    }

    @Test
    void aSyncIssueMayNotExceedTheBondNorItsInvestorsTheIssue() {
        OperationResult result = run("cfm_loancontract_bo", "save", 1004);
        assertFalse(result.isSuccess());
        // Three refusals are expected from one save: the investor total over the issue, a repeat
        // at row 2, and the sync issue over the bond total.
        List<String> expected = Arrays.asList("主要投资人的合计金额不能大于发行金额，请修改。", "第2行投资人重复，请修改。",
                "同步发行的发行金额不能大于发行总额。");
        assertEquals(expected, messages(result));
    }

    @Test
    void aFloatingSyncIssueNeedsItsRateSettingsAndAPlanWithoutSyncIssueIsNotChecked() {
        // Clearing the investor rows and lowering the sync amount to 1000000 removes the first
        // three refusals. Floating interest with cycle adjustment then exposes the missing rate
        // settings.
        change("cfm_loancontract_bo", 1004, "syncdrawamount", dec("1000000"), "investor_entry", null, "interesttype", "float",
                "rateadjuststyle", "cycle");
        OperationResult result = run("cfm_loancontract_bo", "save", 1004);
        assertEquals(Arrays.asList("利率类型为浮动利率时，参考利率不能为空。", "利率调整方式为按周期调整时，首次利率调整日不能为空。",
                "利率调整方式为按周期调整时，利率调整周期不能为空且必须大于0。"), messages(result));
        // Turning synchronous issue off lets the same incomplete floating-rate data save, which
        // shows the rate checks run only for a synchronous issue.
        change("cfm_loancontract_bo", 1004, "issyncdraw", false);
        result = run("cfm_loancontract_bo", "save", 1004);
        assertTrue(result.isSuccess(), messages(result).toString());
    }
}
