/*
 * Undoes the counter-guarantee surety release for repayment bills. process cancels the surety
 * release bills of surety repayments, latest bizdate first. beforeCommit then sets the guarantee
 * status of the related loan or lease contracts back to executing. Both steps read OPERATE_TYPE,
 * so bills confirmed through the SDK are handled on cancelconfirm and other bills on unaudit.
 */
package kd.tmc.cfm.business.opservice.repaymentbill;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.business.helper.SuretyServiceHelper;
import kd.tmc.cfm.common.enums.ContractStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.CfmBillSDKHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 反担保解保取消
 */
public class RepaymentBillSuretyRepayCancelService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("bizdate");
        sic.add("loantype");
        sic.add("issuretyrepay");
        sic.add("loancontractbill");
        return sic;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {

        Map<String, String> opMap = getOperationVariable();
        String repayEntity = dataEntities[0].getDynamicObjectType().getName();
        // Only bills flagged issuretyrepay have a release to cancel.
        List<DynamicObject> repayBills = Arrays.stream(dataEntities)
                .filter(o -> o.getBoolean("issuretyrepay"))
                .sorted((d1, d2) -> d2.getDate("bizdate").compareTo(d1.getDate("bizdate"))) // 还款日期倒序，由后至前逐条取消解保
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(repayBills)) {
            return;
        }

        for (DynamicObject repay : repayBills) {

            //取消反担保解保
            if ( ("unaudit".equals(opMap.get("OPERATE_TYPE")) && CfmBillSDKHelper.isUseSdkBlockConfirm(repay))
                    || ("cancelconfirm".equals(opMap.get("OPERATE_TYPE")) && (!CfmBillSDKHelper.isUseSdkBlockConfirm(repay)) )) {
                continue;
            }
            dealSuretyRepay(repay);
        }

    }


    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        // Unlike process, this does not filter on issuretyrepay. The contract filter below decides
        // which bills apply.
        List<DynamicObject> repayBills = Arrays.stream(dataEntities)
                .sorted(Comparator.comparing(d -> d.getDate("bizdate")))
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(repayBills)) {
            return;
        }

        //恢复借款合同担保状态为执行中
        dealLoanContractBillSurety(repayBills);


    }

    /**
     * Restores the guarantee status for the contracts of loan, sloan or finance-lease repayments
     * that have a loancontractbill, under the opposite rule from the skip in process. For example,
     * on unaudit a non-SDK bill's contract goes back to EXECUTING, while an SDK-confirmed bill's
     * contract is left as it is.
     */
    private void dealLoanContractBillSurety(List<DynamicObject>  repayBills) {
        Map<String, String> opMap = getOperationVariable();
        String repayEntity = repayBills.get(0).getDynamicObjectType().getName();

        // A set, so a contract shared by several bills is updated once.
        Set<Long> loanConbillIds = repayBills.stream()
                .filter(o -> LoanTypeEnum.isLoanOrSloan(o.getString("loantype"))
                        || LoanTypeEnum.isFinLease(o.getString("loantype")))
                .filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("loancontractbill")))
                .filter(r-> ("unaudit".equals(opMap.get("OPERATE_TYPE")) && !CfmBillSDKHelper.isUseSdkBlockConfirm(r))
                        || ("cancelconfirm".equals(opMap.get("OPERATE_TYPE")) && CfmBillSDKHelper.isUseSdkBlockConfirm(r)) )
                .map(o -> o.getDynamicObject("loancontractbill").getLong("id"))
                .collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(loanConbillIds)) {
            return;
        }
        // The debt type comes from the first bill's loantype and is applied to every contract in
        // the batch.
        String debtType = "cfm_loancontract_bl_l";
        if (LoanTypeEnum.isFinLease(repayBills.get(0).getString("loantype"))) {
            debtType = "fl_leasecontractbill";
        }
        for (Long loanConbillId : loanConbillIds) {
            SuretyServiceHelper.updateSuretyStatusById(debtType, loanConbillId, ContractStatusEnum.EXECUTING.getValue());
        }
    }

    /**
     * Finds the surety release bills recorded for this repayment by its id and entity name. It
     * runs cancelsuretyrepay on them with the repayment entity passed as debitType, and does
     * nothing when none are found.
     */
    private void dealSuretyRepay(DynamicObject repay) {
        QFilter qFilter = new QFilter("repaybillid", "=", repay.getPkValue())
                .and("repaybilltype", "=", repay.getDataEntityType().getName());
        DynamicObjectCollection suretyReleases = QueryServiceHelper.query("fbd_suretyreleasebill", "id", new QFilter[]{qFilter});
        if (EmptyUtil.isEmpty(suretyReleases)) {
            return;
        }
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("debitType", repay.getDataEntityType().getName());
        TmcOperateServiceHelper.execOperate("cancelsuretyrepay", "fbd_suretyreleasebill", suretyReleases.stream().map(d->d.getLong("id")).toArray(), operateOption);
    }


}
