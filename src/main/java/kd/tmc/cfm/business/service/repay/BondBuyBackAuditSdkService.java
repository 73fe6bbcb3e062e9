/*
 * Narrows a list of bond buy-back repayment bills by operation key, then updates bond loan bill
 * data for each remaining bill. doProcess and doBeforeCommit each call filterByOperate, which
 * replaces the shared dataEntities field. Audit and unaudit keep bills that do not use SDK-blocked
 * confirmation, businessconfirm and cancelconfirm keep bills that do, and any other key keeps all
 * bills. doBeforeCommit also writes back the initial bond plan for the remaining bills' contracts.
 */
package kd.tmc.cfm.business.service.repay;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.business.helper.BondInvestorHelper;
import kd.tmc.cfm.common.helper.CfmBillSDKHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 回购还款审核SDK
 */
public class BondBuyBackAuditSdkService {

    private List<DynamicObject> dataEntities;
    private String operateKey;

    public BondBuyBackAuditSdkService(List<DynamicObject> dataEntities, String operateKey) {
        this.dataEntities = dataEntities;
        // A null key becomes the empty string, which matches no case, so every bill is kept;
        // switching on null itself would throw NullPointerException.
        this.operateKey = Optional.ofNullable(operateKey).orElse("");
    }

    public void doProcess(boolean isAudit) {
        filterByOperate();
        for (DynamicObject repayBill : dataEntities) {
            BondInvestorHelper.updateBondLoanBillInfo(repayBill, isAudit);
        }

    }

    public void doBeforeCommit() {
        filterByOperate();
        // The list is empty when the filter removed every bill, and then there is nothing to
        // update or write back.
        if (EmptyUtil.isEmpty(dataEntities)) {
            return;
        }
        for (DynamicObject repayBill : dataEntities) {
            BondInvestorHelper.updateBondLoanBillOtherInfo(repayBill);
        }
        // Collects the contract id of every remaining bill, duplicates included, for a single
        // write-back call.
        List<Long> loanContractBillIds = dataEntities.stream().map(o -> o.getLong("loancontractbill.id")).collect(Collectors.toList());
        BondInvestorHelper.writebackInitBondPlanBill(loanContractBillIds);
    }

    /**
     * 根据操作过滤单据
     */
    private void filterByOperate() {
        switch (operateKey) {
            case "audit":
            case "unaudit":
                // 非业务确认（审核和反审核）
                dataEntities = dataEntities.stream().filter(r -> !CfmBillSDKHelper.isUseSdkBlockConfirm(r)).collect(Collectors.toList());
                break;
            case "businessconfirm":
            case "cancelconfirm":
                // 业务确认
                dataEntities = dataEntities.stream().filter(r -> CfmBillSDKHelper.isUseSdkBlockConfirm(r)).collect(Collectors.toList());
                break;
        }
    }

}
