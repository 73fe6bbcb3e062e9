/*
 * Implements the contract-apply service by delegating to ContractApplyHelper. updateContract makes
 * a single helper call. revertContract first reverts the contracts and only then deletes
 * attachments for the same bills.
 */
package kd.tmc.cfm.business.service.contractapply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.common.helper.ContractApplyHelper;

/**
 * 合同申请
 */
public class ContractApplyService implements IContractApplyService{

    @Override
    public void updateContract(DynamicObject[] dataEntities) {
        ContractApplyHelper.updateContractInfo(dataEntities);
    }

    @Override
    public void revertContract(DynamicObject[] dataEntities) {
        ContractApplyHelper.revertContract(dataEntities);
        ContractApplyHelper.deleteAttachmentHelp(dataEntities);
    }
}
