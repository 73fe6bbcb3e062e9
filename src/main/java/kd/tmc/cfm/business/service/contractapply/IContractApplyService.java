/*
 * Two operations over an array of contract-apply bills: update the contract, or revert it.
 */
package kd.tmc.cfm.business.service.contractapply;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 合同申请
 */
public interface IContractApplyService {

    void updateContract(DynamicObject[] dataEntities);

    void revertContract(DynamicObject[] dataEntities);

}
