package kd.tmc.cfm.business.service.loanbillapply;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.cfm.business.BizTestSupport;
import kd.tmc.fbp.common.util.DateUtils;

class LoanBillApplyServiceTest extends BizTestSupport {

    private static DynamicObject[] applyBill() {
        return new DynamicObject[]{bill("cfm_apply_loanbill", 5001L)};
    }

    @Test
    void handlingAppliesTermAndPlansToLoanAndUndoRestoresThem() {
        load("loan");
        DynamicObject[] apply = applyBill();
        DispatchServiceHelper.invokeBizService("tmc", "cfm", "LoanBillApplyService", "updateLoanBill", (Object) apply);
        assertEquals("4", apply[0].getString("bizstatus"));
        assertEquals("yetconfirm", apply[0].getString("confirmstatus"));
        DynamicObject changed = bill("cfm_loanbill", 2003L);
        assertEquals("2y0m0d", changed.getString("term"));
        assertEquals(DateUtils.stringToDate("2028-01-01", "yyyy-MM-dd"), changed.getDate("expiredate"));
        DynamicObjectCollection repayPlans = changed.getDynamicObjectCollection("repayplan_entry");
        assertEquals(1, repayPlans.size());
        assertEquals(0, new BigDecimal("365000.00").compareTo(repayPlans.get(0).getBigDecimal("enotrepayamount")));
        DynamicObjectCollection intPlans = changed.getDynamicObjectCollection("interest_entry");
        assertEquals(1, intPlans.size());
        assertEquals(0, new BigDecimal("13140.00").compareTo(
                intPlans.get(0).getDynamicObjectCollection("interest_subentry").get(0).getBigDecimal("interestamount")));

        DispatchServiceHelper.invokeBizService("tmc", "cfm", "LoanBillApplyService", "writeBackLoanBill", (Object) applyBill());
        DynamicObject restored = bill("cfm_loanbill", 2003L);
        assertEquals(DateUtils.stringToDate("2027-01-01", "yyyy-MM-dd"), restored.getDate("expiredate"));
        assertEquals(2, restored.getDynamicObjectCollection("repayplan_entry").size());
        assertEquals(2, restored.getDynamicObjectCollection("interest_entry").size());
        assertEquals(2, restored.getDynamicObjectCollection("interest_entry").get(1).getDynamicObjectCollection("interest_subentry").size());
    }

    @Test
    void settleCenterHandlingIsAppliedEvenBeforeConfirmWhenCalledAsService() {
        load("loan");
        change("cfm_apply_loanbill", 5001L, "creditortype", "settlecenter");
        DispatchServiceHelper.invokeBizService("tmc", "cfm", "LoanBillApplyService", "updateLoanBill", (Object) applyBill());
        assertEquals("2y0m0d", bill("cfm_loanbill", 2003L).getString("term"));
    }
}
