/*
 * Checks cancel-confirm on interest bills of the interest fixture. Before each test, bills 3001,
 * 3002 and 3003 of one loan are set to audited status C and confirmed. Each test then changes one
 * state and compares the single refusal message, or expects success.
 */
package kd.tmc.cfm.business.validate.interestbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.cfm.business.opservice.interestbill.InterestTestSupport;

class InterestBillUnConfirmValidatorTest extends InterestTestSupport {

    @BeforeEach
    void confirmedBills() {
        load("interest");
        for (long id : new long[]{3001, 3002, 3003}) {
            change("cfm_interestbill", id, "billstatus", "C", "confirmstatus", "yetconfirm");
        }
    }

    @Test
    void onlyTheLoansLatestConfirmedInterestBillCanBeUnconfirmed() {
        // 3001 is the earliest bill, so IB-0002 and IB-0003 are named as later confirmed bills.
        // 3003, the latest, is unconfirmed without a message.
        OperationResult result = run("cfm_interestbill", "cancelconfirm", 3001);
        assertEquals(Collections.singletonList("提款单存在后续已确认的付息单IB-0002,IB-0003，请先取消确认后续付息单。"), messages(result));
        assertTrue(run("cfm_interestbill", "cancelconfirm", 3003).isSuccess());
    }

    @Test
    void unconfirmedOrOpeningBillIsRefusedFirst() {
        // 3003 is no longer confirmed and 3002 is marked as an opening bill, so each is refused
        // for its own reason. The refused bill 3002 stays confirmed.
        change("cfm_interestbill", 3003, "confirmstatus", "waitconfirm");
        change("cfm_interestbill", 3002, "isinit", Boolean.TRUE);
        assertEquals(Collections.singletonList("确认状态为已确认的单据才能取消确认。"),
                messages(run("cfm_interestbill", "cancelconfirm", 3003)));
        assertEquals(Collections.singletonList("初始化生成的付息单不能进行此操作。"),
                messages(run("cfm_interestbill", "cancelconfirm", 3002)));
        assertEquals("yetconfirm", bill("cfm_interestbill", 3002).getString("confirmstatus"));
    }

    @Test
    void payPrincipalAndInterestBillWaitsForItsRepaymentToBeWithdrawn() {
        // With repayment 9001 audited, the latest bill 3003 is refused with the pay-type mismatch
        // message.
        change("cfm_repaymentbill", 9001, "billstatus", "C");
        assertEquals(Collections.singletonList("付息单的付息类型与已处理的付息单不一致，不能取消确认。"),
                messages(run("cfm_interestbill", "cancelconfirm", 3003)));
    }

    @Test
    void payInterestBillFollowedByAPayPrincipalAndInterestBillIsRefused() {
        // Once 3001 and 3003 are unconfirmed, 3002 is the only confirmed bill, yet it still gets
        // the mismatch message.
        change("cfm_interestbill", 3003, "confirmstatus", "waitconfirm");
        change("cfm_interestbill", 3001, "confirmstatus", "waitconfirm");
        List<String> messages = messages(run("cfm_interestbill", "cancelconfirm", 3002));
        assertEquals(Collections.singletonList("付息单的付息类型与已处理的付息单不一致，不能取消确认。"), messages);
    }

    @Test
    void payPrincipalAndInterestBillOfAClosedOutLoanIsRefused() {
        // A closeout draw type makes loan 2001 settled, so its bill 3003 is refused.
        change("cfm_loanbill", 2001, "drawtype", "closeout");
        assertEquals(Collections.singletonList("提款单已结清，还本付息生成的付息单不能反审核或取消确认。"),
                messages(run("cfm_interestbill", "cancelconfirm", 3003)));
    }

    @Test
    void billOfAHandEndedContractIsRefused() {
        // The contract is closed by hand, and the bill's contract number supplies HT-0001 for the
        // message.
        change("cfm_loancontractbill", 1001, "contractstatus", "closed", "ishandend", Boolean.TRUE);
        change("cfm_interestbill", 3003, "contractbillno", "HT-0001");
        assertEquals(Collections.singletonList("合同HT-0001已手工终结，不能进行此操作。"),
                messages(run("cfm_interestbill", "cancelconfirm", 3003)));
    }

    @Test
    void unconfirmFromTheRepaymentSkipsEveryCheck() {
        // With repaymentFlag=true, even 3001, which the first test refuses, is unconfirmed.
        assertTrue(run("cfm_interestbill", "cancelconfirm", 3001, "repaymentFlag=true").isSuccess());
    }
}
