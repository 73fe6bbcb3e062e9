/*
 * Tests the bankloansadjust operation, which redistributes a syndicated repayment among its
 * lending banks, and the save checks on the same syndicate rows. The adjust helper sends the split
 * of repayment 4201's loan 2201 over banks 11 and 12 as a JSON adjustbankloans option. A good
 * split rewrites the slentryentity rows and moves the returned credit per bank. A bad one is
 * refused and leaves the bill unchanged.
 */
package kd.tmc.cfm.business.opservice.repaymentbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.cfm.business.BizTestSupport;

class RepayBankLoansAdjustServiceTest extends BizTestSupport {

    private static final String REPAY = "cfm_repaymentbill";

    /**
     * Builds a JSON array of two entries and splices the amounts in as raw number text, so callers
     * pass plain decimal strings.
     */
    private static OperationResult adjust(String bank11, String bank12) {
        return run(REPAY, "bankloansadjust", 4201, "adjustbankloans=[{\"payId\":4201,\"loanBillId\":2201,\"bankId\":11,\"amount\":" + bank11
                + "},{\"payId\":4201,\"loanBillId\":2201,\"bankId\":12,\"amount\":" + bank12 + "}]");
    }

    @Test
    void adjustRewritesTheBankSplitAndMovesTheCreditReturnedPerBank() {
        load("repaysl");
        // An even 250000/250000 split of the 500000 repayment is accepted.
        assertTrue(adjust("250000", "250000").isSuccess());
        DynamicObjectCollection rows = bill(REPAY, 4201).getDynamicObjectCollection("slentryentity");
        assertAmount("250000", rows.get(0).getBigDecimal("s_repayamount"));
        assertAmount("250000", rows.get(1).getBigDecimal("s_repayamount"));
        // Credit uses 31 and 32 each show 250000 returned, and use 31 holds a single return row.
        assertAmount("250000", bill("cfm_credituse", 31).getBigDecimal("returnamt"));
        assertAmount("250000", bill("cfm_credituse", 32).getBigDecimal("returnamt"));
        assertEquals(1, bill("cfm_credituse", 31).getDynamicObjectCollection("return_entry").size());
        assertAmount("1500000", bill("cfm_creditlimit", 21).getBigDecimal("availamt"));
    }

    @Test
    void adjustIsRefusedWhenTheSplitMissesTheRepayAmountOrABanksShare() {
        load("repaysl");
        // 250000 + 200000 = 450000 misses the 500000 total. The next split, 50000/450000, sums
        // right but gives the second bank more than its 400000 repayable share.
        OperationResult result = adjust("250000", "200000");
        assertFalse(result.isSuccess());
        assertTrue(messages(result).get(0).contains("还款金额合计值需等于"));
        result = adjust("50000", "450000");
        assertFalse(result.isSuccess());
        assertTrue(messages(result).get(0).contains("不可超过对应的可还金额"));
        // After both refusals the first row still holds its loaded 300000.
        assertAmount("300000", bill(REPAY, 4201).getDynamicObjectCollection("slentryentity").get(0).getBigDecimal("s_repayamount"));
    }

    @Test
    void syndicateRowsMustMatchTheLoanRowAndStayWithinTheBanksUnpaidShare() {
        load("repaysl");
        // Status A lets save run the row checks on a draft bill.
        change(REPAY, 4201, "billstatus", "A");
        assertTrue(run(REPAY, "save", 4201).isSuccess());
        DynamicObjectCollection rows = bill(REPAY, 4201).getDynamicObjectCollection("slentryentity");
        // With the first row at 300000, setting the second to 100000 makes the syndicate total
        // 400000 against the loan row's 500000.
        rows.get(1).set("s_repayamount", new BigDecimal("100000"));
        change(REPAY, 4201, "slentryentity", rows);
        assertTrue(messages(run(REPAY, "save", 4201)).stream().anyMatch(m -> m.contains("银团还款金额400000.00不等于提款信息还款金额500000.00")));
        rows.get(0).set("s_repayamount", new BigDecimal("50000"));
        // Now the total is right, but 450000 exceeds the second bank's 400000 repayable amount.
        rows.get(1).set("s_repayamount", new BigDecimal("450000"));
        change(REPAY, 4201, "slentryentity", rows);
        assertTrue(messages(run(REPAY, "save", 4201)).stream().anyMatch(m -> m.contains("还款金额450000.00大于可还款金额400000.00")));
    }
}
