/*
 * Checks cancel-confirm on loan bills and on an invest loan bill. cancelConfirm runs it on one
 * loan bill with optional variables and returns the messages. A bill from the current system is
 * refused unless comefrom=bizdealbill is passed, an outside group loan is refused, and apply bills
 * or downstream interest bills of the loan block the cancel.
 */
package kd.tmc.cfm.business.validate.loanbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.business.BizTestSupport;

class LoanBillUnConfirmValidatorTest extends BizTestSupport {

    private static List<String> cancelConfirm(long id, String... variables) {
        return messages(run("cfm_loanbill", "cancelconfirm", id, variables));
    }

    @Test
    void cancelConfirmRefusesOwnSourceOutsideGroupAndUnconfirmedBills() {
        load("loan");
        change("cfm_loanbill", 2002L, "confirmstatus", "yetconfirm");
        assertEquals(Collections.singletonList("单据来源于当前系统，不能取消确认。"), cancelConfirm(2002L));
        // The comefrom=bizdealbill variable lets the same confirmed bill pass.
        assertTrue(cancelConfirm(2002L, "comefrom=bizdealbill").isEmpty());
        assertEquals(Collections.singletonList("外部单位放款的单据不能取消确认。"), cancelConfirm(2003L));
        // Interest bill 3001 is pointed at loan 2001 before 2002 is expected to pass.
        change("cfm_interestbill", 3001L, "sourcebillid", 2001L);
        // Source ifm gets past the current-system check, leaving the confirm status as the cause.
        change("cfm_loanbill", 2002L, "datasource", "ifm", "confirmstatus", "waitconfirm");
        assertEquals(Collections.singletonList("确认状态为已确认的单据才能取消确认。"), cancelConfirm(2002L));
        change("cfm_loanbill", 2002L, "confirmstatus", "yetconfirm");
        assertTrue(cancelConfirm(2002L).isEmpty());
    }

    @Test
    void applyBillsAndInterestBillsOfTheLoanBlockCancelConfirm() {
        load("loan");
        change("cfm_interestbill", 3001L, "sourcebillid", 2001L);
        change("cfm_loanbill", 2002L, "datasource", "ifm", "confirmstatus", "yetconfirm");
        // AP-0001 is made to refer to 2002, so it is reported.
        change("cfm_apply_loanbill", 5001L, "loanbill", bill("cfm_loanbill", 2002L));
        assertEquals(Collections.singletonList("提款单存在业务办理单AP-0001，不能进行此操作。"), cancelConfirm(2002L));
        change("cfm_apply_loanbill", 5001L, "loanbill", null);
        DynamicObject interestBill = BusinessDataServiceHelper.newDynamicObject("cfm_interestbill");
        interestBill.set("billno", "IB-0002");
        // A payinterst interest bill sourced from 2002 is reported by its number as downstream.
        interestBill.set("instbillctg", "payinterst");
        interestBill.set("sourcebillid", 2002L);
        SaveServiceHelper.save(new DynamicObject[]{interestBill});
        List<String> messages = cancelConfirm(2002L);
        assertEquals(1, messages.size());
        assertEquals("存在下游单据IB-0002，请先处理下游单据。", messages.get(0));
    }

    @Test
    void investLoanOfInvestSourceMayCancelWhileAutoConfirmIsBlocked() {
        load("loan");
        DynamicObject investLoan = BusinessDataServiceHelper.newDynamicObject("cim_invest_loanbill");
        investLoan.set("billno", "IL-0001");
        investLoan.set("datasource", "invest");
        investLoan.set("debtortype", "innerunit");
        investLoan.set("confirmstatus", "yetconfirm");
        SaveServiceHelper.save(new DynamicObject[]{investLoan});
        // The id is read after save, once the new bill has one. The innerunit debtor with invest
        // source passes.
        assertTrue(run("cim_invest_loanbill", "cancelconfirm", investLoan.getLong("id")).isSuccess());
        // Debtor type other makes it an outside unit, which is refused like loan 2003.
        investLoan.set("debtortype", "other");
        SaveServiceHelper.save(new DynamicObject[]{investLoan});
        assertEquals(Collections.singletonList("外部单位放款的单据不能取消确认。"),
                messages(run("cim_invest_loanbill", "cancelconfirm", investLoan.getLong("id"))));
    }
}
