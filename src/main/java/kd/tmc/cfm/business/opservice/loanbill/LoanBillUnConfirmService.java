/*
 * Cancels the confirmation of loan bills, undoing LoanBillConfirmService: process takes each bill
 * back to waiting for confirmation with no draw type, sets its linked draw application back to
 * being handled and saves it; beforeCommit then writes the bills back to their contracts, whose
 * drawn amounts no longer count them.
 */
package kd.tmc.cfm.business.opservice.loanbill;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class LoanBillUnConfirmService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("drawtype");
        sic.add("confirmstatus");
        sic.add("confirmer");
        sic.add("confirmtime");
        sic.add("loancontractbill");
        //提款申请单
        sic.add("drawapplybill");
        return sic;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject loanBill : dataEntities) {
            loanBill.set("drawtype", null);
        }
        List<DynamicObject> loanBills = Arrays.asList(dataEntities);
        BusinessHelper.clearConfirmInfoForUnAudit(loanBills);
        //取消确权时，关联的提款申请单处理状态回到处理中
        CfmBillCommonHelper.updateApplyBizStatus(loanBills, "drawapplybill", "cfm_draw_apply", ApplyBusinessStatusEnum.HANDING.getValue());
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        LoanWriteBackHelper.writeBack(LoanWriteParam.buildLoanBill(Arrays.asList(dataEntities), LoanWBTypeEnum.UPDATECONTRACT));
    }
}
