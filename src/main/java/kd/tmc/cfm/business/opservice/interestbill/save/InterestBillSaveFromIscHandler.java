/*
 * Writes interest information back to the source loan bill when an interest bill save comes from
 * integration. doFilter admits only saves flagged as coming from integration, and doProcess does
 * nothing. The write-back happens in doBeforeCommit, once per bill, keyed by the bill's
 * sourcebillid and marked as from integration.
 */
package kd.tmc.cfm.business.opservice.interestbill.save;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.fbp.business.opservice.common.chain.AbstractBusinessBatchHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;

/**
 * 利息单保存，集成来源处理器
 */
public class InterestBillSaveFromIscHandler extends AbstractBusinessBatchHandler {

    @Override
    public void doProcess(DynamicObject[] bizBills, BusinessHandleParam param) {
    }

    @Override
    public void doBeforeCommit(DynamicObject[] bizBills, BusinessHandleParam param) {
        handleOpFromIsc(bizBills);
    }

    /**
     * 操作来源于集成时，回写源单（放款单）利息信息
     * @param dataEntities    目标单据数据包
     */
    private void handleOpFromIsc(DynamicObject[] dataEntities) {
        for (DynamicObject intBill : dataEntities) {
            // There is one write-back call per bill, so several bills on the same loan bill write
            // that loan bill back several times.
            LoanWriteBackHelper.writeBack(LoanWriteParam.build(intBill.getLong("sourcebillid"), LoanWBTypeEnum.INTEREST).setFromIsc(true));
        }
    }

    @Override
    public boolean doFilter(DynamicObject[] dynamicObjects, BusinessHandleParam param) {
        return ((InterestBillSaveParam) param.getInParam()).isFromIsc();
    }

}
