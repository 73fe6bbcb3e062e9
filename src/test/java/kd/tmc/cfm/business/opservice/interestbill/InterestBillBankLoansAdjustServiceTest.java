/*
 * Bill 3101 of the syndicated interest fixture gets a new per-bank split of its interest through
 * bankloansadjust. SPLIT gives two rows on the same interest bill, repayment 9101 and loan 2101,
 * one for each bank id. String.format fills in the two amounts.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

class InterestBillBankLoansAdjustServiceTest extends InterestTestSupport {

    private static final String SPLIT = "adjustbankloans=[{\"instId\":3101,\"payId\":9101,\"loanBillId\":2101,\"bankId\":1000000000091,\"amount\":%s},"
            + "{\"instId\":3101,\"payId\":9101,\"loanBillId\":2101,\"bankId\":1000000000092,\"amount\":%s}]";

    @BeforeEach
    void data() {
        load("interestsl");
    }

    @Test
    void newBankSplitGoesToTheInterestBillAndToTheInterestOfItsRepayment() {
        // 3500 + 2500 = 6000 matches the bill's actual interest, so the split is accepted and
        // copied to both the interest bill and repayment 9101.
        assertTrue(run("cfm_interestbill", "bankloansadjust", 3101, String.format(SPLIT, "3500.00", "2500.00")).isSuccess());
        List<DynamicObject> interestSplit = bill("cfm_interestbill", 3101).getDynamicObjectCollection("slentryentity");
        assertAmount("3500", interestSplit.get(0).getBigDecimal("s_repayinst"));
        assertAmount("3500", interestSplit.get(0).getBigDecimal("s_convertintamt"));
        assertAmount("2500", interestSplit.get(1).getBigDecimal("s_repayinst"));
        List<DynamicObject> repaySplit = bill("cfm_repaymentbill", 9101).getDynamicObjectCollection("slentryentity");
        assertAmount("3500", repaySplit.get(0).getBigDecimal("s_repayinst"));
        assertAmount("2500", repaySplit.get(1).getBigDecimal("s_repayinst"));
        // the principal repaid by each bank stays as it was
        assertAmount("200000", repaySplit.get(0).getBigDecimal("s_repayamount"));
    }

    @Test
    void splitThatDoesNotAddUpToTheActualInterestIsRefused() {
        // 3500 + 2000 = 5500 falls short of the actual interest. The operation is refused with a
        // single message: the split's paid interest total must equal the bill's interest amount.
        OperationResult result = run("cfm_interestbill", "bankloansadjust", 3101, String.format(SPLIT, "3500.00", "2000.00"));
        assertFalse(result.isSuccess());
        assertEquals(Collections.singletonList("银团付息明细中的实付利息合计值需等于对应付息单中付息金额。"), messages(result));
        // After the refusal, the first bank's stored interest keeps its earlier 3000.
        assertAmount("3000", bill("cfm_interestbill", 3101).getDynamicObjectCollection("slentryentity").get(0).getBigDecimal("s_repayinst"));
    }
}
