/*
 * Confirms loan bills manually, with no auto-confirm test. Every bill in the batch is treated as
 * confirmed. process marks each bill drawn, fills its confirmation info, sets its linked draw
 * application to handled and saves it. beforeCommit then writes all the bills back to their
 * contracts, and afterProcess handles attachments.
 */
package kd.tmc.cfm.business.opservice.loanbill;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CfmAttachmentHelper;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class LoanBillConfirmService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(LoanBillConfirmService.class);

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("drawtype");
        sic.add("sourcebillid");
        sic.add("confirmstatus");
        sic.add("confirmer");
        sic.add("confirmtime");
        sic.add("accountbank");
        sic.add("loaneracctbank");
        //应付利息
        sic.add("calculaterateamount");
        //未还款金额
        sic.add("notrepayamount");
        //原币放款金额
        sic.add("amount");
        sic.add("drawamount");
        //原币放款金额
        sic.add("amount");
        sic.add("drawamount");
        sic.add("productfactory");
        sic.add("isinit");
        sic.add("lendernature");
        sic.add("creditorg");
        sic.add("creditor");
        sic.add("creditortype");
        sic.add("textcreditor");
        sic.add("debtortype");
        sic.add("debtor");
        sic.add("textdebtor");
        sic.add("loancontractbill");
        sic.add("loantype");
        //提款申请单
        sic.add("drawapplybill");
        sic.add("datasource");
        sic.add("isnofixedterm");
        return sic;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject loanBill : dataEntities){
            loanBill.set("drawtype", DrawTypeEnum.DRAWED.getValue());
        }
        // Arrays.asList wraps the same array, so the helpers change the very objects that are
        // saved next.
        List<DynamicObject> loanBills = Arrays.asList(dataEntities);
        //处理确权信息
        BusinessHelper.fillConfirmInfo(loanBills);
        //确权时，关联的提款申请单处理状态更新为已处理
        CfmBillCommonHelper.updateApplyBizStatus(loanBills, "drawapplybill", "cfm_draw_apply", ApplyBusinessStatusEnum.HANDED.getValue());
        // Saves the bills inside process, so drawtype, the confirmation info and the other changes
        // are stored before beforeCommit runs the contract write-back.
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // Every bill in the batch is written back with UPDATECONTRACT, unlike auditing, which
        // writes back only the auto-confirmed subset.
        LoanWriteBackHelper.writeBack(LoanWriteParam.buildLoanBill(Arrays.asList(dataEntities), LoanWBTypeEnum.UPDATECONTRACT));
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        CfmAttachmentHelper.dealAttachment(dataEntities);
    }

}
