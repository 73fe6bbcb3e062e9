/*
 * Checks the reverse-initialization operation, disendinit, on init bill INIT. The bill is refused
 * while it is only saved and not yet inited. After ending, it is refused when a repayment or a
 * draw exists that initialization did not create. The support helpers saved and ended bring the
 * bill to these two states.
 */
package kd.tmc.cfm.business.validate.initbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.business.opservice.initbill.InitBillTestSupport;

class InitBillDisEndInitValidatorTest extends InitBillTestSupport {

    @Test
    void aBillNotInitedCannotBeReversed() {
        // The bill is only saved, so its init status is not inited.
        saved();
        refused(run(INIT_ENTITY, "disendinit", INIT), "初始化状态为已初始化的单据才能反初始化。");
    }

    @Test
    void aRepaymentEnteredAfterInitializationBlocksTheReversal() {
        ended();
        DynamicObject repayment = BusinessDataServiceHelper.newDynamicObject("cfm_repaymentbill");
        repayment.set("billno", "RB-LATER");
        // The repayment refers to the loan bill that initialization generated.
        repayment.getDynamicObjectCollection("loans").addNew().set("e_loanbill", one("cfm_loanbill"));
        SaveServiceHelper.save(new DynamicObject[]{repayment});
        refused(run(INIT_ENTITY, "disendinit", INIT), "提款单存在非初始化生成的还款单，不能反初始化。");
        // The refusal leaves the one generated loan bill and the inited status in place.
        assertEquals(1, all("cfm_loanbill").size());
        assertEquals("inited", init().getString("initstatus"));
    }

    @Test
    void aLoanBillDrawnOutsideInitializationBlocksTheReversal() {
        ended();
        DynamicObject loan = BusinessDataServiceHelper.newDynamicObject("cfm_loanbill");
        loan.set("billno", "LB-LATER");
        // sourcebillid ties the new draw to the contract that initialization generated.
        loan.set("sourcebillid", one("cfm_loancontractbill").getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{loan});
        refused(run(INIT_ENTITY, "disendinit", INIT), "合同存在非初始化生成的提款单，不能反初始化。");
    }
}
